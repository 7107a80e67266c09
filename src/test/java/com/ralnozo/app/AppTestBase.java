package com.ralnozo.app;

import com.ralnozo.app.host.Host;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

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
}
