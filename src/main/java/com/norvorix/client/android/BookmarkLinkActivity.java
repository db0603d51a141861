/*
 * Takes a link shared into the app and files it into one of the signed-in user's collections.
 * onCreate reads the shared text and either starts sign-in, which resumes in onActivityResult, or
 * goes straight to a menu listing an "Add to <name>" entry per stored collection plus a create
 * entry. A pick runs AddBookmarkTask, or opens a form whose CreateCollectionTask, on success,
 * feeds the new collection's name back into addBookmark. The finishOnDismiss flag is shared by the
 * menu's click and dismiss listeners and decides whether closing the menu ends the activity. Error
 * dialogs either reopen the menu or finish.
 */
package com.norvorix.client.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.norvorix.client.api.RestJsonAPI;
import com.norvorix.client.api.NorvorixAPI;
import com.norvorix.client.model.Collection;
import com.norvorix.client.model.CollectionCategory;
import com.norvorix.client.model.DialogMessage;
import com.norvorix.client.model.User;

import java.util.ArrayList;
import java.util.List;

public class BookmarkLinkActivity extends ActionBarActivity
{
	/**
	 * Prepended to each collection name to build a menu label and stripped again by its length on
	 * click, so building and parsing must use this same constant: "Add to Shoes".substring(7)
	 * gives "Shoes".
	 */
	private static final String ADD_TO = "Add to ";
	/**
	 * Every collection label starts with ADD_TO, so no collection label can equal this one and the
	 * equals test in the click handler cannot misroute a collection pick.
	 */
	private static final String CREATE_NEW_COLLECTION = "Create New Collection";

	/**
	 * Taken from EXTRA_TEXT; when null, showBookmarkMenu shows nothing and the sync flags are left
	 * untouched.
	 */
	private String bookmarkUrl;
	private User currentUser;
	/**
	 * Loaded from Preferences on create, resume and sign-in, and replaced by moveCollectionToTop's
	 * result after a success; addBookmark searches it by name.
	 */
	private ArrayList<Collection> myCollections;
	/**
	 * Loaded only in onResume, and only in the branch where a user is already known;
	 * showCreateCollectionDialog iterates it to fill the spinner.
	 */
	private ArrayList<CollectionCategory> collectionCategories;
	private AlertDialog bookmarkMenuDialog;
	private AlertDialog createCollectionDialog;
	/**
	 * Written by CategorySelectedListener and reset to null each time the create form is built;
	 * null means no category.
	 */
	private CollectionCategory collectionCategory;
	private Collection containingCollection;
	/**
	 * Read by the menu's dismiss listener: true means dismissing the menu ends the activity.
	 */
	private boolean finishOnDismiss;
	
	private String trackerEventCategory;
	private GoogleAnalyticsTracker tracker;

