/*
 * Measures an image on a coarse grid: it averages pixel blocks, rescales colors against the
 * background seen in the four corners, finds concentric zones around the grid center, and turns
 * their cell counts into scores. The calls form a pipeline: the bitmap constructor, then
 * downsample, computeBaseZone, detectZones, and then computeLifetime and updateSmoothedScores,
 * because each step reads the arrays and counts the step before it filled. Progress and failure
 * are reported through CheckCarEngine.runStep codes. Results go into the per-zone arrays and into
 * CheckCarEngine's static fields. The flags, grid dimensions, pixelGrid and per-zone arrays are
 * static, so creating a new instance replaces them for every instance.
 */
package com.cyravio.checkcarengine.pro;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

public class ZoneAnalyzer 
{
	/**
	 * The image to analyse; downsample reads its pixels once and then recycles it, so it cannot be
	 * read again afterwards.
	 */
	Bitmap source;
    /**
     * Source size in pixels, captured in the constructor before the bitmap is recycled.
     */
    int 	width, height;
    /**
     * These flags are static, so every instance shares them; the bitmap constructor resets most of
     * them to false and detectZones sets them as each zone is found.
     */
    static boolean	zoneOneDone = false, zoneTwoDone = false, waterFound = false, glycolFound = false, zoneFiveFound = false, isInitialized = false, zoneSixFound = false;

    static boolean	baseZoneReady = false, pixelsLoaded = false, flagSpare = false, darkFound = false, invertedDone = false;
    /**
     * Each bitmap is gridWidth by gridHeight, built from the matching pixel array; zoneFourBitmap,
     * zoneFiveBitmap and zoneSixBitmap are created only when their zone is found.
     */
    Bitmap pixelBitmap, grayBitmap, invertedBitmap, coloredBitmap, zoneTwoBitmap, zoneOneBitmap, zoneFiveBitmap, zoneSixBitmap;
    
    Bitmap zoneThreeBitmap, zoneFourBitmap; 
   
    /**
     * Row-major grid arrays of gridSize cells with cell (x, y) at index y*gridWidth + x, each
     * holding a packed ARGB color.
     */
    int[] 	downscaledPixels, coloredPixels, grayPixels, invertedPixels, pixelsCopy, zoneFivePixels, zoneSixPixels, zoneTwoPixels, zoneOnePixels;
    int[] zoneFourPixels, zoneThreePixels;
    
    /**
     * Side of one grid cell in source pixels, copied from CheckCarEngine.snapSize by the bitmap
     * constructor.
     */
    static volatile int blockSize; 
    static volatile int gridWidth, gridHeight, gridSize;
    /**
     * Grid center cell, set by detectZones and used as the center of every zone circle.
     */
    volatile int centerX, centerY;

    /**
     * Column-major copy of the inverted gray grid, indexed [x][y].
     */
    static int[][] pixelGrid;
    
    /**
     * Per-zone results indexed by zone number 0 to 6, with slot 0 for the background; a missing
     * zone has 0xFFFFFFFF in its color, brightness and hit count, which reads as -1 as an int, and
     * a bound that no scan found stays -1.
     */
    static int[] zoneLeft, zoneRight, zoneTop, zoneBottom, zoneHitCount, zonePixelCount, zoneColor;
    static int[] zoneBrightness, zoneRadius;
    static volatile int spareCounter = 0;
    
    /**
     * Leaves every instance field null and keeps the static state as the last analysis left it, so
     * the analysis methods need an object made by the bitmap constructor.
     */
    ZoneAnalyzer()
    {
    	
    }
    
    /**
     * Sizes the grid from the bitmap and allocates every array; the grid pixel arrays belong to
     * this instance, but pixelGrid and the zone arrays are static, so they are replaced for all
     * instances.
     */
    ZoneAnalyzer(Bitmap bmp)
    {
        source = bmp;
        width = this.source.getWidth();
        height = this.source.getHeight();
        isInitialized = pixelsLoaded = baseZoneReady = invertedDone = zoneOneDone = zoneTwoDone = waterFound = glycolFound = zoneFiveFound = darkFound = flagSpare = false;
        spareCounter = 0;
        
        gridSize = 0;
        // Integer division drops leftover pixels: a 1003-pixel width with blockSize 8 gives 125
        // cells covering 1000 pixels, and the last 3 columns are never read.
        blockSize = CheckCarEngine.snapSize;
        gridWidth = width / blockSize;
        gridHeight = height / blockSize;
        
        gridSize = gridWidth * gridHeight;
        
        downscaledPixels = new int[gridSize];
        coloredPixels = new int[gridSize];
        grayPixels = new int[gridSize];
        invertedPixels = new int[gridSize];
        
        pixelGrid = new int[gridWidth][gridHeight];
        pixelsCopy = new int[gridSize];
        
        zoneOnePixels = new int[gridSize];
        zoneTwoPixels = new int[gridSize];
        zoneThreePixels = new int[gridSize];
        zoneFourPixels = new int[gridSize];
        zoneFivePixels = new int[gridSize];
        zoneSixPixels = new int[gridSize];
               
        // Seven slots let zones 1 to 6 be indexed by their own number, with the background in slot
        // 0.
        zoneLeft = new int[7];
        zoneTop = new int[7];
        zoneRight = new int[7];
        zoneBottom = new int[7];
        zoneHitCount = new int[7];
        zonePixelCount = new int[7];
        zoneColor = new int[7];
        zoneBrightness = new int[7];
        zoneRadius = new int[7]; 
    }
    
    /**
     * Tests the rules below in order and returns the code of the first that matches, so a color
     * meeting several rules gets the earlier code; -1 means none matched. The non-short-circuit &
     * evaluates every comparison. For (200, 200, 100) the gold rule passes: 200 ≤ 220, both
     * channels exceed 180, 100 < (400/2)*0.8 = 160 and 200 ≥ 180, giving 3.
     */
    private int classifyColor(int pixel) {
        int r = Color.red(pixel);
        int g = Color.green(pixel);
        int b = Color.blue(pixel);
        int brightness = r + g + b;

        // 1) DORATO: R e G alti, B basso, G tra R*0.9 e R*1.1
        boolean isGold = (g <= r * 1.1) & (r > 180) & (g > 180) & (b < (r + g) / 2 * 0.8) & (g >= r * 0.9);
        // (r + g) / 2 is integer division before the 0.8 scale: for r = 181 and g = 182 the blue
        // limit is 181 * 0.8 = 144.8.
        if (isGold) return 3;

        // 2) VERDE acceso: R ≤ 160, G ≤ 140, G ≤ R*0.9, B ≤ G*0.6
        boolean isLightGreen = (b <= g * 0.6) & (r <= 160) & (g <= 140) & (g <= r * 0.9);
        // For (150, 120, 60) gold fails on r > 180; then 60 ≤ 72, 150 ≤ 160, 120 ≤ 140 and 120 ≤
        // 135 give 2.
        if (isLightGreen) return 2;

        // 3) VERDE scuro: R > 160, G > 140, G ≤ R*0.9, B ≤ G*0.9
        boolean isDarkGreen = (b <= g * 0.9) & (r > 160) & (g > 140) & (g <= r * 0.9);
        if (isDarkGreen) return 5;

        // 4) GRIGIO: G ≤ B*1.2, brightness ≥ CheckCarEngine.paperSize*3, variazioni moderate
        boolean isGray = (g <= b * 1.2) & (brightness >= CheckCarEngine.paperSize * 3) & 
                            (g >= r * 0.8) & (g <= r * 1.2) & 
                            (b >= r * 0.8) & (b <= r * 1.2) & 
                            (g >= b * 0.8);
        // Gray and light gray use the same ratio tests and split at a brightness of
        // CheckCarEngine.paperSize*3; black is tested between them and takes channel sums up to
        // 100.
        if (isGray) return 0;

        // 5) NERO: G ≤ B*1.4, brightness ≤ 100, variazioni simili al grigio
        boolean isBlack = (g <= b * 1.4) & (brightness <= 100) & 
                         (g >= r * 0.6) & (g <= r * 1.4) & 
                         (b >= r * 0.6) & (b <= r * 1.4) & 
                         (g >= b * 0.6);
        if (isBlack) return 1;

        // 6) GRIGIO CHIARO: stessi rapporti del grigio, brightness tra 100 e CheckCarEngine.paperSize*3
        boolean isLightGray = (g <= b * 1.2) & (brightness < CheckCarEngine.paperSize * 3) & 
                             (brightness > 100) & 
                             (g >= r * 0.8) & (g <= r * 1.2) & 
                             (b >= r * 0.8) & (b <= r * 1.2) & 
                             (g >= b * 0.8);
        if (isLightGray) return 4;

        // fallback
        return -1;
    }

