package com.dranorex.fnddjtare;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that manages a cache of audio files.
 *
 * <p>The service handles downloading, caching, and loading of audio files. It:
 *   <ul>
 *     <li>Manages an in-memory cache of {@link CacheItem} entries.</li>
 *     <li>Downloads remote audio files to a local directory using {@link FileDownloader}.</li>
 *     <li>Loads and saves cache snapshots via {@link AudioCacheLoader} and {@link AudioCacheSaver}.</li>
 *     <li>Emits local broadcasts for status changes, downloads, deletions, and errors.</li>
 *   </ul>
 *
 * <p>Clients obtain a binder by binding to this service. The service runs in the
 * foreground while downloads are active and shows a download progress notification.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * Receiver for results of downloads initiated by this service.
     *
     * <p>Handles progress updates, completion, cancellation, and errors for
     * {@link FileDownloader} operations. Also launches autoplay intents and
     * kicks off background "DOWNLOADED" persistence via {@link AudioCacheUpdater}
     * when the download targets a non-current cache.</p>
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Entry point from the broadcast framework. Handles download-related actions.
         *
         * @param context ignored; uses the service's local broadcast manager
         * @param intent  incoming broadcast; action determines handling
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFileName = intent.getStringExtra("com.dranorex.fnddjtare.extra.AUDIO_CACHE_FILENAME");
            boolean updateCache = false;
            if (audioCacheFileName != null) {
                // updateCache is true only when the download was started while the same cache file
                // was current. A missing or different AUDIO_CACHE_FILENAME leaves it false. The
                // event is then used here only if currentCache happens to hold the URI.
                updateCache = audioCacheFileName.equals(currentFileName);
            }
            if ("com.dranorex.fnddjtare.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.dranorex.fnddjtare.extra.FROM_URI");
                // Events for URIs that neither belong to the current file nor exist in
                // currentCache are ignored.
                if (fromUri != null && !fromUri.isEmpty() && (updateCache || currentCache.hasItem(fromUri))) {
                    final String toPath = intent.getStringExtra("com.dranorex.fnddjtare.extra.TO_PATH");
                    currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(fromUri);
                    AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.dranorex.fnddjtare.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.dranorex.fnddjtare.extra.FROM_URI");
                if (fromUri != null && !fromUri.isEmpty()) {
                    if (updateCache || currentCache.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.dranorex.fnddjtare.extra.TO_PATH");
                        currentCache.setCached(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.dranorex.fnddjtare.extra.AUTOPLAY", false)) {
                            final PendingIntent pendingIntent =
                                    intent.getParcelableExtra("com.dranorex.fnddjtare.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try{
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException exc) {
                                    // ignored: the autoplay target is gone
                                }
                            }
                        }
                        // The decrement below must happen once per counted download. For a
                        // current-file download, updateCache forces it even if the key never
                        // reached pendingDownloads. Otherwise it happens only if the key is still
                        // pending.
                        boolean wasPending = false;
                        if (updateCache || isPending(fromUri)) {
                            wasPending = true;
                        }
                        // pendingDownloads is set back to null when it empties. isPending and
                        // addPendingDownload both treat null as an empty set.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // decrement count and save if it reaches zero
                        if (wasPending) {
                            // Every showForegroundNotification increment is paired with one
                            // decrement in a DOWNLOADED, CANCELLED or ERROR branch. The count is
                            // clamped at zero so extra results cannot drive it negative. The last
                            // finishing download saves any changes and removes the notification.
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // A download started under another cache file, or under none, is also recorded
                    // in that file through AudioCacheUpdater. If currentCache also holds the item,
                    // the block above has already removed the key from pendingDownloads. The
                    // updater's SAVED result then finds it not pending and does not decrement
                    // activeDownloads a second time.
                    if (!updateCache) {
                        // update the cache file this download belongs to
                        final String toPath = intent.getStringExtra("com.dranorex.fnddjtare.extra.TO_PATH");
                        // The updater needs a target file, a key and a path. An event missing any
                        // of them is not forwarded.
                        if (audioCacheFileName != null && !audioCacheFileName.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            final Intent updateIntent =
                                    new Intent("com.dranorex.fnddjtare.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null,
                                            AudioCacheService.this.getApplicationContext(),
                                            AudioCacheUpdater.class);
                            // All downloader extras are copied, including AUTOPLAY and
                            // AUTOPLAY_INTENT. The explicit puts that follow then set the cache
                            // file, KEY and PATH.
                            if (intent != null) updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.dranorex.fnddjtare.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            updateIntent.putExtra("com.dranorex.fnddjtare.extra.KEY", fromUri);
                            updateIntent.putExtra("com.dranorex.fnddjtare.extra.PATH", toPath);
                            // ContextCompat calls startForegroundService on API 26 and above, and
                            // startService on older versions.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            if ("com.dranorex.fnddjtare.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.dranorex.fnddjtare.extra.FROM_URI");
                if (fromUri != null && !fromUri.isEmpty() && (updateCache || currentCache.hasItem(fromUri))) {
                    final long progressBytes = intent.getLongExtra("com.dranorex.fnddjtare.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.dranorex.fnddjtare.extra.TOTAL_BYTES", 0);
                    final String toPath = intent.getStringExtra("com.dranorex.fnddjtare.extra.TO_PATH");
                    String filename = "";
                    if (toPath != null) {
                        // The file name is the part after the last separator, trying '/' first and
                        // then '\\'. For example, "/data/files/a1.mp3" gives "a1.mp3",
                        // "c:\\x\\b.mp3" gives "b.mp3", and a path with neither separator is shown
                        // whole.
                        int pos = toPath.lastIndexOf('/');
                        if (pos < 0) pos = toPath.lastIndexOf('\\');
                        filename = toPath;
                        if (pos >= 0) {
                            pos += 1;
                            filename = toPath.substring(pos);
                        }
                    }
                    // The shared builder is mutated here. The content text must be set on every
                    // use, or the previous file name stays visible.
                    final Notification notification =
                            getNotificationBuilder()
                                    .setContentText(filename)
                                    .setProgress((int)totalBytes, (int)progressBytes, false)
                                    .build();
                    // This reuses the id given to startForeground, so progress updates replace the
                    // foreground notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.dranorex.fnddjtare.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.dranorex.fnddjtare.extra.FROM_URI");
                if (fromUri != null && !fromUri.isEmpty() && (updateCache || currentCache.hasItem(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    // A cancel that was never counted as pending leaves activeDownloads unchanged.
                    if (updateCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // decrement count and save if it reaches zero
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            if ("com.dranorex.fnddjtare.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.dranorex.fnddjtare.extra.FROM_URI");
                if (fromUri != null && !fromUri.isEmpty() && (updateCache || currentCache.hasItem(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                    final String errorMessage = intent.getStringExtra("com.dranorex.fnddjtare.extra.ERROR_MESSAGE");
                    // broadcastErrorMessage(String) carries the message in the FILE extra, while
                    // broadcastError sends an empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(errorMessage);
                    } else {
                        broadcastError();
                    }
                    if (updateCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // decrement count and save if it reaches zero
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receiver for results of "SAVE" operations performed by {@link AudioCacheSaver}.
     *
     * <p>Updates {@link #lastSavedTime} and emits {@code SAVED}/{@code CANCELLED}/{@code ERROR}
     * broadcasts. After the save finishes, triggers a pending load (if {@link #pendingLoadFileName}
     * is set).</p>
     * */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Entry point from the broadcast framework. Handles saver-related actions.
         *
         * @param context ignored; uses the service's local broadcast manager
         * @param intent  incoming broadcast; action determines handling
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dranorex.fnddjtare.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // ignore if this isn't for the currently saving file
                final String fileName = intent.getStringExtra("com.dranorex.fnddjtare.extra.FILENAME");
                // Results for any file other than the one in savingFileName are ignored. This
                // includes results of saves superseded by a later saveCache call.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // record the saved status
                    lastSavedTime = System.currentTimeMillis();

                    // broadcast SAVED
                    final Intent resultsIntent = new Intent();
                    resultsIntent.setAction("com.dranorex.fnddjtare.AudioCache.broadcast.SAVED");
                    resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultsIntent.putExtra("com.dranorex.fnddjtare.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(resultsIntent);

                    // set flag to record that the saving file saved
                    savingFileName = "";

                    // perform pending load
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        // loadFile already clears pendingLoadFileName when it starts that load.
                        // This line also clears it when loadFile skipped the call because the same
                        // file was already loading.
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.dranorex.fnddjtare.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.dranorex.fnddjtare.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.dranorex.fnddjtare.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.dranorex.fnddjtare.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Receiver for results of "LOAD" operations performed by {@link AudioCacheLoader}.
     *
     * <p>Supports two modes:
     *   <ul>
     *     <li>Merge-and-delete mode: when {@code EXTRA_MERGE_AND_DELETE} is true, merge the
     *         in-memory cache into the loaded snapshot, make it current, delete the cache file,
     *         discard the snapshot registration, and note in SharedPreferences that the file is not found.</li>
     *     <li>Replace/switch mode: otherwise switch to the loaded snapshot as the current cache,
     *         merging the current in-memory items into it.</li>
     *   </ul></p>
     * */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Entry point from the broadcast framework. Handles loader-related actions.
         *
         * @param context ignored; uses the service's local broadcast manager
         * @param intent  incoming broadcast; action determines handling
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dranorex.fnddjtare.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.dranorex.fnddjtare.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.dranorex.fnddjtare.extra.MERGE_AND_DELETE", false);
                    // Merge-and-delete results come from preloadFile. They never touch
                    // loadingFileName or pendingLoadFileName.
                    if (mergeAndDelete) {
                        boolean performedMergeAndDelete = false;
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            // Merge-and-delete works only on a map already registered under
                            // fileName. If none is registered, nothing is merged, deleted or
                            // marked, and no LOADED is broadcast.
                            AudioCacheMap cache = getCache(fileName);
                            if (cache != null) {
                                cache.deleteListener = deleteListener;
                                cache.statusListener = cacheStatusListener;
                                // Items flow from the active cache into the loaded snapshot.
                                // The snapshot object, not the old current cache, survives.
                                if (cache != currentCache && currentCache != null) {
                                    cache.merge(currentCache);
                                }
                                currentCache = cache;
                                // The merged snapshot becomes the current cache but stays
                                // registered under currentFileName, not under the preloaded
                                // fileName. Its entry under fileName is dropped below, and the
                                // backing file is deleted.
                                registerCache(currentFileName, currentCache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. Deletion runs asynchronously, and its result is
                                // ignored.
                                final File tempFile = getFileStreamPath(fileName);
                                final String tempPath = tempFile.getAbsolutePath();
                                if (tempFile.exists()) {
                                    final FileDeleteTask deleteTask=
                                        new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                            @Override
                                            public void onResult(boolean success) {
                                            }
                                    });
                                    deleteTask.execute(tempPath);
                                }
                                // The not-found marker makes later preloadFile calls skip this
                                // file.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                performedMergeAndDelete = true;
                            }
                        }
                        if (performedMergeAndDelete) {
                            // The merged cache counts as changed, so the next saveIfChanged
                            // persists it under currentFileName.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // At this point loadingFileName still equals fileName. So if switchCache
                        // finds no registered map, its own loadFile(fileName) call is skipped
                        // rather than starting a second load.
                        switchCache(fileName, true);

                        // clear the pending load flag if needed
                        if (fileName.equals(pendingLoadFileName)) {
                            // This also clears a deferred load of the same file queued by an
                            // earlier request.
                            pendingLoadFileName = "";
                        }

                        // record change time for the replaced cache
                        lastChangeTime = System.currentTimeMillis();

                        // broadcast LOADED
                        broadcastLoaded(fileName);

                        // set flag to record that the loading file loaded
                        loadingFileName = "";
                    }
                }
            } else if ("com.dranorex.fnddjtare.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.dranorex.fnddjtare.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.dranorex.fnddjtare.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // For normal loads, FILE_NOT_FOUND is reported as a plain ERROR, and only for the
                // load in progress.
                final String fileName = intent.getStringExtra("com.dranorex.fnddjtare.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dranorex.fnddjtare.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A missing preload file is marked so it is not requested again. No error is
                    // broadcast for it.
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.dranorex.fnddjtare.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.dranorex.fnddjtare.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dranorex.fnddjtare.extra.MERGE_AND_DELETE", false);
                // errors of merge-and-delete loads are not reported
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Receiver for results of {@link AudioCacheUpdater} operations.
     *
     * <p>On {@code SAVED}: optionally autoplay, clear pending download bookkeeping, and
     * rebroadcast {@code DOWNLOADED}. On {@code CANCELLED}/{@code ERROR}: clear pending bookkeeping.
     * Adjusts {@link #activeDownloads} accordingly.</p>
     * */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Entry point from the broadcast framework. Handles AudioCacheUpdater actions.
         *
         * @param context unused
         * @param intent  incoming broadcast; action determines handling
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dranorex.fnddjtare.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.dranorex.fnddjtare.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.dranorex.fnddjtare.extra.PATH");

                    if (intent.getBooleanExtra("com.dranorex.fnddjtare.extra.AUTOPLAY", false)) {
                        final PendingIntent pendingIntent =
                                intent.getParcelableExtra("com.dranorex.fnddjtare.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try{
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException exc) {
                                // ignored: the autoplay target is gone
                            }
                        }
                    }

                    boolean wasPending = false;
                    // The key is still pending only if FileDownloaderReceiver did not already
                    // count this download. Checking it first keeps activeDownloads from being
                    // decremented twice.
                    if (AudioCacheService.this.isPending(key)) {
                        wasPending = true;
                    }
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.broadcastDownloaded(key, path);
                    if (wasPending) {
                        // decrement count and stop if it reaches zero
                        AudioCacheService.this.activeDownloads -= 1;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.dranorex.fnddjtare.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.dranorex.fnddjtare.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        // decrement count and stop if it reaches zero
                        AudioCacheService.this.activeDownloads -= 1;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.dranorex.fnddjtare.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.dranorex.fnddjtare.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        // decrement count and stop if it reaches zero
                        AudioCacheService.this.activeDownloads -= 1;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Status listener bridge: broadcasts per-item status changes from the active
     * {@link AudioCacheMap}, forwards them to {@link #statusListener} if set,
     * and marks unsaved changes with a timestamp.
     * */
    private AudioCacheControl.AudioCacheStatusListener cacheStatusListener =
            new AudioCacheControl.AudioCacheStatusListener() {
                @Override
                public void onStatusChanged(String key, CacheItem.Status status) {
                    // mark change time
                    lastChangeTime = System.currentTimeMillis();

                    // broadcast STATUS_CHANGE
                    final Intent intent = new Intent();
                    // Every status change, including those made by download() and the receivers,
                    // moves lastChangeTime forward. That makes hasUnsavedChanges() true until the
                    // next SAVED result.
                    intent.setAction("com.dranorex.fnddjtare.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.dranorex.fnddjtare.extra.STATUS", status.name());
                    intent.putExtra("com.dranorex.fnddjtare.extra.FILE", key);
                    localBroadcastManager.sendBroadcast(intent);

                    // call the status listener if set
                    if (statusListener != null) {
                        statusListener.onStatusChanged(key, status);
                    }
                }};

    /**
     * Map of filename to {@link AudioCacheMap}.
     *
     * <p>Caches are registered/unregistered via {@link #registerCache(String, AudioCacheMap)} and
     * looked up via {@link #getCache(String)} when switching caches or merging a temporary
     * snapshot. Caches are removed here when merged/deleted.</p>
     * */
    private static Map<String,AudioCacheMap> cacheMaps = null;

    /**
     * Associates the given {@code fileName} with a given {@link AudioCacheMap} instance,
     * or removes the association if {@code cache} is null.
     *
     * <p>This does not persist anything to disk. It simply registers the supplied
     * cache so it can be retrieved later by filename and reused in this process.</p>
     *
     * @param fileName the filename key to associate with the cache
     * @param cache the Map to associate with fileName
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        // A null or empty name is ignored. The map is created lazily and is static, so
        // registrations survive the service being destroyed and recreated in the same process.
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                // A null cache removes the name's registration.
                if (cache != null) {
                    cacheMaps.put(fileName, cache);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /** Returns the in-memory {@link AudioCacheMap} associated with the given filename, if present. */
    public static AudioCacheMap getCache(String fileName) {
        AudioCacheMap cache = null;
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            cache = cacheMaps.get(fileName);
        }
        return cache;
    }

    /**
     * Persists a marker that the given audio cache file was not found.
     *
     * <p>This is used by {@link AudioCacheLoaderReceiver} after a merge-and-delete load,
     * so {@link #preloadFile(String)} skips the file afterwards.</p>
     *
     * @param context a valid {@link android.content.Context} (e.g., the service)
     * @param fileName the cache filename being marked as missing; ignored if null/empty
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0 ) {
            final SharedPreferences prefs =
                    context.getSharedPreferences(
                            AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // The key format "notfound_" + fileName must match the one read in
                    // preloadFile. For example, "c1.dat" becomes "notfound_c1.dat".
                    final String prefsKey = "notfound_" + String.valueOf(fileName);
                    editor.putBoolean(prefsKey, true);
                    // apply writes in the background, but later reads of these preferences in this
                    // process already see the value.
                    editor.apply();
                }
            }
        }
    }

    /** Returns the default initial capacity used by the in-memory {@link AudioCacheMap}. */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * The {@link AudioCacheMap.AudioCacheMapDeleteListener} used
     * by the {@link #currentCache}.
     * */
    private AudioCacheMap.AudioCacheMapDeleteListener deleteListener =
        new AudioCacheMap.AudioCacheMapDeleteListener() {
            @Override
            public void onFileDeleted(String fileName, String filePath, boolean success) {
                if (success) {
                    broadcastDeleted(fileName, filePath);
                } else {
                    final String errorMessage =
                            getString(R.string.unable_to_delete_file, filePath);
                    broadcastErrorMessage(fileName, errorMessage);
                }
            }
        };

    /**
     * The active {@link AudioCacheMap}, corresponding to {@link #currentFileName}.
     *
     * <p>When switching files, this field is re-pointed to the registered in-memory
     * instance or to a fresh one via {@link #switchCache(String, boolean)} or
     * {@link AudioCacheLoaderReceiver#onReceive(Context, Intent)}.</p>
     * */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Cached {@link LocalBroadcastManager} instance.
     *
     * <p>Retrieved once during startup and used for broadcasting results
     * and registering receivers.</p>
     * */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Receiver for {@link AudioCacheSaver} result events (saved/cancelled/error).
     * */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Receiver for {@link AudioCacheLoader} result events (loaded/file not found/cancelled/error).
     * */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Receiver for {@link FileDownloader} result events (downloading/downloaded/progress/cancelled/error).
     * */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Receiver for {@link AudioCacheUpdater} result events (saved/cancelled/error).
     * */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * The time of the most recent item status change or load in {@link #currentCache}.
     * */
    private long lastChangeTime;

    /**
     * The filename of the local cache currently being saved, if any.
     * */
    private String savingFileName;

    /**
     * The filename of the local cache that should be loaded when any
     * in-progress saving operation is completed.
     * */
    private String pendingLoadFileName = "";

    /**
     * The time that the most recent successful save operation finished.
     *
     * <p>{@link #hasUnsavedChanges()} compares {@link #lastChangeTime} against this to decide
     * whether a new save is necessary.</p>
     */
    private long lastSavedTime;

    /**
     * The filename of the local cache currently being loaded, if any.
     * */
    private String loadingFileName;

    /**
     * The filename of the local cache to which the
     *  {@link #currentCache} belongs, if any.
     * */
    private String currentFileName = "";

    /**
     * Notification builder for download progress notifications.
     * */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The notification manager for end-user notifications.
     * */
    private NotificationManager notificationManager;

    /**
     * The number of foreground requests not yet finished. The service
     * leaves the foreground state when it drops to zero.
     * */
    private int activeDownloads;

    /**
     * Keep track of pending download keys.
     */
    private java.util.Set<String> pendingDownloads;

    /**
     * Listener notified of item status changes, if set.
     * */
    private AudioCacheControl.AudioCacheStatusListener statusListener;

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * @return A binder for the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return (new AudioCacheBinder<AudioCacheService>(this));
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * Create this service, instantiating all fields and registering
     * BroadcastReceivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // create notification channel for API level >= 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            // Notification channels exist only on API 26 and above. The id here must match the one
            // used by getNotificationBuilder.
            final NotificationChannel channel =
                new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The download notification is hidden on the lock screen and makes no light, vibration
            // or badge.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // initialize cache
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            // The constructor's map is replaced only if it is missing or the shared EMPTY
            // instance.
            currentCache =
                    new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // The listener is attached after the map is settled, so status changes are broadcast and
        // mark unsaved changes.
        currentCache.statusListener = cacheStatusListener;

        // register internal local broadcast receivers for service operations
        if (downloaderReceiver == null) {
            // Each receiver is registered only once, guarded by its null field.
            IntentFilter filter =
                    new IntentFilter("com.dranorex.fnddjtare.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dranorex.fnddjtare.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dranorex.fnddjtare.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dranorex.fnddjtare.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dranorex.fnddjtare.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.dranorex.fnddjtare.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dranorex.fnddjtare.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dranorex.fnddjtare.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // initialize saving state
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.dranorex.fnddjtare.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dranorex.fnddjtare.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dranorex.fnddjtare.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dranorex.fnddjtare.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // initialize loading state
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.dranorex.fnddjtare.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dranorex.fnddjtare.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dranorex.fnddjtare.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Unregister receivers, save any changes to the current cache,
     * and release the current cache.
     */
    @Override
    public void onDestroy() {
        // unregister internal local broadcast receivers
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // The saving state is reset before saveIfChanged runs at the end. This means saveCache's
        // same-name check cannot block the final save, and that save's result is no longer
        // received because the saver receiver is unregistered.
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // reset the saving state
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            // reset the loading state
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save the file if it hasn't been saved since last modified
        saveIfChanged();

        // clear the current cache
        if (currentCache != null) {
            // Listeners are detached because the map may stay in the static cacheMaps after this
            // service is gone. Without this, its status or delete callbacks would still reach the
            // destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        // call superclass onDestroy
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handle the start actions START, SAVE_CACHE, LOAD_CACHE, SET_ITEM, DOWNLOAD and DELETE.
     * <p>
     * Returns <code>START_NOT_STICKY</code>.
     * */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The intent must be non-null with an action. START_NOT_STICKY keeps the system from
        // recreating the service with a null intent after killing it.
        final String action = intent.getAction();
        if ((action.equals("com.dranorex.fnddjtare.AudioCache.action.START"))) {
            // nothing to do
        } else if (action.equals("com.dranorex.fnddjtare.AudioCache.action.SAVE_CACHE")) {
            String fileName =
                    intent.getStringExtra("com.dranorex.fnddjtare.extra.FILENAME");
            // A missing file name falls back to the current file. If both are empty, storeCache
            // does nothing.
            if ((fileName == null || fileName.length() == 0) &&
                    (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save runs only when changes happened after the last
            // SAVED result.
            boolean onlyIfChanged =
                    intent.getBooleanExtra("com.dranorex.fnddjtare.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                storeCache(fileName);
            }
        } else if (action.equals("com.dranorex.fnddjtare.AudioCache.action.LOAD_CACHE")) {
            String fileName =
                    intent.getStringExtra("com.dranorex.fnddjtare.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) &&
                    (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            loadFile(fileName);
        } else if (action.equals("com.dranorex.fnddjtare.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.dranorex.fnddjtare.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.dranorex.fnddjtare.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.dranorex.fnddjtare.extra.OVERWRITE", false);
            final boolean autoPlay = intent.getBooleanExtra("com.dranorex.fnddjtare.extra.AUTOPLAY", false);
            final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.dranorex.fnddjtare.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.dranorex.fnddjtare.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.dranorex.fnddjtare.extra.FROM_URI");
            deleteFile(fromUri);
        }

        // The service is not restarted by the system after being killed.
        return Service.START_NOT_STICKY;
    }

    /**
     * Return the notification builder for download progress,
     * creating it on first use.
     * @return A notification builder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            final Context context = getApplicationContext();
            final String title = getString(R.string.status_downloading);
            final String ticker = "";
            // Created once and reused. The channel id "audio_cache" must match the channel created
            // in onCreate.
            final NotificationCompat.Builder builder =
                new NotificationCompat.Builder(
                        context,
                        "audio_cache")
                    .setContentTitle(title)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker(ticker)
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
            notificationBuilder = builder;
        }
        return notificationBuilder;
    }

    /**
     * Increment the active count and run in the foreground with the given notification.
     */
    private void showForegroundNotification(Notification notification) {
        // Each call raises the count, and each must be matched by one finished, cancelled or
        // failed download result.
        activeDownloads += 1;
        // The same notification id is reused for progress updates and removed by
        // stopForeground(true).
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Save the current cache to a file with the given toFilename if it
     * is not already being saved.
     * @param toFilename The filename to save the current cache to.
     */
    private void storeCache(String toFilename) {
        if (toFilename != null && toFilename.length() > 0) {
            saveCache(toFilename, currentCache);
        }
    }

    /**
     * Save the given cache to a file with the given toFilename if it
     * is not already being saved.
     * @param toFilename The filename to save the cache to.
     * @param cache The {@link AudioCacheMap} instance to save; it is registered under toFilename.
     */
    private void saveCache(String toFilename, AudioCacheMap cache) {
        if (toFilename != null && toFilename.length() > 0 && cache != null) {
            // A save of the same file already in progress is not restarted. A different name
            // replaces savingFileName, after which AudioCacheSaverReceiver ignores results for the
            // earlier file.
            if (!toFilename.equals(savingFileName)) {
                final Intent saverIntent = new Intent(this, AudioCacheSaver.class);

                // register the cache under the filename
                registerCache(toFilename, cache);

                // The saver intent carries only the filename, so the map must be reachable by that
                // name through the registration just made.
                saverIntent.putExtra("com.dranorex.fnddjtare.extra.FILENAME", toFilename);
                savingFileName = toFilename;
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * Switch to an AudioCacheMap, either by re-pointing the current
     * cache to a registered in-memory cache or by creating a new cache
     * and loading it from its file if no in-memory cache exists.
     * @param fileName The filename of the cache to switch to.
     * @param copyActiveCacheItems Whether to merge the current cache into the registered one.
     */
    private void switchCache(String fileName, boolean copyActiveCacheItems) {
        AudioCacheMap cache = getCache(fileName);
        // With no registered map, an empty map becomes current and is registered at once, then
        // filled asynchronously. Items added to it before LOADED arrives are merged into the
        // loaded map if that is a different registered instance.
        if (cache == null) {
            currentCache =
                    new AudioCacheMap(defaultCacheSize(), deleteListener);
            currentCache.statusListener = cacheStatusListener;
            registerCache(fileName, currentCache);
            loadFile(fileName);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheStatusListener;
            // The active cache is merged only when asked to and when it is a different object.
            // Merging a map into itself is skipped.
            if (copyActiveCacheItems && currentCache != null && cache != currentCache) {
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        // currentFileName changes in both branches, after currentCache has been re-pointed.
        currentFileName = fileName;
    }

    /**
     * Calls {@link #saveCache(String, AudioCacheMap)} on {@link #currentFileName}
     * and {@link #currentCache} if {@link #hasUnsavedChanges()}.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCache(currentFileName, currentCache);
        }
    }

    /**
     * Helper method to broadcast a DOWNLOADING local broadcast event.
     * @param fromUri The URI of the file to download.
     * @param toPath The filesystem path of the downloaded file.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dranorex.fnddjtare.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranorex.fnddjtare.extra.FROM_URI", fromUri);
        intent.putExtra("com.dranorex.fnddjtare.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Helper method to broadcast a DOWNLOADED local broadcast event.
     * @param fromUri The URI of the file to download.
     * @param toPath The filesystem path of the downloaded file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dranorex.fnddjtare.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranorex.fnddjtare.extra.FROM_URI", fromUri);
        intent.putExtra("com.dranorex.fnddjtare.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Helper method to broadcast an ALREADY_IN_CACHE local
     * broadcast event when the specified fromUri is already in the
     * current cache.
     * @param fromUri The URI of the file to download.
     * @param toPath The filesystem path of the downloaded file.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dranorex.fnddjtare.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranorex.fnddjtare.extra.FROM_URI", fromUri);
        intent.putExtra("com.dranorex.fnddjtare.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Helper method to broadcast a DELETED local broadcast event.
     * @param fromUri The URI of the deleted item.
     * @param toPath The filesystem path of the deleted file.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dranorex.fnddjtare.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranorex.fnddjtare.extra.FROM_URI", fromUri);
        intent.putExtra("com.dranorex.fnddjtare.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Helper method to broadcast a LOADED local broadcast event.
     * @param fileName The filename of the loaded cache.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dranorex.fnddjtare.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranorex.fnddjtare.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Helper method to broadcast a CANCELLED local broadcast event.
     * @param fileName The filename of the cancelled load or save.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dranorex.fnddjtare.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranorex.fnddjtare.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Helper method to broadcast an ERROR local broadcast event.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dranorex.fnddjtare.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranorex.fnddjtare.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Helper method to broadcast an ERROR local broadcast event
     * carrying the given message in the FILE extra.
     */
    private void broadcastErrorMessage(String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.dranorex.fnddjtare.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranorex.fnddjtare.extra.FILE", errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Helper method to broadcast an ERROR local broadcast event
     * with an error message for the given file.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.dranorex.fnddjtare.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranorex.fnddjtare.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.dranorex.fnddjtare.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Asynchronously load an {@link AudioCacheMap} instance
     * from a given file via {@link AudioCacheLoader}.
     * @param fileName The filename of the cache to load.
     */
    final void loadFile(String fileName) {

        // check for validity of given filename
        if (fileName != null && fileName.length() > 0) {

            // only perform one simultaneous load operation
            if ( ! fileName.equals(loadingFileName)) {

                // Only a repeat of the file currently loading is skipped. A different file
                // replaces loadingFileName, so CANCELLED, FILE_NOT_FOUND and ERROR results of the
                // earlier load are then ignored.
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.dranorex.fnddjtare.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(loaderIntent);
                // clear any pending flags if necessary
                if (fileName.equals(pendingLoadFileName)) {
                    pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * Return true if there are unsaved changes to the current file.
     * @return true if the current file has unsaved changes.
     */
    private boolean hasUnsavedChanges() {
        // Both times are in milliseconds, and equal times count as saved. For example, a change at
        // 2000 after a save recorded at 1500 gives true; a change at 1000 gives false.
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Check whether a download for the given key is pending.
     * @param key The URI of the file.
     * @return True if the key is among the pending downloads.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Add to pending downloads.
     * @param key The download item key.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Download the given file without overwriting or autoplay.
     * @param key The URI of the file to download.
     * @return True if the download request was queued or the file is already cached.
     */
    public final boolean downloadFile(String key) {
        return download(key, false, false, null);
    }

    /**
     * Download the given file, marking its status.
     * <p>
     * Puts the service in the foreground with a download notification when a download starts.
     * @param key The URI of the file to download.
     * @param overwrite Whether the file should be downloaded even if it is already cached.
     * @param autoPlay Whether to automatically play the file when downloaded.
     * @param autoPlayIntent A PendingIntent that is sent when the download finishes and autoPlay is set.
     * @return True if the download is pending, was queued, or the file is already cached.
     */
    public final boolean download(String key, boolean overwrite, boolean autoPlay,
                            final PendingIntent autoPlayIntent) {

        // don't re-download files that are already pending
        if (isPending(key)) {
            // Returning here happens before the foreground increment, so a repeated request adds
            // no count that would need a matching result.
            return true;
        }

        // only download if key is valid
        if (currentCache != null && key != null && key.length() > 0) {

            // report the file as ready unless told to overwrite
            if (!overwrite && currentCache.isCached(key)) {
                final String path = currentCache.getFilePath(key);
                File file = new File(path);
                // A cached flag whose file no longer exists falls through to a fresh download.
                if (file.exists()) {
                    currentCache.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }

            // Without connectivity the item's status is not changed and false is returned.
            if (ConnectivityUtil.isAvailable()) {
                currentCache.setStatus(key, CacheItem.Status.QUEUED);
                // ensure cache directory exists
                File cacheDirectory = new File(
                        currentCache.getDirectory());
                // The result of mkdirs is not checked; an existing directory is fine.
                cacheDirectory.mkdirs();

                // derive a new filename from the key
                final String value = currentCache.generateFileName(key);
                // A new file name is generated and stored for the key before TO_PATH is read
                // below, so the downloader writes to the new name.
                currentCache.setFileName(key, value);

                // launch the download service
                Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloadIntent.putExtra("com.dranorex.fnddjtare.extra.FROM_URI", key);
                downloadIntent.putExtra("com.dranorex.fnddjtare.extra.TO_PATH", currentCache.getFilePath(key));
                downloadIntent.putExtra("com.dranorex.fnddjtare.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.dranorex.fnddjtare.extra.AUTOPLAY", autoPlay);
                // This file name comes back in every downloader event and decides whether
                // FileDownloaderReceiver treats the event as belonging to the current cache.
                downloadIntent.putExtra("com.dranorex.fnddjtare.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.dranorex.fnddjtare.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    downloadIntent.putExtra("com.dranorex.fnddjtare.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                downloadIntent.putExtra("com.dranorex.fnddjtare.extra.OVERWRITE", false);
                final ArrayList<String> unacceptable = new ArrayList<>();
                // Responses typed text/html are listed as unacceptable, so a page served in place
                // of audio is not taken as the file.
                unacceptable.add("text/html");
                downloadIntent.putStringArrayListExtra("com.dranorex.fnddjtare.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                // Foreground state and activeDownloads are raised only for a download that is
                // started, so each raise is matched by its DOWNLOADED, CANCELLED or ERROR result.
                final Notification notification = getNotificationBuilder().setContentText("").build();
                showForegroundNotification(notification);
                startService(downloadIntent);
                // The key is also added on DOWNLOADING; the set keeps it only once.
                addPendingDownload(key);
                return true;
            }
        }

        return false;
    }

    /**
     * Ask {@link FileDownloader} to cancel the download of the given key
     * if it is queued or downloading.
     * @param key The URI of the file being downloaded.
     */
    public final void cancelDownload(String key) {
        if (currentCache != null && key != null && key.length() > 0) {
            CacheItem.Status status = currentCache.getStatus(key);
            // Only queued or downloading items are cancelled. The resulting CANCELLED event does
            // the pending and count bookkeeping.
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.dranorex.fnddjtare.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.dranorex.fnddjtare.extra.FROM_URI", key);
                cancelIntent.putExtra("com.dranorex.fnddjtare.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.dranorex.fnddjtare.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Delete the cached file of the given key, marking its status.
     * @param key The URI of the file to be deleted.
     * @return True if the item is cached and deletion was handled.
     */
    public final boolean deleteFile (String key) {
        boolean deleted = false;

        // only delete if key is valid
        if (currentCache != null && key != null && key.length() > 0) {
            if (ConnectivityUtil.isAvailable()) {
                if (currentCache.isCached(key)) {
                    final String path = currentCache.getFilePath(key);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            FileDeleteTask fileDeleteTask =
                                new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                    @Override
                                    public void onResult(boolean success) {
                                        if (success) {
                                            // This runs after the asynchronous delete finishes;
                                            // the key is the one captured when deleteFile was
                                            // called.
                                            currentCache.setCached(key, false);
                                            currentCache.setStatus(key, CacheItem.Status.READY);
                                            broadcastDeleted(key, path);
                                        } else {
                                            final String errorMessage =
                                                    getString(R.string.unable_to_delete_file, path);
                                            broadcastErrorMessage(key, errorMessage);
                                        }
                                    }
                                });
                            fileDeleteTask.execute(path);
                        } else {
                            // A file that is already gone just clears the cached flag. No DELETED
                            // event is broadcast for it.
                            currentCache.setCached(key, false);
                            currentCache.setStatus(key, CacheItem.Status.READY);
                        }
                    }
                    // True means deletion was handled or started, not that the file is gone. The
                    // outcome arrives later as a DELETED or ERROR broadcast.
                    deleted = true;
                }
            }
        }
        return deleted;
    }

    /**
     * Switch to a different audio cache. If the current cache has an
     * associated file, it is registered and saved first; otherwise its
     * items are merged into the new cache.
     * @param fileName The new cache filename to start using, or to
     *                 load from storage.
     */
    public final void switchFile(String fileName) {

        boolean fileNameIsValid = true;

        // fileName must not be null; an empty name does nothing.
        if (fileName.length() <= 0) {
            fileNameIsValid = false;
        }

        if (fileNameIsValid) {
            if (currentCache != null) {
                // return if doing nothing
                if (fileName.equals(currentFileName)) {
                    return;
                }

                // A cache with no file name has nowhere to be saved, so its items are carried into
                // the new file's cache.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    // copy the current cache items if they aren't associated
                    // with a file
                    switchCache(fileName, true);
                    return;
                } else {
                    // A named cache is registered and saved under its old name before leaving it,
                    // and is not merged into the new one.
                    registerCache(currentFileName, currentCache);
                    storeCache(currentFileName);
                }
            }
            // This is also reached when currentCache is null, in which case there is nothing to
            // save or merge.
            switchCache(fileName, false);
        }
    }

    /**
     * Set the byte progress for an item with the given key.
     * @param key The item key.
     * @param bytesCompleted The number of bytes completed.
     */
    @Override
    public final void setItemProgress(String key, int bytesCompleted) {
        if (currentCache != null) {
            currentCache.setProgress(key, bytesCompleted);
        }
    }

    /**
     * Set the progress and status for an item with the given key.
     * @param key The item key.
     * @param bytesCompleted The number of bytes completed.
     * @param status The new status of the item.
     */
    @Override
    public final void setItemProgressStatus(String key, int bytesCompleted, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setProgress(key, bytesCompleted, status);
        }
    }

    /**
     * Set the status for an item.
     * @param key The item key.
     * @param status The new status of the item.
     */
    @Override
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    /**
     * Set whether the item with the given key is cached.
     * @param key The item key.
     * @param cached True if the item's file is cached.
     */
    @Override
    public final void setItemFlag(String key, boolean cached) {
        if (currentCache != null) {
            currentCache.setCached(key, cached);
        }
    }

    /** Return the current cache directory path, or an empty string if there is no cache. */
    @Override
    public final String getCacheDirectory() {
        String directory = "";
        if (currentCache != null) {
            directory = currentCache.getDirectory();
        }
        return directory;
    }

    /**
     * Get the current CacheItem mapped to the given key, or an empty
     * item if there is no current cache.
     * @param key The item key.
     * @return The audio cache item.
     */
    @Override
    public final CacheItem getItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * Check if the current cache has a CacheItem with the given key.
     * @param key The key to check.
     * @return True if a CacheItem with the given key exists.
     */
    @Override
    public final boolean hasItem(String key) {
        if (currentCache != null) {
            return currentCache.hasItem(key);
        } else {
            return false;
        }
    }

    /**
     * Check if the item with the given key is cached.
     * @param key The item key.
     * @return True if the item is cached.
     */
    public final boolean isCached(String key) {
        if (currentCache != null) {
            return currentCache.isCached(key);
        } else {
            return false;
        }
    }

    /**
     * Return the local path of the cached file for the given key.
     * @param key The item key.
     */
    public final String getFilePath(String key) {
        if (currentCache != null) {
            return currentCache.getFilePath(key);
        } else {
            return "";
        }
    }

    /**
     * Return the generated filename of the cached file for the given key.
     * @param key The item key.
     */
    public final String getFileName(String key) {
        if (currentCache != null) {
            return currentCache.getFileName(key);
        } else {
            return "";
        }
    }

    /**
     * Load an {@link AudioCacheMap} from file in merge-and-delete mode,
     * unless it is the current file or is known to be missing.
     * @param fileName The filename of the AudioCacheMap to load.
     */
    public final void preloadFile(String fileName) {

        // validate fileName
        if (fileName.length() > 0) {

            // skip loading currently known not-found files
            boolean notFound = false;
            if (fileName.length() > 0) {
                final SharedPreferences prefs =
                        getSharedPreferences(
                                AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
                if (prefs != null) {
                    // This must use the same key format as markNotFound, in the same preferences
                    // file named after this class.
                    final String prefsKey = "notfound_" + fileName;
                    notFound = prefs.getBoolean(prefsKey, false);
                }
            }

            // skip loading the current file
            if (!notFound && !fileName.equals(currentFileName)) {
                // Preloads never target the current file, and the merge branch of
                // AudioCacheLoaderReceiver checks this again.
                final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.dranorex.fnddjtare.extra.FILENAME", fileName);
                // The loaded snapshot is merged into the active cache and its file deleted, rather
                // than replacing the active cache.
                loadIntent.putExtra("com.dranorex.fnddjtare.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }
}
