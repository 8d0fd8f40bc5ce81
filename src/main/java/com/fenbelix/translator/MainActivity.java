/*
 * Hosts the app's two-tab screen: a ViewPager filled by TabsPagerAdapter and action-bar tabs kept
 * in sync with it in both directions. onCreate stores the instance and the translation fragment in
 * static fields and registers a receiver for the auto-detection broadcast. It also starts ads and
 * analytics and attaches a keyboard listener. The keyboard listener hides the action bar while the
 * soft keyboard is up and forwards keyboard changes to the main fragment. Storage permission
 * results are sent back to the main fragment by request code, and refresh reloads the history tab.
 * Fragments are found by their index in the support FragmentManager: index 0 is the translation
 * fragment and index 1 is the history fragment.
 */
package com.fenbelix.translator;

import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.analytics.tracking.android.EasyTracker;
import com.fenbelix.translator.adapter.TabsPagerAdapter;
import com.fenbelix.translator.broadcast.AutoDetectionReceiver;
import com.fenbelix.translator.utils.AdInterstitial;
import com.fenbelix.translator.utils.AppRater;
import com.fenbelix.translator.utils.ExternalAdJSON;
import com.fenbelix.translator.utils.KeyboardDetectorViewPager;
import com.fenbelix.translator.utils.MoneyMaker;

import java.util.List;

public class MainActivity extends AppCompatActivity implements ActionBar.TabListener {

    /**
     * Static references let the broadcast receiver reach the activity and fragment. They are
     * cleared when this activity is destroyed.
     */
    public static FragmentDefault translationFragment;
    public static MainActivity me;
    private ActionBar actionBar;
    private ViewPager viewPager;
    private TabsPagerAdapter mAdapter;
    KeyboardDetectorViewPager rootLayout;
    AutoDetectionReceiver autoDetectionReceiver;
    AdInterstitial interstitial;
    /**
     * Toggles the action bar before calling the fragment, so the bar still changes when the
     * fragment call throws, for example when getMainFragment returns null.
     */
    private KeyboardDetectorViewPager.IKeyboardChanged keyboardListener = new KeyboardDetectorViewPager.IKeyboardChanged() {
        @Override
        public void onKeyboardShown() {
            MainActivity.this.getSupportActionBar().hide();

            try {
                getMainFragment().onKeyboardShow();
            } catch (Exception e) {
            }
            //called when the keyboard is shown
        }

        @Override
        public void onKeyboardHidden() {
            MainActivity.this.getSupportActionBar().show();

            try {
                getMainFragment().onKeyboardHidden();
            } catch (Exception e) {
            }
            //called when the keyboard is hidden
        }
    };

    /**
     * Does nothing unless both static references are set, so it is safe to call before onCreate or
     * after onDestroy.
     */
    public static void setAutoDetectedLanguage(String l) {
        if (me != null && translationFragment != null)
            translationFragment.setInputLanguage(l);
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    public void showBanner() {

        interstitial.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(autoDetectionReceiver);
        // Clears the statics only when they still point to this instance, so a newer activity
        // created before this one is destroyed keeps its reference.
        if (me == this) {
            me = null;
            translationFragment = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Set before the receiver is registered, so setAutoDetectedLanguage can act on broadcasts
        // as soon as they arrive.
        me = this;

        autoDetectionReceiver = new AutoDetectionReceiver();

        registerReceiver(autoDetectionReceiver, new IntentFilter("translator.AUTO_DETECTION"));

        interstitial = new AdInterstitial(this);
        interstitial.request();
        interstitial.setOnLoad(false);

        MoneyMaker.showBanner(this);

        // Initilization
        actionBar = getSupportActionBar();
        viewPager = (ViewPager) findViewById(R.id.viewPager);

        mAdapter = new TabsPagerAdapter(getSupportFragmentManager());

        viewPager.setAdapter(mAdapter);
        // Tabs are added in pager order, so tab position 0 is the translation page and position 1
        // is the history page.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Adding Tabs
        String strDefault = getResources().getString(R.string.tab_default);
        ActionBar.Tab tabDefault = actionBar.newTab();
        tabDefault.setText(strDefault);
        tabDefault.setIcon(R.drawable.ic_translate_black_24dp);
        tabDefault.setTabListener(this);
        actionBar.addTab(tabDefault);


        String strHistory = getResources().getString(R.string.tab_history);
        ActionBar.Tab tabHistory = actionBar.newTab();
        tabHistory.setText(strHistory);
        tabHistory.setIcon(R.drawable.ic_history_black_24dp);
        tabHistory.setTabListener(this);
        actionBar.addTab(tabHistory);

        /**
         * on swiping the viewpager make respective tab selected
         * */
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // on changing the page
                // make respected tab selected
                actionBar.setSelectedNavigationItem(position);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        // ExternalAdJSON is only created when AppRater.app_launched returns false.
        if (!AppRater.app_launched(this)) {
            new ExternalAdJSON(this);
        }


        // Runs after setContentView, because it looks up the pager view by id.
        setKeyBoardListener();
    }


    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction arg1) {

    }

    public void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);

        View focused = getCurrentFocus();
        if (focused != null) {
            // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
            inputManager.hideSoftInputFromWindow(focused.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction arg1) {
        // on tab selected
        // show respected fragment view
        viewPager.setCurrentItem(tab.getPosition());

        hideKeyboard();
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction arg1) {
    }

    public boolean hasWriteExternalStoragePermission() {

        if (Environment.getExternalStorageDirectory().canRead() && Environment.getExternalStorageDirectory().canWrite())
            return true;

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Each code maps to a main-fragment action, which runs only if storage is readable and
        // writable once the dialog closes. Code 3 is also the code FragmentHistory uses.
        switch (requestCode) {
            case 1: {
                if (hasWriteExternalStoragePermission()) {
                    getMainFragment().shareSound();
                }
                break;
            }

            case 2: {
                if (hasWriteExternalStoragePermission()) {
                    getMainFragment().playInputSound();
                }
                break;
            }

            case 3: {
                if (hasWriteExternalStoragePermission()) {
                    getMainFragment().playOutputSound();
                }
                break;
            }
        }
    }

    public FragmentDefault getMainFragment() {
        List<Fragment> l = getSupportFragmentManager().getFragments();

        // Returns null before any fragment has been attached. Otherwise it casts the first
        // fragment, which the tab order makes the translation fragment.
        if (l.size() == 0)
            return null;

        return (FragmentDefault) l.get(0);
    }

    public FragmentHistory getHistoryFragment() {
        List<Fragment> l = getSupportFragmentManager().getFragments();

        if (l.size() == 0)
            return null;

        // Casts the fragment at index 1, which the tab order makes the history fragment.
        return (FragmentHistory) l.get(1);
    }

    public void removeKeyboardListener() {
        rootLayout.removeKeyboardStateChangedListener(keyboardListener);
    }

    public void setKeyBoardListener() {
        // The view with id viewPager is the KeyboardDetectorViewPager, so this is the same view as
        // the viewPager field.
        rootLayout = (KeyboardDetectorViewPager) findViewById(R.id.viewPager);
        rootLayout.addKeyboardStateChangedListener(keyboardListener);
    }

    public void refresh() {
        FragmentHistory f = getHistoryFragment();

        // Skips the reload when getHistoryFragment returns null.
        if (f != null)
            f.refresh();
    }
}
