package com.prilato.dragonball;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Background service that loads, expands and saves the current playlist,
 * one request at a time, and broadcasts the outcome of each operation.
 */
public class Audioplayer_1588467470_a0cbeca7f9_PlaylistManager extends IntentService {
	
	/*
	 *  Constants
	 */
	
	private static final long DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24; // 1 day
	
	// Action name prefix
	private static final String ACTION_NAME_PREFIX =
			"com.prilato.dragonball.Audioplayer_1588467470_a0cbeca7f9.PlaylistManager.";
	// Extra name prefix
	private static final String EXTRA_NAME_PREFIX =
			"com.prilato.dragonball.PlaylistManager.";
	// Name of the preferences holding the persisted status
	private static final String PREFERENCES_NAME =
			"com.prilato.dragonball.Audioplayer_1588467470_a0cbeca7f9.PlaylistManager";
	// Named intents
	private static final String ACTION_LOAD = ACTION_NAME_PREFIX + "action.LOAD",
							    ACTION_EXPAND = ACTION_NAME_PREFIX + "action.EXPAND",
							    ACTION_SAVE = ACTION_NAME_PREFIX + "action.SAVE",
							    ACTION_CANCEL = ACTION_NAME_PREFIX + "action.CANCEL";
	// Broadcast that the playlist was just loaded
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_NAME_PREFIX
														+ "broadcast.PLAYLIST_LOADED";
	// Broadcast that the playlist was just saved to persistent storage
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_NAME_PREFIX
														+ "broadcast.PLAYLIST_SAVED";
	// Broadcast that an error occurred
	private static final String BROADCAST_ERROR = ACTION_NAME_PREFIX
												+ "broadcast.ERROR";
	// Broadcast that playlist was just expanded
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_NAME_PREFIX
															+ "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_NAME_PREFIX
															+ "broadcast.PLAYLIST_NOT_LOADED";
	// Named extras
	private static final String EXTRA_FILENAME = EXTRA_NAME_PREFIX + "extra.FILENAME",
							   EXTRA_FILES_RES_ID = EXTRA_NAME_PREFIX + "extra.FILES_RES_ID",
							   EXTRA_TITLES_RES_ID = EXTRA_NAME_PREFIX + "extra.TITLES_RES_ID",
							   EXTRA_DESCRIPTIONS_RES_ID = EXTRA_NAME_PREFIX + "extra.DESCRIPTIONS_RES_ID",
							   EXTRA_TRACK_TYPES_RES_ID = EXTRA_NAME_PREFIX + "extra.TRACK_TYPES_RES_ID",
							   EXTRA_SAVE_AFTER_EXPANDING = EXTRA_NAME_PREFIX + "extra.SAVE_AFTER_EXPANDING",
					   		   EXTRA_MAX_AGE_MILLISECS = EXTRA_NAME_PREFIX + "extra.MAX_AGE_MILLISECS",
					   		   EXTRA_PLAYLIST_ID = EXTRA_NAME_PREFIX + "extra.PLAYLIST_ID",
					   		   EXTRA_STATUS = EXTRA_NAME_PREFIX + "extra.STATUS";

	/*
	 * Fields
	 */
	
	// Cached instance of current playlist
	private static Playlist currentPlaylist;

	// Interface to whatever receivers are listening to it
	private LocalBroadcastManager broadcastManager;

	
	// Playlist loading
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;	
	private volatile boolean cancelled; // Whether or not to abandon processing
	
	/*
	 * Static methods
	 */
	
	// Public API for other classes wishing to start the service to load a new playlist

	static Intent createLoadIntent(Context context, String filename) {
		// Construct the load request
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588467470_a0cbeca7f9_PlaylistManager.class);
		// The zero max age set below turns off the staleness check in loadPlaylist, so a saved
		// file is accepted however old it is.
		intent.putExtra(EXTRA_FILENAME, filename);
		// No age limit on the loaded file
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

