package com.ibm.lpex.core;

import org.eclipse.swt.custom.StyledText;

/**
 * Stand-in for the LPEX view, which only the host product has. It works on an editor's text
 * widget: the marked block is the widget's selection. Only the parameters and commands that the
 * Pliform plug-in uses are known.
 */
public class LpexView {

	private static final String INSERT_TEXT = "insertText ";

	/** Text widget of the editor */
	private final StyledText widget;

	/**
	 * @param aWidget text widget of the editor
	 */
	public LpexView(final StyledText aWidget) {
		widget = aWidget;
	}

	/**
	 * @param parameter "block.inView"
	 * @return whether a block is marked
	 */
	public boolean queryOn(final String parameter) {
		return "block.inView".equals(parameter) && widget.getSelectionCount() > 0;
	}

	/**
	 * @param parameter "block.text"
	 * @return the marked text, or null for another parameter
	 */
	public String query(final String parameter) {
		return "block.text".equals(parameter) ? widget.getSelectionText() : null;
	}

	/**
	 * @return the whole text
	 */
	public String text() {
		return widget.getText();
	}

	/**
	 * @param text the new whole text
	 */
	public void setText(final String text) {
		widget.setText(text);
	}

	/**
	 * Runs "block delete" (removes the marked text) or "insertText TEXT" (inserts TEXT at the
	 * cursor).
	 * 
	 * @param command command with its arguments
	 */
	public void doDefaultCommand(final String command) {
		// Any other command does nothing in this stub, unlike LPEX, which runs its full command
		// set.
		if (command.equals("block delete")) {
			widget.insert("");
		} else if (command.startsWith(INSERT_TEXT)) {
			widget.insert(command.substring(INSERT_TEXT.length()));
		}
	}
}
