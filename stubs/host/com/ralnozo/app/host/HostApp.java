/*
 * The app's own Application as the device runs it. Robolectric calls onTerminate after each run, which a
 * device never does ("never called on a production Android device"); CccomicApp's onTerminate exits the
 * process, so under the host it is not called.
 */
package com.ralnozo.app.host;

import com.ralnozo.app.CccomicApp;

public class HostApp extends CccomicApp {
	@Override
	public void onTerminate() {
	}
}
