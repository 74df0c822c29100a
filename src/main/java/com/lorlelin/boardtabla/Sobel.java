/*
 * Computes a Sobel edge-magnitude image from packed pixels, reading only the lowest 8 bits of
 * each. process convolves a 3x3 kernel in two orientations and takes the gradient magnitude at
 * every pixel. It then divides by maximum/255 so the strongest edge comes out at 255. The result
 * is written as opaque grey ARGB into the array made by the constructor, and that array is
 * returned.
 */
package com.lorlelin.boardtabla;

public class Sobel {
	float sobelPattern[] = {-1,  0,  1,-2,  0, 2,-1,  0,  1};
	int patternLength = 3;
	int imageWidth, imageHeight;
	int Input[], Output[];

	public Sobel(int imageData[], int dwidth, int dheight){
		imageWidth = dwidth;
		imageHeight = dheight;
		Input = imageData;
		Output = new int[dwidth * dheight];
	}

	public int[] process(){
		float GY[] = new float[imageWidth * imageHeight];
		float GX[] = new float[imageWidth * imageHeight];
		int FinalIntensity[] = new int[imageWidth * imageHeight];

		int j = (patternLength - 1)/2,
				k = (patternLength - 1)/2;
		int maximum = 0;
		
		// Only i from 1 to width-2 and m from 1 to height-2 are computed, the pixels whose 3x3
		// neighbourhood fits in the image; the border keeps a gradient of 0.
		for(int i = j; i < (imageWidth - j); i++)
			for(int m = k; m < (imageHeight - k); m++){
				int IntensityY = 0;
				for(int x = 0; x < patternLength; x++)
				{
					for(int y = 0; y < patternLength; y++)
					{
						int X = i - (patternLength - 1)/2 + x;
						int Y = m - (patternLength - 1)/2 + y;
						// Here x walks columns, so the kernel weights the left column -1,-2,-1 and
						// the right column 1,2,1 and responds to change across the width. The
						// second pass below indexes the pattern transposed and responds to change
						// down the height.
						float intensityVal = (Input[ X + Y * imageWidth ] & 0xFF) * sobelPattern[x + y * patternLength];
						IntensityY += intensityVal;
					}
				}
				GY[i + m * imageWidth] = IntensityY;

				int IntensityX = 0;
				for(int x = 0; x < patternLength; x++)
				{
					for(int y = 0; y < patternLength; y++)
					{
						int X = i - (patternLength - 1)/2 + x;
						int Y = m - (patternLength - 1)/2 + y;

						float intensityVal = (Input[ X + Y * imageWidth ] & 0xFF) * sobelPattern[y + x * patternLength];
						IntensityX += intensityVal;
					}
				}
				GX[i + m * imageWidth] = IntensityX;
			}

		//determine max for later normalization process on a scale from (0 to 255)
		for(int i = 0; i < imageWidth; i++)
			for(int m = 0; m < imageHeight; m++){
				FinalIntensity[i + m * imageWidth] = (int)Math.sqrt(GX[i + m * imageWidth] * GX[i + m * imageWidth] + GY[i + m * imageWidth] * GY[i + m * imageWidth]);
				if( maximum < FinalIntensity[i + m * imageWidth] ){
					maximum = FinalIntensity[i + m * imageWidth];
				}
			}

		float maxFactor =  maximum / 255f;//factor to normalize values within (0 to 255)
		for(int i = 0; i < imageWidth; i++)
			for(int m = 0; m < imageHeight; m++){
				// Example: a pixel whose three rows are 0 on the left and 255 on the right gives
				// magnitude 255*4 = 1020. If that is the maximum, maxFactor is 4 and the pixel
				// maps to 255, while a magnitude of 510 maps to 127.
				int val = (int)(FinalIntensity[i + m * imageWidth] / maxFactor);
				Output[i + m * imageWidth] = 0xFF000000 | (val << 16 | val << 8 | val);
			}
		return Output;
	}

}
