/*
 * Interface for WeChat payments. payByWechat sends the request, and the result comes back through
 * the API from getWXApi. notifyPayResult then hands the code to every listener that was added and
 * not yet removed.
 */
package com.prisavel.app.car.service;

import com.tencent.mm.opensdk.openapi.IWXAPI;

/**
 * Payment through WeChat Pay; the result comes back to the registered listeners.
 */
public interface PayService {

    /**
     * A listener stays registered, and keeps receiving every result, until it is removed.
     */
    void addPayResultListener(PayResultListener listener);

    void removePayResultListener(PayResultListener listener);

    /**
     * Sends the pay request to WeChat; false when it could not be sent.
     */
    boolean payByWechat(String appId, String partnerId, String prepayId, String packageValue, String nonceStr,
                        String timeStamp, String sign);

    /**
     * The WeChat API that hands pay results back (WXPayEntryActivity).
     */
    IWXAPI getWXApi();

    /**
     * Tells every listener the result of the payment prepayId.
     */
    void notifyPayResult(int resultCode, String prepayId);

    /**
     * Receives only the result code; the prepayId passed to notifyPayResult is not handed on.
     */
    interface PayResultListener {
        /**
         * 0 paid, -2 cancelled, -1 failed.
         */
        void onPayResp(int resultCode);
    }
}
