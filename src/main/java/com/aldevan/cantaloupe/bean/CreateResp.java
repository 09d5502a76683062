/*
 * Ad response that adds a list of creatives to the common code and message; Gson fills it from the
 * server JSON. Each CreativesBean holds one ad's ids, texts, media and landing links, its landing
 * mode and its target package. FeedListEngine builds one view from each creative.
 */
package com.aldevan.cantaloupe.bean;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告请求应答，ads 为下发的创意列表。
 */
public class CreateResp extends BaseResp {

    private List<CreativesBean> ads;

    /**
     * Never null: a missing "ads" field reads as an empty list.
     */
    public List<CreativesBean> getAds() {
        // The new empty list is stored, so items added to the returned list stay in the response.
        if (ads == null) {
            ads = new ArrayList<>();
        }
        return ads;
    }

    /**
     * 单个广告创意
     */
    public static class CreativesBean {
        private String id;
        private String creativeId;
        private String title;
        private String desc;
        private String mediaUrl;
        private String landingUrl;
        // 落地方式: "dp" | "h5" | "download"
        private String mode;
        /**
         * The JSON key is package, a reserved word in Java, so the field has another name and this
         * annotation maps it.
         */
        @SerializedName("package")
        private String packageX;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getCreativeId() {
            return creativeId;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public String getMediaUrl() {
            return mediaUrl;
        }

        public void setMediaUrl(String mediaUrl) {
            this.mediaUrl = mediaUrl;
        }

        public String getLandingUrl() {
            return landingUrl;
        }

        public void setLandingUrl(String landingUrl) {
            this.landingUrl = landingUrl;
        }

        public String getMode() {
            return mode;
        }

        public void setMode(String mode) {
            this.mode = mode;
        }

        public String getPackageX() {
            return packageX;
        }

        public void setPackageX(String packageX) {
            this.packageX = packageX;
        }
    }
}
