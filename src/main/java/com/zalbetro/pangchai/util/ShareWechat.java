/*
 * Shares web pages to WeChat through its open SDK: a lazily created single instance registers the
 * app id once, and shareUrl builds a webpage message titled with the app name and sends it to a
 * chat or to Moments, returning whether the SDK accepted the request.
 */
package com.zalbetro.pangchai.util;

import android.content.Context;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zalbetro.pangchai.R;
import com.zalbetro.pangchai.constant.Constant;

/**
 * 微信分享
 */
public class ShareWechat {

    private static ShareWechat instance;

    private final IWXAPI api;

    private ShareWechat(Context context) {
        // Only the application context goes to the SDK, so the instance kept in the static field
        // does not hold on to the Activity passed in.
        api = WXAPIFactory.createWXAPI(context.getApplicationContext(), Constant.WX_APP_ID, true);
        api.registerApp(Constant.WX_APP_ID);
    }

    public static synchronized ShareWechat getInstance(Context context) {
        if (instance == null) {
            instance = new ShareWechat(context);
        }
        return instance;
    }

    /**
     * 分享网页, scene 0 微信好友, 1 朋友圈
     */
    public boolean shareUrl(int scene, String url, Context context) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage message = new WXMediaMessage(webpage);
        message.title = context.getString(R.string.app_name);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = message;
        // Only 0 selects a chat; every other value, not just 1, posts to Moments.
        req.scene = scene == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        return api.sendReq(req);
    }
}
