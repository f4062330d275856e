package com.belvaren.vendors.audio;

/**
 * Callbacks may come from BSPlayer's worker thread, the calling thread or MediaPlayer callbacks,
 * not only the UI thread.
 */
public interface IBSPlayerListener
{
	//! playback and buffering progress (in percents)
	public void onProgressUpdate(int progress, int buffered);

	// at the end of playing (one time)
	public void onComplete();

	// on player error
	public void onError();

	// state of playing (0 - stop, 1 - preparing, 2 - playing, 3 - pause)
	public void onStateChanged(int state);
}
