/*
 * Holds one lazily created instance that caches session values from PreferUtils. Each getter reads
 * its key once, with a default, while the cached field is null, and each setter writes the
 * preference and then the cache.
 */
package com.zalbetro.pangchai.util;

public class SessionUtils {

    private static SessionUtils instance;
    /**
     * Wrapper types let null mean not yet loaded.
     */
    private Boolean isFirstStartApp;
    private String token;
    private Boolean privacyPolicy;//是否同意隐私政策
    private String luaUrl;

    public static SessionUtils getInstance() {
        if (instance == null) {
            synchronized (SessionUtils.class) {
                if (instance == null) {
                    instance = new SessionUtils();
                }
            }
        }

        return instance;
    }

    private SessionUtils(){}

    public boolean isFirstStartApp() {
        if (isFirstStartApp == null) {
            isFirstStartApp = PreferUtils.getBoolean("isFirstStartApp", true);
        }
        return isFirstStartApp;
    }

    public void setFirstStartApp(boolean firstStartApp) {
        PreferUtils.put("isFirstStartApp", firstStartApp);
        isFirstStartApp = firstStartApp;
    }

    public String getToken() {
        if (token == null) {
            token = PreferUtils.getString("token", "");
        }
        return token;
    }

    public void setToken(String token) {
        PreferUtils.put("token", token);
        // A null token leaves the cache empty, so the next getToken reads the preference again.
        this.token = token;
    }

    public boolean getPrivacyPolicy() {
        if (privacyPolicy == null) {
            privacyPolicy = PreferUtils.getBoolean("privacyPolicy", false);
        }
        return privacyPolicy;
    }

    public void setPrivacyPolicy(boolean isAgree) {
        PreferUtils.put("privacyPolicy", isAgree);
        privacyPolicy = isAgree;
    }

    public String getLuaUrl() {
        if (luaUrl == null) {
            // The default is null, so until a URL is stored the cache stays null and every call
            // reads the preference again.
            luaUrl = PreferUtils.getString("luaUrl", null);
        }
        return luaUrl;
    }

    public void setLuaUrl(String url) {
        PreferUtils.put("luaUrl", url);
        luaUrl = url;
    }

}
