package com.lorlelin.boardtabla;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

public class CropImageView extends Activity{

	/**
	 * -1 means no corner is being dragged.
	 */
	private int m_iSelectedCorner = -1;
	
	//immutable bitmap for processing
	private Bitmap m_bmpOriginalImage;
	//mutable bitmap for drawing borders
	private Bitmap m_bmpImageM;
	//points for storing corners
	private Point[] m_pCornerPoints = new Point[4];
	
	private ImageView m_ivImageView;

	private Context m_ctxContext;
	
	
	private Bitmap m_bmpZoomBitmap;
	private Paint m_ptZoomPaint;
	private Canvas m_canC = new Canvas();
	private Canvas m_canZ = new Canvas();
	private int m_iScreenWidth;
	private int m_iScreenHeight;
	private boolean m_bScaled = false;

	 /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imageview);
        m_ivImageView = (ImageView)findViewById(R.id.myImage);
        m_ctxContext = this;
        
        byte[] capturedImageArray = getIntent().getByteArrayExtra("capturedImageArray");
        
        m_bmpOriginalImage = BitmapFactory.decodeByteArray(capturedImageArray, 0, capturedImageArray.length);
        
        // If the bytes cannot be decoded, nothing is shown and no processing starts.
        if (m_bmpOriginalImage != null)
        {
        	m_ivImageView.setImageBitmap(m_bmpOriginalImage);

        	//Paint for drawing the zoomview borders
            m_ptZoomPaint = new Paint();
            m_ptZoomPaint.setColor(Color.BLACK);
            m_ptZoomPaint.setStyle(Style.STROKE);
        	
            //Fetch settings
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( getBaseContext() );
    		// Auto-crop is on when the setting has never been saved.
    		Boolean bAutoCrop = sharedPref.getBoolean("bAutoCrop", true);
    		
    		Log.d("CropImageView84", "Successfully loaded CropImageview. Value of bAutoCrop: " + bAutoCrop);
    		
    		//If AutoCrop was disabled in the settings, go straight to colour processing else
    		//call edgeDetection function to detect edges
    		if (bAutoCrop)
    		{
    			Log.d("CropImageView97", "Starting autocrop");
    			try
    			{
					FlurryAgent.onEvent("Starting autocrop");
    				new edgeDetect().execute(m_bmpOriginalImage);
    			} 
    			catch (Error ome) 
    			{
        			Toast toast = Toast.makeText(getApplicationContext(), R.string.errNotEnoughMem, Toast.LENGTH_LONG);
     				Log.d("CropImageView133", "OME");
     				ome.printStackTrace();
    				toast.show();
    				FlurryAgent.onError("NotEnoughMemory", ome.toString(), "CropImageView");
    				setResult(ActivityResult.Error.getCode());
    				finish();
    			}
    			
    		}
    		else
    		{
    			//Do colour processing
    			colorProcessing();
    		}

        }
    }
    
    
    private void manualEdgeSelection(Point[] pCorners)
    {
    	Log.d("CropImageView160", "Init manual edge selection");
		FlurryAgent.onEvent("Initialising manual edge selection");
    	
        m_pCornerPoints = pCorners;
        
        
        try
        {
			 // This mutable copy has to exist before drawBorders() runs, since that method
			 // recycles m_bmpImageM first.
			 m_bmpImageM = m_bmpOriginalImage.copy(Bitmap.Config.RGB_565, true);
		}
        catch (Error e) 
        {
     	   Log.e("CropImageView", "OME");
     	   Toast toast = Toast.makeText(getApplicationContext(), R.string.errNotEnoughMem, Toast.LENGTH_LONG);
 		   toast.show();
 		   FlurryAgent.onError("NotEnoughMemory - Image copy", "Not enough memory to copy image to m_bmpImageM", "CropImageView");
 		   setResult(ActivityResult.NoSession.getCode());
 		   finish();
 		   return;
		}
        
        Toast.makeText(CropImageView.this, getString(R.string.Select4Corners), Toast.LENGTH_LONG).show();
        
        final int iImgWidth = m_bmpImageM.getWidth();
        final int iImgHeight = m_bmpImageM.getHeight();
        
        // Falling back to the full image keeps four distinct corners. pCorners is changed in
        // place, so the listener and m_pCornerPoints share this array.
        if (pointsOverlap(pCorners) || pointsNotInitialized(pCorners, iImgWidth, iImgHeight))
        {
        	//If the detected points overlap or lie at impossible positions,
        	//pick points to be the whole image
        	
        	Log.i("CropImageView200", "Points overlap or not no edges were detected, setting to default");
        	pCorners[0].x = 0; pCorners[0].y = 0;
        	pCorners[1].x = iImgWidth; pCorners[1].y = 0;
        	pCorners[2].x = 0; pCorners[2].y = iImgHeight; 
        	pCorners[3].x = iImgWidth; pCorners[3].y = iImgHeight;
        }
        
        drawBorders(pCorners);
        
        //Set as final for onTouchListener
        final Point[] cornersF = pCorners;
        
        // These ratios map view touch coordinates to bitmap pixels, and they are computed only
        // once, here. For example, a 1600 px wide bitmap in an 800 px wide view gives ratiow 2.0,
        // so a touch at x=100 moves a corner to x=200.
        final float ratiow = (float)iImgWidth / m_ivImageView.getMeasuredWidth();
        final float ratioh = (float)iImgHeight / m_ivImageView.getMeasuredHeight();
		
      //Let the user drag the corners
		m_ivImageView.setOnTouchListener(new View.OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				
				boolean bConsumed = false;

				//If motion down or motion moved
				if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
				{
					//Areas of the screen that aren't part of the image
					int X1 = m_bmpImageM.getWidth();
					int Y1 = m_bmpImageM.getHeight();
					int X2 = 0;
					int Y2 = 0;
						
					float fPointX = event.getX() * ratiow;
					float fPointY = event.getY() * ratioh;
				
					// Touches that map outside the bitmap are not consumed, and they leave the
					// selection unchanged.
					if (fPointX < X2 || fPointX > X1 || fPointY< Y2 || fPointY>Y1) {
						return bConsumed;
					}
					
					//Select the last corner that is within 150 pixels of the touch
					//Offsets larger than this entail that screen points are probably not directed at a corner
					for (int i = 0; i < 4; i++)
					{
						// There is no break, so when several corners lie within 150 bitmap pixels
						// of the touch, the one with the highest index wins.
						if (distance((int) fPointX, (int)fPointY, cornersF[i].x, cornersF[i].y) < 150)
						{
							m_iSelectedCorner = i;
						}
					}
					
					//If no nearby corner was found, return and allow event to be consumed by something else
					if (m_iSelectedCorner == -1) 
					{
						Log.i("CropImageView253", "Cancelled listener");
						return bConsumed;
					}
					
					//Update selected corner
					cornersF[m_iSelectedCorner].x = (int)fPointX;
					cornersF[m_iSelectedCorner].y = (int)fPointY;
					drawBorders(cornersF);
					bConsumed = true;
				}
				else if (event.getAction() == MotionEvent.ACTION_UP)
				{
					m_iSelectedCorner = -1;
					drawBorders(cornersF);
					bConsumed = true;
				}
				return bConsumed;
			}
		     	
		});
		
    }
    
    //Return true if any corner lies at the position opposite to its default
    private boolean pointsNotInitialized(Point[] ptCorners, int iImgWidth, int iImgHeight)
    {
    	// A corner counts as uninitialised when it sits on the image corner diagonally opposite
    	// its own, for example top-left at (width, height).
    	if (
    			(ptCorners[0].x == iImgWidth && ptCorners[0].y == iImgHeight) ||
    			(ptCorners[3].x == 0 && ptCorners[3].y == 0) ||
    			(ptCorners[1].x == 0 && ptCorners[1].y == iImgHeight) ||
    			(ptCorners[2].x == iImgWidth && ptCorners[2].y == 0)			
    		)
    		return true;
    	else
    		return false;
    }
    
	//Return true if any two points overlap
	private boolean pointsOverlap(Point[] corners)
	{
		// All six pairs of the four corners are checked.
		if (
				equalPoints(corners[0], corners[1])
				||
				equalPoints(corners[0], corners[2])
				||
				equalPoints(corners[0], corners[3])
				||
				equalPoints(corners[1], corners[2])
				||
				equalPoints(corners[1], corners[3])
				||
				equalPoints(corners[2], corners[3])
				)
				return true;
	
		return false;
	}
	
	private boolean equalPoints(Point ptFirst, Point ptSecond)
	{
		if ( ( ptFirst.x== ptSecond.x) && (ptFirst.y == ptSecond.y  ))
	     {
	            return true;
	     }
	     else return false;
	}
    
    //Receive array of corner coordinates: top-left, top-right, bottom-left, bottom-right
    private void drawBorders(Point[] ptCorners)
    {
    	// Each redraw starts from a fresh copy of the untouched original, so earlier lines,
    	// circles and zoom tiles never pile up. m_bmpImageM must already exist when this method is
    	// called, because it is recycled here without a null check.
    	m_bmpImageM.recycle();
    	
		m_bmpImageM = Bitmap.createBitmap(m_bmpOriginalImage);
		if (!m_bmpImageM.isMutable())
			m_bmpImageM = m_bmpImageM.copy(Bitmap.Config.RGB_565, true);
        
		//Prepare bitmap for drawing
		m_bmpImageM.prepareToDraw();

		m_canC.setBitmap(m_bmpImageM);
		m_canZ.setBitmap(m_bmpImageM);
	
		// The zoom tile is a square one sixth of the bitmap width, for example 200 px for a 1200
		// px wide image.
		final int iZoomViewSize = m_bmpImageM.getWidth() / 6;
		
		// The flag keeps the 2x scale of m_canZ from being applied again on later redraws. Tile
		// positions given to m_canZ are therefore doubled in bitmap pixels, and the tile is drawn
		// at twice its size.
		if (!m_bScaled)
		{
			m_canZ.scale(2, 2);
			m_bScaled = true;
		}
		
		final Paint ptPaint = new Paint();
		ptPaint.setColor(Color.RED);
		ptPaint.setStrokeWidth(5.0f);
		
		//Draw corner points
		m_canC.drawCircle(ptCorners[0].x, ptCorners[0].y, 3.0f, ptPaint);
		m_canC.drawCircle(ptCorners[1].x, ptCorners[1].y, 3.0f, ptPaint);
		m_canC.drawCircle(ptCorners[2].x, ptCorners[2].y, 3.0f, ptPaint);
		m_canC.drawCircle(ptCorners[3].x, ptCorners[3].y, 3.0f, ptPaint);
		
		//Draw lines between corner points
		m_canC.drawLine(ptCorners[0].x, ptCorners[0].y, ptCorners[1].x, ptCorners[1].y, ptPaint);
		m_canC.drawLine(ptCorners[0].x, ptCorners[0].y, ptCorners[2].x, ptCorners[2].y, ptPaint);
		m_canC.drawLine(ptCorners[1].x, ptCorners[1].y, ptCorners[3].x, ptCorners[3].y, ptPaint);
		m_canC.drawLine(ptCorners[2].x, ptCorners[2].y, ptCorners[3].x, ptCorners[3].y, ptPaint);
		
		// A zoom tile is drawn only while a corner is being dragged.
		if (m_iSelectedCorner != -1)
		{
			int iStartX = 10;
			int iStartY = 10;
			int iTopLeftX;
			int iTopLeftY;
						
			int iImgWidth = m_bmpImageM.getWidth();
			int iImgHeight = m_bmpImageM.getHeight();
			
			m_iScreenWidth = m_ivImageView.getWidth();
			m_iScreenHeight = m_ivImageView.getHeight();
			
			//Position zoom views
			if ( (ptCorners[m_iSelectedCorner].x < (m_iScreenWidth / 2)) && ptCorners[m_iSelectedCorner].y < m_iScreenHeight)
			{
				iStartX = m_iScreenWidth / 2;
				iStartY = (m_iScreenHeight) / 2;
			}
			
			// The tile is centred on the selected corner and then clamped inside the bitmap. For
			// example, a corner at x=50 with a 200 px tile gives -50, which is clamped to 0.
			iTopLeftX = ptCorners[m_iSelectedCorner].x - (iZoomViewSize/2);
			iTopLeftY = ptCorners[m_iSelectedCorner].y - (iZoomViewSize/2);
			
			//If bounds are off the image, adjust accordingly
			if (iTopLeftX < 0) iTopLeftX = 0;
			if (iTopLeftX + iZoomViewSize > iImgWidth) iTopLeftX = iImgWidth - iZoomViewSize;
			if (iTopLeftY < 0) iTopLeftY = 0;
			if (iTopLeftY + iZoomViewSize > iImgHeight) iTopLeftY = iImgHeight - iZoomViewSize;
		
			//Try to create zoomed view
			try
			{
    			m_bmpZoomBitmap = Bitmap.createBitmap(m_bmpImageM, iTopLeftX, iTopLeftY, iZoomViewSize, iZoomViewSize);
    			m_canZ.drawBitmap(m_bmpZoomBitmap, iStartX, iStartY, ptPaint);
			}
			catch (Exception e) 
			{
				Log.e("CropImageView403", "Logged out of borders");
				FlurryAgent.onError("ZoomView", "Logged out of borders", "CropImageView");
			}
		}	
		
		//Draw image
		m_ivImageView.setImageBitmap(m_bmpImageM);
		m_ivImageView.invalidate();
		
        // This keeps the latest corners for the Done menu item.
        m_pCornerPoints = ptCorners;
    }
    
    //Recycle bitmaps and request garbage collection
    private void releaseMemory()
    {
    	// The view lets go of its bitmap first, so that a last redraw does not draw a recycled one.
    	m_ivImageView.setImageDrawable(null);
    	if (m_bmpOriginalImage != null)
    	{
    		m_bmpOriginalImage.recycle();
    		m_bmpOriginalImage = null;
    	}
    	if (m_bmpImageM != null)
    	{
    		m_bmpImageM.recycle();
    		m_bmpImageM = null;	
    	}
    	
    	System.gc();
    }
    
    /*
     * Task to perform automatic edge detection on the image
     * Takes as input m_bmpOriginal
     * Gives as output points detected into manualEdgeSelection()
     */
    private class edgeDetect extends AsyncTask <Bitmap, Void, Point[] >
    {
    	ProgressDialog dlgPrgDlg;
    	
        @Override
		protected void onPreExecute()
        {
    		//Display progress dialog
            try
            {
                dlgPrgDlg = ProgressDialog.show(m_ctxContext, "", getString(R.string.Processing), true);

            }
            catch (Error ome)
            {
                Log.e("CropImageView609", "OME");
                Toast toast = Toast.makeText(getApplicationContext(), R.string.errNotEnoughMem, Toast.LENGTH_LONG);
                toast.show();
                ome.printStackTrace();
            }
        }

		@Override
		protected Point[] doInBackground(Bitmap... bmpParams) 
		{
			Point[] points = null;
			
			try
			{
				points = ImageProcessor.startEdgeDetection(getBaseContext(), getContentResolver(), m_bmpOriginalImage);

			}
			catch (Error ome)
			{
				Log.e("CropImageView628", "Error OME");
				ome.printStackTrace();
			}

			
			return points;
    		
		}
		
		@Override
		protected void onPostExecute(Point[] pResult)
		{
			// A null result comes from an Error caught in doInBackground. It is reported as lack
			// of memory, and the activity ends with the error code.
			if (pResult == null)
			{
				Log.e("CropImageView640", "The point was passed as null");
				
    			Toast toast = Toast.makeText(getApplicationContext(), R.string.errNotEnoughMem, Toast.LENGTH_LONG);
    			toast.show();
    			dlgPrgDlg.dismiss();
    			setResult(ActivityResult.Error.getCode());
    			finish();
			}
			else
			{
				manualEdgeSelection(pResult);

	            // The dialog is dismissed only after the corners are drawn and the touch listener
	            // is set.
	            dlgPrgDlg.dismiss();
			}

		}
    }
	
    //Start perspective correction
	private class perspectiveCorrection extends AsyncTask <Point[], Void, Bitmap>
	{
		ProgressDialog dlgProgDlg;
		
		@Override
		protected void onPreExecute()
        {
            //Display progress dialog
			 dlgProgDlg = ProgressDialog.show(m_ctxContext, "", getString(R.string.Transforming), true);
        }
		
		@Override
		protected Bitmap doInBackground(Point[]... ptCorners) 
		{
			Bitmap bmpResult = null;

			try 
			{
				
    			//Run perspective correction algorithm with corrected point coordinates
				PerspectiveCorrection myPT = new PerspectiveCorrection(m_ctxContext, m_bmpOriginalImage, ptCorners[0][2].x, ptCorners[0][2].y, ptCorners[0][3].x, ptCorners[0][3].y, ptCorners[0][0].x, ptCorners[0][0].y, ptCorners[0][1].x, ptCorners[0][1].y);
    			bmpResult = myPT.doTransform();

			} 
			catch (Error ome) 
			{
				Log.e("CropImageView729", "OME in doInBackground");
				ome.printStackTrace();
				setResult(ActivityResult.Error.getCode());
				finish();
			} 
			catch (Exception e) 
			{
				Log.d("AnnotateView730", "Exception in annotate");
			}
			
			return bmpResult;
		}
		
		@Override
		protected void onPostExecute(Bitmap bmpResult)
		{	
			dlgProgDlg.dismiss();
			
			if (bmpResult != null)
			{
				// The corrected image replaces the original, so annotate() sends the transformed
				// bitmap.
				m_bmpOriginalImage = bmpResult;
				
				System.gc();
			
				//Transform completed successfully
				annotate();
				return;
			}

			//The transform failed, display an alert, unless the activity is already ending
			if (!isFinishing())
				showAlertDialog();
		}
	}

	private void showAlertDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(CropImageView.this);
		builder.setMessage(getString(R.string.CornersAlert))
			   .setCancelable(true)
			   .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() 
			   {
			           @Override
			           public void onClick(DialogInterface dialog, int id) 
			           {
			        	   FlurryAgent.onEvent("Points in wrong order");
			        	   dialog.cancel();
			           }
			   });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/*
	 * Simple distance function
	 */
	private static double distance(int x1, int y1, int x2, int y2)
	{

	    return Math.sqrt((x1-x2)*(x1-x2) + (y1-y2)*(y1-y2));
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu m)
	{
		getMenuInflater().inflate(R.layout.manualedgemenu, m);
	      return true;
	}
	
	
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	//Take user selected menu to event name
    	HashMap<String, String> hsParameters = new HashMap<String, String>();
    	
        boolean bReturnValue;
        
        switch(item.getItemId()) 
        {
        	case R.id.done:
        		hsParameters.put("Option", "Crop");
	        	FlurryAgent.onEvent("Finished crop", hsParameters);
	        	FlurryAgent.onEvent("Starting perspective correction");
	        	// execute() takes Point[] varargs, so the corners are wrapped in an outer array.
	        	// doInBackground reads element 0.
	        	new perspectiveCorrection().execute(new Point[][]{m_pCornerPoints});
            bReturnValue = true;
            break;
        	case R.id.skip:
        		hsParameters.put("Option", "Skip");
        		FlurryAgent.onEvent("Finished crop", hsParameters);
        		// Skip passes on the uncropped original.
        		colorProcessing();
            bReturnValue = true;
            break;
            default:
            	bReturnValue = super.onOptionsItemSelected(item);
        }
        
        return bReturnValue;
    }
	
    /*
     * Perform colour processing
     * Main entry point to performing white balance and greyscale
     */
    private void colorProcessing()
    {
    	//Get settings
       SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( getBaseContext() );
       
       Log.d("CropImageView305", "Fetching white balanace preference");
       boolean bSetBal = sharedPref.getBoolean("bSetBal", false);
       boolean bGreyscale = sharedPref.getBoolean("bGreyscale", false);
       
       //If no processing commands were selected by the user, go straight to annotate
		if (!bSetBal && !bGreyscale)
		{
			annotate();
		}
		else
		{
			FlurryAgent.onEvent("Start colour correction");
			m_ctxContext = this;
			new colorCorrection().execute();
		}
    }
    
	private void annotate()
	{
	    // The PNG has to be made before releaseMemory(), which recycles m_bmpOriginalImage.
	    // Swapping the two steps would compress a recycled bitmap.
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		m_bmpOriginalImage.compress(CompressFormat.PNG, 0 /*ignored for PNG*/, baos);
		byte[] baProcessedImageArray = baos.toByteArray();
		
		//To try and save memory
		releaseMemory();
		
		FlurryAgent.onEvent("Starting AnnotateView");
		
		Intent inAnnotateIntent = new Intent(this, AnnotateView.class);
		
        inAnnotateIntent.putExtra("processedImageArray", baProcessedImageArray);
        
        Log.d("CropImageView342", "Starting AnnotateView Intent");
		// Whatever result AnnotateView returns is passed on unchanged by onActivityResult, which
		// then closes this activity.
		startActivityForResult(inAnnotateIntent, 0);
	}
	
    //When the user returns from the AnnotateView, he probably pressed back so we should exit
    @Override
    protected void onActivityResult(int iRequestCode, int iResultCode, Intent inData) 
    {
    	Log.d("CropImageView361", "back pressed on annotate view, leaving cropimageview..");
        setResult(iResultCode);
        finish();
    }
    
    private class colorCorrection extends AsyncTask<Bitmap, Void, Bitmap>
    {
        ProgressDialog dlgProgress;
       //Get settings
       SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getBaseContext() );
        
       boolean bWhiteBal = prefs.getBoolean("bSetBal", false);
       boolean bGreyScale = prefs.getBoolean("bGreyscale", false);
       
       @Override
		protected void onPreExecute()
        {
            //Display progress dialog
			dlgProgress = ProgressDialog.show(m_ctxContext, "", getString(R.string.colourCorrecting), true);
        }
       
		@Override
		protected Bitmap doInBackground(Bitmap... params) 
		{
			Bitmap bmpResult = null;
			
			try
			{
				bmpResult = ImageProcessor.colourCorrection(m_bmpOriginalImage, bWhiteBal, bGreyScale);
			}
			catch (Error ome)
			{
				Log.e("CropImageView680","OME E in doInBackground");
				ome.printStackTrace();
			}
			
			return bmpResult;
		}
		
		@Override
		protected void onPostExecute(Bitmap bmpResult)
		{	
			// A null result comes from a caught Error. It is reported here, on the main thread, and
			// the activity then closes with no result set.
			if (bmpResult == null)
    		{
    			Toast toast = Toast.makeText(getApplicationContext(), R.string.errNotEnoughMem, Toast.LENGTH_LONG);
	            toast.show();
				dlgProgress.dismiss();
    			finish();
    		}
			else
			{
				m_bmpOriginalImage = bmpResult;
				
				dlgProgress.dismiss();
				
				//Colour correction completed successfully
				annotate();
			}
		}
    }
    
    //Do something whenever back button is pressed
	@Override
    public void onBackPressed() 
    {
		Log.d("CropImageView564", "Back button pressed, leaving");
	    
		//Release memory
		releaseMemory();
		
		String sessionName = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("sessionNameKey", "");
		
		// An empty or unset session name is reported as NoSession. Any other name is reported as
		// Session.
		if (sessionName.equals(""))
		{
			setResult(ActivityResult.NoSession.getCode());
		}
		else
		{
			setResult(ActivityResult.Session.getCode());
		}
		finish();
    } 
    
    
    @Override
    protected void onStart() {
       super.onStart();
       FlurryAgent.onStartSession( this, "YOUR_FLURRY_API_KEY" );
    }
    @Override
    protected void onStop() {
       super.onStop();
       FlurryAgent.onEndSession( this );
    }
}
