/*
 * Logs a service agent into the CRM and keeps the returned ServiceCrm in memory. It also saves the
 * credentials in shared preferences so autoLoginService can repeat the login later. logout clears
 * both the in-memory login and the saved credentials.
 */
package com.prisavel.app.car.service.impl;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.prisavel.app.car.Const;
import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.api.ObjectMapperHelper;
import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.entity.ServiceCrm;
import com.prisavel.app.car.service.ApiInvocationException;
import com.prisavel.app.car.service.LongConnectionService;
import com.prisavel.app.car.service.ServiceLoginCRMService;
import com.prisaren.util.MySharedPreferences;

public class ServiceLoginCRMServiceImpl implements ServiceLoginCRMService {

    /**
     * The agent login is kept beside the user's login type, as AccountServiceImpl reads it.
     */
    private static final String CRM_SP_TAG = "suneeedev";

    private final ApiInvoker invoker;

    /**
     * Null until a login succeeds, and null again after logout or a failed automatic login.
     */
    private ServiceCrm loginService;

    public ServiceLoginCRMServiceImpl(ApiInvoker invoker) {
        this.invoker = invoker;
    }

    @Override
    public ServiceCrm login(String account, String password) {
        // If invoke throws, this assignment never happens, so neither the field nor the saved
        // credentials change.
        loginService = ObjectMapperHelper.getObjectMapper().convertValue(
                invoker.invoke("crmBizAction.login", "account", account, "password", password), ServiceCrm.class);
        // Credentials are saved only after the call returns, together with login type 2.
        MySharedPreferences.preferencesCommit(MySharedPreferences.getSharedPreferences(null, CRM_SP_TAG).edit()
                .putString("serverUserName", account).putString("serverPassword", password)
                .putInt(Const.PRED_LAST_LOGIN_TYPE, 2));
        return loginService;
    }

    @Override
    public void autoLoginService() {
        SharedPreferences sp = MySharedPreferences.getSharedPreferences(null, CRM_SP_TAG);
        String account = sp.getString("serverUserName", null);
        String password = sp.getString("serverPassword", null);
        // With no saved account or password there is nothing to retry, so no call is made.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
            return;
        }
        try {
            login(account, password);
            // The long connection is started only once the login call has returned.
            LongConnectionService.start(AndroidApplication.getAppContext());
        } catch (ApiInvocationException e) {
            // Only ApiInvocationException is caught here; any other exception reaches the caller.
            loginService = null;
        }
    }

    @Override
    public ServiceCrm getLoginService() {
        return loginService;
    }

    @Override
    public void logout() {
        loginService = null;
        MySharedPreferences.preferencesCommit(MySharedPreferences.getSharedPreferences(null, CRM_SP_TAG).edit()
                .remove("serverUserName").remove("serverPassword"));
    }
}
