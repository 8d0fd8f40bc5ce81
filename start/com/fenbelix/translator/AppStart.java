/*
 * Serves two uses: TranslateTest calls its static helpers, and run() is a scripted session
 * configured entirely by system properties. startHost replaces the AsyncTask executor with one
 * counted thread per task, and settle polls that count together with the main looper. Any action
 * that starts a network task must therefore be followed by settle before its result is read. run()
 * launches MainActivity one or more times against one server, in the same application, so
 * preferences written on one launch are seen by the next. On each launch it answers a showing
 * dialog, performs the requested actions only on the last launch, and prints the screen.
 */
package com.fenbelix.translator;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenbelix.translator.entity.Language;
import com.fenbelix.translator.entity.Translation;
import com.fenbelix.translator.network.TranslateBingAPI;
import com.fenbelix.translator.utils.ExternalAdJSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.LocalServer;

/**
 * The start: the host's part of running the app. Robolectric creates Tradutor and MainActivity
 * from the manifest, with the service addresses pointed at the stubs/ server, then this plays the
 * user (the options the README lists) and the phone's speech engine, and prints what the screen
 * shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Counts tasks handed to the executor and not yet finished. It is incremented before the
     * thread starts, so settle cannot see zero while a task is pending.
     */
    private static final AtomicInteger backgroundTasks = new AtomicInteger();

    /**
     * Starts the stubs/ server, points the app's service addresses at it, and runs the app's
     * background tasks (AsyncTask) on threads that settle() waits for.
     */
    public static LocalServer startHost() throws Exception {
        // Each task gets its own thread, so tasks run alongside the main looper; results they post
        // to the main looper only run when settle or a test idles it.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            backgroundTasks.incrementAndGet();
            new Thread(() -> {
                try {
                    task.run();
                } finally {
                    // Decrementing in finally keeps the count right when a task throws; otherwise
                    // settle would wait its full time on every later call.
                    backgroundTasks.decrementAndGet();
                }
            }).start();
        });
        LocalServer server = new LocalServer();
        TranslateBingAPI.TOKEN_URL = server.getUrl() + "/sts/v1.0/issueToken";
        TranslateBingAPI.TRANSLATE_URL = server.getUrl() + "/v2/Http.svc/Translate";
        // The cookie page listens on its own port, apart from the HttpServer behind getUrl.
        TranslateBingAPI.COOKIE_URL = server.getCookieUrl();
        ExternalAdJSON.URL = server.getUrl() + "/appad.php";
        return server;
    }

    /** Runs the main looper until the background tasks are done and their results delivered. */
    public static void settle() throws InterruptedException {
        // At most 400 rounds of 25 ms, about ten seconds. If tasks are still running then, it
        // returns anyway, and the caller reads whatever is on screen.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Both checks are needed: a task that finishes after idle() may just have posted its
            // result, so the looper must also be idle once the count is zero.
            if (backgroundTasks.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle())
                return;
            Thread.sleep(25);
        }
    }

    /** The speech engine's part: it speaks every language, starts, synthesizes the file, and the player plays it through. */
    public static void playSpeechEngine() {
        // Every locale is registered as available, so a language check the app makes during init
        // succeeds for any choice.
        for (Locale locale : Locale.getAvailableLocales())
            ShadowTextToSpeech.addLanguageAvailability(locale);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The synthesis result is set before onInit is fired, so a synthesis started from the init
        // callback already gets SUCCESS.
        shadowOf(tts).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Two seconds of looper time let the synthesis callbacks and the MediaPlayer's playback
        // run to the end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Properties read: ad, launches (default 1), from, to, days and answer here; tab, page,
     * detect, text, tap, delete and keyboard in use(). A property that is not set skips its step.
     */
    @Test
    public void run() throws Exception {
        LocalServer server = startHost();
        if (System.getProperty("ad") != null)
            server.adFile = new File(System.getProperty("ad"));
        int launches = Integer.parseInt(System.getProperty("launches", "1"));
        for (int launch = 1; launch <= launches; launch++) {
            System.out.println("== launch " + launch);
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            settle();
            // Languages and the rater date change only on the first launch, so later launches show
            // what the app restores from saved state.
            if (launch == 1) {
                selectLanguage(activity, R.id.spInputLanguage, System.getProperty("from"));
                selectLanguage(activity, R.id.spOutputLanguage, System.getProperty("to"));
                // Time passing: the first launch is put that many days back.
                SharedPreferences rater = activity.getSharedPreferences("apprater", 0);
                long days = Long.parseLong(System.getProperty("days", "0"));
                // days is a long, so the product stays in long arithmetic; days=3 moves
                // date_firstlaunch back 259200000 ms, and commit() writes it before the next step.
                rater.edit().putLong("date_firstlaunch", rater.getLong("date_firstlaunch", 0) - days * 24 * 60 * 60 * 1000).commit();
            }
            // Answering comes before use on every launch, so a prompt shown at start is dealt with
            // before any action.
            answer(activity);
            if (launch == launches)
                use(activity);
            show(activity);
            // Clears the latest dialog, so the next launch's answer and show do not act on this
            // launch's dialog.
            ShadowDialog.reset();
            // Running the lifecycle to destroy lets the activity save its state before the next
            // launch builds a new one.
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    private void use(MainActivity activity) throws Exception {
        if (System.getProperty("tab") != null)
            activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(Integer.parseInt(System.getProperty("tab"))));
        if (System.getProperty("page") != null)
            ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(Integer.parseInt(System.getProperty("page")));
        String detected = System.getProperty("detect");
        if (detected != null) {
            Intent detection = new Intent("translator.AUTO_DETECTION");
            // An empty detect value sends the broadcast with no language extra, to show how the
            // app handles a detection without a result.
            activity.sendBroadcast(detected.isEmpty() ? detection : detection.putExtra("language", detected));
            shadowOf(Looper.getMainLooper()).idle();
        }
        String text = System.getProperty("text", "");
        if (!text.isEmpty()) {
            ((EditText) activity.findViewById(R.id.inputText)).setText(text);
            // Toasts are cleared, so the message that show prints comes from this translation.
            ShadowToast.reset();
            activity.findViewById(R.id.btTranslate).performClick();
            settle();
        }
        for (String name : System.getProperty("tap", "").split(",")) {
            if (name.isEmpty())
                continue;
            // tap is a comma-separated list of view id names, resolved through resources, such as
            // tap=btInputListen,btShare.
            View button = activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
            System.out.println("tap " + name);
            TextToSpeech before = ShadowTextToSpeech.getLastTextToSpeechInstance();
            button.performClick();
            // A new TextToSpeech instance after the click means the button started speech; only
            // then is the engine played, with the button's visibility printed before and after.
            if (ShadowTextToSpeech.getLastTextToSpeechInstance() != before) {
                System.out.println("  speaking: button " + (button.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
                playSpeechEngine();
                System.out.println("  done: button " + (button.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
            }
            // Each tap also reports any activity it started, with the intent wrapped in
            // EXTRA_INTENT, as a share chooser has.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null)
                System.out.println("  started: " + started + " " + started.getParcelableExtra(Intent.EXTRA_INTENT));
        }
        useHistoryAndKeyboard(activity);
    }

    private void useHistoryAndKeyboard(MainActivity activity) {
        if (System.getProperty("delete") != null) {
            FragmentHistory history = activity.getHistoryFragment();
            int position = Integer.parseInt(System.getProperty("delete"));
            // A real row view is made through the adapter, so the menu info matches what a long
            // press would give; position also serves as the row id.
            View row = history.adapter.getView(position, null, history.historyList);
            System.out.println("long press row " + position + ", Delete");
            // The anonymous subclass supplies the row's menu info to the history's delete handler.
            history.onContextItemSelected(new RoboMenuItem(R.id.deleteTranslation) {
                @Override
                public ContextMenu.ContextMenuInfo getMenuInfo() {
                    return new AdapterView.AdapterContextMenuInfo(row, position, position);
                }
            });
        }
        if (System.getProperty("keyboard") != null) {
            ViewPager pager = activity.findViewById(R.id.viewPager);
            int width = pager.getWidth();
            int full = pager.getHeight();
            // Imitates a soft keyboard by remeasuring the pager to its height minus half the
            // window's; a full 1000 and a window of 1200 give 400.
            int small = full - pager.getRootView().getHeight() / 2;
            pager.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(small, View.MeasureSpec.EXACTLY));
            // The keyboard up state is printed right after the small measure; layout at that size,
            // a measure back at full height and a second of looper time come before keyboard down.
            showKeyboardState(activity, "keyboard up");
            pager.layout(0, 0, width, small);
            pager.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(full, View.MeasureSpec.EXACTLY));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            showKeyboardState(activity, "keyboard down");
        }
    }

    private void showKeyboardState(MainActivity activity, String state) {
        System.out.println(state + ": action bar " + (activity.getSupportActionBar().isShowing() ? "shown" : "hidden")
                + ", output " + (activity.findViewById(R.id.outputPanel).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
    }

    private void selectLanguage(MainActivity activity, int spinnerId, String code) {
        if (code == null)
            return;
        Spinner spinner = activity.findViewById(spinnerId);
        // The index in Language.getCollection is used as the spinner position, so the spinner must
        // list languages in that order; an unknown code leaves the selection as it is.
        java.util.ArrayList<Language> languages = Language.getCollection(activity);
        for (int i = 0; i < languages.size(); i++) {
            if (languages.get(i).getCode().equals(code))
                spinner.setSelection(i);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void answer(MainActivity activity) {
        String answer = System.getProperty("answer");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing AlertDialog is answered, and only when answer is set; any value other
        // than yes presses the negative button.
        if (answer == null || !(dialog instanceof AlertDialog) || !dialog.isShowing())
            return;
        // The dialog is printed before answering, so the output shows what was asked.
        show(activity);
        View button = ((AlertDialog) dialog).getButton(answer.equals("yes") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
        System.out.println("answer: " + answer);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // An activity started by the answer is printed.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null)
            System.out.println("  started: " + started);
    }

    private void show(MainActivity activity) {
        ActionBar bar = activity.getSupportActionBar();
        // The page is printed one-based next to the adapter's page count.
        System.out.println("pager: page " + (((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem() + 1) + " of "
                + ((ViewPager) activity.findViewById(R.id.viewPager)).getAdapter().getCount());
        for (int i = 0; i < bar.getTabCount(); i++)
            System.out.println("tab: " + bar.getTabAt(i).getText() + (bar.getSelectedNavigationIndex() == i ? " (selected)" : ""));
        System.out.println("languages: " + ((Spinner) activity.findViewById(R.id.spInputLanguage)).getSelectedItem()
                + " -> " + ((Spinner) activity.findViewById(R.id.spOutputLanguage)).getSelectedItem());
        System.out.println("input: " + ((TextView) activity.findViewById(R.id.inputText)).getText());
        System.out.println("output: " + ((TextView) activity.findViewById(R.id.outputText)).getText());
        ListView history = activity.findViewById(R.id.historyList);
        System.out.println("history: " + history.getCount() + " row(s)"
                + (activity.findViewById(R.id.txtEmpty).getVisibility() == View.VISIBLE ? ", " + ((TextView) activity.findViewById(R.id.txtEmpty)).getText() : ""));
        for (int i = 0; i < history.getCount(); i++) {
            // History rows are Translation objects; each line shows both language codes, both
            // texts and the relative date.
            Translation t = (Translation) history.getItemAtPosition(i);
            System.out.println("  [" + t.getLanguageInput() + "] " + t.getTextInput() + " -> [" + t.getLanguageOutput() + "] "
                    + t.getTextOutput() + " (" + t.getRelativeDateString() + ")");
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog still showing is printed: title, message, a visible icon, the three button
        // labels and whether it is cancelable.
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            AlertDialog alert = (AlertDialog) dialog;
            View icon = alert.findViewById(android.R.id.icon);
            System.out.println("dialog: " + shadowOf(alert).getTitle() + " / " + shadowOf(alert).getMessage()
                    + (icon != null && icon.getVisibility() == View.VISIBLE ? " (with icon)" : "")
                    + " [" + label(alert, AlertDialog.BUTTON_POSITIVE) + "] [" + label(alert, AlertDialog.BUTTON_NEUTRAL)
                    + "] [" + label(alert, AlertDialog.BUTTON_NEGATIVE) + "]" + (shadowOf(alert).isCancelable() ? "" : " not cancelable"));
        }
        // The latest toast stays until ShadowToast.reset, so the message printed may come from an
        // earlier action.
        if (ShadowToast.getLatestToast() != null)
            System.out.println("message: " + ShadowToast.getTextOfLatestToast());
    }

    private String label(AlertDialog dialog, int which) {
        TextView button = dialog.getButton(which);
        // A missing or hidden button prints as an empty label, so a dialog without a neutral
        // button shows [] in that slot.
        return button == null || button.getVisibility() != View.VISIBLE ? "" : button.getText().toString();
    }
}
