/*
 * Exercises EditView, the file browser reached from Main's Edit button, against a BoardTabla
 * folder on external storage rebuilt before each test: two pictures, a text file, a two-page PDF
 * and a lecture subfolder with one more picture. AsyncTasks run inline, so zipping and PDF saving
 * finish inside the click, and the helpers idle the main looper so dialogs and toasts appear. Rows
 * are read from the list adapter; long presses on a row or a gallery picture open a menu whose six
 * items the tests pick by index, with 0 view, 1 rename, 2 delete, 3 share, 4 details and 5 zip.
 */
package com.lorlelin.boardtabla;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Runs with PdfStubsRunner, so that the PDF stand-in loads beside the Android classes. */
@RunWith(PdfStubsRunner.class)
public class EditViewTest {

	/**
	 * The BoardTabla folder under external storage; EditView opens here, as the title checks show.
	 */
	private File root;
	private EditView edit;

	@Before
	public void makeBoardTablaFolder() throws Exception {
		// Every AsyncTask runs on the calling thread at once, so its work is done before execute
		// returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		root = new File(Environment.getExternalStorageDirectory(), "BoardTabla");
		new File(root, "lecture").mkdirs();
		picture(new File(root, "a.png"));
		picture(new File(root, "b.jpg"));
		picture(new File(root, "lecture/c.png"));
		// A file that the list shows but the gallery leaves out and the viewer refuses.
		try (FileOutputStream out = new FileOutputStream(new File(root, "notes.txt"))) {
			out.write("not a picture".getBytes());
		}
		// Builds a two-page PDF of 200 by 100 points with a black 60 point square at x 20 on page
		// 1 and at x 120 on page 2, so the rendered pages can be told apart.
		try (PDDocument pdf = new PDDocument()) {
			for (int i = 0; i < 2; i++) {
				PDPage page = new PDPage(new PDRectangle(200, 100));
				pdf.addPage(page);
				try (PDPageContentStream draw = new PDPageContentStream(pdf, page)) {
					draw.setNonStrokingColor(0f, 0f, 0f);
					draw.addRect(20 + 100 * i, 20, 60, 60);
					draw.fill();
				}
			}
			pdf.save(new File(root, "talk.pdf"));
		}
	}

