/*
 * Robolectric tests of DBHelper on the app's real database file. They check that insertItems with
 * true replaces the cached books while leaving stored tracks in place and dropping a repeated
 * book. They check that getItems' search text matches inside titles and takes quote marks as plain
 * characters. They also check that a file left at version 20 gives way to one at version 21 with
 * no books or tracks in it.
 */
package com.quanezo.awazliq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    @Test
    public void reloadingTheCatalogReplacesItKeepsTracksAndIgnoresRepeats() throws Exception {
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        GItemField track = new GItemField(301, "Track", "", 31, "http://h/t.wav", "", 0, 0L, 0, MainActivity.VIEW_TYPE_LIST);
        // The track's fourth argument, 31, ties it to book 31, as the isEmpty("audio", id) checks
        // that follow show per book id.
        db.insertItems(new ArrayList<>(Arrays.asList(new GItemField(31, "Old book", "", 1, 0, MainActivity.VIEW_TYPE_BOOK), track)), true);
        assertFalse(db.isEmpty("audio", 31));
        assertTrue(db.isEmpty("audio", 32));

        GItemField book = new GItemField(32, "New book", "", 1, 1, 1);
        // The same book object is inserted twice, yet one row comes back. "Old book" is gone, but
        // book 31's single track is still there.
        db.insertItems(new ArrayList<>(Arrays.asList(book, book)), true);
        ArrayList<GItemField> books = db.getItems(0, MainActivity.VIEW_TYPE_BOOK, "");
        assertEquals(1, books.size());
        assertEquals("New book", books.get(0).getTitle());
        assertEquals(1, db.getAudioList(31).size());
    }

    @Test
    public void searchMatchesPartOfTitlesAndTakesQuotesAsText() throws Exception {
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        db.insertItems(new ArrayList<>(Arrays.asList(new GItemField(41, "Kitab's story", "", 1, 0, MainActivity.VIEW_TYPE_BOOK),
                new GItemField(42, "Poems", "", 1, 0, MainActivity.VIEW_TYPE_BOOK))), true);
        // With -2 as the first argument, the text "b's st" matches the middle of "Kitab's story",
        // apostrophe included, and does not match "Poems".
        assertEquals(1, db.getItems(-2, MainActivity.VIEW_TYPE_BOOK, "b's st").size());
        // A text shaped like an SQL clause finds nothing, so it is matched as text and never
        // becomes part of the query.
        assertEquals(0, db.getItems(-2, MainActivity.VIEW_TYPE_BOOK, "' or 1=1 --").size());
    }

    @Test
    public void anOlderDatabaseIsReplacedByTheBundledOne() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File file = app.getDatabasePath("awazliq_kitab.sqlite");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Builds a stale file by hand with one book row and version 20. Opening it through
        // DBHelper then yields no books, no tracks and version 21.
        old.execSQL("create table books (ret INTEGER, title TEXT, cat_id INTEGER, pic TEXT, favorite INTEGER)");
        old.execSQL("insert into books values (1, 'Stale', 0, '', 0)");
        old.setVersion(20);
        old.close();
        DBHelper db = new DBHelper(app);
        assertEquals(0, db.getItems(0, MainActivity.VIEW_TYPE_BOOK, "").size());
        assertTrue(db.isEmpty("audio", 0));
        assertEquals(21, db.getReadableDatabase().getVersion());
    }
}
