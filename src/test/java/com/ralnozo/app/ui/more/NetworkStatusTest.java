/*
 * Checks that the reader's network label follows connectivity broadcasts while the main activity
 * keeps running under it, going from WIFI to no network to mobile data. Each change first sets the
 * active network on the shadow ConnectivityManager, then broadcasts CONNECTIVITY_ACTION and runs
 * the queued work, so the label is up to date when it is read.
 */
package com.ralnozo.app.ui.more;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.ralnozo.app.AppTestBase;
import com.ralnozo.app.R;
import com.ralnozo.app.host.Host;
import com.ralnozo.app.ui.CCMainAct;
import com.ralnozo.app.ui.CCReaderAct;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

public class NetworkStatusTest extends AppTestBase {

	@Test
	public void readerStatusFollowsNetworkChangesThroughMainReceiver() {
		Application app = RuntimeEnvironment.getApplication();
		// Main is started before the reader and is left running beneath it for the whole test.
		Host.start(new Intent(app, CCMainAct.class));
		Intent intent = new Intent(app, CCReaderAct.class);
		intent.putExtra("comicId", 1);
		intent.putExtra("comicSrcId", 1);
		intent.putExtra("charpterId", 111);
		Activity reader = Host.start(intent);
		TextView net = (TextView) reader.findViewById(R.id.reader_status_txt1);
		assertEquals("WIFI", net.getText().toString());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network has to read as no network at all.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.idle();
		assertEquals("无网络", net.getText().toString());

		// A connected TYPE_MOBILE network, whose label has to differ from the WIFI one shown at
		// the start.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.idle();
		assertEquals("移动网络", net.getText().toString());
	}
}
