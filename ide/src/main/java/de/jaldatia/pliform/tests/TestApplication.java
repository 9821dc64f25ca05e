package de.jaldatia.pliform.tests;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.ide.application.IDEWorkbenchAdvisor;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the IDE's workbench, runs the tests on its UI thread once it is up, closes it, and
 * returns non-zero when a test failed.
 */
public class TestApplication implements IApplication {

	/** Files that the plug-in extracts into java.io.tmpdir when it starts */
	static final String[] RESOURCES = {"pliform.exe", "pliform.parm", "formctl.table",
			"spactl.table", "spltctl.table"};

	public Object start(final IApplicationContext context) throws Exception {
		// Earlier copies, which the plug-in has to replace when it starts
		for (String name : RESOURCES) {
			// Written before the workbench starts, so that only the plug-in's extraction at
			// startup can replace them.
			Files.writeString(Path.of(System.getProperty("java.io.tmpdir"), name), "earlier copy");
		}

		final Display display = PlatformUI.createDisplay();
		final Result[] result = new Result[1];
		PlatformUI.createAndRunWorkbench(display, new IDEWorkbenchAdvisor() {
			@Override
			public void postStartup() {
				super.postStartup();
				// Deferred so the tests run on the UI thread once startup has finished; closing
				// the workbench here lets createAndRunWorkbench return.
				display.asyncExec(() -> {
					result[0] = JUnitCore.runClasses(PliformTest.class);
					PlatformUI.getWorkbench().close();
				});
			}
		});
		display.dispose();

		for (Failure failure : result[0].getFailures()) {
			System.out.println(failure.getTrace());
		}
		int failed = result[0].getFailureCount();
		System.out.println((result[0].getRunCount() - failed) + " passed, " + failed + " failed");
		// A run in which no test ran counts as a failure.
		return failed == 0 && result[0].getRunCount() > 0 ? EXIT_OK : Integer.valueOf(1);
	}

	public void stop() {
	}
}
