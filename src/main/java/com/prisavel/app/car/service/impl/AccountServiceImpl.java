/*
 * Keeps the signed-in user's session (access token, session id, chat user id and Account) in
 * memory and mirrors it into the ACCOUNT_CACHE preferences, with a separate last-login-type flag
 * in the "suneeedev" preferences that isLogin and both auto-login paths read. login calls the
 * remote login action, then getAccountInfo to load and check the profile, then saveAccountSp to
 * persist it and restart the XMPP login. autoLogin restores the cached session and revalidates it
 * with getAccountInfo, while doAutoLogin restores it with no network call. Both logout variants
 * clear memory and preferences and release the chat session. issueAuthCode must run before
 * register or changePassword, because they send the session id it stores.
 */
package com.prisavel.app.car.service.impl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.prisavel.app.car.Const;
import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.Device;
import com.prisavel.app.car.entity.Gender;
import com.prisavel.app.car.entity.ValueText;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.ApiInvocationException;
import com.prisavel.app.car.service.CustomerChatAboutService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.util.HexCodec;
import com.prisavel.app.car.util.JsonGetUtils;
import com.prisavel.app.car.xmpp.NotificationUtil;
import com.prisavel.app.car.xmpp.XmppService;
import com.prisaren.util.MySharedPreferences;
import com.prisaren.util.Utils;
import com.solveren.im.SEIMSdk;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AccountServiceImpl implements AccountService {

  /**
   * Preference file for the cached session, with keys username, token, sessionid, ucUserId,
   * authType and account (a Base64 string of the serialized Account).
   */
  private static final String ACCOUNT_SP_TAG = "ACCOUNT_CACHE";

  /**
   * Cached login name; getUserName fills it from the preferences when it is null.
   */
  private String userName;

  /**
   * One digest instance is shared by every md5 call, and md5 resets it before each use.
   */
  private MessageDigest md5Digester;

  /**
   * Values of authType that logout(Activity, boolean) maps to a share platform; a stored 0 means
   * no third-party auth.
   */
  public static final int AUTY_TYPE_WECHAT = 1;

  public static final int AUTY_TYPE_QQ = 2;

  private String currentAccessToken;

  private String currentSessionId;

  private String currentUcUserId;

  private Account currentAccount;

  /**
   * Set by issueAuthCode, sent by register and changePassword along with the code, and cleared by
   * a successful login.
   */
  private String codeSessionId;

  /**
   * Null when the login used no third-party auth; saveAccountSp writes it only when it is
   * non-null, and doAutoLogin maps a stored 0 back to null.
   */
  private Integer authType;

  private ApiInvoker invoker;

  private static final String ENCRYPT_KTY = "ENCRYPT_KEY_PLACEHOLDER";

  public AccountServiceImpl() {
    try {
      // MD5 is an algorithm every Java platform must provide, so the catch only rethrows the
      // checked exception as an unchecked one.
      md5Digester = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Every server call in this class goes through this invoker, so it must be set before login,
   * registration or profile calls.
   */
  public void setInvoker(ApiInvoker invoker) {
    this.invoker = invoker;
  }

  @SuppressLint("CommitPrefEdits")
  public void autoLogin() {
    // already holding an account: only make sure xmpp is logged in
    if(currentAccount!=null) {
      // The in-memory session is already in place, so the only remaining step is reconnecting chat
      // when the SDK reports it is not authenticated.
      if (SEIMSdk.isAuthenticated()) {
        Log.d("kick log", "xmppService not autoLogin()");
      } else {
        Log.d("kick log", "xmppService ______ autoLogin() 1");
        AndroidApplication.getApplication().getService(XmppService.class).login();
      }
      return;
    }
    // Last login type: 0 means logged out (written by cleanAccountSp) and 1 means account login
    // (written by login).
    SharedPreferences loginTypeSp = MySharedPreferences.getSharedPreferences(null, "suneeedev");
    int loginType = loginTypeSp.getInt(Const.PRED_LAST_LOGIN_TYPE, 0);
    if (loginType == 0) {
      return;
    }
    if (loginType == 1) {
      SharedPreferences sp = MySharedPreferences.getSharedPreferences(null, ACCOUNT_SP_TAG);
      String savedUserName = sp.getString("username", null);
      userName = savedUserName;
      String token = sp.getString("token", null);
      String sessionId = sp.getString("sessionid", null);
      String ucUserId = sp.getString("ucUserId", null);
      String accountBytesString = sp.getString("account", null);
      Account account = null;
      if (!TextUtils.isEmpty(accountBytesString)) {
        // Reverses what saveAccountSp writes: Base64 text is decoded to bytes and then
        // deserialized into an Account.
        account = (Account) Utils.byte2Serializable(Base64.decode(accountBytesString, Base64.DEFAULT));
      }
      // Username, token, session id and account must all be cached, or the method returns with no
      // fields set; ucUserId may be absent.
      if (!TextUtils.isEmpty(savedUserName) && !TextUtils.isEmpty(token) && !TextUtils.isEmpty(sessionId)
          && account != null) {
        // The cached account is installed before the call because getAccountInfo replaces
        // currentAccount only when the account number matches the current one.
        currentAccessToken = token;
        currentSessionId = sessionId;
        currentUcUserId = ucUserId;
        currentAccount = account;
        // check if the access token is invalid
        try {
          // Any failed call is treated as an expired session: every field and the cache are reset,
          // so the app ends up logged out.
          currentAccount = getAccountInfo(savedUserName);
        } catch (ApiInvocationException e) {
          // clean cached token
          currentAccount = null;
          currentAccessToken = null;
          currentSessionId = null;
          currentUcUserId = null;
          cleanAccountSp();
          return;
        }
        SharedPreferences.Editor spe = sp.edit();
        // Re-saves the refreshed profile so the next start restores current data.
        spe.putString("account", Base64.encodeToString(Utils.serializable2Byte(currentAccount), Base64.DEFAULT));
        MySharedPreferences.preferencesCommit(spe);

        // Chat login runs only for an account that has an account number.
        if(currentAccount!=null && currentAccount.getAccountNum()!=null) {
          Log.d("kick log", "XmppService autoLogin _____ login()  2");
          AndroidApplication.getApplication().getService(XmppService.class).login();
        }
      }
    }
  }

  /**
   * Restores the same cached fields as autoLogin, plus authType, and starts chat login, but makes
   * no server call, so the cached token is used even if it has expired.
   */
  public void doAutoLogin() {
    SharedPreferences loginTypeSp = MySharedPreferences.getSharedPreferences(null, "suneeedev");
    int loginType = loginTypeSp.getInt(Const.PRED_LAST_LOGIN_TYPE, 0);
    if (loginType == 0) {
      return;
    } else if (loginType == 1) {
      SharedPreferences sp = MySharedPreferences.getSharedPreferences(null, ACCOUNT_SP_TAG);
      int autyType = sp.getInt("authType", 0);
      authType = (autyType == 0 ? null : autyType);
      String savedUserName = sp.getString("username", null);
      String token = sp.getString("token", null);
      String sessionId = sp.getString("sessionid", null);
      String ucUserId = sp.getString("ucUserId", null);
      String accountBytesString = sp.getString("account", null);
      Account account = null;
      if (!TextUtils.isEmpty(accountBytesString)) {
        account = (Account) Utils.byte2Serializable(Base64.decode(accountBytesString, Base64.DEFAULT));
      }
      if (!TextUtils.isEmpty(savedUserName) && !TextUtils.isEmpty(token) && !TextUtils.isEmpty(sessionId)
          && account != null) {
        currentAccessToken = token;
        currentSessionId = sessionId;
        currentUcUserId = ucUserId;
        currentAccount = account;
        if(currentAccount!=null && currentAccount.getAccountNum()!=null) {
          AndroidApplication.getApplication().getService(XmppService.class).login();
        }
      }
    } else if (loginType == 2) {
      SharedPreferences serverSp = MySharedPreferences.getSharedPreferences(null, "suneeedev");
      serverSp.getString("serverUserName", null);
      serverSp.getString("serverPassword", null);
    }
  }

  /**
   * The password is sent as lowercase-hex MD5, or null for third-party logins, which pass openId
   * and accessToken instead. If getAccountInfo fails, the previous token, session id, chat id and
   * login type are restored before rethrowing, so a failed login leaves the prior session in
   * place.
   */
  public Account login(String userName, String password, Integer authType, String openId, String accessToken,
      String wechatOpenId) {
    try {
      JsonNode result = invoker.invoke("telematicsBizAction.login", "CUserId", userName, "CPwd",
          (password == null ? null : md5(password)), "authType", authType, "openId", openId, "accessToken",
          accessToken, "wechatOpenId", wechatOpenId, "CSource", "Android");
      this.authType = authType;
      String account = (result.has("CUserId") ? result.get("CUserId").asText() : null);
     // The push alias is the returned account id followed by a fixed suffix; a reply without
     // CUserId makes it start with "null".
     String  jpushAlias = account + "suneeedev";
      AndroidApplication.setJpushAlias(jpushAlias);
      String oldUcUserId = currentUcUserId;
      currentUcUserId = result.has("CUcUserId") ? result.get("CUcUserId").asText() : null;
      String oldAccessToken = currentAccessToken;
      // CAccessToken and sessionId are read without checks, so a reply lacking either fails with a
      // NullPointerException instead of an ApiInvocationException.
      currentAccessToken = result.get("CAccessToken").asText();
      String oldSessionId = currentSessionId;
      currentSessionId = result.get("sessionId").asText();
      SharedPreferences sp = MySharedPreferences.getSharedPreferences(null, "suneeedev");
      int oldLoginType = sp.getInt(Const.PRED_LAST_LOGIN_TYPE, 0);
      if (currentSessionId != null) {
        SharedPreferences.Editor spe = sp.edit();
        spe.putInt(Const.PRED_LAST_LOGIN_TYPE, 1);
        MySharedPreferences.preferencesCommit(spe);
      }
      try {
        currentAccount = getAccountInfo(account);
      } catch (ApiInvocationException e) {
        currentAccessToken = oldAccessToken;
        currentSessionId = oldSessionId;
        currentUcUserId = oldUcUserId;
        MySharedPreferences.preferencesCommit(sp.edit().putInt(Const.PRED_LAST_LOGIN_TYPE, oldLoginType));
        throw e;
      }
      codeSessionId = null;

      saveAccountSp(account);
      return currentAccount;
    } catch (ApiInvocationException e) {
      // Any status starting with "10" has its message replaced with the fixed user-facing text
      // asking for a correct user name and password.
      if (e.getInvocationStatus().getStatus().startsWith("10")) {
        e.getInvocationStatus().setMessage("登录失败，请输入正确的用户名和密码");
      }
      throw e;
    }
  }

  @SuppressLint("CommitPrefEdits")
  private void saveAccountSp(String userName) {

    // Chat is logged out first so the login at the end runs for the new account; this logout
    // happens even when the check below skips saving.
    Log.d("kick log", "accountService saveAccointSp()");
    // if already logon to xmpp, logout it
    AndroidApplication.getApplication().getService(XmppService.class).logout();

    if (TextUtils.isEmpty(currentAccessToken) || TextUtils.isEmpty(currentSessionId) || currentAccount == null) {
      return;
    }
    SharedPreferences sp = MySharedPreferences.getSharedPreferences(null, ACCOUNT_SP_TAG);
    SharedPreferences.Editor spe = sp.edit();
    // userName changes only when a complete session is about to be saved.
    this.userName = userName;
    if (authType != null) {
      spe.putInt("authType", authType);
    }
    spe.putString("username", userName);
    spe.putString("ucUserId", currentUcUserId);
    spe.putString("token", currentAccessToken);
    spe.putString("sessionid", currentSessionId);
    spe.putString("account", Base64.encodeToString(Utils.serializable2Byte(currentAccount), Base64.DEFAULT));
    MySharedPreferences.preferencesCommit(spe);

    Log.d("kick log", "accountService saveAccointSp() xmpp login");
    // xmpp service login thread.
    AndroidApplication.getApplication().getService(XmppService.class).login();

  }

  @SuppressLint("CommitPrefEdits")
  private void cleanAccountSp() {

    SharedPreferences sp = MySharedPreferences.getSharedPreferences(null, ACCOUNT_SP_TAG);
    SharedPreferences.Editor spe = sp.edit();
    spe.putInt("authType", 0);
    spe.putString("username", "");
    spe.putString("token", "");
    spe.putString("sessionid", "");
    spe.putString("account", "");
    spe.putString("ucUserId", "");
    MySharedPreferences.preferencesCommit(spe);

    SharedPreferences loginTypeSp = MySharedPreferences.getSharedPreferences(null, "suneeedev");
    SharedPreferences.Editor loginTypeEditor = loginTypeSp.edit();
    loginTypeEditor.putInt(Const.PRED_LAST_LOGIN_TYPE, 0);
    MySharedPreferences.preferencesCommit(loginTypeEditor);
  }

  /**
   * Clears the session in memory and in the preferences on the calling thread, then moves the chat
   * teardown to the background executor; authType is not reset.
   */
  public void logout(Activity activity, final boolean isKicked) {
    currentAccount = null;
    currentAccessToken = null;
    currentSessionId = null;
    AndroidApplication.deleteJpushAlias();

    SHARE_MEDIA mShareMedia = null;
    if (authType != null) {
      if (authType == AUTY_TYPE_WECHAT) {
        mShareMedia = SHARE_MEDIA.WEIXIN;
      } else if (authType == AUTY_TYPE_QQ) {
        mShareMedia = SHARE_MEDIA.QQ;
      }
    }
    if (authType != null) {
      if (authType == AUTY_TYPE_WECHAT) {
        mShareMedia = SHARE_MEDIA.WEIXIN;
      } else if (authType == AUTY_TYPE_QQ) {
        mShareMedia = SHARE_MEDIA.QQ;
      }
    }

    cleanAccountSp();

    // logout xmpp service; the user's chat id is taken now, as a new login may replace it before the task runs
    final String ucUserId = currentUcUserId;
    currentUcUserId = null;
    ApiInvocationTask.asyncApiInvocation.execute(new Runnable() {

      @Override
      public void run() {
        // A kicked logout waits 1500 ms before releasing chat; an interrupt only cuts the wait
        // short.
        if (isKicked) {
          try {
            Thread.sleep(1500);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
        
        Log.d("kick log", "AccountService on logout() kicked: " + isKicked);
        AndroidApplication.getApplication().getService(CustomerChatAboutService.class).releaseService(ucUserId);
        // a login made meanwhile has its own chat session, which stays
        if (currentAccessToken == null) {
          AndroidApplication.getApplication().getService(XmppService.class).logout();
        }
        NotificationUtil.cleanAllNotificationForUser(AndroidApplication.getApplication());
        
      }
    });

  }

  /**
   * Performs the same teardown entirely on the calling thread; currentUcUserId is read before it
   * is cleared so the chat service releases this user's session.
   */
  public void logout() {

    Log.d("kick log", "AccountService on logout()");
    currentAccount = null;
    currentAccessToken = null;
    currentSessionId = null;
    AndroidApplication.deleteJpushAlias();
    cleanAccountSp();

    // logout xmpp service
    AndroidApplication.getApplication().getService(CustomerChatAboutService.class).releaseService(currentUcUserId);
    currentUcUserId = null;
    AndroidApplication.getApplication().getService(XmppService.class).logout();
    NotificationUtil.cleanAllNotificationForUser(AndroidApplication.getApplication());

  }

  public Account currentUser() {
    return currentAccount;
  }

  public String getAccessTokenOfCurrentUser() {
    return currentAccessToken;
  }

  public String getSessionIdOfCurrentUser() {
    return currentSessionId;
  }

  @Override
  public String getSessionIdOfCode() {
    return codeSessionId;
  }

  public String getUcUserIdOfCurrentUser() {
    return currentUcUserId;
  }

  public void register(String mobile, String password, String code, String invitation, Integer authType, String openId,
      String accessToken, String wechatOpenId) {
    invoker.invoke("telematicsBizAction.register", "CUserId", mobile, "CPwd", md5(password), "CValidCde", code,
        "CExCode", invitation, "sessionId", codeSessionId, "authType", authType, "openId", openId, "accessToken",
        accessToken, "wechatOpenId", wechatOpenId);
  }

  /**
   * Needs a prior issueAuthCode call, since codeSessionId pairs the code with the server session.
   */
  public void changePassword(String mobile, String newPassword, String code) {
    invoker.invoke("telematicsBizAction.changePassword", "CUserId", mobile, "CPwd", md5(newPassword), "CValidCde",
        code, "sessionId", codeSessionId);
  }

  /**
   * The type is sent as a string, and the returned sessionId is stored only when present, so a
   * reply without one keeps the previous code session.
   */
  public void issueAuthCode(String mobile, int type) {
    JsonNode result = invoker.invoke("telematicsBizAction.getValidateCode", "CType", String.valueOf(type), "CMob",
        mobile);
    JsonNode sessionId = result.get("sessionId");
    if (sessionId != null) {
      this.codeSessionId = sessionId.asText();
    }
  }

  /**
   * Needs a logged-in user, because currentAccount is dereferenced. The avatar is uploaded before
   * the text fields, and the final getAccountInfo refreshes currentAccount because the account
   * number matches; its return value is not used.
   */
  public void modifyAccountInfo(Context context, String niceName, String realName, Gender gender, Bitmap avatar) {
    String account = currentAccount.getAccountNum();
    if (avatar != null) {
      invoker.invokeUpload(account, avatar);
    }
    invoker.invoke("telematicsBizAction.changeUserInfo", "CUserId", account, "CCnm", realName, "CNickName", niceName,
        "CSex", gender.ordinal());
    getAccountInfo(currentAccount.getAccountNum());
  }

  @SuppressLint("DefaultLocale")
  private String md5(String text) {
    md5Digester.reset();
    byte[] digested = md5Digester.digest(text.getBytes());
    return HexCodec.hexlify(digested).toLowerCase();
  }

  @SuppressLint("DefaultLocale")
  public Account getAccountInfo(String account) {
    JsonNode result = invoker.invoke("telematicsBizAction.getUserInfo", "CUserId", account);
    Account info = new Account();
    info.setAccountNum(result.get("CUserId").asText());
    // CSex.value "0" maps to Female and "1" to Male; empty or any other text maps to Unknown.
    String gender = result.get("CSex").get("value").asText();
    if (TextUtils.isEmpty(gender)) {
      info.setGender(Gender.Unknown);
    } else if ("0".equals(gender)) {
      info.setGender(Gender.Female);
    } else if ("1".equals(gender)) {
      info.setGender(Gender.Male);
    } else {
      info.setGender(Gender.Unknown);
    }
    info.setNiceName(result.get("CNickName").asText());
    info.setRealName(result.get("CCnm").asText());
    JsonNode roleNode = result.get("CRole");
    Map<Device, Account.Role> roles = new HashMap<Device, Account.Role>();
    // Each CRole element becomes one Device (CDevCde, CLcnNo, CDevType and an optional CType)
    // mapped to the role from its nested CRole.value integer; a missing or non-array CRole gives
    // an empty map.
    if (roleNode != null && roleNode.isArray()) {
      for (int i = 0, max = roleNode.size(); i < max; i++) {
        Device device = new Device();
        device.setDeviceId(roleNode.get(i).get("CDevCde").asText());
        device.setPlateNumber(roleNode.get(i).get("CLcnNo").asText());
        device.setDeviceType(roleNode.get(i).get("CDevType").asText());
        JsonNode carTypeNode = roleNode.get(i).get("CType");
        if (carTypeNode != null) {
          ValueText carType = new ValueText();
          carType.setText(JsonGetUtils.getAsString(carTypeNode, "text", null));
          carType.setValue(JsonGetUtils.getAsString(carTypeNode, "value", null));
          device.setCarType(carType);
        }
        roles.put(device, Account.Role.fromValue(roleNode.get(i).get("CRole").get("value").asInt()));
      }
    }
    info.setRoles(roles);
    try {
      result = invoker.invoke("telematicsBizAction.getUserImg", "CUserId", account);
      if (result != null && result.get("CImgUrl") != null) {
        // 得到个人头像的url
        String url = result.get("CImgUrl").asText();
        info.setPortrait(url);
      }
    } catch (ApiInvocationException e) {
      e.printStackTrace();
      info.setPortrait(null);
    }
    if (currentAccount != null && account.equals(currentAccount.getAccountNum())) {
      info.setUcUserId(currentUcUserId);
      currentAccount = info;
    }
    return info;
  }

  public String getAccountNumSmartly() {
    return currentAccount == null ? null : currentAccount.getAccountNum();
  }

  /**
   * Returns the plate number of the first role device whose id equals the argument, or null when
   * there is no account, no role or no match.
   */
  public String getBrandFromDevice(String device) {
    if (currentAccount != null && currentAccount.getRoles() != null && !currentAccount.getRoles().isEmpty()) {
      for (Map.Entry<Device, Account.Role> entry : currentAccount.getRoles().entrySet()) {
        if (entry.getKey().getDeviceId().equals(device)) {
          return entry.getKey().getPlateNumber();
        }
      }
    }
    return null;
  }

  /**
   * Failures surface only as exceptions from the invoker; the return value is always null.
   */
  public String checkValidCode(String userId, String validCde, int type) {
    invoker.invoke("telematicsBizAction.checkValidCode", "CUserId", userId, "CType", String.valueOf(type),
        "CValidCde", validCde);
    return null;
  }

  public String checkUserId(String userId) {
    invoker.invoke("telematicsBizAction.checkUserId", "CUserId", userId);
    return null;
  }

  /**
   * Changes the roles in memory only; the cached account keeps the old roles until the next save.
   */
  public void updateAccountRole(Map<Device, Account.Role> role) {
    if (currentAccount != null) {
      currentAccount.setRoles(role);
    }
  }

  @SuppressLint("TrulyRandom")
  public byte[] encryptDES(String encryptString, String encryptKey) throws Exception {

    IvParameterSpec zeroIv = new IvParameterSpec(new byte[8]);
    SecretKeySpec key = new SecretKeySpec(encryptKey.getBytes(), "DES");
    Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, key, zeroIv);
    byte[] encryptedData = cipher.doFinal(encryptString.getBytes());

    return encryptedData;
  }

  /**
   * Reverses encryptDES with the same key string and IV, then decodes the plaintext with the
   * default charset.
   */
  public String decryptDES(byte[] decryptString, String decryptKey) throws Exception {
    byte[] byteMi = decryptString;
    IvParameterSpec zeroIv = new IvParameterSpec(new byte[8]);
    SecretKeySpec key = new SecretKeySpec(decryptKey.getBytes(), "DES");
    Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
    cipher.init(Cipher.DECRYPT_MODE, key, zeroIv);
    byte[] decryptedData = cipher.doFinal(byteMi);
    return new String(decryptedData);
  }

  @Override
  public String getUserNickname(String userId) {
    JsonNode result = invoker.invoke("telematicsBizAction.getUserNickname", "CUserId", userId);
    if (result.has("CNickName")) {
      return result.get("CNickName").asText();
    }
    return null;
  }

  @Override
  public boolean isLogin() {
    SharedPreferences sp = MySharedPreferences.getSharedPreferences(null, "suneeedev");
    int loginType = sp.getInt(Const.PRED_LAST_LOGIN_TYPE, 0);
    return loginType != 0;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getUserName() {
    // Falls back to the cached username; when none is cached it stays null and the lookup is
    // retried on the next call.
    if (userName == null) {
      SharedPreferences sp = MySharedPreferences.getSharedPreferences(null, ACCOUNT_SP_TAG);
      userName = sp.getString("username", null);
    }
    return userName;
  }

  @Override
  public void checkBindAuthAccount(int authType, String openId, String wechatOpenId) {
    invoker.invoke("telematicsBizAction.checkBindAuthAccount", "authType", authType, "openId", openId, "wechatOpenId",
        wechatOpenId);

  }

}
