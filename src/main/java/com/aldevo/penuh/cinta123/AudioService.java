/*
 * Runs playback as a bound and started service: screens bind to hand over a Playlist and read
 * state, and send PLAY, PAUSE, STOP, NEXT and PREVIOUS intents through onStartCommand. Each track
 * gets a fresh MediaPlayer prepared asynchronously. onPrepared starts it, onCompletion asks the
 * playlist for the next track, and onError or a setup failure stops with an ERROR broadcast.
 * setState stores every change in both this service and the playlist's playerState, and announces
 * it by broadcast.
 */
package com.aldevo.penuh.cinta123;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the playlist a screen hands over, one track at a time through MediaPlayer: assets from
 * the playlist folder, files by path, remote clips and live streams by URL. It is bound by the
 * screens and started with the actions its get...Action() methods name, and tells about every
 * change by broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.aldevo.penuh.cinta123.audio.action.";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    static final String EXTRA_TRACK_INDEX = "com.aldevo.penuh.cinta123.extra.TRACK_INDEX";
    private static final String BROADCAST_PREFIX = "com.aldevo.penuh.cinta123.broadcast.";
    private static final String EXTRA_PREFIX = "com.aldevo.penuh.cinta123.extra.";

    /** Where the next started track begins, in milliseconds; used once, then back to 0. */
    public int trackState;
    /**
     * When true, setPlaylist starts the handed-over playlist's current track at once.
     */
    private boolean autoStart;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer, so while it is true player is never
     * null.
     */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder holding this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing; START_NOT_STICKY means the system does
        // not recreate the service after killing it.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            // Pausing applies only while Playing; during Preparing the request is dropped.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_NEXT.equals(action)) {
            // With no playlist, or when the playlist does not move, playback stops.
            advance(playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL));
        } else if (ACTION_PREVIOUS.equals(action)) {
            advance(playlist != null && playlist.previous());
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Resumes the paused track when it is the one asked for; otherwise starts the asked track, or
     * the playlist's current one, or its first.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: index -1 with a valid current index of 2 plays track 2; with no valid
            // current index it plays track 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // Resume needs all three: Paused, a prepared player, and the same track. Asking for the
        // track that is already Playing restarts it instead.
        if (state == PlaybackState.Paused && prepared && AudioItem.areEqual(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            playlist.setCurrentIndex(index);
            startTrack();
        }
    }

    private void advance(boolean moved) {
        if (moved) {
            startTrack();
        } else {
            stopPlayback();
        }
    }

    private void startTrack() {
        // Releasing first keeps one player at a time and clears prepared until the new one is
        // ready.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        nowPlayingText = currentItem.title;
        // Listeners get STATE_CHANGED (Preparing), then TRACK_CHANGED, then the new now-playing
        // text.
        setState(PlaybackState.Preparing);
        sendBroadcast(broadcast("TRACK_CHANGED"));
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // With folder "music" and uri "a.mp3" the asset path is "music/a.mp3"; an empty
                // folder uses the uri alone.
                String path = folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor asset = getAssets().openFd(path);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                // The caller may close the descriptor as soon as setDataSource returns.
                asset.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            // prepareAsync returns at once; the track starts in onPrepared, or onError reports a
            // failure.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(e.getMessage());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        if (trackState > 0) {
            // The start offset applies to the first prepared track only, since it is reset to 0
            // right after.
            mediaPlayer.seekTo(trackState);
        }
        trackState = 0;
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /**
     * A finished track moves on by the repeat mode: ONE_TRACK plays it again, ALL_TRACKS wraps at
     * the end, OFF stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        advance(playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC));
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail("MediaPlayer error " + what + "/" + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and skip on to the next track.
        return true;
    }

    private void fail(String reason) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        String title = currentItem != null ? currentItem.title : "";
        // The message is the error_playing_track string formatted with the track title and the
        // reason; the title is "" when no track was set.
        sendBroadcast(broadcast("ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE",
                getString(R.string.error_playing_track, title, reason)));
    }

    private void stopPlayback() {
        releasePlayer();
        // Stopping drops any pending start offset as well.
        trackState = 0;
        // Already stopped means no repeated STATE_CHANGED broadcast; fail() always broadcasts.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void releasePlayer() {
        // Cleared before the player is released, so position and duration read -1 from here on.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Keeps the playlist's copy of the state in step with the service's.
            playlist.playerState = newState;
        }
        sendBroadcast(broadcast("STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0)
                .putExtra(EXTRA_PREFIX + "CURRENT_ITEM", currentItem));
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * With auto start on, a handed-over playlist starts playing its current track at once.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The current index must be valid; otherwise nothing starts until a PLAY action arrives.
        if (autoStart && playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
            startTrack();
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Milliseconds into the track, -1 while none is prepared. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** -1 while no track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Playing from the network. */
    public boolean isStreaming() {
        // True for REMOTE and STREAM items, the kinds played by URL.
        return currentItem != null && currentItem.isShareable();
    }

    public void seekTo(int position) {
        // Ignored until a track is prepared; otherwise the player seeks and POSITION_CHANGED
        // carries the asked position.
        if (prepared) {
            player.seekTo(position);
            sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist the defaults are OFF and SEQUENTIAL.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // With no playlist the mode is dropped rather than kept for later.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
