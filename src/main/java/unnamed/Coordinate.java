package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;

/**
 * Coordinate-entry for the use
 */
public final class Coordinate {

	/** Geographical latitudes in the int-Format of: x,xxx,xxx = 0.0 degree */
	public final int latitude;
	/** Geographical longitudes in the int-Format x,xxx,xxx = 0.0 degree */
	public final int longitude;

	//Cumulative Mercator table read from mercator.dat on first use
	public static int[] mercatorTable =null;

	public Coordinate(int lat, int lon){
		// Longitude wraps into [-180000000, 180000000] and latitude is clamped to ±80000000. The
		// Mercator table only spans that range.
		while (lon < -180000000){
			lon += 360000000;
		}
		while (lon > 180000000){
			lon -= 360000000;
		}
		if (lat > 80000000){
			lat = 80000000;
		}	// no earth poles. sorry! :(
		if (lat < -80000000){
			lat = -80000000;
		}		// no south poles. sorry! :(
		latitude = lat;
		longitude = lon;
	}

	/**
	 * @param zoomLevel mapscale
	 * @return pixel x
	 */
	public final int pixelX(final ZoomLevel zoomLevel){
		// 0 longitude maps to mid-map, so at level 1 (256) longitude 90000000 gives 128 + 64 =
		// 192.
		return  (int) (zoomLevel.scale / 2L + (long) longitude * zoomLevel.scale / 360000000L);
	}

	/**
	 * The table contains running sums of the offsets read from mercator.dat
	 * @return table from file
	 */
	private int[] loadMercatorTable(){
		if(mercatorTable==null) {
			// 84 entries. These are the 80 one-degree steps from 0 to 80 plus the extra entries
			// that tableIndex and the neighbours in pixelY can reach.
			mercatorTable = new int[(90000000 - 10000000) / 1000000 + 3 + 1];
			try {
				final InputStream stream = getClass().getResourceAsStream("/mercator.dat");
				if (stream == null) throw new RuntimeException("Can't read mercator.dat");
				try {
					final DataInput input = new DataInputStream(stream);
					mercatorTable[0] = input.readInt();
					for (int i = 1; i < mercatorTable.length; i++) {
						// The first entry is a full int, and each later entry adds a 24-bit
						// unsigned delta, so the table never decreases.
						mercatorTable[i] = mercatorTable[i - 1] + ((input.readUnsignedByte() << 16) | (input.readUnsignedByte() << 8) | (input.readUnsignedByte()));
					}
				}
				finally {
					stream.close();
				}
			} catch (final IOException e) {
				throw new RuntimeException("Can't read mercator.dat");
			}
		}
		return mercatorTable;
	}

	/**
	 * Pixel y by cubic interpolation of the Mercator table
	 * @param zoomLevel mapscale
	 * @return pixel y
	 */
	public final int pixelY(final ZoomLevel zoomLevel){
		final int table_index = tableIndex();
		// The fraction within the degree, in millionths, is used as the interpolation parameter t.
		// Its sign is applied afterwards, so the curve is symmetric about the equator.
		final int table_partiality=Math.abs(latitude)%1000000;
		final int[] int_table=loadMercatorTable();

		final int P0 = int_table[table_index];
		// Reads the entries one below and two above the index. tableIndex adds 1, so index-1 never
		// drops below 0.
		final int P1 = int_table[table_index-1];
		final int P2 = int_table[table_index+1];
		final int P3 = int_table[table_index+2];

		// Calculating the coefficients u[0], u[1], u[2], u[3]
		final int u[] = {
				(-1 * P1+ 3 * P0 - 3 * P2+ P3) / 6,
				(3 * P1 - 6 * P0+ 3 * P2) / 6,
				(-2 * P1 - 3 * P0+ 6 * P2 - P3) / 6,
				P0
		};
		// Calculating the unprojected cubic output
		int lastValue =(int) ((long) u[0] * table_partiality * table_partiality / 1000000
				* table_partiality / 1000000 / 1000000+ (long) u[1] * table_partiality * table_partiality / 1000000 / 1000000+ (long) u[2] * table_partiality / 1000000+u[3]);
		if (latitude < 0) lastValue = -lastValue;
		// Table values are scaled by 10 in tableToPixels and divided back here. North gives a
		// smaller y.
		return (int) (zoomLevel.scale / 2- tableToPixels(lastValue, zoomLevel) / 10);
	}

	public final String toString(){
		final StringBuffer sbuf = new StringBuffer();
		sbuf.append("(");
		sbuf.append(latitude);
		sbuf.append(", ");
		sbuf.append(longitude);
		sbuf.append(")");
		return sbuf.toString();
	}

