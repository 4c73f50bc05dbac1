package com.pelnenix.bearing.client.util.resource;

import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;

import java.util.Locale;

/**
 * Utility methods for determining the DipFlags. This should
 * only be dependent on the specific device so we'll cache
 * all the values
 */
public abstract class BucketUtil
{
	/**
	 * Both caches fill on first use and are never reset, so a density change while the app runs is
	 * not picked up.
	 */
	private static DisplayBucket cachedResourceBucket = null;
	private static String cachedResourceBucketName = null;

	/**
	 * The resource bucket directory for the drawable resources
	 */
	public static String getResourceBucketDir()
	{
		return "drawable-" + getBucket();
	}
	
	/**
	 * The asset ending for all server side image assets
	 */
	public static String getServerAssetPostfix() 
	{
	    return "android-" + getBucket();
	}

	/**
	 * The bucket in string format
	 */
	static String getBucket()
	{
		if (cachedResourceBucketName == null)
		{        
		    // Locale.ENGLISH keeps lowercasing independent of the device locale; a Turkish locale
		    // would turn the "I" in "LDPI" into a dotless "ı".
		    cachedResourceBucketName = getDisplayBucket().toString().toLowerCase(Locale.ENGLISH);
		}
		
		return cachedResourceBucketName;
	}

	/**
	 * Gets the DisplayBucket for the current device
	 */
	public static DisplayBucket getDisplayBucket()
	{
		if (cachedResourceBucket == null)
		{
			// Example: densityDpi 213 gives HDPI, 400 gives XHDPI, and 640 gives XXHDPI.
			cachedResourceBucket = DisplayBucket.valueOf(ApplicationDelegate.getContext().getResources().getDisplayMetrics().densityDpi);
		}
		return cachedResourceBucket;
	}
	
	/**
	 * This method will parse an image name and replace 
	 * the size flag with the server asset postfix of the
	 * current bucket
	 * Example:
	 * ":size/aFile.png" => "android-xhdpi/aFile.png"
	 * 
	 * @return flaged string
	 */
	public static String parseBucketFlag(String link)
	{
		if (!TextUtils.isEmpty(link) && link.contains(":size"))
		{
			// String.replace substitutes every ":size" in the link, not just the first.
			return link.replace(":size", getServerAssetPostfix());
		}
		return link;
	}

	/**
	 * This is a convenience method for getting the
	 * link to the thumb version of an image. This
	 * is done by adding the keyword "thumb" before the
	 * server asset postfix of the current bucket.
	 *
	 * Example:
	 * ":size/aFile.png" => "thumb-android-xhdpi/aFile.png"
	 * @return link to thumbnail file
	 */
	public static String parseThumbBucketFlag(String link)
	{
		if (!TextUtils.isEmpty(link) && link.contains(":size"))
		{
			return link.replace(":size", String.format("thumb-%s", getServerAssetPostfix()));
		}
		return link;
	}

    /**
     * Prepends the resource bucket directory unless the source already starts with "drawable"
     */
	public static String addBucketPrefixIfNeeded(String src)
	{
        // A null src is returned unchanged. The test is a plain prefix match, so
        // "drawable-hdpi/x.png" is left alone. Example on XHDPI: "icon.png" becomes
        // "drawable-xhdpi/icon.png".
        if (src != null && !src.startsWith("drawable"))
        {
            return getResourceBucketDir() + "/" + src;
        }
        return src;
	}

	/**
	 * Is this an High Resolution display bucket
	 * 
	 */
	public static boolean isHighResBucket()
	{
	    // LDPI falls to the default branch and counts as low resolution.
	    switch (getDisplayBucket())
	    {
	    case MDPI:
        case HDPI:
	        {
	            return false;
	        }
	    case XHDPI:
	    case XXHDPI:
	        return true;
	    default:
	        return false;
	    }
	}

    /**
     * List of the found Android Display buckets. The bucket names are based off of
     * the resource folder names (hdpi, mdpi, etc)
     */
    public static enum DisplayBucket
    {
        LDPI(120),
        MDPI(160),
        HDPI(240),
        XHDPI(320),
        XXHDPI(480);

        private final int _value;

        private DisplayBucket(int value)
        {
            _value = value;
        }

        /**
         * Return the int value of the Bucket
         */
        public int value()
        {
            return _value;
        }

        /**
         * Returns the DisplayBucket for the given int value
         */
        public static DisplayBucket valueOf(final int value)
        {
            switch (value)
            {
                case 120:
                {
                    return LDPI;
                }
                case 160:
                {
                    return MDPI;
                }
                // 213 (DisplayMetrics.DENSITY_TV) is grouped with HDPI. Through nearest it would
                // round down to MDPI.
                case 213:
                case 240:
                {
                    return HDPI;
                }
                case 320:
                {
                    return XHDPI;
                }
                case 480:
                {
                    return XXHDPI;
                }
                default:
                {
                    // Unlisted densities round down to the highest bucket at or below them.
                    // Example: 400 gives XHDPI, 100 gives LDPI.
                    return nearest(value);
                }
            }
        }

        /**
         * Returns the nearest display bucket
         */
        protected static DisplayBucket nearest(final int value)
        {
            // Checks run from the highest bucket down; reordering them would return a lower bucket
            // too early.
            if (value >= XXHDPI.value())
            {
                return XXHDPI;
            }
            else if (value >= XHDPI.value())
            {
                return XHDPI;
            }
            else if (value >= HDPI.value())
            {
                return HDPI;
            }
            else if (value >= MDPI.value())
            {
                return MDPI;
            }
            else
            {
                return LDPI;
            }
        }
    }
}
