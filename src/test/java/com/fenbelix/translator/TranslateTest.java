/*
 * Drives MainActivity end to end under Robolectric against the local server from
 * AppStart.startHost, which each test starts before it runs and stops after. Tests launch the
 * activity, set spinners and text through the views, click buttons, and wait with AppStart.settle
 * for background tasks, so that results reach the screen before they are read. The speech tests
 * feed the shadow text-to-speech engine, either through AppStart.playSpeechEngine or by hand. The
 * last checks call TranslateBingAPI and Tradutor static helpers directly. Some tests repoint the
 * static service address fields, which startHost sets again before the next test.
 */
package com.fenbelix.translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenbelix.translator.network.TranslateBingAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import stubs.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class TranslateTest {

    /**
     * Made afresh by startServer for each test.
     */
    LocalServer server;
    /**
     * Set by launch(); a test may launch more than once, and the field then holds the newest
     * activity.
     */
    MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = AppStart.startHost();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    private void launch() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppStart.settle();
    }

    private Spinner spinner(int id) {
        return activity.findViewById(id);
    }

    /**
     * Selects by displayed name; the loop does not stop at a match, and an unknown name leaves the
     * selection unchanged. Idling the main looper lets the spinner's selection listener run before
     * the caller goes on.
     */
    private void choose(int spinnerId, String name) {
        Spinner spinner = spinner(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(name))
                spinner.setSelection(i);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A refused or failed translation shows up here as an empty string, because the output view is
     * read as it stands after settle.
     */
    private String translate(String text) throws Exception {
        ((EditText) activity.findViewById(R.id.inputText)).setText(text);
        activity.findViewById(R.id.btTranslate).performClick();
        AppStart.settle();
        return ((TextView) activity.findViewById(R.id.outputText)).getText().toString();
    }

    @Test
    public void translationShowsIsSavedAndListedInHistory() throws Exception {
        launch();
        choose(R.id.spInputLanguage, "English");
        choose(R.id.spOutputLanguage, "Spanish");

        String output = translate("I am going home");

        // The output itself is the failure message, so a broken run shows what came back; the
        // missing '<' shows the XML wrapper sent by the server is not displayed.
        assertTrue(output, output.contains("casa"));
        assertFalse(output.contains("<"));
        FragmentHistory history = activity.getHistoryFragment();
        assertEquals(1, history.historyList.getAdapter().getCount());
        // The history row keeps the same output text, and stores the output language as its code,
        // es, not as the spinner's name.
        assertEquals(output, history.history.get(0).getTextOutput());
        assertEquals("es", history.history.get(0).getLanguageOutput());
    }

    @Test
    public void emptyTextOrARefusedPairOrTokenGivesAMessageAndSavesNothing() throws Exception {
        launch();
        // Text of spaces only counts as empty: the output stays empty and the empty_text toast
        // appears.
        assertEquals("", translate("   "));
        assertEquals(activity.getString(R.string.empty_text), ShadowToast.getTextOfLatestToast());

        // A pair with Japanese is expected to have no apertium mode on the server, which then
        // answers 400; the app must report translation_failed.
        choose(R.id.spOutputLanguage, "Japanese");
        assertEquals("", translate("hello"));
        assertEquals(activity.getString(R.string.translation_failed), ShadowToast.getTextOfLatestToast());

        // Clearing the toasts makes the next assertion see a toast from this attempt, not the
        // earlier one with the same text.
        ShadowToast.reset();
        choose(R.id.spOutputLanguage, "Spanish");
        // The server has no context for /no-token, so the token request gets 404 and the
        // translation cannot proceed.
        TranslateBingAPI.TOKEN_URL = server.getUrl() + "/no-token";
        assertEquals("", translate("hello"));
        assertEquals(activity.getString(R.string.translation_failed), ShadowToast.getTextOfLatestToast());
        // None of the three failures may reach the history.
        assertEquals(0, activity.getHistoryFragment().historyList.getAdapter().getCount());
    }

    @Test
    public void languagesFollowTheDeviceFirstThenTheLastChoice() throws Exception {
        // The default locale is JVM-wide state; the finally block restores it even when an
        // assertion fails, so later tests are unaffected.
        Locale device = Locale.getDefault();
        try {
            Locale.setDefault(Locale.FRANCE);
            launch();
            assertEquals("French", spinner(R.id.spInputLanguage).getSelectedItem());
            assertEquals("English", spinner(R.id.spOutputLanguage).getSelectedItem());
        } finally {
            Locale.setDefault(device);
        }
        // These choices are made on the first activity. The second launch must restore them even
        // though the locale is back to the device's, so the last choice beats the device language.
        choose(R.id.spInputLanguage, "Portuguese");
        choose(R.id.spOutputLanguage, "Spanish");

        launch();
        assertEquals("Portuguese", spinner(R.id.spInputLanguage).getSelectedItem());
        assertEquals("Spanish", spinner(R.id.spOutputLanguage).getSelectedItem());
    }

    @Test
    public void listenPlaysTheInputInItsLocaleWithASpinnerMeanwhile() throws Exception {
        launch();
        ((EditText) activity.findViewById(R.id.inputText)).setText("good morning");
        View listen = activity.findViewById(R.id.btInputListen);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of each MediaPlayer created, so the test can check that playback
        // reached END.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        // While synthesis runs, the listen button is hidden and the speaking indicator is shown in
        // its place.
        listen.performClick();
        assertEquals(View.GONE, listen.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.inputSpeaking).getVisibility());

        // Makes every locale available, reports successful synthesis and init, then runs the
        // looper two seconds so playback finishes.
        AppStart.playSpeechEngine();
        File sound = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSynthesizeToFile();
        // The file name is built from the text and en-US, the locale used for English input; the
        // file no longer exists once playback is done.
        assertEquals(Tradutor.getFilename("good morning", "en-US"), sound.getName());
        assertFalse(sound.exists());
        assertEquals(View.VISIBLE, listen.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.inputSpeaking).getVisibility());
        // After playback the engine is shut down and the player has been released (END).
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        // Choosing Catalan as the input language hides the listen button.
        choose(R.id.spInputLanguage, "Catalan");
        assertEquals(View.GONE, listen.getVisibility());
    }

    @Test
    public void aSynthesisErrorGivesTheListenButtonBack() throws Exception {
        launch();
        activity.findViewById(R.id.btOutputListen).performClick();
        // The click only creates the engine; the test then drives it by hand, with an ERROR
        // synthesis result and a successful init.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).simulateSynthesizeToFileResult(TextToSpeech.ERROR);
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();

        // After the error the button is back, the indicator is gone and the engine is shut down,
        // just as after a success.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btOutputListen).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.outputSpeaking).getVisibility());
        assertTrue(shadowOf(tts).isShutdown());
    }

    @Test
    public void withoutStorageListeningAsksForItAndPlaysOnceGranted() throws Exception {
        launch();
        // External storage is pointed at a directory that does not exist, so storage is
        // unavailable to the app.
        File storage = Environment.getExternalStorageDirectory();
        ShadowEnvironment.setExternalStorageDirectory(new File(storage, "missing").toPath());
        TextToSpeech before = ShadowTextToSpeech.getLastTextToSpeechInstance();

        activity.findViewById(R.id.btOutputListen).performClick();
        // The click asks for a permission with request code 3 and creates no engine: the last
        // TextToSpeech instance is still the one from before.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(before, ShadowTextToSpeech.getLastTextToSpeechInstance());

        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        // With the real directory restored, a granted result (0 is PERMISSION_GRANTED) for code 3
        // must start speaking: a new engine exists and the indicator shows.
        activity.onRequestPermissionsResult(3, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[]{0});
        assertNotSame(before, ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.outputSpeaking).getVisibility());
    }

    @Test
    public void shareOffersTheOutputsSoundInAChooser() throws Exception {
        launch();
        ((TextView) activity.findViewById(R.id.outputText)).setText("buenos dias");

        // The chooser is read only after playSpeechEngine has run the synthesis of the output
        // text.
        activity.findViewById(R.id.btShare).performClick();
        AppStart.playSpeechEngine();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND whose stream extra points at the file named from the
        // output text and es-ES. Unlike listening, the file must still exist here for the
        // receiving app.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        File sound = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(Tradutor.getFilename("buenos dias", "es-ES"), sound.getName());
        assertTrue(sound.exists());
    }

    @Test
    public void cookiesAreFetchedOnceAndNullWhenOneIsMissing() throws Exception {
        // With the cookie address set by startHost, the three cookies come back as name=value
        // pairs in a fixed order; the server's dashless UUIDs match \w+.
        String cookies = TranslateBingAPI.getCookies();
        assertTrue(cookies, cookies.matches("mtstkn=\\w+; MUID=\\w+; MUIDB=\\w+;"));
        // Tradutor's instance hands back the same string.
        assertEquals(cookies, Tradutor.getInstance().getCookies());
        // Nothing is expected to listen on port 1, yet the same string comes back, so getCookies
        // reuses the cookies it already has instead of fetching again.
        TranslateBingAPI.COOKIE_URL = "http://127.0.0.1:1/";
        assertEquals(cookies, TranslateBingAPI.getCookies());

        TranslateBingAPI.COOKIE_URL = server.getCookieUrl();
        // With MUID left out of the server's answer, getNativeCookies must give null rather than a
        // partial string.
        server.cookieNames = new String[]{"mtstkn", "MUIDB"};
        assertNull(TranslateBingAPI.getNativeCookies());
    }

    @Test
    public void linesAreEncodedAsAJsonArrayAndFilenamesAreShortAscii() {
        // The newline splits the text into two JSON strings; in the expected result only the comma
        // and the space are escaped, as %2C and +.
        assertEquals("[\"a\"%2C\"b+c\"]", TranslateBingAPI.parseTextJSON("a\nb c"));
        // The name is the code upper-cased, then here only the first two words, lower case with
        // the accent dropped and joined by _, then .wav; empty text leaves PT_.wav.
        assertEquals("PT_ola_mundo.wav", Tradutor.getFilename("Olá mundo bonito", "pt"));
        assertEquals("PT_.wav", Tradutor.getFilename("", "pt"));
    }
}
