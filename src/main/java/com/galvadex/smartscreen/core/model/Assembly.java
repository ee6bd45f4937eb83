/*
 * Holds one movie assembly as Gson fills it from JSON, keeping numeric values as strings that are
 * parsed on each access. getFrames sorts the frames in place by start offset whenever it is
 * called. initVisibleFrames builds the filtered list that getVisibleFrames returns, and it must
 * run first, since that list is null until then.
 */
package com.galvadex.smartscreen.core.model;

import com.galvadex.smartscreen.JsonKeys;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Assembly {

	@SerializedName(JsonKeys.MOVIE_ID)
	private String movieId;
	
	@SerializedName(JsonKeys.NAME)
	private String name;
	
	@SerializedName(JsonKeys.ORIGINAL_NAME)
	private String originalName;	
	
	@SerializedName(JsonKeys.FINGERPRINT_FILE)
	private String fingerprintFile;
	
	@SerializedName(JsonKeys.FINGERPRINT_HASH)
	private String fingerprintHash;
	
	@SerializedName(JsonKeys.ARCHIVE_FILE)
	private String archiveFile;
	
	@SerializedName(JsonKeys.ARCHIVE_HASH)
	private String archiveHash;
	
	@SerializedName(JsonKeys.FRAMES)
	private ArrayList<Frame> frames;
	
	@SerializedName(JsonKeys.SCROLL_ENABLED)
	private String isScrollEnabled;
	
	private ArrayList<Frame> visibleFrames;
	
	public String getName() {
		return name;
	}
	public String getOriginalName() {
		return originalName;
	}	
	
	public boolean isScrollEnabled(){
		return Integer.parseInt(isScrollEnabled)>0;
	}
	
	public int getMovieId() {
		return Integer.parseInt(movieId);
	}
	
	public String getFingerprintFile() {
		return fingerprintFile;
	}
	
	public String getFingerprintHash() {
		return fingerprintHash;
	}
	
	public String getArchiveFile() {
		return archiveFile;
	}
	
	public String getArchiveHash() {
		return archiveHash;
	}
	
	public int initVisibleFrames(){
		visibleFrames = new ArrayList<Frame>();
		// Keeps the current order of frames, which is start-offset order only if getFrames has
		// already sorted the list.
		for(Frame f: frames){
			if(f.isVisibleOrEnabled())
				visibleFrames.add(f);
		}
		return visibleFrames.size();
	}
	
	/**
	 * Ranges are half-open: with frames [0,100) and [100,250), offset 100 gives index 1, and no
	 * match gives 0, the same as the first frame.
	 */
	public int findFrameByOffset(int offset) {
		for(Frame f: getFrames()) {
			if(f.getStartOffset()<=offset && f.getEndOffset()>offset)
				return getFrames().indexOf(f);
		}
		return 0;
	}
	
	public ArrayList<Frame> getFrames() {
		// Sorting mutates the shared list, so indices from getActualFrameIndex and
		// findFrameByOffset refer to sorted positions.
		Collections.sort(frames, new Comparator<Frame>() {
	        @Override
	        public int compare(Frame f1, Frame f2){
	            return f1.getStartOffset() - f2.getStartOffset();
	        }
	    });
		return frames;
	}
	
	public int getVisibleFramesCount() {
		return getVisibleFrames().size();
	}
	
	public ArrayList<Frame> getVisibleFrames() {
		return visibleFrames;
	}
	
	public int getActualFrameIndex(Frame frame){
		return this.getFrames().indexOf(frame);
	}
	
	public int getVisibleFrameIndex(Frame frame){
		return this.getVisibleFrames().indexOf(frame);
	}
	
};
