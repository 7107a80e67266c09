/*
 * Robolectric tests of the reader that are not tied to one scroll mode. They cover opening at a
 * given or stored page, errors that end the reading, retrying a failed chapter, the seek bar and
 * status bar, brightness, switching read modes, the source site, and fault reports. Every test
 * opens through ReaderScreen with a mode, comic, chapter and page index, and waits for the title.
 * The stub ApiServer records file requests and posted feedback, which the tests read back. One
 * test stops the stub and serves its port by hand, then starts the stub again in a finally block
 * so later tests find it.
 */
package com.ralnozo.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralnozo.app.AppConfig;
import com.ralnozo.app.AppTestBase;
import com.ralnozo.app.R;
import com.ralnozo.app.db.DownLoadInfoDb;
import com.ralnozo.app.db.ReadHistoryDb;
import com.ralnozo.app.host.Host;
import com.ralnozo.app.struct.ComicReadHistory;
import com.ralnozo.app.ui.common.ReaderViewPager;
import com.ralnozo.app.ui.common.RollReader;
import com.ralnozo.app.ui.more.CCSettingAct;
import com.ralnozo.app.util.Setting;
import com.sun.net.httpserver.Headers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.api.ApiServer;

/** The reader's opening, its bars, the source page, fault reports and history (page mode unless said). */
public class CCReaderActTest extends AppTestBase {

	@Before
	public void noHistory() throws Exception {
		// Without this reset, a page stored by another test would decide where chapters open.
		ReaderScreen.forgetHistory();
	}

	@Test
	public void aChapterOpensAtThePageAskedThenAtTheHistoryPage() throws Exception {
		ActivityController<CCReaderAct> controller = ReaderScreen.open(1, 701, 70012, 2);
		Activity reader = controller.get();
		ReaderScreen.waitForTitle(reader, "第2话 3/3");
		ReaderScreen.waitForImage((ReaderViewPager) reader.findViewById(R.id.portrait_reader));
		// The stub server logged the image request for the shown page. The request must carry the
		// app's user agent and a Referer set to the chapter's page on its site.
		Headers page = server.fileRequest("/images/page6.png");
		assertEquals(AppConfig.getHttpUa(), page.getFirst("User-Agent"));
		assertEquals("http://api.comic.example:21889/sites/site1.html?charpterid=70012", page.getFirst("Referer"));
		ComicReadHistory history = ReadHistoryDb.getInstance(reader).getHistory(701);
		assertEquals(70012, history.getCharpter().getId());
		// Opening the chapter at page index 2 stores that position at once.
		assertEquals(2, history.getPosition());
		// The first reader is destroyed so the next open creates a fresh one.
		controller.pause().stop().destroy();

		// With no page given, the reader opens at the stored position 2, page 3/3.
		reader = ReaderScreen.open(1, 701, 70012, null).get();
		ReaderScreen.waitForTitle(reader, "第2话 3/3");
		// A page given explicitly wins over the history, even for another chapter of the same
		// comic.
		reader = ReaderScreen.open(1, 701, 70011, 1).get();
		ReaderScreen.waitForTitle(reader, "第1话 2/2");
	}

	@Test
	public void missingIdsAnUnknownChapterAndAnUntranscodedOneEndTheReading() {
		Intent intent = ReaderScreen.intent(701, 1, 70012, 0);
		// Without comicSrcId the reader shows the wrong-parameter toast and finishes at once.
		intent.removeExtra("comicSrcId");
		Activity reader = ReaderScreen.start(1, intent).get();
		assertEquals("参数不正确!", ShadowToast.getTextOfLatestToast());
		assertTrue(reader.isFinishing());

		// Chapter 79999 does not exist, so the error tip shows the wrong-chapter message.
		reader = ReaderScreen.open(1, 701, 79999, 0).get();
		final TextView tip = (TextView) reader.findViewById(R.id.cc_net_error_tip);
		Host.waitFor("the error", () -> tip.isShown());
		assertEquals("章节ID错误", tip.getText().toString());

		// Comic 5, source 2, chapter 521 may not be converted. The reader hands the chapter's site
		// page to the in-app browser, shows a toast and finishes.
		reader = ReaderScreen.start(1, ReaderScreen.intent(5, 2, 521, 0)).get();
		Intent browser = Host.next(reader).getIntent();
		assertEquals(CCWebBrowserAct.class.getName(), browser.getComponent().getClassName());
		assertEquals("http://api.comic.example:21889/sites/site2.html?charpterid=521", browser.getStringExtra("url"));
		assertEquals("该资源不允许转码，转入官网阅读!", ShadowToast.getTextOfLatestToast());
		assertTrue(reader.isFinishing());
	}

