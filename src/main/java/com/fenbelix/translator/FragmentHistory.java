/*
 * Shows the stored translation history as a list whose rows can be deleted or read aloud.
 * onCreateView loads the translations from DataHelper and hands that same ArrayList to the inner
 * HistoryListAdapter. Because the fragment's history field and the adapter's list are one object,
 * showListView can check history.size() to switch between the list and the empty-state text. A
 * long press opens a context menu whose delete item removes the row from the list and the
 * database. A row's listen buttons speak its text through SpeakBing, with a progress bar shown
 * until the speech listener reports completion or failure.
 */
package com.fenbelix.translator;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenbelix.translator.database.DataHelper;
import com.fenbelix.translator.entity.Language;
import com.fenbelix.translator.entity.Translation;
import com.fenbelix.translator.network.OnSpeakListener;
import com.fenbelix.translator.network.SpeakBing;

import java.util.ArrayList;

public class FragmentHistory extends Fragment implements View.OnClickListener {
    /**
     * Filled in onCreateView, so every method that touches the views must run after it.
     */
    public ListView historyList;
    public TextView txtEmpty;
    /**
     * Same instance as the adapter's list after construction or refresh, so removals through the
     * adapter show up here too.
     */
    public ArrayList<Translation> history;
    public HistoryListAdapter adapter;
    /**
     * Created in onCreateView and reused by refresh and by the adapter's remove for deletions.
     */
    DataHelper database;
    /**
     * Loaded once in onCreateView and searched by isLanguagePronounceable for every row rendered.
     */
    ArrayList<Language> languageList;

    public FragmentHistory() {
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_history, container, false);

        database = new DataHelper(getActivity());
        // The adapter wraps this list directly rather than a copy.
        history = database.getHistory();

        // Writes each loaded translation's two languages and two texts to the debug log, followed
        // by a separator line.
        for (Translation t : history) {
            Log.d("FROM", t.getLanguageInput());
            Log.d("TO", t.getLanguageOutput());
            Log.d("INPUT", t.getTextInput());
            Log.d("OUTPUT", t.getTextOutput());
            Log.d("-----", "-----");
        }

        languageList = Language.getCollection(getActivity());

        historyList = (ListView) rootView.findViewById(R.id.historyList);

        // Long presses on list rows now call onCreateContextMenu with the ListView as the view.
        registerForContextMenu(historyList);
        // A null divider removes the separator line between rows.
        historyList.setDivider(null);

        adapter = new HistoryListAdapter(history);
        historyList.setAdapter(adapter);

        txtEmpty = (TextView) rootView.findViewById(R.id.txtEmpty);

        // Has to run after txtEmpty and historyList are both assigned, because it changes the
        // visibility of each.
        showListView();

