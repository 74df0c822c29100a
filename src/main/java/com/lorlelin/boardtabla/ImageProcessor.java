package com.lorlelin.boardtabla;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

public class ImageProcessor {	
	
	int[] iProcessedImageArray;
	ContentResolver cr;
	Bitmap m_bmpProcessedImage;
	Bitmap m_CroppedImage;
	
	/**
	 * Returns the four board corners in full-resolution coordinates, ordered top-left, top-right,
	 * bottom-left, bottom-right, as produced by houghTransform.
	 */
	public static Point[] startEdgeDetection(Context ctxBase, ContentResolver cr, Bitmap bmpOriginal){
		
        Log.d("ImageProcessor73","Starting edge detection");
        
        
        BitmapFactory.Options bmpfOptions=new BitmapFactory.Options();
        // A sample size of 4 decodes at a quarter of the width and height. houghTransform
        // recomputes its size as the original size divided by 4, so these two factors must stay
        // equal.
        bmpfOptions.inSampleSize=4;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();  
        // The bitmap is re-encoded losslessly so BitmapFactory can decode it again with
        // subsampling.
        bmpOriginal.compress(Bitmap.CompressFormat.PNG, 100, baos);
        Bitmap bmpOriginalLow = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.toByteArray().length, bmpfOptions); //Quarter resolution copy for faster processing
        
        int iWidth = bmpOriginalLow.getWidth();
        int iHeight = bmpOriginalLow.getHeight();
        
        int[] iOriginalArray = arrayFromBitmap(bmpOriginalLow); //Used as input to edge detection
        // The pixels now live in iOriginalArray, so the reduced bitmap can be released before the
        // Sobel pass allocates its own buffers.
        bmpOriginalLow.recycle();
        System.gc();
		Sobel sobMySobel = new Sobel(iOriginalArray,iWidth,iHeight);

        // Edge pixels whose low byte is 65 or more become white, and all others become black.
        int[] iProcessedImageArray = applyThreshold(sobMySobel.process(),65); // Edge detection on low res image to speed things up
        
