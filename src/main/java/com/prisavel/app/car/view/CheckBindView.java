/*
 * Checks whether the signed-in account has a bound device with a given service open, and shows a
 * full-screen dialog that offers to bind or buy one. checkBind stores the context and listener in
 * static fields, runs isBind, and shows the dialog when that check fails. isBind and the dialog's
 * buttons read those fields, so checkBind has to run first. The listener hears which way the user
 * left the dialog.
 */
package com.prisavel.app.car.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.prisavel.app.car.Const;
import com.prisavel.app.car.R;
import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.app.BindDeviceActivity;
import com.prisavel.app.car.app.WebActivity;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.Device;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.CarManageService;
import com.prisavel.app.car.task.ApiInvocationTask;

import java.util.Map;
import java.util.Set;

public class CheckBindView {


    /**
     * Returns true at the first device in the account's roles that has the service flag set and
     * either matches deviceId or deviceId is empty; && binds tighter than ||, so the service check
     * applies in both cases. An empty deviceId accepts any device.
     */
    public static boolean checkOpenObdService(String deviceId, int openOBDService) {
        Account account = AndroidApplication.getApplication().getService(AccountService.class).currentUser();
        if (account != null && account.getRoles() != null && !account.getRoles().isEmpty()) {
            Map<Device, Account.Role> deviceRoleMap = account.getRoles();
            Set<Device> devices = deviceRoleMap.keySet();
            for (Device device : devices) {
                if (!TextUtils.isEmpty(deviceId) && !deviceId.equals(device.getDeviceId()) || !openService(device.getCarOpenService(), openOBDService)) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * openSts is a comma-separated list of flags indexed by openOBDService, and a slot counts only
     * when it is exactly "1". Example: "1,0,1" with index 2 gives true. A string with no comma or
     * a leading comma gives false, and split drops trailing empties, so "1,0," has length 2 and
     * index 2 gives false.
     */
    public static boolean openService(String openSts, int openOBDService) {
        boolean openService = false;
        if (!TextUtils.isEmpty(openSts) && !openSts.startsWith(",") && openSts.contains(",")) {
            String[] sts = openSts.split(",");
            if (sts.length > openOBDService) {
                openService = "1".equals(sts[openOBDService]);
            }
        }
        return openService;
    }

    public static boolean isBind() {
        Account account = ((AndroidApplication) ((Activity) mcontext).getApplication()).getService(AccountService.class).currentUser();
        if (account != null) {
            // The task refreshes the bound-car data in the background and is not awaited; the role
            // check below uses the roles the account already holds.
            new ApiInvocationTask<String, Void>((Activity) mcontext) {
                protected Void doInBackgroundInternal(String... params) {
                    ((AndroidApplication) ((Activity) mcontext).getApplication()).getService(CarManageService.class).getBindCar(params[0]);
                    return null;
                }
            }.disableLoadingView(false).execute(account.getAccountNum());
        }
        if (account == null || account.getRoles() == null || account.getRoles().size() == 0) {
            return false;
        } else {

            Map<Device, Account.Role> deviceRoleMap = account.getRoles();
            Set<Device> devices = deviceRoleMap.keySet();

            for (Device device : devices) {

                // One device with the Etc role makes the whole check false, even if other devices
                // have other roles.
                if (deviceRoleMap.get(device) == Account.Role.Etc) {
                    return false;
                }
            }
        }


        return true;
    }

    public static boolean checkBind(Context context, OnBindListener onBindListener) {
        mcontext = context;
        mOnBindListener = onBindListener;
        if (!CheckBindView.isBind()) {
            show(context);
            return false;
        }
        return true;
    }

    public static void show(final Context context) {
        // Each call replaces the static dialog reference; touches outside the dialog do not close
        // it.
        dialog = new Dialog(context, R.style.Dialog_Fullscreen);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.binddialog);
        dialog.show();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The key listener fires for both press and release, so onBack fires on release
                // only, once per press; returning false keeps the default back handling.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                        && mOnBindListener != null) {
                    mOnBindListener.onBack();
                }
                return false;
            }
        });
        dialog.findViewById(R.id.btn_bind_bind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Activity) context).startActivity(new Intent(context, BindDeviceActivity.class));
                dialog.dismiss();
                if (mOnBindListener != null) {
                    mOnBindListener.onGotoBind();
                }
            }

        });
        dialog.findViewById(R.id.btn_bind_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnBindListener != null) {
                    mOnBindListener.onCancel();
                }
                dialog.dismiss();
            }

        });
        dialog.findViewById(R.id.btn_bind_buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the shop page in WebActivity with the main_0 string as its title.
                Intent it = new Intent(context, WebActivity.class);
                it.putExtra(WebActivity.WEB_URL, Const.getShopUrl());
                it.putExtra(WebActivity.TITLE_INTRESID, R.string.main_0);
                ((Activity) context).startActivity(it);
                dialog.dismiss();
                if (mOnBindListener != null) {
                    mOnBindListener.onGotoBuy();
                }
            }

        });
    }

    /**
     * Shared by every call: each checkBind overwrites the context and listener, so only the latest
     * caller is notified.
     */
    private static Dialog         dialog;
    private static Context        mcontext;
    private static OnBindListener mOnBindListener;

    public interface OnBindListener {
        void onGotoBuy();

        void onCancel();

        void onBack();

        void onGotoBind();


    }
}
