/*
 * Displays the playback of the bound AudioService: onCreate binds to the service with book id -1,
 * and onServiceConnected keeps the service and the bottom PlayerView, then asks the service to
 * broadcast the current title. The local broadcast receiver, registered only between onResume and
 * onPause, attaches the service's player to that view and fills in the title and cover image. The
 * volume keys change the music stream. The activity holds no player of its own and reads the
 * current item and player from the service on each broadcast.
 */
package com.quanezo.awazliq;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.PlayerView;

import java.io.IOException;
import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AudioPlayer extends AppCompatActivity {
    private String url, title, pic,path;

    private SimpleExoPlayer exoPlayer;
    private AudioManager audio;
    private ImageView imageView;
    private TextView textView;
    private DefaultTimeBar defaultTimeBar;
    private Handler mHandler;
    private boolean mDragging;
    private static int CURRETNT_AUDIO = 0;
    private boolean intialStage = true;
    private boolean firstLaunch = false;
    private Boolean play_local;

    private ArrayList<GItemField> playList;
    private DBHelper mydb;
    private int ret, last_pos, no;

    private PlayerView simpleExoPlayerView;
    /**
     * The bottom player view, looked up only once the service connects, so it stays null before
     * then.
     */
    private PlayerView pv;
    private AudioService audioService;
    private Boolean isBound;
    private int book_id;


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Used only by onKeyDown to change the volume.
        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        try {
            mydb = new DBHelper(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
        RelativeLayout layout = findViewById(R.id.player_layout);

        imageView = findViewById(R.id.pic);

        textView = findViewById(R.id.title);


        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
        Bundle extras = getIntent().getExtras();
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A book id of -1 tells AudioService.loadPlayList to build the playlist from the history
        // list instead of one book's audio list.
        bindService(-1);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;

        // The volume keys always act on STREAM_MUSIC and show the volume panel. Returning true
        // consumes the key, so the default handling does not change a second stream as well.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                handled = true;
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                handled = true;
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Each registration here is paired with the unregister in onPause, so updates reach the
        // activity only while it is in the foreground. A broadcast sent while it is paused is
        // lost.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("sender"));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing flag gives -1, which matches no case and is ignored.
            int flag = intent.getIntExtra("flag", -1);
            switch (flag) {
                case MainActivity.CHANGE_AUDIO_TITLE:
									case MainActivity.CHANGE_BOOK_TITLE:
                    // pv and audioService are only assigned in onServiceConnected, and the service
                    // has no item before a playlist is prepared (as with an empty history): such a
                    // broadcast has nothing to show.
                    if (audioService == null || audioService.getItem() == null) break;
                    pv.setPlayer(audioService.getPlayer());
                    textView.setText(audioService.getItem().getTitle());
                    pv.setVisibility(View.VISIBLE);
                    pv.showController();
                    String img = audioService.getItem().getImage();
                    // An empty image name falls back to the default cover under
                    // MainActivity.host_dir.
                    if (img.equals("")) img = MainActivity.host_dir + "awazliq_kitab.jpg";
                    // Glide loads the picture asynchronously, so the image may appear after the
                    // title.
                    Glide.with(imageView.getContext()).load(img).into(imageView);


                    break;
                case MainActivity.PLAYLIST_LOADED:
                    // Only the player is re-attached here; the title and image keep their last
                    // values.
                    pv.setPlayer(audioService.getPlayer());
                    break;
            }

        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its font handling to views inflated by
        // this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private ServiceConnection myConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only because AudioService.onBind returns its in-process
            // MyLocalBinder.
            AudioService.MyLocalBinder binder = (AudioService.MyLocalBinder) service;
            pv = findViewById(R.id.bottom_player);
            audioService = binder.getService();
            // Makes the service broadcast back to mMessageReceiver, which then fills the views if
            // it is registered.
            audioService.sendMessage(MainActivity.CHANGE_AUDIO_TITLE);
            isBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the connection is lost, not on unbind, and audioService
            // keeps its last reference.
            isBound = false;
        }
    };

    /**
     * Writes the player's current position in milliseconds to last_pos of the audio rows whose ret
     * equals the ret field. The where clause is built by concatenating the int, with no selection
     * arguments.
     */
    private void save_pos() {
        ContentValues cv = new ContentValues();
        cv.put("last_pos", exoPlayer.getCurrentPosition());
        mydb.myDataBase.update("audio", cv, "ret" + "=" + ret, null);
    }

    /**
     * Same update as save_pos, but it stores the player's duration in the length column.
     */
    private void save_length() {
        ContentValues cv = new ContentValues();
        cv.put("length", exoPlayer.getDuration());
        mydb.myDataBase.update("audio", cv, "ret" + "=" + ret, null);
    }

    private void bindService(int book_id) {
        Intent i = new Intent(getApplicationContext(), AudioService.class);
        // AudioService.onBind reads this extra, which defaults to 0 there when absent.
        i.putExtra("book_id", book_id);
        // Binding through the application context ties the binding to the application rather than
        // this activity, so onDestroy unbinds it.
        getApplicationContext().bindService(i, myConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Unbinding must use the same context that bindService used.
        getApplicationContext().unbindService(myConnection);
        super.onDestroy();
    }


}
