/*
 * Runs a daemon thread that accepts one connection at a time. For each, it reads the request head
 * line by line, then reads the body by Content-Length or by decoding chunks, and queues head and
 * body as one string. It then replies with the current status, headers and body. The reply fields
 * are volatile so a test thread can change them between requests. loopUntil lets tests wait for
 * callbacks posted to the Robolectric main looper.
 */
package me.grantland.http;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

/**
 * An HTTP/1.1 server on 127.0.0.1 that answers every request with the response set here, keeping
 * header names as written, and records each request's head and body.
 */
class TestServer implements Closeable {
	/**
	 * Each entry is the head lines, each ending in \n, then a blank line, then the body decoded as
	 * UTF-8.
	 */
	final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
	volatile String status = "200 OK";
	volatile String[] headers = {};
	volatile byte[] body = new byte[0];
	private final ServerSocket mSocket;

	TestServer() throws IOException {
		// Port 0 lets the system pick a free port; url reads it back.
		mSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(this::serve);
		// A daemon thread does not keep the JVM from exiting while it is blocked in accept.
		thread.setDaemon(true);
		thread.start();
	}

	String url(String path) {
		return "http://127.0.0.1:" + mSocket.getLocalPort() + path;
	}

	/** Runs the main looper, where the tasks' callbacks are posted, until done holds. */
	static void loopUntil(BooleanSupplier done) throws InterruptedException {
		// Gives up after 10 seconds, idling the main looper and sleeping 5 ms between checks.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(5)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void serve() {
		// close makes accept throw; the IOException is swallowed and this check then ends the
		// loop.
		while (!mSocket.isClosed()) {
			try (Socket socket = mSocket.accept()) {
				InputStream in = new BufferedInputStream(socket.getInputStream());
				StringBuilder request = new StringBuilder();
				int length = 0;
				boolean chunked = false;
				for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
					request.append(line).append('\n');
					if (line.toLowerCase().startsWith("content-length:")) {
						// 15 is the length of "content-length:"; the rest is trimmed and parsed.
						length = Integer.parseInt(line.substring(15).trim());
					}
					chunked |= line.equalsIgnoreCase("Transfer-Encoding: chunked");
				}
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				if (chunked) {
					// Each chunk is a hex size line, its data, then a line end that the loop's
					// update reads away; a size of 0 ends the body, and the line after it is read
					// off too.
					for (int n; (n = Integer.parseInt(readLine(in), 16)) > 0; readLine(in)) {
						content.write(in.readNBytes(n));
					}
					readLine(in);
				} else {
					content.write(in.readNBytes(length));
				}
				requests.add(request + "\n" + content.toString("UTF-8"));

				StringBuilder head = new StringBuilder("HTTP/1.1 " + status + "\r\n");
				for (String header : headers) {
					head.append(header).append("\r\n");
				}
				// Content-Length is always added, so the client reads exactly body.length bytes,
				// and the socket is closed after each reply.
				head.append("Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n");
				OutputStream out = socket.getOutputStream();
				out.write(head.toString().getBytes(UTF_8));
				out.write(body);
				out.flush();
			} catch (IOException e) {
				// closed, or a client that went away
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		// Reads up to \n or the end of the stream, dropping every \r, so CRLF and bare LF lines
		// read alike; at the end of the stream it returns what it has, possibly empty, which ends
		// the header loop.
		for (int c; (c = in.read()) != -1 && c != '\n'; ) {
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}

	@Override
	public void close() throws IOException {
		mSocket.close();
	}
}
