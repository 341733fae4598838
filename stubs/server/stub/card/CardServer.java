// Stands in for the Wi-Fi SD card / card reader (the device's own HTTP server), JDK only.
package stub.card;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stand-in for the device the app talks to: the Wi-Fi SD card (device type 0) or the Wi-Fi card
 * reader with SD and USB storage and a repeater (device type 1). It serves a folder as the
 * card's storage over HTTP, JDK only. Run it by itself with
 * {@code java stub.card.CardServer HOST PORT FOLDER TYPE}, or in-process with
 * {@code new CardServer(host, port, folder, type).start()} and {@code stop()}.
 *
 * <h3>Storage</h3>
 * When FOLDER has a subfolder "sd", it is the SD storage and FOLDER/usb the USB storage (type 1);
 * otherwise FOLDER itself is the SD storage and the USB storage is FOLDER-usb beside it (made
 * when missing). A type-0 card has
 * the SD storage only. The card's settings live in the file ezshare.cfg at the SD storage's root.
 * Card paths are written "A:" for the root of the storage in use and "A:\DCIM\100MEDIA" below
 * it. A create time is the file's modification time in seconds. Photos are .jpg .jpeg .png .bmp
 * .gif .webp and RAW files, videos .mp4 .mov .avi and the like.
 *
 * <h3>Text</h3>
 * Answers are XML in the card's charset: GB2312 for type 0, UTF-8 for type 1 (which says so in
 * its info). Query values are percent-encoded in the same charset. Answers that carry only an
 * outcome are {@code <result><code>N</code></result>}: 0 done, -1 refused.
 *
 * <h3>Requests (all GET unless told)</h3>
 * <ul>
 * <li>{@code /info}: {@code <card>} with id (the MAC address, the card's identity), type (0/1),
 * version (the firmware string, characters [2,6) the firmware number), major, release, build,
 * utf8 (1/0), storage (sd/usb), manage (1 when the asking client holds the admin session),
 * latestTime and latestName (the newest media file by time, then name ignoring case).</li>
 * <li>{@code /folders?media=M} (0 photos, 1 videos): {@code <folders>} of {@code <folder>} with
 * name, path and count: every folder below the root that holds such files, by path. A type-0
 * card names a folder by its name (path is its card path), a type-1 device by its path
 * "/DCIM/100MEDIA".</li>
 * <li>{@code /files?media=M&folder=ID&page=P&size=S&order=0}: page P (from 1) of size S of the
 * folder's photos or videos, newest first, as a file list (below); ID is the name (type 0) or
 * the path (type 1). An unknown folder gives an empty list.</li>
 * <li>{@code /dir?list=1&dir=PATH}: the file view of a folder: "." and ".." (not at the root),
 * then folders (type 3) and files (type 4) by name.</li>
 * <li>{@code /latest?index=0&time=T&name=N}: every media file after the position (T, N), by time
 * and then name ignoring case, oldest first; index 0 is the storage in use.</li>
 * <li>File list: {@code <list>} of {@code <photo type="1|2">} (media view: photo, video) or
 * {@code <file type="3|4">} (file view: folder, file), each with name, fileSize, createTime,
 * thumbURL and imgURL. A file's imgURL is {@code http://HOST/download?file=PATH}, a folder's
 * {@code http://HOST/dir?list=1&dir=PATH}; thumbURL is
 * {@code http://HOST/thumb?file=PATH&folder=ID} with the folder's ID as in /files (empty for
 * folders). PATH keeps ":" and is percent-encoded otherwise ("A:%5CDCIM"); ID keeps "/" and
 * ":".</li>
 * <li>{@code /download?file=PATH}: the file with its Content-Length; Range requests are answered
 * with 206. {@code &prev=1} gives a picture scaled to at most 1280 pixels (the file itself when
 * it is smaller), {@code &action=1} (play) the file.</li>
 * <li>{@code /thumb?file=PATH&folder=ID}: a JPEG of at most 160 pixels scaled from the picture; a
 * grey frame for a video or a file that does not decode.</li>
 * <li>{@code /delete?path=PATH}: removes the file, or the folder with everything in it; 404 when
 * it does not exist.</li>
 * <li>POST {@code /upload?dir=PATH}: multipart/form-data whose part "upload-file" is the file,
 * its filename URL-encoded in UTF-8; the folder is made when missing. 200 and code 0 when
 * stored; HTTP 500 when it does not fit the capacity (nothing is kept). A transfer that breaks
 * off leaves the part received, as a card does.</li>
 * <li>{@code /login?pwd=X}: 0 and the admin session for this client when X is the admin
 * password, -1 when wrong, -2 when another client holds the session. {@code /logout} ends it.</li>
 * <li>{@code /settings}: with the admin session, {@code <device>} with ssid, password (the Wi-Fi
 * key), auth (the admin password), chanel, mac, and for type 1 repeater, wanstat and
 * repeater_ap1..3, repeater_pwd1..3, repeater_ty1..3; 403 without the session.
 * {@code /settings?ssid=..&password=..&chanel=..&auth=..[&repeater=..&repeater_ap1=..]} (same
 * names) writes them (admin session): code 0, or -1 for an empty SSID or one over 32
 * characters, a Wi-Fi key not empty nor 8..63 characters, a channel outside 1..13, or an empty
 * admin password.</li>
 * <li>{@code /storage}: code 0 and storage sd/usb; {@code /storage?set=sd|usb} switches the
 * storage in use (type 1; -1 on a type-0 card).</li>
 * <li>{@code /account?name=X}: 0 when the card knows the account (its user "admin"), else -1.</li>
 * <li>{@code /push?index=0&time=T&name=N} stores the auto-push position, {@code /push?stop=1}
 * stops auto-push; code 0.</li>
 * </ul>
 */
public class CardServer {
	public static final String SETTINGS_FILE = "ezshare.cfg";
	private static final String[] PHOTOS = { "jpg", "jpeg", "png", "bmp", "gif", "webp", "cr2",
			"crw", "cr3", "nef", "nrw", "arw", "srf", "sr2", "orf", "rw2", "raf", "dng", "pef",
			"srw", "3fr", "erf", "kdc", "mrw", "x3f", "raw" };
	private static final String[] VIDEOS = { "mp4", "mov", "avi", "3gp", "mkv", "mts", "m2ts",
			"wmv", "mpg", "mpeg", "m4v", "asf", "flv", "ts" };

	private final String host;
	private final int port;
	private final int deviceType;
	private final File sdDir;
	private final File usbDir;
	private final String charset;
	private final String mac;
	private ServerSocket server;
	private ExecutorService executor;
	private Thread acceptor;
	private final Set<Socket> open = ConcurrentHashMap.newKeySet();

	private boolean sdActive = true;
	private long capacity = 8L * 1024 * 1024 * 1024;
	private String adminClient = null;
	private long pushTime = 0;
	private String pushName = "";
	private boolean pushStopped = false;

	public CardServer(String host, int port, File root, int deviceType) {
		this.host = host;
		this.port = port;
		this.deviceType = deviceType;
		File sd = new File(root, "sd");
		if (sd.isDirectory()) {
			sdDir = sd;
			usbDir = new File(root, "usb");
		} else {
			sdDir = root;
			usbDir = new File(root.getParentFile(), root.getName() + "-usb");
		}
		usbDir.mkdirs();
		charset = deviceType == 0 ? "GB2312" : "UTF-8";
		mac = deviceType == 0 ? "00:1A:2B:3C:4D:50" : "00:1A:2B:3C:4D:51";
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.err.println("usage: java stub.card.CardServer HOST PORT FOLDER TYPE(0|1)");
			System.exit(2);
		}
		final CardServer card = new CardServer(args[0], Integer.parseInt(args[1]),
				new File(args[2]), Integer.parseInt(args[3]));
		card.start();
		Runtime.getRuntime().addShutdownHook(new Thread(card::stop));
		System.out.println("card (type " + args[3] + ") on http://" + args[0] + ":" + args[1]
				+ " serving " + card.sdDir);
		Thread.currentThread().join();
	}

	/** Listens (the address is reusable at once, so a new card can follow a stopped one). */
	public CardServer start() {
		try {
			server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(InetAddress.getByName(host), port), 50);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "card-stand-in");
			t.setDaemon(true);
			return t;
		});
		final ServerSocket listener = server;
		final ExecutorService workers = executor;
		acceptor = new Thread(() -> {
			while (!listener.isClosed()) {
				try {
					Socket socket = listener.accept();
					open.add(socket);
					workers.execute(() -> serve(socket));
				} catch (IOException | RuntimeException e) {
					// closed by stop()
				}
			}
		}, "card-stand-in-accept");
		acceptor.setDaemon(true);
		acceptor.start();
		return this;
	}

	public void stop() {
		if (server != null) {
			try {
				server.close();
			} catch (IOException e) {
			}
			server = null;
		}
		if (acceptor != null) {
			// the address is free only once the thread waiting in accept has left it
			try {
				acceptor.join(5000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			acceptor = null;
		}
		for (Socket socket : open) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
	}

	/** One request per connection; the answer closes it. */
	private void serve(Socket socket) {
		try {
			Exchange ex = Exchange.read(socket);
			if (ex != null) {
				try {
					dispatch(ex);
				} catch (Exception e) {
					if (!ex.sent) {
						send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
					}
				}
				ex.finish();
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			open.remove(socket);
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/** Bytes the storage in use may hold; an upload beyond it is refused with HTTP 500. */
	public synchronized void setCapacity(long bytes) {
		capacity = bytes;
	}

	/** The folder of the storage in use. */
	public synchronized File getStorage() {
		return sdActive ? sdDir : usbDir;
	}

	public synchronized boolean isSdStorage() {
		return sdActive;
	}

	public String getMac() {
		return mac;
	}

	/** A setting as the card holds it (keys as in /settings). */
	public synchronized String getSetting(String key) {
		return settings().getProperty(key, "");
	}

	public synchronized long getPushTime() {
		return pushTime;
	}

	public synchronized String getPushName() {
		return pushName;
	}

	public synchronized boolean isPushStopped() {
		return pushStopped;
	}

	// ------------------------------------------------------------------ dispatch

	private void dispatch(Exchange ex) throws IOException {
		String path = ex.path;
		Map<String, String> q = query(ex.query);
		String client = ex.client;
		if ("POST".equals(ex.method)) {
			if (path.equals("/upload")) {
				upload(ex, q);
			} else {
				send(ex, 404, "text/plain", new byte[0]);
			}
			return;
		}
		switch (path) {
		case "/info":
			xml(ex, info(client));
			break;
		case "/folders":
			xml(ex, folders(toInt(q.get("media"))));
			break;
		case "/files":
			xml(ex, files(q));
			break;
		case "/dir":
			dir(ex, q.get("dir"));
			break;
		case "/latest":
			xml(ex, latest(toLong(q.get("time")), q.get("name")));
			break;
		case "/download":
			download(ex, q);
			break;
		case "/thumb":
			thumb(ex, q.get("file"));
			break;
		case "/delete":
			delete(ex, q.get("path"));
			break;
		case "/login":
			xml(ex, result(login(client, q.get("pwd"))));
			break;
		case "/logout":
			synchronized (this) {
				if (client.equals(adminClient)) {
					adminClient = null;
				}
			}
			xml(ex, result(0));
			break;
		case "/settings":
			settings(ex, client, q);
			break;
		case "/storage":
			storage(ex, q.get("set"));
			break;
		case "/account":
			xml(ex, result("admin".equals(q.get("name")) ? 0 : -1));
			break;
		case "/push":
			synchronized (this) {
				if (q.containsKey("stop")) {
					pushStopped = true;
				} else {
					pushTime = toLong(q.get("time"));
					pushName = q.get("name") == null ? "" : q.get("name");
					pushStopped = false;
				}
			}
			xml(ex, result(0));
			break;
		default:
			send(ex, 404, "text/plain", new byte[0]);
		}
	}

	// ------------------------------------------------------------------ card info and lists

	private synchronized String info(String client) {
		File latest = null;
		for (File f : allMedia()) {
			if (latest == null || compare(f, latest) > 0) {
				latest = f;
			}
		}
		StringBuilder sb = new StringBuilder("<card>");
		tag(sb, "id", mac);
		tag(sb, "type", String.valueOf(deviceType));
		if (deviceType == 0) {
			tag(sb, "version", "2.3012");
			tag(sb, "major", "2");
			tag(sb, "release", "30");
			tag(sb, "build", "12");
		} else {
			tag(sb, "version", "1.3105");
			tag(sb, "major", "1");
			tag(sb, "release", "31");
			tag(sb, "build", "05");
		}
		tag(sb, "utf8", deviceType == 1 ? "1" : "0");
		tag(sb, "storage", sdActive ? "sd" : "usb");
		tag(sb, "manage", client.equals(adminClient) ? "1" : "0");
		tag(sb, "latestTime", latest == null ? "0" : String.valueOf(time(latest)));
		tag(sb, "latestName", latest == null ? "" : latest.getName());
		return sb.append("</card>").toString();
	}

	private String folders(int media) {
		StringBuilder sb = new StringBuilder("<folders>");
		for (File dir : mediaFolders(media)) {
			sb.append("<folder>");
			tag(sb, "name", dir.getName());
			tag(sb, "path", deviceType == 0 ? cardPath(dir) : folderId(dir));
			tag(sb, "count", String.valueOf(mediaIn(dir, media).size()));
			sb.append("</folder>");
		}
		return sb.append("</folders>").toString();
	}

	private String files(Map<String, String> q) {
		int media = toInt(q.get("media"));
		int page = Math.max(1, toInt(q.get("page")));
		int size = Math.max(1, toInt(q.get("size")));
		String id = q.get("folder");
		StringBuilder sb = new StringBuilder("<list>");
		for (File dir : mediaFolders(media)) {
			if (folderId(dir).equals(id)) {
				List<File> files = mediaIn(dir, media);
				files.sort((a, b) -> compare(b, a));
				for (int i = (page - 1) * size; i < files.size() && i < page * size; i++) {
					entry(sb, files.get(i), media + 1);
				}
				break;
			}
		}
		return sb.append("</list>").toString();
	}

	private void dir(Exchange ex, String path) throws IOException {
		File dir = resolve(path);
		if (dir == null || !dir.isDirectory()) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		StringBuilder sb = new StringBuilder("<list>");
		if (!dir.equals(getStorage())) {
			entry(sb, ".", dir, 3);
			entry(sb, "..", dir.getParentFile(), 3);
		}
		File[] list = dir.listFiles();
		if (list != null) {
			Arrays.sort(list, Comparator.comparing((File f) -> !f.isDirectory())
					.thenComparing(f -> f.getName().toLowerCase(Locale.ROOT)));
			for (File f : list) {
				entry(sb, f.getName(), f, f.isDirectory() ? 3 : 4);
			}
		}
		xml(ex, sb.append("</list>").toString());
	}

	private String latest(long time, String name) {
		String after = name == null ? "" : name.toLowerCase(Locale.ROOT);
		List<File> files = allMedia();
		files.sort(this::compare);
		StringBuilder sb = new StringBuilder("<list>");
		for (File f : files) {
			long t = time(f);
			if (t > time || (t == time && f.getName().toLowerCase(Locale.ROOT).compareTo(after) > 0)) {
				entry(sb, f, kind(f.getName()) + 1);
			}
		}
		return sb.append("</list>").toString();
	}

	private void entry(StringBuilder sb, File f, int type) {
		sb.append("<photo type=\"").append(type).append("\">");
		fields(sb, f.getName(), f, false);
		sb.append("</photo>");
	}

	private void entry(StringBuilder sb, String name, File f, int type) {
		sb.append("<file type=\"").append(type).append("\">");
		fields(sb, name, f, type == 3);
		sb.append("</file>");
	}

	private void fields(StringBuilder sb, String name, File f, boolean folder) {
		tag(sb, "name", name);
		tag(sb, "fileSize", folder ? "0" : String.valueOf(f.length()));
		tag(sb, "createTime", String.valueOf(time(f)));
		tag(sb, "thumbURL", folder ? "" : base() + "/thumb?file=" + enc(cardPath(f), ":")
				+ "&folder=" + enc(folderId(f.getParentFile()), "/:"));
		tag(sb, "imgURL", folder ? base() + "/dir?list=1&dir=" + enc(cardPath(f), ":")
				: base() + "/download?file=" + enc(cardPath(f), ":"));
	}

	// ------------------------------------------------------------------ files

	private void download(Exchange ex, Map<String, String> q) throws IOException {
		File f = resolve(q.get("file"));
		if (f == null || !f.isFile()) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		String type = contentType(f.getName());
		if ("1".equals(q.get("prev")) && kind(f.getName()) == 0) {
			byte[] scaled = scaled(f, 1280);
			if (scaled != null) {
				send(ex, 200, "image/jpeg", scaled);
				return;
			}
		}
		long length = f.length();
		long start = 0;
		long end = length - 1;
		int status = 200;
		String range = ex.header("Range");
		if (range != null && range.startsWith("bytes=") && length > 0) {
			String[] parts = range.substring(6).split(",")[0].trim().split("-", -1);
			try {
				if (parts[0].isEmpty()) {
					start = Math.max(0, length - Long.parseLong(parts[1]));
				} else {
					start = Long.parseLong(parts[0]);
					if (parts.length > 1 && !parts[1].isEmpty()) {
						end = Math.min(end, Long.parseLong(parts[1]));
					}
				}
			} catch (NumberFormatException e) {
				start = 0;
				end = length - 1;
			}
			if (start > end || start >= length) {
				ex.setHeader("Content-Range", "bytes */" + length);
				send(ex, 416, "text/plain", new byte[0]);
				return;
			}
			status = 206;
			ex.setHeader("Content-Range",
					"bytes " + start + "-" + end + "/" + length);
		}
		long count = length == 0 ? 0 : end - start + 1;
		ex.setHeader("Content-Type", type);
		ex.setHeader("Accept-Ranges", "bytes");
		boolean head = "HEAD".equals(ex.method);
		ex.sendResponseHeaders(status, count == 0 ? -1 : count);
		if (head || count == 0) {
			return;
		}
		try (RandomAccessFile in = new RandomAccessFile(f, "r");
				OutputStream out = ex.responseBody()) {
			in.seek(start);
			byte[] buf = new byte[16384];
			while (count > 0) {
				int n = in.read(buf, 0, (int) Math.min(buf.length, count));
				if (n < 0) {
					break;
				}
				out.write(buf, 0, n);
				count -= n;
			}
		}
	}

	private void thumb(Exchange ex, String path) throws IOException {
		File f = resolve(path);
		if (f == null || !f.isFile()) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		byte[] jpeg = kind(f.getName()) == 0 ? scaled(f, 160) : null;
		if (jpeg == null) {
			BufferedImage frame = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = frame.createGraphics();
			g.setColor(new Color(64, 64, 64));
			g.fillRect(0, 0, 160, 120);
			g.dispose();
			jpeg = jpeg(frame);
		}
		send(ex, 200, "image/jpeg", jpeg);
	}

	/**
	 * A JPEG of the picture scaled to fit max pixels; null when it does not decode, or (for a
	 * preview) when it is no larger.
	 */
	private static byte[] scaled(File f, int max) throws IOException {
		BufferedImage image;
		try {
			image = ImageIO.read(f);
		} catch (IOException e) {
			return null;
		}
		if (image == null) {
			return null;
		}
		int w = image.getWidth();
		int h = image.getHeight();
		if (w <= max && h <= max && max > 160) {
			return null;
		}
		double scale = Math.min(1.0, Math.min((double) max / w, (double) max / h));
		int sw = Math.max(1, (int) Math.round(w * scale));
		int sh = Math.max(1, (int) Math.round(h * scale));
		BufferedImage small = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = small.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, sw, sh, null);
		g.dispose();
		return jpeg(small);
	}

	private static byte[] jpeg(BufferedImage image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	private void delete(Exchange ex, String path) throws IOException {
		File f = resolve(path);
		if (f == null || !f.exists()) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		boolean done;
		synchronized (this) {
			done = !f.equals(getStorage()) && deleteAll(f);
		}
		xml(ex, result(done ? 0 : -1));
	}

	private static boolean deleteAll(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteAll(c);
			}
		}
		return f.delete();
	}

	private void upload(Exchange ex, Map<String, String> q) throws IOException {
		InputStream in = ex.body;
		String contentType = ex.header("Content-Type");
		int b = contentType == null ? -1 : contentType.indexOf("boundary=");
		File dir = resolve(q.get("dir"));
		if (b < 0 || dir == null) {
			drain(in);
			send(ex, 400, "text/plain", new byte[0]);
			return;
		}
		String boundary = contentType.substring(b + 9).trim();
		if (boundary.startsWith("\"")) {
			boundary = boundary.substring(1, boundary.length() - 1);
		}
		String fileName = null;
		String line;
		while ((line = readLine(in)) != null) {
			if (line.startsWith("--" + boundary)) {
				continue;
			}
			if (line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")
					&& line.contains("name=\"upload-file\"")) {
				int i = line.indexOf("filename=\"");
				if (i >= 0) {
					String raw = line.substring(i + 10, line.indexOf('"', i + 10));
					fileName = URLDecoder.decode(raw, "UTF-8");
				}
				while ((line = readLine(in)) != null && !line.isEmpty()) {
				}
				break;
			}
		}
		if (fileName == null || fileName.isEmpty() || fileName.contains("/")
				|| fileName.contains("\\") || fileName.equals("..")) {
			drain(in);
			send(ex, 400, "text/plain", new byte[0]);
			return;
		}
		long free;
		synchronized (this) {
			free = capacity - used(getStorage());
		}
		dir.mkdirs();
		File target = new File(dir, fileName);
		byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] buf = new byte[65536];
		int len = 0;
		long written = 0;
		boolean full = false;
		boolean complete = false;
		try (OutputStream out = new FileOutputStream(target)) {
			while (true) {
				int n = in.read(buf, len, buf.length - len);
				if (n < 0) {
					break;
				}
				len += n;
				int idx = indexOf(buf, len, delim);
				int flush = idx >= 0 ? idx : Math.max(0, len - (delim.length - 1));
				if (written + flush > free) {
					full = true;
				}
				if (!full) {
					out.write(buf, 0, flush);
					written += flush;
				}
				if (idx >= 0) {
					complete = true;
					break;
				}
				System.arraycopy(buf, flush, buf, 0, len - flush);
				len -= flush;
			}
		}
		drain(in);
		if (full) {
			target.delete();
			send(ex, 500, "text/plain", "card full".getBytes(StandardCharsets.UTF_8));
		} else if (complete) {
			xml(ex, result(0));
		} else {
			send(ex, 400, "text/plain", new byte[0]);
		}
	}

	private static long used(File dir) {
		long sum = 0;
		File[] list = dir.listFiles();
		if (list != null) {
			for (File f : list) {
				sum += f.isDirectory() ? used(f) : f.length();
			}
		}
		return sum;
	}

	// ------------------------------------------------------------------ admin

	private synchronized int login(String client, String pwd) {
		if (pwd == null || !pwd.equals(settings().getProperty("auth"))) {
			return -1;
		}
		if (adminClient != null && !adminClient.equals(client)) {
			return -2;
		}
		adminClient = client;
		return 0;
	}

	private void settings(Exchange ex, String client, Map<String, String> q)
			throws IOException {
		synchronized (this) {
			if (!client.equals(adminClient)) {
				send(ex, 403, "text/plain", new byte[0]);
				return;
			}
		}
		if (!q.containsKey("ssid")) {
			Properties p;
			synchronized (this) {
				p = settings();
			}
			StringBuilder sb = new StringBuilder("<device>");
			for (String key : settingKeys()) {
				tag(sb, key, p.getProperty(key, ""));
			}
			tag(sb, "mac", mac);
			if (deviceType == 1) {
				boolean online = "1".equals(p.getProperty("repeater"))
						&& !p.getProperty("repeater_ap1", "").isEmpty();
				tag(sb, "wanstat", online ? "1" : "0");
			}
			xml(ex, sb.append("</device>").toString());
			return;
		}
		String ssid = q.get("ssid");
		String key = q.getOrDefault("password", "");
		String admin = q.getOrDefault("auth", "");
		int channel = toInt(q.get("chanel"));
		boolean ok = ssid != null && !ssid.isEmpty() && ssid.length() <= 32
				&& (key.isEmpty() || (key.length() >= 8 && key.length() <= 63))
				&& channel >= 1 && channel <= 13 && !admin.isEmpty();
		if (ok) {
			synchronized (this) {
				Properties p = settings();
				for (String k : settingKeys()) {
					if (q.containsKey(k)) {
						p.setProperty(k, q.get(k));
					}
				}
				try (OutputStream out = new FileOutputStream(new File(sdDir, SETTINGS_FILE))) {
					p.store(out, null);
				}
			}
		}
		xml(ex, result(ok ? 0 : -1));
	}

	private List<String> settingKeys() {
		List<String> keys = new ArrayList<String>(Arrays.asList("ssid", "password", "auth",
				"chanel"));
		if (deviceType == 1) {
			keys.add("repeater");
			for (int i = 1; i <= 3; i++) {
				keys.add("repeater_ap" + i);
				keys.add("repeater_pwd" + i);
				keys.add("repeater_ty" + i);
			}
		}
		return keys;
	}

	/** The settings in ezshare.cfg over the defaults. */
	private Properties settings() {
		Properties p = new Properties();
		p.setProperty("ssid", deviceType == 0 ? "WiFiCard" : "WiFiReader");
		p.setProperty("password", "88888888");
		p.setProperty("auth", "admin");
		p.setProperty("chanel", "6");
		p.setProperty("repeater", "0");
		File f = new File(sdDir, SETTINGS_FILE);
		if (f.isFile()) {
			try (InputStream in = new FileInputStream(f)) {
				p.load(in);
			} catch (IOException e) {
			}
		}
		return p;
	}

	private void storage(Exchange ex, String set) throws IOException {
		int code = 0;
		synchronized (this) {
			if (set != null) {
				if (deviceType != 1 || !(set.equals("sd") || set.equals("usb"))) {
					code = -1;
				} else {
					sdActive = set.equals("sd");
				}
			}
		}
		xml(ex, "<result><code>" + code + "</code><storage>" + (isSdStorage() ? "sd" : "usb")
				+ "</storage></result>");
	}

	// ------------------------------------------------------------------ storage helpers

	/** A card path ("A:", "A:\DCIM\x.jpg", "\DCIM" or "/DCIM") as a file of the storage in use. */
	private File resolve(String path) {
		if (path == null) {
			return null;
		}
		String p = path;
		if (p.length() >= 2 && p.charAt(1) == ':') {
			p = p.substring(2);
		}
		File f = getStorage();
		for (String part : p.replace('\\', '/').split("/")) {
			if (part.isEmpty() || part.equals(".")) {
				continue;
			}
			if (part.equals("..")) {
				return null;
			}
			f = new File(f, part);
		}
		return f;
	}

	private String cardPath(File f) {
		String rel = relative(f);
		return rel.isEmpty() ? "A:" : "A:\\" + rel.replace('/', '\\');
	}

	/** The folder's ID in the media view: its name (type 0) or "/" + its path (type 1). */
	private String folderId(File dir) {
		return deviceType == 0 ? dir.getName() : "/" + relative(dir);
	}

	private String relative(File f) {
		String base = getStorage().getAbsolutePath();
		String p = f.getAbsolutePath();
		return p.length() <= base.length() ? "" : p.substring(base.length() + 1).replace(
				File.separatorChar, '/');
	}

	/** Folders below the root that hold media of the kind, by path; one per name on type 0. */
	private List<File> mediaFolders(int media) {
		List<File> dirs = new ArrayList<File>();
		collectFolders(getStorage(), media, dirs);
		dirs.sort(Comparator.comparing(this::relative));
		if (deviceType == 0) {
			Map<String, File> byName = new LinkedHashMap<String, File>();
			for (File d : dirs) {
				byName.putIfAbsent(d.getName(), d);
			}
			dirs = new ArrayList<File>(byName.values());
		}
		return dirs;
	}

	private void collectFolders(File dir, int media, List<File> out) {
		File[] list = dir.listFiles();
		if (list == null) {
			return;
		}
		for (File f : list) {
			if (f.isDirectory()) {
				if (!mediaIn(f, media).isEmpty()) {
					out.add(f);
				}
				collectFolders(f, media, out);
			}
		}
	}

	private static List<File> mediaIn(File dir, int media) {
		List<File> files = new ArrayList<File>();
		File[] list = dir.listFiles();
		if (list != null) {
			for (File f : list) {
				if (f.isFile() && kind(f.getName()) == media) {
					files.add(f);
				}
			}
		}
		return files;
	}

	/** Every photo and video in the folders below the root (the media view's files). */
	private List<File> allMedia() {
		List<File> out = new ArrayList<File>();
		File[] list = getStorage().listFiles();
		if (list != null) {
			for (File f : list) {
				if (f.isDirectory()) {
					out.addAll(mediaFiles(f, -1));
				}
			}
		}
		return out;
	}

	/** Every media file below dir (of the kind, or of both for -1). */
	private static List<File> mediaFiles(File dir, int media) {
		List<File> out = new ArrayList<File>();
		File[] list = dir.listFiles();
		if (list != null) {
			for (File f : list) {
				if (f.isDirectory()) {
					out.addAll(mediaFiles(f, media));
				} else if (kind(f.getName()) >= 0 && (media < 0 || kind(f.getName()) == media)) {
					out.add(f);
				}
			}
		}
		return out;
	}

	/** 0 photo, 1 video, -1 other. */
	private static int kind(String name) {
		int dot = name.lastIndexOf('.');
		String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
		if (Arrays.asList(PHOTOS).contains(ext)) {
			return 0;
		}
		return Arrays.asList(VIDEOS).contains(ext) ? 1 : -1;
	}

	private int compare(File a, File b) {
		int c = Long.compare(time(a), time(b));
		return c != 0 ? c : a.getName().toLowerCase(Locale.ROOT).compareTo(
				b.getName().toLowerCase(Locale.ROOT));
	}

	private static long time(File f) {
		return f.lastModified() / 1000L;
	}

	private static String contentType(String name) {
		String n = name.toLowerCase(Locale.ROOT);
		if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
			return "image/jpeg";
		} else if (n.endsWith(".png")) {
			return "image/png";
		} else if (n.endsWith(".mp4") || n.endsWith(".m4v")) {
			return "video/mp4";
		} else if (n.endsWith(".mov")) {
			return "video/quicktime";
		} else if (n.endsWith(".txt")) {
			return "text/plain";
		}
		return "application/octet-stream";
	}

	// ------------------------------------------------------------------ HTTP helpers

	private String base() {
		return "http://" + host + (port == 80 ? "" : ":" + port);
	}

	private Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<String, String>();
		if (raw == null) {
			return map;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				value = URLDecoder.decode(value, charset);
			} catch (IllegalArgumentException | IOException e) {
			}
			map.put(key, value);
		}
		return map;
	}

	/** Percent-encodes in the card's charset all but letters, digits, "-_.~" and keep. */
	private String enc(String value, String keep) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| "-_.~".indexOf(c) >= 0 || keep.indexOf(c) >= 0) {
				sb.append(c);
			} else {
				try {
					for (byte b : String.valueOf(c).getBytes(charset)) {
						sb.append('%').append(String.format("%02X", b & 0xff));
					}
				} catch (IOException e) {
				}
			}
		}
		return sb.toString();
	}

	private static void tag(StringBuilder sb, String name, String text) {
		sb.append('<').append(name).append('>');
		for (char c : text.toCharArray()) {
			if (c == '&') {
				sb.append("&amp;");
			} else if (c == '<') {
				sb.append("&lt;");
			} else if (c == '>') {
				sb.append("&gt;");
			} else {
				sb.append(c);
			}
		}
		sb.append("</").append(name).append('>');
	}

	private static String result(int code) {
		return "<result><code>" + code + "</code></result>";
	}

	private void xml(Exchange ex, String body) throws IOException {
		String doc = "<?xml version=\"1.0\" encoding=\"" + charset + "\"?>\n" + body;
		send(ex, 200, "text/xml; charset=" + charset, doc.getBytes(charset));
	}

	private static void send(Exchange ex, int status, String type, byte[] body)
			throws IOException {
		ex.setHeader("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = ex.responseBody()) {
				out.write(body);
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0) {
			if (c == '\n') {
				break;
			}
			line.write(c);
		}
		if (c < 0 && line.size() == 0) {
			return null;
		}
		String s = line.toString("ISO-8859-1");
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	private static int indexOf(byte[] buf, int len, byte[] pattern) {
		outer: for (int i = 0; i + pattern.length <= len; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (buf[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static void drain(InputStream in) {
		try {
			byte[] buf = new byte[8192];
			while (in.read(buf) >= 0) {
			}
		} catch (IOException e) {
		}
	}

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private static long toLong(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** One HTTP/1.1 request read from a connection, and its answer. */
	static final class Exchange {
		final Socket socket;
		final String method;
		final String path;
		final String query;
		final String client;
		final Map<String, String> headers = new HashMap<String, String>();
		InputStream body;
		final Map<String, String> answer = new LinkedHashMap<String, String>();
		OutputStream out;
		boolean sent = false;

		private Exchange(Socket socket, String method, String target) {
			this.socket = socket;
			this.method = method;
			int q = target.indexOf('?');
			this.path = q < 0 ? target : target.substring(0, q);
			this.query = q < 0 ? null : target.substring(q + 1);
			this.client = socket.getInetAddress().getHostAddress();
		}

		static Exchange read(Socket socket) throws IOException {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			String line = readLine(in);
			if (line == null || line.isEmpty()) {
				return null;
			}
			String[] parts = line.split(" ");
			if (parts.length < 2) {
				return null;
			}
			Exchange ex = new Exchange(socket, parts[0], parts[1]);
			while ((line = readLine(in)) != null && !line.isEmpty()) {
				int colon = line.indexOf(':');
				if (colon > 0) {
					ex.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT),
							line.substring(colon + 1).trim());
				}
			}
			ex.out = new BufferedOutputStream(socket.getOutputStream());
			if ("100-continue".equalsIgnoreCase(ex.header("Expect"))) {
				ex.out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				ex.out.flush();
			}
			long length = toLong(ex.header("Content-Length"));
			ex.body = new Limited(in, length);
			return ex;
		}

		String header(String name) {
			return headers.get(name.toLowerCase(Locale.ROOT));
		}

		void setHeader(String name, String value) {
			answer.put(name, value);
		}

		/** Status line and headers; length -1 means no body. */
		void sendResponseHeaders(int status, long length) throws IOException {
			StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(status).append(' ')
					.append(status < 300 ? "OK" : status == 404 ? "Not Found" : "Error")
					.append("\r\n");
			for (Map.Entry<String, String> h : answer.entrySet()) {
				sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
			}
			sb.append("Content-Length: ").append(Math.max(0, length)).append("\r\n");
			sb.append("Connection: close\r\n\r\n");
			out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
			sent = true;
		}

		/** The body's stream; closing it leaves the connection to finish(). */
		OutputStream responseBody() {
			return new java.io.FilterOutputStream(out) {
				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
				}

				@Override
				public void close() throws IOException {
					flush();
				}
			};
		}

		void finish() throws IOException {
			out.flush();
			socket.shutdownOutput();
		}
	}

	/** The request body: at most Content-Length bytes. */
	static final class Limited extends FilterInputStream {
		long left;

		Limited(InputStream in, long length) {
			super(in);
			left = length;
		}

		@Override
		public int read() throws IOException {
			if (left <= 0) {
				return -1;
			}
			int c = super.read();
			if (c >= 0) {
				left--;
			}
			return c;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (left <= 0) {
				return -1;
			}
			int n = super.read(b, off, (int) Math.min(len, left));
			if (n > 0) {
				left -= n;
			}
			return n;
		}

		@Override
		public void close() {
		}
	}
}
