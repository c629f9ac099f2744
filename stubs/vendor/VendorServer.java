// Stand-in for the vendor's product server (http://vendor.example/), which can't be had here. It lists
// the files under <folder>/<kind>/<category>/ as products and serves them; the app reaches it through
// the JVM's http.proxyHost/http.proxyPort. Run: java stubs/vendor/VendorServer.java <folder> <port>
package vendor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class VendorServer {
	/**
	 * Shared by the URLs built in products and the path lookup in answer, so every listed URL maps
	 * back to a path under the folder.
	 */
	static final String FILES = "/files/";

	public static HttpServer start(File folder, int port) throws IOException {
		// Listens only on the loopback address; a backlog of 0 lets the system choose its default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		// A single context on the root sends every path to answer. The close in finally ends the
		// exchange even when answer throws.
		server.createContext("/", exchange -> {
			try {
				answer(folder, exchange);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		// A missing argument throws before the server starts.
		start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("Serving " + args[0] + " as http://vendor.example/ on 127.0.0.1:" + args[1]);
	}

	static void answer(File folder, HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		byte[] body = null;
		// Only the product pair counts, and the last one wins: "a=1&product=maps" lists the
		// folder's maps subfolder. An unknown kind leaves body null, which gives a 404.
		if (path.equals("/iap/getProducts") && query != null) {
			for (String pair : query.split("&"))
				if (pair.startsWith("product="))
					body = products(folder, pair.substring(8));
		} else if (path.startsWith(FILES)) {
			File file = new File(folder, path.substring(FILES.length()));
			// Drops ".zip" from the relative path, so "/files/maps/eu/alps.map.zip" becomes
			// "maps/eu/alps.map".
			File map = new File(folder, path.substring(FILES.length(), path.length() - ".zip".length()));
			// A real file is served as it is. Only when it is missing, the name ends in ".map.zip"
			// and the map exists is a zip built on the fly, which matches the zip_fn that products
			// gives for maps.
			if (file.isFile())
				body = Files.readAllBytes(file.toPath());
			else if (path.endsWith(".map.zip") && map.isFile())
				body = zip(map);
		}
		if (body == null) {
			// A length of -1 sends no body.
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The JSON array of the products of one kind, or null when there is no such kind. */
	static byte[] products(File folder, String kind) {
		// listFiles gives null when the kind folder is missing or not a directory, which leads to
		// a 404.
		File[] categories = new File(folder, kind).listFiles(File::isDirectory);
		if (categories == null)
			return null;
		boolean maps = kind.equals("maps");
		StringBuilder json = new StringBuilder("[");
		// Sorting gives the same order on every request.
		Arrays.sort(categories);
		for (File category : categories) {
			// For maps only ".map" files are listed, because their zips are made on demand.
			File[] files = category.listFiles(f -> f.isFile() && (!maps || f.getName().endsWith(".map")));
			Arrays.sort(files);
			for (File file : files) {
				String name = file.getName();
				// The id drops only the last extension, and only when the dot is not the first
				// character: "alps.map" gives "alps", while ".hidden" stays as it is.
				String pid = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
				String url = url(FILES + kind + "/" + category.getName() + "/" + name);
				// A comma goes before every object except the first, since until then json holds
				// just "[".
				json.append(json.length() > 1 ? "," : "")
						.append("{\"pid\":").append(quote(pid))
						.append(",\"grp\":").append(quote(kind))
						.append(",\"cat\":").append(quote(category.getName()))
						.append(",\"zip_fn\":").append(quote(maps ? url + ".zip" : url))
						.append(maps ? ",\"map_fn\":" + quote(url) : "")
						.append(",\"co\":").append(quote(url("/info/" + kind + "/" + pid)))
						// Days since 1970, so that a newer file has a larger version.
						.append(",\"v\":").append(file.lastModified() / 86400000.0)
						.append("}");
			}
		}
		return json.append("]").toString().getBytes(StandardCharsets.UTF_8);
	}

	static byte[] zip(File file) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// The single entry is named after the file alone, without its folders.
			zip.putNextEntry(new ZipEntry(file.getName()));
			Files.copy(file.toPath(), zip);
		}
		// Read only after the try block has closed the zip stream, so the archive is complete.
		return bytes.toByteArray();
	}

	static String url(String path) {
		try {
			// This URI constructor quotes characters that are illegal in a path, and toASCIIString
			// also encodes non-ASCII ones, so "a b.map" becomes "a%20b.map".
			return new URI("http", "vendor.example", path, null).toASCIIString();
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}

	static String quote(String text) {
		// Backslashes are escaped first, so those added in front of quotes are not doubled.
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
