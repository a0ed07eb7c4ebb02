/*
 * Runs as an Android service that holds a map of audio cache entries keyed by source URI, answers
 * the AudioCacheStore calls from that map, and hands downloads, saves and loads to separate
 * services started by intent. Each of those services reports back by broadcast to one of three
 * inner receivers registered in onCreate, which update the map and rebroadcast the outcome under
 * AudioCache action names. A finished load replaces the whole map, so the status listener is
 * attached again at that point. Switching cache files runs in order: requestFile saves the loaded
 * file and parks the new name in pendingFileName, and the saver receiver starts that load once the
 * save ends. onDestroy unregisters the receivers, saves the loaded file and drops the map.
 */
package com.aldevo.penuh.cinta123;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore
{
	/**
	 * Outside listener, set through setListener; the map's own status callback broadcasts first
	 * and then forwards to it.
	 */
	private AudioCacheStore.StatusListener listener;
	/**
	 * Name of the file whose map is in cache; empty until a load completes, which requestFile
	 * reads as nothing loaded yet.
	 */
	private String loadedFileName;
	/**
	 * File asked for by requestFile while a different one is loaded; it is loaded once the save of
	 * the current file ends. Empty means nothing is waiting.
	 */
	private String pendingFileName;
	/**
	 * Replaced by the parcelled map when a load completes and set to null in onDestroy, which is
	 * why the delegating methods check it before use.
	 */
	private AudioCacheStore cache;
	private FileDownloaderReceiver downloaderReceiver;
	private boolean saving;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the save in flight; saveCache skips a repeat request for this name, and the saver
	 * receiver ignores results for any other name.
	 */
	private String savingFileName;
	private boolean loading;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the load in flight; it works the same way as savingFileName for loadCache and the
	 * loader receiver.
	 */
	private String loadingFileName;
	private final Handler handler;
	
	public AudioCacheService()
	{
		// Lookups work before any load because the service starts with an empty map; onCreate
		// keeps it unless it is null or EMPTY_CACHE.
		loadedFileName = "";
		pendingFileName = "";
		cache = new AudioCacheMap();
		handler = new Handler();
	}
	
	@Override
	public final CacheItem getItem(String fromUri)
	{
		// If the map has been dropped, this and the other delegating methods return a fallback (an
		// empty item, an empty path, false or NONE) or do nothing, so callers need no null check.
		return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
	}
	
	@Override
	public final String getCachePath()
	{
		return cache != null ? cache.getCachePath() : "";
	}
	
	@Override
	public final void setListener(StatusListener onStatusChanged)
	{
		listener = onStatusChanged;
	}
	
	@Override
	public final void setProgress(String fromUri, int percent)
	{
		if (cache != null)
		{
			cache.setProgress(fromUri, percent);
		}
	}
	
	@Override
	public final void setProgressAndStatus(String fromUri, int percent, CacheItem.CacheState status)
	{
		if (cache != null)
		{
			cache.setProgressAndStatus(fromUri, percent, status);
		}
	}
	
	@Override
	public final void setStatus(String fromUri, CacheItem.CacheState status)
	{
		if (cache != null)
		{
			cache.setStatus(fromUri, status);
		}
	}
	
	@Override
	public final void setLocalPath(String fromUri, String toPath)
	{
		if (cache != null)
		{
			cache.setLocalPath(fromUri, toPath);
		}
	}
	
	@Override
	public final void setComplete(String fromUri, boolean value)
	{
		if (cache != null)
		{
			cache.setComplete(fromUri, value);
		}
	}
	
	/**
	 * Returns true when the file is already on disk, with ALREADY_IN_CACHE broadcast carrying the
	 * target path, or when a download was handed to FileDownloader. Returns false for a null or
	 * empty URI, a missing map, or when CacheSettings disallows downloading and the file is not
	 * already present.
	 */
	public final boolean downloadFile(String fromUri, boolean forceOverwrite, boolean autoPlay)
	{
		if (cache != null && fromUri != null && fromUri.length() > 0)
		{
			// With forceOverwrite true this check is skipped, so an existing file is fetched
			// again.
			if (!forceOverwrite && cache.isCached(fromUri))
			{
				String path = cache.getTargetPath(fromUri);
				File f = new File(path);
				// An entry marked cached whose file is gone from disk falls through to a fresh
				// download.
				if (f.exists())
				{
					cache.setStatus(fromUri, CacheItem.CacheState.READY);
					
					Intent inCache = new Intent();
					inCache.setAction("com.aldevo.penuh.cinta123.AudioCache.broadcast.ALREADY_IN_CACHE");
					inCache.addCategory(Intent.CATEGORY_DEFAULT);
					inCache.putExtra("com.aldevo.penuh.cinta123.extra.FROM_URI", fromUri);
					inCache.putExtra("com.aldevo.penuh.cinta123.extra.TO_PATH", path);
					inCache.putExtra("com.aldevo.penuh.cinta123.extra.AUTOPLAY", autoPlay);
					sendBroadcast(inCache);
					
					return true;
				}
			}
			
			// not cached, overwrite requested or the cached file is missing: download it
			if (CacheSettings.isAllowed())
			{
				// The status is QUEUED before the downloader starts, so cancelDownload can already
				// cancel the item before any DOWNLOADING report arrives.
				cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
				
				File filePath = new File(cache.getCachePath());
				filePath.mkdirs(); // make sure we have a folder to store the files
			
				// A new path is generated and recorded as the entry's local path before the target
				// path is read for the intent.
				String tempPath = cache.generatePath(fromUri);
				cache.setLocalPath(fromUri, tempPath);
				
				Intent msgIntent = new Intent(this, FileDownloader.class);
				msgIntent.putExtra("com.aldevo.penuh.cinta123.extra.FROM_URI", fromUri);
				msgIntent.putExtra("com.aldevo.penuh.cinta123.extra.TO_PATH", cache.getTargetPath(fromUri));
				msgIntent.putExtra("com.aldevo.penuh.cinta123.extra.ACCEPT_HEADER", "audio/*");
				msgIntent.putExtra("com.aldevo.penuh.cinta123.extra.AUTOPLAY", autoPlay);
				msgIntent.putExtra("com.aldevo.penuh.cinta123.extra.OVERWRITE", forceOverwrite);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				msgIntent.putStringArrayListExtra("com.aldevo.penuh.cinta123.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes); // not interested in being presented a web page!!
				startService(msgIntent);
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Generic error with an empty FILE extra and no message, used for loader and saver failures
	 * and for downloader errors that arrive without a message.
	 */
	final void broadcastError()
	{
		Intent bcast = new Intent();
		bcast.setAction("com.aldevo.penuh.cinta123.AudioCache.broadcast.ERROR");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.aldevo.penuh.cinta123.extra.FILE", "");
		sendBroadcast(bcast);
	}
	
	/**
	 * The whole map travels as a parcelable extra, so the cast needs cache to be an AudioCacheMap.
	 * A request with a different name starts even while another save runs, and savingFileName
	 * moves to it, so results of the earlier save are then ignored.
	 */
	private final void saveCache(String filename)
	{
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName))
		{
			Intent msgIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			msgIntent.putExtra("com.aldevo.penuh.cinta123.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			msgIntent.putExtra("com.aldevo.penuh.cinta123.extra.FILENAME", filename);
			saving = true;
			savingFileName = filename;
			startService(msgIntent);
		}
	}
	
	final void broadcastStatusChange(String fromUri, CacheItem.CacheState status)
	{
		Intent bcast = new Intent();
		bcast.setAction("com.aldevo.penuh.cinta123.AudioCache.broadcast.STATUS_CHANGE");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as its enum name string.
		bcast.putExtra("com.aldevo.penuh.cinta123.extra.STATUS", status.name());
		bcast.putExtra("com.aldevo.penuh.cinta123.extra.FILE", fromUri);
		sendBroadcast(bcast);
	}
	
	@Override
	public final boolean isTracked(String fromUri)
	{
		// Same null fallbacks as above: false, NONE or an empty path once the map is dropped.
		return cache != null ? cache.isTracked(fromUri) : false;
	}
	
	@Override
	public final boolean isCached(String fromUri)
	{
		return cache != null ? cache.isCached(fromUri) : false;
	}
	
	@Override
	public final CacheItem.CacheState getStatus(String fromUri)
	{
		return cache != null ? cache.getStatus(fromUri) : CacheItem.CacheState.NONE;
	}
	
	@Override
	public final String getTargetPath(String key)
	{
		return  cache != null ? cache.getTargetPath(key) : "";
	}
	
	@Override
	public final String getTempPath(String key)
	{
		return  cache != null ? cache.getTempPath(key) : "";
	}
	
	@Override
	public final String generatePath(String key)
	{
		return cache != null ? cache.generatePath(key) : "";
	}
	
	/**
	 * The loader gets only the file name; the map comes back inside its LOADED broadcast. A repeat
	 * request for the name already loading is skipped.
	 */
	final void loadCache(String filename)
	{
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFileName))
		{
			Intent msgIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			msgIntent.putExtra("com.aldevo.penuh.cinta123.extra.FILENAME", filename);
			loading = true;
			loadingFileName = filename;
			startService(msgIntent);
			
			// if our pending file is loading now then remove it from waiting!
			if  (filename.equals(pendingFileName))
			{
				pendingFileName = "";
			}
		}
	}
	
	/**
	 * Accepts results only for loadingFileName, so late results from an earlier load are dropped.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.aldevo.penuh.cinta123.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.aldevo.penuh.cinta123.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName))
				{
					loadedFileName = filename;
					// The loaded map replaces the current one entirely, including any entries
					// added since the last save, and it carries no listener from the old map,
					// hence setListener below.
					cache = (AudioCacheMap)intent.getParcelableExtra("com.aldevo.penuh.cinta123.extra.AUDIO_CACHE");
					if  (filename.equals(pendingFileName))
					{
						pendingFileName = "";
					}
					// Same forwarding as in onCreate: broadcast the change, then tell the outside
					// listener.
					cache.setListener(new StatusListener() {
						@Override
						public final void onStatusChanged(String fromUri, CacheItem.CacheState status)
						{
							broadcastStatusChange(fromUri, status);
							if (listener != null)
							{
								listener.onStatusChanged(fromUri, status);
							}
						}
					});
	
					// announce that the cache is loaded now
					Intent bcast = new Intent();
					bcast.setAction("com.aldevo.penuh.cinta123.AudioCache.broadcast.LOADED");
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					bcast.putExtra("com.aldevo.penuh.cinta123.extra.FILENAME", filename);
					sendBroadcast(bcast);
					
					// The load is marked finished only after the LOADED broadcast has gone out.
					loading = false;
					loadingFileName = "";
					
				}
			}
			else if ("com.aldevo.penuh.cinta123.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.aldevo.penuh.cinta123.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName))
				{
					broadcastCancelled(filename);
					loading = false;
					loadingFileName = "";
				}
			}
			else if ("com.aldevo.penuh.cinta123.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.aldevo.penuh.cinta123.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName))
				{
					broadcastError();
					loading = false;
					loadingFileName = "";
				}
			}
		}
	}
	
	/**
	 * Used for both loader and saver cancellations, with the cache file name as the extra.
	 */
	final void broadcastCancelled(String fileName)
	{
		Intent bcast = new Intent();
		bcast.setAction("com.aldevo.penuh.cinta123.AudioCache.broadcast.CANCELLED");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.aldevo.penuh.cinta123.extra.FILENAME", fileName);
		sendBroadcast(bcast);
	}
	
	/**
	 * Saved, cancelled and failed saves all end the save and then start any pending load, so a
	 * failed save does not block a requested switch of cache file.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.aldevo.penuh.cinta123.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.aldevo.penuh.cinta123.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName))
				{
					Intent bcast = new Intent();
					bcast.setAction("com.aldevo.penuh.cinta123.AudioCache.broadcast.SAVED");
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					bcast.putExtra("com.aldevo.penuh.cinta123.extra.FILENAME", filename);
					sendBroadcast(bcast);
					
					saving = false;
					savingFileName = "";
					
					// if we have pending file to load then continue
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						// loadCache clears pendingFileName itself when it starts a load; clearing
						// it here also covers a name that was already loading, where loadCache
						// starts nothing.
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.aldevo.penuh.cinta123.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.aldevo.penuh.cinta123.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName))
				{
					broadcastCancelled(filename);
					saving = false;
					savingFileName = "";
					
					// if we have pending file to load then continue
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.aldevo.penuh.cinta123.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.aldevo.penuh.cinta123.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName))
				{
					broadcastError();
					saving = false;
					savingFileName = "";
					
					// if we have pending file to load then continue
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Example: with a.dat loaded, requestFile("b.dat") sets pending to b.dat and saves a.dat; the
	 * SAVED result for a.dat calls loadCache("b.dat"), and its LOADED result makes b.dat the
	 * loaded file. If a.dat is already being saved, saveCache skips, and the pending name is
	 * picked up when that save ends.
	 */
	public final void requestFile(String filename)
	{
		if (filename.length() > 0)
		{
			if (loadedFileName == null || loadedFileName.length() == 0)
			{
				// we don't have any loaded cache yet, load it now
				loadCache(filename);
			}
			else if (!filename.equals(loadedFileName))
			{
				// we have a different cache loaded, so wait until this one finishes
				pendingFileName = filename;
				
				// only save if we haven't currently started
				saveCache(loadedFileName);
			}
			else
			{
				// The requested file is already loaded, so any earlier waiting request is dropped.
				pendingFileName = "";
			}
		}
	}
	
	public final void cancelDownload(String fromUri)
	{
		if (cache != null && fromUri != null && fromUri.length() > 0)
		{
			// The status is not changed here; it becomes CANCELLED only when FileDownloader
			// broadcasts CANCELLED for this URI.
			CacheItem.CacheState status = cache.getStatus(fromUri);
			// Only a QUEUED or DOWNLOADING item gets a cancel request. Every other state is left
			// untouched.
			if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING)
			{
				// ask the downloader to stop it, or not to start it
				Intent intent = new Intent("com.aldevo.penuh.cinta123.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.aldevo.penuh.cinta123.extra.FROM_URI", fromUri);
				startService(intent);
			}
		}
	}
	
	/**
	 * Updates only URIs the current map tracks, so reports about entries lost when a loaded map
	 * replaced the old one are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.aldevo.penuh.cinta123.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.aldevo.penuh.cinta123.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.isTracked(fromUri))
				{
					String toPath = intent.getStringExtra("com.aldevo.penuh.cinta123.extra.TO_PATH");
					cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
					
					Intent bcast = new Intent();
					bcast.setAction("com.aldevo.penuh.cinta123.AudioCache.broadcast.DOWNLOADING");
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					bcast.putExtra("com.aldevo.penuh.cinta123.extra.FROM_URI", fromUri);
					bcast.putExtra("com.aldevo.penuh.cinta123.extra.TO_PATH", toPath);
					sendBroadcast(bcast);
				}
			}
			
			if ("com.aldevo.penuh.cinta123.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.aldevo.penuh.cinta123.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.isTracked(fromUri))
				{
					String toPath = intent.getStringExtra("com.aldevo.penuh.cinta123.extra.TO_PATH");
					// Completion is set first, so the entry already counts as complete by the time
					// its status becomes DOWNLOADED.
					cache.setComplete(fromUri, true);
					cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
					
					// Autoplay is passed through from the downloader's report, defaulting to false
					// when absent.
					boolean autoplay = intent.getBooleanExtra("com.aldevo.penuh.cinta123.extra.AUTOPLAY", false);
					
					Intent bcast = new Intent();
					bcast.setAction("com.aldevo.penuh.cinta123.AudioCache.broadcast.DOWNLOADED");
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					bcast.putExtra("com.aldevo.penuh.cinta123.extra.FROM_URI", fromUri);
					bcast.putExtra("com.aldevo.penuh.cinta123.extra.TO_PATH", toPath);
					bcast.putExtra("com.aldevo.penuh.cinta123.extra.AUTOPLAY", autoplay);
					sendBroadcast(bcast);
				}
			}
			else if ("com.aldevo.penuh.cinta123.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.aldevo.penuh.cinta123.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.isTracked(fromUri))
				{
					// Only the status changes here; unlike the other outcomes, no AudioCache
					// broadcast of its own is sent.
					cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
				}
			}
			else if ("com.aldevo.penuh.cinta123.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.aldevo.penuh.cinta123.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.isTracked(fromUri))
				{
					cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
					String message = intent.getStringExtra("com.aldevo.penuh.cinta123.extra.ERROR_MESSAGE");
					// With a message, the error broadcast carries it and the URI; without one, the
					// generic error with an empty FILE is sent.
					if (message != null && message.length() > 0)
					{
						Intent bcast = new Intent();
						bcast.setAction("com.aldevo.penuh.cinta123.AudioCache.broadcast.ERROR");
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						bcast.putExtra("com.aldevo.penuh.cinta123.extra.ERROR_MESSAGE", message);
						bcast.putExtra("com.aldevo.penuh.cinta123.extra.FILE", fromUri);
						sendBroadcast(bcast);
					}
					else
					{
						broadcastError();
					}
				}
			}
		}
	}
	
	/**
	 * Returns true whenever downloads are allowed and the entry is cached, even while deletion is
	 * still running or when the path is empty; the real outcome comes later as DELETED or ERROR.
	 * Returns false otherwise.
	 */
	public final boolean deleteFile(final String fromUri)
	{
		if (cache != null && fromUri != null && fromUri.length() > 0)
		{
			if (CacheSettings.isAllowed())
			{
				if (cache.isCached(fromUri))
				{
					final String path = cache.getTargetPath(fromUri);
					if (path != null && path.length() > 0)
					{
						File f = new File(path);
						if (f.exists())
						{
							// Runs when FileDeleteTask reports; on success the entry goes back to
							// not complete and READY, and on failure it keeps its state.
							FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
								@Override
								public final void onDeleted(boolean result)
								{
									if (result)
									{
										cache.setComplete(fromUri, false);
										cache.setStatus(fromUri, CacheItem.CacheState.READY);
										broadcastDeleted(fromUri, path);
									}
									else
									{
										// The error text comes from a string resource filled in
										// with the path.
										String message = getString(R.string.unable_to_delete_file, path);
										broadcastError(fromUri, message);
									}
								}
							};
							
							FileDeleteTask deleteTask = new FileDeleteTask(callback);
							deleteTask.execute(path);
						}
						else
						{
							// The file is already gone, so the entry is reset at once without a
							// DELETED broadcast.
							cache.setComplete(fromUri, false);
							cache.setStatus(fromUri, CacheItem.CacheState.READY);
						}
					}
					
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * deleteFile passes the deleted file's path as toPath.
	 */
	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent bcast = new Intent();
		bcast.setAction("com.aldevo.penuh.cinta123.AudioCache.broadcast.DELETED");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.aldevo.penuh.cinta123.extra.FROM_URI", fromUri);
		bcast.putExtra("com.aldevo.penuh.cinta123.extra.TO_PATH", toPath);
		sendBroadcast(bcast);
	}
	
	/**
	 * Same ERROR action as the generic form, but it names the URI and carries a message.
	 */
	final void broadcastError(String fromUri, String message)
	{
		Intent bcast = new Intent();
		bcast.setAction("com.aldevo.penuh.cinta123.AudioCache.broadcast.ERROR");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.aldevo.penuh.cinta123.extra.ERROR_MESSAGE", message);
		bcast.putExtra("com.aldevo.penuh.cinta123.extra.FILE", fromUri);
		sendBroadcast(bcast);
	}
	
	//region LifeCycle
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new ServiceBinder wrapping this service, so clients call its methods
		// directly.
		return new ServiceBinder<>(this);
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind when clients bind again.
		return true; // yes, call back on rebind!
	}
	
	@Override
	public void onCreate()
	{
		// The cache folder is set before the map is used.
		AudioCacheMap.setCacheFolder(this);
		if (cache == null || cache == AudioCacheMap.EMPTY_CACHE)
		{
			cache = new AudioCacheMap();
		}
		
		// Attaches forwarding to whichever map is current at creation; a later load attaches its
		// own.
		cache.setListener(new StatusListener() {
			@Override
			public final void onStatusChanged(String fromUri, CacheItem.CacheState status)
			{
				broadcastStatusChange(fromUri, status);
				if (listener != null)
				{
					listener.onStatusChanged(fromUri, status);
				}
			}
		});

		// Each receiver is created and registered only once; registering the saver and loader also
		// resets their in-flight state.
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.aldevo.penuh.cinta123.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.aldevo.penuh.cinta123.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.aldevo.penuh.cinta123.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.aldevo.penuh.cinta123.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				AppUtils.registerAppReceiver(this, downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.aldevo.penuh.cinta123.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.aldevo.penuh.cinta123.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.aldevo.penuh.cinta123.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			saverReceiver = new AudioCacheSaverReceiver();
			
			if (saverReceiver != null)
			{
				AppUtils.registerAppReceiver(this, saverReceiver, filter);
				saving = false;
				savingFileName = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.aldevo.penuh.cinta123.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.aldevo.penuh.cinta123.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.aldevo.penuh.cinta123.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				AppUtils.registerAppReceiver(this, loaderReceiver, filter);
				loading = false;
				loadingFileName = "";
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START and SET_ITEM do nothing here; the intent only starts the service. An empty or
		// missing file name for save or load falls back to the default main cache name.
		final String action = intent.getAction();

		//*******************************************************************************
		// AUTO START
		//*******************************************************************************
		if (action.equals("com.aldevo.penuh.cinta123.AudioCache.action.START"))
		{
			// nothing to do
		}

		//*******************************************************************************
		// SAVE CACHE
		//*******************************************************************************
		else if (action.equals("com.aldevo.penuh.cinta123.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.aldevo.penuh.cinta123.extra.FILENAME");
			if (filename == null || filename.length() == 0)
			{
				// we always use the default name for main cache
				filename = "com.aldevo.penuh.cinta123_cache.dat";
			}
			
			saveCache(filename);
		}

		//*******************************************************************************
		// LOAD CACHE
		//*******************************************************************************
		else if (action.equals("com.aldevo.penuh.cinta123.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.aldevo.penuh.cinta123.extra.FILENAME");
			if (filename == null || filename.length() == 0)
			{
				// we always use the default name for main cache
				filename = "com.aldevo.penuh.cinta123_cache.dat";
			}
			
			loadCache(filename);
		}

		//*******************************************************************************
		// SET AUDIO ITEM
		//*******************************************************************************
		else if (action.equals("com.aldevo.penuh.cinta123.AudioCache.action.SET_ITEM"))
		{
			// nothing to do
		}

		//*******************************************************************************
		// DOWNLOAD FILE
		//*******************************************************************************
		else if (action.equals("com.aldevo.penuh.cinta123.AudioCache.action.DOWNLOAD"))
		{
			String fromUri = intent.getStringExtra("com.aldevo.penuh.cinta123.extra.FROM_URI");
			boolean forceOverwrite = intent.getBooleanExtra("com.aldevo.penuh.cinta123.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.aldevo.penuh.cinta123.extra.AUTOPLAY", false);
			downloadFile(fromUri, forceOverwrite, autoplay);
		}
		//*******************************************************************************
		// DELETE FILE
		//*******************************************************************************
		else if (action.equals("com.aldevo.penuh.cinta123.AudioCache.action.DELETE"))
		{
			String fromUri = intent.getStringExtra("com.aldevo.penuh.cinta123.extra.FROM_URI");
			deleteFile(fromUri);
		}

		// The system will not restart the service on its own after killing it.
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy()
	{
		// The receivers are unregistered first, so the result of the final save below never
		// reaches this service.
		if (downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			
			saving = false;
			savingFileName = "";
		}
		
		if (loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			
			loading = false;
			loadingFileName = "";
		}
		
		// save cache if not saved yet
		saveCache(loadedFileName);
		
		if (cache != null)
		{
			// Detaches the forwarding listener so the map no longer calls back into the destroyed
			// service.
			cache.setListener(null);
		}
		cache = null;
	}
	
	//endregion
	
	
}
