package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;

/**
 * A route request: the start and end points are written out, and the reply fills in labels, named
 * points and the decoded path.
 */
public final class Route implements Request {

	/** Label of the start point */
	public String startName;

	/** Label of the end point */
	public String endName;

	/** The distance text */
	public String distance;

	// Load information
    //Set once reading has finished, also when it stopped early
    public boolean loaded = false;
	private String[] pointNames;
	private Coordinate[] pointCoords;
	private int[] pathIndices;
	/**
	 * -1 until read() runs. After that it holds the status byte: 2 start not found, 3 end not
	 * found, 4 too long (also when it does not fit in memory), and 1 means a path follows.
	 */
	private int state = -1;

    /** Start point */
	private final Coordinate start;

    /** End point */
    private Coordinate end;

    /** All Points */
    public Coordinate[] points;

	/**
	 * Create a route outline
	 * @param start start point
	 * @param startName start point label
	 * @param end end point
	 * @param endName end point label
	 */
	public Route(Coordinate start, String startName, Coordinate end, String endName) {
		this.start = start;
		this.startName = startName;
		this.end = end;
		this.endName = endName;
	}

    /**
	 * Get a named point as coordinate
	 * @param n point index
	 * @return point
	 */
	public final Coordinate getPoint(int n){
		return pointCoords[n];
	}

	/**
	 * Get the number of named points
	 *
	 * @return count
	 */
	public final int getPointCount(){
		return pointCoords !=null?pointCoords.length:0;
	}

	/**
	 * @see Request
	 */
	public final int getType() {
		return 3;
	}

	/**
	 * @see Request
	 */
	public final boolean isUrgent() {
		return true;
	}

	/**
	 * Write start and end points with their labels to the data output stream
	 */
	public final void write(DataOutput about) throws  IOException {
		Coordinate.writeCoord(start, about);  		about.writeUTF(startName);
		Coordinate.writeCoord(end, about);  		about.writeUTF(endName);
	}

	/**
	 * Get the label of a named point
	 * @param n point index
	 * @return label
	 */
	public final String getPointName(int n){		return pointNames[n];	}

    public final int getPathIndex(int n){		return pathIndices[n];	}

	/**
	 * See if the start point could not be found
	 * @return true if the route could not been found
	 */
	public final boolean isStartNotFound() {
		return this.state ==2;
	}

	/**
	 * See if the end point could not be found
	 * @return true if the route could not been found
	 */
	public final boolean isEndNotFound() {
		return this.state ==3;
	}

	/**
	 * See if the route is too long, or could not been loaded because of memory
	 * @return true if the route is too long
	 */
	public final boolean isTooLong() {
		return this.state ==4;
	}


	/**
	 * Read the route from the data input stream
	 * @return false if the stream ended early
	 */
	public final boolean read(DataInput about) throws IOException{
		// Only status 1 carries a body. Every other status returns at once with loaded still false
		// and no points set.
		this.state = about.readUnsignedByte();

		if (state != 1) return true;
		startName = about.readUTF();				endName = about.readUTF();				distance = about.readUTF();

		int count;
		try {
			count = about.readUnsignedByte();
			if(count==0){
				points=new Coordinate[0];
				loaded=true;
				return true;
			}
			// The named arrays get two extra slots, so a count of 3 read here gives arrays of
			// length 5.
			count+=2;
			//[start point   loaded points   end point]: first and last entries are added for start and end of the route
			pointNames=new String[count];
			pointCoords=new Coordinate[count];
			pathIndices=new int[count];
			for(int i=1; i<count-1; i++){
				try{
					pointNames[i]=  							about.readUTF();
					pointCoords[i]=  Coordinate.readCoord( about);
					pathIndices[i]=  							about.readShort();
				} catch (EOFException e) {
					loaded = true;
					return false;
				}
			}
			pointNames[0] = "Start: "+ startName+"\nEnd: "+ endName+"\nDist: "+distance;
			// The start slot reuses the first named point's coordinate and value, so with count 0
			// it never exists because of the early return.
			pointCoords[0] = pointCoords[1];
			pathIndices[0] = pathIndices[1];	//end of creating start point

			Coordinate coord;
			try {
				coord = Coordinate.readCoord( about);					//first point of the path
			} catch (EOFException e) {
				loaded = true;
				return false;
			}


			short li;
			try {
				li = about.readShort();
			} catch (EOFException e) {
				loaded = true;
				return false;
			}

			// li is a signed short, so a negative count makes this array size invalid. A count of
			// 0 gives a path holding just coord.
			points = new Coordinate[li + 1];
			points[0] = coord;
			// following points are stored as offsets to the previous one
			for (int i = 1; i <= li; i++) {
				try {
					// Each step adds a signed 16-bit offset to the previous point, so consecutive
					// points differ by at most 32767 units per axis.
					points[i] = new Coordinate(about.readShort() + points[i - 1].latitude, about.readShort() + points[i - 1].longitude);
				} catch (EOFException e) {
					loaded = true;
					return false;
				}
			}

			end = points[points.length-1];
			if(endName!=null && endName.length()>0)
				pointNames[count - 1] = endName;
			else
				pointNames[count - 1] = "End point";
			pointCoords[count - 1] = end;
			// The end point's value is the index of the last path point, for example 10 for an
			// 11-point path.
			pathIndices[count - 1] = points.length - 1;
			loaded = true;
			return true;
		}
		catch (OutOfMemoryError e) {
			// Everything partly built is dropped so no half-filled arrays remain, and the route is
			// flagged as out of memory rather than failing.
			pointNames= null;
			pointCoords= null;
			points = null;
			pathIndices= null;
			loaded = true;
			state = 4;
		}
		return true;


	}
}
