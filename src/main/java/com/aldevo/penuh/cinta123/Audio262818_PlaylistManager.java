package com.aldevo.penuh.cinta123;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. Progress is
 * written to SharedPreferences under "STATUS" for other components, and results go out as
 * broadcasts.
 */
public class Audio262818_PlaylistManager extends IntentService
{

	/**
	 * Static, so the playlist outlives each service instance and is visible to the other static
	 * accessors in the process.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;

	public Audio262818_PlaylistManager()
	{
		super("Audio262818_PlaylistManager");
	}

	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * @param currentPlaylist the currentPlaylist to set
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audio262818_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * @param p context whose SharedPreferences hold the status
	 * @return true if the status is EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper p)
	{
		return getStatus(p) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param p context whose SharedPreferences hold the status
	 * @return true if the status is EXPANDING or LOADING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper p)
	{
		PlaylistStatus status = getStatus(p);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param p context whose SharedPreferences hold the status
	 * @return true if the status is EXPANDING or SAVING
	 */
	static boolean isSavingOrExpanding(ContextWrapper p)
	{
		PlaylistStatus status = getStatus(p);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return the status.
	 */
	static PlaylistStatus getStatus(ContextWrapper p)
	{
		// UNKNOWN is returned when no status is stored. A stored name that is not a PlaylistStatus
		// constant makes Enum.valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pp = p.getSharedPreferences("com.aldevo.penuh.cinta123.Audio262818.PlaylistManager",
				Context.MODE_PRIVATE);
		if (pp != null && pp.contains("STATUS"))
		{
			status = Enum.valueOf(PlaylistStatus.class,
					pp.getString("STATUS",
							PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.aldevo.penuh.cinta123.Audio262818.PlaylistManager.action.LOAD".equals(action))
			{
				// Load the specified playlist file
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.aldevo.penuh.cinta123.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, that is 24 hours.
				long maxAge = intent.getLongExtra("com.aldevo.penuh.cinta123.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename != null && !"".equals(filename))
				{
					Playlist p = loadPlaylist(filename, maxAge);

					// Only send the LOADED broadcast if we have not been cancelled
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (p != null)
						{
							Intent loaded = new Intent();
							loaded.setAction("com.aldevo.penuh.cinta123.Audio262818.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = p;
							loaded.putExtra("com.aldevo.penuh.cinta123.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loaded);
						}
						else
						{
							Intent notLoaded = new Intent();
							notLoaded.setAction("com.aldevo.penuh.cinta123.Audio262818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is what loadPlaylist set, such as STALE, NOT_FOUND
							// or ERROR_LOADING.
							notLoaded.putExtra("com.aldevo.penuh.cinta123.PlaylistManager.extra.STATUS", status.name());
							notLoaded.putExtra("com.aldevo.penuh.cinta123.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(notLoaded);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.aldevo.penuh.cinta123.Audio262818.PlaylistManager.action.EXPAND".equals(action))
			{
				// Expand the curently loaded playlist
				// Expected extras:
				// FILES_RES_ID Resource ID for the array of audio files
				// TITLES_RES_ID Resource ID for the array of audio titles
				// DESCRIPTIONS_RES_ID Resource ID for the array of audio descriptions
				// TRACK_TYPES_RES_ID Resource ID for the array of audio types
				// SAVE_AFTER_EXPANDING Whether to save it right away or not
				// FILENAME When saving, need the filename
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currPlaylist = currentPlaylist;
				if (currPlaylist != null)
				{
					// The id is captured before expanding so error broadcasts name the playlist
					// the work started from.
					String intendedPlaylist = currPlaylist.id;
					int filesRes = intent
							.getIntExtra("com.aldevo.penuh.cinta123.PlaylistManager.extra.FILES_RES_ID", Resources.ID_NULL);
					int titlesRes = intent.getIntExtra("com.aldevo.penuh.cinta123.PlaylistManager.extra.TITLES_RES_ID",
							Resources.ID_NULL);
					int descriptionsRes = intent.getIntExtra("com.aldevo.penuh.cinta123.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							Resources.ID_NULL);
					int typesRes = intent.getIntExtra("com.aldevo.penuh.cinta123.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							Resources.ID_NULL);
					String filename = intent.getStringExtra("com.aldevo.penuh.cinta123.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A null one passes here, but savePlaylist
					// then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra("com.aldevo.penuh.cinta123.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist p = null;
					// Only do the work if we haven't been cancelled; the cancel is reported below
					if (!cancelled && currPlaylist != null)
					{
						Resources r = getResources();
						if (r != null)
						{
							expander = new Playlist.PlaylistBuilder(currPlaylist.id, currPlaylist.name);
							if (expander != null)
							{
								// getStringArray throws Resources.NotFoundException for an unknown
								// id, so all four resource extras are required.
								String[] files = r.getStringArray(filesRes);
								String[] titles = r.getStringArray(titlesRes);
								String[] descriptions = r.getStringArray(descriptionsRes);
								String[] trackTypes = r.getStringArray(typesRes);
								// Copying these fields lets the expanded playlist keep the
								// original's author, link, description and image.
								expander.author = currPlaylist.author;
								expander.link = currPlaylist.link;
								expander.description = currPlaylist.description;
								expander.image = currPlaylist.image;
								p = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Only send the EXPANDED broadcast if we have not been cancelled
					if (cancelled || expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, intendedPlaylist);
					}
					else if (p != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						Intent expanded = new Intent();
						expanded.setAction("com.aldevo.penuh.cinta123.Audio262818.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expanded.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast so receivers read the
						// expanded playlist.
						currentPlaylist = p;
						expanded.putExtra("com.aldevo.penuh.cinta123.PlaylistManager.extra.PLAYLIST_ID", p.id);
						sendBroadcast(expanded);
						if (saveAfterExpanding)
						{
							savePlaylist(p, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, intendedPlaylist);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.aldevo.penuh.cinta123.Audio262818.PlaylistManager.action.SAVE".equals(action))
			{
				// Save the playlist with the specified file name
				// Expected extras:
				// FILENAME The name to save the playlist file as
				setStatus(PlaylistStatus.SAVING);
				// If no playlist is loaded, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.aldevo.penuh.cinta123.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.aldevo.penuh.cinta123.Audio262818.PlaylistManager.action.CANCEL".equals(action))
			{
				// Do nothing. onStartCommand does the work
			}
		}
	}

	/**
	 * Returns null when loading stops, fails, or finds the file stale, missing or unreadable; the
	 * status records which.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds)
	{
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before loading so a slow load does not count toward the file's
				// age.
				final long currentTimeInMilliseconds = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed())
				{
					// Loading was stopped or failed; no playlist is returned
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					// Find out if the file is too old
					long differenceBetweenCurrentAndCreation = currentTimeInMilliseconds
							- loader.savedTimeMillis;
					// A maxAge of zero or less turns the check off. A negative difference, meaning
					// a creation time in the future, counts as stale. With the default 24 h, a
					// file created 25 h ago is STALE.
					if (maxAgeInMilliseconds > 0
							&& (differenceBetweenCurrentAndCreation < 0 || differenceBetweenCurrentAndCreation > maxAgeInMilliseconds))
					{
						// The file is too old
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						p = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;
	}

	private void savePlaylist(Playlist p, String filename)
	{
		if (p != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The saving loader replaces the field so CANCEL and onDestroy act on it.
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null)
			{
				boolean success = false;
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent saved = new Intent();
					saved.setAction("com.aldevo.penuh.cinta123.Audio262818.PlaylistManager.broadcast.PLAYLIST_SAVED");
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra("com.aldevo.penuh.cinta123.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(saved);
					success = true;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}

				// Any IOException from save leaves success false, giving ERROR_SAVING and an error
				// broadcast.
				if (!success)
				{
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the local status and the SharedPreferences to contain this new status
	 * @param status
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences p = getSharedPreferences("com.aldevo.penuh.cinta123.Audio262818.PlaylistManager",
				Context.MODE_PRIVATE);
		if (p != null)
		{
			SharedPreferences.Editor e = p.edit();
			if (e != null)
			{
				e.putString("STATUS", status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				e.commit();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread while onHandleIntent works on the worker, so
		// CANCEL takes effect here at once instead of waiting in the queue. The queued CANCEL
		// intent is later ignored.
		if (intent != null
				&& "com.aldevo.penuh.cinta123.Audio262818.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			// Stop an active PlaylistBuilder or PlaylistLoader as well
			if (loader != null)
			{
				// Setting the loader state to CANCELLED is how a load is stopped.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// Cancel any active PlaylistBuilder or PlaylistLoader
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Carries the current status, plus the filename and playlist id when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.aldevo.penuh.cinta123.Audio262818.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.aldevo.penuh.cinta123.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.aldevo.penuh.cinta123.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.aldevo.penuh.cinta123.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

}
