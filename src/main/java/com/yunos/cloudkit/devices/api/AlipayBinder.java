package com.yunos.cloudkit.devices.api;

import android.app.Activity;

import com.yunos.cloudkit.api.callback.OnResultCallback;

/**
 * <h2>描述</h2>
 * 通过支付宝绑定需实现的接口
 * <h2>功能</h2>
 * <li>{@link #bindAlipay(Activity, OnResultCallback)}: 绑定支付宝 </li>
 */
public interface AlipayBinder {

    /** 本地未安装支付宝客户端 */
    public static final int ALIPAY_NOT_INSTALLED = 210001;
    /** 支付宝需要更新 */
    public static final int ALIPAY_NEED_UPDATE = 210002;
    /** 支付宝可以进行绑定 */
    public static final int ALIPAY_AVAILABLE = 0;
    /** 支付宝开始绑定 */
    public static final int ALIPAY_BIND_BEGIN = 210003;
    /**
     * <h3>描述</h3>
     * 获取支付宝的绑定状态
     * @return 整数型状态值
     */
    int GetAlipayState();

    /**
     * <h3>描述</h3>
     * 通过支付宝人脸识别绑定
     * @param activity 绑定请求所在的activity context
     * @param listener 结果监听器
     */
    void bindAlipay(Activity activity, OnResultCallback listener);
}
