/*
 * Carries a starting size, an ARGB colour and a text-mode flag that is set only for the TEXTBOX
 * status.
 */
package com.lorlelin.boardtabla;

public class SizeDialogArgs {
	public int m_iSize;
	public int m_iColour;
	public boolean m_bTextMode;
	SizeDialogArgs(int iSize, int iColour, AnnotateView.eStatus eMode) {
		m_iSize = iSize;
		m_iColour = iColour;
		if (eMode == AnnotateView.eStatus.TEXTBOX) m_bTextMode = true;
	}
}
