/*
 * Holds one playable item's metadata: title, album, a content kind fixed at construction, where
 * its files live, and audio file with duration, a GIF, or timed slides. Slides are created only
 * through addSlide, which uses the inner MediaSlide's private setters, and callers read the live
 * list from getSlides.
 */
package com.gardemex.jambite.mediaplayer;

import java.util.ArrayList;

public class MediaContent {
	private String title;
	private String album;
	private int type;
	public static final int AUDIO_CONTENT = 0;
	public static final int GIF_CONTENT = 1;
	public static final int SLIDE_CONTENT = 2;
	
	/**
	 * Location codes share numeric values with the content kinds (URL_LOCATION equals
	 * SLIDE_CONTENT), so keep them in separate fields.
	 */
	public static final int URL_LOCATION = 2;
	public static final int ASSET_LOCATION = 1;
	
	/**
	 * New content counts as URL-hosted unless setFileLocationType says otherwise.
	 */
	private int fileLocationType = URL_LOCATION;
	
	private String gif;
	private String audioDuration;
	private String audioFile;
	private ArrayList<MediaSlide> slides = new ArrayList<MediaSlide>();
	public MediaContent(int type){
		this.type = type;
	}
	public int getFileLocationType() {
		return fileLocationType;
	}
	public void setFileLocationType(int fileLocationType) {
		this.fileLocationType = fileLocationType;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getAlbum() {
		return album;
	}
	public void setAlbum(String album) {
		this.album = album;
	}
	public int getType() {
		return type;
	}
	public String getAudioDuration() {
		return audioDuration;
	}
	public void setAudioDuration(String audioDuration) {
		this.audioDuration = audioDuration;
	}
	public String getAudioFile() {
		return audioFile;
	}
	public void setAudioFile(String audioFile) {
		this.audioFile = audioFile;
	}
	public String getGif() {
		return gif;
	}
	public void setGif(String gif) {
		this.gif = gif;
	}
	
	
	public ArrayList<MediaSlide> getSlides() {
		return slides;
	}
	/**
	 * Slides keep insertion order. The controller reads slideTime as milliseconds and picks slides
	 * by list position, so add them in time order.
	 */
	public void addSlide(long id, int slideTime, String slideContent) {
		MediaSlide slide = new MediaSlide();
		slide.setSlideContent(slideContent);
		slide.setSlideTime(slideTime);
		slide.setId(id);
		this.slides.add(slide);
	}
	/**
	 * Non-static inner class, so each slide is tied to its MediaContent, and only the outer class
	 * can set its time and content.
	 */
	public class MediaSlide{
		private int slideTime;
		private String slideContent;
		private long id;
		public int getSlideTime() {
			return slideTime;
		}
		private void setSlideTime(int slideTime) {
			this.slideTime = slideTime;
		}
		public String getSlideContent() {
			return slideContent;
		}
		private void setSlideContent(String slideContent) {
			this.slideContent = slideContent;
		}
		public long getId() {
			return id;
		}
		public void setId(long id) {
			this.id = id;
		}
		
	}
}
