/*
 * Each page keeps its file's renderer and zero-based index; getImage scales the clip to the
 * requested size and copies the ARGB pixels into a Bitmap.
 */
package com.sun.pdfview;

import android.graphics.Bitmap;
import android.graphics.RectF;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Stand-in for a page of the Android PDF renderer that LoadPDFView was written against, which no
 * registry serves: Apache PDFBox renders the page, and the pixels come back as an Android Bitmap.
 */
public class PDFPage {
	private final PDFRenderer m_renderer;
	private final PDPage m_page;
	private final int m_index;

	PDFPage(PDFRenderer renderer, PDPage page, int index) {
		m_renderer = renderer;
		m_page = page;
		m_index = index;
	}

	/** Width in points, as the page's crop box gives it. */
	public float getWidth() {
		return m_page.getCropBox().getWidth();
	}

	/** Height in points, as the page's crop box gives it. */
	public float getHeight() {
		return m_page.getCropBox().getHeight();
	}

	/**
	 * Renders the clip rectangle of the page, in points from its top-left corner, onto a white
	 * width x height picture. Rendering is done before this returns, so the two flags change
	 * nothing. A page that cannot be rendered gives null.
	 */
	public Bitmap getImage(int width, int height, RectF clip, boolean drawNow, boolean wait) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = image.createGraphics();
		// PDFBox clears the page area with the background colour before it draws the page
		graphics.setBackground(Color.WHITE);
		float scaleX = width / clip.width();
		float scaleY = height / clip.height();
		graphics.translate(-clip.left * scaleX, -clip.top * scaleY);
		try {
			m_renderer.renderPageToGraphics(m_index, graphics, scaleX, scaleY);
		} catch (IOException e) {
			return null;
		} finally {
			graphics.dispose();
		}
		int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}
}
