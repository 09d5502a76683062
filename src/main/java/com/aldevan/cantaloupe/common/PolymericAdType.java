/*
 * Enumerates ad formats as immutable id and name pairs; ids 1 to 7 follow declaration order and
 * UNKNOWN uses -1. SplashEngine passes SPLASH's name string as the ad type when it requests ads.
 */
package com.aldevan.cantaloupe.common;

public enum PolymericAdType {

    BANNER(1,"banner"),
    SPLASH(2,"splash"),
    INTERSTITIAL(3,"interstitial"),
    FEED(4,"feed"),
    REWARD_VIDEO(5,"rewardVideo"),
    REWARD_VIDEO_DOWNLOAD(6,"reward_video_download"),
    NATIVE_MODEL(7,"native"),
    UNKNOWN(-1,"unknow");

    private final int adTypeId;
    private final String adTypeName;

    private PolymericAdType(int adTypeId, String adTypeName) {
        this.adTypeId = adTypeId;
        this.adTypeName = adTypeName;
    }

    public int getAdTypeId() {
        return adTypeId;
    }

    public String getAdTypeName() {
        return adTypeName;
    }
}
