/*
 * Contract for creating bitmaps of a given size, loading them from a file or path, and recycling
 * them.
 */
package com.meldetec.library.extensions;

import android.graphics.Bitmap;

import java.io.File;

public interface BitmapLoader {

    Bitmap createBitmap(int width, int height);

    Bitmap loadBitmapFile(File file, Bitmap bitmap);

    Bitmap loadBitmapPath(String path, Bitmap output);

    void recycleBitmap(Bitmap bitmap);
}
