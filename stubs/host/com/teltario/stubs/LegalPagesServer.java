/*
 * Stand-in for the web site that serves the legal pages LegalActivity downloads (privacy policy and
 * terms of use, default and Chinese paths), which cannot be reached from the tests. A small HTTP
 * server on 127.0.0.1; tests point the JVM's http.proxyHost/http.proxyPort at it, so the app's own
 * URLs reach it unchanged. Each page has text columns (class exactly
 * "wpb_text_column wpb_content_element") among elements the app must not show.
 */
package com.teltario.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LegalPagesServer {
	private final HttpServer mServer;

	private LegalPagesServer(HttpServer server) {
		mServer = server;
	}

	public static LegalPagesServer start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getRawPath();
				String title = null;
				if (path.equals("/privacy-policy/")
						|| path.equals("/zh-hant/%E9%9A%B1%E7%A7%81%E6%AC%8A%E6%94%BF%E7%AD%96/")) {
					title = "Privacy policy";
				} else if (path.equals("/terms-of-use/") || path.equals("/zh-hant/terms-of-use/")) {
					title = "Terms of use";
				}
				byte[] body = (title == null ? "not found" : page(title)).getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
				exchange.sendResponseHeaders(title == null ? 404 : 200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		return new LegalPagesServer(server);
	}

	/** Texts starting "shown" are in the text columns; texts starting "hidden" are not. */
	static String page(String title) {
		return "<html><head><title>" + title + " hidden title</title></head><body>"
				+ "<nav>hidden menu</nav>"
				+ "<div class=\"wpb_text_column wpb_content_element\"><div class=\"wpb_wrapper\">"
				+ "<h2>shown " + title + " heading</h2><p>shown " + title + " first part</p></div></div>"
				+ "<div class=\"wpb_text_column wpb_content_element vc_custom\"><p>hidden extra class</p></div>"
				+ "<div class=\"wpb_content_element wpb_text_column\"><p>hidden other order</p></div>"
				+ "<div class=\"wpb_text_column wpb_content_element\"><p>shown " + title + " second part</p></div>"
				+ "<footer>hidden footer</footer></body></html>";
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}
}
