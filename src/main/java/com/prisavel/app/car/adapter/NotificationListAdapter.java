/*
 * Shows stored notifications as swipeable rows with a delete button and marks each one read, in
 * storage and in memory, as soon as its row is bound. setData keeps the caller's list itself, and
 * deletes remove from that same list. On the first bind the delete button is measured and the
 * list's left offset is set to the list width minus that button width. Tapping delete opens a
 * confirmation dialog. Confirming closes the row, deletes the record through NotificationService
 * and drops it from the list.
 */
package com.prisavel.app.car.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.prisavel.app.car.R;
import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.entity.MessageInfo;
import com.prisavel.app.car.entity.MessageInfoState;
import com.prisavel.app.car.service.NotificationService;
import com.prisavel.app.car.view.CustomerDialogBuilder;

import java.text.SimpleDateFormat;
import java.util.List;

public class NotificationListAdapter extends BaseAdapter implements View.OnClickListener {
    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    private List<MessageInfo> data;
    private Activity activity;
    /**
     * -1 means not yet measured. getView measures the delete button once and keeps the width from
     * then on.
     */
    private int deleteWidth = -1;
    private SwipeListView listView;
    private NotificationService notificationService;
    private int unReadColor,readColor;
    public NotificationListAdapter(Activity activity, SwipeListView listView) {
        this.activity = activity;
        this.listView = listView;
        notificationService = AndroidApplication.getApplication().getService(NotificationService.class);
        unReadColor=Color.parseColor("#333333");
        readColor=Color.parseColor("#d9dadc");
    }

    /**
     * Does not redraw; the caller has to call notifyDataSetChanged afterwards.
     */
    public void setData(List<MessageInfo> data) {
        this.data = data;
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public MessageInfo getItem(int position) {
        return data == null ? null : data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_state, parent, false);
            holder = new ViewHolder();
            holder.btDelete = convertView.findViewById(R.id.bt_delete);
            holder.llMain = convertView.findViewById(R.id.ll_main);
            holder.tvInfo = (TextView) convertView.findViewById(R.id.info);
            holder.tvTime = (TextView) convertView.findViewById(R.id.time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        MessageInfo info = data.get(position);
        holder.tvInfo.setText(info.getCCnt());
        // The color reflects the state before this bind, because getView sets Read at its end. A
        // later bind of the same row draws it in the read color.
        if( MessageInfoState.UnRead ==info.getMessageState()) {
            holder.tvInfo.setTextColor(unReadColor);
        }else {
            holder.tvInfo.setTextColor(readColor);
        }
        holder.tvTime.setText(SDF.format(info.getTCrtTm()));
        holder.btDelete.setOnClickListener(this);
        // Stores the row position on the button so the shared onClick can find which entry to
        // delete.
        holder.btDelete.setTag(position);
        if (deleteWidth == -1) {
            // UNSPECIFIED specs let the button report its natural width before it has been laid
            // out.
            holder.btDelete.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec
                    .UNSPECIFIED));
            deleteWidth = holder.btDelete.getMeasuredWidth();
            listView.setOffsetLeft(listView.getMeasuredWidth() - deleteWidth);
        }
        // Every bind writes the read state to storage, including repeat binds when scrolling back
        // to a row.
        notificationService.readNotification(info.getDbId());
        info.setMessageState(MessageInfoState.Read);
        return convertView;
    }

    @Override
    public void onClick(final View v) {
        new CustomerDialogBuilder(activity).setMessage(R.string.Confirm_delete)

                .setLeftButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The position is read when confirm is pressed and used for the row close,
                        // the stored delete and the list removal. notifyDataSetChanged then
                        // rebinds the rows, so their tags match the shorter list.
                        int position = (int) v.getTag();
                        listView.closeAnimate(position);
                        notificationService.deleteNotification(getItem(position).getDbId());
                        data.remove(position);
                        notifyDataSetChanged();
                    }
                })
                .setRightButton(R.string.cancel, null).show();

    }

    private static class ViewHolder {
        private View btDelete;
        private View llMain;
        private TextView tvInfo;
        private TextView tvTime;
    }
}
