/*
 * Shrinks a camera frame to a grid of block-averaged colors, white-balances it against its four
 * corners, and splits it into regions around the grid center: a core circle, a ring, dark band
 * cells, type-3 colored band cells and bright core cells. Their sizes and brightness then become 0
 * to 100 scores written to CheckCarEngine. Each stage reads arrays the one before it filled:
 * balanceColors needs pixels, analyzeRegions needs the balanced and gray arrays, and scoring needs
 * the region statistics. Most results are static, so constructing a new analyzer resets them for
 * every instance. Each stage reports its outcome through CheckCarEngine.runStep.
 */
package com.cyravio.checkcarengine.pro;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

public class CarFrameAnalyzer {

    /**
     * Full-resolution input; downsample recycles it after copying its pixels, so it can't be read
     * again.
     */
    Bitmap sourceBitmap;
    /**
     * Grid-sized image with one pixel per cell; the second constructor stores the caller's bitmap
     * here directly.
     */
    Bitmap pixelBitmap;
    Bitmap balancedBitmap;
    Bitmap grayBitmap;
    Bitmap invertedBitmap;
    Bitmap gridBitmap;
    Bitmap region1Bitmap;
    Bitmap region2Bitmap;
    Bitmap region3Bitmap;
    Bitmap region4Bitmap;
    Bitmap region6Bitmap;
    /**
     * Set by determineOrientation: 1 when the ring's red clearly outweighs its blue, 2 otherwise.
     */
    static volatile int orientation;
    /**
     * Grid colors in row-major order, index y * gridWidth + x; every per-cell array below has this
     * layout and cellCount entries.
     */
    int[] pixels;
    int[] balancedPixels;
    int[] grayPixels;
    int[] invertedPixels;
    /**
     * The inverted gray values again, indexed [x][y], for the straight-line boundary scans in
     * analyzeRegions.
     */
    static int[][] grid;
    int[] gridPixels;
    int[] region1Pixels;
    int[] region2Pixels;
    int[] region3Pixels;
    int[] region4Pixels;
    int[] cornerPixels;
    int[] region6Pixels;

    int width;
    int height;
    /**
     * Grid size in cells; static, so a newly built analyzer overwrites it for every instance.
     */
    static volatile int gridWidth;
    static volatile int gridHeight;
    volatile int centerX;
    volatile int centerY;
    static volatile int cellCount;
    static volatile int blockSize;
    static volatile int stage;
    /**
     * Scan results indexed by region number (1 core, 2 ring); -1 means the scan found no cell.
     */
    static int[] leftBounds;
    static int[] topBounds;
    static int[] rightBounds;
    static int[] bottomBounds;
    /**
     * Index 0 holds the total cell count, the denominator of every share; indexes 1 to 6 hold
     * per-region cell counts.
     */
    static int[] regionCounts;
    static int[] regionColors;
    /**
     * Circle radii in cells around the center cell; regions 3 and 4 use half the grid width.
     */
    static int[] regionRadii;
    /**
     * Mean of a region's average red, green and blue over its balanced colors, or -1 when the
     * region found nothing.
     */
    static int[] regionBrightness;
    /**
     * Qualifying cell counts for regions 3, 4 and 6; -1 marks a region not found, and the scores
     * treat that negative value as zero.
     */
    static int[] regionPixelCounts;

    /**
     * Progress flags are static like the arrays, so each constructor clears them before a new
     * frame.
     */
    static boolean fromPixels = false;
    static boolean prepared = false;
    static boolean balanced = false;
    static boolean gridBuilt = false;
    static boolean region1Done = false;
    static boolean region2Done = false;
    static boolean region3Found = false;
    static boolean region4Found = false;
    static boolean region5Found = false;
    static boolean region6Found = false;
    static boolean damaged = false;

    /**
     * Allocates nothing; the per-cell arrays stay null, so the analysis methods need one of the
     * other constructors.
     */
    CarFrameAnalyzer() {
    }

    /**
     * Sets up analysis of a full-resolution frame: clears the shared flags, rebuilds the static
     * result arrays and sizes every per-cell array for the grid downsample will fill. The integer
     * divisions drop partial blocks at the right and bottom: a 1000 x 750 frame with blockSize 16
     * gives 62 x 46 = 2852 cells and ignores the last 8 columns and 14 rows of pixels. snapSize
     * must be positive.
     */
    CarFrameAnalyzer(Bitmap visionBitmap) {

        sourceBitmap = visionBitmap;
        width = sourceBitmap.getWidth();
        height = sourceBitmap.getHeight();
        fromPixels = false;
        prepared = false;
        balanced = false;
        gridBuilt = false;
        region1Done = false;
        region2Done = false;
        region3Found = false;
        region4Found = false;
        region5Found = false;
        region6Found = false;
        damaged = false;
        stage = 0;
        cellCount = 0;
        blockSize = CheckCarEngine.snapSize;
        gridWidth = width / blockSize;
        gridHeight = height / blockSize;
        cellCount = gridWidth * gridHeight;
        pixels = new int[cellCount];
        balancedPixels = new int[cellCount];
        grayPixels = new int[cellCount];
        invertedPixels = new int[cellCount];
        grid = new int[gridWidth][gridHeight];
        gridPixels = new int[cellCount];
        region1Pixels = new int[cellCount];
        region2Pixels = new int[cellCount];
        region3Pixels = new int[cellCount];
        region4Pixels = new int[cellCount];
        cornerPixels = new int[cellCount];
        region6Pixels = new int[cellCount];

        // Seven slots so region numbers 0 to 6 index directly.
        leftBounds = new int[7];
        topBounds = new int[7];
        rightBounds = new int[7];
        bottomBounds = new int[7];
        regionCounts = new int[7];
        regionColors = new int[7];
        regionRadii = new int[7];
        regionBrightness = new int[7];
        regionPixelCounts = new int[7];
    }

