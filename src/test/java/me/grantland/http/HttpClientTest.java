/*
 * Exercises HttpClient and its request tasks against a local TestServer, created for each test
 * instance and closed after each test. Most requests go through execute, which attaches a Recorder
 * as the callback, hands the task to the client, and runs the main looper until the Recorder has
 * been called, so assertions see a finished task. The Recorder fails on a second call and notes
 * whether the call arrived on the main looper. The tests cover headers, request bodies, output
 * streams, cleanup on failure, single-run tasks, cancellation, status and content-type checks,
 * JSON and image results, and batch completion.
 */
package me.grantland.http;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import me.grantland.decoder.ImageDecoder;

import org.apache.http.message.BasicHeader;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HttpClientTest {
	private final TestServer server;
	/**
	 * JUnit builds a new instance for each test method, so a default header set in one test does
	 * not reach another.
	 */
	private final HttpClient client = new HttpClient();

	public HttpClientTest() throws Exception {
		server = new TestServer();
	}

	@After
	public void stopServer() throws Exception {
		server.close();
	}

	/** Records the one call a task makes back, and whether it came on the main looper. */
	static class Recorder implements HttpRequestTask.Callback {
		Object response;
		Exception error;
		boolean done;
		boolean onMainLooper;

		@Override
		public void onRequestFinished(HttpURLConnectionTask request, Object responseObject) {
			response = responseObject;
			finish();
		}

		@Override
		public void onRequestFailed(HttpURLConnectionTask request, Exception e) {
			error = e;
			finish();
		}

		private void finish() {
			// A second callback for the same task fails the test here, from inside the callback.
			assertTrue("called back once", !done);
			done = true;
			// True only when the callback ran on the thread that owns the main looper.
			onMainLooper = Looper.myLooper() == Looper.getMainLooper();
		}
	}

	private Recorder execute(HttpURLConnectionTask task) throws Exception {
		Recorder recorder = new Recorder();
		task.setCallback(recorder);
		client.execute(task);
		// The callback is posted to the main looper, so the looper must be idled until it arrives;
		// otherwise the test would inspect an unfinished task.
		TestServer.loopUntil(() -> recorder.done);
		return recorder;
	}

	@Test
	public void getSendsDefaultHeadersAndCallsBackOnTheMainLooper() throws Exception {
		// Two headers with the same name; the task is expected to join their values with a
		// semicolon, in either order.
		server.headers = new String[] {"X-Tag: a", "X-Tag: b"};
		server.body = "hello".getBytes(UTF_8);
		client.setDefaultHeader("X-Token", "abc");
		// The lower-case "get" is still expected to go out as GET, per the request line checked
		// below.
		HttpURLConnectionTask task = new HttpURLConnectionTask("get", server.url("/hello"));
		Recorder recorder = execute(task);

		// take blocks until the server thread has recorded the request.
		String request = server.requests.take();
		assertTrue(request, request.startsWith("GET /hello HTTP/1.1\n"));
		assertTrue(request, request.contains("\nX-Token: abc\n"));
		assertTrue(recorder.onMainLooper);
		assertArrayEquals("hello".getBytes(UTF_8), (byte[]) recorder.response);
		assertEquals("hello", task.getResponseString());
		assertEquals(200, task.getResponseCode());
		assertTrue(task.getResponseHeader("X-Tag").matches("a;b|b;a"));
	}

	@Test
	public void postsABodyWithFixedLengthOrChunked() throws Exception {
		HttpURLConnectionTask fixed = new HttpURLConnectionTask("POST", server.url("/fixed"));
		// With an explicit Content-Length the body goes out at a fixed length; the second request,
		// which has none, is expected to fall back to chunked transfer.
		fixed.addHeader(new BasicHeader("Content-Length", "4"));
		fixed.setInputStream(new ByteArrayInputStream("ping".getBytes(UTF_8)));
		execute(fixed);
		String request = server.requests.take();
		assertTrue(request, request.contains("\nContent-Length: 4\n"));
		// The server decodes chunks before recording, so both requests end with the plain payload
		// after the blank line.
		assertTrue(request, request.endsWith("\n\nping"));

		HttpURLConnectionTask chunked = new HttpURLConnectionTask("POST", server.url("/chunked"));
		chunked.setInputStream(new ByteArrayInputStream("pong".getBytes(UTF_8)));
		execute(chunked);
		request = server.requests.take();
		assertTrue(request, request.contains("\nTransfer-Encoding: chunked\n"));
		assertTrue(request, request.endsWith("\n\npong"));
	}

	@Test
	public void writesTheResponseToAGivenOutputStream() throws Exception {
		server.body = "streamed".getBytes(UTF_8);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		HttpURLConnectionTask task = new HttpURLConnectionTask("GET", server.url("/"));
		task.setOutputStream(out);
		execute(task);
		assertEquals("streamed", out.toString("UTF-8"));
		// When an output stream is given, the body is written there and not kept as response data.
		assertNull(task.getResponseData());
	}

	@Test
	public void closesTheGivenStreamsWhenTheRequestFails() throws Exception {
		int port;
		// Binds a free port and closes it at once, leaving a port where nothing listens, so the
		// connection fails.
		try (ServerSocket gone = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
			port = gone.getLocalPort();
		}
		List<String> closed = new ArrayList<String>();
		HttpURLConnectionTask task = new HttpURLConnectionTask("POST", "http://127.0.0.1:" + port + "/");
		task.setInputStream(new ByteArrayInputStream("ping".getBytes(UTF_8)) {
			@Override
			public void close() {
				closed.add("input");
			}
		});
		task.setOutputStream(new ByteArrayOutputStream() {
			@Override
			public void close() {
				closed.add("output");
			}
		});
		execute(task);
		assertTrue(task.getException() instanceof java.net.ConnectException);
		// Both caller-given streams are closed despite the failure, the input first and then the
		// output.
		assertEquals(Arrays.asList("input", "output"), closed);
	}

	@Test
	public void startRunsATaskOnlyOnce() throws Exception {
		server.body = "once".getBytes(UTF_8);
		Recorder recorder = new Recorder();
		HttpURLConnectionTask task = new HttpURLConnectionTask("GET", server.url("/"));
		task.setCallback(recorder);
		// Started directly rather than through the client; run is called by hand afterwards to
		// check that a finished task refuses a second run.
		task.start();
		TestServer.loopUntil(() -> recorder.done);
		assertTrue(task.isFinished());
		assertEquals("once", task.getResponseString());
		try {
			task.run();
			fail("ran twice");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void cancelCallsBackWithTheCancellation() throws Exception {
		try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
			Recorder recorder = new Recorder();
			// The socket is bound but nothing answers on it, so the request is still pending when
			// cancel is called.
			HttpRequestTask task = new HttpRequestTask("GET", "http://127.0.0.1:" + silent.getLocalPort() + "/");
			task.setCallback(recorder);
			client.execute(task);
			// No looping follows, so the cancellation error is expected to reach the Recorder
			// before cancel returns.
			assertTrue(task.cancel(true));
			assertTrue(task.isCancelled());
			assertEquals("The request was cancelled", recorder.error.getMessage());
		}
	}

	@Test
	public void unacceptableStatusOrContentTypeFails() throws Exception {
		server.status = "404 Not Found";
		server.headers = new String[] {"Content-Type: text/html"};
		HttpRequestTask task = new HttpRequestTask("GET", server.url("/"));
		// Both checks would fail here; the message shows the status is checked first.
		task.setAcceptableStatusCodes(new int[] {200});
		task.setAcceptableContentTypes(new ArrayList<String>(Arrays.asList("text/plain")));
		assertEquals("Expected status code [200], got 404", execute(task).error.getMessage());

		server.status = "200 OK";
		// A new task with no status list: the 200 passes and only the Content-Type check fails.
		task = new HttpRequestTask("GET", server.url("/"));
		task.setAcceptableContentTypes(new ArrayList<String>(Arrays.asList("text/plain")));
		assertEquals("Expected Content-Type [text/plain], got text/html", execute(task).error.getMessage());
	}

	@Test
	public void jsonBodyArrivesAsAJSONObjectOrFails() throws Exception {
		server.headers = new String[] {"Content-Type: application/json"};
		server.body = "{\"coins\":5}".getBytes(UTF_8);
		Recorder recorder = execute(new JSONRequestTask("GET", server.url("/")));
		assertEquals(5, ((JSONObject) recorder.response).getInt("coins"));

		server.body = "not json".getBytes(UTF_8);
		recorder = execute(new JSONRequestTask("GET", server.url("/")));
		// Unparseable JSON gives no response and a JSONException as the error.
		assertNull(recorder.response);
		assertTrue(recorder.error instanceof org.json.JSONException);
	}

	@Test
	public void imageBodyArrivesAsABitmapAtTheSetSize() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 4 by 3 PNG built with ImageIO serves as the response body.
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
		server.body = png.toByteArray();

		ImageRequestTask scaled = new ImageRequestTask("GET", server.url("/"));
		// Scaling to 2 by 2 ignores the aspect ratio; the next task, without setScale, keeps the
		// decoded 4 by 3 size.
		scaled.setScale(2, 2);
		Bitmap bitmap = (Bitmap) execute(scaled).response;
		assertEquals(Arrays.asList(2, 2), Arrays.asList(bitmap.getWidth(), bitmap.getHeight()));

		bitmap = (Bitmap) execute(new ImageRequestTask("GET", server.url("/"))).response;
		assertEquals(Arrays.asList(4, 3), Arrays.asList(bitmap.getWidth(), bitmap.getHeight()));

		// Bytes that are not an image decode to null, and so does null data even when a size is
		// given.
		assertNull(ImageDecoder.decode("no image".getBytes(UTF_8), 0, 0));
		assertNull(ImageDecoder.decode(null, 2, 2));
	}

	@Test
	public void batchCallsOnFinishedOnceAfterEveryRequest() throws Exception {
		List<String> calls = new ArrayList<String>();
		HttpURLConnectionTask[] tasks = new HttpURLConnectionTask[2];
		for (int i = 0; i < tasks.length; i++) {
			final String name = "request " + i;
			tasks[i] = new HttpURLConnectionTask("GET", server.url("/" + i));
			// Each task's callback adds its name and the batch callback adds "finished"; three
			// entries with "finished" last show the batch callback came only after both requests.
			tasks[i].setCallback((request, response) -> calls.add(name));
		}
		client.execute(tasks, requests -> {
			// The batch callback receives the same array that was passed in.
			assertSame(tasks, requests);
			calls.add("finished");
		});
		TestServer.loopUntil(() -> calls.contains("finished"));
		assertEquals(3, calls.size());
		assertEquals("finished", calls.get(2));
	}
}
