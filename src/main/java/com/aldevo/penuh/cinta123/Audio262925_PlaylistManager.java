/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread. Each outcome is
 * reported as a broadcast, and a status name is persisted to shared preferences so other
 * components can poll it. onHandleIntent dispatches on the intent action: loading goes through
 * loadPlaylist, expanding builds a new playlist from the current one plus tracks from four
 * string-array resources, and saving goes through savePlaylist. The loaded or expanded playlist is
 * kept in a static field shared with callers through getPlaylist and setPlaylist, so expand and
 * save act on whatever a prior load or setPlaylist left there. Cancel requests are handled in
 * onStartCommand on the main thread and set volatile fields that the worker checks after loading
 * and after expanding.
 */
package com.aldevo.penuh.cinta123;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio262925_PlaylistManager extends IntentService {

	public Audio262925_PlaylistManager() {
		// The name passed to IntentService names its worker thread.
		super("Audio262925_PlaylistManager");
	}
	
	// -------------------------------------------------------------------------
	// Public constants
	// -------------------------------------------------------------------------
	
	private static final String PACKAGE_NAME																	=
			"com.aldevo.penuh.cinta123.Audio262925";
	
	/**
	 * Appended to PACKAGE_NAME to form the broadcast actions and the preferences file name.
	 */
	private static final String TAG_SUFFIX																		=
			".PlaylistManager";
	
	/**
	 * Action to load playlist.
	 */
	public static final String ACTION_LOAD																		=
			"com.aldevo.penuh.cinta123.Audio262925.PlaylistManager.action.LOAD";
	
	/**
	 * Action to expand playlist.
	 */
	public static final String ACTION_EXPAND																		=
			"com.aldevo.penuh.cinta123.Audio262925.PlaylistManager.action.EXPAND";
	
	/**
	 * Action to save playlist.
	 */
	public static final String ACTION_SAVE																		=
			"com.aldevo.penuh.cinta123.Audio262925.PlaylistManager.action.SAVE";
	
	/**
	 * Action to cancel a running load/expand/save action.
	 */
	public static final String ACTION_CANCEL																	=
			"com.aldevo.penuh.cinta123.Audio262925.PlaylistManager.action.CANCEL";
	
	/**
	 * The maximum age in milliseconds of a cached playlist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS															=
			"com.aldevo.penuh.cinta123.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Filename.
	 */
	public static final String EXTRA_FILENAME																	=
			"com.aldevo.penuh.cinta123.PlaylistManager.extra.FILENAME";
	
	/**
	 * The four resource-ID extras name string arrays passed to the expander; a missing extra reads
	 * as 0.
	 */
	public static final String EXTRA_FILES_RES_ID																=
			"com.aldevo.penuh.cinta123.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID																=
			"com.aldevo.penuh.cinta123.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID														=
			"com.aldevo.penuh.cinta123.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID															=
			"com.aldevo.penuh.cinta123.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Only read when the filename extra is not the empty string; a null filename still lets the
	 * flag through, and savePlaylist then reports ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING														=
			"com.aldevo.penuh.cinta123.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String BROADCAST_PLAYLIST_LOADED														=
			PACKAGE_NAME + TAG_SUFFIX + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED													=
			PACKAGE_NAME + TAG_SUFFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED														=
			PACKAGE_NAME + TAG_SUFFIX + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED															=
			PACKAGE_NAME + TAG_SUFFIX + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR																	=
			PACKAGE_NAME + TAG_SUFFIX + ".broadcast.ERROR";
	/**
	 * Carries PlaylistStatus.name(), so receivers can turn it back with PlaylistStatus.valueOf.
	 */
	public static final String EXTRA_STATUS																		=
			"com.aldevo.penuh.cinta123.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID																=
			"com.aldevo.penuh.cinta123.PlaylistManager.extra.PLAYLIST_ID";
	
	// Internal use only
	private static final String PREF_FILENAME																	=
			PACKAGE_NAME + TAG_SUFFIX;
	/**
	 * Key that setStatus writes and readStatus reads in the PREF_FILENAME preferences.
	 */
	private static final String PREF_STATUS																		=
			"STATUS";
	
	// -------------------------------------------------------------------------
	// Fields
	// -------------------------------------------------------------------------
	
	// Marked volatile so that they can be also be seen by the cancel-thread.
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Holds the builder of the current expand so onStartCommand and onDestroy can cancel it from
	 * another thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcasts read it, so it must be set
	 * before each broadcast.
	 */
	private volatile PlaylistStatus status																		=
			PlaylistStatus.UNKNOWN;
	/**
	 * Set only by onStartCommand and never cleared, so once a cancel arrives every later load or
	 * expand in this instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	
	// -------------------------------------------------------------------------
	// Lifecycle methods
	// -------------------------------------------------------------------------
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * The loader is cancelled by writing its state directly, while the expander has a cancel
	 * method. A loader is left alone while saving, because savePlaylist reuses the loader field
	 * for the write.
	 */
	@Override
	public void onDestroy() {
		
		// Cancel any running loader or expander (but not one that's saving).
		if( status != PlaylistStatus.SAVING && loader != null &&
			( loader.isPending() || loader.isRunning() ) ) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if( expander != null && ( expander.isPending() || expander.isRunning() ) ) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	// -------------------------------------------------------------------------
	// Override: IntentService
	// -------------------------------------------------------------------------
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent actionIntent) {
		
		// The ACTION_CANCEL is handled by onStartCommand.
		if( actionIntent != null ) {
			final String action = actionIntent.getAction();
			if( ACTION_LOAD.equals( action ) ) {
				
				// Set playlist status.
				setStatus( PlaylistStatus.LOADING );
				
				// Get the parameters from the intent.
				final String filename = actionIntent.getStringExtra( EXTRA_FILENAME );
				// A default of 86,400,000 ms is 24 hours; loadPlaylist treats zero or a negative
				// age as no limit.
				final long maxAgeMillis = actionIntent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,86400000L );
				
				// A null or empty filename skips loading and goes straight to ERROR_LOADING.
				if( filename != null && !"".equals( filename ) ) {
					final Playlist playlist = loadPlaylist( filename,maxAgeMillis );
					
					// If the UI cancelled while the playlist was loading,
					// report an error with the filename.
					if( cancelled || loader != null && loader.isCancelled() ||
						expander != null && expander.isCancelled() ) {
						// The cancel check runs after loadPlaylist returns, so even a successfully
						// loaded playlist is discarded and currentPlaylist keeps its old value.
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename,null );
					}
					else {
						
						if( playlist != null ) {
							
							// Broadcast playlist loaded.
							if( playlist != null ) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
								broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
								// currentPlaylist changes only on a successful load, so a failed
								// load leaves the previous playlist in place; the status stays
								// FRESH as set by loadPlaylist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra( EXTRA_FILENAME,filename );
								sendBroadcast( broadcastIntent );
							}
						}
						else {
							
							// Broadcast playlist not loaded.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// The status says why nothing was returned: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra( EXTRA_STATUS,status.name() );
							broadcastIntent.putExtra( EXTRA_FILENAME,filename );
							
							sendBroadcast( broadcastIntent );
						}
					}
				}
				// Without a filename nothing can be loaded; report an error.
				else {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename,null );
				}
			}
			else if( ACTION_EXPAND.equals( action ) ) {
				
				// Set playlist status.
				setStatus( PlaylistStatus.EXPANDING );
				
				Playlist playlist = null;
				// Expanding works from the shared static playlist, and without one the else branch
				// reports ERROR_EXPANDING.
				final Playlist previousPlaylist = currentPlaylist;
				String previousPlaylistId = null;
				if( previousPlaylist != null ) {
					
					// Keep the playlist ID for reporting a failed expand.
					previousPlaylistId = previousPlaylist.id;
					
					// Get the array resource IDs and the output filename
					// from the intent.
					final int filesResId = actionIntent.getIntExtra(
							EXTRA_FILES_RES_ID,0 );
					final int titlesResId = actionIntent.getIntExtra(
							EXTRA_TITLES_RES_ID,0 );
					final int descriptionsResId = actionIntent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID,0 );
					final int trackTypesResId = actionIntent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID,0 );
					final String outputFilename = actionIntent.getStringExtra(
							EXTRA_FILENAME );
					boolean saveAfterExpanding = false;
					if( !"".equals( outputFilename ) ) {
						saveAfterExpanding = actionIntent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING,false );
					}
					
					// A cancel that arrived before this point stops the expand before any
					// resources are read; it is reported below.
					if( !cancelled && previousPlaylist != null ) {
						final Resources resources = getResources();
						if( resources != null ) {
							// The builder starts from the previous playlist's id and name, and the
							// lines below copy its author, link, description and image. The tracks
							// from the four arrays then go through addTracks before build.
							expander = new Playlist.PlaylistBuilder( previousPlaylist.id,
									previousPlaylist.name );
							if( expander != null ) {
								String[] files = resources.getStringArray(
										filesResId );
								final String[] titles = resources.getStringArray(
										titlesResId );
								final String[] descriptions =
										resources.getStringArray(
												descriptionsResId );
								final String[] trackTypes =
										resources.getStringArray(
												trackTypesResId );
								expander.author =
										previousPlaylist.author;
								expander.link =
										previousPlaylist.link;
								expander.description =
										previousPlaylist.description;
								expander.image =
										previousPlaylist.image;
								playlist = expander.
										addTracks( files,titles,
												descriptions,
												trackTypes ).
										build();
							}
						}
					}
					
					// The expander check also catches a cancel that arrived while addTracks or
					// build were running.
					if( cancelled || expander != null && expander.isCancelled() ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null,previousPlaylist.id );
					}
					else if( playlist != null ) {
						
						// Set playlist status.
						setStatus( PlaylistStatus.EXPANDED );
						
						// Broadcast playlist expanded.
						if( playlist != null ) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							currentPlaylist = playlist;
							broadcastIntent.putExtra( EXTRA_PLAYLIST_ID,
									playlist.id );
							sendBroadcast( broadcastIntent );
						}
						
						// Save the playlist if requested.
						if( saveAfterExpanding ) {
							// The save runs synchronously on this thread, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist( playlist,outputFilename );
						}
					}
					else {
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null,previousPlaylist.id );
					}
				}
				else {
					// previousPlaylistId is always null here, because it is only assigned when
					// previousPlaylist is non-null.
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null,previousPlaylistId );
				}
			}
			else if( ACTION_SAVE.equals( action ) ) {
				
				// Set playlist status.
				setStatus( PlaylistStatus.SAVING );
				
				// Get the filename from the intent and save the playlist.
				final String filename = actionIntent.getStringExtra( EXTRA_FILENAME );
				// Saves whatever currentPlaylist holds; if nothing was loaded or set, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist( currentPlaylist,filename );
			}
			else if( ACTION_CANCEL.equals( action ) ) {
				
				// Nothing to do here; cancelling is done in onStartCommand.
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// onStartCommand runs on the main thread when the intent is delivered, so a cancel takes
		// effect while an earlier intent is still being handled on the worker. The cancel intent
		// is still queued by the superclass, and onHandleIntent ignores it.
		if( intent != null ) {
			final String action = intent.getAction();
			if( ACTION_CANCEL.equals( action ) ) {
				cancelled = true;
				
				// Cancel the asynchronous loader.
				if( loader != null ) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				// Cancel the asynchronous expander.
				if( expander != null ) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		// Propagate the return from the super class.
		return super.onStartCommand(intent,flags,startId);
	}
	
	/**
	 * Each call creates a new loader and stores it in the field before loading, so a cancel can
	 * reach it mid-load. It returns the playlist only when it is fresh, and otherwise null with
	 * the reason in the status.
	 */
	private Playlist loadPlaylist(String filename,
			long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if( loader != null ) {
			try {
				// The time is taken before loading, so a slow load does not count toward the
				// playlist's age.
				final long now = System.currentTimeMillis();
				loader.load( this,filename );
				if( !loader.isCancelled() && !loader.hasFailed() ) {
					// For example, a playlist saved 1,000 ms before now with the default maximum
					// of 86,400,000 gives 1,000, which is within range, so it is FRESH. A saved
					// time later than now gives a negative value and counts as STALE.
					final long timeTaken = now - loader.savedTimeMillis;
					if( maxAgeMillis <= 0L || timeTaken >= 0L &&
							timeTaken <= maxAgeMillis ) {
						playlist = loader.getPlaylist( this );
						
						// Set playlist status.
						setStatus( PlaylistStatus.FRESH );
					}
					else {
						
						// Set playlist status.
						setStatus( PlaylistStatus.STALE );
					}
				}
				else if( loader.hasFailed() ) {
					// A loader that was cancelled without failing matches neither branch, so the
					// status stays LOADING and null is returned.
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			}
			catch( final FileNotFoundException e ) {
				
				// Set playlist status.
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch( final IOException e ) {
				e.printStackTrace();
				
				// Set playlist status.
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the status persisted by setStatus, so any component can check progress without binding
	 * to the service. It returns UNKNOWN when the key has never been written.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences =
				contextWrapper.getSharedPreferences( PREF_FILENAME,
						MODE_PRIVATE );
		if( sharedPreferences != null && sharedPreferences.contains( PREF_STATUS ) ) {
			returnStatus = PlaylistStatus.valueOf(
					sharedPreferences.getString( PREF_STATUS,
							PlaylistStatus.UNKNOWN.name() ) );
		}
		return returnStatus;
	}
	
	/**
	 * Static, so it outlives service instances and is shared with callers in the same process.
	 */
	private static Playlist currentPlaylist;
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	static void setPlaylist(Playlist playlist) {
		Audio262925_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Empty or missing input is reported as ERROR_SAVING with an error broadcast instead of being
	 * saved.
	 */
	private void savePlaylist(Playlist playlist,String filename) {
		if( playlist == null || filename == null || "".equals( filename ) ) {
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename,null );
		}
		else {
			
			// Set playlist status.
			setStatus( PlaylistStatus.SAVING );
			
			try {
				// Replaces the loader field with one wrapping the playlist, so a later cancel or
				// onDestroy acts on this saver rather than on the last load.
				loader = new Playlist.PlaylistLoader( playlist );
				if( loader != null ) {
					loader.save( this,filename );
					
					// Set playlist status.
					setStatus( PlaylistStatus.SAVED );
					
					// The saved broadcast is sent only after save returns without an IOException.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction( BROADCAST_PLAYLIST_SAVED );
					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
					broadcastIntent.putExtra( EXTRA_FILENAME,filename );
					sendBroadcast( broadcastIntent );
				}
			}
			catch( final IOException e ) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_SAVING );
				broadcastError( filename,null );
			}
		}
	}
	
	// -------------------------------------------------------------------------
	// Private methods
	// -------------------------------------------------------------------------
	
	private void setStatus(PlaylistStatus aStatus) {
		// Updates the in-memory copy first so the broadcasts that follow use it. commit writes
		// synchronously, so readStatus sees the new value as soon as this returns.
		status = aStatus;
		final SharedPreferences sharedPreferences = getSharedPreferences(
				PREF_FILENAME,MODE_PRIVATE );
		if( sharedPreferences != null ) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if( editor != null ) {
				editor.putString( PREF_STATUS,aStatus.name() );
				editor.commit();
			}
		}
	}
	
	/**
	 * Uses the current status field, so callers call setStatus first. The filename and playlist ID
	 * extras are added only when non-null.
	 */
	private void broadcastError(String filename,
			String playlistId) {
		
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( BROADCAST_ERROR );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( EXTRA_STATUS,status.name() );
		
		if( filename != null ) {
			broadcastIntent.putExtra( EXTRA_FILENAME,filename );
		}
		if( playlistId != null ) {
			broadcastIntent.putExtra( EXTRA_PLAYLIST_ID,playlistId );
		}
		sendBroadcast( broadcastIntent );
	}
	
	/**
	 * @param contextWrapper the Activity context wrapper
	 * @return true if the PlaylistManager is expanding; false if not
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Because the status is persisted, a value left by a service that stopped mid-operation is
		// still returned until the next setStatus.
		final PlaylistStatus status = readStatus( contextWrapper );
		final boolean isExpanding = ( status == PlaylistStatus.EXPANDING );
		return isExpanding;
	}
	
	/**
	 * @param contextWrapper the Activity context wrapper
	 * @return true if the PlaylistManager is loading or expanding; false if not
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus( contextWrapper );
		// EXPANDING counts as loading, so callers waiting on a load also wait on an expand.
		final boolean isLoading = ( status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING );
		return isLoading;
	}
	
	/**
	 * @param contextWrapper the Activity context wrapper
	 * @return true if the PlaylistManager is saving or expanding; false if not
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus( contextWrapper );
		// EXPANDING counts as saving because an expand may end in savePlaylist on the same thread.
		final boolean isSaving = ( status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING );
		return isSaving;
	}
}
