/*
 * Plays audio for a native decoding library as an Android bound service and manages a directory of
 * cached ".sls" track files. Clients drive it through the binder stub, whose methods mostly save
 * settings in shared preferences and pass them on to native calls. A separate audio thread pulls
 * decoded float PCM from native code and writes it to an AudioTrack. Cache upkeep (age expiry,
 * size limit, purging) and offline queueing run on a HandlerThread created in onCreate, so those
 * paths need onCreate to have run first. The offline list is kept as a comma-joined preference
 * string, and a daily timer pushes offline files' modification times 28 days ahead.
 */
package com.pritatec.player;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.evviren.nyarchives.R;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Bound service that plays tracks through the native "pritatec" library and keeps an on-disk
 * cache of ".sls" files in dirpath. Nearly all state is static, so it is shared across binds and
 * with the audio and handler threads.
 */
public class PritaTecService extends Service {
	static { System.loadLibrary("pritatec"); }

	/**
	 * Created by the audio thread and set back to null by that same thread when its loop ends; a
	 * new setupAudioQueue thread spins until it sees null here.
	 */
	private static AudioTrack audioTrack = null;
	private static Thread audioThread = null;
	private static HandlerThread serviceThread = null;
	/**
	 * Posts to serviceThread's looper; startOfflineQueue clears all of its pending work before
	 * posting a new offline queue request.
	 */
	private static Handler offlineHandler = null;
	/**
	 * Holds a single remote listener; registerCallback replaces any earlier one.
	 */
	public static IPritaTecCallback callback = null;
	public static AudioManager audioManager;
	public static Context ctx;
	/**
	 * Shared snapshot that native _update fills before it is sent to the callback.
	 */
	public static PlayerUpdate info = new PlayerUpdate();
	/**
	 * Playback queue from the last queue() call; load() bounds-checks against it and
	 * purgeOfflineList keeps the files of any id still in it.
	 */
	public static String[] track_ids;
	/**
	 * Checked by queue(); restored from preferences in onCreate and replaced by setToken.
	 */
	public static String token = "";
	/**
	 * Cache directory path set by createCacheDir; it keeps its previous value if external storage
	 * gives no directory.
	 */
	public static String dirpath;
	public static String uuid = "";
	public static float volumeLevel;
	/**
	 * -1 whenever nothing is loaded; set by load and reset by stop, onUnbind and onDestroy.
	 */
	public static int currentTrackIndex = -1;
	public static boolean running = false;
	public static boolean paused = false;
	/**
	 * Set by startOfflineQueue once work is posted and cleared by stopQueueOffline;
	 * getCachingStatus reads it to start the offline queue lazily.
	 */
	public static boolean offlineQueueStarted = false;

	private void log_msg(String str) {
		Log.i(getClass().getSimpleName(), str);
	}

	private void log_err(String str) {
		Log.e(getClass().getSimpleName(), str);
	}

