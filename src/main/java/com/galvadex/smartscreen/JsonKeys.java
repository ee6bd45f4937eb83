/*
 * Collects the JSON field names for movies, frames, fingerprints and archives as string constants.
 * Some Java names differ from their keys: ORIGINAL_NAME is "name_orig" and SCROLL_ENABLED is
 * "enable_manual_scroll", so match incoming JSON by the key value.
 */
package com.galvadex.smartscreen;

public class JsonKeys {

    public static final String VISIBLE = "visible";

    public static final String NAME = "name";

    public static final String START_OFFSET = "startOffset";

    public static final String END_OFFSET = "endOffset";

    public static final String IS_INTRO_FRAME = "isIntroFrame";

    public final static String MOVIES = "movies";

    public final static String ORIGINAL_NAME = "name_orig";

    public final static String TRAILER_NAME = "trailerName";

	public static final String LOGO = "logo";

	public static final String FRAMES = "frames";

    public static final String MOVIE_ID = "movie_id";

    public static final String STYLE = "style";

    /**
     * Fingerprint data and archive data each use a file key paired with a hash key.
     */
    public static final String FINGERPRINT_FILE = "fp_file";

    public static final String FINGERPRINT_HASH = "fp_hash";

    public static final String ARCHIVE_FILE = "arc_file";

    public static final String ARCHIVE_HASH = "arc_hash";

    public static final String SCROLL_ENABLED = "enable_manual_scroll";

}
