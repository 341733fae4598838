/*
 * Builds a reusable two-button dialog from values given through chained setters before it is
 * shown. onCreate inflates the layout, looks up the views, then binds the text and the button
 * listeners. show binds the content again, so values set after the first display appear on the
 * next show. The buttons only call the listener and never close the dialog themselves, so the
 * listener has to dismiss it. Part of the message can be made tappable through setLinkRange and
 * spanListener.
 */
package com.ralbemex.ezshare.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralbemex.ezshare.R;

/**
 * 通用Dialog
 */
public class CommonDialog extends Dialog {

    /**
     * Uses the CustomDialog style. All text comes from the setters before show.
     */
    public CommonDialog(Context context) {
        super(context, R.style.CustomDialog);
    }

    private String title;
    private String message;
    private String positiveText;
    private String negativeText;

    private TextView titleView;
    private TextView messageView;
    private Button positiveButton;
    private Button negativeButton;

    public OnDialogButtonListener listener;
    private boolean negativeHidden = false;
    public OnSpanClickListener spanListener;
    private int linkStart = -1;
    private int linkEnd = -1;

    /**
     * Needs findViews first. With a null listener, the buttons do nothing.
     */
    private void bindListeners() {
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPositive();
                }
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNegative();
                }
            }
        });
    }

    /**
     * Needs the views from findViews. An empty title hides the title view. An empty message leaves
     * the message view untouched, so it keeps whatever it showed. Empty button texts fall back to
     * the built-in default labels.
     */
    private void bindContent() {
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(message)) {
            // Both bounds must be set. Example: for the message "Read the terms", the range 9 to
            // 14 makes "terms" tappable. setSpan throws if the range falls outside the message.
            if (linkStart != -1 && linkEnd != -1) {
                // 设置链接
                SpannableString ss = new SpannableString(message);
                ss.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        if (spanListener != null) {
                            spanListener.onSpanClick();
                        }
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        // Draws the link in the app colour, without an underline.
                        ds.setColor(getContext().getResources().getColor(R.color.img_text_color27));
                        ds.setUnderlineText(false);
                    }

                }, linkStart, linkEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                messageView.setText(ss);
                // The movement method lets the span receive taps. The transparent highlight keeps
                // tapped text from being shaded.
                messageView.setMovementMethod(LinkMovementMethod.getInstance());
                messageView.setHighlightColor(getContext().getResources().getColor(android.R.color.transparent));
            } else {

                messageView.setText(message);

            }
        }

        if (!TextUtils.isEmpty(positiveText)) {
            positiveButton.setText(positiveText);
        } else {
            positiveButton.setText("确定");
        }
        if (!TextUtils.isEmpty(negativeText)) {
            negativeButton.setText(negativeText);
        } else {
            negativeButton.setText("取消");
        }
        if (negativeHidden) {
            negativeButton.setVisibility(View.GONE);
        } else {
            negativeButton.setVisibility(View.VISIBLE);
        }
    }

    private void findViews() {
        negativeButton = (Button) findViewById(R.id.cd_negtive);
        positiveButton = (Button) findViewById(R.id.cd_positive);
        titleView = (TextView) findViewById(R.id.cd_title);
        messageView = (TextView) findViewById(R.id.cd_message);
    }

    public CommonDialog setListener(OnDialogButtonListener dialogListener) {
        this.listener = dialogListener;
        return this;
    }

    public CommonDialog setSpanListener(OnSpanClickListener spanListener) {
        this.spanListener = spanListener;
        return this;
    }

    public CommonDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public CommonDialog setNegativeHidden(boolean negativeHidden) {
        this.negativeHidden = negativeHidden;
        return this;
    }

    /**
     * Returns nothing, so it cannot sit in a setter chain. It takes effect at the next
     * bindContent, in onCreate or show.
     */
    public void setLinkRange(int start, int end) {
        // 设置需要添加ClickableSpan的文字位置
        linkStart = start;
        linkEnd = end;
    }

    public CommonDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public CommonDialog setPositiveText(String positiveText) {
        this.positiveText = positiveText;
        return this;
    }

    public CommonDialog setNegativeText(String negativeText) {
        this.negativeText = negativeText;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.common_dialog);
        // Taps outside the dialog do not close it, so the user has to pick a button.
        setCanceledOnTouchOutside(false);
        findViews();
        bindContent();
        bindListeners();
    }

    @Override
    public void show() {
        // On the first display, super.show runs onCreate, which already binds the content. This
        // second bind picks up setter changes made since.
        super.show();
        bindContent();
    }

    /**
     * Called when the linked part of the message is tapped.
     */
    public interface OnSpanClickListener {
        void onSpanClick();
    }

    public interface OnDialogButtonListener {
        /**
         * 确定触发
         */
        void onPositive();

        /**
         * 取消/放弃触发
         */
        void onNegative();
    }
}
