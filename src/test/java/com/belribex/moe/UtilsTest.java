package com.belribex.moe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.belribex.commons.entity.Photo;
import com.belribex.commons.entity.PhotoDirectory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** The device's picture table, answering queries as MediaStore does (projection, order). */
    public static class FakeMediaProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE images (bucket_id TEXT, bucket_display_name TEXT, _data TEXT, date_added INTEGER)");
            return true;
        }

        void add(String bucketId, String bucketName, String path, long dateAdded) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.BUCKET_ID, bucketId);
            values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucketName);
            values.put(MediaStore.Images.Media.DATA, path);
            values.put(MediaStore.Images.Media.DATE_ADDED, dateAdded);
            db.insert("images", null, values);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void scanGroupsPicturesByFolderNewestFirstBehindAnAllPicturesEntry() throws Exception {
        FakeMediaProvider media = Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        media.add("1", "Camera", "/sdcard/DCIM/Camera/a.jpg", 100);
        media.add("2", "Shots", "/sdcard/Pictures/Shots/b.jpg", 300);
        media.add("1", "Camera", "/sdcard/DCIM/Camera/c.jpg", 200);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        final List<List<PhotoDirectory>> delivered = new ArrayList<>();
        MediaScanner.scan(activity, new MediaScanner.PhotoLoadListener() {
            @Override
            public void onPhotosLoaded(List<PhotoDirectory> directories) {
                assertTrue(Looper.myLooper() == Looper.getMainLooper());
                delivered.add(directories);
            }
        });
        for (int i = 0; i < 500 && delivered.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(1, delivered.size());
        List<PhotoDirectory> directories = delivered.get(0);
        assertEquals(3, directories.size());
        assertEquals(paths("/sdcard/Pictures/Shots/b.jpg", "/sdcard/DCIM/Camera/c.jpg", "/sdcard/DCIM/Camera/a.jpg"),
                directories.get(0).getPhotoPaths());
        assertEquals("Shots", directories.get(1).getName());
        assertEquals(paths("/sdcard/Pictures/Shots/b.jpg"), directories.get(1).getPhotoPaths());
        assertEquals("Camera", directories.get(2).getName());
        assertEquals(paths("/sdcard/DCIM/Camera/c.jpg", "/sdcard/DCIM/Camera/a.jpg"), directories.get(2).getPhotoPaths());
        assertEquals("/sdcard/DCIM/Camera/c.jpg", directories.get(2).getCoverPath());
    }

    @Test
    public void scanOfADeviceWithoutPicturesStillGivesTheAllPicturesEntry() {
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        List<PhotoDirectory> directories = MediaScanner.loadDirectories(activity);

        assertEquals(1, directories.size());
        List<Photo> photos = directories.get(0).getPhotos();
        assertNotNull(photos);
        assertTrue(photos.isEmpty());
    }

    @Test
    public void versionsCompareByNumericParts() {
        assertTrue(new VersionInfo("2.9").compareTo(new VersionInfo("2.10")) < 0);
        assertTrue(new VersionInfo("1.10.0").compareTo(new VersionInfo("1.9.9")) > 0);
        assertEquals(0, new VersionInfo("1.2").compareTo(new VersionInfo("1.2.0")));
        assertTrue(new VersionInfo("1.2").compareTo(new VersionInfo("1.2.1")) < 0);
    }

    @Test
    public void fileMd5IsTheHexDigestOfTheBytes() throws Exception {
        File file = temp.newFile("update.apk");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("abc".getBytes(StandardCharsets.UTF_8));
        }

        assertEquals("900150983cd24fb0d6963f7d28e17f72", AesUtil.getFileMd5(file));
        assertEquals(AesUtil.getFileMd5(file), Md5Util.md5("abc"));
    }

    private static List<String> paths(String... paths) {
        List<String> list = new ArrayList<>();
        for (String path : paths) {
            list.add(path);
        }
        return list;
    }
}
