package de.jaldatia.pliform;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

/**
 * Transformer. Runs Pliform in a separate Thread to show
 * a progress dialog.
 */
public class PliformRunnable extends ProgressMonitorDialog implements
IRunnableWithProgress {

	/**
	 * main loop waits for WAIT milliseconds
	 */
	private static final int WAIT = 1000;

	/**
	 * Source string to format
	 */
	private StringBuffer source;

	/**
	 * Formatted result
	 */
	private StringBuffer result;

	/**
	 * Return code
	 */
	private int retcode;

	/**
	 * Constructor
	 */
	public PliformRunnable(final Shell shell, final StringBuffer aSource) {
		super(shell);
		this.source = aSource;
		
	}
	
	/**
	 * Run Pliform
	 */
	public void run(final IProgressMonitor monitor)
	throws InvocationTargetException, InterruptedException {

		String destFileName;
		String srcFileName;
		File srcFile = null;
		File destFile = null;

		// Create source and destination file
		try {
			// The destination file is created up front, so a result file exists even if the
			// process writes nothing.
			destFile = File.createTempFile("Pliform", ".pli");
			destFileName = destFile.getAbsolutePath().replace('\\', '/');
			srcFile = File.createTempFile("Pliform", ".pli");
			BufferedWriter bw = new BufferedWriter(new FileWriter(srcFile));
			// Written with the platform default charset, and read back with FileReader, which uses
			// the same charset.
			try {
				bw.write(source.toString());
			} finally {
				bw.close();
			}
			srcFileName = srcFile.getAbsolutePath().replace('\\', '/');
		} catch (IOException e) {
			PliformPlugin.logger.log(Level.SEVERE, "IOException", e);
			cleanup(destFile, srcFile);
			throw new InvocationTargetException(e);
		}

		// Begin task
		monitor.beginTask(PliformPlugin.getResourceString(
				"PliformRunnable.task.title"),
				source.length() / 1000);

		// Execute Pliform process
		Process proc = null;
		
		try {
			proc = PliformPlugin.getDefault().getProcess(srcFileName, destFileName);
		} catch (IOException e) {
			PliformPlugin.logger.log(Level.SEVERE, "IOException", e);
			cleanup(destFile, srcFile);
			throw new InvocationTargetException(e);			
		}
		
		// Both streams are read, so that the process never blocks on a full pipe.
		StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream(), "ERROR");
		StreamGobbler outputGobbler = new StreamGobbler(proc.getInputStream(), "OUTPUT");

		int retry = 0;
		// -1 means the process has not exited yet; run() treats it as a cancellation.
		retcode = -1;
		
		// Initialize
		errorGobbler.start();
		outputGobbler.start();
	
		// Check exit code, stop if the user clicks cancel
		while (!monitor.isCanceled() && retcode == -1) {
			// Do not wait any longer
			retry++;
			// The process gets about four one-second polls; after that it is killed and the temp
			// files are removed.
			if (retry > 4) {
				errorGobbler.setStopped(true);
				outputGobbler.setStopped(true);
				proc.destroy();
				
				cleanup(destFile, srcFile);
				
				// Throwing here makes run() show its error dialog, with no cause attached.
				throw new InvocationTargetException(null);
			}

			Thread.sleep(WAIT);
			monitor.worked(10);

			try {

				// Get return code
				retcode = proc.exitValue();
				
			} catch (IllegalThreadStateException ignore) {
			}
		}
		
		// The process is destroyed in every case, including after the user cancels.
		proc.destroy();

		// Cancel if user clicks cancel button
		if (monitor.isCanceled()) {	
			cleanup(destFile, srcFile);
			// result stays null on cancel, and retcode is -1 again even if the exit code was read
			// just before, which tells run() to stop.
			retcode = -1;
			return;
		}

		// Get result
		result = new StringBuffer();
		FileReader fr;
		
		try {
			fr = new FileReader(destFile);
			// The result file is read in chunks of 32768 chars, so its size is not limited by the
			// buffer.
			char[] buf = new char[32768];
			int l = -1;

			while ((l = fr.read(buf)) != -1) {
				result.append(buf, 0, l);
			}

			fr.close();
		} catch (IOException e) {
			PliformPlugin.logger.log(Level.SEVERE, "IOException", e);
			throw new InvocationTargetException(e);
		}

		cleanup(destFile, srcFile);
	}

	/**
	 * @param destFile Destination file
	 * @param srcFile Source file
	 */
	private void cleanup(final File destFile, final File srcFile) {
		if (srcFile != null) {
			srcFile.delete();
		}

		if (destFile != null) {
			destFile.delete();
		}
	}
	
	/**
	 * Return the process return code
	 * @return 0, if successful, else what Pliform has returned.
	 */
	public int getRetcode() {
		return retcode;
	}
	
	/**
	 * @return the formatted result as a StringBuffer.
	 */
	public StringBuffer getResult() {
		return result;
	}
}
