/*
 * Exercises stickers against the AppServer's data: the panel's category tabs, a category's list,
 * downloading and choosing a sticker, clearing it, the "all" tab, and deleting through the
 * manager. It also covers the cache-cleaning run that prunes stored stickers. The Camera listener
 * records what the panel hands on. storeSticker fakes stored stickers as dated folders of empty
 * files. Every test starts with no stored stickers, an empty category map and an empty use record,
 * because the storage folders outlive a single test.
 */
package com.belribex.moe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.belribex.moe.activity.MainActivity;
import com.belribex.moe.activity.StickerManageActivity;
import com.belribex.moe.entity.DynamicStickerInfo;
import com.belribex.moe.entity.StBeautyInfo;
import com.belribex.server.AppServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;

/** Stickers against the server replacement: categories, download, choosing, managing, refreshing. */
@RunWith(RobolectricTestRunner.class)
public class StickerTest {

    /** Records what the panel hands on to the camera. */
    static final class Camera implements StickerPagerFragment.StickerPagerListener {
        /**
         * Path of the zip handed on by the panel; null until a sticker has been chosen.
         */
        String stickerPath;
        StBeautyInfo beautyInfo;
        boolean closeRequested;

        @Override
        public void onCloseRequested() {
            // Set only by the panel's close request, which the clear button triggers.
            closeRequested = true;
        }

        @Override
        public void onStickerSelected(String stickerPath, StBeautyInfo beautyInfo) {
            this.stickerPath = stickerPath;
            this.beautyInfo = beautyInfo;
        }
    }