	/**
	 * Writes a 60 by 40 one-colour picture, PNG or JPEG by the file's ending; the zip test checks
	 * that 60 width after unpacking.
	 */
	private static void picture(File file) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xFF336699);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens EditView from Main's Edit button. */
	private EditView open() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.EditButton).performClick();
		// EditView is built from the intent Main actually started, so it gets whatever extras Main
		// adds.
		edit = Robolectric.buildActivity(EditView.class, shadowOf(main).getNextStartedActivity()).setup().get();
		return edit;
	}

	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		// Rows come from the adapter, not the visible children, so rows off screen are counted
		// too.
		for (int i = 0; i < edit.getListAdapter().getCount(); i++) rows.add((String) edit.getListAdapter().getItem(i));
		return rows;
	}

	private String title() {
		return ((TextView) edit.findViewById(R.id.titleManager)).getText().toString();
	}

	private void clickRow(String name) {
		ListView list = edit.getListView();
		int i = rows().indexOf(name);
		// The row index is passed as position and id, and the click goes through the list's item
		// click listener.
		list.performItemClick(list.getChildAt(i), i, i);
		idle();
	}

	/** Long-presses a row of the list and picks an action of its context menu. */
	private void listAction(String name, int action) {
		ListView list = edit.getListView();
		// A long press needs real child views, so the list is filled first; the row index is used
		// as the child index, which holds while every row has a child.
		shadowOf(list).populateItems();
		assertTrue(list.getChildAt(rows().indexOf(name)).performLongClick());
		idle();
		clickItem(ShadowAlertDialog.getLatestAlertDialog(), action);
	}

	/** Long-presses a picture of the gallery and picks an action of its menu. */
	private void galleryAction(int position, int action) {
		Gallery gallery = (Gallery) edit.findViewById(R.id.gallery);
		// The gallery listener is called directly with no child view; position counts pictures
		// only, so 0 is the first picture, not the first row.
		gallery.getOnItemLongClickListener().onItemLongClick(gallery, null, position, position);
		clickItem(ShadowAlertDialog.getLatestAlertDialog(), action);
	}

	private void clickItem(AlertDialog menu, int action) {
		// Both menus must offer exactly six items, so an index means the same action in the list
		// and in the gallery.
		assertEquals(6, menu.getListView().getAdapter().getCount());
		shadowOf(menu).clickOnItem(action);
		idle();
	}

	@Test
	public void listShowsUpFoldersThenFilesAndBrowsesUpAndDown() {
		open();
		// The title is the current folder's path with a trailing slash.
		assertEquals(root.getPath() + "/", title());
		// The first row is always the "..." entry that goes up; folders come before files; the
		// gallery counts only the two pictures here, leaving out the text file, the PDF and the
		// subfolder's picture.
		assertEquals(List.of("...", "lecture", "a.png", "b.jpg", "notes.txt", "talk.pdf"), rows());
		assertEquals(2, ((Gallery) edit.findViewById(R.id.gallery)).getAdapter().getCount());
		clickRow("lecture");
		assertEquals(List.of("...", "c.png"), rows());
		clickRow("...");
		assertEquals(root.getPath() + "/", title());
		clickRow("lecture");
		// Back inside a subfolder goes up one level instead of leaving.
		edit.onBackPressed();
		assertEquals(root.getPath() + "/", title());
		// Each further back climbs a level until the next one finishes; the 30-press bound makes a
		// back that never finishes fail instead of looping. At the top the title is two slashes.
		for (int i = 0; i < 30 && !edit.isFinishing(); i++) edit.onBackPressed();
		assertTrue(edit.isFinishing());
		assertEquals("//", title());
	}

	@Test
	public void emptyFolderWarnsThatThereAreNoPictures() {
		// Only files are deleted, so the lecture folder is still listed while no pictures remain.
		for (File f : root.listFiles()) {
			if (f.isFile()) f.delete();
		}
		open();
		assertEquals(edit.getString(R.string.NoImageFound),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(0, ((Gallery) edit.findViewById(R.id.gallery)).getAdapter().getCount());
	}

	@Test
	public void picturesOpenInAnnotateAndOtherFilesAreRefused() {
		open();
		// A picture opens AnnotateView with its path and imagesaved set true, and AnnotateView
		// must build from that intent.
		clickRow("b.jpg");
		Intent annotate = shadowOf(edit).getNextStartedActivity();
		assertEquals(AnnotateView.class.getName(), annotate.getComponent().getClassName());
		assertEquals(new File(root, "b.jpg").getPath(), annotate.getStringExtra("imagePath"));
		assertTrue(annotate.getBooleanExtra("imagesaved", false));
		assertNotNull(Robolectric.buildActivity(AnnotateView.class, annotate).setup().get().findViewById(R.id.myImage));

		// A file that is neither a picture nor a PDF only raises the UnsupportedImage toast.
		clickRow("notes.txt");
		assertEquals(edit.getString(R.string.UnsupportedImage), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void viewRenameAndDeleteFromTheListAndTheGallery() {
		open();
		listAction("a.png", 0);
		assertEquals(new File(root, "a.png").getPath(), shadowOf(edit).getNextStartedActivity().getStringExtra("imagePath"));

		// Rename fills an edit field with the current name; confirming renames the file on disk
		// and refreshes the list.
		listAction("a.png", 1);
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		EditText field = Views.find(rename.getWindow().getDecorView(), EditText.class);
		assertEquals("a.png", field.getText().toString());
		field.setText("renamed.png");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(new File(root, "renamed.png").isFile());
		assertFalse(new File(root, "a.png").exists());
		assertTrue(rows().contains("renamed.png"));

		// After the rename the gallery holds b.jpg then renamed.png, so position 0 is b.jpg;
		// delete first asks for confirmation naming that file.
		galleryAction(0, 2);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(edit.getString(R.string.DeleteConfirm) + " b.jpg?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(new File(root, "b.jpg").exists());
		assertFalse(rows().contains("b.jpg"));

		// With b.jpg gone, position 0 is renamed.png.
		galleryAction(0, 0);
		assertEquals(new File(root, "renamed.png").getPath(), shadowOf(edit).getNextStartedActivity().getStringExtra("imagePath"));
	}

	@Test
	public void shareAndDetailsFromTheListAndTheGallery() {
		open();
		// Details of a PDF give its path, type PDF and last modified time.
		listAction("talk.pdf", 4);
		String details = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(details.contains(new File(root, "talk.pdf").getPath()));
		assertTrue(details.contains(edit.getString(R.string.Type) + ": PDF"));
		assertTrue(details.contains(edit.getString(R.string.LastModified) + ": "));

		// Gallery position 1 is b.jpg here, after a.png; details of a picture give type Image and
		// a size.
		galleryAction(1, 4);
		details = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(details.contains(new File(root, "b.jpg").getPath()));
		assertTrue(details.contains(edit.getString(R.string.Type) + ": " + edit.getString(R.string.Image)));
		assertTrue(details.contains(edit.getString(R.string.Size) + ": "));

		// Share starts a chooser wrapping an ACTION_SEND that carries the file as a stream.
		listAction("a.png", 3);
		Intent chooser = shadowOf(edit).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
		galleryAction(0, 3);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(edit).getNextStartedActivity().getAction());
	}

	@Test
	public void createZipOfAFolderAndOfAFileBesideThem() throws Exception {
		open();
		// Zipping a folder writes lecture.zip beside it with the folder's files at the archive's
		// top level, named without the folder.
		listAction("lecture", 5);
		File zip = new File(root, "lecture.zip");
		try (ZipFile z = new ZipFile(zip)) {
			assertEquals(1, z.size());
			ZipEntry entry = z.getEntry("c.png");
			assertNotNull(entry);
			Bitmap c = BitmapFactory.decodeStream(z.getInputStream(entry));
			assertEquals(60, c.getWidth());
		}
		boolean progress = false;
		// A progress dialog must have been shown during zipping and be dismissed once it ends.
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) progress |= d instanceof ProgressDialog && !d.isShowing();
		assertTrue(progress);
		assertEquals(edit.getString(R.string.zippingComplete, zip.getPath()), ShadowToast.getTextOfLatestToast());
		assertTrue(rows().contains("lecture.zip"));

		// A single file zips to its own name plus .zip.
		galleryAction(0, 5);
		try (ZipFile z = new ZipFile(new File(root, "a.png.zip"))) {
			assertArrayEquals(new String[] { "a.png" }, new String[] { z.entries().nextElement().getName() });
		}
	}

	@Test
	public void zipOfAnEmptyFolderIsEmptyAndAFailedZipIsReportedAndLeavesNoArchive() throws Exception {
		// empty gives an empty archive, sub gives lecture a folder it cannot zip, and a folder
		// takes the name b.jpg.zip so that archive cannot be written.
		new File(root, "empty").mkdir();
		new File(root, "lecture/sub").mkdir();
		new File(root, "b.jpg.zip").mkdir();
		open();
		listAction("empty", 5);
		try (ZipFile z = new ZipFile(new File(root, "empty.zip"))) {
			assertEquals(0, z.size());
		}
		// a folder in the folder cannot be zipped
		listAction("lecture", 5);
		assertEquals(edit.getString(R.string.LoadError), ShadowToast.getTextOfLatestToast());
		// The failed zip leaves no lecture.zip behind.
		assertFalse(new File(root, "lecture.zip").exists());
		// the archive's name is taken by a folder
		listAction("b.jpg", 5);
		assertEquals(edit.getString(R.string.LoadError), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPdfIsSavedPageByPageUnderItsName() {
		// The stored session name must survive saving a PDF.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("sessionNameKey", "lecture").commit();
		open();
		// Opening a PDF renders each page to pageN.PNG in a folder named after the file, one pixel
		// per PDF point, so a 200 point wide page gives 200 pixels.
		clickRow("talk.pdf");
		Bitmap page1 = BitmapFactory.decodeFile(new File(root, "talk/page1.PNG").getPath());
		Bitmap page2 = BitmapFactory.decodeFile(new File(root, "talk/page2.PNG").getPath());
		assertEquals(200, page1.getWidth());
		assertEquals(100, page1.getHeight());
		// page 1 has its square on the left, page 2 on the right; PDF y runs up, so y 50 is mid-page
		assertEquals(0xFF000000, page1.getPixel(50, 50));
		assertEquals(0xFFFFFFFF, page1.getPixel(150, 50));
		assertEquals(0xFF000000, page2.getPixel(150, 50));
		assertEquals("lecture", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString("sessionNameKey", null));
		assertEquals(edit.getString(R.string.pdfSaveSuccess, "talk"), ShadowToast.getTextOfLatestToast());

		// A text file renamed to .pdf cannot be rendered.
		new File(root, "notes.txt").renameTo(new File(root, "notes.pdf"));
		// Going up and back in reloads the list, so the renamed file appears as a row.
		clickRow("...");
		clickRow("BoardTabla");
		clickRow("notes.pdf");
		assertEquals(edit.getString(R.string.LoadError), ShadowToast.getTextOfLatestToast());
		// A failed PDF leaves no output folder.
		assertFalse(new File(root, "notes").exists());
	}
}
