/*
 * Exercises FragmentHistory and DataHelper against a freshly launched MainActivity. Most tests
 * write rows straight into the history table, refresh the activity and inspect the list's adapter
 * views. The tests cover the empty state, ordering, flags, listen buttons, deletion from the
 * context menu, speaking a row and the cap on rows.
 */
package com.fenbelix.translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbelix.translator.database.DataHelper;
import com.fenbelix.translator.entity.Language;
import com.fenbelix.translator.entity.Translation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;

import stubs.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    LocalServer server;
    MainActivity activity;
    FragmentHistory history;
    DataHelper database;

    @Before
    public void launch() throws Exception {
        server = AppStart.startHost();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppStart.settle();
        history = activity.getHistoryFragment();
        database = new DataHelper(activity);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    private void save(String date, String from, String to, String input, String output) {
        // Inserting with raw SQL lets the test choose the date, which addTranslation does not
        // take. The test closes its own handle before activity.refresh() runs.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(database.databasePath, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("INSERT INTO history (date, language_input, language_output, text_input, text_output) VALUES (?, ?, ?, ?, ?)",
                new Object[]{date, from, to, input, output});
        db.close();
        activity.refresh();
    }

    private View row(int position) {
        // Passes null as the view to reuse, so each call builds a new row view.
        return history.adapter.getView(position, null, history.historyList);
    }

    @Test
    public void historyListsTranslationsNewestFirstWithFlagsDatesAndListenButtonsForSpokenLanguages() {
        // With no rows, the list is hidden and the empty message shows in its place.
        assertEquals(View.GONE, history.historyList.getVisibility());
        assertEquals(View.VISIBLE, history.txtEmpty.getVisibility());

        save("2026-01-01 10:00:00", "en", "ca", "good morning", "bon dia");
        // Saved second and with the later date, so this row is expected at position 0.
        save("2026-06-01 10:00:00", "xx", "es", "hola", "hola");

        assertEquals(View.VISIBLE, history.historyList.getVisibility());
        assertEquals(View.GONE, history.txtEmpty.getVisibility());
        assertEquals(2, history.historyList.getAdapter().getCount());
        // ShadowCloseGuard records resources that were never closed; no entry may mention a
        // Cursor, which shows that loading the list closes its cursors.
        String unclosed = ShadowCloseGuard.getErrors().toString();
        assertFalse(unclosed, unclosed.contains("Cursor"));

        View newest = row(0);
        assertEquals("hola", ((TextView) newest.findViewById(R.id.hInputText)).getText().toString());
        assertFalse(((TextView) newest.findViewById(R.id.hDate)).getText().toString().isEmpty());
        // xx has no flag of its own, yet a drawable is still set.
        assertTrue(((ImageView) newest.findViewById(R.id.hInputFlag)).getDrawable() != null);
        // xx cannot be spoken while es can, so only the output listen button shows; the en to ca
        // row at position 1 is the reverse.
        assertEquals(View.GONE, newest.findViewById(R.id.hBtInputListen).getVisibility());
        assertEquals(View.VISIBLE, newest.findViewById(R.id.hBtOutputListen).getVisibility());

        View oldest = row(1);
        assertEquals("bon dia", ((TextView) oldest.findViewById(R.id.hOutputText)).getText().toString());
        assertEquals(View.VISIBLE, oldest.findViewById(R.id.hBtInputListen).getVisibility());
        assertEquals(View.GONE, oldest.findViewById(R.id.hBtOutputListen).getVisibility());
    }

    @Test
    public void aMissingFlagFallsBackToNone() throws Exception {
        Bitmap none = BitmapFactory.decodeStream(activity.getAssets().open("flag/none.png"));
        Bitmap english = BitmapFactory.decodeStream(activity.getAssets().open("flag/en.png"));
        Language unknown = new Language();
        unknown.setCode("xx-YY");
        Language british = new Language();
        british.setCode("en-GB");

        // An unknown code gets none.png, and the regional en-GB gets en.png. The last assertion
        // makes sure the two images differ, so the first two prove something.
        assertTrue(none.sameAs(unknown.getIcon(activity)));
        assertTrue(english.sameAs(british.getIcon(activity)));
        assertFalse(none.sameAs(english));
    }

    @Test
    public void deleteFromTheContextMenuRemovesTheRowAndItsRecord() {
        save("2026-01-01 10:00:00", "en", "es", "one", "uno");
        save("2026-01-02 10:00:00", "en", "es", "two", "dos");
        // The newest row, "two", is at position 0, which the menu info names as the target;
        // afterwards "one" must remain in both the list and the table.
        final View newest = row(0);

        history.onContextItemSelected(new RoboMenuItem(R.id.deleteTranslation) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(newest, 0, 0);
            }
        });

        assertEquals(1, history.historyList.getAdapter().getCount());
        assertEquals(1, database.getHistory().size());
        assertEquals("one", database.getHistory().get(0).getTextInput());
    }

    @Test
    public void aRowIsHeardInItsLanguagesLocale() {
        save("2026-01-01 10:00:00", "en", "es", "good morning", "buenos dias");
        View row = row(0);
        View listen = row.findViewById(R.id.hBtOutputListen);

        listen.performClick();
        // The click swaps the button for the progress spinner until speech ends.
        assertEquals(View.GONE, listen.getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.hOutputSpeaking).getVisibility());

        AppStart.playSpeechEngine();
        File sound = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSynthesizeToFile();
        // The es code is spoken in the es-ES locale, as the file name from Tradutor.getFilename
        // shows. No file may be left at that path, and the button must return.
        assertEquals(Tradutor.getFilename("buenos dias", "es-ES"), sound.getName());
        assertFalse(sound.exists());
        assertEquals(View.VISIBLE, listen.getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.hOutputSpeaking).getVisibility());
    }

    @Test
    public void theTableKeepsTheHundredNewestRows() {
        // 105 inserts through addTranslation must leave exactly 100 rows.
        for (int i = 0; i < 105; i++) {
            Translation t = new Translation();
            t.setLanguageInput("en");
            t.setLanguageOutput("es");
            t.setTextInput("text " + i);
            t.setTextOutput("texto " + i);
            database.addTranslation(t);
        }
        assertEquals(100, database.getHistory().size());
    }
}