    /**
     * Shared server whose data directory the tests read to compare downloaded files with the
     * served ones.
     */
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = AppServer.shared();
        BaseActivityTest.freshPreferences();
        // StickerStorage's folders are fixed when it loads, so they outlive a single test: start empty.
        StickerStorage.deleteRecursively(new File(StickerStorage.getStickerFolder("x")).getParentFile());
        StickerStorage.saveCategoryMap(new HashMap<String, String>());
        StickerStorage.saveUseRecord(new HashMap<String, String>());
    }

    /** Writes the given files into the sticker's folder and dates the folder. */
    static File storeSticker(String id, long modified, String... names) throws IOException {
        // Folder names come from StickerStorage, so a sticker stored here is found wherever the
        // app looks for it.
        File folder = new File(StickerStorage.getStickerFolder(id));
        folder.mkdirs();
        for (String name : names) {
            // Each file is created empty; only the names matter when deciding which stickers count
            // as stored.
            new File(folder, name).createNewFile();
        }
        // Dated last, because creating files inside the folder changes its modified time;
        // loadStickers orders stickers by this date, newest first.
        folder.setLastModified(modified);
        return folder;
    }

    /** Opens the sticker panel and waits for the server's categories. */
    private StickerPagerFragment openPanel(Camera camera) throws Exception {
        // The listener is set before hosting so no callback can reach a null listener.
        final StickerPagerFragment panel = StickerPagerFragment.newInstance();
        panel.listener = camera;
        BaseActivityTest.host(panel);
        // More than one page means the server's categories have arrived in addition to the "all"
        // tab.
        BaseActivityTest.waitFor(() -> panel.pagerAdapter.getCount() > 1);
        // After that, 300 ms of main-looper time lets posted tab and page updates run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return panel;
    }

    private static void tap(final StickerFragment page, final int position) throws Exception {
        // Cells are bound asynchronously, so the test waits until the one at the position exists
        // before clicking it.
        final RecyclerView grid = (RecyclerView) page.getView().findViewById(R.id.gc);
        BaseActivityTest.waitFor(() -> grid.findViewHolderForAdapterPosition(position) != null);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void panelShowsTheServerCategoriesAfterTheAllTab() throws Exception {
        StickerPagerFragment panel = openPanel(new Camera());

        // Tab 0 is "all", then one tab per category of the server, the first category shown.
        assertEquals(3, panel.pagerAdapter.getCount());
        assertEquals(3, panel.tabLayout.tabCount);
        assertTrue(panel.pagerAdapter.pages.get(0).isAllCategory);
        assertEquals("1", panel.categories.get(0).getCategoryId());
        // The pager opens on item 1, the first server category, not on "all".
        assertEquals(1, panel.tabLayout.viewPager.getCurrentItem());
        // Categories never opened carry the new-category dot, until their tab is chosen.
        View dot = panel.tabLayout.tabsContainer.getChildAt(2).findViewById(R.id.g_);
        assertEquals(View.VISIBLE, dot.getVisibility());
        // Clicking the third tab (the second category) marks it as opened and hides its dot.
        panel.tabLayout.tabsContainer.getChildAt(2).performClick();
        assertEquals(View.GONE, dot.getVisibility());
    }

    @Test
    public void panelShownAgainWhileItsCategoriesLoadAddsThemOnce() throws Exception {
        final StickerPagerFragment panel = StickerPagerFragment.newInstance();
        panel.listener = new Camera();
        BaseActivityTest.host(panel);
        // Hidden and shown again before the server's answer arrives.
        panel.onHiddenChanged(true);
        panel.onHiddenChanged(false);
        BaseActivityTest.waitFor(() -> panel.pagerAdapter.getCount() > 1);
        // Extra real time lets any second answer arrive before the counts are checked.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(3, panel.pagerAdapter.getCount());
        assertEquals(3, panel.tabLayout.tabCount);
    }

    @Test
    public void categoryPageListsItsStickers() throws Exception {
        StickerPagerFragment panel = openPanel(new Camera());
        final StickerFragment page = panel.pagerAdapter.pages.get(1);

        BaseActivityTest.waitFor(() -> page.adapter.getItemCount() > 0);

        // The first category serves two stickers, in the order 101 then 102.
        assertEquals(2, page.adapter.getItemCount());
        assertEquals("101", ((DynamicStickerInfo.Sticker) page.adapter.getItem(0)).getStickerId());
        assertEquals("102", ((DynamicStickerInfo.Sticker) page.adapter.getItem(1)).getStickerId());
    }

    @Test
    public void chosenStickerIsDownloadedAndReachesTheCameraUntilCleared() throws Exception {
        final Camera camera = new Camera();
        StickerPagerFragment panel = openPanel(camera);
        final StickerFragment page = panel.pagerAdapter.pages.get(1);
        BaseActivityTest.waitFor(() -> page.adapter.getItemCount() > 0);

        final DynamicStickerInfo.Sticker sticker = (DynamicStickerInfo.Sticker) page.adapter.getItem(0);
        tap(page, 0);
        // Whichever of zip and json arrives last hands the sticker on.
        BaseActivityTest.waitFor(() -> camera.stickerPath != null && !sticker.isZipDownloading() && !sticker.isJsonDownloading());

        // The zip and json are stored in the sticker's folder, and the camera gets the zip.
        File folder = new File(StickerStorage.getStickerFolder("101"));
        File zip = new File(camera.stickerPath);
        assertEquals(folder, zip.getParentFile());
        // Matching lengths show the stored zip is the full served file.
        assertEquals(served("stickers/1/101", ".zip").length(), zip.length());
        assertNotNull(StickerStorage.getJsonFileName("101"));
        // The smoothing value of 0.5 comes with the downloaded sticker and reaches the camera with
        // the path.
        assertEquals(0.5f, camera.beautyInfo.getSmooth(), 0f);
        assertEquals(0, page.adapter.selectedPosition);
        assertEquals("101", panel.selectedStickerId);

        // The clear button takes the sticker off and asks to close the panel.
        panel.getView().findViewById(R.id.al).performClick();
        // -1 means no cell is selected.
        assertEquals(-1, page.adapter.selectedPosition);
        assertEquals(null, panel.selectedStickerId);
        assertTrue(camera.closeRequested);
    }

    @Test
    public void allTabListsDownloadedStickersWithTheChosenOneSelected() throws Exception {
        final Camera camera = new Camera();
        StickerPagerFragment panel = openPanel(camera);
        final StickerFragment page = panel.pagerAdapter.pages.get(1);
        BaseActivityTest.waitFor(() -> page.adapter.getItemCount() > 0);
        tap(page, 1);
        BaseActivityTest.waitFor(() -> camera.stickerPath != null);
        // The preview image arrives on its own; the "all" tab lists a sticker once it has all three.
        BaseActivityTest.waitFor(() -> StickerStorage.getPngFileName("102") != null);

        panel.tabLayout.tabsContainer.getChildAt(0).performClick();

        StickerFragment all = panel.pagerAdapter.pages.get(0);
        // The add button first, then the downloaded sticker, selected.
        assertEquals(2, all.adapter.getItemCount());
        // Position 0 is null for the add button, which pushes the downloaded sticker to position
        // 1.
        assertEquals(null, all.adapter.getItem(0));
        assertEquals("102", ((DynamicStickerInfo.Sticker) all.adapter.getItem(1)).getStickerId());
        assertEquals(1, all.adapter.selectedPosition);
    }

    @Test
    public void allPageKeepsOneAddButtonWhenGivenNoList() throws Exception {
        storeSticker("a", System.currentTimeMillis(), "a.png", "a.zip", "a.json");
        StickerFragment all = openPanel(new Camera()).pagerAdapter.pages.get(0);
        // Given a null list, the count stays at 2 and the add button stays first.
        all.adapter.setData(null, true);
        assertEquals(2, all.adapter.getItemCount());
        assertEquals(null, all.adapter.getItem(0));
    }

    @Test
    public void addButtonCellReboundForAStickerTakesTheStickerSize() throws Exception {
        storeSticker("a", System.currentTimeMillis(), "a.png", "a.zip", "a.json");
        StickerFragment all = openPanel(new Camera()).pagerAdapter.pages.get(0);
        final RecyclerView grid = (RecyclerView) all.getView().findViewById(R.id.gc);
        BaseActivityTest.waitFor(() -> grid.findViewHolderForAdapterPosition(0) != null);
        RecyclerView.ViewHolder cell = grid.findViewHolderForAdapterPosition(0);
        // A holder first bound as the add button is rebound as a sticker at position 1, and must
        // then take the 56 dp sticker width.
        all.adapter.onBindViewHolder(cell, 1);
        assertEquals(DensityUtil.dpToPx(all.getContext(), 56), cell.itemView.findViewById(R.id.ef).getLayoutParams().width);
    }

    @Test
    public void managerDeletesTheSelectedStickerAfterConfirming() throws Exception {
        long now = System.currentTimeMillis();
        // Dated one second older, so the folder named deleted is newest and sits in cell 0.
        File kept = storeSticker("kept", now - 1000, "a.png", "a.zip", "a.json");
        File deleted = storeSticker("deleted", now, "b.png", "b.zip", "b.json");
        StickerManageActivity manager = Robolectric.buildActivity(StickerManageActivity.class).setup().get();
        StickerSelectFragment select = (StickerSelectFragment) manager.getSupportFragmentManager()
                .findFragmentByTag(StickerSelectFragment.class.getName());
        final RecyclerView grid = (RecyclerView) select.getView().findViewById(R.id.gc);
        BaseActivityTest.waitFor(() -> grid.findViewHolderForAdapterPosition(0) != null);

        // The newest comes first.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        // After selecting cell 0, a view in the fragment and then one in the latest dialog are
        // pressed; afterwards only the older folder remains.
        select.getView().findViewById(R.id.j5).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ju).performClick();

        assertFalse(deleted.exists());
        assertTrue(kept.exists());
        assertEquals(1, StickerStorage.loadStickers().size());
        // The manager records result code 101 once a sticker is deleted.
        assertEquals(101, shadowOf(manager).getResultCode());
    }

    @Test
    public void refreshPrunesUnusedChangedAndWithdrawnStickers() throws Exception {
        long now = System.currentTimeMillis();
        // One day in milliseconds, 86,400,000.
        long day = 24L * 3600 * 1000;
        // 101 as the server holds it: the files are named by their MD5s.
        File current = storeSticker("101", now,
                md5(served("stickers/1/101", ".png")) + ".png",
                md5(served("stickers/1/101", ".zip")) + ".zip",
                md5(served("stickers/1/101", ".json")) + ".json");
        // 102 exists on the server but its stored names match no served MD5, and 999 is not served
        // at all; both are removed.
        File changed = storeSticker("102", now, "old.png", "old.zip", "old.json");
        File withdrawn = storeSticker("999", now, "c.png", "c.zip", "c.json");
        File unused = storeSticker("201", now, "d.png", "d.zip", "d.json");
        HashMap<String, String> used = new HashMap<>();
        // 101 was used 13 days ago and 201 15 days ago, on either side of the 14-day limit.
        used.put("101", String.valueOf(now - 13 * day));
        used.put("201", String.valueOf(now - 15 * day));
        StickerStorage.saveUseRecord(used);
        // Built without setup: only the instance is needed to create its inner thread.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        PrefsHelper.getInstance(main);
        // Sticker saving is off and the last-check value is 0; with these the run prunes unused
        // stickers and compares the rest with the server.
        PrefsHelper.putValue(PreferenceKeys.settingSwitchStickerSaveKey, false);
        PrefsHelper.putValue(PreferenceKeys.lastValidStickerKey, 0L);

        // run() executes on the test thread, so unused pruning is done on return, but removing
        // changed and withdrawn stickers finishes later, hence the wait below.
        main.new CacheCleanThread().run();

        // Unused for more than 14 days: gone at once.
        assertFalse(unused.exists());
        BaseActivityTest.waitFor(() -> !changed.exists() && !withdrawn.exists());
        assertTrue(current.exists());
        List<DynamicStickerInfo.Sticker> left = StickerStorage.loadStickers();
        assertEquals(1, left.size());
        assertNotNull(StickerStorage.getZipFileName("101"));
    }

    /** The server's file of that kind in the given folder of its data. */
    private File served(String folder, String suffix) {
        // Returns the first file with the suffix in listing order; the test folders hold one of
        // each kind.
        for (File file : new File(server.dataDir(), folder).listFiles()) {
            if (file.getName().endsWith(suffix)) {
                return file;
            }
        }
        throw new AssertionError("no " + suffix + " in " + folder);
    }

    private static String md5(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        // b & 0xff makes each byte unsigned and %02x writes two lowercase hex digits, giving 32
        // characters for the 16-byte digest.
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    @Test
    public void storedStickersCountOnlyWithImageZipAndJsonNewestFirst() throws IOException {
        long now = System.currentTimeMillis();
        storeSticker("complete", now - 60000, "aa.png", "bb.zip", "cc.json");
        // Sticker folders missing the json, the zip or the image are left out of the list even
        // though they are the newest.
        storeSticker("noJson", now, "aa.png", "bb.zip");
        storeSticker("noZip", now, "aa.png", "cc.json");
        storeSticker("noImage", now, "bb.zip", "cc.json");
        storeSticker("newest", now, "b.png", "b.zip", "b.json");
        // Complete folders are dated now, now minus 30 s and now minus 60 s, so the expected order
        // is newest, middle, complete.
        storeSticker("middle", now - 30000, "c.png", "c.zip", "c.json");

        List<DynamicStickerInfo.Sticker> stickers = StickerStorage.loadStickers();

        assertEquals(3, stickers.size());
        assertEquals("newest", stickers.get(0).getStickerId());
        assertEquals("middle", stickers.get(1).getStickerId());
        assertEquals("complete", stickers.get(2).getStickerId());
        // For stored stickers, getUrl and getJsonUrl give the stored zip and json file names, not
        // server addresses.
        assertEquals("bb.zip", stickers.get(2).getUrl());
        assertEquals("cc.json", stickers.get(2).getJsonUrl());
    }
}
