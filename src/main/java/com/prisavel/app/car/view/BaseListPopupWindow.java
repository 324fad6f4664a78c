/*
 * Shows a full-screen popup that lists items of type T, lets the user pick one and then dismisses
 * itself. The constructor inflates the layout, wires the list to the inner adapter and configures
 * the window. Subclasses implement queryData, which startLoad and refreshLoad run, and
 * formTextShow, which the adapter calls to fill each row's text; setDataList supplies the rows.
 */
package com.prisavel.app.car.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.prisavel.app.car.R;

import java.util.List;

public abstract class BaseListPopupWindow<T> extends PopupWindow implements View.OnClickListener {
    /**
     * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    private static class Holder {
        ChoiceListItemView choiceListItemView;
        ImageView          iv;
        TextView           tv;
    }

    public interface OnSelectedListener<T> {
        void onSelected(T data);
    }

    /**
     * Held by reference, so later changes to the caller's list show after notifyDataSetChanged;
     * null means no rows.
     */
    protected List<T>                                   dataList;
    private   Activity                                  activity;
    protected ListAdapter                               adapter;
    private   ListView                                  listView;
    protected OnSelectedListener                        onSelectedListener;
    private   View                                      rootView;
    private   TextView                                  tvTitle;

    protected abstract void formTextShow(TextView tixt, T data);

    public BaseListPopupWindow(Activity activity) {
        this.activity = activity;
        rootView     = LayoutInflater.from(activity).inflate(R.layout.card_list_popup, null, false);
        rootView.findViewById(R.id.btn_close).setOnClickListener(this);
        // Clicks on the close button and on the root view both reach onClick, which dismisses the
        // popup.
        rootView.setOnClickListener(this);
        tvTitle  = (TextView) rootView.findViewById(R.id.tv_title);
        listView = (ListView) rootView.findViewById(R.id.list_card_list_popup);
        adapter  = new ListAdapter();
        listView.setAdapter(adapter);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        init();
    }

    protected abstract void queryData();

    public void startLoad() {
        queryData();
    }

    /**
     * Clears the list held from setDataList in place, so the caller's list is emptied too, and
     * redraws the now empty rows until new data is set.
     */
    public void refreshLoad() {
        if (dataList != null) {
            dataList.clear();
            adapter.notifyDataSetChanged();
        }
        queryData();
    }


    public void setDataList(List<T> dataList) {
        this.dataList = dataList;
        adapter.notifyDataSetChanged();
    }

    public boolean isEmpty() {
        return dataList == null || dataList.isEmpty();
    }

    private void init() {
        setContentView(rootView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);//截获Key事件
        setAnimationStyle(R.style.AnimBottom);
        // ARGB 0x7F000000 is black at about half opacity, dimming the screen behind the list.
        setBackgroundDrawable(new ColorDrawable(0x7F000000));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener gets the item at the tapped position; the popup dismisses after
                // every item tap, with or without a listener.
                if (BaseListPopupWindow.this.onSelectedListener != null && dataList != null) {
                    onSelectedListener.onSelected(adapter.getItem(position));
                }
                dismiss();
            }
        });
    }

    public void setTitle(String title) {
        // A null or empty title shows as an empty string.
        tvTitle.setText(TextUtils.isEmpty(title) ? "" : title);
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    public void setOnSelectedListener(OnSelectedListener<T> onSelectedListener) {
        this.onSelectedListener = onSelectedListener;
    }

    protected class  ListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // A null list counts as zero rows, so the ListView asks getItem for no position before
            // data is set.
            return dataList == null ? 0 : dataList.size();
        }

        @Override
        public T getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_card_list_popup, parent, false);
                holder = new Holder();
                holder.choiceListItemView = (ChoiceListItemView) convertView.findViewById(R.id.choice_list_item);
                holder.iv                 = (ImageView) convertView.findViewById(R.id.iv_item_click);
                holder.tv                 = (TextView) convertView.findViewById(R.id.tv_item_content);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            final Holder holder1 = holder;
            // The listener is set again on each bind because a recycled row may still carry
            // another position's listener; it shows iv only while the row is checked.
            holder.choiceListItemView.setOnCheckedListener(new ChoiceListItemView.onCheckedListener() {
                @Override
                public void onChecked(boolean isChecked) {
                    if (isChecked) {
                        holder1.iv.setVisibility(View.VISIBLE);
                    } else {
                        holder1.iv.setVisibility(View.INVISIBLE);
                    }
                }
            });
            // Subclasses decide what text each row shows.
            formTextShow(holder.tv, getItem(position));
            return convertView;
        }
    }
}
