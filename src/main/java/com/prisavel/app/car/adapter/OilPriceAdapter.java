/*
 * Lists fuel prices, one row per PetroPrice, showing its brand and its price in two text views.
 * Each row's ViewHolder is cached in its tag and reused when the list recycles the view.
 */
package com.prisavel.app.car.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prisavel.app.car.R;
import com.prisavel.app.car.entity.PetroPrice;
import com.prisavel.app.car.util.StringUtil;
import com.prisavel.app.car.util.ViewUtil;

import java.util.List;
import java.util.Locale;

public class OilPriceAdapter extends BaseAdapter {

    private Activity activity;
    private List<PetroPrice> data;

    public OilPriceAdapter(Activity activity, List<PetroPrice> data) {
        super();
        this.activity = activity;
        this.data = data;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows instead of failing.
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
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_oil_price, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.type = (TextView) convertView.findViewById(R.id.oil_type);
            viewHolder.price = (TextView) convertView.findViewById(R.id.oil_price);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // A null entry hides both texts rather than failing. The other branch re-shows them,
        // because a recycled row may have been hidden earlier.
        final PetroPrice petroPrice = data.get(position);
        if (petroPrice != null) {
            ViewUtil.changeViewVisible(View.VISIBLE, viewHolder.type, viewHolder.price);
            // The brand goes through the null-safe string helper before display.
            viewHolder.type.setText(StringUtil.getShowStringNotNull(petroPrice.getBrand()));
            // Price with two decimals in Chinese locale formatting; for example, 7.456 becomes
            // 7.46.
            viewHolder.price.setText(String.format(Locale.CHINA, "%.2f", petroPrice.getPrice()));
        } else {
            ViewUtil.changeViewVisible(View.GONE, viewHolder.type, viewHolder.price);
        }

        return convertView;
    }

    /**
     * Caches the two text views in the row tag so that recycled rows skip the lookups.
     */
    private static class ViewHolder {
        private TextView type;
        private TextView price;
    }

}
