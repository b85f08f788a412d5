/*
 * Decodes and allocates bitmaps while recycling pixel memory through a shared pool of
 * soft-referenced mutable bitmaps. Callers first read an image's bounds into an ImageSize and pick
 * a power-of-two sample size against limits taken from the screen or given directly; decode
 * options then reuse a caller bitmap or a pooled one before any new allocation. LruBitmapPool is
 * also a keyed LRU cache of PooledDrawables weighed by allocation size: entries leaving the cache
 * are marked recycled and their bitmaps go back to the static pool. Before allocating, and after
 * an OutOfMemoryError, the code asks MemoryManager to free memory and retries once. init must run
 * before getInstance returns anything and before any LruBitmapPool is constructed.
 */
package com.meldetec.rutando.help.JGUtilManager;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import com.meldetec.library.extensions.BitmapLoader;
import com.meldetec.library.extensions.cache.LruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * android.graphics.Bitmap reutilizable.
 *
 * Es importante utilizar una muestra del bitmap origen, no el original, encima de la pantalla. En estos casos, habrá que tener
 * en cuenta si el bitmap debe ser modificable (o no)
 */
public class BitmapManager implements BitmapLoader {

    private float density;

    /**
     * Size bucket from the smallest screen width in dp: 0 below 600, 1 from 600 to 719, 2 from 720
     * up.
     */
    private int sizeClass;

    /**
     * In portrait the width and height pixels are swapped, so these hold the display measured as
     * if it were in landscape.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Larger of the two ratios against a 480x320 reference screen.
     */
    private float scale;
    /**
     * Set to the same density as dpScale, so dpToPx and dpToPxScaled currently give the same
     * result.
     */
    private float pxScale;
    private float dpScale;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                                                                                CONSTANTES //
    ///////////////////////////////////////////////////////////////////////////////////////////////
    
