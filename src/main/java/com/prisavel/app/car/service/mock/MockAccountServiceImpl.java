/*
 * Keeps accounts in a map keyed by the mobile or username string, with a plain password beside
 * each, and tracks one current user. The constructor seeds a single account owning one device;
 * register adds entries, changePassword edits them, login checks the password and sets the current
 * user, and the two-argument logout clears it. Most other calls do nothing or return null, false
 * or a fixed token.
 */
package com.prisavel.app.car.service.mock;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.Device;
import com.prisavel.app.car.entity.Gender;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.ApiInvocationException;

import java.util.HashMap;
import java.util.Map;

public class MockAccountServiceImpl implements AccountService {

	/**
	 * The key is the string passed as username to login and as mobile to register and
	 * changePassword; register rejects a key that already exists.
	 */
	private HashMap<String, Acc> registeredAccounts = new HashMap<String, Acc>();
	
	/**
	 * Null until login succeeds, and null again after logout(Activity, boolean); the no-argument
	 * logout leaves it set.
	 */
	private Acc currentUser;

	public MockAccountServiceImpl() {
		Acc mockAcc = new Acc();
		mockAcc.setRealName("RealName");
		mockAcc.setNiceName("NiceName");
		mockAcc.setAccountNum("12345678999");
		mockAcc.password = "test";

		HashMap<Device, Account.Role> roles = new HashMap<Device, Account.Role>();
		Device d1 = new Device();
		d1.setDeviceId("a");
		d1.setPlateNumber("A");

		roles.put(d1, Account.Role.Owner);
		mockAcc.setRoles(roles);

		registeredAccounts.put("12345678999", mockAcc);
	}

	@Override
	public void autoLogin() {
	}

	@Override
	public void doAutoLogin() {
	}

	@Override
	public void logout() {
	}

	@Override
	public Account login(String username, String password, Integer authType,
			String openId, String accessToken, String wechatOpenId) {
		// An unknown user and a wrong password raise the same error 2003, so callers cannot tell
		// them apart.
		Acc acc = registeredAccounts.get(username);
		if (acc == null || !acc.password.equals(password))
			throw new ApiInvocationException("login", "2003", "账户或密码不正确");
		
		currentUser = acc;
		
		return acc;
	}

	@Override
	public Account currentUser() {
		return currentUser;
	}

	@Override
	public String getAccessTokenOfCurrentUser() {
		return "MOCK";
	}

	@Override
	public String getSessionIdOfCurrentUser() {
		return "MOCK";
	}

	@Override
	public String getSessionIdOfCode() {
		return null;
	}

	@Override
	public String getUcUserIdOfCurrentUser() {
		return null;
	}

	@Override
	public void register(String mobile, String password, String code,
			String invitation, Integer authType, String openId,
			String accessToken, String wechatOpenId) {
		if (registeredAccounts.containsKey(mobile))
			throw new ApiInvocationException("register", "2006", "账号已注册");

		Acc acc = new Acc();
		// A new account gets the mobile number as its real name but no account number or device
		// roles.
		acc.setGender(null);
		acc.setRealName(mobile);
		acc.setNiceName("测试");
		acc.password = password;

		registeredAccounts.put(mobile, acc);
	}

	@Override
	public void changePassword(String mobile, String newPassword, String code) {
		if (!registeredAccounts.containsKey(mobile))
			throw new ApiInvocationException("changePassword", "2004", "账户不存在");

		Acc accound = registeredAccounts.get(mobile);
		accound.password = newPassword;
	}

	@Override
	public void issueAuthCode(String mobile, int type) {
	}

	@Override
	public void modifyAccountInfo(Context context, String niceName,
			String realName, Gender gender, Bitmap avatar) {

		// Needs a prior successful login, because currentUser is null before it. The avatar
		// argument is ignored and the portrait is cleared.
		currentUser.setNiceName(niceName);
		currentUser.setRealName(realName);
		currentUser.setGender(gender);
		currentUser.setPortrait(null);
	}

	@Override
	public void logout(Activity activity, boolean isKicked) {
		currentUser = null;
	}

	@Override
	public Account getAccountInfo(String account) {
		return null;
	}

	@Override
	public String getAccountNumSmartly() {
		return null;
	}

	@Override
	public String getBrandFromDevice(String device) {
		return null;
	}

	@Override
	public String checkValidCode(String userId, String validCde, int type) {
		return null;
	}
	
	@Override
	public String checkUserId(String userId) {
		return null;
	}
	
	@Override
	public void updateAccountRole(Map<Device, Account.Role> role) {

	}
	
	@Override
	public String getUserNickname(String userId) {
		return null;
	}

	@Override
	public boolean isLogin() {
		// Returns false regardless of currentUser.
		return false;
	}
	
	@Override
    public String getUserName() {
        return null;
    }
	
	@Override
	public void checkBindAuthAccount(int authType, String openId,
			String wechatOpenId) {
	}
	
	private static class Acc extends Account {
		/**
		 * Held only in memory and compared with String.equals in login.
		 */
		public String password;
	}
}
