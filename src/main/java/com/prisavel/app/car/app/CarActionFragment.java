package com.prisavel.app.car.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.Const;
import com.prisavel.app.car.R;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.MessageInfoType;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.NotificationService;

public class CarActionFragment extends DialogFragment implements View.OnClickListener{

    private static final String ARG_DEVICE_ID = "carActionFragment.deviceId";
    private static final String ARG_DEVICE_TYPE = "carActionFragment.deviceType";
    private static final String ARG_PLATE_NUMBER = "carActionFragment.plateNumber";
    private static final String ARG_SHOW_OWNER_ACTION = "carActionFragment.show.owner.action";
    private static final ActionTileSpec[] SPECS = {
      new ActionTileSpec(0, R.drawable.s_purple, R.string.driving_report,R.drawable.ic_large_driving_report),
      new ActionTileSpec(1, R.drawable.s_darkgreen, R.string.fuel_consumption,R.drawable.ic_large_fuel_consumption),
      new ActionTileSpec(2, R.drawable.s_orange, R.string.drivingbehavior, R.drawable.ic_large_driving_behavior),
      new ActionTileSpec(3, R.drawable.s_blue, R.string.diagnose, R.drawable.ic_large_diagnosis),
      new ActionTileSpec(4, R.drawable.s_green, R.string.maintenance, R.drawable.ic_large_maintenance),
      new ActionTileSpec(5, R.drawable.s_yellow, R.string.saving_tips, R.drawable.ic_large_saving_tips),
      new ActionTileSpec(6, R.drawable.s_brown, R.string.state,R.drawable.ic_large_status),
      new ActionTileSpec(7, R.drawable.s_pinkpurple, R.string.share_location,R.drawable.ic_large_sharelocation)
    };

    public enum ActionTitle {
        DRIVING_REPORT(0), FUEL_CONSUMPTION(1), DRIVING_BEHAVIOR(2), DIAGNOSE(3), MAINTENANCE(4), SAVING_OIL(5), STATUS(6), SHARE_LOCATION(7);

        private int value;

        private ActionTitle(int value) {
            this.value = value;
        }

        /**
         * get value
         *
         * @return the value
         */
        public int getValue() {
            return value;
        }

    }

    private static final int[] OWNER_ACTIONS_G6 = {
            ActionTitle.DRIVING_REPORT.getValue(), ActionTitle.MAINTENANCE.getValue(),
            ActionTitle.STATUS.getValue(), ActionTitle.SHARE_LOCATION.getValue()};
    private static final int[] OWNER_ACTIONS_A3 = {
            ActionTitle.DRIVING_REPORT.getValue(), ActionTitle.FUEL_CONSUMPTION.getValue(), ActionTitle.DRIVING_BEHAVIOR.getValue(),
            ActionTitle.DIAGNOSE.getValue(), ActionTitle.MAINTENANCE.getValue(),
            ActionTitle.STATUS.getValue(),
            ActionTitle.SHARE_LOCATION.getValue()};
    private static final int[] OWNER_ACTIONS_Q1 = {
            ActionTitle.DRIVING_REPORT.getValue(), ActionTitle.FUEL_CONSUMPTION.getValue(), ActionTitle.DRIVING_BEHAVIOR.getValue(),
            ActionTitle.DIAGNOSE.getValue(), ActionTitle.MAINTENANCE.getValue(),
            ActionTitle.STATUS.getValue(),
            ActionTitle.SHARE_LOCATION.getValue()};
    private static final int[] OWNER_ACTIONS_Q2 = {
            ActionTitle.DRIVING_REPORT.getValue(), ActionTitle.FUEL_CONSUMPTION.getValue(), ActionTitle.DRIVING_BEHAVIOR.getValue(),
            ActionTitle.DIAGNOSE.getValue(), ActionTitle.MAINTENANCE.getValue(),
            ActionTitle.STATUS.getValue(),
            ActionTitle.SHARE_LOCATION.getValue()};

    private static final int[] DRIVER_ACTIONS_G6 = {
            ActionTitle.DRIVING_REPORT.getValue(), ActionTitle.MAINTENANCE.getValue(), ActionTitle.STATUS.getValue(),
            ActionTitle.SHARE_LOCATION.getValue()};
    private static final int[] DRIVER_ACTIONS_A3 = {
            ActionTitle.DRIVING_REPORT.getValue(), ActionTitle.DIAGNOSE.getValue(), ActionTitle.MAINTENANCE.getValue(),
            ActionTitle.STATUS.getValue(), ActionTitle.SHARE_LOCATION.getValue()};
    private static final int[] DRIVER_ACTIONS_Q1 = {
            ActionTitle.DRIVING_REPORT.getValue(), ActionTitle.DIAGNOSE.getValue(), ActionTitle.MAINTENANCE.getValue(),
            ActionTitle.STATUS.getValue(), ActionTitle.SHARE_LOCATION.getValue()};
    private static final int[] DRIVER_ACTIONS_Q2 = {
            ActionTitle.DRIVING_REPORT.getValue(), ActionTitle.DIAGNOSE.getValue(), ActionTitle.MAINTENANCE.getValue(),
            ActionTitle.STATUS.getValue(), ActionTitle.SHARE_LOCATION.getValue()};

