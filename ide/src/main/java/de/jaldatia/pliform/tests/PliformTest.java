/*
 * Drives the Pliform plug-in through the running workbench's own menu and dialogs, then checks
 * both the editor text and the saved file. Before each test, project "pli" holds test.pli with
 * PROGRAM, opened in its default editor, and after each test all editors close unsaved. pliform
 * picks Edit > Pliform through SWT events, while answer polls the display on a timer to press a
 * button in the dialog of a given title and collect its label texts. The tests must run on the UI
 * thread, because answer needs Display.getCurrent.
 */
package de.jaldatia.pliform.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;

import de.jaldatia.pliform.PliformAction;
import de.jaldatia.pliform.PliformPlugin;
import de.jaldatia.pliform.ResourceHandler;

/**
 * The plug-in's jobs, run as a user runs them: a PL/I file opened in the System z editor, a
 * block marked, Edit > Pliform picked and its dialogs answered.
 */
public class PliformTest {

	/**
	 * Every line is flush left, so each expected result shows only the indentation the formatter
	 * adds, three spaces per nesting level.
	 */
	private static final String PROGRAM = "A: PROC OPTIONS(MAIN);\nDO I = 1 TO 2;\n"
			+ "DO J = 1 TO 2;\nX = I;\nEND;\nEND;\nEND A;\n";

	/** A balanced block of PROGRAM */
	private static final String BLOCK = "DO I = 1 TO 2;\nDO J = 1 TO 2;\nX = I;\nEND;\nEND;\n";

	/**
	 * This is the directory into which the plug-in extracts its files, the same one
	 * TestApplication seeds with earlier copies.
	 */
	private final Path tmp = Path.of(System.getProperty("java.io.tmpdir"));

	private IWorkbenchPage page;

	private IFile file;

	private ITextEditor editor;

