/*
 * Speaks text by synthesizing it with the platform TextToSpeech into a file in the public
 * Downloads folder, then either plays that file or hands it over. setText and setLanguage must be
 * called before play. The download listener, when set, decides the route: success and failure go
 * to it. Otherwise the file is played with MediaPlayer and the OnSpeakListener hears the outcome.
 * The tts field is shared by the init callback, the utterance callbacks and fail, and each of
 * these shuts it down on its own path.
 */
package com.fenbelix.translator.network;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.fenbelix.translator.Tradutor;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.LocaleUtils;

public class SpeakBing {

    /**
     * The context comes from this fragment's activity on each call, so getContext returns null
     * once the fragment is detached.
     */
    Fragment fragment;
    private String language;
    private String text;
    private OnSpeakListener listener;
    private OnSoundDownloadListener downloadListener;

    public SpeakBing(Fragment f) {
        fragment = f;
    }

    public Context getContext() {
        return fragment.getActivity();
    }

    /**
     * Assigned in play; the callbacks and fail read it later, after construction has returned.
     */
    TextToSpeech tts;
    
	public void play() {
    	File dir = Environment.
                getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // mkdirs returning false, for example when the folder already exists, is ignored.
        dir.mkdirs();
        // The file name comes from Tradutor.getFilename for the text and language; if
        // createNewFile fails, the error is printed and synthesis still targets this path.
        final File outputFile = new File(dir, Tradutor.getFilename(getText(),getLanguage()));
        try {
			outputFile.createNewFile();
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	
    	// This instance is only used to list the installed engines, and is shut down once they are
    	// listed. Its init callback does nothing.
    	TextToSpeech engineLister = new TextToSpeech(getContext(), new TextToSpeech.OnInitListener() {
			
			@Override
			public void onInit(int status) {
				
			}
		});
    	
    	// The engines are read straight after construction, without waiting for onInit.
    	List<TextToSpeech.EngineInfo> engines = engineLister.getEngines();
    	boolean isGoogleEngineAvailable = false;
    	for(TextToSpeech.EngineInfo info : engines){
            Log.e("ENGINE", info.name);
            Log.e("ENGINE","-"+info.toString()+"-");
            // Stops at the first engine whose package name matches, ignoring case.
            if (info.name.equalsIgnoreCase("com.google.android.tts")) {
            	isGoogleEngineAvailable = true;
            	break;
            }
    	}      
    	engineLister.shutdown();

        // The matched engine is requested by name; otherwise null leaves the choice to the
        // platform default engine.
        tts = new TextToSpeech(getContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.SUCCESS) {
                    fail();
                    return;
                }
                // Hyphens become underscores for LocaleUtils.toLocale, so "pt-BR" becomes Locale
                // pt_BR.
                int result = tts.setLanguage(LocaleUtils.toLocale(getLanguage().replace("-", "_")));
                // An unsupported language only shows a toast; synthesis still goes ahead in
                // whatever language the engine keeps.
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Toast.makeText(getContext(), "This language is not supported!", Toast.LENGTH_SHORT).show();
                   
                }
                
                
            
        	    // Registered before synthesizeToFile, so the callbacks are in place when synthesis
        	    // starts.
        	    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
					
					@Override
					public void onStart(String utteranceId) {
						Log.e("UTTERANCE", "START: "+utteranceId);
					}
					
					@Override
					public void onError(String utteranceId) {
						Log.e("UTTERANCE", "ERROR: "+utteranceId);
						fail();
					}
					
					@Override
					public void onDone(String utteranceId) {
						Log.e("UTTERANCE", "DONE: "+utteranceId);
						// The engine is shut down once the file is written, and only then is the
						// file played or delivered.
						tts.shutdown();
						if (getDownloadListener() == null) {
							playFile(outputFile);
						} else {
							Log.e("UTTERANCE", "LISTENER");
							getDownloadListener().onComplete(outputFile);
						}
					}
				});
        	     
                HashMap<String, String> params = new HashMap<>();
        	    // The text itself serves as the utterance id, which the callbacks only log.
        	    params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, getText());
        	    // An ERROR result means the request was not queued and goes to fail; failures
        	    // during synthesis arrive through onError instead.
        	    if (tts.synthesizeToFile(getText(), params, outputFile.getAbsolutePath()) == TextToSpeech.ERROR)
        	        fail();
            }
		}, isGoogleEngineAvailable ? "com.google.android.tts" :  null);
    	
    	
    	
    }

    /**
     * Shuts the speaking engine down and reports the failure to whichever listener is set, on the
     * main thread, since the listeners touch views. Both are posted because an engine that cannot
     * be bound reports its init failure from inside the TextToSpeech constructor, before tts is
     * assigned.
     */
    private void fail() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                tts.shutdown();
                if (getDownloadListener() == null) {
                    getListener().onFail();
                } else {
                    getDownloadListener().onFail();
                }
            }
        });
    }

    /**
     * Plays a finished file at full music volume and tells the OnSpeakListener how it ended; this
     * path never uses the download listener.
     */
    public void playFile(final File f) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(f.getAbsolutePath());
            // prepare is synchronous; if it or setDataSource fails, the player is released and
            // onFail reported right away.
            mediaPlayer.prepare();
        } catch (Exception e) {
            mediaPlayer.release();
            getListener().onFail();
            return;
        }
        // Without an attached activity the prepared player is released unplayed, and no listener
        // is called.
        if (getContext() != null) {
            AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            // Raises the music stream to its maximum with no UI flags before playing, and leaves
            // it there afterwards.
            am.setStreamVolume (AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    // The player is released and completion reported before the sound file is
                    // deleted.
                    mp.release();
                    getListener().onComplete();
                    try {
                        f.delete();
                    } catch (Exception e) {

                    }
                }

            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    mp.release();
                    getListener().onFail();
                    // Returning true marks the error as handled, so MediaPlayer does not call the
                    // completion listener afterwards.
                    return true;
                }

            });
            mediaPlayer.start();
        } else {
            mediaPlayer.release();
        }
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public OnSpeakListener getListener() {
        return listener;
    }

    public void setListener(OnSpeakListener listener) {
        this.listener = listener;
    }

    public OnSoundDownloadListener getDownloadListener() {
        return downloadListener;
    }

    /**
     * When set, the file is delivered instead of played, and failures go here rather than to the
     * OnSpeakListener.
     */
    public void setDownloadListener(OnSoundDownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

}
