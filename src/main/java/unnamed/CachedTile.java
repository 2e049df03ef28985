/*
 * Holds one 64x64 map tile keyed by a TileCoord. The encoded bytes arrive once through setData,
 * and getImage decodes them lazily and keeps the Image until releaseImage drops it. Until data
 * arrives, getImage returns a shared placeholder loaded on first need, either the blank or the
 * loading picture depending on the tile. Every getImage call stamps lastUsed, and equality and
 * hashing follow the key alone.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class CachedTile {
	private byte[] data;
	private Image image;
	public long lastUsed;
	public final TileCoord key;
	private final boolean useBlank;
	private static Image loadingImage;
	private static Image blankImage;
	/**
	 * Static, so the 800 ms limit on System.gc covers decodes across all tiles, not each tile
	 * separately.
	 */
	private static long lastGcTime = 0L;

	public CachedTile(TileCoord key, Image image) {
		this(key, image, false);
	}

	public CachedTile(TileCoord key, Image image, boolean useBlank) {
		this.key = key;
		this.useBlank = useBlank;
		this.image = image;
		this.lastUsed = 0L;
	}

	/**
	 * Drops the decoded image only when the bytes are kept, so getImage can decode it again; a
	 * tile with no data keeps whatever image it was given.
	 */
	public final void releaseImage() {
		if (hasData()) {
			image = null;
		}
	}

	public final boolean hasData() {
		return data != null;
	}

	public final int getDataSize() {
		return data != null ? data.length : 0;
	}

	private Image decodeImage() {
		// collect garbage at most every 800 ms before decoding
		if (System.currentTimeMillis() > lastGcTime + 800L) {
			System.gc();
			lastGcTime = System.currentTimeMillis();
		}

		return Image.createImage(data, 0, data.length);
	}

	/**
	 * A tile without data returns the placeholder without caching it, so a later setData is still
	 * picked up. A decoded image that is not 64x64 throws rather than being drawn.
	 */
	public final Image getImage() {
		lastUsed = System.currentTimeMillis();
		if (image == null) {
			if (!hasData()) {
				return getPlaceholder();
			}
			image = decodeImage();
		}
		if (image == null) {
			throw new NullPointerException("null image");
		}
		if (image.getHeight() == 64 && image.getWidth() == 64) {
			return image;
		} else {
			throw new IllegalArgumentException("wrong image size: " + image.getWidth() + " " + image.getHeight());
		}
	}

	private Image getPlaceholder() {
		if (blankImage == null || loadingImage == null) {
			loadPlaceholders();
		}
		return useBlank ? blankImage : loadingImage;
	}

	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof CachedTile)) {
			return false;
		} else {
			CachedTile other = (CachedTile)obj;
			if (key == null) {
				if (other.key == null) {
					return true;
				}
				return false;
			} else {
				return key.equals(other.key);
			}
		}
	}

	public final int hashCode() {
		return key != null ? key.hash : 0;
	}

	public final String toString() {
		return key.toString() + (data != null ? ("B" + data.length) : "B?");
	}

	/**
	 * Bytes can be set only once; a second call throws. The image is cleared so that the next
	 * getImage decodes the new bytes.
	 */
	public final synchronized void setData(byte[] data) {
		if (hasData()) {
			throw new RuntimeException("Tile already complete");
		}
		this.data = data;
		this.image = null;
	}

	private static void loadPlaceholders() {
		try {
			loadingImage = Image.createImage("/loading_tile.png");
			blankImage = Image.createImage("/blank_tile.png");
		} catch (IOException e) {
			// If either resource fails to load, both placeholders become the same blank 64x64
			// image.
			loadingImage = blankImage = Image.createImage(64, 64);
			Logger.logError("MAP", e);
		}
	}
}
