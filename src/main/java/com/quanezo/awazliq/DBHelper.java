/*
 * Keeps a prepackaged SQLite catalog in the app's databases directory and serves it to the rest of
 * the app. The constructor copies the bundled asset into place when the file is missing or when
 * the helper reports a version change, then opens its own handle, myDataBase, which the query
 * methods read through. Book, category, shelf, slider and audio rows are written by insertItems
 * and read back as GItemField objects whose view type tells the UI how to show them. The helper's
 * own getWritableDatabase connection and myDataBase both point at the same file and both are used,
 * so the constructor must finish before any other call.
 */
package com.quanezo.awazliq;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {
    private static final String TAG = DBHelper.class.getSimpleName();
    /**
     * Directory of the database file, ending in a slash so DB_NAME can be appended directly; set
     * once in the constructor.
     */
    private String DB_PATH ;    //Database path
    /**
     * The same name is used for the helper's file, the copy target and the asset under data/.
     */
    private static String DB_NAME = "awazliq_kitab.sqlite";   //Database name
    /**
     * Separate handle opened by opendatabase and used by the query methods; insertItems closes and
     * replaces it after each item, so a reference kept elsewhere goes stale.
     */
    public SQLiteDatabase myDataBase;
    private Context mycontext;
    /**
     * Raising this makes the next construction see a version change, which runs onUpgrade and then
     * copies the asset over the existing file, dropping rows written on the device.
     */
    private static final int DATABASE_VERSION = 21;
    /**
     * Set only by onUpgrade and read once in the constructor.
     */
    private boolean upgraded = false;
    public DBHelper(Context context) throws IOException {
        super(context, DB_NAME, null, DATABASE_VERSION);

        this.mycontext = context;
        // Either branch builds a path ending in /databases/, the directory where the helper also
        // keeps DB_NAME.
        DB_PATH = Build.VERSION.SDK_INT >= 4.2 ? context.getApplicationInfo().dataDir + "/databases/" : "/data/data/" + context.getPackageName() + "/databases/";   //Used for finding path of database on storage
        // Opening an existing file through the helper runs onUpgrade when its stored version
        // differs from DATABASE_VERSION, and that sets upgraded.
        boolean dbexist = checkdatabase();  //If database does not exists copy it from the assets
        if (dbexist) {
            // The upgraded flag is only true when onUpgrade ran during checkdatabase, so the asset
            // is copied here, after closing the helper's handle.
            if (upgraded)
            {
                close();
                this.createdatabase();
            }
        } else {
            System.out.println("Database doesn't exist");
            // A new install gets the asset copy; onCreate adds nothing.
            this.createdatabase();
        }
        // Runs on every path, so myDataBase is open once construction returns; a failure to open
        // throws SQLException out of the constructor.
        this.opendatabase();  //Open the database
    }

    /**
     * Left empty because the schema and rows come from the asset copy, not from SQL run here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    /**
     * Opens the helper's connection first so the databases directory and a file exist before
     * copydatabase writes the asset over it. Copy failures are printed and not rethrown, so the
     * constructor still goes on to open whatever file is there.
     */
    public void createdatabase() throws IOException {
        this.getReadableDatabase();
        try {
            this.copydatabase();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns whether the file exists. When it does, the helper opens it, which may run onUpgrade;
     * an SQLiteException from that open is printed and the result stays true.
     */
    private boolean checkdatabase() {
        boolean checkdb = false;
        try {
            String myPath = DB_PATH + DB_NAME;
            File dbfile = new File(myPath);
            checkdb = dbfile.exists();
            if (checkdb)
                this.getWritableDatabase();
        } catch (SQLiteException e) {
            System.out.println("Database doesn't exist");
        }
        return checkdb;
    }

    /**
     * Streams the asset data/awazliq_kitab.sqlite over the file at DB_PATH + DB_NAME in 1024-byte
     * chunks, truncating what was there; the finally block closes both streams even when a read or
     * write fails.
     */
    private void copydatabase() throws IOException {
        //Open your local db as the input stream
        InputStream myinput = mycontext.getAssets().open("data/" + DB_NAME);

        //Open the empty db as the output stream
        String outfilename = DB_PATH + DB_NAME;
        OutputStream myoutput = new FileOutputStream(outfilename);
        //transfer byte to inputfile to outputfile
        byte[] buffer = new byte[1024];
        int length;
        try {
            // read returns -1 at the end of the asset, which ends the loop.
            while ((length = myinput.read(buffer)) > 0) {
                myoutput.write(buffer, 0, length);
            }
            myoutput.flush();
        } finally {
            //Close the streams
            myoutput.close();
            myinput.close();
        }
    }

    public void opendatabase() throws SQLException {
        //Open the database
        String mypath = DB_PATH + DB_NAME;
        // NO_LOCALIZED_COLLATORS skips setting up the LOCALIZED collator; the flags carry no
        // read-only bit, so the handle opens read-write.
        myDataBase = SQLiteDatabase.openDatabase(mypath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }

    /**
     * Every version change, up or down, replaces the whole file with the asset copy instead of
     * migrating rows. This runs inside the helper's transaction on the open file, so it only marks
     * the upgrade, and the constructor copies the asset once the helper is closed.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVer, int newVer) {
        //If you add new features you can use this to apply changes to
        //Already deployed versions of the database
        this.upgraded = true;
    }
    /**
     * Counts the rows of the given table, limited to one book when book_id is positive; zero or a
     * negative id counts the whole table. Example: isEmpty("audio", 7) runs SELECT COUNT(*) FROM
     * audio where book_id=7 and returns true when that yields 0. The table name goes into the SQL
     * exactly as given.
     */
    public boolean isEmpty(String table, int book_id){
        boolean empty = true;
        String condition ="";
        if (book_id>0) condition = " where book_id="+Integer.toString(book_id);
        Cursor cur = myDataBase.rawQuery("SELECT COUNT(*) FROM "+table+ condition, null);
        // If the cursor has no first row, empty keeps its initial true.
        if (cur != null && cur.moveToFirst()) {
            if (cur.getInt (0) == 0) {
                empty = true;
            } else {
                empty = false;
            }
        }
        cur.close();
        return empty;
    }

    /**
     * Writes one row per item into the table chosen by its view type; any other view type writes
     * nothing. With emptyFirst, the books, cat, slider and shelves tables are cleared first, while
     * audio rows are kept. Each insert uses CONFLICT_IGNORE, so a row that breaks a table
     * constraint is skipped and the stored row keeps its values, such as an audio row's saved
     * last_pos.
     */
    public void insertItems(ArrayList<GItemField> gItems, Boolean emptyFirst) {
        // The deletes go through the helper's connection, while the inserts below go through
        // myDataBase.
        SQLiteDatabase db = this.getWritableDatabase();
        if (emptyFirst) {
            db.delete("books", null, null);
            db.delete("cat", null, null);
            db.delete("slider", null, null);
            db.delete("shelves",null,null);
        }

        for(GItemField item : gItems) {
            String tablename = "";
            ContentValues values = new ContentValues();
            switch (item.getViewType()) {
                case MainActivity.VIEW_TYPE_HEADER:
                    tablename = "shelves";
                    // Shelves store the item's ret under the id column, which getItems reads back
                    // as ret.
                    values.put("id", item.GetRet());
                    values.put("title", item.getTitle());
                    myDataBase.insertWithOnConflict(tablename, null, values,SQLiteDatabase.CONFLICT_IGNORE);
                    break;
                case MainActivity.VIEW_TYPE_BOOK:
                    tablename = "books";
                    values.put("ret", item.GetRet());
                    values.put("title", item.getTitle());
                    values.put("cat_id", item.getCat());
                    values.put("pic", item.getImage());
                    values.put("favorite", item.getFavorite());
                    myDataBase.insertWithOnConflict(tablename, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                    break;
                case MainActivity.VIEW_TYPE_CAT:
                    tablename = "cat";
                    values.put("ret", item.GetRet());
                    values.put("title", item.getTitle());
                    myDataBase.insertWithOnConflict(tablename, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                    break;
                case MainActivity.VIEW_TYPE_LIST:
                    tablename = "audio";
                    values.put("ret", item.GetRet());
                    values.put("title", item.getTitle());
                    values.put("pic", item.getImage());
                    values.put("path", item.getPath());
                    values.put("book_id", item.getBook_id());
                    // New audio rows start at playback position 0 and marked not downloaded.
                    values.put("last_pos", 0);
                    values.put("downloaded", 0);
                    myDataBase.insertWithOnConflict(tablename, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                    break;
                case MainActivity.VIEW_TYPE_SLIDER:
                    tablename = "slider";
                    values.put("pic", item.getImage());
                    values.put("isURL", item.getIsURL());
                    values.put("URL", item.getURL());
                    myDataBase.insertWithOnConflict(tablename, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                    break;
            }
            // After every item, whatever its type, myDataBase is closed and reopened, so the field
            // holds a new handle when the method returns.
            myDataBase.close();
            this.opendatabase();

        }
    }

    /**
     * Clears the same four tables as insertItems with emptyFirst; audio and history rows remain.
     */
    public void emptyDB(){
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("books", null, null);
        db.delete("cat", null, null);
        db.delete("slider", null, null);
        db.delete("shelves",null,null);
    }

    /**
     * Reads every audio row for one book. The book_id passed in is stored on each item rather than
     * the column value.
     */
    public ArrayList<GItemField> getAudioList(Integer book_id) {
        ArrayList<GItemField> list =  new ArrayList<>();
        Cursor res =  myDataBase.rawQuery( "select * from audio where book_id = "+Integer.toString(book_id), null );
        res.moveToFirst();
        while(res.isAfterLast() == false){
            Integer ret = res.getInt(res.getColumnIndex("ret"));
            String title = res.getString(res.getColumnIndex("title"));
            String pic = res.getString(res.getColumnIndex("pic"));
            String path = res.getString(res.getColumnIndex("path"));
            Integer last_pos = res.getInt(res.getColumnIndex("last_pos"));
            Integer downloaded = res.getInt(res.getColumnIndex("downloaded"));
            // The length column is read as an int and widened to long for the item's duration.
            long duration = res.getInt(res.getColumnIndex("length"));
            GItemField gf = new GItemField(ret,title,pic,book_id,path,"",last_pos,duration,downloaded,MainActivity.VIEW_TYPE_LIST);
            list.add(gf);
            res.moveToNext();
        }
        res.close();
        return list;
    }
    /**
     * Builds the list for one view type. For books, cat selects the filter: -2 matches titles
     * containing searchText, -1 picks favorites, 0 picks all books, and any other value picks that
     * category id; searchText is used only for -2. Example: cat 5 runs select * from books where
     * cat_id=5. An unknown view type returns an empty list.
     */
    public ArrayList<GItemField> getItems(Integer cat, Integer itemType, String searchText) {
        ArrayList<GItemField> list = new ArrayList<GItemField>();
        String where_case = "";
        switch (itemType){
            case MainActivity.VIEW_TYPE_HEADER:
                Cursor res =  myDataBase.rawQuery( "select * from shelves", null );
                res.moveToFirst();
                while(res.isAfterLast() == false){
                    Integer ret = res.getInt(res.getColumnIndex("id"));
                    String title = res.getString(res.getColumnIndex("title"));
                    // Shelf items carry an empty image.
                    GItemField gf = new GItemField(ret,title,"",itemType);
                    list.add(gf);
                    res.moveToNext();
                }
                res.close();
                break;

            case MainActivity.VIEW_TYPE_BOOK:
                switch (cat) {
                    case -2:
                        where_case = "where title like ?";
                        break;
                    case -1:
                        where_case = "where favorite=1";
                        break;
                    case 0:
                        where_case = "";
                        break;
                    default:
                        where_case = "where cat_id=" + cat;
                }
                // the search text is bound as an argument, not spliced into the SQL
                res =  myDataBase.rawQuery( "select * from books "+where_case, cat == -2 ? new String[]{"%"+searchText+"%"} : null );
                res.moveToFirst();
                while(res.isAfterLast() == false){
                    Integer ret = res.getInt(res.getColumnIndex("ret"));
                    String title = res.getString(res.getColumnIndex("title"));
                    String pic = res.getString(res.getColumnIndex("pic"));
                    Integer cat_id = res.getInt(res.getColumnIndex("cat_id"));
                    Integer favorite = res.getInt(res.getColumnIndex("favorite"));
                    GItemField gf =new GItemField(ret, title,pic,cat_id,favorite,itemType);
                    list.add(gf);
                    res.moveToNext();
                }
                res.close();
                break;

            case MainActivity.VIEW_TYPE_CAT:
                // Two fixed entries with ids -1 and 0 come before the stored categories; these are
                // the ids that the book branch reads as the favorites and all-books filters.
                GItemField gf = new GItemField(-1,"تەۋسىيەلەر","",itemType);
                list.add(gf);
                GItemField gf1 = new GItemField(0,"بارلىق كىتابلار","",itemType);
                list.add(gf1);
                res =  myDataBase.rawQuery( "select * from cat", null );
                res.moveToFirst();
                while(res.isAfterLast() == false){
                    Integer ret = res.getInt(res.getColumnIndex("ret"));
                    String title = res.getString(res.getColumnIndex("title"));
                    GItemField gf2 = new GItemField(ret,title,"",itemType);
                    list.add(gf2);
                    res.moveToNext();
                }
                res.close();
                break;

            case MainActivity.VIEW_TYPE_SLIDER:
                res =  myDataBase.rawQuery( "select * from slider", null );
                res.moveToFirst();
                while(res.isAfterLast() == false){
                    String pic = res.getString(res.getColumnIndex("pic"));
                    Integer isurl = res.getInt(res.getColumnIndex("isURL"));
                    String url = res.getString(res.getColumnIndex("URL"));
                    GItemField gf3 = new GItemField(pic,isurl, url ,itemType);
                    list.add(gf3);
                    res.moveToNext();
                }
                res.close();
                break;
        }
        return list;
    }

    /**
     * Joins each history row to its audio row by audio_id = ret within the same book, skips rows
     * with book_id 0 or below, and sorts newest visited first. With all_list false, only the
     * newest entry is returned.
     */
    public ArrayList<GItemField> getHistoryList(boolean all_list) {
        ArrayList<GItemField> list = new ArrayList<GItemField>();
        Cursor res;
        if (all_list){
            res = myDataBase.rawQuery("select * from history a left join audio b on a.audio_id=b.ret and a.book_id=b.book_id where a.book_id>0 order by visited DESC", null);
            res.moveToFirst();
            while (res.isAfterLast() == false) {
                list.add(getGItemField(res));
                res.moveToNext();
            }
        }
        else
        {
            res = myDataBase.rawQuery("select * from history a left join audio b on a.audio_id=b.ret and a.book_id=b.book_id  where a.book_id>0 order by visited DESC limit 1", null);
            // getCount guards the single read, so an empty history gives an empty list.
            if (res.getCount() > 0){
                res.moveToFirst();
                list.add(getGItemField(res));
            }
        }
        res.close();
        return list;
    }

    /**
     * Reads the book whose ret equals book_id. The caller must pass an id that exists, since the
     * first row is read without checking that there is one.
     */
    public GItemField getBook(int book_id) {
        Cursor res =  myDataBase.rawQuery( "select * from books where ret = "+Integer.toString(book_id), null );
        res.moveToFirst();
        Integer ret = res.getInt(res.getColumnIndex("ret"));
        String title = res.getString(res.getColumnIndex("title"));
        String pic = res.getString(res.getColumnIndex("pic"));
        Integer favorite = res.getInt(res.getColumnIndex("favorite"));
        Integer cat = res.getInt(res.getColumnIndex("cat_id"));
        res.close();

        GItemField gf = new GItemField(ret,title,pic,cat,favorite,MainActivity.VIEW_TYPE_BOOK);
        return gf;
    }

    /**
     * Maps one joined history/audio row to a list item; pic is always empty, and the visited
     * column becomes the item's ltime.
     */
    private GItemField getGItemField(Cursor res) {
        Integer ret = res.getInt(res.getColumnIndex("ret"));
        String title = res.getString(res.getColumnIndex("title"));
        String pic = "";
        String path = res.getString(res.getColumnIndex("path"));
        Integer book_id = res.getInt(res.getColumnIndex("book_id"));
        Integer last_pos = res.getInt(res.getColumnIndex("last_pos"));
        Integer downloaded = res.getInt(res.getColumnIndex("downloaded"));
        String ltime = res.getString(res.getColumnIndex("visited"));
        long duration = res.getInt(res.getColumnIndex("length"));
        GItemField gf = new GItemField(ret, title, pic, book_id, path, ltime, last_pos,duration, downloaded, MainActivity.VIEW_TYPE_LIST);
        return gf;
    }

    /**
     * Returns the saved playback position for the audio row with this ret, matched on ret alone. A
     * row must exist, because the first row is read without a check.
     */
    public int load_pos(Integer ret) {
        Cursor res =  myDataBase.rawQuery( "select last_pos from audio where ret = "+Integer.toString(ret), null );
        res.moveToFirst();
        int last_pos = res.getInt(0);
        res.close();
        return last_pos;
    }

}