    /**
     * Averages each blockSize by blockSize block of the source into one grid cell, stores the
     * cells row-major in downscaledPixels and builds pixelBitmap from them. It must run once,
     * after the constructor and before computeBaseZone, because it recycles the source bitmap.
     */
    void downsample() 
    {
        int avgR, avgG, avgB, avgF;

        int x, y, xx, yy;
        

        // Holds the whole image at once, and pixels below is a second full copy, so memory use
        // grows with width*height.
        int srcpixels[] = new int[width*height];

        source.getPixels(srcpixels, 0, width, 0, 0, width, height);
        // After recycle, getPixels on this bitmap throws, so calling this method a second time on
        // the same object fails.
        source.recycle();

        // Column-major copy so the block loops can index [x][y].
        int[][] pixels = new int[width][height];

        for (y = 0; y < height; y++) {
	        for (x = 0; x < width; x++) {
	          pixels[x][y] = srcpixels[y * width + x];
	        }
        }
        
        gridWidth = width/blockSize;
        gridHeight = height/blockSize;
        
        int[][] _downscaledPixels = new int[gridWidth][gridHeight];
        int[][] _grayPixels = new int[gridWidth][gridHeight];
        
        int lSR=0; 
        int lSG=0; 
        int lSB=0;
        
        // Block (xx, yy) covers source columns xx*blockSize to xx*blockSize + blockSize - 1 and
        // the same range of rows, so blocks never overlap.
        for (yy=0; yy < gridHeight; yy++) {
            for (xx=0; xx< gridWidth; xx++) {
   
                    for (y=0; y < blockSize; y++) {
                        for(x=0; x < blockSize; x++) {

                            lSR += Math.round(Color.red(pixels[xx*blockSize+x][yy*blockSize+y]));
                            lSG += Math.round(Color.green(pixels[xx*blockSize+x][yy*blockSize+y]));
                            lSB += Math.round(Color.blue(pixels[xx*blockSize+x][yy*blockSize+y]));

                        }
                    }
                    
                    // Integer averages truncate: a red sum of 1000 over an 8 by 8 block gives 15,
                    // not 15.6.
                    avgR = lSR/(blockSize*blockSize);
                    avgG = lSG/(blockSize*blockSize);
                    avgB = lSB/(blockSize*blockSize);
                    
                    avgF = (avgR + avgG + avgB)/3;
                    
                    // The sums must restart for every block, or each average would include the
                    // blocks before it.
                    lSR=0; lSG=0; lSB=0;
                    
                    _downscaledPixels[xx][yy] = CheckCarEngine.argb(255, avgR, avgG, avgB);
                    _grayPixels[xx][yy] = CheckCarEngine.argb(255, avgF, avgF, avgF);
                    
            }
        }
        
        for (y=0; y < gridHeight; y++) {
            for (x=0; x< gridWidth; x++) {
                    
                    // Transposes back to row-major order, the layout that Bitmap.createBitmap and
                    // the other methods use.
                    downscaledPixels[y*gridWidth + x] = _downscaledPixels[x][y];
            }
        }        
               
        pixelBitmap = Bitmap.createBitmap(downscaledPixels, gridWidth, gridHeight, Bitmap.Config.ARGB_8888);
        pixelsLoaded = true;
    }
        
    /**
     * Tests whether cell (x, y) lies in the disc of the given radius around the center, after
     * truncating the Euclidean distance to an int. Truncation widens the disc a little: an offset
     * of (3, 4) gives 5 and (4, 4) gives 5.66, cut to 5, so both are inside radius 5. A negative
     * radius contains no cell, and radius 0 contains only the center.
     */
    boolean isWithinRadius(int centerX, int centerY, int x, int y, int radius) 
    {
        double hypo, dx, dy;
        int diff;
        boolean isIn;

        dx = Math.abs(x - centerX);
        dy = Math.abs(y - centerY);
        hypo = Math.hypot(dx, dy);
        diff = (int)hypo;

        if (diff <= radius) 
        {
            isIn = true;
        } else 
        {
            isIn = false;
        }
        return isIn;
    }
    
