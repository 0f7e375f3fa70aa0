/*
 * Keeps an in-memory map of downloaded audio files keyed by source URI and persists it to named
 * cache files through separate saver, loader and updater services. It also drives a file
 * downloader and relays every outcome as local broadcasts. Work arrives through start intents, a
 * binder or the public methods; results come back only through the four receivers registered in
 * onCreate, so those must be in place before any worker starts. currentFileName names the file the
 * live map belongs to, pendingSaveName and pendingLoadName suppress repeat requests, and
 * lastModifiedTime against lastSavedTime decides whether a save is due. pendingUrls and
 * activeDownloads decide when to leave the foreground, and a static registry of maps by file name
 * holds maps handed to saves and picked up after loads.
 */
package com.vellalix;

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
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    // ── Cache state ─────────────────────────────────────────────────────

    private String currentFileName = "";
    /**
     * queuedFileName names a cache file whose load waits for the save in flight to end; the saver
     * receiver starts it after any save outcome, and loadFile clears it. currentFileName, just
     * above, is the file the live map belongs to and the default target of save and load commands;
     * empty means the map has no file yet.
     */
    private String queuedFileName = "";

    /**
     * Set to the clock on every item status change and on each load or merge; compared with
     * lastSavedTime in hasChanges.
     */
    private long lastModifiedTime;
    /**
     * Advanced only by a confirmed save, to that save's start time. Example: a change at 1000, a
     * save started at 1200 and another change at 1300; after confirmation lastSavedTime is 1200,
     * and 1300 > 1200 keeps hasChanges true.
     */
    private long lastSavedTime;

    // ── Pending downloads ────────────────────────────────────────────────

    private Set<String> pendingUrls;

    // ── Status listening ──────────────────────────────────────────

    private AudioCacheApi.StatusListener statusListener;

    // ── Async tasks ─────────────────────────────────────────────────────

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Receivers are created and registered in onCreate only while null, and set back to null in
     * onDestroy after unregistering, so a second onCreate never registers a duplicate.
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * File name of the save in flight, or empty. startSaver refuses a second save of the same name
     * while it is set, and the saver receiver ignores results for any other name.
     */
    private String pendingSaveName;
    /**
     * When the save in flight started; changes made after it are not in that save.
     */
    private long pendingSaveTime;

    /**
     * Handles loader results for both plain loads and merge-and-delete loads, which are told apart
     * by the MERGE_AND_DELETE extra.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * File name of the plain load in flight, or empty; loadFile drops repeat requests against it,
     * and cancel, not-found and error results count only when they match it.
     */
    private String pendingLoadName;

    /**
     * Receives progress and outcome broadcasts from FileDownloader for the downloads this service
     * starts.
     */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Receives results from AudioCacheUpdater, which records downloads belonging to a cache file
     * other than the current one.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    // ── Download Notification ───────────────────────────────────────────

    private int activeDownloads;
    /**
     * Reposts the shared download notification with progress, under the same id the foreground
     * call used.
     */
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so each progress update changes the existing notification instead of
     * adding a new one.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Creates the low-importance, silent notification channel the download notification needs on
     * API 26 and later. It then makes sure a usable map exists with this service's status listener
     * attached, and registers the four local receivers. Every worker reports back only through
     * local broadcasts, so these registrations are what connect this service to its results.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Recreate the cache map if it is missing or the shared empty instance
        if (cache == null || cache == AudioCacheMap.NONE) {
            cache = new AudioCacheMap(getDefaultCacheSize(), evictionListener);
        }
        cache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.vellalix.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.vellalix.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.vellalix.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.vellalix.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.vellalix.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.vellalix.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.vellalix.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.vellalix.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                pendingSaveName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.vellalix.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.vellalix.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.vellalix.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.vellalix.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                pendingLoadName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.vellalix.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.vellalix.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.vellalix.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }

    }

    /**
     * Counts one more running download and puts the service in the foreground. The receivers
     * decrement the count on completion, cancellation or error and call stopForeground once it
     * reaches zero, so each increment needs exactly one matching completion.
     */
    private void startForegroundDownload(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Dispatches start intents by action. For save and load, a missing or empty FILENAME extra
     * falls back to currentFileName; with neither, the empty-name checks further on make it a
     * no-op. ONLY_IF_CHANGED makes a save depend on hasChanges, and START and SET_ITEM only start
     * the service. START_NOT_STICKY keeps the system from restarting the service by itself after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.vellalix.AudioCache.action.START")) {
            // Nothing to do

        } else if (action.equals("com.vellalix.AudioCache.action.SAVE_CACHE")) {
            String name = intent.getStringExtra("com.vellalix.extra.FILENAME");
            if ((name == null || name.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                name = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.vellalix.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanges()) {
                saveCache(name);
            }

        } else if (action.equals("com.vellalix.AudioCache.action.LOAD_CACHE")) {
            String name = intent.getStringExtra("com.vellalix.extra.FILENAME");
            if ((name == null || name.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                name = currentFileName;
            }
            loadFile(name);

        } else if (action.equals("com.vellalix.AudioCache.action.SET_ITEM")) {
            // Nothing to do

        } else if (action.equals("com.vellalix.AudioCache.action.DOWNLOAD")) {
            startDownload(
                    intent.getStringExtra("com.vellalix.extra.FROM_URI"),
                    intent.getBooleanExtra("com.vellalix.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.vellalix.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.vellalix.extra.AUTOPLAY_INTENT"));

        } else if (action.equals("com.vellalix.AudioCache.action.DELETE")) {
            deleteFile(intent.getStringExtra("com.vellalix.extra.FROM_URI"));
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Saves the live map under currentFileName only when there are unsaved changes; with no
     * current name, startSaver returns without doing anything. Called when downloads drain and on
     * destroy.
     */
    private void flushIfChanged() {
        if (hasChanges()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Starts a save of the live map whatever hasChanges says; callers that need the change check
     * use flushIfChanged.
     */
    private void saveCache(String name) {
        startSaver(name, cache);
    }

    /**
     * Registers the map under the name before starting the saver, because the intent carries only
     * the name. A repeat request for the name already being saved is dropped. A different name
     * replaces pendingSaveName, and from then on results for the earlier name are ignored. The
     * start time stored here becomes lastSavedTime once the save is confirmed.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0 || map == null) return;
        if (fileName.equals(pendingSaveName)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerMap(fileName, map);
        intent.putExtra("com.vellalix.extra.FILENAME", fileName);
        pendingSaveName = fileName;
        pendingSaveTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Asks the loader service to read the named file, and the result comes back to the loader
     * receiver. Empty names and a repeat of the load in flight are dropped. A queued name equal to
     * this one is cleared, since its load is now under way.
     */
    final void loadFile(String fileName) {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(pendingLoadName)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.vellalix.extra.FILENAME", fileName);
        pendingLoadName = fileName;
        startService(intent);
        if (fileName.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }

    // ── Map registry ────────────────────────────────────────────────────

    private static Map<String, AudioCacheMap> loadedCaches;

    /**
     * loadedCaches is a static ConcurrentHashMap keyed by cache file name and created on first
     * registration, so its maps outlive any one service instance and are reachable through getMap.
     * Passing a null map removes the entry, and a null or empty name is ignored.
     */
    public static void registerMap(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0) return;
        if (loadedCaches == null) {
            loadedCaches = new ConcurrentHashMap<>();
        }
        if (loadedCaches != null) {
            if (map != null) {
                loadedCaches.put(fileName, map);
            } else {
                loadedCaches.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, and for names
     * with no entry.
     */
    public static AudioCacheMap getMap(String fileName) {
        if (fileName == null || fileName.length() <= 0
                || loadedCaches == null) {
            return null;
        }
        return loadedCaches.get(fileName);
    }

    /**
     * Starts a loader run that, once it reports LOADED, folds the named file's map together with
     * the live one and deletes the named file. The run is skipped when the name was earlier marked
     * not found in the service preferences, or when it is the current file. fileName must not be
     * null, since its length is read before any check.
     */
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() <= 0) return;
        boolean notFound = false;
        if (fileName.length() > 0) {
            SharedPreferences prefs = getSharedPreferences(
                    AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean(
                        "notfound_".concat(String.valueOf(fileName)),
                        false);
            }
        }
        if (notFound) return;
        if (fileName.equals(currentFileName)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.vellalix.extra.FILENAME", fileName);
        intent.putExtra("com.vellalix.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Makes fileName current. With no registered map for it, an empty map is created and
     * registered, and a load from disk is requested; the loaded data arrives later through the
     * loader receiver. With a registered map, that map takes over this service's listeners and,
     * when couldBeNew is set, absorbs the live map's entries so in-memory items carry over.
     * currentFileName is updated last in both cases.
     */
    private void switchCurrent(String fileName, boolean couldBeNew) {
        AudioCacheMap map = getMap(fileName);
        if (map == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), evictionListener);
            cache.statusListener = cacheStatusListener;
            registerMap(fileName, cache);
            loadFile(fileName);
        } else {
            map.evictionListener = evictionListener;
            map.statusListener = cacheStatusListener;
            if (couldBeNew && cache != null && map != cache) {
                map.mergeFrom(cache);
            }
            cache = map;
        }
        currentFileName = fileName;
    }

    /**
     * Leaving a named file first registers and saves the live map under the old name, then
     * switches without merging, so the old file keeps its items. When the live map has no name
     * yet, it is merged into the new file's map instead. With no live map at all, the switch also
     * skips merging. A name equal to the current one does nothing, and fileName must not be null.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() <= 0) return;
        if (cache != null) {
            if (fileName.equals(currentFileName)) return;
            if (currentFileName != null && currentFileName.length() > 0) {
                registerMap(currentFileName, cache);
                saveCache(currentFileName);
            } else {
                switchCurrent(fileName, true);
                return;
            }
        }
        switchCurrent(fileName, false);
    }

    /**
     * True when a status change, load or merge happened after the start of the last confirmed
     * save. Both times start at zero, so a fresh service reports no changes until something is
     * modified.
     */
    private boolean hasChanges() {
        return lastModifiedTime > lastSavedTime;
    }

    /**
     * The set is created lazily and set back to null by the receivers when it empties; adding a
     * URI twice keeps one entry.
     */
    private void trackPending(String fromUri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(fromUri);
    }

    /**
     * A URI is pending from the start of its download until a receiver sees its completion,
     * cancellation or error. startDownload returns early for pending URIs, so it neither starts
     * nor counts a second download for one.
     */
    final boolean isPending(String fromUri) {
        return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
    }

    // ── Downloads ───────────────────────────────────────────────────────

    public final boolean download(String fromUri) {
        // Plain download: no overwrite, no autoplay, no autoplay intent.
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Lazily builds the single ongoing builder on the channel created in onCreate, alerting only
     * once. Later calls return the same builder, so text and progress set by one caller stay until
     * another caller changes them.
     */
    private NotificationCompat.Builder createBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, when an existing cached file meets the
     * request, or when a download was started. Returns false when there is no map, the URI is null
     * or empty, or storage is unavailable. Without overwrite, a cached entry whose file still
     * exists is marked READY and reported as ALREADY_IN_CACHE instead of being fetched again; if
     * its file is gone, it is downloaded afresh.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay,
                                        PendingIntent autoplayIntent) {
        if (isPending(fromUri)) return true;

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite) {
                if (cache.contains(fromUri)) {
                    String existingPath = cache.getPath(fromUri);
                    if (new File(existingPath).exists()) {
                        cache.setState(fromUri, CacheItem.CacheState.READY);
                        broadcastAlreadyCached(fromUri, existingPath);
                        return true;
                    }
                }
            }

            // Before the downloader starts, the item gets a new temporary path, and that path is
            // what the downloader is told to write to; the directory is created first. The current
            // file name travels with the request, and FileDownloaderReceiver compares it with
            // currentFileName when results arrive.
            if (StorageUtils.isAvailable()) {
                cache.setState(fromUri, CacheItem.CacheState.QUEUED);
                new File(cache.getDir()).mkdirs();
                String tempPath = cache.newTempPath(fromUri);
                cache.setPath(fromUri, tempPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.vellalix.extra.FROM_URI", fromUri);
                intent.putExtra("com.vellalix.extra.TO_PATH", cache.getPath(fromUri));
                intent.putExtra("com.vellalix.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.vellalix.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.vellalix.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.vellalix.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.vellalix.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.vellalix.extra.OVERWRITE", false);

                // HTML is named to the downloader as an unacceptable MIME type, alongside the
                // audio Accept header.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.vellalix.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                // The empty content text resets any file name left on the shared builder by an
                // earlier download's progress.
                startForegroundDownload(createBuilder().setContentText("").build());
                startService(intent);
                trackPending(fromUri);
                return true;
            }
        }

        return false;
    }

    /**
     * Cancels only a QUEUED or DOWNLOADING item by sending a cancel request to FileDownloader. Its
     * CANCELLED broadcast is what updates the state and releases the foreground count.
     */
    public final void cancelDownload(String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) return;
        CacheItem.CacheState state = cache.getState(fromUri);
        if (state == CacheItem.CacheState.QUEUED
                || state == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.vellalix.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.vellalix.extra.FROM_URI", fromUri);
            intent.putExtra("com.vellalix.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.vellalix.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intent);
        }
    }

    // ── Deletion ───────────────────────────────────────────────────────

    public final boolean deleteFile(String fromUri) {
        // Returns false when there is no map, no URI, no storage or no entry. Otherwise it returns
        // true as soon as deletion is set up, before the file is gone, and the outcome arrives
        // later as DELETED or an error broadcast. The entry stays in the map, unpinned and set to
        // READY. When its file is already missing that happens at once with no broadcast, and an
        // empty path changes nothing.
        if (cache == null || fromUri == null || fromUri.length() <= 0) return false;
        if (!StorageUtils.isAvailable()) return false;

        if (!cache.contains(fromUri)) return false;

        String path = cache.getPath(fromUri);

        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                // The callback runs after the background delete and reads the cache field at that
                // time, not the map that held the entry when deletion began.
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onDeleted(boolean success) {
                        if (success) {
                            cache.setPinned(fromUri, false);
                            cache.setState(fromUri, CacheItem.CacheState.READY);
                            broadcastDeleted(fromUri, path);
                        } else {
                            reportErrorFor(fromUri,
                                    getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                cache.setPinned(fromUri, false);
                cache.setState(fromUri, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    // ── Cache accessors (delegate to cache) ──────────────────────────────

    public final String getCacheDirectory() {
        // These accessors forward to the live map and return a neutral default when it is null,
        // which is the case after onDestroy.
        if (cache != null) {
            return cache.getDir();
        }
        return "";
    }

    /**
     * With no map, an empty item from CacheItem.empty() is returned rather than null.
     */
    public final CacheItem getItem(String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean isDownloaded(String fromUri) {
        if (cache != null) {
            return cache.isDownloaded(fromUri);
        }
        return false;
    }

    public final boolean isCached(String fromUri) {
        if (cache != null) {
            return cache.contains(fromUri);
        }
        return false;
    }

    /**
     * The setters below are dropped without effect when there is no map.
     */
    public final void setPinned(String fromUri, boolean pinned) {
        if (cache != null) {
            cache.setPinned(fromUri, pinned);
        }
    }

    public final void setProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    public final void setState(String fromUri, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(fromUri, state);
        }
    }

    public final void setProgressState(String fromUri, int progress, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setProgressState(fromUri, progress, state);
        }
    }

    public final String getPath(String fromUri) {
        if (cache != null) {
            return cache.getPath(fromUri);
        }
        return "";
    }

    public final String getTempPath(String fromUri) {
        if (cache != null) {
            return cache.getTempPath(fromUri);
        }
        return "";
    }

    // ── Eviction handler ────────────────────────────────────────────────

    private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener() {
        // Turns an eviction by the map into a DELETED broadcast when the evicted file was removed,
        // or into an error broadcast naming the path when it was not.
        @Override
        public void onEvict(String key, String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, filePath);
            } else {
                reportErrorFor(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Declared after evictionListener because field initializers run in textual order, and placed
     * earlier it would be given a null listener. The status listener is attached in onCreate, not
     * here.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), evictionListener);

    // ── Cache status listener ──

    private StatusListener cacheStatusListener = new StatusListener() {
        // Each state change marks the map as modified for hasChanges, is broadcast as
        // STATUS_CHANGE with the state's enum name and the key, and is passed to the external
        // listener when one is set. Attached to every map that becomes live.
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            lastModifiedTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.vellalix.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.vellalix.extra.STATUS", state.name());
            intent.putExtra("com.vellalix.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    };

    // ── Cleanup ──────────────────────────────────────────────────────────

    @Override
    public void onDestroy() {
        // Receivers are removed first, then a save of any unsaved changes is started. The saver
        // runs as its own service and can finish after this one is gone, but its result is no
        // longer received here. Listeners are detached because the map can stay reachable through
        // the static registry, and nulling cache makes the accessors return their defaults.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        flushIfChanged();

        if (cache != null) {
            cache.statusListener = null;
            cache.evictionListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    /**
     * Only defers to the base class; removing the task triggers no work of this service's own.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Only defers to the base class; low memory does not shrink or save the map.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    // ── Binder ──────────────────────────────────────────────────────────

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new CacheBinder wrapping this service.
        return new CacheBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    // ── Broadcasts ──────────────────────────────────────────────────────

    final void broadcastDownloaded(String fromUri, String toPath) {
        // Every notification from this service goes through LocalBroadcastManager, so it stays
        // inside the app process, and each one carries CATEGORY_DEFAULT next to its action.
        Intent intent = new Intent();
        intent.setAction("com.vellalix.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.vellalix.extra.FROM_URI", fromUri);
        intent.putExtra("com.vellalix.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of DOWNLOADED when a download request is met by a file already in the cache,
     * with that file's path.
     */
    private void broadcastAlreadyCached(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.vellalix.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.vellalix.extra.FROM_URI", fromUri);
        intent.putExtra("com.vellalix.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load of the current file and after a successful merge load.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.vellalix.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.vellalix.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled saves and cancelled loads, carrying the file name.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.vellalix.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.vellalix.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used both for explicit deletion and for eviction by the map.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.vellalix.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.vellalix.extra.FROM_URI", fromUri);
        intent.putExtra("com.vellalix.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message, used where no key or text is at hand,
     * such as failed saves and loads.
     */
    final void reportError() {
        Intent intent = new Intent();
        intent.setAction("com.vellalix.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.vellalix.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error tied to one key and carrying a readable message.
     */
    final void reportErrorFor(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.vellalix.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.vellalix.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.vellalix.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    // ── Receivers ───────────────────────────────────────────────────────

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Results for any name other than pendingSaveName are ignored. Every outcome clears
         * pendingSaveName, so a new save of that name can start, and then starts the queued load
         * if one waits, so that load begins only after the save has ended. Cancel and error leave
         * lastSavedTime alone, so hasChanges stays true and the next flush saves again.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.vellalix.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.vellalix.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    // Only a confirmed save advances lastSavedTime, to the time it started, which
                    // is what turns hasChanges false.
                    lastSavedTime = pendingSaveTime;
                    Intent saved = new Intent();
                    saved.setAction("com.vellalix.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.vellalix.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(saved);
                    pendingSaveName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.vellalix.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.vellalix.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    broadcastCancelled(fileName);
                    pendingSaveName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.vellalix.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.vellalix.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    reportError();
                    pendingSaveName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Records in the service's private preferences that the named file should not be merged again;
     * mergeAndDelete reads the same notfound_ key. apply writes in the background, and a null or
     * empty name is ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences(
                AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_".concat(String.valueOf(fileName)),
                        true);
                editor.apply();
            }
        }
    }

    /**
     * A LOADED result carrying MERGE_AND_DELETE folds the named file's registered map into the
     * live data. It is refused when the name is current or no map is registered for it. A plain
     * LOADED counts only for the current file. Errors on the merge path are dropped silently,
     * while a not-found there marks the file so it is not tried again.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.vellalix.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.vellalix.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.vellalix.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean ok = true;
                        if (fileName.length() > 0) {
                            if (fileName.equals(currentFileName)) {
                                ok = false;
                            } else {
                                AudioCacheMap freshMap = getMap(fileName);
                                if (freshMap == null) {
                                    ok = false;
                                } else {
                                    freshMap.evictionListener = evictionListener;
                                    freshMap.statusListener = cacheStatusListener;
                                    // The live map's items are merged into the loaded map, which
                                    // then replaces it and is registered under the current name,
                                    // so the current file's registry entry points at the merged
                                    // data.
                                    if (freshMap != cache && cache != null) {
                                        freshMap.mergeFrom(cache);
                                    }
                                    cache = freshMap;
                                    registerMap(currentFileName, cache);
                                    // The merged-away file lives in the app's private files
                                    // directory. It is deleted in the background with the result
                                    // ignored, marked not found so mergeAndDelete skips it later,
                                    // and dropped from the registry.
                                    File obsoleteFile = getFileStreamPath(fileName);
                                    String obsoletePath = obsoleteFile.getAbsolutePath();
                                    if (obsoleteFile.exists()) {
                                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                            @Override
                                            public void onDeleted(boolean success) { }
                                        }).execute(obsoletePath);
                                    }
                                    markNotFound(AudioCacheService.this, fileName);
                                    if (loadedCaches != null) {
                                        loadedCaches.remove(fileName);
                                    }
                                }
                            }
                        }
                        // A successful merge counts as an unsaved change, so the next flush writes
                        // the merged map under the current name. pendingLoadName is left alone,
                        // since mergeAndDelete never set it.
                        if (ok) {
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                        return;
                    }
                    // switchCurrent runs while pendingLoadName still holds this name, so if no map
                    // was registered, the load it would request is dropped as a repeat. With a
                    // registered map, items gathered in memory while loading are merged into it.
                    // The load also counts as a change, so the next flush saves the combined map.
                    if (fileName.equals(currentFileName)) {
                        switchCurrent(fileName, true);
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        lastModifiedTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.vellalix.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.vellalix.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingLoadName)) {
                    broadcastCancelled(fileName);
                    pendingLoadName = "";
                }
            } else if ("com.vellalix.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.vellalix.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.vellalix.extra.MERGE_AND_DELETE", false);
                // A plain load of a missing file is reported as a generic error; currentFileName
                // and the live map are left as they are.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(pendingLoadName)) {
                    reportError();
                    pendingLoadName = "";
                }
            } else if ("com.vellalix.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.vellalix.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.vellalix.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete
                        && fileName != null && fileName.equals(pendingLoadName)) {
                    reportError();
                    pendingLoadName = "";
                }
            }
        }
    }

    // ── AudioCacheUpdater broadcast receiver ─────────────────────────────

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles AudioCacheUpdater results for downloads recorded into a non-current cache file.
         * On SAVED it fires the autoplay intent carried over from the download and reports
         * DOWNLOADED. If the URI is still pending, it also removes it and counts the download
         * down; cancel and error do only that bookkeeping. A URI already removed by the download
         * receiver is not counted down again here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.vellalix.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.vellalix.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.vellalix.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(
                            "com.vellalix.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.vellalix.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            // A cancelled PendingIntent only means there is nothing to start; the
                            // download is still reported as done.
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // No action
                            }
                        }
                    }
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        // When the last download ends, the count is clamped at zero, unsaved
                        // changes are saved, and the foreground notification is removed.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            flushIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.vellalix.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.vellalix.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            flushIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.vellalix.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.vellalix.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            flushIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // ── FileDownloader broadcast receiver ─────────────────────────────────

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles FileDownloader events. Each event names the cache file that was current when its
         * download started, and it acts on the live map only when that file is still current or
         * the live map already holds the key as downloaded. Completion, cancellation and error for
         * the current file or a pending URI count one download down; at zero, unsaved changes are
         * flushed and the foreground state is dropped.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.vellalix.extra.AUDIO_CACHE_FILENAME");
            // A download started under one file and finished after switching to another is not
            // current, and a null name never matches.
            boolean isCurrentFile = fileName != null && fileName.equals(currentFileName);

            if ("com.vellalix.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.vellalix.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.vellalix.extra.TO_PATH");
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Re-adding a URI that startDownload already tracked leaves one entry in
                        // the set.
                        trackPending(fromUri);
                        Intent newIntent = new Intent();
                        newIntent.setAction("com.vellalix.AudioCache.broadcast.DOWNLOADING");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra("com.vellalix.extra.FROM_URI", fromUri);
                        newIntent.putExtra("com.vellalix.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(newIntent);
                    }
                }
            }

            if ("com.vellalix.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.vellalix.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.vellalix.extra.TO_PATH");
                        // A finished download is pinned and marked DOWNLOADED before any autoplay
                        // fires.
                        cache.setPinned(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.vellalix.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("com.vellalix.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // No action
                                }
                            }
                        }

                        boolean notifyDone = false;
                        if (isCurrentFile) {
                            notifyDone = true;
                        } else if (isPending(fromUri)) {
                            notifyDone = true;
                        }
                        // Removing the URI here means a later updater result for it finds it no
                        // longer pending and does not count it down a second time.
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (notifyDone) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                flushIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the block above ran. When the file name, URI and path
                    // are all non-empty, every extra of the downloader broadcast, autoplay
                    // included, is copied into the updater request, with key, path and file name
                    // set on top.
                    if (!isCurrentFile) {
                        // Download belongs to another cache file: let the updater record it there
                        String toPath = intent.getStringExtra("com.vellalix.extra.TO_PATH");
                        boolean hasParams = fileName != null && !fileName.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty();
                        if (hasParams) {
                            Intent updaterIntent = new Intent(
                                    "com.vellalix.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.vellalix.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.vellalix.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.vellalix.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }

            } else if ("com.vellalix.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.vellalix.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.isDownloaded(fromUri)) {
                        long downloaded = intent.getLongExtra("com.vellalix.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.vellalix.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.vellalix.extra.TO_PATH");
                        String fileNameDisplay = "";
                        if (toPath != null) {
                            // The display name is the text after the last slash, or after the last
                            // backslash when there is no slash. A path ending in /cache/a1.tmp
                            // shows a1.tmp, and a path with neither separator is shown whole.
                            int pos = toPath.lastIndexOf('/');
                            if (pos < 0) pos = toPath.lastIndexOf('\\');
                            if (pos >= 0) {
                                fileNameDisplay = toPath.substring(pos + 1);
                            } else {
                                fileNameDisplay = toPath;
                            }
                        }
                        // Drawn as a determinate bar with total bytes as maximum and posted under
                        // the foreground notification's id, so it updates that notification in
                        // place.
                        Notification msg = createBuilder()
                                .setContentText(fileNameDisplay)
                                .setProgress((int) total, (int) downloaded, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, msg);
                    }
                }

            } else if ("com.vellalix.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.vellalix.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.isDownloaded(fromUri)) {
                        // The state is set before the bookkeeping, so listeners see the change
                        // even when nothing is counted down.
                        cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                        boolean shouldStop = false;
                        if (isCurrentFile) {
                            shouldStop = true;
                        } else if (isPending(fromUri)) {
                            shouldStop = true;
                        }
                        if (shouldStop) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                flushIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }

            } else if ("com.vellalix.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.vellalix.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.isDownloaded(fromUri)) {
                        cache.setState(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra(
                                "com.vellalix.extra.ERROR_MESSAGE");
                        // An error with text is forwarded with the URI as FILE; without text, the
                        // generic error is sent instead.
                        boolean hasMessage = errorMessage != null
                                && errorMessage.length() > 0;
                        if (hasMessage) {
                            Intent statusIntent = new Intent();
                            statusIntent.setAction("com.vellalix.AudioCache.broadcast.ERROR");
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            statusIntent.putExtra("com.vellalix.extra.ERROR_MESSAGE", errorMessage);
                            statusIntent.putExtra("com.vellalix.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(statusIntent);
                        } else {
                            reportError();
                        }
                        boolean shouldStop = false;
                        if (isCurrentFile) {
                            shouldStop = true;
                        } else if (isPending(fromUri)) {
                            shouldStop = true;
                        }
                        if (shouldStop) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                flushIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    // ── Default cache size ──────────────────────────────────────────────

    static int getDefaultCacheSize() {
        // Capacity handed to every AudioCacheMap this service creates, both in the field
        // initializer and when maps are recreated or switched.
        return 1024;
    }

}
