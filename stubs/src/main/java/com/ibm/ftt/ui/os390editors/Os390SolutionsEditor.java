package com.ibm.ftt.ui.os390editors;

import com.ibm.lpex.core.LpexView;

import org.eclipse.ui.editors.text.TextEditor;

/**
 * Stand-in for the System z editor, which only the host product has: a plain text editor, saved
 * as TextEditor saves, whose LPEX view works on its text widget.
 */
public class Os390SolutionsEditor extends TextEditor {

	/**
	 * @return a view of this editor's text
	 */
	public LpexView getLpexView() {
		return new LpexView(getSourceViewer().getTextWidget());
	}
}
