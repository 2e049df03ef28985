package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Background worker for exchange with server.
 */
public final class RequestWorker implements Runnable {
	private final String serverUrl;

	// config
	private final String locale = System.getProperty("microedition.locale");
	private final String clientId;
	private final String appVersion;
	/**
	 * Sent unchanged in every packet header; nothing shown here changes it.
	 */
	private long sessionId;

	/**
	 * Set by an urgent request or by an urgent one left in the queue after a send; it wakes
	 * waitForWork.
	 */
	public boolean hasPending = false;

	public NavigationCanvas listener;

	private volatile boolean stopped = false;

	// requests waiting to be sent
	private Vector queue = new Vector();

	// stats
	public int bytesSent;
	public int bytesReceived;

	public RequestWorker(String serverUrl, String clientId, String appVersion, long sessionId) {
		this.serverUrl = serverUrl;

		// config
		this.appVersion = appVersion;
		this.clientId = clientId;
		this.sessionId = sessionId;

		this.bytesSent = 0;
		this.bytesReceived = 0;
	}

	/**
	 * Notify main UI thread of network status with respect to connectivity to the server.
	 */
	private void notifyStatus(int state) {
		if (listener != null) {
			listener.showNetworkError(state);
		}
	}

	/**
	 * Add request for execution.
	 */
	public final synchronized void addRequest(Request rq) {
		// A non-urgent request waits in the queue until an urgent one or a leftover urgent request
		// triggers a send.
		queue.addElement(rq);

		if (rq.isUrgent()) {
			signalWork();
		}
	}

	/**
	 * Idle until server is asked for something.
	 */
	private synchronized void waitForWork() {
		while (!hasPending && !stopped) {
			try {
				wait();
			} catch (InterruptedException e) {
				// retry
			}
		}
	}
	
	/**
	 * Stop processing requests. This method is idempotent, safe to call multiple times.
	 */
	public final synchronized void stop() {
		stopped = true;

		notifyAll();
	}

	/**
	 * Worker that sends pending requests one after another in one session.
	 */
	public final void run() {
		// last attempt finished with network error, next attempt waits first
		boolean hasError = false;
		// Time of the first network failure in a row; 0 means none yet.
		long noteError = 0;

		// synchronously wait for work
		while (!stopped) {
			try {
				waitForWork();

				if (hasError) {
					// pause before retrying
					synchronized (this) {
						try {
							// One 5 second pause per attempt while the last attempt failed, so a
							// dead network is not retried in a tight loop.
							wait(5000);
						} catch (InterruptedException e) {
							/* return normally */
						}
					}
				}

				// skip if stopped while waiting
				if (!stopped) {
					// no errors
					sendRequests();

					hasError = false;
					noteError = 0;
				}
			} catch (SecurityException t) {
				Logger.logError("REQUEST", t);

				hasError = true;
				// A security refusal stops the worker for good, since retrying would only be
				// refused again.
				stop();
				notifyStatus(0);
			} catch (IOException ioe) {
				if (!hasError) {
					// wait for 10s before treating network problems as error
					if (noteError == 0) {
						// Short outages under 10 seconds are retried silently; only a longer one
						// reports status 3 and turns on the retry pause.
						noteError = System.currentTimeMillis();
					} else if (noteError + 10000 < System.currentTimeMillis()) {
						// took too long to reconnect, tell user
						hasError = true;
						noteError = 0;
						// Unlike notifyStatus, this does not check listener for null.
						listener.showNetworkError(3);
					}
				}
			} catch (Exception e) {
				// internal errors are not reported to the user
				Logger.logError("REQUEST", e);
			} catch (OutOfMemoryError e) {
				PreferenceStore.onOutOfMemory();
			}
		}
	}

