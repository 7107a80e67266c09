package com.ralnozo.app;

import com.ralnozo.app.host.Host;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import stub.api.ApiServer;

/** Runs each test under Robolectric on a device with wifi and storage, against the API stand-in on the test catalogue. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static ApiServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = ApiServer.start(new File("src/test/resources/catalogue"), 21889);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUpDevice() {
		Host.device();
	}

	/** Posts a form to the API stand-in, as another client of the service would, and returns its answer. */
	protected static String post(String call, String... params) {
		try {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < params.length; i += 2) {
				body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
			}
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:21889/android/" + call).openConnection();
			c.setDoOutput(true);
			OutputStream out = c.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			InputStream in = c.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; ) {
				bytes.write(buf, 0, n);
			}
			in.close();
			return bytes.toString("UTF-8");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
