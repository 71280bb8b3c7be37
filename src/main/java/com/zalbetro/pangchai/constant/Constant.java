/*
 * Shared constants: the log tag, the server base address, the version-check URL and the WeChat app
 * id.
 */
package com.zalbetro.pangchai.constant;

/**
 * SERVER is read once when the class loads, and UPDATA_URL already ends in "?versionName=", so the
 * version name is appended directly and any further parameter needs '&'.
 */
public class Constant {

    public static final String LOG_TAG = "pangchai";

    /**
     * 服务器地址, 可由系统属性 pangchai.server 指定
     */
    public static final String SERVER = System.getProperty("pangchai.server", "https://m.shop.example/");

    /**
     * 版本检测, 后接当前版本名
     */
    public static final String UPDATA_URL = SERVER + "app/checkVersion?versionName=";

    /**
     * 微信开放平台的AppID
     */
    public static final String WX_APP_ID = "wx_pangchai_app_id";
}
