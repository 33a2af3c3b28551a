package com.quanezo.awazliq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListTest {
    /**
     * Set by each test from AppHost.home. openBook and the result checks read started intents from
     * it.
     */
    private MainActivity main;
    /** The list that openBook started last. */
    private ActivityController<ListActivity> opened;

    @After
    public void stopServer() {
        AppHost.stopServer();
    }

    /** Taps a book's cover on the home grid and starts the list it asks for. */
    private ListActivity openBook(int position) {
        // Tapping the cover image inside a grid row is what starts the list, and the grid position
        // picks the book.
        AppHost.row(main.findViewById(R.id.rv), position).findViewById(R.id.fldimage).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        // setup() runs the list through create, start and resume, so its fetch and its binding
        // begin here.
        opened = Robolectric.buildActivity(ListActivity.class, request).setup();
        return opened.get();
    }

    /** Opens "Alpha story" (book 21) and waits for its two tracks and their playlist. */
    private ListActivity openAlpha() {
        ListActivity list = openBook(2);
        RecyclerView tracks = list.findViewById(R.id.recyclerView);
        // Two waits are needed: the adapter appears once the track list has loaded, and the
        // service's player gets its two-window playlist after that. Tests that tap a track need
        // both.
        AppHost.waitFor(() -> tracks.getAdapter() != null && tracks.getAdapter().getItemCount() == 2);
        AppHost.waitFor(() -> AppHost.service.getPlayer().getCurrentTimeline().getWindowCount() == 2);
        return list;
    }

    /** Taps a track's title and waits for the now-playing title that the service's broadcast sets. */
    private void tapTrack(ListActivity list, int position, String title) {
        // The tap goes to the title view inside the row. The wait ends only once the service's
        // broadcast has set the now-playing text, so later checks see the service's new state.
        AppHost.row(list.findViewById(R.id.recyclerView), position).findViewById(R.id.title).performClick();
        TextView nowPlaying = list.findViewById(R.id.textNowPlaying);
        AppHost.waitFor(() -> title.equals(nowPlaying.getText().toString()));
    }

    /** Alpha story's stored track, as DBHelper reads it. */
    private static GItemField alphaTrack(DBHelper db, int index) {
        // Read fresh from the database on each call, so the waits that poll it see the duration
        // and saved position as they change.
        return db.getAudioList(21).get(index);
    }

    @Test
    public void bookListComesFromTheServerThenFromTheCache() throws Exception {
        main = AppHost.home();
        // The binding count while only the home screen is open, for comparison once the list is
        // destroyed.
        int bound = AppHost.bindings();
        ListActivity list = openAlpha();
        assertEquals(Arrays.asList("3:Alpha one", "3:Alpha two"), AppHost.rows(list.findViewById(R.id.recyclerView)));
        assertEquals(2, new DBHelper(list).getAudioList(21).size());
        // With the server stopped, the second openAlpha can only build the same two rows from the
        // tracks cached on the first visit.
        AppHost.stopServer();
        list.finish();
        // Destroying the list runs its teardown; only after that is the binding count compared.
        opened.destroy();
        assertEquals("a closed list releases its binding", bound, AppHost.bindings());
        assertEquals(Arrays.asList("3:Alpha one", "3:Alpha two"),
                AppHost.rows(openAlpha().findViewById(R.id.recyclerView)));
    }

    @Test
    public void failedFetchToastsFinishesWithErrorAndHomeStopsTheService() throws Exception {
        main = AppHost.home();
        AppHost.stopServer();
        // Position 3 is "Gamma poem", never fetched before, so with the server gone the list has
        // nothing cached to fall back on.
        ListActivity list = openBook(3);
        AppHost.waitFor(list::isFinishing);
        assertEquals("بۇ كىتاب تور بار شارائىتتا ئېچىلىپ باقمىغان", ShadowToast.getTextOfLatestToast());
        Intent result = shadowOf(list).getResultIntent();
        assertTrue(result.getBooleanExtra("error", false));
        // The error result is handed to main by hand, and main answers it by stopping the service,
        // which the shadow reports as stopped by itself.
        shadowOf(main).receiveResult(result, Activity.RESULT_OK, result);
        assertTrue(shadowOf(AppHost.service).isStoppedBySelf());
    }

    @Test
    public void aTrackThatCannotBeLoadedToastsAndClosesTheList() throws Exception {
        main = AppHost.home();
        ViewGroup slider = (ViewGroup) AppHost.row(main.findViewById(R.id.rv), 0);
        slider.getChildAt(1).performClick(); // the banner of "Beta story", whose track is missing
        ListActivity list = Robolectric.buildActivity(ListActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        AppHost.waitFor(list::isFinishing);
        // Book 22's list loads, but its track cannot be played, so the list shows the expected
        // toast text and returns a result flagged "error".
        assertEquals("قويۇلىدىغان ھۆججەتتە خاتالىق كۆرۈلدى", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(list).getResultIntent().getBooleanExtra("error", false));
    }

    @Test
    public void playingATrackRecordsHistorySavesItsPlaceAndResumesThere() throws Exception {
        main = AppHost.home();
        ListActivity list = openAlpha();
        tapTrack(list, 0, "Alpha one");
        // Alpha one is track 201. After the tap it is the service's current item and also the
        // first entry of the history.
        assertEquals(201, (int) AppHost.service.getItem().GetRet());
        DBHelper db = new DBHelper(list);
        assertEquals(201, (int) db.getHistoryList(false).get(0).GetRet());
        View player = list.findViewById(R.id.bottom_player);
        assertEquals(View.VISIBLE, player.getVisibility());
        // The track's length, 2000 ms, is written to the database once the player knows it.
        AppHost.waitFor(() -> alphaTrack(db, 0).getDuration() == 2000);

        // Robolectric's audio output takes a whole track at once, so the pause comes from the
        // player itself, as the first track ends.
        SimpleExoPlayer exoPlayer = AppHost.service.getPlayer();
        exoPlayer.setPauseAtEndOfMediaItems(true);
        player.findViewById(com.google.android.exoplayer2.ui.R.id.exo_play).performClick();
        // The saved place shows up in the database after the player pauses at the track's end, so
        // a value above 0 means it was stored.
        AppHost.waitFor(() -> alphaTrack(db, 0).getLast_pos() > 0);
        long saved = alphaTrack(db, 0).getLast_pos();

        list.finish();
        ListActivity again = openAlpha(); // the playlist is prepared again, then seeks to the saved place
        // Both the window index and the exact saved position must match before the progress bar is
        // read.
        AppHost.waitFor(() -> exoPlayer.getCurrentWindowIndex() == 0 && exoPlayer.getCurrentPosition() == saved);
        // The bar shows the heard share as a percentage of the 2000 ms length. A saved 1000 gives
        // 100 * 1000 / 2000 = 50, while 2100 gives 105 and is held at 100.
        ProgressBar heard = AppHost.row(again.findViewById(R.id.recyclerView), 0).findViewById(R.id.progress_duration);
        // The pause at the track's end may land a few ms past it; the bar stops at its max, 100.
        assertEquals(Math.min(100, 100 * saved / 2000), heard.getProgress());
    }

    @Test
    public void downloadQueuesTheTrackFileWhichThenPlaysLocally() throws Exception {
        main = AppHost.home();
        ListActivity list = openAlpha();
        RecyclerView tracks = list.findViewById(R.id.recyclerView);
        // The download button queues a DownloadManager request, and the shadow keeps it as request
        // 0.
        AppHost.row(tracks, 0).findViewById(R.id.btnDownload).performClick();
        DownloadManager downloads = (DownloadManager) list.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        // Expected destination: external storage, then awazliq_kitab, then the book id 21, then
        // a1.wav, the same name as at the end of the track's server address.
        File file = new File(Environment.getExternalStorageDirectory(), "awazliq_kitab/21/a1.wav");
        assertEquals(Uri.fromFile(file), shadowOf(request).getDestination());
        assertEquals("http://127.0.0.1/awazliq_kitab/a1.wav", shadowOf(request).getUri().toString());

        // The test creates the file itself, since the shadow DownloadManager fetches nothing. When
        // the list reopens it finds the file, hides track 0's download button, and the playlist's
        // first window points at the local file.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        list.finish();
        ListActivity again = openAlpha();
        RecyclerView tracksAgain = again.findViewById(R.id.recyclerView);
        assertEquals(View.GONE, AppHost.row(tracksAgain, 0).findViewById(R.id.btnDownload).getVisibility());
        assertEquals(View.VISIBLE, AppHost.row(tracksAgain, 1).findViewById(R.id.btnDownload).getVisibility());
        Timeline timeline = AppHost.service.getPlayer().getCurrentTimeline();
        assertEquals(Uri.fromFile(file), timeline.getWindow(0, new Timeline.Window()).mediaItem.playbackProperties.uri);
    }

    @Test
    public void historyListsTheRecentTracksNewestFirstAndKeepsTwenty() throws Exception {
        main = AppHost.home();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // The drawer's nav_favorite item opens the history list; its request carries book_id -1,
        // as the later check shows.
        drawer.getMenu().performIdentifierAction(R.id.nav_favorite, 0);
        int bound = AppHost.bindings();
        ListActivity none = Robolectric.buildActivity(ListActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        // With no history yet, the list finishes during setup, shows the expected toast text and
        // binds nothing.
        assertTrue(none.isFinishing());
        assertEquals("an empty history binds nothing", bound, AppHost.bindings());
        assertEquals("ھېچقانداق خاتىرە تېپىلمىدى", ShadowToast.getTextOfLatestToast());

        DBHelper db = new DBHelper(main);
        ArrayList<GItemField> older = new ArrayList<>();
        // Twenty-three older visits of book 99 are made up, their stored times one second apart
        // and all earlier than the visits this test makes. Their tracks are inserted afterwards so
        // the history can show their titles.
        for (int i = 0; i < 23; i++) {
            older.add(new GItemField(900 + i, "old " + i, "", 99, "http://127.0.0.1/awazliq_kitab/a1.wav", "", 0, 0L, 0, MainActivity.VIEW_TYPE_LIST));
            // Written straight into the history table through myDataBase as track id, book id and
            // time text, with seconds running from 10 to 32.
            db.myDataBase.execSQL("insert into history values (" + (900 + i) + ", 99, '2020-01-01 10:00:" + (10 + i) + "')");
        }
        db.insertItems(older, false);
        ListActivity list = openAlpha();
        tapTrack(list, 0, "Alpha one");
        // Visits keep whole seconds, so the second tap waits for the next one to keep the order
        // clear. For example, at 1234 ms the value is (1 + 1) * 1000 = 2000.
        long nextSecond = (System.currentTimeMillis() / 1000 + 1) * 1000; // visits are kept to the second
        AppHost.waitFor(() -> System.currentTimeMillis() >= nextSecond);
        tapTrack(list, 1, "Alpha two");

        drawer.getMenu().performIdentifierAction(R.id.nav_favorite, 0);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(-1, request.getIntExtra("book_id", 0));
        ListActivity history = Robolectric.buildActivity(ListActivity.class, request).setup().get();
        List<String> rows = AppHost.rows(history.findViewById(R.id.recyclerView));
        // 2 new visits plus 23 old make 25, cut to 20 and newest first: Alpha two, Alpha one, then
        // old 22 down to old 5 at index 19.
        assertEquals(20, rows.size());
        assertEquals(Arrays.asList("3:Alpha two", "3:Alpha one", "3:old 22"), rows.subList(0, 3));
        assertEquals("3:old 5", rows.get(19));
        TextView listened = AppHost.row(history.findViewById(R.id.recyclerView), 0).findViewById(R.id.ltime);
        // The listened column shows the stored time in the form digits-dash-digits, space, then
        // hours, minutes and seconds.
        assertTrue(listened.getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    /** Plays "Alpha two" from its list, as a tap on the track and on the player's play button. */
    private ListActivity playAlphaTwo() throws Exception {
        main = AppHost.home();
        ListActivity list = openAlpha();
        tapTrack(list, 1, "Alpha two");
        // Tapping the track only loads it; the player's play button starts it, and the wait ends
        // when the service reports that it is playing.
        list.findViewById(R.id.bottom_player).findViewById(com.google.android.exoplayer2.ui.R.id.exo_play).performClick();
        AppHost.waitFor(AppHost.service::isPlaying);
        return list;
    }

    @Test
    public void aTrackOfAnotherBookTappedWhilePausedPlaysFromThatBook() throws Exception {
        playAlphaTwo().finish();
        ListActivity gamma = openBook(3); // opened while Alpha plays, so the playlist stays Alpha's
        AppHost.waitFor(() -> "Alpha two".equals(((TextView) gamma.findViewById(R.id.textNowPlaying)).getText().toString()));
        // Pausing first puts the tap below in the paused case. The tap then loads Gamma's track
        // 204 from its own book instead of Alpha's playlist.
        gamma.findViewById(R.id.bottom_player).findViewById(com.google.android.exoplayer2.ui.R.id.exo_pause).performClick();
        assertFalse(AppHost.service.isPlaying());
        tapTrack(gamma, 0, "Gamma one");
        assertEquals(204, (int) AppHost.service.getItem().GetRet());
    }

    @Test
    public void playerScreenOpenedBeforeAnythingPlaysShowsNoTrack() throws Exception {
        main = AppHost.home();
        // The album art opens the player screen, and home is paused as it would be when another
        // screen comes up. The looper runs once before the title is read, which stays empty with
        // nothing loaded.
        main.findViewById(R.id.imageViewAlbumArt).performClick();
        AppHost.homeScreen.pause();
        AudioPlayer screen = Robolectric.buildActivity(AudioPlayer.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        AppHost.waitFor(() -> true);
        assertEquals("", ((TextView) screen.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void playerScreenShowsTheTrackTakesVolumeKeysAndCloses() throws Exception {
        ListActivity list = playAlphaTwo();
        list.findViewById(R.id.imageViewAlbumArt).performClick();
        // Counted before the player screen binds, for comparison after it is destroyed.
        int bound = AppHost.bindings();
        ActivityController<AudioPlayer> player = Robolectric.buildActivity(AudioPlayer.class,
                shadowOf(list).getNextStartedActivity()).setup();
        AudioPlayer screen = player.get();
        TextView title = screen.findViewById(R.id.title);
        AppHost.waitFor(() -> "Alpha two".equals(title.getText().toString()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bottom_player).getVisibility());

        AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
        // Volume is set to 5 first, so each key's effect shows as 4 and then 5 again. A true
        // return means the screen handled the key itself.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // The toolbar's navigation button is an ImageButton child, and clicking each such child
        // closes the screen.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(screen.isFinishing());
        player.destroy();
        assertEquals("a closed player screen releases its binding", bound, AppHost.bindings());
    }

    @Test
    public void homeShowsWhatPlaysAfterReturningFromTheList() throws Exception {
        ListActivity list = playAlphaTwo();
        list.finish();
        Intent result = shadowOf(list).getResultIntent();
        // The list's result is handed to main by hand, and main then shows the playing title and
        // the bottom player.
        shadowOf(main).receiveResult(result, Activity.RESULT_OK, result);
        assertEquals("Alpha two", ((TextView) main.findViewById(R.id.textNowPlaying)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_player).getVisibility());
        // The wait lets layout run, so on-screen positions are real before the fab is checked for
        // overlap with the next button and the title.
        AppHost.waitFor(() -> !main.findViewById(R.id.bottom_player).isLayoutRequested());
        Rect fab = bounds(main.findViewById(R.id.fab));
        assertFalse(Rect.intersects(fab, bounds(main.findViewById(com.google.android.exoplayer2.ui.R.id.exo_next))));
        assertFalse(Rect.intersects(fab, bounds(main.findViewById(R.id.textNowPlaying))));
    }

    /**
     * Screen rectangle from getLocationOnScreen plus the view's size. For example, a view at (900,
     * 1700) sized 100 by 80 gives Rect(900, 1700, 1000, 1780).
     */
    private static Rect bounds(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }
}
