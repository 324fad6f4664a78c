/*
 * The int extra fragment_param picks one of two pages in onCreate. Any value other than 1 hosts
 * CarHealthFragment and refreshes the bound cars. Exactly 1 builds the settings form. Both pages
 * share accountService and the apply-count badge refreshed in onResume. In settings, every action
 * goes through onClick, which sends a signed-out user to the login gate first. A picture chosen
 * through onActivityResult waits in the avatar field until saveProfile uploads it with the form.
 * Each server call runs in an ApiInvocationTask: doInBackgroundInternal calls a service off the
 * main thread, and onPostExecuteInternal or onInvocationFailed then updates the views.
 */
package com.prisavel.app.car.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.prisaren.download.DownloadManager;
import com.prisavel.app.car.R;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.Gender;
import com.prisavel.app.car.entity.VersionInfo;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.CarManageService;
import com.prisavel.app.car.service.DataService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.util.ViewUtil;
import com.prisavel.app.car.view.CheckLoginView;
import com.prisavel.app.car.view.CustomerDialogBuilder;
import com.loopj.android.image.SmartImageView;

/**
 * Account centre: the car-health page by default, the settings page with fragment_param 1.
 */
public class AccountCenterActivity2 extends HeaderActivity implements View.OnClickListener {

    /**
     * Request code for the picture picker; onActivityResult acts only on results carrying it.
     */
    private static final int REQUEST_AVATAR = 1;

