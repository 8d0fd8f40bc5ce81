/*
 * Holds one history row: the two language codes, the source and translated texts, the stored date
 * string and the row id. The flag getters wrap a code in a throwaway Language to reuse its asset
 * lookup, and getRelativeDateString turns the stored date into a span measured from now.
 */
package com.fenbelix.translator.entity;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.DateUtils;

import java.sql.Timestamp;
import java.util.Date;

public class Translation {

	private String languageInput;
	private String languageOutput;
	private String textInput;
	private String textOutput;
	private String date;
	private int id;

	public String getLanguageInput() {
		return languageInput;
	}

	public void setLanguageInput(String languageInput) {
		this.languageInput = languageInput;
	}

	public String getLanguageOutput() {
		return languageOutput;
	}

	public void setLanguageOutput(String languageOutput) {
		this.languageOutput = languageOutput;
	}

	public String getTextInput() {
		return textInput;
	}

	public void setTextInput(String textInput) {
		this.textInput = textInput;
	}

	public String getTextOutput() {
		return textOutput;
	}

	public void setTextOutput(String textOutput) {
		this.textOutput = textOutput;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	/**
	 * Only the code is set on the temporary Language, which is all getIcon reads.
	 */
	public Bitmap getInputFlag(Context c) {
        Language l = new Language();
        l.setCode(getLanguageInput());
        return l.getIcon(c);
	}
	
	public Bitmap getOutputFlag(Context c) {
		Language l = new Language();
        l.setCode(getLanguageOutput());
        return l.getIcon(c);
	}

	
	public String getRelativeDateString() {
        // Timestamp.valueOf expects the yyyy-mm-dd hh:mm:ss form that DataHelper stores; another
        // form or null makes it throw here, before the try below.
        Timestamp timestamp = Timestamp.valueOf(getDate());
        Date currentDate = new Date();
        String relativeDate = "";
        try {
        	// SECOND_IN_MILLIS sets the smallest unit shown, so recent rows read in seconds; if
        	// formatting throws, the raw stored date is returned instead.
        	relativeDate =  DateUtils.getRelativeTimeSpanString(timestamp.getTime(), currentDate.getTime(), DateUtils.SECOND_IN_MILLIS).toString();
        } catch (Exception e) {
        	relativeDate = getDate();
        }
        return relativeDate;
	}
}
