package com.pelnenix.bearing.rs;

import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;

/**
 * The app's "rotator" script (the class the RenderScript build makes from rotator.rs), done on the CPU in Java.
 * Each kernel fills every pixel of the output allocation from the input image set with set_inImage, whose size
 * is given by set_inWidth/set_inHeight. The kernel names say which way the stored image is turned, as
 * BitmapTransformer uses them: rotate_270_clockwise turns it 90 degrees clockwise (its EXIF 90 case, the same
 * result as its Matrix.postRotate(90) fallback), rotate_90_clockwise turns it 90 degrees counter-clockwise.
 */
public class ScriptC_rotator {
    private int inWidth;
    private int inHeight;
    private Allocation inImage;

    public ScriptC_rotator(RenderScript rs) {
    }

    public void set_inWidth(int inWidth) {
        this.inWidth = inWidth;
    }

    public void set_inHeight(int inHeight) {
        this.inHeight = inHeight;
    }

    public void set_inImage(Allocation inImage) {
        this.inImage = inImage;
    }

    public void forEach_rotate_90_clockwise(Allocation ain, Allocation aout) {
        run(aout, 270);
    }

    public void forEach_rotate_180(Allocation ain, Allocation aout) {
        run(aout, 180);
    }

    public void forEach_rotate_270_clockwise(Allocation ain, Allocation aout) {
        run(aout, 90);
    }

    /** Writes the input image turned by the given degrees clockwise into out. */
    private void run(Allocation out, int degrees) {
        int outWidth = out.getType().getX();
        int outHeight = out.getType().getY();
        boolean swapped = degrees != 180;
        if (outWidth != (swapped ? inHeight : inWidth) || outHeight != (swapped ? inWidth : inHeight)) {
            throw new IllegalArgumentException("output size " + outWidth + "x" + outHeight
                    + " does not fit a " + degrees + " degree turn of " + inWidth + "x" + inHeight);
        }
        int[] in = new int[inWidth * inHeight];
        inImage.copyTo(in);
        int[] pixels = new int[outWidth * outHeight];
        for (int y = 0; y < outHeight; y++) {
            for (int x = 0; x < outWidth; x++) {
                int inX;
                int inY;
                if (degrees == 90) {
                    inX = y;
                    inY = inHeight - 1 - x;
                } else if (degrees == 270) {
                    inX = inWidth - 1 - y;
                    inY = x;
                } else {
                    inX = inWidth - 1 - x;
                    inY = inHeight - 1 - y;
                }
                pixels[y * outWidth + x] = in[inY * inWidth + inX];
            }
        }
        out.copyFrom(pixels);
    }
}