    /**
     * Estimates the background from four cornerSize squares at the low and high ends of the
     * n and m ranges, then scales each channel so the background maps to 255. coloredPixels,
     * grayPixels and zoneColor[0] are filled only on success.
     */
    void computeBaseZone()
    {
    	// cornerSize is a side length in cells and must not exceed gridWidth or gridHeight;
    	// otherwise the far-corner loops start at a negative index and the array read throws.
    	int cornerSize = CheckCarEngine.cornerSize;
        
        int rr=0, gg=0, bb=0;
        int sumR1=0, sumG1=0, sumB1=0;
        int sumR2=0, sumG2=0, sumB2=0;
        int sumR3=0, sumG3=0, sumB3=0;
        int sumR4=0, sumG4=0, sumB4=0;
        float shiftRed, shiftGreen, shiftBlue;
        
        // n runs across and m runs down, so this square is the top-left corner; the next three are
        // bottom-left, top-right and bottom-right.
        for (int n=0; n < cornerSize; n++) 
        {
        	for (int m=0; m < cornerSize; m++) 
        	{
        		rr = Color.red(downscaledPixels[m*gridWidth+n]);
        		gg= Color.green(downscaledPixels[m*gridWidth+n]);
        		bb= Color.blue(downscaledPixels[m*gridWidth+n]);
        		
        		sumR1+=rr; //red levels
        		sumG1+=gg; //green levels
        		sumB1+=bb; //blue levels
        	}
        }
        
        // Each sum is divided by cornerSize squared, the cell count of one loop.
        int avgR1 = sumR1/(cornerSize*cornerSize);
        int avgG1 = sumG1/(cornerSize*cornerSize);
        int avgB1 = sumB1/(cornerSize*cornerSize);
        
        for (int n=0; n < cornerSize; n++) 
        {
        	for (int m=gridHeight - cornerSize; m < gridHeight; m++) 
        	{
        		rr = Color.red(downscaledPixels[m*gridWidth+n]);
        		gg= Color.green(downscaledPixels[m*gridWidth+n]);
        		bb= Color.blue(downscaledPixels[m*gridWidth+n]);
        		
        		sumR2+=rr; //red levels
        		sumG2+=gg; //green levels
        		sumB2+=bb; //blue levels
        	}
        }
        
        int avgR2 = sumR2/(cornerSize*cornerSize);
        int avgG2 = sumG2/(cornerSize*cornerSize);
        int avgB2 = sumB2/(cornerSize*cornerSize);
        
        for (int n=gridWidth - cornerSize; n < gridWidth; n++) 
        {
        	for (int m=0; m < cornerSize; m++) 
        	{
        		rr = Color.red(downscaledPixels[m*gridWidth+n]);
        		gg= Color.green(downscaledPixels[m*gridWidth+n]);
        		bb= Color.blue(downscaledPixels[m*gridWidth+n]);
        		
        		sumR3+=rr; //red levels
        		sumG3+=gg; //green levels
        		sumB3+=bb; //blue levels
        	}
        }
        
        int avgR3 = sumR3/(cornerSize*cornerSize);
        int avgG3 = sumG3/(cornerSize*cornerSize);
        int avgB3 = sumB3/(cornerSize*cornerSize);

        for (int n=gridWidth - cornerSize; n < gridWidth; n++) 
        {
        	for (int m=gridHeight - cornerSize; m < gridHeight; m++) 
        	{
        		rr = Color.red(downscaledPixels[m*gridWidth+n]);
        		gg= Color.green(downscaledPixels[m*gridWidth+n]);
        		bb= Color.blue(downscaledPixels[m*gridWidth+n]);
        		
        		sumR4+=rr; //red levels
        		sumG4+=gg; //green levels
        		sumB4+=bb; //blue levels
        	}
        }
        
        int avgR4 = sumR4/(cornerSize*cornerSize);
        int avgG4 = sumG4/(cornerSize*cornerSize);
        int avgB4 = sumB4/(cornerSize*cornerSize);

        // The background is the plain mean of the four corner averages.
        int avR = (avgR4+avgR1+avgR2+avgR3)/4;
        int avG = (avgG1+avgG2+avgG3+avgG4)/4;
        int avB = (avgB1+avgB2+avgB3+avgB4)/4;
        // Float division: a background red of 200 gives a factor of 1.275, so a cell red of 180
        // becomes 229, and one of 210 becomes 267, which is clamped to 255 below.
        shiftRed = 255.0f/avR;
        shiftGreen = 255.0f/avG;
        shiftBlue = 255.0f/avB;
        
        // The rescale runs unless all three background averages are below paperSize; a
        // uniformly dark background goes to step 5 instead.
        if (!((avB < CheckCarEngine.paperSize) & (avR < CheckCarEngine.paperSize) & (avG < CheckCarEngine.paperSize)))
        {
            for (int nn=0; nn < gridWidth*gridHeight; nn++) 
            {
            	    int r = (int)(Color.red(downscaledPixels[nn]) * shiftRed); 
                    
                    if (r > 255) 
                    {
                    	r=255;
                    } 
                    
                    int g = (int)(Color.green(downscaledPixels[nn]) * shiftGreen); 
                    
                    if (g > 255) 
                    {
                    	g=255;
                    }
                    
                    int b = (int)(Color.blue(downscaledPixels[nn]) * shiftBlue); 
                    
                    if (b > 255) 
                    {
                       	b = 255;
                    }
                    
                    // The gray grid is rebuilt from the clamped channels, and detectZones inverts
                    // this grid, so every zone is measured on the rescaled image.
                    coloredPixels[nn]=CheckCarEngine.argb(255, r, g, b);
                    
                    int gray = (r+g+b)/3; 
                    
                    grayPixels[nn] = CheckCarEngine.argb(255, gray, gray, gray);
            }
            
            // Applies the same factors to the background average itself, which gives about 255 in
            // each channel.
            zoneColor[0] = CheckCarEngine.argb(255, (int)(avR * shiftRed), (int)(avG * shiftGreen), (int)(avB * shiftBlue)); 
            
            coloredBitmap = Bitmap.createBitmap(coloredPixels, gridWidth, gridHeight, Bitmap.Config.ARGB_8888);
            grayBitmap = Bitmap.createBitmap(grayPixels, gridWidth, gridHeight, Bitmap.Config.ARGB_8888);
            // The whole grid counts as the background zone, and detectZones uses this count as the
            // denominator for the water and glycol percentages.
            zonePixelCount[0] = gridSize;   
            baseZoneReady = true;
            CheckCarEngine.runStep(4); //analysis step OK
        }
        else 
        {
            //frame zone check failed
        	CheckCarEngine.runStep(5);
        }
    }
    
