/*
 * Shows a centered dialog with a content text and a background image that spins without stopping.
 * The constructor inflates the layout and creates the dialog but does not show it. show sizes the
 * window to 75% of the screen width and starts the rotation, and demiss closes the dialog and
 * cancels the rotation. demiss expects show to have run, since the animator is created there.
 */
package com.prisavel.app.car.view;

import android.app.Activity;
import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisavel.app.car.R;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

/**
 * 录音/倒计时的dialog
 */
public class CountRecorderDialogBuilder {
    private TextView tvContent;
    private TextView tvHead;
    private TextView tvFoot;
    private ImageView ivBg;//背景图片
    private View rootView;
    private Dialog mDialog;
    private ObjectAnimator animator;
    private Activity activity;

    public CountRecorderDialogBuilder(Activity activity) {
        this.activity = activity;
        init(activity);
    }

    private void init(Activity activity) {
        rootView = View.inflate(activity, R.layout.dialog_recorder_count, null);
        tvHead = (TextView) rootView.findViewById(R.id.tv_head);
        tvContent = (TextView) rootView.findViewById(R.id.tv_count);
        tvFoot = (TextView) rootView.findViewById(R.id.tv_foot);
        ivBg = (ImageView) rootView.findViewById(R.id.iv_bg);
        // PopContextMenu supplies the window style. The root view is attached only in show.
        mDialog = new Dialog(activity, R.style.PopContextMenu);
    }

    public void setTvContentText(String text) {
        tvContent.setText(text);
    }

    public void show() {
        mDialog.setContentView(rootView);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.show();

        // Window attributes are changed after show, once the dialog window exists. For example, a
        // 1080-pixel-wide screen gives a width of 810, and the height wraps the content.
        Window window = mDialog.getWindow();
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams layoutParams = window
                .getAttributes();
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = (int) (dm.widthPixels * 0.75);
        layoutParams.width = width;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        initRotation(ivBg);
    }

    public void demiss() {
        mDialog.dismiss();
        animator.cancel();

    }

    public boolean isShow() {
        return mDialog.isShowing();
    }


    private void initRotation(View v) {
        // Cancelling the previous animator keeps repeated show calls from stacking rotations on
        // the same image.
        if (animator != null) {
            animator.cancel();
        }
        // A full turn every 5000 ms at constant speed, restarting from 0 with no end.
        animator = ObjectAnimator.ofFloat(v, "rotation", new float[]{0.0F, 360.0F});
        animator.setDuration(5000);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.start();
    }
}
