/*
 * Feeds a list of device status rows from one of two report messages: a terminal status report
 * gives eight rows, and a lock status report gives three. The constructor chosen fixes the mode in
 * type, and getCount, getItem and getView all switch on it. Row 0 is a full-width header showing
 * the terminal name. getView hands every later row to setDataInLocation or setDataInLock, which
 * fill a label, an icon and a colored value through the Holder cached in each row view's tag.
 */
package com.prisavel.app.car.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prisavel.app.car.R;
import com.prisavel.app.car.obd.ObdServiceDataRemind;
import com.prisavel.app.car.util.StringUtil;
import com.skylink.dtu.message.DtuReportDeviceInfo;
import com.skylink.dtu.message.DtuUploadLockStatus;
import com.skylink.dtu.message.DtuUploadTerminalStatusInfo;

public class ObdStatusAdapter extends BaseAdapter {

    /**
     * Source for the status rows. Only the first constructor sets it, so it stays null in lock
     * mode.
     */
    private DtuUploadTerminalStatusInfo info;
    /**
     * Source for the lock rows. Only the second constructor sets it, so it stays null in location
     * mode.
     */
    private DtuUploadLockStatus status;
    /**
     * Mode key, set by each constructor to one of the two TYPE constants, which keeps the string
     * switches from ever seeing null.
     */
    private String type;
    private String terminalName;

    private static final String TYPE_LOCATION = "location";
    private static final String TYPE_LOCK = "lock";

    /**
     * Opaque ARGB colors: red marks abnormal or locked values, and blue marks normal or unlocked
     * ones.
     */
    private static final int RED_COLOR = 0xFFFF0000;
    private static final int BLUE_COLOR = 0xFF0000FF;


    public ObdStatusAdapter(String terminalName,DtuUploadTerminalStatusInfo info) {
        super();
        this.info = info;
        this.type = TYPE_LOCATION;
        this.terminalName = terminalName;
    }

    public ObdStatusAdapter(String terminalName,DtuUploadLockStatus status) {
        super();
        this.status = status;
        this.type = TYPE_LOCK;
        this.terminalName = terminalName;
    }

    /**
     * Counts include the header row. Location mode is the header plus positions 1 to 7, and lock
     * mode is the header plus positions 1 and 2, matching the cases in the two fill methods.
     */
    @Override
    public int getCount() {
        int count = 0;

        switch (type) {
            case TYPE_LOCATION:
                count = 8;
                break;
            case TYPE_LOCK:
                count = 3;
                break;
            default:
                break;
        }

        return count;
    }

    /**
     * Returns the whole report for any position rather than a per-row value, since every row reads
     * from the same message.
     */
    @Override
    public Object getItem(int position) {
        Object object = null;

        switch (type) {
            case TYPE_LOCATION:
                object = info;
                break;
            case TYPE_LOCK:
                object = status;
                break;
        }

        return object;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;

        // Inflates with the parent but without attaching, so the list adds the row itself, and
        // caches the looked-up child views in the tag for reuse.
        if(convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_obd_status,parent,false);
            holder = new Holder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // Header row: hides the value and icon and stretches the left text over the whole row.
        // Because rows are recycled, a former header view can later show a data row, which is why
        // the other branch and the fill methods reset layout params and visibility.
        if (position == 0) {
            holder.tvRight.setVisibility(View.GONE);
            holder.ivIcon.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            holder.tvLeft.setLayoutParams(layoutParams);
            // After the null-safe conversion, every double quote is stripped, so a quoted name
            // shows bare.
            holder.tvLeft.setText(StringUtil.getShowStringNotNull(terminalName).replaceAll("\"",""));
        } else {
            // Data rows place the label to the right of the icon, replacing the full-width params
            // that a recycled header row may carry.
            RelativeLayout.LayoutParams layoutPara = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutPara.addRule(RelativeLayout.RIGHT_OF, R.id.iv_icon);
            holder.tvLeft.setLayoutParams(layoutPara);

            switch (type) {
                case TYPE_LOCATION:
                    setDataInLocation(holder,position);
                    break;
                case TYPE_LOCK:
                    setDataInLock(holder, position);
                    break;
            }
        }

        return convertView;
    }

    /**
     * Fills the two lock rows: position 1 shows the decoded lock state, and position 2 shows a
     * fixed caption with a grey '>' marker. Both re-show the icon and value that a recycled header
     * row hid.
     */
    private void setDataInLock(Holder holder, int position) {
        holder.tvRight.setVisibility(View.VISIBLE);
        holder.ivIcon.setVisibility(View.VISIBLE);

        switch (position) {
            case 1:
                holder.tvLeft.setText("锁车状态");
                holder.ivIcon.setImageResource(R.drawable.icon_pen);
                setLockStatus(holder.tvRight,status.getLockStatus());
                break;
            case 2:
                holder.tvLeft.setText("使用超级密码解锁");
                holder.ivIcon.setImageResource(R.drawable.icon_lock);
                holder.tvRight.setText(">");
                holder.tvRight.setTextColor(0xFF888888);
                break;
        }
    }

