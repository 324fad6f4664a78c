package com.prisaren.util;

/**
 * The native bridge a web page calls (registered as "ynwlNative"). Results go back to the page
 * through its callbackNative function.
 */
public interface JsUtils {

	void getLoginInfo();

	void alertDialog(String title, String content, String leftButton, String rightButton);

	void goBack(String url);

	void toast(String message);

	void aliPay(String payInfo);

	void weChatPay(String appId, String partnerId, String prepayId, String packageValue, String nonceStr,
			String timeStamp, String sign);

	void logout();

	void hideSoftInput();

	void talkWithIMService(String toServiceId, String userId, String password);

	void talkWithIMServiceNew(String enterpriseCode, String seatName, String biztype, String bizid);

	void getAppVersion();

	void screenShot();

	void shareToSocial(String type, String platform, String title, String content, String imageUrl,
			String targetUrl);

	void goSetting();

	void goCheckFake();

	void goYuchaiService();

	void goNoWorries();
}
