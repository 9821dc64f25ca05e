package de.jaldatia.pliform;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This singleton class cleanup and process supplied resources 
 */
public final class ResourceHandler {

	/** Singleton. */
	private static ResourceHandler instance;

	/** Private Constructor. */
	private ResourceHandler() {
	}

	/**
	 * @return instance of this singleton
	 */
	public static synchronized ResourceHandler getInstance() {
		if (instance == null) {
			instance = new ResourceHandler();
		}

		return instance;
	}

	/**
	 * Remove temporary files
	 * @param targetDir - target directory
	 * @param regExp - regular expression
	 */
	public void cleanUp(final File targetDir, final String regExp) {

		File[] files = targetDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(final File dir, final String name) {
		        // The name is matched as a whole regular expression, so "pliform.exe" also matches
		        // names like "pliformXexe".
		        return name.matches(regExp);
			}
		});
		
		// listFiles returns null if targetDir is not a readable directory; then there is nothing to
		// remove.
		if (files == null) {
			return;
		}
		final int max = files.length;
		for (int i = 0; i < max; i++) {
			files[i].delete();
		}
	}

	/**
	 * @param res resource
	 * @param targetDir target directory
	 * @param buffer buffer size
	 * @return processed resource
	 * @throws IOException
	 */
	public File process(String res, File targetDir, int buffer) throws IOException {
		return process(res, targetDir, null, buffer);
	}

	/**
	 * @param res resource
	 * @param buffer buffer size
	 * @return processed resource
	 * @throws IOException
	 */
	public File process(String res, int buffer) throws IOException {
		return process(res, null, null, buffer);
	}
	
	/**
	 * Process a resource by copying it to temp dir.
	 * @param res resource to copy
	 * @param targetDir target directory
	 * @param targetName target file name
	 * @param buffer buffer size
	 * @throws IOException
	 * @return copied resource 
	 */
	public File process(String res, File targetDir, String targetName, int buffer) throws IOException {
		InputStream is = null;
		OutputStream os = null;
		File result = null;
		
		try {
			// Get InputStreams
			is = getClass().getClassLoader().getResourceAsStream("resources/" + res);
			if (is == null) {
				throw new FileNotFoundException("resources/" + res);
			}
			String fileName = targetName == null ? res : targetName;
			if (targetDir == null) {
				result = new File(fileName);
			} else {
				result = new File(targetDir, fileName);
			}
			// An existing file with this name is overwritten.
			os = new FileOutputStream(result);

			// Copy resource to temp dir
			byte buf[] = new byte[buffer];
			int cnt;
			while ((cnt = is.read(buf)) != -1) {
				os.write(buf, 0, cnt);
			}
			os.flush();
			
			return result;
		} catch (IOException e) {
			e.printStackTrace(System.out);
			throw e;
		} finally {
			// The output is closed before the input; the input is closed even if closing the
			// output throws.
			try {
				if (os != null) {
					os.close();
				}
			} finally {
				if (is != null) {
					is.close();
				}
			}
		}
	}
}
