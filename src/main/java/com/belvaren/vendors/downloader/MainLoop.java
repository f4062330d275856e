/*
 * Runs a background loop that, every half second, moves download entries through a status cycle:
 * queued items are probed with an HTTP request, ready items are downloaded to external storage,
 * and the progress notification is refreshed. A probe and a download each run on their own worker
 * thread, at most one of each at a time. The fields holding each worker and its current item are
 * shared with the loop, which starts a new worker only after the previous one clears them. A
 * network failure in either worker pauses probing and downloading for a while. The loop stops
 * itself once the download service is gone, or once no screen is open and every entry is complete.
 */
package com.belvaren.vendors.downloader;

import android.os.Environment;
import android.os.StatFs;

import com.belvaren.extended.Constants;
import com.belvaren.vendors.HackedLog;
import com.belvaren.vendors.MainScreen;
import com.belvaren.vendors.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class MainLoop extends Thread
{

	private final static String TAG = "% MainLoop %";
	/**
	 * Set by the constructor and cleared when run() ends, so it is non-null only while a loop
	 * exists.
	 */
	public static MainLoop instance = null;
	private volatile boolean mAbort = false;

	private int last_check_index = 0;
	private Thread thread_check_item = null;
	private DownloadItem current_check_item = null;
	private long last_check_time = 0;
	private long last_update_time = 0;
	private boolean b_closing = false;

	private int last_download_index = 0;
	private Thread thread_download_item = null;
	private DownloadItem current_download_item = null;
	/**
	 * -1 means no pause; otherwise it holds the time of the last network failure, and checking and
	 * downloading are skipped until TIMEOUT_WHEN_NO_NETWORK ms after it.
	 */
	private long time_out_for_download = -1;
	
	public MainLoop()
	{
		mAbort = false;
		instance = this;
	}

	/**
	 * Ends any network pause, so the next pass checks and downloads again at once.
	 */
	public void awake()
	{
		time_out_for_download = -1;
	}
	@Override
	public void run()
	{
		HackedLog.d(TAG, "main loop");
		b_closing = false;

		while (!mAbort)
		{
			if (time_out_for_download == -1)
			{
				checkItem();
				downloadItem();
				updateList();
			}
			else
			{
				// Once the pause has run its full length it is cleared, and work resumes on the
				// following pass.
				if (time_out_for_download + Constants.TIMEOUT_WHEN_NO_NETWORK < System
						.currentTimeMillis())
				{
					time_out_for_download = -1;
				}
			}

			try
			{
				if (time_out_for_download != -1)
				{
					// таймаут для пауз, используемых для снижения частоты проверки на наличие интернета
					long t = (System.currentTimeMillis() - time_out_for_download)
							- Constants.TIMEOUT_WHEN_NO_NETWORK;
					// t is the time elapsed since the failure minus the pause length, so it stays
					// negative while the pause runs and the loop then sleeps the default 500 ms.
					if (t > 500)
						sleep(t);
					else
						sleep(500);
				}
				else
				{
					sleep(500);
				}

			}
			catch (InterruptedException e) {}

			checkUselessService();
			
		}

		thread_check_item = null;
		instance = null;
		HackedLog.d(TAG, "main loop end");
	}

	public void abort()
	{
		mAbort = true;
	}

	/**
	 * The stop is wanted either when the service has gone, or when no main screen exists and every
	 * entry has status 5; an empty list also counts as all complete.
	 */
	private void checkUselessService()
	{
		boolean b_exit = false;
		
		if (DownloaderService.instance == null)
		{
			b_exit = true;
			HackedLog.d(TAG, "checkUselessService 1");
		}
		else 
		{
			if (MainScreen.instance == null)
			{
				ArrayList<DownloadItem> list = DownloaderService.instance
						.getDownloadsItem();
				b_exit = true;
				for (int i = 0; i < list.size(); i++)
				{
					DownloadItem item = list.get(i);
					// 5: download completed
					if (item.getStatus() != 5)
					{
						b_exit = false;
					}
				}
				
			}
		}
		// b_closing makes sure only one stop thread is started, even though this runs on every
		// pass.
		if (b_exit && !b_closing)
		{
			b_closing = true;

			// sleep must, for finish main thread listener
			Thread thread = new Thread(new Runnable()
			{
				public void run()
				{
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
					
					HackedLog.d(TAG, "checkUselessService exit :(");
					abort();
					DownloaderService.actionStop();
				}
			});
			thread.start();
		}
	}

	public DownloadItem getCurrentDownload()
	{
		return current_download_item;
	}

	/**
	 * Probes the URL of current_check_item: a 200 reply makes it ready to download (3), and
	 * anything else returns it to the check queue (1).
	 */
	Runnable runnableCheckItem = new Runnable()
	{
		@Override
		public void run()
		{
			boolean b_result = false;
			HackedLog.d(TAG, "check thread: " + current_check_item.getUrl());

			URLConnection conn = null;
			try
			{

				URL aURL = new URL(current_check_item.getUrl());
				conn = aURL.openConnection();
				conn.connect();

				if (((HttpURLConnection) conn).getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					// нашли
					b_result = true;
				}
			}
			catch (Exception e)
			{
				HackedLog.e("Check availability", e.toString());
				// Any failure also pauses the main loop for the no-network delay.
				time_out_for_download = System.currentTimeMillis();
			}
			finally
			{
				if (conn != null)
				{
					((HttpURLConnection) conn).disconnect();
				}
			}

			if (b_result)
			{
				// можно качать
				current_check_item.setStatus(3);
				HackedLog.d(TAG, "check OK");
			}
			else
			{
				// не качаем, в лист
				current_check_item.setStatus(1);
				HackedLog.d(TAG, "check NOT OK");
			}
			DownloaderService.saveDownloadItem(DownloaderService.instance,
					current_check_item);
			HackedLog.d(TAG, "end check thread");
			// Clearing this lets checkItem start the next probe.
			thread_check_item = null;
		}
	};

	/**
	 * Probes at most one item every REREQUEST_DELAY ms, scanning the list round-robin from just
	 * after the last item probed.
	 */
	private void checkItem()
	{
		ArrayList<DownloadItem> list = DownloaderService.instance
				.getDownloadsItem();

		if (thread_check_item == null && !list.isEmpty())
		{
			long cur_time = System.currentTimeMillis();
			if (last_check_time + Constants.REREQUEST_DELAY > cur_time)
			{
				// рано проверять
			}
			else
			{
				last_check_time = cur_time;
				current_check_item = null;

				DownloadItem item = null;
				// The modulo keeps the saved index inside the list if entries were removed; the
				// scan then visits every entry once, ending at startpos. With 3 items and an index
				// of 1, it looks at 2, 0 and then 1.
				int startpos = last_check_index %= list.size();
				HackedLog.d(TAG, "checking 1 step");
				do
				{
					last_check_index++;

					if (last_check_index >= list.size())
					{
						last_check_index = 0;
					}

					item = list.get(last_check_index);

					// 1: queued for checking, 2: checking
					if (item.getStatus() == 1)
					{
						// Status 2 is set before the thread starts, so a later scan cannot pick
						// the same item again.
						item.setStatus(2);
						current_check_item = item;
						break;
					}

				} while (startpos != last_check_index);

				if (current_check_item != null)
				{
					HackedLog.d(TAG, "create check thread! ");
					thread_check_item = new Thread(runnableCheckItem);
					thread_check_item.start();
				}
			}
		}
	}

	/**
	 * Returns the first entry already in status 4, so a download left in that state is continued
	 * before any new one is picked.
	 */
	private DownloadItem findDownloadingItem()
	{
		ArrayList<DownloadItem> list = DownloaderService.instance
				.getDownloadsItem();
		DownloadItem item = null;

		if (!list.isEmpty())
		{
			for (int i = 0; i < list.size(); i++)
			{
				item = list.get(i);

				// 4: downloading
				if (item.getStatus() == 4)
				{
					HackedLog.d(TAG, "findDownloadingItem: item founded");
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * Downloads current_download_item, resuming with a Range request when the partial file on disk
	 * matches the saved progress, then sets its final status and clears the shared fields.
	 */
	Runnable runnableDownloadItem = new Runnable()
	{
		public void run()
		{
			boolean b_result = false;
			HackedLog.d(TAG, "download thread");

			URLConnection conn = null;
			BufferedInputStream in = null;
			FileOutputStream fout = null;
			boolean end_of_file_was_reached = false;
			int code = 0;

			boolean b_not_enoght_space = false;
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
					.getPath());
			// The free space is measured once, before the request, and later compared with the
			// whole file size.
			long sdAvailSize = (long) stat.getAvailableBlocks()
					* (long) stat.getBlockSize();

			try
			{
				String surl = current_download_item.getUrl();
				URL aURL = new URL(surl);
				conn = aURL.openConnection();

				boolean b_ok_file = false;
				long progress_full = current_download_item.getTotalsize();
				long progress_current = current_download_item.getProgress();
				String local_url = current_download_item.getLocalUrl();
				String filename = current_download_item.getFilename();
				HackedLog.i(TAG, "[size:" + progress_full + "]"
						+ "[progress:" + progress_current + "]" + "[local_url:"
						+ local_url + "]" + "[url:" + surl + "]");

				// A resume is only attempted when a path, a name, a positive size and positive
				// progress are all saved, and the file's real length equals that progress and is
				// still short of the size.
				if (local_url != null && progress_full > 0
						&& progress_current > 0 && filename != null)
				{
					File file = new File(local_url + filename);
					progress_current = file.length();
					if (progress_current == current_download_item
							.getProgress()
							&& progress_current < progress_full)
						b_ok_file = true;
					HackedLog.i(TAG, "[file_length:" + progress_current + "]");
				}

				if (!b_ok_file)
				{
					progress_current = 0;
					progress_full = 0;
					local_url = null;
					current_download_item.setTotalsize(progress_full);
					current_download_item.setProgress(progress_current);
					current_download_item.setLocalUrl(local_url);
				}
				else
				{
					// For a saved progress of 4096 of 10000 bytes this requests "bytes=4096-9999".
					String rab = "bytes=" + progress_current + "-"
							+ (progress_full - 1);
					conn.addRequestProperty("Range", rab); // continue download ;)
					HackedLog.i(TAG, rab);
				}
				DownloaderService.saveDownloadItem(DownloaderService.instance,
						current_download_item);

				conn.connect();

				code = ((HttpURLConnection) conn).getResponseCode();

				if (code == HttpURLConnection.HTTP_OK
						|| code == HttpURLConnection.HTTP_PARTIAL)
				{
					// Sets the folder and file name from the reply only if the item has none yet.
					updateLocalPath(conn.getHeaderField("Content-Disposition"));

					// download the file
					in = new BufferedInputStream(conn.getInputStream());
					File my_file = new File(current_download_item.getLocalUrl()
							+ current_download_item.getFilename());

					// A server that ignores Range sends the whole file with 200, so it starts afresh.
					if (code == HttpURLConnection.HTTP_OK)
						progress_current = 0;
					if (progress_current <= 0)
					{
						my_file.delete();
						HackedLog.i(TAG, "delete file");
						my_file.createNewFile();
						// Content-Length is taken as the new total, or -1 when the header is
						// missing; in that case the space check below always passes.
						current_download_item
								.setTotalsize(conn.getHeaderFieldInt(
										"Content-Length", -1));
					}

					HackedLog.i(TAG, "storage free space: " + sdAvailSize
							+ "   " + current_download_item.getTotalsize());

					if (sdAvailSize <= current_download_item.getTotalsize())
					{
						b_not_enoght_space = true;
					}
					else
					{
						HackedLog.i(TAG, "start download: "
								+ current_download_item.getLocalUrl()
								+ current_download_item.getFilename()
								+ " from: " + current_download_item.getUrl());

						fout = new FileOutputStream(my_file, true);

						byte[] buffer = new byte[1024 * 16];

						// The loop also stops when the status changes from 4, or when
						// cancelDownload clears thread_download_item.
						while (current_download_item.getStatus() == 4
								&& thread_download_item != null)
						{
							int len = in.read(buffer, 0, buffer.length);
							if (len < 1)
							{
								HackedLog.i(TAG,
										"[ID:"
												+ current_download_item
														.getFilename()
												+ ","
												+ current_download_item.getTitle()
												+ "] Content-Length : "
												+ current_download_item
														.getTotalsize()
												+ ", really : "
												+ current_download_item
														.getProgress());
								end_of_file_was_reached = true;
								break;
							}
							fout.write(buffer, 0, len);
							fout.flush();

							progress_current += len;
							current_download_item.setProgress(progress_current);
							// Progress is saved after each 16 KB chunk so that a later run can
							// resume from the bytes already written.
							DownloaderService.saveDownloadItem(
									DownloaderService.instance,
									current_download_item);
							DownloaderService
									.notifyListenersProgress(current_download_item);
						}
						// Set even when the loop was stopped early; the status check below then
						// marks the item paused.
						b_result = true;
					}
				}

			}
			catch (Exception e)
			{
				HackedLog.e("download availability", e.toString());
				time_out_for_download = System.currentTimeMillis();
			}
			finally
			{
				if (in != null)
					try
					{
						in.close();
					}
					catch (IOException e)
					{
						HackedLog.e(TAG, "exception 1: ", e);
					}
				if (fout != null)
					try
					{
						fout.close();
					}
					catch (IOException e)
					{
						HackedLog.e(TAG, "exception 3: ", e);
					}
				if (conn != null)
				{
					((HttpURLConnection) conn).disconnect();
				}
			}

			if (b_result)
			{
				DownloaderService
						.notifyListenersProgress(current_download_item);
				// && binds tighter than ||: the item is complete when progress equals the total,
				// or when the stream ended and the size was unknown.
				if (current_download_item.getProgress() == current_download_item
						.getTotalsize()
						|| end_of_file_was_reached
						&& current_download_item.getTotalsize() < 1)
				{
					// 5: completed
					current_download_item
							.setStatus(5);
					HackedLog.d(TAG, "download OK");
				}
				else
				{
					HackedLog.d(TAG, "download PAUSED");
					// 6: paused
					current_download_item
							.setStatus(6);
				}
				if (DownloaderService.instance != null)
					DownloaderService.instance
							.updateNotificationComplited(current_download_item);
			}
			else
			{
				if (code == HttpURLConnection.HTTP_NOT_FOUND)
				{
					// 7: broken
					current_download_item
							.setStatus(7);
					HackedLog.d(TAG, "download break");
				}
				else
				{
					// paused when out of space, otherwise ready to retry
					current_download_item
							.setStatus(b_not_enoght_space ? 6
									: 3);
					HackedLog.d(TAG, "download NOT OK");
				}
			}

			DownloaderService.saveDownloadItem(DownloaderService.instance,
					current_download_item);
			DownloaderService.notifyListener(current_download_item);
			// Clearing the item and then the thread lets downloadItem pick the next entry on a
			// later pass.
			current_download_item = null;
			if (DownloaderService.instance != null)
				DownloaderService.cancelNotification(
						Constants.DOWNLOADER_NOTIFICATION_ID, DownloaderService.instance);
			thread_download_item = null;
			HackedLog.d(TAG, "end download thread");
		}
	};

	/**
	 * Starts a download only when none is running: an entry already in status 4 comes first, else
	 * the next status-3 entry found round-robin from the last index.
	 */
	private void downloadItem()
	{
		ArrayList<DownloadItem> list = DownloaderService.instance
				.getDownloadsItem();

		if (thread_download_item == null && !list.isEmpty()
				&& current_download_item == null)
		{
			current_download_item = findDownloadingItem();

			int startpos = last_download_index %= list.size();

			if (current_download_item == null)
			{
				do
				{
					last_download_index++;

					if (last_download_index >= list.size())
					{
						last_download_index = 0;
					}

					DownloadItem item = list.get(last_download_index);

					// 3: ready to download
					if (item.getStatus() == 3)
					{
						current_download_item = item;
						break;
					}
				} while (startpos != last_download_index);
			}

			if (current_download_item != null)
			{
				// Status 4 is saved before the thread starts, so after a restart
				// findDownloadingItem finds this entry again.
				current_download_item
						.setStatus(4);
				DownloaderService.saveDownloadItem(DownloaderService.instance,
						current_download_item);
				HackedLog.d(TAG, "create download thread! ");
				thread_download_item = new Thread(runnableDownloadItem);
				thread_download_item.start();
			}
		}
	}

	/**
	 * Limits notification updates for the running download to one every 500 ms.
	 */
	private void updateList()
	{
		if (current_download_item == null)
			return;
		if (last_update_time != 0
				&& last_update_time + 500 >= System.currentTimeMillis())
			return;
		DownloaderService.instance.updateNotification(current_download_item);
		last_update_time = System.currentTimeMillis();
	}

	/**
	 * Picks a file name and target folder, and runs only when the saved path is null or at most 5
	 * characters long.
	 */
	private void updateLocalPath(String content_disposition)
	{
		int index;
		String filename = null;
		String local_url = current_download_item.getLocalUrl();
		String title = current_download_item.getTitle();

		if (local_url == null || local_url.length() <= 5)
		{
			if (content_disposition != null
					&& !content_disposition.equals(""))
			{
				HackedLog.i(TAG, "[content_disposition:"
						+ content_disposition + "]");
				// The name is the text between the first two double quotes: for attachment;
				// filename="book.epub" it is book.epub. Without a quote indexOf gives -1, the
				// increment makes it 0, and the title fallback is used.
				index = content_disposition.indexOf('"');
				index++;
				int index_end = content_disposition.indexOf('"', index);
				if (index > 0 && index_end >= 0)
				{
					filename = content_disposition.substring(index, index_end);
					filename = Util.removePoints(filename);
				}
				else
				{
					// no quoted file name in the header
					filename = Util.getFilename(title) + ".epub";
				}
				HackedLog.i(TAG, "[filename:" + filename + "]");
			}
			else
			{
				String filename_base = Util.getFilename(title);
				filename = filename_base + ".epub";
			}

			String sd = Environment.getExternalStorageDirectory().getPath();

			String filename_lc = filename.toLowerCase().trim();
			// The extension picks the folder: audio types go to AudioBooks, PDF files to Journals,
			// and all other files to eBooks/import.
			if (filename_lc.endsWith(".mp3") || filename_lc.endsWith(".mp4")
					|| filename_lc.endsWith(".aac")
					|| filename_lc.endsWith(".ac3")
					|| filename_lc.endsWith(".vqf"))
			{
				local_url = sd + "/AudioBooks/";
				File dir = new File(sd + "/AudioBooks");
				dir.mkdir();
			}
			else if (filename_lc.endsWith(".pdf"))
			{
				local_url = sd + "/Journals/";
				File dir = new File(sd + "/Journals");
				dir.mkdir();
			}
			else
			{
				local_url = sd + "/eBooks/import/";
				// mkdir creates one level only, so eBooks is made before its import folder.
				File dir = new File(sd + "/eBooks");
				dir.mkdir();
				dir = new File(sd + "/eBooks/import");
				dir.mkdir();
			}

			current_download_item.setLocalUrl(local_url);
			current_download_item.setFilename(filename);

			DownloaderService.saveDownloadItem(DownloaderService.instance,
					current_download_item);
		}
	}

	/**
	 * Clearing the field stops the download loop after its current read; join then waits until the
	 * worker has saved the final status and cleaned up.
	 */
	public void cancelDownload()
	{
		Thread cur_th = thread_download_item;
		thread_download_item = null;
		if (cur_th != null)
		{
			try {
				cur_th.join();
			} catch (InterruptedException e) {}
		}
	}

}