	@Before
	public void open() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("pli");
		// The project is created by the first test and reused by the later ones.
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
		file = project.getFile("test.pli");
		// With force set, test.pli is overwritten for every test, so formatting saved by one test
		// does not reach the next.
		file.write(PROGRAM.getBytes(), true, false, false, null);
		page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		editor = (ITextEditor) IDE.openEditor(page, file);
	}

	@After
	public void close() {
		// Passing false discards unsaved changes, so a cancelled or failed run leaves no dirty
		// editor and no save prompt behind.
		page.closeAllEditors(false);
	}

	@Test
	public void startExtractsFormatterAndControlFiles() throws Exception {
		Bundle bundle = Platform.getBundle("de.jaldatia.pliform");
		// Loading a class through the bundle has the framework start it, so its resources are
		// extracted before they are compared.
		bundle.loadClass("de.jaldatia.pliform.PliformPlugin");
		assertEquals(Bundle.ACTIVE, bundle.getState());
		for (String name : TestApplication.RESOURCES) {
			// TestApplication wrote "earlier copy" into each file, so a byte match shows that
			// start replaced existing files.
			assertArrayEquals(name, bundle.getEntry("resources/" + name).openStream().readAllBytes(),
					Files.readAllBytes(tmp.resolve(name)));
		}
		assertTrue(Files.isExecutable(tmp.resolve("pliform.exe")));

		// A resource that the plug-in lacks
		assertThrows(IOException.class,
				() -> ResourceHandler.getInstance().process("missing.table", tmp.toFile(), 32));
		// A failed extraction must leave no partial file behind.
		assertFalse(Files.exists(tmp.resolve("missing.table")));
	}

	@Test
	public void formatsMarkedBlock() throws Exception {
		mark(BLOCK);
		// A null title expects no dialog, and answer returns null when none was answered.
		assertNull(pliform(null, null));
		String formatted = PROGRAM.replace(BLOCK,
				"DO I = 1 TO 2;\n   DO J = 1 TO 2;\n      X = I;\n   END;\nEND;\n");
		assertEquals(formatted, text());
		// Reading the file checks that the action saved the result, not only the editor buffer.
		assertEquals(formatted, file.readString());
	}

	@Test
	public void formatsWholeDocumentWhenConfirmed() throws Exception {
		String title = PliformPlugin.getResourceString("PliformAction.ConfirmNoBlock.Title");
		// With nothing marked, the action asks first, and Cancel must leave both the editor and
		// the file untouched.
		assertTrue(pliform(title, "Cancel").contains(
				PliformPlugin.getResourceString("PliformAction.ConfirmNoBlock.Text")));
		assertEquals(PROGRAM, text());
		assertEquals(PROGRAM, file.readString());

		// OK formats the whole document, so X = I, three levels deep, gets nine spaces.
		pliform(title, "OK");
		String formatted = "A: PROC OPTIONS(MAIN);\n   DO I = 1 TO 2;\n      DO J = 1 TO 2;\n"
				+ "         X = I;\n      END;\n   END;\nEND A;\n";
		assertEquals(formatted, text());
		assertEquals(formatted, file.readString());
	}

	@Test
	public void asksWhetherToApplyOnWarning() throws Exception {
		// The block lacks its END lines, so the action asks whether to apply the result, and after
		// OK the indentation is applied anyway.
		String unbalanced = "DO I = 1 TO 2;\nDO J = 1 TO 2;\nX = I;\n";
		String title = PliformPlugin.getResourceString("PliformAction.Confirm.Title");
		mark(unbalanced);
		assertTrue(pliform(title, "Cancel").contains(
				PliformPlugin.getResourceString("PliformAction.Confirm.Text")));
		assertEquals(PROGRAM, text());

		pliform(title, "OK");
		assertEquals(PROGRAM.replace(unbalanced, "DO I = 1 TO 2;\n   DO J = 1 TO 2;\n      X = I;\n"),
				text());

		// With more diagnostics than the error stream's pipe holds
		String ends = "END;\n".repeat(3000);
		// Three thousand unmatched END lines give more diagnostics than the pipe holds; the run
		// must still finish with the dialog, and the file must keep the same text.
		editor.getDocumentProvider().getDocument(editor.getEditorInput()).set(ends);
		editor.selectAndReveal(0, ends.length());
		assertNotNull(pliform(title, "OK"));
		assertEquals(ends, file.readString());
	}

	@Test
	public void refusesOtherEditors() throws Exception {
		IFile other = file.getProject().getFile("test.txt");
		other.write(PROGRAM.getBytes(), true, false, false, null);
		// The editor is chosen by id, so this file opens in a plain text editor rather than the
		// one the action works on.
		IEditorPart textEditor = IDE.openEditor(page, other, "org.eclipse.ui.DefaultTextEditor");
		PliformAction action = new PliformAction();
		action.setActiveEditor(null, textEditor);

		// The action must refuse with a dialog, leave the editor clean and leave the file
		// unchanged.
		String dialog = answer(PliformPlugin.getResourceString("PliformAction.Editor.Title"), "OK",
				() -> action.run(null));
		assertTrue(dialog.contains(PliformPlugin.getResourceString("PliformAction.Editor.Text")));
		assertFalse(textEditor.isDirty());
		assertEquals(PROGRAM, other.readString());
	}

	@Test
	public void showsFormatterFailures() throws Exception {
		Path exe = tmp.resolve("pliform.exe");
		String title = PliformPlugin.getResourceString("PliformAction.Exception.Title");
		String text = PliformPlugin.getResourceString("PliformAction.Exception.Text");
		mark(BLOCK);
		try {
			// It cannot start
			Files.delete(exe);
			// Without the executable the process cannot start, and the dialog text begins with the
			// message followed by a stack trace through getProcess.
			String dialog = pliform(title, "OK");
			assertTrue(dialog, dialog.startsWith(text + "java.lang.reflect.InvocationTargetException"));
			assertTrue(dialog, dialog.contains("at de.jaldatia.pliform.PliformPlugin.getProcess"));
			assertEquals(PROGRAM, text());

			// It runs longer than the action waits
			Files.writeString(exe, "#!/bin/sh\nexec sleep 60\n");
			exe.toFile().setExecutable(true);
			dialog = pliform(title, "OK");
			assertTrue(dialog, dialog.startsWith(text + "java.lang.reflect.InvocationTargetException"));
			assertTrue(dialog, dialog.contains("at de.jaldatia.pliform.PliformRunnable.run"));
			// The trace shown must have no cause section.
			assertFalse(dialog, dialog.contains("Caused by"));
			assertEquals(PROGRAM, text());
		} finally {
			// This runs whichever assertion failed, so that later tests find a working executable
			// again.
			PliformPlugin.getDefault().init();
		}
	}

	@Test
	public void messagesComeFromResourceBundle() {
		String[] keys = {"PliformAction.Editor.Title", "PliformAction.Editor.Text",
				"PliformAction.ConfirmNoBlock.Title", "PliformAction.ConfirmNoBlock.Text",
				"PliformAction.Confirm.Title", "PliformAction.Confirm.Text",
				"PliformAction.Exception.Title", "PliformAction.Exception.Text",
				"PliformAction.Save.Exception.Title", "PliformAction.Save.Exception.Text",
				"PliformAction.save", "PliformRunnable.task.title"};
		for (String key : keys) {
			// An unknown key comes back unchanged, as the next assertion shows, so inequality
			// proves each key is found.
			assertNotEquals(key, PliformPlugin.getResourceString(key));
		}
		assertEquals("no.such.key", PliformPlugin.getResourceString("no.such.key"));
	}

	@Test
	public void cleanUpRemovesWholeNameMatchesOnly() throws Exception {
		Path dir = Files.createTempDirectory("cleanUp");
		Files.createFile(dir.resolve("Pliform1.pli"));
		Files.createFile(dir.resolve("Pliform1.pli.bak"));
		ResourceHandler.getInstance().cleanUp(dir.toFile(), "Pliform[0-9]+\\.pli");
		// The pattern must match the whole name: Pliform1.pli.bak contains a match but is kept.
		assertArrayEquals(new String[] {"Pliform1.pli.bak"}, dir.toFile().list());
	}

	private void mark(final String block) {
		// The offsets come from PROGRAM, which holds only because open rewrote the document, and
		// the first occurrence is marked.
		editor.selectAndReveal(PROGRAM.indexOf(block), block.length());
	}

	private String text() {
		return editor.getDocumentProvider().getDocument(editor.getEditorInput()).get();
	}

	/**
	 * Picks Edit > Pliform as a user does.
	 * 
	 * @see #answer(String, String, Runnable)
	 */
	private String pliform(final String title, final String button) {
		Menu bar = page.getWorkbenchWindow().getShell().getMenuBar();
		// Items are looked up at each call, because the menus are filled only when shown.
		return answer(title, button, () -> item(item(bar, "Edit").getMenu(), "Pliform")
				.notifyListeners(SWT.Selection, new Event()));
	}

	private static MenuItem item(final Menu menu, final String label) {
		// JFace fills a menu when it is shown
		menu.notifyListeners(SWT.Show, new Event());
		for (MenuItem item : menu.getItems()) {
			// Mnemonic markers are stripped, so "&Edit" matches "Edit".
			if (item.getText().replace("&", "").equals(label)) {
				return item;
			}
		}
		throw new AssertionError("No menu item " + label);
	}

	/**
	 * Runs the trigger, answering the dialog of the given title with the button of the given label
	 * while it runs; any other dialog is closed after a timeout.
	 * 
	 * @return the texts of the answered dialog, or null when it did not show
	 */
	private static String answer(final String title, final String button, final Runnable trigger) {
		// This is null off the UI thread.
		final Display display = Display.getCurrent();
		final long timeout = System.currentTimeMillis() + 30000;
		final StringBuilder texts = new StringBuilder();
		// One-element arrays let the anonymous timer write results that this method reads.
		final boolean[] answered = new boolean[1];
		final boolean[] done = new boolean[1];
		// The trigger blocks while a modal dialog runs its own event loop, and that loop fires
		// this timer, which re-arms every 100 ms until done is set.
		display.timerExec(100, new Runnable() {
			public void run() {
				if (done[0]) {
					return;
				}
				for (Shell shell : display.getShells()) {
					// Hidden shells are skipped, and so are top-level shells such as the workbench
					// window, since dialogs have a parent.
					if (!shell.isVisible() || shell.getParent() == null) {
						continue;
					}
					if (shell.getText().equals(title)) {
						Control pressed = null;
						for (Control control : controls(shell, new ArrayList<>())) {
							if (control instanceof Label) {
								texts.append(((Label) control).getText());
							} else if (control instanceof Button && ((Button) control).getText().equals(button)) {
								pressed = control;
							}
						}
						answered[0] = true;
						pressed.notifyListeners(SWT.Selection, new Event());
						break;
					} else if (System.currentTimeMillis() > timeout) {
						shell.close();
					}
				}
				display.timerExec(100, this);
			}
		});
		try {
			trigger.run();
		} finally {
			// Done is set in finally, so a trigger that throws still stops the timer.
			done[0] = true;
		}
		return answered[0] ? texts.toString() : null;
	}

	/**
	 * The walk is depth-first, parent before children, so label texts are appended in widget
	 * order.
	 */
	private static List<Control> controls(final Control control, final List<Control> all) {
		all.add(control);
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				controls(child, all);
			}
		}
		return all;
	}
}
