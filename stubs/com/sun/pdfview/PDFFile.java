/*
 * PDFBox parses the whole document from the buffer's bytes at construction, and each page shares
 * one renderer.
 */
package com.sun.pdfview;

import net.sf.andpdf.nio.ByteBuffer;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.io.IOException;

/**
 * Stand-in for the PDF file of the Android PDF renderer that LoadPDFView was written against,
 * which no registry serves: Apache PDFBox parses the document.
 */
public class PDFFile {
	private final PDDocument m_document;
	private final PDFRenderer m_renderer;

	public PDFFile(ByteBuffer buffer) throws IOException {
		m_document = Loader.loadPDF(buffer.toByteArray());
		m_renderer = new PDFRenderer(m_document);
	}

	public int getNumPages() {
		return m_document.getNumberOfPages();
	}

	/**
	 * Pages are numbered from 1. The page is read at once, so the wait flag changes nothing.
	 */
	public PDFPage getPage(int pagenum, boolean wait) {
		return new PDFPage(m_renderer, m_document.getPage(pagenum - 1), pagenum - 1);
	}
}
