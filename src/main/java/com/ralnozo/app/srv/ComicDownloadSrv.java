/*
 * Downloads queued chapters one at a time on a single worker thread: work takes the next row from
 * DownLoadInfoDb and marks it downloading (4), and downCharpter fetches the chapter's page list
 * from the server and stores the missing pages through a thread pool into the chapter's
 * CharpterImageDb. Every chapter ends in finishCharpter, which writes the final status of the
 * chapter and its comic and broadcasts it. mLock guards the current chapter and its counters,
 * which the worker, the page threads and ControlReceiver all touch. A control sets mStop, which
 * page tasks and finishCharpter read.
 */
package com.ralnozo.app.srv;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.IBinder;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.ralnozo.app.AppConfig;
import com.ralnozo.app.db.CharpterImageDb;
import com.ralnozo.app.db.DownLoadInfoDb;
import com.ralnozo.app.struct.CacheCharpter;
import com.ralnozo.app.struct.CharpterInfo;
import com.ralnozo.app.util.NoSDcardException;

import org.apache.http.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 离线下载服务: downloads the chapters queued in DownLoadInfoDb (status 3 or 4) one at a time
 * into CharpterImageDb, broadcasts comic.downservice.downstatus and obeys
 * comic.downservice.control.
 */
public class ComicDownloadSrv extends Service {

	/**
	 * Held around mWorker, mWake, mStartId, mCurrent and the three counters by the worker, the
	 * page threads and the control receiver.
	 */
	private final Object mLock = new Object();
	/**
	 * Null when DownLoadInfoDb threw NoSDcardException; onStartCommand then stops the service at
	 * once and the receiver drops every control.
	 */
	private DownLoadInfoDb dlDb = null;
	private ControlReceiver controlReceiver = null;
	private Thread mWorker = null;
	/**
	 * Set when a start arrives while the worker runs, so the worker reads the queue once more
	 * before it stops.
	 */
	private boolean mWake = false;
	/**
	 * The newest start id, so stopSelf(mStartId) stops the service only if no later start has come
	 * in.
	 */
	private int mStartId = 0;
	private volatile boolean mQuit = false;

