package com.galvadex.smartscreen.core.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Assembly {

	@SerializedName("movie_id")
	private String movieId;
	
	@SerializedName("name")
	private String name;
	
	@SerializedName("name_orig")
	private String originalName;	
	
	@SerializedName("fp_file")
	private String fingerprintFile;
	
	@SerializedName("fp_hash")
	private String fingerprintHash;
	
	@SerializedName("arc_file")
	private String archiveFile;
	
	@SerializedName("arc_hash")
	private String archiveHash;
	
	@SerializedName("frames")
	private ArrayList<Frame> frames;
	
	@SerializedName("enable_manual_scroll")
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
		for(Frame f: frames){
			if(f.isVisibleOrEnabled())
				visibleFrames.add(f);
		}
		return visibleFrames.size();
	}
	
	public int findFrameByOffset(int offset) {
		for(Frame f: getFrames()) {
			if(f.getStartOffset()<=offset && f.getEndOffset()>offset)
				return getFrames().indexOf(f);
		}
		return 0;
	}
	
	public ArrayList<Frame> getFrames() {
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
