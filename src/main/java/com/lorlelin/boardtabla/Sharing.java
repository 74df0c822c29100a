/*
 * Static helpers that write a bitmap to external storage through ImageProcessor.saveImageExternal.
 * The saved image is then either offered to a send chooser or reported by its path in a toast.
 * doSave first asks for a file name in a dialog and passes whatever is typed, even an empty
 * string, to SaveOnCardAndToast.
 */
package com.lorlelin.boardtabla;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

public class Sharing {

	public static void doShare(Bitmap bmpImage, Context ctx) {

		try {
			Log.d("SharingView115", "Init doShare()");
			// An empty name is passed here. A null result makes endsWith throw, which lands in the
			// catch below and shows the error toast.
			String strFileName = ImageProcessor.saveImageExternal(bmpImage, ctx, "");
			Intent inShare = new Intent(Intent.ACTION_SEND);
			// Only names ending in jpg or jpeg are sent as JPEG; every other ending is labelled
			// PNG.
			if (strFileName.endsWith("jpg")
					|| strFileName.endsWith("jpeg"))
				inShare.setType("image/jpeg");
			else
				inShare.setType("image/png");

			File fFinalImage = new File(strFileName);
			Log.d("SharingView133", "Fetched file: " + fFinalImage + " from storage");
			inShare.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fFinalImage));
			ctx.startActivity(Intent.createChooser(inShare,
					ctx.getString(R.string.SendMethod)));
		} catch (Exception e) {
			Log.e("SharingView164", "sendPictureMessage() failed to start activity.", e);
			Toast.makeText(ctx, ctx.getString(R.string.ErrorShar), Toast.LENGTH_LONG)
					.show();
		}
	}

	public static void doSave(final Context ctx, final Bitmap bmpImage) {
		AlertDialog.Builder textboxAlert = new AlertDialog.Builder(ctx);
		textboxAlert.setTitle(ctx.getString(R.string.EnterFileName));
		textboxAlert.setMessage(ctx.getString(R.string.LeaveBlankForDefault));

		final EditText etUserText = new EditText(ctx);
		textboxAlert.setView(etUserText);
		textboxAlert.setPositiveButton(ctx.getString(R.string.Save),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int iButton) {
						Log.d("SharingView215", "Running saveSuccess()");
						SaveOnCardAndToast(etUserText.getText().toString(), ctx, bmpImage);
					}
				});
		textboxAlert.setNegativeButton(ctx.getString(R.string.Cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int iButton) {
					}
				});
		textboxAlert.show();

	}

	protected static void SaveOnCardAndToast(String strImageName, Context ctx,
			Bitmap bmpImage) {
		String s = ImageProcessor.saveImageExternal(bmpImage, ctx, strImageName);
		// A null path from the save call signals failure; otherwise the path is appended to the
		// success text.
		if (s != null)
			Toast.makeText(ctx, ctx.getString(R.string.SaveSuccess) + s, Toast.LENGTH_LONG)
					.show();
		else
			Toast.makeText(ctx, ctx.getString(R.string.SaveFail), Toast.LENGTH_LONG)
					.show();
	}
}
