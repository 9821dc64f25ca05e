package de.jaldatia.pliform;

import com.ibm.ftt.ui.os390editors.Os390SolutionsEditor;
import com.ibm.lpex.core.LpexView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.logging.Level;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;

/**
 * This class represents the Action performed when the user clicks on the Pliform menu item.
 */
public class PliformAction implements IEditorActionDelegate {

	/** Editor */
	private IEditorPart targetEditor;

	/** Shell active during runtime */
	private Shell shell;

	/**
	 * Set active editor
	 * 
	 * @see org.eclipse.ui.IEditorActionDelegate#setActiveEditor(org.eclipse.jface.action.IAction, IEditorPart)
	 */
	public void setActiveEditor(final IAction action,
			final IEditorPart aTargetEditor) {
		// A null editor leaves the previous shell and editor in place, so run() may still act on
		// the last editor that was set.
		if (aTargetEditor != null) {
			shell = aTargetEditor.getSite().getShell();
			targetEditor = aTargetEditor;
		}
	}

	/**
	 * Run transformation
	 * 
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(final IAction action) {

		// Check if a modern editor is open
		if (!(targetEditor instanceof Os390SolutionsEditor)) {
			MessageDialog.openError(shell, PliformPlugin
					.getResourceString("PliformAction.Editor.Title"),
							PliformPlugin
							.getResourceString("PliformAction.Editor.Text"));
			return;
		}
		
		// Get Lpex editor
		Os390SolutionsEditor os390Editor = (Os390SolutionsEditor)targetEditor;
		// The Lpex view is both the source of the text and the target of the save, so the same
		// instance is passed to the saver.
		LpexView view = os390Editor.getLpexView();

		String text;
		// Block mode is remembered here because the saver replaces only the block when it was on,
		// and the whole text otherwise.
		boolean blockMode = view.queryOn("block.inView");

		if (blockMode) {
			text = view.query("block.text");
		} else {
			if (!MessageDialog.openConfirm(shell, PliformPlugin
							.getResourceString("PliformAction.ConfirmNoBlock.Title"),
									PliformPlugin
									.getResourceString("PliformAction.ConfirmNoBlock.Text"))) {
				return;
			} else {
				// Without a block the whole document is formatted, which is why the user must
				// confirm first.
				text = view.text();
			}
		}

		StringBuffer work = new StringBuffer(text);
		PliformRunnable formatter = new PliformRunnable(shell, work);

		try {
			execProcess(formatter);
		} catch (Exception e) {
			MessageDialog.openError(shell, PliformPlugin
					.getResourceString("PliformAction.Exception.Title"),
							PliformPlugin
							.getResourceString("PliformAction.Exception.Text") + getStacktrace(e));
			return;
		}

		// Ask for confirmation if return code is not 0
		switch (formatter.getRetcode()) {
		// -1 is the value the runnable starts with and keeps when the user cancels, so nothing is
		// saved and no dialog is shown.
		case -1:
			return;
		case 0:
			break;
		// Any other nonzero code still produced a result; the user decides whether to apply it.
		default:
			if (!MessageDialog.openConfirm(shell, PliformPlugin
					.getResourceString("PliformAction.Confirm.Title"),
							PliformPlugin
							.getResourceString("PliformAction.Confirm.Text"))) {
				return;
			}
		}

		// The result is read only after the return code check, because a cancelled run leaves it
		// unset.
		work = formatter.getResult();

		// Modify view only when saving.
		IRunnableWithProgress saver = createSaver(view, blockMode, work.toString());
		try {
			execProcess(saver);
		} catch (Exception e) {
			MessageDialog.openError(shell, PliformPlugin
					.getResourceString("PliformAction.Save.Exception.Title"),
							PliformPlugin
							.getResourceString("PliformAction.Save.Exception.Text") + getStacktrace(e));
			return;
		}
	}

	/**
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(final IAction action, final ISelection selection) {
	}

	/**
	 * Create runnable for storing transformation result
	 * 
	 * @param lpexView Lpex view
	 * @param blockMode memorized block mode
	 * @param sResult formatted result
	 * @return Runnable
	 */
	private IRunnableWithProgress createSaver(final LpexView lpexView,
			final boolean blockMode, final String sResult) {
		return new IRunnableWithProgress() {
			public void run(final IProgressMonitor progressMonitor) {

				// Begin task
				progressMonitor.beginTask(PliformPlugin.getResourceString(
						"PliformAction.save"), 10);
				// Reporting 100 units against a total of 10 fills the bar at once; the save itself
				// reports no progress.
				progressMonitor.worked(100);

				if (!blockMode) {
					lpexView.setText(sResult);
				} else {
					// The block is deleted first so that the inserted text replaces it rather than
					// adding to it.
					lpexView.doDefaultCommand("block delete");
					lpexView
					.doDefaultCommand("insertText " + sResult);
				}

				// Finish saving
				targetEditor.doSave(progressMonitor);
				progressMonitor.done();
			}
		};
	}

	/**
	 * Execute given runnable
	 * 
	 * @param r runnable to execute
	 * @throws Exception
	 */
	private void execProcess(final IRunnableWithProgress r)
	throws Exception {

		// The previous auto build setting is captured before it is changed, so the finally block
		// can restore it.
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceDescription workspaceDescription = workspace.getDescription();
		boolean autoBuild = workspaceDescription.isAutoBuilding();
		
		// Turn off auto build during runnable execution
		workspaceDescription.setAutoBuilding(false);
		try {

			// Setting the description may throw; the finally block still restores the original
			// setting.
			workspace.setDescription(workspaceDescription);

			// Run progress dialog
			if (r instanceof ProgressMonitorDialog) {
				// PliformRunnable extends ProgressMonitorDialog, so the formatter runs forked and
				// cancelable, while the saver runs in the UI thread, which the view changes need.
				PlatformUI.getWorkbench().getProgressService().run(true, true, r);
			} else {
				PlatformUI.getWorkbench().getProgressService().runInUI(
						PlatformUI.getWorkbench().getProgressService(), r,
						workspace.getRoot());
			}

		} catch (Exception e) {
			PliformPlugin.logger.log(Level.SEVERE, "Exception", e);
			// The exception is rethrown after logging so that run() can show it to the user.
			throw e;
		} finally {
			// Turn on auto build
			workspaceDescription.setAutoBuilding(autoBuild);
			try {
				// A failure while restoring is only logged so that it does not hide an exception
				// from the runnable.
				workspace.setDescription(workspaceDescription);
			} catch (CoreException e) {
				PliformPlugin.logger.log(Level.SEVERE, "Exception", e);
			}
		}
	}
	
	/**
	 * @param e Exception
	 * @return Stacktrace as a string
	 */
	private String getStacktrace(final Exception e) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		e.printStackTrace(new PrintStream(bos));
		// Uses the platform default charset, the same one the PrintStream wrote with.
		return new String(bos.toByteArray());
	}
}