	/**
	 * Each audioTrack helper returns quietly when there is no track or it is not initialized, and
	 * logs rather than throws IllegalStateException, so callers can use them in any state; play is
	 * also skipped when the track is already playing.
	 */
	public static void audioTrackPlay() {
		if (audioTrack == null) return;
		if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) return;
		if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) return;
		try {
			audioTrack.play();
		} catch (IllegalStateException e) { e.printStackTrace(); }
	}

	public static void audioTrackPause() {
		if (audioTrack == null) return;
		if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) return;
		if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) return;
		try {
			audioTrack.pause();
		} catch (IllegalStateException e) { e.printStackTrace(); }
	}

	public static void audioTrackFlush() {
		if (audioTrack == null) return;
		if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) return;
		try {
			audioTrack.flush();
		} catch (IllegalStateException e) { e.printStackTrace(); }
	}

	public static void audioTrackStop() {
		if (audioTrack == null) return;
		if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) return;
		try {
			audioTrack.stop();
		} catch (IllegalStateException e) { e.printStackTrace(); }
	}

	/**
	 * An uninitialized track is not released here, because of the state check.
	 */
	public static void audioTrackRelease() {
		if (audioTrack == null) return;
		if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) return;
		try {
			audioTrack.release();
		} catch (IllegalStateException e) { e.printStackTrace(); }
	}

	/**
	 * Starts a new audio thread for a stream at sampleRate; the thread first waits for the
	 * previous thread to clear audioTrack, then streams until running turns false or the thread is
	 * interrupted.
	 */
	public static void setupAudioQueue(final int sampleRate, final int outBufSize) {
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				/* wait until the previous audio track has been released */
				while (audioTrack != null)
					try { Thread.sleep(1); } catch (InterruptedException e) { e.printStackTrace(); }
					Log.i("setupAudioQueue", "PritaTec: setupAudioQueue - sampleRate:"+sampleRate+" outBufSize:"+outBufSize);

					AudioAttributes attr = new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
					AudioFormat fmt = new AudioFormat.Builder().setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).setEncoding(AudioFormat.ENCODING_PCM_FLOAT).setSampleRate(sampleRate).build();
					// A stereo float frame takes 8 bytes, so outBufSize*8 bytes hold outBufSize
					// frames, twice the outBufSize/2 frames each write delivers; e.g. outBufSize
					// 4096 gives a 32768-byte buffer and 16384-byte writes.
					audioTrack = new AudioTrack(attr, fmt, outBufSize*8, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);

					float[] buffer = new float[outBufSize];

					// Playback starts before the first write, so samples sound as soon as writes
					// arrive.
					audioTrackPlay();

					while (true) {
						// Native code fills buffer with outBufSize interleaved float samples; the
						// stop checks come after decoding, so a stop drops the block just decoded
						// instead of writing it.
						_decodeFrames(outBufSize, buffer);
						if (audioThread.isInterrupted() || !running) break;
						if (audioTrack == null || audioTrack.getState() != AudioTrack.STATE_INITIALIZED) break;
						try {
							// A blocking write paces the loop to the output rate; a write that
							// throws IllegalStateException is logged and the loop goes on.
							audioTrack.write(buffer, 0, outBufSize, AudioTrack.WRITE_BLOCKING);
						} catch (IllegalStateException e) { e.printStackTrace(); }
					}
					// The track goes with its loop. Clearing the field releases any setupAudioQueue
					// thread spinning in its wait loop.
					audioTrackRelease();
					audioTrack = null;
					Log.i("stopAudioQueue", "PritaTec - stopAudioQueue:"); }
		};
		// Releases the current track, if initialized, before the new thread starts waiting on the
		// field.
		audioTrackRelease();
		audioThread = new Thread(runnable);
		audioThread.start();
	}

	/**
	 * Refreshes the shared info from native code and sends it to the registered callback; does
	 * nothing without a callback or while stopped, and a RemoteException from a dead client is
	 * ignored.
	 */
	public static void elapsedSecondsChanged() {
		try {
			if (callback != null && running) {
				_update(info);
				callback.onUpdate(info);
			}
		} catch (RemoteException  e){} ;
	}

	private final IPritaTecService.Stub binder = new IPritaTecService.Stub() {

		// A value from 0 to 9999 taken from the clock when the stub is created;
		// promoteToForegroundWithId overrides it.
		public int notificationId = (int) (System.currentTimeMillis() % 10000);

		public boolean isRunning() { return running; }

		public boolean isPaused() { return paused; }

		// Below API 26 a bare notification is used; from 26 on, a silent channel is created and
		// the notification uses the launcher mipmap and is hidden on the lock screen.
		public void promoteToForeground() {
			if (Build.VERSION.SDK_INT < 26) {
				android.app.Notification.Builder builder = new android.app.Notification.Builder(ctx);
				Notification nfc = builder.build();

				startForeground(notificationId, nfc);
			} else {
				final NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

				String channelName = getString(R.string.app_name);
				NotificationChannel notificationChannel = new NotificationChannel("com.pritatec.service", channelName, NotificationManager.IMPORTANCE_DEFAULT);
				notificationChannel.setDescription("com.pritatec.service");
				notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
				notificationChannel.setSound(null, null);
				mNotificationManager.createNotificationChannel(notificationChannel);
				Resources res = ctx.getResources();
				// getIdentifier returns 0 when no mipmap of that name exists.
				int drawableId = res.getIdentifier("ic_launcher", "mipmap", ctx.getPackageName());
				Bitmap icon = BitmapFactoryInstrumentation.decodeResource(getResources(), drawableId);

				Intent notificationIntent = new Intent(ctx, ctx.getClass());
				PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

				android.app.Notification.Builder builder = new android.app.Notification.Builder(ctx, "com.pritatec.service")
						.setContentText("Music may play in background")
						.setSmallIcon(drawableId)
						.setLargeIcon(icon)
						.setVisibility(Notification.VISIBILITY_SECRET)
						.setContentIntent(pendingIntent);
				Notification nfc = builder.build();
				startForeground(notificationId, nfc);
			}
		}

		public void promoteToForegroundWithId(final int id) {
			notificationId = id;
			promoteToForeground();
		}

		public void registerCallback(IPritaTecCallback cb) {
			callback = cb;
		}

		// An empty value is replaced with a fixed non-empty value; the uuid is sent to native code
		// again after the token, and the token is saved so onCreate can restore it.
		public void setToken(String value) {
			if ("".equals(value)) value = "123456789";
			_setToken(value);
			_setUUID(uuid);
			token = value;
			SharedPreferences pref = ctx.getSharedPreferences("PritaTecServicePrefs", 0);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("token", token);
			editor.commit();
		}

		// Null or empty values are ignored; otherwise the id goes to native code and to the same
		// preference file onCreate reads it from.
		public void setUUID(String value) {
			if (value != null && value.length() != 0) {
				_setUUID(value);
				SharedPreferences pref = ctx.getSharedPreferences("PREF_UNIQUE_ID", 0);
				uuid = value;
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("PREF_UNIQUE_ID", uuid);
				editor.commit();
				Log.i("PritaTecService: UUID", "UUID:" + uuid);
			}
		}

		public String getUUID() { return uuid; }

		// Saved so onCreate can pass the URL to native code on the next start.
		public void setConnectUrl(String value) {
			_setConnectUrl(value);
			SharedPreferences pref = ctx.getSharedPreferences("PritaTecServicePrefs", 0);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("connect_url", value);
			editor.commit();
		}

		public void setMobileBitrate(String value) {
			 _setMobileBitrate(value);
		 }

		 // Stored as a string; removeOldFilesInCache then trims the cache against the new limit.
		 public void setCacheLimit(long limit) {
			SharedPreferences pref = ctx.getSharedPreferences("PritaTecServicePrefs", 0);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("cache_limit", Long.toString(limit));
			editor.commit();
			removeOldFilesInCache();
		}

		 public long getCacheLimit() {
			SharedPreferences pref = ctx.getSharedPreferences("PritaTecServicePrefs", 0);
			// With nothing stored, the limit is 500*1024*1024 = 524288000 bytes.
			String str = pref.getString("cache_limit", Long.toString(500*1024*1024));
			return Long.parseLong(str);
		}

		 public void setOfflineBitrate(String value) {
			 _setOfflineBitrate(value);
		 }

		 public void setCachedBitrate(String value) {
			 _setCachedBitrate(value);
		 }

		// Low-RAM devices get "1024" whatever value was requested.
		public void setLiveBitrate(String value) {
			ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
			String lowEnd = "1024";
			if (activityManager.isLowRamDevice()) value = lowEnd;
			_setLiveBitrate(value);
		}

		 public void setAdaptiveMode(String value) {
			 _setAdaptiveMode(value);
		 }

		 public void setLimitMobileData(String value) {
			 _setLimitMobileData(value);
		 }

		 public void setOfflinePlayback(String value) {
			 _setOfflinePlayback(value);
		 }

		// A missing queue or an out-of-range index makes this a no-op; running is set before the
		// native load so the audio loop and updates stay active.
		public void load(int trackNumber, float startingPos) {
			if (track_ids == null || trackNumber >= track_ids.length || trackNumber < 0) return;
			running = true;
			currentTrackIndex = trackNumber;
			_load(trackNumber, startingPos);
		}

		public void seek(float newPos) {
			_seek(newPos);
		}

		public void update(PlayerUpdate newInfo) {
			_update(newInfo);
		}

		// Ratio of current to maximum music volume, e.g. step 7 of 15 gives about 0.467; also
		// cached in volumeLevel.
		public float getVolume() {
			int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			int curVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			volumeLevel = (float)curVol/maxVol;
			return volumeLevel;
		}

		public void setVolume(float value) {
			int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			volumeLevel = value;
			// The step is truncated, so 0.5 on a 15-step stream sets step 7.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)(value*maxVol), 0);
		}

		public void setRepeatMode(int value) {
			_setRepeatMode(value);
		}

		public void stop() {
			running = false;
			currentTrackIndex = -1;
			_stop();
		}
		// paused is the inverse of the flag passed to native code.
		public void play(boolean value) {
			_play(value);
			paused = ! value;
		}

		public void requestAhead() {
			_requestAhead();
		}

		public boolean isTrackCached(int trackNumber) {
			return _isTrackCached(trackNumber);
		}

		// Queues nothing until a token has been set; after queuing it trims the cache, which
		// re-submits the queue if the size limit forces deletions.
		public void queue(String[] ids) {
			if (token == "") {
				Log.w("queue", "PritaTec - token is either invalid or have not been set");
				return;
			}
			track_ids = ids;
			_queue(track_ids, dirpath);
			removeOldFilesInCache();
		}

		public void stopQueue() {
			_stopQueue();
		}

		// Deletes every file in the cache directory, then re-queues the offline list so those
		// tracks are fetched again.
		public void clearCache() {
			try { deleteAllTracks(new File(dirpath)); } catch (Exception e) { e.printStackTrace(); }
			startOfflineQueue();
		}

        // Runs on serviceThread; deletes each id's ".sls" file unless the id is still in the
        // current playback queue.
        public void purgeOfflineList(final String[] ids){
            Handler h = new Handler(serviceThread.getLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    for (int i=0; i < ids.length; i++) {
                        if (track_ids != null && track_ids.length > 0 && Arrays.asList(track_ids).contains(ids[i])) {
                            Log.i("purgeOfflineList", "avoid purging track:" + ids[i]);
                        } else {
                            File f = new File(dirpath, ids[i] + ".sls");
                            f.delete();
                        };
                    }
                }
            });
        }

		// Adds ids to the stored offline list ("add") or takes them out ("remove"), removes
		// duplicates keeping first-seen order, saves the list and restarts offline queueing; an
		// empty ids array changes nothing, and any exception is logged and swallowed.
		public void queueOffline(final String[] ids, final String action) {
			try {
				String[] list = getOfflineList();
				List<String> slist = new ArrayList<String>();

				if (ids.length == 0) return;
				for (int i=0; i < list.length; i++) {
					// Skips empty entries, such as the single one produced by splitting an empty
					// stored string.
					if (list[i].length() != 0) slist.add(list[i]);
				};
				for (int i=0; i < ids.length; i++) {
					String id = ids[i];
					if (id.length() == 0) continue;
					if ("add".equals(action)) { slist.add(id); };
					if ("remove".equals(action)) { slist.remove(id); };
				};
				// Files are purged only on removal, and ids still in the playback queue keep their
				// files.
				if ("remove".equals(action)) purgeOfflineList(ids);

				/* Eliminate duplicate entries (keeping original order) using a Set */
				LinkedHashSet<String> hs = new LinkedHashSet<>(slist);
				List<String> lhs = new ArrayList<>(hs);

				list = new String[lhs.size()];
				for (int i=0; i < list.length; i++) list[i] = lhs.get(i);

				setOfflineList(list);
				startOfflineQueue();
			} catch (Exception e) { log_err("exception in update_offline_list(): " + e.toString()); }
		}

		public void stopQueueOffline() {
			_stopQueueOffline();
			offlineQueueStarted = false;
		}

		// Creates the cache directory first if it is missing.
		public long getAvailableSpace() {
			File dir = new File(dirpath);
			if (!dir.exists()) { createCacheDir(); dir = new File(dirpath); }
			return dir.getUsableSpace();
		}

		public long getTotalSpace() {
			File dir = new File(dirpath);
			if (!dir.exists()) { createCacheDir(); dir = new File(dirpath); }
			return dir.getTotalSpace();
		}

		// Sums the sizes of all direct entries of the cache directory; returns 0 if it cannot be
		// listed.
		public long getCacheUsed() {
			long bytesUsed = 0;
			File dir = new File(dirpath);
			if (!dir.exists()) { createCacheDir(); dir = new File(dirpath);}
			if (dir.exists()) {
				File[] files = dir.listFiles();
				if (files == null) return 0;
				for (int i = 0; i < files.length; i++) bytesUsed += files[i].length();
			}
			return bytesUsed;
		}

		// Counts only files whose name without extension is in the offline list, or whose
		// modification time lies in the future, where _renewOfflineQueue moves offline files.
		public long getOfflineStorageUsed() {
			long bytesUsed = 0;
			File dir = new File(dirpath);
			Date now = new Date();
			long curms = now.getTime();

			if (!dir.exists()) { createCacheDir(); dir = new File(dirpath); }
			if (dir.exists()) {
				String[] offline_list = getOfflineList();
				File[] files = dir.listFiles();
				if (files == null) return 0;
				for (int i = 0; i < files.length; i++) {
					String name = files[i].getName();
					// "abc.sls" becomes "abc"; a name without a dot becomes "".
					int pos = name.lastIndexOf(".");
					if (pos != -1) name = name.substring(0, pos);
					else name = "";
					boolean inlist = (offline_list != null && offline_list.length > 0 && Arrays.asList(offline_list).contains(name)) ? true : false;
					if (inlist || files[i].lastModified() > curms) bytesUsed += files[i].length();
				}
			}
			return bytesUsed;
		}

		// Reports for each id whether its ".sls" file exists, starting the offline queue first if
		// it has not been started; any exception, such as a null array, yields an empty array.
		public boolean[] getCachingStatus(String[] ids) {
			if (! offlineQueueStarted) startOfflineQueue();
			try {
				boolean[] status = new boolean[ids.length];
				for (int i=0; i < ids.length; i++) {
					File f = new File(dirpath, ids[i] + ".sls");
					status[i] = f.exists();
				};
				return status;
			} catch (Exception e) { boolean[] status = {}; return status; }
		}

		public String[] getOfflineQueue() {
			try {
				return getOfflineList();
			} catch (Exception e) { String[] status = {}; return status; }
		}

		public long getCurrentBuild() {
			return _getCurrentBuild();
		}
	};

	/**
	 * Deletes each direct entry of directory and does nothing if it is not a directory;
	 * File.delete removes only empty subdirectories.
	 */
	public static void deleteAllTracks(File directory) {
		File[] files;
		if (directory.isDirectory()){
			files = directory.listFiles();
			for (File f:files) {
				f.delete();
			}
		}
	}

	/**
	 * Lists files and reads the limit and offline list on the calling thread, then on
	 * serviceThread deletes files that are older than 28 days or that fall beyond the size limit
	 * when counted newest first.
	 */
	public static void removeOldFilesInCache() {
		File dir = new File(dirpath);

		if (! dir.exists()) return;
		SharedPreferences pref = ctx.getSharedPreferences("PritaTecServicePrefs", 0);
		final File[] files = dir.listFiles();
		if (files == null) return;
		final long limit = Long.parseLong(pref.getString("cache_limit", Long.toString(500*1024*1024)));
		final String[] ll = getOfflineList();
		Handler h = new Handler(serviceThread.getLooper());
		h.post(new Runnable() {
			@Override
			public void run() {
				long max_bytes = limit;
				// Runs before the Props are built, so offline files already carry the future
				// timestamp, sort to the front and are counted first against the limit.
				_renewOfflineQueue();
				Props[] filesProps = new Props[files.length];
				for (int i=0; i < files.length; i++) filesProps[i] = new Props(files[i]);
				Arrays.sort(filesProps);
				long bytes = 0;
				for (int i = 0; i < filesProps.length; i++) {
					Props f = filesProps[i];
					// Renewed offline files have a future timestamp, which makes secsOld negative
					// for them.
					long secsOld = (new Date().getTime() - f.updated_at)/1000;
					// 60*60*24*28 = 2419200 seconds, i.e. 28 days.
					boolean is_too_old = secsOld > 60*60*24*28;
					bytes += f.size;
					// bytes includes every file visited, deleted or not, so once the running total
					// passes the limit every older file is too fat as well; e.g. a 500 MB limit
					// with files of 300, 250 and 100 MB, newest first, gives totals 300, 550 and
					// 650, deleting the second and third.
					boolean is_too_fat = bytes > max_bytes;
					String name = f.file.getName();
					int pos = name.lastIndexOf(".");
					if (pos != -1) name = name.substring(0, pos);
					else name = "";
					boolean inlist = (ll != null && ll.length > 0 && Arrays.asList(ll).contains(name)) ? true : false;
					// Offline-listed files never expire by age, but they can still be deleted for
					// size.
					if (inlist) is_too_old = false;
					if (is_too_old || is_too_fat) {
						f.file.delete();
						Log.w("removeOldFilesInCache", "PritaTec - removing:"+name+" expired:"+is_too_old+" exceeded: "+is_too_fat);
						if (is_too_fat) {
							// After a size deletion both native queues are stopped and the
							// playback queue is submitted again, once for each such file.
							_stopQueueOffline(); _stopQueue();
							_queue(track_ids, dirpath);
						}
					}
				}
			}
		});
	}

	/**
	 * Stored as ids each followed by a comma; split drops trailing empties, so "a,b," gives [a,
	 * b], while an empty string gives one empty entry that callers skip.
	 */
	public static String[] getOfflineList() {
		SharedPreferences pref = ctx.getSharedPreferences("PritaTecServicePrefs", 0);
		String[] ll = pref.getString("offline_queue", "").split(",");
		return ll;
	}

	/**
	 * Each id is followed by a comma, e.g. [a, b] is saved as "a,b,".
	 */
	public void setOfflineList(String[] list) {
		SharedPreferences pref = ctx.getSharedPreferences("PritaTecServicePrefs", 0);
		SharedPreferences.Editor editor = pref.edit();
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<list.length; i++) {
			sb.append(list[i]);
			sb.append(",");
		}
		editor.putString("offline_queue", sb.toString());
		editor.commit();
	}

	/**
	 * Stops native offline work and clears pending posts, so a burst of calls ends in one request
	 * posted 200 ms later with the de-duplicated list; an empty list returns after stopping and
	 * leaves offlineQueueStarted as it was. Needs offlineHandler, so onCreate must have run.
	 */
	public void startOfflineQueue() {

		String[] list = getOfflineList();
		List<String> slist = new ArrayList<String>();
		_stopQueueOffline();

		/* cancel any previous queueing attempt */
		offlineHandler.removeCallbacksAndMessages(null);

		for (int i=0; i < list.length; i++) {
			if (list[i].length() != 0) slist.add(list[i]);
		};

		if (slist.size() == 0) return;

		/* Eliminate any duplicates in the offline list to be queued */
		LinkedHashSet<String> hs = new LinkedHashSet<>(slist);
		slist = new ArrayList<>(hs);

		final Object[] queue = slist.toArray();

		offlineHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				_queueOffline(queue, dirpath);
			}
		}, 200);
		offlineQueueStarted = true;
	}

	/**
	 * Sets each offline file's modification time to 28 days from now; the age check in
	 * removeOldFilesInCache and getOfflineStorageUsed both rely on this. A file that does not
	 * exist fails the set without a log entry.
	 */
	public static void _renewOfflineQueue() {
		Log.i("renewOfflineQueue", "PritaTec - renewOfflineQueue");
		String[] offline_list = getOfflineList();
		if (offline_list.length == 0) return;

		Date date = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		// 28 days matches the expiry window in removeOldFilesInCache, so a renewed file stays
		// unexpired for the whole window.
		cal.add(Calendar.DAY_OF_YEAR, 28);

		long newFileTime = cal.getTime().getTime();

		for (int i = 0; i < offline_list.length; i++) {
			if (offline_list[i].length() == 0) continue;
			File file = new File(dirpath, offline_list[i] + ".sls");
			boolean done = file.setLastModified(newFileTime);
			if (! done && file.exists()) {
				Log.i("renewOfflineQueue", "PritaTec - offline file cannot be read - name:"+offline_list[i]+" date:"+new Date(file.lastModified())+" exists:"+file.exists()+" done:"+done);
			}
		}
	}

	/**
	 * Runs the renewal at once and then every 1000*60*60*24 = 86400000 ms; each call creates a new
	 * Timer with its own thread.
	 */
	public void renewOfflineQueue() {
		TimerTask dailyTask = new TimerTask () {
			@Override
			public void run () {
				_renewOfflineQueue();
			}
		};
		// schedule the task to run starting now and then every day
		Timer timer = new Timer();
		timer.schedule (dailyTask, 0l, 1000*60*60*24);
	}

	/**
	 * onCreate calls libInit and stops the service when it returns false; onDestroy calls libExit.
	 */
	public static native boolean libInit(int sdkVersion);
	public static native boolean libExit();
	public static native void _setToken(String token);
	public static native void _setUUID(String uuid);
	public static native void _setConnectUrl(String url);
	public static native void _queue(Object[] files, String storeDir);
	public static native void _queueOffline(Object[] files, String storeDir);
	public static native boolean _isTrackCached(int trackNumber);
	public static native void _setMobileBitrate(String kbps);
	public static native void _setOfflineBitrate(String kbps);
	public static native void _setCachedBitrate(String kbps);
	public static native void _setLiveBitrate(String kbps);
	public static native void _setAdaptiveMode(String kbps);
	public static native void _setLimitMobileData(String kbps);
	public static native void _setOfflinePlayback(String kbps);
	public static native void _setRepeatMode(int mode);
	public static native void connectionType(String type);
	public static native void _stopQueueOffline();
	public static native void _stopQueue();
	public static native void _stop();
	public static native void _requestAhead();
	public static native void _play(boolean play);
	public static native void _load(int trackNumber, float secs);
	public static native void _seek(float seek);
	public static native void _update(PlayerUpdate info);
	public static native void _setVolume(float value);
	public static native void _elapsedSecondsChanged();
	public static native void _decodeFrames(int outBufSize, float[] buffer);
	public static native int _getCurrentBuild();

	/**
	 * Captures a file's timestamp and size once at construction; compareTo orders larger
	 * updated_at first.
	 */
	static class Props implements Comparable
	{
		public long updated_at;
		public long size;
		public File file;
		public Props(File file) {
			this.file = file;
			updated_at = file.lastModified();
			size = file.length();
		}
		/* newest files first */
		public int compareTo(Object o) {
			long u = ((Props)o).updated_at;
			// E.g. comparing timestamp 200 with 100 returns -1, so 200 sorts first.
			return updated_at > u ? -1 : (updated_at == u) ? 0 : 1;
		}
	};

    /**
     * Reports "mobile", "wifi" or "nil" to native code on each connectivity change; connected
     * networks of other types are reported as "wifi".
     */
    private final BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm =
                    (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null &&
                                  activeNetwork.isConnected();
			String type = "wifi";
			if (isConnected) {
				type = (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) ? "mobile" : "wifi";
				if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) type = "wifi";
			}
			else {
				log_msg("No network ");
				type = "nil";
			}
			log_msg("Network changed: " + type);
            PritaTecService.connectionType(type);
		}
	};

	/**
	 * Uses a "pritatec" folder under the app's external files directory; when that directory is
	 * unavailable, dirpath is left unchanged.
	 */
	public void createCacheDir() {
		File media = getExternalFilesDir(null);
		if (media != null) {
			File mediaDir = new File(media, "pritatec");
			if (!mediaDir.exists()) mediaDir.mkdir();
			dirpath = mediaDir.getPath();
		}
	}

	/**
	 * Order matters: ctx must be set before any preference access, dirpath before the first-run
	 * wipe, and the handler thread before any method that posts to it. A newly generated UUID
	 * marks a first run, so the cache is cleared.
	 */
	public void onCreate() {
		super.onCreate();
		log_msg("PritaTecService: onCreate");
		registerConnectionListener();
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        PritaTecService.ctx = getApplicationContext();
        createCacheDir();
		SharedPreferences pref = ctx.getSharedPreferences("PREF_UNIQUE_ID", 0);
		uuid = pref.getString("PREF_UNIQUE_ID", null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("PREF_UNIQUE_ID", uuid);
			editor.commit();
			try { deleteAllTracks(new File(dirpath)); } catch (Exception e) { e.printStackTrace(); }
		}
		Log.i("PritaTecService: UUID", "UUID:" + uuid);
		// On failure stopSelf is requested, but the rest of onCreate still runs.
		boolean OK = libInit(Integer.parseInt(Build.VERSION.SDK));
		if (! OK) {
			log_err("cannot initialize pritatec library");
			stopSelf();
		}

	    // Raises the priority of the calling thread, which here is the thread running onCreate.
	    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		renewOfflineQueue();
		serviceThread = new HandlerThread("PritaTecServiceHandlerThread");
		serviceThread.start(); 
		offlineHandler = new Handler(serviceThread.getLooper());
		SharedPreferences spref = ctx.getSharedPreferences("PritaTecServicePrefs", 0);
		String saved_url = spref.getString("connect_url", "");
		String saved_token = spref.getString("token", "");
		// Restores the values saved by setUUID, setConnectUrl and setToken.
		if (uuid != "") _setUUID(uuid);
		if (saved_url != "") _setConnectUrl(saved_url);
		if (saved_token != "") {this.token = saved_token; _setToken(saved_token);}
    }

	private void registerConnectionListener() {
		this.registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	private void unregisterConnectionListener() {
		this.unregisterReceiver(mConnReceiver);
	}
	
	/**
	 * Stops playback before unregistering the receiver and shutting down the native library.
	 */
	public void onDestroy() {
		log_msg("PritaTecService: onDestroy");
		running = false;
		currentTrackIndex = -1;
		_stop();
		unregisterConnectionListener();
		libExit();
		super.onDestroy();
	}

	public IBinder onBind(Intent intent) {
		log_msg("PritaTecService: onBind");
		return binder;
	}

	/**
	 * Removes the foreground notification and stops playback; the value from super decides whether
	 * onRebind is called later.
	 */
	public boolean onUnbind(Intent intent) {
		log_msg("PritaTecService: onUnbind");
        stopForeground(true);
		running = false;
		currentTrackIndex = -1;
		_stop();
		return super.onUnbind(intent);
	}
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

}
