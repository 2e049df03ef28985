package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Request sent to the server.
 */
public interface Request {
	public int getType();

	/**
	 * Flag indicating that user is waiting for result.
	 * 
	 * @return true if urgent
	 */
	public boolean isUrgent();
	
	/**
	 * Writes the request body only; the type byte is written by the worker before it.
	 */
	public void write(DataOutput os) throws IOException;

	/**
	 * 
	 * @return Whether to remove request from queue (i.e. result retrieved successfully)
	 */
	public boolean read(DataInput is) throws IOException;
}
