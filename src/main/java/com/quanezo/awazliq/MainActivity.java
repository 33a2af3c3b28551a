/*
 * Runs the app's home screen: a grid of slider, header, book and category rows built from a JSON
 * catalog and a bottom audio player driven by AudioService. onCreate binds the service and asks
 * for storage permission, then sendReq fetches the catalog with Volley, flattens it into
 * GItemField rows and caches them through DBHelper. If the request fails or the reply lacks
 * fields, loadLocal and loadData rebuild the same layout from the database. Broadcasts on "sender"
 * update the now-playing title and player, and results from ListActivity and SearchActivity
 * refresh the player or show search hits.
 */
package com.quanezo.awazliq;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.androidnetworking.AndroidNetworking;
import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ui.PlayerView;
import com.rampo.updatechecker.UpdateChecker;
import com.rampo.updatechecker.store.Store;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Passes itself to MyAdapter twice in each constructor call; sendReq, from SendReqInterface, is
 * the single entry point that rebuilds the grid for a category id.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, SendReqInterface {

    /**
     * Window in milliseconds within which a second back press on the home page closes the
     * activity; onKeyDown compares key event times against it.
     */
    private static final int PERIOD = 2000;
    /**
     * Event time of the last back press that showed the exit toast.
     */
    private long lastPressedTime = 0;
    /**
     * Set true in onServiceConnected and false in onServiceDisconnected.
     */
    private boolean isBound = false;
    /**
     * Null until the service connection callback runs, so code reached before then must not rely
     * on it.
     */
    private AudioService audioService;
    /**
     * Becomes true after the first server reply is fully parsed; from then on sendReq rebuilds
     * from the database without a network call.
     */
    private boolean firstLaunch = false;

    /**
     * Values carried in the "flag" extra of "sender" broadcasts; the receiver below acts on the
     * first three only.
     */
    public static final int CHANGE_AUDIO_TITLE = 1;
    public static final int CHANGE_BOOK_TITLE = 2;
    public static final int PLAYLIST_LOADED = 3;
    public static final int ERROR = 4;

    /**
     * Row kinds stored in GItemField; the grid's span lookup maps each to a column width.
     */
    public static final int VIEW_TYPE_ERROR = -1;
    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_BOOK = 1;
    public static final int VIEW_TYPE_CAT = 2;
    public static final int VIEW_TYPE_LIST = 3;
    public static final int VIEW_TYPE_SLIDER = 4;
    /** The server's address: the awazliq.host system property, else the fixed one. */
    public static final String HOST = System.getProperty("awazliq.host", "203.0.113.10");
    /**
     * Address of the JSON catalog, served on port 8000.
     */
    public static String url_favoritre = "http://" + HOST + ":8000/awazliq_kitab/mainlist/";
    /**
     * Base for static files; onActivityResult uses it for the fallback album art.
     */
    public static String host_dir = "http://" + HOST + "/awazliq_kitab/";
    private RecyclerView recyclerView;
    private MyAdapter myAdapter;
    private PlayerView pv;
    private TextView tv;
    private ContentLoadingProgressBar loadingBar;
    private ImageView imageViewAlbumArt;
    private DBHelper mydb;
    /**
     * gItem holds the rows shown in the grid, cItem the header rows (indexes 0 and 1 are read),
     * sItem the slider images, and dbItem everything parsed from the server for the database
     * cache.
     */
    private ArrayList<GItemField> gItem, cItem, sItem, dbItem;
    private GridItemAdapter gItemAdapter;
    private String searchText;
    /**
     * Set true once rows come from the database; each new MyAdapter receives the value.
     */
    private Boolean localMode = false;
    /**
     * True while the home page (category -1) is shown; onKeyDown uses it to decide between going
     * home and exiting.
     */
    private boolean mainPage = true;
    /** One request queue for the activity's requests. */
    private RequestQueue queue;

    /**
     * Binding starts before the views are looked up; this works because the connection callback is
     * delivered later on the main thread, after pv has been assigned.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        bindService(-1);
        AndroidNetworking.initialize(getApplicationContext());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Sets the default font used once attachBaseContext has wrapped the context.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/alkatip_basma.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
        recyclerView = findViewById(R.id.rv);
        tv = findViewById(R.id.textNowPlaying);
        pv = findViewById(R.id.bottom_player);
        loadingBar = findViewById(R.id.loading);
        imageViewAlbumArt = findViewById(R.id.imageViewAlbumArt);
        imageViewAlbumArt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(v.getContext(), AudioPlayer.class);
                v.getContext().startActivity(in);
            }
        });
        new UpdateChecker(this);
        UpdateChecker.setStore(Store.GOOGLE_PLAY); // Set your app package store
        UpdateChecker.start(); // Start update checks
        // If opening the database throws, the exception is only printed and mydb stays null.
        try {
            mydb = new DBHelper(this);

        } catch (IOException e) {
            e.printStackTrace();
        }
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button only shows a snackbar whose action has no click handler.
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // The lists must exist before sendReq, which clears them first.
        gItem = new ArrayList<>();
        cItem = new ArrayList<>();
        sItem = new ArrayList<>();
        dbItem = new ArrayList<>();

        // From API 23 on, loading waits for onRequestPermissionsResult with code 200; on older
        // versions it starts at once.
        if (shouldAskPermission()) {
            String[] perms = {"android.permission.WRITE_EXTERNAL_STORAGE"};
            int permsRequestCode = 200;
            requestPermissions(perms, permsRequestCode);
        } else {
            sendReq(-1, "");
        }

        // Gives the grid an adapter over the still-empty lists; setRecyclerViewAdapter replaces it
        // once data arrives.
        myAdapter = new MyAdapter(localMode, gItem, sItem, this, this);
        recyclerView.setAdapter(myAdapter);
    }

    /**
     * Registering here and unregistering in onPause means "sender" broadcasts are handled only
     * while the activity is in the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        // register the receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("sender"));
    }

    /**
     * Loads the home page for code 200 whatever the grant result.
     */
    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {

        switch (permsRequestCode) {
            case 200:
                sendReq(-1, "");
                break;

        }
    }

    @Override
    protected void onPause() {
        // unregister the receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * The icon is mutated before tinting so the white filter does not reach other users of the
     * same drawable.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        Drawable drawable = menu.findItem(R.id.menu_item_search).getIcon();
        if (drawable != null) {
            drawable.mutate();
            drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }
        return true;
    }

    /**
     * The search screen is started with request code 200; its text is handled in onActivityResult.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        boolean super_ret = true;
        if (id == R.id.menu_item_search) {
            Intent in = new Intent(this, SearchActivity.class);
            startActivityForResult(in, 200);
        } else {
            super_ret = super.onOptionsItemSelected(item);
        }
        return super_ret;
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Trims the history table, then opens ListActivity with book id -1, a fixed title and
        // request code 100, whose result onActivityResult handles.
        if (id == R.id.nav_favorite) {
            // Keeps the 20 newest history rows by rowid: the subquery picks the 21st newest row
            // (offset 20), and it and everything older are deleted. If there are 20 rows or fewer,
            // the subquery yields NULL and nothing is deleted.
            String upd_query = "delete from history where rowid <= (select rowid from history order by rowid desc limit 20,1)";
            mydb.myDataBase.execSQL(upd_query);
            Intent in = new Intent(this, ListActivity.class);
            in.putExtra("book_id", -1);
            in.putExtra("book_title", "\u064a\u06d0\u0642\u0649\u0646\u062f\u0627 \u0626\u0627\u06ad\u0644\u0649\u063a\u0627\u0646\u0644\u0649\u0631\u0649\u0645");
            startActivityForResult(in, 100);
        } else if (id == R.id.nav_share) {
            // Shares a Play Store link built from this app's package name.
            final String appPackageName = getPackageName();
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + appPackageName);
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * cat_id -1 shows the home page (favorites only), 0 all books, and any other value the books
     * whose cat equals it; a non-empty cat_title replaces the header at index 1. All four lists
     * are cleared before rebuilding.
     */
    @Override
    public void sendReq(final int cat_id, final String cat_title) {
        mainPage = (cat_id == -1);
        // One queue is created on first use and reused by later calls.
        if (queue == null) queue = Volley.newRequestQueue(this);
        gItem.clear();
        cItem.clear();
        sItem.clear();
        dbItem.clear();

        String url = url_favoritre;
        // The builder adds no query parameters, so myUrl equals url_favoritre.
        Uri.Builder builder = Uri.parse(url).buildUpon();
        String myUrl = builder.build().toString();
        if (firstLaunch) {
            loadData(cat_id, cat_title);
            loadingBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            JsonObjectRequest jr = new JsonObjectRequest(Request.Method.GET, myUrl, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject json) {
                            try {

                                // Shows the loading bar in place of the grid while the reply is
                                // parsed.
                                loadingBar.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                                //sliders
                                gItem.add(new GItemField(0, "", "", VIEW_TYPE_SLIDER));
                                // Each shelf becomes a header row; at least two are needed, since
                                // cItem.get(0) and cItem.get(1) are read below.
                                JSONArray shelves = json.getJSONArray("shelves");
                                for (int i = 0; i < shelves.length(); i++) {
                                    JSONObject c = shelves.getJSONObject(i);
                                    Integer ret = c.getInt("id");
                                    String title = c.getString("title");
                                    GItemField sf = new GItemField(ret, title, "", VIEW_TYPE_HEADER);
                                    cItem.add(sf);
                                    dbItem.add(sf);
                                }
                                gItem.add(cItem.get(0));

                                // Books under key "1": every book is cached in dbItem, but only
                                // matching ones are shown. For cat_id 5, a book with cat 5 is
                                // added and one with cat 3 is skipped; for -1, only books with
                                // favorite 1 are added.
                                JSONArray favors = json.getJSONArray("1");
                                for (int i = 0; i < favors.length(); i++) {
                                    JSONObject c = favors.getJSONObject(i);
                                    Integer ret = c.getInt("id");
                                    String title = c.getString("title");
                                    String pic = c.getString("pic");
                                    Integer cat = c.getInt("cat");
                                    Integer favorite = c.getInt("favorite");
                                    GItemField gf = new GItemField(ret, title, pic, cat, favorite, VIEW_TYPE_BOOK);
                                    switch (cat_id) {
                                        case -1:
                                            if (favorite == 1) {
                                                gItem.add(gf);
                                            }
                                            break;
                                        case 0:
                                            gItem.add(gf);
                                            break;

                                        default:
                                            if (cat_id == cat) {
                                                gItem.add(gf);
                                            }
                                    }
                                    dbItem.add(gf);
                                }
                                //categories
                                gItem.add(cItem.get(1));
                                JSONArray cats = json.getJSONArray("2");
                                GItemField gf = new GItemField(-1, "تەۋسىيەلەر", "", VIEW_TYPE_CAT);
                                gItem.add(gf);
                                GItemField gf1 = new GItemField(0, "بارلىق كىتابلار", "", VIEW_TYPE_CAT);
                                gItem.add(gf1);
                                for (int i = 0; i < cats.length(); i++) {
                                    JSONObject c = cats.getJSONObject(i);
                                    Integer ret = c.getInt("id");
                                    String title = c.getString("title");
                                    GItemField gf2 = new GItemField(ret, title, "", VIEW_TYPE_CAT);
                                    gItem.add(gf2);
                                    dbItem.add(gf2);
                                }
                                // Index 1 is the first header, right after the slider row.
                                if (!cat_title.equals("")) {
                                    gItem.set(1, new GItemField(0, cat_title, "", VIEW_TYPE_HEADER));
                                }
                                JSONArray sliders = json.getJSONArray("sliders");
                                for (int i = 0; i < sliders.length(); i++) {
                                    JSONObject c = sliders.getJSONObject(i);
                                    String img = c.getString("pic");
                                    Integer isurl = c.getInt("isURL");
                                    String url = c.getString("URL");
                                    GItemField gf2 = new GItemField(img, isurl, url, VIEW_TYPE_SLIDER);
                                    sItem.add(gf2);
                                    dbItem.add(gf2);
                                }

                                // firstLaunch is read again when the reply arrives, so if two
                                // requests were queued before any reply, only the first parsed
                                // reply writes to the database.
                                if (!firstLaunch) {
                                    mydb.insertItems(dbItem, true);
                                }
                                firstLaunch = true;

                                setRecyclerViewAdapter();
                                loadingBar.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);

                            } catch (JSONException e) {
                                // A reply without the expected fields is treated as no reply:
                                // the screen is rebuilt from the database.
                                e.printStackTrace();
                                // Clearing drops the rows added before the failure; loadData then
                                // refills gItem and reassigns cItem and sItem.
                                gItem.clear();
                                loadLocal(cat_id, cat_title);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Any Volley error, including timeout, falls back to the cached data.
                            loadLocal(cat_id, cat_title);
                        }
                    });
            // A 30-second timeout with one retry and a backoff multiplier of 1, so the retry keeps
            // the same timeout.
            int socketTimeout = 30000;
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                    1, 1f);
            jr.setRetryPolicy(policy);
            queue.add(jr);

        }
    }


    /**
     * localMode is set before loadData so the adapter it creates is built in local mode.
     */
    private void loadLocal(int cat_id, String cat_title) {
        localMode = true;
        loadData(cat_id, cat_title);
        loadingBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds the same row order as the network path from the database. An empty header table
     * means nothing was ever cached, so a toast is shown and the activity finishes. The path taken
     * when firstLaunch is true does not change localMode.
     */
    private void loadData(int cat_id, String cat_title) {
        cItem = mydb.getItems(cat_id, VIEW_TYPE_HEADER, "");
        if (cItem.size() > 0) {

            //sliders
            gItem.add(new GItemField(0, "", "", VIEW_TYPE_SLIDER));
            gItem.add(cItem.get(0));
            if (!cat_title.equals("")) {
                gItem.set(1, new GItemField(0, cat_title, "", VIEW_TYPE_HEADER));
            }
            // Book rows are read for cat_id, while categories and sliders are always read with id
            // 0.
            gItem.addAll(mydb.getItems(cat_id, VIEW_TYPE_BOOK, ""));
            gItem.add(cItem.get(1));
            gItem.addAll(mydb.getItems(0, VIEW_TYPE_CAT, ""));
            sItem = mydb.getItems(0, VIEW_TYPE_SLIDER, "");
            setRecyclerViewAdapter();
        } else {
            Toast.makeText(this, "تورغا ئۇلىنالمىدى", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Makes a new adapter on the current lists and a six-column grid: sliders and headers take the
     * full row, categories 3 columns (two per row), and books and any other kind 2 columns (three
     * per row).
     */
    private void setRecyclerViewAdapter() {
        myAdapter = new MyAdapter(localMode, gItem, sItem, this, this);
        recyclerView.setAdapter(myAdapter);

        GridLayoutManager manager = new GridLayoutManager(this, 6);

        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {

                switch (myAdapter.getItemViewType(position)) {

                    case VIEW_TYPE_SLIDER:
                        return 6;

                    case VIEW_TYPE_HEADER:
                        return 6;

                    case VIEW_TYPE_CAT:
                        return 3;
                    case VIEW_TYPE_BOOK:
                        return 2;

                    default:
                        return 2;
                }
            }
        });
        recyclerView.setLayoutManager(manager);
    }

    /**
     * Takes the service from its local binder and attaches its player to the bottom PlayerView.
     */
    private ServiceConnection myConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            AudioService.MyLocalBinder binder = (AudioService.MyLocalBinder) service;
            audioService = binder.getService();
            isBound = true;
            pv.setPlayer(audioService.getPlayer());
        }

        public void onServiceDisconnected(ComponentName arg0) {
            isBound = false;
        }
    };
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            int flag = intent.getIntExtra("flag", -1);
            // CHANGE_AUDIO_TITLE falls through to CHANGE_BOOK_TITLE, so both update the title from
            // the service. These cases use audioService, which is set only once the service
            // connection is up, and its item, which a playlist not yet prepared lacks.
            switch (flag) {
                case CHANGE_AUDIO_TITLE:

                case CHANGE_BOOK_TITLE:
                    if (audioService == null || audioService.getItem() == null) break;
                    tv.setText(audioService.getItem().getTitle());
                    break;
                // Attaches the player again, and shows the player view with its controller only
                // when audio is playing and the view is not yet visible.
                case PLAYLIST_LOADED:
                    pv.setPlayer(audioService.getPlayer());
                    if (audioService.isPlaying() && (pv.getVisibility() != View.VISIBLE)) {
                        pv.setVisibility(View.VISIBLE);
                        pv.showController();
                    }
                    break;
            }
        }
    };

    /**
     * Runtime permissions exist from API 23, the first level above LOLLIPOP_MR1.
     */
    private boolean shouldAskPermission() {
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    /**
     * Returns the text after the last '/': "a/b/c.mp3" gives "c.mp3", a trailing slash gives "",
     * and with no slash lastIndexOf returns -1 so the whole string is returned.
     */
    public static String getFileName(String url) {
        return url.substring(url.lastIndexOf("/") + 1);

    }


    /**
     * Pauses playback and stops the service, then unbinds through the application context used in
     * bindService, so the service is no longer started or bound by this activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (audioService != null) {
            if (audioService.isPlaying()) {
                audioService.pause();
            }
            audioService.stopSelf();
        }
        getApplicationContext().unbindService(myConnection);
    }

    /**
     * Called once, from onCreate.
     */
    private void bindService(int book_id) {
        Intent intent = new Intent(getApplicationContext(), AudioService.class);
        intent.putExtra("book_id", book_id);
        // Binds through the application context, so the binding is not tied to this activity's
        // lifecycle and onDestroy unbinds it. The book_id of -1 is passed along with the binding
        // intent.
        getApplicationContext().bindService(intent, myConnection, Context.BIND_AUTO_CREATE);
    }


    /**
     * Code 100 comes from ListActivity and code 200 from SearchActivity; both cases read extras
     * from data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 100:
                Boolean error = data.getBooleanExtra("error", false);
                // On an error flag the service is stopped; otherwise the title, album art and
                // player are taken from the service's current item.
                if (error) {
                    audioService.stopSelf();
                } else {
                    tv.setText(audioService.getItem().getTitle());
                    String img = audioService.getItem().getImage();
                    // An item with an empty image falls back to a default picture under host_dir.
                    if (img.equals("")) img = host_dir + "awazliq_kitab.jpg";
                    Glide.with(imageViewAlbumArt.getContext()).load(img).into(imageViewAlbumArt);
                    pv.setPlayer(audioService.getPlayer());
                    if (pv.getVisibility() != View.VISIBLE && audioService.isPlaying()) {
                        pv.setVisibility(View.VISIBLE);
                        pv.showController();
                    }
                }
                break;
            // Search results are built only from the database, with cat id -2 and the search text.
            // mainPage is set false so the next back press returns home through sendReq. With no
            // cached headers, the lists stay cleared and no new adapter is made.
            case 200:
                if (resultCode == Activity.RESULT_OK) {
                    gItem.clear();
                    cItem.clear();
                    sItem.clear();
                    searchText = data.getStringExtra("searchText");
                    localMode = true;
                    mainPage = false;
                    cItem = mydb.getItems(0, VIEW_TYPE_HEADER, "");
                    if (cItem.size() > 0) {

                        //sliders
                        gItem.add(new GItemField(0, "", "", VIEW_TYPE_SLIDER));
                        gItem.add(cItem.get(0));
                        ArrayList<GItemField> tmpList = mydb.getItems(-2, VIEW_TYPE_BOOK, searchText);
                        // Replaces the first header with a fixed search-results title.
                        gItem.set(1, new GItemField(0, "ئىزدەش نەتىجىسى", "", VIEW_TYPE_HEADER));
                        gItem.addAll(tmpList);

                        gItem.add(cItem.get(1));
                        gItem.addAll(mydb.getItems(0, VIEW_TYPE_CAT, ""));
                        sItem = mydb.getItems(0, VIEW_TYPE_SLIDER, "");
                        setRecyclerViewAdapter();
                    }

                }
                break;
            default:
                break;
        }
    }

    /**
     * On back key down, a non-home page reloads the home page. On the home page, a press within
     * PERIOD of the last toast closes the activity, and any other press shows the toast and
     * records its time. For example, a press at 10000 ms followed by one at 11500 ms closes the
     * activity (1500 < 2000), while a second press at 12500 ms shows the toast again. Every back
     * key down is consumed here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN:
                    if (!mainPage) {
                        sendReq(-1, "");
                        return true;
                    } else if (event.getDownTime() - lastPressedTime < PERIOD) {
                        finish();
                        return true;
                    } else {
                        Toast.makeText(this, "يەنە بىر قېتىم باسسىڭىز چېكىنىدۇ", Toast.LENGTH_SHORT).show();
                        lastPressedTime = event.getEventTime();
                        return true;
                    }
                default:
                    break;
            }
        }
        // fallback
        return super.onKeyDown(keyCode, event);
    }

}