    private static final int[] HIDE_OWNER_ACTIONS = {
            ActionTitle.DRIVING_REPORT.getValue(), ActionTitle.FUEL_CONSUMPTION.getValue(), ActionTitle.SAVING_OIL.getValue()};
    private static final int[] HIDE_DRIVER_ACTIONS = {ActionTitle.DRIVING_REPORT.getValue(), ActionTitle.SAVING_OIL.getValue()};
    private AccountService accountService;
    private NotificationService notificationService;

    private int[] visibleActions = OWNER_ACTIONS_Q1;

    public static int[] getVisibleList(boolean isOwner, String devType) {
        int[] list = OWNER_ACTIONS_Q1;
        if (null != devType) {
            if (isOwner) {
                switch (Account.DevType.getType(devType)) {
                    case G6:
                        list = OWNER_ACTIONS_G6;
                        break;
                    case A3:
                        list = OWNER_ACTIONS_A3;
                        break;
                    case Q1:
                        list = OWNER_ACTIONS_Q1;
                        break;
                    case Q2:
                        list = OWNER_ACTIONS_Q2;
                        break;
                    default:
                        list = OWNER_ACTIONS_Q1;
                }
            } else {
                switch (Account.DevType.getType(devType)) {
                    case G6:
                        list = DRIVER_ACTIONS_G6;
                        break;
                    case A3:
                        list = DRIVER_ACTIONS_A3;
                        break;
                    case Q1:
                        list = DRIVER_ACTIONS_Q1;
                        break;
                    case Q2:
                        list = DRIVER_ACTIONS_Q2;
                        break;
                    default:
                        list = DRIVER_ACTIONS_Q1;
                }
            }
        }
        return list;
    }

    public static boolean canShow(ActionTitle actionTitle, boolean isOwner, String devType) {
        int[] list = getVisibleList(isOwner, devType);
        boolean show = false;
        int val = actionTitle.getValue();
        for (int a : list) {
            if (a == val) {
                show = true;
                break;
            }
        }
        return show;
    }

