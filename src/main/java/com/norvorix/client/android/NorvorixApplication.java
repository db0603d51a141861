package com.norvorix.client.android;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.norvorix.client.model.BrowseReport;
import com.norvorix.client.model.Collection;
import com.norvorix.client.model.CollectionsReport;
import com.norvorix.client.model.Tracker;

import java.util.List;

/**
 * Holds what the tab screens load, for as long as the process lives, so a tab whose view is
 * rebuilt shows it again without a new request. The lists are kept as given, because the tabs
 * append later pages to them.
 */
public class NorvorixApplication extends Application {

	private CollectionsReport collectionsReport;
	private BrowseReport browseReport;
	private List<Collection> myCollections;
	private List<Tracker> trackedItems;
	private boolean collectionsSynced;
	private boolean alertsSynced;

	@Override
	public void onCreate() {
		super.onCreate();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
	}

	public CollectionsReport getCollectionsReport() {
		return collectionsReport;
	}

	public void setCollectionsReport(CollectionsReport collectionsReport) {
		this.collectionsReport = collectionsReport;
	}

	public BrowseReport getBrowseReport() {
		return browseReport;
	}

	public void setBrowseReport(BrowseReport browseReport) {
		this.browseReport = browseReport;
	}

	public List<Collection> getMyCollections() {
		return myCollections;
	}

	public void setMyCollections(List<Collection> myCollections) {
		this.myCollections = myCollections;
	}

	public List<Tracker> getTrackedItems() {
		return trackedItems;
	}

	public void setTrackedItems(List<Tracker> trackedItems) {
		this.trackedItems = trackedItems;
	}

	public boolean getCollectionsSynced() {
		return collectionsSynced;
	}

	public void setCollectionsSynced(boolean collectionsSynced) {
		this.collectionsSynced = collectionsSynced;
	}

	public boolean getAlertsSynced() {
		return alertsSynced;
	}

	public void setAlertsSynced(boolean alertsSynced) {
		this.alertsSynced = alertsSynced;
	}
}
