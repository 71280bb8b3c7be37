/*
 * Holds one shared HttpProxy; HttpProxy has no fields, so sharing it carries no state from one
 * request to the next.
 */
package com.zalbetro.pangchai.util;

import com.zalbetro.pangchai.http.HttpProxy;

public class ProxyUtils {

    private static final HttpProxy httpProxy = new HttpProxy();

    public static HttpProxy getHttpProxy() {
        return httpProxy;
    }
}
