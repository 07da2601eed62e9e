// Stand-in for the maker's reference server, which cannot be reached here. It serves a folder
// (stubs/refserver/site) over HTTP on this machine (loopback only) for Console's Update Reference
// and the download links of the Reference pages:
// - a file of the folder as it is; a .bas file with a Content-Disposition header naming it;
// - <dir>/reference.zip, when the folder holds none, built from the plain files of <dir> but its
//   download.lst, each entry named by its path in the folder (Reference/basic.html), and "@SERVER@"
//   in a page replaced by this server's address (so a page's download link points back here).
// Start by hand: java stubs/refserver/RefServer.java stubs/refserver/site 8765
// Tests start it in-process with RefServer.start(folder, port) and stop it with stop(0).
package refserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class RefServer {

	public static HttpServer start(final File root, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> serve(root, exchange));
		server.start();
		return server;
	}

	private static void serve(File root, HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File file = new File(root, path);
		byte[] body = null;
		if (file.isFile()) {
			body = Files.readAllBytes(file.toPath());
		} else if (file.getName().equals("reference.zip") && file.getParentFile().isDirectory()) {
			body = zip(root, file.getParentFile(), "http://" + exchange.getRequestHeaders().getFirst("Host"));
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			if (path.endsWith(".bas")) {
				exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
			}
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}

	private static byte[] zip(File root, File dir, String address) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			File[] files = dir.listFiles(File::isFile);
			Arrays.sort(files);
			for (File f : files) {
				if (f.getName().equals("download.lst")) continue;
				byte[] data = Files.readAllBytes(f.toPath());
				if (f.getName().endsWith(".html")) {
					data = new String(data, StandardCharsets.UTF_8).replace("@SERVER@", address).getBytes(StandardCharsets.UTF_8);
				}
				zip.putNextEntry(new ZipEntry(root.toPath().relativize(f.toPath()).toString().replace('\\', '/')));
				zip.write(data);
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		File root = new File(args.length > 0 ? args[0] : "stubs/refserver/site");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
		start(root, port);
		System.out.println("Reference server stand-in: serving " + root + " at http://localhost:" + port + " (Ctrl+C stops it)");
	}
}
