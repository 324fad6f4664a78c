/*
 * Builds the app's custom dialog. The setters only store text and listeners. Each call to show
 * makes a fresh Dialog from the dialog_customer layout on the main thread and binds the title, the
 * message and the two buttons. dismiss and isShowing act on the dialog created last.
 */
package com.prisavel.app.car.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.prisavel.app.car.R;

/**
 * App dialog with an optional title, a message (spans kept), a left (confirm) and a right (cancel)
 * button. A button shows only when it was set; one without a listener just dismisses. Listeners
 * get the dialog and dismiss it themselves. It may be built and shown from any thread: the dialog
 * is created and shown on the main thread.
 */
public class CustomerDialogBuilder {
    private final Context context;
    private CharSequence title;
    private CharSequence message;
    private CharSequence leftText;
    private CharSequence rightText;
    private DialogInterface.OnClickListener leftListener;
    private DialogInterface.OnClickListener rightListener;
    /**
     * Null until the first showNow; each show replaces it, so an earlier dialog can no longer be
     * reached through dismiss.
     */
    private Dialog dialog;

    public CustomerDialogBuilder(Context context) {
        this.context = context;
    }

    public CustomerDialogBuilder setTitle(int resId) {
        // getText keeps the styling of resource text, which getString would drop.
        return setTitle(context.getText(resId));
    }

    public CustomerDialogBuilder setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public CustomerDialogBuilder setMessage(int resId) {
        return setMessage(context.getText(resId));
    }

    public CustomerDialogBuilder setMessage(CharSequence message) {
        this.message = message;
        return this;
    }

    public CustomerDialogBuilder setLeftButton(int resId, DialogInterface.OnClickListener listener) {
        return setLeftButton(context.getText(resId), listener);
    }

    public CustomerDialogBuilder setLeftButton(CharSequence text, DialogInterface.OnClickListener listener) {
        leftText = text;
        leftListener = listener;
        return this;
    }

    public CustomerDialogBuilder setRightButton(int resId, DialogInterface.OnClickListener listener) {
        return setRightButton(context.getText(resId), listener);
    }

    public CustomerDialogBuilder setRightButton(CharSequence text, DialogInterface.OnClickListener listener) {
        rightText = text;
        rightListener = listener;
        return this;
    }

    public CustomerDialogBuilder disableLeftButton() {
        // Clearing the text is what hides the button, because bindButton sets a button with null
        // text to GONE.
        leftText = null;
        leftListener = null;
        return this;
    }

    public CustomerDialogBuilder disableRightButton() {
        rightText = null;
        rightListener = null;
        return this;
    }

    public void show() {
        // From a background thread the dialog appears later, so isShowing right after show can
        // still be false.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showNow();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showNow();
                }
            });
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    private void showNow() {
        // A new Dialog on each call means values set after show only reach the next show.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_customer);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.dialog_title);
        tvTitle.setText(title);
        // A null title hides the title view; the message view is always shown, even with a null
        // message.
        tvTitle.setVisibility(title == null ? View.GONE : View.VISIBLE);
        ((TextView) dialog.findViewById(R.id.dialog_message)).setText(message);
        // The left button reports BUTTON_POSITIVE and the right one BUTTON_NEGATIVE as which, so
        // one listener can serve both.
        bindButton(R.id.dialog_left, leftText, leftListener, DialogInterface.BUTTON_POSITIVE);
        bindButton(R.id.dialog_right, rightText, rightListener, DialogInterface.BUTTON_NEGATIVE);
        dialog.show();
    }

    private void bindButton(int id, CharSequence text, final DialogInterface.OnClickListener listener, final int which) {
        TextView button = (TextView) dialog.findViewById(id);
        if (text == null) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(text);
        // The dialog is captured here, so a click reaches the dialog that owns the button even
        // after a later show replaces the field.
        final Dialog d = dialog;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(d, which);
                } else {
                    d.dismiss();
                }
            }
        });
    }
}
