/*
 * Lists failure-alert messages in a SwipeListView, where swiping a row reveals a delete button.
 * Row text is dark for unread messages and light grey for read ones. The first getView measures
 * the delete button and sets the list's swipe offset to match its width. The delete button's tag
 * holds the row position, and the adapter itself handles its clicks. A confirmation dialog then
 * closes the swipe, deletes the notification by database id through NotificationService, drops the
 * item and refreshes the list.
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

public class FailureAlertAdapter extends BaseAdapter implements View.OnClickListener {

	private Activity activity;
	private List<MessageInfo> data;
	private SwipeListView listView;
	/**
	 * -1 means the delete button has not been measured yet.
	 */
	private int deleteWidth = -1;
	private NotificationService notificationService;
	private int unReadColor;
	private int readColor;

	public FailureAlertAdapter(Activity activity, SwipeListView listView) {
		this.activity = activity;
		this.listView = listView;
		notificationService = AndroidApplication.getApplication()
				.getService(NotificationService.class);
		unReadColor = Color.parseColor("#333333");
		readColor = Color.parseColor("#d9dadc");
	}

	/**
	 * Does not call notifyDataSetChanged; the caller must refresh the list after swapping data.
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
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.item_failure_alert_list, parent, false);
			holder = new ViewHolder();
			holder.btDelete = convertView.findViewById(R.id.bt_delete);
			holder.llMain = convertView.findViewById(R.id.ll_main);
			holder.tvContent = (TextView) convertView
					.findViewById(R.id.tv_content);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final MessageInfo info = data.get(position);
		holder.tvContent.setText(info.getCCnt());
		if(MessageInfoState.UnRead == info.getMessageState()){
			holder.tvContent.setTextColor(unReadColor);
		}else {
			holder.tvContent.setTextColor(readColor);
		}
		
		// Recycled rows keep their button, so the tag is reset on every bind to point at the
		// current position.
		holder.btDelete.setOnClickListener(this);
		holder.btDelete.setTag(position);
		if (deleteWidth == -1) {
			// Measuring with UNSPECIFIED gives the button's natural width. The left offset leaves
			// exactly that width revealed, e.g. a 1080 px list and a 200 px button give 880.
			holder.btDelete.measure(
					View.MeasureSpec.makeMeasureSpec(0,
							View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0,
							View.MeasureSpec.UNSPECIFIED));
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
						// The position is read from the tag only once the user confirms, so it
						// reflects the row's latest bind.
						int position = (Integer) v.getTag();
						listView.closeAnimate(position);
						// Deletes from storage before removing the item, because getItem(position)
						// would point at the next item once the list entry is gone.
						notificationService.deleteNotification(getItem(position).getDbId());
						data.remove(position);
						notifyDataSetChanged();
					}
				}).setRightButton(R.string.cancel, null).show();
	}

	private static class ViewHolder {
		private View btDelete;
		private View llMain;
		private TextView tvContent;
	}
}
