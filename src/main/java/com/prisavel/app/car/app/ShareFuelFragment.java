/*
 * Builds a shareable fuel summary from its arguments bundle alone. It shows the portrait, name and
 * date, then the day or month consumption, the average and a comparison, and for a month an
 * optional chart image decoded from a file. The isMonth flag decides which keys are read for
 * consumption and how the comparison is worded.
 */
package com.prisavel.app.car.app;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.prisavel.app.car.R;
import com.prisavel.app.car.util.ImageUtils;

/**
 * The fuel card for one day or, with isMonth, one month (then with the chart picture in filePath).
 */
public class ShareFuelFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share_fuel, container, false);
        // Arguments must be set before the view is created. Every value comes from this bundle,
        // and missing numbers read as 0.
        Bundle b = getArguments();
        boolean month = b.getBoolean("isMonth");
        ImageLoader.getInstance().displayImage(b.getString("portraitUrl"), (ImageView) view.findViewById(R.id.portrait),
                ImageUtils.getCircleOptions(R.drawable.logout_icon));
        ((TextView) view.findViewById(R.id.tv_name)).setText(b.getString("name"));
        ((TextView) view.findViewById(R.id.tv_date)).setText(b.getString("date"));
        ((TextView) view.findViewById(R.id.tv_oil)).setText(month ? getString(R.string.share_fuel_month, b.getFloat("monthOil"))
                : getString(R.string.share_fuel_day, b.getFloat("todayOil")));
        ((TextView) view.findViewById(R.id.tv_avg_oil)).setText(getString(R.string.share_fuel_avg, b.getFloat("avgOil")));
        // For a day, the sign picks the wording and the absolute value fills it: -3.5 shows the
        // less text with 3.5, and 0 also falls to the less text. For a month, the raw value goes
        // to the rate text unchanged.
        float compare = b.getFloat("oilCompare");
        ((TextView) view.findViewById(R.id.tv_compare)).setText(month ? getString(R.string.share_fuel_rate, compare)
                : getString(compare > 0 ? R.string.share_fuel_more : R.string.share_fuel_less, Math.abs(compare)));
        if (month && b.getString("filePath") != null) {
            ((ImageView) view.findViewById(R.id.image_chart)).setImageBitmap(BitmapFactory.decodeFile(b.getString("filePath")));
        }
        // Set only after every view here has been filled in.
        UploadShareActivity.IS_DRAW_OK = true;
        return view;
    }
}
