/*
 * A bound and started Android service that keeps an index of audio files downloaded from URIs,
 * passing its CacheIndex queries and updates through to an AudioCacheMap held in cacheIndex.
 * Downloading, saving and loading are handed to the FileDownloader, AudioCacheSaver and
 * AudioCacheLoader services by startService. Their results come back as broadcasts to three inner
 * receivers, which onCreate registers and onDestroy removes. The receivers update the index and
 * re-broadcast package-scoped AudioCache events, and a listener placed on each new index sends
 * state changes out as STATUS_CHANGE broadcasts and to the client's listener. requestCache saves
 * the loaded index before loading another, parking the wanted name in pendingFileName until the
 * save ends.
 */
package com.velvibex.mitre.argentina;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheIndex {
    /**
     * Fallback name that onStartCommand uses when a SAVE_CACHE or LOAD_CACHE intent has no
     * FILENAME extra or an empty one.
     */
    private static final String NO_CACHE_FILENAME = "com.velvibex.mitre.argentina_cache.dat";
    /**
     * Every delegating method reads this field. onCreate replaces it when it is null or
     * AudioCacheMap.EMPTY, the loader receiver replaces it with the map it receives, and onDestroy
     * sets it to null, which is why each delegate checks for null first.
     */
    private CacheIndex cacheIndex = new AudioCacheMap();
    /**
     * The client's listener is never given to the index itself. The wrapper listener installed by
     * onCreate and the loader receiver calls it after sending the STATUS_CHANGE broadcast, so
     * replacing the index does not lose it.
     */
    private CacheIndex.CacheListener listener;
    /**
     * Non-null exactly while the receiver is registered; onCreate and onDestroy use that to avoid
     * registering or unregistering it twice.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Each bind returns a new ServiceBinder built around this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        // After onDestroy has cleared the index, this returns CacheItem.empty() instead of null,
        // so callers need no null check.
        return (cacheIndex != null) ? cacheIndex.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final String getDirectory() {
        // An empty string stands for "no directory" once the index is gone.
        return (cacheIndex != null) ? cacheIndex.getDirectory() : "";
    }

    @Override
    public final void setListener(CacheIndex.CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setPosition(String uri, int position) {
        // Updates made after onDestroy are dropped without any error.
        if (cacheIndex != null) {
            cacheIndex.setPosition(uri, position);
        }
    }

    @Override
    public final void setPositionAndState(String uri, int position, CacheItem.CacheState state) {
        if (cacheIndex != null) {
            cacheIndex.setPositionAndState(uri, position, state);
        }
    }

    @Override
    public final void setState(String uri, CacheItem.CacheState state) {
        if (cacheIndex != null) {
            cacheIndex.setState(uri, state);
        }
    }

    @Override
    public final void setPath(String uri, String file) {
        if (cacheIndex != null) {
            cacheIndex.setPath(uri, file);
        }
    }

    @Override
    public final void setDownloaded(String uri, boolean downloaded) {
        if (cacheIndex != null) {
            cacheIndex.setDownloaded(uri, downloaded);
        }
    }

    /**
     * Returns true when the file is already present or a download was started, and false for a
     * null or empty URI, a missing index or unwritable storage. For example, with overwrite false
     * and a cached URI whose file exists, the item becomes READY, ALREADY_IN_CACHE is broadcast
     * and nothing is downloaded. If the index says cached but the file is gone, control falls
     * through and the file is fetched again.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay) {
        if ((cacheIndex != null) && (fromUri != null) && (fromUri.length() > 0)) {
            if (!overwrite && cacheIndex.isCached(fromUri)) {
                String path = cacheIndex.getFilePath(fromUri);
                File file = new File(path);

                if (file.exists()) {
                    // The existing file is reused, so the state moves straight to READY and no
                    // FileDownloader work is queued.
                    cacheIndex.setState(fromUri, CacheItem.CacheState.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.velvibex.mitre.argentina.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.setPackage(getPackageName());
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.velvibex.mitre.argentina.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.velvibex.mitre.argentina.extra.TO_PATH", path);
                    broadcast.putExtra("com.velvibex.mitre.argentina.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(broadcast);
                    return true;
                }
            }

            // A cached-but-missing file, or an overwrite request, is downloaded only when this
            // check passes; otherwise the method ends by returning false.
            if (CachePolicy.isStorageWritable()) {
                // QUEUED is set before the path and the downloader start, so the item's state
                // already shows the pending download when FileDownloader later reports
                // DOWNLOADING.
                cacheIndex.setState(fromUri, CacheItem.CacheState.QUEUED);

                File cache_file_directory = new File(cacheIndex.getDirectory());
                // The result of mkdirs is ignored; it also returns false when the directory
                // already exists.
                cache_file_directory.mkdirs();

                String path = cacheIndex.buildPath(fromUri);
                // The built path is stored in the index first and then read back through
                // getFilePath, so the TO_PATH sent to the downloader is the same value that later
                // isCached and deleteCachedFile checks will use.
                cacheIndex.setPath(fromUri, path);

                String toPath = cacheIndex.getFilePath(fromUri);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.velvibex.mitre.argentina.extra.FROM_URI", fromUri);
                intent.putExtra("com.velvibex.mitre.argentina.extra.TO_PATH", toPath);
                intent.putExtra("com.velvibex.mitre.argentina.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.velvibex.mitre.argentina.extra.AUTOPLAY", autoPlay);
                intent.putExtra("com.velvibex.mitre.argentina.extra.OVERWRITE", false);

                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.velvibex.mitre.argentina.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                // Returns right after starting the service; the outcome arrives later as
                // FileDownloader broadcasts handled by FileDownloaderReceiver.
                startService(intent);
                return true;
            }
        }

        return false;
    }

    /**
     * Generic error broadcast carrying no URI or message. The saver and loader receivers use it,
     * and so does the downloader ERROR branch when no message came with the error.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.velvibex.mitre.argentina.AudioCache.broadcast.ERROR");
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvibex.mitre.argentina.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Called from the listener installed on the index; the state is sent as its enum name string
     * under STATUS and the URI under FILE.
     */
    final void broadcastStatus(String fromUri, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.velvibex.mitre.argentina.AudioCache.broadcast.STATUS_CHANGE");
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvibex.mitre.argentina.extra.STATUS", status.name());
        intent.putExtra("com.velvibex.mitre.argentina.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    /**
     * Turns FileDownloader broadcasts into index state changes and AudioCache broadcasts. Events
     * with a null or empty URI, or for a URI the current index does not contain, are ignored; that
     * includes downloads started before the loader receiver swapped in a map without that URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // This test stands apart from the if/else chain below. Because the action strings
            // differ, at most one branch does any work for a given intent.
            if ("com.velvibex.mitre.argentina.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("com.velvibex.mitre.argentina.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (cacheIndex.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.velvibex.mitre.argentina.extra.TO_PATH");
                        cacheIndex.setState(fromUri, CacheItem.CacheState.DOWNLOADING);

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.velvibex.mitre.argentina.AudioCache.broadcast.DOWNLOADING");
                        broadcast.setPackage(getPackageName());
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.velvibex.mitre.argentina.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.velvibex.mitre.argentina.extra.TO_PATH", toPath);
                        sendBroadcast(broadcast);
                    }
                }
            }

            if ("com.velvibex.mitre.argentina.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra("com.velvibex.mitre.argentina.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (cacheIndex.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.velvibex.mitre.argentina.extra.TO_PATH");
                        // The downloaded flag is set before the state, so by the time the state
                        // reads DOWNLOADED the flag is already true.
                        cacheIndex.setDownloaded(fromUri, true);
                        cacheIndex.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // Echoes the AUTOPLAY flag that download put on the FileDownloader intent;
                        // it defaults to false if the downloader did not return it.
                        boolean autoPlay = intent.getBooleanExtra("com.velvibex.mitre.argentina.extra.AUTOPLAY", false);

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.velvibex.mitre.argentina.AudioCache.broadcast.DOWNLOADED");
                        broadcast.setPackage(getPackageName());
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.velvibex.mitre.argentina.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.velvibex.mitre.argentina.extra.TO_PATH", toPath);
                        broadcast.putExtra("com.velvibex.mitre.argentina.extra.AUTOPLAY", autoPlay);
                        sendBroadcast(broadcast);
                    }
                }
            } else if ("com.velvibex.mitre.argentina.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.velvibex.mitre.argentina.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (cacheIndex.contains(fromUri)) {
                        // Only the state changes here; the cached file and its path are left as
                        // they are.
                        cacheIndex.setState(fromUri, CacheItem.CacheState.CANCELLED);

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.velvibex.mitre.argentina.AudioCache.broadcast.CANCELLED");
                        broadcast.setPackage(getPackageName());
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.velvibex.mitre.argentina.extra.FROM_URI", fromUri);
                        sendBroadcast(broadcast);
                    }
                }
            } else if ("com.velvibex.mitre.argentina.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.velvibex.mitre.argentina.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (cacheIndex.contains(fromUri)) {
                        // The state becomes ERROR whether or not a message came with the
                        // broadcast; only the outgoing broadcast differs.
                        cacheIndex.setState(fromUri, CacheItem.CacheState.ERROR);

                        String error = intent.getStringExtra("com.velvibex.mitre.argentina.extra.ERROR_MESSAGE");

                        // Without a message, broadcastError sends an empty FILE.
                        if (error != null && error.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.velvibex.mitre.argentina.AudioCache.broadcast.ERROR");
                            broadcast.setPackage(getPackageName());
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.velvibex.mitre.argentina.extra.FROM_URI", fromUri);
                            broadcast.putExtra("com.velvibex.mitre.argentina.extra.ERROR_MESSAGE", error);
                            sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    @Override
    public final boolean contains(String fromUri) {
        // Reports false instead of throwing once onDestroy has cleared the index.
        return (cacheIndex != null) && cacheIndex.contains(fromUri);
    }

    @Override
    public final boolean isCached(String fromUri) {
        return (cacheIndex != null) && cacheIndex.isCached(fromUri);
    }

    @Override
    public final int getPosition(String fromUri) {
        // -1 marks "no position" when there is no index.
        return cacheIndex != null ? cacheIndex.getPosition(fromUri) : -1;
    }

    @Override
    public final CacheItem.CacheState getState(String fromUri) {
        // NONE is returned when there is no index, just as for an unknown URI.
        return cacheIndex != null ? cacheIndex.getState(fromUri) : CacheItem.CacheState.NONE;
    }

    @Override
    public final String getFilePath(String fromUri) {
        return cacheIndex != null ? cacheIndex.getFilePath(fromUri) : "";
    }

    @Override
    public final String getFileName(String audioUri) {
        return cacheIndex != null ? cacheIndex.getFileName(audioUri) : "";
    }

    @Override
    public final String buildPath(String uri) {
        return cacheIndex != null ? cacheIndex.buildPath(uri) : "";
    }

    private final Handler handler = new Handler();
    /**
     * Set true when a save or load is started and cleared when its result broadcast arrives or the
     * receivers are removed.
     */
    private boolean saving, loading;
    /**
     * The file currently being saved or loaded, or "" when none is. It blocks a repeat request for
     * the same name and is matched against the FILENAME of result broadcasts.
     */
    private String savingFileName, loadingFileName;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * The file whose contents form the current index. It stays "" until the first LOADED
     * broadcast, and onDestroy saves the index back to it.
     */
    private String loadedFileName = "";
    /**
     * The file that requestCache wants loaded after the current save finishes; "" means nothing is
     * waiting.
     */
    private String pendingFileName = "";

    /**
     * Only one save per name is tracked. For example, saveCache("a") twice starts one save.
     * saveCache("b") while "a" is running starts a second save and moves savingFileName to "b", so
     * the later SAVED for "a" no longer matches and the receiver ignores it.
     */
    final void saveCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheIndex != null) {
            if (!filename.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The whole index goes into the intent. This cast relies on every assignment to
                // cacheIndex in this class being an AudioCacheMap.
                intent.putExtra("com.velvibex.mitre.argentina.extra.AUDIO_CACHE", (AudioCacheMap) cacheIndex);
                intent.putExtra("com.velvibex.mitre.argentina.extra.FILENAME", filename);
                saving = true;
                savingFileName = filename;
                startService(intent);
            }
        }
    }

    /**
     * Skips a name already being loaded. Starting a load of the pending file clears
     * pendingFileName, so the saver receiver does not load it a second time.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheIndex != null) {
            if (!filename.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.velvibex.mitre.argentina.extra.FILENAME", filename);
                loading = true;
                loadingFileName = filename;
                startService(intent);

                if (filename.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * For example, with "a" loaded, requestCache("b") sets pending to "b" and saves "a", and the
     * saver receiver then loads "b". requestCache("a") changes nothing but clears pending. With
     * nothing loaded yet, the file is loaded straight away.
     */
    public final void requestCache(String filename) {
        if (filename.length() > 0) {
            if (loadedFileName == null || loadedFileName.length() == 0) {
                loadCache(filename);
            } else {
                // Save the current cache first; the requested one is loaded once saving has finished.
                if (!filename.equals(loadedFileName)) {
                    pendingFileName = filename;
                    saveCache(loadedFileName);
                } else {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Only an item in the DOWNLOADING state triggers a CANCEL action to FileDownloader. Any other
     * state, including QUEUED, leaves things unchanged, and the index is not updated here; it
     * changes when the CANCELLED broadcast comes back.
     */
    public final void cancelDownload(String item) {
        if (cacheIndex != null) {
            if (item != null && item.length() > 0) {
                CacheItem.CacheState state = cacheIndex.getState(item);

                if (state == CacheItem.CacheState.QUEUED) {

                } else if (state == CacheItem.CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.velvibex.mitre.argentina.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.velvibex.mitre.argentina.extra.FROM_URI", item);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true once the request is accepted, before any deletion finishes. The result arrives
     * as a DELETED or ERROR broadcast. An empty stored path also returns true with nothing done,
     * and false means no index, a bad URI, unwritable storage or an item that is not cached.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if ((cacheIndex != null) && (fromUri != null) && (fromUri.length() > 0)) {
            if (CachePolicy.isStorageWritable() && cacheIndex.isCached(fromUri)) {
                final String path = cacheIndex.getFilePath(fromUri);

                if (path != null && path.length() > 0) {
                    File file = new File(path);

                    if (file.exists()) {
                        // The callback fires when the task ends and reads cacheIndex at that
                        // moment, not as it was when the delete started.
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                if (success) {
                                    // After onDestroy there is no index left to update.
                                    if (cacheIndex != null) {
                                        cacheIndex.setDownloaded(fromUri, false);
                                        cacheIndex.setState(fromUri, CacheItem.CacheState.READY);
                                    }

                                    Intent broadcast = new Intent();
                                    broadcast.setAction("com.velvibex.mitre.argentina.AudioCache.broadcast.DELETED");
                                    broadcast.setPackage(getPackageName());
                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    broadcast.putExtra("com.velvibex.mitre.argentina.extra.FROM_URI", fromUri);
                                    broadcast.putExtra("com.velvibex.mitre.argentina.extra.TO_PATH", path);
                                    sendBroadcast(broadcast);
                                } else {
                                    // Builds a localized message from a string resource with the
                                    // path filled in, so the receiver learns which file could not
                                    // be removed.
                                    String message = getString(R.string.unable_to_delete_file, path);
                                    Intent broadcast = new Intent();
                                    broadcast.setAction("com.velvibex.mitre.argentina.AudioCache.broadcast.ERROR");
                                    broadcast.setPackage(getPackageName());
                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    broadcast.putExtra("com.velvibex.mitre.argentina.extra.ERROR_MESSAGE", message);
                                    broadcast.putExtra("com.velvibex.mitre.argentina.extra.FROM_URI", fromUri);
                                    sendBroadcast(broadcast);
                                }
                            }
                        });
                        deleteTask.execute(path);
                    } else {
                        // A file that is already gone is marked as not downloaded straight away,
                        // with no DELETED broadcast.
                        cacheIndex.setDownloaded(fromUri, false);
                        cacheIndex.setState(fromUri, CacheItem.CacheState.READY);
                    }
                }

                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Makes sure a usable index exists, installs the wrapper listener, and registers the three
     * receivers. Each receiver is created only when its field is null, so it is never registered
     * twice.
     */
    @Override
    public void onCreate() {
        // Guarantees a fresh map if the index is missing or is the shared EMPTY instance.
        if (cacheIndex == null || cacheIndex == AudioCacheMap.EMPTY) {
            cacheIndex = new AudioCacheMap();
        }

        // Wraps the client listener so every state change is also broadcast. The loader receiver
        // installs the same wrapper on each map it loads.
        cacheIndex.setListener(new CacheListener() {
            @Override
            public void onStateChanged(String item, CacheItem.CacheState state) {
                broadcastStatus(item, state);

                if (listener != null) {
                    listener.onStateChanged(item, state);
                }
            }
        });

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velvibex.mitre.argentina.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.velvibex.mitre.argentina.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.velvibex.mitre.argentina.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.velvibex.mitre.argentina.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velvibex.mitre.argentina.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.velvibex.mitre.argentina.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.velvibex.mitre.argentina.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, intentFilter);
                // A newly registered saver receiver starts with no save tracked, so no earlier
                // name can block saveCache.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velvibex.mitre.argentina.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.velvibex.mitre.argentina.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.velvibex.mitre.argentina.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, intentFilter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * Unregisters the receivers, saves the loaded index and then drops it. The order matters:
     * saveCache skips when cacheIndex is null, so it has to run before the field is cleared.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // Does nothing if no file was ever loaded. savingFileName was just reset, so this save is
        // never skipped as a repeat. No receiver remains to handle its SAVED broadcast.
        saveCache(loadedFileName);

        if (cacheIndex != null) {
            // Detaches the wrapper so the old map no longer calls back into this service.
            cacheIndex.setListener(null);
        }

        cacheIndex = null;
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond starting the service,
     * save and load fall back to NO_CACHE_FILENAME, and download and delete ignore the boolean
     * results of their methods.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.velvibex.mitre.argentina.AudioCache.action.START")) {
        } else if (action.equals("com.velvibex.mitre.argentina.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.velvibex.mitre.argentina.extra.FILENAME");

            if (filename == null || filename.length() == 0) {
                filename = NO_CACHE_FILENAME;
            }

            saveCache(filename);
        } else if (action.equals("com.velvibex.mitre.argentina.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.velvibex.mitre.argentina.extra.FILENAME");

            if (filename == null || filename.length() == 0) {
                filename = NO_CACHE_FILENAME;
            }

            loadCache(filename);
        } else if (action.equals("com.velvibex.mitre.argentina.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.velvibex.mitre.argentina.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.velvibex.mitre.argentina.extra.FROM_URI");
            // Both flags default to false when the sender leaves them out.
            boolean overwrite = intent.getBooleanExtra("com.velvibex.mitre.argentina.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.velvibex.mitre.argentina.extra.AUTOPLAY", false);
            download(fromUri, overwrite, autoPlay);
        } else if (action.equals("com.velvibex.mitre.argentina.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.velvibex.mitre.argentina.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // deliver these commands again.
        return START_NOT_STICKY;
    }

    /**
     * From Android 13 (TIRAMISU), receivers are registered with RECEIVER_NOT_EXPORTED so
     * broadcasts from other apps cannot reach them; earlier versions use the plain two-argument
     * call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Reports a cancelled save or load under the FILENAME extra, unlike the download CANCELLED
     * broadcast, which carries FROM_URI.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.velvibex.mitre.argentina.AudioCache.broadcast.CANCELLED");
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvibex.mitre.argentina.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Handles AudioCacheSaver results only for the name in savingFileName. Saved, cancelled and
     * error outcomes all end the save and then load any pending file, so a failed save does not
     * stop requestCache from switching files.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.velvibex.mitre.argentina.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.velvibex.mitre.argentina.extra.FILENAME");

                if (filename != null) {
                    if (filename.equals(savingFileName)) {

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.velvibex.mitre.argentina.AudioCache.broadcast.SAVED");
                        broadcast.setPackage(getPackageName());
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.velvibex.mitre.argentina.extra.FILENAME", filename);
                        sendBroadcast(broadcast);

                        // The tracked save is cleared before the pending load starts, so a later
                        // save of the same name is accepted again.
                        saving = false;
                        savingFileName = "";

                        if (pendingFileName != null && pendingFileName.length() > 0) {
                            // loadCache may already have cleared pendingFileName; the next line
                            // clears it in every case, including when loadCache skipped a name
                            // already loading.
                            loadCache(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
            } else if ("com.velvibex.mitre.argentina.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.velvibex.mitre.argentina.extra.FILENAME");

                if (filename != null) {
                    if (filename.equals(savingFileName)) {
                        broadcastCancelled(filename);
                        saving = false;
                        savingFileName = "";

                        if (pendingFileName != null && pendingFileName.length() > 0) {
                            loadCache(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
            } else if ("com.velvibex.mitre.argentina.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.velvibex.mitre.argentina.extra.FILENAME");

                if (filename != null) {
                    if (filename.equals(savingFileName)) {
                        broadcastError();
                        saving = false;
                        savingFileName = "";

                        if (pendingFileName != null && pendingFileName.length() > 0) {
                            loadCache(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results only for the name in loadingFileName. A LOADED result
     * replaces the index and records the file as loaded. Cancelled and error results leave the old
     * index and loadedFileName unchanged.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.velvibex.mitre.argentina.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.velvibex.mitre.argentina.extra.FILENAME");

                if (filename != null) {
                    if (filename.equals(loadingFileName)) {

                        loadedFileName = filename;
                        // The received map replaces the current index outright; whatever the old
                        // map held is kept only if requestCache saved it first.
                        cacheIndex = (AudioCacheMap) intent.getParcelableExtra("com.velvibex.mitre.argentina.extra.AUDIO_CACHE");

                        if (loadedFileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }

                        // The new map has none of the old map's listeners, so the broadcasting
                        // wrapper has to be installed again or state changes would go unreported.
                        cacheIndex.setListener(new CacheListener() {
                            @Override
                            public void onStateChanged(String item, CacheItem.CacheState state) {
                                broadcastStatus(item, state);

                                if (listener != null) {
                                    listener.onStateChanged(item, state);
                                }
                            }
                        });

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.velvibex.mitre.argentina.AudioCache.broadcast.LOADED");
                        broadcast.setPackage(getPackageName());
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.velvibex.mitre.argentina.extra.FILENAME", filename);
                        sendBroadcast(broadcast);

                        // The tracked load is cleared only after LOADED is sent, so a repeat
                        // request for this name is skipped until then.
                        loading = false;
                        loadingFileName = "";
                    }
                }
            } else if ("com.velvibex.mitre.argentina.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.velvibex.mitre.argentina.extra.FILENAME");

                if (filename != null) {
                    if (filename.equals(loadingFileName)) {
                        broadcastCancelled(filename);
                        loading = false;
                        loadingFileName = "";
                    }
                }
            } else if ("com.velvibex.mitre.argentina.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.velvibex.mitre.argentina.extra.FILENAME");

                if (filename != null) {
                    if (filename.equals(loadingFileName)) {
                        broadcastError();
                        loading = false;
                        loadingFileName = "";
                    }
                }
            }
        }
    }
}