	// the chapter being downloaded, guarded by mLock
	private CacheCharpter mCurrent = null;
	/**
	 * Set by a control for the current chapter or for all chapters, and by onDestroy; cleared when
	 * the worker takes the next chapter.
	 */
	private volatile boolean mStop = false;
	/**
	 * Pages in the current chapter; mSuccess counts the pages stored so far.
	 */
	private int mTotal;
	private int mSuccess;
	/**
	 * Bytes stored for the current chapter; read as cachesize in KB times 1024 and reported back
	 * in KB, e.g. cachesize 300 gives 307200 and then 300 again.
	 */
	private long mBytes;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			dlDb = DownLoadInfoDb.getInstance(this);
		} catch (NoSDcardException e) {
			dlDb = null;
		}
		controlReceiver = new ControlReceiver();
		registerReceiver(controlReceiver, new IntentFilter("comic.downservice.control"));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (dlDb == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		// The worker clears mWorker under the same lock, so a start either launches a new worker
		// or sets mWake for the running one, and is not lost between the two.
		synchronized (mLock) {
			mStartId = startId;
			if (mWorker == null) {
				mWorker = new Thread(new Runnable() {
					@Override
					public void run() {
						work();
					}
				}, "ComicDownloadSrv");
				mWorker.start();
			} else {
				// the running worker reads the queue again before it stops
				mWake = true;
			}
		}
		// Not sticky: a killed service is not restarted, and the queued rows wait in the database
		// for the next start.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		mQuit = true;
		mStop = true;
		unregisterReceiver(controlReceiver);
		super.onDestroy();
	}

	private void work() {
		while (!mQuit) {
			CacheCharpter ch;
			synchronized (mLock) {
				// The queue read and the status writes share one mLock block, so a control sees
				// either no current chapter or one already marked 4.
				Cursor cursor = dlDb.getCharpterForDownload();
				if (cursor == null) {
					// mWake is cleared here, so an empty queue after a wake-up gets one more read
					// and a second empty read ends the worker.
					if (!mWake) {
						mWorker = null;
						stopSelf(mStartId);
						return;
					}
					mWake = false;
					continue;
				}
				int comicId = cursor.getInt(cursor.getColumnIndex("comicid"));
				int comicSrcId = cursor.getInt(cursor.getColumnIndex("comicsrcid"));
				int charpterId = cursor.getInt(cursor.getColumnIndex("charpterid"));
				cursor.close();
				ch = dlDb.getCharpterById(comicId, comicSrcId, charpterId);
				mCurrent = ch;
				mStop = false;
				// The stored counts serve the broadcasts until downCharpter has the server's page
				// list.
				mTotal = ch.getCount();
				mSuccess = ch.getSuccessdowns();
				mBytes = ch.getCachesize() * 1024L;
				dlDb.updateCharpterStatus(ch.getCharpterid(), 4, ch.getCachesize());
				dlDb.updateComicStatus(ch.getComicid(), ch.getComicsrcid(), 0, 4);
			}
			// Runs outside mLock so controls and page threads can take the lock during the
			// download.
			downCharpter(ch);
		}
	}

	private void downCharpter(CacheCharpter ch) {
		CharpterInfo.Charpter info = getCharpterInfo(ch.getCharpterid());
		final ArrayList<String> addrs = info == null ? null : info.getAddrs();
		// With no info, a chapter with iszm 1, no pages or a stop, the chapter ends as failed
		// (-1), though with mStop set finishCharpter keeps the stored status instead.
		if (info == null || info.getIszm() == 1 || addrs == null || addrs.size() == 0 || mStop) {
			finishCharpter(true);
			return;
		}
		final CharpterImageDb imageDb;
		try {
			imageDb = new CharpterImageDb(ch.getComicid(), ch.getCharpterid(), this);
		} catch (CharpterImageDb.InitialImageDbException | IllegalArgumentException | NoSDcardException e) {
			finishCharpter(true);
			return;
		}
		// Page indexes stored by an earlier run; they are skipped below and counted as done.
		Set<Integer> downed = imageDb.getCharpterDownedSids(ch.getCharpterid());
		synchronized (mLock) {
			mTotal = addrs.size();
			mSuccess = 0;
			if (downed != null) {
				for (Integer sid : downed) {
					// Only indexes inside the current page list count: with 10 addresses and
					// stored {0, 1, 2, 11}, mSuccess is 3.
					if (sid < mTotal) mSuccess++;
				}
			}
			if (mStop) {
				finishCharpter(false);
				return;
			}
			// Stores the server's page count before any page is fetched.
			dlDb.updateCharpter(ch.getCharpterid(), ch.getSize(), mTotal, mSuccess);
			sendCurrentStatus(4);
		}

		final String referer = info.getSurl();
		// One task per missing page, with AppConfig.comic_down_concurrents of them running at a
		// time.
		ExecutorService pool = Executors.newFixedThreadPool(AppConfig.comic_down_concurrents);
		for (int i = 0; i < addrs.size(); i++) {
			if (downed != null && downed.contains(i)) continue;
			final int sid = i;
			pool.submit(new Runnable() {
				@Override
				public void run() {
					// A stop is checked when a task begins; a download already running completes
					// and is still counted.
					if (!mStop) {
						downPage(imageDb, sid, addrs.get(sid), referer);
					}
				}
			});
		}
		// shutdown lets the queued tasks run; the unbounded wait makes finishCharpter read the
		// final counters, unless an interrupt ends the wait early.
		pool.shutdown();
		try {
			pool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
		}
		finishCharpter(false);
	}

	private CharpterInfo.Charpter getCharpterInfo(int charpterId) {
		// One-element array so the handler can hand back the answer; SyncHttpClient runs the
		// handler before get returns.
		final CharpterInfo[] result = new CharpterInfo[1];
		RequestParams params = new RequestParams();
		params.put("charpterid", charpterId);
		String url = "http://api.comic.example:21889/android/comic/charpterinfo";
		SyncHttpClient client = new SyncHttpClient();
		client.setConnectTimeout(AppConfig.api_request_timeout);
		client.get(this, url, params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				try {
					result[0] = new Gson().fromJson(responseString, CharpterInfo.class);
				} catch (JsonSyntaxException e) {
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			}
		});
		// A missing answer, bad JSON, a failed request or a nonzero status gives null, which
		// downCharpter treats as failure.
		if (result[0] == null || result[0].getStatus() != 0) {
			return null;
		}
		return result[0].getData();
	}

	// fetches one page with the reader's headers and stores it under its 0-based index
	private void downPage(CharpterImageDb imageDb, int sid, String imageUrl, String referer) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(imageUrl.trim()).openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(5000);
			conn.setRequestProperty("User-Agent", AppConfig.getHttpUa());
			if (referer != null) {
				conn.setRequestProperty("Referer", referer);
			}
			// A page with any status but 200 is simply not stored and not retried, leaving the
			// chapter partly done (1) or failed (-1).
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return;
			}
			InputStream in = conn.getInputStream();
			// The whole image is read into memory before it is stored.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(204800);
			byte[] tmpBuf = new byte[10240];
			int bytes;
			while ((bytes = in.read(tmpBuf)) != -1) {
				buffer.write(tmpBuf, 0, bytes);
			}
			in.close();
			// Bytes reported by addImage's callback; they are added to mBytes only if the image
			// was stored.
			final int[] stored = new int[1];
			boolean ok = imageDb.addImage(sid, new ByteArrayInputStream(buffer.toByteArray()), new CharpterImageDb.IDownStatus() {
				@Override
				public void onDowning(int downloadedBytes) {
					stored[0] += downloadedBytes;
				}
			});
			if (ok) {
				synchronized (mLock) {
					mSuccess++;
					mBytes += stored[0];
					// After a stop the counters still grow, but only finishCharpter writes and
					// broadcasts them.
					if (!mStop) {
						dlDb.updateCharpter(mCurrent.getCharpterid(), mCurrent.getSize(), mTotal, mSuccess);
						dlDb.updateCharpterStatus(mCurrent.getCharpterid(), 4, (int) (mBytes / 1024));
						sendCurrentStatus(4);
					}
				}
			}
		} catch (IOException e) {
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	/**
	 * Final status: after a stop, the status stored by then (2 if the row is gone); -1 for a
	 * failure or no stored page; 0 when every page is stored; 1 when some are. With mTotal 10,
	 * mSuccess 10 gives 0, 7 gives 1 and 0 gives -1.
	 */
	private void finishCharpter(boolean failed) {
		synchronized (mLock) {
			CacheCharpter ch = mCurrent;
			int status;
			// the rows are read and written in one step on the database (its methods lock on it):
			// the screens store a resume (3) without mLock, which a kept status must not overwrite,
			// and no reader may see the chapter done before its comic counts it
			synchronized (dlDb) {
				if (mStop) {
					// stopped by a control (or resumed since): keep the status stored by then
					CacheCharpter now = dlDb.getCharpterById(ch.getCharpterid());
					status = now == null ? 2 : now.getStatus();
				} else if (failed) {
					status = -1;
				} else if (mTotal > 0 && mSuccess >= mTotal) {
					status = 0;
				} else if (mSuccess > 0) {
					status = 1;
				} else {
					status = -1;
				}
				dlDb.updateCharpter(ch.getCharpterid(), ch.getSize(), mTotal, mSuccess);
				dlDb.updateCharpterStatus(ch.getCharpterid(), status, (int) (mBytes / 1024));
				// The comic takes the chapter's status, or 3 while another of its chapters is
				// waiting (3) or downloading (4); this chapter's row was written just above, so it
				// no longer reads as 4.
				if (!mStop) {
					int comicStatus = status;
					ArrayList<CacheCharpter> chs = dlDb.getCharptersByComicId(ch.getComicid(), ch.getComicsrcid());
					if (chs != null) {
						for (CacheCharpter c : chs) {
							if (c.getStatus() == 3 || c.getStatus() == 4) comicStatus = 3;
						}
					}
					dlDb.updateComicStatus(ch.getComicid(), ch.getComicsrcid(), status == 0 ? 1 : 0, comicStatus);
				}
			}
			// Broadcast before mCurrent is cleared, since sendCurrentStatus reads it.
			sendCurrentStatus(status);
			mCurrent = null;
		}
	}

	/**
	 * Needs a current chapter; the counters are read without their own lock, so callers hold
	 * mLock.
	 */
	private void sendCurrentStatus(int status) {
		sendStatus(mCurrent.getComicid(), mCurrent.getComicsrcid(), mCurrent.getCharpterid(), mCurrent.getTitle(),
				status, mTotal, mSuccess, (int) (mBytes / 1024));
	}

	private void sendStatus(int comicId, int comicSrcId, int charpterId, String title, int status, int total, int success, int successSize) {
		Intent intent = new Intent("comic.downservice.downstatus");
		intent.putExtra("comicId", comicId);
		intent.putExtra("comicSrcId", comicSrcId);
		intent.putExtra("charpterid", charpterId);
		intent.putExtra("charpterTitle", title);
		intent.putExtra("status", status);
		// A total of 0 is sent as 1, so success / total is always defined for a receiver.
		intent.putExtra("total", total > 0 ? total : 1);
		intent.putExtra("success", success);
		intent.putExtra("successSize", successSize);
		sendBroadcast(intent);
	}

	// broadcasts status 2 for the waiting chapters a control has just stopped; the running one is
	// broadcast by the worker when it ends
	private void sendStopped(ArrayList<CacheCharpter> chs) {
		if (chs == null) return;
		for (CacheCharpter c : chs) {
			// Only chapters that were waiting (3) when read, before the stop changed their rows.
			if (c.getStatus() == 3) {
				sendStatus(c.getComicid(), c.getComicsrcid(), c.getCharpterid(), c.getTitle(), 2,
						c.getCount(), c.getSuccessdowns(), c.getCachesize());
			}
		}
	}

	private class ControlReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (dlDb == null) return;
			// Missing extras read as -1; a control other than 3, 4 or 5 falls through the switch
			// and does nothing.
			int control = intent.getIntExtra("control", -1);
			int comicId = intent.getIntExtra("comicId", -1);
			int comicSrcId = intent.getIntExtra("comicSrcId", -1);
			int charpterId = intent.getIntExtra("charpterId", -1);
			synchronized (mLock) {
				ArrayList<CacheCharpter> chs;
				switch (control) {
				// 3 stops the current chapter and every comic's queue.
				case 3:
					mStop = true;
					dlDb.updateAllComicStatusForStop();
					break;
				// 4 stops one comic; its chapters are read before the stop update so sendStopped
				// still sees which ones were waiting.
				case 4:
					if (mCurrent != null && mCurrent.getComicid() == comicId && mCurrent.getComicsrcid() == comicSrcId) {
						mStop = true;
					}
					chs = dlDb.getCharptersByComicId(comicId, comicSrcId);
					dlDb.updateComicStatusForStop(comicId, comicSrcId);
					sendStopped(chs);
					break;
				// 5 stops one chapter, the current one included if its id matches.
				case 5:
					if (mCurrent != null && mCurrent.getCharpterid() == charpterId) {
						mStop = true;
					}
					chs = new ArrayList<CacheCharpter>();
					CacheCharpter ch = dlDb.getCharpterById(comicId, comicSrcId, charpterId);
					if (ch != null) chs.add(ch);
					dlDb.updateCharpterStatusForStop(comicId, comicSrcId, charpterId);
					sendStopped(chs);
					break;
				}
			}
		}
	}
}
