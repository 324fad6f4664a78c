/*
 * Shows a paged list of feedback entries. In each row the full content stays hidden until the row
 * is tapped. positionList records which positions are expanded, so expansion survives view
 * recycling; reset clears it. Each tap also looks the item id up in the server_msg_info table. If
 * the id is absent, a record with frag "1" is inserted and the comment text is un-bolded. If it is
 * present, the comment text is bolded.
 */
package com.prisavel.app.car.adapter;

import android.app.Activity;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prisavel.app.car.R;
import com.prisavel.app.car.dao.ServiceMsgDao;
import com.prisavel.app.car.dao.impl.ServiceMsgDaoImpl;
import com.prisavel.app.car.db.DataBaseHelperUtil;
import com.prisavel.app.car.entity.Feedback;
import com.prisavel.app.car.entity.ServerMsg;
import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;
import java.util.List;

public class FeedbackAdapter extends PagedAdapter<Feedback> {

	private Activity activity;
	private ServiceMsgDao serviceMsgDao;
	/**
	 * Positions whose content is currently expanded; rebinding a row consults it to restore the
	 * expanded state.
	 */
	private List<Integer> positionList;

	public FeedbackAdapter(Activity activity, int pageSize) {
		super(activity, pageSize);
		this.activity = activity;
		serviceMsgDao = new ServiceMsgDaoImpl("server_msg_info");
		positionList= new ArrayList<Integer>();
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup parent) {
		// Inflates with the activity's inflater rather than the one passed in, attaching to
		// nothing so the list can add the row.
		View convertView = LayoutInflater.from(activity).inflate(
				R.layout.item_service_feedback, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.layout = (LinearLayout) convertView.findViewById(R.id.layout);
		holder.Img = (SmartImageView) convertView
				.findViewById(R.id.sercice_view);
		holder.title = (TextView) convertView.findViewById(R.id.service_title);
		holder.time = (TextView) convertView.findViewById(R.id.service_time);
		holder.content = (TextView) convertView
				.findViewById(R.id.service_content);
		holder.comment = (TextView) convertView
				.findViewById(R.id.service_comment);
		convertView.setTag(holder);
		return convertView;
	}

	@Override
	public void bindView(View v, final Feedback item, final int position) {
		final ViewHolder holder = (ViewHolder) v.getTag();
		holder.Img.setImageUrl(item.getImg());
		holder.title.setText(item.getTitle());
		holder.time.setText(item.getTime());
		holder.comment.setText(activity.getString(R.string.comment,
				item.getCommentCCnt()));
		holder.content.setText(activity.getString(R.string.content,
				item.getContent()));
		// Content is hidden first because a recycled view may still show another row's expanded
		// text. The loop at the end re-shows it for expanded positions.
		holder.content.setVisibility(View.GONE);

		holder.layout.setOnClickListener(new View.OnClickListener() {
			// A new listener is created on each bind, so flag starts from whether the position is
			// expanded: the next tap collapses an expanded row and expands a collapsed one.
			Boolean flag = !positionList.contains(position);

			@Override
			public void onClick(View v) {
				// Looks up the row's id in the message table on every tap, before toggling the
				// expansion.
				ServerMsg msg = serviceMsgDao.getMsgInfoByID(
						DataBaseHelperUtil.getReadableDatabase(), item.getId());
				if (msg != null) {
					TextPaint tp = holder.comment.getPaint();
					tp.setFakeBoldText(true);
				} else {
					// On the first tap for an id, a record is stored, so later taps take the
					// branch above.
					ServerMsg msgInfo = new ServerMsg();
					msgInfo.setMsgID(item.getId());
					msgInfo.setFrag("1");
					serviceMsgDao.insert(DataBaseHelperUtil.getWritableDatabase(),
							msgInfo);

					TextPaint tp = holder.comment.getPaint();
					tp.setFakeBoldText(false);
				}

				// flag says whether this tap should expand. A new listener is made on each bind,
				// so flag starts in sync with positionList.
				if (flag) {
					flag = false;
					holder.content.setVisibility(View.VISIBLE);
					positionList.add(position);
				} else {
					flag = true;
					holder.content.setVisibility(View.GONE);
					// The cast selects remove(Object) rather than remove(int index). With list [2,
					// 5], removing position 5 deletes the value 5, not the element at index 5.
					positionList.remove((Integer) position);
				}
			}
		});

		for (int pos : positionList) {
			if (position == pos) {
				holder.content.setVisibility(View.VISIBLE);
			}
		}
	}

	private class ViewHolder {
		private LinearLayout layout;
		private SmartImageView Img;
		private TextView title;
		private TextView time;
		private TextView content;
		private TextView comment;
	}

	/**
	 * Page positions restart after a reset, so the stored expanded positions are cleared with it.
	 */
	@Override
	public void reset(boolean notify) {
		super.reset(notify);
		positionList.clear();
	}
}
