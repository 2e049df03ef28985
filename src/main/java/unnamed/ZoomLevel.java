package unnamed;

/* For handling different zoom scales in the mapping data
 * Provides an easy way to obtain scale sizes for conversion
 * of coordinates to pixels
 */
public final class ZoomLevel {

	/**
	 * Map size in pixels at this level
	 */
	public final int scale;

	/**
	 * The zoom level, from 1 to 17
	 */
	public final int level;
    /**
     * Index i holds level i+1, with scale 256·2^i, so level 1 is 256 and level 17 is 256·65536 =
     * 16777216.
     */
    private final static ZoomLevel[] LEVELS = new ZoomLevel[17];
    static {
        int scale =256;
        for (int i = 1; i<=17; i++ ) {
            LEVELS[i - 1] = new ZoomLevel (i,  scale);
            scale *=2;
        }
    }
	private ZoomLevel (final int level,final int scale){
		this.level = level;
		this.scale = scale;
	}


	/**
	 * Get the zoom level for a level int value
	 * @param level value between 1 and 17
	 * @return a ZoomLevel object or null if the level value is out of range
	 */
	public static ZoomLevel forLevel(final int level) {
		ZoomLevel result = null;

		if (level >= 1 && level <= 17) {
			result = LEVELS[level - 1];
		}

		return result;
	}

	/**
	 * Get the ratio of the other scale to this scale
	 * @param subZoom scale to compare
	 * @return scale number
	 */
	public final int ratioTo(final ZoomLevel subZoom){
		// Exact only when subZoom is this level or finer, for example level 3 (1024) against level
		// 1 (256) gives 4. A coarser subZoom gives 0.
		return subZoom.scale / this.scale;
	}

	/**
	 * If this level is higher, so finer, than the other
	 * @param rhs right hand side
	 * @return true if yes
	 */
	public final boolean isFinerThan(final ZoomLevel rhs){
		boolean ret=false;
		if(level>rhs.level) ret=true;
		return ret;
	}

	/**
	 * Get the next level in; below level 7 one level is skipped
	 * @return zoom level or null
	 */
	public final ZoomLevel zoomIn(){
		ZoomLevel ret;
		// Steps by 2 below level 7, so from level 1 the path runs 3, 5, 7, 8, and 16 or 17 lead to
		// null.
		if (level < 7) ret = forLevel(level + 2);
		else  ret = forLevel(level + 1);
		return ret;
	}

	/**
	 * Get the next level out; up to level 7 one level is skipped
	 * @return zoom level or null
	 */
	public final ZoomLevel zoomOut(){
		ZoomLevel ret;
		// Mirrors zoomIn: levels up to 7 drop by two, so level 1 or 2 yields null.
		if (level <= 7)  ret=forLevel(level - 2);
		else ret=forLevel(level - 1);
		return ret;
	}


}