		return intent;
	}
	
	/**
	 * Every action and broadcast name of this service starts with this prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_NAME_PREFIX;
	}

	/*
	 * Constructors
	 */
	
	public Audioplayer_1588467470_a0cbeca7f9_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Audioplayer_1588467470_a0cbeca7f9_PlaylistManager");
	}
	
	/*
	 * Private methods
	 */ 	
	
	private void setStatus(PlaylistStatus statusToSet) {
		// Make a copy in the object
		status = statusToSet;
		// Make a copy in preferences so that static readers can see it
		saveStatus("STATUS", status);		
	}	

	// Accessors

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status, so it works without a service instance and reports the last
	 * status any instance wrote.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		// EXPANDING counts as loading here and also as saving in isSaving.
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}	
	
	/*
	 * Private methods
	 */
	
	private Playlist loadPlaylist(String filename,
								  long maxAgeMillis) {
	
		// Stays null unless the file was read and built; the status set along the way tells
		// callers why.
		Playlist result = null;

		// Initialize the loader
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long t = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled read leaves the status at LOADING and returns null; a failed one sets
				// ERROR_LOADING.
				boolean aborted = (loader.isCancelled() || loader.hasFailed());
				if (!aborted) {
					// Consider the load successful only if it conforms to the caller's constraints
					long deltaT = t - loader.timestamp;
					// deltaT is the file's age. A timestamp in the future gives a negative delta
					// and also counts as stale. For example, with a one-day limit of 86,400,000
					// ms, a file written 25 hours ago gives 90,000,000 and is STALE.
					boolean exceedsMaxAge = ((deltaT < 0) || (deltaT > maxAgeMillis));
					// Update the status
					if (maxAgeMillis > 0l) {
						// Only a positive limit is enforced; a zero or negative maxAgeMillis goes
						// to the else branch and builds regardless of age.
						if (exceedsMaxAge) {
							setStatus(PlaylistStatus.STALE);
						} else {
							result = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(result);
						}
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, kept apart from other I/O failures.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}	
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME,
																	  ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS",
																PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * The cached playlist is static and shared by all instances; expand and save both read it.
	 */
	static void setCurrentPlaylist(Playlist nowPlaylist) {
		currentPlaylist = nowPlaylist;
	}
	
	// Utility methods

	private void savePlaylist(Playlist playlistToSave, String filename) {
		// Every path that does not reach SAVED ends in ERROR_SAVING and an error broadcast,
		// including a null playlist and a null or empty filename.
		boolean completed = false;
		// Precondition check
		if (playlistToSave != null) {
			if ((filename != null) && (!"".equals(filename))) {
				setStatus(PlaylistStatus.SAVING);
				loader = new Playlist.PlaylistLoader(playlistToSave);
				if (loader != null) {
					try {
						loader.save(this, filename);
						completed = true;
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(filename);
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					return;
				}
			}
		}
		if (!completed) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// Signal the caller with the specified file and no playlist ID
			broadcastError(filename, null); 
		}
	}

	// Callbacks
	
	private void broadcastError(String filename, String playlistId) {
		// Construct the intent to broadcast
		Intent intent = new Intent();
		// Error broadcasts carry the current status name so receivers can tell which step failed.
		// Filename and ID are added only when non-null.
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Fields describing the error
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		// Send it
		broadcastManager.sendBroadcast(intent);		
	}

	private void broadcastPlaylistSaved(String filename) {
		// Construct the intent to broadcast
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Fields describing the playlist		
		intent.putExtra(EXTRA_FILENAME, filename);
		// Send it
		broadcastManager.sendBroadcast(intent);
	}	
	
	private void saveStatus(String key,
						   PlaylistStatus status) {

		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME,
													   ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor mutator = prefs.edit();
			if (mutator != null) {
				mutator.putString(key, status.name());
				// commit writes synchronously, so readStatus in other components sees the new
				// value as soon as this returns.
				mutator.commit();
			}
		}
	}
	
	/* 
	 * IntentService
	 */

	@Override
	public void onCreate() {
		super.onCreate();
		// Set up broadcaster
		broadcastManager = LocalBroadcastManager.getInstance(this); 
	}

	/**
	 * Runs on the main thread and cancels through flags. A loader is spared while SAVING, but a
	 * running expander is cancelled in every state.
	 */
	@Override
	public void onDestroy() {
		// Stop both workers if they are still running
		if (status != PlaylistStatus.SAVING) { // A save in progress is left to finish
			if ((loader != null) &&
				(loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if ((expander != null) &&
			(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}			
		// Invoke super
		super.onDestroy();
	}

	/**
	 * IntentService calls this on its worker thread, one intent at a time, in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is persisted before the filename is checked, so readers see it even for
            	// a rejected request.
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra the one-day default applies; createLoadIntent always sets 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                										DEFAULT_MAX_AGE);
                if ((filename != null) && (!"".equals(filename))) {
        			Playlist result = loadPlaylist(filename, maxAge);
        			// Check for cancellation
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Cancellation outranks a loaded result. The result is then dropped
						// without being cached.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Send the failure notification
						broadcastError(filename, null); 						
					} else {
			            // Signal the result
						if (result != null) {
				            // Cache it for later use in expansion and saving
							if (result != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Remember it for future activities
								currentPlaylist = result;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING after an aborted read.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Send the failure notification
					broadcastError(filename, null); 
				}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expansion works from the cached playlist. Without one it ends in ERROR_EXPANDING
            	// with an error broadcast carrying neither filename nor ID.
            	Playlist playlist = currentPlaylist;
            	if (playlist != null) {
	        		String playlistId = null;
	        		boolean autoSave = false;                		 
	                // Get expansion data
	        		playlistId = playlist.id;
	                // Each array ID must be passed. The default of 0 is not a valid resource ID,
	                // and getStringArray throws Resources.NotFoundException for it.
	                int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID,
	                										 0),
	                    titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
	                    										0),
	                	descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
	                											 	  0), 
	                    trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
	                    										0);
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
		            // Expand (I/O bound)
					if (!"".equals(filename)) {
						// Autosave is honoured only when the filename is not the empty string.
						autoSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
														  false);
					}	            		        			
					Playlist result = null;
	            	// The cancel flag is checked before expansion and again after it; a later cancel
	            	// also reaches the expander through expander.cancel().
	            	if (!cancelled) { // Check to see if user changed mind
	    				if (playlist != null) {
	    					Resources resources = getResources();
	    					if (resources != null) {
								this.expander = new Playlist.PlaylistExpander(playlist.id,
																			playlist.name);
				                if (this.expander != null) {
									String[] files = resources.getStringArray(filesResourceId),
									     titles = resources.getStringArray(titlesResourceId),
									     descriptions = resources.getStringArray(descriptionsResourceId),
									     trackTypes = resources.getStringArray(trackTypesResourceId);
									Playlist.PlaylistExpander expander = this.expander;
									// Copies the source playlist's description, artwork, author and
									// category so the expanded playlist keeps them.
									expander.description = playlist.description;
									expander.artwork = playlist.artwork;
									expander.author = playlist.author;
									expander.category = playlist.category;
									// The arrays are passed in this order: files, titles,
									// descriptions, track types.
									result = expander.addTracks(files,
	  										   titles,
	  										   descriptions,
	  										   trackTypes).build();
				                }
	    					}
	    				}
	            	} else { // Cancelled
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlist.id);
	            		return;
	            	}
					// Check for cancellation
					if (cancelled || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Send the failure notification
						broadcastError(null, playlistId); 					
					} else {
			            // Signal the result
						if (result != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the playlist as it was before expansion; the
							// expanded result becomes current just below.
							AudioService.onPlaylistExpanded(playlist);
				    		if (result != null) {
				    			Intent broadcast = new Intent();
				    			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Expanded playlist becomes current playlist
								currentPlaylist = result;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
								broadcastManager.sendBroadcast(broadcast);
				    		}
							// Save playlist if requested
							if (autoSave) {
								// The save follows the EXPANDED broadcast and reports through
								// savePlaylist's own SAVED or error broadcast.
								savePlaylist(result,
											 filename);
							}								
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							// Send the failure notification
							broadcastError(null, playlistId); 
						}
					}
            	} else {
            		// Missing current playlist
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// SAVING is persisted before savePlaylist checks its inputs, and savePlaylist sets
            	// it again.
            	setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
            	Playlist playlist = currentPlaylist;
           		// Saves whatever playlist is cached; a null one ends in ERROR_SAVING.
           		savePlaylist(playlist,
						 	 filename);
            } else if (ACTION_CANCEL.equals(action)) {
            		// Cancellation is handled in onStartCommand
            }
        }
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Cancel is handled here on the main thread because onHandleIntent would only see this
			// intent after the current request finished.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf without a start ID stops the service even with requests still queued.
				this.stopSelf();
			}
		}
		// The CANCEL intent is still queued through super; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}		
}
