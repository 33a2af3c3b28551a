package com.quanezo.awazliq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * The main page row by row: the slider at position 0 with no title, a type-0 "Top picks" row
     * with two type-1 books, then a type-0 "Kinds" row and four type-2 category buttons. Several
     * tests compare against it to show that the page came back unchanged.
     */
    static final List<String> MAIN_PAGE = Arrays.asList("4:", "0:Top picks", "1:Alpha story",
            "1:Gamma poem", "0:Kinds", "2:تەۋسىيەلەر", "2:بارلىق كىتابلار", "2:Stories", "2:Poems");

    @After
    public void stopServer() {
        AppHost.stopServer();
    }

    @Test
    public void startsWithToolbarGridDrawerAndPlayer() {
        MainActivity main = AppHost.startMain().get();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertNotNull(main.getSupportActionBar());
        assertEquals(main.getTitle(), toolbar.getTitle());
        assertNotNull(main.findViewById(R.id.rv));
        assertNotNull(main.findViewById(R.id.bottom_player));
        assertTrue(main.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
    }

    @Test
    public void homeClosedBeforeTheServiceConnectsReleasesItsBinding() {
        // Binding must be set up first, so that bindService has a binder to hand out.
        AppHost.bindAudioService();
        // MainActivity is destroyed straight after create, before the main looper has run to
        // deliver the service connection, and no binding may be left behind.
        Robolectric.buildActivity(MainActivity.class).create().destroy();
        assertEquals(0, AppHost.bindings());
    }

    @Test
    public void homeShowsTheServersCatalogAndCachesIt() throws Exception {
        MainActivity main = AppHost.home();
        assertEquals(MAIN_PAGE, AppHost.rows(main.findViewById(R.id.rv)));
        DBHelper db = new DBHelper(main);
        // Caching is read back through a fresh DBHelper: three books and two slider entries. The
        // second slider entry's URL field holds "22", the book that banner opens, and book 21's
        // image is stored as a full address on the server's host.
        assertEquals(3, db.getItems(0, MainActivity.VIEW_TYPE_BOOK, "").size());
        assertEquals(2, db.getItems(0, MainActivity.VIEW_TYPE_SLIDER, "").size());
        assertEquals("22", db.getItems(0, MainActivity.VIEW_TYPE_SLIDER, "").get(1).getURL());
        assertEquals("http://127.0.0.1/awazliq_kitab/a.png", db.getBook(21).getImage());
    }

    @Test
    public void offlineHomeIsBuiltFromTheCache() throws Exception {
        // The first home() fills the cache. With the server stopped, a second MainActivity can
        // only build its grid from the database, and local_mode on its adapter confirms that it
        // did.
        AppHost.home();
        AppHost.stopServer();
        MainActivity offline = AppHost.startMain().get();
        RecyclerView grid = offline.findViewById(R.id.rv);
        AppHost.waitFor(() -> grid.getAdapter().getItemCount() > 0);
        assertEquals(MAIN_PAGE, AppHost.rows(grid));
        assertTrue(((MyAdapter) grid.getAdapter()).local_mode);
    }

    @Test
    public void withNothingCachedOfflineHomeToastsAndFinishes() {
        // No server and nothing cached: the home screen shows the expected toast text and
        // finishes.
        MainActivity main = AppHost.startMain().get();
        AppHost.waitFor(main::isFinishing);
        assertEquals("تورغا ئۇلىنالمىدى", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void categoryButtonShowsItsBooksAndBackReturnsToTheMainPage() throws Exception {
        MainActivity main = AppHost.home();
        RecyclerView grid = main.findViewById(R.id.rv);
        // Position 7 is the "Stories" button in MAIN_PAGE. row() scrolls to it and lays the grid
        // out, so the button's view exists to be clicked.
        Button stories = (Button) AppHost.row(grid, 7);
        assertEquals("Stories", stories.getText().toString());
        stories.performClick();
        // A category page keeps the slider and the "Kinds" block but shows that category's books
        // under a row carrying its title.
        assertEquals(Arrays.asList("4:", "0:Stories", "1:Alpha story", "1:Beta story", "0:Kinds"),
                AppHost.rows(grid).subList(0, 5));
        ((Button) AppHost.row(grid, 6)).performClick(); // the fixed "all books" category, id 0
        // Compared from position 1 to skip the slider: the all-books category lists all three
        // books.
        assertEquals(Arrays.asList("0:بارلىق كىتابلار", "1:Alpha story", "1:Beta story", "1:Gamma poem"),
                AppHost.rows(grid).subList(1, 5));

        // Back on a category page is handled (returns true), rebuilds the main page and leaves the
        // activity open.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(MAIN_PAGE, AppHost.rows(grid));
        assertFalse(main.isFinishing());
    }

    @Test
    public void searchShowsTheBooksWhoseTitlesMatch() throws Exception {
        MainActivity main = AppHost.home();
        // The search item starts SearchActivity for a result. The test runs that activity from the
        // same intent and feeds its result code and intent back to main by hand with
        // receiveResult.
        shadowOf(main).clickMenuItem(R.id.menu_item_search);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, request).setup().get();
        ((EditText) search.findViewById(R.id.searchText)).setText("story");
        search.findViewById(R.id.btnSearch).performClick();
        assertTrue(search.isFinishing());
        shadowOf(main).receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        // "story" matches "Alpha story" and "Beta story" but not "Gamma poem", and the title row
        // shows a fixed heading instead of a category name.
        assertEquals(Arrays.asList("4:", "0:ئىزدەش نەتىجىسى", "1:Alpha story", "1:Beta story", "0:Kinds"),
                AppHost.rows(main.findViewById(R.id.rv)).subList(0, 5));
    }

    @Test
    public void shareSendsTheStoreLink() throws Exception {
        MainActivity main = AppHost.home();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // performIdentifierAction runs the drawer's share item just as a tap on it would.
        nav.getMenu().performIdentifierAction(R.id.nav_share, 0);
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("https://play.google.com/store/apps/details?id=com.quanezo.awazliq",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backOnTheMainPageHintsThenExitsWithinTwoSeconds() throws Exception {
        MainActivity main = AppHost.home();
        // back(time) fixes each press's event time, so the test controls the gap between presses.
        // 10000 gives the hint toast; 12500 is 2.5 s later and counts as a first press again;
        // 14000 is 1.5 s after that, inside two seconds, and finishes the activity.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back(10000)));
        assertEquals("يەنە بىر قېتىم باسسىڭىز چېكىنىدۇ", ShadowToast.getTextOfLatestToast());
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back(12500)));
        assertFalse("2.5 s later is a first press again", main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back(14000));
        assertTrue(main.isFinishing());
    }

    private static KeyEvent back(long time) {
        // Down time and event time are the same, and repeat count 0 makes each call a fresh press.
        return new KeyEvent(time, time, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0);
    }

    @Test
    public void sliderBannersOpenTheirLinkOrTheirBook() throws Exception {
        MainActivity main = AppHost.home();
        // Child 0 of the slider row carries a web link and child 1 a book. A link opens
        // ACTION_VIEW on its address, while a book starts ListActivity for a result with that
        // book's id and title.
        ViewGroup slider = (ViewGroup) AppHost.row(main.findViewById(R.id.rv), 0);
        slider.getChildAt(0).performClick();
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.org/x", link.getDataString());
        slider.getChildAt(1).performClick();
        Intent book = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ListActivity.class.getName(), book.getComponent().getClassName());
        assertEquals(22, book.getIntExtra("book_id", 0));
        assertEquals("Beta story", book.getStringExtra("book_title"));
    }
}
