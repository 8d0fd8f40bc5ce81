/*
 * Runs the Translate tab. It fills two language spinners from Language.getCollection, restores the
 * last chosen pair from Tradutor, and stores each new choice back there. Spinner positions index
 * straight into languageList, so getInputLanguage, getOutputLanguage, the listen buttons and every
 * request read their language from the current selection. Translate sends the text to
 * TranslateBingAPI and, on a result, shows it, saves a Translation through DataHelper and asks
 * MainActivity to refresh. Listening and sharing go through SpeakBing, but only after the storage
 * check.
 */
package com.fenbelix.translator;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbelix.translator.database.DataHelper;
import com.fenbelix.translator.entity.Language;
import com.fenbelix.translator.entity.Translation;
import com.fenbelix.translator.network.OnSoundDownloadListener;
import com.fenbelix.translator.network.OnSpeakListener;
import com.fenbelix.translator.network.OnTranslationListener;
import com.fenbelix.translator.network.SpeakBing;
import com.fenbelix.translator.network.TranslateBingAPI;

import java.io.File;
import java.util.ArrayList;

/**
 * Translate tab: input and output languages, the text to translate and its translation, each
 * side with a listen button, and the output's sound shared. Request codes of the storage
 * permission: 1 shares, 2 plays the input, 3 plays the output (MainActivity answers them).
 */
public class FragmentDefault extends Fragment implements View.OnClickListener {
    Spinner spInputLanguage;
    Spinner spOutputLanguage;
    EditText inputText;
    TextView outputText;
    View outputPanel;
    Button btInputListen;
    Button btOutputListen;
    ProgressBar inputSpeaking;
    ProgressBar outputSpeaking;
    /**
     * Kept in the same order as the spinner entries, so a spinner position is an index into this
     * list; the list and the spinners must be rebuilt together.
     */
    ArrayList<Language> languageList;

