package com.zalrotra.arani;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class AppFileProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * The name is appended to the path without escaping, so sub%2Fphoto.jpg stays encoded in the
     * URI and decodes to a name that contains a slash.
     */
    private static Uri file(String name) {
        return Uri.parse("content://" + AppFileProvider.AUTHORITY + "/" + name);
    }

    /**
     * Reads DISPLAY_NAME and SIZE from the first row and fails the test if the cursor has no rows.
     */
    private static Object[] nameAndSize(Cursor c) {
        assertTrue(c.moveToFirst());
        return new Object[]{c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)), c.getLong(c.getColumnIndex(OpenableColumns.SIZE))};
    }

    @Test
    public void servesCacheFilesByNameToWriteReadQueryTypeAndDelete() throws Exception {
        Uri photo = file("photo.jpg");
        try (OutputStream out = resolver.openOutputStream(photo)) {
            out.write(new byte[]{1, 2, 3, 4});
        }
        // The file lands directly in getCacheDir() under the name taken from the URI.
        assertTrue(new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg").exists());
        try (InputStream in = resolver.openInputStream(photo)) {
            assertEquals(4, in.readAllBytes().length);
        }
        try (Cursor c = resolver.query(photo, null, null, null, null)) {
            assertArrayEquals(new Object[]{"photo.jpg", 4L}, nameAndSize(c));
        }
        // Writing again replaces the content: "w" (the default) and "wt" empty the file first.
        for (String mode : new String[]{"w", "wt"}) {
            try (OutputStream out = resolver.openOutputStream(photo, mode)) {
                out.write(new byte[]{9});
            }
            try (InputStream in = resolver.openInputStream(photo)) {
                assertArrayEquals(mode, new byte[]{9}, in.readAllBytes());
            }
        }
        // The type follows from the .jpg extension.
        assertEquals("image/jpeg", resolver.getType(photo));
        // Delete returns 1 while the file exists and 0 once it is gone, so a repeated delete is
        // harmless.
        assertEquals(1, resolver.delete(photo, null, null));
        assertEquals(0, resolver.delete(photo, null, null));
    }

    @Test
    public void missingFileHasSizeZeroAndUnreadable() throws Exception {
        // A query on a missing file still returns one row, with the name from the URI and a size
        // of 0, while opening it for reading throws.
        try (Cursor c = resolver.query(file("gone.jpg"), null, null, null, null)) {
            assertArrayEquals(new Object[]{"gone.jpg", 0L}, nameAndSize(c));
        }
        try {
            resolver.openInputStream(file("gone.jpg"));
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void namesWithSlashOrDotDotAreRefused() throws Exception {
        // For each refused name, opening fails, the query returns no cursor at all and delete
        // removes nothing.
        for (String name : new String[]{"..", "sub%2Fphoto.jpg"}) {
            try {
                resolver.openOutputStream(file(name));
                fail(name);
            } catch (FileNotFoundException expected) {
            }
            assertNull(name, resolver.query(file(name), null, null, null, null));
            assertEquals(name, 0, resolver.delete(file(name), null, null));
        }
    }
}
