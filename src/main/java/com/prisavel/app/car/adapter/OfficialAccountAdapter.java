/*
 * Shows message groups in a list, one row per inner list. A group of one item uses a
 * single-message layout with date, time and title, and a larger group uses a layout with up to ten
 * stacked entries. Data arrives through setNewsList, which replaces the list, or addNewsList,
 * which puts new groups in front; neither notifies the list, so the caller refreshes it.
 * getItemViewType picks the layout and getView fills it through the matching holder. Each click
 * opens the entry's link, built by getUrl from the API base, through
 * OfficialAccountsActivity.gotoWeb.
 */
package com.prisavel.app.car.adapter;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prisavel.app.car.Const;
import com.prisavel.app.car.R;
import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.app.OfficialAccountsActivity;
import com.prisavel.app.car.entity.News;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 官方 adapter
 * 对多条消息和一条消息分别处理
 */

public class OfficialAccountAdapter extends BaseAdapter {

    /**
     * Each inner list is one row. The list starts empty, so getCount is 0 before any data is set.
     */
    private List<List<News>> newsList = new ArrayList<>();
    private Activity activity;
    //本页面item类别
    private final static int TYPE_ONE = 0;
    private final static int TYPE_MORE = 1;

    public OfficialAccountAdapter(Activity activity) {
        this.activity = activity;
    }


    /**
     * A null argument is ignored and the current groups stay. Otherwise the adapter keeps the
     * caller's list object itself, so later changes to it show up in the rows.
     */
    public void setNewsList(List<List<News>> newsList) {
        if (newsList != null)
            this.newsList = newsList;
    }

    /**
     * Inserts the new groups at index 0 in their given order, ahead of the existing ones. A null
     * argument is ignored.
     */
    public void addNewsList(List<List<News>> newsList) {
        if (newsList != null)
            this.newsList.addAll(0, newsList);
    }

    public List<List<News>> getNewsList() {
        return this.newsList;
    }

    /**
     * 多条消息与一条消息使用不同的item布局
     */
    @Override
    public int getItemViewType(int position) {
        // More than one item selects the multi layout. A group of one, or an empty group, gets the
        // single layout, where getView then skips filling an empty group.
        return (newsList.get(position).size() > 1) ? TYPE_MORE : TYPE_ONE;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types keep the list from handing a view of one layout to a row of the other,
        // which is what makes the holder cast in getView valid.
        return 2;
    }

