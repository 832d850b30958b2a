// A plain stand-in for the ad server, on 127.0.0.1 port 80: GET /ad.xml answers the ad file it was
// started with, a path naming a file in stubs/ answers that file (the images), any other path an
// empty 200 (the tracking URLs). It prints each request's path and query, one line each.
// Run: java stubs/AdServer.java FILE (from the project's folder; the tests start it in-process).
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdServer	{
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer server;

	public AdServer(String adFile) throws IOException	{
		final byte[] ad = Files.readAllBytes(Paths.get(adFile));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", exchange -> {
			URI uri = exchange.getRequestURI();
			String line = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
			System.out.println("AdServer: " + line);
			requests.add(line);
			Path file = Paths.get("stubs", uri.getPath());
			byte[] body = uri.getPath().equals("/ad.xml") ? ad : Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	public void stop()	{
		server.stop(0);
	}

	public static void main(String[] args) throws IOException	{
		new AdServer(args[0]);
		System.out.println("AdServer: serving " + args[0] + " on 127.0.0.1:80");
	}
}
