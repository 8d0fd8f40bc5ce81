/*
 * Receives the synthesized sound file through onComplete, or failure through onFail.
 */
package com.fenbelix.translator.network;

import java.io.File;

public abstract class OnSoundDownloadListener {

	public abstract void onComplete(File mp3);
	public abstract void onFail();
	
}