    /**
     * Starts from a bitmap already at grid size: its pixels are copied straight into pixels and
     * prepared is set at once. downsample can't follow this constructor, since width and height
     * stay -1 and there is no source bitmap. blockSize is still read but does not size the grid
     * here.
     */
    CarFrameAnalyzer(boolean fromPixels, Bitmap sourceImage) {
        sourceBitmap = null;
        width = -1;
        height = -1;
        this.fromPixels = true;
        prepared = true;
        balanced = false;
        gridBuilt = false;
        region1Done = false;
        region2Done = false;
        region3Found = false;
        region4Found = false;
        region5Found = false;
        region6Found = false;
        damaged = false;
        stage = 0;
        cellCount = 0;
        blockSize = CheckCarEngine.snapSize;
        pixelBitmap = sourceImage;
        gridWidth = pixelBitmap.getWidth();
        gridHeight = pixelBitmap.getHeight();
        cellCount = gridWidth * gridHeight;
        pixels = new int[cellCount];
        // Stride gridWidth packs rows back to back, giving the row-major layout the later stages
        // expect.
        pixelBitmap.getPixels(pixels, 0, gridWidth, 0, 0, gridWidth, gridHeight);
        balancedPixels = new int[cellCount];
        grayPixels = new int[cellCount];
        invertedPixels = new int[cellCount];
        grid = new int[gridWidth][gridHeight];
        gridPixels = new int[cellCount];
        region1Pixels = new int[cellCount];
        region2Pixels = new int[cellCount];
        region3Pixels = new int[cellCount];
        region4Pixels = new int[cellCount];
        cornerPixels = new int[cellCount];
        region6Pixels = new int[cellCount];

        leftBounds = new int[7];
        topBounds = new int[7];
        rightBounds = new int[7];
        bottomBounds = new int[7];
        regionCounts = new int[7];
        regionColors = new int[7];
        regionRadii = new int[7];
        regionBrightness = new int[7];
        regionPixelCounts = new int[7];
    }

    /**
     * Sorts a color into a type by ratio and brightness tests taken in order, so the first match
     * wins and -1 means none did. Type 3 needs red and green above 153 and within 10% of each
     * other, with blue under 80% of their mean: (200, 190, 100) has mean 195 and limit 156, so it
     * is type 3. Types 2 and 5 need green at most 90% of red, split by red 160 and green 140;
     * types 0, 1 and 4 need near-equal channels and are split by summed brightness, with paperSize
     * * 3 as the upper bound.
     */
    private int classifyColor(int colorValue) {
        int red = Color.red(colorValue);
        int green = Color.green(colorValue);
        int blue = Color.blue(colorValue);
        int brightness = red + green + blue;

        int type = -1;

        if (red > 153 & green > 153 & blue < ((red + green) / 2) * 0.8 & green >= red * 0.9 & green <= red * 1.1) {
            type = 3;
        } else if (blue <= green * 0.6 & red <= 160 & green <= 140 & green <= red * 0.9) {
            type = 2;
        } else if (blue <= green * 0.9 & red > 160 & green > 140 & green <= red * 0.9) {
            type = 5;
        } else if (green <= blue * 1.1 & brightness >= CheckCarEngine.paperSize * 3 & green >= red * 0.9 & green <= red * 1.1 & blue >= red * 0.9 & blue <= red * 1.1 & green >= blue * 0.9) {
            type = 0;
        } else if (green <= blue * 1.4 & brightness <= 100 & green >= red * 0.6 & green <= red * 1.4 & blue >= red * 0.6 & blue <= red * 1.4 & green >= blue * 0.6) {
            type = 1;
        } else if (green <= blue * 1.2 & brightness < CheckCarEngine.paperSize * 3 & brightness > 100 & green >= red * 0.8 & green <= red * 1.2 & blue >= red * 0.8 & blue <= red * 1.2 & green >= blue * 0.8) {
            type = 4;
        }

        return type;
    }

    /**
     * Returns 2 when red outweighs blue by more than 1.5 times, else 1. Dividing both channels by
     * the same average cancels out apart from float rounding, so balance is (red + 10) / (blue +
     * 10). The added 10 keeps every divisor above zero for black. Example: (200, 120, 100) gives
     * 210 / 110 = 1.91, so 2; (140, 120, 100) gives 150 / 110 = 1.36, so 1.
     */
    private int classifyTone(int colorValue) {
        int red = Color.red(colorValue) + 10;
        int green = Color.green(colorValue) + 10;
        int blue = Color.blue(colorValue) + 10;
        int avg = (red + green + blue) / 3;
        float totalBlue = (float) blue / avg;
        float totalRed = (float) red / avg;
        float balance = totalRed / totalBlue;
        int result = 1;
        if (balance > 1.5f) {
            result = 2;
        }
        return result;
    }

    /**
     * Averages each blockSize x blockSize square of the frame into one cell, wraps the result in
     * pixelBitmap and marks the frame prepared. Needs the first constructor, which sets width,
     * height and the arrays this fills.
     */
    void downsample() {
        int[][] sourceGrid = new int[width][height];
        int r = 0;       // red
        int g = 0;       // green
        int b = 0;       // blue
        int gr = 0;      // gray
        int[] frame = new int[width * height];
        sourceBitmap.getPixels(frame, 0, width, 0, 0, width, height);
        // The bitmap is recycled right after its pixels are copied, so nothing may use
        // sourceBitmap after this call.
        sourceBitmap.recycle();

        for (int y = 0; y < height; y += 1) {
            for (int x = 0; x < width; x += 1) {
                // Stored as [x][y] so the block loops can address a source pixel by column and
                // row.
                sourceGrid[x][y] = frame[(y * width) + x];
            }
        }
        gridWidth = width / blockSize;
        gridHeight = height / blockSize;
        int[][] blockGrid = new int[gridWidth][gridHeight];
        int[][] grayGrid = new int[gridWidth][gridHeight];

        for (int y = 0; y < gridHeight; y++) {
            for (int x = 0; x < gridWidth; x++) {
                for (int addrY = 0; addrY < blockSize; addrY++) {
                    for (int addrX = 0; addrX < blockSize; addrX++) {
                        r += Math.round(Color.red(sourceGrid[(x * blockSize) + addrX][(y * blockSize) + addrY]));
                        g += Math.round(Color.green(sourceGrid[(x * blockSize) + addrX][(y * blockSize) + addrY]));
                        b += Math.round(Color.blue(sourceGrid[(x * blockSize) + addrX][(y * blockSize) + addrY]));
                    }
                }
                // Integer division truncates each mean: reds of 10, 20, 30 and 41 in a 2 x 2 block
                // sum to 101 and average 25.
                r /= blockSize * blockSize;
                g /= blockSize * blockSize;
                b /= blockSize * blockSize;
                gr = (r + g + b) / 3;
                blockGrid[x][y] = CheckCarEngine.argb(255, r, g, b);
                grayGrid[x][y] = CheckCarEngine.argb(255, gr, gr, gr);
                // The sums would carry into the next block without this reset.
                r = 0;
                g = 0;
                b = 0;
            }
        }

        for (int addrY = 0; addrY < gridHeight; addrY++) {
            for (int addrX = 0; addrX < gridWidth; addrX++) {
                // Back to row-major order, the layout Bitmap.createBitmap and the later stages
                // expect.
                pixels[(gridWidth * addrY) + addrX] = blockGrid[addrX][addrY];
            }
        }
        pixelBitmap = Bitmap.createBitmap(pixels, gridWidth, gridHeight, Bitmap.Config.ARGB_8888);
        prepared = true;
    }

