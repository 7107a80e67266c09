/*
 * Stand-in for the Android device and its launcher, which can't be had here: Robolectric is the host.
 * It does the device's part (network up on wifi, external storage mounted, storage permission granted),
 * starts each activity that the app asks for, and draws a screen to a PNG.
 */
package com.ralnozo.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class Host {
	public static final long TIMEOUT_MS = 15000;

	/** Network up on wifi, external storage mounted, storage permission granted. */
	public static void device() {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** Runs what is due on the main thread. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main thread until the condition holds (the app's http answers come from other threads). */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Taps a view as a user would and runs what it posts. */
	public static void tap(View view) {
		view.performClick();
		idle();
	}

	/** Waits for the activity that {@code from} starts, and starts it. */
	public static Activity next(final Activity from) {
		final Intent[] started = new Intent[1];
		waitFor("an activity started by " + from.getClass().getSimpleName(), new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				started[0] = shadowOf(from).getNextStartedActivity();
				return started[0] != null;
			}
		});
		return start(started[0]);
	}

	/** Starts the activity an intent names, as the system would. */
	public static Activity start(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			System.out.println("showing " + type.getName());
			idle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Draws the activity's window to a PNG file. */
	public static void snapshot(Activity activity, File png) throws IOException {
		View root = activity.getWindow().getDecorView();
		int width = root.getWidth() > 0 ? root.getWidth() : 480;
		int height = root.getHeight() > 0 ? root.getHeight() : 800;
		if (root.getWidth() == 0) {
			root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, width, height);
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(png);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}

	private static Application servicesApp;
	private static Map<String, ServiceController<? extends Service>> services;
	private static int startId;

	/**
	 * Starts the services the app has asked for, as the system would: the first start creates the
	 * service, later ones reach the same instance until it has stopped itself with its latest
	 * start id.
	 */
	public static void startServices() {
		Application app = RuntimeEnvironment.getApplication();
		if (servicesApp != app) {
			servicesApp = app;
			services = new HashMap<String, ServiceController<? extends Service>>();
		}
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> running = services.get(name);
			if (running != null && shadowOf(running.get()).getStopSelfId() == startId) {
				running.destroy();
				running = null;
			}
			if (running == null) {
				try {
					running = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
				services.put(name, running);
			}
			running.startCommand(0, ++startId);
		}
		idle();
	}

	/** Whether the services started by startServices have all stopped themselves with their latest start id. */
	public static boolean servicesStopped() {
		if (servicesApp != RuntimeEnvironment.getApplication()) {
			return true;
		}
		for (ServiceController<? extends Service> running : services.values()) {
			if (shadowOf(running.get()).getStopSelfId() != startId) {
				return false;
			}
		}
		return true;
	}

	/** Moves the device from wifi to mobile data. */
	public static void mobileData() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Gives the external storage this much free space (StatFs reports none by default). */
	public static void freeStorage(int megabytes) {
		int blocks = (int) (megabytes * 1024L * 1024L / ShadowStatFs.BLOCK_SIZE);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
	}

	/**
	 * Runs the main thread for {@code ms} of device time, drawing the activity's window every frame as
	 * a screen does, so views that move on in onDraw (scrollers) move on.
	 */
	public static void frames(Activity activity, long ms) {
		View root = activity.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888));
		for (long t = 0; t < ms; t += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
			root.draw(canvas);
		}
	}

	/**
	 * Turns the device to the orientation the activity asked for (setRequestedOrientation) and shows the
	 * activity the system then starts again, as it does for a configuration change the activity doesn't
	 * handle itself.
	 */
	public static Activity turn(org.robolectric.android.controller.ActivityController<? extends Activity> controller) {
		boolean land = controller.get().getRequestedOrientation()
				== android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
		controller.configurationChange();
		controller.visible();
		idle();
		return controller.get();
	}
}
