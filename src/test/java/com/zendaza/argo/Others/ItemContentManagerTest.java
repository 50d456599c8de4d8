/*
 * Tests ItemContentManager's handling of the item folders for filters, overlays, stickers,
 * emoticons and face stickers. The tests check the folders and lists that init unpacks, the
 * mapping from item ids to FilterType and FaceStickerType, and how files on disk are matched
 * against FilterItemTable rows and the sticker list file.
 */
package com.zendaza.argo.Others;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zendaza.argo.Model.FilterItemElement;
import com.zendaza.argo.Utils.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ItemContentManagerTest {

    /**
     * The app's item folders, as GlobalApplication's init left them. The folder constants are fixed
     * when the class first loads, as on a device, where the app's folders never move; Robolectric
     * gives each test new ones, so the base folder is put back and init runs again.
     */
    public static ItemContentManager items() {
        new File(ItemContentManager.FILTER_DIR).getParentFile().mkdirs();
        ItemContentManager.getInstance().init(RuntimeEnvironment.getApplication());
        return ItemContentManager.getInstance();
    }

    /**
     * Only the name matters, so the file stays empty. If the file already exists, createNewFile
     * returns false and that result is ignored.
     */
    private static void file(String dir, String name) throws Exception {
        new File(dir, name).createNewFile();
    }

    /**
     * The title is set to the id because only the type and id matter to these tests.
     */
    private static void dbItem(String type, String id) {
        DBHelper.getInstance().getWritableDatabase().execSQL("INSERT INTO FilterItemTable (itemType, itemId, title) VALUES (?, ?, ?)",
                new Object[]{type, id, id});
    }

    @Test
    public void initCopiesTheShippedListsAndUnzipsTheirThumbnails() {
        ItemContentManager items = items();
        // Each of the five item folders must contain a CONTENT and a THUMBNAIL subfolder.
        for (String dir : new String[]{ItemContentManager.FILTER_DIR, ItemContentManager.OVERLAY_DIR, ItemContentManager.STICKER_DIR,
                ItemContentManager.EMOTICON_DIR, ItemContentManager.FACE_STICKER_DIR}) {
            assertTrue(new File(dir, "CONTENT").isDirectory());
            assertTrue(new File(dir, "THUMBNAIL").isDirectory());
        }
        // The shipped filter list is copied, and the thumbnail zip is gone once its contents are
        // unpacked.
        assertTrue(new File(ItemContentManager.FILTER_DIR, "videofilters.argo").exists());
        assertFalse(new File(ItemContentManager.FILTER_DIR, "videofilters_thumb.zip").exists());
        assertTrue(new File(ItemContentManager.FACE_STICKER_DIR, "THUMBNAIL/facesticker07.png").exists());

        List<FilterItemElement> filters = items.getFilterList();
        // The first of the 18 filters is titled Normal, and every filter has a thumbnail named
        // after its itemId with ".png".
        assertEquals(18, filters.size());
        assertEquals("Normal", filters.get(0).getTitle());
        assertEquals(8, items.getFaceStickerList().size());
        for (FilterItemElement filter : filters) {
            assertTrue(new File(ItemContentManager.FILTER_DIR, "THUMBNAIL/" + filter.getItemId() + ".png").exists());
        }
    }

    @Test
    public void titlesMapToTheirTypes() {
        ItemContentManager items = items();
        List<ItemContentManager.FilterType> types = new ArrayList<>();
        for (FilterItemElement filter : items.getFilterList()) {
            types.add(items.getFilterTitle(filter.getItemId()));
        }
        // The first filter maps to NONE and every shipped id maps to some type, while an unknown
        // id gives null.
        assertEquals(ItemContentManager.FilterType.NONE, types.get(0));
        assertEquals(ItemContentManager.FilterType.HUDSON, items.getFilterTitle("filter10"));
        assertEquals(ItemContentManager.FilterType.SIERRA, items.getFilterTitle("filter14"));
        assertFalse(types.contains(null));
        assertNull(items.getFilterTitle("unknown"));
        assertEquals(ItemContentManager.FaceStickerType.MASK_07, items.getFaceStickerTitle("facesticker07"));
        assertEquals("mask_03", items.convertFaceStickerTypeToName(items.getFaceStickerTitle("facesticker03")));
    }

    @Test
    public void downloadedItemsAreFoundByIdWithoutExtensionAndThumbnailsByTheTSuffix() throws Exception {
        ItemContentManager items = items();
        // checkThumbnail returns true while the emoticon thumbnail folder is empty, and false once
        // a thumbnail is present.
        assertTrue(items.checkThumbnail(ItemContentManager.ITEM_EMOTICON));
        file(ItemContentManager.EMOTICON_DIR + "/THUMBNAIL", "0104_00_t.webp");
        file(ItemContentManager.EMOTICON_DIR + "/CONTENT", "0104_01.webp");
        file(ItemContentManager.EMOTICON_DIR + "/CONTENT", "0104_00.webp");
        assertFalse(items.checkThumbnail(ItemContentManager.ITEM_EMOTICON));
        // Thumbnails are found by the id plus "_t". 0104_01 has only content, so no thumbnail is
        // found for it.
        assertTrue(items.findThumbnail(ItemContentManager.ITEM_EMOTICON, "0104_00"));
        assertFalse(items.findThumbnail(ItemContentManager.ITEM_EMOTICON, "0104_01"));
        assertTrue(items.findContent(ItemContentManager.ITEM_EMOTICON, "0104_01"));
        // Ids come back without their extension, here in name order even though 0104_01 was
        // created first.
        assertEquals(List.of("0104_00", "0104_01"), items.checkEmoticonContent());
        dbItem(ItemContentManager.ITEM_EMOTICON, "0104_00");
        dbItem(ItemContentManager.ITEM_EMOTICON, "0104_01");
        // Only the database item that also has a thumbnail is returned.
        assertEquals(List.of("0104_00"), items.getEmoticonThumbnail());

        // Only the DB's items that lie downloaded in CONTENT.
        file(ItemContentManager.OVERLAY_DIR + "/CONTENT", "overlay00012.png");
        file(ItemContentManager.OVERLAY_DIR + "/CONTENT", "overlay00013.png");
        // A file alone gives nothing, and so does a database row alone such as overlay00099. An
        // item needs both.
        assertEquals(List.of(), items.checkOverlayContent());
        dbItem(ItemContentManager.ITEM_OVERLAY, "overlay00012");
        dbItem(ItemContentManager.ITEM_OVERLAY, "overlay00099");
        assertEquals(List.of("overlay00012"), items.checkOverlayContent());
        dbItem(ItemContentManager.ITEM_STICKER, "sticker00001");
        file(ItemContentManager.STICKER_DIR + "/CONTENT", "sticker00001.png");
        assertEquals(List.of("sticker00001"), items.checkStickerContent());

        // The sticker list file names the stickers instead of the DB.
        java.nio.file.Files.write(new File(ItemContentManager.STICKER_DIR, "stickers.argo").toPath(),
                "[{\"itemId\":\"sticker00002\",\"title\":\"Star\"},{\"itemId\":\"sticker00001\",\"title\":\"Moon\"}]".getBytes());
        file(ItemContentManager.STICKER_DIR + "/CONTENT", "sticker00002.png");
        // The list file's order wins: sticker00002 comes first even though it has no database row.
        assertEquals(List.of("sticker00002", "sticker00001"), items.checkStickerContent2());
    }
}
