/*
 * Dialog whose only content is a ProgressBar spinner, built through Builder because the
 * constructor is private.
 */
package com.jalnoren.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * 加载进度弹窗
 */
public class LoadingDialog extends Dialog {

    private final Context context;

    private LoadingDialog(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * 返回键交给所在界面处理
     */
    @Override
    public void onBackPressed() {
        // Inside an activity, the back key goes to that screen's own onBackPressed, which then
        // decides what happens, such as cancelling a request. The dialog is not cancelled here
        // unless the activity does it. With any other context, the default cancel runs.
        if (context instanceof Activity) {
            ((Activity) context).onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    public static class Builder {

        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public LoadingDialog create() {
            LoadingDialog dialog = new LoadingDialog(context);
            dialog.setContentView(new ProgressBar(context));
            return dialog;
        }
    }
}