        return rootView;
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The menu is only inflated for the history list, so other views registered for context
        // menus get none of these items.
        if (v.getId() == R.id.historyList) {
            this.getActivity().getMenuInflater().inflate(R.menu.history_menu, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean retValue;
        // For a ListView context menu this info carries the adapter position of the pressed row.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();

        switch (item.getItemId()) {

            case R.id.deleteTranslation:
                int pos = info.position;
                // The position goes to the adapter, which deletes by the translation's database id
                // and not by the position.
                removeItem(pos);
                retValue = true;
                break;


            default:
                // Items this fragment does not handle are passed to the default handler, which
                // returns its own result.
                retValue = super.onContextItemSelected(item);
                break;
        }
        return retValue;
    }


    public boolean hasWriteExternalStoragePermission() {

        // Returns true only when the external storage root is both readable and writable. No
        // runtime permission is queried.
        if (Environment.getExternalStorageDirectory().canRead() && Environment.getExternalStorageDirectory().canWrite())
            return true;

        return false;
    }

    /**
     * Deletes the row at adapter position i, then re-checks whether the list is now empty.
     */
    public void removeItem(int i) {
        adapter.remove(i);
        showListView();
    }

    public void showListView() {

        // An empty history hides the ListView and shows txtEmpty instead. A history with one or
        // more entries does the reverse.
        if (history.size() > 0) {
            historyList.setVisibility(View.VISIBLE);
            txtEmpty.setVisibility(View.GONE);
        } else {
            historyList.setVisibility(View.GONE);
            txtEmpty.setVisibility(View.VISIBLE);
        }

    }

    public boolean isLanguagePronounceable(String languageCode) {
        // Returns the flag of the first language whose code equals languageCode. If no code
        // matches, the result is false and the row hides its listen button.
        for (Language l : languageList) {
            if (l.getCode().equals(languageCode))
                return l.isPronounceable();
        }

        return false;
    }

    public void refresh() {

        // getHistory returns a new list. setList clears the old one and adopts this one, so the
        // fragment and the adapter keep sharing a single list.
        history = database.getHistory();
        adapter.setList(history);
        adapter.notifyDataSetChanged();

        showListView();

    }

    /**
     * Builds one row per Translation and handles clicks on the rows' two listen buttons.
     */
    public class HistoryListAdapter extends BaseAdapter implements View.OnClickListener {

        private ArrayList<Translation> list;

        public HistoryListAdapter(ArrayList<Translation> l) {
            // list is still null here, so setList skips the clear step.
            setList(l);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        public void remove(int i) {
            // The database id is read before removal, because list.remove(i) shifts later items
            // down one place.
            int id = list.get(i).getId();
            list.remove(i);
            this.notifyDataSetChanged();
            // The database row is deleted after the in-memory list and the view are updated.
            FragmentHistory.this.database.removeTranslation(id);
        }

        @Override
        public Translation getItem(int pos) {
            return list.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            // The row position is used as the id, so ids do not stay with a translation after rows
            // are removed above it.
            return pos;
        }

        public void setList(ArrayList<Translation> l) {
            // Empties the previous list before replacing it. If l is that same object, it is
            // emptied too.
            if (this.list != null)
                this.list.clear();

            this.list = l;

            Log.d("REFRESH", "" + list.size());
        }

        /**
         * Groups one row's views so a click handler can reach the row's texts, flags, buttons and
         * spinners from the button's tag.
         */
        class ViewHolder {
            TextView hInputText;
            TextView hOutputText;
            TextView hDate;
            ImageView hInputFlag;
            ImageView hOutputFlag;
            Button hBtInputListen;
            Button hBtOutputListen;

            ProgressBar hInputSpeaking;
            ProgressBar hOutputSpeaking;
        }

        @Override
        public View getView(int pos, View item, ViewGroup parent) {

            Translation tr = getItem(pos);

            // Every call inflates a fresh row; the recycled view passed in as item is not used.
            View newView = getActivity().getLayoutInflater().inflate(R.layout.row_translation, parent, false);

            final ViewHolder holder = new ViewHolder();
            holder.hInputText = (TextView) newView.findViewById(R.id.hInputText);
            holder.hOutputText = (TextView) newView.findViewById(R.id.hOutputText);
            holder.hDate = (TextView) newView.findViewById(R.id.hDate);

            holder.hInputFlag = (ImageView) newView.findViewById(R.id.hInputFlag);
            holder.hOutputFlag = (ImageView) newView.findViewById(R.id.hOutputFlag);

            holder.hBtInputListen = (Button) newView.findViewById(R.id.hBtInputListen);
            holder.hBtOutputListen = (Button) newView.findViewById(R.id.hBtOutputListen);

            holder.hInputSpeaking = (ProgressBar) newView.findViewById(R.id.hInputSpeaking);
            holder.hOutputSpeaking = (ProgressBar) newView.findViewById(R.id.hOutputSpeaking);

            // Each listen button is hidden when its language is not marked pronounceable or its
            // code is not in languageList.
            if (!isLanguagePronounceable(tr.getLanguageOutput()))
                holder.hBtOutputListen.setVisibility(View.GONE);

            if (!isLanguagePronounceable(tr.getLanguageInput()))
                holder.hBtInputListen.setVisibility(View.GONE);

            newView.setTag(pos);

            holder.hInputText.setText(tr.getTextInput());
            holder.hOutputText.setText(tr.getTextOutput());

            holder.hDate.setText(tr.getRelativeDateString());

            // Flag bitmaps come from the Translation for the current activity.
            holder.hInputFlag.setImageBitmap(tr.getInputFlag(getActivity()));
            holder.hOutputFlag.setImageBitmap(tr.getOutputFlag(getActivity()));

            // Each flag ImageView's tag holds the language code, which onClick reads back to pick
            // the speech locale.
            holder.hOutputFlag.setTag(tr.getLanguageOutput());
            // The whole holder is stored as the button's tag so onClick can reach the row's other
            // views from the clicked button.
            holder.hBtOutputListen.setTag(holder);
            holder.hBtOutputListen.setOnClickListener(this);

            holder.hInputFlag.setTag(tr.getLanguageInput());
            holder.hBtInputListen.setTag(holder);
            holder.hBtInputListen.setOnClickListener(this);

            return newView;
        }

        @Override
        public void onClick(final View view) {
            switch (view.getId()) {

                case R.id.hBtInputListen:

                    // If storage is not readable and writable, permission is requested with
                    // request code 3 and nothing is spoken. MainActivity handles the result under
                    // that code.
                    if (!hasWriteExternalStoragePermission()) {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 3);
                    } else {

                        // The tag set in getView gives this row's views.
                        final ViewHolder inHolder = (ViewHolder) view.getTag();

                        String inText = inHolder.hInputText.getText().toString();
                        String inLang = (String) inHolder.hInputFlag.getTag();

                        // The progress bar replaces the button until the listener reports
                        // completion or failure, so the same row cannot start a second playback
                        // meanwhile.
                        inHolder.hInputSpeaking.setVisibility(View.VISIBLE);
                        inHolder.hBtInputListen.setVisibility(View.GONE);

                        SpeakBing inSpeak = new SpeakBing(FragmentHistory.this);
                        // Converts the stored language code to a locale through Language before
                        // passing it to SpeakBing.
                        inSpeak.setLanguage(Language.getDefaultLocale(inLang, getActivity()));
                        inSpeak.setListener(new OnSpeakListener() {
                            @Override
                            public void onFail() {
                                // Both callbacks restore the button, so the row is usable again
                                // whether playback succeeds or fails.
                                inHolder.hInputSpeaking.setVisibility(View.GONE);
                                inHolder.hBtInputListen.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onComplete() {
                                inHolder.hInputSpeaking.setVisibility(View.GONE);
                                inHolder.hBtInputListen.setVisibility(View.VISIBLE);
                            }
                        });

                        // Text and listener are set before play().
                        inSpeak.setText(inText);
                        inSpeak.play();
                    }
                    break;

                case R.id.hBtOutputListen:
                    // Same flow as the input button, but it reads the output text, the output
                    // flag's language and the output spinner.
                    if (!hasWriteExternalStoragePermission()) {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 3);
                    } else {

                        final ViewHolder holder = (ViewHolder) view.getTag();

                        String text = holder.hOutputText.getText().toString();
                        String language = (String) holder.hOutputFlag.getTag();

                        holder.hOutputSpeaking.setVisibility(View.VISIBLE);
                        holder.hBtOutputListen.setVisibility(View.GONE);

                        SpeakBing s = new SpeakBing(FragmentHistory.this);
                        s.setLanguage(Language.getDefaultLocale(language, getActivity()));
                        s.setListener(new OnSpeakListener() {
                            @Override
                            public void onFail() {
                                holder.hOutputSpeaking.setVisibility(View.GONE);
                                holder.hBtOutputListen.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onComplete() {
                                holder.hOutputSpeaking.setVisibility(View.GONE);
                                holder.hBtOutputListen.setVisibility(View.VISIBLE);
                            }
                        });


                        s.setText(text);
                        s.play();
                    }

                    break;

                default:
                    break;
            }
        }
    }
}