    /**
     * Finds the zones as circles around the grid center, using the rescaled gray and color grids,
     * so computeBaseZone must have succeeded first. Zone 1 is the central disc and zone 2 is the
     * ring out to the first dark cell on each axis. Zones 3 and 4 count dark cells and gold cells
     * farther out. Zone 5 is a ring bounded by contrast with the edges, and zone 6 marks dark
     * cells inside zone 1. Each zone's bounds feed the next zone, so the blocks must stay in this
     * order.
     */
    void detectZones() 
    {
        // Inverts the gray level, so in every scan below a larger value means a darker cell.
        for (int x=0; x < grayPixels.length; x++) 
        {
            int gray = Color.red(grayPixels[x]);
            invertedPixels[x] = CheckCarEngine.argb(255, 255-gray, 255-gray, 255-gray);
        }
        
        invertedBitmap = Bitmap.createBitmap(invertedPixels, gridWidth, gridHeight, Bitmap.Config.ARGB_8888);
        invertedDone = true;
        
        centerX = gridWidth/2;
        centerY = gridHeight/2;
        
        int lsR=0, lsG=0, lsB=0;
    	
        for (int yy=0; yy < gridHeight; yy++) 
        {   
        	for (int xx=0; xx < gridWidth; xx++) 
        	{
                // pixelGrid and pixelsCopy both hold the inverted grid, one column-major and one
                // row-major.
                pixelGrid[xx][yy] = invertedPixels[yy*gridWidth + xx];
                pixelsCopy[yy*gridWidth + xx] = pixelGrid[xx][yy];
            }
        }
        
        //get zone 1
        zonePixelCount[1] = 0;
        
        //left
        zoneLeft[1]=-1;
        // The scan moves inward from the left for the first cell whose inverted value is less than
        // stepSize/1.618 below the center's; cells brighter than the center also qualify.
        // If none does, zoneLeft[1] stays -1.
        for (int xx=0; xx<=centerX; xx++) 
        {
            float difference = (float)(Color.red(pixelGrid[centerX][centerY])-Color.red(pixelGrid[xx][centerY]));
            if (difference < CheckCarEngine.stepSize/1.618) 
            {               
                zoneLeft[1]=xx;
                break;
            }
        }
        
        //right    
        zoneRight[1]=-1;
        // Same test from the right, top and bottom.
        for (int xx=gridWidth-1; xx>=centerX; xx--) 
        {
            float difference = (float)(Color.red(pixelGrid[centerX][centerY])-Color.red(pixelGrid[xx][centerY]));

            if (difference < CheckCarEngine.stepSize/1.618) 
            {
                zoneRight[1]=xx;
                break;
            }
        }
        
        //top
        zoneTop[1]=-1;
        for (int yy=0; yy<=centerY; yy++) 
        {
            float difference = (float)(Color.red(pixelGrid[centerX][centerY])-Color.red(pixelGrid[centerX][yy]));

            if (difference < CheckCarEngine.stepSize/1.618) 
            {
                zoneTop[1]=yy;
                break;
            }
        }
        
        //bottom    
        zoneBottom[1]=-1;
        for (int yy=gridHeight-1; yy>=centerY; yy--) 
        {
            float difference = (float)(Color.red(pixelGrid[centerX][centerY])-Color.red(pixelGrid[centerX][yy]));

            if (difference < CheckCarEngine.stepSize/1.618) 
            {
                zoneBottom[1]=yy;
                break;
            }
        }
        
        // The radius is the mean half-span of the two axes: bounds 20 and 80 across and 30 and 90
        // down give (60 + 60) / 4 = 30.
        zoneRadius[1] = ((zoneRight[1]-zoneLeft[1]) + (zoneBottom[1] - zoneTop[1]))/4;
        zonePixelCount[1]=0;
        lsR=0;lsG=0;lsB=0;
        
        for (int yy=0; yy < gridHeight; yy++) 
        {
            for (int xx=0; xx < gridWidth; xx++) 
            {
                // Cells outside the disc are painted white, so the zone bitmap shows only the
                // zone.
                if (isWithinRadius(centerX, centerY, xx, yy, zoneRadius[1])) 
                {
                    //inside
                    zoneOnePixels[(yy)*gridWidth + xx] = coloredPixels[yy*gridWidth + xx];
                    zonePixelCount[1]++;
                    
                    lsR+=Color.red(zoneOnePixels[(yy)*gridWidth + xx]);
                    lsG+=Color.green(zoneOnePixels[(yy)*gridWidth + xx]);
                    lsB+=Color.blue(zoneOnePixels[(yy)*gridWidth + xx]);
                } 
                else 
                {
                    zoneOnePixels[(yy)*gridWidth + xx] = 0xFFFFFFFF;
                }
            }
        }
        
        // An empty zone is stored as count 1 so the divisions below cannot divide by zero; a
        // one-cell zone, such as radius 0 gives, also has count 1, and the end of this method
        // reports step 7 for that count.
        if (zonePixelCount[1] == 0) 
        {
            zonePixelCount[1] = 1;
        }
        
        zoneColor[1] = CheckCarEngine.argb(255, (lsR/zonePixelCount[1]), (lsG/zonePixelCount[1]), (lsB/zonePixelCount[1]));
        
        zoneBrightness[1] = (((lsR/zonePixelCount[1]))+((lsG/zonePixelCount[1]))+((lsB/zonePixelCount[1])))/3;
        
        Log.d(null, "->>>>> zl[1] = " + zoneLeft[1] + " zr[1] = " + zoneRight[1] + " zt[1] = " + zoneTop[1] + " zb[1] = " + zoneBottom[1] + " <<<<<-");
        Log.d(null, "->>>>> zR[1] = " + zoneRadius[1] + "zs[1] = " + zonePixelCount[1] + " <<<<<-");
        Log.d(null, "->>>>> zB[1] = " + zoneBrightness[1] + " zc[1] = " + (lsR/zonePixelCount[1]) + " " +  (lsG/zonePixelCount[1]) + " " + (lsB/zonePixelCount[1]) + " <<<<<-");
        zoneOneBitmap = Bitmap.createBitmap(zoneOnePixels, gridWidth, gridHeight, Bitmap.Config.ARGB_8888);
        zoneOneDone = true;

        //zone 2
        zonePixelCount[2] = 0;
        
        //left
        zoneLeft[2]=-1;
        // 255 minus the inverted value restores the gray level, so each scan stops at the first
        // cell darker than 204, which is 80% of white. The scans stop before zone 1's bound and
        // leave -1 when no cell qualifies.
        float lim = 255*0.8f;
        
        for (int xx=0; xx < zoneLeft[1]; xx++) 
        {
            float R = 255 - Color.red(pixelGrid[xx][centerY]);
            if (R < lim) 
            {
                zoneLeft[2]=xx;
                break;
            }
        }
        
        //right    
        zoneRight[2]=-1;
        for (int xx=gridWidth-1; xx>zoneRight[1]; xx--) 
        {        
            float R = 255 - Color.red(pixelGrid[xx][centerY]);
            if (R < lim) 
            {
                zoneRight[2]=xx;
                break;
            }
        }
        
        //top         
        zoneTop[2]=-1;
        for (int yy=0; yy<zoneTop[1]; yy++) 
        {           
            float R = 255 - Color.red(pixelGrid[centerX][yy]);
            if (R < 255 *0.8f) 
            {
                zoneTop[2]=yy;
                break;
            }
        }
        
        //bottom       
        zoneBottom[2]=-1;
        for (int yy=gridHeight-1; yy>zoneBottom[1]; yy--) 
        {
            float R = 255 - Color.red(pixelGrid[centerX][yy]);
            if (R < 255 *0.8f) 
            {
                zoneBottom[2]=yy;
                break;
            }
        }
        
        zoneRadius[2] = ((zoneRight[2]-zoneLeft[2]) + (zoneBottom[2] - zoneTop[2]))/4;
        lsR=0;lsG=0;lsB=0;
        
        for (int yy=0; yy < gridHeight; yy++) 
        {
            for (int xx=0; xx < gridWidth; xx++) 
            {
                // Takes the ring inside zone 2's circle but outside zone 1's.
                if ((isWithinRadius(centerX, centerY, xx, yy, zoneRadius[2])) && !(isWithinRadius(centerX, centerY, xx, yy, zoneRadius[1]))) 
                {
                   zoneTwoPixels[(yy)*gridWidth + xx] = coloredPixels[(yy)*gridWidth + xx];
                   zonePixelCount[2]++;
                    
                   lsR+=Color.red(zoneTwoPixels[(yy)*gridWidth + xx]);
                   lsG+=Color.green(zoneTwoPixels[(yy)*gridWidth + xx]);
                   lsB+=Color.blue(zoneTwoPixels[(yy)*gridWidth + xx]);
                } 
                else 
                {
                    zoneTwoPixels[(yy)*gridWidth + xx] = 0xFFFFFFFF;
                }
            }
        }
        
        if (zonePixelCount[2] == 0) 
        {
            zonePixelCount[2] = 1;
        }
        
        zoneColor[2] = CheckCarEngine.argb(255, (lsR/zonePixelCount[2]), (lsG/zonePixelCount[2]), (lsB/zonePixelCount[2]));
        
        zoneBrightness[2] = (((lsR/zonePixelCount[2]))+((lsG/zonePixelCount[2]))+((lsB/zonePixelCount[2])))/3;
        
        Log.d(null, "->>>>> zl[2] = " + zoneLeft[2] + " zr[2] = " + zoneRight[2] + " zt[2] = " + zoneTop[2] + " zb[2] = " + zoneBottom[2] + " <<<<<-");
        Log.d(null, "->>>>> zR[2] = " + zoneRadius[2] + "zs[2] = " + zonePixelCount[2] + "snaps_w = " + gridWidth + "snaps_h = " + gridHeight + " <<<<<-");
        Log.d(null, "->>>>> zB[2] = " + zoneBrightness[2] + " zc[2] = " + (lsR/zonePixelCount[2]) + " " +  (lsG/zonePixelCount[2]) + " " + (lsB/zonePixelCount[2]) + " <<<<<-");
                
        zoneTwoBitmap = Bitmap.createBitmap(zoneTwoPixels, gridWidth, gridHeight, Bitmap.Config.ARGB_8888);
        zoneTwoDone = true;
        
        //get zone 3
        zonePixelCount[3] = 0;
        // Half the grid width is stored for zone 5's choice of inner radius below; the search here
        // uses only an inner limit.
        zoneRadius[3] = gridWidth/2;
        zoneHitCount[3] = 0;
        
        int lsR3 = 0;
        int lsG3 = 0;
        int lsB3 = 0;
        
        // n is a third of the zone 2 ring width, so the search covers cells beyond zoneRadius[1] +
        // 2n, that is, the outer third of zone 2 and everything outside it. Radii 30 and 60 give n
        // = 10 and a limit of 50.
        int n = (zoneRadius[2]-zoneRadius[1])/3;
        
        for (int yy=0; yy < gridHeight; yy++) 
        {
            for (int xx=0; xx < gridWidth; xx++) 
            {
                if ((!(isWithinRadius(centerX, centerY, xx, yy, zoneRadius[1]+n*2)))) 
                { 
                    zoneThreePixels[(yy)*gridWidth + xx] = coloredPixels[(yy)*gridWidth + xx];
                    
                    // With a zoneBrightness[2] of 200, a cell counts when its gray level is below
                    // 150.
                    double threshold = zoneBrightness[2] * 0.75; //75% of the zone 2 brightness average
                    int thrColor = Color.red(grayPixels[(yy)*gridWidth + xx]);
                    
                    if (thrColor < threshold) 
                    {
                        zonePixelCount[3]++;
                        zoneHitCount[3]++;
                        
                        lsR3+=Color.red(zoneThreePixels[(yy)*gridWidth + xx]);
                        lsG3+=Color.green(zoneThreePixels[(yy)*gridWidth + xx]);
                        lsB3+=Color.blue(zoneThreePixels[(yy)*gridWidth + xx]);
                    } 
                    else 
                    {
                        zoneThreePixels[(yy)*gridWidth + xx] = 0xFFFFFFFF;
                    }
                   
                } 
                else 
                {
                    zoneThreePixels[(yy)*gridWidth + xx] = 0xFFFFFFFF;
                }
            }
        }
        
        float perc;
        
        // The count and the hit count rise together, so both equal the number of dark cells found.
        if (zonePixelCount[3] <= 0)
        {
        	//no water detected
        	zoneColor[3] = 0xFFFFFFFF;
            zonePixelCount[3] = 0;
            zoneBrightness[3] = 0xFFFFFFFF;
            zoneHitCount[3] = 0xFFFFFFFF; 
            
            perc = -1.0f;
        	
            waterFound = false;   
        }
        else 
        {
        	// A percentage of the whole grid, because zonePixelCount[0] is gridSize: on a 100 by
        	// 100 grid it takes at least 11 dark cells to exceed 0.1%.
        	perc=((float)zoneHitCount[3]/(float)zonePixelCount[0])*100.0f;
        	
        	if (perc > 0.1 & zonePixelCount[3] >= 0)
	        {
	        	zoneColor[3] = CheckCarEngine.argb(255, (lsR3/zonePixelCount[3]), (lsG3/zonePixelCount[3]), (lsB3/zonePixelCount[3]));
	            
	            zoneBrightness[3] = (((lsR3/zonePixelCount[3]))+((lsG3/zonePixelCount[3]))+((lsB3/zonePixelCount[3])))/3;
	             
	            waterFound = true; 
	             
	            Log.d(null, "->>>>> zB[3] = " + zoneBrightness[3] + " zc[3] = " + (lsR3/zonePixelCount[3]) + " " +  (lsG3/zonePixelCount[3]) + " " + (lsB3/zonePixelCount[3]) + " <<<<<-");
	        }//no water detected
	        else 
	        {
	        	// Too few dark cells are reported as no water, with the same -1 values as an empty
	        	// search.
	        	zoneColor[3] = 0xFFFFFFFF;
	            zonePixelCount[3] = 0;
	            zoneBrightness[3] = 0xFFFFFFFF;
	            zoneHitCount[3] = 0xFFFFFFFF;
	            
	            perc = -1.0f;
	            
	            waterFound = false;
	        }
        }
        
        Log.d(null, "->>>>> zR[3] = " + zoneRadius[3] + " zs[3] = " + zonePixelCount[3] + " <<<<<-");
        Log.d(null, "->>>>> water absolute = " + zoneHitCount[3] + " water % in zone 3 = " + perc + " <<<<<-");
        
        // Built even when no water is found, in which case it is entirely white.
        zoneThreeBitmap = Bitmap.createBitmap(zoneThreePixels, gridWidth, gridHeight, Bitmap.Config.ARGB_8888);
        
        //zone 4 - glycol
        
        if ((zoneHitCount[3] > 0) & (((((float)zoneHitCount[3]/(float)zonePixelCount[0]))*100.0f > 0.3)))
        { 	
	        // This block runs only when the dark cells exceed 0.3% of the grid (more than 30 on a
	        // 100 by 100 grid), and a hit count of -1 already fails the first test. Otherwise
	        // glycolFound keeps the false set by the constructor and zone 4's slots keep the
	        // values they had.
	        zonePixelCount[4] = 0;
	        zoneRadius[4] = gridWidth/2;
	        zoneHitCount[4] = 0;
	        
	        int lsR4 = 0;
	        int lsG4 = 0;
	        int lsB4 = 0;
	        int lsR5 = 0;
	        int lightGreenCount = 0;
	        
	        n = (zoneRadius[2]-zoneRadius[1])/3;
	        
	        for (int yy=0; yy < gridHeight; yy++) 
	        {
	            for (int xx=0; xx < gridWidth; xx++) 
	            {
	                // Searches from zoneRadius[2] - n out to half the grid width, which overlaps
	                // the outer part of zone 2; only cells classified as gold (code 3) are kept,
	                // and all others are painted black.
	                if ((isWithinRadius(centerX, centerY, xx, yy, zoneRadius[4])) & (!(isWithinRadius(centerX, centerY, xx, yy, zoneRadius[2]-n)))) 
	                {
	                    if (classifyColor(coloredPixels[(yy)*gridWidth + xx]) == 3) {
	                        // GOOD medium-yellow: KEEP PIXEL
	                        zoneHitCount[4]++;
	                        zonePixelCount[4]++;
	                        zoneFourPixels[yy*gridWidth + xx] = coloredPixels[yy*gridWidth + xx];
	                        lsR5 += Color.red(invertedPixels[yy*gridWidth + xx]);    
	                        lsR4 += Color.red(zoneFourPixels[yy*gridWidth + xx]);
	                        lsG4 += Color.green(zoneFourPixels[yy*gridWidth + xx]);
	                        lsB4 += Color.blue(zoneFourPixels[yy*gridWidth + xx]);
	                    } 
	                    else 
	                    {
	                        if (classifyColor(coloredPixels[(yy)*gridWidth + xx]) == 2) {
	                        	lightGreenCount++;
	                        }
	                        // NOT YELLOW - GOLD: DISCARD PIXEL
	                        zoneFourPixels[yy*gridWidth + xx] = 0xff000000;
	                    }
	                } 
	                else 
	                {
	                    zoneFourPixels[(yy)*gridWidth + xx] = 0xff000000;
	                }
	            }
	        }
	        
	        if (zonePixelCount[4] == 0)
	        {
	        	zoneColor[4] = 0xFFFFFFFF;
	            zoneBrightness[4] = 0xFFFFFFFF;
	            zoneHitCount[4] = 0xFFFFFFFF;
	            glycolFound = false;
	        }
	        else 
	        {
	            zoneColor[4] = CheckCarEngine.argb(255, (lsR4/zonePixelCount[4]), (lsG4/zonePixelCount[4]), (lsB4/zonePixelCount[4]));
	             
	            zoneBrightness[4] = (((lsR4/zonePixelCount[4]))+((lsG4/zonePixelCount[4]))+((lsB4/zonePixelCount[4])))/3;
	            
	            // A percentage of the whole grid, like the water percentage.
	            float percFour=((float)zoneHitCount[4]/(float)zonePixelCount[0])*100.0f;
	            
	            zoneFourBitmap = Bitmap.createBitmap(zoneFourPixels, gridWidth, gridHeight, Bitmap.Config.ARGB_8888);
	            glycolFound = true;
	            
	            Log.d(null, "->>>>> zB[4] = " + zoneBrightness[4] + " zc[4] = " + (lsR4/zonePixelCount[4]) + " " +  (lsG4/zonePixelCount[4]) + " " + (lsB4/zonePixelCount[4]) + " <<<<<-");
		        Log.d(null, "->>>>> zR[4] = " + zoneRadius[4] + " zs[4] = " + zonePixelCount[4] + " <<<<<-");
		        Log.d(null, "->>>>> glicol absolute = " + zoneHitCount[4] + " glicol % in zone 4 = " + percFour + " <<<<<-");
	        }
        }
        
        int l = 0, r = 0, t = 0, b = 0;
        int d, current, neighbor;
                
        //get zone 5
        
        for (int yy=0; yy < gridHeight; yy++) 
        {
            // Mean inverted value along each edge of the grid: l and r for the left and right
            // columns, t and b for the top and bottom rows.
            l+=Color.red(pixelGrid[0][yy]);
            r+=Color.red(pixelGrid[gridWidth-1][yy]);
        }
        l=l/gridHeight;
        r=r/gridHeight;
        
        for (int xx=0; xx<gridWidth; xx++) 
        {
            t+=Color.red(pixelGrid[xx][0]);
            b+=Color.red(pixelGrid[xx][gridHeight-1]);
        }
        t=t/gridWidth;
        b=b/gridWidth;
        
        // d is half the sum of the four edge means, and each scan below needs a strip value above
        // d/2 plus its own edge mean: with all four means at 20, d is 40 and the left scan needs
        // more than 40.
        d=(r+l+t+b)/2;
        zonePixelCount[5] = 0;
        
        //left
        zoneLeft[5]=-1;
        for (int xx=0; xx < zoneLeft[2]; xx++) 
        {
            // current averages five cells across the center row, reading two cells on each side of
            // it. The scan runs from the edge toward zone 2's bound and leaves -1 if no cell
            // qualifies or if that bound is -1.
            current = (Color.red(pixelGrid[xx][centerY-2]) + Color.red(pixelGrid[xx][centerY-1]) + Color.red(pixelGrid[xx][centerY]) + Color.red(pixelGrid[xx][centerY+1]) + Color.red(pixelGrid[xx][centerY+2]))/5;
            neighbor = (Color.red(pixelGrid[xx+1][centerY-2]) + Color.red(pixelGrid[xx+1][centerY-1]) + Color.red(pixelGrid[xx+1][centerY]) + Color.red(pixelGrid[xx+1][centerY+1]) + Color.red(pixelGrid[xx+1][centerY+2]))/5;
            
            if ((current > l) && (current > d/2 + l)) 
            {
                zoneLeft[5]=xx;
                break;
            } 
         }
        
        //right  
        zoneRight[5]=-1;
        
        for (int xx=gridWidth-1; xx > zoneRight[2]; xx--) 
        {
            current = (Color.red(pixelGrid[xx][centerY-2]) + Color.red(pixelGrid[xx][centerY-1]) + Color.red(pixelGrid[xx][centerY]) + Color.red(pixelGrid[xx][centerY+1]) + Color.red(pixelGrid[xx][centerY+2]))/5;
            neighbor = (Color.red(pixelGrid[xx-1][centerY-2]) + Color.red(pixelGrid[xx-1][centerY-1]) + Color.red(pixelGrid[xx-1][centerY]) + Color.red(pixelGrid[xx-1][centerY+1]) + Color.red(pixelGrid[xx-1][centerY+2]))/5;
            
            if ((current > r) && (current > d/2 + r)) 
            {
                zoneRight[5]=xx;
                break;
            }
        }
        
        //top
        zoneTop[5]=-1;
        for (int yy=0; yy<zoneTop[2]; yy++) 
        {
            current = (Color.red(pixelGrid[centerX-2][yy]) + Color.red(pixelGrid[centerX-1][yy]) + Color.red(pixelGrid[centerX][yy]) + Color.red(pixelGrid[centerX+1][yy]) + Color.red(pixelGrid[centerX+2][yy]))/5;
            neighbor = (Color.red(pixelGrid[centerX-2][yy+1]) + Color.red(pixelGrid[centerX-1][yy+1]) + Color.red(pixelGrid[centerX][yy+1]) + Color.red(pixelGrid[centerX+1][yy+1]) + Color.red(pixelGrid[centerX+2][yy+1]))/5;
            
            if ((current > t) && (current > d/2 + t)) 
            {
                zoneTop[5]=yy;
                break;
            }
        }
        
        //bottom 
        zoneBottom[5]=-1;
        for (int yy=gridHeight-1; yy>zoneBottom[2]; yy--) 
        {
            current = (Color.red(pixelGrid[centerX-2][yy]) + Color.red(pixelGrid[centerX-1][yy]) + Color.red(pixelGrid[centerX][yy]) + Color.red(pixelGrid[centerX+1][yy]) + Color.red(pixelGrid[centerX+2][yy]))/5;
            neighbor = (Color.red(pixelGrid[centerX-2][yy-1]) + Color.red(pixelGrid[centerX-1][yy-1]) + Color.red(pixelGrid[centerX][yy-1]) + Color.red(pixelGrid[centerX+1][yy-1]) + Color.red(pixelGrid[centerX+2][yy-1]))/5;

            if ((current > b) && (current > d/2 + b)) 
            {
                zoneBottom[5]=yy;
                break;
            }
        } 
        
        // The mean half-span, less 6 cells: bounds 5 and 95 on both axes give (90 + 90) / 4 = 45,
        // and subtracting 6 leaves 39.
        zoneRadius[5] = ((zoneRight[5]-zoneLeft[5]) + (zoneBottom[5] - zoneTop[5]))/4-6;
        
        lsR=0;lsG=0;lsB=0;
        
        // m is zone 5's inner radius, taken from the outermost inner zone found; zoneRadius[3] and
        // zoneRadius[4] are both half the grid width whenever they are set.
        int m = 0;       
        
        if (glycolFound) 
        {
        	m = zoneRadius[4];
        } 
        else if (waterFound) 
        {
        	m = zoneRadius[3];
        } 
        else if (zoneTwoDone) 
        {
        	m = zoneRadius[2];
        } 
        else 
        {
        	m = zoneRadius[1];
        }
        
        for (int yy=0; yy<gridHeight; yy++ ) 
        {
            for (int xx=0; xx < gridWidth; xx++ ) 
            {    
                // Ring cells are painted mid-gray and the rest black, while the averages come from
                // the rescaled color grid.
                if ((isWithinRadius(centerX, centerY, xx, yy, zoneRadius[5])) & !(isWithinRadius(centerX, centerY, xx, yy, m))) 
                {             
                     zoneFivePixels[(yy)*gridWidth + xx] = 0xff888888;
                     zonePixelCount[5]++;
                     
                     lsR+=Color.red(coloredPixels[(yy)*gridWidth + xx]);
                     lsG+=Color.green(coloredPixels[(yy)*gridWidth + xx]);
                     lsB+=Color.blue(coloredPixels[(yy)*gridWidth + xx]);
                } 
                else 
                {
                    zoneFivePixels[(yy)*gridWidth + xx] = 0xff000000;
                }    
            }
        }
        
        // As in zones 1 and 2, an empty ring is stored as count 1, and its color, brightness and
        // hit count are set to -1.
        if (zonePixelCount[5] == 0) 
        {
             zonePixelCount[5] = 1;  
            
             zoneColor[5] = 0xFFFFFFFF;
             zoneBrightness[5] = 0xFFFFFFFF;
             zoneHitCount[5] = 0xFFFFFFFF;
             zoneFiveFound = false;
        } 
        else 
        {
            zoneColor[5] = CheckCarEngine.argb(255, (lsR/zonePixelCount[5]), (lsG/zonePixelCount[5]), (lsB/zonePixelCount[5]));
            
            zoneBrightness[5] = ((((lsR/zonePixelCount[5]))+((lsG/zonePixelCount[5]))+((lsB/zonePixelCount[5])))/3);
            
            zoneFiveBitmap = Bitmap.createBitmap(zoneFivePixels, gridWidth, gridHeight, Bitmap.Config.ARGB_8888);
            zoneFiveFound = true;
        }
        
        zonePixelCount[6] = 0;
        zoneRadius[6] = gridWidth/2;
        zoneHitCount[6] = 0;
        
        int lsR6 = 0;
        int lsG6 = 0;
        int lsB6 = 0;

        for (int yy=0; yy < gridHeight; yy++) 
        {
            for (int xx=0; xx < gridWidth; xx++) 
            {
                // Cells that are not marked stay 0, which is fully transparent in ARGB.
                zoneSixPixels[(yy)*gridWidth + xx] =  0;
                
                // Only zone 1's disc is examined, and every cell in it adds to the color sums,
                // whether it is a hit or not.
                if (isWithinRadius(centerX, centerY, xx, yy, zoneRadius[1])) 
                {                 
                    // The threshold rises as zone 1 gets darker: a zoneBrightness[1] of 220 gives
                    // (255 - 220) * 1.5 = 52.5, so cells with an inverted value of 53 or more
                    // (gray level 202 or less) are marked red.
                    double threshold = (255 - zoneBrightness[1]) * 1.5;
                   
                    lsR6 += Color.red(coloredPixels[(yy)*gridWidth + xx]);
                    lsG6 += Color.green(coloredPixels[(yy)*gridWidth + xx]);
                    lsB6 += Color.blue(coloredPixels[(yy)*gridWidth + xx]);                      
                    
                    if ((Color.red(invertedPixels[(yy)*gridWidth + xx]) >=  threshold))
                    {
                        zoneHitCount[6]++;
                        zonePixelCount[6]++;
                        zoneSixPixels[(yy)*gridWidth + xx] = 0xFFFF0000;
                    }         
                } 
            }
        }
        
        if (zonePixelCount[6] == 0) 
        {
        	zoneColor[6] = 0xFFFFFFFF;
            zoneBrightness[6] = 0xFFFFFFFF;
            zoneHitCount[6] = 0xFFFFFFFF;
            darkFound = false;
        } 
        else 
        {  
        	// These divide by zone 1's cell count, so zoneColor[6] is the mean color of all of
        	// zone 1, and percSix is the share of zone 1 cells that are dark.
        	zoneColor[6] = CheckCarEngine.argb(255, (lsR6/zonePixelCount[1]), (lsG6/zonePixelCount[1]), (lsB6/zonePixelCount[1]));
            
            zoneBrightness[6] = ((((lsR6/zonePixelCount[1]))+((lsG6/zonePixelCount[1]))+((lsB6/zonePixelCount[1])))/3);
            
            float percSix=((float)zoneHitCount[6]/(float)zonePixelCount[1])*100.0f;
             
            zoneSixBitmap = Bitmap.createBitmap(zoneSixPixels, gridWidth, gridHeight, Bitmap.Config.ARGB_8888);
            darkFound = true;
            
            Log.d(null, "->>>>> zB[6] = " + zoneBrightness[6] + " zc[6] = " + (lsR6/zonePixelCount[1]) + " " +  (lsG6/zonePixelCount[1]) + " " + (lsB6/zonePixelCount[1]) + " <<<<<-");
            
            Log.d(null, "->>>>> dark particles absolute = " + zoneHitCount[6] + " dark particles % in zone 6 = " + percSix + " <<<<<-");
        }
      
        // A count of 1 means zone 1 was empty or a single cell, and it reports step 7; any larger
        // zone reports step 6.
        if (zonePixelCount[1] == 1) 
        {
        	Log.d(null, "->>>>> zs[1] = " + zonePixelCount[1]);
            CheckCarEngine.runStep(7);
        } 
        else 
        {
        	CheckCarEngine.runStep(6);
        } 
    }
    
