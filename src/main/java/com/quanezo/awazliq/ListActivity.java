/*
 * Shows the audio entries of one book, chosen by the book_id extra, and plays them through a bound
 * AudioService. sendReq picks the source. A book_id of -1 lists history from the local database.
 * When mydb.isEmpty reports no audio rows for the book, the list is fetched from the server,
 * stored, then read back. Otherwise the stored rows are read. Once a list is shown the activity
 * binds to the service, whose connection callback sets up the player for the book, and local
 * broadcasts then update the bottom player and the now-playing title.
 */
package com.quanezo.awazliq;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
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
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ui.PlayerView;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ListActivity extends AppCompatActivity {
    private String book_title,img;
    private TextView tv;
    private ImageView imageView, imageViewAlbumArt;
    private RecyclerView recyclerView;
    private DBHelper mydb;
    private MyAdapter adapter;
    private ArrayList<GItemField> audioList, tmplist;
    /**
     * Static; set from the intent in onCreate and passed to the service when binding and playing.
     */
    public static int book_id;
    /**
     * A book's audio list is requested at this prefix followed by the book id.
     */
    private static String url_awazlar = "http://" + MainActivity.HOST + ":8000/awazliq_kitab/awazlar/";
    private PlayerView pv;
    private boolean isBound = false;
    /**
     * Returned to the caller as the error extra by finish; set each time the activity closes
     * because of a failure.
     */
    private Boolean my_error = false;
    private AudioService audioService;
    /**
     * The binder is AudioService's local binder, so the service object is reached directly.
     * init_player runs on every connection, with the book_id current at that moment.
     */
    private ServiceConnection myConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {

            AudioService.MyLocalBinder binder = (AudioService.MyLocalBinder) service;
            audioService = binder.getService();
            audioService.init_player(book_id);
            isBound = true;
        }

        public void onServiceDisconnected(ComponentName className) {
            isBound = false;
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        pv =  findViewById(R.id.bottom_player);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras; a missing book_id reads as 0.
        book_id = extras.getInt("book_id");
        try {
            // If the constructor throws, the exception is only printed and mydb stays null.
            mydb = new DBHelper(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
        book_title = extras.getString("book_title");
        img = extras.getString("img");
        TextView tvBookTitle = findViewById(R.id.bookTitle);
        tv = findViewById(R.id.textNowPlaying);
        imageView = findViewById(R.id.imageViewAlbumArt);
        imageViewAlbumArt = findViewById(R.id.imageViewAlbumArt);
        // Tapping the album art opens the AudioPlayer screen.
        imageViewAlbumArt.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent in = new Intent(view.getContext(), AudioPlayer.class);
                        view.getContext().startActivity(in);
                    }
                }
        );
        tvBookTitle.setText(book_title);
        audioList = new ArrayList<>();
        // The navigation icon closes through the overridden finish, so the error flag is still
        // returned.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        recyclerView = findViewById(R.id.recyclerView);
        // A grid with one column, so the entries stack vertically.
        GridLayoutManager glm = new GridLayoutManager(recyclerView.getContext(), 1);
        recyclerView.setLayoutManager(glm);
        // The list is loaded once, at creation.
        sendReq();
    }
    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy, so its font settings apply to this activity's
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered only while the activity is resumed, because onPause
        // unregisters it; broadcasts sent while it is paused are not received.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("sender"));

    }

    void sendReq(){
        // A new Volley queue is created on every call.
        RequestQueue queue = Volley.newRequestQueue(this);
        if (book_id == -1) {
            audioList = mydb.getHistoryList(true);
            // With no rows the activity finishes with the error flag, with no list or binding.
            if(audioList.size() == 0){
                Toast.makeText(ListActivity.this, "ھېچقانداق خاتىرە تېپىلمىدى", Toast.LENGTH_SHORT).show();
                my_error = true;
                finish();
                return;
            }
            adapter = new MyAdapter(audioList, ListActivity.this);
            recyclerView.setAdapter(adapter);
            // The service is bound only after the adapter is set, with loadList false.
            bindService(book_id, false);
        }
        else if (mydb.isEmpty("audio", book_id)) {

            // Example: book 12 requests the prefix followed by 12.
            JsonArrayRequest jar = new JsonArrayRequest(Request.Method.GET, url_awazlar + book_id, null,
                new Response.Listener<JSONArray>() {

                @Override
                public void onResponse(JSONArray json) {
                    try {
                        JSONObject c;
                        for (int i = 0; i < json.length(); i++) {
                            c = json.getJSONObject(i);
                            // Each element needs id, title and path. A missing key throws
                            // JSONException, and the whole reply is then treated as failed.
                            Integer ret = c.getInt("id");
                            String title = c.getString("title");
                            String path = c.getString("path");
                            // Every entry takes the cover image passed in the intent and the
                            // current book_id.
                            GItemField gf = new GItemField(ret, title, img, book_id, path, "", 0, 0L, 0, MainActivity.VIEW_TYPE_LIST);
                            audioList.add(gf);
                        }
                        // Storing and reading back run off the main thread. The adapter is built
                        // from the rows read back from the database, not from the parsed list.
                        new AsyncTask<Void, Void, ArrayList<GItemField>>(){
                            @Override
                            protected ArrayList<GItemField> doInBackground(Void... voids) {
                                mydb.insertItems(audioList, false);
                                ArrayList<GItemField> tmplist = mydb.getAudioList(book_id);
                                return tmplist;
                            }
                            @Override
                            protected void onPostExecute(ArrayList<GItemField> tmplist) {
                                adapter = new MyAdapter(tmplist, ListActivity.this);
                                recyclerView.setAdapter(adapter);
                                // The database is closed only after the stored rows have been read
                                // back.
                                mydb.close();
                                bindService(book_id, false);
                            }}.execute();
                    } catch (JSONException e) {
                        // A reply that can't be read fails like no reply.
                        e.printStackTrace();
                        bookNotOpened();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    bookNotOpened();
                }
            });
            // Each attempt gets a 30 s timeout, with Volley's default retry count and backoff
            // multiplier.
            jar.setRetryPolicy(new DefaultRetryPolicy(30000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(jar);
        } else {
            // An empty result shows the not-opened message and calls finish, and the adapter below
            // is still set.
            audioList = mydb.getAudioList(book_id);
            if(audioList.size() == 0){
                bookNotOpened();
            }
            adapter = new MyAdapter(audioList, ListActivity.this);
            recyclerView.setAdapter(adapter);
            bindService(book_id, false);
        }
    }
    @Override
    public void onDestroy() {
        recyclerView.setAdapter(null);
        audioList.clear();
        // Unbinding uses the application context, as bindService did, and is skipped when no
        // service has connected.
        if (audioService != null) getApplicationContext().unbindService(myConnection);

        super.onDestroy();
    }
    @Override
    protected void onPause() {
        // Undoes the registration made in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a flag reads as -1 and matches no case.
            int flag = intent.getIntExtra("flag", -1);
            switch (flag){
                // Both title flags refresh the bottom player, the title and the album art from the
                // service's current item.
                case MainActivity.CHANGE_AUDIO_TITLE:
                case MainActivity.CHANGE_BOOK_TITLE:
                    // A broadcast that arrives before binding, or while the service has no item,
                    // has nothing to show.
                    if (audioService == null || audioService.getItem() == null) break;
                    pv.setPlayer(audioService.getPlayer());
                    tv.setText(audioService.getItem().getTitle());
                    String img = audioService.getItem().getImage();
                    if(img.equals(""))
                        img = MainActivity.host_dir+"awazliq_kitab.jpg";
                    Glide.with(imageViewAlbumArt.getContext()).load(img).into(imageViewAlbumArt);
                    pv.setVisibility(View.VISIBLE);
                    pv.showController();
                    break;
                case MainActivity.PLAYLIST_LOADED:
                    // A loaded playlist only attaches the service's player to the view.
                    pv.setPlayer(audioService.getPlayer());
                    break;
                case MainActivity.ERROR:
                    // A playback error closes the activity with the error flag set.
                    Toast.makeText(ListActivity.this, "قويۇلىدىغان ھۆججەتتە خاتالىق كۆرۈلدى", Toast.LENGTH_SHORT).show();
                    my_error = true;
                    finish();
                    break;
            }
        }
    };
    @Override
    public void finish() {
        // The launching intent is reused as the result, so the caller gets back its own extras
        // plus error.
        Intent returnIntent = getIntent();
        returnIntent.putExtra("error", my_error);
        setResult(Activity.RESULT_OK,returnIntent);
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 reads the book's stored list again and shows it in a new adapter.
        if(requestCode == 1){
            adapter = new MyAdapter(mydb.getAudioList(book_id), ListActivity.this);
            recyclerView.setAdapter(adapter);
        }
    }

    /** Tells that the book hasn't been opened online yet and closes with the error flag. */
    private void bookNotOpened() {
        Toast.makeText(ListActivity.this, "بۇ كىتاب تور بار شارائىتتا ئېچىلىپ باقمىغان", Toast.LENGTH_SHORT).show();
        my_error = true;
        finish();
    }

    private void bindService(int book_id, Boolean loadList){
        Intent intent = new Intent(getApplicationContext(), AudioService.class);
        // loadList is false after a list has been shown, and true from audio_selected when no
        // service is connected yet.
        intent.putExtra("book_id", book_id);
        intent.putExtra("loadList", loadList);
        // Binding goes through the application context, so the connection is not tied to this
        // activity's lifecycle, and onDestroy unbinds it.
        getApplicationContext().bindService(intent, myConnection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * Takes a row position. With the service connected it records the visit in the history table
     * and plays that row; otherwise it only binds with loadList true, and starts no playback
     * itself.
     */
    public void audio_selected(int no){

        if(audioService!=null) {
            ContentValues cv = new ContentValues();
            cv.put("audio_id", audioList.get(no).GetRet());
            cv.put("book_id", book_id);
            Date date = new Date();
            // Timestamps use yyyy-MM-dd HH:mm:ss, which sorts by time when compared as text.
            DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dt = dateFormatter.format(date);
            cv.put("visited", dt);
            mydb.myDataBase.insert("history", null, cv);
            mydb.myDataBase.insertWithOnConflict("history", null, cv, SQLiteDatabase.CONFLICT_REPLACE);

            // Plays the chosen row by its position in the book's list.
            audioService.play(book_id, no);
        }
        else
            bindService(book_id, true);
    }
}
