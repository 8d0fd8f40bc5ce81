/*
 * Checks the dialog shown at launch: either an ad served by LocalServer from stubs/ad.json with
 * one key changed per test, or the rating prompt from AppRater. Each launch builds a fresh
 * MainActivity while preferences persist for the whole test, so later launches reflect what
 * earlier button taps stored.
 */
package com.fenbelix.translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.fenbelix.translator.utils.AppRater;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class ExternalAdTest {

    LocalServer server;
    MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = AppStart.startHost();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /** The dialog the launch shows, or null. */
    private AlertDialog launch() throws Exception {
        // Clearing the shadow's dialog record keeps a dialog from an earlier launch from counting
        // as this launch's dialog.
        ShadowDialog.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppStart.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was shown and then dismissed counts as none.
        return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    private void serve(String name, Object value) throws Exception {
        // Reads stubs/ad.json relative to the working directory and changes only the named key, so
        // every other field keeps what the file holds.
        JSONObject ad = new JSONObject(new String(Files.readAllBytes(new File("stubs/ad.json").toPath()), StandardCharsets.UTF_8));
        serve(ad.put(name, value).toString());
    }

    private void serve(String json) throws Exception {
        File file = File.createTempFile("ad-", ".json");
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        // Each call writes a new temp file and points LocalServer at it for the launches that
        // follow.
        server.adFile = file;
    }

    @Test
    public void theServedAdShowsWithItsIconAndYesOpensItsUrlOnce() throws Exception {
        AlertDialog dialog = launch();
        assertEquals("Dictionary", shadowOf(dialog).getTitle());
        assertEquals("Look words up in 20 languages, even offline.", shadowOf(dialog).getMessage());
        assertNotNull(((ImageView) dialog.findViewById(android.R.id.icon)).getDrawable());
        assertEquals("Not now", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        assertTrue(shadowOf(dialog).isCancelable());

        // Idling the main looper lets the click's work run before the started activity is checked.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=com.fenbelix.dictionary", opened.getDataString());

        // After Yes, the same ad is not shown on the next launch.
        assertNull(launch());
    }

    @Test
    public void noRemembersTheAdButAForcedAdShowsAgain() throws Exception {
        // No also makes the ad stay away; serving it with force set then brings it back.
        launch().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(launch());

        serve("force", true);
        assertNotNull(launch());
    }

    @Test
    public void aBlockingAdHasNoNoButtonAndCannotBeCancelled() throws Exception {
        serve("block", true);
        AlertDialog dialog = launch();
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void aMalformedAdShowsNothingAndAMissingIconStillShowsTheAd() throws Exception {
        // A JSON object lacking a message shows nothing, and so does a body that is not JSON.
        serve("{\"id\": \"7\", \"title\": \"No message\"}");
        assertNull(launch());
        serve("not json");
        assertNull(launch());

        // The icon path points at nothing, yet the ad still shows, with its icon view hidden.
        serve("icon", "/missing.png");
        AlertDialog dialog = launch();
        assertEquals("Dictionary", shadowOf(dialog).getTitle());
        assertEquals(View.GONE, dialog.findViewById(android.R.id.icon).getVisibility());
    }

    @Test
    public void rateAppPromptsAfterEnoughLaunchesAndDaysInPlaceOfTheAdUntilNoThanks() throws Exception {
        // The first launch plus seven direct calls make eight counted launches, past the seven
        // needed, yet each call returns false because fewer than three days have passed.
        launch();
        for (int i = 2; i <= 8; i++)
            assertFalse(AppRater.app_launched(activity));

        SharedPreferences rater = activity.getSharedPreferences("apprater", 0);
        // Moving the first launch four days back meets the day threshold, so the ninth launch
        // prompts. 4 * 24 * 60 * 60 = 345,600 fits in an int before the 1000L multiply.
        rater.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 4 * 24 * 60 * 60 * 1000L).commit();
        AlertDialog prompt = launch();
        assertEquals("Rate Translator", shadowOf(prompt).getTitle());
        // Only one dialog was shown, so the prompt takes the ad's place on that launch.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No sets dontshowagain, so the next call returns false without counting a launch.
        assertFalse(AppRater.app_launched(activity));
    }
}
