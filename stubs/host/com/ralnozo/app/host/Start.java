/*
 * The start command (see README): starts the API stand-in on the sample catalogue, then runs the app's
 * own launcher under Robolectric, its host, through StartRun. Gender and role are taken as a user would
 * tap them: -Dstart.gender=boy|girl, -Dstart.role=0..4.
 */
package com.ralnozo.app.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.io.File;

import stub.api.ApiServer;

public class Start {
	public static void main(String[] args) throws Exception {
		File base = new File(args.length > 0 ? args[0] : ".");
		ApiServer server = ApiServer.start(new File(base, "stubs/catalogue"), 21889);
		Result result;
		try {
			result = JUnitCore.runClasses(StartRun.class);
		} finally {
			server.stop();
		}
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
