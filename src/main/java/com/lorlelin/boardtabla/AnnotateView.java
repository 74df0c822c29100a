/*
 * Lets the user mark up a captured or saved image: it decodes the image passed in the launching
 * Intent, keeps an untouched copy plus a working bitmap drawn through a Canvas, and shows the
 * result in an ImageView. Touches are routed by the current eStatus mode to freehand path drawing,
 * text placement through a dialog, erasing by copying pixels back from the untouched copy, or
 * pinch zoom and pan through the view's image matrix. Touch positions are mapped from view space
 * to image space through that matrix, which is set up lazily once the view has been measured. The
 * options menu switches modes, opens the colour and size dialogs, resets the marks, and shares or
 * saves the working bitmap. Back and child results close the activity after releasing both
 * bitmaps.
 */
package com.lorlelin.boardtabla;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.FloatMath;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * An Activity class to handle the annotation of the Image after Image Capture
 */
@SuppressWarnings("deprecation")
public class AnnotateView extends Activity implements	ColourDialog.OnClickListener,
														SizeDialog.OnClickListener,
														View.OnTouchListener 
{

	/**
	 * Tells the shared onClick callback whether a dialog value is a colour or a pen thickness.
	 */
	public static enum DIALOGMODE
	{
		COLOUR,
		THICKNESS;
	}
	
    /**
     * Drawing mode that onTouch switches on; it is changed through setMode so the pen colour is
     * restored when leaving erase.
     */
    public enum eStatus
    {
            FREEHAND,
            TEXTBOX,
            ERASE,
            ZOOM
    }

    private ImageView m_ivImageView;										/* view that shows the image and receives the touch events */
   
    private Canvas m_canCanvas;												/* canvas drawing onto the annotated image */
    
    private Bitmap m_bmpImage;												/* the image in question */
    
    /**
     * Also sets the text size, which is twice this value, and the side of the erase square, which
     * is also twice this value, all in image pixels.
     */
    private int m_iSize = 5;												/* size of the pen */
    
    /*
     *  Colour variables are used to keep track of current colour and changes between colours
     */
    private int m_iColour;													/* holds the current colour*/
    private int m_iPrevColour;												/* holds the previous colour */
    /**
     * Set when erase first stores the pen colour, and cleared by setMode for freehand or text so
     * that the next erase stores it again.
     */
    private Boolean m_bPrevColourSet = false;								/* allows only one invocation 
     	 * 																	* of m_iPrevColour over several 
    	 * 																	* onTouch calls */
    
    private int m_iPrevX, m_iPrevY;											/* coordinates to draw line when finger moves and to draw rectangle when confining erase */
    /**
     * Created on ACTION_DOWN in freehand mode and extended by the later move and up events of the
     * same stroke.
     */
    private Path m_phPath;													/* to allow group of jointed lines in freehand draw*/
    private eStatus m_Status;												/* flag to indicate whether the user is in erase, freehand, text or zoom mode*/
    private final Paint m_ptPaint = new Paint();							/* paint used for all drawing */
    
    /*
     * Variables involved in saving, combining image and canvas etc
     */
    private Bitmap m_bmpImageOrig = null; 									/* save the original image separately to operate the erase function on*/
    /**
     * Width at index 0 and height at index 1, in image pixels; used to clamp the erase square and
     * to size the image when panning.
     */
    private int m_iImgDimensions[] = new int[2];							/* the dimensions of the image for reference */
    
    /*
     * Variables used exclusively for pinch to zoom
     */
    Matrix m_matSavedMatrix = new Matrix();									/* holds the matrix moments before the current one */
    PointF m_pStart = new PointF();											/* used to hold the starting point of the pinch */
    PointF m_pMid = new PointF();											/* used to hold the middle point of the pinch */
    float m_fOldDist = 1f;													/* used to hold distance between fingers before pinch */
    /**
     * Set by setImageMatrix as view size over image size; m_fRatioW is also the smallest x scale
     * that zoom-out allows.
     */
    float m_fRatioW, m_fRatioH;											/* ratios of image and ImageVIew dimensions, used in ZOOMING */
    /**
     * Rebuilt from m_matSavedMatrix on each zoom move and then handed to the view.
     */
    Matrix m_matScale = new Matrix();										/* matrix to hold the new transform once the pinch is removed */
    /**
     * Bounds of the ImageView in view pixels, set when zoom starts and used to keep a pan from
     * leaving a gap at an edge.
     */
    private RectF m_rViewRect;
    int m_iTouchMode;
    //0 - nothing touched
    //1 - one finger touched (i.e. translate)
    //2 - two fingers touched (i.e. zoom)
    
    boolean m_bMatrixInitialized = false;									
    
    /*
     * constants used by the system
     */
    /* Distance threshold above which text will be rotated */
    private final int TEXT_ANGLE_THRESHOLD = 120;
    /* tag string to be used for adding messages to LogCat */
    private static final String TAG = "BoardTabla";
   
	/**
	 * False for a new capture and true when the image came from a file; any touch clears it, a
	 * save sets it, and back asks to save while it is false.
	 */
	private boolean m_bSaved = false;
	
	/*
	 * Main onCreate initializes the drawing area, pen size, colour and canvas. Begin in free_hand mode
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imageview);
		
		m_ivImageView = (ImageView) findViewById(R.id.myImage);
		//get the m_bSaved value also
		m_bSaved = this.getIntent().getBooleanExtra("imagesaved", false);
	   	// Loads the image and builds the drawing canvas; on a decode failure it sets a NoSession
	   	// result and finishes.
	   	setUpAnnotate(true);
	   	m_ivImageView.setOnTouchListener(this);
	  
	   	Toast ttStart = Toast.makeText(this, getString(R.string.StartAnnotate), Toast.LENGTH_LONG);
	   	ttStart.show();
	}
	
	/*
	 * Initialize the zooming functionality 
	 */
	private void initializePinchZoom()
	{
		setMode(eStatus.ZOOM);
	  
		// The fit-to-view matrix is applied once per activity, so later zoom sessions start from
		// the matrix the view already has.
		if(!m_bMatrixInitialized)
		{
			setImageMatrix();
			m_bMatrixInitialized = true;
		}
			
	    m_matSavedMatrix = m_ivImageView.getImageMatrix();
	    // ZOOM mode must be entered through this method, since the pan clamp in onTouch reads this
	    // rectangle.
	    m_rViewRect = new RectF(0,0,m_ivImageView.getWidth(),m_ivImageView.getHeight());
	}

	/*
	 * Initialize the annotation activity.
	 */
	private void setUpAnnotate(boolean bSetMode)
	{	
		// False on reset: the loaded bitmaps and paint settings are kept and only the canvas is
		// rebuilt below.
		if(bSetMode)
		{

	   		try
	   		{
		   		// A saved image is read from the path extra; a fresh capture arrives as encoded
		   		// bytes in the Intent.
		   		if(m_bSaved)
		   		{
		   			m_bmpImageOrig = BitmapFactory.decodeFile(getIntent().getExtras().getString("imagePath"));	
				}
				else
				{
					byte[] baCapturedImageArray = getIntent().getByteArrayExtra("processedImageArray");
		   			m_bmpImageOrig = BitmapFactory.decodeByteArray(baCapturedImageArray, 0, baCapturedImageArray.length);
		   		}
				
 	   		// BitmapFactory returns null for data it cannot decode; this gives the same message
 	   		// and result as an Error caught below.
 	   		if(m_bmpImageOrig == null)
 	   		{
 			   Log.d(TAG,"Out of memory");
 			   Toast toastMessage = Toast.makeText(getApplicationContext(), R.string.errNotEnoughMem, Toast.LENGTH_LONG);
 			   toastMessage.show();
 			 	// NoSession tells the caller that annotation could not start.
 			 	setResult(ActivityResult.NoSession.getCode());
 			   	finish();
 			   	return;
 	   		}
 	   		
 	   		// A mutable copy in the same RGB_565 config the working bitmap gets below, so erase
 	   		// can copy between them; RGB_565 has no alpha channel.
 	   		m_bmpImageOrig = m_bmpImageOrig.copy(Bitmap.Config.RGB_565,true);
 	   		
 	   		m_iImgDimensions[0] = m_bmpImageOrig.getWidth();
 	   		m_iImgDimensions[1] = m_bmpImageOrig.getHeight();
 	   		
 	   		// Blank working bitmap of the same size and config; the original is painted onto it
 	   		// below.
 	   		m_bmpImage = Bitmap.createBitmap(m_iImgDimensions[0], m_iImgDimensions[1], m_bmpImageOrig.getConfig());
	   		}
	   		catch(Error error)
	   		{
	   			// Catching Error lets an OutOfMemoryError while decoding or copying close the
	   			// activity with NoSession.
	   			Log.d(TAG, "Out of memory");
	   			Toast toastMessage = Toast.makeText(getApplicationContext(), R.string.errNotEnoughMem, Toast.LENGTH_LONG);
	   			toastMessage.show();
	   			error.printStackTrace();
	   			setResult(ActivityResult.NoSession.getCode());
	   			finish();
	   			return;
	   		}
	   		

			// setColour also sets m_iPrevColour, so leaving erase returns to red until the user
			// picks another colour.
			setColour(Color.RED);
			m_ptPaint.setStyle(Paint.Style.STROKE);
			m_ptPaint.setStrokeWidth(m_iSize);
			setMode(eStatus.FREEHAND);				//start with free-hand drawing
		}			
       
        // Painting the untouched original over the whole working bitmap is what removes all marks
        // on reset.
        m_canCanvas = new Canvas();
		m_canCanvas.setBitmap(m_bmpImage);
		m_canCanvas.drawBitmap(m_bmpImageOrig, new Matrix(), null);
        // The view shows the original here; the working bitmap replaces it on the next draw.
        m_ivImageView.setImageBitmap(m_bmpImageOrig);

	}
	
	/**
	 * Sets the current and previous colour together, so the restore in setMode reuses whichever
	 * colour was set last outside erase.
	 */
	private void setColour(int iColour)
	{	
		m_iColour = iColour;
		m_iPrevColour = iColour;
		m_ptPaint.setColor(m_iColour);
	}

	/**
	 * Fills the view with the whole image by scaling x and y separately, with no translation; e.g.
	 * a 480x800 view over a 960x1280 image gives ratios 0.5 and 0.625. It reads measured sizes, so
	 * it has to run after layout, which is why it is called lazily.
	 */
	private void setImageMatrix()
	{
		m_fRatioW = (float)m_ivImageView.getMeasuredWidth()/m_iImgDimensions[0];
		m_fRatioH = (float)m_ivImageView.getMeasuredHeight()/m_iImgDimensions[1];
		  
		// MATRIX scale type makes the view use the matrix set below instead of its own fitting.
		m_ivImageView.setScaleType(ScaleType.MATRIX);
		Matrix matrix = new Matrix();	  
		float[] values = {m_fRatioW,0,0,0,m_fRatioH,0,0,0,1};
		matrix.setValues(values);
		m_ivImageView.setImageMatrix(matrix);
	}
	
	public boolean onCreateOptionsMenu(Menu mMenu)
	{
		MenuInflater miMenuInflater = getMenuInflater();
		miMenuInflater.inflate(R.layout.annotatemenu, mMenu);
	    return true;
	}
	
	/*
	 * Button click event to handle click on the menu buttons
	 */
	public boolean onOptionsItemSelected(final MenuItem miItem)
	{
		boolean bHandled = false;
		switch(miItem.getItemId())
		{
		case R.id.size:
			// The size dialog gets the current size, colour and mode; the chosen value comes back
			// through onClick.
			SizeDialog sdSize = new SizeDialog(this, new SizeDialogArgs(m_iSize, m_iColour, m_Status), this);
			sdSize.show();
			bHandled = true;
			break;
		case R.id.colour:
	    	ColourDialog ccColour = new ColourDialog(this,m_iColour,this);
	    	ccColour.show();
	    	bHandled = true;
	    	break;
		case R.id.reset:
			FlurryAgent.onEvent("Reset annotations");
			// Dropping and rebuilding the canvas paints the original over the working bitmap;
			// switching from erase to freehand also restores the pen colour stored when erase
			// began.
			m_canCanvas = null;
			setUpAnnotate(false);
			if(m_Status == eStatus.ERASE)
			{
				setMode(eStatus.FREEHAND);
			}
			bHandled = true;
			break;
		case R.id.annotatemode:
			// The list holds the modes other than the current one, so its length and order depend
			// on m_Status: erase gives Annotate and Zoom, zoom gives Erase and Annotate, text
			// gives Erase, Scribble and Zoom, freehand gives Erase, TextBox and Zoom.
			final ArrayList<String> sItems = new ArrayList<String>();
			if (m_Status!= eStatus.ERASE)
			{
				sItems.add(getString(R.string.Erase));
		      
				if(m_Status == eStatus.ZOOM)
					sItems.add(getString(R.string.Annotate));
				else
				{
					if(m_Status == eStatus.TEXTBOX)
						sItems.add(getString(R.string.Scribble));
					else
						sItems.add(getString(R.string.TextBox));
					sItems.add(getString(R.string.Zoom));
				}
			}
			else
			{
				sItems.add(getString(R.string.Annotate));
				sItems.add(getString(R.string.Zoom));
			}

			AlertDialog alert;
			// The item handlers compare labels rather than rely on positions, since a label's
			// position differs between these lists.
			if (sItems.size() == 2)
			{
				alert = twoPartMenu(sItems.toArray(new String[2]));
			}
			else
			{
				alert = threePartMenu(sItems.toArray(new String[3]));
			}
	      
			alert.show();
			bHandled = true;
			break;
		case R.id.share:
			// One map shared by both buttons; the chosen button writes its Type before logging.
			final HashMap<String,String> hmParameters = new HashMap<String, String>();
			final AlertDialog ShareSaveDialog = new AlertDialog.Builder(this).create();
	        ShareSaveDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
			ShareSaveDialog.setTitle(getString(R.string.SelectShareSave));
			ShareSaveDialog.setButton(getString(R.string.Share), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface diDialog, int iWhich)
				{
					ShareSaveDialog.dismiss();
	    			Sharing.doShare(m_bmpImage,AnnotateView.this);
	    			hmParameters.put("Type", "Share");
	    			FlurryAgent.onEvent("Save/Share", hmParameters);
				}
			});
			ShareSaveDialog.setButton2(getString(R.string.Save), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface diDialog, int iWhich)
			{
				ShareSaveDialog.dismiss();
				// Marks the image saved, so back no longer prompts.
				m_bSaved = true;
				Sharing.doSave(AnnotateView.this, m_bmpImage);
				hmParameters.put("Type", "Save");
				FlurryAgent.onEvent("Save/Share", hmParameters);
			}
			});
			ShareSaveDialog.show();
			bHandled = true;
			break;
		default:
			bHandled = super.onOptionsItemSelected(miItem);
		}
		return bHandled;
	}
	/**
	 * Handles the two-item lists, where item 0 is Erase or Annotate and item 1 is Annotate or
	 * Zoom; Annotate opens a second menu to pick freehand or text.
	 */
	private AlertDialog twoPartMenu(final String[] sItems)
	{
		AlertDialog.Builder modeDialogBuilder = new AlertDialog.Builder(this);
		modeDialogBuilder.setTitle(getString(R.string.AnnotateMode));
		modeDialogBuilder.setItems(sItems, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface diDialog, int iItem)
			{
				Log.d(TAG, String.valueOf(iItem));
				if(iItem==0)
				{
					if(sItems[0].equals(getString(R.string.Erase)))
					{
						Log.d(TAG, "Erase"); 	
						setMode(eStatus.ERASE);
					}
					else
					{
						Log.d(TAG, "Erase enabled, Annotate");
						annotateMenu();
					}
				}
				else
				{
					if(sItems[1].equals(getString(R.string.Annotate)))
					{
						Log.d(TAG, "Erase enabled, Annotate");
						annotateMenu();
					}
					else
					{
						Log.d(TAG, "Zoooooooooom");
						initializePinchZoom();
					}
				}
			}
		});
		return modeDialogBuilder.create();
	}

	/**
	 * Handles the three-item lists from freehand and text modes; item 1 there is the other drawing
	 * mode, so choosing it toggles by m_Status without reading its label.
	 */
	private AlertDialog threePartMenu(final String[] sItems)
	{
		AlertDialog.Builder adbModeDialogBuilder = new AlertDialog.Builder(this);
		adbModeDialogBuilder.setTitle(getString(R.string.AnnotateMode));
		adbModeDialogBuilder.setItems(sItems,new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface diDialog, int iItem)
			{
				Log.d(TAG, String.valueOf(iItem));
				switch(iItem)
				{
				case 0:
					if(sItems[0].equals(getString(R.string.Erase)))
					{
						Log.d(TAG, "Erase"); 	
						setMode(eStatus.ERASE);
					}
					else
					{
						Log.d(TAG, "Erase enabled, Annotate");
						annotateMenu();
					}
					break;
				case 1:
					Log.d(TAG, "Annotate");
					if(sItems[1].equals(getString(R.string.Annotate)))
					{
						Log.d(TAG, "Make annotate submenu");
						annotateMenu();
					}
					else
					{  	      
						if (m_Status == eStatus.TEXTBOX)
						{
							setMode(eStatus.FREEHAND);
							Log.d(TAG, "Set mode to Freehand");
						}
						else
						{  
							setMode(eStatus.TEXTBOX);
							Log.d(TAG, "Set mode to Text");
						}  
					}
					break;
				case 2:
					Log.d(TAG, "Zoooooooooom");
					initializePinchZoom();
			  }            		    	          
		   }
		});
		return adbModeDialogBuilder.create();
	}

	/**
	 * Item 0 selects freehand and item 1 selects text; going through setMode restores the pen
	 * colour stored before an erase.
	 */
	private void annotateMenu()
	{
		String[] sItems = {getString(R.string.Scribble), getString(R.string.TextBox)};   
		AlertDialog.Builder adbAnnotateMenu = new AlertDialog.Builder(this);
		adbAnnotateMenu.setTitle(getString(R.string.AnnotateMode));
		adbAnnotateMenu.setItems(sItems, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface diDialog, int iItem)
			{
				if(iItem == 0)
				{
					setMode(eStatus.FREEHAND);
				}
				else
				{
					setMode(eStatus.TEXTBOX);
				}
			} 
		});
		AlertDialog adAnnotateMenu = adbAnnotateMenu.create();
		adAnnotateMenu.show();
	}
  
	/*
	 * Set the mode to freehand, erase, text or zoom mode
	 */
	private void setMode(eStatus eMode)
	{
		// Freehand and text restore m_iPrevColour and re-arm the erase colour store; erase and
		// zoom leave the paint as it is, and erase makes it transparent on its first touch.
		m_Status = eMode;
		Log.d(TAG, "Setting mode to " + eMode.toString());
			
		if (eMode == eStatus.FREEHAND || eMode == eStatus.TEXTBOX)
		{
			setColour(m_iPrevColour);
			m_bPrevColourSet = false;
		}
			// An analytics event is logged for each call, including a switch to the mode already
			// set.
			HashMap <String,String> hmParameters = new HashMap <String,String>();
			hmParameters.put("Mode", eMode.toString());
			FlurryAgent.onEvent("Switch mode", hmParameters);
	}

	/*
	 * Alert to get text input from user
	 */
	private void TextBoxAlert(final float xPosition, final float yPosition, final float xPrev, final float yPrev)
	{
		// Text is placed at the press point (xPrev, yPrev); the release point only decides whether
		// and how far the text is turned. All positions are in image pixels.
		AlertDialog.Builder adbTextBoxAlert = new AlertDialog.Builder(this);
		adbTextBoxAlert.setTitle(getString(R.string.GetText));
	
		final EditText etUserText = new  EditText(this);
		adbTextBoxAlert.setView(etUserText);
	
		adbTextBoxAlert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dlg, int iButton) 
			{
				float fDegrees = 0;
				String strText = etUserText.getText().toString();

				float fDeltaX = xPosition - xPrev;
				float fDeltaY = yPosition - yPrev;   
			    
				Log.d(TAG, "fDeltaX:" + Float.toString(fDeltaX) + "fDeltaY:" + Float.toString(fDeltaY));
			    
				// Rotation applies only when the drag from press to release is longer than
				// TEXT_ANGLE_THRESHOLD image pixels; a tap or short drag draws level text.
				if(Math.sqrt(fDeltaX*fDeltaX + fDeltaY*fDeltaY) > TEXT_ANGLE_THRESHOLD)
				{
					fDegrees = (float) Math.atan(fDeltaX/fDeltaY) * 10;
					fDegrees = Math.abs(fDegrees - 15) * 6;
					if(fDeltaY < 0)
					{
						fDegrees = fDegrees + 180;
					}
				}

				Log.d(TAG,"fDegrees:" + Float.toString(fDegrees));
			    
			    // reset clears the stroke style and width left by freehand, so the colour is
			    // applied again before drawing text.
			    m_ptPaint.reset();
		    	setColour(m_iColour);
			    m_ptPaint.setStrikeThruText(false); 
			    
			    Log.d(TAG,"Printed text on image: "+strText);				
			    
			    m_ptPaint.setTextSize(m_iSize * 2);
			    // Rotating about the press point turns the drawText calls that follow around it.
			    m_canCanvas.rotate(fDegrees, xPrev, yPrev);
			    
			    // Each newline starts a new line whose baseline is m_iSize further down, beginning
			    // one step below the press; e.g. size 5 and ab, newline, cd at y 100 puts ab at
			    // 105 and cd at 110.
			    int iLine = 1;
			    while(strText.contains("\n"))
			    {
			    	int iIndex = strText.indexOf("\n");
			    	String strSub = strText.substring(0,iIndex);
			    	strText = strText.substring(iIndex +1);
			    	m_canCanvas.drawText(strSub, xPrev, yPrev + m_iSize * iLine, m_ptPaint);
			    	iLine++;
			    }
			    m_canCanvas.drawText(strText, xPrev, yPrev + m_iSize * iLine, m_ptPaint);  
			    // Rotating by 360 minus the angle about the same point makes the total turn a full
			    // circle, so later drawing on the canvas is level again.
			    m_canCanvas.rotate(360-fDegrees, xPrev, yPrev);
			    m_canCanvas.drawBitmap(m_bmpImage, new Matrix(), null);
				m_ivImageView.setImageBitmap(m_bmpImage);
				return;
			} 
		});
		adbTextBoxAlert.setNegativeButton(getString(R.string.Cancel),new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dlg, int iButton){}
		});
		adbTextBoxAlert.show();
	}

	/**
	 * Distance in view pixels between the first two pointers; the event must hold at least two.
	 */
	private float spacing(WrapMotionEvent event)
	{
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * Writes the halfway point between the first two pointers into the given point, so no new
	 * object is made per event.
	 */
	private void midPoint(PointF point, WrapMotionEvent event)
	{
	    float x = event.getX(0) + event.getX(1);
	    float y = event.getY(0) + event.getY(1);
	    point.set(x / 2, y / 2);
	}
	
	/**
	 * Maps a view y to an image y by undoing the view matrix's y scale at index 4 and y
	 * translation at index 5, as getX does for x.
	 */
	private int getY(MotionEvent meEvent)
	{
		float f[] = new float[9];
		m_ivImageView.getImageMatrix().getValues(f);
		float fRatioH = f[4];
		float fTransY = f[5]/fRatioH;
		
		int iYPos = (int) (meEvent.getY()/fRatioH);																
		iYPos = iYPos - Math.round(fTransY); 
		Log.i(TAG, "Y position: " + String.valueOf(iYPos));
		
		return iYPos;
		
	}
	
	/**
	 * Maps a view x to an image x as x over scale minus translation over scale, reading scale at
	 * index 0 and translation at index 2; e.g. scale 2 and translation -100 map a touch at 300 to
	 * 150 - (-50) = 200, and 200 * 2 - 100 gives back 300.
	 */
	private int getX(MotionEvent meEvent)
	{
		
		float f[] = new float[9];
		m_ivImageView.getImageMatrix().getValues(f);
		float fRatioW = f[0];
		float fTransX = f[2]/fRatioW;
		
		int iXPos = (int) (meEvent.getX()/fRatioW);																
		iXPos = iXPos-Math.round(fTransX);
		Log.i(TAG, "X position: " + String.valueOf(iXPos));
		
		return iXPos;
		
	}
	
	/*
	 * Function that handles all touch events on the image according to the current mode.
	 */
	public boolean onTouch(View v, MotionEvent meRawEvent)
	{
		// Any touch, zoom included, marks the image unsaved so back prompts again.
		m_bSaved= false;
		float fCurrentW = 0;
		float fCurrentH = 0;
		float fCurrentX = 0;
		float fCurrentY = 0;
		
		// The first touch sets the fit-to-view matrix, which getX and getY read below; by now the
		// view has been measured.
		if(!m_bMatrixInitialized)
		{
			setImageMatrix();
			m_bMatrixInitialized = true;
		}
		
		int iXPosition = getX(meRawEvent);
		int iYPosition = getY(meRawEvent);
		
		// Freehand ignores a move shorter than this many image pixels in both x and y.
		int iTouchTolerance = 4;		
		
		final HashMap<String,String> hmParameters = new HashMap<String, String>();

		switch(m_Status)
		{
			// Erase paints back the untouched original in a square of side 2 * m_iSize around the
			// touch, on down, move and up alike.
			case ERASE:
			{
				Log.d(TAG, "Invoking erase logic"); 
			    hmParameters.put("Type", "Erase");
			    
			    // The pen colour is stored once per erase session, before it is overwritten with
			    // transparent, so setMode can restore it.
			    if(m_bPrevColourSet == false)
			    {
			      	m_iPrevColour = m_iColour;
			      	m_bPrevColourSet = true;      	
			    }    
			    m_iColour = Color.TRANSPARENT;
			    m_ptPaint.setColor(Color.TRANSPARENT);
			    int iEraseSize = 2 * m_iSize;
			    int iOrig[] = new int[2];
			    iOrig[0] = iXPosition - iEraseSize/2;
			    iOrig[1] = iYPosition - iEraseSize/2;
	    
			    Log.d(TAG, (Integer.toString(iOrig[0]) + " " + Integer.toString(iOrig[1])));
			    
			    /* To check whether user presses outside the image view */
			    if(iOrig[0] < 0)
			    	iOrig[0] = 0;
			    if(iOrig[1] < 0)
			    	iOrig[1] = 0;
			    // Clamping slides the square inside the image rather than shrinking it; e.g. size
			    // 5 gives side 10, a touch at x 3 gives origin -2 clamped to 0, and on a 100-wide
			    // image a touch at x 98 gives origin 93, and 103 > 100 moves it to 90.
			    if((iOrig[0] + iEraseSize) > m_iImgDimensions[0])
			    	iOrig[0] = m_iImgDimensions[0] - iEraseSize;
			    if((iOrig[1] + iEraseSize) > m_iImgDimensions[1])
			    	iOrig[1] = m_iImgDimensions[1] - iEraseSize;
	    
			    Rect rRect = new Rect(iOrig[0],iOrig[1],iOrig[0] + iEraseSize,iOrig[1] + iEraseSize);
			    // The paint is reset so the transparent colour and earlier settings do not alter
			    // the copied pixels; freehand and text set up the paint again before drawing.
			    m_ptPaint.reset();
			    m_ptPaint.setStrokeWidth(iEraseSize);
			    Log.d(TAG, (Integer.toString(rRect.height()) + " " + Integer.toString(rRect.width())));
			    
			    // SRC mode copies the original's pixels as they are over the same rectangle,
			    // replacing any marks there.
			    m_ptPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			    m_canCanvas.drawBitmap(m_bmpImageOrig, rRect, rRect, m_ptPaint);
			    m_ivImageView.setImageBitmap(m_bmpImage);
	    
			    return true;
			}
			case FREEHAND:
			{
				hmParameters.put("Type", "Freehand");
				Log.d(TAG, "Invoking freehand logic");
				// A stroke is one Path kept across events: down starts it, moves extend it, and up
				// ends it with a straight line to the release point.
				if(meRawEvent.getAction() == MotionEvent.ACTION_DOWN)
				{
					m_phPath = new Path();
					m_phPath.moveTo(iXPosition, iYPosition);
					m_iPrevX = iXPosition;
					m_iPrevY = iYPosition;
				}
				else if (meRawEvent.getAction() == MotionEvent.ACTION_MOVE)
				{
					float dx = Math.abs(iXPosition - m_iPrevX);
					float dy = Math.abs(iYPosition - m_iPrevY);
					// Smooths the stroke with a quadratic curve through the previous point to the
					// midpoint; e.g. from (10,10) to (20,14) dx is 10, so the curve ends at
					// (15,12), with integer halving.
					if (dx >= iTouchTolerance || dy >= iTouchTolerance)
					{
						m_phPath.quadTo(m_iPrevX, m_iPrevY, (m_iPrevX+iXPosition)/2,
								(m_iPrevY+iYPosition)/2);
						m_iPrevX = iXPosition;
						m_iPrevY = iYPosition;
					}
				}
				else if (meRawEvent.getAction() == MotionEvent.ACTION_UP)
				{
					m_phPath.lineTo(iXPosition, iYPosition);
				}
				// The whole path so far is drawn again at each event with a freshly set stroke
				// paint, since erase or text may have reset the paint.
				m_ptPaint.reset();
				setColour(m_iColour);
				m_ptPaint.setStyle(Paint.Style.STROKE);
				m_ptPaint.setStrokeWidth(m_iSize);
				m_canCanvas.drawPath(m_phPath, m_ptPaint);
		
				m_ivImageView.setImageBitmap(m_bmpImage);
		
				return true; 
			}  
	      case TEXTBOX:
	      {
	    	  hmParameters.put("Type", "TextBox");
	    	  Log.d(TAG, "Invoking textbox logic");
	    	  // Down records the anchor, up opens the text dialog, and moves are ignored.
	    	  if(meRawEvent.getAction() == MotionEvent.ACTION_DOWN)
	    	  {
	    		  m_iPrevX = iXPosition;
	    		  m_iPrevY = iYPosition;
	    	  }
	    	  else if (meRawEvent.getAction() == MotionEvent.ACTION_UP)
	    	  {
	    		  TextBoxAlert(iXPosition, iYPosition, m_iPrevX, m_iPrevY); 
	    	  }
	    	  // Unlike erase and freehand, this leaves the switch and reaches the analytics event
	    	  // at the end.
	    	  break;
	      }
	      case ZOOM:
	      {
	    	  hmParameters.put("Type", "Zoom");
	    	  // The wrapper provides the indexed getX and getY used by spacing and midPoint.
	    	  WrapMotionEvent event = WrapMotionEvent.wrap(meRawEvent);
	    	  
	    	  float[] values = new float[9];
	    	  
	    	  // Masking drops the pointer index bits so secondary pointer down and up match their
	    	  // action constants.
	    	  switch(event.getAction() & MotionEvent.ACTION_MASK)
	    	  {
	    	  	case MotionEvent.ACTION_DOWN:
	    	  		// One finger starts a pan, measured from m_pStart against a snapshot of the
	    	  		// matrix.
	    	  		m_iTouchMode = 1;
	    	  		// A copy, because the view's own matrix takes each move and a pan is measured
	    	  		// from where it started.
	    	  		m_matSavedMatrix = new Matrix(m_ivImageView.getImageMatrix());
	    	  		m_matScale.set(m_matSavedMatrix);
	    	  		m_pStart.set(event.getX(), event.getY());	    	  		
	    	  		break;
	    	  		
	    	  	case MotionEvent.ACTION_POINTER_DOWN:
	    	  		// A zoom starts only when the fingers are more than 10 view pixels apart,
	    	  		// which also keeps the later ratio from dividing by a tiny distance.
	    	  		m_fOldDist = spacing(event);
	    	        if (m_fOldDist > 10f)
	    	        {
	    	        	m_matSavedMatrix = m_ivImageView.getImageMatrix();
	    	        	m_matScale.set(m_matSavedMatrix);
	    	            midPoint(m_pMid, event);
	    	            m_iTouchMode = 2;
	    	        }
	    	        break;
	    	        
	    	  	case MotionEvent.ACTION_UP:
	    	  	case MotionEvent.ACTION_POINTER_UP:
	    	  		// Lifting any finger ends the gesture; the matrix set last stays on the view.
	    	  		m_iTouchMode = 0;
	    	  		break;
	    	  		
	    	  	case MotionEvent.ACTION_MOVE:
	    	  		if (m_iTouchMode == 1)
	    	  		{
	    	  			// Starting from the snapshot at each move makes the pan the total offset
	    	  			// from m_pStart rather than a sum of small steps.
	    	  			m_matScale.set(m_matSavedMatrix);
	    	  			m_matScale.getValues(values);
	    	  			fCurrentX = values[2];
	    	  			fCurrentY = values[5];
	    	  			float fScaleW = values[0];
	    	  			float fScaleH = values[4];
	    	  			fCurrentW = m_iImgDimensions[0] * fScaleW;
	    	  			fCurrentH = m_iImgDimensions[1] * fScaleH;
	    	  			
	    	  			float dx = event.getX() - m_pStart.x;
	    	  			float dy = event.getY() - m_pStart.y;
	    	  			
	    	  			float fTranslX = fCurrentX + dx;
	    	  			float fTranslY = fCurrentY + dy;
	    	  			RectF rTrans = new RectF(fTranslX, fTranslY, fTranslX + fCurrentW, fTranslY + fCurrentH);
	    	  			
	    	  			// When both vertical differences are positive the image was pulled up
	    	  			// leaving a gap at the bottom, and the smaller one is added back; e.g.
	    	  			// view height 800, image height 1000 at y -100 dragged by -200 gives top
	    	  			// -300 and bottom 700, differences 100 and 300, so dy becomes -100 and the
	    	  			// bottom sits on 800.
	    	  			float fDiffUp = Math.min(m_rViewRect.bottom - rTrans.bottom,m_rViewRect.top - rTrans.top);
	    	  			float fDiffDown = Math.max(m_rViewRect.bottom - rTrans.bottom,m_rViewRect.top - rTrans.top);
	    	  			float fDiffLeft = Math.min(m_rViewRect.left - rTrans.left,m_rViewRect.right - rTrans.right);
	    	  			float fDiffRight = Math.max(m_rViewRect.left - rTrans.left,m_rViewRect.right - rTrans.right);
	    	  			
	    	  			if(fDiffUp > 0)
	    	  				dy += fDiffUp;
	    	  			// Both differences negative means a gap at the top; left and right are
	    	  			// handled the same way below.
	    	  			if(fDiffDown < 0)
	    	  				dy += fDiffDown;
	    	  			if(fDiffLeft > 0)
	    	  				dx += fDiffLeft;
	    	  			if(fDiffRight < 0)
	    	  				dx += fDiffRight;
	    	  			
	    	  			// While the image's left edge lies right of the view's left edge, further
	    	  			// dragging to the right is dropped.
	    	  			if(fCurrentX > 0 && dx > 0)
	    	  				dx = 0;	 
	    	  			
	    	  			m_matScale.postTranslate(dx, dy);
	    	        }
	    	  		else if (m_iTouchMode == 2)
	    	  		{
	    	  			// The finger ratio only picks the direction; an accepted move applies one
	    	  			// fixed 10 percent step to the snapshot, around the pinch midpoint.
	    	  			float dNewDist = spacing(event);
	    	  			if (dNewDist > 10f)
	    	  			{
	    	  				m_matScale.set(m_matSavedMatrix);
	    	  				float fScale = dNewDist / m_fOldDist;
	    	  				// prevent zooming out beyond original
	    	  				m_matScale.getValues(values);
	    	  				float fScaleW = values[0];
	    	  				if(fScale > 1)
	    	  				{
	    	  					m_matScale.postScale(1.1f, 1.1f, m_pMid.x, m_pMid.y);
	    	  				}
	    	  				else if(fScaleW * 0.9f < m_fRatioW)
	    	  				{
	    	  					// This break leaves the action switch, so the view matrix is not
	    	  					// changed; e.g. with a fit ratio of 0.5 and a current x scale of
	    	  					// 0.54, the step to 0.486 is refused.
	    	  					break;
	    	  				}
	    	  				else
	    	  				{
	    	  						m_matScale.postScale(0.9f, 0.9f, m_pMid.x, m_pMid.y);
	    	  				}
	    	  			}
	    	  		}
	    	  		m_ivImageView.setImageMatrix(m_matScale);
	    	  		break;
	    	  }
	    		  
		  }
	    }
	    
	    // Reached only by the text and zoom cases; erase and freehand return before it.
	    FlurryAgent.onEvent("Touch event", hmParameters);

	    return true;
	}

	/*
	 * Callback function called by the colour and size dialogs
	 */
	public void onClick(int iValue,DIALOGMODE dlgMode)
	{		
		// Colour picks go straight to the paint; thickness changes m_iSize, which also scales text
		// and the erase square.
		if(dlgMode == DIALOGMODE.COLOUR)
		{
			Log.i(TAG, "Set colour to: " + Integer.toString(iValue));
			setColour(iValue);
			
			FlurryAgent.onEvent("Change colour");
		}
		else if(dlgMode == DIALOGMODE.THICKNESS)
		{
			Log.i(TAG, "Set thickness: " + Integer.toString(iValue));
			m_iSize = iValue;
			m_ptPaint.setStrokeWidth(m_iSize);
			
			HashMap<String, String> hmParameters = new HashMap<String, String>();
			hmParameters.put("Size", String.valueOf(iValue));
			FlurryAgent.onEvent("Change size", hmParameters);
		}
	}
  
	/**
	 * Recycles both bitmaps. It is only called just before finish, and the view lets go of its
	 * bitmap first, so that a last redraw does not draw a recycled one.
	 */
	public void releaseMemory()
	{
		m_ivImageView.setImageDrawable(null);
		if(m_bmpImage != null)
		{
			m_bmpImage.recycle();
			m_bmpImage = null;	 		
		}
		
		if(m_bmpImageOrig != null)
		{
			m_bmpImageOrig.recycle();
			m_bmpImageOrig = null;
		}
		
		// Asks for a collection after the two large bitmaps are dropped.
		System.gc();
	}

  
	/*
	* Offer Save when back button is clicked in Annotate
	*/
	public void onBackPressed()
	{
		Log.d(TAG, "Back button pressed, leaving");
		 /* Getting the session name from the preferences */
			SharedPreferences spUserPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// An empty or missing session name gives a NoSession result, otherwise Session; the
			// result is set before any prompt so it applies however the activity finishes.
			String strSessionName = spUserPreferences.getString("sessionNameKey", "");
			
			if("".equals(strSessionName))
			{
				setResult(ActivityResult.NoSession.getCode());
			}
			else
			{
				setResult(ActivityResult.Session.getCode());
			}
		// Save in this prompt keeps the activity open, so the user presses back again to leave,
		// this time without the prompt.
		if(!m_bSaved)
		{
			final AlertDialog adSaved = new AlertDialog.Builder(this).create();
			adSaved.setTitle(getString(R.string.Warning));
			adSaved.setMessage(getString(R.string.YouHaventSaved));
		
			adSaved.setButton(getString(R.string.Continue), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				releaseMemory();
				finish();
			}
			});
			adSaved.setButton2(getString(R.string.Save), new DialogInterface.OnClickListener(){
			@Override
			public void onClick (DialogInterface dialog, int which){
				adSaved.dismiss();
				Sharing.doSave(AnnotateView.this, m_bmpImage);
				m_bSaved = true;
			}
			});

			adSaved.show();
		}
		else{
			releaseMemory();
			finish();
		}
	}

	@Override
	protected void onActivityResult(int iRequestCode, int iResultCode, Intent inData)
	{
	  	// A child returning either session code closes this activity too, passing the same code
	  	// on; any other result gets the default handling.
	  	if(iResultCode!=ActivityResult.NoSession.getCode() && iResultCode!=ActivityResult.Session.getCode())
	  	{
		super.onActivityResult(iRequestCode, iResultCode, inData);
	  	}
	  	else
	  	{
			setResult(iResultCode);
		  	releaseMemory();
		  	finish();
	  	}
	}
	
	/**
	 * The analytics session opened here is closed in onStop, so it spans the time the activity is
	 * visible.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		//Flurry Analytics - Start session
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}	

	
	@Override
	protected void onStop()
	{
		super.onStop();
		//Flurry Analytics - End session
		FlurryAgent.onEndSession(this);
	}
}
