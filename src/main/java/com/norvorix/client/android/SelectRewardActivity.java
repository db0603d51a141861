/*
 * Shows the reward items of the reward group passed in by intent, lets the user pick one, and
 * submits the redemption. onCreate reads the user, profile and group extras and builds a list with
 * two non-selectable headers (available balance and a title) over an empty adapter. onResume then
 * starts FetchRewardItemsTask, which shows a placeholder "Loading..." row until results arrive.
 * Tapping a real row opens a dialog that checks cost against the balance; confirming runs
 * SubmitRewardTask, whose success opens RewardCompletionActivity and finishes with RESULT_OK,
 * while a second failed fetch finishes with RESULT_FIRST_USER.
 */
package com.norvorix.client.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.norvorix.client.api.RestJsonAPI;
import com.norvorix.client.api.NorvorixAPI;
import com.norvorix.client.model.RewardGroup;
import com.norvorix.client.model.RewardItem;
import com.norvorix.client.model.User;
import com.norvorix.client.model.UserProfile;
import com.norvorix.client.model.UserRewardItem;

import java.util.ArrayList;
import java.util.List;

public class SelectRewardActivity extends ActionBarActivity {

  /**
   * Intent extra keys: onCreate reads the first three, and a successful submission puts all five
   * on the intent to RewardCompletionActivity.
   */
  public static final String USER_BASIC = "userBasic";
  public static final String USER_PROFILE = "userProfile";
  public static final String REWARD_GROUP = "rewardGroup";
  public static final String REWARD_ITEM = "rewardItem";
  public static final String USER_REWARD_ITEM = "userRewardItem";
  
  /**
   * Name of the placeholder row; rows with this name are drawn without a price and ignored when
   * tapped.
   */
  private static final String LOADING = "Loading...";

  private User user;
  private UserProfile userProfile;
  private RewardGroup rewardGroup;

  private View availableView;
  private View selectRewardHeader;
  private ListView rewardListView;
  private RewardItemAdapter rewardItemAdapter;
  private FetchRewardItemsTask fetchRewardItemsTask;
  private AlertDialog areYouSureDialog;
  /**
   * Item picked in the confirm dialog, set only when it is affordable and cleared by Cancel; the
   * OK handler reads this field, not the dialog's argument.
   */
  private RewardItem rewardItem;
  private SubmitRewardTask submitRewardTask;
  /**
   * Becomes true once a fetch returns, whether with a result or with its first null; decides
   * whether onResume fetches and whether a null result retries or finishes.
   */
  private boolean attemptedLoad;

  private GoogleAnalyticsTracker tracker;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    tracker = ViewUtils.getGoogleAnalyticsTracker(this);
    setContentView(R.layout.simplelistview);
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle("Amount");
    user = (User) getIntent().getSerializableExtra(USER_BASIC);
    userProfile = (UserProfile) getIntent().getSerializableExtra(USER_PROFILE);
    rewardGroup = (RewardGroup) getIntent().getSerializableExtra(REWARD_GROUP);
    rewardListView = (ListView) this.findViewById(android.R.id.list);
    rewardListView.setTextFilterEnabled(false);
    
