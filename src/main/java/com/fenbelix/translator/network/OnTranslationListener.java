/*
 * Delivers the translated text through onResult, or failure through onFail.
 */
package com.fenbelix.translator.network;

public abstract class OnTranslationListener {

	public abstract void onResult(final String text);
	public abstract void onFail();
	
}
