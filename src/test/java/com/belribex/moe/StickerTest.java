package com.belribex.moe;

import static org.junit.Assert.assertEquals;

import com.belribex.moe.entity.DynamicStickerInfo;
import com.facebook.soloader.SoLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.util.List;

/** Stickers: what counts as downloaded, and in which order the "all" tab lists them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StickerTest.App.class)
public class StickerTest {

    /** The app with Fresco's native loader in test mode, as Robolectric needs. */
    public static class App extends MoeApplication {
        @Override
        public void onCreate() {
            SoLoader.setInTestMode();
            super.onCreate();
        }
    }

    @Before
    public void clearStickers() {
        // The sticker folder is fixed when StickerStorage loads, so it outlives a single test.
        StickerStorage.deleteRecursively(new File(StickerStorage.getStickerFolder("x")).getParentFile());
    }

    /** Writes the given files into the sticker's folder and dates the folder. */
    static File storeSticker(String id, long modified, String... names) throws IOException {
        File folder = new File(StickerStorage.getStickerFolder(id));
        folder.mkdirs();
        for (String name : names) {
            new File(folder, name).createNewFile();
        }
        folder.setLastModified(modified);
        return folder;
    }

    @Test
    public void storedStickerCountsOnlyWithImageZipAndJson() throws IOException {
        long now = System.currentTimeMillis();
        storeSticker("complete", now, "aa.png", "bb.zip", "cc.json");
        storeSticker("noJson", now, "aa.png", "bb.zip");
        storeSticker("noZip", now, "aa.png", "cc.json");
        storeSticker("noImage", now, "bb.zip", "cc.json");

        List<DynamicStickerInfo.Sticker> stickers = StickerStorage.loadStickers();

        assertEquals(1, stickers.size());
        assertEquals("complete", stickers.get(0).getStickerId());
        assertEquals("bb.zip", stickers.get(0).getUrl());
        assertEquals("cc.json", stickers.get(0).getJsonUrl());
    }

    @Test
    public void storedStickersAreListedNewestFirst() throws IOException {
        long now = System.currentTimeMillis();
        storeSticker("old", now - 60000, "a.png", "a.zip", "a.json");
        storeSticker("newest", now, "b.png", "b.zip", "b.json");
        storeSticker("middle", now - 30000, "c.png", "c.zip", "c.json");

        List<DynamicStickerInfo.Sticker> stickers = StickerStorage.loadStickers();

        assertEquals("newest", stickers.get(0).getStickerId());
        assertEquals("middle", stickers.get(1).getStickerId());
        assertEquals("old", stickers.get(2).getStickerId());
    }
}
