package com.prisavel.app.car.service.impl;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.service.ApiInvocationException;
import com.prisavel.app.car.service.ServiceLoginCRMService;
import com.prisavel.app.car.util.JsonGetUtils;
import com.prisaren.util.MySharedPreferences;

public class ServiceLoginCRMServiceImpl implements ServiceLoginCRMService {

    /**
     * The agent login is kept beside the user's login type, as AccountServiceImpl reads it.
     */
    private static final String CRM_SP_TAG = "suneeedev";

    private final ApiInvoker invoker;

    private String adminId;

    public ServiceLoginCRMServiceImpl(ApiInvoker invoker) {
        this.invoker = invoker;
    }

    @Override
    public void autoLoginService() {
        SharedPreferences sp = MySharedPreferences.getSharedPreferences(null, CRM_SP_TAG);
        String account = sp.getString("serverUserName", null);
        String password = sp.getString("serverPassword", null);
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
            return;
        }
        try {
            JsonNode result = invoker.invoke("crmBizAction.login", "account", account, "password", password);
            adminId = JsonGetUtils.getAsString(result, "adminId", null);
        } catch (ApiInvocationException e) {
            adminId = null;
        }
    }

    @Override
    public void logout() {
        adminId = null;
        MySharedPreferences.preferencesCommit(MySharedPreferences.getSharedPreferences(null, CRM_SP_TAG).edit()
                .remove("serverUserName").remove("serverPassword"));
    }
}
