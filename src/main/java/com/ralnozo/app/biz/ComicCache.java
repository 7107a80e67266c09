package com.ralnozo.app.biz;

import android.content.Context;
import android.content.Intent;

import com.ralnozo.app.db.DownLoadInfoDb;
import com.ralnozo.app.srv.ComicDownloadSrv;
import com.ralnozo.app.struct.ComicInfoCharpter;
import com.ralnozo.app.util.L;
import com.ralnozo.app.util.NoSDcardException;

import java.util.ArrayList;

/**
 * Records comics and chapters for download in DownLoadInfoDb and starts ComicDownloadSrv to work
 * through them.
 */
public class ComicCache {

	private Context context = null;
	private DownLoadInfoDb dlDb = null;
	
	/**
	 * Declares NoSDcardException, so callers must handle a failed construction.
	 */
	public ComicCache(Context context) throws NoSDcardException{
		this.context = context;
		dlDb = DownLoadInfoDb.getInstance(this.context);
	}
	
	/*
	 * addComicCache
	 * 
	 * @param int comic_id
	 * 
	 * @param String comic_title
	 * 
	 * @param int comic_src_id
	 * 
	 * @param String comic_src_url
	 * 
	 * @param ArrayList<ComicInfoCharpter> charpters
	 */
	public void addCacheTask(int comic_id, String comic_title, int comic_src_id, String comic_src_url, ArrayList<ComicInfoCharpter> charpters){
		// Ids below 1 and a null or empty chapter list record nothing.
		if(comic_id < 1 || comic_src_id < 1 || charpters == null || charpters.size() == 0){
			return;
		}
		
		// Add comic info
		boolean isAddComic = dlDb.addComic(comic_id, comic_title, comic_src_id, comic_src_url, 3);
		// Failure is only logged; chapters are still added.
		if(!isAddComic){
			L.e("ComicCache", "addComic error");
		}
		
		// Add charpters info
		for(ComicInfoCharpter charpter : charpters){
			dlDb.addCharpter(comic_id, comic_src_id, charpter.getId(), charpter.getTitle(), charpter.getSize(), charpter.getCounts(), 3);
		}
	}
	
	/* sendAllComicCacheTask */
	public void sendAllComicCacheTask() {
		// Rows are marked waiting before the service starts so it finds them.
		dlDb.updateAllComicStatusForWait();
		Intent i = new Intent(context, ComicDownloadSrv.class);
		context.startService(i);
	}
	
	/* sendComicCacheTask
	 * 
	 * @param comic_id = if greater than zero
	 * @param comic_site_id
	 */
	public void sendComicCacheTask(int comic_id, int comic_site_id) {
		if(comic_id<1){
			return;
		}
		dlDb.updateComicStatusForWait(comic_id, comic_site_id);
		Intent i = new Intent(context, ComicDownloadSrv.class);
		context.startService(i);
	}
	
	/*sendCharpterTask
	 * @param comic_id = if greater than zero
	 * @param comic_site_id
	 * @param chapter_id = if greater than zero
	 */
	public void sendCharpterCacheTask(int comic_id, int comic_site_id, int chapter_id){
		// comic_site_id is not checked; only the two ids must be positive.
		if(comic_id < 1 || chapter_id < 1)
			return;
		
		dlDb.updateCharpterStatusForWait(comic_id, comic_site_id, chapter_id);
		Intent i = new Intent(context, ComicDownloadSrv.class);
		context.startService(i);
	}
	
	
}
