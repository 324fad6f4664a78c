/*
 * Starts WeChat payments through one lazily created IWXAPI and passes result codes on to
 * registered listeners. payByWechat builds the PayReq from the fields it is given, and
 * notifyPayResult hands a result code to every listener.
 */
package com.prisavel.app.car.service.impl;

import android.content.Context;

import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.service.PayService;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PayServiceImpl implements PayService {

    private final Context context;

    private final ApiInvoker invoker;

    /**
     * Copy-on-write, so listeners may be added or removed, even from inside onPayResp, while
     * notifyPayResult iterates over a snapshot.
     */
    private final List<PayResultListener> listeners = new CopyOnWriteArrayList<PayResultListener>();

    private IWXAPI wxApi;

    public PayServiceImpl(Context context, ApiInvoker invoker) {
        this.context = context;
        this.invoker = invoker;
    }

    @Override
    public void addPayResultListener(PayResultListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removePayResultListener(PayResultListener listener) {
        listeners.remove(listener);
    }

    @Override
    public boolean payByWechat(String appId, String partnerId, String prepayId, String packageValue, String nonceStr,
                               String timeStamp, String sign) {
        // getWXApi is called first so that wxApi exists before the field is read directly below;
        // the app id is registered again on every payment.
        getWXApi().registerApp(appId);
        PayReq req = new PayReq();
        req.appId = appId;
        req.partnerId = partnerId;
        req.prepayId = prepayId;
        req.packageValue = packageValue;
        req.nonceStr = nonceStr;
        req.timeStamp = timeStamp;
        req.sign = sign;
        return wxApi.sendReq(req);
    }

    @Override
    public synchronized IWXAPI getWXApi() {
        if (wxApi == null) {
            // Created with no app id and with signature checking on; registerApp in payByWechat
            // supplies the id.
            wxApi = WXAPIFactory.createWXAPI(context, null, true);
        }
        return wxApi;
    }

    @Override
    public void notifyPayResult(int resultCode, String prepayId) {
        for (PayResultListener listener : listeners) {
            listener.onPayResp(resultCode);
        }
    }
}
