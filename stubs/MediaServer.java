/*
 * Stand-in for the remote media server that the playlist data names (http://127.0.0.1:8765/...),
 * which can't be had. It serves the files beside it (remote1.ogg, more.m3u and the tracks that
 * more.m3u lists), the live stream /live (live.ogg, sent at its own bitrate) and that stream's
 * SHOUTcast v1 status page /7.html, counted from the listeners it really has:
 * current listeners,status,peak,max,unique,bitrate,song title.
 *
 * Run from the project root: java stubs/MediaServer.java [port [folder]]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaServer {
	/** The listeners that the live stream allows, as a SHOUTcast server's configuration says. */
	static final int MAX_LISTENERS = 32;

	final Path folder;
	final AtomicInteger listeners = new AtomicInteger();
	final AtomicInteger peak = new AtomicInteger();
	final Set<String> unique = ConcurrentHashMap.newKeySet();

	MediaServer(final Path folder)
	{
		this.folder = folder;
	}

	public static void main(final String[] args) throws IOException
	{
		final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		final MediaServer media = new MediaServer(Paths.get(args.length > 1 ? args[1] : "stubs"));
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", media::serve);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("Media server on http://127.0.0.1:" + port + "/ serving " + media.folder);
	}

	void serve(final HttpExchange exchange) throws IOException
	{
		final String name = exchange.getRequestURI().getPath().substring(1);
		final Path live = folder.resolve("live.ogg");
		try
		{
			if (name.equals("7.html"))
			{
				final byte[] source = Files.exists(live) ? Files.readAllBytes(live) : new byte[0];
				final String status = listeners.get() + "," + (source.length > 0 ? 1 : 0) + "," + peak.get() + ","
					+ MAX_LISTENERS + "," + unique.size() + "," + bitrate(source) / 1000 + "," + title(source);
				send(exchange, "text/html; charset=UTF-8",
					("<html><body>" + status + "</body></html>").getBytes(StandardCharsets.UTF_8));
			}
			else if (name.equals("live") && Files.exists(live))
			{
				stream(exchange, Files.readAllBytes(live));
			}
			else if (!name.isEmpty() && !name.contains("/") && !name.endsWith(".java") && Files.isRegularFile(folder.resolve(name)))
			{
				send(exchange, name.endsWith(".m3u") ? "audio/x-mpegurl" : name.endsWith(".ogg") ? "audio/ogg"
					: "application/octet-stream", Files.readAllBytes(folder.resolve(name)));
			}
			else
			{
				exchange.sendResponseHeaders(404, -1);
			}
		}
		finally
		{
			exchange.close();
		}
	}

	static void send(final HttpExchange exchange, final String type, final byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		final boolean head = exchange.getRequestMethod().equals("HEAD");
		exchange.sendResponseHeaders(200, head ? -1 : body.length);
		if (!head)
		{
			exchange.getResponseBody().write(body);
		}
	}

	/** Sends the stream a second's worth of bytes at a time, counting its listener while it plays. */
	void stream(final HttpExchange exchange, final byte[] audio) throws IOException
	{
		unique.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		peak.accumulateAndGet(listeners.incrementAndGet(), Math::max);
		try
		{
			exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
			exchange.getResponseHeaders().set("icy-name", title(audio));
			exchange.sendResponseHeaders(200, 0);
			final OutputStream out = exchange.getResponseBody();
			final int second = Math.max(1, bitrate(audio) / 8);
			for (int at = 0; at < audio.length; at += second)
			{
				out.write(audio, at, Math.min(second, audio.length - at));
				out.flush();
				Thread.sleep(1000);
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		finally
		{
			listeners.decrementAndGet();
		}
	}

	/** The nominal bitrate (bits a second) in an Ogg Vorbis file's identification header, 0 if none. */
	static int bitrate(final byte[] ogg)
	{
		final int header = indexOf(ogg, "\u0001vorbis".getBytes(StandardCharsets.ISO_8859_1));
		return header < 0 || header + 24 > ogg.length ? 0
			: Math.max(0, ByteBuffer.wrap(ogg, header + 20, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
	}

	/** The TITLE comment of an Ogg Vorbis file (each comment follows its length, 4 bytes little-endian). */
	static String title(final byte[] ogg)
	{
		final int at = indexOf(ogg, "TITLE=".getBytes(StandardCharsets.ISO_8859_1));
		if (at < 4)
		{
			return "";
		}
		final int length = ByteBuffer.wrap(ogg, at - 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
		return new String(ogg, at + 6, Math.min(length - 6, ogg.length - at - 6), StandardCharsets.UTF_8);
	}

	static int indexOf(final byte[] data, final byte[] part)
	{
		for (int i = 0; i + part.length <= data.length; i++)
		{
			int j = 0;
			while (j < part.length && data[i + j] == part[j])
			{
				j++;
			}
			if (j == part.length)
			{
				return i;
			}
		}
		return -1;
	}
}