    public FragmentDefault() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_default, container, false);

        // Publishes this instance in a static field of MainActivity; each new view of the fragment
        // overwrites it with the newest instance.
        MainActivity.translationFragment = this;

        languageList = Language.getCollection(getActivity());
        // Names are added in languageList order, which keeps position i of both adapters equal to
        // languageList index i.
        ArrayList<String> names = new ArrayList<String>();
        for (Language l : languageList) {
            names.add(l.getName());
        }

        spInputLanguage = (Spinner) rootView.findViewById(R.id.spInputLanguage);
        spOutputLanguage = (Spinner) rootView.findViewById(R.id.spOutputLanguage);
        inputText = (EditText) rootView.findViewById(R.id.inputText);
        outputText = (TextView) rootView.findViewById(R.id.outputText);
        outputPanel = rootView.findViewById(R.id.outputPanel);
        btInputListen = (Button) rootView.findViewById(R.id.btInputListen);
        btOutputListen = (Button) rootView.findViewById(R.id.btOutputListen);
        inputSpeaking = (ProgressBar) rootView.findViewById(R.id.inputSpeaking);
        outputSpeaking = (ProgressBar) rootView.findViewById(R.id.outputSpeaking);

        Tradutor app = Tradutor.getInstance();
        // Adapters and saved selections go in before showListenButtons, which reads the selected
        // positions of both spinners.
        setUpSpinner(spInputLanguage, names, app.getLastInputLanguage());
        setUpSpinner(spOutputLanguage, names, app.getLastOutputLanguage());
        showListenButtons();

        rootView.findViewById(R.id.btTranslate).setOnClickListener(this);
        rootView.findViewById(R.id.btShare).setOnClickListener(this);
        btInputListen.setOnClickListener(this);
        btOutputListen.setOnClickListener(this);

        return rootView;
    }

    /**
     * Fills one spinner from names and selects the saved code when the list holds it. It then
     * attaches a listener that saves each later choice for that side.
     */
    private void setUpSpinner(final Spinner spinner, ArrayList<String> names, String code) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        int index = indexOf(code);
        // An unknown saved code leaves the spinner on its default position instead of failing.
        if (index >= 0)
            spinner.setSelection(index);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selected = languageList.get(position).getCode();
                // Both spinners share this listener code; comparing the captured spinner with
                // spInputLanguage tells which preference to store.
                if (spinner == spInputLanguage)
                    Tradutor.getInstance().setLastInputLanguage(selected);
                else
                    Tradutor.getInstance().setLastOutputLanguage(selected);
                // A new language can change whether a side can be spoken, so the listen buttons
                // are recomputed on every selection.
                showListenButtons();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Linear search by code that returns the first match, or -1 when none matches; for example
     * "pt" returns the index of the Portuguese entry.
     */
    private int indexOf(String code) {
        for (int i = 0; i < languageList.size(); i++) {
            if (languageList.get(i).getCode().equals(code))
                return i;
        }
        return -1;
    }

    private void showListenButtons() {
        // GONE rather than INVISIBLE, so a side that cannot be spoken also gives up the button's
        // space.
        btInputListen.setVisibility(getInputLanguage().isPronounceable() ? View.VISIBLE : View.GONE);
        btOutputListen.setVisibility(getOutputLanguage().isPronounceable() ? View.VISIBLE : View.GONE);
    }

    public Language getInputLanguage() {
        return languageList.get(spInputLanguage.getSelectedItemPosition());
    }

    public Language getOutputLanguage() {
        return languageList.get(spOutputLanguage.getSelectedItemPosition());
    }

    /**
     * Selects the input language of that code; an unknown or null code changes nothing.
     */
    public void setInputLanguage(String code) {
        int index = indexOf(code);
        if (index >= 0)
            spInputLanguage.setSelection(index);
    }

    @Override
    public void onClick(View view) {
        // Translate runs at once. The three sound actions first need storage, and without it this
        // click only raises the permission request.
        switch (view.getId()) {
            case R.id.btTranslate:
                translate();
                break;

            case R.id.btShare:
                if (hasStorage(1))
                    shareSound();
                break;

            case R.id.btInputListen:
                if (hasStorage(2))
                    playInputSound();
                break;

            case R.id.btOutputListen:
                if (hasStorage(3))
                    playOutputSound();
                break;
        }
    }

    /**
     * True when storage is accessible; else asks for it with that request code, which
     * MainActivity.onRequestPermissionsResult answers.
     */
    private boolean hasStorage(int requestCode) {
        // The cast requires the host activity to be MainActivity.
        MainActivity activity = (MainActivity) getActivity();
        if (activity.hasWriteExternalStoragePermission())
            return true;

        ActivityCompat.requestPermissions(activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
        return false;
    }

    public void translate() {
        final MainActivity activity = (MainActivity) getActivity();
        // The keyboard is hidden even when the text then turns out to be empty.
        activity.hideKeyboard();

        final String text = inputText.getText().toString();
        // Whitespace-only input counts as empty and sends no request. Non-empty text is sent
        // untrimmed, so "  hola " goes out with its spaces.
        if (text.trim().equals("")) {
            Toast.makeText(activity, R.string.empty_text, Toast.LENGTH_SHORT).show();
            return;
        }

        // Codes are read once, at tap time, so changing a spinner while the request runs does not
        // change what is saved with the result.
        final String from = getInputLanguage().getCode();
        final String to = getOutputLanguage().getCode();

        TranslateBingAPI api = new TranslateBingAPI(activity);
        api.setText(text);
        api.setLanguageInput(from);
        api.setLanguageOutput(to);
        // On success the translation is shown and saved with both codes and both texts, and the
        // activity refreshes and shows its banner. On failure only a toast appears, and the
        // previous output stays.
        api.setCallback(new OnTranslationListener() {
            @Override
            public void onResult(String translation) {
                outputText.setText(translation);

                Translation t = new Translation();
                t.setLanguageInput(from);
                t.setLanguageOutput(to);
                t.setTextInput(text);
                t.setTextOutput(translation);
                new DataHelper(activity).addTranslation(t);

                activity.refresh();
                activity.showBanner();
            }

            @Override
            public void onFail() {
                Toast.makeText(activity, R.string.translation_failed, Toast.LENGTH_SHORT).show();
            }
        });
        api.execute();
    }

    public void playInputSound() {
        // Reads the text box as it is now, which may differ from the text that produced the
        // current translation.
        speak(inputText.getText().toString(), getInputLanguage(), btInputListen, inputSpeaking);
    }

    public void playOutputSound() {
        speak(outputText.getText().toString(), getOutputLanguage(), btOutputListen, outputSpeaking);
    }

    /**
     * The spinner stands in for the listen button until the sound ends or fails.
     */
    private void speak(String text, Language language, final Button button, final ProgressBar speaking) {
        // The swap happens before play, so the button is gone and cannot be tapped again while
        // this sound is pending.
        speaking.setVisibility(View.VISIBLE);
        button.setVisibility(View.GONE);

        SpeakBing s = new SpeakBing(this);
        // SpeakBing gets the locale string that Language.getDefaultLocale derives from the
        // language code.
        s.setLanguage(Language.getDefaultLocale(language.getCode(), getActivity()));
        s.setListener(new OnSpeakListener() {
            @Override
            public void onFail() {
                speaking.setVisibility(View.GONE);
                button.setVisibility(View.VISIBLE);
            }

            @Override
            public void onComplete() {
                speaking.setVisibility(View.GONE);
                button.setVisibility(View.VISIBLE);
            }
        });
        s.setText(text);
        s.play();
    }

    /**
     * Shares the output side only, with no progress indicator. SpeakBing produces the sound file
     * and hands it to the download listener, and a chooser then offers it to apps that accept an
     * ACTION_SEND stream.
     */
    public void shareSound() {
        SpeakBing s = new SpeakBing(this);
        s.setLanguage(Language.getDefaultLocale(getOutputLanguage().getCode(), getActivity()));
        s.setText(outputText.getText().toString());
        s.setDownloadListener(new OnSoundDownloadListener() {
            @Override
            public void onComplete(File mp3) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("audio/wav");
                // Uri.fromFile gives a file: URI pointing at the local path of the sound.
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mp3));
                startActivity(Intent.createChooser(share, getString(R.string.share_title)));
            }

            @Override
            public void onFail() {
                // On failure only a toast appears and no chooser opens.
                Toast.makeText(getActivity(), R.string.sound_failed, Toast.LENGTH_SHORT).show();
            }
        });
        s.play();
    }

    public void onKeyboardShow() {
        // GONE frees the panel's space for the input while the keyboard is up; onKeyboardHidden
        // shows the panel again.
        outputPanel.setVisibility(View.GONE);
    }

    public void onKeyboardHidden() {
        outputPanel.setVisibility(View.VISIBLE);
    }
}
