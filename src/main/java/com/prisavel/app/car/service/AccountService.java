/*
 * Declares the account operations: login, registration, verification codes, password change,
 * profile edits, logout and session values for the current user. JPushReceiver obtains an
 * implementation through AndroidApplication.getService and uses getAccountNumSmartly and
 * getAccessTokenOfCurrentUser.
 */
package com.prisavel.app.car.service;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.Device;
import com.prisavel.app.car.entity.Gender;

import java.util.Map;

public interface AccountService {

	Account login(String account, String password, Integer type,String openId,String accessToken,String wechatOpenId);

	Account currentUser();

	String getUserName();

	void logout();

	void modifyAccountInfo(Context context, String nickeName, String realName, Gender gender, Bitmap avatar);

	boolean isLogin();

	void doAutoLogin();

	Account getAccountInfo(String userId);

	void register(String userName, String password, String verifycode, String invitation, Integer type, String openId, String accessToken, String wechatOpenId);

	String checkValidCode(String userName, String verifycode, int type);

	String checkUserId(String userName);

	void autoLogin();

	String  getUserNickname(String userName) ;

	String getUcUserIdOfCurrentUser();
	
	String getSessionIdOfCurrentUser();

	/**
	 * JPushReceiver treats an empty result as not logged in and sends the user to Main2Activity.
	 */
	String getAccessTokenOfCurrentUser();

	String getSessionIdOfCode();

	/**
	 * JPushReceiver passes this value straight to NotificationService.queryNotification.
	 */
	String getAccountNumSmartly();

	String getBrandFromDevice(String CDevCde);

	void logout(Activity activity, boolean isKicked);

	void checkBindAuthAccount(int authType, String openId, String wechatOpenId);

	void issueAuthCode(String userMobilePhoneNumber,int type);

	void updateAccountRole(Map<Device, Account.Role> roleMap);

	void changePassword(String mobile, String newPassword, String code);
}
