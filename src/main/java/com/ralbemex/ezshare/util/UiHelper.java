/*
 * Static helpers for toasts and custom dialogs. Toasts are posted with runOnUiThread, so they can
 * be called from any thread. Dialogs use the dialog_prompt style and inflated layouts. Every
 * button dismisses its dialog before calling the caller's listener, and a button without a
 * listener simply dismisses.
 */
package com.ralbemex.ezshare.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface.OnDismissListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralbemex.ezshare.R;

import org.apache.commons.lang3.StringUtils;

/**
 * Toast and dialog helpers
 */
public class UiHelper {

    /**
     * The activity is captured by the Runnable, and the toast shows only once that activity's UI
     * thread handles it.
     */
    public static void showLongToast(Activity activity, String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });

    }


    public static void showPromptDialog(Context context,
                                        int iconId, boolean canCancelDialog,
                                        String title,
                                        String content, String okText,
                                        OnClickListener okListener,
                                        OnDismissListener dismissListener) {
        // Passes null texts and listeners for cancel and ignore, so only the OK button shows.
        showPromptDialogWithButtons(context, iconId, canCancelDialog, title, content, okText, null, null, okListener, null, null, dismissListener);

    }

    /**
     * The back key can always cancel the dialog. canCancelDialog controls only whether a touch
     * outside cancels it. The dismiss listener fires on every dismissal, button clicks included,
     * because each button calls dismiss.
     */
    public static void showPromptDialogWithButtons(Context context,
                                            int iconId, boolean canCancelDialog,
                                            String title,
                                            String content,
                                            String okText,
                                            String cancelText,
                                            String ignoreText,
                                            OnClickListener okListener,
                                            OnClickListener cancelListener,
                                            OnClickListener ignoreListener,
                                            OnDismissListener dismissListener) {
        final Dialog dialog = new Dialog(context, R.style.dialog_prompt);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(canCancelDialog);

        if (dismissListener != null) {
            dialog.setOnDismissListener(dismissListener);
        }

        View view = LayoutInflater.from(context).inflate(R.layout.prompt_dialog,
                null);
        ImageView imageView = (ImageView) view.findViewById(R.id.dialog_prompt_icon);
        TextView titleTv = (TextView) view.findViewById(R.id.dialog_prompt_title);
        TextView contentTv = (TextView) view.findViewById(R.id.dialog_content);

        Button postBtn = (Button) view.findViewById(R.id.dialog_id_ok);
        Button cancelBtn = (Button) view.findViewById(R.id.dialog_id_cancel);
        Button ignoreBtn = (Button) view.findViewById(R.id.dialog_id_ignore);

        LinearLayout cancelContainer = (LinearLayout) view.findViewById(R.id.dialog_id_cancel_);
        LinearLayout ignoreContainer = (LinearLayout) view.findViewById(R.id.dialog_id_ignore_);

        // The icon stays in its layout default state unless iconId is positive, so 0 means no icon
        // is set.
        if (iconId > 0) {
            imageView.setImageResource(iconId);
            imageView.setVisibility(View.VISIBLE);
        }

        // StringUtils.isBlank treats null, "" and whitespace-only text alike, so any of these
        // hides the title.
        if (StringUtils.isBlank(title)) {
            titleTv.setVisibility(View.GONE);
        } else {
            titleTv.setText(title);
        }

        contentTv.setText(content);
        postBtn.setText(okText);
        if (okListener != null) {
            postBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    // The dialog is dismissed before the listener runs, so the dismiss listener
                    // fires before the click listener.
                    okListener.onClick(v);
                }
            });
        } else {
            postBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
        }

        // The cancel and ignore containers become visible only when their text is not blank. Their
        // click handlers are still attached, so a listener passed without text is never reached
        // from a visible button.
        if (!StringUtils.isBlank(cancelText)) {
            cancelContainer.setVisibility(View.VISIBLE);
            cancelBtn.setText(cancelText);
        }
        if (cancelListener != null) {
            cancelBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    cancelListener.onClick(v);
                }
            });
        } else {
            cancelBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
        }

        if (!StringUtils.isBlank(ignoreText)) {
            ignoreContainer.setVisibility(View.VISIBLE);
            ignoreBtn.setText(ignoreText);
        }
        if (ignoreListener != null) {
            ignoreBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    ignoreListener.onClick(v);
                }
            });
        } else {
            ignoreBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
        }

        dialog.addContentView(view, new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT));

        // show throws BadTokenException when the window token is no longer valid, for example when
        // the activity is gone. The error is logged and the dialog is not shown.
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            AppLog.logException(e);
        }
    }

    /**
     * show confirm dialog
     *
     * @param context  Context
     * @param title    title text
     * @param content  content text
     * @param okText   confirm button text
     * @param cancelText cancel button text
     * @param okListener confirm listener
     * @param cancelListener cancel listener
     */
    public static void showConfirmDialog(Context context,
                                         String title,
                                         String content,
                                         String okText,
                                         String cancelText,
                                         OnClickListener okListener,
                                         OnClickListener cancelListener) {

        // Unlike the prompt dialog, a touch outside never cancels this dialog, though the back key
        // still does.
        final Dialog dialog = new Dialog(context, R.style.dialog_prompt);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_view,
                null);
        TextView titleTv = (TextView) view.findViewById(R.id.dialog_prompt_title);
        TextView contentTv = (TextView) view.findViewById(R.id.dialog_content);

        Button okBtn = (Button) view.findViewById(R.id.dialog_id_ok);
        Button cancelBtn = (Button) view.findViewById(R.id.dialog_id_cancel);

        if (StringUtils.isBlank(title)) {
            titleTv.setVisibility(View.GONE);
        } else {
            titleTv.setText(title);
        }

        contentTv.setText(content);

        // OK and cancel become visible only when their text is not blank. Their visibility
        // otherwise follows the dialog_view layout.
        if (!StringUtils.isBlank(okText)) {
            okBtn.setVisibility(View.VISIBLE);
            okBtn.setText(okText);
        }

        if (okListener != null) {
            okBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    okListener.onClick(v);
                }
            });
        } else {
            okBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
        }

        if (!StringUtils.isBlank(cancelText)) {
            cancelBtn.setVisibility(View.VISIBLE);
            cancelBtn.setText(cancelText);
        }

        if (cancelListener != null) {
            cancelBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    cancelListener.onClick(v);
                }
            });
        } else {
            cancelBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
        }

        dialog.addContentView(view, new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT));
        // show is not wrapped in a try here, so a BadTokenException reaches the caller.
        dialog.show();
    }

    /**
     * Same as showLongToast, but with the short duration.
     */
    public static void showShortToast(Activity activity, String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }


}
