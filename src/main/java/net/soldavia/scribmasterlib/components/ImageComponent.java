/*
 * Loads a file-backed image into an SVGImage, decoding it at a size sampled for the view, and
 * stores the bitmap through the image cache. For a newly added image it also builds a matrix that
 * fits the bitmap into the view, shrinks it about the view centre and maps it through the inverse
 * zoom. It then makes the image the only selection and asks the listener to switch to selection
 * mode. A failed decode is reported to the listener, not thrown.
 */
package net.soldavia.scribmasterlib.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;

import net.soldavia.scribmasterlib.ImageCache;
import net.soldavia.scribmasterlib.SpecialEventListener;
import net.soldavia.scribmasterlib.page.LayerContainer;
import net.soldavia.scribmasterlib.svglib.tree.SVGImage;
import net.soldavia.scribmasterlib.utils.BitmapHelper;

public class ImageComponent {
    /**
     * Fraction of the fitted size that a new image takes, e.g. a fit 800 px wide becomes 600 px,
     * still centred in the view.
     */
    public static final float SIZEFACTOR = 0.75f;
    protected int width;
    protected int height;
    protected LayerContainer layerContainer;
    protected SpecialEventListener specialEventListener;
    protected ImageCache imageCache;

    protected Matrix tempMatrix = new Matrix();
    

    /**
     * 
     * @param width width of View
     * @param height height of View
     * @param layerContainer layerContainer to handle the original image
     */
    public ImageComponent(int width, int height, LayerContainer layerContainer, SpecialEventListener specialEventListener, ImageCache imageCache){
        this.width=width;
        this.height= height;
        this.layerContainer=layerContainer;
        this.imageCache = imageCache;
        this.specialEventListener = specialEventListener;
    }
    
   

    /**
     * load image into SVGImage and fit it into screen
     * @param svgImage 
     * @param context
     * @param isNew true if image was just added
     * @param zoomMatrix the current zoomMatrix
     */
    public void reloadImage(SVGImage svgImage, Context context, boolean isNew, Matrix zoomMatrix){
        // Null or empty paths and paths starting with "data" are skipped, leaving that image
        // untouched.
        if ((svgImage.getPath()!=null) && (!svgImage.getPath().equals("")) && (!svgImage.getPath().startsWith("data"))){
            BitmapFactory.Options dims = new BitmapFactory.Options();
            Bitmap cachedFromFile = BitmapHelper.decodeSampledBitmap(svgImage.getPath(), width, height, dims);
            // The MIME type is taken from the decode options before the null check, so it is set
            // even when decoding returns no bitmap.
            svgImage.setMime(dims.outMimeType);
            if (cachedFromFile==null){
                if (specialEventListener !=null) specialEventListener.onGenericError(new Exception("could not load image."));
            } else {
            
                imageCache.setBitmapIntoSVGImage(svgImage, cachedFromFile);
                
                if (isNew){
                    RectF src = new RectF(0,0,svgImage.getCacheBitmap().getWidth(), svgImage.getCacheBitmap().getHeight());
                    RectF dst = new RectF(0,0, width, height);

                    Matrix matrix = new Matrix ();
                    // CENTER keeps the aspect ratio: a 400x200 bitmap in an 800x600 view scales by
                    // min(2, 3) = 2 to 800x400. SIZEFACTOR then shrinks it about the view centre
                    // to 600x300.
                    matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
                    matrix.postScale(SIZEFACTOR, SIZEFACTOR, width/2f, height/2f);
                    // Inverting the current zoom turns the screen placement into drawing
                    // coordinates, so under that zoom the image appears where it was placed on
                    // screen.
                    zoomMatrix.invert(tempMatrix);
                    matrix.postConcat(tempMatrix);
        
                    svgImage.setMatrix(matrix);
                    layerContainer.deselectAll();
                    layerContainer.addSelected(svgImage);
                    if (specialEventListener != null) specialEventListener.switchToSelectionMode(false);
                }
            }
    }

  }

    public ImageCache getImageCache() {
        return imageCache;
    }

}
