// Stand-in for the vendor's servers (iap.vendor.example, api.vendor.example, www.app-server.example,
// www.shop.example), which can't be had: a small HTTP server on 127.0.0.1:80. It serves the static
// files of a folder it is given (product.ini, version.ini, the apk, week packs andw<N>.zip), answering
// "Range: bytes=N-" / "bytes=N-M" with 206 as CDownloader and CzUpdateAPK ask when they resume (a
// range starting past the end is ignored, as HTTP allows, and the whole file sent with 200), and
// hands the account/purchase API (any path ending "api.aspx", and the payment notice "/alinotify.aspx")
// to VendorApi.handle. The host names reach it through the hosts file given to the JVM
// (-Djdk.net.hosts.file).
package vendor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public class VendorServer {
	public static final int PORT = 80;
	static HttpServer server;

	/**
	 * Serves folder from now on; the server itself is started once. The folder is kept in a system
	 * property, as each Robolectric sandbox loads this class anew while the port stays with the first.
	 */
	public static synchronized void start(File folder) throws IOException {
		System.setProperty("vendor.server.root", folder.getAbsolutePath());
		if (server != null) {
			return;
		}
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
		} catch (BindException e) {
			return; // already serving, from another sandbox of this JVM
		}
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "VendorServer");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", VendorServer::handle);
		server.start();
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.endsWith("api.aspx") || path.equals("/alinotify.aspx")) {
				VendorApi.handle(ex);
			} else {
				sendFile(ex, new File(System.getProperty("vendor.server.root"), path));
			}
		} catch (IOException e) {
			// the client closed the connection early, as CDownloader's first probe does
		} finally {
			ex.close();
		}
	}

	static void sendFile(HttpExchange ex, File file) throws IOException {
		if (!file.isFile()) {
			ex.sendResponseHeaders(404, -1);
			return;
		}
		long len = file.length(), from = 0, to = len - 1;
		int code = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		// a range starting past the end can't be served: it is ignored and the whole file sent
		String[] fromTo = range != null && range.startsWith("bytes=") ? range.substring(6).split("-", -1) : null;
		if (fromTo != null && Long.parseLong(fromTo[0].trim()) < len) {
			from = Long.parseLong(fromTo[0].trim());
			if (fromTo[1].trim().length() > 0) {
				to = Math.min(to, Long.parseLong(fromTo[1].trim()));
			}
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
		}
		String name = file.getName();
		ex.getResponseHeaders().set("Content-Type", name.endsWith(".ini") ? "text/plain; charset=UTF-8"
				: name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/zip");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		long count = to - from + 1;
		ex.sendResponseHeaders(code, count == 0 ? -1 : count);
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		try {
			raf.seek(from);
			OutputStream out = ex.getResponseBody();
			byte[] buf = new byte[8192];
			while (count > 0) {
				int n = raf.read(buf, 0, (int) Math.min(buf.length, count));
				if (n < 0) {
					break;
				}
				out.write(buf, 0, n);
				count -= n;
			}
		} finally {
			raf.close();
		}
	}
}
