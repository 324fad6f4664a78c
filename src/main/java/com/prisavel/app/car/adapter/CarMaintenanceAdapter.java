/*
 * Shows maintenance messages in a SwipeListView, where swiping a row reveals a delete button. Text
 * is dark for unread messages and pale for read ones. On the first bind, the delete button's
 * natural width is measured and sets how far the list lets a row slide. Tapping delete asks for
 * confirmation, then removes the message from NotificationService by its database id, removes it
 * from the adapter's list and redraws.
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

import java.util.List;

public class CarMaintenanceAdapter extends BaseAdapter implements View.OnClickListener {
    
    private static class ViewHolder {
        private TextView tvContent;
        private View btDelete;
        private View llMain;
    }
    
    private List<MessageInfo> data;
    
    private NotificationService notificationService;
    
    private Activity activity;
    private SwipeListView listView;
    /**
     * -1 means not measured yet, so the measurement and the list offset happen only once per
     * adapter.
     */
    private int deleteWidth = -1;
    private int unReadColor;
    private int readColor;
    
    public CarMaintenanceAdapter(Activity activity, SwipeListView listView) {
        this.activity = activity;
        this.listView = listView;
        this.notificationService = AndroidApplication.getApplication()
                        .getService(NotificationService.class);
        unReadColor = Color.parseColor("#333333");
        readColor = Color.parseColor("#d9dadc");
       
    }
    
    /**
     * Keeps the caller's list itself and does not notify. Deletes later remove items from this
     * same list.
     */
    public void setData(List<MessageInfo> data) {
        this.data = data;
    }
    
    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter can be attached before setData.
        return data == null ? 0 : data.size();
    }
    
    @Override
    public MessageInfo getItem(int position) {
        return data == null ? null : data.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes once an earlier item is deleted.
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                            R.layout.item_car_maintenance, parent, false);
            holder = new ViewHolder();
            holder.btDelete = convertView.findViewById(R.id.bt_delete);
            holder.llMain = convertView.findViewById(R.id.ll_main);
            holder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();
        MessageInfo info = data.get(position);
        holder.tvContent.setText(info.getCCnt());
        // Only UnRead gets the dark colour; every other state uses the read colour.
        if (MessageInfoState.UnRead == info.getMessageState()) {
            holder.tvContent.setTextColor(unReadColor);
        } else {
            holder.tvContent.setTextColor(readColor);
        }
        
        // The adapter is the shared click handler. The position tag is rewritten on each bind
        // because rows are recycled, so the tag matches the row's current item.
        holder.btDelete.setOnClickListener(this);
        holder.btDelete.setTag(position);
        
        // Measuring with UNSPECIFIED gives the button's natural width. The list then stops a swipe
        // at its own width minus that width: a 1080 px list with a 200 px button gives an offset
        // of 880, exposing exactly the button. This relies on the list already having been
        // measured.
        if (deleteWidth == -1) {
            holder.btDelete.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            deleteWidth = holder.btDelete.getMeasuredWidth();
            listView.setOffsetLeft(listView.getMeasuredWidth() - deleteWidth);
        }
        
        return convertView;
    }
    
    @Override
    public void onClick(final View v) {
        new CustomerDialogBuilder(activity).setMessage(R.string.Confirm_delete)
                        .setLeftButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The position is read when the user confirms. getItem must run
                                // before data.remove, because both use the same list.
                                int position = (Integer) v.getTag();
                                listView.closeAnimate(position);
                                notificationService.deleteNotification(getItem(position).getDbId());
                                data.remove(position);
                                notifyDataSetChanged();
                                
                            }
                        }).setRightButton(R.string.cancel, null).show();
    }
}
