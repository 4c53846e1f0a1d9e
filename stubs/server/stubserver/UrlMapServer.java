// Stand-in server on this machine for the app's two outside addresses (settings url_map_download_url
// and geo_ip_url): a file host that answers /uc?export=download&id=ID with the bytes of files/ID, and
// a geo-IP lookup that answers /json/ with {"country_code": CC}, CC looked up for the caller's
// address in geoip.txt ("address/prefix-length country" lines); an unknown address gets {}.
// Run alone: java stubs/server/stubserver/UrlMapServer.java [port] (8719 by default).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class UrlMapServer {
	private final HttpServer server;
	private final Path folder;

	public UrlMapServer(int port, Path folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/uc", this::download);
		server.createContext("/json/", this::country);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void download(HttpExchange exchange) throws IOException {
		String id = null;
		for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
			if (pair.startsWith("id=")) id = pair.substring(3);
		}
		Path file = id == null || !id.matches("[\\w.-]+") ? null : folder.resolve("files").resolve(id);
		if (file == null || !Files.isRegularFile(file)) {
			answer(exchange, 404, "no such file");
		} else {
			// Sends the file as text: it is read as UTF-8 and re-encoded, with no content type, so
			// a file that is not valid UTF-8 makes readString throw instead of being sent, unlike
			// a real file host, which returns the stored bytes unchanged.
			answer(exchange, 200, Files.readString(file));
		}
	}

	private void country(HttpExchange exchange) throws IOException {
		InetAddress caller = exchange.getRemoteAddress().getAddress();
		String country = null;
		for (String line : Files.readAllLines(folder.resolve("geoip.txt"))) {
			String[] parts = line.trim().split("\\s+");
			if (parts.length == 2 && country == null && contains(parts[0], caller)) country = parts[1];
		}
		answer(exchange, 200, country == null ? "{}" : "{\"country_code\": \"" + country + "\"}");
	}

	private static boolean contains(String network, InetAddress address) throws IOException {
		String[] parts = network.split("/");
		byte[] net = InetAddress.getByName(parts[0]).getAddress();
		byte[] addr = address.getAddress();
		if (net.length != addr.length) return false;
		int bits = net.length * 8;
		int prefix = parts.length > 1 ? Integer.parseInt(parts[1]) : bits;
		BigInteger mask = BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE.shiftLeft(bits - prefix));
		return new BigInteger(1, net).and(mask).equals(new BigInteger(1, addr).and(mask));
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8719;
		new UrlMapServer(port, Path.of("stubs/server"));
		System.out.println("stand-in server on port " + port);
	}
}
