package com.belvaren.vendors.audio;

/**
 * A queued request for the BSPlayer worker. code matches PLAY, STOP or PAUSE, and data is used
 * only by PLAY.
 */
public class BSPlayerCommand
{
	public int code = 0; // 0 - play, 1 - stop, 2 - pause
	public String data;
}
