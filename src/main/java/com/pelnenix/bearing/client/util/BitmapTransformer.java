package com.pelnenix.bearing.client.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.rs.ScriptC_rotator;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.MemoryChecker;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Decodes, downsamples and EXIF-rotates image files into bitmaps. Methods that rotate recycle the
 * bitmap they are given, so callers must use only the returned one.
 */
public class BitmapTransformer {
	private static final String TAG = BitmapTransformer.class.getSimpleName();

	// =========================================================================
	// ========================= Private Methods ===============================
	// =========================================================================
	
	private static int getRotation(String filePath) {
        // Maps EXIF orientation to clockwise degrees (0, 90, 180 or 270). Flipped, transposed or
        // missing tags all give 0, so the image is kept as stored.
        int rotation = 0;

        try {
            ExifInterface exifInterface = new ExifInterface(filePath);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch(orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            // A file whose EXIF can't be read is treated as unrotated rather than failing the
            // decode.
            CCLogger.warn(TAG, "decodeBitmap", String.format("Unable to determine rotation of image at %s", filePath));
        }

        return rotation;
    }
	
	/**
	 * A core method used to rotate a bitmap by a certain number of degrees. The rotation is done with
	 * RenderScript; if that fails, the bitmap is rotated in memory instead.
	 * 
	 * Note: the passed bitmap may be recycled by this call
	 * @param bitmap - the bitmap to be rotated
	 * @param rotation - the number of degrees to rotate the image by
	 */
	private static Bitmap getRotatedBitmap(Bitmap bitmap, int rotation) {
        // Returns the same object without recycling it; only a non-zero rotation consumes the
        // input.
        if (rotation == 0) {
            // Just return the bitmap as is, can't do much with it.
            return bitmap;
        }


        Bitmap bitmapOut;

        try {
            // store the RenderScript app context
            RenderScript renderScript = RenderScript.create(ApplicationDelegate.getContext());
            // store the reference to the script
            ScriptC_rotator script = new ScriptC_rotator(renderScript);

            script.set_inWidth(bitmap.getWidth());
            script.set_inHeight(bitmap.getHeight());

            // use the properties to allocate I/O
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // For 90 and 270 the output swaps width and height, e.g. a 4000x3000 input gives a
            // 3000x4000 output; 180 keeps the size.
            Bitmap.Config config = bitmap.getConfig();

            Allocation bitmapIn = Allocation.createFromBitmap(renderScript, bitmap,
                    Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);

            // set the script's input
            script.set_inImage(bitmapIn);

            // create outbound Bitmap
            bitmapOut = rotation == 180 ? Bitmap.createBitmap(width, height, config) : Bitmap.createBitmap(height, width, config);
            Allocation bitmapOutAllocation = Allocation.createFromBitmap(renderScript, bitmapOut,
                    Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);

            switch (rotation) {
                case 90:
                    script.forEach_rotate_270_clockwise(bitmapOutAllocation, bitmapOutAllocation);
                    break;
                case 180:
                    script.forEach_rotate_180(bitmapOutAllocation, bitmapOutAllocation);
                    break;
                case 270:
                    script.forEach_rotate_90_clockwise(bitmapOutAllocation, bitmapOutAllocation);
                    break;
            }

            // copy Allocation back to bitmap
            bitmapOutAllocation.copyTo(bitmapOut);
            // The input is recycled only after the copy succeeds, so an exception before this
            // point leaves valid pixels for the in-memory fallback.
            bitmap.recycle();

            renderScript.destroy();

            return bitmapOut;
        } catch (Exception e) {
            CCLogger.warn(TAG, "getRotatedBitmap", "Renderscript Error - " + e.getMessage());
            // Couldn't use Renderscripts for some reason, so fall back to rotating
            // the full bitmap in memory.
            return rotateBitmapInMemory(bitmap, rotation);
        }
    }
	
	/**
	 * Rotate's bitmap in memory. This will require allocating a full bitmap in memory of (bitmap.width x bitmap.height).
	 * If there isn't enough memory for it, the original bitmap is returned unrotated.
	 */
	private static Bitmap rotateBitmapInMemory(Bitmap bitmap, int rotation) {
		// MemoryChecker reports a shortage by throwing. The bitmap then comes back unrotated and
		// unrecycled, so callers can't assume the result is rotated.
		try {
			MemoryChecker.canAllocateBitmap(bitmap.getWidth(), bitmap.getHeight());
		} catch (MemoryChecker.MemoryCheckError error) {
    		CCLogger.warn(TAG, "getRotatedBitmap", "Unable to rotate bitmap - " + error.getMessage());
    		return bitmap;
    	} 

		Matrix matrix = new Matrix();
		matrix.postRotate(rotation);

		// createBitmap allocates a second full-size bitmap, which is why memory is checked first.
		// The source is recycled only once the copy exists.
		Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		bitmap.recycle();
        return rotatedBitmap;


	}

    /**
     * Returns null for an empty path or a file BitmapFactory can't read. maxWidth and maxHeight
     * only steer the power-of-two sample size, so the result can be larger than them.
     */
    private static Bitmap getSizedBitmap(String imagePath, int maxWidth, int maxHeight) {
		if (TextUtils.isEmpty(imagePath)) {
			return null;
		}
		// First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    // The bounds-only pass reads the dimensions without allocating pixels, so the sample size
	    // is known before the full decode.
	    options.inJustDecodeBounds = true;
	    BitmapFactoryInstrumentation.decodeFile(imagePath, options);
	    
	    // Non-positive dimensions mean the file couldn't be decoded as an image.
	    if (options.outWidth > 0 && options.outHeight > 0) {
	    	
		    // Calculate inSampleSize
		    options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);
	
		    // Decode bitmap with inSampleSize set
		    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		    // ARGB_8888 costs 4 bytes per pixel. inJustDecodeBounds must be reset, or the second
		    // decode would again return no pixels.
		    options.inJustDecodeBounds = false;

            // BitmapFactory ignores EXIF orientation, so the orientation is read separately and
            // applied after decoding.
            int rotation = getRotation(imagePath);
		    return getRotatedBitmap(BitmapFactoryInstrumentation.decodeFile(imagePath, options), rotation);
	    } else {
	        return null;
	    }
	}
	