    private static final double LN2 = Math.log(2);
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                                                                                AUXILIARES //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private BitmapFactory.Options buildOptions(Bitmap inBitmap, ImageSize imageSize) {
        // Decode straight into the caller's bitmap only when it can take the sampled size;
        // otherwise hand it back to the pool, which keeps it only if mutable and non-null, and
        // build options that look for another pooled bitmap.
        if (inBitmap != null && LruBitmapPool.canReuse(inBitmap, imageSize)) {
            BitmapFactory.Options res = new BitmapFactory.Options();
            res.inMutable = true;
            res.inSampleSize = imageSize.sampleSize;
            res.inBitmap = inBitmap;
            return res;
        } else {
            LruBitmapPool.returnToPool(inBitmap);
            return LruBitmapPool.buildDecodeOptions(imageSize);
        }
    }

    /**
     * Picks a power-of-two decode factor so the sampled image stays around the given limits, and
     * stores it in imageSize, which also updates its byte count. Example: 1600x1200 with limits
     * 400x300 starts at 1; halves are 800x600, 800>400 and 600>300 so it doubles to 2; then
     * 600/2=300 is not above 300 and the loop ends at 2, giving 800x600 and 1,920,000 bytes.
     */
    public static int computeSampleSize(ImageSize imageSize, int maxWidth, int maxHeight) {

        int sampleSize = 1;
        if (imageSize.height > maxHeight || imageSize.width > maxWidth) {

            // Very large images start with a sample size of 2
            if (imageSize.width > 1920 || imageSize.height > 1920)
                sampleSize = 2;

            // The loop needs both halved sides above their limits to double again, so it stops as
            // soon as either side reaches its limit. An image over 1920 starts at 2: for 4000x3000
            // against 1000x800 the halves are 2000x1500, and 1500/2=750 is not above 800, so the
            // result stays 2.
            final int halfHeight = imageSize.height / 2;
            final int halfWidth = imageSize.width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            //   height and width larger than the requested height and width.
            while ((halfHeight / sampleSize) > maxHeight && (halfWidth / sampleSize) > maxWidth) {
                sampleSize *= 2;
            }
        }
        // Done even when no sampling is needed, resetting the size to factor 1.
        imageSize.setSampleSize(sampleSize);
        
        return sampleSize;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                                                                          SINGLETON PATTERN //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private static BitmapManager instance;

    /**
     * Null until init has run.
     */
    public static BitmapManager getInstance() {
        return instance;
    }

    public static void init(Context context) {
        if (instance == null) {
            // Set before construction so every LruBitmapPool created later copies these resources
            // into its own field.
            LruBitmapPool.appResources = context.getResources();
            instance = new BitmapManager(context);
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                                                          SINGLETON, CONSTRUCCION Y ESTADO //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public BitmapManager(Context context) {

        DisplayMetrics dm;

        density = context.getResources().getDisplayMetrics().density;

        // Read in dp, so the thresholds below are independent of pixel density.
        int smallestScreenWidthDp = context.getResources().getConfiguration().smallestScreenWidthDp;
        if (smallestScreenWidthDp < 600)
            sizeClass = 0;
        else if (smallestScreenWidthDp < 720)
            sizeClass = 1;
        else sizeClass = 2;

        dm = context.getResources().getDisplayMetrics();

        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
        } else {
            screenWidth = dm.heightPixels;
            screenHeight = dm.widthPixels;
        }

        // The second term divides ints, so the fraction is dropped: for 1920x1080 it is max(4.0,
        // 1080/320=3) = 4.0.
        scale = Math.max(((float) screenWidth/480.0f), screenHeight / 320);
        pxScale = dm.density;
        dpScale = dm.density;
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                                                                                     PUBLIC //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public float getDensity() {
        return density;
    }

    /**
     * Example: at density 2.0, 10.4 dp becomes round(20.8) = 21 px.
     */
    public int dpToPx(float dps) {
        return Math.round(dps * pxScale);
    }

    public int dpToPxScaled(float dps) {
        return Math.round(dps * dpScale);
    }

    // TODO: depende del estado (tabla, portrait, landscape)
    public boolean isReversedOrientation(Context context) {
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        // Without a window service the answer defaults to true.
        if (windowManager == null)
            return true;
        int rot = windowManager.getDefaultDisplay().getRotation();
        // In landscape, true only for a 90 or 270 degree rotation.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (rot == Surface.ROTATION_90 || rot == Surface.ROTATION_270)
                return true;
            else
                return false;
        } else {
            // In portrait, true only for a 0 or 180 degree rotation.
            if (rot != Surface.ROTATION_0 && rot != Surface.ROTATION_180)
                return false;
            return true;
        }
    }

    public float getScale() {
        return scale;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    //Sample size for Bitmap loading, based on screen size (as scale of screen size)
    public int computeScreenSampleSize(ImageSize imageSize, float width, float height, boolean isAbsolute) {
        // width and height are fractions of the screen; for example 0.5 and 0.5 on a 1920x1080
        // display give limits of 960x540 when isAbsolute is set.
        int maxWidth;
        int maxHeight;

        if (isAbsolute) {
            maxWidth = (int)Math.ceil(width*screenWidth);
            maxHeight= (int)Math.ceil(height*screenHeight);
        }
        else {
            // When not absolute the axes swap, so the width fraction applies to screenHeight and
            // the height fraction to screenWidth.
            maxWidth = (int)Math.ceil(width*screenHeight);
            maxHeight= (int)Math.ceil(height*screenWidth);
        }

        return BitmapManager.computeSampleSize(imageSize, maxWidth, maxHeight);
    }

    /**
     * Original pixel dimensions of an image plus the chosen sample factor and the byte count of
     * the sampled result at 4 bytes per pixel; width and height keep the unsampled size.
     */
    public static class ImageSize {
        private int width;
        private int height;
        private int sampleSize;
        private int byteCount;

        ImageSize(int w, int h) {
            width = w;
            height = h;
            sampleSize = 1;
            // Example: 100x50 gives 20,000 bytes.
            byteCount = width*height*4; // RGBA
        }

        /**
         * Integer division rounds the sampled sides down, so 801x601 at factor 2 gives 400x300 and
         * 480,000 bytes.
         */
        private void setSampleSize(int sampleSize) {
            this.sampleSize = sampleSize;
            int finalWidth = sampleSize==1 ? width : width/this.sampleSize;
            int finalHeight = sampleSize==1 ? height : height/this.sampleSize;

            this.byteCount = finalWidth * finalHeight * 4; // RGBA
        }

        /**
         * True only when both sampled sides exceed their limits; one side over is not enough.
         */
        public boolean isLargerThan(int maxWidth, int maxHeight) {
            if (sampleSize==1)
                return (this.width>maxWidth && this.height>maxHeight);
            return (this.width/sampleSize>maxWidth && this.height/sampleSize>maxHeight);
        }

        /**
         * Returns a new ImageSize with a further power-of-two factor on top of the current one, or
         * null when no extra sampling applies.
         */
        public ImageSize subsampleFor(int maxWidth, int maxHeight) {
            if (!isLargerThan(maxWidth, maxHeight))
                return null;

            // Ratios use the already sampled size; the smaller ratio is taken and its base-2 log
            // rounded. Example: 2000x1000 at factor 1 with limits 500x500 gives ratios 4.0 and
            // 2.0, log2(2.0)=1, so a factor of 2.
            float ratioW = (float)(this.width/sampleSize)/maxWidth, ratioH = (float)(this.height/sampleSize)/maxHeight;
            int sampleSize = 1<<(int)(Math.round(Math.log(ratioW<ratioH?ratioW:ratioH)/LN2));

            // Rounding can land on 1, for example a smaller ratio of 1.3, and then there is
            // nothing to gain.
            if (sampleSize==1)
                return null;

            ImageSize result = new ImageSize(width, height);
            // The local sampleSize hides the field; the result multiplies it by the current
            // factor, so factor 2 followed by 2 gives 4.
            result.setSampleSize(sampleSize * this.sampleSize);
            return result;
        }
    }

    @Override
    public Bitmap createBitmap(int w, int h) {
        // Sample factor 1, so the pool looks for a bitmap of the full w*h*4 bytes.
        ImageSize size = new ImageSize(w, h);
        return LruBitmapPool.allocateBitmap(size);
    }

    @Override
    public Bitmap loadBitmapFile(File file, Bitmap dst) {
        Bitmap result;
        // A null file gives null instead of failing on getAbsolutePath.
        if (file == null)
            return null;
        result = loadBitmapPath(file.getAbsolutePath(), dst);
        return result;
    }

    @Override
    public Bitmap loadBitmapPath(String path, Bitmap dst) {
        // readBounds leaves the sample factor at 1, so the file decodes at full resolution.
        ImageSize imageSize = readBounds(path);
        BitmapFactory.Options options = buildOptions(dst, imageSize);
        return LruBitmapPool.decodeFileSafe(path, options);
    }

    public ImageSize readBounds(File file) {
        return readBounds(file.getAbsolutePath());
    }

    public ImageSize readBounds(InputStream stream) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is parsed and no pixels are allocated; the result is read back from
        // outWidth and outHeight.
        options.inJustDecodeBounds = true;
        // This reads from the stream and moves its position, so the caller must rewind it before a
        // real decode.
        BitmapFactory.decodeStream(stream, null, options);
        return new ImageSize(options.outWidth, options.outHeight);
    }

    public ImageSize readBounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new ImageSize(options.outWidth, options.outHeight);
    }

    public ImageSize readBounds(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        return new ImageSize(options.outWidth, options.outHeight);
    }

    @Override
    public void recycleBitmap(Bitmap b) {
        // Only mutable bitmaps are kept for reuse; others and null are ignored.
        LruBitmapPool.returnToPool(b);
    }

    /**
     * Drawable whose bitmap belongs to the pool; the recycled flag tells the cache that the bitmap
     * has already gone back to the pool.
     */
    public static class PooledDrawable extends BitmapDrawable {
        private boolean recycled;
        public PooledDrawable(Resources res, Bitmap bitmap) {
            super(res, bitmap);
            recycled = false;
        }

        /**
         * On KitKat and newer the allocation can be larger than the visible pixels after a reuse,
         * so the real allocation is reported; earlier versions fall back to the pixel byte count.
         */
        public int getAllocationSize() {
            if (this.getBitmap() != null)
                return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? this.getBitmap().getAllocationByteCount() : this.getBitmap().getByteCount());
            return 0;
        }

        public void setRecycled(boolean isRecycled) {
            recycled = isRecycled;
        }

        public boolean isRecycled() {
            return recycled;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                                                                       SUBCLASS LruBitmapPool //
    ///////////////////////////////////////////////////////////////////////////////////////////////
    
    public static class LruBitmapPool<K> extends LruCache<K, PooledDrawable> {
        /**
         * Copied from appResources when the pool is constructed, so a pool created before
         * BitmapManager.init holds null.
         */
        private Resources res;

        private static Resources appResources;

        public LruBitmapPool(int maxMem) {
            super(maxMem);
            res = appResources; // TODO: Revisar si se puede hacer esto. Si no, que se encargue la clase superior
        }

        ///////////////////////////////////////////////////////////////////////////////////////////
        //                                                                MANEJO DEL POOL //
        ///////////////////////////////////////////////////////////////////////////////////////////

        private static final Set<SoftReference<Bitmap>> pool = new HashSet<>();

        /**
         * Soft references let the garbage collector clear idle pooled bitmaps under memory
         * pressure; searches then drop the cleared entries.
         */
        private static void returnToPool(Bitmap b) {
            if (b != null && b.isMutable()) {
                synchronized (pool) {
                    pool.add(new SoftReference<>(b));
                }
            }
        }

        @TargetApi(Build.VERSION_CODES.KITKAT)
        private static Bitmap reconfigureBitmap(Bitmap b, ImageSize size) {
            // Resizes in place within the existing allocation; the pool search has already checked
            // that the allocation is large enough.
            if (b.getWidth() != size.width || b.getHeight() != size.height) {
                b.reconfigure(size.width, size.height, b.getConfig());
            }
            return b;
        }

        @TargetApi(Build.VERSION_CODES.KITKAT)
        private static Bitmap findReusableByBytes(int byteCount, boolean forceARGB8888) {

            synchronized (pool) {
                Bitmap best = null;
                // Accepts at most 30% waste: for 1,000 needed bytes, an exact 1,000 is taken at
                // once, otherwise the smallest allocation strictly between 1,000 and 1,300.
                int bestByteCount = (int)(byteCount*1.3);

                SoftReference<Bitmap> bestRef = null;
                Iterator<SoftReference<Bitmap>> iterator = pool.iterator();

                while (iterator.hasNext()) {
                    SoftReference<Bitmap> softRef = iterator.next();
                    Bitmap b = softRef.get();

                    // Cleanup
                    if (b == null || (forceARGB8888 && b.getConfig()!=Bitmap.Config.ARGB_8888)) {
                        // Cleared references are removed, and when ARGB_8888 is forced, bitmaps in
                        // other formats are dropped from the pool as well, not merely skipped.
                        iterator.remove();
                        continue;
                    }

                    // Find
                    int allocationByteCount = b.getAllocationByteCount();
                    // A chosen bitmap leaves the pool, so two callers can never receive the same
                    // one.
                    if (allocationByteCount==byteCount) {
                        iterator.remove();
                        return b;
                    }
                    else if (allocationByteCount<bestByteCount && allocationByteCount>byteCount) {
                        // Lowering the upper bound each time makes the scan keep the tightest fit
                        // above the request.
                        best = b;
                        bestRef = softRef;
                        bestByteCount = allocationByteCount;
                    }
                }

                // We did not find as perfect match, return the best found
                if (bestRef != null) {
                    pool.remove(bestRef);
                    return best;
                }
                return null;
            }
        }

        /**
         * Used before KitKat, where a bitmap can only be reused for an identical width and height.
         */
        private static Bitmap findExactBitmap(int w, int h, boolean forceARGB8888) {
            synchronized (pool) {
                Bitmap res;
                Iterator<SoftReference<Bitmap>> iterator = pool.iterator();
                while (iterator.hasNext()) {
                    SoftReference<Bitmap> softRef = iterator.next();
                    Bitmap b = softRef.get();

                    // Cleanup
                    if (b == null || (forceARGB8888 && b.getConfig()!=Bitmap.Config.ARGB_8888)) {
                        iterator.remove();
                        continue;
                    }

                    // Find
                    if (b.getWidth()==w && b.getHeight()==h) {
                        iterator.remove();
                        res = b;
                        return res;
                    }
                }
                return null;
            }
        }

        private static Bitmap obtainBitmap(ImageSize size, boolean forceRGBA8888) {
            Bitmap res;
            // The byte-based search relies on Bitmap.reconfigure and getAllocationByteCount, which
            // need KitKat.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                res = findReusableByBytes(size.byteCount, forceRGBA8888);
            else
                res = findExactBitmap(size.width, size.height, forceRGBA8888);
            return res;
        }

        private static Bitmap allocateBitmap(ImageSize size) {
            Bitmap res;

            // Forces ARGB_8888 because the fallback below allocates in that format too.
            res = obtainBitmap(size, true);
            if (res!=null)
                return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? reconfigureBitmap(res, size) : res);

            // We do not have a re-usable bitmap, create a new one
            try {
                // Asks for room first, so listeners and the project trim before the allocation is
                // attempted.
                MemoryManager.getInstance().reclaim(size.byteCount);
                res = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                // After an OutOfMemoryError, every listener is told to release and one more
                // attempt follows; a second failure returns null.
                MemoryManager.getInstance().recycleObjects();
                try {
                    res = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError o) {
                    res = null;
                }
            }

            return res;
        }

        // TODO: Probar si buildOptions de aqui se puede unificar con el mismo buildOptions de la clase superior
        private static boolean canReuse(Bitmap inputBitmap, ImageSize size) {
            // Same 30% window as findReusableByBytes: for 1,920,000 bytes, allocations from
            // 1,920,000 up to but not including 2,496,000 pass.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                return (inputBitmap.getAllocationByteCount()>=size.byteCount && inputBitmap.getAllocationByteCount()<(int)(size.byteCount*1.3f));
            else
                return (inputBitmap.getWidth() == size.width && inputBitmap.getHeight() == size.height && size.sampleSize == 1);
        }

        private static BitmapFactory.Options buildDecodeOptions(ImageSize imageSize) {
            BitmapFactory.Options options = new BitmapFactory.Options();

            // Before KitKat a decode can reuse a bitmap only when it is not sampled, so mutability
            // and reuse are limited to factor 1 there.
            options.inMutable = (imageSize.sampleSize==1 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
            options.inSampleSize = imageSize.sampleSize;

            if (options.inMutable) {
                // The format is not forced here, so a pooled bitmap of any config can be offered
                // to the decoder.
                options.inBitmap = BitmapManager.LruBitmapPool.obtainBitmap(imageSize, false);
            }

            // With no bitmap to reuse, the decode will allocate, so memory for the sampled byte
            // count is reclaimed first.
            if (options.inBitmap == null)
                MemoryManager.getInstance().reclaim(imageSize.byteCount);
            return options;
        }

        // TODO: sizeOf junto con el recycle al hacer evict o replace, entre algunas otras cosas, repetidas en la superclase
        @Override
        protected int sizeOf2(K key, PooledDrawable value) {
            // Weighs cache entries by bitmap memory, so maxMem is a byte budget.
            return value.getAllocationSize();
        }

        @Override
        protected void entryRemoved(boolean evicted, K key, PooledDrawable oldValue, PooledDrawable newValue) {
            // Every entry leaving the cache, evicted or replaced, gives its bitmap back to the
            // pool.
            if (oldValue != null)
                LruBitmapPool.recycleDrawable(oldValue);
        }

        @Override
        protected boolean isEvictable(K key, PooledDrawable item) {
            // Only drawables already marked as recycled are reported as evictable.
            return item.recycled;
        }

        private static Bitmap decodeFileSafe(String path, BitmapFactory.Options options) {
            Bitmap bitmap = null;
            // Tries once, and after an OutOfMemoryError asks listeners to release and tries once
            // more; a second failure gives null.
            try {
                bitmap = BitmapFactory.decodeFile(path, options);
            } catch (final OutOfMemoryError o) {
                MemoryManager.getInstance().recycleObjects();
                try {
                    bitmap = BitmapFactory.decodeFile(path, options);
                } catch (final OutOfMemoryError oo) {
                    bitmap = null;
                }
            }
            return bitmap;
        }

        private static Bitmap decodeStreamSafe(InputStream stream, BitmapFactory.Options options) {
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeStream(stream, null, options);
            } catch (final OutOfMemoryError o) {
                MemoryManager.getInstance().recycleObjects();
                try {
                    // The first attempt has read part of the stream, so it must be rewound before
                    // the retry; if reset throws, null is returned.
                    stream.reset();
                } catch (final IOException e) {
                    return null;
                }
                try {
                    bitmap = BitmapFactory.decodeStream(stream, null, options);
                } catch (final OutOfMemoryError oo) {
                    bitmap = null;
                }
            }
            return bitmap;
        }

        private static Bitmap decodeBytesSafe(byte[]data, BitmapFactory.Options options) {
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            } catch (final OutOfMemoryError o) {
                MemoryManager.getInstance().recycleObjects();
                try {
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                } catch (final OutOfMemoryError oo) {
                    bitmap = null;
                }
            }
            return bitmap;
        }

        ///////////////////////////////////////////////////////////////////////////////////////////
        //                                                                                PUBLIC //
        ///////////////////////////////////////////////////////////////////////////////////////////

        private static PooledDrawable wrapDrawable(Bitmap b, Resources res) {
            // A failed decode gives null here rather than an empty drawable.
            if (b != null)
                return new PooledDrawable(res, b);
            return null;
        }

        private PooledDrawable cacheDrawable(K key, PooledDrawable drawable) {
            // Failed decodes are not stored, so a later call with the same key tries again.
            if (drawable != null)
                put(key, drawable);
            return drawable;
        }

        public static PooledDrawable loadFile(File file, ImageSize size) {
            return loadPath(file.getAbsolutePath(), size);
        }

        /**
         * The only loader that stores its result in this cache, under the given key, using the
         * resources captured at construction.
         */
        public PooledDrawable loadStream(K key, InputStream stream, ImageSize size) {
            return cacheDrawable(key, wrapDrawable(decodeStreamSafe(stream, buildDecodeOptions(size)), res));
        }

        public static PooledDrawable loadPath(String path, ImageSize size) {
            // Static loaders neither cache the result nor use a pool instance; they wrap with the
            // app resources.
            Bitmap bitmap = decodeFileSafe(path, buildDecodeOptions(size));
            return wrapDrawable(bitmap, appResources);
        }

        public static PooledDrawable loadBytes(byte[] buffer, ImageSize size) {
            Bitmap bitmap = decodeBytesSafe(buffer, buildDecodeOptions(size));
            return wrapDrawable(bitmap, appResources);
        }

        public static void recycleDrawable(PooledDrawable drawable) {
            if (drawable != null) {
                // The flag is set before the bitmap returns to the pool, so isEvictable reports
                // the drawable as recycled from then on.
                drawable.setRecycled(true);
                returnToPool(drawable.getBitmap());
            }
        }

    }
}
