/*
 * Round-trips texture atlas files. AtlasCacheCreator packs bitmaps into pages and writes an info
 * file, and ImageListGL reads that file and looks entries up by name. A second test shows that a
 * missing file, or one left with its finished flag at 0, makes readFile return false.
 */
package com.meldetec.library.extensions.atlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Atlas files: what AtlasCacheCreator writes, ImageListGL reads back (entries, pages, UVs). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ImageListGLTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Reads a private float field of AtlasEntry by reflection, so the test can check the stored UV
     * coordinates directly.
     */
    private static float uv(AtlasEntry e, String name) throws Exception {
        Field f = AtlasEntry.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getFloat(e);
    }

    @Test
    public void readsTheEntriesTheCreatorWrote() throws Exception {
        File info = new File(dir.getRoot(), "poimap");
        // 64 x 32 pages: "a" fills the first page, "b" starts the second.
        AtlasCacheCreator writer = new AtlasCacheCreator(info, 64, 32);
        writer.addImage(new AtlasEntry("a", 0, 0, 0, 1), Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888));
        writer.addImage(new AtlasEntry("b", 2, 3, 1, 2), Bitmap.createBitmap(30, 10, Bitmap.Config.ARGB_8888));
        // finish has to return true before the info file can be read back.
        assertTrue(writer.finish());

        ImageListGL list = new ImageListGL(info);
        assertTrue(list.readFile());
        AtlasEntry a = list.getTexture("a");
        AtlasEntry b = list.getTexture("b");
        assertNull(list.getTexture("c"));
        assertEquals(0, a.getLayer());
        assertEquals(1, b.getLayer());
        assertEquals(1, a.getX(), 0);
        assertEquals(15, b.getLogicalWidth(), 0);
        // Page 0 uses 64 x 32, page 1 uses 32 x 16.
        assertEquals(1 / 64f, uv(a, "uvX"), 1e-6);
        // The UV width is the bitmap width over the page width. For "a" on page 0 that is 40 / 64
        // = 0.625, while "b" on the smaller page 1 gets 30 / 32.
        assertEquals(40 / 64f, uv(a, "uvWidth"), 1e-6);
        assertEquals(20 / 32f, uv(a, "uvHeight"), 1e-6);
        assertEquals(30 / 32f, uv(b, "uvWidth"), 1e-6);
        assertEquals(10 / 16f, uv(b, "uvHeight"), 1e-6);
    }

    @Test
    public void missingOrUnfinishedFileIsNotRead() throws Exception {
        File info = new File(dir.getRoot(), "cartomap");
        // Nothing exists at this path yet, so readFile returns false instead of throwing.
        assertFalse(new ImageListGL(info).readFile());

        // A creator that flushed a page but never finished leaves the flag at 0.
        DataOutputStream out = new DataOutputStream(new FileOutputStream(info));
        out.writeInt(0);
        out.writeInt(1);
        out.writeInt(0);
        out.writeInt(2);
        out.writeInt(2);
        // Closing the stream puts the bytes on disk before ImageListGL opens the file.
        out.close();
        ImageListGL list = new ImageListGL(info);
        // Even with a header present, the unfinished flag makes readFile reject the file.
        assertFalse(list.readFile());
    }
}
