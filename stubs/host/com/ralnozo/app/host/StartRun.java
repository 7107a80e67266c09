/*
 * The start command's run under Robolectric: LauncherAct, then GenderAct and RoleAct as on a first run
 * (Robolectric keeps no state between runs), ending on CCMainAct. Prints each activity that shows and
 * writes target/start.png of the last screen.
 */
package com.ralnozo.app.host;

import android.app.Activity;

import com.ralnozo.app.LauncherAct;
import com.ralnozo.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {
	private static final int[] ROLES = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4};

	@Test
	public void start() throws Exception {
		Host.device();
		Activity activity = Robolectric.buildActivity(LauncherAct.class).setup().get();
		System.out.println("showing " + activity.getClass().getName());
		activity = Host.next(activity);
		if (activity.findViewById(R.id.boy) != null) {
			boolean girl = "girl".equals(System.getProperty("start.gender", "boy"));
			Host.tap(activity.findViewById(girl ? R.id.girl : R.id.boy));
			activity = Host.next(activity);
			Host.tap(activity.findViewById(ROLES[Integer.parseInt(System.getProperty("start.role", "0"))]));
			activity = Host.next(activity);
		}
		final long settle = System.currentTimeMillis() + 3000;
		Host.waitFor("the first screen to load", () -> System.currentTimeMillis() > settle);
		File png = new File("target/start.png");
		Host.snapshot(activity, png);
		System.out.println("ended on " + activity.getClass().getName() + ", screen in " + png.getAbsolutePath());
	}
}
