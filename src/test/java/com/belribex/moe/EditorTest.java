/*
 * Covers filter loading, the album, beauty styles and the photo editor by driving the app's
 * fragments and activities under Robolectric. Media is a ContentProvider on an in-memory SQLite
 * table registered under MediaStore's authority; the album scan and the camera screen read
 * pictures from it. Each test resets Media.scanned, the marketing URL and the shared preferences
 * first. Editor tests build CutpasteActivity on a real JPEG from a temporary folder. Where work
 * runs on another thread, the tests wait through BaseActivityTest.waitFor or hold a lock that the
 * thread also needs.
 */
package com.belribex.moe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belribex.commons.entity.Photo;
import com.belribex.commons.entity.PhotoDirectory;
import com.belribex.entity.FilterData;
import com.belribex.entity.FilterInfo;
import com.belribex.moe.activity.CutpasteActivity;
import com.belribex.moe.activity.MainActivity;
import com.belribex.moe.activity.WebActivity;
import com.belribex.moe.entity.BeautyInfo;
import com.belribex.moe.entity.CommConfig;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Filters, beauty, the album and the photo editor, through the app's own code. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    /** The device's picture table, answering queries as MediaStore does (projection, order). */
    public static class Media extends ContentProvider {
        /**
         * Static and volatile: it is set on the thread that runs the query and read by the test
         * thread's wait loop.
         */
        static volatile boolean scanned;
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // create(null) opens an in-memory database, so each provider starts with an empty
            // table.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE images (bucket_id TEXT, bucket_display_name TEXT, _data TEXT, date_added INTEGER)");
            return true;
        }

        /**
         * Column names come from the MediaStore constants, the same names the app's query asks
         * for.
         */
        void add(String bucketId, String bucketName, String path, long dateAdded) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.BUCKET_ID, bucketId);
            values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucketName);
            values.put(MediaStore.Images.Media.DATA, path);
            values.put(MediaStore.Images.Media.DATE_ADDED, dateAdded);
            db.insert("images", null, values);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Projection, selection and sort order are passed straight to SQLite, so the app's own
            // sort clause decides the order of rows.
            scanned = true;
            return db.query("images", projection, selection, args, null, null, order);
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
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The rule deletes the folder and its photos after each test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** No pictures scanned yet, no marketing page, and this test's preferences. */
    @Before
    public void startClean() throws Exception {
        Media.scanned = false;
        // Cleared so that only the test that sets a URL has a marketing page.
        CommConfig.sAppMarketingUrl = "";
        // Rebinds the preference statics to this test's app.
        BaseActivityTest.freshPreferences();
    }

    private String photo(String name) throws Exception {
        File file = temp.newFile(name);
        FileOutputStream out = new FileOutputStream(file);
        // A real 40x30 JPEG at quality 90, so the code under test can decode it.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file.getPath();
    }

    private static String text(RecyclerView list, int position, int id) {
        // Works only for a position that has a bound view holder, which is why the tests idle the
        // looper or scroll first.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /** Loader: without matching bundled packs the cached list is rebuilt from the filter folder. */
    @Test
    public void staleFilterCacheIsRebuiltFromTheFilterFolder() throws Exception {
        MoeApplication app = MoeApplication.instance;
        File folder = new File(StorageUtils.getRootDir(app), "filter");
        folder.mkdirs();
        File pack = new File(folder, "mine_1.wf");
        pack.createNewFile();
        // The cached JSON names a pack, gone_2.wf, that is not in the folder, while the folder
        // holds mine_1.wf.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("filter_data", "[{\"filterPath\":\"filters/gone_2.wf\"}]").commit();

        List<FilterInfo> filters = FilterLoader.loadFilters(app);

        assertEquals(1, filters.size());
        assertEquals(pack.getPath(), filters.get(0).getFilterPath());
        String cached = PreferenceManager.getDefaultSharedPreferences(app).getString("filter_data", "");
        // The rewritten cache names the found pack and drops the missing one.
        assertTrue(cached, cached.contains("mine_1.wf") && !cached.contains("gone_2.wf"));
    }

    /** Album: the device's pictures by folder, newest first behind an "all" entry, and switching folders. */
    @Test
    public void albumListsPicturesByFolderAndSwitchesFolders() throws Exception {
        String a = photo("a.jpg");
        final String b = photo("b.jpg");
        String c = photo("c.jpg");
        Media media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // Dates 100, 300 and 200 for a, b and c, in two folders with ids 1 and 2.
        media.add("1", "Camera", a, 100);
        media.add("2", "Shots", b, 300);
        media.add("1", "Camera", c, 200);
        final PhotoAlbumFragment album = new PhotoAlbumFragment();
        FragmentActivity activity = BaseActivityTest.host(album);
        // Opened before the pictures are read (no list yet), the album shows none.
        album.showDirectories(null);
        assertEquals(0, album.photoAdapter.getItemCount());

        final List<List<PhotoDirectory>> delivered = new ArrayList<>();
        MediaScanner.scan(activity, new MediaScanner.PhotoLoadListener() {
            @Override
            public void onPhotosLoaded(List<PhotoDirectory> directories) {
                // The scan result is delivered on the main thread.
                assertTrue(Looper.myLooper() == Looper.getMainLooper());
                delivered.add(directories);
                album.showDirectories(directories);
            }
        });
        // Three items are the three pictures in the first entry.
        BaseActivityTest.waitFor(() -> album.photoAdapter.getItemCount() == 3);
        assertEquals(1, delivered.size());
        List<PhotoDirectory> directories = delivered.get(0);
        assertEquals(3, directories.size());
        // The first entry holds all pictures, newest first: b (300), c (200), a (100). The folders
        // follow in order of their newest picture, so Shots (300) comes before Camera (200), and c
        // is Camera's cover.
        assertEquals(Arrays.asList(b, c, a), directories.get(0).getPhotoPaths());
        assertEquals("Shots", directories.get(1).getName());
        assertEquals(Arrays.asList(b), directories.get(1).getPhotoPaths());
        assertEquals("Camera", directories.get(2).getName());
        assertEquals(Arrays.asList(c, a), directories.get(2).getPhotoPaths());
        assertEquals(c, directories.get(2).getCoverPath());
        // The first entry is titled with the string bu.
        assertEquals(activity.getString(R.string.bu), album.titleView.getText().toString());

        // The title opens the folder list; picking "Shots" shows its one picture.
        album.titleView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, album.directoryList.getVisibility());
        // Position 1 is Shots, because position 0 is the all-pictures entry.
        album.directoryList.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.er).performClick();
        assertEquals("Shots", album.titleView.getText().toString());
        assertEquals(1, album.photoAdapter.getItemCount());
        assertEquals(b, ((Photo) album.photoAdapter.getItem(0)).getPath());
        // Picking a folder also hides the folder list.
        assertEquals(View.GONE, album.directoryList.getVisibility());
    }

    /** Album without storage: the settings button opens the system settings. */
    @Test
    public void albumWithoutStorageOffersTheSettings() {
        // Storage is reported as removed; the album's ax button then starts the system settings
        // action.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        PhotoAlbumFragment album = new PhotoAlbumFragment();
        FragmentActivity activity = BaseActivityTest.host(album);
        List<PhotoDirectory> directories = new ArrayList<>();
        directories.add(new PhotoDirectory());

        album.showDirectories(directories);
        album.getView().findViewById(R.id.ax).performClick();

        assertEquals("android.settings.SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    private static MainActivity camera() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The pictures are read on their own thread.
        BaseActivityTest.waitFor(() -> Media.scanned);
        // The short sleep leaves time for the scan thread to post its result after the query, and
        // idling then delivers it.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The camera's filter list holds "original" first, and choosing it takes the filter off the camera. */
    @Test
    public void cameraFilterListChoosesTheCamerasFilter() throws Exception {
        // The provider is registered empty, so the camera screen scans no pictures.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        MainActivity activity = camera();
        final FilterListFragment filters = (FilterListFragment) activity.findFragmentByTag(FilterListFragment.class.getName());
        BaseActivityTest.waitFor(() -> filters.filterAdapter.getItemCount() > 0);
        CameraFragment camera = (CameraFragment) activity.findFragmentByTag(CameraFragment.class.getName());
        // Only one filter is listed.
        assertEquals(1, filters.getCount());
        // A non-null filter is put on the camera so that the tap can be seen to clear it.
        camera.filterData = new FilterData();

        // au shows the filter list; idling binds its rows before the first row's text is read.
        activity.findViewById(R.id.au).performClick();
        assertTrue(BaseActivity.isFragmentShown(filters));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.b3), text(filters.recyclerView, 0, R.id.fb));
        // Tapping the first row, titled with string b3, sets the camera's filterData to null.
        filters.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertNull(camera.filterData);
    }

    /** A filter list left while it loads: its thread still builds the list, and releases the generator it made. */
    @Test
    public void filterListLeftWhileLoadingReleasesItsGenerator() throws Exception {
        final FilterListFragment filters = FilterListFragment.newInstance("原图.png", true);
        // The list's thread builds its generator only once this lock is free, after the list has gone.
        synchronized (GLThread.lock) {
            // The fragment is added and removed while the lock is held, so it is already gone
            // before its thread can make the generator.
            BaseActivityTest.host(filters).getSupportFragmentManager().beginTransaction().remove(filters).commitNow();
        }
        // Ends once the list is built and the generator's GL thread is no longer known to
        // ThreadManager.
        BaseActivityTest.waitFor(() -> filters.filterList != null && !filters.filterList.isEmpty()
                && !GLThread.ThreadManager.hasThread(filters.filterAdapter.thumbnailGenerator.glThread.thread));
    }

    /** The camera's beauty styles: the first style is put on the camera, then a tapped style replaces it. */
    @Test
    public void cameraBeautyStylesReachTheCamera() throws Exception {
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        MainActivity activity = camera();
        final CameraFragment camera = (CameraFragment) activity.findFragmentByTag(CameraFragment.class.getName());

        // ev shows the beauty styles; the first style reaches the camera once loaded.
        activity.findViewById(R.id.ev).performClick();
        BaseActivityTest.waitFor(() -> "Natural".equals(camera.beautyStyleName));
        RecyclerView styles = activity.findFragmentByTag(BeautyStyleFragment.class.getName()).getView().findViewById(R.id.g3);
        // Position 1 is "Sweet": smooth 0.5 and eye 0.3.
        styles.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("Sweet", camera.beautyStyleName);
        assertEquals(0.5f, camera.beautyParams.getSmooth(), 0.001f);
        assertEquals(0.3f, camera.beautyParams.getEye(), 0.001f);
    }

    /** Beauty styles left while they load: the loader still hands the styles to the list. */
    @Test
    public void beautyStylesLeftWhileLoadingStillLoad() throws Exception {
        final BeautyStyleFragment styles = BeautyStyleFragment.newInstance();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The loader reads its asset only once this lock is free, after the styles have gone.
        synchronized (host.getAssets()) {
            // Adding and removing inside the same block means the fragment is gone before the
            // loader can read.
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, styles).commitNow();
            host.getSupportFragmentManager().beginTransaction().remove(styles).commitNow();
        }
        BaseActivityTest.waitFor(() -> styles.adapter.getItemCount() > 0);
    }

    /** From the camera, the album button shows the pictures and a tapped one opens in the editor. */
    @Test
    public void albumButtonOpensTheTappedPictureInTheEditor() throws Exception {
        String a = photo("a.jpg");
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY).add("1", "Camera", a, 100);
        MainActivity activity = camera();

        activity.findViewById(R.id.b1).performClick();
        PhotoAlbumFragment album = (PhotoAlbumFragment) activity.findFragmentByTag(PhotoAlbumFragment.class.getName());
        assertTrue(BaseActivity.isFragmentShown(album));
        assertEquals(1, album.photoAdapter.getItemCount());
        // Called directly with position 0, as a tap on the first picture would.
        album.photoAdapter.itemClickListener.onItemClick(0);

        // The editor is started for a result, with the tapped picture's path in photoPath.
        Intent editor = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CutpasteActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(a, editor.getStringExtra("photoPath"));
    }

    private CutpasteActivity editor() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CutpasteActivity.class);
        // A fresh JPEG in the temporary folder is the photo the editor opens.
        intent.putExtra("photoPath", photo("photo.jpg"));
        return Robolectric.buildActivity(CutpasteActivity.class, intent).setup().get();
    }

    private static BeautyEditFragment editFragment(CutpasteActivity activity) {
        // The editing fragment is found by its class-name tag.
        return (BeautyEditFragment) activity.findFragmentByTag(BeautyEditFragment.class.getName());
    }

    /** Editor tabs: the filter list first; beauty types drive the sliders; a style reaches the photo. */
    @Test
    public void editorTabsReachThePhoto() throws Exception {
        final CutpasteActivity activity = editor();
        final BeautyEditFragment edit = editFragment(activity);
        final BeautyListFragment beauty = (BeautyListFragment) activity.findFragmentByTag(BeautyListFragment.class.getName());
        // Both lists load hidden; the first style is put on the photo at once.
        BaseActivityTest.waitFor(() -> beauty.editable && "Natural".equals(edit.styleName));
        assertEquals(0.3f, edit.beautyParams.getSmooth(), 0.001f);
        assertTrue(BaseActivity.isFragmentShown(activity.findFragmentByTag(FilterListFragment.class.getName())));

        // hz shows the beauty list of 8 types.
        activity.findViewById(R.id.hz).performClick();
        assertTrue(BaseActivity.isFragmentShown(beauty));
        assertEquals(8, beauty.adapter.getItemCount());
        // The first type (smoothing) is one-way: the plain slider sets it.
        SeekBar slider = (SeekBar) activity.findViewById(R.id.gw);
        assertEquals(View.VISIBLE, slider.getVisibility());
        // Progress 45 gives 0.45, and any manual change renames the style to the string "自定义".
        slider.setProgress(45);
        assertEquals(0.45f, edit.beautyParams.getSmooth(), 0.001f);
        assertEquals("自定义", edit.styleName);
        // A two-way type swaps in the bar that starts from the middle.
        assertTrue(((BeautyInfo) beauty.adapter.getItem(5)).isBothway());
        RecyclerView beautyList = (RecyclerView) beauty.getView().findViewById(R.id.g1);
        // Scrolling to 5 makes the row exist before it is clicked.
        beautyList.scrollToPosition(5);
        shadowOf(Looper.getMainLooper()).idle();
        beautyList.findViewHolderForAdapterPosition(5).itemView.performClick();
        // A two-way type shows gx and hides the plain slider gw.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gx).getVisibility());
        assertEquals(View.INVISIBLE, slider.getVisibility());

        // id shows the style list; tapping position 1 puts "Sweet" (smooth 0.5) on the photo.
        activity.findViewById(R.id.id).performClick();
        BeautyStyleFragment styles = (BeautyStyleFragment) activity.findFragmentByTag(BeautyStyleFragment.class.getName());
        assertTrue(BaseActivity.isFragmentShown(styles));
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView) styles.getView().findViewById(R.id.g3)).findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("Sweet", edit.styleName);
        assertEquals(0.5f, edit.beautyParams.getSmooth(), 0.001f);
    }

    /** The editor made without a photo: a beauty slider reads 0. */
    @Test
    public void editorWithoutAPhotoReadsZeroBeauty() {
        BeautyEditFragment edit = BeautyEditFragment.newInstance(null);
        BaseActivityTest.host(edit);
        // With no photo, the first type's value reads 0.
        assertEquals(0, edit.getBeautyValue(0));
    }

    /** Compare by touch, swipe between filters, back asks first, the marketing page opens. */
    @Test
    public void editorComparesSwipesAsksOnBackAndOpensMarketing() throws Exception {
        CommConfig.sAppMarketingUrl = "http://localhost/offer";
        CutpasteActivity activity = editor();
        BeautyEditFragment edit = editFragment(activity);

        View compare = activity.findViewById(R.id.am);
        long now = SystemClock.uptimeMillis();
        // Holding am pauses face detection in the renderer, and letting go resumes it.
        compare.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(edit.renderer.renderer.faceDetectPaused);
        compare.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        assertFalse(edit.renderer.renderer.faceDetectPaused);

        final FilterListFragment filters = (FilterListFragment) activity.findFragmentByTag(FilterListFragment.class.getName());
        // Waits until the filter list has loaded its one entry.
        BaseActivityTest.waitFor(() -> filters.getCount() == 1);
        TextView filterName = (TextView) activity.findViewById(R.id.j8);
        // The label is cleared, so the swipe must write the name itself.
        filterName.setText("");
        // A left swipe moves to the next filter; with one entry it shows "原图" and makes the label
        // visible.
        activity.onSwipeLeft();
        assertEquals("原图", filterName.getText().toString());
        assertEquals(View.VISIBLE, filterName.getVisibility());

        // Back shows a ConfirmDialogFragment and leaves the activity open.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findFragmentByTag(ConfirmDialogFragment.class.getName()).isAdded());
        assertFalse(activity.isFinishing());

        // With a marketing URL set, i9 opens WebActivity.
        activity.findViewById(R.id.i9).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
    }

    /** Save: the captured frame is written as a JPEG in the app's folder and shown in the preview. */
    @Test
    public void editorSavesAJpegAndShowsThePreview() throws Exception {
        CutpasteActivity activity = editor();
        BeautyEditFragment edit = editFragment(activity);

        // dm starts a save: the renderer keeps a SaveBitmapCallback until a frame is drawn.
        activity.findViewById(R.id.dm).performClick();
        StImageFilter.BitmapCallback capture = edit.renderer.renderer.pendingCallback;
        assertTrue(capture instanceof SaveBitmapCallback);
        // What the GL thread hands over once it has drawn the frame.
        capture.onBitmapReady(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        // Idling runs the part of the save that is posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();

        File saved = new File(edit.savedPath);
        // The JPEG is written, non-empty, straight into the app's root folder.
        assertEquals(StorageUtils.getRootDir(activity), saved.getParentFile());
        assertTrue(saved.getName().endsWith(".jpg"));
        assertTrue(saved.length() > 0);
        SharePreviewFragment preview = (SharePreviewFragment) activity.findFragmentByTag(SharePreviewFragment.class.getName());
        assertNotNull(preview);
        assertTrue(BaseActivity.isFragmentShown(preview));
        // The preview fragment is shown with the saved file's path.
        assertEquals(edit.savedPath, preview.imagePath);
    }

    /** Save where the app's folder can't be written: nothing is scanned and no preview opens. */
    @Test
    public void editorSaveThatCannotBeWrittenOpensNoPreview() throws Exception {
        CutpasteActivity activity = editor();
        BeautyEditFragment edit = editFragment(activity);
        File folder = StorageUtils.getRootDir(activity);
        // The folder is moved aside and a plain file takes its name, so the save cannot create its
        // file; both steps must succeed for the test to mean anything.
        assertTrue(folder.renameTo(new File(folder.getPath() + ".gone")) && folder.createNewFile());

        activity.findViewById(R.id.dm).performClick();
        edit.renderer.renderer.pendingCallback.onBitmapReady(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        shadowOf(Looper.getMainLooper()).idle();

        // A failed write is not handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        // No preview fragment is added after a failed save.
        assertNull(activity.findFragmentByTag(SharePreviewFragment.class.getName()));
    }
}
