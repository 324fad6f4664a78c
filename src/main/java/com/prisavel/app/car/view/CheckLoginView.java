/*
 * Gates an action behind login. checkLogin asks the application's AccountService for a current
 * user; if there is one it can reload that user's bound cars in a background task and then calls
 * the listener's loginSuccess, and if not it opens a fullscreen login dialog. The dialog offers
 * account-and-password login and WeChat or QQ login through UMShareAPI. Each of these runs an
 * ApiInvocationTask that logs in, saves the account number and last login type, dismisses the
 * dialog and reports loginSuccess. The dialog, the listener and the account live in static fields,
 * so only one login flow is tracked at a time and each checkLogin call replaces the listener. The
 * host activity must forward onActivityResult so that a finished bind or register ends the flow.
 */
package com.prisavel.app.car.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.prisavel.app.car.Const;
import com.prisavel.app.car.R;
import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.app.BindOrRegisterActivity;
import com.prisavel.app.car.app.RegisterActivity;
import com.prisavel.app.car.app.ResetPwdActivity;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.CarManageService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisaren.util.MySharedPreferences;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

public class CheckLoginView {
    /**
     * Set by isLogin to the service's current user. The background task in checkLogin reads it, so
     * isLogin must run first to refresh it.
     */
    private static Account account;
    /**
     * The most recently shown login dialog, shared by every dismiss path. It stays null until show
     * runs.
     */
    static Dialog dialog;
    /**
     * Replaced on every checkLogin call. Dialog and task callbacks read this field when they fire,
     * not the listener in place when the dialog opened.
     */
    static OnLoginListener mOnLoginListener;
    private static AccountService accountService;


    /**
     * Casts the context to Activity and its application to AndroidApplication, so callers must
     * pass an Activity of that application. It caches the service and the current account in the
     * static fields as a side effect.
     */
    private static boolean isLogin(Context context) {
        accountService = ((AndroidApplication) ((Activity) context).getApplication()).
                getService(AccountService.class);
        account = accountService.currentUser();
        return account != null;
    }

    /**
     * onBack is reported when the dialog closes with no signed-in user. loginFail is reported only
     * when the password login's request fails.
     */
    public interface OnLoginListener {
        void loginSuccess();//登录成功

        void onBack();//返回

        void loginFail(String msg);//失败

    }


    /**
     * Same as the three-argument form with updateInfo true, so a signed-in user's bound cars are
     * reloaded before loginSuccess.
     */
    public static void checkLogin(Activity context, OnLoginListener onLoginListener) {
        checkLogin(context, onLoginListener, true);
    }

    /**
     * The listener is stored before anything else so that the dialog's callbacks can reach it.
     */
    public static void checkLogin(final Activity context, final OnLoginListener onLoginListener, boolean updateInfo) {
        mOnLoginListener = onLoginListener;
        // Signed-in user with updateInfo: getBindCar runs off the UI thread and loginSuccess
        // follows. Without updateInfo, loginSuccess is called at once. No user: the dialog opens
        // with the same updateInfo.
        if (isLogin(context)) {
            if (updateInfo) {
                new ApiInvocationTask<Void, Void>(context) {
                    @Override
                    protected Void doInBackgroundInternal(Void... params) {
                        CarManageService carManageService = ((AndroidApplication) context.getApplication())
                                .getService(CarManageService.class);
                        carManageService.getBindCar(account.getAccountNum());// 加载Car信息列表
                        return null;
                    }

                    @Override
                    protected void onPostExecuteInternal(Void result) {
                        super.onPostExecuteInternal(result);
                        if (onLoginListener != null) {
                            onLoginListener.loginSuccess();
                        }
                    }

                    @Override
                    protected void onInvocationFailed(String status, String message) {
                        if (status.equals("-1")) {
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        }
                    }
                }.execute();
            } else {
                if (onLoginListener != null) {
                    onLoginListener.loginSuccess();
                }
            }
        } else {
            show(context, updateInfo);
        }
    }

    /**
     * Opens the dialog with updateInfo false, so no cars are reloaded. It does not set the
     * listener, so callbacks go to whichever listener checkLogin stored last.
     */
    public static void show(final Activity activity) {
        show(activity, false);
    }

