/*
 * Contract a player listener implements. State changes are reported on the four-value scale shown
 * below.
 */
package com.belvaren.vendors.player;

/**
 * AudioPlayer's listener. Callbacks come from the player's own thread as well as the UI thread.
 */
public interface IPlayerListener {
	void onError();

	// 0 - stopped, 1 - preparing, 2 - playing, 3 - paused
	void onStateChanged(int state);

	void onComplete();

	// position and duration in ms
	void onProgressUpdate(int progress, int duration);

	void onServiceStarted();
}
