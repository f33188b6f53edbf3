package com.adobe.ayv.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;
import android.util.DisplayMetrics;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.articlemodel.Asset;
import com.adobe.ayv.articlemodel.Dimension;
import com.adobe.ayv.articlemodel.Overlay;
import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.content.MemoryManager;
import com.adobe.ayv.content.delegates.IContentLifecycle;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.utils.BitmapUtils;
import com.adobe.ayv.utils.DeviceUtils;
import com.adobe.ayv.utils.FileUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * BitmapFactory handles loading and decoding bitmaps from the disk. It supports
 * decoding of any bitmap size by downsampling to an image resolution
 * appropriate for the device.
 */
@Singleton
public class BitmapFactory
{
    //#region Constants and Fields
    /**
     * The maximum size of a bitmap.
     */
    public static final int MAX_BITMAP_SIZE = getMaxBitmapSize();

    /**
     * The file utils it's used to normalize unicode characters in file paths
     */
    @Inject
    FileUtils _fileUtils;
    
    /**
     * reference to DPS settings
     */
    @Inject
    SettingsService _settingService;

    /**
     * reference to device utils for device paramters.
     */
    @Inject
    static DeviceUtils _deviceUtils;
	
	/**
	 * BitmapUtils to access Bitmap functionality.
	 */
    @Inject
    BitmapUtils _bitmapUtils;
    
    /**
     * The BitmapPool to reuse resources.
     */
    @Inject
    BitmapPool _bitmapPool;
    
    /**
     * The memory manager.
     */
    @Inject
    MemoryManager _memoryManager;

    //#endregion

