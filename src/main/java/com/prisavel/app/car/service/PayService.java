package com.prisavel.app.car.service;

/**
 * Payment through WeChat Pay; the result comes back to the registered listeners.
 */
public interface PayService {

    void addPayResultListener(PayResultListener listener);

    void removePayResultListener(PayResultListener listener);

    /**
     * Sends the pay request to WeChat; false when it could not be sent.
     */
    boolean payByWechat(String appId, String partnerId, String prepayId, String packageValue, String nonceStr,
                        String timeStamp, String sign);

    interface PayResultListener {
        /**
         * 0 paid, -2 cancelled, -1 failed.
         */
        void onPayResp(int resultCode);
    }
}