    private AccountService accountService;
    /**
     * Picture picked but not yet uploaded; null when none is pending. saveProfile sends it and
     * clears it only after a successful save.
     */
    private Bitmap avatar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountService = AndroidApplication.getApplication().getService(AccountService.class);
        if (getIntent().getIntExtra("fragment_param", 0) != 1) {
            setContentView(R.layout.activity_account_center2);
            setTitle(R.string.title_account_center);
            // the header's right button opens the home screen
            setRightButton(R.drawable.hl_menu);
            // On recreation the fragment manager restores CarHealthFragment itself, so adding it
            // again here would stack a second copy in account_content.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction().add(R.id.account_content, new CarHealthFragment()).commit();
            }
            // the page's gates read the cars' service flags, which only getBindCar fills
            if (accountService.currentUser() != null) {
                new ApiInvocationTask<Void, Object>(this) {
                    @Override
                    protected Object doInBackgroundInternal(Void... params) {
                        return AndroidApplication.getApplication().getService(CarManageService.class)
                                .getBindCar(accountService.getAccountNumSmartly());
                    }
                }.execute();
            }
            // Stops here so the settings layout, its click listeners and showAccount never run on
            // the car-health page.
            return;
        }
        setContentView(R.layout.activity_setting);
        setTitle(R.string.title_account_center);
        ViewUtil.setClickListener(this, findViewById(R.id.iv_avatar), findViewById(R.id.bt_save_profile),
                findViewById(R.id.bt_bind_manage), findViewById(R.id.bt_my_book), findViewById(R.id.bt_check_version),
                findViewById(R.id.bt_clear_cache), findViewById(R.id.bt_logout));
        // Fills the form from the signed-in account. When nobody is signed in, the fields keep the
        // layout's defaults.
        showAccount();
    }

    private void showAccount() {
        Account account = accountService.currentUser();
        if (account != null) {
            ((EditText) findViewById(R.id.et_nickname)).setText(account.getNiceName());
            ((EditText) findViewById(R.id.et_real_name)).setText(account.getRealName());
            // Any other gender value leaves the radio group as the layout set it, so no button is
            // forced on.
            if (account.getGender() == Gender.Male || account.getGender() == Gender.Female) {
                ((RadioGroup) findViewById(R.id.rg_gender)).check(account.getGender() == Gender.Male ? R.id.rb_male : R.id.rb_female);
            }
            // Without a portrait URL the avatar view keeps its layout image.
            if (account.getPortrait() != null) {
                ((SmartImageView) findViewById(R.id.iv_avatar)).setImageUrl(account.getPortrait());
            }
        }
    }

    @Override
    protected void onRightClicked(View v) {
        startActivity(new Intent(this, Main2Activity.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so the badge also picks up requests handled on other
        // screens, such as bind management.
        showApplyCount();
    }

    /**
     * Fetches the bind requests from the server, then shows the count of the unhandled ones.
     */
    private void showApplyCount() {
        // The null check skips the call when the current layout has no tv_apply_count view. A
        // signed-out user gets no request at all.
        if (findViewById(R.id.tv_apply_count) != null && accountService.currentUser() != null) {
            new ApiInvocationTask<String, Long>(this) {
                @Override
                protected Long doInBackgroundInternal(String... params) {
                    CarManageService carManageService = AndroidApplication.getApplication().getService(CarManageService.class);
                    // The list's return value is ignored; only the count from
                    // getUnhandleApplyCount reaches the view.
                    carManageService.getBindApply(params[0]);
                    return carManageService.getUnhandleApplyCount(params[0]);
                }

                @Override
                protected void onPostExecuteInternal(Long n) {
                    super.onPostExecuteInternal(n);
                    TextView count = (TextView) findViewById(R.id.tv_apply_count);
                    count.setText(String.valueOf(n));
                    // Zero hides the badge with GONE, so it takes no space; for example, 0 hides
                    // it and 3 shows "3".
                    count.setVisibility(n > 0 ? View.VISIBLE : View.GONE);
                }
            }.disableLoadingView(false).execute(accountService.getAccountNumSmartly());
        }
    }

    @Override
    public void onClick(final View v) {
        // Signed out, the account actions pass the login gate first; after the login the page shows the account,
        // then the action goes on, save aside (its form was filled in signed out).
        if (accountService.currentUser() == null && v.getId() != R.id.bt_check_version
                && v.getId() != R.id.bt_clear_cache && v.getId() != R.id.bt_logout) {
            // After a successful login, the page shows the new account and badge. Then onClick
            // runs again with the same view, and this time passes the gate because currentUser is
            // no longer null.
            CheckLoginView.checkLogin(this, new CheckLoginView.OnLoginListener() {
                @Override
                public void loginSuccess() {
                    showAccount();
                    showApplyCount();
                    // Save is not replayed: showAccount has just overwritten the form with the
                    // account's stored values.
                    if (v.getId() != R.id.bt_save_profile) {
                        onClick(v);
                    }
                }

                @Override
                public void onBack() {
                }

                @Override
                public void loginFail(String msg) {
                }
            });
            return;
        }
        switch (v.getId()) {
            case R.id.iv_avatar:
                // Opens any app that returns an image. The result arrives in onActivityResult
                // under REQUEST_AVATAR.
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_AVATAR);
                break;
            case R.id.bt_save_profile:
                saveProfile();
                break;
            case R.id.bt_bind_manage:
                startActivity(new Intent(this, BindManageActivity.class));
                break;
            case R.id.bt_my_book:
                startActivity(new Intent(this, MyBookActivity.class));
                break;
            case R.id.bt_check_version:
                checkVersion();
                break;
            case R.id.bt_clear_cache:
                AndroidApplication.getApplication().getService(DataService.class).clearCache();
                Toast.makeText(this, R.string.cache_cleared, Toast.LENGTH_SHORT).show();
                break;
            case R.id.bt_logout:
                // Returns RESULT_OK to whoever started this screen, then closes it.
                accountService.logout();
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    private void saveProfile() {
        final String nickname = ((EditText) findViewById(R.id.et_nickname)).getText().toString();
        final String realName = ((EditText) findViewById(R.id.et_real_name)).getText().toString();
        int checked = ((RadioGroup) findViewById(R.id.rg_gender)).getCheckedRadioButtonId();
        // When no gender button is checked, getCheckedRadioButtonId gives -1, which matches
        // neither id, so Gender.Unknown is sent.
        final Gender gender = checked == R.id.rb_male ? Gender.Male : checked == R.id.rb_female ? Gender.Female : Gender.Unknown;
        new ApiInvocationTask<Void, Void>(this) {
            @Override
            protected Void doInBackgroundInternal(Void... params) {
                // avatar is null when no new picture was picked since the last successful save.
                accountService.modifyAccountInfo(AccountCenterActivity2.this, nickname, realName, gender, avatar);
                return null;
            }

            @Override
            protected void onPostExecuteInternal(Void result) {
                super.onPostExecuteInternal(result);
                // Cleared only on success, so the same picture is not uploaded again on the next
                // save. After a failure it stays pending and a retry sends it.
                avatar = null;
                Toast.makeText(AccountCenterActivity2.this, R.string.profile_saved, Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onInvocationFailed(String status, String message) {
                super.onInvocationFailed(status, message);
                Toast.makeText(AccountCenterActivity2.this, message, Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }

    private void checkVersion() {
        new ApiInvocationTask<Void, VersionInfo>(this) {
            @Override
            protected VersionInfo doInBackgroundInternal(Void... params) {
                return AndroidApplication.getApplication().getService(DataService.class).getLatestVersionInfo("android");
            }

            @Override
            protected void onPostExecuteInternal(final VersionInfo info) {
                super.onPostExecuteInternal(info);
                int current;
                try {
                    // If the package info cannot be read, current becomes 0. Then any server
                    // version code above 0 counts as newer.
                    current = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                } catch (Exception e) {
                    current = 0;
                }
                // Equal counts as up to date; for example, installed 12 and server 12 shows the
                // latest-version toast, while server 13 opens the dialog.
                if (info == null || info.getVersionCode() <= current) {
                    Toast.makeText(AccountCenterActivity2.this, R.string.latest_version, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The left button confirms and starts the download of info.getUrl(). The right
                // button only closes the dialog, since its listener is null.
                new CustomerDialogBuilder(AccountCenterActivity2.this)
                        .setMessage(getString(R.string.new_version_format, info.getVersionName()))
                        .setRightButton(R.string.cancel, null)
                        .setLeftButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                DownloadManager.download(info.getUrl());
                                Toast.makeText(AccountCenterActivity2.this, R.string.downloading_version, Toast.LENGTH_SHORT).show();
                            }
                        }).show();
            }

            @Override
            protected void onInvocationFailed(String status, String message) {
                super.onInvocationFailed(status, message);
                Toast.makeText(AccountCenterActivity2.this, message, Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and other request codes are ignored, and avatar keeps its previous
        // value.
        if (requestCode == REQUEST_AVATAR && resultCode == RESULT_OK && data != null) {
            try {
                // decodeStream returns null for data it cannot decode, which clears avatar. If
                // openInputStream throws, avatar keeps its previous value.
                avatar = BitmapFactory.decodeStream(getContentResolver().openInputStream(data.getData()));
                ((ImageView) findViewById(R.id.iv_avatar)).setImageBitmap(avatar);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
