/*
 * Data object for the version check answer: a nested Data with an update flag, a file path and a
 * description, read through getters only.
 */
package com.zalbetro.pangchai.bean;

/**
 * 版本检测结果
 */
public class VersionResult {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private int update_flag;
        private String filePath;
        private String appDescription;

        public int getUpdate_flag() {
            return update_flag;
        }

        public String getFilePath() {
            return filePath;
        }

        public String getAppDescription() {
            return appDescription;
        }
    }
}
