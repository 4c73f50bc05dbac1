// Stand-in for the support RenderScript Allocation (android.support.v8.renderscript): a CPU copy of a bitmap's
// ARGB pixels that Java "scripts" read and write, copied back to a bitmap with copyTo.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {
    public static final int USAGE_SCRIPT = 0x0001;

    public enum MipmapControl {
        MIPMAP_NONE
    }

    private final Type type;
    private final int[] pixels;

    private Allocation(int width, int height) {
        type = new Type(width, height);
        pixels = new int[width * height];
    }

    /** Copies the bitmap's pixels, so the bitmap may be recycled afterwards. */
    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap, MipmapControl mips, int usage) {
        // Ignores rs, mips and usage, which the library's Allocation is made with.
        Allocation allocation = new Allocation(bitmap.getWidth(), bitmap.getHeight());
        bitmap.getPixels(allocation.pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return allocation;
    }

    public Type getType() {
        return type;
    }

    public void copyTo(int[] data) {
        System.arraycopy(pixels, 0, data, 0, pixels.length);
    }

    public void copyFrom(int[] data) {
        System.arraycopy(data, 0, pixels, 0, pixels.length);
    }

    public void copyTo(Bitmap bitmap) {
        if (bitmap.getWidth() != type.getX() || bitmap.getHeight() != type.getY()) {
            throw new IllegalArgumentException("bitmap size does not match the allocation");
        }
        bitmap.setPixels(pixels, 0, type.getX(), 0, 0, type.getX(), type.getY());
    }
}
