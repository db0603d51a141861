/*
 * Registers an unrecognized item: the user names it and takes a photo with the camera app, and the
 * photo is downscaled and sent to the server. newInstance packs the arguments and onCreate unpacks
 * them into fields. The Enter key or Take Photo button opens the camera, onActivityResult decodes
 * the saved JPEG into photoBMP, and submitNewItem picks one of two background tasks depending on
 * whether a store and price are known. Both tasks read the shared fields (storeId, upcString,
 * priceString, photoBMP) and open a report screen on success; an unavailable server brings up a
 * retry dialog. A non-null original name switches the dialog into photo replacement mode.
 */
package com.norvorix.client.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.norvorix.client.api.RestJsonAPI;
import com.norvorix.client.api.NorvorixAPI;
import com.norvorix.client.model.EntryPair;
import com.norvorix.client.model.PriceEntry;
import com.norvorix.client.model.PriceReport;
import com.norvorix.client.model.Product;
import com.norvorix.client.model.ViewLocation;

import java.io.File;

public class AddItemFragment extends DialogFragment {

	private static final String MISSING_NAME_TITLE = "Missing Name";
	private static final String MISSING_NAME_MESSAGE = "Please enter the name of this item.";
	private static final String PHOTO_FILE_NAME = "new_item_photo.jpg";
	/**
	 * Request code passed to startActivityForResult and matched in onActivityResult; results
	 * carrying any other code are ignored.
	 */
	private static final int TAKE_PHOTO = 8587;
	private static final String STORE_ID_KEY = "storeId";
	private static final String UPC_STRING_KEY = "upcString";
	private static final String PRICE_STRING_KEY = "priceString";
	private static final String ORIGINAL_LPE_ID_KEY = "originalPriceEntryId";
	private static final String ORIGINAL_NAME_KEY = "originalName";
	/**
	 * Passed as the last argument to createUserItemWithPriceQuery, together with
	 * originalPriceEntryId.
	 */
	private static final String REPLACE = "replace";
	private static final String LOADING_STRING = "Submitting...";
	
	/**
	 * Boxed types let an absent argument stay null instead of 0; submitNewItem tests storeId and
	 * priceString for null to choose which task runs.
	 */
	private Long storeId;
	private String upcString;
	private String priceString;
	private Long originalPriceEntryId;
	private String originalName;
	/**
	 * Downscaled photo set in processPhotoAndSubmit and reused by whichever task runs, including
	 * every retry.
	 */
	private Bitmap photoBMP;
	/**
	 * File the camera app writes to; set in launchCamera, rebuilt in processPhotoAndSubmit when
	 * null, and deleted only after a successful submission.
	 */
	private File imageTempFile;	
	private ViewLocation recentLocation;
	/**
	 * Kept in a field so the button listeners built in showRetryDialog can dismiss it.
	 */
	private AlertDialog retryDialog;
	private GoogleAnalyticsTracker tracker;
	
	private TextView messageText;
	private EditText itemNameField;
	private TextView cancelButton;
	private TextView takePhotoButton;
	private AddItemWithPriceQueryTask addItemWithPriceQueryTask;
	private AddItemTask addItemTask;
	