	public BookmarkLinkActivity()
	{
		// Used as the category of every analytics event this activity sends.
		trackerEventCategory = "Bookmark Link";
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Obtained here and stopped in onDestroy.
		tracker = ViewUtils.getGoogleAnalyticsTracker(this);
		
		// Set the action bar title
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.add_to_norvorix));

		// Load the user
		Preferences prefs = new Preferences(this);
		currentUser = prefs.getCurrentUser();
		myCollections = prefs.getMyCollections();

		bookmarkUrl = getIntent().getStringExtra(Intent.EXTRA_TEXT);

		// With no stored user, the menu is deferred until onActivityResult reports the sign-in
		// outcome.
		if (currentUser == null)
		{
			Intent intent = new Intent(this, SignInActivity.class);
			startActivityForResult(intent, ViewUtils.SIGN_IN);
		}
		else
		{
			showBookmarkMenu();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		Preferences prefs = new Preferences(this);

		// Re-applied on every resume so a changed auto-rotate preference takes effect when the
		// user returns.
		if (prefs.isAutoRotateEnabled())
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// Check for changed Norvorix user.
		if (currentUser == null)
		{
			// Android calls onActivityResult before onResume, so after a successful sign-in
			// currentUser is already set here and the else branch loads the categories.
			currentUser = prefs.getCurrentUser();
		}
		else
		{
			myCollections = prefs.getMyCollections();
			collectionCategories = prefs.getCollectionCategories();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Pairs with the tracker obtained in onCreate.
		tracker.stop();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// All three must hold; a cancelled sign-in or one with no data leaves currentUser
		// unchanged.
		if ((resultCode == RESULT_OK) && (requestCode == ViewUtils.SIGN_IN) && (data != null))
		{
			currentUser = (User) data.getSerializableExtra("currentUser");
		}
		
		// If there is still no user, the share ends rather than showing a menu that needs
		// currentUser's email.
		if (currentUser != null)
		{
			Preferences prefs = new Preferences(this);
			myCollections = prefs.getMyCollections();
			showBookmarkMenu();
		}
		else
		{
			finish();
		}
	}

	private void showBookmarkMenu()
	{
		if (bookmarkUrl != null)
		{
			((NorvorixApplication) getApplication()).setCollectionsSynced(false);
			((NorvorixApplication) getApplication()).setAlertsSynced(false);
			
			// Labels follow myCollections order, so a collection moved to the top shows first; the
			// create entry is always last.
			List<String> choicesList = new ArrayList<String>();

			for (Collection collection : myCollections) {
				choicesList.add(ADD_TO + collection.getName());
			}

			choicesList.add(CREATE_NEW_COLLECTION);

			CharSequence[] choices = choicesList.toArray(new CharSequence[choicesList.size()]);
			showBookmarkMenu(choices);
		}
	}

	private void showBookmarkMenu(final CharSequence[] choices)
	{
		// Set before every show so that dismissing the menu by back or touch outside finishes the
		// activity. A choice clears it before dismissing, so the follow-up dialog or task keeps the
		// activity alive.
		finishOnDismiss = true;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.add_to_norvorix));

		// Set up the click listener for the menu
		builder.setItems(choices, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, int item)
			{
				// Ignore clicks once the menu is no longer showing
				if (bookmarkMenuDialog.isShowing())
				{
					// item indexes the captured choices array, which matches the order the items
					// were given to setItems.
					if (CREATE_NEW_COLLECTION.equals(choices[item]))
					{
						tracker.trackEvent(trackerEventCategory, CREATE_NEW_COLLECTION, currentUser.getEmail(), 0);
						showCreateCollectionDialog();
					}
					else
					{
						// Recovers the raw name by cutting the prefix; addBookmark then matches it
						// exactly against myCollections.
						String collectionName = choices[item].toString().substring(ADD_TO.length());
						tracker.trackEvent(trackerEventCategory, choices[item].toString(), currentUser.getEmail(), 0);
						addBookmark(collectionName);
					}
					finishOnDismiss = false;
					bookmarkMenuDialog.dismiss();
				}
			}
		});

		// Create the alert box
		bookmarkMenuDialog = builder.create();

		// Runs for every dismissal, including the one in the click handler, which is why the click
		// clears finishOnDismiss first.
		bookmarkMenuDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			public void onDismiss(final DialogInterface dialog)
			{
				if (finishOnDismiss)
				{
					finish();
				}
			}
		});

		bookmarkMenuDialog.show();
	}

	private void showKeyboard(final EditText editText)
	{
		// Runs 300 ms after being posted on the field, which happens after the dialog's show()
		// call, then focuses the field and asks for the soft keyboard.
		editText.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				editText.requestFocus();
				InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(editText, 0);
			}
		}, 300);
	}
	
	private void showCreateCollectionDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.collectiondialog, (ViewGroup) findViewById(R.id.collectiondialog));
		builder.setView(layout);
		builder.setInverseBackgroundForced(true);

		createCollectionDialog = builder.create();
		// Cancel and Back bring the menu back, since it was dismissed without finishing.
		createCollectionDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(final DialogInterface dialog)
			{
				showBookmarkMenu();
			}
		});

		// Set the dialog title
		TextView titleView = (TextView) layout.findViewById(R.id.title);
		titleView.setText("Create New Collection");
		
		final CheckBox priceAlertsCheckbox = (CheckBox) layout.findViewById(R.id.checkbox);

		// Set the category spinner
		final Spinner categorySpinner = (Spinner) layout.findViewById(R.id.category_spinner);

		ArrayList<String> collectionCategoryNames = new ArrayList<String>();
		// Placeholder at position 0 matches no category name, so choosing it leaves
		// collectionCategory null and the collection is created without a category id.
		collectionCategoryNames.add("Choose Category");
		
		for (CollectionCategory category : collectionCategories)
		{
			collectionCategoryNames.add(category.getName());
		}

		ArrayAdapter<String> categoriesAdapter = 
				new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, collectionCategoryNames);
		categorySpinner.setAdapter(categoriesAdapter);
		// Cleared so a category picked in an earlier form does not carry over; the spinner's
		// listener sets it when a selection is reported.
		collectionCategory = null;
		categorySpinner.setOnItemSelectedListener(new CategorySelectedListener());
		
		// Set up the name field
		final EditText collectionNameField = (EditText) layout.findViewById(R.id.name_input);
		collectionNameField.setHint("Collection Name");
		collectionNameField.setSelectAllOnFocus(true);
		collectionNameField.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event)
			{
				// Acting only on key-up means one Enter press starts one task; returning false
				// lets the field handle every key as usual.
				if (createCollectionDialog.isShowing() && (event.getAction() == KeyEvent.ACTION_UP))
				{
					if (keyCode == KeyEvent.KEYCODE_ENTER)
					{
						String collectionName = collectionNameField.getText().toString();
						boolean automaticPriceAlerts = priceAlertsCheckbox.isChecked();
						// An empty name is ignored and the form stays open.
						if (collectionName.length() > 0)
						{
							CreateCollectionTask createCollectionTask = new CreateCollectionTask(collectionName, collectionCategory, automaticPriceAlerts);
							createCollectionTask.execute();
							
							// dismiss rather than cancel, so the cancel listener does not reopen
							// the menu; the task's result decides what comes next.
							createCollectionDialog.dismiss();
						}
					}
				}
				return false;
			}
		});

		// Closes the dialog
		TextView cancel = (TextView) layout.findViewById(R.id.cancel);
		cancel.setText("Cancel");
		cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (createCollectionDialog.isShowing())
				{
					// cancel, unlike dismiss, fires the OnCancelListener, which rebuilds and
					// reopens the menu.
					createCollectionDialog.cancel();
				}
			}
		});

		// Creates the collection
		TextView ok = (TextView) layout.findViewById(R.id.ok);
		ok.setText("Create");
		ok.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (createCollectionDialog.isShowing())
				{
					String collectionName = collectionNameField.getText().toString();
					boolean automaticPriceAlerts = priceAlertsCheckbox.isChecked();
					if (collectionName.length() > 0)
					{
						CreateCollectionTask createCollectionTask = new CreateCollectionTask(collectionName, collectionCategory, automaticPriceAlerts);
						createCollectionTask.execute();
						
						// Same steps as the Enter path above.
						createCollectionDialog.dismiss();
					}
				}
			}
		});

		createCollectionDialog.show();
		showKeyboard(collectionNameField);
	}
	
	/**
	 * Not cancelable, so only OK closes it; its dismiss listener then reopens the menu when
	 * showMenuAgain is true and otherwise finishes.
	 */
	private void showAlertDialog(String title, String message, final boolean showMenuAgain)
	{
		// Set the alert box
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
		{
			public void onClick(final DialogInterface dialog, final int id)
			{
				dialog.dismiss();
			}
		};

		builder.setTitle(title).setMessage(message).setCancelable(false).setPositiveButton("OK", okListener);

		// Create the alert box
		AlertDialog alert = builder.create();

		alert.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			public void onDismiss(final DialogInterface dialog)
			{
				if (showMenuAgain)
				{
					showBookmarkMenu();
				}
				else
				{
					finish();
				}
			}
		});

		alert.show();
	}
	
	private void addBookmark(String collectionName)
	{
		// Exact name match, first hit wins; with no match no task starts.
		Collection chosenCollection = null;
		for (Collection collection : myCollections)
		{
			if (collectionName.equals(collection.getName()))
			{
				chosenCollection = collection;
				break;
			}
		}

		if (chosenCollection != null)
		{
			// Bookmark the link in the chosen collection
			AddBookmarkTask addBookmarkTask = new AddBookmarkTask(chosenCollection, bookmarkUrl);
			addBookmarkTask.execute();
		}
	}
	
	/**
	 * doApiCall runs the request and records a name conflict in itemAlreadyExists; onPostExecute
	 * then picks one of four outcomes from that flag and the result.
	 */
	private class AddBookmarkTask extends AsyncApiTask<Void, Void, DialogMessage>
	{
		private Collection chosenCollection;
		private String url;
		private boolean itemAlreadyExists;
		
		public AddBookmarkTask(final Collection chosenCollection, final String url)
		{
			super(BookmarkLinkActivity.this, false, true);
			
			this.chosenCollection = chosenCollection;
			this.url = url;
			this.itemAlreadyExists = false;
		}

		@Override
		protected void onPostExecute(final DialogMessage result)
		{
			super.onPostExecute(result);

			// Conflict reopens the menu; a result with no message is success; a result with a
			// message is shown and then the activity finishes; a null result is treated as a
			// network error and reopens the menu.
			if (itemAlreadyExists)
			{
				showAlertDialog("Error", "This item is already in " + chosenCollection.getName() + ".", true);
			}
			else if (result != null)
			{
				if (result.getMessage() == null)
				{
					Toast.makeText(BookmarkLinkActivity.this, "Added to " + chosenCollection.getName(), Toast.LENGTH_SHORT).show();
					containingCollection = chosenCollection;
					
					Preferences prefs = new Preferences(BookmarkLinkActivity.this);
					
					// moveCollectionToTop returns the reordered list, which replaces the in-memory
					// one.
					myCollections = prefs.moveCollectionToTop(containingCollection);
					finish();
				}
				else
				{
					showAlertDialog(result.getTitle(), result.getMessage(), false);
				}
			}
			else
			{
				Toast.makeText(BookmarkLinkActivity.this, "Network Error", Toast.LENGTH_SHORT).show();
				showBookmarkMenu();
			}
		}

		@Override
		protected String getLoadingString()
		{
			return "Adding...";
		}

		@Override
		protected DialogMessage doApiCall(final NorvorixAPI api, final Void... params) throws RestJsonAPI.UnavailableException, RestJsonAPI.TechnicalException
		{
			DialogMessage result = null;
			try
			{
				// A CollectionConflictException sets the flag and leaves result null; the other
				// declared exceptions pass out to AsyncApiTask.
				result = api.addBookmark(chosenCollection.getId(), url, api.getClientVersion(BookmarkLinkActivity.this));
			}
			catch (NorvorixAPI.CollectionConflictException e)
			{
				itemAlreadyExists = true;
			}
			return result;
		}

	}
	
	private class CategorySelectedListener implements AdapterView.OnItemSelectedListener
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			// Maps the displayed name back to a category by exact match; the placeholder finds
			// none and leaves null.
			String categoryString = parent.getItemAtPosition(position).toString();		

			collectionCategory = null;
			for (CollectionCategory category : collectionCategories)
			{
				if (categoryString.equals(category.getName()))
				{
					collectionCategory = category;
					break;
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
		}
	}
	
	private class CreateCollectionTask extends AsyncApiTask<Void, Void, Collection>
	{
		private String collectionName;
		/**
		 * Stays null when no category was picked, and is passed to createCollection as is.
		 */
		private Long collectionCategoryId;
		/**
		 * Set in doApiCall, read in onPostExecute.
		 */
		private boolean collectionAlreadyExists;
		private boolean automaticPriceAlerts;
		
		public CreateCollectionTask(final String collectionName, final CollectionCategory collectionCategory,  boolean automaticPriceAlerts)
		{
			super(BookmarkLinkActivity.this, false, true);
			
			this.collectionName = collectionName;
			
			if (collectionCategory != null)
			{
				this.collectionCategoryId = collectionCategory.getId();
			}
			
			this.automaticPriceAlerts = automaticPriceAlerts;
		}

		@Override
		protected void onPostExecute(final Collection result)
		{
			super.onPostExecute(result);

			if (collectionAlreadyExists)
			{
				showAlertDialog("Error", "A collection named \"" + collectionName + "\" already exists.", true);
			}
			else if (result != null)
			{
				Toast.makeText(BookmarkLinkActivity.this, "Created collection " + collectionName, Toast.LENGTH_SHORT).show();
				containingCollection = result;

				Preferences prefs = new Preferences(BookmarkLinkActivity.this);
				myCollections = prefs.moveCollectionToTop(containingCollection);
				// Bookmarks into the new collection by name; addBookmark looks the name up in the
				// list just returned by moveCollectionToTop and starts no task if the name is
				// missing.
				addBookmark(result.getName());
			}
			else
			{
				Toast.makeText(BookmarkLinkActivity.this, "Network Error", Toast.LENGTH_SHORT).show();
				showBookmarkMenu();
			}
		}

		@Override
		protected String getLoadingString()
		{
			return "Creating...";
		}

		@Override
		protected Collection doApiCall(final NorvorixAPI api, final Void... params) throws RestJsonAPI.UnavailableException, RestJsonAPI.TechnicalException
		{
			Collection collection = null;
			try
			{
				// Second argument is always passed as null here.
				collection = api.createCollection(collectionName, null, collectionCategoryId, automaticPriceAlerts);
			}
			catch (NorvorixAPI.CollectionConflictException e)
			{
				collectionAlreadyExists = true;
			}
			return collection;
		}
	}
	
}
