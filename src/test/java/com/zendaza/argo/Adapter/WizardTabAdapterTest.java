/*
 * Robolectric tests for WizardTabAdapter in a three-column staggered RecyclerView. grid() builds
 * the adapter through its Builder with a listener that records each selection or download request
 * as a string in events. The tests cover filter thumbnails, the last filter restored from shared
 * preferences, the face sticker fallback, an overlay that asks for a download, and gift taps with
 * their half-second lock.
 */
package com.zendaza.argo.Adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zendaza.argo.Model.FilterItemElement;
import com.zendaza.argo.Others.GiftContentData;
import com.zendaza.argo.Others.ItemContentManager;
import com.zendaza.argo.Others.ItemContentManagerTest;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WizardTabAdapterTest {
    /**
     * JUnit creates a new instance for each test, so entries never carry over between tests.
     */
    private final List<String> events = new ArrayList<>();

    /** The caller's part: a RecyclerView with a staggered grid showing the adapter. */
    private RecyclerView grid(String type, ArrayList<FilterItemElement> items, String baseDir) {
        // A plain Activity hosts the grid. The looper is idled after setContentView so layout runs
        // and view holders exist for row().
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
        recycler.setAdapter(new WizardTabAdapter.Builder(activity).setContentType(type).setContentList(items).setBaseDir(baseDir)
                .setWidth(100).setHeight(100).setOnItemClickListener(new WizardTabAdapter.OnItemClickListener() {
                    @Override
                    public void onItemSelected(View clickedView, int position, String contentName) {
                        events.add("selected " + position + " " + contentName);
                    }

                    @Override
                    public void onDownloadeRequest(View clickedView, int position, String contentName) {
                        events.add("download " + position + " " + contentName);
                    }
                }).create());
        activity.setContentView(recycler);
        shadowOf(Looper.getMainLooper()).idle();
        return recycler;
    }

    private static View row(RecyclerView recycler, int position) {
        // findViewHolderForAdapterPosition gives null for positions that are not laid out, so only
        // rows bound during that idle can be read.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String image(View row) {
        // The tests find the image URI inside the string form of the drawee's controller.
        return String.valueOf(((SimpleDraweeView) row.findViewById(R.id.wizard_item_view)).getController());
    }

    @Test
    public void filterRowsShowThumbnailsRestoreTheLastFilterAndReportTheContentPath() {
        ItemContentManager items = ItemContentManagerTest.items();
        // The stored SEPIA value is restored as the selected row: row 7, shown with the name
        // Sepia.
        Utils.putSharedPrefString("lastFilterType", "SEPIA");
        RecyclerView recycler = grid("FILTER", items.getFilterList(), ItemContentManager.FILTER_DIR);

        // Filter thumbnails are file URIs under FILTER_DIR/THUMBNAIL, so row 3 shows filter03.png.
        assertTrue(image(row(recycler, 3)).contains(Uri.fromFile(new java.io.File(ItemContentManager.FILTER_DIR + "/THUMBNAIL/filter03.png")).toString()));
        assertEquals(View.VISIBLE, row(recycler, 7).findViewById(R.id.selected_img).getVisibility());
        assertEquals(View.GONE, row(recycler, 0).findViewById(R.id.selected_img).getVisibility());
        assertEquals("Sepia", ((android.widget.TextView) row(recycler, 7).findViewById(R.id.wizard_item_name)).getText().toString());

        row(recycler, 3).findViewById(R.id.wizard_item_view).performClick();
        // A filter tap reports the content path under FILTER_DIR/CONTENT, not just the item name.
        assertEquals(List.of("selected 3 " + ItemContentManager.FILTER_DIR + "/CONTENT/filter03"), events);
    }

    @Test
    public void faceStickerSelectionFallsBackToNoneAndUndownloadedItemsAskForADownload() {
        ItemContentManager items = ItemContentManagerTest.items();
        // An unknown stored sticker type leaves row 0 selected, with its white background shown.
        Utils.putSharedPrefString("lastFaceStickerType", "NOT_A_MASK");
        RecyclerView stickers = grid("FACE_STICKER", items.getFaceStickerList(), ItemContentManager.FACE_STICKER_DIR);
        assertEquals(View.VISIBLE, row(stickers, 0).findViewById(R.id.selected_img).getVisibility());
        assertEquals(View.VISIBLE, row(stickers, 0).findViewById(R.id.bg_white_img).getVisibility());

        // This overlay is not downloaded, so tapping it asks for a download and reports the bare
        // name, not a path.
        ArrayList<FilterItemElement> overlays = new ArrayList<>(List.of(new FilterItemElement("overlay00012", "Hat")));
        RecyclerView grid = grid("OVERLAY", overlays, ItemContentManager.OVERLAY_DIR);
        row(grid, 0).findViewById(R.id.wizard_item_view).performClick();
        assertEquals(List.of("download 0 overlay00012"), events);
    }

    @Test
    public void giftTapReportsTheIdAndLocksTapsForHalfASecond() {
        ArrayList<FilterItemElement> gifts = new ArrayList<>(List.of(new FilterItemElement("ROSE", "Rose"), new FilterItemElement("RING", "Ring")));
        RecyclerView recycler = grid("GIFT", gifts, null);
        // Gift thumbnails are resource drawables, so the URI is res:/ followed by the drawable id
        // from GiftContentThumb.
        assertTrue(image(row(recycler, 1)).contains("res:/" + GiftContentData.GiftContentThumb.RING.getDrawableId()));
        assertEquals(View.VISIBLE, row(recycler, 0).findViewById(R.id.wizard_img_cash).getVisibility());

        View rose = row(recycler, 0).findViewById(R.id.wizard_item_view);
        rose.performClick();
        row(recycler, 1).findViewById(R.id.wizard_item_view).performClick();
        // The first tap disables the tapped view, and a tap on another row in the same moment is
        // ignored.
        assertFalse(rose.isEnabled());
        assertEquals(List.of("selected 0 ROSE"), events);

        // After 500 ms of main-looper time the lock lifts and the next tap is reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(rose.isEnabled());
        row(recycler, 1).findViewById(R.id.wizard_item_view).performClick();
        assertEquals(List.of("selected 0 ROSE", "selected 1 RING"), events);
    }
}
