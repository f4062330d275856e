/*
 * Mutable record of one download, filled through setters and read back through getters. The public
 * index is read and written directly, and the rest are private fields behind accessors. progress
 * and totalsize start at -1, meaning no count is known yet.
 */
package com.belvaren.vendors.downloader;

/**
 * One download: the order's BID as uid, where it comes from and goes to, and how far it got.
 * Statuses are MainLoop's: 0 new, 1 queued for check, 2 checking, 3 ready, 4 downloading,
 * 5 completed, 6 paused, 7 broken.
 */
public class DownloadItem {
	public int index;

	private String uid;
	private String title;
	private String url;
	private String local_url;
	private String filename;
	/**
	 * When a download is paused, BasketTest expects this value to equal the length of the partly
	 * written file.
	 */
	private long progress = -1;
	private long totalsize = -1;
	private int status = 0;

	public String getUid() { return uid; }
	public void setUid(String uid) { this.uid = uid; }

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }

	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }

	public String getLocalUrl() { return local_url; }
	public void setLocalUrl(String local_url) { this.local_url = local_url; }

	public String getFilename() { return filename; }
	public void setFilename(String filename) { this.filename = filename; }

	public long getProgress() { return progress; }
	public void setProgress(long progress) { this.progress = progress; }

	public long getTotalsize() { return totalsize; }
	public void setTotalsize(long totalsize) { this.totalsize = totalsize; }

	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }
}
