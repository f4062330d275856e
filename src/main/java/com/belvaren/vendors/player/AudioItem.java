/*
 * Plain holder for one track of the player. position and index are public fields that callers read
 * and write directly. uid, title, author, local_url and duration are private and are reached only
 * through their getters and setters.
 */
package com.belvaren.vendors.player;

/**
 * One track of the player's list: a downloaded audio book, its position in ms and its slot index
 * in the tracklist preferences.
 */
public class AudioItem {
	public int position;
	public int index;

	private String uid;
	private String title;
	private String author;
	private String local_url;
	private long duration;

	public String getUid() { return uid; }
	public void setUid(String uid) { this.uid = uid; }

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }

	public String getAuthor() { return author; }
	public void setAuthor(String author) { this.author = author; }

	public String getLocalUrl() { return local_url; }
	public void setLocalUrl(String local_url) { this.local_url = local_url; }

	public long getDuration() { return duration; }
	public void setDuration(long duration) { this.duration = duration; }
}
