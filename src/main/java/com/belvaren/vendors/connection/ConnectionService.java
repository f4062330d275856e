package com.belvaren.vendors.connection;

import android.content.Context;

import com.belvaren.extended.__;
import com.belvaren.vendors.HackedLog;
import com.belvaren.vendors.remoteservice.DataBuffer;
import com.belvaren.vendors.remoteservice.DataConverter;
import com.belvaren.vendors.remoteservice.RemoteInterchangeInterface;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Keeps one connection to the push server on its own thread. Every message either way is an int
 * length of what follows, an int code of RemoteInterchangeInterface, then the code's strings
 * (DataConverter's UTF form): the app registers with its device id and package name, the server
 * sends push texts and pings, which the app answers. After a silent minute the app asks whether
 * the server is alive; after a failure or a disconnect it connects again.
 */
public class ConnectionService implements RemoteInterchangeInterface {

	/** The push server; tests and the start point this name at their own machine. */
	public static final String PUSH_HOST = "push.example";
	public static final int PUSH_PORT = 7707;
	static final int RECONNECT_DELAY = 3000;
	static final int SILENCE_TIMEOUT = 60000;

	private static final String TAG = "% ConnectionService %";

	private static Thread thread = null;
	private static volatile Context app = null;
	private static volatile IPushMessageListener listener = null;

	public static synchronized void start(Context context) {
		app = context.getApplicationContext();
		if (thread != null) return;
		thread = new Thread(TAG) {
			@Override
			public void run() {
				while (true) {
					try {
						connect(app);
					} catch (Exception e) {
						HackedLog.e(TAG, "connection lost", e);
					}
					try {
						sleep(RECONNECT_DELAY);
					} catch (InterruptedException e) {}
				}
			}
		};
		thread.start();
	}

	public static void setPushMessageListener(IPushMessageListener new_listener) {
		listener = new_listener;
	}

	/**
	 * One connection: registers, then reads until the server disconnects or the socket fails.
	 */
	private static void connect(Context context) throws IOException {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(PUSH_HOST, PUSH_PORT), 20000);
			socket.setSoTimeout(SILENCE_TIMEOUT);
			OutputStream out = socket.getOutputStream();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			send(out, MSG_REGISTER_CLIENT, __.getDeviceID(context), context.getPackageName());
			while (true) {
				byte[] message;
				try {
					message = new byte[in.readInt()];
				} catch (SocketTimeoutException e) {
					send(out, MSG_CHECK_ALIVE_REQUEST);
					continue;
				}
				in.readFully(message);
				int code = DataConverter.intFromBytes(message, 0);
				if (code == MSG_PUSH_MESSAGE) {
					String text = DataConverter.stringFromBytesNew(message, 4);
					HackedLog.i(TAG, "push: " + text);
					if (listener != null) listener.onPushMessageReceived(text);
				} else if (code == MSG_PING_CLIENT) {
					send(out, MSG_PING_CLIENT);
				} else if (code == MSG_DISCONNECT) {
					return;
				}
			}
		} finally {
			socket.close();
		}
	}

	private static void send(OutputStream out, int code, String... strings) throws IOException {
		DataBuffer buffer = new DataBuffer();
		buffer.appendInt();
		buffer.appendInt(code);
		for (String s : strings)
			buffer.append(DataConverter.bytesFromString(s));
		buffer.setInt(0, buffer.length() - 4);
		out.write(buffer.getData(true));
		out.flush();
	}
}
