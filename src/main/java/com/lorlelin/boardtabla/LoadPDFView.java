/*
 * Converts a PDF into one saved image per page in the background while a horizontal progress
 * dialog is shown. The constructor starts the task immediately. doInBackground maps the file
 * read-only, renders each page at its own size and saves it through
 * ImageProcessor.saveImageExternal under a session named after the file, then puts the previous
 * session name back. onPostExecute closes the file, dismisses the dialog and reports success or
 * failure.
 */
package com.lorlelin.boardtabla;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

import net.sf.andpdf.nio.ByteBuffer;

class LoadPDFView extends AsyncTask<String, Void, Void>{
	private String m_strPDFLocation;
	private File m_filePDF = null;
	private PDFPage m_pdfCurPage;
	private PDFFile m_pdfFile;
	private ByteBuffer m_byteBuffer;
	private FileChannel m_fcChannel = null;
	private RandomAccessFile m_rafPDF = null;
	private String m_strPDFFilename;
	ProgressDialog dlgProgress;
	Context ctx;
	
	protected LoadPDFView(Context _ctx, String strAnnotateURL){
		Log.i("LoadPDFView60","Entered constructor with " + strAnnotateURL);
		ctx = _ctx;
		execute(strAnnotateURL);
	}

	@Override
	protected void onPreExecute() {
		Log.i("LoadPDFView66","Entered pre exec");
		dlgProgress = new ProgressDialog(ctx);
		dlgProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dlgProgress.setMessage(ctx.getString(R.string.pdfConverting,0,0));
		dlgProgress.show();
	}
	
	@Override
	protected Void doInBackground(String... params) {
		m_strPDFLocation = params[0];
		Log.i("LoadPDFView79","DoinBackground started");
		try {
			m_filePDF = new File(m_strPDFLocation);
			m_strPDFFilename = m_filePDF.getName();
			// Drops the extension from the file name, so "notes.pdf" becomes "notes", which later
			// names the session folder.
			m_strPDFFilename = m_strPDFFilename.substring(0, m_strPDFFilename.lastIndexOf('.'));
			m_rafPDF = new RandomAccessFile(m_filePDF, "r");
			m_fcChannel = m_rafPDF.getChannel();
			m_byteBuffer = ByteBuffer.NEW(m_fcChannel.map(FileChannel.MapMode.READ_ONLY, 0,m_fcChannel.size()));
			m_pdfFile = new PDFFile(m_byteBuffer);
		} catch (IOException e) {
			Log.e("LoadPDF104","File not found: " + m_strPDFLocation);
			return null;
		}
		
		if (m_pdfFile != null) {
			int iNumPages = m_pdfFile.getNumPages();
			
			SharedPreferences shPrefs = PreferenceManager
		  			.getDefaultSharedPreferences(ctx);
			SharedPreferences.Editor shPrefEdit = shPrefs.edit();			
			
			String strOrigSession = shPrefs.getString("sessionNameKey", "");
			// saveImageExternal reads this key to pick its folder, so every page lands in a folder
			// named after the PDF; the earlier value stays in strOrigSession to be restored after
			// the loop.
			shPrefEdit.putString("sessionNameKey", m_strPDFFilename);
			shPrefEdit.commit();
			// Splits each page's share of 100 across four increments using integer division: 3
			// pages give 100/3=33, then 33/4=8. With more than 25 pages the step is 0.
			int iProgressStep = Math.round(100 / iNumPages / 4);
			for (int iPage = 1 ; iPage <= iNumPages ; iPage++){
				dlgProgress.incrementProgressBy(iProgressStep);
				m_pdfCurPage = m_pdfFile.getPage(iPage,true);
				dlgProgress.incrementProgressBy(iProgressStep);
				RectF rectPage = new RectF(0,0,(int)m_pdfCurPage.getWidth(),(int)m_pdfCurPage.getHeight());
				Bitmap bmpPage = m_pdfCurPage.getImage((int)m_pdfCurPage.getWidth(), (int)m_pdfCurPage.getHeight(), rectPage, true, true);
				dlgProgress.incrementProgressBy(iProgressStep);
				// Names are page1, page2 and so on; saveImageExternal adds a counter if that name
				// already exists.
				String strFileName = ImageProcessor.saveImageExternal(bmpPage, ctx, "page" + iPage);
				dlgProgress.incrementProgressBy(iProgressStep);
				Log.d("LoadPDF149","Saved page " + iPage + " with filename " + strFileName);
			// Sets progress to the running total so far, for example 66 after page 2 of 3.
			dlgProgress.setProgress((100 / iNumPages) * iPage); //update progress
			}
			shPrefEdit.putString("sessionNameKey", strOrigSession);
			shPrefEdit.commit();
		}

		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		// Also runs after doInBackground returns early, so a file opened before the failure still
		// gets closed.
		try {
			if (m_rafPDF != null ) m_rafPDF.close();
			if (m_fcChannel != null) m_fcChannel.close();
		}
		catch(IOException ex) {
			
		}
		dlgProgress.dismiss();
		// Without a PDFFile the file could not be read, and no page was saved.
		Toast.makeText(ctx,m_pdfFile == null ? ctx.getString(R.string.LoadError) : ctx.getString(R.string.pdfSaveSuccess, m_strPDFFilename), Toast.LENGTH_LONG).show();
	}
}
