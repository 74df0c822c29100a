/*
 * Zips a folder's listed files, or a single file, into an archive named after the given path plus
 * ".zip", on a background thread while a horizontal progress dialog is shown. The constructor
 * stores the context and starts the task at once, so onPreExecute builds the dialog before
 * doInBackground reads and writes the files. doInBackground records any failure in m_bFailed.
 * onPostExecute dismisses the dialog and reads m_bFailed to choose the toast.
 */
package com.lorlelin.boardtabla;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipSessionView extends AsyncTask<String, Void, Void> {
	Context      ctx;
	ProgressDialog dlgProgress;
	private String m_strDirectory;
	private File m_fDirectory;
	private String m_strTargetName;
	private boolean m_bFailed = false;
   protected ZipSessionView(Context _ctx,String strDirectory) {
      //TODO: Context must probably be transferred to parent view
      Log.i("ZipSessionView51","Entered zip constructor with "+strDirectory);
      ctx = _ctx;
      // An AsyncTask runs only once, so each archive needs a new ZipSessionView.
      execute(strDirectory);
   }

   @Override
   protected void onPreExecute() {
      Log.i("ZipSessionView59","onPreExec started");
      dlgProgress = new ProgressDialog(ctx);
      dlgProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      dlgProgress.setMessage(
    		ctx.getString(R.string.zipProgress,0,0));
      dlgProgress.show();
   }
   @Override
   protected Void doInBackground(String... params) {
      Log.i("ZipSessionView69","Do in background started");
      m_strDirectory = params[0];
      Log.i("ZipSessionView71",m_strDirectory);
      m_fDirectory = new File(m_strDirectory);
      File[] fFileList;
      if(m_fDirectory.isDirectory()) {
      	 fFileList = m_fDirectory.listFiles();
      }
      else {
      	 Log.i("ZipSessionView83","Zipping single file");
      	 fFileList = new File[1];
      	 fFileList[0] = m_fDirectory.getAbsoluteFile();
      }
      
      // A folder that cannot be listed gives null and is zipped as an empty one.
      if (fFileList == null)
      	 fFileList = new File[0];
      int iNumFiles = fFileList.length;
      //Schätzung: jeweils ein Drittel des Dateianteils für Lesen, Schreiben, Abschluss
      int iProgressStep = Math.round((100 / Math.max(iNumFiles, 1)) / 3);
      Log.i("ZipSessionView92","Found "+Integer.toString(iNumFiles)+" files.");
      //TODO: Archivnamen aus Sheet-Dateiname und aktuellem Datum generieren
      //TODO: Check if archive exists before first run
      //TODO: Create backup archive (and restore!) before execution
	  OutputStream os;
	  // A folder named notes gets notes.zip beside it, and FileOutputStream replaces any file
	  // already there.
	  m_strTargetName=m_strDirectory+".zip";
	  Log.i("ZipSessionView96","Target: "+m_strTargetName);
      try {
		os = new FileOutputStream(m_strTargetName);
      }
      catch(FileNotFoundException e) {
		Log.e("ZipSessionView105","File not found: "+m_strTargetName);
		// onPostExecute still runs after this return and reports the failure.
		m_bFailed = true;
		return null;
      }
      // Closing zos writes the archive's closing directory and closes the buffered stream and os
      // beneath it.
      ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(os));
      byte[] byteBuffer = new byte[2048];
      int i           = 0; 
      int count       = 0;
      try {
		while(i < iNumFiles) {
			String strFilename = fFileList[i].getAbsolutePath();
			// Keeps only the part after the last slash, so ".../a/b.txt" becomes the entry
			// "b.txt".
			strFilename=strFilename.substring(strFilename.lastIndexOf("/")+1);
		    Log.i("ZipSessionView120","Zipping "+strFilename);
		    
		
		    FileInputStream fisTemp = new FileInputStream(fFileList[i]);
		    BufferedInputStream bisFile = new BufferedInputStream(fisTemp,2048);
		    
		    dlgProgress.incrementProgressBy(iProgressStep);
		
		    ZipEntry entry = new ZipEntry(strFilename);
		    dlgProgress.incrementProgressBy(iProgressStep);
		    zos.putNextEntry(entry);
		    // read returns -1 at end of file; otherwise count bytes, at most 2048, are copied into
		    // the current entry.
		    while((count = bisFile.read(byteBuffer, 0, 2048)) != -1) {
		    	zos.write(byteBuffer, 0, count);
		    } 
			
			bisFile.close();
			fisTemp.close();
			dlgProgress.incrementProgressBy(iProgressStep);
			// Overrides the increments with a value from the index before i++, so with 4 files the
			// bar ends at 75; iNumFiles is at least 1 inside the loop.
			dlgProgress.setProgress((100/iNumFiles)*i);
			i++;
		}
    	zos.close();
		os.close();
      }
      catch(FileNotFoundException e) {
    	Log.e("ZipSessionView153","File not found ("+e.toString()+")");
    	m_bFailed = true;
      }
      catch(IOException e) {
    	Log.e("ZipSessionView157","IO error ("+e.toString()+")");
    	m_bFailed = true;
      }
      // A failed archive is closed and removed, so that no truncated archive is left behind.
      if (m_bFailed) {
    	 try {
    		zos.close();
    	 }
    	 catch(IOException e) {
    		Log.e("ZipSessionView157","IO error ("+e.toString()+")");
    	 }
    	 new File(m_strTargetName).delete();
      }
      return null;
   }
   
   @Override
   protected void onPostExecute(Void result) {
      dlgProgress.dismiss();
      // The failure message is shown when the archive could not be created or written.
      Toast.makeText(ctx, m_bFailed ? ctx.getString(R.string.LoadError) : ctx.getString(R.string.zippingComplete,m_strTargetName),
    		         Toast.LENGTH_LONG).show();
   }
}
