/*
 * Holds, for each download ad, lists of tracking URLs, with one list for each stage from download
 * start to install done. The outer object carries only the list of AdData, set through its setter.
 * Each AdData field is public and also has a setter.
 */
package com.aldevan.cantaloupe.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载类广告的监测链接数据。
 */
public class ResponseData {

    private List<AdData> adDataList;

    public void setAdDataList(List<AdData> adDataList) {
        this.adDataList = adDataList;
    }

    /**
     * Field names keep their underscores, so Gson maps them to JSON keys of the same spelling
     * without annotations.
     */
    public static class AdData {
        // 开始下载
        public ArrayList<String> download_start_url;
        // 下载完成
        public ArrayList<String> download_track_url;
        // 启动安装
        public ArrayList<String> installer_start_url;
        // 安装完成
        public ArrayList<String> install_track_url;

        /**
         * Setters keep the given list itself, so later changes to it show through here.
         */
        public void setDownload_start_url(ArrayList<String> download_start_url) {
            this.download_start_url = download_start_url;
        }

        public void setDownload_track_url(ArrayList<String> download_track_url) {
            this.download_track_url = download_track_url;
        }

        public void setInstaller_start_url(ArrayList<String> installer_start_url) {
            this.installer_start_url = installer_start_url;
        }

        public void setInstall_track_url(ArrayList<String> install_track_url) {
            this.install_track_url = install_track_url;
        }
    }
}