	/** @return  tilex */
	public final int tileX(final ZoomLevel zoomLevel) {	return pixelX(zoomLevel) / 64;	}
	/** @return tiley */
	public final int tileY(final ZoomLevel zoomLevel) {	return pixelY(zoomLevel) / 64;	}

	/**
	 * Move the coordinate by a screen offset
	 * @param x x offset
	 * @param y y offset
	 * @param zoomLevel map scale
	 * @return coord
	 */
	public final Coordinate moveByPixels(final int x, int y, final ZoomLevel zoomLevel){
		// Works in Mercator distance from the equator with the sign folded so latitude grows
		// positive, then searches the table for the rows bracketing the old and new positions.
		int P0 = (int) (zoomLevel.scale / 2-pixelY(zoomLevel));
		if (this.latitude > 0) y = -y;
		else P0 = -P0;
		final int new_lower = Math.min(P0, P0 + y);
		final int new_higher = Math.max(P0, P0 + y);
		final int[] intTable=loadMercatorTable();
		final int table_index;
		int	i= table_index = tableIndex()+1;
		int off_val;
		do{
			--i;
			off_val = tableToPixels(intTable[i], zoomLevel);
		}while (new_lower < off_val/ 10&& i>0);

		int i2=table_index;
		do{
			++i2;
			off_val = tableToPixels(intTable[i2], zoomLevel);
		}
		while (new_higher > off_val/ 10 && i2<intTable.length-1);
		if (this.latitude > 0) y = -y;

		final int lownum = i;
		final int highnum = i2;
		// Converts the pixel shift to latitude linearly across the bracketed table rows, one
		// degree per row. This is an approximation, not an inverse of pixelY.
		final int lat = -(int) ((long) (y) * 1000000)/ (off_val - tableToPixels(intTable[lownum], zoomLevel))* 10 * (highnum - lownum);
		final int lon = (int) ((long) (x) * 360000000/ zoomLevel.scale);
		return new Coordinate(this.latitude + lat, this.longitude + lon);
	}

	/**
	 * @param hret table value
	 * @param zoomLevel level
	 * @return table offset
	 */
	private static int tableToPixels(final int hret, final ZoomLevel zoomLevel) {
		// The long arithmetic avoids overflow: at level 17 the scale is 16777216 and table values
		// reach tens of millions.
		return (int) ((long) hret * zoomLevel.scale * 10 / 360000000);
	}

	/**
	 * @return index
	 */
	private int tableIndex() {
		return Math.abs(latitude) / 1000000+1;
	}

	/**
	 * @param rhs other
	 * @return squared distance between coordinates
	 */
	public final long distanceSquaredTo(final Coordinate rhs){
		return (long) (this.latitude - rhs.latitude) * (this.latitude - rhs.latitude) + (long) (this.longitude - rhs.longitude) * (this.longitude - rhs.longitude);
	}

	/**
	 * @param rhs other
	 * @param zoomLevel map scale
	 * @return squared pixel distance
	 */
	public final long pixelDistanceSquaredTo(final Coordinate rhs, final ZoomLevel zoomLevel){
		final int dx = rhs.pixelX(zoomLevel) - pixelX(zoomLevel);
		final int dy = rhs.pixelY(zoomLevel) - pixelY(zoomLevel);
		return (long) dx * dx + (long) dy * dy;
	}

	/**
	 * write values of coordinate to given output stream, zeros for null
	 * @throws IOException on write failure
	 */
	public static void writeCoord(final Coordinate coord, final DataOutput about)  throws IOException{
		if (coord != null) coord.writeTo(about);
		else {
			about.writeInt(0);
			about.writeInt(0);
		}
	}

	/**
	 * read the coordinate
	 * @param about stream
	 * @return coordinate
	 */
	public static Coordinate readCoord(final DataInput about)throws IOException {
		return new Coordinate(about.readInt(), about.readInt());
	}

	/**
	 * write values of coordinate to given output stream
	 * @throws IOException on write failure
	 */
	private void writeTo(final DataOutput about)  throws IOException  {
		about.writeInt(latitude);	about.writeInt(longitude);
	}

	public final boolean equals(final Object o){
		final boolean ret;
		if (this == o) ret =true;
		else if (o instanceof Coordinate == false) ret=false;
		else {
			final Coordinate locations = (Coordinate) o;
			if (latitude == locations.latitude && longitude == locations.longitude) ret=true;
			else ret= false;
		}
		return ret;
	}

	/**
	 * Consistent with equals, since both use only latitude and longitude.
	 */
	public final int hashCode(){return 29 * latitude + longitude;	}
}