    /**
     * Reports step 12 and always returns 1.
     */
    int reportStatus() 
    { 
        CheckCarEngine.runStep(12);  
        return(1);
    }
    
    /**
     * Turns the zone counts from detectZones into two values stored in CheckCarEngine, then
     * combines them with the color levels and deviations into CheckCarEngine.lifetime and reports
     * step 16. updateSmoothedScores reads oilValue4b, which this method writes.
     */
    void computeLifetime() 
    { 
        // Zone 5 cells per zone 1 and zone 2 cell, times 200: 300 cells against 500 + 700 gives
        // 50. When the zone 5 ring was empty its count is 1, not 0.
        float fixedwater = 200.0f * ((float)zonePixelCount[5]/((float)zonePixelCount[1]+(float)zonePixelCount[2])); 
        
        // Above fuelMax the value jumps to 100, and at or below fuelMin it becomes 0; values
        // between them pass through unchanged.
        if (fixedwater > CheckCarEngine.fuelMax) 
        {
            fixedwater = 100.0f;
        } 
        else if (fixedwater <= CheckCarEngine.fuelMin) 
        {
            fixedwater = 0.0f;
        }
        
        CheckCarEngine.oilValue3 = fixedwater;
        
        // Dark cells per thousand zone 1 cells: 6 of 1000 gives 6. At 20, which is 2% of zone 1,
        // the value jumps to 100.
        float fixeddark = 1000.0f * ((float)zonePixelCount[6]/(float)zonePixelCount[1]);

        if (fixeddark >= 20.0f) 
        {
            fixeddark = 100.0f;
        } 
        else if (fixeddark <= 0.0f) 
        {
            fixeddark = 0.0f;
        }
        
        CheckCarEngine.oilValue4b = fixeddark;
             
        // Each input enters as 2 * sqrt, except blueLevel, which has weight 0. The square of the
        // sum is divided by 36 and capped at 100 above 3600, so a sum of exactly 60 meets the cap.
        // With only oilValue4b set, at 100, the sum is 20 and the score 400 / 36 = 11.1; scores of
        // 5 or less become 0.
        double sr=Math.sqrt(CheckCarEngine.redLevel);
        double sg=Math.sqrt(CheckCarEngine.greenLevel);
        double sb=Math.sqrt(CheckCarEngine.blueLevel);       
        double dr=Math.sqrt(CheckCarEngine.redDeviation);
        double dg=Math.sqrt(CheckCarEngine.greenDeviation);
        double db=Math.sqrt(CheckCarEngine.blueDeviation);    
        double df=Math.sqrt(CheckCarEngine.oilValue4b); 
        double wt=Math.sqrt(CheckCarEngine.oilValue3);
        
        double srTerm = 2*sr;
        double sgTerm = 2*sg;
        double sbTerm = 0*sb;     
        double drTerm = 2*dr;
        double dgTerm = 2*dg;
        double dbTerm = 2*db;
        double dfTerm = 2*df;
        double wtTerm = 2*wt;
    
        float total = (float)(srTerm + drTerm + sgTerm + sbTerm + dgTerm + dbTerm + dfTerm + wtTerm);
        float score = total*total;
        
        if (score > 3600)
        {
        	score = 100;
        }
        else
        {
        	score = score/36;
        }
        
        if (score <= 5)
        {
        	score = 0;
        }
        CheckCarEngine.lifetime = score; 
     
        Log.wtf(null, "===>>>>> CheckCarEngine.lifetime = " + CheckCarEngine.lifetime + " <<<<<-");
        
        CheckCarEngine.runStep(16);
    }
    
