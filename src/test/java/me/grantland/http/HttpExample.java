package me.grantland.http;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Fetches one URL through an HttpClient and prints the status code, the Content-Type and the
 * result or the failure. Run with
 * {@code mvn -B -q test -Dtest=HttpExample -Durl=URL [-Dkind=json|image]}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HttpExample {
	@Test
	public void fetch() throws Exception {
		// There is no default URL, so -Durl must be given.
		String url = System.getProperty("url");
		String kind = System.getProperty("kind", "text");
		// json gives a JSONObject and image gives a Bitmap. Any other kind gives the raw bytes.
		HttpRequestTask task = kind.equals("json") ? new JSONRequestTask("GET", url)
				: kind.equals("image") ? new ImageRequestTask("GET", url)
				: new HttpRequestTask("GET", url);
		HttpClientTest.Recorder recorder = new HttpClientTest.Recorder();
		task.setCallback(recorder);
		new HttpClient().execute(task);
		// This fails with "timed out" if no callback arrives within 10 seconds.
		TestServer.loopUntil(() -> recorder.done);

		System.out.println("status " + task.getResponseCode());
		System.out.println("Content-Type " + task.getResponseHeader("Content-Type"));
		Object result = recorder.response;
		if (recorder.error != null) {
			System.out.println("failed " + recorder.error);
		} else if (result instanceof Bitmap) {
			System.out.println("image " + ((Bitmap) result).getWidth() + "x" + ((Bitmap) result).getHeight());
		} else {
			// Raw bytes are printed as text through getResponseString.
			System.out.println(result instanceof byte[] ? task.getResponseString() : result);
		}
	}
}
