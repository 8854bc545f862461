/*
 * Changes a progress bar's visibility on the main thread. doInBackground does no work, so
 * onPostExecute, which AsyncTask runs on the main thread, sets the view to VISIBLE or GONE
 * according to the enable flag.
 */
package com.garrobex.productivityedge.content;

import android.os.AsyncTask;
import android.view.View;

/**
 * Asynchronously enables / disables a progress bar.
 */
public class EnableProgressBar extends AsyncTask<Void, Void, Boolean> {
    private final BaseContent mContent;
    private final boolean mEnableProgress;
    private final View mProgressBarView;

    public EnableProgressBar(BaseContent content, View progressBarView, boolean enable) {
        mContent = content;
        mEnableProgress = enable;
        mProgressBarView = progressBarView;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (mEnableProgress) {
            mProgressBarView.setVisibility(View.VISIBLE);
        } else {
            // GONE removes the bar from layout entirely, so it takes up no space, unlike
            // INVISIBLE.
            mProgressBarView.setVisibility(View.GONE);
        }
    }
}
