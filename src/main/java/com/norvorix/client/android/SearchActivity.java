package com.norvorix.client.android;

import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;

/**
 * Hosts the item, collection and people search tabs. Each tab reads the term from here when it
 * resumes or becomes the current page, and writes back the term it searches.
 */
public class SearchActivity extends ActionBarActivity {

    private String searchTerm;

    private int nestLevel;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.searchtabs);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final Intent intent = getIntent();
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            searchTerm = intent.getStringExtra(SearchManager.QUERY);
        }

        // Screens opened from the tabs receive this level, one deeper than the caller's.
        nestLevel = intent.getIntExtra("nestLevel", 0);
        nestLevel++;

        final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        // Every tab keeps its view: a recreated view starts with an empty list and searches again
        // only for a new term.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new SearchPagerAdapter(getSupportFragmentManager()));
    }

    @Override
    public void onResume() {
        super.onResume();

        if (new Preferences(this).isAutoRotateEnabled()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook promo shown on a first follow from a tab returns here; its result goes on
        // to the friends list.
        if ((resultCode == RESULT_OK) && (requestCode == 10456)) {
            data.setClass(this, FacebookFriendsActivity.class);
            startActivity(data);
        }
    }

    public String getSearchTerm() {
        return searchTerm;
    }

    public void setSearchTerm(final String searchTerm) {
        this.searchTerm = searchTerm;
    }

    public int getNestLevel() {
        return nestLevel;
    }

    private class SearchPagerAdapter extends FragmentPagerAdapter {

        public SearchPagerAdapter(final FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(final int position) {
            if (position == 0) {
                return new ItemSearchFragment();
            } else if (position == 1) {
                return new CollectionSearchFragment();
            }
            return new PeopleSearchFragment();
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            if (position == 0) {
                return getString(R.string.tab_items_search);
            } else if (position == 1) {
                return getString(R.string.tab_collections_search);
            }
            return getString(R.string.tab_people_search);
        }
    }
}