    @Override
    public int getCount() {
        return newsList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return newsList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d("official", "position: " + position);
        ViewHolderOne holderOne = null;
        ViewHolderMore holderMore = null;
        int type = getItemViewType(position);

        // New views are inflated without a parent, and the holder for their type is stored in the
        // tag. A recycled view already matches the type, so only the matching holder is read back
        // and the other holder stays null.
        if (convertView == null) {
            switch (type) {
                case TYPE_ONE:
                    convertView = LayoutInflater.from(activity).inflate(R.layout.item_official_one_message, null);
                    holderOne = new ViewHolderOne(convertView);
                    convertView.setTag(holderOne);
                    break;
                case TYPE_MORE:
                    convertView = LayoutInflater.from(activity).inflate(R.layout.item_official_more_message, null);
                    holderMore = new ViewHolderMore(convertView);
                    convertView.setTag(holderMore);
                    break;
            }
        } else {
            switch (type) {
                case TYPE_ONE:
                    holderOne = (ViewHolderOne) convertView.getTag();
                    break;
                case TYPE_MORE:
                    holderMore = (ViewHolderMore) convertView.getTag();
                    break;
            }
        }
        final List<News> newses = newsList.get(position);
        // Failed loads and empty image URLs both fall back to the same header drawable. Images are
        // cached in memory and on disk.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnFail(R.drawable.account_center_header_bg)
                .showImageForEmptyUri(R.drawable.account_center_header_bg)
                .build();
        switch (type) {
            case TYPE_ONE:
               // Date and time both come from the first item's update time, formatted twice: style
               // 0 gives month and day, and style 1 gives the day-relative time.
               if (newses != null && newses.size() > 0) {
                   holderOne.tvTime.setText(TimeChangeFormat(newses.get(0).gettUpdTm(), 0));
                   holderOne.tvTimeDetail.setText(TimeChangeFormat(newses.get(0).gettUpdTm(), 1));
                   holderOne.tvTitle.setText(newses.get(0).getnTitle());
                   ImageLoader.getInstance().displayImage(newses.get(0).getnImgUrl(), holderOne.ivImage, options);
                   // The listener captures this row's group, so a recycled view that is clicked
                   // later opens the entry it currently shows.
                   holderOne.llContent.setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View v) {
                           OfficialAccountsActivity.gotoWeb(activity, -1, newses.get(0).getnTitle(),
                                   getUrl(newses.get(0).getnUrl()), -1);
                       }
                   });

               }
                break;

            case TYPE_MORE:
                // The holder always has exactly ten slots, so a group longer than ten shows only
                // its first ten and unused slots are hidden. For a group of three, slots 0 to 2
                // are shown and slots 3 to 9 are gone.
                for (int i = 0; i < 10; i++) {
                    if (i < newses.size()) {
                        final News news = newses.get(i);
                        holderMore.layoutList.get(i).setVisibility(View.VISIBLE);
                        // Set on each pass, so the time shown is that of the last displayed item;
                        // in a group of three, that is item 2.
                        holderMore.tvTimeDetail.setText(TimeChangeFormat(news.gettUpdTm(), 1));
                        holderMore.tvList.get(i).setText(news.getnTitle());
                        ImageLoader.getInstance().displayImage(news.getnImgUrl(), holderMore.ivList.get(i), options);
                        holderMore.layoutList.get(i).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                OfficialAccountsActivity.gotoWeb(activity, -1, news.getnTitle(),
                                        getUrl(news.getnUrl()), -1);
                            }
                        });
                    } else {
                        holderMore.layoutList.get(i).setVisibility(View.GONE);
                    }
                }
                break;
        }


        return convertView;
    }


    /**
     * Keeps the scheme and authority (host and any port) of Const.API_MAIN, drops its path, then
     * adds '/' and urlApp. With no base configured, it returns an empty string, which the click
     * handler passes on as the link.
     */
    private String getUrl(String urlApp) {
        String uri = "";
        if (Const.API_MAIN != null) {
            Uri address = Uri.parse(Const.API_MAIN);
            String host = address.getAuthority();
            String scheme = address.getScheme();
            uri = scheme + "://" + host + "/" + urlApp;
        }
        return uri;
    }



    /**
     * Parses time in the yyyy-MM-dd HH:mm:ss pattern and reformats it by count: 0 gives month and
     * day, 1 gives a day-relative time, and any other value gives the original pattern. A string
     * that fails to parse is logged and yields an empty string.
     */
    private String TimeChangeFormat(String time, int count) {

        try {
            SimpleDateFormat formOrigin = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            SimpleDateFormat formNew;
            Date date = formOrigin.parse(time);
            switch (count) {
                case 0:
                    formNew = new SimpleDateFormat("M月d日", Locale.CHINA);
                    break;
                case 1:
                    Calendar calendar = Calendar.getInstance();
                    Calendar calendarDate = Calendar.getInstance();
                    calendarDate.setTime(date);
                    // On the same calendar day as now, the hour picks a period-of-day label and
                    // the time is printed on a 12-hour clock. For example, 15:30 today falls in
                    // the band below 18 and becomes the 下午 label plus 03:30. Any other day gets
                    // month, day and 24-hour time.
                    if (calendar.get(Calendar.YEAR) == calendarDate.get(Calendar.YEAR) &&
                            calendar.get(Calendar.MONTH) == calendarDate.get(Calendar.MONTH) &&
                            calendar.get(Calendar.DAY_OF_MONTH) == calendarDate.get(Calendar.DAY_OF_MONTH)) {
                        int hour = calendarDate.get(Calendar.HOUR_OF_DAY);
                        formNew = new SimpleDateFormat("hh:mm", Locale.CHINA);
                        String amPm;
                        if (hour < 5) {
                            amPm = "凌晨";
                        } else if (hour < 8) {
                            amPm = "早上";
                        } else if (hour < 11) {
                            amPm = "上午";
                        } else if (hour < 14) {
                            amPm = "中午";
                        } else if (hour < 18) {
                            amPm = "下午";
                        } else if (hour < 20) {
                            amPm = "傍晚";
                        } else {
                            amPm = "晚上";
                        }
                        return amPm + " " + formNew.format(date);
                    }
                    formNew = new SimpleDateFormat("M月d日 HH:mm", Locale.CHINA);
                    break;
                default:
                    formNew = formOrigin;
                    break;


            }
            return formNew.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * 只有一条消息的时候
     */
    static class ViewHolderOne {
        TextView tvTime, tvTimeDetail;
        TextView tvTitle;
        ImageView ivImage;
        LinearLayout llContent;

        ViewHolderOne(View convertView) {
            this.llContent = (LinearLayout) convertView.findViewById(R.id.content_news);
            this.tvTimeDetail = (TextView) convertView.findViewById(R.id.time_detail);
            this.tvTitle = (TextView) convertView.findViewById(R.id.title_1);
            this.tvTime = (TextView) convertView.findViewById(R.id.time);
            this.ivImage = (ImageView) convertView.findViewById(R.id.news_image);
        }
    }

    /**
     * 多条消息
     */
    static class ViewHolderMore {
        TextView tvTimeDetail, tv1;
        ImageView iv1;
        LinearLayout llNewsContent;
        FrameLayout flNewsFirst;
        //        多个消息页面， 需要 多个消息条的控制
        List<View> layoutList = new ArrayList<>();
        List<TextView> tvList = new ArrayList<>();
        List<ImageView> ivList = new ArrayList<>();

        /**
         * Builds ten slots: the first entry already in the layout, plus nine rows inflated into
         * the content container. All three lists are kept in the same index order, so getView can
         * address slot i in each. The count of ten must match the loop bound in getView.
         */
        ViewHolderMore(View convertView) {
            this.tvTimeDetail = (TextView) convertView.findViewById(R.id.time_detail);

            llNewsContent = (LinearLayout) convertView.findViewById(R.id.news_content);
            flNewsFirst = (FrameLayout) convertView.findViewById(R.id.news_first_content);
            iv1 = (ImageView) convertView.findViewById(R.id.image_1);
            this.tv1 = (TextView) convertView.findViewById(R.id.title_1);

            layoutList.add(flNewsFirst);
            tvList.add(tv1);
            ivList.add(iv1);
            for (int i = 1; i < 10; i++) {
                // Inflated with the application context and no parent, then added to the container
                // in slot order.
                RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(AndroidApplication.getContext()).inflate(R.layout.item_official_news, null, false);
                llNewsContent.addView(relativeLayout);
                layoutList.add(relativeLayout);
                tvList.add((TextView) relativeLayout.findViewById(R.id.title_item));
                ivList.add((ImageView) relativeLayout.findViewById(R.id.image_item));
            }
        }
    }


}
