/*
 * Drives an audio playlist screen. It builds a track list, shows it in a RecyclerView, and
 * controls playback through a bound audio service by sending it intents. The list comes straight
 * from array resources, or, when those resources are expandable, from a playlist manager service
 * that loads, expands and saves it and answers with broadcasts handled by PlaylistManagerReceiver.
 * The service is bound in onStart and unbound in onStop; until onServiceConnected sets
 * audioService, most transport controls do nothing, and the service's broadcasts update the title,
 * seek bar and buttons only while it holds this screen's playlist. Shuffle and repeat modes are
 * stored in shared preferences and copied onto both the local playlist and the service's playlist.
 */
package com.aldevo.penuh.cinta123;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the transport buttons and as item and context-menu listener for
 * PlaylistAdapter; setupRecyclerAdapter passes this activity to the adapter three times, once for
 * each of those roles.
 */
public class Audio262818 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Set once in onCreate. Several methods cast its adapter to PlaylistAdapter, so any adapter
     * installed here must be of that type or those casts throw ClassCastException.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Both buttons are looked up lazily and may stay null if the layout lacks them;
     * updatePlayPauseVisibility makes exactly one of the two visible whenever both exist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Cached title view. onStop and playTrackAt set it back to null, and updateSeekBar writes the
     * service's now-playing text only while it is null, so clearing it is what makes the next seek
     * bar update refresh the title.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string by the Stopped and now-playing-text handlers to decide whether to blank the
     * title.
     */
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBound turns true only inside onServiceConnected, while serviceBindRequested marks
     * that bindService has been called. Together they keep onStart from binding twice, and they
     * let onStop unbind even when the connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * The list shown on screen. onServiceConnected can replace it with the service's own instance
     * when the two match, and PlaylistManagerReceiver replaces it with the manager's instance
     * after a load or an expansion.
     */
    private Playlist playlist;
    /**
     * -1 means not yet resolved. onCreate fills it from AppUtils.getSourceId only when it is still
     * -1, and both share actions use it to name the source when no track label is available.
     */
    int stationId = -1;
    private int toolbarColor;
    /**
     * Initial value only; applyToolbarColors at the end of onCreate overwrites both. themeColor
     * tints active controls such as shuffle on or repeat one/all, and accentColor tints the
     * inactive shuffle and repeat states.
     */
    private int themeColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * True while the track info dialog (id 2) is meant to be shown. It is saved in the bundle,
     * cleared by that dialog's OK and cancel handlers, and onPrepareDialog fills the view only
     * when it is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is captured in onSaveInstanceState and reapplied by a
     * posted scrollTo once the description text is in place; showTrackInfo resets it to 0 for each
     * newly shown track.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog, one section each. A null or empty value hides that section's
     * heading, divider and text; all six are written by showTrackInfo and round-trip through the
     * saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. onPrepareDialog for dialog 3 reads it to pick and start a
     * lookup task. It is saved and restored, and when it is present after recreation onCreate
     * loads the playlist with a max age of 0 instead of the usual one.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Cancelled and dropped in onStop, so a running sync loop ends at its next isCancelled check
     * and onPostExecute skips the list redraw.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Lookup task started for dialog 3. The progress dialog's cancel handler, showTrackInfo,
     * enableTrackInfo and onDestroy all set it back to null; the cancel handler only cancels and
     * removes the dialog while it is non-null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's URL by isDifferentFromLastError; when the two are equal the
     * remote lookup is skipped and empty stats are shown at once. It is saved under
     * PREF_LAST_BAD_7_HTML.
     */
    volatile String lastErrorHtml;
    /**
     * Held only while the current options menu contains the refresh item. showRefreshItem and
     * hideRefreshItem swap its action view, and they act on nothing while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the track resources need the playlist manager. It decides whether onStop saves the
     * playlist and whether onRestart expands or reloads it, and it is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set when refresh progress was requested before the options menu existed; onCreateOptionsMenu
     * then calls showRefreshItem once refreshMenuItem is available, which clears the flag again.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. When false the item is removed and
     * refreshMenuItem stays null, so refresh progress can never be shown.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and list position waiting on a permission
     * grant. -1 in either means nothing is pending. Neither is saved in the bundle, so a recreated
     * activity starts with both at -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * When true, onServiceConnected and setupRecyclerAdapter start playback at index 0 and then
     * clear it. onCreate sets it to false on every creation.
     */
    private boolean pendingRefresh;
    /**
     * Feature switches read by onCreateItemContextMenu and onContextItemSelected. showShareAction
     * separately decides whether the toolbar share item is pinned to the action bar or removed
     * from the menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Flipped on each blink tick. While playback is paused, the current-time view alternates
     * between visible and invisible, one state per tick.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that constructs the activity, so posted runnables run there. It defers
     * dialog changes out of onPrepareDialog and out of the lookup task callbacks.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private static boolean initialized = true;
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    /**
     * Set only through cacheServiceConnection. While it is null, the cache actions in
     * onContextItemSelected fall back to starting AudioCacheService with DOWNLOAD or DELETE
     * intents instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private static final String PREF_LAST_BAD_7_HTML = "LastBad7Html";
    private AudioService audioService;
    /**
     * One Toast reused by showToast, so repeated shuffle and repeat changes update a single
     * instance rather than creating a new Toast for each message.
     */
    private Toast toast = null;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheStore pendingCacheRequest;

    /**
     * Connection to the audio service. On connect it stores the service, refreshes the seek bar,
     * then reconciles this screen's playlist with the one the service already holds.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and its serviceReference read; this assumes the
            // service returns that binder type and that the reference still points at the service.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist reconciliation below, so it sees the service's playlist as
            // it was at connection; when that list does not match, the seek bar is left disabled.
            updateSeekBar();
            // A service that is already paused restarts the blinking time display that the Paused
            // broadcast would otherwise have started.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list (or an empty one) takes this screen's list without
                // auto-starting. A matching one is adopted instead, so both sides share one
                // instance and its current index: if the service is already on this list at track
                // 4, the row highlighted here becomes 4 as well.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackState = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.trackState = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Starting the first track is done here because playTrackAt sends nothing until
                // audioService is set.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            // Redraws the shuffle and repeat indicators from the stored modes once the service is
            // available.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it stores the service and asks it to load its
     * cache from the file named for this screen.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.loadCache("Audio262818_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingCacheRequest = null;
        }
    };

    /**
     * Each tick toggles the current-time view. The timer is started while paused and stopped on
     * Preparing, Playing and Stopped, where the view is also forced back to visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Refreshes the seek bar and time label once per second. It reschedules itself only while the
     * service reports playing, so the loop ends on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the value is handed to the bar as is
                    // and the label reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar itself. Once onStop sets seekBar to null, the
                        // next run neither updates the bar nor posts again, which ends the loop.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: controls and the list are wired first, then saved state is restored,
        // then the playlist source is chosen, so setupRecyclerAdapter finds recyclerView and
        // layoutManager ready.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio262818_activity_title);

        // Initialize the audio interface
        ViewStub playerControls = (ViewStub)findViewById(R.id.music_controls);
        // The stub is replaced by the control bar layout; setInflatedId(View.NO_ID) leaves the
        // inflated view with whatever id that layout declares.
        if (playerControls != null) {
            playerControls.setLayoutResource(R.layout.music_controls);
            playerControls.setInflatedId(View.NO_ID);

            View playerInflated = playerControls.inflate();
            if (playerInflated == null) {
                // If inflating properly fails, remove the stub
                playerControls.setVisibility(View.GONE);
            }
        }

        // Each control lookup is null-checked, so a layout without a given button still works and
        // that button simply gets no listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Initialize the list UI
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true); // We won't change the size
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only resolved when still -1, so a value already set is kept.
        if (stationId == -1) {
            stationId = AppUtils.getSourceId(this);
        }

        // Check if we're resurrecting this activity from a previous state
        boolean trackInfoPending = false;
        // Restores what onSaveInstanceState wrote; the keys must stay identical on both sides. A
        // restored status text is shown at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString(PREF_LAST_BAD_7_HTML);
            // A saved in-flight lookup marks trackInfoPending, which below makes the playlist load
            // ask for a max age of 0.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every creation, so auto-play only happens when something later sets it to
        // true.
        pendingRefresh = false;

        // Check if we have an expansion service in progress
        if (Audio262818_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio262818_track_types, R.array.Audio262818_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If we're expanding then we need to show the refresh item
            if (Audio262818_PlaylistManager.isExpanding(this)) {
                // The menu may not exist yet at this point; showRefreshItem then records
                // startProgressWhenReady so the progress appears when the menu is built.
                showRefreshItem();
            }
        } else {
            // Check if the playlist is expandable
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio262818_track_types, R.array.Audio262818_track_files);
            // Expandable resources go through the manager; fixed resources are built into a
            // playlist right here without any service.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age in milliseconds: 86400000 (24 hours) normally, and 0 when the info
                // dialog was showing or a lookup was pending before recreation.
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            } else {
                // Build the playlist using the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio262818/playlist_744622_633959_262818";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this,
                        R.array.Audio262818_track_files,
                        R.array.Audio262818_track_titles,
                        R.array.Audio262818_track_descriptions,
                        R.array.Audio262818_track_types);
                tracksBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                // Both modes come from preferences, so a rebuilt list keeps the user's shuffle and
                // repeat choices.
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.activityClassName = this.getClass().getName();
                playlist = tracksBuilder.build();

                setupRecyclerAdapter();
            }
        }

        // Allow adjusting the volume with the side keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load an ad if necessary
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);

        // Set the display rotation tracking value
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply the initial control colors from the toolbar theme
        applyToolbarColors(-1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
        // Set the main toolbar and external widget colors to the pre-calculated Palette colors
        if (backgroundColor != -1) {
            // toolbarColor keeps the swatch background for the control bar; a background of -1
            // leaves the current control bar color untouched.
            toolbarColor = backgroundColor;

            // Set the audio controls background color
            LinearLayout audioControls = (LinearLayout)findViewById(R.id.music_controls);
            if (audioControls != null) {
                audioControls.setBackgroundColor(toolbarColor);
            }
        }
        // bodyTextColor may be -1, in which case applyToolbarColors takes the text color from the
        // toolbar theme instead.
        applyToolbarColors(bodyTextColor);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back in onCreate's restore block under the same name.
        super.onSaveInstanceState(outState);

        // Written only while a lookup is pending, so a missing key restores as null and no lookup
        // is assumed.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString(PREF_LAST_BAD_7_HTML, lastErrorHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing with its view; otherwise
        // no offset is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem inItem) {
        // Each case sets itemHandled when it consumes the item; ids left with itemHandled false
        // are passed on to the base class.
        boolean itemHandled = false;
        int itemId = inItem.getItemId();
        switch (itemId) {
            case R.id.goto_current_track: {
                // Go to the current track
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                itemHandled = true;
                break;
            }

            case R.id.refresh: {
                // Save the current scroll position
                savePlaylistPosition();

                // Expand the playlist manually
                expandPlaylistFromResources();

                getEventName();
                getActivityTitleForAnalytics();
                itemHandled = true;
                break;
            }

            case R.id.share: {
                Intent sendIntent = null;
                String trackTitle = "";
                // Text is chosen in order: the service's now-playing text plus the current track's
                // URI when the service has prepared media, else the label of the screen's current
                // track, else the source name. Example: now-playing text "Song A" with a shareable
                // URI u gives the listening_to string filled with "Song A", then a space and u.
                if (audioService != null && audioService.isPrepared()) {
                    String stationName = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (stationName != null && stationName.length() > 0 &&
                            !stationName.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, stationName);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isShareable()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackTitle = buildTrackLabel(playlist.getCurrentItem());
                }
                // Empty text here means neither source gave a label, so the name of the source for
                // stationId fills listening_to.
                if (trackTitle.length() == 0) {
                    String stationName = AppUtils.getSourceName(this, stationId);
                    trackTitle = getString(R.string.listening_to, stationName);
                }
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(sendIntent);
                itemHandled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                itemHandled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            // Repeat changes need a playlist; without one the item counts as unhandled and goes to
            // the base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;
            }
        }
        return itemHandled || super.onOptionsItemSelected(inItem);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
        // The full menu is inflated, then the share and refresh items are reconfigured or removed
        // according to the flags.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the action bar with its icon when enabled; otherwise it is removed so
        // it cannot be chosen.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is taken again on each menu creation, so showRefreshItem acts on the
        // item of the current menu.
        if (needRefreshAction) {
            // Get the refresh menu item so we can stop its animation/progress when we're done
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Show the playlist refresh progress if it was requested before the menu existed
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The entries matching the stored modes are checked each time the menu is about to show,
        // so they follow changes made with the control bar buttons.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
            if (shuffleMenu != null) {
                int shuffleModeId = R.id.shuffle_mode_off;
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the shuffle-on entry.
                switch (currentShuffleMode) {
                    case SEQUENTIAL: {
                        shuffleModeId = R.id.shuffle_mode_off;
                        break;
                    }
                    case SHUFFLE: {
                        shuffleModeId = R.id.shuffle_mode_on;
                        break;
                    }
                    default:
                        shuffleModeId = R.id.shuffle_mode_on;
                        break;
                }
                MenuItem item = shuffleMenu.findItem(shuffleModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatMenu = repeatModeItem.getSubMenu();
            if (repeatMenu != null) {
                int repeatModeId = R.id.repeat_mode_off;
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                // Repeat modes outside the three handled ones check the off entry.
                switch (currentRepeatMode) {
                    case OFF: {
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatMenu.findItem(repeatModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem inItem) {
        // The item id carries the playlist position and the group id the action, as encoded by
        // menu.add(group, position, ...); an id of -1 goes straight to the base class.
        boolean processed = false;
        int position = inItem.getItemId();
        if (position != -1) {
            switch (inItem.getGroupId()) {
                case 1: {
                    // Set the selected item as the default ringtone
                    if (ringtoneEnabled) {
                        // Setting a system sound needs both write-settings and storage permission.
                        // If settings can already be written, the storage check runs next;
                        // otherwise the write-settings screen is requested first and
                        // onActivityResult resumes with the storage check.
                        if (canWriteSettings()) {
                            ensureWriteStoragePermission(1, position);
                        } else {
                            ensureWriteSettingsPermission(1, position);
                        }
                    }
                    // Marked processed even when the feature is disabled, so the base class never
                    // sees these groups.
                    processed = true;
                    break;
                }

                case 2: {
                    // Set the selected item as the default notification sound
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            ensureWriteStoragePermission(2, position);
                        } else {
                            ensureWriteSettingsPermission(2, position);
                        }
                    }
                    processed = true;
                    break;
                }

                case 3: {
                    // Set the selected item as the default alarm sound
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            ensureWriteStoragePermission(3, position);
                        } else {
                            ensureWriteSettingsPermission(3, position);
                        }
                    }
                    processed = true;
                    break;
                }

                case 4: {
                    // Share the selected item
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            // A null item from getItem shows the could-not-get-item toast; a
                            // missing playlist shows the no-playlist toast.
                            AudioItem selectedTrack = playlist.getItem(position);
                            if (selectedTrack != null) {
                                String trackTitle = buildTrackLabel(selectedTrack);
                                if (trackTitle.length() == 0) {
                                    String stationName = AppUtils.getSourceName(this, stationId);
                                    trackTitle = getString(R.string.listening_to, stationName);
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    processed = true;
                    break;
                }

                case 6: {
                    // Show the selected item's track info
                    if (playlist != null) {
                        final AudioItem selectedTrack = playlist.getItem(position);
                        if (selectedTrack != null) {
                            // The live-stream and local-file cases only diverge later, in
                            // onPrepareDialog for dialog 3, which reads pendingTrackInfoItem to
                            // choose the lookup.
                            if (selectedTrack.type.isLiveStream()) {
                                // Download the remote file and get the info from it (ICY, Shoutcast info, etc)
                                pendingTrackInfoItem = selectedTrack;
                                // showDialog(3) creates the progress dialog once and runs
                                // onPrepareDialog on every show, and that is where the lookup
                                // starts.
                                showDialog(3);
                            } else {
                                // Get information from the local media file
                                pendingTrackInfoItem = selectedTrack;
                                showDialog(3);
                            }
                        }
                    }
                    processed = true;
                    break;
                }

                case 11: {
                    // Download the selected item to the cache and begin playback immediately
                    if (playlist != null) {
                        AudioItem selectedTrack = playlist.getItem(position);
                        // Live streams and items not marked downloadable are ignored by both
                        // download actions.
                        if (selectedTrack != null && selectedTrack.isDownloadable() && !selectedTrack.type.isLiveStream()) {
                            // With a bound cache service the download is requested directly;
                            // otherwise the same request is sent as a DOWNLOAD intent with
                            // AUTOPLAY set to true.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selectedTrack.uri, false, true);
                            } else {
                                Intent autoPlayCacheIntent = new Intent("com.aldevo.penuh.cinta123.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                autoPlayCacheIntent.putExtra("com.aldevo.penuh.cinta123.extra.FROM_URI", selectedTrack.uri);
                                autoPlayCacheIntent.putExtra("com.aldevo.penuh.cinta123.extra.AUTOPLAY", true);
                                startService(autoPlayCacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    processed = true;
                    break;
                }

                case 12: {
                    // Download the selected item to the cache
                    if (playlist != null) {
                        AudioItem selectedTrack = playlist.getItem(position);
                        if (selectedTrack != null && selectedTrack.isDownloadable() && !selectedTrack.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selectedTrack.uri, false, false);
                            } else {
                                Intent downloadCacheIntent = new Intent("com.aldevo.penuh.cinta123.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadCacheIntent.putExtra("com.aldevo.penuh.cinta123.extra.FROM_URI", selectedTrack.uri);
                                downloadCacheIntent.putExtra("com.aldevo.penuh.cinta123.extra.AUTOPLAY", false);
                                startService(downloadCacheIntent);
                            }
                        }
                    }
                    processed = true;
                    break;
                }

                case 13: {
                    // Pause caching of the selected item
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedTrack = playlist.getItem(position);
                        if (selectedTrack != null) {
                            audioCacheService.cancelDownload(selectedTrack.uri);
                        }
                    }
                    processed = true;
                    break;
                }

                // Groups 14 and 15 both play the track at the selected position.
                case 14: {
                    // Play the selected item
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    processed = true;
                    break;
                }

                case 15: {
                    // Play the selected item
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    processed = true;
                    break;
                }

                case 16: {
                    // Pause the selected item if it is the current track
                    if (audioService != null && playlist != null) {
                        // Acts only when the service holds a matching playlist and the position is
                        // its current index, so the action on any other row does nothing.
                        boolean currentPlaylist =
                                playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (currentPlaylist) {
                            audioService.trackState = 0;
                            audioService.setAutoStart(false);

                            Intent pauseIntent =
                                    new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    processed = true;
                    break;
                }

                case 17: {
                    // Stop the selected item if it is the current track
                    if (audioService != null && playlist != null) {
                        boolean currentPlaylist =
                                playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (currentPlaylist) {
                            audioService.trackState = 0;
                            audioService.setAutoStart(false);

                            Intent stopIntent =
                                    new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    processed = true;
                    break;
                }

                case 18: {
                    // Rewind the selected item to the beginning
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        boolean currentPlaylist =
                                playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        // For the current track the service seeks to 0 and the cache progress
                        // resets too; for other tracks only the stored cache progress resets, and
                        // only with a cache service. In both cases the list redraws so rows show
                        // the reset.
                        if (currentPlaylist) {
                            audioService.trackState = 0;
                            audioService.setAutoStart(false);

                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            refresh = true;
                        }

                        // Refresh the list display UI if necessary
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    processed = true;
                    break;
                }

                // Deletion follows the same direct-call-or-intent pattern as the downloads, using
                // the DELETE action.
                case 19: {
                    // Delete the selected item from the cache
                    if (playlist != null) {
                        AudioItem selectedTrack = playlist.getItem(position);
                        if (selectedTrack != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(selectedTrack.uri);
                            } else {
                                Intent deleteFromCacheIntent = new Intent("com.aldevo.penuh.cinta123.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteFromCacheIntent.putExtra("com.aldevo.penuh.cinta123.extra.FROM_URI", selectedTrack.uri);
                                startService(deleteFromCacheIntent);
                            }
                        }
                    }
                    processed = true;
                    break;
                }
            }
        }
        // Items not processed above go to the base class.
        return processed || super.onContextItemSelected(inItem);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View inView) {
        // Play, pause and stop act only through the bound service; prev and next fall back to
        // moving the local playlist when the service holds another list or none.
        if (inView != null) {
            switch (inView.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        // Play hands the whole list to the service and starts at the screen's
                        // current index, or at 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.trackState = 0;

                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        playIntent.putExtra("com.aldevo.penuh.cinta123.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.aldevo.penuh.cinta123.extra.PLAYER_TYPE", 0);
                        startService(playIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }

                case R.id.pause: {
                    if (audioService != null) {
                        Intent pauseIntent =
                                new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }

                case R.id.stop: {
                    if (audioService != null) {
                        Intent stopIntent =
                                new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }

                case R.id.prev: {
                    // When the service holds this list it skips tracks itself; otherwise only the
                    // local selection moves, and the list redraws to show the new current row.
                    if (isCurrentPlaylistPlaying()) {
                        Intent prevIntent =
                                new Intent(audioService.getPreviousAction(), null, this,
                                        audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case R.id.next: {
                    if (isCurrentPlaylistPlaying()) {
                        Intent nextIntent =
                                new Intent(audioService.getNextAction(), null, this,
                                        audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case R.id.indicator_shuffle: {
                    // Toggles between the two modes; any mode other than SEQUENTIAL turns shuffle
                    // off.
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = getRepeatMode();
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                    // step.
                    switch (mode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        }
                    }
                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Create the context menu
        if (playlist != null) {
            // Invalid positions get no menu at all. Each entry's item id is the position, which
            // onContextItemSelected reads back.
            if (playlist.isValidIndex(position)) {
                AudioItem selectedTrack = playlist.getItem(position);
                if (selectedTrack != null) {
                    // Show the track information for the selected item
                    menu.setHeaderTitle(selectedTrack.title);
                    // Group 6 opens the info dialog for this row.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs a phone radio; hasCellularPhone hides it only when
                // the device reports PHONE_TYPE_NONE.
                if (ringtoneEnabled && hasCellularPhone()) {
                    // Set the selected item as the default ringtone
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationSoundEnabled) {
                    // Set the selected item as the default notification sound
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundEnabled) {
                    // Set the selected item as the default alarm sound
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    // Share the selected item
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onTrackSelected(int inPosition) {
        // Play the selected item
        if (inPosition >= 0) {
            // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
            playTrackAt(inPosition);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Dialog onCreateDialog(int inId) {
        // Dialog 2 shows track info and dialog 3 is the progress dialog shown while that info is
        // fetched. Both are managed dialogs, so each is built once and refilled in onPrepareDialog
        // on every show.
        Dialog dialog = null;
        switch (inId) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill its fields and
                // onSaveInstanceState can read its scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // The OK button and cancel both clear the flag, so onPrepareDialog
                                // and the saved state treat the dialog as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running lookup, forgets the pending item and
                        // discards the managed dialog, so the next showDialog(3) builds a fresh
                        // one; with no task running the dialog just closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(inId);
                break;
        }
        return dialog;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPrepareDialog(int inId, Dialog inDialog) {
        super.onPrepareDialog(inId, inDialog);
        // Dialog 2 fills each section from the trackInfo fields, hiding heading, divider and text
        // when a value is null or empty; dialog 3 starts the lookup that later shows dialog 2.
        if (inId == 2) {
            // Prepare the track information dialog
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text rather than hiding the
                    // section.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description is laid out,
                        // when the restored offset can be reached; it is applied only when a
                        // description exists.
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (inId == 3) {
            // Prepare to show the track information dialog
            final AudioItem selectedTrack = pendingTrackInfoItem;
            if (selectedTrack != null) {
                // Live streams are queried remotely unless their URL equals lastErrorHtml, in
                // which case empty stats are shown at once.
                if (selectedTrack.type.isLiveStream()) {
                    if (isDifferentFromLastError(selectedTrack.uri)) {
                        // Read the stream's Shoutcast information
                        pendingTrackInfoItem = selectedTrack;
                        ListenerCallback taskCallback = new ListenerCallback() {
                            @Override
                            public void onListenerComplete(ListenerStats stats) {
                                showTrackInfo(selectedTrack, stats);
                            }

                            @Override
                            public void onListenerError(Throwable exception) {
                                showTrackInfo(selectedTrack, ListenerStats.empty());
                            }
                        };
                        // The task is stored before execute, so the progress dialog's cancel
                        // handler can stop it.
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(taskCallback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{selectedTrack.uri});
                    } else {
                        showTrackInfo(selectedTrack, ListenerStats.empty());
                    }
                } else {
                    // Get the track information from the asset or file
                    pendingTrackInfoItem = selectedTrack;
                    ListenerCallback taskCallback = new ListenerCallback() {
                        @Override
                        public void onListenerComplete(ListenerStats stats) {
                            showTrackInfo(selectedTrack, stats);
                        }

                        @Override
                        public void onListenerError(Throwable exception) {
                            showTrackInfo(selectedTrack, ListenerStats.empty());
                        }
                    };
                    // Assets are opened relative to the playlist folder when one is set: folder
                    // "music" with uri "a.mp3" opens "music/a.mp3", while a null or empty folder
                    // opens "a.mp3".
                    if (selectedTrack.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(taskCallback);
                        trackInfoTask = assetTask;
                        try {
                            String assetName = selectedTrack.uri;
                            String folder = playlist.folder;
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
                            // openFd throws for a missing asset or one stored compressed; the
                            // catch below then clears the lookup and still shows the dialog with
                            // empty stats.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(selectedTrack, ListenerStats.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        LocalTrackInfoTask localTask = new LocalTrackInfoTask(taskCallback);
                        trackInfoTask = localTask;
                        localTask.execute(new String[]{selectedTrack.uri});
                    }
                }
            } else {
                // With no pending item the progress dialog is removed and the error is shown; both
                // run from a posted runnable after this call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            Toast.makeText(Audio262818.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service when needed; serviceBindRequested stops a second
        // bind before the first connection arrives.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent playIntent = new Intent("com.aldevo.penuh.cinta123.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.aldevo.penuh.cinta123.extra.PLAYER_TYPE", 0);
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered here and unregistered in onStop, so broadcasts are handled only
        // between the two; the null checks prevent registering twice.
        if (audioServiceReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.aldevo.penuh.cinta123.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.aldevo.penuh.cinta123.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.aldevo.penuh.cinta123.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.aldevo.penuh.cinta123.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.aldevo.penuh.cinta123.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                AppUtils.registerAppReceiver(this, audioServiceReceiver, stateFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.aldevo.penuh.cinta123.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.aldevo.penuh.cinta123.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                AppUtils.registerAppReceiver(this, setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.aldevo.penuh.cinta123.Audio262818.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.aldevo.penuh.cinta123.Audio262818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.aldevo.penuh.cinta123.Audio262818.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.aldevo.penuh.cinta123.Audio262818.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.aldevo.penuh.cinta123.Audio262818.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                AppUtils.registerAppReceiver(this, playlistManagerReceiver, playlistFilter);
            }
        }

        // Refreshes the bar with whatever service reference is held; a null one leaves the bar
        // disabled.
        updateSeekBar();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Save the playlist unless the playlist manager is already saving or expanding it
            if (!Audio262818_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (cacheSyncTask != null) {
            // Cancelled with interruption; onPostExecute checks isCancelled, so no list redraw
            // follows.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            // Disconnect from the audio service, also when it has not connected yet or has gone
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        // The refresh progress is hidden here because the playlist receiver that would end it has
        // just been unregistered.
        hideRefreshItem();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        // Any info lookup is cancelled and the service reference is dropped; the binding itself
        // was already released in onStop.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and current track are written on every pause, so setupRecyclerAdapter
        // can restore the list index after any return to this screen.
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed. The manager's status decides between expanding
        // again from resources and loading the saved file with the 24-hour max age; other statuses
        // leave the list as it is.
        if (playlistExpandable) {
            // Check whether we need to expand the playlist, or just load the saved version
            AdLoader.refresh();
            PlaylistStatus status = Audio262818_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Expand the playlist from the built-in array resources
                expandPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the saved playlist
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio262818_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 is the write-settings screen started by ensureWriteSettingsPermission. Only
        // canWriteSettings decides the outcome: granted moves the pending action on to the storage
        // check, otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                int requestedCode = pendingRequestCode;
                int requestedPosition = pendingPosition;
                // Both values must still be set; after recreation they are -1 and nothing runs.
                if (requestedCode != -1 && requestedPosition != -1) {
                    ensureWriteStoragePermission(requestedCode, requestedPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Stores the request, then asks the user to open the system write-settings screen for this
     * package; the answer comes back through onActivityResult with code 50. Declining or
     * cancelling clears the pending request.
     */
    private void ensureWriteSettingsPermission(int requestCode, final int position) {
        // Save the requested item's information for use when the permission completes
        pendingRequestCode = requestCode;
        pendingPosition = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The user wants to explicitly grant permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.aldevo.penuh.cinta123"));
                                startActivityForResult(intent, 50);
                                break;
                            // BUTTON_NEGATIVE falls through to default, so declining and any other
                            // button both clear the request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                // The user doesn't want to explicitly grant permission
                            default:
                                // The user dismissed the dialog somehow
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Before API 23 true is returned without asking; from API 23 on Settings.System.canWrite
     * decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Last step before setting a sound. With storage permission already granted it runs
     * setItemAsSound at once; otherwise it requests the permission using the sound type (1 to 3)
     * as request code, so onRequestPermissionsResult knows which sound to set for pendingPosition.
     */
    private void ensureWriteStoragePermission(int requestCode, final int position) {
        // Save the requested item's information for use when the permission completes
        pendingRequestCode = requestCode;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // When the system advises a rationale, the explanation dialog comes first and its OK
            // button makes the actual request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed and let the user proceed or cancel
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The user wants to explicitly grant permission
                                        ActivityCompat.requestPermissions(
                                                Audio262818.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // The user doesn't want to grant permission
                                    default:
                                        // The user dismissed the dialog somehow
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // This will show the standard permission request dialog UI
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // The user has already granted WRITE_EXTERNAL_STORAGE permission, so we perform the
            //  set request...
            switch (requestCode) {
                case 1:
                    setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after a direct set, so a later permission result finds no request left over.
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from ensureWriteStoragePermission. A grant sets the sound for
        // pendingPosition; a denial or an empty result only clears the request. Other codes go to
        // the base class.
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The user granted that permission, so we perform the set request...
                    switch (requestCode) {
                        case 1:
                            setItemAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                            break;

                        case 2:
                            setItemAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                            break;

                        case 3:
                            setItemAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                            break;
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared in every case, including codes handled by the base class.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Writes the first fully visible row (0 if none), the playback state name and the current
     * index to this activity's private preferences; setupRecyclerAdapter reads listIndex back to
     * restore the scroll.
     */
    private void savePlaylistPosition() {
        // Save the scroll position for the list
        if (layoutManager != null) {

            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION is returned when no row is completely visible, as with an empty list.
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist matching this screen's one, whether it is playing or
     * not; updatePlayPauseVisibility combines it with the actual playing state.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Defaults to true when no TelephonyManager is available, so only a device reporting
     * PHONE_TYPE_NONE counts as having no phone.
     */
    private boolean hasCellularPhone() {
        boolean hasPhone = true;
        TelephonyManager telephony =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            hasPhone = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    /**
     * Replaces the refresh icon with the progress layout. Without a menu item yet it only sets
     * startProgressWhenReady, which onCreateOptionsMenu acts on later.
     */
    private void showRefreshItem() {
        // Set the refresh menu item to show the expansion progress
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request, so a menu created later does not start the progress.
     */
    private void hideRefreshItem() {
        // Revert the refresh menu item to show it's not expanding
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Enables and syncs the bar only when the service holds this screen's playlist. The max is the
     * service's duration and the progress its position, so the thumb sits at position over
     * duration: 30000 of 120000 puts it a quarter along.
     */
    private void updateSeekBar() {
        // Update the seek bar progress and handle its change behavior
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    // -1 means no position yet; bar and label reset to zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Update the progress while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }
                // The listener is reinstalled on each call. Only touch changes seek, and only
                // while the service holds this playlist, but the time label follows the thumb
                // either way as long as a service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar inSeekBar, int inProgress, boolean inFromTouch) {
                        if (inFromTouch) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(inProgress);
                                }
                                setCurrentTimeText(TimeFormatter.format(inProgress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar inSeekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar inSeekBar) {

                    }
                });

                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The text is recorded in statusText even when no title view is found, so it still survives
     * recreation.
     */
    private void setTrackTitle(String inTitle) {
        statusText = inTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(inTitle);
        }
    }

    private void setCurrentTimeText(String inText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(inText);
        }
    }

    private void setTotalTimeText(String inText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(inText);
        }
    }

    /**
     * A null URL counts as not different, so a live stream without a URL skips the remote lookup.
     */
    private boolean isDifferentFromLastError(String inUrl) {
        return inUrl != null && !inUrl.equals(lastErrorHtml);
    }

    /**
     * Clears the artist, album and year of the last track shown, so they do not carry over.
     */
    void clearTagInfo() {
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
    }

    /**
     * Ends the running lookup, so track info can be asked for again.
     */
    void enableTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * A newly shown track's info starts at the top of the dialog.
     */
    void updateStreamingMedia() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the lookup state at once, then posts the dialog swap through handler, so it runs on
     * the thread that created the activity. With stats, the stream's song title is added under the
     * track title and the stream section lists status, listeners and bitrate; without them only
     * the track title is shown. Artist, album and year are always blanked.
     */
    void showTrackInfo(final AudioItem selectedTrack, final ListenerStats stats) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    if (stats != null && stats != ListenerStats.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // Two line separators leave an empty line between the parts: title
                        // "Morning Show" with song "Song X" shows "Morning Show", a blank line,
                        // then "Song X".
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = selectedTrack.title + lineSeparator + lineSeparator + stats.getSongTitle();
                        } else {
                            trackInfoTitle = selectedTrack.title;
                        }
                        // A status of 0 shows the offline string and any other value the online
                        // one; the next lines fill the listener and bitrate format strings.
                        trackInfoShoutcast = (stats.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + lineSeparator +
                                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = selectedTrack.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = selectedTrack.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) runs onPrepareDialog, which reads the fields set just above,
                    // so they must be assigned before this call.
                    showDialog(2);
                    isDifferentFromLastError(selectedTrack.uri);
                }
            });
        }
    }

    /**
     * Marks the position as current, then asks the service to play it, handing over this playlist
     * each time so the service plays the list on screen. Nothing is sent when the adapter has no
     * item at that position or there is no service reference.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentTrack = adapter != null ? adapter.getItem(position) : null;
        if (currentTrack != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackState = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.aldevo.penuh.cinta123.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Clearing the view makes the next updateSeekBar refresh the title from the service.
            trackTitleView = null;

            // When serviceBound is false the play intent is also used to bind, so
            // onServiceConnected updates the UI; otherwise the bar is updated now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, keeping one adapter
     * for the screen. It then restores the saved scroll index.
     */
    private void setupRecyclerAdapter() {
        // Create the playlist adapter
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(
                                this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio262818));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the list scroll position
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int firstVisible = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisible);
                }
            }

            if (pendingRefresh && playlist != null && audioService != null) {
                // Restart from the first track if the service is idle, or paused on another playlist
                boolean samePlaylist =
                        playlist.matches(audioService.getPlaylist());
                // Example: service stopped, start track 0; service paused on another playlist,
                // start track 0; paused on this playlist, leave it paused.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Hands the manager a playlist carrying the name, modes and activity class through the static
     * setCurrentPlaylist before starting the service, then passes the four array ids and the JSON
     * file name as extras and asks for a save after expansion. PlaylistManagerReceiver handles the
     * PLAYLIST_EXPANDED reply.
     */
    private void expandPlaylistFromResources() {
        // Expand the playlist from the built-in array resources
        Intent expandIntent = new Intent("com.aldevo.penuh.cinta123.Audio262818.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio262818_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio262818/playlist_744622_633959_262818";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Audio262818_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.aldevo.penuh.cinta123.PlaylistManager.extra.FILES_RES_ID", R.array.Audio262818_track_files);
        expandIntent.putExtra("com.aldevo.penuh.cinta123.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio262818_track_titles);
        expandIntent.putExtra("com.aldevo.penuh.cinta123.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio262818_track_descriptions);
        expandIntent.putExtra("com.aldevo.penuh.cinta123.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio262818_track_types);
        expandIntent.putExtra("com.aldevo.penuh.cinta123.PlaylistManager.extra.FILENAME", "Audio262818_playlist.json");
        expandIntent.putExtra("com.aldevo.penuh.cinta123.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Show the refresh animation
        showRefreshItem();
    }

    /**
     * Asks the manager to load the saved JSON playlist no older than inMaxAgeMs.
     * PlaylistManagerReceiver answers PLAYLIST_LOADED by adopting the manager's list and
     * PLAYLIST_NOT_LOADED by expanding from resources.
     */
    private void loadPlaylist(long inMaxAgeMs) {
        // Loading action
        Intent loadIntent = new Intent("com.aldevo.penuh.cinta123.Audio262818.PlaylistManager.action.LOAD", null, this, Audio262818_PlaylistManager.class);
        loadIntent.putExtra("com.aldevo.penuh.cinta123.PlaylistManager.extra.FILENAME", "Audio262818_playlist.json");
        loadIntent.putExtra("com.aldevo.penuh.cinta123.PlaylistManager.extra.MAX_AGE_MILLISECS", inMaxAgeMs);
        startService(loadIntent);
    }

    /**
     * The list to save is handed over through the static setCurrentPlaylist before the intent
     * starts the service, as in the expansion path.
     */
    private void savePlaylistFile() {
        // Save the playlist changes
        Intent saveIntent = new Intent("com.aldevo.penuh.cinta123.Audio262818.PlaylistManager.action.SAVE", null, this, Audio262818_PlaylistManager.class);
        saveIntent.putExtra("com.aldevo.penuh.cinta123.PlaylistManager.extra.FILENAME", "Audio262818_playlist.json");
        Audio262818_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Applies the mode to this screen's list and to the service's list, shuffling each when
     * SHUFFLE is chosen, then stores the mode and shows the toast if one was given. Menu calls
     * pass null, so they show no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode inQueueMode, String inToastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = inQueueMode;
            if (inQueueMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = inQueueMode;
            if (inQueueMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is not shuffled again when it is equivalent to this screen's
                // list, which was already shuffled above.
                if (playlist == null || !servicePlaylist.isEquivalent(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleButton(inQueueMode);

        SharedPreferences preferences =
                getSharedPreferences("com.aldevo.penuh.cinta123.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by enum name; getShuffleMode parses it back with valueOf.
                editor.putString("PLAYLIST_MODE", inQueueMode.name());
                editor.commit();
            }
        }
        if (inToastMessage != null && inToastMessage.length() > 0) {
            showToast(inToastMessage);
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it with themeColor; every other mode resets the
     * shuffle icon and tints it with accentColor.
     */
    private void updateShuffleButton(Playlist.ShuffleMode inQueueMode) {
        // Update the shuffle button icon and color to reflect the current value
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (inQueueMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the stored name, defaulting to SEQUENTIAL when unset. The playlist, service and
     * SEQUENTIAL fallbacks apply only when preferences come back null. A stored name that is not a
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode queueMode = null;
        SharedPreferences preferences =
                getSharedPreferences("com.aldevo.penuh.cinta123.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            queueMode = Playlist.ShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (queueMode == null) {
            if (playlist != null) {
                queueMode = playlist.shuffleMode;
            } else if (audioService != null) {
                queueMode = audioService.getShuffleMode();
            } else {
                queueMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return queueMode;
    }

    /**
     * Sends the mode to the service and the local list, redraws the button, and stores the mode so
     * getRepeatMode returns it after a restart.
     */
    private void setRepeatMode(Playlist.RepeatMode inRepeatMode, String inToastMessage) {
		if (audioService != null) {
            audioService.setRepeatMode(inRepeatMode);
		}
        if (playlist != null) {
            playlist.repeatMode = inRepeatMode;
        }

        updateRepeatButton(inRepeatMode);

        SharedPreferences preferences =
				getSharedPreferences("com.aldevo.penuh.cinta123.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", inRepeatMode.name());
				editor.commit();
			}
		}
        if (inToastMessage != null && inToastMessage.length() > 0) {
			showToast(inToastMessage);
		}
	}

    /**
     * ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon and
     * differ only in tint, accentColor versus themeColor.
     */
    private void updateRepeatButton(Playlist.RepeatMode inRepeatMode) {
        // Update the repeat button icon and color to reflect the current value
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (inRepeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same lookup as getShuffleMode, with OFF as the default and fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences =
                getSharedPreferences("com.aldevo.penuh.cinta123.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * newColor -1 takes the text color of the toolbar theme. The accent is derived from themeColor
     * through that theme when it exists and otherwise equals themeColor. Buttons and time texts
     * get themeColor; the shuffle and repeat indicators get accentColor until their update methods
     * tint them again.
     */
    private void applyToolbarColors(int newColor) {
        if (newColor == -1) {
            int subtypeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // A resource id of 0 skips the change, leaving themeColor at its previous value.
            if (subtypeResId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, subtypeResId));
            }
        } else {
            themeColor = newColor;
        }
        accentColor = themeColor;
        int subtypeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (subtypeResId != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, subtypeResId), themeColor);
        }

        // Override the menubar icon colors
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the track title text color to the theme accent color
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }

        // Set the time current text color to the theme accent color
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(themeColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the time total text color to the theme accent color
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(themeColor);
        }
    }

    /**
     * Null or empty messages are ignored. One Toast is created with empty text and then reused,
     * its text replaced before each show.
     */
    private void showToast(String inMessage) {
        if (inMessage != null && inMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(inMessage);
                toast.show();
            }
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button id; dismissing
     * the dialog by back goes to the cancel listener.
     */
    private void showPermissionDialog(String rationale, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Show a dialog explaining why the permission is requested
        new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeName(int inType) {
        String soundTypeName;
        switch (inType) {
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + inType);
        }
        return soundTypeName;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position gives an
     * item, the item is not a live stream, and, for ringtones, a phone radio exists; each failure
     * shows its own toast. Only when all pass is the item sent to SetRingtoneService with the
     * playlist folder and the sound type.
     */
    private void setItemAsSound(int position, int type) {
        // Set the selected item as the default sound
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem track = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {

                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.aldevo.penuh.cinta123.SetRingtoneService.AUDIO_ITEM", track);
                        ringtoneIntent.putExtra("com.aldevo.penuh.cinta123.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.aldevo.penuh.cinta123.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts, adds the URI for shareable
     * items, and wraps the result in listening_to. Example: title "Song", artist "Band", album
     * "Live" gives "Song (Band, Live)". An item without a title uses its URI alone; a null item
     * fills listening_to with an empty string.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                trackTitle = item.title;

                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += trackArtist;
                        if (hasAlbum) {
                            trackTitle += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        trackTitle += trackAlbum;
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackTitle += trackYear;
                    }
                    trackTitle += ")";
                }
                // The URI is separated from the label by one space.
                if (item.isShareable()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                trackTitle = item.uri;
            }
        }
        trackTitle = getString(R.string.listening_to, trackTitle);
        return trackTitle;
    }

    /**
     * Gives the service a freshly loaded list while keeping its current track. A service with no
     * list simply takes the new one. A service on a different list that does not match it is left
     * untouched by the early return. The player state is copied onto the new list before the
     * service adopts it.
     */
    private void syncServicePlaylist(Playlist inPlaylist) {
        // Hand the given playlist to the audio service, keeping the service's current track selected
        if (audioService != null && inPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetCache();
                // Example: the service list's index is 3 and the service plays item X. If item 3
                // is X, index 3 is kept; if not, X is searched in the new list, by item and then
                // by URI, and the found index, say 5, becomes current.
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.matches(inPlaylist)) {
                        return;
                    }
                    int position = servicePlaylist.getCurrentIndex();
                    // A position of -1, or a current item that no longer agrees with what the
                    // service plays, triggers the search.
                    if (position == -1 || !AudioItem.areEqual(servicePlaylist.getItem(position),
                            audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            position = inPlaylist.indexOf(nowPlaying);
                            if (position == -1) {
                                position = inPlaylist.indexOf(nowPlaying.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (inPlaylist.isValidIndex(position)) {
                        inPlaylist.setCurrentIndex(position);
                    }
                }
                // Copied so the new list reports the same playback state as the service.
                inPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(inPlaylist);
            audioService.trackState = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from the service's broadcasts, but only while the service holds this
     * screen's playlist, so playback of another list leaves this screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
                if ("com.aldevo.penuh.cinta123.broadcast.STATE_CHANGED".equals(action)) {
                    String playerStateString = intent.getStringExtra("com.aldevo.penuh.cinta123.extra.STATE");
                    intent.getIntExtra("com.aldevo.penuh.cinta123.extra.PLAYER_TYPE", 0);
                    // valueOf throws when the STATE extra is missing or is not a PlaybackState
                    // name.
                    AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateString);
                    switch (playerState) {
                        // While media loads, the pause button shows, the position reads zero, and
                        // the blink stops with the time forced visible.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseVisibility(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Set a wait state
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }

                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseVisibility(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }

                        case Paused: {
                            updatePlayPauseVisibility(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        }

                        // Resets the bar and time and blanks the title, unless the title already
                        // shows the no_track text.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseVisibility(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }

                        default:
                            break;
                    }
                    // Every state change redraws the rows, so the current track's state appears in
                    // the list.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.aldevo.penuh.cinta123.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.aldevo.penuh.cinta123.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.aldevo.penuh.cinta123.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.aldevo.penuh.cinta123.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. Non-empty text arriving while the service is
                    // stopped blanks the title, unless it already shows no_track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if ("com.aldevo.penuh.cinta123.broadcast.ERROR".equals(action)) {
                    String errorString = intent.getStringExtra("com.aldevo.penuh.cinta123.extra.ERROR_MESSAGE");
                    if (errorString != null) {
                        setTrackTitle(errorString);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.aldevo.penuh.cinta123.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.aldevo.penuh.cinta123.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * A loaded or expanded playlist replaces this screen's list with the stored modes applied, is
     * synced to the service and shown. NOT_LOADED starts an expansion instead, and an ERROR with
     * status ERROR_EXPANDING ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.aldevo.penuh.cinta123.Audio262818.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check whether the service already uses this playlist, and get the repeat/shuffle mode from shared prefs
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                // Set the playlist
                Playlist pl = Audio262818_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    // Refresh the list and controls, then save the playlist
                    setupRecyclerAdapter();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    // The loaded list is saved back at once, whereas the expansion branch relies
                    // on the SAVE_AFTER_EXPANDING extra sent with the expand request.
                    savePlaylistFile();

                    // samePlaylist can only be true when audioService is non-null, so this call
                    // has a service.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackState = 0;
                    }

                    // Update the seekbar
                    updateSeekBar();

                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if ("com.aldevo.penuh.cinta123.Audio262818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Expand the playlist from the built-in array resources
                expandPlaylistFromResources();

            } else if ("com.aldevo.penuh.cinta123.Audio262818.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check whether the service already uses this playlist, and get the repeat/shuffle mode from shared prefs
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                // Set the playlist
                Playlist pl = Audio262818_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    // Set the playlist in the RecyclerView
                    setupRecyclerAdapter();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackState = 0;
                    }
                }

                // Hide the refresh animation
                hideRefreshItem();

            } else if ("com.aldevo.penuh.cinta123.Audio262818.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.aldevo.penuh.cinta123.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus constant;
                    // statuses other than ERROR_EXPANDING are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records with the playlist in the background. For each tracked item it
     * clears the complete flag when the cached file is missing or caching is off, starts queued
     * downloads when queuing is on, stops leftover PLAYING or STREAMING states, and gives the
     * now-playing item the service's state. It returns whether anything changed, and the list is
     * redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute; doInBackground reads this activity's fields without checking
         * it for null.
         */
        Audio262818 activity;

        @Override
        protected final Object doInBackground(Object[] inParams) {
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean caching = CacheSettings.isCachingEnabled();
                boolean queuing = CacheSettings.isQueueingEnabled();
                if (activity.audioService != null) {
                    boolean currentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem nowPlaying = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            boolean nowPlayingItem = item.matches(nowPlaying);
                            if (activity.audioCacheService.isTracked(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);

                                // Verify the file exists if this is a stored file
                                if (cacheItem.complete) {
                                    // The file is checked only when caching is enabled and the URL
                                    // is non-empty; otherwise f is null and the item loses its
                                    // complete flag.
                                    File f = caching && activity.audioCacheService != null &&
                                            itemUrl != null && itemUrl.length() > 0 ?
                                            new File(activity.audioCacheService.getTargetPath(itemUrl)) : null;
                                    if (f == null || !f.exists()) {
                                        activity.audioCacheService.setComplete(itemUrl, false);
                                        updated = true;
                                    }
                                }

                                // Start the download of queued items
                                CacheItem.CacheState itemState = cacheItem.state;
                                if (queuing && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri, false, false);
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING ||
                                        itemState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING state on any item other than the
                                    // service's current one is reset to STOPPED.
                                    if (!currentPlaylist || !nowPlayingItem) {
                                        // If this isn't the current playing item, just stall the
                                        //  cache operation
                                        activity.audioCacheService.setStatus(
                                                itemUrl, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // Mark the current item as the current state
                            if (currentPlaylist && nowPlayingItem) {
                                // The current item then follows the service: STREAMING or PLAYING
                                // while playing, PAUSED while paused; in any other service state
                                // it is left as it is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(
                                                itemUrl, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.audioCacheService.setStatus(
                                                itemUrl, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(
                                            itemUrl, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Check all files to see if they're still cached on disk
                    int trackCount = activity.playlist.size();
                    // Without a service no play states are touched; only the file-existence check
                    // runs.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            if (activity.audioCacheService.isTracked(itemUrl)) {

                                // Verify the file exists if this is a stored file
                                if (activity.audioCacheService.getItem(itemUrl).complete) {
                                    File f = caching && activity.audioCacheService != null &&
                                            itemUrl != null && itemUrl.length() > 0 ?
                                            new File(activity.audioCacheService.getTargetPath(itemUrl)) : null;
                                    if (f == null ||
                                            !f.exists()) {
                                        activity.audioCacheService.setComplete(itemUrl, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object inResult) {
            Boolean result = (Boolean)inResult;
            // A cancelled task skips the redraw; onStop cancels the task.
            if (!isCancelled()) {
                if (result && activity.recyclerView != null) {
                    // Update any cache state icons if necessary
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Pause shows only when the caller reports playing and the service holds this screen's
     * playlist; in every other case play shows, so a different list playing elsewhere still offers
     * play here.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean currentPlaylistPlaying = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

}
