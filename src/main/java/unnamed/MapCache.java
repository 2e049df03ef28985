/*
 * Keeps the map view state (center, zoom, layer and view size) and turns it into tile requests and
 * drawing through a TileCache. setCenterZoom recomputes the base tile key and the pixel anchor,
 * which both screen projection and paintTiles rely on, so every change of center, zoom or layer
 * passes through it. paintTiles walks a grid of tiles around the base tile, asks the cache for
 * each one with a priority based on distance, and draws it when graphics is given; before that,
 * pan posts view updates to the server. Center, zoom and layer are saved in a versioned preference
 * record by flush and read back in the constructor.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class MapCache {
	private final TileCache cache;
	private int viewHeight = 0;
	private int viewWidth = 0;
	/**
	 * Half the view size, which is the screen point where the center is drawn; extraTilesX/Y are
	 * the grid radius in tiles. All of these are zero until setViewSize is called.
	 */
	private int offsetX = 0;
	private int offsetY = 0;
	private int extraTilesX = 0;
	private int extraTilesY = 0;
	public Coordinate center;
	/**
	 * previousCenter/previousZoom are the last target sent to the server, and
	 * earlierCenter/earlierZoom the one before it; pan compares against both.
	 */
	private Coordinate previousCenter = null;
	private ZoomLevel previousZoom = null;
	private Coordinate earlierCenter = null;
	private ZoomLevel earlierZoom = null;
	/**
	 * Pixel position of the center at the current zoom; computeScreen subtracts it to get
	 * positions relative to the center.
	 */
	private int anchorX;
	private int anchorY;
	/**
	 * Tile that contains the center, which the paint grid is built around.
	 */
	private TileCoord baseKey;
	public ZoomLevel zoom = ZoomLevel.forLevel(3);
	private final RequestWorker server;
	public boolean satellite;

	public MapCache(RequestWorker server, int maxSize, int targetSize, int flashSize, Coordinate initialCenter, int recordStores) {
		this.server = server;
		cache = new TileCache(server, maxSize, targetSize);
		// Set before restoreState because setCenterZoom builds the tile key from the layer, which
		// depends on satellite.
		satellite = false;
		restoreState(initialCenter);
	}

	public final int getCacheSize() {
		return cache.totalSize();
	}

	public final synchronized void setCenterZoom(Coordinate center, ZoomLevel zoom) {
		if (center != null) {
			this.center = center;
		}
		this.zoom = zoom;
		// The key is built before updateAnchor runs, and both must change together, otherwise
		// tiles and markers drift apart.
		baseKey = new TileCoord(getLayer(), center, zoom);
		updateAnchor();
		cache.markUsed();
	}

	// picks the closest zoom whose view still covers the given span
	public final synchronized void fitZoom(int minLatitudeSpan, int minLongitudeSpan) {
		// Starts at level 17 and zooms out one step at a time until both screen spans reach the
		// requested minimums.
		zoom = ZoomLevel.forLevel(17);
		while (zoom != null && (latitudeSpan(center, zoom) < minLatitudeSpan || longitudeSpan(center, zoom) < minLongitudeSpan)) {
			zoom = zoom.zoomOut();
		}
		setCenterZoom(center, zoom);
	}

	public final synchronized void setCenter(Coordinate center) {
		setCenterZoom(center, zoom);
	}

	public final synchronized void setZoom(ZoomLevel zoom) {
		setCenterZoom(center, zoom);
	}

	private void updateAnchor() {
		anchorX = center.pixelX(zoom);
		anchorY = center.pixelY(zoom);
	}

	public final int[] screenPos(Coordinate point) {
		int[] pos = new int[2];
		toScreen(point, pos);
		return pos;
	}

	/**
	 * Gives view coordinates. Example: with a view 240 wide, a point 10 px east of the center maps
	 * to x 130.
	 */
	public final void toScreen(Coordinate point, int[] out) {
		computeScreen(point, out);
		out[0] += offsetX;
		out[1] += offsetY;
	}

	/**
	 * Unlike toScreen, the result is relative to the center, with the center at 0,0.
	 */
	public final int[] screenPosOf(Coordinate point) {
		int[] pos = new int[2];
		computeScreen(point, pos);
		return pos;
	}

	private void computeScreen(Coordinate point, int[] out) {
		out[0] = point.pixelX(zoom) - anchorX;
		out[1] = point.pixelY(zoom) - anchorY;
	}

	private synchronized void saveState() {
		try {
			// Version 2 layout is a short version, the center, an int level and a flag byte with
			// bit 0 for satellite. 14 is only the initial capacity.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(14);
			DataOutputStream dataOut = new DataOutputStream(buffer);
			dataOut.writeShort(2);
			Coordinate.writeCoord(center, dataOut);
			dataOut.writeInt(zoom.level);
			dataOut.writeByte(satellite ? 1 : 0);
			PreferenceStore.putCached("Map info", buffer.toByteArray());
		} catch (IOException e) {
			Logger.logError("MAP", e);
		}
	}

	private void restoreState(Coordinate point) {
		byte[] bytes = PreferenceStore.getCached("Map info");
		Coordinate savedCenter = null;
		int savedLevel = 0;
		boolean valid = false;
		int savedFlags = 0;
		if (bytes != null) {
			try {
				DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bytes));
				// A record of any other version is ignored, and the given point is used instead;
				// only a read error deletes the record.
				if (stream.readUnsignedShort() == 2) {
					savedCenter = Coordinate.readCoord(stream);
					savedLevel = stream.readInt();
					savedFlags = stream.readUnsignedByte();
					valid = true;
				}
			} catch (IOException e) {
				Logger.logError("MAP", e);
				PreferenceStore.tryDelete("Map info");
			}
		}
		if (valid) {
			satellite = (savedFlags & 1) != 0;
			// Any saved level above 15 is restored as 15.
			setCenterZoom(savedCenter, ZoomLevel.forLevel(Math.min(savedLevel, 15)));
		} else {
			setCenter(point);
		}
	}

	public final synchronized void requestTilesAround(Coordinate point) {
		// Moves the center only while it queues requests with graphics null and flush true, and
		// finally puts it back even if painting throws.
		Coordinate savedCenter = center;
		try {
			setCenter(point);
			paintTiles(null, true, false);
		} finally {
			setCenter(savedCenter);
		}
	}

	public final synchronized void repaint() {
		paintTiles(null, false, false);
	}

	public final synchronized void paintWithPanning(Graphics graphics, boolean flush, boolean animated, boolean immediate, boolean drawPlaceholders) {
		if (graphics != null) {
			pan(animated, immediate);
		}
		paintTiles(graphics, flush, drawPlaceholders);
	}

	/**
	 * When the last target is at the current zoom and lies within one view of the center, the
	 * target is moved by a whole view toward the center once the center is more than half a view
	 * past it. For example, with width 240 and offsetX 120, a center 150 px right of the target
	 * gives -150, so dx is 240. A target further than a view away is replaced by the center. It is
	 * sent only if it is closer than the last one, or if the history is short or changed zoom.
	 */
	private void pan(boolean animated, boolean immediate) {
		// No view requests are posted while satellite is on.
		if (satellite) {
			return;
		}
		if (previousCenter != null && previousZoom == zoom) {
			Coordinate target = null;
			int[] offset = screenPosOf(previousCenter);
			if (Math.abs(offset[0]) <= viewWidth && Math.abs(offset[1]) <= viewHeight) {
				int dx = 0, dy = 0;
				if (offset[0] < -offsetX) dx = viewWidth;
				else if (offset[0] > offsetX) dx = -viewWidth;
				if (offset[1] < -offsetY) dy = viewHeight;
				else if (offset[1] > offsetY) dy = -viewHeight;
				if (dy != 0 || dx != 0) {
					target = previousCenter.moveByPixels(dx, dy, zoom);
				}
			} else {
				target = center;
			}
			if (target != null && (earlierCenter == null || earlierZoom != previousZoom || center.distanceSquaredTo(target) < center.distanceSquaredTo(previousCenter))) {
				moveTo(target, animated, immediate);
			}
		} else {
			moveTo(center, animated, immediate);
		}
	}

	private void moveTo(Coordinate target, boolean animated, boolean immediate) {
		// Shifts the history back one step before recording the new target.
		earlierCenter = previousCenter;
		earlierZoom = previousZoom;
		previousCenter = target;
		previousZoom = zoom;
		sendView(target, animated, immediate);
	}

	private void paintTiles(Graphics graphics, boolean flush, boolean drawPlaceholders) {
		// Screen x of the base tile's top-left corner. Example: offsetX 120, tile origin 1000 and
		// center pixel 1030 give 90.
		int originX = offsetX + baseKey.originX() - center.pixelX(zoom);
		int originY = offsetY + baseKey.originY() - center.pixelY(zoom);
		ItemPaintInfo clip;
		if (graphics != null) {
			clip = ItemPaintInfo.saveClip(graphics);
		} else {
			// Without graphics the whole view acts as the clip, so requests cover exactly the
			// visible tiles.
			clip = new ItemPaintInfo(0, 0, viewWidth, viewHeight);
		}
		for (int dx = -extraTilesX; dx <= extraTilesX; ++dx) {
			for (int dy = -extraTilesY; dy <= extraTilesY; ++dy) {
				paintTile(dx, dy, graphics, originX, originY, flush, drawPlaceholders, clip);
			}
		}
		if (flush) {
			// Runs once after every tile in the grid has been requested.
			cache.flushRequest();
		}
	}

	private void paintTile(int dx, int dy, Graphics graphics, int originX, int originY, boolean flush, boolean drawPlaceholders, ItemPaintInfo clip) {
		int x = originX + dx * 64;
		int y = originY + dy * 64;
		// Skips tiles that lie entirely outside the clip, so they are neither requested nor drawn.
		if (x + 64 > clip.x && x < clip.x + clip.width && y + 64 > clip.y && y < clip.y + clip.height) {
			TileCoord tile = new TileCoord(getLayer(), baseKey.tileX + dx, baseKey.tileY + dy, zoom);
			// Out-of-range tiles are filled white and never requested from the cache.
			if (tile.isOutOfBounds()) {
				if (graphics != null) {
					graphics.setColor(0xffffff);
					graphics.fillRect(x, y, 64, 64);
				}
			} else {
				// squared distance from the view center sets the load priority
				int ddx = offsetX - (x + 32);
				int ddy = offsetY - (y + 32);
				CachedTile cachedTile = cache.getTile(tile, ddx * ddx + ddy * ddy, flush);
				// Tiles without data are drawn only when drawPlaceholders asks for the
				// placeholder.
				if (graphics != null && (cachedTile.hasData() || drawPlaceholders)) {
					graphics.drawImage(cachedTile.getImage(), x, y, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	public final void flush(boolean save) {
		if (save) {
			saveState();
		}
		cache.dispose();
	}

	public final void setViewSize(int width, int height) {
		viewHeight = height;
		viewWidth = width;
		offsetX = width / 2;
		offsetY = height / 2;
		// Example: a width of 240 gives 239/64 = 3, then 1, plus 1 = 2, so five columns (320 px)
		// cover the view wherever the center sits inside its tile.
		extraTilesX = (width - 1) / 64 / 2 + 1;
		extraTilesY = (height - 1) / 64 / 2 + 1;
		cache.markUsed();
	}

	private byte getLayer() {
		// Layer 3 for satellite and 2 otherwise; it is part of every tile key.
		return satellite ? (byte)3 : 2;
	}

	public final void toggleSatellite() {
		satellite = !satellite;
		// Rebuilds the base key so that the next paint requests tiles from the new layer.
		setCenter(center);
	}

	/**
	 * The message is target, center, short level, int spans and two flags, posted as type 7.
	 */
	private void sendView(Coordinate target, boolean animated, boolean immediate) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(buffer);

		try {
			Coordinate.writeCoord(target, dataOut);
			Coordinate.writeCoord(center, dataOut);
			dataOut.writeShort(zoom.level);
			dataOut.writeInt(latitudeSpan(center, zoom));
			dataOut.writeInt(longitudeSpan(center, zoom));
			dataOut.writeBoolean(animated);
			dataOut.writeBoolean(immediate);
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}

		server.postData(7, buffer.toByteArray(), false);
	}

	private static int latitudeSpan(Coordinate point, ZoomLevel zoom) {
		// Spans use the full screen size, not viewWidth/viewHeight.
		Coordinate positive = point.moveByPixels(AppContext.width / 2, AppContext.height / 2, zoom);
		Coordinate negative = point.moveByPixels(-AppContext.width / 2, -AppContext.height / 2, zoom);
		return Math.abs(negative.latitude - positive.latitude);
	}

	private static int longitudeSpan(Coordinate point, ZoomLevel zoom) {
		Coordinate positive = point.moveByPixels(AppContext.width / 2, AppContext.height / 2, zoom);
		Coordinate negative = point.moveByPixels(-AppContext.width / 2, -AppContext.height / 2, zoom);
		return Math.abs(negative.longitude - positive.longitude);
	}

	public final synchronized int getLatitudeSpan() {
		return latitudeSpan(center, zoom);
	}

	public final synchronized int getLongitudeSpan() {
		return longitudeSpan(center, zoom);
	}

	public final boolean hasTile(Coordinate point) {
		TileCoord key = new TileCoord(getLayer(), point, zoom);
		// Priority 0 and no flush; this looks the tile up through the same getTile path that
		// painting uses.
		return cache.getTile(key, 0, false).hasData();
	}
}
