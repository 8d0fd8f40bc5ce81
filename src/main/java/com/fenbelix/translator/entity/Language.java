/*
 * Describes a selectable language and builds the full list from four parallel string-array
 * resources, matched by index. getIcon loads a flag image from the assets using the code's first
 * segment, and getDefaultLocale maps a language code to the locale listed beside it.
 */
package com.fenbelix.translator.entity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.fenbelix.translator.R;

import java.io.InputStream;
import java.util.ArrayList;

public class Language {

	
	private String code;
	private String name;
	private String locale;
	private boolean pronounceable;
	
	public boolean isPronounceable() {
		return pronounceable;
	}

	public void setPronounceable(boolean pronounceable) {
		this.pronounceable = pronounceable;
	}

	public String getCode() {
		return code;
	}
	
	public void setCode(String code) {
		this.code = code;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Bitmap getIcon(Context c) {
		// Only the part before the first hyphen picks the flag, so a code such as "pt-BR" loads
		// flag/pt.png.
		String mCode = getCode().split("-")[0];
		Bitmap bitmap = null; 
		try {
			InputStream input = c.getAssets().open("flag/"+mCode+".png");
	        bitmap = BitmapFactory.decodeStream(input);
	        input.close();
	        Log.d("IMAGE:","FLAG");
		} catch (Exception e) {
			try {
				InputStream input = c.getAssets().open("flag/none.png");
		        bitmap = BitmapFactory.decodeStream(input);
		        input.close();
		        Log.d("IMAGE:","NONE");
			} catch (Exception e1) {
				Log.d("SEM ICONE:","SIM");
			}
		}
		return bitmap;
	}
	
	public static ArrayList<Language> getCollection(Context c) {
		String[] names = c.getResources().getStringArray(R.array.language_name);
		String[] codes = c.getResources().getStringArray(R.array.language_value);
		String[] locales = c.getResources().getStringArray(R.array.language_locale);
		String[] speech_status =  c.getResources().getStringArray(R.array.language_speech_status);
		ArrayList<Language> col = new ArrayList<Language>();
		// The loop runs over names.length, so the code, locale and speech arrays need at least as
		// many entries, in the same order.
		for (int i = 0; i < names.length; i++) {
			Language l = new Language();
			l.setCode(codes[i]);
			l.setName(names[i]);
			l.setLocale(locales[i]);
			// Only the exact string "1" marks a language as pronounceable; any other value means
			// false.
			boolean speech = speech_status[i].equals("1");
			l.setPronounceable(speech);
			col.add(l);
		}
		return col;
	}

	/**
	 * Rebuilds the whole collection from resources on each call and returns the locale of the
	 * first language whose code matches ignoring case. When none matches, the code passed in comes
	 * back unchanged.
	 */
	public static String getDefaultLocale(String code, Context c) {
		ArrayList<Language> l = getCollection(c);
		for (int i =0;i<l.size();i++) {
			Language tmp = l.get(i);
			if (tmp.getCode().equalsIgnoreCase(code)) {
				code = tmp.getLocale();
				break;
			}
		}
		return code;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}
	
	
}
