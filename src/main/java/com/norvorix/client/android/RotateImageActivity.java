/*
 * Lets the user turn an item's photo in 90-degree steps and saves the chosen angle through the
 * API. Each tap on the image advances rotationDegrees and redraws the image through a rotation
 * matrix. Submit either finishes at once when the angle is 0 or runs UpdateUserItemTask, which
 * sends the item id and angle. On success the task evicts the item's medium and large images from
 * the loader's memory and disc caches, returns the angle as a RESULT_OK extra, clears the
 * recently-synced preference and finishes. rotationDegrees is the one piece of state shared by the
 * click handler, the submit button and the task.
 */
package com.norvorix.client.android;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.norvorix.client.api.RestJsonAPI;
import com.norvorix.client.api.NorvorixAPI;
import com.norvorix.client.model.PriceReport;
import com.norvorix.client.model.Product;

public class RotateImageActivity extends ActionBarActivity {

	public static final String USER_ITEM_ID = "userItemId";
	public static final String USER_ITEM_IMAGE = "userItemImage";
	/**
	 * Key for the float angle put on the result intent after a successful update.
	 */
	public static final String ROTATION_DEGREES = "rotationDegrees";
	/**
	 * Stays one of 0, 90, 180 or 270, since it starts at 0 and each tap adds 90 modulo 360.
	 */
	private float rotationDegrees;

	private PriceReport report;

	private ImageView imageView;

	private ImageLoader imageLoader;
	private DisplayImageOptions displayImageOptions;

	private GoogleAnalyticsTracker tracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker = ViewUtils.getGoogleAnalyticsTracker(this);
		imageLoader = ImageLoader.getInstance();
		// Unlike the other screens, these options ask for no memory or disc caching.
		displayImageOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.color.default_bg)
				.showImageForEmptyUri(R.color.default_bg)
				.showImageOnFail(R.color.default_bg)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		setContentView(R.layout.rotateimage);
		ActionBar actionBar = this.getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("Rotate Photo");
		this.rotationDegrees = 0;

		// The report must hold a user price with an item, whose large image is shown and whose id
		// is sent on submit.
		this.report = (PriceReport) this.getIntent().getSerializableExtra(
				"priceReport");
		imageView = (ImageView) findViewById(R.id.item_image);
		final ProgressBar imageSpinner = (ProgressBar) findViewById(R.id.image_spinner);
		// The listener shows the spinner in place of the image while loading and restores the
		// image on success or failure.
		imageLoader.displayImage(report.getUser_price().getItem()
				.getImage_large(), imageView, displayImageOptions,
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						imageSpinner.setVisibility(View.VISIBLE);
						imageView.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						imageSpinner.setVisibility(View.GONE);
						imageView.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						imageSpinner.setVisibility(View.GONE);
						imageView.setVisibility(View.VISIBLE);
					}
				});

		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Four taps return to the start; for example 270 + 90 = 360, and 360 % 360 = 0.
				rotationDegrees = (rotationDegrees + 90) % 360;
				Matrix matrix = new Matrix();
				// The MATRIX scale type is needed for setImageMatrix to take effect; the matrix is
				// rebuilt from the absolute angle, turning about the drawable's centre.
				imageView.setScaleType(ImageView.ScaleType.MATRIX);
				matrix.postRotate(rotationDegrees, imageView.getDrawable()
						.getBounds().width() / 2, imageView.getDrawable()
						.getBounds().height() / 2);
				imageView.setImageMatrix(matrix);
			}
		});

		Button submitButton = (Button) this.findViewById(R.id.submit_button);
		submitButton.setText("Submit");
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An angle of 0, untouched or turned a full circle, needs no update, so the
				// activity just closes with no result set.
				if (rotationDegrees > 0) {
					UpdateUserItemTask updateUserItemTask = new UpdateUserItemTask();
					updateUserItemTask.execute();
				} else {
					RotateImageActivity.this.finish();
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		Preferences prefs = new Preferences(this);
		if (prefs.isAutoRotateEnabled()) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		tracker.stop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	private class UpdateUserItemTask extends AsyncApiTask<Void, Void, Product> {

		public UpdateUserItemTask() {
			super(RotateImageActivity.this, true, true);
		}

		@Override
		protected String getLoadingString() {
			return "Updating...";
		}

		@Override
		protected Product doApiCall(NorvorixAPI api, Void... params)
				throws RestJsonAPI.UnavailableException,
				RestJsonAPI.TechnicalException {
			// The angle is read when the task runs and is the total turn from the original
			// orientation, not the last step.
			return api.updateUserItem(report.getUser_price()
					.getItem().getId(), rotationDegrees);
		}

		@Override
		protected void onPostExecute(Product userProduct) {
			super.onPostExecute(userProduct);
			// On a null result nothing is changed and the screen stays open.
			if (userProduct != null) {
				// Both image sizes are evicted by URL so later displays fetch the rotated image
				// instead of the cached old one.
				MemoryCacheUtil.removeFromCache(report.getUser_price()
						.getItem().getImage_medium(),
						imageLoader.getMemoryCache());
				DiscCacheUtil.removeFromCache(report.getUser_price().getItem()
						.getImage_medium(), imageLoader.getDiscCache());
				MemoryCacheUtil.removeFromCache(report.getUser_price()
						.getItem().getImage_large(),
						imageLoader.getMemoryCache());
				DiscCacheUtil.removeFromCache(report.getUser_price().getItem()
						.getImage_large(), imageLoader.getDiscCache());
				Intent intent = new Intent();
				intent.putExtra(ROTATION_DEGREES, rotationDegrees);
				RotateImageActivity.this.setResult(RESULT_OK, intent);
				// Marks local data as no longer recently synced after the item changed on the
				// server.
				new Preferences(RotateImageActivity.this)
						.setRecentlySynced(false);
				RotateImageActivity.this.finish();
			}
		}

	}
}
