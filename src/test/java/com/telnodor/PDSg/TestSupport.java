package com.telnodor.PDSg;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Shared by the tests: what the native game's stand-in received, waiting, and a local HTTP server. */
public final class TestSupport
{
	private TestSupport() {}

	/** The calls the native game's stand-in logged under the tag "Game", oldest first. */
	public static List<String> gameCalls()
	{
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Game"))
			if (item.msg.startsWith("CallNative_"))
				calls.add(item.msg);
		return calls;
	}

	/** Runs the main looper's due tasks until the condition holds; fails after five seconds. */
	public static void waitUntil(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 5000;
		while (true)
		{
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not met in 5 s");
			Thread.sleep(10);
		}
	}

	/** An HTTP server on 127.0.0.1 that answers the paths in pages (others get 404) and records each request. */
	public static final class Server implements AutoCloseable
	{
		/** path (without the query) to the answer's body */
		public final Map<String, byte[]> pages = new ConcurrentHashMap<String, byte[]>();
		/** "METHOD /path?query body" for each request */
		public final List<String> requests = new CopyOnWriteArrayList<String>();
		private final HttpServer server;

		public Server() throws IOException
		{
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body));
				byte[] page = pages.get(exchange.getRequestURI().getPath());
				exchange.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : page.length);
				if (page != null)
					try (OutputStream out = exchange.getResponseBody()) { out.write(page); }
				exchange.close();
			});
			server.start();
		}

		public void page(String path, String body)
		{
			pages.put(path, body.getBytes(StandardCharsets.UTF_8));
		}

		/** "http://127.0.0.1:PORT/" */
		public String url()
		{
			return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		}

		@Override
		public void close()
		{
			server.stop(0);
		}

	}
}
