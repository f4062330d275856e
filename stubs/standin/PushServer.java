/*
 * Stand-in for the push server, which cannot be had here. It accepts the app's connections on
 * this machine, records each registration, sends the push texts that a test or the start hands
 * it, pings, and answers the app's check-alive requests. Each message either way is an int length
 * of what follows, an int code, then the code's strings in Java's UTF form.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PushServer {
	// the codes the app's RemoteInterchangeInterface gives
	static final int MSG_REGISTER_CLIENT = 0, MSG_CHECK_ALIVE_REQUEST = 5, MSG_PUSH_MESSAGE = 6,
			MSG_PING_CLIENT = 10;

	private static PushServer instance;

	private final ServerSocket server;
	private final List<DataOutputStream> clients = Collections.synchronizedList(new ArrayList<>());
	private final List<Socket> sockets = Collections.synchronizedList(new ArrayList<>());

	/** Each registration as "device id|package", the latest last. */
	public final List<String> registrations = Collections.synchronizedList(new ArrayList<>());
	/** How many pings the app answered. */
	public volatile int pongs;

	public static synchronized PushServer get(int port) throws IOException {
		if (instance == null) instance = new PushServer(port);
		return instance;
	}

	private PushServer(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(() -> {
			while (true) {
				try {
					Socket s = server.accept();
					sockets.add(s);
					new Thread(() -> serve(s)).start();
				} catch (IOException e) {
					return;
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	private void serve(Socket s) {
		DataOutputStream out = null;
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			out = new DataOutputStream(s.getOutputStream());
			while (true) {
				byte[] message = new byte[in.readInt()];
				in.readFully(message);
				DataInputStream m = new DataInputStream(new java.io.ByteArrayInputStream(message));
				int code = m.readInt();
				if (code == MSG_REGISTER_CLIENT) {
					registrations.add(m.readUTF() + "|" + m.readUTF());
					clients.add(out);
				} else if (code == MSG_PING_CLIENT) {
					pongs++;
				} else if (code == MSG_CHECK_ALIVE_REQUEST) {
					send(out, MSG_PING_CLIENT);
				}
			}
		} catch (IOException e) {
			clients.remove(out);
		}
	}

	public int clients() {
		return clients.size();
	}

	/** Sends a push text to every registered client. */
	public void push(String text) throws IOException {
		for (DataOutputStream out : new ArrayList<>(clients))
			send(out, MSG_PUSH_MESSAGE, text);
	}

	public void ping() throws IOException {
		for (DataOutputStream out : new ArrayList<>(clients))
			send(out, MSG_PING_CLIENT);
	}

	/** Drops every connection, as a server restart would. */
	public void drop() throws IOException {
		clients.clear();
		for (Socket s : new ArrayList<>(sockets))
			s.close();
		sockets.clear();
	}

	private static void send(DataOutputStream out, int code, String... strings) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream b = new DataOutputStream(body);
		b.writeInt(code);
		for (String s : strings)
			b.writeUTF(s);
		synchronized (out) {
			out.writeInt(body.size());
			body.writeTo(out);
			out.flush();
		}
	}
}
