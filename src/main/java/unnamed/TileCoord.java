package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

// used to store co-ordinates to identify tiles within the application; tiles belong to layers
public final class TileCoord {

	/**
	 * Layer of the tile
	 */
	private final byte layer;

	/**
	 * X coordinate holder
	 */
	public final int tileX;

	/**
	 * Y coordinate holder
	 */
	public final int tileY;

	/**
	 * Initialized scale level for maps data
	 */
	public final ZoomLevel zoom;

	/**
	 * Precomputed hash code
	 */
	public final int hash;

	/**
	 * Stores displayed tile coord of stated coordinate
	 * @param layer layer
	 * @param coord coord
	 * @param zoom zoom
	 */
	public TileCoord(final byte layer, final Coordinate coord, final ZoomLevel zoom) {
		this(layer, coord.tileX(zoom), coord.tileY(zoom), zoom);
	}

	/**
	 * Stores coordinate according x,y
	 * @param layer layer
	 * @param x     tile x coordinate
	 * @param y     tile y coordinate
	 * @param zoom  scale
	 */
	public TileCoord(final byte layer, final int x, final int y, final ZoomLevel zoom) {
		if (zoom == null) throw new IllegalArgumentException("Zoom cannot be null");
		// wrap x around the map width
		int wrappedX=x;
		// x wraps modulo the number of tiles across (scale/64), so at level 1 there are 4 columns
		// and x = -1 becomes 3. y is kept as given.
		int columns = zoom.scale / 64;
		while (wrappedX < 0) wrappedX += columns;
		while (wrappedX >= zoom.scale / 64) wrappedX -= columns;
		this.layer = layer;		this.tileX = wrappedX;		this.tileY = y;		this.zoom = zoom;
		this.hash = computeHash();
	}

	public final String toString() {
		final StringBuffer sbuf = new StringBuffer();
		sbuf.append("(");		sbuf.append(tileX);		sbuf.append(", ");		sbuf.append(tileY);		sbuf.append(", ");		sbuf.append(zoom);		sbuf.append(")");
		return sbuf.toString();
	}

	/**
	 * Origin x
	 * Index-dependent pixel location of the area begins at X-axis
	 * @return coord
	 */
	public final int originX() {return tileX * 64;	}

	/**
	 * Origin y
	 * Index-dependent pixel location of the area begins at Y-axis
	 * @return coord
	 */
	public final int originY() {return tileY * 64;	}

	/**Parent
	 * Gaining parent tile coordinates
	 * @return parent or null
	 */
	public final TileCoord parent() {
		TileCoord ret = null;
		final ZoomLevel parentZoom = zoom.zoomOut();
		if (parentZoom != null) {
			int x = tileX;	int y = tileY;
			// Subtracting 1 from negative values before halving makes -1 map to -1, not 0. Note
			// zoomOut can skip two levels while this only halves once.
			if (tileX < 0) --x;
			if (tileY < 0) --y;
			ret = new TileCoord(this.layer, x / 2, y / 2, parentZoom);
		}
		return ret;
	}

	/**
	 * Read a tile coord
	 * @throws IOException
	 */
	public static TileCoord read(final DataInput in)  throws IOException{
		try {
			// An unknown zoom level gives null, which the constructor rejects with
			// IllegalArgumentException. That is rethrown as IOException.
			return new TileCoord(in.readByte(), in.readInt(), in.readInt(), ZoomLevel.forLevel(in.readUnsignedByte()));
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Write the tile coord
	 * @throws IOException
	 */
	public final void write(final DataOutput out)  throws IOException {
		out.writeByte(this.layer);
		out.writeInt(this.tileX);
		out.writeInt(this.tileY);
		out.writeByte(this.zoom.level);
	}

	/**Compare
	 * Compare to see if this tile coord are same with given or not
	 * @param o obct
	 * @return true if it is same object with o
	 */
	public final boolean equals(final Object o){
		boolean ret=false;
		if (this == o) ret =true;
		else if (o instanceof TileCoord==true) {
			final TileCoord tile = (TileCoord) o;
			// ZoomLevel instances are shared singletons, so comparing by identity is enough.
			ret=tileX == tile.tileX && tileY == tile.tileY&& zoom == tile.zoom&& layer == tile.layer;
		}
		return ret;
	}

	/**HashCode
	 * Stored hashcode of TileCoord objects
	 * @return hash
	 */
	public final int hashCode() {return hash;}

	/**ComputeHash
	 * Computes the hashcode for the TileCoord object
	 * @return hashcode value of TileCoord object
	 */
	private int computeHash() {return (((tileX * 29 + tileY) * 29 + zoom.level) * 4) + layer;}

	/**
	 * Is this tile coord in range
	 * @return true if the coordinate is out of bounds
	 */
	public final boolean isOutOfBounds() {return (tileY < 0 || tileY >= zoom.scale / 64);	}

}
