/*
 * Links action bar tabs to a ViewPager of fragments that are created on demand. setupTabPager
 * switches the action bar to tab mode, gives R.id.pager a LazyPagerAdapter over the given
 * initializers, and returns a tab listener. It creates no tabs, so the caller adds them with that
 * listener, in page order so tab positions match pager indexes. Tapping a tab moves the pager and
 * swiping selects the tab; both routes call onTabChanged. The content view must contain R.id.pager
 * before setup.
 */
package com.mivatro.mobile.common;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.mivatro.mobile.MivaTroApplication;
import com.mivatro.mobile.R;

/**
 * Common superclass for activities that use a view pager to hold fragments.
 */
public abstract class AbstractTabPagerActivity extends AbstractMivaTroActivity {

    /**
     * Null until setupTabPager runs.
     */
    protected ViewPager pager;
    protected ActionBar.TabListener tabListener;

    @Override
    public MivaTroApplication getMivaTroApplication() {
        return (MivaTroApplication) getApplication();
    }

    protected ActionBar.TabListener setupTabPager(LazyPagerAdapter.LazyTabInitializer[] pages) {
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Page count and order come straight from the pages array.
        LazyPagerAdapter adapter = new LazyPagerAdapter(getSupportFragmentManager(), pages);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);

        tabListener = new ActionBar.TabListener() {
            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }

            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                // setCurrentItem can also fire onPageSelected below, so onTabChanged may run twice
                // for one switch and should tolerate repeats.
                pager.setCurrentItem(tab.getPosition());
                onTabChanged(tab.getPosition());
            }

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }
        };

        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the selected tab in step with a swipe.
                actionBar.setSelectedNavigationItem(position);
                onTabChanged(position);
            }
        });

        return tabListener;
    }

    /**
     * Empty hook for subclasses, called with the new page index.
     */
    protected void onTabChanged(int pageIndex) {}

    /**
     * FragmentPagerAdapter calls getItem only when no fragment exists yet for a position, so each
     * initializer runs when its page is first needed.
     */
    public static class LazyPagerAdapter extends FragmentPagerAdapter {

        private LazyTabInitializer[] pages;
        public interface LazyTabInitializer {
            public Fragment createFragment();
        }

        public LazyPagerAdapter(FragmentManager fm, LazyTabInitializer[] pages) {
            super(fm);
            this.pages = pages;
        }

        @Override
        public Fragment getItem(int i) {
            // i runs from 0 to getCount() - 1, and every call builds a new fragment.
            return pages[i].createFragment();
        }

        @Override
        public int getCount() {
            return pages.length;
        }
    }

}
