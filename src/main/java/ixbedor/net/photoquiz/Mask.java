/*
 * Manages the covered grid laid over a photo. initScaling fits a box with the background's aspect
 * ratio, centred, inside the foreground area. initRaster must follow it to split that box into
 * cols×rows tiles, all covered. uncoverOneTile reveals a random covered tile, clearRaster reveals
 * all, and drawRaster paints the tiles that are still covered. imax is public and counts the tiles
 * not yet picked.
 */
package ixbedor.net.photoquiz;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Random;

class Mask
{

    private Random rand = new Random();

    private int cols;
    private int rows;
    /**
     * inum is the total tile count; array[0..imax-1] holds the indices of tiles still covered, and
     * visible[i] true means tile i is revealed.
     */
    private int inum  ;
    public  int imax  ;
    private float ratioW;
    private float ratioH;
    private float ratio;
    private float left;
    private float top;    
    private float right;
    private float bottom;
    private float maskW;
    private float maskH;
    private float tileX;
    private float tileY;
    private float bgW;
    private float bgH;
    private float fgW;
    private float fgH;

    private boolean[] visible;    

    private int[] array;

    //---------------------------------------------------------------------------

    Mask(RectF bg, RectF fg) {
        initScaling(bg, fg);
    }
    
    //---------------------------------------------------------------------------

    public void initScaling(RectF bg, RectF fg)
    {
        FileHandler.logEntry("initScaling: bg = "+bg+", fg = "+fg);

        // Fits the background's aspect ratio into the foreground area. For example, bg 400×300 and
        // fg 800×400 give ratio min(2, 1.333)=1.333 and a mask of 533.3×400 at left 133.3, top 0,
        // in fg-relative coordinates; a zero-size bg makes the ratios infinite.
        bgW = bg.right-bg.left;
        bgH = bg.bottom-bg.top;

        fgW = fg.right-fg.left;
        fgH = fg.bottom-fg.top;

        ratioW = fgW/bgW;
        ratioH = fgH/bgH;
        ratio  = Math.min(ratioW, ratioH);

        maskW = bgW*ratio;
        maskH = bgH*ratio;

        left   = (fgW-maskW)/2.0f;
        top    = (fgH-maskH)/2.0f;
        right  = left+maskW;
        bottom = top +maskH;
    }   //initScaling

    //---------------------------------------------------------------------------

    public void initRaster(int colsIn, int rowsIn)
    {
        FileHandler.logEntry("initRaster: cols = "+colsIn+", rows = "+rowsIn);
        
        cols = colsIn;
        rows = rowsIn;

        inum = cols*rows;
        imax = inum;

        array   = new int   [inum];
        visible = new boolean[inum];    

        for(int i=0; i<inum; i++)
        {
            array[i]   = i;
            visible[i] = false;
        }

        // Tile size comes from the current mask size, so initScaling must come first, and a later
        // rescale needs a new initRaster.
        tileX = maskW/cols;
        tileY = maskH/rows;
    }   //initRaster

    //---------------------------------------------------------------------------

    public void clearRaster()
    {
        FileHandler.logEntry("clearRaster, imax = "+imax);
        
        for(int i=0; i<inum; i++)
        {
            visible[i] = true;
        }

        // Setting imax to 0 makes uncoverOneTile do nothing until the next initRaster.
        imax = 0;
    }   //clearRaster

    //---------------------------------------------------------------------------

    public void drawRaster(Canvas canvas, Paint paint)
    {
        FileHandler.logEntry("drawRaster; imax = "+imax);

        for(int i=0; i<inum; i++)
        {
            // Tiles are numbered row by row, e.g. with 3 columns tile 7 sits at x=1, y=2.
            int x = i%cols;
            int y = i/cols;

            float left = this.left+x*tileX;
            float top  = this.top +y*tileY;

            float rght = left+tileX;
            float btom = top +tileY;

            // Only covered tiles are painted; revealed tiles let the photo show through.
            if(visible[i] == false)
                canvas.drawRect(left, top, rght, btom, paint);

        }
    }   //drawRaster

    //---------------------------------------------------------------------------

    public void uncoverOneTile()
    {
        FileHandler.logEntry("uncoverOneTile; imax = "+imax);
        
        if(imax > 0) {
            // The random pick is taken only from the imax covered tiles still in the front part of
            // array.
            int help = rand.nextInt(imax);

            FileHandler.logEntry("help = "+help);
            
            int i = array[help];
            visible[i] = true;

            // Removes the picked index by shifting later entries left; the indices are unique, so
            // exactly one match shifts.
            for(int j=0; j<imax; j++)
                if(array[j] == i)
                    for (int k=j; k<imax-1; k++)
                        array[k] = array[k + 1];
            
            imax--;
        }
    }   //uncoverOneTile

    //---------------------------------------------------------------------------

}   //Mask

//-------------------------------------------------------------------------------
//-------------------------------------------------------------------------------
