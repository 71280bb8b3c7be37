/*
 * Delivers a request's outcome on the main thread: both callbacks post to this Handler and then
 * reflectively call the target object. Success parses the body into class t and passes the result
 * to methodName declared with parameter type t; failure logs the class, method, code and params
 * and passes the code and message to showErrorMessage(Integer, String).
 */
package com.zalbetro.pangchai.http;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalbetro.pangchai.constant.Constant;
import com.zalbetro.pangchai.util.JsonUtils;
import com.zalbetro.pangchai.util.ReflectUtils;

/**
 * 在主线程把一次请求的结果交给发起者: 成功调用 methodName, 失败调用 showErrorMessage
 */
public class HttpResponseHandler extends Handler {

    private final Object obj;
    private final Class t;
    private final String className;
    private final String methodName;
    private final String params;

    public HttpResponseHandler(Object obj, Class t, String className, String methodName, String params) {
        // Bound to the main looper, so the posted calls run on the UI thread whichever thread
        // called onSuccess or onFailure.
        super(Looper.getMainLooper());
        this.obj = obj;
        this.t = t;
        this.className = className;
        this.methodName = methodName;
        this.params = params;
    }

    public void onSuccess(String body) {
        post(() -> ReflectUtils.invokeMethod(obj, methodName, JsonUtils.parserJSONObject(body, t), t));
    }

    public void onFailure(int code, String msg) {
        Log.d(Constant.LOG_TAG, String.format("%s.%s failed, code = %s, params = %s", className, methodName, code, params));
        post(() -> ReflectUtils.invokeMethod(obj, "showErrorMessage", code, msg, Integer.class, String.class));
    }
}
