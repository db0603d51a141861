/*
 * Base for API calls run off the UI thread. doInBackground gets the API from ViewUtils and runs
 * the subclass's doApiCall; if either API exception is thrown, it is stored and the result is
 * null. onPreExecute can show a cancelable progress dialog, and onPostExecute dismisses it and
 * reports a network or technical error for a null result. Cancelling the dialog cancels the task
 * and finishes the activity. Subclasses overriding onPostExecute call super to keep this handling.
 */
package com.norvorix.client.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.norvorix.client.api.RestJsonAPI;
import com.norvorix.client.api.NorvorixAPI;

public abstract class AsyncApiTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> implements
        DialogInterface.OnCancelListener {

    private Activity activity;

    private boolean showNetworkError;

    private boolean showLoadingDialog;

    private ProgressDialog dialog;

    protected boolean cancelled;

    /**
     * Written on the background thread in doInBackground and read on the UI thread in
     * onPostExecute to choose the error message.
     */
    private Exception exception;

    public AsyncApiTask(Activity activity) {
        this(activity, true);
    }

    public AsyncApiTask(Activity activity, boolean showNetworkError) {
        this(activity, showNetworkError, true);
    }

    public AsyncApiTask(Activity activity, boolean showNetworkError, boolean showLoadingDialog) {
        this.activity = activity;
        this.showNetworkError = showNetworkError;
        this.showLoadingDialog = showLoadingDialog;
    }

    @Override
    protected void onPreExecute() {
        if (showLoadingDialog) {
            // The dialog is indeterminate and cancelable, with this task as its cancel listener.
            dialog = ProgressDialog.show(activity, "", getLoadingString(), true, true, this);
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        if (showLoadingDialog) {
            if (dialog != null && dialog.isShowing()) {
                // dismiss can throw IllegalArgumentException when the dialog's window is no longer
                // attached, for example after the activity has gone.
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException e) {
                    // Ignore.
                }
            }
        }

        // A null result without a stored exception, or with showNetworkError off, shows no error.
        if (result == null && showNetworkError) {
            if (exception instanceof RestJsonAPI.UnavailableException) {
                ViewUtils.showNetworkError(activity);
            } else if (exception instanceof RestJsonAPI.TechnicalException) {
                ViewUtils.showTechnicalError(activity);
            }
        }
    }

    @Override
    public void onCancel(DialogInterface theDialog) {
        // Backing out of the loading dialog abandons both the call and the screen that started it.
        cancel(true);
        activity.finish();
    }

    public Activity getActivity() {
        return activity;
    }

    public boolean isShowNetworkError() {
        return showNetworkError;
    }

    public void setShowNetworkError(boolean showNetworkError) {
        this.showNetworkError = showNetworkError;
    }

    /**
     * Message for the progress dialog; subclasses override it to change the text.
     */
    protected String getLoadingString() {
        return "Loading...";
    }

    @Override
    protected Result doInBackground(Params... params) {
        Result result = null;
        NorvorixAPI api = ViewUtils.getApi(getActivity());

        try {
            result = doApiCall(api, params);
        } catch (RestJsonAPI.UnavailableException e) {
            exception = e;
        } catch (RestJsonAPI.TechnicalException e) {
            exception = e;
        }

        return result;
    }

    protected Exception getException() {
        return exception;
    }

    protected abstract Result doApiCall(NorvorixAPI api, Params... params) throws RestJsonAPI.UnavailableException,
            RestJsonAPI.TechnicalException;
}