    LayoutInflater vi =
        (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    availableView = vi.inflate(R.layout.priceentry, null);
    // Passing false makes the header non-selectable, so taps on it do not reach the item click
    // listener.
    rewardListView.addHeaderView(availableView, null, false);
    // userProfile must arrive in the intent; a missing extra fails here when the balance is read.
    ViewUtils.updatePriceView(availableView, 
        "Available Balance", null,
        ViewUtils.formatPrice(userProfile.getBalance_available()),
        null, null, null, null, null);
    selectRewardHeader = vi.inflate(R.layout.blueheader, null);
    rewardListView.addHeaderView(selectRewardHeader, null, false);
    ViewUtils.setTextViewContent(selectRewardHeader, R.id.name, "Select The Amount");
    rewardItemAdapter =
        new RewardItemAdapter(SelectRewardActivity.this, new ArrayList<RewardItem>());
    rewardListView.setAdapter(rewardItemAdapter);
    
    rewardListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions count both headers, so the header count is subtracted; tapping list
        // position 2 gives adapter item 0.
        RewardItem rewardItemSelected =
            rewardItemAdapter.getItem(position - rewardListView.getHeaderViewsCount());
        if (rewardItemSelected != null && !LOADING.equals(rewardItemSelected.getReward_name())) { 
          tracker.trackEvent("Redeem", "Select Reward Item", "show_reward_items", 0);
          confirmReward(rewardItemSelected);
        }
      }
    });

    attemptedLoad = false;
  }

  @Override
  public void onResume() {
    super.onResume();
    Preferences prefs = new Preferences(this);
    // The auto-rotate preference frees the orientation; otherwise the screen is held in portrait.
    if (prefs.isAutoRotateEnabled()) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    } else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    // Fetch until a fetch has come back, or later whenever the recently-synced flag is cleared,
    // for example after a redemption succeeds. onPostExecute sets attemptedLoad.
    if (!attemptedLoad || !prefs.isRecentlySynced()) {
      reload();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    tracker.stop();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  private void reload() {
    if (fetchRewardItemsTask != null) {
      // A cancelled AsyncTask skips onPostExecute, so the old fetch cannot overwrite the list or
      // change attemptedLoad.
      fetchRewardItemsTask.cancel(true);
    }
    startFetchingRewardItems();
  }

  private void startFetchingRewardItems() {
    // A fetch that is still running is left alone rather than started twice. A cancelled one no
    // longer counts.
    if (fetchRewardItemsTask == null ||
        fetchRewardItemsTask.getStatus() != AsyncTask.Status.RUNNING ||
        fetchRewardItemsTask.isCancelled()) {
      // While fetching, the list holds only the single placeholder row.
      rewardItemAdapter.clear();
      RewardItem loadingRewardItem = new RewardItem();
      loadingRewardItem.setReward_name(LOADING);
      rewardItemAdapter.add(loadingRewardItem);
      rewardItemAdapter.notifyDataSetChanged();
      fetchRewardItemsTask = new FetchRewardItemsTask();
      fetchRewardItemsTask.execute();
    }
  }

  public class FetchRewardItemsTask extends AsyncApiTask<Void, Void, List<RewardItem>> {

    public FetchRewardItemsTask() {
      super(SelectRewardActivity.this, true, false);
    }

    @Override
    protected List<RewardItem> doApiCall(NorvorixAPI api, Void... params)
        throws RestJsonAPI.UnavailableException, RestJsonAPI.TechnicalException {
      return api.getRewardItems(rewardGroup);
    }

    @Override
    protected void onPostExecute(List<RewardItem> result) {
      // A null result is treated as a failed call: the first retries once, a later one gives up.
      // Trace: first fetch null with attemptedLoad false sets it true and reloads; a second null
      // then finishes the screen with RESULT_FIRST_USER.
      super.onPostExecute(result);
      if (result != null) {
        attemptedLoad = true;
        loadRewardItems(result);
      } else if (!attemptedLoad) {
        attemptedLoad = true;
        reload();
      } else {
        SelectRewardActivity.this.setResult(Activity.RESULT_FIRST_USER);
        SelectRewardActivity.this.finish();
      }
    }
  }

  private class RewardItemAdapter extends ArrayAdapter<RewardItem> {

    public RewardItemAdapter(Context context, List<RewardItem> objects) {
      super(context, R.layout.priceentry, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View v = convertView;
      // Recycled row views are reused; a new row is inflated only when none is given.
      if (v == null) {
        LayoutInflater vi =
            (LayoutInflater) SelectRewardActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = vi.inflate(R.layout.priceentry, null);
      }
      RewardItem rewardItem = this.getItem(position);
      updateRewardItem(v, rewardItem);
      return v;
    }
  }

  private void loadRewardItems(List<RewardItem> rewardItems) {
    // Replaces the placeholder with the fetched items; an empty result leaves only the headers.
    rewardItemAdapter.clear();
    for (RewardItem rewardItem : rewardItems) {
      rewardItemAdapter.add(rewardItem);
    }
    rewardItemAdapter.notifyDataSetChanged();
  }

  private void updateRewardItem(View listItemView, RewardItem rewardItem) {
    if (LOADING.equals(rewardItem.getReward_name())) {
      ViewUtils.updatePriceView(listItemView, LOADING, null, null, null, null, null, null, null);
    } else {
      ViewUtils.updatePriceView(listItemView,
          rewardItem.getReward_name(), null, ViewUtils.formatPrice(rewardItem.getCost()),
          null, null, null, null, null);
    }
  }

  private void confirmReward(RewardItem selectedRewardItem) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    LayoutInflater inflater =
          (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
    View layout = inflater.inflate(R.layout.actiondialog,
          (ViewGroup) findViewById(R.id.actiondialog));
    builder.setView(layout);
    builder.setInverseBackgroundForced(true);
    areYouSureDialog = builder.create();

    TextView title = (TextView) layout.findViewById(R.id.title);
    TextView message = (TextView) layout.findViewById(R.id.message);
    TextView ok = (TextView) layout.findViewById(R.id.ok);
    TextView cancel = (TextView) layout.findViewById(R.id.cancel);
    title.setText("Redeem");
    ok.setText("Confirm");
    cancel.setText("Cancel");
    // Only a cost above the balance blocks redemption; with cost 500 and balance 400 the Confirm
    // button is hidden and Cancel reads "OK", while cost 400 with balance 400 can be confirmed.
    if (selectedRewardItem.getCost() > userProfile.getBalance_available()) {
      message.setText("Keep shopping to increase your account balance");
      ok.setVisibility(View.GONE);
      cancel.setText("OK");
    } else {
      rewardItem = selectedRewardItem;
      message.setText("Are you sure you want a "
          + selectedRewardItem.getReward_name() + "? All redemptions are final.");
      ok.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Once the dialog is dismissed isShowing is false, so a second tap cannot start a second
          // submission.
          if (areYouSureDialog.isShowing()) {
            submitRewardTask = new SubmitRewardTask(rewardItem);
            submitRewardTask.execute();
            areYouSureDialog.dismiss();
          }
        }
      });
    }
    cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (areYouSureDialog.isShowing()) {
          rewardItem = null;
          areYouSureDialog.dismiss();
        }
      }
    });
    areYouSureDialog.show();
  }

  public class SubmitRewardTask
      extends AsyncApiTask<Void, Void, UserRewardItem> {

    /**
     * Selected item, sent in the request and later put on the completion intent.
     */
    RewardItem rewardItem;

    public SubmitRewardTask(RewardItem rewardItem) {
      super(SelectRewardActivity.this);
      this.rewardItem = rewardItem;
    }

    @Override
    protected UserRewardItem doApiCall(NorvorixAPI api, Void... params)
        throws RestJsonAPI.UnavailableException, RestJsonAPI.TechnicalException {
        return api.submitRewardRedemption(rewardItem);
    }

    @Override
    protected void onPostExecute(UserRewardItem result) {
      super.onPostExecute(result);
      if (result != null) {
        // Clears the recently-synced preference that onResume checks before deciding to reload.
        new Preferences(SelectRewardActivity.this).setRecentlySynced(false);
        Intent intent = new Intent(SelectRewardActivity.this,
            RewardCompletionActivity.class);
        intent.putExtra(USER_BASIC, user);
        intent.putExtra(USER_PROFILE, userProfile);
        intent.putExtra(REWARD_GROUP, rewardGroup);
        intent.putExtra(REWARD_ITEM, rewardItem);
        intent.putExtra(USER_REWARD_ITEM, result);
        SelectRewardActivity.this.startActivity(intent);
        // This screen finishes after starting the completion screen, so going back from there does
        // not return to it.
        finishSuccessfully();
      } else {
        // The screen stays open with the list intact, so the user can pick and confirm again.
        ViewUtils.showAlertDialog(getActivity(), "Error",
            "Reward submission unsuccessful, try again.", null);
      }
    }
  }

  private void finishSuccessfully() {
    setResult(Activity.RESULT_OK);
    finish();
  }
}