    /**
     * Tests whether a cell lies inside a circle, truncating the distance to an int first, so a
     * cell 20.9 cells away counts as inside radius 20. A negative radius matches no cell, and
     * radius 0 matches only the center.
     */
    boolean isWithinRadius(int centerX, int centerY, int pixelX, int pixelY, int radius) {
        double distance = (int) Math.hypot(Math.abs(pixelX - centerX), Math.abs(pixelY - centerY));
        if (distance <= radius) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * White-balances the grid against its corners: it averages each cornerSize square, averages
     * the four results, and scales every channel so that mean maps to 255. When all three channel
     * means fall below paperSize, nothing is scaled, balanced stays false and step 5 runs;
     * otherwise the balanced and gray arrays are filled and step 4 runs. cornerSize must not
     * exceed either grid dimension.
     */
    void balanceColors() {

        int r1 = 0;
        int g1 = 0;
        int b1 = 0;
        int r1Avg;
        int g1Avg;
        int b1Avg;
        int r2 = 0;
        int g2 = 0;
        int b2 = 0;
        int r2Avg;
        int g2Avg;
        int b2Avg;
        int r3 = 0;
        int g3 = 0;
        int b3 = 0;
        int r3Avg;
        int g3Avg;
        int b3Avg;
        int r4 = 0;
        int g4 = 0;
        int b4 = 0;
        int r4Avg;
        int g4Avg;
        int b4Avg;

        for (int addrY = 0; addrY < CheckCarEngine.cornerSize; addrY++) {
            for (int addrX = 0; addrX < CheckCarEngine.cornerSize; addrX++) {
                r1 += Color.red(pixels[(addrY * gridWidth) + addrX]);
                g1 += Color.green(pixels[(addrY * gridWidth) + addrX]);
                b1 += Color.blue(pixels[(addrY * gridWidth) + addrX]);
            }
        }
        r1Avg = r1 / (CheckCarEngine.cornerSize * CheckCarEngine.cornerSize);
        g1Avg = g1 / (CheckCarEngine.cornerSize * CheckCarEngine.cornerSize);
        b1Avg = b1 / (CheckCarEngine.cornerSize * CheckCarEngine.cornerSize);

        // Bottom-left corner: the last cornerSize rows and the first cornerSize columns.
        for (int addrY = gridHeight - CheckCarEngine.cornerSize; addrY < gridHeight; addrY++) {
            for (int addrX = 0; addrX < CheckCarEngine.cornerSize; addrX++) {
                r2 += Color.red(pixels[(addrY * gridWidth) + addrX]);
                g2 += Color.green(pixels[(addrY * gridWidth) + addrX]);
                b2 += Color.blue(pixels[(addrY * gridWidth) + addrX]);
            }
        }
        r2Avg = r2 / (CheckCarEngine.cornerSize * CheckCarEngine.cornerSize);
        g2Avg = g2 / (CheckCarEngine.cornerSize * CheckCarEngine.cornerSize);
        b2Avg = b2 / (CheckCarEngine.cornerSize * CheckCarEngine.cornerSize);

        // Top-right corner; here addrY walks the columns and addrX the rows, so the index is addrX
        // * gridWidth + addrY.
        for (int addrY = gridWidth - CheckCarEngine.cornerSize; addrY < gridWidth; addrY++) {
            for (int addrX = 0; addrX < CheckCarEngine.cornerSize; addrX++) {
                r3 += Color.red(pixels[(addrX * gridWidth) + addrY]);
                g3 += Color.green(pixels[(addrX * gridWidth) + addrY]);
                b3 += Color.blue(pixels[(addrX * gridWidth) + addrY]);
            }
        }
        r3Avg = r3 / (CheckCarEngine.cornerSize * CheckCarEngine.cornerSize);
        g3Avg = g3 / (CheckCarEngine.cornerSize * CheckCarEngine.cornerSize);
        b3Avg = b3 / (CheckCarEngine.cornerSize * CheckCarEngine.cornerSize);

        // Bottom-right corner, with the same swapped roles: columns from gridWidth - cornerSize,
        // rows from gridHeight - cornerSize.
        for (int addrY = gridWidth - CheckCarEngine.cornerSize; addrY < gridWidth; addrY++) {
            for (int addrX = gridHeight - CheckCarEngine.cornerSize; addrX < gridHeight; addrX++) {
                r4 += Color.red(pixels[(addrX * gridWidth) + addrY]);
                g4 += Color.green(pixels[(addrX * gridWidth) + addrY]);
                b4 += Color.blue(pixels[(addrX * gridWidth) + addrY]);
            }
        }
        r4Avg = r4 / (CheckCarEngine.cornerSize * CheckCarEngine.cornerSize);
        g4Avg = g4 / (CheckCarEngine.cornerSize * CheckCarEngine.cornerSize);
        b4Avg = b4 / (CheckCarEngine.cornerSize * CheckCarEngine.cornerSize);
        int rAvg = (r1Avg + r2Avg + r3Avg + r4Avg) / 4;
        int gAvg = (g1Avg + g2Avg + g3Avg + g4Avg) / 4;
        int bAvg = (b1Avg + b2Avg + b3Avg + b4Avg) / 4;
        // Each factor lifts the corner mean to full white: a red mean of 200 gives 1.275.
        float redFactor = (float) 255 / rAvg;

        float greenFactor = (float) 255 / gAvg;

        float blueFactor = (float) 255 / bAvg;

        boolean tooDark = false;
        if (rAvg < CheckCarEngine.paperSize & gAvg < CheckCarEngine.paperSize & bAvg < CheckCarEngine.paperSize) {
            tooDark = true;
        }

        if (!tooDark) {

            for (int addr = 0; addr < gridWidth * gridHeight; addr++) {

                int r = Color.red(pixels[addr]);
                // The compound assignment multiplies as float and truncates back to int. With
                // factor 1.275, red 180 becomes 229, and red 210 becomes 267, which is clamped to
                // 255.
                r *= redFactor;
                if (r > 255) {
                    r = 255;
                }
                int g = Color.green(pixels[addr]);
                g *= greenFactor;
                if (g > 255) {
                    g = 255;
                }
                int b = Color.blue(pixels[addr]);
                b *= blueFactor;
                if (b > 255) {
                    b = 255;
                }
                balancedPixels[addr] = CheckCarEngine.argb(255, r, g, b);
                // Gray is the plain mean of the balanced channels, stored in all three channels so
                // later stages can read it with Color.red.
                int gr = (r + g + b) / 3;

                grayPixels[addr] = CheckCarEngine.argb(255, gr, gr, gr);
            }

            balancedBitmap = Bitmap.createBitmap(balancedPixels, gridWidth, gridHeight, Bitmap.Config.ARGB_8888);
            grayBitmap = Bitmap.createBitmap(grayPixels, gridWidth, gridHeight, Bitmap.Config.ARGB_8888);

            // Total cell count, the denominator of every region share.
            regionCounts[0] = cellCount;
            balanced = true;
            CheckCarEngine.runStep(4);
        } else {
            CheckCarEngine.runStep(5);
        }
    }

    /**
     * Splits the balanced grid into regions around the center cell and records each region's
     * count, mean color and brightness. It first finds a core circle whose inverted brightness
     * stays near the center's, then a ring reaching out to where the gray image darkens. From
     * these it builds dark band cells (region 3), colored band cells (region 4, only when region 3
     * is large enough) and bright core cells (region 6). Ends with step 7 when the core count is
     * 1, else step 6.
     */
    void analyzeRegions() {

        for (int addr = 0; addr < grayPixels.length; addr++) {
            int gr = Color.red(grayPixels[addr]);
            // Inverted gray is 255 minus the gray level, so dark cells become bright.
            invertedPixels[addr] = CheckCarEngine.argb(255, 255 - gr, 255 - gr, 255 - gr);
        }

        invertedBitmap = Bitmap.createBitmap(invertedPixels, gridWidth, gridHeight, Bitmap.Config.ARGB_8888);
        gridBuilt = true;
        // Integer halves pick the center cell: a 62 x 46 grid gives (31, 23).
        centerX = (gridWidth) / 2;
        centerY = (gridHeight) / 2;
        int addr;

        for (int addrY = 0; addrY < gridHeight; addrY++) {
            for (int addrX = 0; addrX < gridWidth; addrX++) {
                addr = (gridWidth * addrY) + addrX;

                grid[addrX][addrY] = invertedPixels[addr];
                gridPixels[addr] = grid[addrX][addrY];
            }
        }

        gridBitmap = Bitmap.createBitmap(gridPixels, gridWidth, gridHeight, Bitmap.Config.ARGB_8888);

        //REGION 1 (core)
        regionCounts[1] = 0;
        leftBounds[1] = -1;
        // Scans in from the left edge for the first cell whose inverted value is within stepSize *
        // 1.618 below the center's, or above it. With a positive stepSize the center itself always
        // qualifies, since its difference is zero.
        for (int addrX = 0; addrX <= centerX; addrX++) {
            if ((float) (Color.red(grid[centerX][centerY]) - Color.red(grid[addrX][centerY])) < CheckCarEngine.stepSize * 1.618) {
                leftBounds[1] = addrX;
                break;
            }
        }

        rightBounds[1] = -1;
        // The right, top and bottom scans mirror the left one, each moving from an edge toward the
        // center.
        for (int addrX = gridWidth - 1; addrX >= centerX; addrX--) {
            if ((float) (Color.red(grid[centerX][centerY]) - Color.red(grid[addrX][centerY])) < CheckCarEngine.stepSize * 1.618) {
                rightBounds[1] = addrX;
                break;
            }
        }

        topBounds[1] = -1;
        for (int addrY = 0; addrY <= centerY; addrY++) {
            if ((float) (Color.red(grid[centerX][centerY]) - Color.red(grid[centerX][addrY])) < CheckCarEngine.stepSize * 1.618) {
                topBounds[1] = addrY;
                break;
            }
        }

        bottomBounds[1] = -1;
        for (int addrY = gridHeight - 1; addrY >= centerY; addrY--) {
            if ((float) (Color.red(grid[centerX][centerY]) - Color.red(grid[centerX][addrY])) < CheckCarEngine.stepSize * 1.618) {
                bottomBounds[1] = addrY;
                break;
            }
        }

        // The radius is the average half-extent of the four bounds: left 10, right 50, top 20 and
        // bottom 60 give (40 + 40) / 4 = 20.
        regionRadii[1] = (rightBounds[1] - leftBounds[1] + bottomBounds[1] - topBounds[1]) / 4;
        regionCounts[1] = 0;

        int r1 = 0, g1 = 0, b1 = 0;

        for (int addrY = 0; addrY < gridHeight; addrY++) {
            for (int addrX = 0; addrX < gridWidth; addrX++) {
                addr = (gridWidth * addrY) + addrX;

                if (isWithinRadius(centerX, centerY, addrX, addrY, regionRadii[1])) {
                    region1Pixels[addr] = balancedPixels[addr];
                    regionCounts[1]++;
                    r1 += Color.red(region1Pixels[addr]);
                    g1 += Color.green(region1Pixels[addr]);
                    b1 += Color.blue(region1Pixels[addr]);
                } else {
                    // Cells outside the region turn white in the preview bitmap and stay out of
                    // the sums.
                    region1Pixels[addr] = 0xFFFFFFFF;
                }
            }
        }

        // Guards the divisions below. A count of 1 also selects step 7 at the end of this method,
        // so an empty core ends the same way as a single-cell one.
        if (regionCounts[1] == 0) {
            regionCounts[1] = 1;
        }
        regionColors[1] = CheckCarEngine.argb(255, r1 / regionCounts[1], g1 / regionCounts[1], b1 / regionCounts[1]);
        regionBrightness[1] = (r1 / regionCounts[1] + g1 / regionCounts[1] + b1 / regionCounts[1]) / 3;
        region1Bitmap = Bitmap.createBitmap(region1Pixels, gridWidth, gridHeight, Bitmap.Config.ARGB_8888);
        region1Done = true;

        //REGION 2 (ring)
        regionCounts[2] = 0;
        leftBounds[2] = -1;
        // The ring scans stop at the core's bounds. Each looks for the first cell whose gray
        // level, 255 minus the inverted value, is below 204; if none qualifies the bound stays -1
        // and still enters the radius formula.
        for (int addrX = 0; addrX < leftBounds[1]; addrX++) {
            if (255 - Color.red(grid[addrX][centerY]) < 204) {
                leftBounds[2] = addrX;
                break;
            }
        }

        rightBounds[2] = -1;
        for (int addrX = gridWidth - 1; addrX > rightBounds[1]; addrX--) {
            if (255 - Color.red(grid[addrX][centerY]) < 204) {
                rightBounds[2] = addrX;
                break;
            }
        }

        topBounds[2] = -1;
        for (int addrY = 0; addrY < topBounds[1]; addrY++) {
            if (255 - Color.red(grid[centerX][addrY]) < 204) {
                topBounds[2] = addrY;
                break;
            }
        }

        bottomBounds[2] = -1;
        for (int addrY = gridHeight - 1; addrY > bottomBounds[1]; addrY--) {
            if (255 - Color.red(grid[centerX][addrY]) < 204) {
                bottomBounds[2] = addrY;
                break;
            }
        }

        regionRadii[2] = (rightBounds[2] - leftBounds[2] + bottomBounds[2] - topBounds[2]) / 4;
        r1 = 0;
        g1 = 0;
        b1 = 0;

        for (int addrY = 0; addrY < gridHeight; addrY++) {
            for (int addrX = 0; addrX < gridWidth; addrX++) {
                addr = (gridWidth * addrY) + addrX;
                boolean withinRadius2 = isWithinRadius(centerX, centerY, addrX, addrY, regionRadii[2]);
                boolean withinRadius1 = isWithinRadius(centerX, centerY, addrX, addrY, regionRadii[1]);

                // Ring cells lie inside the ring circle but outside the core circle, so a ring
                // radius at or below the core radius leaves the ring empty.
                if (!withinRadius1 & withinRadius2) {
                    region2Pixels[addr] = balancedPixels[addr];
                    regionCounts[2]++;
                    r1 += Color.red(region2Pixels[addr]);
                    g1 += Color.green(region2Pixels[addr]);
                    b1 += Color.blue(region2Pixels[addr]);
                } else {
                    region2Pixels[addr] = 0xFFFFFFFF;
                }
            }
        }

        if (regionCounts[2] == 0) {
            regionCounts[2] = 1;
        }
        regionColors[2] = CheckCarEngine.argb(255, r1 / regionCounts[2], g1 / regionCounts[2], b1 / regionCounts[2]);
        regionBrightness[2] = (r1 / regionCounts[2] + g1 / regionCounts[2] + b1 / regionCounts[2]) / 3;
        region2Bitmap = Bitmap.createBitmap(region2Pixels, gridWidth, gridHeight, Bitmap.Config.ARGB_8888);
        region2Done = true;

        //REGION 3

        regionCounts[3] = 0;
        regionRadii[3] = gridWidth / 2;
        regionPixelCounts[3] = 0;
        g1 = 0;
        r1 = 0;
        b1 = 0;

        // The band runs from two thirds of the way across the ring out to half the grid width:
        // core radius 20 and ring radius 35 give loopRadius 5, so the band starts at 30.
        int loopRadius = (regionRadii[2] - regionRadii[1]) / 3;
        for (int addrY = 0; addrY < gridHeight; addrY++) {
            for (int addrX = 0; addrX < gridWidth; addrX++) {

                addr = (gridWidth * addrY) + addrX;
                boolean withinRadius3 = isWithinRadius(centerX, centerY, addrX, addrY, regionRadii[3]);
                boolean withinRadius2B = isWithinRadius(centerX, centerY, addrX, addrY, regionRadii[2] - loopRadius);

                if (!withinRadius2B & withinRadius3) {

                    region3Pixels[addr] = 0xFF000000;

                    // Only cells darker than 90% of the ring's mean brightness count and stay
                    // black in the preview: ring brightness 150 sets the limit at 135.
                    if ((Color.red(grayPixels[addr]) < (float) (regionBrightness[2]) * 0.9)) {
                        regionCounts[3]++;
                        regionPixelCounts[3]++;
                        r1 += Color.red(balancedPixels[addr]);
                        g1 += Color.green(balancedPixels[addr]);
                        b1 += Color.blue(balancedPixels[addr]);
                    } else {
                        region3Pixels[addr] = 0xFFFFFFFF;
                    }
                } else {
                    region3Pixels[addr] = 0xFFFFFFFF;
                }
            }
        }

        // Region 3 is kept only when its cells exceed 0.1% of the grid. Of 40000 cells, 40 are not
        // enough and 41 are; otherwise the count is zeroed and the -1 markers are set.
        if (regionCounts[3] <= 0) {
            regionCounts[3] = 0;
            regionColors[3] = 0xFFFFFFFF;
            regionBrightness[3] = -1;
            regionPixelCounts[3] = -1;
            region3Found = false;
        } else if ((float) regionPixelCounts[3] / regionCounts[0] * 100 > 0.1 & regionCounts[3] >= 0) {
            regionColors[3] = CheckCarEngine.argb(255, r1 / regionCounts[3], g1 / regionCounts[3], b1 / regionCounts[3]);
            regionBrightness[3] = (r1 / regionCounts[3] + g1 / regionCounts[3] + b1 / regionCounts[3]) / 3;
            region3Found = true;
        } else {
            regionCounts[3] = 0;
            regionColors[3] = 0xFFFFFFFF;
            regionBrightness[3] = -1;
            regionPixelCounts[3] = -1;
            region3Found = false;
        }

        // The preview is built even when region 3 was not found.
        region3Bitmap = Bitmap.createBitmap(region3Pixels, gridWidth, gridHeight, Bitmap.Config.ARGB_8888);

        /// REGION 4
        if (regionPixelCounts[3] > 0 & (float) regionPixelCounts[3] / regionCounts[0] * 100 > 0.6) {

            regionCounts[4] = 0;
            regionRadii[4] = gridWidth / 2;
            regionPixelCounts[4] = 0;
            r1 = 0;
            g1 = 0;
            b1 = 0;

            int lightGreenCount = 0;
            int redA = 0;

            for (int addrY = 0; addrY < gridHeight; addrY++) {
                for (int addrX = 0; addrX < gridWidth; addrX++) {

                    addr = (gridWidth * addrY) + addrX;
                    boolean withinRadius4 = isWithinRadius(centerX, centerY, addrX, addrY, regionRadii[4]);
                    boolean withinRadius2C = isWithinRadius(centerX, centerY, addrX, addrY, regionRadii[2] - loopRadius);

                    if (!withinRadius2C & withinRadius4) {

                        // Within the same band, only cells classifyColor puts in type 3 are
                        // counted and colored; all other cells stay black in the preview.
                        if (classifyColor(balancedPixels[addr]) == 3) {   //yellow
                            regionPixelCounts[4]++;
                            regionCounts[4]++;
                            region4Pixels[addr] = 0xFFFFFF00;
                            redA += Color.red(invertedPixels[addr]);
                            r1 += Color.red(balancedPixels[addr]);
                            g1 += Color.green(balancedPixels[addr]);
                            b1 += Color.blue(balancedPixels[addr]);
                        } else {
                            if (classifyColor(balancedPixels[addr]) == 2) {
                                lightGreenCount++;
                            }
                            region4Pixels[addr] = 0xFF000000;
                        }
                    } else {
                        region4Pixels[addr] = 0xFF000000;
                    }
                }
            }

            // With no matching cells the -1 markers are set and no preview is built, so
            // region4Bitmap stays null on a new analyzer.
            if (regionCounts[4] == 0) {
                regionColors[4] = 0xFFFFFFFF;
                regionBrightness[4] = -1;
                regionPixelCounts[4] = -1;
                region4Found = false;
            } else {
                regionColors[4] = CheckCarEngine.argb(255, r1 / regionCounts[4], g1 / regionCounts[4], b1 / regionCounts[4]);
                regionBrightness[4] = (r1 / regionCounts[4] + g1 / regionCounts[4] + b1 / regionCounts[4]) / 3;
                region4Bitmap = Bitmap.createBitmap(region4Pixels, gridWidth, gridHeight, Bitmap.Config.ARGB_8888);
                region4Found = true;
            }
        }

        //REGION 6

        regionCounts[6] = 0;
        regionRadii[6] = gridWidth / 2;
        regionPixelCounts[6] = 0;
        g1 = 0;
        r1 = 0;
        b1 = 0;

        for (int addrY = 0; addrY < gridHeight; addrY++) {
            for (int addrX = 0; addrX < gridWidth; addrX++) {

                addr = (gridWidth * addrY) + addrX;
                // Every core cell adds to the color sums, but only cells that pass the brightness
                // cutoff are counted and turn white in the preview.
                region6Pixels[addr] = 0xFF000000;

                if (isWithinRadius(centerX, centerY, addrX, addrY, regionRadii[1])) {
                    r1 += Color.red(balancedPixels[addr]);
                    g1 += Color.green(balancedPixels[addr]);
                    b1 += Color.blue(balancedPixels[addr]);

                    // A cell passes when its inverted value is at most the core's darkness divided
                    // by 1.618. Core brightness 100 gives a cutoff of 95.8, so cells with a gray
                    // level of 160 and up count.
                    double cutoffBrightness = (255 - regionBrightness[1]) / 1.618;
                    if (Color.red(invertedPixels[addr]) <= cutoffBrightness) {
                        regionPixelCounts[6]++;
                        regionCounts[6]++;
                        region6Pixels[addr] = 0xFFFFFFFF;
                    }
                }
            }
        }

        if (regionCounts[6] == 0) {
            regionColors[6] = 0xFFFFFFFF;
            regionBrightness[6] = -1;
            regionPixelCounts[6] = -1;
            region6Found = false;
        } else {
            // The sums cover every core cell, so they are divided by the core count and the color
            // equals region 1's.
            regionColors[6] = CheckCarEngine.argb(255, r1 / regionCounts[1], g1 / regionCounts[1], b1 / regionCounts[1]);
            regionBrightness[6] = (r1 / regionCounts[1] + g1 / regionCounts[1] + b1 / regionCounts[1]) / 3;

            region6Bitmap = Bitmap.createBitmap(region6Pixels, gridWidth, gridHeight, Bitmap.Config.ARGB_8888);
            region6Found = true;
        }

        if (regionCounts[1] == 1) {
            CheckCarEngine.runStep(7);
        } else {
            CheckCarEngine.runStep(6);
        }
    }

    /**
     * Reads the ring's mean color through classifyTone and publishes the result. A ring whose red
     * exceeds its blue by more than 1.5 times gives orientation 1 with the full report enabled;
     * any other ring gives orientation 2 with the engine result hidden. Both continue with step
     * 12. Needs regionColors[2] from analyzeRegions.
     */
    int determineOrientation() {

        int ringTone = classifyTone(regionColors[2]);

        if (ringTone == 1) {
            orientation = 2;
            CheckCarEngine.hideEngineResult = true;
            CheckCarEngine.fullReportFlag = false;
            CheckCarEngine.runStep(12);
        } else if (ringTone == 2) {
            orientation = 1;
            CheckCarEngine.hideEngineResult = false;
            CheckCarEngine.fullReportFlag = true;
            CheckCarEngine.runStep(12);
        } else {
            orientation = -1;
            CheckCarEngine.hideEngineResult = false;
            CheckCarEngine.fullReportFlag = false;
            CheckCarEngine.runStep(13);
        }
        return orientation;
    }


    /**
     * Turns the region statistics into 0 to 100 scores in CheckCarEngine: core and ring
     * brightness, the shares of regions 3 and 4, the core's share of core plus ring, and the
     * bright-core share. It then folds them into an overall value, oilValue7. When the core score
     * is high and well above the ring score, only the core score is kept, the frame is marked
     * damaged and step 17 runs; otherwise step 16 runs.
     */
    void scoreResults() {

        float step;

        step = 0;
        // -1 marks a score as not computed; oilValue3 keeps it here.
        CheckCarEngine.oilValue0 = -1;
        CheckCarEngine.oilValue7 = -1;
        CheckCarEngine.oilValue5 = -1;
        CheckCarEngine.oilValue1 = -1;
        CheckCarEngine.oilValue2 = -1;
        CheckCarEngine.oilValue6 = -1;
        CheckCarEngine.oilValue3 = -1;
        CheckCarEngine.oilValue4a = -1;

        // Brightness maps linearly and inversely onto the score between grimeMin and grimeMax:
        // with 50 and 150, step is 1 and brightness 100 scores 100 - 50 = 50. Above grimeMax the
        // score is 1, which the check below turns into 0.
        if (regionBrightness[1] > CheckCarEngine.grimeMax) {
            CheckCarEngine.oilValue0 = 1;
        } else if (regionBrightness[1] <= CheckCarEngine.grimeMin) {
            CheckCarEngine.oilValue0 = 100;
        } else {
            step = (CheckCarEngine.grimeMax - CheckCarEngine.grimeMin) / 100.0F;
            CheckCarEngine.oilValue0 = 100 - ((float) regionBrightness[1] - CheckCarEngine.grimeMin) / step;
        }
        if (CheckCarEngine.oilValue0 <= 5) {
            CheckCarEngine.oilValue0 = 0;
        }

        step = 0;

        // The ring score uses the same inverse mapping, with ringMin and ringMax.
        if (regionBrightness[2] > CheckCarEngine.ringMax) {
            CheckCarEngine.oilValue5 = 1;
        } else if (regionBrightness[2] <= CheckCarEngine.ringMin) {
            CheckCarEngine.oilValue5 = 100;
        } else {
            step = (CheckCarEngine.ringMax - CheckCarEngine.ringMin) / 100.0F;
            CheckCarEngine.oilValue5 = 100 - ((float) regionBrightness[2] - CheckCarEngine.ringMin) / step;
        }
        if (CheckCarEngine.oilValue5 <= 5) {
            CheckCarEngine.oilValue5 = 0;
        }


        // This is the region 3 share times 1000: 200 of 40000 cells gives 5. Values above 90 jump
        // to 100, and the -1 written when region 3 finds nothing scores 0.
        CheckCarEngine.oilValue1 = (float) (((float) regionPixelCounts[3] / regionCounts[0]) * 1000.0);
        if (CheckCarEngine.oilValue1 > 90) {
            CheckCarEngine.oilValue1 = 100;
        } else if (CheckCarEngine.oilValue1 < 0) {
            CheckCarEngine.oilValue1 = 0;
        }

        // Region 4's share is scaled by 2000, so 5% reaches the cap and 1% scores 20. Shares of
        // 0.25% or less end at 0, as does a region 4 that never ran.
        if ((float) regionCounts[4] / regionCounts[0] > 0.05) {
            CheckCarEngine.oilValue2 = 100;
        } else {
            CheckCarEngine.oilValue2 = ((float) regionCounts[4] / regionCounts[0]) * 2000;
        }
        if (CheckCarEngine.oilValue2 <= 5) {
            CheckCarEngine.oilValue2 = 0;
        }


        // The core's share of core plus ring, times 1000, is scaled so depletionMax maps to 100:
        // core 1256 and ring 1500 give 455.7, which becomes 75.95 with depletionMax 600. Both
        // counts are at least 1 after the guards in analyzeRegions, so the divisor is never zero.
        CheckCarEngine.oilValue6 = (float) regionCounts[1] / (regionCounts[1] + regionCounts[2]) * 1000;
        if (CheckCarEngine.oilValue6 > CheckCarEngine.depletionMax) {
            CheckCarEngine.oilValue6 = 100;
        } else {
            CheckCarEngine.oilValue6 = CheckCarEngine.oilValue6 / (CheckCarEngine.depletionMax / (float) 100);
        }


        // Region 6's share of the core, times 2500, is kept as it is below 20 and jumps to 100
        // from 20 up: 4 bright cells in a 1000-cell core give 10. The -1 marker from an empty
        // region 6 gives a negative value and scores 0.
        if (((float) regionPixelCounts[6] / regionCounts[1] * 2500) < 20) {
            if (((float) regionPixelCounts[6] / regionCounts[1] * 2500) <= 0) {
                CheckCarEngine.oilValue4a = 0;
            } else {
                CheckCarEngine.oilValue4a = ((float) regionPixelCounts[6] / regionCounts[1]) * 2500;
            }
        } else {
            CheckCarEngine.oilValue4a = 100;
        }

        // overall score: squared weighted sum of square roots, capped at 100
        double partA = 2 * Math.sqrt(CheckCarEngine.oilValue0);
        double partB = 2 * Math.sqrt(CheckCarEngine.oilValue5);
        double partC = 2 * Math.sqrt(CheckCarEngine.oilValue1);
        double partD = 0 * Math.sqrt(CheckCarEngine.oilValue2);
        double partE = 2 * Math.sqrt(CheckCarEngine.oilValue6);
        double partF = 2 * Math.sqrt(CheckCarEngine.oilValue4a);

        float total = (float) (partA + partB + partC + partD + partE + partF);
        float totalSquared = total * total;

        if (totalSquared > 3000) {
            CheckCarEngine.oilValue7 = 100;
        } else {
            CheckCarEngine.oilValue7 = totalSquared / 30;
        }
        if (CheckCarEngine.oilValue7 <= 5) {
            CheckCarEngine.oilValue7 = 0;
        }

        Log.wtf(null, "===>>>>> FRONTLIHGT CheckCarEngine.lifetime = " + CheckCarEngine.oilValue7 + " <<<<<-");

        // A core score of at least 80 that is also at least 1.618 times the ring score overrides
        // everything else. Core 90 with ring 50 qualifies, since 50 * 1.618 = 80.9.
        if ((CheckCarEngine.oilValue0 >= CheckCarEngine.oilValue5 * 1.618) & CheckCarEngine.oilValue0 >= 80) {
            CheckCarEngine.oilValue0 = 100;
            CheckCarEngine.oilValue5 = -1;
            CheckCarEngine.oilValue1 = -1;
            CheckCarEngine.oilValue2 = -1;
            CheckCarEngine.oilValue6 = -1;
            CheckCarEngine.oilValue3 = -1;
            CheckCarEngine.oilValue4a = -1;
            damaged = true;
            CheckCarEngine.oilValue7 = 100;
            CheckCarEngine.runStep(17);
        } else {
            damaged = false;
            CheckCarEngine.runStep(16);
        }
    }

    /**
     * Derives eight engine scores from the six oil scores. zeroScores stays true only for the
     * state the damaged branch of scoreResults leaves: core at 100 and the ring, region 3, region
     * 4 and depletion scores at -1. With oilValue7 also at 100, only engValue3 is set, to 100, the
     * rest become -1 and step 19 runs. Otherwise each score gets its own weights and step 18 runs.
     */
    void computeRegionScores() {

        boolean zeroScores = true;

        if (CheckCarEngine.oilValue5 != -1) {
            zeroScores = false;
        }
        if (CheckCarEngine.oilValue1 != -1) {
            zeroScores = false;
        }
        if (CheckCarEngine.oilValue2 != -1) {
            zeroScores = false;
        }
        if (CheckCarEngine.oilValue6 != -1) {
            zeroScores = false;
        }
        if (CheckCarEngine.oilValue0 != 100) {
            zeroScores = false;
        }

        // oilValue7 is stored as exactly 100 by both the cap and the damaged branch, so the float
        // equality test matches either.
        if (CheckCarEngine.oilValue7 == 100 & zeroScores) {
            CheckCarEngine.engValue0 = -1;
            CheckCarEngine.engValue1 = -1;
            CheckCarEngine.engValue2 = -1;
            CheckCarEngine.engValue3 = 100;
            CheckCarEngine.engValue4 = -1;
            CheckCarEngine.engValue5 = -1;
            CheckCarEngine.engValue6 = -1;
            CheckCarEngine.engValue7 = -1;
            CheckCarEngine.runStep(19);

        } else {

            // each score: squared weighted sum of square roots, capped at 100
            double partA = 3 * Math.sqrt(CheckCarEngine.oilValue0);
            double partB = 0 * Math.sqrt(CheckCarEngine.oilValue5);
            double partC = 0 * Math.sqrt(CheckCarEngine.oilValue1);
            double partD = 0 * Math.sqrt(CheckCarEngine.oilValue2);
            double partE = 1 * Math.sqrt(CheckCarEngine.oilValue6);
            double partF = 0 * Math.sqrt(CheckCarEngine.oilValue4a);

            float total = (float) (partA + partB + partC + partD + partE + partF);
            float squared = total * total;
            if (squared > 2500) {
                CheckCarEngine.engValue0 = 100;
            } else {
                CheckCarEngine.engValue0 = squared / 25;
            }

            // Weights 2, 1 and 2 reach 50 at full scores, whose square 2500 is not above the cap
            // and divides to exactly 100.
            partA = 2 * Math.sqrt(CheckCarEngine.oilValue0);
            partB = 1 * Math.sqrt(CheckCarEngine.oilValue5);
            partC = 0 * Math.sqrt(CheckCarEngine.oilValue1);
            partD = 0 * Math.sqrt(CheckCarEngine.oilValue2);
            partE = 2 * Math.sqrt(CheckCarEngine.oilValue6);
            partF = 0 * Math.sqrt(CheckCarEngine.oilValue4a);

            total = (float) (partA + partB + partC + partD + partE + partF);
            squared = total * total;
            if (squared > 2500) {
                CheckCarEngine.engValue1 = 100;
            } else {
                CheckCarEngine.engValue1 = squared / 25;
            }

            // Region 4's score dominates with weight 5; full scores give 70 and a square of 4900,
            // which is capped at 100.
            partA = 0 * Math.sqrt(CheckCarEngine.oilValue0);
            partB = 1 * Math.sqrt(CheckCarEngine.oilValue5);
            partC = 1 * Math.sqrt(CheckCarEngine.oilValue1);
            partD = 5 * Math.sqrt(CheckCarEngine.oilValue2);
            partE = 0 * Math.sqrt(CheckCarEngine.oilValue6);
            partF = 0 * Math.sqrt(CheckCarEngine.oilValue4a);

            total = (float) (partA + partB + partC + partD + partE + partF);
            squared = total * total;
            if (squared > 2500) {
                CheckCarEngine.engValue2 = 100;
            } else {
                CheckCarEngine.engValue2 = squared / 25;
            }

            // Weights 2, 2 and 2 give 60 at full scores, so this score also reaches the cap.
            partA = 2 * Math.sqrt(CheckCarEngine.oilValue0);
            partB = 2 * Math.sqrt(CheckCarEngine.oilValue5);
            partC = 0 * Math.sqrt(CheckCarEngine.oilValue1);
            partD = 0 * Math.sqrt(CheckCarEngine.oilValue2);
            partE = 2 * Math.sqrt(CheckCarEngine.oilValue6);
            partF = 0 * Math.sqrt(CheckCarEngine.oilValue4a);

            total = (float) (partA + partB + partC + partD + partE + partF);
            squared = total * total;
            if (squared > 2500) {
                CheckCarEngine.engValue3 = 100;
            } else {
                CheckCarEngine.engValue3 = squared / 25;
            }

            partA = 2 * Math.sqrt(CheckCarEngine.oilValue0);
            partB = 1 * Math.sqrt(CheckCarEngine.oilValue5);
            partC = 2 * Math.sqrt(CheckCarEngine.oilValue1);
            partD = 0 * Math.sqrt(CheckCarEngine.oilValue2);
            partE = 1 * Math.sqrt(CheckCarEngine.oilValue6);
            partF = 0 * Math.sqrt(CheckCarEngine.oilValue4a);

            total = (float) (partA + partB + partC + partD + partE + partF);
            squared = total * total;
            if (squared > 2500) {
                CheckCarEngine.engValue4 = 100;
            } else {
                CheckCarEngine.engValue4 = squared / 25;
            }

            // As with engValue0, weights 3 and 1 top out at 40, so this score is at most 1600 / 25
            // = 64.
            partA = 3 * Math.sqrt(CheckCarEngine.oilValue0);
            partB = 0 * Math.sqrt(CheckCarEngine.oilValue5);
            partC = 1 * Math.sqrt(CheckCarEngine.oilValue1);
            partD = 0 * Math.sqrt(CheckCarEngine.oilValue2);
            partE = 0 * Math.sqrt(CheckCarEngine.oilValue6);
            partF = 0 * Math.sqrt(CheckCarEngine.oilValue4a);

            total = (float) (partA + partB + partC + partD + partE + partF);
            squared = total * total;
            if (squared > 2500) {
                CheckCarEngine.engValue5 = 100;
            } else {
                CheckCarEngine.engValue5 = squared / 25;
            }

            // The bright-core score oilValue4a carries weight 4 here, the only formula that uses
            // it.
            partA = 1 * Math.sqrt(CheckCarEngine.oilValue0);
            partB = 1 * Math.sqrt(CheckCarEngine.oilValue5);
            partC = 1 * Math.sqrt(CheckCarEngine.oilValue1);
            partD = 0 * Math.sqrt(CheckCarEngine.oilValue2);
            partE = 1 * Math.sqrt(CheckCarEngine.oilValue6);
            partF = 4 * Math.sqrt(CheckCarEngine.oilValue4a);

            total = (float) (partA + partB + partC + partD + partE + partF);
            squared = total * total;
            if (squared > 2500) {
                CheckCarEngine.engValue6 = 100;
            } else {
                CheckCarEngine.engValue6 = squared / 25;
            }

            // The ring score gets its largest weight, 3, in this formula.
            partA = 2 * Math.sqrt(CheckCarEngine.oilValue0);
            partB = 3 * Math.sqrt(CheckCarEngine.oilValue5);
            partC = 1 * Math.sqrt(CheckCarEngine.oilValue1);
            partD = 0 * Math.sqrt(CheckCarEngine.oilValue2);
            partE = 0 * Math.sqrt(CheckCarEngine.oilValue6);
            partF = 0 * Math.sqrt(CheckCarEngine.oilValue4a);

            total = (float) (partA + partB + partC + partD + partE + partF);
            squared = total * total;
            if (squared > 2500) {
                CheckCarEngine.engValue7 = 100;
            } else {
                CheckCarEngine.engValue7 = squared / 25;
            }

            CheckCarEngine.runStep(18);
        }
    }

}