    /**
     * Computes two scores, one from oilValue4b and one from CheckCarEngine.alphaLevel, and
     * averages each with its stored smoothed value, so each new reading moves the stored value
     * halfway: a stored 40 and a new 80 give 60. Reports step 18 at the end.
     */
    void updateSmoothedScores()
    {
    	      
    	double sr=Math.sqrt(CheckCarEngine.redLevel);
        double sg=Math.sqrt(CheckCarEngine.greenLevel);
        double sb=Math.sqrt(CheckCarEngine.blueLevel);       
        double dr=Math.sqrt(CheckCarEngine.redDeviation);
        double dg=Math.sqrt(CheckCarEngine.greenDeviation);
        double db=Math.sqrt(CheckCarEngine.blueDeviation);    
        double df=Math.sqrt(CheckCarEngine.oilValue4b); 
        
        double srTerm = 0*sr;
        double sgTerm = 0*sg;
        double sbTerm = 0*sb;     
        double drTerm = 0*dr;
        double dgTerm = 0*dg;
        double dbTerm = 0*db;
        double dfTerm = 10*df;
    
        float total = (float)(srTerm + drTerm + sgTerm + sbTerm + dgTerm + dbTerm + dfTerm);
        // (10 * sqrt(s))^2 / 25 is 4 * s, capped at 100 once s exceeds 25. An oilValue4b of
        // 10 gives 40, and 1.25 or less gives 0.
        float darkScore = total*total;
        
        if (darkScore > 2500)
        {
        	darkScore = 100;
        }
        else
        {
        	darkScore = darkScore/25;
        }
        
        if (darkScore <= 5)
        {
        	darkScore = 0;
        }
    
        CheckCarEngine.smoothedDarkParticleScore = (darkScore+CheckCarEngine.smoothedDarkParticleScore)/2;
    	
        // Only alphaLevel has a nonzero weight, so this score is 4 * alphaLevel, capped at 100: 20
        // gives 80, and 1 gives 4, which drops to 0.
        double lr=Math.sqrt(CheckCarEngine.redLevel);
        double lg=Math.sqrt(CheckCarEngine.greenLevel);
        double lb=Math.sqrt(CheckCarEngine.blueLevel);       
        double dlr=Math.sqrt(CheckCarEngine.redDeviation);
        double dlg=Math.sqrt(CheckCarEngine.greenDeviation);
        double dlb=Math.sqrt(CheckCarEngine.blueDeviation);    
        double dla=Math.sqrt(CheckCarEngine.alphaLevel);
        
        double lrTerm = 0*lr;
        double lgTerm = 0*lg;
        double lbTerm = 0*lb;     
        double dlrTerm = 0*dlr;
        double dlgTerm = 0*dlg;
        double dlbTerm = 0*dlb;
        double dlaTerm = 10*dla;
        
        float alphaTotal = (float)(lrTerm + dlrTerm + lgTerm + lbTerm + dlgTerm + dlbTerm + dlaTerm);
        float alphaScore = alphaTotal*alphaTotal;
        
        if (alphaScore > 2500)
        {
        	alphaScore = 100;
        }
        else
        {
        	alphaScore = alphaScore/25;
        }
        
        if (alphaScore <= 5)
        {
        	alphaScore = 0;
        }
    
        // Starting from a stored 0, a steady score of 100 gives 50, 75 and then 87.5 over three
        // calls.
        CheckCarEngine.smoothedAlphaScore = (alphaScore+CheckCarEngine.smoothedAlphaScore)/2;
    
        CheckCarEngine.runStep(18);
    }
}