    /**
     * With updateInfo true the password, WeChat and QQ logins also reload the new account's bound cars before
     * loginSuccess, as checkLogin does for a signed-in user.
     */
    private static void show(final Activity activity, final boolean updateInfo) {
        // This "ACCOUNT" store holds the last account number that logged in by password, and it
        // prefills the account field below.
        final SharedPreferences sp = activity.getSharedPreferences("ACCOUNT",
                Context.MODE_PRIVATE);
        dialog = new Dialog(activity, R.style.Dialog_Fullscreen);
        // The keyboard starts hidden, and the window resizes rather than pans when the keyboard
        // opens.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Outside touches are ignored. The dialog closes only through cancel, back, a successful
        // login or dissmiss.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.logindialog);
        dialog.show();

        dialog.findViewById(R.id.iv_login_by_wechat).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getPlatformInfo(activity, SHARE_MEDIA.WEIXIN, updateInfo);
            }
        });

        dialog.findViewById(R.id.iv_login_by_qq).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getPlatformInfo(activity, SHARE_MEDIA.QQ, updateInfo);
            }
        });

        final EditText edit_account = (EditText) dialog
                .findViewById(R.id.edit_dialog_account);
        final EditText edit_password = (EditText) dialog
                .findViewById(R.id.edit_dialog_password);


        if (sp != null) {
            edit_account.setText(sp.getString("account", ""));

        }
        // When the account is prefilled, focus moves straight to the password field.
        if (!TextUtils.isEmpty(edit_account.getText())) {
            edit_password.requestFocus();
        }
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // isLogin asks the service again at dismiss time. onBack is reported only if no
                // current user exists then, so cancel or back reports it, while a dismissal after
                // a login that set a current user does not.
                if (mOnLoginListener != null) {
                    if (!isLogin(activity)) {
                        mOnLoginListener.onBack();
                    }

                }
            }
        });
        dialog.findViewById(R.id.tv_cancel_login).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        dialog.findViewById(R.id.btn_dialog_login).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // This local shadows the static account field for the rest of the handler.
                        final String account = edit_account.getText().toString();
                        final String password = edit_password.getText().toString();
                        // Empty fields are rejected with a hint toast and no request is sent. For
                        // example, a filled account with a blank password shows the password hint.
                        if (TextUtils.isEmpty(account)) {
                            Toast.makeText(activity, R.string.hint_name_or_phone,
                                    Toast.LENGTH_SHORT).show();
                        } else if (TextUtils.isEmpty(password)) {
                            Toast.makeText(activity, R.string.user_password, Toast.LENGTH_SHORT)
                                    .show();
                        } else {

                            new ApiInvocationTask<String, Account>(activity) {
                                @Override
                                protected Account doInBackgroundInternal(String... params) {
                                    AccountService accountService = ((AndroidApplication) activity.getApplication()).getService(AccountService.class);
                                    // Only account and password are passed. The four nulls are the
                                    // authType, uid, accessToken and openid slots used by the
                                    // WeChat and QQ login further down.
                                    return withBindCars(accountService.login(account, password, null, null, null, null), updateInfo);
                                }

                                @Override
                                protected void onPostExecuteInternal(final Account account) {
                                    super.onPostExecuteInternal(account);
                                    // A null result counts as failure, but only a toast is shown;
                                    // the listener is not notified and the dialog stays open.
                                    if (account == null) {
                                        Toast.makeText(activity, "登录失败", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(activity, "登录成功", Toast.LENGTH_SHORT).show();
                                        SharedPreferences loginTypeSp = MySharedPreferences.getSharedPreferences(null, "suneeedev");
                                        SharedPreferences.Editor loginTypeEditor = loginTypeSp.edit();
                                        // Both login paths store login type 1 here.
                                        loginTypeEditor.putInt(Const.PRED_LAST_LOGIN_TYPE, 1);
                                        MySharedPreferences.preferencesCommit(loginTypeEditor);
                                        if (sp != null) {
                                            // Saves the logged-in account number so the next
                                            // dialog prefills it.
                                            sp.edit().putString("account", account.getAccountNum()).apply();
                                        }

                                        try {
                                            // Dismissing before loginSuccess means the dismiss
                                            // listener's login check runs first.
                                            dialog.dismiss();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        if (mOnLoginListener != null) {
                                            mOnLoginListener.loginSuccess();
                                        }

                                    }
                                }

                                @Override
                                protected void onInvocationFailed(String status, final String message) {
                                    // On failure the dialog stays open for another try. loginFail
                                    // is posted to the UI thread with the same message as the
                                    // toast.
                                    super.onInvocationFailed(status, message);
                                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            if (mOnLoginListener != null) {
                                                mOnLoginListener.loginFail(message);
                                            }
                                        }
                                    });
                                }
                            }.execute();

                        }
                    }
                });
        dialog.findViewById(R.id.btn_dialog_register).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Register and reset-password open their own activities and leave the
                        // dialog open underneath.
                        Intent intent = new Intent(activity, RegisterActivity.class);
                        activity.startActivity(intent);
                    }
                });
        dialog.findViewById(R.id.btn_dialog_forget).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, ResetPwdActivity.class);
                        activity.startActivity(intent);
                    }
                });
    }


    /**
     * Runs in a dialog login's background task: with updateInfo true the new account's bound cars
     * are loaded before the task returns, so they are there when loginSuccess runs.
     */
    private static Account withBindCars(Account loggedIn, boolean updateInfo) {
        // The fetch is skipped when updateInfo is false or the login returned null, and the
        // argument is passed back unchanged either way.
        if (updateInfo && loggedIn != null) {
            AndroidApplication.getApplication().getService(CarManageService.class)
                    .getBindCar(loggedIn.getAccountNum());// 加载Car信息列表
        }
        return loggedIn;
    }

    private static void getPlatformInfo(final Activity activity, SHARE_MEDIA share_media, final boolean updateInfo) {
        // onComplete hands the returned user-info map to onOtherLoginAuth. An error shows the
        // throwable's message, and a cancel ends the flow silently.
        final UMAuthListener getPlatformInfoListener = new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {

            }

            @Override
            public void onComplete(SHARE_MEDIA share_media, int code, Map<String, String> map) {
                onOtherLoginAuth(activity, share_media, map, updateInfo);
            }

            @Override
            public void onError(SHARE_MEDIA share_media, int code, Throwable throwable) {
                Toast.makeText(activity, throwable.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media, int code) {

            }
        };

        // If the platform is already authorized, the authorization is deleted and requested again
        // only once deletion completes, so every attempt asks the user afresh. A deletion error or
        // cancel stops the flow with no message.
        UMShareAPI umShareAPI = UMShareAPI.get(activity);
        // 已授权的话直接删除授权
        if (umShareAPI.isAuthorize(activity, share_media)) {
            umShareAPI.deleteOauth(activity, share_media, new UMAuthListener() {
                @Override
                public void onStart(SHARE_MEDIA share_media) {

                }

                @Override
                public void onComplete(SHARE_MEDIA share_media, int code, Map<String, String> map) {
                    // 删除授权后再重新获取授权
                    UMShareAPI.get(activity).getPlatformInfo(activity, share_media, getPlatformInfoListener);
                }

                @Override
                public void onError(SHARE_MEDIA share_media, int code, Throwable throwable) {

                }

                @Override
                public void onCancel(SHARE_MEDIA share_media, int code) {

                }
            });
        } else {
            umShareAPI.getPlatformInfo(activity, share_media, getPlatformInfoListener);
        }
    }

    private static void onOtherLoginAuth(final Activity context, final SHARE_MEDIA share_media, final Map<String, String> map, final boolean updateInfo) {
        // 1.首先检测是否绑定账号
        // 2.已绑定，登录
        // 3.未绑定，跳转到绑定/注册
        // 为了让内部类可以访问，用final修饰authType
        int authType = 0;
        // WeChat maps to authType 1 and QQ to 2. Any other platform keeps 0.
        if (share_media.equals(SHARE_MEDIA.WEIXIN)) {
            authType = 1;
        } else if (share_media.equals(SHARE_MEDIA.QQ)) {
            authType = 2;
        }
        final int finalAuthType = authType;
        // Two chained tasks: the first checks that the platform account is bound, and only when it
        // succeeds does the second log in. This is why the login task is started from
        // onPostExecuteInternal.
        new ApiInvocationTask<Void, Void>(context) {
            @Override
            protected Void doInBackgroundInternal(Void... voids) {
                // openid is sent only for authType 1. For QQ only the uid is passed, with null in
                // that slot.
                AndroidApplication.getApplication().getService(AccountService.class)
                        .checkBindAuthAccount(finalAuthType, map.get("uid"),
                                finalAuthType == 1 ? map.get("openid") : null);
                return null;
            }

            @Override
            protected void onPostExecuteInternal(Void aVoid) {
                super.onPostExecuteInternal(aVoid);
                new ApiInvocationTask<Void, Account>(context) {
                    @Override
                    protected Account doInBackgroundInternal(Void... voids) {
                        return withBindCars(AndroidApplication.getApplication().getService(AccountService.class).
                                login(null, null, finalAuthType, map.get("uid"),
                                        map.get("accessToken"),
                                        finalAuthType == 1 ? map.get("openid") : null), updateInfo);
                    }

                    @Override
                    protected void onPostExecuteInternal(Account data) {
                        super.onPostExecuteInternal(data);
                        if (data == null) {
                            Toast.makeText(context, "登录发生错误！", Toast.LENGTH_SHORT).show();
                        } else {
                            // Unlike the password path, both the login type and the account number
                            // are saved through MySharedPreferences and committed.
                            SharedPreferences loginTypeSp = MySharedPreferences.getSharedPreferences(null, "suneeedev");
                            SharedPreferences.Editor loginTypeEditor = loginTypeSp.edit();
                            loginTypeEditor.putInt(Const.PRED_LAST_LOGIN_TYPE, 1);
                            MySharedPreferences.preferencesCommit(loginTypeEditor);
                            SharedPreferences accountSp = MySharedPreferences.getSharedPreferences(null, "ACCOUNT");
                            SharedPreferences.Editor accountEditor = accountSp.edit();
                            accountEditor.putString("account", data.getAccountNum());
                            MySharedPreferences.preferencesCommit(accountEditor);
                            Toast.makeText(context, R.string.login_ok, Toast.LENGTH_SHORT).show();
                            try {
                                // Dismissing first lets the dismiss listener see the new user
                                // before loginSuccess runs.
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (mOnLoginListener != null) {
                                mOnLoginListener.loginSuccess();
                            }
                        }
                    }

                    @Override
                    protected void onInvocationFailed(String status, String message) {
                        super.onInvocationFailed(status, message);
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                }.execute();
            }

            @Override
            protected void onInvocationFailed(String status, String message) {
                super.onInvocationFailed(status, message);
                // 账号没有绑定
                if ("2021".equals(status)) {
                    // The platform's screen name, avatar URL, uid, token and openid are passed on
                    // to the bind/register screen. Its result comes back through onActivityResult.
                    BindOrRegisterActivity.actionStart(context, share_media, map.get("screen_name"), map.get
                            ("profile_image_url"), map.get("uid"), map.get("accessToken"),
                            map.get("openid"));
                } else {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * The host activity must forward its results here. Only BindOrRegisterActivity.REQUEST_CODE
     * with RESULT_OK closes the dialog and reports loginSuccess, and no car reload happens on this
     * path.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == BindOrRegisterActivity.REQUEST_CODE
                && resultCode == Activity.RESULT_OK) {
            dissmiss();
            if (mOnLoginListener != null) {
                mOnLoginListener.loginSuccess();
            }
        }
    }


    public static void dissmiss() {
        // The catch also covers a null dialog, which throws NullPointerException when no dialog
        // has been shown yet.
        try {
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans from the last character back to the first and returns false at the first non-digit.
     * For example, "12a" fails at index 2. An empty string returns true, and Character.isDigit
     * also accepts non-ASCII Unicode digits.
     */
    public static boolean isNumeric(String str) {
        for (int i = str.length(); --i >= 0; ) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
