/*
 * Receives callbacks from the WeChat SDK and turns payment results into PayService notifications.
 * Both the launching intent and later intents go through PayService's WeChat API object, which
 * calls onReq or onResp on this activity. A pay response is reduced to 0 for success, -2 for user
 * cancel, or -1 for any other error. The code is passed to PayService with the response's
 * prepayId, and then the activity finishes.
 */
package com.prisavel.app.car.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.service.PayService;
import com.prisaren.util.LogUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private final String TAG = WXPayEntryActivity.class.getSimpleName();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// handleIntent reads the SDK data from the launching intent and calls back onReq or onResp
		// on this handler.
		super.onCreate(savedInstanceState);
		((AndroidApplication)getApplication()).getService(PayService.class).getWXApi().handleIntent(getIntent(),this);
	}

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent is passed explicitly because getIntent still returns the first one unless
        // setIntent is called.
        super.onNewIntent(intent);
        ((AndroidApplication)getApplication()).getService(PayService.class).getWXApi().handleIntent(intent,this);
    }

    @Override
	public void onReq(BaseReq baseReq) {
		// Requests from WeChat are only logged.
		LogUtils.d(TAG,"wechat request");

	}

	@Override
	public void onResp(BaseResp baseResp) {
		Log.d("paydata", "resp " + baseResp.getType());
		Log.d("paydata", "resultCode " + baseResp.errCode);
		// Only pay responses are handled; other response types do nothing, and the activity stays
		// open.
		switch (baseResp.getType()) {
			case ConstantsAPI.COMMAND_PAY_BY_WX:
				// Any errCode other than ERR_OK or ERR_USER_CANCEL keeps -1. For pay responses the
				// object is cast to PayResp to read its prepayId.
				int resultCode = -1;
				if(baseResp.errCode == BaseResp.ErrCode.ERR_OK){
					resultCode = 0;
				}else if(baseResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL){
					resultCode = -2;
				}
				((AndroidApplication)getApplication()).getService(PayService.class).notifyPayResult(resultCode,
						((PayResp)baseResp).prepayId);
				finish();
				break;
		}
	}

}
