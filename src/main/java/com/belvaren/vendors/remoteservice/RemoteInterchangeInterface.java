package com.belvaren.vendors.remoteservice;

/**
 * Values here must match exactly on every side that exchanges them; a changed code or string stops
 * matching without any error. The message codes skip 2, 3, 4 and 7, so a new code needs a value
 * that none of these already uses.
 */
public interface RemoteInterchangeInterface {
	
	// Debug flag
	public static final boolean ___DEBUG___ = false;
	
	/**
	 * Messages which are sent to the client/server
	 */
	
	
	/**
	 * Registers a new client
	 */
	public static final int MSG_REGISTER_CLIENT = 0;
	
	/**
	 * Unregisters a client
	 */
	public static final int MSG_UNREGISTER_CLIENT = 1;
	
	/**
	 * Terminate current connection
	 */
	public static final int MSG_DISCONNECT = 8;
	
	/**
	 * Check-alive request
	 */
	public static final int MSG_CHECK_ALIVE_REQUEST = 5;
	
	/**
	 * Push message for a client
	 */
	public static final int MSG_PUSH_MESSAGE = 6;
	
	/**
	 * Data to be processed
	 */
	public static final int MSG_DATA_PROCESSING = 9;
	
	/**
	 * Server pings client to see whether it's online
	 */
	public static final int MSG_PING_CLIENT = 10;
	
	/**
	 * Requests a check of the connection with the Push Server.
	 */
	public static final String ACTION_CONNECT_TO_PUSH_SERVER = "com.belvaren.vendors.remoteservice.intent.action.CONNECT_TO_PUSH_SERVER";
		
	/**
	 * Parent service is available
	 */
	public static final String ACTION_SERVICE_CONNECTION_INVITATION = "com.belvaren.vendors.remoteservice.intent.action.SERVICE_CONNECTION_INVITATION";
	
	/**	
	 * Registers a push listener
	 */
	public static final String ACTION_REGISTER_PUSH_LISTENER = "com.belvaren.vendors.remoteservice.intent.action.REGISTER_PUSH_LISTENER";
	
	/**
	 * Use this name as written. Its string follows the same action prefix as the others, and
	 * receivers match on the exact text.
	 */
	public static final String ACTION_POMOGITE_MENYA_UBIVAUT = "com.belvaren.vendors.remoteservice.intent.action.POMOGITE_MENYA_UBIVAUT";
	
	/**
	 *  System broadcast sent once the device has finished booting
	 */
	public static final String ACTION_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
	
	/**
	 * Extra keys contain spaces and are compared as exact strings, so sender and reader must use
	 * this constant rather than retyping it.
	 */
	public static final String EXTRA_INTENT_SOURCE_PACKAGE = "source package";
	
	/**
	 * Name of the preferences file
	 */
	public static final String APPLICATION_STORAGE = "app storage";
		
	/**
	 * Name of the preference which keeps device's ID
	 */
	public static final String PREFS_DEVICE_ID = "device id";
	
	/**
	 * Extras of a service's reply: its package name and version
	 */
	public static final String EXTRA_RESPONSE_PACKAGE = "response package";
	public static final String EXTRA_RESPONSE_SERVICE_VERSION = "response service version";
	
	/**
	 * Extra that starts a rollcall
	 */
	public static final String EXTRA_START_ROLLCALL = "start rollcall";
	
	public static final String EXTRA_SEND_INVITATION_BROADCAST = "send invitation";
		
	/**
	 * Data keys
	 */
	public static final String DATA_STRING = "string";
	/**
	 * Keep "package" distinct from the longer extra keys that also mention a package, so each
	 * value is read under its own key.
	 */
	public static final String DATA_PACKAGE_NAME = "package";
	public static final String EXTRA_MESSAGE_SERVICE_PACKAGE = "service package";
	public static final String EXTRA_KILL_SELF = "kill self";
	public static final String EXTRA_LATEST_PACKAGE = "latest package";
	

}
