package de.jaldatia.pliform;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;

/**
 * Reads a stream of the Pliform process in a separate Thread and logs each line, so that the
 * process never blocks on a full pipe.
 */
public class StreamGobbler extends Thread {

	/** Stream to read */
	private InputStream is;

	/** Type of the stream, logged with each line */
	private String type;

	/** Set to stop reading */
	private volatile boolean stopped;

	/**
	 * Constructor
	 * 
	 * @param anIs stream to read
	 * @param aType type of the stream
	 */
	public StreamGobbler(final InputStream anIs, final String aType) {
		this.is = anIs;
		this.type = aType;
	}

	/**
	 * Read the stream line by line until its end or until stopped.
	 */
	public void run() {
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;
			// stopped is checked only before each readLine, so a reader waiting on a line stops
			// when one arrives or the stream ends.
			while (!stopped && (line = br.readLine()) != null) {
				// Logged at INFO, which the SEVERE level set in init drops unless the level is
				// lowered.
				PliformPlugin.logger.log(Level.INFO, type + ">" + line);
			}
		} catch (IOException e) {
			PliformPlugin.logger.log(Level.SEVERE, "IOException", e);
		}
	}

	/**
	 * @param aStopped true to stop reading
	 */
	public void setStopped(final boolean aStopped) {
		this.stopped = aStopped;
	}
}
