/*
 * Lists the users bound to one device, with avatar, user id (role "1" gets a suffix), nickname and
 * an unbind button. Clicking unbind on a role "1" row asks for confirmation and calls unbindCar
 * with unbindHimself true; other rows unbind at once with false. unbindCar runs the API call in
 * the background, then either leaves the screen based on the current account's remaining roles or
 * calls reset. reset reloads the list, and its result either finishes the activity, hides the
 * container layout or replaces the data.
 */
package com.prisavel.app.car.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.R;
import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.app.Main2Activity;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.CarUserInfo;
import com.prisavel.app.car.entity.Device;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.ApiInvocationException;
import com.prisavel.app.car.service.CarManageService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.view.CustomerDialogBuilder;
import com.loopj.android.image.SmartImageView;

import java.util.List;
import java.util.Map;

public class CarUserInfoAdapter extends BaseAdapter implements View.OnClickListener {
    
    private class ViewHolder {
        private SmartImageView userImg;
        private TextView nickName, userName;
        private Button unbound;
    }
    
    private AndroidApplication app;
    private Activity activity;
    
    private List<CarUserInfo> data;
    /**
     * Device code used for every unbind and reload call.
     */
    private String cDevCde;
    
    /**
     * Hidden when a reload returns an empty list.
     */
    private LinearLayout layout;
    
    public CarUserInfoAdapter(Activity activity, List<CarUserInfo> data, String cDevCde, LinearLayout layout) {
        this.activity = activity;
        this.data = data;
        this.cDevCde = cDevCde;
        this.layout = layout;
        this.app = (AndroidApplication) activity.getApplication();
    }
    
    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }
    
    @Override
    public Object getItem(int position) {
        return null;
    }
    
    @Override
    public long getItemId(int position) {
        return 0;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_car_details, parent,
                            false);
            holder = new ViewHolder();
            holder.userImg = (SmartImageView) convertView.findViewById(R.id.user_img);
            holder.userName = (TextView) convertView.findViewById(R.id.account);
            holder.nickName = (TextView) convertView.findViewById(R.id.name);
            holder.unbound = (Button) convertView.findViewById(R.id.unbound);
            convertView.setTag(holder);
        }
        else
            holder = (ViewHolder) convertView.getTag();
        
        CarUserInfo info = data.get(position);
        holder.userImg.setImageUrl(info.getPortrait());
        if (info.getCRole().getValue().equals("1"))
            holder.userName.setText(info.getCUserId() + "(管理员)");
        else
            holder.userName.setText(info.getCUserId());
        
        holder.unbound.setOnClickListener(this);
        // The tag holds the user itself rather than a position, so onClick needs no lookup into
        // the list.
        holder.unbound.setTag(info);
        
        holder.nickName.setText(info.getCCnm());
        
        return convertView;
    }
    
    /**
     * execute passes the account and then the device code, which arrive as params[0] and
     * params[1].
     */
    private void unbindCar(final String account, final boolean unbindHimself) {
        new ApiInvocationTask<String, Void>(activity) {
            @Override
            protected Void doInBackgroundInternal(String... params) {
                app.getService(CarManageService.class).unbindCar(params[0], params[1]);
                // In the unbindHimself case, this also fetches the device's users for the current
                // account number; the result is not used here.
                if (unbindHimself) {
                    app.getService(CarManageService.class).getCarUserInfo(
                                    cDevCde,
                                    app.getService(AccountService.class).getAccountNumSmartly());
                }
                return null;
            }
            
            @Override
            protected void onInvocationFailed(String status, String message) {
                super.onInvocationFailed(status, message);
                Toast.makeText(activity,
                                activity.getString(R.string.unbind_car_error_format, message),
                                Toast.LENGTH_SHORT).show();
            }
            
            @Override
            protected void onPostExecuteInternal(Void data) {
                super.onPostExecuteInternal(data);
                Toast.makeText(activity, R.string.unbound_ok, Toast.LENGTH_SHORT).show();
                // If the account still has roles and holds Admin or Owner, only this screen
                // closes. Otherwise, including when no roles remain, Main2Activity starts with
                // CLEAR_TOP, which drops the activities above it if it is already in the stack.
                if (unbindHimself) {
                    Account account = app.getService(AccountService.class).currentUser();
                    Map<Device, Account.Role> cars = account.getRoles();
                    if (cars != null && !cars.isEmpty()) {
                        if (account.hasRole(Account.Role.Admin) || account.hasRole(Account.Role.Owner)){
                            activity.finish();
                        } else {
                            Intent it = new Intent(activity, Main2Activity.class);
                            it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.startActivity(it);
                        }
                    } else {
                        Intent it = new Intent(activity, Main2Activity.class);
                        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(it);
                    }
                } else {
                    // Another user was removed, so the list is reloaded in place.
                    reset();
                }
            }
        }.execute(account, cDevCde);
    }
    
    /**
     * Reloads the device's users with no account argument. The post-execute step has three
     * outcomes: null finishes the activity, an empty list hides the container, and a non-empty
     * list replaces the data and redraws.
     */
    public void reset() {
        new ApiInvocationTask<String, List<CarUserInfo>>(activity) {
            @SuppressLint("SimpleDateFormat")
            @Override
            protected List<CarUserInfo> doInBackgroundInternal(String... params) {
                List<CarUserInfo> list = null;
                try {
                    // An ApiInvocationException leaves the list null, and onPostExecuteInternal
                    // turns that into finishing the activity.
                    list = app.getService(CarManageService.class).getCarUserInfo(params[0], null);
                } catch (ApiInvocationException e) {}
                return list;
            }
            
            @Override
            protected void onPostExecuteInternal(List<CarUserInfo> datas) {
                if (datas == null) {
                    activity.finish();
                }
                else if (datas != null && datas.size() > 0) {
                    CarUserInfoAdapter.this.data = datas;
                    CarUserInfoAdapter.this.notifyDataSetChanged();
                } else {
                    layout.setVisibility(View.GONE);
                }
                // The base post-execute runs after the list has been handled.
                super.onPostExecuteInternal(datas);
            }
        }.execute(cDevCde);
    }
    
    @Override
    public void onClick(View v) {
        final CarUserInfo info = (CarUserInfo) v.getTag();
        // Only role "1" rows go through the confirmation dialog before unbinding.
        if (info.getCRole().getValue().equals("1")) {
            new CustomerDialogBuilder(activity).setMessage(R.string.unbind_text)
                            .setLeftButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    unbindCar(info.getCUserId(), true);
                                    
                                }
                            }).setRightButton(R.string.cancel, null).show();
        } else {
            unbindCar(info.getCUserId(), false);
        }
    }
    
}
