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
 * Acts as the click listener for the control buttons and as both PlaylistAdapter listeners, so the
 * adapter reports row taps to onTrackSelected and context-menu requests to
 * onCreateItemContextMenu.
 */
public class Audio262925 extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

	// ****************************************************************
    // Constants for shared preferences
    // ****************************************************************
	private static final String AUDIO_PREFS_NAME = "com.aldevo.penuh.cinta123.AudioActivity";
	/**
	 * Keys in the AUDIO_PREFS_NAME file; their values are enum constant names written by
	 * setRepeatMode and setPlaylistMode and parsed back with valueOf in getRepeatMode and
	 * getShuffleMode.
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    // ****************************************************************
    // Constants for dialogs
    // ****************************************************************
	static final int METADATA_DIALOG = 2;
	/**
	 * Ids for showDialog; onCreateDialog builds each dialog and onPrepareDialog fills it, and the
	 * preparation of PROGRESS_DIALOG is what starts the track info lookup, so every
	 * showDialog(PROGRESS_DIALOG) begins a new request.
	 */
	static final int PROGRESS_DIALOG = 3;

    // ****************************************************************
    // Request codes
    // ****************************************************************
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * The REQUEST_SET_* codes serve both as the stored permissionRequestCode and as the request
     * code of the runtime storage permission request, so onRequestPermissionsResult can tell which
     * sound type to set.
     */
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen; its return is handled in
	 * onActivityResult, which then continues with the storage permission for the pending request.
	 */
	private static final int REQUEST_ENABLE_WRITE_SETTINGS_PERMISSION = 50;

    // ****************************************************************
    // Constants for context menu items
    // ****************************************************************
    private static final int CONTEXT_MENU_ITEM_RINGTONE = 1;
	/**
	 * Context menu entries use these values as their group id and the track position as their item
	 * id; onContextItemSelected switches on the group id and reads the position back from the item
	 * id.
	 */
	private static final int CONTEXT_MENU_ITEM_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ITEM_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_ITEM_SHARE = 4;
    private static final int CONTEXT_MENU_ITEM_GET_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_ITEM_DOWNLOAD_FOR_LATER_PLAY = 11;
    private static final int CONTEXT_MENU_ITEM_DOWNLOAD_ONLY = 12;
    private static final int CONTEXT_MENU_ITEM_STOP_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_ITEM_BEGIN_PLAYBACK_HERE = 14;
    private static final int CONTEXT_MENU_ITEM_PLAY_HERE = 15;
    private static final int CONTEXT_MENU_ITEM_CONTINUE_PLAYBACK_HERE = 16;
    private static final int CONTEXT_MENU_ITEM_CONTINUE_PAUSED_PLAYBACK_HERE = 17;
    private static final int CONTEXT_MENU_ITEM_BEGIN_PAUSED_PLAYBACK_HERE = 18;
    private static final int CONTEXT_MENU_ITEM_DELETE_DOWNLOADED_FILE = 19;

    /**
     * Background color received in onToolbarSwatchReady and applied to the music controls bar.
     */
    private int toolbarColor;
    /**
     * -1 until onCreate fills it from AppUtils.getSourceId; the share actions use it to name the
     * source when no track text can be built.
     */
    int sourceId = -1;

	// ****************************************************************
	// Request code of the pending permission request, until it is applied.
	// Possible Values: REQUEST_SET_RINGTONE, REQUEST_SET_NOTIFICATION_SOUND,
 	// or REQUEST_SET_ALARM_SOUND.
    // ****************************************************************
	private int permissionRequestCode = -1;

	// ****************************************************************
	// Track position belonging to the pending permission request
	// ****************************************************************
	private int permissionRequestArg = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// ****************************************************************
	// Toast for displaying messages when shuffle and repeat modes
	// are changed
	// ****************************************************************
	private Toast toast = null;

    /**
     * Tint for enabled controls and for indicators that are on; applyThemeColors, which onCreate
     * calls, replaces this starting value.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators when off; applyThemeColors derives it from the
     * active color.
     */
    private int inactiveColor = 0xdfffffff;

    // ****************************************************************
    // Audio and cache service variables
    // ****************************************************************
    private AudioService audioService;
    /**
     * serviceBound turns true once onServiceConnected runs, while serviceBinding is set as soon as
     * bindService is called, so onStart does not bind a second time while a bind is pending and
     * onStop knows to unbind in either case.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Filled by cacheConnection; while it is null, download and delete requests are sent to
     * AudioCacheService as intents instead of direct calls.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    
    /**
     * Each receiver is registered in onStart only while its field is null, and unregistered and
     * nulled in onStop, so null means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    // ****************************************************************
    // Service notification UI elements
    // ****************************************************************
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText and setTotalTimeText and then cached.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Null means not yet looked up; playTrackAt and onStop null it so that the next updateSeekBar
     * writes the service's now-playing text again.
     */
    private TextView trackTitleView;

    /**
     * The inflated metadata dialog layout, created in onCreateDialog and read by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the metadata dialog, saved across recreation and reapplied after the
     * description is laid out in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts for the metadata dialog sections; a section is hidden when its string is null or
     * empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Last text passed to setTrackTitle; saved in the instance bundle and compared with the
     * no_track string when playback stops.
     */
    private String statusText;
    
    /**
     * Looked up on demand; updatePlayPauseButtons shows one of the two and hides the other.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Null while the options menu has not been created or when the refresh action was removed from
     * it.
     */
    private MenuItem refreshMenuItem;

    // ****************************************************************
    // The list of track items displayed in the UI, and handed
    // to the audio service for playback.
    // ****************************************************************
    private Playlist playlist;

    // ****************************************************************
    // The playlistView is the UI widget that displays the list of
    // audio track items, and the layoutManager positions it.
    // ****************************************************************
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    private AudioCacheStore cacheHelper;

    // ****************************************************************
    // When this flag is true, the activity will start playing
    // the first track in the playlist.
    // ****************************************************************
    private boolean startPending;

    // ****************************************************************
    // Set when the refresh animation was requested before the
    // refresh menu item existed.
    // ****************************************************************
    private boolean startProgressPending;

    // ****************************************************************
    // Whether the refresh action is shown in the options menu.
    // ****************************************************************
    private boolean needRefreshAction;

    // ****************************************************************
    // True when the playlist is loaded and expanded through the
    // playlist manager. It is also read out of and written to the
    // saved instance bundle.
    // ****************************************************************
    private boolean playlistExpandable;

    // ****************************************************************
    // Flag for whether metadata dialog is showing.
    // ****************************************************************
    boolean showingTrackInfo;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    // ****************************************************************
    // The task that does the current track info request.
    // It is cancelled when the progress dialog is cancelled.
    // ****************************************************************
    TrackInfoTask trackInfoTask;

    // ****************************************************************
    // The item whose track info is being requested; null when
    // the request has been cancelled.
    // ****************************************************************
    AudioItem pendingTrackItem;

    // ****************************************************************
    // Remembers the last failed track info request, so it is not
    // requested again.
    // ****************************************************************
    volatile String lastBadHtml;

    // ****************************************************************
    // Flags enabling the track context menu entries
    // ****************************************************************
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Whether the share action appears in the options menu; when false, onCreateOptionsMenu
     * removes it.
     */
    private boolean shareOptionEnabled = true;
    
    // ****************************************************************
    // Flag to get blink current time view. It is used with the blinker variable.
    // ****************************************************************
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so runnables posted from lookup callbacks run on the thread that
     * created the activity.
     */
    private final Handler handler = new Handler();

    /**
     * Shared by every instance; isParentReachable asks it about the "material" parent.
     */
    private static AndromoActivity.ParentReachability materialChecker = new AndromoActivity.ParentReachability();

	// last recorded display rotation
    private int displayRotation = -1;

    /**
     * Bound in onStart and, if not yet bound, in playTrackAt; on connect it decides which side's
     * playlist wins and syncs the controls.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
        	// The service binder carries the service in its serviceReference field; get() returns
        	// it.
        	audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // ****************************************************************
            // Should be true after first successful bind
            // ****************************************************************
            serviceBound = true;
            
            // Refresh the seek bar now that the service can be queried for position and duration.
            updateSeekBar();

			// When the service is already paused at connect time, the elapsed time starts blinking
			// at once instead of waiting for a state broadcast.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
	        	if (blinker != null) {
	        		blinker.start();
	        	}
			}
	        	
			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
				
					// Three cases: the service holds a non-empty list matching ours, and the
					// activity adopts the service's instance so both share position and state; the
					// service holds no list or an empty one, and ours is handed over; the service
					// holds a different non-empty list, and neither side changes.
					if (servicePlaylist != null &&
							servicePlaylist.size() != 0) {
						// ****************************************************************
						// If the service playlist is not empty and matches ours,
						// take over the service playlist.
						// ****************************************************************
						if (playlist.matches(servicePlaylist)) {
							playlist = servicePlaylist;

							// Every playlist hand-over in this activity resets the service's
							// trackState and turns auto start off.
							audioService.trackState = 0;
							audioService.setAutoStart(false);
							
							// ****************************************************************
							// update playListAdapter playlist reference
							// ****************************************************************
							PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					else {
						// ****************************************************************
						// If the service playlist is new or empty, or reference is null, 
						// send activity playlist to the service.
						// ****************************************************************
						audioService.setPlaylist(playlist);

						audioService.trackState = 0;
						audioService.setAutoStart(false);
					}
					
					if (startPending) {
						// Start playing the first track.
						playTrackAt(0);
						
						startPending = false;
					}
				}
			}

        	// The indicators follow the stored preferences, not the service.
        	updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until a reconnect or
            // onDestroy replaces it.
            serviceBound = false;
        }        
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
        	cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // ****************************************************************
            // Should be true after first successful bind
            // ****************************************************************
            cacheBound = true;
            // ****************************************************************
            // Load the cache file from internal storage if any
            // ****************************************************************
            cacheService.loadCache("Audio262925_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The cacheService reference is left as it was; only the flag and cacheHelper are
            // cleared.
            cacheBound = false;
            cacheHelper = null;
        }
    };
    
    // ****************************************************************
    // Makes the elapsed time view blink while the player is paused.
    // ****************************************************************
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Each tick flips visibility, so the view shows on every other tick; the first
				// tick hides it because blinkVisible starts false.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

    // ****************************************************************
    // Updates the seekbar once a second while playing.
    // ****************************************************************
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Does nothing, and so ends the loop, when the service or the seek bar is gone; onStop
            // nulls seekBar.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // getCurrentPosition returns -1 when no position is known; the label then
                    // shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    // Re-posts itself every 1000 ms only while the service reports playing, so the
                    // loop ends on its own on pause or stop and updateSeekBar starts it again
                    // later.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    
    /**
     * Maps a RingtoneManager type to its display name for the toasts below; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeName = "";

		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneTypeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneTypeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			ringtoneTypeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return ringtoneTypeName;
	}

    /**
     * Returns "audio_event": "Audio" lowercased, followed by "_" and "event".
     */
    private static String getAnalyticsEventName() {
    	String name = "Audio";
	
        String appName = name.toLowerCase();
        String actionString = appName + "_";
        actionString += "event";

        return actionString;
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, item found at the position,
	 * item not a live stream, and for the phone ringtone type a device with telephony; the first
	 * failing check shows its own toast. On success SetRingtoneService receives the item, the
	 * playlist folder and the type as extras and does the work.
	 */
	private void setRingtoneForItem(int position, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			
			if (playlist != null) {
				// An invalid position leaves item null, which leads to the could-not-get-item
				// toast.
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
					
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
					else {
						// Notification and alarm sounds are allowed on any device; only the
						// ringtone type needs telephony.
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.aldevo.penuh.cinta123.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.aldevo.penuh.cinta123.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.aldevo.penuh.cinta123.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this, 
									R.string.unable_to_set_ringtone_on_wifi, 
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Moves the playlist's current index first, then fetches the item through the adapter; when
	 * the adapter has no item there or the service is not bound, nothing is sent, though the index
	 * has already moved.
	 */
	private void playTrackAt(int position) {

		if (playlist != null) {
			// ****************************************************************
			// Switch the current index in the playlist
			// ****************************************************************
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

		AudioItem item = null;
		
		if (adapter != null) {
			item = adapter.getItem(position);
		}

		if (item != null) {
			if (audioService != null) {
				// ****************************************************************
				// Swap the current playlist in the service
				// ****************************************************************
				audioService.setPlaylist(playlist);

				audioService.trackState = 0;
				audioService.setAutoStart(false);

				
				// ****************************************************************
				// start audio playback service
				// ****************************************************************
				Intent audioIntent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());

				// The service picks the track by TRACK_INDEX, so the index refers to the playlist
				// handed over just above.
				audioIntent.putExtra("com.aldevo.penuh.cinta123.extra.TRACK_INDEX", position);
				startService(audioIntent);

				// Nulling the title view makes updateSeekBar, here or after binding, write the new
				// now-playing text.
				trackTitleView = null;

				// ****************************************************************
				// if activity is in active state, bind it to audio service
				// ****************************************************************
				if (serviceBound == false) 
				{
					// Binds with the same play intent; serviceBinding keeps onStart from binding
					// again before onServiceConnected arrives.
					serviceBinding = true;
					bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
				}
				else {
			    	updateSeekBar();
				}
			}
		}
	}
    
    /**
     * Asks the playlist manager to load the saved JSON playlist, accepting a saved copy no older
     * than maxAge milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent managerIntent = new Intent("com.aldevo.penuh.cinta123.Audio262925.PlaylistManager.action.LOAD", null,
                this, Audio262925_PlaylistManager.class);
        managerIntent.putExtra("com.aldevo.penuh.cinta123.PlaylistManager.extra.FILENAME", 
            "Audio262925_playlist.json");
        managerIntent.putExtra("com.aldevo.penuh.cinta123.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(managerIntent);        
    }

	/**
	 * Applies the mode to the service, the local playlist, the indicator and the stored
	 * preference, in that order, skipping whichever is absent; a null or empty message shows no
	 * toast, which the options menu relies on.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		updateRepeatIndicator(mode);
		
		SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS_NAME,
                Context.MODE_PRIVATE);
		
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
	
            if (editor != null) {
            	// ****************************************************************
            	// Set the preference in persistent prefs.
            	// ****************************************************************
	            editor.putString(REPEAT_MODE, mode.name());
	            // commit writes synchronously, so the next getRepeatMode call already reads the
	            // new value.
	            editor.commit();
	        }
        }
	
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

    /**
     * Builds "title (artist, album, year)" leaving out empty parts, and the parentheses when all
     * three are empty: title "Song", artist "A" and album "B" give "Song (A, B)", and with only
     * album "B" it gives "Song (B)". Shareable items get a space and their uri appended; without a
     * title the uri alone is used. The result is always wrapped in the listening_to string, even
     * for a null item.
     */
    private String buildNowPlayingText(AudioItem currentItem) {
		// ****************************************************************
		// We have an item and it has a title; build artist, album,
		// year info
		// ****************************************************************
    	String nowPlayingText = "";

    	if (currentItem != null) {
	
			if (currentItem.title != null
					&& currentItem.title.length() > 0) {
				boolean hasArtist;
				boolean hasAlbum;
				boolean hasYear;
	
				if (currentItem.artist != null
						&& currentItem.artist.length() > 0) {
					hasArtist = true;
				} else {
					hasArtist = false;
				}
	
				if (currentItem.album != null
						&& currentItem.album.length() > 0) {
					hasAlbum = true;
				} else {
					hasAlbum = false;
				}
	
				if (currentItem.year != null
						&& currentItem.year.length() > 0) {
					hasYear = true;
				} else {
					hasYear = false;
				}
	
				nowPlayingText = currentItem.title;
	
				if (hasArtist == true || hasAlbum == true || hasYear == true) {
					nowPlayingText += " (";
	
					if (hasArtist == true) {
						nowPlayingText += currentItem.artist;
	
						if (hasAlbum == true) {
							nowPlayingText += ", " + currentItem.album;
						}
	
						if (hasYear == true) {
							nowPlayingText += ", " + currentItem.year;
						}
					} else if (hasAlbum == true) {
						nowPlayingText += currentItem.album;
	
						if (hasYear == true) {
							nowPlayingText += ", " + currentItem.year;
						}
					} else if (hasYear == true) {
						nowPlayingText += currentItem.year;
					}
	
					nowPlayingText += ")";
				}
	
				// ****************************************************************
				// Shareable items get their address appended.
				// ****************************************************************
				if (currentItem.isShareable() == true) {    							
					if (nowPlayingText.length() > 0) {            						
						nowPlayingText += " ";
					}
	
					nowPlayingText += currentItem.uri;            				
				}
			} else {
				// ****************************************************************
				// Without a title, fall back to the item's address.
				// ****************************************************************
				if (currentItem.uri != null
						&& currentItem.uri.length() > 0) {
					nowPlayingText = currentItem.uri;
				}
			}
    	}
    	
    	return getString(R.string.listening_to, nowPlayingText);
    }

	private void rememberPlaylist() {
		// ****************************************************************
		// Save list position and playlist state in the activity preferences.
		// ****************************************************************
		if (this.layoutManager != null) {
			// The first fully visible row is stored, so a partly scrolled-off top row is not the
			// one restored.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			// NO_POSITION means no row is completely visible, for example in an empty list; 0 is
			// stored instead.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			
			// getPreferences is this activity's own preferences file, separate from
			// AUDIO_PREFS_NAME, which holds the shuffle and repeat modes; refreshPlaylistView
			// reads listIndex back from here.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
	
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					
					if (playlist != null) {
						// ****************************************************************
						// Set the player state preference
						// ****************************************************************
						editor.putString("playerState", playlist.playerState.name());
	
						// ****************************************************************
						// Set the current item preference
						// ****************************************************************
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

    /**
     * The same listener serves OK and Cancel and tells them apart by its which argument;
     * cancelListener covers the dialog being dismissed without a button.
     */
    private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
		.setPositiveButton(android.R.string.ok, clickListener)
		.setNegativeButton(android.R.string.cancel, clickListener)
		.setOnCancelListener(cancelListener)
		.create().show();
	}

	/**
	 * True only when the service is bound, a local playlist exists and it matches the service's
	 * playlist; most control updates and every service broadcast are gated on this.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean match = false;
		
		if (this.audioService != null) {
			if (this.playlist != null) {
				if (this.playlist.matches(audioService.getPlaylist())) {
					match = true;
				}
			}
		}
		
		return match;
	}

	/**
	 * Shows pause and hides play only when the service plays and it plays this playlist; otherwise
	 * play shows. Buttons missing from the layout are skipped.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = isPlaying && isPlayingCurrentPlaylist();
		
        if (playButton == null) {
        	playButton = (ImageButton) findViewById(R.id.play);
        }
        
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        }

		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio262925_activity_title);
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
        pendingTrackItem = null;
    }

    /**
     * A newly shown track's info starts at the top of the dialog.
     */
    void updateStreamingMedia() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the pending request, then on the handler's thread removes the progress dialog, fills
     * the metadata fields and shows METADATA_DIALOG. With stats other than ListenerStats.empty(),
     * compared by reference, the title gains the stream's song title after two line breaks and the
     * statistics section lists status, listeners, peak, maximum and bitrate; otherwise only the
     * item title is used and that section stays empty, so it is hidden.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(PROGRESS_DIALOG);
                    if (stats != null && stats != ListenerStats.empty()) {
                        String cr = System.getProperty("line.separator");
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                    + cr + cr + stats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline; any other value as online.
                        trackInfoShoutcast = (stats.status == 0 ? getString(R.string.metadata_status_offline)
                                : getString(R.string.metadata_status_online))
                                + cr
                                + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)
                                + cr
                                + getString(R.string.metadata_peak_listeners, stats.peakListeners)
                                + cr
                                + getString(R.string.metadata_max_listeners, stats.maxListeners)
                                + cr
                                + getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared on every call, so those sections stay
                    // hidden in this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(METADATA_DIALOG);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it active; SEQUENTIAL and any other value
     * reset the shuffle drawable and tint it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicatorShuffleView = (ImageButton) findViewById(R.id.indicator_shuffle); 
        if (indicatorShuffleView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicatorShuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
	
	/**
	 * Sets the mode on the local playlist and on the service's playlist, reshuffling where the
	 * mode is SHUFFLE, then updates the indicator, stores the mode name and shows the message if
	 * there is one.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Reshuffle unless the service plays an equivalent of our playlist
				boolean update;
				if (playlist != null) {
					update = !servicePlaylist.isEquivalent(playlist);
				} else {
					update = true;
				}
				if (update) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(mode);
		
		SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS_NAME,
                Context.MODE_PRIVATE);
 
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
 
            if (editor != null) {
            	// ****************************************************************
            	// Set the preference in persistent prefs.
            	// ****************************************************************
	            editor.putString(PLAYLIST_MODE, mode.name());
	            editor.commit();
	        }
        }
 
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

    /**
     * OFF uses the plain repeat icon tinted inactive, ONE_TRACK switches to the repeat-one icon
     * tinted active, and ALL_TRACKS uses the plain icon tinted active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(Audio262925.this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * True only when the cache service is bound and a file exists at the path it maps the uri to;
     * a null or empty uri gives false.
     */
    private boolean isFileCached(String fromUri) {
        return cacheService != null && fromUri != null && fromUri.length() > 0
                && new File(cacheService.getTargetPath(fromUri)).exists();
    }

    /**
     * False for a null uri or for the uri of the last failed stream lookup kept in lastBadHtml;
     * onPrepareDialog then skips the remote request.
     */
    private boolean isNewErrorHtml(String requestUrl) {
        return requestUrl != null && !requestUrl.equals(lastBadHtml);
    }

    // ****************************************************************
    // Hands a newly loaded playlist to the service, keeping the
    // current track where the service plays the same playlist.
    // ****************************************************************
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or with a null playlist. If the service's
        // playlist is neither the activity's current instance nor a match for the new one, the
        // method returns without handing anything over; for a match, the service's current track
        // is located in the new playlist by item and then by uri.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetCache();
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // ****************************************************************
                    // Try to set the new playlist to the current track
                    // ****************************************************************
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 ||
                            !AudioItem.areEqual(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The service's playback state is copied so the new list shows the same player
                // state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Reached when the service had no playlist or a matching one; trackState is reset as
            // on every hand-over.
            audioService.setPlaylist(newPlaylist);
            audioService.trackState = 0;
        }
    }

	/**
	 * A single Toast is kept and its text replaced, so quick repeated toggles update one message
	 * instead of queuing several.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

    /**
     * Builds an empty playlist carrying the name, modes and activity class, passes it to the
     * manager through its static setPlaylist, then starts EXPAND with the track resource arrays;
     * the manager fills it, saves it because of SAVE_AFTER_EXPANDING, and answers with
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
		Intent managerIntent = new Intent("com.aldevo.penuh.cinta123.Audio262925.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio262925_PlaylistManager.class);
		// Set the static playlist in the playlist manager
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// The name joins the activity id with fixed numbers; onCreate builds the same name, so
		// both paths label the playlist alike.
		builder.name = "Audio262925"
		    + '/' + "playlist_" + 744622 +
		    "_" + 633959 + "_" + 262925;
		builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.activityClassName = this.getClass().getName();
		Audio262925_PlaylistManager.setPlaylist(builder.build());

        managerIntent.putExtra("com.aldevo.penuh.cinta123.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio262925_track_files);
        managerIntent.putExtra("com.aldevo.penuh.cinta123.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio262925_track_titles);
        managerIntent.putExtra("com.aldevo.penuh.cinta123.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio262925_track_descriptions);
        managerIntent.putExtra("com.aldevo.penuh.cinta123.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
            R.array.Audio262925_track_types);
        managerIntent.putExtra("com.aldevo.penuh.cinta123.PlaylistManager.extra.FILENAME", "Audio262925_playlist.json");
        // ****************************************************************
        // After expanding, also save the returned playlist for next time.
        // ****************************************************************
        managerIntent.putExtra("com.aldevo.penuh.cinta123.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(managerIntent);
        // ****************************************************************
        // Show progress in the option menu
        // ****************************************************************
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, so the RecyclerView
     * keeps one adapter; then scrolls to the listIndex stored by rememberPlaylist, 0 when none is
     * stored.
     */
    private void refreshPlaylistView() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio262925));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // ****************************************************************
            // Restore the saved list position
            // ****************************************************************
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            // With startPending set, track 0 is played when the service is stopped, or when it is
            // paused on some other playlist, since && binds tighter than ||; playTrackAt hands our
            // playlist over in either case. The flag is cleared whether or not playback starts.
            if (startPending && playlist != null && audioService != null) {
                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrackAt(0);
                }
                startPending = false;
            }
        }
    }

    /**
     * Before API 23 writing system settings needs no user grant, so true; from API 23 on it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
    	boolean permitted = true;

    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		permitted = Settings.System.canWrite(this);
    	}

    	return permitted;
    }

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports a
	 * device without it.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony;
	
		// ****************************************************************
		// A device without a phone radio reports PHONE_TYPE_NONE
		// ****************************************************************
		TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			hasTelephony = true;
		} else {
			hasTelephony = false;
		}

		return hasTelephony;
	}

	/**
	 * Remembers the request and position, then asks for confirmation: OK opens the system
	 * write-settings screen and onActivityResult continues from there, while Cancel, any other
	 * button or dismissal clears the pending request.
	 */
	private void requestSettingsPermission(final int requestCode, final int arg) {
        // ****************************************************************
        // Store the user's choice to set as ringtone/notification sound/alarm sound
        // ****************************************************************
		permissionRequestCode = requestCode;
		permissionRequestArg = arg;

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						permissionRequestCode = -1;
						permissionRequestArg = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent;

						intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// A package: URI makes the settings screen open on this app's own entry.
						intent.setData(Uri.parse("package:com.aldevo.penuh.cinta123"));

						startActivityForResult(intent, REQUEST_ENABLE_WRITE_SETTINGS_PERMISSION);

						break;
					default:
						permissionRequestCode = -1;
						permissionRequestArg = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					permissionRequestCode = -1;
					permissionRequestArg = -1;
				}
			}
		);
	}

	/**
	 * Remembers the request, then: if WRITE_EXTERNAL_STORAGE is already granted, sets the sound at
	 * once and clears the request; if the system asks for a rationale, shows it and requests on
	 * OK; otherwise requests directly. The request code is the REQUEST_SET_* value, which
	 * onRequestPermissionsResult uses to pick the type.
	 */
	private void requestStoragePermission(final int requestCode, final int arg) {
        // ****************************************************************
        // Store the user's choice to set as ringtone/notification sound/alarm sound
        // ****************************************************************
		permissionRequestCode = requestCode;
		permissionRequestArg = arg;

		// ****************************************************************
		// Check for external storage permission
		// ****************************************************************
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// ****************************************************************
			// Should we show an explanation?
			// ****************************************************************
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								permissionRequestArg = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored permissionRequestCode, which holds the
								// requestCode this method was called with.
								ActivityCompat.requestPermissions(Audio262925.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);

								break;
							default:
								permissionRequestCode = -1;
								permissionRequestArg = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							permissionRequestCode = -1;
							permissionRequestArg = -1;
						}
					}
				);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission already held: map the request to its ringtone type and apply it to the
			// stored position; unknown codes do nothing.
			switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				setRingtoneForItem(arg, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION_SOUND:
				setRingtoneForItem(arg, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_ALARM_SOUND:
				setRingtoneForItem(arg, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			
			permissionRequestCode = -1;
			permissionRequestArg = -1;
		}
	}

	/**
	 * Without the menu item the request is remembered, and onCreateOptionsMenu starts the spinner
	 * once the item exists.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}

	/**
	 * Clears the pending flag as well, so a later menu creation does not start a spinner for a
	 * refresh that has ended.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		
		startProgressPending = false;
	}

	/**
	 * Looks the seek bar up on each call, since onStop nulls it. The bar is enabled only while the
	 * service plays this playlist; once the service is prepared it takes the track duration as
	 * maximum and the current position, fills both time labels and starts progressUpdater while
	 * playing, while an unprepared service leaves it at 0. The play/pause buttons are refreshed
	 * last.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				// ****************************************************************
				// Refresh controls based on state of service
				// ****************************************************************
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The title is written only when trackTitleView is null, which is the case
					// after playTrackAt or onStop.
					if (trackTitleView == null) {
						String nowPlaying = audioService.getNowPlayingText();
		
						setTrackTitle(nowPlaying);
					}
		
					// ****************************************************************
					// Pick up where we left off
					// ****************************************************************
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
		
					// A duration of -1 shows 0:00 in the total label.
					int totalDuration = audioService.getDuration();
					if (totalDuration != -1) {
						setTotalTimeText(TimeFormatter.format(totalDuration));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// Starts the once-a-second refresh; progressUpdater stops on its own when
						// playback ends.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				// A new listener is set on each call; only user drags seek, and only while the
				// service plays this playlist, though the time label follows the drag whenever the
				// service is bound.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser == true) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);									
								}
		
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}
					
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void setCurrentTimeText(String elapsedTime) {
		// The view is found once and cached; a missing view makes the call a no-op.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(elapsedTime);
		}
	}

	private void setTotalTimeText(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so saved state and stop handling still
	 * see the latest text.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

    /**
     * The playlist goes to the manager through its static setPlaylist before SAVE is started; the
     * manager answers with PLAYLIST_SAVED, which the receiver does not act on.
     */
    private void savePlaylist() {
    	Intent managerIntent = new Intent("com.aldevo.penuh.cinta123.Audio262925.PlaylistManager.action.SAVE", null,
                this, Audio262925_PlaylistManager.class);
        managerIntent.putExtra("com.aldevo.penuh.cinta123.PlaylistManager.extra.FILENAME",
            "Audio262925_playlist.json");
        // ****************************************************************
        // Pass the current playlist to be saved.
        // ****************************************************************
        Audio262925_PlaylistManager.setPlaylist(this.playlist);
        this.startService(managerIntent);        
	}

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored; a valid one starts
        // playback at that row.
        if (position >= 0) {
			playTrackAt(position);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
    }

	/**
	 * Builds the menu only for a valid position; each entry's group id names the action and its
	 * item id carries the position. Track info needs a non-null item, and the ringtone entry also
	 * needs telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			
			if (item != null) {
				menu.setHeaderTitle(item.title);
	
				menu.add(CONTEXT_MENU_ITEM_GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneMenuEnabled == true && hasTelephony() == true) {
				menu.add(CONTEXT_MENU_ITEM_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled == true) {
				menu.add(CONTEXT_MENU_ITEM_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmMenuEnabled == true) {
				menu.add(CONTEXT_MENU_ITEM_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareMenuEnabled == true) {
				menu.add(CONTEXT_MENU_ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

    /**
     * Runs each time showDialog is called. For METADATA_DIALOG it fills the inflated view from the
     * trackInfo fields; for PROGRESS_DIALOG it starts the lookup for pendingTrackItem as a remote
     * stream request, an asset file read or a local file read.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == METADATA_DIALOG) {
            if (showingTrackInfo == true && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView
                                .setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeadingView = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView
                        .findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                // Heading, divider line and text are shown or hidden together; the same pattern
                // repeats below for album, year, stream statistics and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                	if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView
                        .findViewById(R.id.album_heading);
                View albumLineView = trackInfoView
                        .findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                	if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                	if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                    	shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                    	shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                	if (shoutcastHeadingView != null) {
                		shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                    	descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                    	descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The saved offset is applied through post, so it runs after the new
                        // description has been laid out and the scroll range is known.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                	if (descriptionHeadingView != null) {
                		descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                    	descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == PROGRESS_DIALOG) {
            // The callbacks test the field rather than this copy against null, because cancelling
            // the progress dialog nulls the field.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Streams whose last lookup failed are not requested again; their dialog then
                // shows only the item's own title and description.
                if (item.type.isLiveStream()) {
                    // ****************************************************************
                    // Get remote stream statistics using async task
                    // ****************************************************************
                    if (isNewErrorHtml(item.uri)) {
                        pendingTrackItem = item;
                        ListenerCallback callback = new ListenerCallback() {
                            @Override
                            public void onListenerComplete(final ListenerStats stats) {
                                // A callback may arrive after the progress dialog was cancelled,
                                // which nulls pendingTrackItem.
                                if (pendingTrackItem == null) {
                                    // Was cancelled
                                    removeDialog(PROGRESS_DIALOG);
                                    trackInfoTask = null;
                                } else {
                                    showTrackInfo(item, stats);
                                    // A successful stream lookup clears the remembered failure.
                                    lastBadHtml = null;
                                }
                            }
                            @Override
                            public void onListenerError(Throwable exception) {
                                if (pendingTrackItem == null) {
                                    // Was cancelled
                                    removeDialog(PROGRESS_DIALOG);
                                    trackInfoTask = null;
                                } else {
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    // Remembering the uri stops repeated remote requests for this
                                    // stream until a later successful stream lookup clears it.
                                    lastBadHtml = item.uri;
                                    // Dialog removal and the toast are posted to the handler so
                                    // they run on the activity's thread whichever thread delivers
                                    // the callback.
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(PROGRESS_DIALOG);
                                                Toast.makeText(Audio262925.this,
                                                        R.string.error_cannot_determine_track_info,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            }
                        };
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    } else {
                        // The last request for this stream failed; show what is known
                        showTrackInfo(item, ListenerStats.empty());
                    }
                } else {
                    // ****************************************************************
                    // Get local metadata using async task
                    // ****************************************************************
                    pendingTrackItem = item;
                    ListenerCallback callback = new ListenerCallback() {
                        @Override
                        public void onListenerComplete(ListenerStats stats) {
                            showTrackInfo(item, stats);
                        }
                        @Override
                        public void onListenerError(Throwable exception) {
                            if (pendingTrackItem == null) {
                                // Was cancelled
                                removeDialog(PROGRESS_DIALOG);
                                trackInfoTask = null;
                            } else {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(PROGRESS_DIALOG);
                                            Toast.makeText(Audio262925.this,
                                                    R.string.error_cannot_determine_track_info,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                    };
                    // Assets are opened by descriptor under the playlist folder: folder "audio"
                    // and uri "a.mp3" give "audio/a.mp3", while a null or empty folder uses the
                    // uri alone.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String path = item.uri;
                            String folderName = playlist.folder;
                            if (folderName != null && !"".equals(folderName)) {
                                path = folderName + "/" + path;
                            }
                            // openFd throws IOException for a missing asset, which is handled
                            // below like a lookup error.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(PROGRESS_DIALOG);
                                        Toast.makeText(Audio262925.this,
                                                R.string.error_cannot_determine_track_info,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        LocalTrackInfoTask localTask = new LocalTrackInfoTask(callback);
                        trackInfoTask = localTask;
                        localTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(PROGRESS_DIALOG);
                        Toast.makeText(Audio262925.this,
                                R.string.error_cannot_determine_track_info,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * METADATA_DIALOG keeps its inflated view in trackInfoView and clears showingTrackInfo when
     * closed by OK or cancel. PROGRESS_DIALOG is indeterminate; cancelling it cancels the task,
     * clears pendingTrackItem so late callbacks see the cancel, and removes the dialog so the next
     * request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case METADATA_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                        null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(
                                    DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case PROGRESS_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Back from the write-settings screen: if the permission is now held and a request is
    	// pending, continue to the storage permission; otherwise drop the request. -1 in either
    	// field means nothing is pending, and position 0 is a valid request.
    	if (requestCode == REQUEST_ENABLE_WRITE_SETTINGS_PERMISSION) {
    		if (canWriteSettings()) {
    			// ****************************************************************
    			// Continue with the storage permission, if any
    			// ****************************************************************
    			if (permissionRequestCode != -1 && permissionRequestArg != -1) {
    				requestStoragePermission(permissionRequestCode, permissionRequestArg);
    			}
    		} else {
				permissionRequestCode = -1;
				permissionRequestArg = -1;
    		}
    	}
	
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
    	if (v != null) {
	        int id = v.getId();
			// Play hands the playlist to the service and starts at the playlist's current index,
			// or 0 without a playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					// ****************************************************************
					// Swap the current playlist in the service
					// ****************************************************************
					audioService.setPlaylist(playlist);

					audioService.trackState = 0;

	    			Intent audioIntent = new Intent(audioService.getPlayAction(), null,
	    					this, audioService.getClass());

	    			int trackIndex;
	    			if (playlist != null) {
	    				trackIndex = playlist.getCurrentIndex();
	    			} else {
	    				trackIndex = 0;
	    			}
	
					audioIntent.putExtra("com.aldevo.penuh.cinta123.extra.TRACK_INDEX", trackIndex);
					audioIntent.putExtra("com.aldevo.penuh.cinta123.extra.PLAYER_TYPE", 0);
	
					startService(audioIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent audioIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(audioIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent audioIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(audioIntent);
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist it moves the track; otherwise only the
				// local index moves and the list is redrawn to show the new current row.
				if (isPlayingCurrentPlaylist()) {
					Intent audioIntent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(audioIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent audioIntent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(audioIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between sequential and shuffle based on the stored mode.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		
		// Item ids of -1 go to the superclass; any other id is taken as a track position and the
		// group id picks the action.
		int position = item.getItemId();

		if (position != -1) {
			int groupId = item.getGroupId();
			
			switch (groupId) {
			// The sound-type entries need write-settings first and storage second;
			// requestSettingsPermission leads into requestStoragePermission through
			// onActivityResult.
			case CONTEXT_MENU_ITEM_RINGTONE:
				handled = true;
				if (ringtoneMenuEnabled == true) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_SET_RINGTONE, position);
					} else {
						requestSettingsPermission(REQUEST_SET_RINGTONE, position);
					}	
				}
				break;
			case CONTEXT_MENU_ITEM_NOTIFICATION_SOUND:
				handled = true;
				if (notificationMenuEnabled == true) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, position);
					} else {
						requestSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
					}	
				}
				break;
			case CONTEXT_MENU_ITEM_ALARM_SOUND:
				handled = true;
				if (alarmMenuEnabled == true) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_SET_ALARM_SOUND, position);
					} else {
						requestSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
					}	
				}
				break;
			case CONTEXT_MENU_ITEM_SHARE:
				handled = true;
				// Shares the row's now-playing text as plain text, falling back to the source name
				// when the text comes out empty.
				if (shareMenuEnabled == true) {
					Intent shareIntent = null;
					
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							String currentStatus = buildNowPlayingText(track);
							
							if (currentStatus.length() == 0) {
								currentStatus = getString(R.string.listening_to, AppUtils.getSourceName(this, sourceId));
							}
	
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, currentStatus);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
	
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Stores the row as pendingTrackItem and shows the progress dialog, whose preparation
			// starts the lookup.
			case CONTEXT_MENU_ITEM_GET_TRACK_INFO:
				handled = true;
	
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
	
					if (track != null) {
						track.type.isLiveStream();
	
						pendingTrackItem = track;
						// ****************************************************************
						// Get metadata using async task
						// ****************************************************************
						showDialog(PROGRESS_DIALOG);
					}
				}
				break;
			// Downloads a downloadable, non-stream track, directly through the bound cache service
			// or by a DOWNLOAD intent; this entry passes autoplay as true and the download-only
			// entry below passes false.
			case CONTEXT_MENU_ITEM_DOWNLOAD_FOR_LATER_PLAY:
				handled = true;
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(track.uri, false, true);
						} else {
							Intent cacheIntent = new Intent("com.aldevo.penuh.cinta123.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							// ****************************************************************
							// Intent extra controls whether it will autoplay on completion
							// ****************************************************************    										
							cacheIntent.putExtra("com.aldevo.penuh.cinta123.extra.FROM_URI", track.uri);
							cacheIntent.putExtra("com.aldevo.penuh.cinta123.extra.AUTOPLAY", true);
							startService(cacheIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case CONTEXT_MENU_ITEM_DOWNLOAD_ONLY:
				handled = true;
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(track.uri, false, false);
						} else {
							Intent cacheIntent = new Intent("com.aldevo.penuh.cinta123.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							// ****************************************************************
							// Intent extra controls whether it will autoplay on completion
							// ****************************************************************    										
							cacheIntent.putExtra("com.aldevo.penuh.cinta123.extra.FROM_URI", track.uri);
							cacheIntent.putExtra("com.aldevo.penuh.cinta123.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it nothing happens.
			case CONTEXT_MENU_ITEM_STOP_DOWNLOAD:
				handled = true;
				if (playlist != null) {
					if (cacheService != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							cacheService.cancelDownload(track.uri);
						}
					}
				}
				break;
			// Both entries play from this row.
			case CONTEXT_MENU_ITEM_BEGIN_PLAYBACK_HERE:
				handled = true;
					
				playTrackAt(position);
	
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_MENU_ITEM_PLAY_HERE:
				handled = true;
				
				playTrackAt(position);
				
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Acts only when the row is the current track of the playlist the service plays; then
			// it sends the service's pause action.
			case CONTEXT_MENU_ITEM_CONTINUE_PLAYBACK_HERE:
				handled = true;
				
				if (audioService != null) {
					if (playlist != null) {
						if (playlist.matches(audioService.getPlaylist()) == true &&
								(playlist.isCurrentIndex(position) == true)) {
							audioService.trackState = 0;
							audioService.setAutoStart(false);
							
							Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(audioIntent);
						}
					}
				}
				break;
			// Same guard as above, but sends the stop action.
			case CONTEXT_MENU_ITEM_CONTINUE_PAUSED_PLAYBACK_HERE:
				handled = true;
				
				if (audioService != null) {
					if (playlist != null) {
						if (playlist.matches(audioService.getPlaylist()) == true &&
								(playlist.isCurrentIndex(position) == true)) {
							audioService.trackState = 0;
							audioService.setAutoStart(false);
	
							Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(audioIntent);
						}
					}
				}
				break;
			// For the current track of the playing playlist it seeks to 0 and resets the cached
			// progress; for any other row only the cached progress is reset, which needs the cache
			// service. The list is redrawn when anything changed.
			case CONTEXT_MENU_ITEM_BEGIN_PAUSED_PLAYBACK_HERE:
				handled = true;
							
				if (audioService != null) {
					if (playlist != null) {
						boolean doRefresh = false;
						
						// ****************************************************************
						// If this is the current playlist and the clicked item is active,
						// rewind the player to the beginning
						// ****************************************************************
						if (playlist.matches(audioService.getPlaylist()) == true &&
								playlist.isCurrentIndex(position) == true) {
							audioService.trackState = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
							}
							doRefresh = true;
						}
						else if (cacheService != null) {
							// ****************************************************************
							// Otherwise reset download progress to 0
							// ****************************************************************
							cacheService.setProgress(playlist.getUri(position), 0);
							doRefresh = true;
						}
							
						if (doRefresh) {
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			// Deletes the downloaded file through the bound cache service or, when unbound, by a
			// DELETE intent to AudioCacheService.
			case CONTEXT_MENU_ITEM_DELETE_DOWNLOADED_FILE:
				handled = true;
	
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						if (cacheService != null) {
							cacheService.deleteFile(track.uri);
						} else {
							Intent cacheIntent = new Intent("com.aldevo.penuh.cinta123.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							
							cacheIntent.putExtra("com.aldevo.penuh.cinta123.extra.FROM_URI", track.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
				break;
			}
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the controls stub is inflated before the buttons are looked up, the
        // RecyclerView and layout manager exist before refreshPlaylistView runs, and saved state
        // is restored before the playlist path is chosen, since justStarted and showingTrackInfo
        // set the load age.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio262925_activity_title);

        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        View controlsStubView = null;
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout with the id of its own root element.
            musicControlsStub.setInflatedId(View.NO_ID);
            controlsStubView = musicControlsStub.inflate();
            // A failed inflation hides the stub.
            if (controlsStubView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
    	
        if (playButton != null) {
	        playButton.setOnClickListener(this);
		}

    	if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
    	
	    if (pauseButton != null) {
	    	pauseButton.setOnClickListener(this);
		}
	
	    ImageButton imageButton;

	    // Previous and next share the activity's listener; onClick tells them apart by view id.
	    imageButton = (ImageButton) findViewById(R.id.prev);
	    if (imageButton != null) {
		    imageButton.setOnClickListener(this);
		}
	
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
		    imageButton.setOnClickListener(this);
		}

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // ****************************************************************
        // RecyclerView so user can pick from list
        // ****************************************************************    	    	
	    playlistView = (RecyclerView) findViewById(R.id.recycler); 
	    // Row changes do not change the RecyclerView's own size, which lets it skip relayout of
	    // its parent.
	    playlistView.setHasFixedSize(true); 
	    layoutManager = new LinearLayoutManager(this); 
	    playlistView.setLayoutManager(layoutManager);

        if (sourceId == -1) {
            // ****************************************************************
    	    // If we haven't already been given one, get our source ID.
    	    // ****************************************************************
            sourceId = AppUtils.getSourceId(this);
        }
        boolean justStarted = false;
        // Keys must match those written in onSaveInstanceState, including "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a lookup was under way before recreation; justStarted
            // then sets the load age to 0.
            if (pendingTrackItem != null) {
                justStarted = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is restored at once so it shows before the service reconnects.
            if (statusText != null) {
				setTrackTitle(statusText);
			}            				
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        startPending = false;

        // When the manager is not already loading, the resource arrays decide whether the playlist
        // must be expanded. A fixed list is built at once from the arrays; an expandable one is
        // loaded from the saved JSON, accepting a copy up to one day old (24 * 60 * 60 * 1000 =
        // 86,400,000 ms), or with a maximum age of 0 when a lookup was pending or the metadata
        // dialog was open.
        if (!Audio262925_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio262925_track_types,
                R.array.Audio262925_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		        builder.name = "Audio262925"
			        + '/' + "playlist_" + 744622 +
			        "_" + 633959 + "_" + 262925;
                builder = builder.fromResources(this, R.array.Audio262925_track_files, R.array.Audio262925_track_titles,
                        R.array.Audio262925_track_descriptions, R.array.Audio262925_track_types);
                builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.activityClassName = this.getClass().getName();
                this.playlist = builder.build();
                refreshPlaylistView();
            } else {
                needRefreshAction = true;
                startPlaylistLoad((justStarted || showingTrackInfo) ? 0 : 24 * 60 * 60 * 1000);
            }
        } else {
            // A load is already running: on a fresh start the flags are recomputed, since
            // otherwise they come from the bundle, and the spinner shows while the manager is
            // expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio262925_track_types,
                    R.array.Audio262925_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio262925_PlaylistManager.isExpanding(this)) {
                // ****************************************************************
                // Show progress in the option menu
                // ****************************************************************
                startRefreshAnimation();
            }
        }
    	
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        /**********************************
         * Load Content area advertising
         **********************************/
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);

	    // ****************************************************************
	    // Record current rotation
	    // ****************************************************************
    	Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    if (display != null) {
	    	displayRotation = display.getRotation();
	    }
	    
	    // -1 means no toolbar text color is known yet, so the theme's text color is used.
	    applyThemeColors(-1);
    }

	/**
	 * The refresh item is kept only when needRefreshAction is set; a spinner requested before the
	 * menu existed is started here through startProgressPending.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
        	MenuItem menuItem = menu.findItem(R.id.share);
        	
        	if (menuItem != null) {
        		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            
	            if (menuItem != null) {
		            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        	
		            menuItem.setIcon(R.drawable.ic_share_black_24dp);
	            }
        	}
        } else {
        	menu.removeItem(R.id.share);
        }
        
        if (this.needRefreshAction == true) {
        	// ****************************************************************
        	// If a request had been received before the options menu was
        	// created, honor it now.
        	// ****************************************************************
        	refreshMenuItem = menu.findItem(R.id.refresh);

        	if (this.startProgressPending == true) {
        		startRefreshAnimation();
        	}
        } else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels any running lookup and drops the service reference; unbinding is done in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	/**
	 * Checks the shuffle and repeat submenu entries matching the stored modes each time the menu
	 * is prepared; an unknown repeat value checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		
		if (menuItem != null) {
			SubMenu shuffleSubMenu = menuItem.getSubMenu();
			
			if (shuffleSubMenu != null) {
				MenuItem shuffleItem = shuffleSubMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		
		menuItem = menu.findItem(R.id.repeat_mode);
		
		if (menuItem != null) {
			SubMenu repeatSubMenu = menuItem.getSubMenu();
			
			if (repeatSubMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				
				int id;
				
				switch (mode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				
				MenuItem repeatItem = repeatSubMenu.findItem(id);
				
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Reads the stored mode name, SEQUENTIAL when none is stored; valueOf throws
	 * IllegalArgumentException for a stored name that is not a constant. The fallbacks below run
	 * only when getSharedPreferences returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS_NAME,
                Context.MODE_PRIVATE);
	
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, 
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}

	/**
	 * Same lookup as getShuffleMode, defaulting to OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS_NAME,
                Context.MODE_PRIVATE);
	
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, 
					Playlist.RepeatMode.OFF.name()));
		}
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		
		return mode;
	}

    /**
     * Items left unhandled go on to the superclass; the shuffle entries change the mode and still
     * pass on, and the repeat entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int itemId = item.getItemId();
        
        switch (itemId) {
        	case R.id.stop:
        	{
        		handled = true;
            	if (audioService != null) {
            		Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            		startService(audioIntent);
            	}
        	}
        	break;
        	case R.id.shuffle_mode_off:
        	{
        		handled = false;
	        	setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        	}
        	break;
        	case R.id.shuffle_mode_on:
        	{
        		handled = false;
        		setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        	}
        	break;
        	case R.id.repeat_mode_off:
        	{
        		handled = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
        	}
        	break;
        	case R.id.repeat_mode_all:
        	{
        		handled = false;
    			if (playlist != null) {
    				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
    				handled = true;
    			}
        	}
        	break;
        	case R.id.repeat_mode_single:
        	{
        		handled = false;
    			if (playlist != null) {
    				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
    				handled = true;
    			}
        	}
        	break;
        	case R.id.goto_current_track:
        	{
        		handled = true;
				// Scrolls to the current row only for a valid current index; otherwise a toast
				// reports there is none.
				if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
	        }
				break;
			case R.id.share:
			{
				handled = false;
				
				String currentStatus = "";

				// Prefers the service's now-playing text, skipping the no_track placeholder and
				// appending a shareable item's uri; without a prepared service the text is built
				// from the playlist's current item, and an empty result falls back to the source
				// name.
				if (audioService != null && audioService.isPrepared() == true) {
		            String trackTitle = audioService.getNowPlayingText();
		            if (trackTitle != null && trackTitle.length() > 0
						  && !trackTitle.equals(getString(R.string.no_track))) {
		                currentStatus = getString(R.string.listening_to, trackTitle);
		            }

		            AudioItem currentItem = audioService.getCurrentItem();
		            if (currentItem != null) {
			    		if (currentItem.isShareable()) {
			    			if (currentStatus.length() > 0) {            						
			    				currentStatus += " ";
			    			}

			    			currentStatus += currentItem.uri;
			    		}
		            }
				} else if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						AudioItem track = playlist.getCurrentItem();
						currentStatus = buildNowPlayingText(track);
					}
				}
				
				if (currentStatus.length() == 0) {
					currentStatus = getString(R.string.listening_to, AppUtils.getSourceName(this, sourceId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, currentStatus);

				startActivity(shareIntent);
	
				handled = true;
			}
			break;
        	// The scroll position is saved before a new expansion rebuilds the list.
        	case R.id.refresh:
        	{
        		handled = true;
        		rememberPlaylist();
        		expandPlaylist();
        		getAnalyticsEventName();
        		getActivityTitleForAnalytics();
        	}
        	break;
        	default:
        	{
        		handled = false;
        	}
        	break;
        }

        if (handled == false) {
        	handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

	@Override
    protected void onRestart() {
        // Only expandable playlists react: a manager status of EXPANDED expands again, SAVED
        // reloads from disk with a one-day maximum age, and any other status does nothing.
        super.onRestart();
        // ****************************************************************
        // Reload or re-expand the playlist depending on the manager's status
        // ****************************************************************
        if (playlistExpandable == true) {
        	AdLoader.refresh();
        	PlaylistStatus newStatus = Audio262925_PlaylistManager.readStatus(this);
        	if (newStatus == PlaylistStatus.EXPANDED) {
        		expandPlaylist();
        	}
        	else if (newStatus == PlaylistStatus.SAVED) {
        		startPlaylistLoad(24 * 60 * 60 * 1000);
        	}
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        // Binds to the service unless bound or binding, registers the three receivers that are not
        // yet registered, and refreshes the seek bar; onStop undoes each step.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // ****************************************************************
        // If we are not currently bound to the service, connect to it.
        // ****************************************************************
        if (!serviceBound && !serviceBinding) {
        	serviceBinding = true;
        	Intent audioIntent = new Intent("com.aldevo.penuh.cinta123.audio.action.START", null,
					this, AudioService.class);
			audioIntent.putExtra("com.aldevo.penuh.cinta123.extra.PLAYER_TYPE", 0);
        	
        	bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
        }
        // ****************************************************************
        // Register for audio service notifications
        // ****************************************************************
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.aldevo.penuh.cinta123.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.aldevo.penuh.cinta123.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.aldevo.penuh.cinta123.broadcast.POSITION_CHANGED");
        	audioServiceFilter.addAction("com.aldevo.penuh.cinta123.broadcast.TRACK_CHANGED");
        	audioServiceFilter.addAction("com.aldevo.penuh.cinta123.broadcast.ERROR");
        	audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                AppUtils.registerAppReceiver(this, audioServiceReceiver, audioServiceFilter);
            }
        }
        // ****************************************************************
        // Register for SetRingtone service notifications
        // ****************************************************************
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.aldevo.penuh.cinta123.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.aldevo.penuh.cinta123.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                AppUtils.registerAppReceiver(this, ringtoneReceiver, ringtoneFilter);
            }
        }
        // ****************************************************************
        // Register for Playlist manager notifications
        // ****************************************************************
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.aldevo.penuh.cinta123.Audio262925.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.aldevo.penuh.cinta123.Audio262925.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	playlistFilter.addAction("com.aldevo.penuh.cinta123.Audio262925.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	playlistFilter.addAction("com.aldevo.penuh.cinta123.Audio262925.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	playlistFilter.addAction("com.aldevo.penuh.cinta123.Audio262925.PlaylistManager.broadcast.ERROR");
        	playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                AppUtils.registerAppReceiver(this, playlistReceiver, playlistFilter);
            }
        }

        updateSeekBar();
    }

    @Override // Activity
    protected void onStop() {
        // Saves an expandable playlist unless a save is running, cancels the cache task, unbinds,
        // unregisters the receivers and drops the cached views so the next start looks them up
        // again.
        super.onStop();
        if (this.playlistExpandable == true && !Audio262925_PlaylistManager.isSaving(this)) {
        	savePlaylist();
        }
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        
        stopRefreshAnimation();    
    }

	@Override // Activity
	protected void onPause() {
		// List position, player state and current track are stored each time the activity leaves
		// the foreground.
		super.onPause();
		rememberPlaylist();
        retainingInstance = false;
	}

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override // AppCompatActivity
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Everything restored in onCreate is written here under the same keys; the description
		// scroll offset is read from the open dialog first so it survives recreation.
		super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo == true && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override // AppCompatActivity
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		// -1 means no background color came with the swatch; the text color is applied either way.
		if (bgColor != -1) {
			toolbarColor = bgColor;
			
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColors(textColor);
	}

    private void applyThemeColors(int titleTextColor) {
        // -1 takes the active color from the toolbar theme's text color, left unchanged when the
        // theme attribute is missing; any other value is used as given. The inactive color starts
        // equal to the active one and is then derived from it through the theme. Buttons, labels
        // and title get the active tint, while both indicators are reset to the inactive tint
        // until their update methods run.
        if (titleTextColor == -1) {
    	    int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    		if (theme != 0) {
    			activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
    		}
        } else {
            activeColor = titleTextColor;
        }

		inactiveColor = activeColor;

	    int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), activeColor);
		}

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    @Override
	protected void onUserLeaveHint() {
	}

    @Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	@Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        return materialChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty grantResults array means the request was cancelled; only a grant applies the
        // stored position's sound type, and other codes go to the superclass.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(permissionRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case REQUEST_SET_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case REQUEST_SET_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(permissionRequestArg, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // ****************************************************************
        // Always reset the permission tracking after an attempt
        // ****************************************************************
        permissionRequestCode = -1;
        permissionRequestArg = -1;
    }

    /**
     * Walks the playlist in the background, correcting cache records against files on disk and the
     * service's playback; returns Boolean.TRUE when any record changed, which makes onPostExecute
     * redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio262925 activity;

        @Override // AsyncTask
        protected final void onCancelled() {
        }

        @Override // AsyncTask
        protected final Object doInBackground(Object[] args) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                AudioCacheService service = activity.cacheService;
        		// Read once so the whole pass uses the same settings.
        		boolean cachingEnabled = CacheSettings.isCachingEnabled();
        		boolean queuedEnabled = CacheSettings.isQueueingEnabled();
        		
        		if (activity.audioService != null) {
        			boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
        			// When the service plays another playlist, AudioItem.empty() is compared
        			// instead of its current item, so no row matches.
        			AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
	
    				int count = activity.playlist.size();
    				changed = false;
    				// The loop also ends as soon as the task is cancelled.
    				for (int i = 0; i < count && !isCancelled(); i++) {
    					AudioItem item = activity.playlist.getItem(i);
    					if (item != null) {
    						String fromUri = item.uri;
    						boolean matchesCurrent = item.matches(currentItem);
    						
    						if (service.isTracked(fromUri)) {
    							CacheItem cacheItem = service.getItem(fromUri);
    		    				// A record marked complete is reset when caching is off or the
    		    				// file is missing.
    		    				if (cacheItem.complete && !(cachingEnabled && activity.isFileCached(fromUri))) {
    		    					// Still tracked as complete but not cached.
    		    					service.setComplete(fromUri, false);
    		    					changed = true;
    		    				}
    		    				
    		    				CacheItem.CacheState state = cacheItem.state;
    		    				// Queued records start downloading when queueing is on; records
    		    				// still marked playing or streaming that are not the current track
    		    				// are set to stopped.
    		    				if (queuedEnabled && state == CacheItem.CacheState.QUEUED) {
    		    	    			if (item.isDownloadable() && !item.type.isLiveStream()) {
    		    						service.downloadFile(item.uri, false, false);
    		    	    			}
    		    				} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
    		    						&& (!isCurrentPlaylist || !matchesCurrent)) {
    		    					service.setStatus(fromUri, CacheItem.CacheState.STOPPED);
    		    					changed = true;
    		    				}
    						}
    						
    						// The current track's record follows the service: streaming, playing
    						// or paused; a stopped service leaves it unchanged.
    						if (isCurrentPlaylist && matchesCurrent) {
				    			// If this is the currently playing item, check its current activity
				    			if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service.setStatus(fromUri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else {
										service.setStatus(fromUri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									service.setStatus(fromUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
    						}
    					}
    				}
        		} else {
    				// Without the service only the completeness check runs.
    				int count = activity.playlist.size();
    				changed = false;
    				for (int i = 0; i < count && !isCancelled(); i++) {
    					AudioItem item = activity.playlist.getItem(i);
    					if (item != null) {
    						String fromUri = item.uri;
    						if (service.isTracked(fromUri) && service.getItem(fromUri).complete
    								&& !(cachingEnabled && activity.isFileCached(fromUri))) {
    							// Still tracked as complete but not cached.
    							service.setComplete(fromUri, false);
    							changed = true;
    						}
    					}
    				}
        		}
            }
            else {
                changed = false;
            }
            return (changed ? Boolean.TRUE : Boolean.FALSE);
        }

        @Override // AsyncTask
        protected final void onPostExecute(Object result) {
            final Boolean changed = (Boolean) result;
            // Redraws only for an uncancelled run that changed something and while the list view
            // exists.
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
    				adapter.notifyDataSetChanged();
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
     * Handles the manager's answers: a loaded or expanded playlist replaces the local one, keeps
     * the stored modes and is synced to the service; NOT_LOADED falls back to an expansion; an
     * ERROR carrying ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	
        	// ****************************************************************
        	// The service's playlist is replaced when the service has none
        	// or is using this activity's playlist.
        	// ****************************************************************
        	boolean replaceServicePlaylist;
        	
        	// replaceServicePlaylist is decided before playlist is reassigned, because it compares
        	// the service's list with the previous local one.
        	if ("com.aldevo.penuh.cinta123.Audio262925.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        		if (audioService == null) {
        			replaceServicePlaylist = false;
        		} else if (audioService.getPlaylist() == null ||
        				audioService.getPlaylist().matches(playlist)) {
        			replaceServicePlaylist = true;
        		} else {
        			replaceServicePlaylist = false;
        		}
        		
        		Playlist.RepeatMode currentRepeatMode = getRepeatMode();
        		Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

        		// ****************************************************************
        		// Get the playlist
        		// ****************************************************************
        		Playlist newPlaylist = Audio262925_PlaylistManager.getPlaylist();
        		
        		if (newPlaylist != null) {
        			playlist = newPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// ****************************************************************
					// Write the newly loaded playlist to disk
					// ****************************************************************
					savePlaylist();

					if (replaceServicePlaylist) {
						// ****************************************************************
						// If the service playlist is using this playlist, swap it
						// ****************************************************************
						audioService.setPlaylist(playlist);
						audioService.trackState = 0;
					}
	
	                // Re-sync the controls and, if the service has this playlist paused, restart
	                // the blinking time.
	                updateSeekBar();
	                if (audioService != null && isPlayingCurrentPlaylist()
	                		&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
			        	if (blinker != null) {
			        		blinker.start();
			        	}
	                }
				}
			} else if ("com.aldevo.penuh.cinta123.Audio262925.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        		// ****************************************************************
        		// Got nothing back from the playlist manager -- expand the list.
        		// ****************************************************************
        		expandPlaylist();	
			} else if ("com.aldevo.penuh.cinta123.Audio262925.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null) {
        			replaceServicePlaylist = false;
        		} else if (audioService.getPlaylist() == null ||
        				audioService.getPlaylist().matches(playlist)) {
        			replaceServicePlaylist = true;
        		} else {
        			replaceServicePlaylist = false;
        		}
        		
        		Playlist.RepeatMode currentRepeatMode = getRepeatMode();
        		Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

        		Playlist newPlaylist = Audio262925_PlaylistManager.getPlaylist();
        		
        		if (newPlaylist != null) {
        			playlist = newPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					
					// ****************************************************************
					// Sync up the indicators
					// ****************************************************************					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (replaceServicePlaylist) {
						// ****************************************************************
						// If the service playlist is using this playlist, swap it
						// ****************************************************************
						audioService.setPlaylist(playlist);
						audioService.trackState = 0;
					}

				}
				
				// Make sure it is not spinning
				stopRefreshAnimation();
			} else if (!"com.aldevo.penuh.cinta123.Audio262925.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.aldevo.penuh.cinta123.Audio262925.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant; valueOf throws for any
				// other name.
				String status = intent.getStringExtra("com.aldevo.penuh.cinta123.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						// ****************************************************************
						// Stop spinning
						// ****************************************************************
						stopRefreshAnimation();
	           			break;
					default:
	           			break;
					}
				}
			}
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Keeps the controls in step with service broadcasts: state changes drive buttons, seek bar,
     * blinking and title; position and now-playing changes update their labels; errors replace the
     * title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();

        	// ****************************************************************
        	// Only handle the broadcast when the audio service plays this
        	// activity's playlist; otherwise, ignore it.
        	// ****************************************************************
        	boolean amInFocus = isPlayingCurrentPlaylist();
        	if (!amInFocus) {
        		return;
        	}

        	if ("com.aldevo.penuh.cinta123.broadcast.STATE_CHANGED".equals(action)) {
        		String state = intent.getStringExtra("com.aldevo.penuh.cinta123.extra.STATE");
        		intent.getIntExtra("com.aldevo.penuh.cinta123.extra.PLAYER_TYPE", 0);
        		
    			// The STATE extra must be a PlaybackState constant name; valueOf throws for
    			// anything else, including a missing extra.
    			switch (AudioService.PlaybackState.valueOf(state)) {
    			case Preparing:
    				if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Preparing counts as playing for the buttons, so pause shows while the track
					// loads.
					updatePlayPauseButtons(true);

					// Stopping the blinker may leave the view hidden, so it is made visible
					// explicitly.
					if (blinker != null && currentTimeView != null) {
			        	blinker.stop();
			        	currentTimeView.setVisibility(View.VISIBLE);
					}
					
    				if (seekBar != null) {
    					seekBar.setProgress(0);
    				}
    				setCurrentTimeText("0:00");
    				break;
    			case Stopped:
    				// onStop nulls seekBar, so it may need looking up again here.
    				if (seekBar == null) {
	                	seekBar = (SeekBar)findViewById(R.id.seekbar);
    				}
    				if (seekBar != null) {
    					seekBar.setProgress(0);
    				}
    				setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinker != null && currentTimeView != null) {
			        	blinker.stop();
			        	currentTimeView.setVisibility(View.VISIBLE);
					}
					// Clears the title on stop unless it already shows the no_track text.
					if (statusText != null &&
							statusText.equals(getString(R.string.no_track)) == false) {
						setTrackTitle("");
					}
    				break;
    			case Playing:
    				updateSeekBar();
					updatePlayPauseButtons(true);
					if (blinker != null && currentTimeView != null) {
			        	blinker.stop();
			        	currentTimeView.setVisibility(View.VISIBLE);
					}
    				break;
    			case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
			        	blinker.start();
					}
    				break;
    			default:
    				break;
    			}
    			
        		// The list is redrawn after every state change so its rows reflect the new state.
        		RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
            } else if ("com.aldevo.penuh.cinta123.broadcast.POSITION_CHANGED".equals(action)) {
    			// Applies only while the seek bar view is known.
    			if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.aldevo.penuh.cinta123.extra.SEEK_POSITION", 0);
    				seekBar.setProgress(seekPosition);
    				setCurrentTimeText(TimeFormatter.format(seekPosition));
    			}
            } else if ("com.aldevo.penuh.cinta123.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	            String trackStatus = intent.getStringExtra("com.aldevo.penuh.cinta123.extra.NOW_PLAYING_TEXT");

	            // Empty text shows no_track; non-empty text is blanked while the service is
	            // stopped, unless the title already shows no_track.
	            if (trackStatus == null || trackStatus.length() == 0) {
                	trackStatus = getString(R.string.no_track);
                } else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							statusText.equals(getString(R.string.no_track)) == false) {
						trackStatus = "";
					}
                }
                
                setTrackTitle(trackStatus);
            }
            else if ("com.aldevo.penuh.cinta123.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.aldevo.penuh.cinta123.broadcast.ERROR".equals(action)) {
            	String errorMessage = intent.getStringExtra("com.aldevo.penuh.cinta123.extra.ERROR_MESSAGE");
				
            	// A missing message leaves the title unchanged.
            	if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
        }
    }
}
