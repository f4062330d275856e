/*
 * Callback that the push connection calls with the text of each message it receives.
 */
package com.belvaren.vendors.connection;

/**
 * Hears the texts of the push server's messages, on the connection's own thread.
 */
public interface IPushMessageListener {
	void onPushMessageReceived(String push_message);
}
