/*
 * Robolectric tests that drive two ListView adapters by calling getView directly, both with a
 * fresh view and with one to recycle, plus a FileDownloadService subclass that has no files to
 * fetch. As the counts show, the adapters lay out books three per row and categories two per row,
 * and only the first row of a block shows its heading. Rows are read through the slots helper,
 * where a slot that is not shown reads "-". Clicks are checked through the activity the adapter
 * starts on MainActivity.
 */
package com.quanezo.awazliq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** MainAdapter, GridItemAdapter and FileDownloadService, which the app's screens don't use. */
@RunWith(RobolectricTestRunner.class)
public class ListViewAdaptersTest {
    /**
     * Two headings, for the book block and the category block; the tests read only their titles.
     */
    private static final ArrayList<GItemField> SHELVES = new ArrayList<>(Arrays.asList(
            new GItemField(5, "Top picks", "", MainActivity.VIEW_TYPE_HEADER),
            new GItemField(6, "Kinds", "", MainActivity.VIEW_TYPE_HEADER)));
    /**
     * One slider entry, which the adapters take but these tests never check on screen.
     */
    private static final ArrayList<GItemField> SLIDERS = new ArrayList<>(Arrays.asList(
            new GItemField("s.png", 0, "1", MainActivity.VIEW_TYPE_SLIDER)));

    private static ArrayList<GItemField> items(int viewType, String... titles) {
        ArrayList<GItemField> items = new ArrayList<>();
        // Ids run from 1, so the fourth title gets id 4, the id the click checks expect in the
        // started intent.
        for (int i = 0; i < titles.length; i++) items.add(new GItemField(i + 1, titles[i], "", 1, 0, viewType));
        return items;
    }

    /** The texts that a row's slots show, "-" for a slot that is not shown. */
    private static List<String> slots(View row, int textId, int... slotIds) {
        List<String> texts = new ArrayList<>();
        for (int id : slotIds) {
            // Any slot that is not VISIBLE reads "-", so the empty trailing slots of a last row
            // show up in the list.
            View slot = row.findViewById(id);
            texts.add(slot.getVisibility() == View.VISIBLE ? ((TextView) slot.findViewById(textId)).getText().toString() : "-");
        }
        return texts;
    }

    private static List<String> books(View row) {
        return slots(row, R.id.fldname, R.id.item1, R.id.item2, R.id.item3);
    }

    private static String shelfTitle(View row) {
        TextView title = row.findViewById(R.id.shelf_title);
        return title.getVisibility() == View.VISIBLE ? title.getText().toString() : "-";
    }

    @Test
    public void mainAdapterBindsNewAndRecycledRows() {
        MainActivity main = AppHost.startMain().get();
        ListView parent = new ListView(main);
        MainAdapter adapter = new MainAdapter(main, SLIDERS, SHELVES, items(MainActivity.VIEW_TYPE_BOOK, "B1", "B2", "B3", "B4"));
        // Four books at three per row make two rows: B1 to B3, then B4 alone.
        assertEquals(2, adapter.getCount());
        View first = adapter.getView(0, null, parent);
        assertEquals(Arrays.asList("B1", "B2", "B3"), books(first));
        assertEquals("Top picks", shelfTitle(first));
        // Passing the first row back as the view to recycle checks that binding clears the heading
        // and hides the unused slots.
        View last = adapter.getView(1, first, parent);
        assertEquals(Arrays.asList("B4", "-", "-"), books(last));
        assertEquals("-", shelfTitle(last));
        // Slot 1 of the last row holds B4, whose id is 4, so its click starts an activity with
        // book_id 4.
        last.findViewById(R.id.item1).performClick();
        assertEquals(4, shadowOf(main).getNextStartedActivity().getIntExtra("book_id", 0));
        // A view first bound as the last row, then reused for position 0, must show the heading
        // again.
        assertEquals("Top picks", shelfTitle(adapter.getView(0, adapter.getView(1, null, parent), parent)));
    }

    @Test
    public void gridItemAdapterBindsFavouriteAndCategoryRowsNewAndRecycled() {
        MainActivity main = AppHost.startMain().get();
        ListView parent = new ListView(main);
        GridItemAdapter adapter = new GridItemAdapter(main, SLIDERS, SHELVES,
                items(MainActivity.VIEW_TYPE_CAT, "Stories", "Poems", "Tales"),
                items(MainActivity.VIEW_TYPE_BOOK, "B1", "B2", "B3", "B4"));
        // Two book rows (4 at three per row) plus two category rows (3 at two per row) make 4.
        // Rows 1 and 2 report different view types, since one holds books and the other
        // categories.
        assertEquals(4, adapter.getCount());
        assertNotEquals(adapter.getItemViewType(1), adapter.getItemViewType(2));
        View first = adapter.getView(0, null, parent);
        assertEquals(Arrays.asList("B1", "B2", "B3"), books(first));
        assertEquals("Top picks", shelfTitle(first));
        View last = adapter.getView(1, first, parent);
        assertEquals(Arrays.asList("B4", "-", "-"), books(last));
        last.findViewById(R.id.item1).performClick();
        assertEquals(4, shadowOf(main).getNextStartedActivity().getIntExtra("book_id", 0));
        assertEquals("Top picks", shelfTitle(adapter.getView(0, adapter.getView(1, null, parent), parent)));

        // Category positions follow the book rows: position 2 holds Stories and Poems under the
        // second heading, and position 3 holds Tales alone.
        View cats = adapter.getView(2, null, parent);
        assertEquals(Arrays.asList("Stories", "Poems"), slots(cats, R.id.catbtn, R.id.item1, R.id.item2));
        assertEquals("Kinds", shelfTitle(cats));
        View lastCats = adapter.getView(3, cats, parent);
        assertEquals(Arrays.asList("Tales", "-"), slots(lastCats, R.id.catbtn, R.id.item1, R.id.item2));
        assertEquals("-", shelfTitle(lastCats));
        assertEquals("Kinds", shelfTitle(adapter.getView(2, adapter.getView(3, null, parent), parent)));
    }

    /** A download service with nothing to fetch. */
    static class NoDownloads extends FileDownloadService {
        @Override
        protected Class<?> getIntentForLatestInfo() {
            return MainActivity.class;
        }

        @Override
        protected int getNotificationFlag() {
            return 0;
        }

        @Override
        protected int getNotificationIcon() {
            return R.drawable.ic_fab;
        }

        @Override
        protected void onFinishDownload(int successCount, HashMap<String, String> failedFiles) {
        }

        @Override
        protected HashMap<String, String> getTargetFiles() {
            // An empty map gives the service a batch with nothing in it, so it goes straight to
            // its finished notification.
            return new HashMap<>();
        }
    }

    @Test
    public void fileDownloadServiceReportsTheFinishedBatch() {
        FileDownloadService service = Robolectric.buildService(NoDownloads.class).create().get();
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The wait keeps the looper running until the notification under SERVICE_ID appears.
        AppHost.waitFor(() -> shadowOf(manager).getNotification(FileDownloadService.SERVICE_ID) != null);
        Notification done = shadowOf(manager).getNotification(FileDownloadService.SERVICE_ID);
        assertEquals("Download Progress", shadowOf(done).getContentTitle().toString());
        assertEquals("Finished", shadowOf(done).getContentText().toString());
        // Not ongoing, so the finished notification can be dismissed.
        assertFalse(shadowOf(done).isOngoing());
    }
}
