/*
 * Describes one frame of an assembly, with Gson-filled string fields converted on access. A
 * missing offset or style reads as 0 and a missing flag as false, while non-numeric text makes
 * Integer.parseInt throw.
 */
package com.galvadex.smartscreen.core.model;

import com.galvadex.Settings;
import com.galvadex.smartscreen.JsonKeys;
import com.galvadex.smartscreen.core.Core;
import com.google.gson.annotations.SerializedName;

public class Frame {

	@SerializedName(JsonKeys.NAME)
	private String name;
	
	@SerializedName(JsonKeys.TRAILER_NAME)
	private String trailerName;
	
	@SerializedName(JsonKeys.STYLE)
	private String style;
	
	@SerializedName(JsonKeys.IS_INTRO_FRAME)
	private String isIntroFrame; 
	
	@SerializedName(JsonKeys.START_OFFSET)
	private String startOffset;
	
	@SerializedName(JsonKeys.END_OFFSET)
	private String endOffset;
	
	@SerializedName(JsonKeys.VISIBLE)
	private String isVisible;	
		
	public String getName() {
		return name;
	}	
	
	public String getTrailerName() {
		return trailerName;
	}
	
	public int getStyle() {
		return style==null?0:Integer.parseInt(style);
	}
	
	public boolean isIntroFrame(){
		return !(isIntroFrame==null) && Integer.parseInt(isIntroFrame)>0; 
	}
	
	public int getEndOffset() {
		return endOffset==null?0:Integer.parseInt(endOffset);
	}
	
	public int getStartOffset() {
		return startOffset==null?0:Integer.parseInt(startOffset);
	}
	
	public boolean isVisible() {
		return !(isVisible==null) && Integer.parseInt(isVisible)>0;
	}
	
	/**
	 * Short-circuits, so Settings and the Core singleton are consulted only for frames not marked
	 * visible; the key joins the Core's current assembly movie id and the frame name, e.g.
	 * "42:opening".
	 */
	public boolean isVisibleOrEnabled() {
		return this.isVisible()							// Visible in JSON settings
				|| 										// OR
				Settings.instance().isFrameEnabled(		// Enabled locally
						Core.instance().getAssembly().getMovieId()+":"+this.getName()) 
				|| this.isIntroFrame();					// OR (it is intro)
	}
};