    /**
     * Only non-null values go into the Bundle, because putLong takes a primitive; onCreate uses
     * containsKey to tell absent from present, so a null Long comes back as null rather than 0.
     */
    public static AddItemFragment newInstance(Long storeId, String upcString, String priceString,
    		Long originalPriceEntryId, String originalName) {
    	AddItemFragment addItemFragment = new AddItemFragment();
		
    	Bundle args = new Bundle();
    	if (storeId != null) {
    		args.putLong(STORE_ID_KEY, storeId);
    	}
    	if (upcString != null) {
    		args.putString(UPC_STRING_KEY, upcString);
    	}
    	if (priceString != null) {
    		args.putString(PRICE_STRING_KEY, priceString);
    	}
    	if (originalPriceEntryId != null) {
    		args.putLong(ORIGINAL_LPE_ID_KEY, originalPriceEntryId);
    	}
    	if (originalName != null) {
    		args.putString(ORIGINAL_NAME_KEY, originalName);
    	}
    	// Arguments survive fragment recreation while the fields do not, which is why onCreate
    	// rebuilds the fields from them.
    	addItemFragment.setArguments(args);
    	
        return addItemFragment;
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		if (getArguments().containsKey(STORE_ID_KEY)) {
			storeId = getArguments().getLong(STORE_ID_KEY);
		}
		if (getArguments().containsKey(UPC_STRING_KEY)) {
			upcString = getArguments().getString(UPC_STRING_KEY);
		}	
		// Runs after the argument lookup, so a missing UPC and an empty one both become the
		// placeholder "empty" that the API calls receive.
		if ("".equals(upcString) || upcString == null) {
			upcString = "empty";
		}
		if (getArguments().containsKey(PRICE_STRING_KEY)) {
			priceString = getArguments().getString(PRICE_STRING_KEY);
		}
		if (getArguments().containsKey(ORIGINAL_LPE_ID_KEY)) {
			originalPriceEntryId = getArguments().getLong(ORIGINAL_LPE_ID_KEY);
		}
		if (getArguments().containsKey(ORIGINAL_NAME_KEY)) {
			originalName = getArguments().getString(ORIGINAL_NAME_KEY);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.searchdialog, container, false);
		tracker = ViewUtils.getGoogleAnalyticsTracker(getActivity());
		// requestFeature has to run before the dialog window gets its content, so it is called
		// here in onCreateView.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		TextView dialogTitle = (TextView) layout.findViewById(R.id.title);
		dialogTitle.setText("Unrecognized Item");	
		messageText = (TextView) layout.findViewById(R.id.message);
		messageText.setText("What is the name of this item?");			
		itemNameField = (EditText) layout.findViewById(R.id.search_input);
		itemNameField.setHint("Item Name");	
		itemNameField.setSelectAllOnFocus(true);
		// Only the release of Enter is consumed; other keys and every key press-down return false,
		// so the EditText still handles normal typing.
		itemNameField.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
				boolean handledKey = true;
				
				if (event.getAction() == KeyEvent.ACTION_UP){
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						v.setClickable(false);
						final String itemName = itemNameField.getText().toString();
						if (itemName.length() == 0) {
							ViewUtils.showAlertDialog(getActivity(), MISSING_NAME_TITLE, MISSING_NAME_MESSAGE, null);
						}
						else {
							launchCamera();										
						}
						v.setClickable(true);
					}
					else {
						handledKey = false;
					}
				}
				else {
					handledKey = false;
				}
				
