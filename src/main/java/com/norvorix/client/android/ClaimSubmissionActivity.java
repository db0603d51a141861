/*
 * Runs the screen where a user claims an in-store offer by photographing a receipt, driven by a
 * PriceReport passed in the launching intent. onCreate wires the views and hands the report to
 * loadPriceReport, which fills the page and builds the certification texts. The photo button goes
 * through an optional first-claim dialog. It then either fetches other offers from the same store
 * trip with GetOtherOffersTask or opens the camera directly. Results come back through
 * onActivityResult by request code. A photo triggers submitClaim, which decodes the shared temp
 * file into receiptBitmap and uploads it with SubmitClaimTask, together with
 * multipleClaimsSelected.
 */
package com.norvorix.client.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.norvorix.client.api.RestJsonAPI;
import com.norvorix.client.api.NorvorixAPI;
import com.norvorix.client.model.PriceEntry;
import com.norvorix.client.model.PriceReport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ClaimSubmissionActivity extends ActionBarActivity {
    private static final String TRACKER_CATEGORY = "Claim Submission";

    /**
     * Intent extra key for the certification text handed to MultipleClaimsActivity.
     */
    public static final String CERTIFICATION_MESSAGE = "certificationMessage";

    /**
     * Intent extra key for the list of other offers from the same trip handed to
     * MultipleClaimsActivity.
     */
    public static final String SAME_TRIP_ENTRIES = "sameTripEntries";

    private static final String PHOTO_FILE_NAME = "receipt_photo.jpg";

    /**
     * Request codes that onActivityResult uses to tell a camera result from a multiple-claims
     * selection, so the two values must differ.
     */
    private static final int TAKE_PHOTO = 30680;
    private static final int MULTIPLE_CLAIMS = 30210;

    private GoogleAnalyticsTracker tracker;

    /**
     * Where the camera writes the photo and submitClaim reads it. If it is null, submitClaim
     * rebuilds the same path, which works because the file name is fixed.
     */
    private File imageTempFile;
    /**
     * Decoded receipt that SubmitClaimTask uploads. It is recycled before each new decode and
     * after a finished upload, but not when a retry is offered.
     */
    private Bitmap receiptBitmap;

    private TextView claimCertificationMessageView;

    private WebView instructionsView;
    private TextView seeCompleteTermsView;

    private Button takePhotoButton;

    private CheckBox useForOthersCheckbox;

    private AlertDialog firstClaimInfoDialog;
    private AlertDialog retryDialog;

    private long priceEntryId;
    private String itemName;
    private String storeName;
    private PriceReport report;

    private String multipleClaimCertificationMessage;

    /**
     * Selection string returned by MultipleClaimsActivity and passed to the upload. Null means the
     * photo is for this offer only.
     */
    private String multipleClaimsSelected;

    private String claimCertificationMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Google Analytics
        tracker = ViewUtils.getGoogleAnalyticsTracker(this);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(TRACKER_CATEGORY);

        setContentView(R.layout.instorerebate);

        instructionsView = (WebView) findViewById(R.id.instorerebate_instructions);
        seeCompleteTermsView = (TextView) findViewById(R.id.see_complete_instoreterms);
        claimCertificationMessageView = (TextView) findViewById(R.id.descriptive_text);
        takePhotoButton = (Button) findViewById(R.id.action_button);

        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clickability is restored right after takePhotoPressed returns, so this only
                // blocks re-entry during that synchronous call.
                v.setClickable(false);
                takePhotoPressed();
                v.setClickable(true);
            }
        });

        useForOthersCheckbox = (CheckBox) findViewById(R.id.use_for_others_checkbox);
        useForOthersCheckbox.setBackgroundResource(R.drawable.selected_view_bg);

        // Without a report there is nothing to show, and loadPriceReport would dereference it, so
        // the screen closes at once.
        report = (PriceReport) getIntent().getSerializableExtra("priceReport");
        if (report == null) {
            finish();
        } else {
            loadPriceReport(report);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        Preferences options = new Preferences(this);
        // The preference is read on every resume, so a setting changed elsewhere takes effect when
        // the user comes back.
        if (options.isAutoRotateEnabled()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        tracker.stop();
        System.gc();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        default:
            handled = super.onOptionsItemSelected(item);
            break;

        }
        return handled;
    }

    private void loadPriceReport(final PriceReport report) {
        // The recommendation's action text is treated as HTML and rendered in the WebView as the
        // claim instructions.
        instructionsView.loadData(report.getRecommendation().getAction(), "text/html", "utf-8");
        seeCompleteTermsView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // priceEntryId is assigned further down in this method, but before any click can
                // happen, so the event label carries the real offer id.
                tracker.trackEvent(TRACKER_CATEGORY, "See complete terms", "LPE: " + Long.toString(priceEntryId), 0);
                v.setClickable(false);
                Intent i = new Intent();
                i.setAction(Intent.ACTION_VIEW);
                i.setData(Uri.parse(report.getRecommendation().getComplete_terms_link()));
                startActivity(i);
                v.setClickable(true);
            }

        });

        String takePhoto = report.getRecommendation().getButton1_text();
        // Falls back to a built-in label when the report gives no button text.
        if (takePhoto != null) {
            takePhotoButton.setText(takePhoto);
        } else {
            takePhotoButton.setText("Take Photo of Receipt");
        }
        takePhotoButton.setVisibility(View.VISIBLE);

        priceEntryId = report.getUser_price().getId();
        itemName = report.getUser_price().getItem().getName();
        storeName = report.getUser_price().getStore().getName();
        String price = ViewUtils.formatPrice(report.getUser_price().getPrice());
        // The observation date is formatted with the device's locale date format, so the same
        // report reads differently on differently configured devices.
        String dateString = DateFormat.getDateFormat(this).format(report.getUser_price().getDate_observed());

        final String apiVersion = ViewUtils.getApi(this).getClientVersion(this);

        claimCertificationMessage = "I certify that I bought " + itemName + " at " + storeName + " for " + price
                + " on " + dateString + ".";

        // The on-screen text puts a "By submitting this claim" lead-in before the certification
        // sentence. The stored field keeps the bare sentence so more text can be appended.
        final String claimDescriptionMessage = "By submitting this claim, " + claimCertificationMessage;
        claimCertificationMessageView.setText(claimDescriptionMessage);

        // Extends the stored certification with a receipt line naming the store, date, offer id
        // and the client version reported by the API.
        claimCertificationMessage += ("\nHere is a photo of my receipt from " + storeName + " on " + dateString
                + " for special offer #" + Long.toString(priceEntryId) + ".\n" + "I'm using " + apiVersion + ".");

        // Wording for the multi-offer case, which refers to "the selected items" rather than one
        // item and price. It is sent as CERTIFICATION_MESSAGE to MultipleClaimsActivity.
        multipleClaimCertificationMessage = "By submitting this claim, I certify that I bought the selected items at "
                + storeName + " on " + dateString + " for the prices indicated above.";

        useForOthersCheckbox.setText("Use this photo for other special offers at "
                + report.getUser_price().getStore().getName());

        // holds extra keys of all the select prices. If none selected, will hold null.
        multipleClaimsSelected = null;
    }

    private void takePhotoPressed() {
        Preferences p = new Preferences(this);
        // Until Preferences reports a first claim, the info dialog appears first. Its Continue
        // button resumes the same path through getOtherOffersOrLaunchCamera.
        if (!p.hasSubmittedFirstClaim()) {
            showFirstClaimInfo();
        } else {
            getOtherOffersOrLaunchCamera();
        }
    }

    private void getOtherOffersOrLaunchCamera() {
        // When the checkbox is ticked, same-trip offers are looked up before the camera opens.
        // Otherwise any earlier selection is cleared so the upload covers only this offer.
        if (useForOthersCheckbox.isChecked()) {
            getOtherOffers();
        } else {
            // No other offers this time, whatever was picked before.
            multipleClaimsSelected = null;
            launchCamera();
        }
    }

    private void getOtherOffers() {
        // The task is keyed by this offer's id, and its result decides between the camera and
        // MultipleClaimsActivity.
        GetOtherOffersTask t = new GetOtherOffersTask(priceEntryId);
        t.execute();
    }

    private void launchCamera() {
        // EXTRA_OUTPUT makes the camera write the full image to the temp file, so onActivityResult
        // ignores the returned data and submitClaim reads the file instead.
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        imageTempFile = getTempFile(this, PHOTO_FILE_NAME);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageTempFile));
        // Clears the camera activity from the task if the task is reset from the launcher, so
        // returning to the app does not land back in the camera.
        cameraIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        startActivityForResult(cameraIntent, TAKE_PHOTO);
    }

    private void showFirstClaimInfo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.actiondialog, (ViewGroup) findViewById(R.id.actiondialog));
        builder.setView(layout);
        builder.setInverseBackgroundForced(true);
        firstClaimInfoDialog = builder.create();
        TextView title = (TextView) layout.findViewById(R.id.title);
        TextView message = (TextView) layout.findViewById(R.id.message);
        TextView ok = (TextView) layout.findViewById(R.id.ok);
        TextView cancel = (TextView) layout.findViewById(R.id.cancel);
        title.setText("Take photo of receipt");
        ok.setText("Continue");
        cancel.setText("Cancel");
        message.setText("Make sure the item, store, price, and date are clearly visible. You can fold the receipt as needed. Because these prices are shared with others, it is important we get accurate information on the day of purchase. Limit one reward per offer.");
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The isShowing check ignores taps that arrive after the dialog has already been
                // dismissed. Continue starts the next step and then closes the dialog.
                if (firstClaimInfoDialog.isShowing()) {
                    getOtherOffersOrLaunchCamera();
                    firstClaimInfoDialog.dismiss();
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (firstClaimInfoDialog.isShowing()) {
                    firstClaimInfoDialog.dismiss();
                }
            }
        });
        firstClaimInfoDialog.show();
    }

    private File getTempFile(Context context, String filename) {
        // A directory named after the package on external storage holds the photo. It is created
        // when absent. Every call returns the same path, so each capture overwrites the previous
        // one.
        File path = new File(Environment.getExternalStorageDirectory(), context.getPackageName());
        if (!path.exists()) {
            path.mkdir();
        }
        return new File(path, filename);
    }

    private void deleteTempFile() {
        if (imageTempFile != null) {
            // Only called after a successful submission, so after a failure the photo stays on
            // disk for a retry.
            imageTempFile.delete();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, which leaves the user on this screen with no
        // state changed.
        if (resultCode == RESULT_OK) {
            if (requestCode == TAKE_PHOTO) {
                submitClaim();
            } else if (requestCode == MULTIPLE_CLAIMS) {
                // The selection is stored before the camera opens, so the later upload carries
                // both the photo and the chosen offers.
                multipleClaimsSelected = data.getStringExtra("multipleClaimsSelected");
                launchCamera();
            }
        }
    }

    private void submitClaim() {
        try {
            if (imageTempFile == null) {
                imageTempFile = getTempFile(this, PHOTO_FILE_NAME);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first decode only reads the image dimensions into options without allocating
            // pixel memory.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageTempFile.getPath(), options);
            int photoWidth = options.outWidth;
            int photoHeight = options.outHeight;
            int largest = Math.max(photoWidth, photoHeight);

            // downsample large photos to limit memory use
            if (largest > 3200) {
                // For example, a 4000x3000 photo has largest 4000, above 3200, so it decodes at
                // about 1000x750. A 3000x2000 photo gets factor 2 and becomes 1500x1000. At 2400
                // or less the photo loads at full size.
                options.inSampleSize = 4;
            } else if (largest > 2400) {
                options.inSampleSize = 2;
            }
            options.inJustDecodeBounds = false;
            // Frees any bitmap left from an earlier attempt, such as a retry after a network
            // error, before decoding again.
            if (receiptBitmap != null) {
                receiptBitmap.recycle();
            }
            receiptBitmap = BitmapFactory.decodeFile(imageTempFile.getPath(), options);

            SubmitClaimTask t = new SubmitClaimTask(priceEntryId);
            t.execute();
        } catch (OutOfMemoryError e) {
            showOutOfMemoryError();
        }

    }

    /**
     * Uploads receiptBitmap with the current multipleClaimsSelected for one offer id and reports
     * whether the server accepted it.
     */
    private class SubmitClaimTask extends AsyncApiTask<Void, Void, Boolean> {
        Long priceEntryId;

        public SubmitClaimTask(Long priceEntryId) {
            super(ClaimSubmissionActivity.this, false, true);
            this.priceEntryId = priceEntryId;
        }

        @Override
        protected Boolean doApiCall(NorvorixAPI api, Void... params) throws RestJsonAPI.UnavailableException,
                RestJsonAPI.TechnicalException {
            Boolean success = false;
            try {
                success = api.submitClaimReceipt(priceEntryId, receiptBitmap, multipleClaimsSelected,
                        api.getClientVersion(ClaimSubmissionActivity.this));
            } catch (OutOfMemoryError e) {
                success = false;
            }
            return success;
        }

        @Override
        protected String getLoadingString() {
            return "Submitting claim...";
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // On an unavailable service, the bitmap is kept and the user is offered a retry. Any
            // other exception falls to the else branch with a non-true result.
            if (getException() != null && getException() instanceof RestJsonAPI.UnavailableException) {
                showRetryDialog();
            } else {
                if (receiptBitmap != null) {
                    receiptBitmap.recycle();
                }
                // Boolean.TRUE.equals also covers a null result. Any outcome other than true,
                // including a technical error, shows the low-memory message.
                if (Boolean.TRUE.equals(success)) {
                    // Only on success does the caller get RESULT_OK, the temp photo get deleted
                    // and the screen close.
                    ClaimSubmissionActivity.this.setResult(Activity.RESULT_OK);
                    deleteTempFile();
                    finish();
                } else {
                    showOutOfMemoryError();
                }
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancelling the progress dialog also cancels the running task, interrupting it if
            // possible.
            cancel(true);
            Toast.makeText(ClaimSubmissionActivity.this, "Claim submission canceled.", Toast.LENGTH_SHORT).show();
        }
    }

    private void showOutOfMemoryError() {
        ViewUtils.showAlertDialog(this, "Low Memory Error", "Please restart your device and try again.", null);
    }

    private void showRetryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.actiondialog, (ViewGroup) findViewById(R.id.actiondialog));
        builder.setView(layout);
        builder.setInverseBackgroundForced(true);
        retryDialog = builder.create();
        TextView title = (TextView) layout.findViewById(R.id.title);
        TextView message = (TextView) layout.findViewById(R.id.message);
        TextView ok = (TextView) layout.findViewById(R.id.ok);
        TextView cancel = (TextView) layout.findViewById(R.id.cancel);
        title.setText("Network Error");
        message.setText("Do you want to retry?");
        ok.setText("Retry");
        cancel.setText("Cancel");
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Retry reruns the whole decode and upload from the temp file, then closes the
                // dialog.
                submitClaim();
                if (retryDialog.isShowing()) {
                    retryDialog.dismiss();
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (retryDialog.isShowing()) {
                    retryDialog.dismiss();
                }
            }
        });
        retryDialog.show();
    }

    /**
     * Fetches other offers related to this offer id and sends the user either to selection or
     * straight to the camera.
     */
    private class GetOtherOffersTask extends AsyncApiTask<Void, Void, List<PriceEntry>> {
        Long priceEntryId;

        public GetOtherOffersTask(Long priceEntryId) {
            super(ClaimSubmissionActivity.this, true, true);
            this.priceEntryId = priceEntryId;
        }

        @Override
        protected List<PriceEntry> doApiCall(NorvorixAPI api, Void... params) throws RestJsonAPI.UnavailableException,
                RestJsonAPI.TechnicalException {
            // The history call is made with the fixed arguments shown and this offer's id, and its
            // list is passed unchanged to onPostExecute.
            return api.getHistory(null, 100, 0, false, true, priceEntryId);
        }

        @Override
        protected String getLoadingString() {
            return "Finding other special offers...";
        }

        @Override
        protected void onPostExecute(List<PriceEntry> result) {
            // On a technical error, the task's network-error flag is switched off before the base
            // handling runs, and the result checks below still run. An unavailable error returns
            // right after the base handling, with no toast and no camera.
            if (getException() != null && getException() instanceof RestJsonAPI.TechnicalException) {
                this.setShowNetworkError(false);
            } else if (getException() != null && getException() instanceof RestJsonAPI.UnavailableException) {
                super.onPostExecute(result);
                return;
            }
            super.onPostExecute(result);

            // A null list means the lookup failed, so the user is told to try again and the camera
            // is not opened.
            if (result == null) {
                Toast.makeText(ClaimSubmissionActivity.this, "Error getting other offers. Try again.",
                        Toast.LENGTH_SHORT).show();
            } else if (result.isEmpty()) {
                // With no other offers there is nothing to choose, so the flow goes straight to
                // the camera and the selection stays null.
                launchCamera();
            } else {
                // The result is copied into an ArrayList because putExtra needs a Serializable
                // type, not the List interface.
                ArrayList<PriceEntry> list = new ArrayList<>();
                list.addAll(result);

                Intent intent = new Intent(ClaimSubmissionActivity.this, MultipleClaimsActivity.class);
                intent.putExtra(CERTIFICATION_MESSAGE, multipleClaimCertificationMessage);
                intent.putExtra(SAME_TRIP_ENTRIES, list);
                startActivityForResult(intent, MULTIPLE_CLAIMS);
            }
        }
    }

}
