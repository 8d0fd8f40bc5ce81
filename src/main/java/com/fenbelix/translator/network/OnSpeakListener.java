/*
 * Reports that speaking finished through onComplete, or failed through onFail.
 */
package com.fenbelix.translator.network;

public abstract class OnSpeakListener {

	public abstract void onComplete();
	public abstract void onFail();
	
}
