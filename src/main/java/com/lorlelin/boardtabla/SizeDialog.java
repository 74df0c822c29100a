/*
 * An alert dialog for picking a stroke or text size with a seek bar, a number label and a 100x100
 * preview. The starting size, colour and text mode come from SizeDialogArgs. onStart draws the
 * preview and positions the bar before attaching the listener, after which every bar change
 * redraws the preview. Save passes the chosen size to the caller's listener with THICKNESS mode,
 * and either button dismisses the dialog.
 */
package com.lorlelin.boardtabla;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

public class SizeDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener, DialogInterface.OnClickListener {
    private final ImageView        m_ivView;
    private SeekBar                m_sbSize;
    private TextView               m_tvSize;
    private int                    m_iSize, m_iColour;
    private final Paint            m_ptPaint = new Paint();
    private final Paint            m_ptPntTemp = new Paint();
    private Bitmap                 m_bmpImage;
    private Canvas                 m_canCanvas;
    private OnClickListener        m_oclListener;
    private boolean                m_bTextMode = false;

    public interface OnClickListener {
        void onClick(int iSize, AnnotateView.DIALOGMODE eMode);
    }

    public SizeDialog(Context ctxContext, SizeDialogArgs bsaArgs, OnClickListener oclListener) {
        super(ctxContext);
        m_oclListener = oclListener;
        m_iSize = bsaArgs.m_iSize;
        m_iColour = bsaArgs.m_iColour;
        m_bTextMode = bsaArgs.m_bTextMode;
        m_ptPaint.setColor(m_iColour);
        m_ptPntTemp.setColor(Color.WHITE);

        Resources rResources = ctxContext.getResources();
        setTitle(rResources.getString(R.string.Size));
        setButton(DialogInterface.BUTTON_POSITIVE, rResources.getText(R.string.Save), this);
        setButton(DialogInterface.BUTTON_NEGATIVE, rResources.getText(R.string.Cancel), this);
        View vRoot = LayoutInflater.from(ctxContext).inflate(R.layout.sizedialog, null);
        setView(vRoot);
        m_ivView = (ImageView)vRoot.findViewById(R.id.brushImg);
        m_sbSize = (SeekBar) vRoot.findViewById(R.id.seekbar);
        m_tvSize = (TextView) vRoot.findViewById(R.id.textview);

    }
    public void onClick (DialogInterface diDialog, int iWhich) {
        if (iWhich == BUTTON_POSITIVE)
            m_oclListener.onClick(m_iSize, AnnotateView.DIALOGMODE.THICKNESS);
        dismiss();
    }

    public void onProgressChanged (SeekBar sbSize, int iValue, boolean bFromUser) {
        m_iSize = m_sbSize.getProgress();
        m_tvSize.setText(Integer.toString(m_iSize));
        Log.d("CustomBSize146", "Updating preview");
        refreshIcon();
    }

    public void onStartTrackingTouch (SeekBar sbSeekBar) {
    }

    public void onStopTrackingTouch (SeekBar sbSeekBar) {
    }
    
    private void refreshIcon() {
    	// A fresh bitmap is allocated on every change, so the preview never keeps marks from an
    	// earlier size.
    	m_bmpImage = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
    	m_ivView.setImageBitmap(m_bmpImage);
    	
    	m_canCanvas = new Canvas(m_bmpImage);
    	
    	// White backdrop behind colours below this threshold so the preview stays visible
    	if (m_iColour < 0xFF00FF00) {
    		// The comparison is on the signed colour int. Opaque black, 0xFF000000, is below the
    		// threshold and gets the white square; opaque white, 0xFFFFFFFF (-1), is above it and
    		// does not.
    		Rect rcPlaceHolder = new Rect(0, 0, 100, 100);
    		m_canCanvas.drawRect(rcPlaceHolder, m_ptPntTemp);
    	}
    	
        if (m_bTextMode) {
            // In text mode an "A" is drawn at twice the size, starting at x 50 with its baseline
            // at y 50, not centred.
            m_ptPaint.setTextSize(m_iSize * 2);
            m_canCanvas.drawText("A", 50, 50, m_ptPaint);
        } else {
            // The radius uses integer division, so a size of 15 gives a radius of 7.
            m_canCanvas.drawCircle(50, 50, m_iSize /2, m_ptPaint);
        }
    	
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        refreshIcon();
        // The bar is set before the listener is attached, so this initial position does not
        // trigger onProgressChanged.
        m_sbSize.setProgress(m_iSize);
        m_sbSize.setOnSeekBarChangeListener(this);
        m_tvSize.setText(Integer.toString(m_iSize));
    }
}