	@Test
	public void thePanelRetriesAChapterWhoseLoadFailed() {
		// Comic 703 is read once online so its chapter list is cached. Chapter 70032 is not
		// cached, so the offline open fails with the load-error tip.
		ActivityController<CCReaderAct> controller = ReaderScreen.open(1, 703, 70031, 0);
		ReaderScreen.waitForTitle(controller.get(), "第1话 1/2");
		controller.pause().stop().destroy();
		ReaderScreen.offline();
		Activity reader = ReaderScreen.open(1, 703, 70032, 0).get();
		final TextView tip = (TextView) reader.findViewById(R.id.cc_net_error_tip);
		Host.waitFor("the error", () -> tip.isShown());
		assertEquals("加载章节数据失败!\n请刷新尝试", tip.getText().toString());
		Host.device();
		// After Host.device(), the panel's refresh must load chapter 70032 and show its first
		// page.
		Host.tap(reader.findViewById(R.id.cc_net_error_btn_refresh));
		ReaderScreen.waitForTitle(reader, "第2话 1/2");
	}

	@Test
	public void theSeekBarJumpsAndTheStatusBarTellsPageNetworkTimeAndBattery() {
		Activity reader = ReaderScreen.open(1, 701, 70012, 0).get();
		ReaderViewPager pager = (ReaderViewPager) reader.findViewById(R.id.portrait_reader);
		ReaderScreen.waitForTitle(reader, "第2话 1/3");
		ReaderScreen.tapAt(reader, pager, 0.5f, 0.5f);
		// Seeking to 3 updates the tip, the title and the pager, where page 3 is item 3 because
		// item 0 precedes page 1.
		ReaderScreen.seek(reader, (SeekBar) reader.findViewById(R.id.seekbar), 3);
		assertEquals("3/3", text(reader, R.id.seekbar_tip));
		assertEquals("第2话 3/3", ReaderScreen.title(reader));
		assertEquals(3, pager.getCurrentItem());

		// A second middle tap hides the bars, and the status bar is then expected to be visible
		// with chapter, page, network and time.
		ReaderScreen.tapAt(reader, pager, 0.5f, 0.5f);
		assertEquals(View.VISIBLE, reader.findViewById(R.id.cc_reader_status_bar).getVisibility());
		assertEquals("第2话", text(reader, R.id.reader_status_txt4));
		assertEquals("3/3", text(reader, R.id.reader_status_txt0));
		assertEquals("WIFI", text(reader, R.id.reader_status_txt1));
		assertTrue(text(reader, R.id.reader_status_txt2).matches("\\d\\d:\\d\\d"));
		// The battery level is level/scale: 45 of 50 shows as 90%.
		reader.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50));
		ReaderScreen.offline();
		// After going offline, the app's own network broadcast makes the status bar show the
		// no-network label.
		reader.sendBroadcast(new Intent("com.ralnozo.app.recv.networkStatus"));
		Host.idle();
		assertEquals("电量：90%", text(reader, R.id.reader_status_txt3));
		assertEquals("无网络", text(reader, R.id.reader_status_txt1));
	}

	@Test
	public void theBrightnessPopupSetsAClampedLevelOrTheSystemsAndKeepsIt() {
		Activity reader = ReaderScreen.open(1, 701, 70012, 0).get();
		ReaderScreen.waitForTitle(reader, "第2话 1/3");
		Host.tap(reader.findViewById(R.id.reader_left_bar_btn0));
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		SeekBar level = (SeekBar) popup.getContentView().findViewById(R.id.reader_brightenss_seekbar);
		// The frames let the popup lay out before its seek bar is moved.
		Host.frames(reader, 100);
		// A level of 255 is capped at 230, so the window gets 230/255.
		ReaderScreen.seek(reader, level, 255);
		assertEquals(230 / 255f, reader.getWindow().getAttributes().screenBrightness, 0.001f);
		// A level of 10 is raised to 20 for the window and shows the shade, but the setting keeps
		// 10 in manual mode.
		ReaderScreen.seek(reader, level, 10);
		assertEquals(20 / 255f, reader.getWindow().getAttributes().screenBrightness, 0.001f);
		assertEquals(View.VISIBLE, reader.findViewById(R.id.reader_shade).getVisibility());
		Setting setting = new Setting(reader);
		assertEquals(10, setting.getReadBrightenss());
		assertEquals(false, setting.getReadBrightenssMode());

		Host.tap(popup.getContentView().findViewById(R.id.reader_brightenss_check));
		// The check switches to system brightness. The window gets -1/255f, the shade hides, and
		// the mode setting becomes true.
		assertEquals(-1 / 255f, reader.getWindow().getAttributes().screenBrightness, 0.001f);
		assertEquals(View.GONE, reader.findViewById(R.id.reader_shade).getVisibility());
		assertEquals(true, setting.getReadBrightenssMode());
	}

	@Test
	public void switchdstTurnsTheScreenAtTheSamePage() {
		ActivityController<CCReaderAct> controller = ReaderScreen.open(1, 701, 70012, 1);
		Activity reader = controller.get();
		ReaderScreen.waitForTitle(reader, "第2话 2/3");
		// In mode 1, switchdst sets read mode 3. The activity returned by Host.turn must show
		// land_reader at the same page.
		Host.tap(reader.findViewById(R.id.switchdst));
		assertEquals(3, new Setting(reader).getReadMode());
		reader = Host.turn(controller);
		ReaderScreen.waitForTitle(reader, "第2话 2/3");
		assertEquals(View.VISIBLE, reader.findViewById(R.id.land_reader).getVisibility());

		// From mode 3, switchdst sets mode 2, and the page is kept again.
		Host.tap(reader.findViewById(R.id.switchdst));
		reader = Host.turn(controller);
		assertEquals(2, new Setting(reader).getReadMode());
		ReaderScreen.waitForTitle(reader, "第2话 2/3");
	}

	@Test
	public void aReadModeChangedInTheSettingsReopensTheReaderAtTheSamePage() {
		ActivityController<CCReaderAct> controller = ReaderScreen.open(1, 701, 70012, 1);
		Activity reader = controller.get();
		ReaderScreen.waitForTitle(reader, "第2话 2/3");
		Host.tap(reader.findViewById(R.id.setting));
		// The settings screen is started for a result. The intent captured here is the one
		// receiveResult matches later.
		Intent started = shadowOf(reader).getNextStartedActivityForResult().intent;
		Activity settings = Host.start(started);
		assertEquals(CCSettingAct.class, settings.getClass());
		Host.tap(settings.findViewById(R.id.portrait_read_mode));
		// Item 1 of the portrait read-mode dialog selects the strip, which the reopened reader
		// must show.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Host.tap(settings.findViewById(R.id.header_btn_back));
		shadowOf(reader).receiveResult(started, Activity.RESULT_CANCELED, null);
		Host.idle();
		controller.visible(); // the system shows the activity it recreated
		reader = controller.get();
		RollReader strip = (RollReader) reader.findViewById(R.id.land_reader);
		assertEquals(View.VISIBLE, strip.getVisibility());
		ReaderScreen.waitForTitle(reader, "第2话 2/3");
	}

	@Test
	public void theSourcePageOpensAfterItsConfirmButNotForADownloadedChapter() throws Exception {
		Activity reader = ReaderScreen.open(1, 701, 70012, 0).get();
		ReaderScreen.waitForTitle(reader, "第2话 1/3");
		assertEquals("源站: 一号漫画站", text(reader, R.id.topbar_title2));
		Host.tap(reader.findViewById(R.id.topbar_title2));
		// The source site opens only after the dialog's positive button. The reader then finishes.
		Host.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		Intent browser = shadowOf(reader).getNextStartedActivity();
		assertEquals(CCWebBrowserAct.class.getName(), browser.getComponent().getClassName());
		assertEquals("http://api.comic.example:21889/sites/site1.html?charpterid=70012", browser.getStringExtra("url"));
		assertTrue(reader.isFinishing());

		DownLoadInfoDb downloads = DownLoadInfoDb.getInstance(reader);
		// A downloaded-chapter row for comic 705 makes confirming the source site fail with a
		// toast. The finally block removes the row so no other test sees it.
		downloads.addCharpter(705, 1, 70051, "第1话", 0.1f, 3, 0);
		try {
			reader = ReaderScreen.open(1, 705, 70051, 0).get();
			ReaderScreen.waitForTitle(reader, "第1话 1/3");
			Host.tap(reader.findViewById(R.id.topbar_title2));
			Host.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
			assertEquals("退出转码失败!", ShadowToast.getTextOfLatestToast());
		} finally {
			downloads.removeCharpterById(70051);
		}
	}

	@Test
	public void theFaultDialogPostsTheChosenErrorPageAndText() {
		Activity reader = ReaderScreen.open(1, 701, 70012, 1).get();
		ReaderScreen.waitForTitle(reader, "第2话 2/3");
		Host.tap(reader.findViewById(R.id.topbar_error));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((RadioButton) dialog.findViewById(R.id.fb_errno_6)).performClick();
		EditText text = (EditText) dialog.findViewById(R.id.othermsg);
		assertEquals(View.VISIBLE, text.getVisibility());
		text.setText("第2页缺图");
		Host.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		Host.waitFor("the report", () -> !server.feedback("charpter_excetion").isEmpty());
		Map<String, String> report = server.feedback("charpter_excetion").get(0);
		assertEquals("701", report.get("comicId"));
		assertEquals("70012", report.get("charpterId"));
		assertEquals("6", report.get("errno"));
		// sid is 2 for the page shown as 2/3.
		assertEquals("2", report.get("sid"));
		assertEquals("第2页缺图", report.get("otherMsg"));
		// the progress dialog comes first, the answer's dialog once the server has answered
		Host.waitFor("the answer", () -> ShadowAlertDialog.getLatestAlertDialog() != dialog
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals("提交成功.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void aFaultReportStillUnansweredIsCancelledWhenTheReaderCloses() throws Exception {
		ActivityController<CCReaderAct> controller = ReaderScreen.open(1, 701, 70012, 1);
		ReaderScreen.waitForTitle(controller.get(), "第2话 2/3");
		Host.tap(controller.get().findViewById(R.id.topbar_error));
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		// The stub server is stopped to free port 21889 for the hand-made socket below.
		server.stop();
		// a server that answers the report only once the reader is gone
		try (ServerSocket slow = new ServerSocket(21889, 50, InetAddress.getByName("127.0.0.1"))) {
			// Host.TIMEOUT_MS bounds each accept, so the test fails instead of hanging if the
			// report never comes.
			slow.setSoTimeout((int) Host.TIMEOUT_MS);
			Host.tap(form.getButton(DialogInterface.BUTTON_POSITIVE));
			AlertDialog sending = ShadowAlertDialog.getLatestAlertDialog();
			Socket report;
			do {
				// Connections whose first line does not name the fault report are skipped until
				// the report's request arrives.
				report = slow.accept();
			} while (!new BufferedReader(new InputStreamReader(report.getInputStream())).readLine().contains("charpter_excetion"));
			// The reader is destroyed while its report is still waiting for an answer.
			controller.pause().stop().destroy();
			report.setSoTimeout(2000);
			// the reader's cancel runs on a thread of its own: the answer goes out once it has dropped
			// the connection, or after two seconds without a cancel
			try {
				while (report.getInputStream().read() != -1) {
				}
			} catch (IOException e) {
				// no cancel within the time
			}
			try {
				// A minimal 200 answer with an empty body, sent after the reader has closed.
				report.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes("UTF-8"));
				while (report.getInputStream().read() != -1) {
				}
			} catch (IOException e) {
				// the reader dropped the connection, or kept it after the answer
			}
			Host.idle();
			// The latest dialog is still the sending dialog, so no answer dialog was opened for
			// the closed reader.
			assertSame("no answer's dialog on the closed reader", sending, ShadowAlertDialog.getLatestAlertDialog());
		} finally {
			// The catalogue stub is started again on the same port and put back in the shared
			// field for later tests.
			server = ApiServer.start(new File("src/test/resources/catalogue"), 21889);
		}
	}

	@Test
	public void aPageTheServerLacksShowsThePanelsErrorAndIsReported() {
		Activity reader = ReaderScreen.open(1, 702, 70021, 1).get();
		final ReaderViewPager pager = (ReaderViewPager) reader.findViewById(R.id.portrait_reader);
		ReaderScreen.waitForTitle(reader, "第1话 2/3");
		// The missing image shows the error tip inside the pager's current page, and the reader
		// reports it with error number 4041.
		Host.waitFor("the page's error", () -> ReaderScreen.findShown(pager, R.id.cc_net_error_tip) != null);
		assertEquals("图片打不开.", ((TextView) ReaderScreen.findShown(pager, R.id.cc_net_error_tip)).getText().toString());
		Host.waitFor("the image report", () -> !server.feedback("image_excetion").isEmpty());
		Map<String, String> report = server.feedback("image_excetion").get(0);
		assertEquals("70021", report.get("charpterId"));
		assertEquals("1", report.get("sid"));
		assertEquals("4041", report.get("errno"));
	}

	private static String text(Activity reader, int id) {
		return ((TextView) reader.findViewById(id)).getText().toString();
	}
}
