package com.zalbetro.pangchai.util.manager;

import android.content.Context;

import com.zalbetro.pangchai.PangchaiApplication;

/**
 *  全局Context 以及dip转换
 */

public class UiUtils {
    public static Context getContext(){
        return PangchaiApplication.getContext();
    }

    /**
     * 根据手机分辨率从dp转px
     * @param dp
     * @return
     */
    public static int dip2px(int dp) {
        // px/dp = density    px/density = dp
        // 获取手机的像素密度(0.75/1.0/1.5/2.0/3.0)   -- 160
        // density = dpi/160(像素密度) dpi = 480 density = 3.0
        float density = getContext().getResources().getDisplayMetrics().density;// 获取比例
        // 3.四舍五入
        return (int) (dp*density + 0.5);
    }
}