				return handledKey;
			}
		});
		
		cancelButton = (TextView) layout.findViewById(R.id.cancel);
		cancelButton.setText("Cancel");			
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {			
				dismiss();
			}
		});		
		takePhotoButton = (TextView) layout.findViewById(R.id.ok);	
		takePhotoButton.setText("Take Photo");	
		// Same validation as the Enter key: an empty name shows the missing-name alert, and any
		// other name opens the camera.
		takePhotoButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				v.setClickable(false);
				final String itemName = itemNameField.getText().toString();
				if (itemName.length() == 0) {
					ViewUtils.showAlertDialog(getActivity(), MISSING_NAME_TITLE, MISSING_NAME_MESSAGE, null);
				}
				else {
					launchCamera();										
				}
				v.setClickable(true);
			}
		});	
		
		Preferences prefs = new Preferences(getActivity());
		// Read once here and later passed to getPriceReport by the price-query task.
		recentLocation = prefs.getRecentLocation();
		
		// if there is no existing photo to replace, start the normal case where the user enters in
		// the name and then takes the photo
		if (originalName == null) {
			showKeyboard(itemNameField);
		}
		// if the user has selected an existing photo to replace, skip right to the camera
		// but keep the original name as prefilled text
		else {
			dialogTitle.setText("Replace Photo");
			itemNameField.setText(originalName);
			// A recreated dialog is still waiting for the photo it asked for.
			if (savedInstanceState == null) {
				launchCamera();
			}
		}
		
		return layout;
	}
	
	/**
	 * Posts the focus and keyboard request 300 ms later; if the fragment has lost its activity by
	 * then, nothing happens.
	 */
	private void showKeyboard(final EditText editText) {
		editText.postDelayed(new Runnable() {
		    public void run() {
		    	Activity activity = getActivity();
		    	if (activity != null) {
					editText.requestFocus();
					final InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.showSoftInput(editText, InputMethodManager.RESULT_UNCHANGED_SHOWN);
		    	}
		    }
		}, 300);
	}
	
	/**
	 * EXTRA_OUTPUT makes the camera app write the full-size image to the temp file, so
	 * onActivityResult reads that file instead of data from the returned intent.
	 */
	private void launchCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		imageTempFile = getTempFile(getActivity(), PHOTO_FILE_NAME);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageTempFile));
		// FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET marks the camera activity to be cleared if the task
		// is reset from the launcher.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		startActivityForResult(intent, TAKE_PHOTO);
	}
	
	/**
	 * Builds external storage / package name / fileName, creating only the one directory level if
	 * needed; because the path depends only on the package name and file name, every call yields
	 * the same file.
	 */
	private File getTempFile(Context context, String fileName){
		File path = new File(Environment.getExternalStorageDirectory(), context.getPackageName());
		if(!path.exists()){
			path.mkdir();
		}
		return new File(path, fileName);
	}
	
	private void deleteTempFile() {
		if (imageTempFile != null) {
			imageTempFile.delete();
		}
	}	
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
	        final Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Both conditions must hold: a cancelled capture or another request code leaves the dialog
	    // open without submitting.
	    if (resultCode == Activity.RESULT_OK && requestCode == TAKE_PHOTO) {
	    	processPhotoAndSubmit();
	    }
	}
	
	private void processPhotoAndSubmit() {
    	// imageTempFile is not kept in instance state, so after recreation it is null and is
    	// rebuilt from the same fixed path.
    	if (imageTempFile == null) {
    		imageTempFile = getTempFile(getActivity(), PHOTO_FILE_NAME);
    	}    	
		// The first pass with inJustDecodeBounds fills only outWidth and outHeight and allocates
		// no pixels.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imageTempFile.getPath(), options);
		int width = options.outWidth;
		int height = options.outHeight;
		int longestSide = Math.max(width, height);
		// inSampleSize divides each side by its value; for example a 3264x2448 photo has longest
		// side 3264, which falls between 2400 and 4800, so it decodes at 8 to 408x306. Images of
		// 600 px or less keep the default and decode at full size.
		if (longestSide > 4800) {
			options.inSampleSize = 16;
		}
		else if (longestSide > 2400) {
			options.inSampleSize = 8;
		}
		else if (longestSide > 1200) {
			options.inSampleSize = 4;
		}	
		else if (longestSide > 600) {
			options.inSampleSize = 2;
		}			
		// The second pass allocates the bitmap at the reduced size.
		options.inJustDecodeBounds = false;
		photoBMP = BitmapFactory.decodeFile(imageTempFile.getPath(), options);
		
		// handle case where BMP could not be scaled
		if (photoBMP == null) {
			// decodeFile also returns null when the file is missing or is not a decodable image,
			// so those cases end here too.
			ViewUtils.showTechnicalError(getActivity(), false);
		}	
		else {
			submitNewItem();
		}
		
	}
	
	/**
	 * Reads the name from the field at submit time, so a retry sends whatever the field holds
	 * then.
	 */
	private void submitNewItem() {
		final String itemName = itemNameField.getText().toString();

		if (storeId != null && priceString != null) { // case where photo is taken with price already scanned
			addItemWithPriceQueryTask = new AddItemWithPriceQueryTask(getActivity(), itemName);
			addItemWithPriceQueryTask.execute();
		}
		else { // otherwise (manual search), just create an item
			addItemTask = new AddItemTask(getActivity(), itemName);
			addItemTask.execute();
		}			
	}
	
	/**
	 * Builds a new dialog on each call and stores it in retryDialog; Retry reruns submitNewItem
	 * with the same photo, and Cancel only closes this dialog, leaving the add-item dialog open.
	 */
	private void showRetryDialog() {
		final Activity activity = getActivity();
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.actiondialog,(ViewGroup) activity.findViewById(R.id.actiondialog));
		
		builder.setView(layout);
		builder.setInverseBackgroundForced(true);
		retryDialog = builder.create();
		
		final TextView titleTextView = (TextView) layout.findViewById(R.id.title);
		final TextView messageTextView = (TextView) layout.findViewById(R.id.message);
		final TextView okButton = (TextView) layout.findViewById(R.id.ok);
		final TextView cancelButton = (TextView) layout.findViewById(R.id.cancel);
		
		titleTextView.setText("Network Error");
		messageTextView.setText("Do you want to retry?");
		okButton.setText("Retry");
		cancelButton.setText("Cancel");
		
		okButton.setOnClickListener(new View.OnClickListener() {

	        @Override
	        public void onClick(View view) {
	        	submitNewItem();
	        	if (retryDialog.isShowing()) {
	        		retryDialog.dismiss();
	        	}
	        }
	    });
		
		cancelButton.setOnClickListener(new View.OnClickListener() {

	        @Override
	        public void onClick(View view) {
	        	if (retryDialog.isShowing()) {
	        		retryDialog.dismiss();
	        	}
	        }
	    });

		retryDialog.show();
	}
	
	/**
	 * Stops the tracker obtained in onCreateView; the null check covers a fragment destroyed
	 * before its view was created.
	 */
	@Override
	public void onDestroy() {
		if (this.tracker != null) {
		     this.tracker.stop();
		}		
		
		super.onDestroy();
	}
	
	/**
	 * Creates or updates the price entry for the item, then fetches its price report within the
	 * same background call.
	 */
	private class AddItemWithPriceQueryTask extends AsyncApiTask<Void, Void, PriceReport> {
		String newItemName;
		/**
		 * Set in doApiCall when the upload runs out of memory, so onPostExecute can tell that null
		 * result apart from other failures.
		 */
		boolean outOfMemory;
		
		public AddItemWithPriceQueryTask(final Activity activity, final String itemName) {
			super(activity, false, true);

			newItemName = itemName;
		}		
		
		@Override
	    protected void onPostExecute(PriceReport result) {
	        super.onPostExecute(result);
	        
			// Only an unavailable-server exception offers a retry; otherwise a null result shows
			// an error alert and a report opens the price report screen.
			if (getException() != null && getException() instanceof RestJsonAPI.UnavailableException) {	
				showRetryDialog();
			}
			else {	
				if (result == null) {
					String errorMessage;
					if (outOfMemory) {
						errorMessage = "Out of memory. Please restart your device.";
					}
					else {
						errorMessage = "Unable to add this item. Please email feedback@app.example to let us know what happened.";
					}
					ViewUtils.showAlertDialog(getActivity(), "Error", errorMessage, new DialogInterface.OnClickListener() {

				        @Override
				        public void onClick(final DialogInterface dialog, final int which) {
							dialog.dismiss();
				        }
				    });
				}
				else {
					final Intent intent = new Intent(getActivity(), PriceReportActivity.class);
					intent.putExtra("priceReport", result);
					intent.putExtra("viewSource", "Scan");
					// The temp photo is deleted only on this success path.
					deleteTempFile();
					try {
						startActivity(intent);
						dismiss();
						// The hosting activity reports RESULT_OK and closes, leaving the report
						// screen on top.
						getActivity().setResult(Activity.RESULT_OK);
						getActivity().finish();
					}
					catch (final IllegalStateException e) {
						// Ignore -- if the Activity is no longer visible when 
						// startActivity is called, it can throw an exception
					}
				}
			}
		}

		@Override
		protected String getLoadingString() {
			return LOADING_STRING;
		}
		
		@Override
		public void onCancel(final DialogInterface dialog) {
			cancel(true);
		}

		@Override
		protected PriceReport doApiCall(final NorvorixAPI norvorixApi, final Void... params) throws RestJsonAPI.UnavailableException, RestJsonAPI.TechnicalException {	
			PriceReport result;
			try {
				Long addOrUpdatedPriceEntryId;
		    	// The returned entry id feeds getPriceReport, so both calls share one try block
		    	// and running out of memory in either yields a null report.
		    	addOrUpdatedPriceEntryId = norvorixApi.createUserItemWithPriceQuery(storeId, upcString, priceString, 
		    			newItemName, photoBMP, originalPriceEntryId, REPLACE);
		    	result = norvorixApi.getPriceReport(
	        			addOrUpdatedPriceEntryId, 
	        			norvorixApi.getClientVersion(getActivity()), 
	        			"Scan", 
	        			recentLocation,
	        			true);
			}
	    	catch (final OutOfMemoryError e) {
				outOfMemory = true;
				result = null;
			}
			
			return result;
		}
    }
	
	/**
	 * Creates the item without a price and returns its new id.
	 */
	private class AddItemTask extends AsyncApiTask<Void, Void, Long> {
		String newItemName;
		boolean outOfMemory;
		
		public AddItemTask(final Activity activity, final String itemName) {
			super(activity, false, true);

			newItemName = itemName;
		}		
		
		@Override
	    protected void onPostExecute(Long result) {
	        super.onPostExecute(result);
	        
			if (getException() != null && getException() instanceof RestJsonAPI.UnavailableException) {	
				showRetryDialog();
			}
			else {	
				if (result == null) {
					String errorMessage;
					if (outOfMemory) {
						errorMessage = "Out of memory. Please restart your device.";
					}
					else {
						errorMessage = "Unable to add this item. Please email feedback@app.example to let us know what happened.";
					}
					ViewUtils.showAlertDialog(getActivity(), "Error", errorMessage, new DialogInterface.OnClickListener() {

				        @Override
				        public void onClick(final DialogInterface dialog, final int which) {
							dialog.dismiss();
				        }
				    });
				}
				else {
					// Wraps the new id in a minimal EntryPair for PublicPriceReportActivity's
					// priceEntry extra; only the product id is set.
					final EntryPair entryPair = new EntryPair();
					final PriceEntry entry = new PriceEntry();
					final Product item = new Product();
					item.setId(result);
					entry.setItem(item);
					entryPair.setEntry(entry);
					final Intent intent = new Intent(getActivity(), PublicPriceReportActivity.class);
					intent.putExtra("priceEntry", entryPair);
					intent.putExtra("viewSource", "Scan");	
					deleteTempFile();
					try {
						startActivity(intent);
						dismiss();
						// Unlike the price-query path, no result code is set before the activity
						// finishes.
						getActivity().finish();
					}
					catch (final IllegalStateException e) {
						// Ignore -- if the Activity is no longer visible when 
						// startActivity is called, it can throw an exception
					}
				}
			}
		}

		@Override
		protected String getLoadingString() {
			return LOADING_STRING;
		}
		
		@Override
		public void onCancel(final DialogInterface dialog) {
			cancel(true);
		}

		@Override
		protected Long doApiCall(final NorvorixAPI norvorixApi, final Void... params) throws RestJsonAPI.UnavailableException, RestJsonAPI.TechnicalException {	
			Long result;
			try {
		    	// storeId and priceString are not sent here, and upcString may be the "empty"
		    	// placeholder.
		    	result = norvorixApi.createUserItem(upcString, newItemName, photoBMP);
			}
	    	catch (final OutOfMemoryError e) {
				outOfMemory = true;
				result = null;
			}
			
			return result;
		}
    }
}
