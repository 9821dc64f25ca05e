package de.jaldatia.pliform;

import java.io.File;
import java.io.IOException;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Holds the extracted Pliform executable and its control tables and starts the external process.
 */
public class PliformPlugin extends AbstractUIPlugin {
	
	private static PliformPlugin plugin;

	/** contains all translatable messages for this plugin's UI */
	private ResourceBundle resourceBundle;
	
	/** Default Logger */
	public static Logger logger = null;
	
	/** Name of pliform executable.  */
	private File exeFile;
	/** Name of pliform.parm file.  */
	private File parmFile;
	/** Name of formctl.table file.  */
	private File formFile;
	/** Name of spactl.table file.  */	
	private File spactlFile;
	/** Name of spltctl.table file.  */	
	private File spltctlFile;
	
	/**
	 * Default Constructor
	 */
	public PliformPlugin() {
		// The static instance is set in the constructor so that getResourceString works before
		// start() runs.
		plugin = this;

		// Take care if resource bundle can't be loaded
		try {
			resourceBundle = ResourceBundle
			.getBundle("de.jaldatia.pliform.PliformPluginResources");
		} catch (MissingResourceException x) {
			// A null bundle makes getResourceString return the keys themselves instead of failing.
			resourceBundle = null;
		}
	}
	
	/**
	 * Initialize settings and copy resources.
	 * @throws IOException 
	 */
	public void init() throws IOException {

		// Initialize default Logger
		if (logger == null) {
			logger = Logger.getLogger("de.jaldatia.pliform");
			// The logger is created only once; a logger that was already set is kept, and by
			// default only SEVERE messages are logged.
			logger.setLevel(Level.SEVERE);
		}
		
		// The files are extracted into the shared temp directory under fixed names, so earlier
		// copies are removed first.
		String tempDirName = System.getProperty("java.io.tmpdir");
		File tempDir = new File(tempDirName);

		// Get resource handler
		ResourceHandler rl = ResourceHandler.getInstance();
		
		// Clean up resources
		rl.cleanUp(tempDir, "pliform.exe");
		// The names are passed to cleanUp as regular expressions, so the dot matches any
		// character.
		rl.cleanUp(tempDir, "pliform.parm");
		rl.cleanUp(tempDir, "formctl.table");
		rl.cleanUp(tempDir, "spactl.table");
		rl.cleanUp(tempDir, "spltctl.table");

		// Initialize resources
		exeFile = rl.process("pliform.exe",tempDir, 65536);
		exeFile.setExecutable(true);
		parmFile = rl.process("pliform.parm",tempDir, 32);
		formFile = rl.process("formctl.table",tempDir, 4096);
		spactlFile = rl.process("spactl.table",tempDir, 4096);
		spltctlFile = rl.process("spltctl.table",tempDir, 8192);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		
		// Resources must be extracted before any action calls getProcess, which reads these
		// fields.
		init();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
	}

	/**
	 * @return plugin
	 */
	public static PliformPlugin getDefault() {
		return plugin;
	}

	/**
	 * @param key
	 *            to lookup in the resource bundle
	 * @return resource string for the given key; (if not found, returns the key)
	 */
	public static String getResourceString(String key) {
		ResourceBundle bundle = PliformPlugin.getDefault().getResourceBundle();
		try {
			return (bundle != null) ? bundle.getString(key) : key;
		} catch (MissingResourceException e) {
			// Unknown keys fall back to the key, so dialogs show the key text rather than failing.
			return key;
		}
	}

	/**
	 * @return resource bundle
	 */
	public ResourceBundle getResourceBundle() {
		return resourceBundle;
	}

	/**
	 * Get Process for transforming src file into dest file
	 * 
	 * @param srcFileName source file
	 * @param destFileName destination file
	 * @return the started process
	 * @throws IOException
	 */
	public Process getProcess(final String srcFileName, final String destFileName)
	throws IOException {
		
		// Make file paths posix
		String exe = exeFile.getAbsolutePath().replace('\\', '/');
		// Backslashes are turned into forward slashes, the same way PliformRunnable converts the
		// source and destination names.
		String parm = parmFile.getAbsolutePath().replace('\\', '/');
		String form = formFile.getAbsolutePath().replace('\\', '/');
		String spac = spactlFile.getAbsolutePath().replace('\\', '/');
		String splt = spltctlFile.getAbsolutePath().replace('\\', '/');
		
		// The order of the arguments is the command line the executable expects: parm file,
		// source, destination, then the three tables.
		String[] exec = {exe, parm, srcFileName, destFileName, form, spac, splt};

		// Run Pliform
		return Runtime.getRuntime().exec(exec);
	}
}
