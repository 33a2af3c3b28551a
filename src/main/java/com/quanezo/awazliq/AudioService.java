/*
 * Owns a single ExoPlayer, built in onCreate and released in onDestroy, and hands it to clients
 * through a local binder. onBind reads a book id and a loadList flag and calls init_player. That
 * either keeps the current playback, broadcasting only a title change, or calls loadPlayList,
 * which builds one concatenated source from the history list (id -1) or a book's audio list. Each
 * item comes from a matching local file when one exists and from its URL otherwise. The player
 * listener restores saved positions from DBHelper, stores positions and lengths, and finishes the
 * deferred jump that play starts after switching books. Window indexes in the player must match
 * audiolist indexes. Changes are announced as local "sender" broadcasts with an int flag.
 */
package com.quanezo.awazliq;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.MediaController;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AudioService extends Service implements MediaController.MediaPlayerControl {
    private SimpleExoPlayer exoPlayer;
    private PlayerView pv;
    private DBHelper mydb;

    /**
     * When true and the player is playing, init_player pauses and reloads instead of keeping the
     * current playback.
     */
    private Boolean loadList = false;
    /**
     * Set when playback is requested, so the next ready-but-paused state counts as a user pause
     * and saves the position exactly once.
     */
    private Boolean started = false;
    /**
     * Set by play after it loads another book's list. The next STATE_READY then jumps to window
     * audio_id and clears it.
     */
    private Boolean preparing = false;

    private ArrayList<GItemField> audiolist, historylist;
    private int book_id, audio_id;
    private final IBinder myLocalBinder = new MyLocalBinder();
    /**
     * Returns the service object itself, so it works only for clients in the same process.
     */
    public class MyLocalBinder extends Binder {
        AudioService getService() {

            return AudioService.this;
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Android calls onBind only for the first binding with an equal intent, and extras are not
        // compared. Later binds reuse the cached binder, so these values and init_player apply
        // only then.
        book_id = intent.getIntExtra("book_id", 0);
        loadList = intent.getBooleanExtra("loadList", false);
        init_player(book_id);
        return myLocalBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            mydb = new DBHelper(getApplicationContext());
        } catch (IOException e) {
            e.printStackTrace();
        }

        TrackSelector trackSelector = new DefaultTrackSelector();
        exoPlayer = new SimpleExoPlayer.Builder(getApplicationContext()).setTrackSelector(trackSelector).build();

        exoPlayer.addListener(new Player.EventListener() {
            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
                // Once loading stops while playback is not requested, restore the saved position
                // of the current item. For example, a stored last_pos of 90000 seeks to 90 s in
                // the current window, while 0 leaves the default start. A recorded duration of 0
                // makes it store the player's length for that row.
                if (!isLoading && !isPlaying() && audiolist != null && audiolist.size() > 0) {
                    long pos = mydb.load_pos(audiolist.get(exoPlayer.getCurrentWindowIndex()).GetRet());
                    if (pos > 0)
                        exoPlayer.seekTo(exoPlayer.getCurrentWindowIndex(), pos);
                    long length = audiolist.get(exoPlayer.getCurrentWindowIndex()).getDuration();
                    if (length == 0) save_length(audiolist.get(exoPlayer.getCurrentWindowIndex()).GetRet());
                }
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // playWhenReady means playback was requested, whatever the buffering state.
                if (playWhenReady)
                    started = true; //to track if playing has initialized
                // A paused player in STATE_READY after a start is a pause, so the position is
                // saved. Resetting started keeps repeated callbacks from saving again.
                if (started && playbackState == Player.STATE_READY && !playWhenReady) {
                    save_pos(audiolist.get(exoPlayer.getCurrentWindowIndex()).GetRet());
                    started = false;
                }
                if (preparing) {
                    if (playbackState == Player.STATE_READY) {
                        // The new playlist's timeline exists only now, so the deferred window
                        // index from play can be applied here.
                        exoPlayer.seekToDefaultPosition(audio_id);
                        sendMessage(MainActivity.CHANGE_AUDIO_TITLE);
                        preparing = false;
                    }
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // Every playback error is only forwarded as an ERROR broadcast; nothing is retried
                // here.
                sendMessage(MainActivity.ERROR);

            }

            @Override
            public void onPositionDiscontinuity(int reason) {
                // A track change or seek during playback updates the shown title.
                if (isPlaying()) sendMessage(MainActivity.CHANGE_AUDIO_TITLE);
            }
        });
    }



    @Override
    public void onDestroy() {
        exoPlayer.release();
        super.onDestroy();
    }

    public SimpleExoPlayer getPlayer() {
        return exoPlayer;
    }

    /**
     * An empty timeline gives C.INDEX_UNSET, which is negative, so the result is null. Otherwise
     * the current window index picks the same position in audiolist.
     */
    public GItemField getItem() {
        int curindex;
        Timeline currentTimeline = exoPlayer.getCurrentTimeline();
        curindex =  !currentTimeline.isEmpty() ? exoPlayer.getCurrentWindowIndex(): C.INDEX_UNSET;
        if (curindex >= 0) return audiolist.get(curindex);
        else return null;
    }

    public void init_player(int book_id) {
        // The most recent history entry gives the last book, or 0 if the history is empty.
        int last_book = 0;
        historylist = mydb.getHistoryList(false);
        if (historylist.size() > 0)
            last_book = historylist.get(0).getBook_id();
        // Example: AudioPlayer binds with -1 and history starts with book 7. Since -1 differs from
        // 7 this test fails; if playing and loadList is false, only the title is rebroadcast,
        // while a stopped player reloads the history list.
        if (getItem() != null && book_id == last_book && isPlaying()) {
            sendMessage(MainActivity.CHANGE_BOOK_TITLE);
        } else {
            if (isPlaying()) {
                if (loadList) pause();
                else {
                    sendMessage(MainActivity.CHANGE_BOOK_TITLE);
                    return;
                }

            }
            loadPlayList(book_id);
        }

    }

    /**
     * Replaces audiolist and prepares the player with a new source, which resets playback. Saved
     * positions are restored later in onLoadingChanged. An empty list yields an empty source,
     * after which getItem returns null.
     */
    public void loadPlayList(int book_id) {
        if (book_id == -1)
            audiolist = mydb.getHistoryList(true);
        else
            audiolist = mydb.getAudioList(book_id);
        List<MediaSource> playlist = new ArrayList<>();

        for (GItemField audio_item : audiolist) {


            String url = audio_item.getPath();
            String fileName = MainActivity.getFileName(url);


            // Each item's own book id picks the folder, so a history list mixing books looks in
            // each book's directory.
            String book_dir = Environment.getExternalStorageDirectory()
                    + File.separator + "awazliq_kitab" + File.separator
                    + audio_item.getBook_id();
            String my_path = book_dir + "/" + fileName;

            File audio_file =
                    new File(my_path);
            Boolean play_local = audio_file.exists();

            ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

            if (play_local) {
                Uri localUri = Uri.fromFile(audio_file);
                DefaultDataSourceFactory localdataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(), "exo_player_audio");
                MediaSource mediaSource =
                        new ProgressiveMediaSource.Factory(localdataSourceFactory,
                                extractorsFactory).createMediaSource(MediaItem.fromUri(localUri));
                playlist.add(mediaSource);

            } else {
                Uri webUri = Uri.parse(url);
                DefaultHttpDataSourceFactory dataSourceFactory = (new DefaultHttpDataSourceFactory("exo_player_audio"));
                MediaSource mediaSource =
                        new ProgressiveMediaSource.Factory(dataSourceFactory,
                                extractorsFactory).createMediaSource(MediaItem.fromUri(webUri));
                playlist.add(mediaSource);
            }
        }
        MediaSource[] mediaSources = new MediaSource[playlist.size()];
        // Window indexes in the concatenated source match audiolist indexes, which getItem and the
        // save calls rely on.
        ConcatenatingMediaSource concatenatedSource = new ConcatenatingMediaSource(playlist.toArray(mediaSources));

        exoPlayer.prepare(concatenatedSource);

    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getBufferPercentage() {
        return exoPlayer.getBufferedPercentage();
    }

    @Override
    public int getCurrentPosition() {
        // Reports 0 while the duration is unknown. Otherwise the position in milliseconds is
        // narrowed to int.
        int position = (exoPlayer.getDuration() == C.TIME_UNSET) ? 0 : (int) exoPlayer.getCurrentPosition();
        return position;
    }

    @Override
    public int getDuration() {
        // Every call with a known duration also writes the length of the current item to the
        // database.
        int duration = (exoPlayer.getDuration() == C.TIME_UNSET) ? 0 : (int) exoPlayer.getDuration();
        if (duration != 0)
            save_length(audiolist.get(exoPlayer.getCurrentWindowIndex()).GetRet());
        return duration;
    }

    @Override
    public boolean isPlaying() {
        // Reports whether playback is requested, so it is also true while buffering. init_player,
        // play and the listener all rely on this meaning.
        return exoPlayer.getPlayWhenReady();

    }

    @Override
    public void start() {
        exoPlayer.setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        exoPlayer.setPlayWhenReady(false);
    }

    @Override
    public void seekTo(int pos) {
        // Clamps to the range from 0 to the duration, or uses 0 when the duration is unknown. With
        // a 300000 ms track, -500 becomes 0 and 400000 becomes 300000. The getDuration call also
        // stores the length.
        long position = (exoPlayer.getDuration() == C.TIME_UNSET) ?
                0 : Math.min(Math.max(0, pos), getDuration());
        exoPlayer.seekTo(position);

    }

    /**
     * AudioPlayer's receiver listens for the "sender" action and switches on this flag.
     */
    public void sendMessage(int flag) {
        Intent intent = new Intent("sender");
        intent.putExtra("flag", flag);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void play(int book_id, int no) {
        // A different book needs a new playlist, playing or paused; the history list (-1) gets
        // one only while playing. The seek is deferred to onPlayerStateChanged because the new
        // timeline is not ready yet. Otherwise no is treated as an index into the current list.
        if ((isPlaying() || book_id != -1) && getItem() != null && book_id != getItem().getBook_id())
        {
            // Example: while book 3 plays, play(5, 2) loads book 5's list and stores 2, and the
            // READY callback then jumps to its third item.
            preparing = true;
            loadPlayList(book_id);
            audio_id = no;
        }
        else {
            exoPlayer.seekToDefaultPosition(no);
            sendMessage(MainActivity.CHANGE_AUDIO_TITLE);
        }
    }

    /**
     * Stores the current position in milliseconds as last_pos for the audio rows whose ret
     * matches; onLoadingChanged reads it back through load_pos.
     */
    private void save_pos(int ret) {
        ContentValues cv = new ContentValues();
        cv.put("last_pos", exoPlayer.getCurrentPosition());
        mydb.myDataBase.update("audio", cv, "ret" + "=" + ret, null);
    }

    /**
     * Stores the player's duration in milliseconds as length for the audio rows whose ret matches.
     */
    private void save_length(int ret) {
        ContentValues cv = new ContentValues();
        cv.put("length", exoPlayer.getDuration());
        mydb.myDataBase.update("audio", cv, "ret" + "=" + ret, null);
    }
}