    /**
     * Value 1 means unlocked and shows blue text; every other value shows red. Only the codes 2,
     * 4, 8, 16 and 32 have a caption, so a value such as 6 leaves the text empty but still red.
     */
    private void setLockStatus(TextView tvRight,int statusValue) {
        int lock = statusValue;

        if (lock == 1) {
            tvRight.setText("解锁");
            tvRight.setTextColor(BLUE_COLOR);
        } else {
            setTextColor(tvRight,RED_COLOR);
            String statusText = "";

            switch (lock) {
                case 2:
                    statusText = "一级锁车";
                    break;
                case 4:
                    statusText = "二级锁车";
                    break;
                case 8:
                    statusText = "三级锁车";
                    break;
                case 16:
                    statusText = "主动锁车";
                    break;
                case 32:
                    statusText = "被动锁车";
                    break;
            }

            tvRight.setText(statusText);
        }
    }

    /**
     * Fills status rows 1 to 7: versions in blue, and each link or signal flag through setStatus.
     * Only the value view is re-shown here; the icon keeps whatever visibility the recycled view
     * had.
     */
    private void setDataInLocation(Holder holder, int position) {
        holder.tvRight.setVisibility(View.VISIBLE);

        switch (position) {
            case 1:
                holder.tvLeft.setText("软件版本");
                holder.tvRight.setText(info.getVersionString());
                setTextColor(holder.tvRight, BLUE_COLOR);
                break;
            case 2:
                holder.tvLeft.setText("ECU版本");
                // The device info held by the ObdServiceDataRemind singleton wins when it has a
                // version name. Otherwise the numeric ECU code from the status report is mapped by
                // getEcuVersion.
                DtuReportDeviceInfo dtuReportDeviceInfo = ObdServiceDataRemind.getInstance().getDeviceInfo();
                String ecuVersion = dtuReportDeviceInfo != null && dtuReportDeviceInfo.getVersionName() != null ?
                        dtuReportDeviceInfo.getVersionName() : getEcuVersion(info.getEcuVersion());
                holder.tvRight.setText(ecuVersion);
                setTextColor(holder.tvRight, BLUE_COLOR);
                break;
            case 3:
                holder.tvLeft.setText("CAN状态");
                setStatus(holder.tvRight,info.getCanStatus());
                break;
            case 4:
                holder.tvLeft.setText("K线状态");
                setStatus(holder.tvRight,info.getkStatus());
                break;
            case 5:
                holder.tvLeft.setText("GPS信号");
                setStatus(holder.tvRight,info.getGpsStatus());
                break;
            case 6:
                holder.tvLeft.setText("GSM信号");
                setStatus(holder.tvRight,info.getGsmStatus());
                break;
            case 7:
                holder.tvLeft.setText("平台连接");
                setStatus(holder.tvRight,info.getPlatformLinkStatus());
                break;
        }
    }

    /**
     * Maps the listed ECU codes to fixed names. Any code not listed falls to the default and is
     * shown as its decimal number; for example, 5 becomes "5".
     */
    private String getEcuVersion(int ecuVersion) {
        String ecuText = "";

        switch (ecuVersion) {
            case 65535:
                ecuText = "EDC_UNKNOWN";
                break;
            case 0:
                ecuText = "EDC7_V47";
                break;
            case 2:
                ecuText = "EDC7_V72";
                break;
            case 8:
                ecuText = "EDC17_Basic_P1072_V741";
                break;
            case 4:
                ecuText = "EDC17_BASIC_P1072_V742";
                break;
            case 32:
                ecuText = "EDC17_BASIC_P1072_V761";
                break;
            case 12:
                ecuText = "EDC17_SCR_P1073_V741";
                break;
            case 6:
                ecuText = "EDC17_SCR_P1073_V742";
                break;
            case 14:
                ecuText = "EDC17_EGR_P1175_V740";
                break;
            case 10:
                ecuText = "EDC17_EGR_P1175_V741";
                break;
            case 17:
                ecuText = "EDC17_OR_P1730_V110";
                break;
            case 224:
                ecuText = "EDC17_OR_P1730_V111";
                break;
            case 64:
                ecuText = "EDC17_ENHANCED_P1382_V741";
                break;
            case 128:
                ecuText = "EDC17_ENHANCED_P1382_V750";
                break;
            case 160:
                ecuText = "EDC17_ENHANCED_P1382_V760";
                break;
            case 192:
                ecuText = "EDC17_ENHANCED_P1382_V761";
                break;
            case 16:
                ecuText = "EDC17_FULL_SCR_P1073_V720";
                break;
            default:
                ecuText = String.valueOf(ecuVersion);
                break;
        }

        return ecuText;
    }

    /**
     * Only 1 counts as normal and shows blue. Zero, negative or any other value is shown as
     * abnormal in red.
     */
    private void setStatus(TextView textView, int statusRes) {
        int status = statusRes;

        if (status == 1) {
            textView.setText("正常");
            textView.setTextColor(BLUE_COLOR);
        } else {
            textView.setText("异常");
            textView.setTextColor(RED_COLOR);
        }
    }

    /**
     * Thin wrapper that applies a color to the given text view.
     */
    private void setTextColor(TextView textView, int color) {
        textView.setTextColor(color);
    }

    /**
     * Caches the row's icon and two text views so that recycled rows skip findViewById.
     */
    private static class Holder {

        TextView tvLeft,tvRight;
        ImageView ivIcon;

        Holder (View view) {
            ivIcon = (ImageView) view.findViewById(R.id.iv_icon);
            tvLeft = (TextView) view.findViewById(R.id.tv_left);
            tvRight = (TextView) view.findViewById(R.id.tv_right);
        }

    }

}
