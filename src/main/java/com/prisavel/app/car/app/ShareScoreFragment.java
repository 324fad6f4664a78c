/*
 * Builds a score card for sharing from the fragment's arguments: a circular portrait loaded
 * through the shared ImageLoader, a name, a date and a score whose number is emphasized. Every
 * value comes from the Bundle passed via setArguments, and initView reads it with no null check,
 * so the fragment must be created with arguments. UploadShareActivity.IS_DRAW_OK is raised from
 * the portrait loader's callback, not at the end of initView.
 */
package com.prisavel.app.car.app;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisavel.app.car.R;
import com.prisavel.app.car.util.ImageUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class ShareScoreFragment extends Fragment {

    /**
     * Argument keys. SCORE is read with getInt, so a missing value shows as 0, while a missing
     * string value leaves its text view empty.
     */
    public static final String SCORE = "score";
    public static final String NAME = "name";
    public static final String DATE = "date";
    public static final String PORTRAIT_URL = "portraitUrl";

    private TextView name;
    private TextView date;
    private TextView score;
    private ImageView portrait;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share_score, container, false);
        Bundle bundle = getArguments();
        initView(view, bundle);
        return view;
    }

    private void initView(View view, Bundle bundle) {
        portrait = (ImageView) view.findViewById(R.id.portrait);
        ImageLoader il = ImageLoader.getInstance();
        // Given to this portrait's displayImage alone, not to the shared loader. Every outcome,
        // including failure and cancel, sets IS_DRAW_OK, so the card counts as drawn even without
        // a portrait.
        ImageLoadingListener listener = new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                UploadShareActivity.IS_DRAW_OK = true;
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                UploadShareActivity.IS_DRAW_OK = true;
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                UploadShareActivity.IS_DRAW_OK = true;
            }
        };
        // Display options come from ImageUtils.getCircleOptions with the logout_icon drawable. The
        // call returns at once and the image is set later, when the listener above raises
        // IS_DRAW_OK.
        il.displayImage(bundle.getString(PORTRAIT_URL), portrait, ImageUtils.getCircleOptions(R.drawable.logout_icon), listener);

        name = (TextView) view.findViewById(R.id.tv_name);
        name.setText(bundle.getString(NAME));

        date = (TextView) view.findViewById(R.id.tv_date);
        date.setText(bundle.getString(DATE));

        score = (TextView) view.findViewById(R.id.tv_score);
        Log.e("yzpScore_2", bundle.getInt(SCORE) + "");
        // The character 分 is appended after the number, and both spans end at length - 1, so only
        // the digits are bold and doubled: score 87 gives "87分", length 3, spans over 0..2, which
        // covers "87".
        SpannableString spannableString = new SpannableString(bundle.getInt(SCORE) + "分");
        StyleSpan sp1 = new StyleSpan(Typeface.BOLD);
        spannableString.setSpan(sp1, 0, spannableString.length() - 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        RelativeSizeSpan rsp1 = new RelativeSizeSpan(2f);
        spannableString.setSpan(rsp1, 0, spannableString.length() - 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        score.setText(spannableString);
    }
}
