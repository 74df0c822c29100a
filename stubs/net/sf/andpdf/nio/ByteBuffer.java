/*
 * Wraps a java.nio buffer; toByteArray copies its remaining bytes for PDFBox.
 */
package net.sf.andpdf.nio;

/**
 * Stand-in for the byte buffer of the Android PDF renderer that LoadPDFView was written against,
 * which no registry serves: it holds the bytes of a PDF file for the PDFFile stand-in.
 */
public final class ByteBuffer {
	private final java.nio.ByteBuffer m_buffer;

	private ByteBuffer(java.nio.ByteBuffer buffer) {
		m_buffer = buffer;
	}

	public static ByteBuffer NEW(java.nio.ByteBuffer buffer) {
		return new ByteBuffer(buffer);
	}

	/** The bytes from the buffer's position to its limit; the buffer itself is left as it was. */
	public byte[] toByteArray() {
		java.nio.ByteBuffer view = m_buffer.duplicate();
		byte[] bytes = new byte[view.remaining()];
		view.get(bytes);
		return bytes;
	}
}