    //#region Constructor
    /**
     * Constructor; dependencies are injected from the application graph.
     */
    @Inject
    public BitmapFactory()
    {
        // Fields are filled here from the application graph, so an instance built with plain new
        // already has its dependencies.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }
    //#endregion

    //#region Public Methods
    
    /****
     * Decodes the specified bitmap asset without getting it from the
     * bitmap pool.
     * @param article - The article.
     * @param overlay - The overlay.
     * @param overlayState - The state of the overlay
     * @param bitmapAsset - The bitmap asset description.
     * @param recycledOptions - Provides recycled options structure.
     * @return The bitmap options.
     */
    public Options decodeAssetWithoutBitmapPool(
    		final Article article,
    		final Overlay overlay,
    		final IContentLifecycle.LifecycleState overlayState,
    		final Asset bitmapAsset,
    		Options recycledOptions)
    {
        // Null options mean a fresh decode. The options are mutable so that the decoded bitmap can
        // later be handed back as inBitmap and reused.
        if (recycledOptions == null)
        {
        	recycledOptions = new Options();
        	recycledOptions.inMutable = true;
        	recycledOptions.inSampleSize = getMinimumInSampleSize(bitmapAsset.size);
        }
        else if (recycledOptions.inBitmap != null && 
        		(recycledOptions.inSampleSize != 1 || 
        		 bitmapAsset.size.width != recycledOptions.inBitmap.getWidth() ||
        		 bitmapAsset.size.height != recycledOptions.inBitmap.getHeight()))
        {
        	// The passed inBitmap does not match the asset, so it is a leftover
        	// that we don't need. Get rid of it and make a new one.
        	recycledOptions.inBitmap.recycle();
        	// A recycled bitmap left in inBitmap would be passed to the decoder, so it is cleared.
        	// Reuse is kept only at sample size 1 with an exact width and height match.
        	recycledOptions.inBitmap = null;
            recycledOptions.inSampleSize = getMinimumInSampleSize(bitmapAsset.size);
        }

        // Load the image.
        Bitmap bitmap = null;
        final String filename = bitmapAsset.uri.getPath();
        try
        {
            // The result stays null when decoding fails or runs out of memory.
            bitmap = android.graphics.BitmapFactory.decodeFile(filename, recycledOptions);
        }
        catch (OutOfMemoryError ex)
        {
            // Out of memory is reported to the memory manager rather than thrown, and the method
            // still returns the options.
            _memoryManager.onOutOfMemory(overlay, overlayState);
        }

        // The decoded bitmap, or null, goes back to the caller through inBitmap. Passing the same
        // options again reuses it when the asset size still matches.
        recycledOptions.inBitmap = bitmap;

        return recycledOptions;
    }
    
    /**
     * Attemps to load a bitmap from a file at the scale necessary for display. Recycles bitmaps.
     * 
     * @param filename The file name of the bitmap.
     * @return a reference counted bitmap from the bitmap pool.
     */
    public RefCountedBitmap decodeFile(final String filename)
    {
        RefCountedBitmap refCountedBitmap = null;
        // The normalized path is used for both the bounds pass and the pixel decode.
        final String nomaliseFileName = _fileUtils.normalizeUnicodeInFilePath(filename);
        Dimension originalDimensions = getDimensions(nomaliseFileName);
        final int sampleSize = getMinimumInSampleSize(originalDimensions);
        // Example: a 5000x3000 file with a 2048 limit gives sample size 4 and a target of
        // 1250x750.
        originalDimensions = getScaledDimensions(originalDimensions, sampleSize);

        // Pooled bitmaps are reused only for unscaled decodes. Scaled decodes always allocate a
        // new bitmap.
        if (sampleSize == 1)
        {
            // Check if a bitmap can be reused.
            refCountedBitmap = _bitmapPool.getBitmap(originalDimensions, Bitmap.Config.ARGB_8888, false);
            if (refCountedBitmap != null)
            {
                // Reuse the bitmap
                final Options options = _bitmapUtils.createOptionsToRecycle(refCountedBitmap.getBitmap(), sampleSize);
                final Bitmap decodedBitmap = android.graphics.BitmapFactory.decodeFile(nomaliseFileName, options);

                // The decode counts as reused only when the decoder wrote into the pooled bitmap
                // itself. Otherwise the pool reference is released and no fresh decode is
                // attempted.
                if (decodedBitmap != null && (decodedBitmap == refCountedBitmap.getBitmap()))
                {
                    // Reuse and resize the bitmap.
                    refCountedBitmap.setOptions(options);
                }
                else
                {
                    refCountedBitmap.release();
                    refCountedBitmap = null;
                }
            }
        }
        else
        {
            // Create a new bitmap.
            final Options options = _bitmapUtils.createOptionsToRecycle(null, sampleSize);
            final Bitmap decodedBitmap = android.graphics.BitmapFactory.decodeFile(nomaliseFileName, options);

            refCountedBitmap = _bitmapPool.refCountBitmap(decodedBitmap, options);
        }

        // Either path can end with null, which is logged and returned to the caller.
        if (refCountedBitmap == null)
        {
            DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeFile failed.");
        }
        
        return refCountedBitmap;
    }

    /**
     * Gets the minimum in sample size to ensure that a bitmap of the specified
     * dimension will fit into memory.
     * @param originalDimensions - The original dimension of the image.
     * @return The minimum in sample size. 1 represents no scaling.
     */
    public int getMinimumInSampleSize(final Dimension originalDimensions)
    {
        int inSampleSize = 1;
        // Only the longer side decides the scale. Sizes at or below the limit need no scaling.
        if (originalDimensions.width > MAX_BITMAP_SIZE || originalDimensions.height > MAX_BITMAP_SIZE)
        {
            final int maxDimension = (int) (originalDimensions.width > originalDimensions.height ? Math
                    .ceil((double) originalDimensions.width / MAX_BITMAP_SIZE) : Math
                    .ceil((double) originalDimensions.height / MAX_BITMAP_SIZE));

            // Rounds up to a power of two, since the platform decoder uses powers of two. Example:
            // 5000 / 2048 rounds up to 3, log2(3) is about 1.58, rounded up to 2, giving 4.
            final double log = Math.log(maxDimension) / Math.log(2);
            final int pow = (int) Math.ceil(log);
            inSampleSize = (int) Math.pow(2, pow);
        }

        return inSampleSize;
    }

    /**
     * Gets the scaled down dimensions of a bitmap.
     * @param originalDimensions - The original dimension.
     * @param inSampleSize - The in sample size of the image.
     * @return The new dimension of the image.
     */
    public Dimension getScaledDimensions(final Dimension originalDimensions, int inSampleSize)
    {
        Dimension dimension = originalDimensions;
        // A value of 1 returns the same Dimension instance, not a copy.
        if (inSampleSize < 1)
        {
            throw new IllegalArgumentException("inSample size must be greater than 0");
        }
        else if (inSampleSize != 1)
        {
            // Integer division truncates, e.g. 5001 / 4 gives 1250.
            dimension = new Dimension(originalDimensions.width / inSampleSize, originalDimensions.height / inSampleSize);
        }

        return dimension;
    }
    
    /**
     * Copy and Create a RefCountedPdfBitmap from a source bitmap.
     * @param sourceBitmap is a bitmap.
     * @return RefCountedPdfBitmap.
     */
    public RefCountedPdfBitmap copyAndCreateRefCountedPdfBitmap(final Bitmap sourceBitmap)
    {
        RefCountedPdfBitmap refPdfBitmap = null;
        if (sourceBitmap != null)
        {
            // The pool is drained before copying, so the copy has room to be allocated.
            if (!_bitmapPool.canCreateBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), sourceBitmap.getConfig()))
            {
                _bitmapPool.drain();
            }

            // The copy keeps the source config and mutability. The source bitmap stays with the
            // caller.
            final Bitmap bitmapCopy = sourceBitmap.copy(sourceBitmap.getConfig(), sourceBitmap.isMutable());
            // The copy is full size, so the sample size is 1.
            final Options options = _bitmapUtils.createOptionsToRecycle(bitmapCopy, 1);
            refPdfBitmap = _bitmapPool.refCountPdfBitmap(bitmapCopy, options);
            
        }
        return refPdfBitmap;
    }
    
    /**
     * Release all the native resources held by the bitmap pool.
     * @param dumpWeakRefBitmaps - Whether weakly referenced bitmaps are dumped as well.
     */
    public void releaseResources(boolean dumpWeakRefBitmaps)
    {
        _bitmapPool.releaseResources(dumpWeakRefBitmaps);
    }

    //#endregion

    //#region Methods

    /**
     * Gets the dimensions of an file without having to completely load it into memory.
     * Caveat: You better be pretty damn sure the file is an image.
     * @param filename The filename of the image.
     * @return The dimensions of the image.
     */
    private Dimension getDimensions(final String filename)
    {
        final Options out = new Options();
        // Only the header is read and no pixels are allocated. The platform sets outWidth to -1
        // when the file cannot be decoded.
        out.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(filename, out);
        return new Dimension(out.outWidth, out.outHeight);
    }
    
    /**
     * Gets the maximum bitmap side dimension, based on the size of the display.
     * @return A dimension in pixels.
     */
    private static int getMaxBitmapSize()
    {
        // This runs during static initialization, so the limit is fixed once per process from the
        // system display metrics.
        final DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int maxBitmapSize = Math.max(metrics.widthPixels, metrics.heightPixels);
        // Example: a 1920x1080 screen gives 2048, and a 2560x1600 screen gives 4096. Anything
        // larger is logged and capped at 4096.
        if (maxBitmapSize <= 2048) 
        {
            maxBitmapSize = 2048;
        }
        else if (maxBitmapSize > 2048 && maxBitmapSize <= 4096)
        {
            maxBitmapSize = 4096;
        }
        else
        {
            DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize NOT SUPPORTED(%d)", maxBitmapSize);
            maxBitmapSize = 4096;
        }
        
        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize = %d", maxBitmapSize);

        return maxBitmapSize;
    }
    
    //#endregion
}