	// =========================================================================
	// ========================= Public Methods ================================
	// =========================================================================
	
	public static String getPathForGalleryImage(Context context, Uri imageUri) {
		if (imageUri == null) {
			return null;
		}
		// Falls back to the URI's own path when the resolver finds no file path.
		String uriPath = ImageFilePath.getPath(context, imageUri);
		if (TextUtils.isEmpty(uriPath)) {
			uriPath = imageUri.getPath();
		}
		return uriPath;
	}
	
	/**
	 * 2048x1536 is the target for picking the sample size, not a hard cap.
	 */
	public static Bitmap getSizedBitmap(String imagePath) {
		return getSizedBitmap(imagePath, 2048, 1536);
	}
	
	public static Bitmap getThumbnail(Uri imageUri) {
		if (imageUri == null) {
			return null;
		}
		return getSizedBitmap(getPathForGalleryImage(ApplicationDelegate.getContext(), imageUri), 200, 200);
	}
	
	public static Bitmap getThumbnail(String imageFilePath) {
		return getSizedBitmap(imageFilePath, 200, 200);
	}
		
	/**
	 * Picks the largest power of two that keeps both sampled dimensions above the request. E.g.
	 * 4000x3000 for 200x200 gives 8 (500x375); 8000x6000 for 2048x1536 gives 2 (4000x3000).
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    if (height > reqHeight || width > reqWidth) {

	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;

	        while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
	            inSampleSize *= 2;
	        }
	    }
	    return inSampleSize;
	}
	
	public static Bitmap getBitmapWithFixedDeviceWidth(String imageFilePath) {
	    Display display = ((WindowManager) ApplicationDelegate.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    int width = size.x;
	    return getSizedBitmap(imageFilePath, width, Integer.MAX_VALUE);
	}
	
	/**
	 * Rewrites the file in place as a JPEG at quality 90 with the pixels physically rotated. The
	 * image may also be downsampled to the given bounds. Does nothing when EXIF reports no
	 * rotation.
	 */
	public static void normalizeImageRotation(String filePath, int maxWidth, int maxHeight) {
		int rotation = getRotation(filePath);
		if (rotation != 0) {
			// Write a new rotated picture
			Bitmap rotatedPicture = BitmapTransformer.getSizedBitmap(filePath, maxWidth, maxHeight);
			if (rotatedPicture != null) {
				FileOutputStream stream;
				try {
					stream = new FileOutputStream(filePath);
					// Bitmap.compress writes no EXIF data, so readers won't rotate the rewritten
					// file a second time.
					rotatedPicture.compress(Bitmap.CompressFormat.JPEG, 90, stream);
					stream.flush();
					stream.close();
				} catch (IOException e) {
					CCLogger.error(TAG, "normalizeImageRotation", "failed to save camera picture", e);
				}
			}
		}
	}
}
