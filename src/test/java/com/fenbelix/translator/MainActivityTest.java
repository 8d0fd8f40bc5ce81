/*
 * Launches MainActivity against LocalServer and checks its shell: action bar tabs kept in step
 * with the ViewPager, the owner banner, keyboard handling, the auto-detection broadcast and a full
 * lifecycle shutdown. The controller is kept so that a test can drive pause, stop and destroy
 * itself.
 */
package com.fenbelix.translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Spinner;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    LocalServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void launch() throws Exception {
        server = AppStart.startHost();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        AppStart.settle();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void launchShowsTwoTabsOverThePagerAndTheOwnersBannerThenStopsCleanly() {
        ActionBar bar = activity.getSupportActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
        assertEquals(2, bar.getTabCount());
        assertEquals("Translate", bar.getTabAt(Tradutor.TAB_DEFAULT).getText());
        assertEquals("History", bar.getTabAt(Tradutor.TAB_HISTORY).getText());
        // Both tabs carry an icon as well as a title.
        assertNotNull(bar.getTabAt(0).getIcon());
        assertNotNull(bar.getTabAt(1).getIcon());
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.viewPager)).getAdapter().getCount());
        assertNotNull(activity.getMainFragment());
        assertNotNull(activity.getHistoryFragment());

        // Exactly one of the two banners is visible, and Tradutor.getOwner picks which one.
        boolean garrido = Tradutor.getOwner() == Tradutor.OWNER_GARRIDO;
        assertEquals(garrido ? View.VISIBLE : View.GONE, activity.findViewById(R.id.adGarrido).getVisibility());
        assertEquals(garrido ? View.GONE : View.VISIBLE, activity.findViewById(R.id.adLeandro).getVisibility());

        // Analytics stop and the receiver's unregistering run without error.
        controller.pause().stop().destroy();
    }

    @Test
    public void tabsAndPagesMoveTogetherAndATabHidesTheKeyboard() {
        ActionBar bar = activity.getSupportActionBar();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        View input = activity.findViewById(R.id.inputText);
        // The shadow must report the input as focused and the keyboard as shown, so that hiding
        // the keyboard can be observed.
        shadowOf(activity).setCurrentFocus(input);
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(input, 0);

        // Selecting the History tab turns the pager and hides the keyboard.
        bar.selectTab(bar.getTabAt(Tradutor.TAB_HISTORY));
        assertEquals(Tradutor.TAB_HISTORY, pager.getCurrentItem());
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        // The link also works the other way: paging back selects the Translate tab.
        pager.setCurrentItem(Tradutor.TAB_DEFAULT);
        assertEquals(Tradutor.TAB_DEFAULT, bar.getSelectedNavigationIndex());
    }

    @Test
    public void autoDetectedLanguageSelectsTheInputLanguageAndNoLanguageChangesNothing() {
        Spinner input = activity.findViewById(R.id.spInputLanguage);

        // The broadcast is delivered only when the main looper idles; the language extra "pt"
        // selects Portuguese in the input spinner.
        activity.sendBroadcast(new Intent("translator.AUTO_DETECTION").putExtra("language", "pt"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Portuguese", input.getSelectedItem());

        // Without the extra, the selection stays as it was.
        activity.sendBroadcast(new Intent("translator.AUTO_DETECTION"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Portuguese", input.getSelectedItem());
    }

    @Test
    public void keyboardHidesTheActionBarAndTheOutputUntilItGoesAway() {
        ViewPager pager = activity.findViewById(R.id.viewPager);
        View output = activity.findViewById(R.id.outputPanel);
        int width = pager.getWidth();
        int full = pager.getHeight();
        // Taking half the root view's height off the pager imitates a keyboard covering that part
        // of the screen; the assertion checks that the pager is tall enough for that.
        int small = full - pager.getRootView().getHeight() / 2;
        assertTrue(small > 0);

        // Measuring the pager shorter than before hides the action bar and the output panel.
        pager.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(small, View.MeasureSpec.EXACTLY));
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(View.GONE, output.getVisibility());

        // Laying out at the small height makes that the pager's current size before it is measured
        // back to full height.
        pager.layout(0, 0, width, small);
        pager.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(full, View.MeasureSpec.EXACTLY));
        // One second of simulated time on the main looper lets delayed work run before the bar and
        // the output are expected back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, output.getVisibility());
    }
}