        Log.d("ImageProcessor95","Calling houghtransform()");
        return houghTransform(ctxBase, cr, bmpOriginal, iProcessedImageArray);
        
    	
	}
	
	/**
	 * Applies Hough transform to the edge detected bitmap to find prevalent straight lines, and assumes these are edges of the board.
	 * Then applies some basic line calculation to find the corners of the image, and returns that point array.
	 * This performs much better with accurately image colour balanced images, to make the edges more pronounced (see colourCorrection routine).
	 * @param cr
	 * @param bmpOriginal
	 * @param iProcessedImageArray
	 * @return an array of four points, [TL],[TR],[BL],[BR] containing the coordinates of the corner points of the image.
	 */
	public static Point[] houghTransform(Context ctxBase, ContentResolver cr, Bitmap bmpOriginal, int[] iProcessedImageArray){
        
        
        int iHoughWidth = bmpOriginal.getWidth()/4;
        int iHoughHeight = bmpOriginal.getHeight()/4;
        

        
        Bitmap bmpImmutableProcessed = bitmapFromArray(iProcessedImageArray,iHoughWidth,iHoughHeight);
		
		Hough h = new Hough();
        h.Initialize(iHoughWidth, iHoughHeight); //quarter res for speed

       
        h.addPointsFromBitmap(bmpImmutableProcessed);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctxBase);
		// The stored sensitivity is scaled by 20. For example, the default setting of 2 passes 40
		// to getLines.
		int iEdgeSens = 20 * prefs.getInt("valSetEdgeSens", 2);
        Vector<HoughLine> allLines = h.getLines(iEdgeSens);
        Vector<HoughLine> selectedVerticalLines = new Vector<HoughLine>();
        Vector<HoughLine> selectedHorizontalLines = new Vector<HoughLine>();
        
        
        HoughLine TempLine;

        for(int j = 0; j < allLines.size(); j++){
        	TempLine = allLines.elementAt(j);
        	
        	// 57.29 is roughly 180/π, which converts theta from radians to degrees. The two bands
        	// are at least 50 degrees apart, so a line lands in at most one list. Lines outside
        	// both bands are dropped.
        	Double t = TempLine.getTheta() * 57.29;
        	if ((t >= -20 && t < 20) || ((t >= 160) && (t <= 200))) {
        		selectedHorizontalLines.add(TempLine);
        	}
        	if (t > 70 && t <= 110) {
        		selectedVerticalLines.add(TempLine);
        	}
        	
        }
                       
        
        // Each corner starts at the opposite extreme. A corner that never receives an intersection
        // keeps this default and is still scaled by 4 below.
        Point pTopLeft = new Point(iHoughWidth,iHoughHeight); //furthest point in the imagefrom the TL corner 
        Point pTopRight = new Point(0,iHoughHeight); //furthest point in the image from the TR corner
        Point pBottomLeft = new Point(iHoughWidth,0); //furthest point in the image from the BL corner
        Point pBottomRight = new Point(0,0);
        Double fTopLeftDist = Double.MAX_VALUE; //init distances from target corners to the maximum
        Double fTopRightDist = Double.MAX_VALUE;
        Double fBottomLeftDist = Double.MAX_VALUE;
        Double fBottomRightDist = Double.MAX_VALUE;
        int hw = iHoughWidth;
        int hh = iHoughHeight;
		// This is half the diagonal of a square whose side is the larger dimension. For example,
		// hw=250 and hh=200 give (int)(1.414*250)=353, and 353/2=176.
		int diagDist = (int) (Math.sqrt(2) * Math.max(hh, hw))/2;
        
        for (int i = 0; i < selectedVerticalLines.size(); i++) {
        	for (int j = 0; j < selectedHorizontalLines.size(); j++) {
        		
        		HoughLine vl = selectedVerticalLines.elementAt(i);
        		HoughLine hl = selectedHorizontalLines.elementAt(j);
        		double x1 = vl.r; //first line
        		double y1 = hl.r; //second line
        		double sin1 = Math.sin(vl.getTheta());	//first line angle
        		double cos1 = Math.cos(vl.getTheta());
        		double sin2 = Math.sin(hl.getTheta()); //second line angle
        		double cos2 = Math.cos(hl.getTheta());
        		
        		
        		//Basic straight line intersection for lines in Polar co-ordinates
        		//y = (y1*cos1 - diagDist*cos1 + hh/2*sin2*cos1 - x1*cos2 + diagDist*cos2 - hh/2*sin1*cos2) / (sin2*cos1 - sin1*cos2)
        		//x = (y1 - diagDist - (y - hh/2)*sin2) / cos2 + hw/2, from the second line, whose
        		//cosine is never near 0 (at 90 degrees the first line's is)
        		
        		
        		x1 = (y1 * cos1) - (diagDist * cos1) + (hh/2 * sin2 * cos1) 
        				- (x1 * cos2) + (diagDist * cos2) - (hh/2 * sin1 * cos2);
        		// This denominator equals sin(θ2-θ1). The band split keeps the two angles at least
        		// 50 degrees apart, so it is never zero here.
        		y1 = (sin2 * cos1) - (sin1 * cos2);
        		y1 = x1 / y1;
        		x1 = hl.r - diagDist - (y1 - hh/2) * sin2;
        		x1 = x1 / cos2;
        		x1 = x1 + hw/2;
        		
        		// Intersections outside the reduced image are ignored.
        		if ((x1 > iHoughWidth) || (x1 < 0) || (y1 > iHoughHeight) || (y1 < 0)) continue;
        		
        		// Each corner keeps the intersection nearest to its own image corner. Because the
        		// test is strict, the first candidate wins a tie.
        		if(distance(0,0,(int)x1,(int)y1) < fTopLeftDist) {
        			pTopLeft.set((int)x1,(int)y1);
        			fTopLeftDist = distance(0,0,(int)x1,(int)y1);
        		}
        		if(distance(iHoughWidth,0,(int)x1,(int)y1) < fTopRightDist) {
        			pTopRight.set((int)x1,(int)y1);
        			fTopRightDist = distance(iHoughWidth,0,(int)x1,(int)y1);
        		}
        		
        		if(distance(0,iHoughHeight,(int)x1,(int)y1) < fBottomLeftDist) {
        			pBottomLeft.set((int)x1,(int)y1);
        			fBottomLeftDist = distance(0,iHoughHeight,(int)x1,(int)y1);
        		}
        		
        		if(distance(iHoughWidth,iHoughHeight,(int)x1,(int)y1) < fBottomRightDist) {
        			pBottomRight.set((int)x1,(int)y1);
        			fBottomRightDist = distance(iHoughWidth,iHoughHeight,(int)x1,(int)y1);
        		}
        	}
        	
        }
        // This scales the corners from the reduced image back to original pixel coordinates.
        pTopLeft.set(pTopLeft.x * 4, pTopLeft.y * 4);
        pTopRight.set(pTopRight.x * 4, pTopRight.y * 4);
        pBottomLeft.set(pBottomLeft.x * 4, pBottomLeft.y * 4);
        pBottomRight.set(pBottomRight.x * 4, pBottomRight.y * 4);


        // Done with the bitmaps we created, time to clean up!
        bmpImmutableProcessed.recycle();
        System.gc();
        
        Point[] result = {pTopLeft, pTopRight, pBottomLeft, pBottomRight};
        
        return result;

	}
	
	public static double distance(int x1, int y1, int x2, int y2) {
			return Math.sqrt(((x1-x2)*(x1-x2)) + ((y1-y2)*(y1-y2)));
	}

	
	/**
	 * Because even the best lights and cameras can make the picture look the best, white balance the image and make any whites REALLY white where possible!
	 * Additionally, grey-scale the image according to luminance, for maximum pen distinction.
	 * @param bmpOriginal
	 * @param bWhiteBal
	 * @param bGreyscale
	 * @return a colour corrected @see Bitmap with the provided colour settings 
	 */
	public static Bitmap colourCorrection(Bitmap bmpOriginal, boolean bWhiteBal, boolean bGreyscale){
		// The copy with mutable set to true gives a bitmap that setPixel can write to, and the
		// input bitmap is left unchanged.
		Bitmap bmpResult = bmpOriginal.copy(bmpOriginal.getConfig(), true);
		
		if (bmpResult.isMutable()) {
			for (int i = 0; i < bmpResult.getWidth(); i++) {
				for (int j = 0; j < bmpResult.getHeight(); j++) {
					bmpResult.setPixel(i, j,pixelColourCorrection(bmpResult.getPixel(i, j), bWhiteBal, bGreyscale));
				}
			}
    		
		}
		
		return bmpResult;
	}
	
	public static Integer pixelColourCorrection(Integer inPixel, boolean bWhiteBal, boolean bGreyscale){
    	int iRed, iGreen, iBlue,iLuminance;
    	Integer iResult = inPixel;
    	
    	iRed = Color.red(inPixel);
    	iGreen = Color.green(inPixel);
    	iBlue = Color.blue(inPixel);

    	// The weights add up to 0.99, so pure white (255,255,255) gives a luminance of 252.
    	iLuminance =  (int) ((iRed * 0.21) + (iGreen * 0.71) + (iBlue * 0.07)); //Human eyes are more receptive to Green, followed by Red, followed by Blue. 
    	
    	
    	// Color.rgb returns an opaque pixel, so greyscale drops any alpha.
    	if (bGreyscale) iResult = Color.rgb(iLuminance, iLuminance, iLuminance);
    	if (bWhiteBal){
        	// This check runs after greyscale, so a pixel with luminance above 115 ends up pure
        	// white even when greyscale is also on.
        	if (iLuminance > 115) iResult = Color.WHITE; 
		}
		return iResult;
	}
	
	
	/**
	 * Returns the absolute path that was written, or null if writing failed. Any format setting
	 * other than "PNG" is saved as JPEG, but the setting string is still used as the extension.
	 */
	public static String saveImageExternal(Bitmap bmpImage, Context ctxBase, String strFileName){

		String strImgName = "BoardTablaImg";
		String strFilePath = "";
		
		
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctxBase);
        String strFormat = prefs.getString("strFileType", "PNG");
        
        CompressFormat bmpcfSelected;
        if(strFormat.equals("PNG")){
        	bmpcfSelected = CompressFormat.PNG;
        }else{
        	bmpcfSelected = CompressFormat.JPEG;
        }
        
        String sessionName = prefs.getString("sessionNameKey", "");
		
		String strPath = Environment.getExternalStorageDirectory().toString();
		Log.d("ImageProcessor442","Saving image with ext of " + strFormat);
		
		if (strFileName != null && strFileName.length() > 0){
			strImgName = strFileName;
		}

		// If this returns null, the FileOutputStream constructor below throws, and the catch turns
		// that into a null return.
		strFilePath = 	SetAbsFileName(strImgName, strFormat, sessionName, strPath);		
		
		File fDir;
		if (sessionName == ""){
			fDir = new File(strPath + "/BoardTabla");
		}
		else{
			fDir = new File(strPath + "/BoardTabla/" + sessionName);
		}
		
		Log.d("ImageProcessor424", "Saving with session name of: " + sessionName);
		// The result of mkdirs is not checked. A directory that cannot be created shows up as a
		// failure when the stream is opened.
		fDir.mkdirs();
		
		try (FileOutputStream fosOut = new FileOutputStream(strFilePath)){
	    	bmpImage.compress(bmpcfSelected, 100, fosOut);
            fosOut.flush();
		}
		catch (Exception e){
			Log.d("ImageProcessor444", "Error writing file stream: " + strFilePath);
			return null;
		}
		
		return strFilePath;
		
		
		
	}
	
	

	/**
	 * Tries name.ext, then name1.ext, name2.ext and so on, and returns the first path that does
	 * not exist yet. For example, with BoardTablaImg.PNG taken, it returns BoardTablaImg1.PNG.
	 */
	private static String SetAbsFileName(String strImgName, String strFormat,
			String sessionName, String strPath) {
		
		boolean bCont = true;
		int i = 0; //The amount of conflicting names to change the file name by.
		String strFilePath;
		File f = null;
		try {
			if (sessionName == ""){
				strFilePath = strPath + "/BoardTabla/";
			}
			else{
				strFilePath = strPath + "/BoardTabla/" + sessionName + "/";		

			}
			
            while (bCont){
                if (i == 0) {
                	f = new File (strFilePath + strImgName + "." + strFormat);
    			}
    			else{                
                	f = new File (strFilePath + strImgName + Integer.toString(i) + "." + strFormat);
                	
    			}
            	if (!f.exists()) bCont = false;
            	
                i++;
            }
            
            
        }
        catch(Exception ex){
            ex.printStackTrace();
            Log.e("ImageProcessor387", "Error saving image with filename " + strImgName);
            return null;
        }

		Log.d("ImageProcessor468","Saving with filename: " + f.getAbsolutePath());
        return f.getAbsolutePath();
	}

	/**
	 * Pixels are stored row-major with a stride equal to the width, so pixel (x,y) is at index
	 * y*width+x.
	 */
	private static int [] arrayFromBitmap(Bitmap bmp){
		
		int[] iarResult = new int[bmp.getWidth() * bmp.getHeight()];
		bmp.getPixels(iarResult, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
		return iarResult;
		
	}
	
	private static Bitmap bitmapFromArray(int [] iIn, int iWidth, int iHeight){
		// RGB_565 has no alpha channel, but the pure black and white produced by applyThreshold
		// survive the conversion.
		return Bitmap.createBitmap(iIn, iWidth, iHeight, Bitmap.Config.RGB_565); //Manually set to lower quality, but faster onscreen ops 
	}
	
	/**
	 * The input array is overwritten in place, and that same array is returned.
	 */
	private static int[] applyThreshold(int[] iOriginal, int iValue) {
		Log.d("ImageProcessor417","Applying threshold");
		for (int g=0 ; g < iOriginal.length ; g++) {
			
			// Only the lowest byte of each pixel, the blue channel of an ARGB int, is compared
			// with the threshold.
			if ( (iOriginal[g] & 0xFF) >= iValue ) {
				iOriginal[g] = Color.WHITE; //At or above threshold: white
			}
			else {
				iOriginal[g] = Color.BLACK; //Below threshold: black
			}
		}
		return iOriginal;
	}

}