    public static CarActionFragment newInstance(String devId, String plateNumber, boolean showOwnerAction, String deviceType) {
        CarActionFragment frag = new CarActionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DEVICE_ID, devId);
        args.putString(ARG_PLATE_NUMBER, plateNumber);
        args.putBoolean(ARG_SHOW_OWNER_ACTION, showOwnerAction);
        args.putString(ARG_DEVICE_TYPE, deviceType);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.dialog_noframe);
        accountService = AndroidApplication.getApplication().getService(AccountService.class);
        notificationService = AndroidApplication.getApplication().getService(NotificationService.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_vehicle_monitor_action, container, false);
        v.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        Bundle args = getArguments();
        boolean showOwnerAction = args.getBoolean(ARG_SHOW_OWNER_ACTION, false);

        String devType = args.getString(ARG_DEVICE_TYPE);
        GridView actions = (GridView) v.findViewById(R.id.actions);
        actions.setAdapter(new ActionListAdapter(getActivity(),showOwnerAction, devType));
        return v;
    }

    class ActionListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private final boolean showOwnerAction;
        private final String deivceType;

        ActionListAdapter(Context context, boolean showOwnerAction, String deivceType) {
            inflater = LayoutInflater.from(context);
            this.showOwnerAction = showOwnerAction;
            this.deivceType = deivceType;
        }

        @Override
        public int getCount() {
            if (Const.hideCarReportItem) {
                return showOwnerAction ? HIDE_OWNER_ACTIONS.length : HIDE_DRIVER_ACTIONS.length;
            }

            visibleActions = getVisibleList(showOwnerAction, deivceType);
            return visibleActions.length;
        }

        @Override
        public ActionTileSpec getItem(int position) {
            return Const.hideCarReportItem ? SPECS[showOwnerAction ? HIDE_OWNER_ACTIONS[position] : HIDE_DRIVER_ACTIONS[position]]
                    : SPECS[visibleActions[position]];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_car_action, parent, false);
                holder = new ViewHolder();
                holder.tile = convertView.findViewById(R.id.action);
                holder.text = (TextView) convertView.findViewById(R.id.action_text);
                holder.messageNum = (TextView) convertView.findViewById(R.id.tv_message_num);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            ActionTileSpec spec = getItem(position);
            holder.tile.setBackgroundResource(spec.bgDrawableRes);
            holder.text.setText(spec.textRes);
            holder.text.setCompoundDrawablesWithIntrinsicBounds(0, spec.drawableRes, 0, 0);
            holder.tile.setOnClickListener(CarActionFragment.this);
            holder.tile.setTag(holder);
            holder.spec = spec;

            long msgNum = 0l;
            String devId = null;
            if (getArguments() != null) {
                devId = getArguments().getString(ARG_DEVICE_ID);
            }
            switch (spec.id) {
                case 3:
                    msgNum = notificationService.getUnReadCountByDevId(accountService.getAccountNumSmartly(), devId,
                            MessageInfoType.FailureAlert);
                    break;
                case 4:
                    msgNum = notificationService.getUnReadCountByDevId(accountService.getAccountNumSmartly(), devId,
                            MessageInfoType.MaintenanceAlert);
                    break;
                case 6:
                    msgNum = notificationService.getUnReadCountByDevId(accountService.getAccountNumSmartly(), devId,
                            MessageInfoType.getStateMsgType());
                    break;
                default:
                    break;
            }

            if (msgNum > 0) {
                holder.messageNum.setVisibility(View.VISIBLE);
                holder.messageNum.setText(msgNum > 99 ? "99+" : String.valueOf(msgNum));
            } else {
                holder.messageNum.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    @Override
    public void onClick(View v) {
        Bundle args = getArguments();
        ActionTileSpec spec = ((ViewHolder) v.getTag()).spec;
        String devId = args.getString(ARG_DEVICE_ID);
        String plateNumber = args.getString(ARG_PLATE_NUMBER);
        if (spec == null || TextUtils.isEmpty(devId) || TextUtils.isEmpty(plateNumber)) {
            Toast.makeText(getActivity(), R.string.abnormal_operation, Toast.LENGTH_SHORT).show();
            dismiss();
            return;
        }

        boolean isIntentSet = true;
        Intent intent = new Intent();
        switch (spec.id) {
            case 0:
                /* 驾驶报告 */
                intent.setClass(getActivity(), DrivingReportAcitivty.class);
                // 跳转驾驶报告需要车牌号
                intent.putExtra(DrivingReportAcitivty.PLATE_NUMBER, plateNumber);
                intent.putExtra(DrivingReportAcitivty.ARG_DEVICE_ID, devId);
                break;
            case 1:
                /* 油耗分析 */
                intent.setClass(getActivity(), FuelConsumptionActivity.class);
                // 跳转油耗分析需要车牌号
                intent.putExtra(FuelConsumptionActivity.PLATE_NUMBER, plateNumber);
                break;
            case 2:
                /* 行程列表 */
                intent.setClass(getActivity(), DrivingBehaviorActivity.class);
                // 跳转行程列表需要车牌号
                intent.putExtra(DrivingBehaviorActivity.PLATE_NUMBER, plateNumber);
                break;
            case 3:
                /* 故障诊断 */
                intent.setClass(getActivity(), FailureAlertActivity.class);
                intent.putExtra(FailureAlertActivity.PLATE_NUMBER, plateNumber);
                intent.putExtra(FailureAlertActivity.DEV_CODE, devId);
                break;
            case 4:
                /* 保养 */
                intent.setClass(getActivity(), CarMaintenanceExActivity.class);
                intent.putExtra(CarMaintenanceExActivity.EXTRA_LOCATING_DEV_ID, devId);
                intent.putExtra(CarMaintenanceExActivity.EXTRA_PLATE_NUM, plateNumber);
                break;
            case 5:
                /* 节油助手 */
                intent.setClass(getActivity(), ObdConnectActivity.class);
                break;
            case 6:
                /* 状态 */
                intent.setClass(getActivity(), NotificationCenterActivity2.class);
                intent.putExtra("type", 2);
                intent.putExtra("plateNum", plateNumber);
                intent.putExtra("CDevCde", devId);
                break;
            case 7:
                /* 分享位置 */
                intent.setClass(getActivity(), ShareLocationActivity.class);
                intent.putExtra("shareTitle", "分享[我的位置]到");
                getActivity().startActivityForResult(intent, 22);
                return;
            default:
                isIntentSet = false;
                break;
        }

        if (isIntentSet) {
            startActivity(intent);
        }
    }

    static class ActionTileSpec {
        public int id, bgDrawableRes, textRes, drawableRes;

        /**
         * create a new instance
         */

        public ActionTileSpec(int id, int bgDrawableRes, int textRes, int drawableRes) {
            this.id = id;
            this.bgDrawableRes = bgDrawableRes;
            this.textRes = textRes;
            this.drawableRes = drawableRes;
        }

    }

    private static final class ViewHolder {

        public ActionTileSpec spec;
        public View tile;
        public TextView text;
        public TextView messageNum;

    }

}