	/**
	 * Send all buffered queries.
	 *
	 * @throws IOException If server error occurs
	 */
	private void sendRequests() throws IOException, SecurityException {
		HttpConnection conn = null;
		DataOutputStream dos = null;
		DataInputStream dis = null;

		// send queued requests as single byte array
		ByteArrayOutputStream pendingPack = new ByteArrayOutputStream();
		// Takes the whole queue at once; requests added during the exchange go into the fresh
		// queue for the next round.
		Vector pending = writeQueued(pendingPack);

		byte[] data = pendingPack.toByteArray();

		try {
			int response;
			String mime;

			try {
				conn = (HttpConnection)Connector.open(serverUrl, Connector.READ_WRITE, true);

				conn.setRequestMethod(HttpConnection.POST);
				conn.setRequestProperty("Content-Length", "" + data.length);

				dos = conn.openDataOutputStream();
				dos.write(data);

				this.bytesSent += data.length;

				dis = conn.openDataInputStream();

				response = conn.getResponseCode();
				mime = conn.getHeaderField("Content-Type");
			} catch (IOException e) {
				// return all pending requests to the queue
				PreferenceStore.copyTail(pending, 0, queue);

				throw e;
			} catch (SecurityException e) {
				// return all pending requests to the queue
				PreferenceStore.copyTail(pending, 0, queue);

				throw e;
			}

			// thrown exception means failed attempt
			if (response == HttpConnection.HTTP_NOT_IMPLEMENTED) {
				// notImplemented
				notifyStatus(2);
				// A not-implemented reply drops the taken requests without requeueing them.
				return;
			} else if (response != HttpConnection.HTTP_OK) {
				// any other status is a failure
				PreferenceStore.copyTail(pending, 0, queue);
				throw new IOException();
			} else if (!"application/binary".equals(mime)) {
				// something unexpected was sent (ex. text/html)
				PreferenceStore.copyTail(pending, 0, queue);
				throw new IOException();
			}

			this.bytesReceived += (int)conn.getLength();

			// drop incompatible packet
			int magic;
			try {
				magic = dis.readUnsignedShort();
			} catch (IOException e) {
				// an empty or cut body: return all pending requests to the queue
				PreferenceStore.copyTail(pending, 0, queue);

				throw e;
			}
			// Must match the header value written in writeQueued; on mismatch the taken requests
			// are dropped.
			if (magic != 14) {
				notifyStatus(1);
				return;
			}

			// send responses to requests
			boolean notifyBreak = false;
			// Responses arrive in the same order as the requests were written, so index i pairs
			// each response with its request.
			for (int i = 0; i < pending.size() && !notifyBreak && !stopped; i++) {
				notifyBreak = readResponse(dis, (Request)pending.elementAt(i));

				if (!notifyBreak) continue;

				// return the remaining requests to the queue
				PreferenceStore.copyTail(pending, i, queue);
			}
		} finally {
			// clean up even in case of error
			try {
				if (dis != null) {
					dis.close();
				}
	
				if (dos != null) {
					dos.close();
				}
	
				if (conn != null) {
					conn.close();
				}
			} catch (IOException e) {
			}
	
			// pending only while an urgent request is queued
			hasPending = false;
			
			// Recomputed after every send so the worker sleeps again unless an urgent request
			// remains.
			for (int i = 0; i < queue.size(); i++) {
				Request r = (Request)queue.elementAt(i);
				
				if (r.isUrgent()) {
					hasPending = true;
					break;
				}
			}
		}
	}

	/**
	 * Process single response.
	 *
	 * @return true if processing of the remaining responses should stop.
	 */
	private boolean readResponse(DataInputStream dis, Request rq) {
		boolean cleanup = false;

		try {
			int ch = dis.readUnsignedByte();

			if (ch != rq.getType()) {
				// drop incompatible data
				cleanup = true;
			} else {
				boolean remove = rq.read(dis);

				// notify listener
				if (remove) {
					if (listener != null) {
						listener.onResultUpdated(rq);
					}
				} else {
					// A request whose result is not final goes to the front so it is sent again
					// first.
					queue.insertElementAt(rq, 0);
				}

				cleanup = false;
			}
		} catch (IOException e) {
			Logger.logError("REQUEST", e);

			cleanup = true;
		}

		return cleanup;
	}

	private Vector writeQueued(OutputStream os) throws IOException {
		// take over the current queue
		Vector queued;
		synchronized (this) {
			queued = queue;

			// The swap under the lock keeps addRequest from adding to the vector being written.
			queue = new Vector();
		}

		DataOutputStream dos = new DataOutputStream(os);

		// common packet header
		dos.writeShort(14);
		dos.writeLong(sessionId);
		dos.writeUTF(locale != null ? locale : "");

		// auth
		dos.writeUTF(clientId);
		dos.writeUTF(appVersion);

		// all packets
		for (int i = 0; i < queued.size(); i++) {
			Request rq = (Request)queued.elementAt(i);

			// The type byte precedes each body and is checked against the response type in
			// readResponse.
			dos.writeByte(rq.getType());
			rq.write(dos);
		}

		dos.flush();

		return queued;
	}

	private synchronized void signalWork() {
		hasPending = true;
		notifyAll();
	}

	public final void postData(int type, byte[] data, boolean urgent) {
		addRequest(new RawPacket(type, data, urgent));
	}
}
