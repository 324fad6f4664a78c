/*
 * Builds a trip card for sharing from the fragment's arguments: a cropped track image decoded from
 * a file path, plus mileage, date, driving time, average speed and fuel figures. onCreateView
 * decodes and crops the image first. initView then formats each number through a string resource
 * and styles its leading part with bold, enlarged and horizontally narrowed spans. All of this
 * work is synchronous, so initView sets UploadShareActivity.IS_DRAW_OK as its last step.
 */
package com.prisavel.app.car.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.ScaleXSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisavel.app.car.R;

public class ShareTrackFragment extends Fragment {

    /**
     * Argument keys. MILEAGE, TIME, AVG_SPEED and OIL_WEAR must be stored as floats, because
     * getFloat returns 0 for a missing key or one stored with another type.
     */
    public static final String MILEAGE = "mileage";
    public static final String DATE = "date";
    public static final String TIME = "time";
    public static final String AVG_SPEED = "aveSpeed";
    public static final String FILE_PATH = "filePath";
    public static final String OIL_WEAR = "oilWear";

    private TextView mileage;
    private TextView date;
    private TextView time;
    private TextView avgSpeed;
    private TextView oilWear;
    private ImageView imageTrack;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share_track, container, false);
        Bundle bundle = getArguments();

        // Without FILE_PATH, or when its file can't be decoded, the track image is left unset and
        // only a log line is written.
        String path = bundle.getString(FILE_PATH);
        Bitmap mBitmap = path == null ? null : BitmapFactory.decodeFile(path);
        if (mBitmap!=null){
            imageTrack = (ImageView) view.findViewById(R.id.image_track);
            int width = mBitmap.getWidth();
            int height = mBitmap.getHeight();
            // Keeps the vertical middle half of the image at full width: for 800x600 the crop
            // starts at row 150 and is 300 rows tall, dropping 150 rows at the top and at the
            // bottom. Integer division rounds odd heights down.
            mBitmap = Bitmap.createBitmap(mBitmap, 0, height / 4, width, height / 2);
            imageTrack.setImageBitmap(mBitmap);
        } else {
            Log.e("yzpWrong", "图片路径空或图片无法读取");
        }

        initView(view, bundle);
        return view;
    }

    private void initView(View view, Bundle bundle) {

        mileage = (TextView) view.findViewById(R.id.tv_mileage);

        SpannableString spannableStringMileage =
                new SpannableString(getString(R.string.share_track_mileage, bundle.getFloat(MILEAGE)));
        // Bold, 2.5x size and 0.8 horizontal scale cover all but the last two characters of the
        // formatted mileage text, leaving its tail plain. If the trailing text of
        // R.string.share_track_mileage changes, this offset must change with it.
        StyleSpan styleSpanMileage = new StyleSpan(Typeface.BOLD);
        spannableStringMileage.setSpan(styleSpanMileage, 0, spannableStringMileage.length() - 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        RelativeSizeSpan sizeSpan = new RelativeSizeSpan(2.5f);
        spannableStringMileage.setSpan(sizeSpan, 0, spannableStringMileage.length() - 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        ScaleXSpan xSpanMileage = new ScaleXSpan(0.8f);
        spannableStringMileage.setSpan(xSpanMileage, 0, spannableStringMileage.length() - 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        mileage.setText(spannableStringMileage);

        date = (TextView) view.findViewById(R.id.tv_date);
        date.setText(bundle.getString(DATE));

        time = (TextView) view.findViewById(R.id.tv_time);

        // The time float is rounded to the nearest int before drivingTimeFormChange formats it, so
        // 59.6 becomes 60. The whole result is styled, with no plain tail.
        SpannableString spannableStringTime =
                new SpannableString(VehicleTrackingActivity.drivingTimeFormChange(Math.round(bundle.getFloat(TIME))));

        StyleSpan styleSpanTime = new StyleSpan(Typeface.BOLD);
        spannableStringTime.setSpan(styleSpanTime, 0, spannableStringTime.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        RelativeSizeSpan sizeSpanTime = new RelativeSizeSpan(1.3f);
        spannableStringTime.setSpan(sizeSpanTime, 0, spannableStringTime.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        ScaleXSpan xSpanTime = new ScaleXSpan(0.8f);
        spannableStringTime.setSpan(xSpanTime, 0, spannableStringTime.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        time.setText(spannableStringTime);

        avgSpeed = (TextView) view.findViewById(R.id.tv_avg_speed);
        SpannableString spannableStringAvgSpeed =
                new SpannableString(getString(R.string.share_track_avg_speed, bundle.getFloat(AVG_SPEED)));
        // Follows the mileage pattern but at 1.3x, leaving the last four characters of
        // R.string.share_track_avg_speed's output plain.
        StyleSpan styleSpanAvgSpeed = new StyleSpan(Typeface.BOLD);
        spannableStringAvgSpeed.setSpan(styleSpanAvgSpeed, 0, spannableStringAvgSpeed.length() - 4, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        RelativeSizeSpan sizeSpanAvgSpeed = new RelativeSizeSpan(1.3f);
        spannableStringAvgSpeed.setSpan(sizeSpanAvgSpeed, 0, spannableStringAvgSpeed.length() - 4, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        ScaleXSpan xSpanAvgSpeed = new ScaleXSpan(0.8f);
        spannableStringAvgSpeed.setSpan(xSpanAvgSpeed, 0, spannableStringAvgSpeed.length() - 4, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        avgSpeed.setText(spannableStringAvgSpeed);

        oilWear = (TextView) view.findViewById(R.id.tv_oil_wear);
        SpannableString spannableStringOilWear =
                new SpannableString(getString(R.string.share_oil_avg, bundle.getFloat(OIL_WEAR)));
        // Here the plain tail is the last seven characters of the formatted R.string.share_oil_avg
        // text.
        StyleSpan styleSpanOilWear = new StyleSpan(Typeface.BOLD);
        spannableStringOilWear.setSpan(styleSpanOilWear, 0, spannableStringOilWear.length() - 7, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        RelativeSizeSpan sizeSpanOilWear = new RelativeSizeSpan(1.3f);
        spannableStringOilWear.setSpan(sizeSpanOilWear, 0, spannableStringOilWear.length() - 7, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        ScaleXSpan xSpanOilWear = new ScaleXSpan(0.8f);
        spannableStringOilWear.setSpan(xSpanOilWear, 0, spannableStringOilWear.length() - 7, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        oilWear.setText(spannableStringOilWear);

        // Set only after every field is filled, and whether or not the track image loaded, so the
        // card counts as drawn even without an image.
        UploadShareActivity.IS_DRAW_OK = true;
    }
}
