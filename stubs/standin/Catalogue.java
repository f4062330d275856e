/*
 * Stand-in for the catalogue and shop servers (catalog.example, books.example, shop.example),
 * which cannot be had here. A small HTTP server that the app reaches through the JVM's
 * http.proxyHost/http.proxyPort; it answers the app's requests in the app's XML form, computed
 * from stubs/catalogue.txt. Billing answers unpaid: a priced book downloads only after a test's
 * own call to markPaid.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class Catalogue {
	public static final String PHONE = "4440";

	static class Book {
		String id, type, price, date, title, annotation;
		List<String> authors = new ArrayList<>();
		List<String> tags = new ArrayList<>();
	}

	private static Catalogue instance;

	final Map<String, String> authors = new LinkedHashMap<>();
	final Map<String, Book> books = new LinkedHashMap<>();
	private final Map<String, Set<String>> owned = new HashMap<>();
	private final Set<String> paid = new HashSet<>();
	private int next_user = 1000;
	private final HttpServer server;

	/** The requests seen, as path?query, decoded, the latest last. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	/** A pause after each 16 KB of a book file, for a test that watches a download go. */
	public volatile int pause_ms;
	/** The Range headers of purchase requests, the latest last. */
	public final List<String> ranges = Collections.synchronizedList(new ArrayList<>());
	/** Set by a test: the shop then answers a Range request with the whole file and 200, as some servers do. */
	public volatile boolean ranges_ignored;

	public static synchronized Catalogue get() throws IOException {
		if (instance == null) instance = new Catalogue();
		return instance;
	}

	private Catalogue() throws IOException {
		for (String line : Files.readAllLines(Paths.get("stubs/catalogue.txt"), StandardCharsets.UTF_8)) {
			String[] f = line.split("\t");
			if (f[0].equals("author")) {
				authors.put(f[1], f[2]);
			} else if (f[0].equals("book")) {
				Book b = new Book();
				b.id = f[1];
				b.type = f[2];
				b.price = f[3].equals("-") ? "" : f[3];
				b.date = f[4];
				Collections.addAll(b.authors, f[5].split(","));
				Collections.addAll(b.tags, f[6].split(";"));
				b.title = f[7];
				b.annotation = f[8];
				books.put(b.id, b);
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The shop learns that user paid for book (a test's own call: billing is not rebuilt). */
	public synchronized void markPaid(String user, String book) {
		paid.add(user + "/" + book);
	}

	public synchronized Set<String> owned(String user) {
		return owned.computeIfAbsent(user, u -> new LinkedHashSet<>());
	}

	/** The book file: audio is read at 8 kbit/s, one byte a millisecond. */
	public byte[] file(String id) {
		Book b = books.get(id);
		// The book's bytes are a repeating arithmetic pattern, not a real EPUB or MP3, although
		// purchase names the download .epub or .mp3. The length comes from the type and id: for
		// example, book 7 of type 3 gets 300000 + 7 = 300007 bytes, and any other type gets 20007.
		byte[] data = new byte[(b.type.equals("3") ? 300000 : 20000) + Integer.parseInt(id)];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 31 + Integer.parseInt(id));
		return data;
	}

	public String authorNames(Book b) {
		List<String> names = new ArrayList<>();
		for (String a : b.authors)
			names.add(authors.get(a));
		return String.join(", ", names);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> q = new HashMap<>();
			String raw = ex.getRequestURI().getRawQuery();
			if (raw != null)
				for (String p : raw.split("&")) {
					int eq = p.indexOf('=');
					if (eq > 0) q.put(p.substring(0, eq), URLDecoder.decode(p.substring(eq + 1), "UTF-8"));
				}
			String path = ex.getRequestURI().getPath();
			requests.add(path + "?" + (raw == null ? "" : URLDecoder.decode(raw, "UTF-8")));
			String type = q.getOrDefault("type", "");
			if (path.equals("/tags") && type.equals("allTags")) {
				Set<String> tags = new LinkedHashSet<>();
				for (Book b : books.values())
					tags.addAll(b.tags);
				StringBuilder xml = new StringBuilder();
				for (String t : page(new ArrayList<>(tags), q))
					xml.append(item("TITLE", t, "ID", t, "IS_TAG", "1"));
				xml(ex, "", xml);
			} else if (path.equals("/index")) {
				index(ex, type, q);
			} else {
				send(ex, 404, null, new byte[0]);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, null, new byte[0]);
		}
	}

	private void index(HttpExchange ex, String type, Map<String, String> q) throws IOException {
		String user = q.getOrDefault("idUser", "");
		Book book = books.get(q.getOrDefault("idBook", ""));
		boolean needs_book = type.matches("book_info|cover|prelisten|sms|purchase|remove");
		if (needs_book && book == null) {
			send(ex, 404, null, new byte[0]);
			return;
		}
		StringBuilder xml = new StringBuilder();
		switch (type) {
		case "registration":
			synchronized (this) {
				xml.append(item("ID", "" + next_user++));
			}
			xml(ex, "", xml);
			break;
		case "fresh_books": {
			List<Book> list = new ArrayList<>(books.values());
			list.sort((a, b) -> b.date.compareTo(a.date));
			xml(ex, "", rows(page(list, q)));
			break;
		}
		case "book": {
			String search = q.getOrDefault("search", "").toLowerCase();
			String tag = q.getOrDefault("tags", "");
			String author = q.getOrDefault("idAuthor", "");
			List<Book> list = new ArrayList<>();
			for (Book b : books.values()) {
				String text = (b.title + " " + authorNames(b)).toLowerCase();
				boolean match = (tag.isEmpty() || b.tags.contains(tag)) && (author.isEmpty() || b.authors.contains(author));
				for (String word : search.split("\\s+"))
					match &= text.contains(word);
				if (match) list.add(b);
			}
			xml(ex, q.getOrDefault("search", ""), rows(page(list, q)));
			break;
		}
		case "author": {
			String letter = q.getOrDefault("startWith", "").toLowerCase();
			List<String> ids = new ArrayList<>();
			for (Map.Entry<String, String> a : authors.entrySet())
				if (a.getValue().toLowerCase().startsWith(letter)) ids.add(a.getKey());
			for (String id : page(ids, q))
				xml.append(item("ID", id, "NAME", authors.get(id)));
			xml(ex, "", xml);
			break;
		}
		case "book_info": {
			StringBuilder ext = new StringBuilder();
			for (String a : book.authors)
				ext.append(ext.length() == 0 ? "" : "|").append(a).append("|").append(authors.get(a));
			xml.append(item("ID", book.id, "TITLE", book.title, "AUTHORS", authorNames(book), "AUTHORS_EXT", ext.toString(),
					"ANNOTATION", book.annotation, "PRICE", book.price, "PHONE", PHONE, "PREFIX", "", "SIZE",
					"" + file(book.id).length, "BOOK_TYPE", book.type, "DURATION",
					book.type.equals("3") ? "" + file(book.id).length : "0"));
			xml(ex, "", xml);
			break;
		}
		case "cover": {
			int width = Integer.parseInt(q.getOrDefault("width", "185"));
			// Every cover is a single flat colour rather than artwork. The hue comes from the book
			// id, and the image is width by width*4/3 pixels, so the default width of 185 gives
			// 185 by 246.
			BufferedImage img = new BufferedImage(width, width * 4 / 3, BufferedImage.TYPE_INT_RGB);
			int rgb = Color.HSBtoRGB(Integer.parseInt(book.id) * 0.13f, 0.6f, 0.8f);
			for (int y = 0; y < img.getHeight(); y++)
				for (int x = 0; x < width; x++)
					img.setRGB(x, y, rgb);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(img, "png", png);
			send(ex, 200, "image/png", png.toByteArray());
			break;
		}
		case "prelisten":
			// The prelisten is not an excerpt of the book. It is one second of a generated sine
			// tone at 200 + id Hz, so book 7 plays at 207 Hz.
			if (book.type.equals("3")) send(ex, 200, "audio/x-wav", wav(Integer.parseInt(book.id)));
			else send(ex, 404, null, new byte[0]);
			break;
		case "sms":
			if (!book.price.isEmpty()) xml.append(item("SMS", "ODPBOOK " + user + " " + book.id));
			xml(ex, "", xml);
			break;
		case "purchase":
			purchase(ex, user, book);
			break;
		case "synchronize":
			xml(ex, "", rows(owned(user).stream().map(books::get).collect(java.util.stream.Collectors.toList())));
			break;
		case "remove":
			owned(user).remove(book.id);
			xml(ex, "", xml);
			break;
		case "removeAll":
			owned(user).clear();
			xml(ex, "", xml);
			break;
		default:
			send(ex, 404, null, new byte[0]);
		}
	}

	private void purchase(HttpExchange ex, String user, Book book) throws IOException {
		synchronized (this) {
			if (!book.price.isEmpty() && !paid.contains(user + "/" + book.id)) {
				send(ex, 403, null, new byte[0]);
				return;
			}
			owned(user).add(book.id);
		}
		byte[] data = file(book.id);
		ex.getResponseHeaders().add("Content-Disposition",
				"attachment; filename=\"book" + book.id + (book.type.equals("3") ? ".mp3\"" : ".epub\""));
		String range = ex.getRequestHeaders().getFirst("Range");
		ranges.add(range);
		boolean partial = !ranges_ignored && range != null && range.startsWith("bytes=");
		if (partial) {
			String[] r = range.substring(6).split("-");
			int from = Integer.parseInt(r[0]);
			int to = r.length > 1 ? Integer.parseInt(r[1]) : data.length - 1;
			ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
			data = java.util.Arrays.copyOfRange(data, from, to + 1);
		}
		ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(partial ? 206 : 200, data.length);
		try (OutputStream out = ex.getResponseBody()) {
			for (int off = 0; off < data.length; off += 16384) {
				out.write(data, off, Math.min(16384, data.length - off));
				out.flush();
				if (pause_ms > 0) sleep(pause_ms);
			}
		} catch (IOException e) {
			// the app stopped reading: a pause or a cancel
		}
	}

	private static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {}
	}

	private static <T> List<T> page(List<T> list, Map<String, String> q) {
		int offset = Math.min(Integer.parseInt(q.getOrDefault("offset", "0")), list.size());
		int limit = Integer.parseInt(q.getOrDefault("limit", "100"));
		return list.subList(offset, Math.min(list.size(), offset + limit));
	}

	private StringBuilder rows(List<Book> list) {
		StringBuilder xml = new StringBuilder();
		for (Book b : list)
			xml.append(item("ID", b.id, "TITLE", b.title, "AUTHORS", authorNames(b), "BOOK_TYPE", b.type, "SIZE",
					"" + file(b.id).length, "PHONE", PHONE, "PREFIX", "", "PRICE", b.price));
		return xml;
	}

	private static String item(String... attrs) {
		StringBuilder s = new StringBuilder("<item");
		for (int i = 0; i < attrs.length; i += 2)
			s.append(' ').append(attrs[i]).append("=\"").append(attrs[i + 1].replace("&", "&amp;")
					.replace("<", "&lt;").replace("\"", "&quot;")).append('"');
		return s.append("/>").toString();
	}

	private void xml(HttpExchange ex, String search, CharSequence items) throws IOException {
		String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response search=\""
				+ search.replace("&", "&amp;").replace("\"", "&quot;") + "\">" + items + "</response>";
		send(ex, 200, "text/xml; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}

	/** A second of a tone, 8 kHz 8-bit mono. */
	private static byte[] wav(int id) {
		int n = 8000;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] header = new byte[44];
		java.nio.ByteBuffer h = java.nio.ByteBuffer.wrap(header).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		h.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
				.put("data".getBytes()).putInt(n);
		out.write(header, 0, 44);
		for (int i = 0; i < n; i++)
			out.write((int) (128 + 100 * Math.sin(i * (200 + id) * 2 * Math.PI / 8000)));
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		if (type != null) ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
