/*
 * An Android screen that browses folders, starting at a BoardTabla folder on external storage. The
 * list shows the current folder's subfolders and then its files, and a gallery shows thumbnails of
 * that folder's images. browseTo drives everything: for a folder it updates m_strCurrentDir and
 * rebuilds both the list (fill) and the gallery (setGallery); for a file it opens PDFs in
 * LoadPDFView and jpg or png images in AnnotateView, and shows a toast otherwise. A long press on
 * a list row or a gallery thumbnail offers the same six actions. Every file path is built by
 * appending a name to m_strCurrentDir.
 */
package com.lorlelin.boardtabla;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class EditView extends ListActivity implements ViewSwitcher.ViewFactory {
	/**
	 * Both menus turn the chosen index back into a constant with values()[index], so the gallery's
	 * item array and the context menu ids must follow this order.
	 */
	private enum L_PRESS_MEN {
		View, Rename, Delete, Share, Details, CreateZip;
	}

	private Gallery m_galGallery;
	/**
	 * Holds bare file names, not paths. onCreate fills it from getListOfFiles, setGallery then
	 * replaces it, and ImageAdapter and the gallery long press read it by position.
	 */
	private List<String> m_lstrFileNames = null;
	private ImageView m_ivImageView;
	/**
	 * Runs parallel to m_lstrDirNames, index for index, but holds absolute paths. Index 0 holds
	 * "..." whenever the folder has a parent.
	 */
	private List<String> m_lstrDirEntries = new ArrayList<String>();
	private List<String> m_lstrDirNames = new ArrayList<String>();
	/**
	 * Once browseTo has run, this always ends with "/" so that a plain name can be appended to
	 * form a path.
	 */
	private String m_strCurrentDir = Environment.getExternalStorageDirectory() +
			"/BoardTabla/"; 
	private Context m_ctxContext = this;
	/**
	 * Set in onCreateContextMenu and read in onContextItemSelected, so a menu must be built before
	 * one of its items is handled.
	 */
	private String m_strSelectedFile = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editing);

		// Checks only the starting folder for jpeg, jpg, png, bmp or pdf files. The warning does
		// not stop browsing.
		m_lstrFileNames = getListOfFiles();

		if (m_lstrFileNames.size() == 0) {
			AlertDialog.Builder adbNoFilesAlert = new AlertDialog.Builder(
					m_ctxContext);
			adbNoFilesAlert.setTitle(getString(R.string.Warning));
			adbNoFilesAlert.setMessage(getString(R.string.NoImageFound));
			final AlertDialog adFinalAlertDlg = adbNoFilesAlert.create();
			adFinalAlertDlg.setButton(getString(R.string.OK),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							adFinalAlertDlg.dismiss();
						}
					});
			adFinalAlertDlg.show();
		}

		getListView().setLongClickable(true);
		
		// Registering the list makes a long press on a row call onCreateContextMenu.
		registerForContextMenu(getListView());
		
		// Also calls setGallery, which replaces m_lstrFileNames with an image-only list that has
		// no PDF names.
		browseTo(m_strCurrentDir);
	}

	/**
	 * The ViewFactory callback, which ViewSwitcher calls to create each child view. Each call
	 * builds a black, full-size ImageView that centres its image, and keeps the latest one in
	 * m_ivImageView.
	 */
	public View makeView() {
		m_ivImageView = new ImageView(this);
		m_ivImageView.setBackgroundColor(Color.BLACK);
		m_ivImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		m_ivImageView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		return m_ivImageView;
	}

	private void setGallery(File fDirectory) {

		// The extension is the text after the last dot, in lower case, so "Photo.JPG" passes. A
		// path with no dot yields the whole path, which never matches.
		FileFilter filter = new FileFilter() {
			private final List<String> lstrExts = Arrays.asList("jpeg", "jpg",
					"png", "bmp");

			public boolean accept(File fPathname) {

				String strPath = fPathname.getPath();
				String strExt = strPath.substring(strPath.lastIndexOf(".") + 1)
						.toLowerCase();
				return (lstrExts.contains(strExt));
			}
		};
		// listFiles returns null when the directory cannot be listed, and the gallery is then
		// empty.
		File[] fFilesFound = fDirectory.listFiles(filter);

		m_lstrFileNames = new ArrayList<String>();

		if (fFilesFound != null && fFilesFound.length > 0) {
			// Sorting File objects orders them by path, matching the sort that fill applies to the
			// list.
			Arrays.sort(fFilesFound);
			for (File file : fFilesFound) {
				m_lstrFileNames.add(file.getName());
			}
		}


		try {
			m_galGallery = (Gallery) findViewById(R.id.gallery);
			m_galGallery.setAdapter(new ImageAdapter(this));
			m_galGallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				public boolean onItemLongClick(AdapterView<?> av, View v,
						int pos, long id) {
					// pos indexes m_lstrFileNames, the same list that ImageAdapter.getCount uses,
					// so each thumbnail position maps to its own file name.
					final String selectedFileString = m_lstrFileNames
							.get(pos);
					final CharSequence[] items = {
							getString(R.string.View), getString(R.string.Rename),
							getString(R.string.Delete), getString(R.string.Share),
							getString(R.string.Details),
							getString(R.string.CreateZip)
							};

					AlertDialog.Builder builder = new AlertDialog.Builder(
							m_ctxContext);
					builder.setTitle(selectedFileString);
					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int iItem) {

							final String strFinalImage = m_strCurrentDir
									+ selectedFileString;
							Log.d("Editing231", m_strCurrentDir + selectedFileString);
							// The dialog index is used directly as an ordinal, which works because
							// the items array above follows the enum order.
							L_PRESS_MEN lpmPressed = L_PRESS_MEN.values()[iItem];
							switch (lpmPressed) {
							case View:
								if (strFinalImage != null) {
									// strFinalImage names a file, so browseTo takes its file
									// branch. For example, "scan.bmp" appears in the gallery, but
									// browseTo shows the unsupported-image toast for it because it
									// opens only jpg and png.
									browseTo(strFinalImage);
								}
								break;
							case Rename:
								SpawnRename(strFinalImage);
								break;
							case Delete:
								SpawnDelete(strFinalImage);
								break;
							case Share:
								// Decodes the full image into memory before handing it to Sharing.
								Bitmap bmpImage = BitmapFactory.decodeFile(strFinalImage);
								Sharing.doShare(bmpImage, EditView.this);
								break;
							case Details:
								SpawnDetails(strFinalImage);
								break;
							case CreateZip:
								new ZipSessionView(m_ctxContext, strFinalImage);
								break;
							}
						}

					});

					AlertDialog alert = builder.create();
					alert.show();
					return true;
				}

			});
		} catch (ArrayIndexOutOfBoundsException ex) {
			Log.e("Editing270", "ArrayIndexOutOfBounds error");
		} catch (IndexOutOfBoundsException ex2) {
			Log.e("Editing274", "IndexOutOfBounds error");
		} catch (OutOfMemoryError ex3) {
			Log.e("Editing278", "OutOfMemoryError in Editing");
		}
	}

	/**
	 * For a path ending in "/", File drops the slash, so "/mnt/sdcard/BoardTabla/" has
	 * "/mnt/sdcard" as its parent. At "/" the parent is null and nothing happens.
	 */
	private void upOneLevel() {
		File fTemp = new File(m_strCurrentDir);
		if (fTemp.getParent() != null) {
			browseTo(fTemp.getParentFile().getAbsolutePath());
		}
	}

	private void browseTo(String strDirectory) {
		File fBrowseTo = new File(strDirectory);
		Log.d("Editing340", "Browsing to " + fBrowseTo.getAbsolutePath());
		if (fBrowseTo.isDirectory()) {
			// At the root, getAbsolutePath gives "/", so this stores "//", which onBackPressed
			// checks for.
			m_strCurrentDir = fBrowseTo.getAbsolutePath() + "/";
			File[] fCheckFiles = fBrowseTo.listFiles();
			// fill receives every entry, while setGallery lists the folder again through its image
			// filter.
			fill(fCheckFiles);
			setGallery(fBrowseTo);
			final TextView textTitle = (TextView) findViewById(R.id.titleManager);
			textTitle.setText(fBrowseTo.getAbsolutePath() + "/");
		} else {
			Log.d("Editing366", "Entering file mode with " + fBrowseTo.getAbsolutePath());
			// End browsing and launch annotate if necessary
			String strAnnotateURL = fBrowseTo.getAbsolutePath();

			// The PDF test uses the whole path, while the image test uses only the name. A file
			// ending in jpeg or bmp reaches the toast.
			if (strAnnotateURL.toLowerCase().endsWith(".pdf")) {
				new LoadPDFView(this,
						strAnnotateURL);
			} else if (fBrowseTo.getName().toLowerCase().endsWith(".jpg")
					|| fBrowseTo.getName().toLowerCase().endsWith(".png")) {

				Intent inAnnotateIntent = new Intent(this, AnnotateView.class);

				inAnnotateIntent.putExtra("imagePath", strAnnotateURL);
				inAnnotateIntent.putExtra("imagesaved", true);

				startActivityForResult(inAnnotateIntent, 0);
			} else {
				Toast.makeText(m_ctxContext, getString(R.string.UnsupportedImage), 
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Rebuilds the two parallel lists and sets a new adapter on every call, so the row positions
	 * always match m_lstrDirEntries.
	 */
	private void fill(File[] files) {
		m_lstrDirEntries.clear();
		m_lstrDirNames.clear();
		File fCurrent = new File(m_strCurrentDir);
		if (fCurrent.getParent() != null) {
			// The marker goes into both lists to keep them aligned. onListItemClick and
			// onCreateContextMenu treat it as "go up".
			m_lstrDirEntries.add("...");
			m_lstrDirNames.add("...");
		}
		// Within each group the order follows the File sort. Directories come first, then files,
		// and unreadable items are dropped. A folder that cannot be listed gives null and shows empty.
		if (files == null)
			files = new File[0];
		Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory() && file.canRead()) {
				m_lstrDirEntries.add(file.getAbsolutePath());
				m_lstrDirNames.add(file.getName());
			}
		}
		for (File file : files) {
			if (!file.isDirectory() && file.canRead()) {
				m_lstrDirEntries.add(file.getAbsolutePath());
				m_lstrDirNames.add(file.getName());
			}
		}
		ArrayAdapter<String> aaDirectoryList = new ArrayAdapter<String>(this,
				R.layout.row, m_lstrDirNames);
		setListAdapter(aaDirectoryList);
	}

	@Override
	protected void onListItemClick(ListView lvListView, View vView,
			int iPosition, long iId) {
		// The position selects an absolute path rather than the displayed name, so browseTo
		// receives a full path or the "..." marker.
		String strSelectedFile = m_lstrDirEntries.get(iPosition);
		if (strSelectedFile.equals("...")) {
			upOneLevel();
		} else {
			browseTo(strSelectedFile);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu ctxMenMenu, View vView,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(ctxMenMenu, vView, menuInfo);
		AdapterView.AdapterContextMenuInfo acmiInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		Adapter adapter = getListAdapter();
		
		// The adapter returns the displayed name from m_lstrDirNames. onContextItemSelected
		// rebuilds the path by prefixing m_strCurrentDir.
		m_strSelectedFile = adapter.getItem(acmiInfo.position).toString();
		
		if (m_strSelectedFile.equals("..."))
			ctxMenMenu.close();
		else {
			ctxMenMenu.setHeaderTitle(m_strSelectedFile);
	
			// Each item id is the constant's ordinal, which onContextItemSelected uses to index
			// values().
			ctxMenMenu.add(Menu.NONE, L_PRESS_MEN.View.ordinal(), Menu.NONE,
					getString(R.string.View));
			ctxMenMenu.add(Menu.NONE, L_PRESS_MEN.Rename.ordinal(), Menu.NONE,
					getString(R.string.Rename));
			ctxMenMenu.add(Menu.NONE, L_PRESS_MEN.Delete.ordinal(), Menu.NONE,
					getString(R.string.Delete));
			ctxMenMenu.add(Menu.NONE, L_PRESS_MEN.Share.ordinal(), Menu.NONE,
					getString(R.string.Share));
			ctxMenMenu.add(Menu.NONE, L_PRESS_MEN.Details.ordinal(), Menu.NONE,
					getString(R.string.Details));
			ctxMenMenu.add(Menu.NONE, L_PRESS_MEN.CreateZip.ordinal(), Menu.NONE,
					getString(R.string.CreateZip));
		}
	}

	/**
	 * Feeds the gallery straight from m_lstrFileNames. getItem and getItemId simply return the
	 * position. getView creates a new ImageView on each call without reusing convertView, decodes
	 * the whole file and scales it to a 55x70 thumbnail.
	 */
	private class ImageAdapter extends BaseAdapter {
		private Context m_Context;

		public ImageAdapter(Context context) {
			m_Context = context;
		}

		public int getCount() {
			return m_lstrFileNames.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int iPosition, View convertView,
				ViewGroup parent) {
			ImageView iv = new ImageView(m_Context);
			Bitmap bmpNew;
			final String strPathName = m_strCurrentDir
					+ m_lstrFileNames.get(iPosition);

			bmpNew = null;

			iv.setLongClickable(true);

			try {
				Bitmap bmpOld = BitmapFactory
					.decodeFile(strPathName);
				// If decodeFile cannot decode the file it returns null, and scaling that throws.
				// The catch then leaves bmpNew null, so that thumbnail is blank.
				bmpNew = Bitmap.createScaledBitmap(bmpOld, 55, 70, false);
				Log.d("Editing635", "Created Preview image");
			} catch (Exception e) {
				Log.d("Editing639", "Exception creating preview");
				if (bmpNew != null) {
					bmpNew.recycle();
				}
				e.fillInStackTrace();
			} catch (Error e) {
				Log.d("Editing795", "Exception creating bitmap: OME");
				e.fillInStackTrace();
			}

			try {
				iv.setImageBitmap(bmpNew);
				Log.d("Editing655", "Successfully set image view");
			} catch (Exception e) {
				Log.d("Editing803", "Failed to set image view");
				bmpNew.recycle();
			}
			iv.setAdjustViewBounds(true);
			iv.setLayoutParams(new Gallery.LayoutParams(
					Gallery.LayoutParams.WRAP_CONTENT, Gallery.LayoutParams.WRAP_CONTENT));
			return iv;
		}
	}

	private String getFileType(File fInputFile) {
		String strFileType;
		
		if (fInputFile.isDirectory())
			strFileType = getString(R.string.Directory);
		else {
			// Requiring the dot past index 0 makes names like ".nomedia" and names with no dot
			// Unknown. For example, "Scan.JPG" yields ".jpg", which is an Image.
			if (fInputFile.getName().lastIndexOf(".") > 0) {
				String strExt = fInputFile.getName().substring(
						fInputFile.getName().lastIndexOf("."));

				if (strExt.toLowerCase().equals(".png")
						|| strExt.toLowerCase().equals(".jpg")
						|| strExt.toLowerCase().equals(".jpeg")
						|| strExt.toLowerCase().equals(".gif")) {
					strFileType = getString(R.string.Image);
				} else if (strExt.toLowerCase().equals(".pdf")) {
					strFileType = "PDF";
				} else if (strExt.toLowerCase().equals(".zip")) {
					strFileType = "ZIP";
				} else {
					strFileType = getString(R.string.Unknown);
				}
			} else
				strFileType = getString(R.string.Unknown);
		}
		return strFileType;
	}

	@Override
	public boolean onContextItemSelected(MenuItem miItem) {
		// The path is rebuilt from the name saved in onCreateContextMenu. It is valid only while
		// m_strCurrentDir has not changed since the menu opened.
		final File fFinalImage = new File(m_strCurrentDir + m_strSelectedFile);

		Log.d("Editing599", "Final image: " + fFinalImage.getAbsolutePath());
		
		int iPressed = miItem.getItemId();
		// getItemId returns the ordinal that onCreateContextMenu assigned.
		L_PRESS_MEN lpmPressed = L_PRESS_MEN.values()[iPressed];

		switch (lpmPressed) {
		case View:
			if (fFinalImage != null) {
				browseTo(fFinalImage.getAbsolutePath());
			}
			// No refresh below, which would leave a folder just opened.
			return true;
		case Rename:
			SpawnRename(fFinalImage.getAbsolutePath());
			break;
		case Delete:
			SpawnDelete(fFinalImage.getAbsolutePath());
			break;
		case Share:
			Bitmap bmpImage = BitmapFactory
				.decodeFile(fFinalImage.toString());
			Sharing.doShare(bmpImage, this);
			break;
		case Details:
			SpawnDetails(fFinalImage.getAbsolutePath());
			break;
		case CreateZip:
			new ZipSessionView(this, fFinalImage.toString());
			browseTo(fFinalImage.getParent());
			break;
		}
		// Refreshes the listing after every action but View. Rename and delete refresh again themselves
		// once their dialogs are confirmed.
		browseTo(fFinalImage.getParent());
		return true;
	}

	/**
	 * Shows the path, last-modified time, size and type in a dialog with a single OK button.
	 */
	private void SpawnDetails(String strFPath) {
		Log.d("Editing622", "Spawning details for " + strFPath);
		File fFinalImage = new File(strFPath);

		AlertDialog.Builder adbDetails = new AlertDialog.Builder(m_ctxContext);
		adbDetails.setTitle(getString(R.string.Details));
		// File.lastModified returns 0 for a missing file, which shows the epoch date.
		Date dLastMod = new Date(fFinalImage.lastModified());
		String strDate = dLastMod.toLocaleString();
		// length()/1000 is integer division done before the conversion to double. For example,
		// 1999 bytes shows "1.0Kb" and 999 bytes shows "0.0Kb".
		String strSize = Double.toString(fFinalImage.length() / 1000) + "Kb";

		String strType = getFileType(fFinalImage);

		adbDetails.setMessage(getString(R.string.Path) + ": " + strFPath + "\n\n" + 
				getString(R.string.LastModified) + ": " +
				strDate + "\n\n" +
				getString(R.string.Size) + ": " +
				strSize + "\n\n" +
				getString(R.string.Type) + ": " + strType);

		final AlertDialog adDetails = adbDetails.create();
		adDetails.setButton(getString(R.string.OK),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						adDetails.dismiss();
					}
				});

		adDetails.show();
	}

	/**
	 * The dialog can't be cancelled, so it closes only through OK or Cancel. The message shows
	 * just the text after the last '/'.
	 */
	private void SpawnDelete(final String strFile) {
		Log.d("Editing659", "Spawning delete with " + strFile);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(m_ctxContext);
		builder
		.setMessage(getString(R.string.DeleteConfirm) + " " + strFile.substring(strFile
						.lastIndexOf('/') + 1) + "?")
						.setCancelable(false)
						.setTitle(getString(R.string.Delete))
						.setPositiveButton(getString(R.string.OK),
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								// File.delete removes only files and empty folders. The refresh
								// after it runs whether or not the deletion succeeded.
								new File(strFile)
								.delete();
								Log.d("Editing673","File Deleted" + strFile);
								browseTo(m_strCurrentDir);
							}
						})
						.setNegativeButton(getString(R.string.Cancel),
								new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
								dialog.cancel();
							}
						});

		AlertDialog alert = builder.create();
		alert.show();
	}

	private void SpawnRename(final String strFileName) {
		Log.d("Editing697","Spawning rename with " + strFileName);
		AlertDialog.Builder adbRename = new AlertDialog.Builder(m_ctxContext);
		adbRename.setTitle(R.string.EnterFileName);

		final EditText etInput = new EditText(m_ctxContext);
		adbRename.setView(etInput);
		// The input starts with the current name, without its folder.
		etInput.setText(strFileName.substring(strFileName.lastIndexOf('/') + 1));

		adbRename.setPositiveButton(getString(R.string.OK),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int whichButton) {
				// The new path is m_strCurrentDir plus the typed text, so a plain name keeps the
				// file in the current folder.
				new File(strFileName).renameTo(
						new File(m_strCurrentDir
								+ etInput.getText()));
				browseTo(m_strCurrentDir);
			}
		});

		adbRename.setNegativeButton(getString(R.string.Cancel),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int whichButton) {
				dialog.cancel();
			}
		});

		AlertDialog adRename = adbRename.create();
		adRename.show();	
	}

	/**
	 * Uses the same extension rule as the gallery filter but also accepts pdf. It reads the folder
	 * once, unsorted, and onCreate uses the result only to decide whether to warn.
	 */
	private List<String> getListOfFiles() {
		File files = new File(m_strCurrentDir);

		FileFilter fileFilter = new FileFilter() {
			private final List<String> lstrExts = Arrays.asList("jpeg", "jpg", "png",
					"bmp", "pdf");

			public boolean accept(File fPathname) {

				String strPath = fPathname.getPath();
				String strExt = strPath.substring(strPath.lastIndexOf(".") + 1)
						.toLowerCase();
				return (lstrExts.contains(strExt));
			}
		};
		File[] fFilesFound = files.listFiles(fileFilter);
		List<String> lstrFileList = new ArrayList<String>();

		if (fFilesFound == null || fFilesFound.length <= 0)
			return lstrFileList;

		for (File file : fFilesFound) {
			lstrFileList.add(file.getName());
		}
		return lstrFileList;

	}

	@Override
	public void onBackPressed() {
		// Back leaves the screen only at the root, stored as "/" or "//". Anywhere else it moves
		// up one folder.
		if (m_strCurrentDir.equals("/") || m_strCurrentDir.equals("//"))
			super.onBackPressed();
		else
			upOneLevel();
	}
	

    @Override
    protected void onStart() {
        super.onStart();
        // Ties the Flurry session to onStart and onStop, so each stretch in which the screen is
        // visible counts as one session.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
