/*
 * Downloads cloud-hosted media into a local cache file through a job queue that runs one job at a
 * time, and reports each stage over the application event bus. download and preDownload choose a
 * provider-specific DownloadTask by the URL's scheme, add it to the job manager and record it in
 * the static tasks map keyed by URL. A job's onRun copies the remote stream to a temp file, copies
 * that into the cache file, indexes it, and always drops its own map entry. The queue factory
 * hands the non-persistent queue back to this object so preDownload can pull waiting jobs out of
 * it.
 */
package jp.co.melvovo.android.localplayer.net;

import android.content.Context;
import android.net.Uri;

import com.box.boxjavalibv2.exceptions.BoxServerException;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.JobHolder;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.JobQueue;
import com.path.android.jobqueue.JobStatus;
import com.path.android.jobqueue.Params;
import com.path.android.jobqueue.QueueFactory;
import com.path.android.jobqueue.cachedQueue.CachedJobQueue;
import com.path.android.jobqueue.config.Configuration;
import com.path.android.jobqueue.nonPersistentQueue.NonPersistentPriorityQueue;
import com.path.android.jobqueue.persistentQueue.sqlite.SqliteJobQueue;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem.IRecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem.RecyclerItemType;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.db.PlayOrderHelper;
import jp.co.melvovo.android.localplayer.fragment.cachelist.UpdateCacheEvent;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.AmpacheDownloadTask;
import jp.co.melvovo.android.localplayer.fragment.clouds.box.BoxnetDownloadTask;
import jp.co.melvovo.android.localplayer.fragment.clouds.dropbox.DropboxDownloadTask;
import jp.co.melvovo.android.localplayer.fragment.clouds.googledrive.GoogleDriveDownloadTask;
import jp.co.melvovo.android.localplayer.fragment.clouds.skydrive.SkyDriveDownloadTask;
import jp.co.melvovo.android.localplayer.media.Cache;
import jp.co.melvovo.android.localplayer.util.Environments;
import jp.co.melvovo.android.localplayer.util.FileUtil;
import jp.co.melvovo.android.localplayer.util.LogUtil;

public class MediaDownloader {
    final static String tag = MediaDownloader.class.getSimpleName();
    StreamMediaServer server;
    /**
     * Static, so every instance shares one set of entries keyed by source URL. Entries are added
     * by callers and removed by job threads in onRun and onCancel, so the map is synchronized.
     */
    static Map<String, DownloadTask> tasks = Collections
            .synchronizedMap(new HashMap<String, DownloadTask>());
    /**
     * Set by MyQueueFactory.createNonPersistent when the job manager builds its queues, and null
     * until then; preDownload searches and edits it directly.
     */
    NonPersistentPriorityQueue queue;
    private JobManager jobManager;

    /**
     * 1試行に限定
     */
    private static final int RETRY_LIMIT = 1;

    /**
     * ADD comes from onAdded, CANCEL from cancel and onCancel, ERROR from shouldReRunOnThrowable,
     * PROGRESS once per chunk read, and COMPLETE after the cache file is written.
     */
    public enum DownloadState {
        ADD, CANCEL, ERROR, PROGRESS, COMPLETE
    }

    /**
     * One factory per URL scheme; getCreators maps each scheme key to the task class for that
     * provider.
     */
    public interface MediaDownloaderCreator {
        public DownloadTask create(Context context, Params params,
                String url);
    }

    /**
     * Filled on the first call to getCreators and then reused.
     */
    private static HashMap<String, MediaDownloaderCreator> creators;

    public MediaDownloader(StreamMediaServer server) {
        this.server = server;
        init();
    }

    /**
     * Builds the scheme-to-factory table once. A URL whose scheme has no entry gets null from the
     * lookup.
     */
    private static HashMap<String, MediaDownloaderCreator> getCreators() {
        if (creators == null) {
            creators = new HashMap<String, MediaDownloader.MediaDownloaderCreator>();
            creators.put(StreamCacheClient.googleDriveKey, new MediaDownloaderCreator() {
                @Override
                public DownloadTask create(Context context, Params params,
                        String url) {
                    return new GoogleDriveDownloadTask(context, params, url);
                }
            });
            creators.put(StreamCacheClient.dropboxKey, new MediaDownloaderCreator() {
                @Override
                public DownloadTask create(Context context, Params params,
                        String url) {
                    return new DropboxDownloadTask(context, params, url);
                }
            });
            creators.put(StreamCacheClient.boxKey, new MediaDownloaderCreator() {
                @Override
                public DownloadTask create(Context context, Params params,
                        String url) {
                    return new BoxnetDownloadTask(context, params, url);
                }
            });
            creators.put(StreamCacheClient.ampacheKey, new MediaDownloaderCreator() {
                @Override
                public DownloadTask create(Context context, Params params,
                        String url) {
                    return new AmpacheDownloadTask(context, params, url);
                }
            });
            creators.put(StreamCacheClient.skydriveKey, new MediaDownloaderCreator() {
                @Override
                public DownloadTask create(Context context, Params params,
                        String url) {
                    return new SkyDriveDownloadTask(context, params, url);
                }
            });
        }
        return creators;
    }

    private void initJobManager() {
        // Minimum and maximum consumer count of 1 make downloads run strictly one after another,
        // in priority order. The factory is given this object so it can store the non-persistent
        // queue it creates.
        Configuration config = new Configuration.Builder(server.getContext())
                .minConsumerCount(1).maxConsumerCount(1).loadFactor(1).consumerKeepAlive(120).queueFactory(new MyQueueFactory(this))
                .build();
        jobManager = new JobManager(server.getContext(), config);
    }

    private void init() {
        initJobManager();
    }

    public void start() {
        jobManager.start();
    }

    public void stop() {
        jobManager.stop();
    }

    /**
     * A stream started playing: the queue is held so it does not take the stream's bandwidth;
     * the player starts it again once the stream is fully buffered.
     */
    public void onStreamStart() {
        stop();
    }

    public DownloadTask[] getTasks() {
        // toArray on the synchronized view holds the map lock, so the snapshot is consistent, and
        // later removals do not change the returned array.
        return tasks.values().toArray(new DownloadTask[0]);
    }

    /**
     * Returns true only when a new task was queued. It returns false if the URL already has a
     * task, if there is no cache path for it, if the cache file already exists, or if the factory
     * returned no task.
     */
    public boolean download(Context context, String url, String title) {
        LogUtil.debug(tag, "download:" + url);
        if (getTask(url) == null) {
            File outfile = Environments.getFileForSource(context, url);
            if (outfile != null && !outfile.exists()) {
                String scheme = Uri.parse(url).getScheme();
                MediaDownloaderCreator creator = getCreators().get(scheme);
                // Priority 0 is below the 1000 that preDownload uses, so a track needed next for
                // playback runs ahead of downloads the user requested.
                Params params = new Params(0).requireNetwork();
                DownloadTask task = creator.create(context, params, url);
                if (task != null) {
                    task.setTitle(title);
                    // addJob returns the id that getStatus and preDownload use to find the job
                    // again. The map entry is only added after addJob has returned.
                    task.setJobId(jobManager.addJob(task));
                    tasks.put(url, task);
                    return true;
                }
            }
        } else {
            LogUtil.debug(tag, "already added queue");
        }
        return false;
    }

    /**
     * Moves the track to the front of the queue. A task that is already running is left alone. A
     * task that is still waiting is taken out of the queue and added again at priority 1000.
     * Unlike download, this sets no title and does not skip an existing cache file; onRun ends at
     * once if that file exists.
     */
    public void preDownload(Context context, ITrack track) {
        LogUtil.debug(tag, "preDownload:" + track.getTitle2());
        DownloadTask task = getTask(track.getPath());
        if (task != null) {
            if (jobManager.getJobStatus(task.getJobId(), false) == JobStatus.RUNNING) {
                return;
            } else {
                // Looks only in the non-persistent queue, which is where these jobs go because
                // their Params never request persistence.
                JobHolder holder = queue.findJobById(task.getJobId());
                if (holder != null) {
                    queue.remove(holder);
                }
            }
        }
        // No cache path for this source means there is nowhere to store it, so nothing is queued.
        if (Environments.getFileForSource(context, track.getPath()) == null) {
            return;
        }
        String scheme = Uri.parse(track.getPath()).getScheme();
        MediaDownloaderCreator creator = getCreators().get(scheme);
        Params params = new Params(1000).requireNetwork();
        task = creator.create(context, params, track.getPath());
        if (task != null) {
            task.setJobId(jobManager.addJob(task));
            tasks.put(track.getPath(), task);
        }
    }

    /**
     * With a task, it drops the task's map entry, sets its cancelled flag and posts CANCEL for its
     * URL. With null, it posts one CANCEL without a URL, flags every task, and empties both the
     * map and the job manager. A queued job only gets its flag set here; when it runs, the flag
     * stops the copy loop after the first read, and no cache file is written.
     */
    public void cancel(DownloadTask task) {
        LogUtil.debug(tag, "cancel:" + task);
        if (task != null) {
            String url = task.url;
            if (url != null) {
                tasks.remove(url);
            }
            task.cancel();
            MyApplication.getEventBus().post(
                    new DownloadEvent(DownloadState.CANCEL, url));
        } else {
            MyApplication.getEventBus().post(
                    new DownloadEvent(DownloadState.CANCEL));
            for (DownloadTask t : getTasks()) {
                t.cancel();
            }
            tasks.clear();
            jobManager.clear();
        }
    }

    public DownloadTask getTask(String url) {
        return tasks.get(url);
    }

    /**
     * Returns UNKNOWN whenever the URL has no map entry, including after a job has finished,
     * because onRun removes the entry on every exit.
     */
    public JobStatus getStatus(String url) {
        DownloadTask task = getTask(url);
        if (task != null) {
            return jobManager.getJobStatus(task.getJobId(), false);
        }
        return JobStatus.UNKNOWN;
    }

    public boolean isRunning() {
        try {
            // Reads the JobManager's private field "running" through reflection. If the field cannot be
            // found or read, this reports false rather than throwing.
            Field f = JobManager.class.getDeclaredField("running");
            f.setAccessible(true);
            return (Boolean) f.get(jobManager);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Supplies the job manager's queues. The persistent queue is SQLite-backed with Java
     * serialization; the non-persistent one is also stored on the downloader. Both are wrapped in
     * CachedJobQueue.
     */
    public static class MyQueueFactory implements QueueFactory {
        final MediaDownloader downloader;
        SqliteJobQueue.JobSerializer serializer;

        public MyQueueFactory(MediaDownloader downloader) {
            this.downloader = downloader;
            serializer = new SqliteJobQueue.JavaSerializer();
        }

        @Override
        public JobQueue createPersistentQueue(Context applicationContext, Long id, String sessionId) {
            return new CachedJobQueue(new SqliteJobQueue(applicationContext, id,
                    sessionId, serializer));
        }

        @Override
        public JobQueue createNonPersistent(Context applicationContext, Long id, String sessionId) {
            // Side effect: this is what sets MediaDownloader.queue.
            downloader.queue = new NonPersistentPriorityQueue(id, sessionId);
            return new CachedJobQueue(downloader.queue);
        }
    }

    /**
     * The URL is null only for the cancel-all event. Progress is set only on PROGRESS events and
     * error only on ERROR events.
     */
    public static class DownloadEvent {
        private MediaDownloader.DownloadState state;
        private String url;
        private long progress;
        private Throwable error;

        public DownloadEvent(MediaDownloader.DownloadState state) {
            this.state = state;
        }

        public DownloadEvent(MediaDownloader.DownloadState state, String url) {
            this.state = state;
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        public DownloadState getState() {
            return state;
        }

        public void setError(Throwable error) {
            this.error = error;
        }

        public void setProgress(long progress) {
            this.progress = progress;
        }
    }

    /**
     * Subclasses provide openStream for the provider's data and release for cleanup; onRun does
     * the copying, progress reporting and cache indexing for all of them.
     */
    public static abstract class DownloadTask extends Job implements
            IRecyclerItem {
        public Context context;
        protected String url;
        protected int progress;
        public long totalSize;
        private long jobId;
        private boolean cancelled = false;
        private String title;
        private InputStream input;

        public DownloadTask(Context context, Params params, String url) {
            super(params);
            // Keeps the application context, so a long-lived job does not hold on to the caller's
            // Activity.
            this.context = context.getApplicationContext();
            this.url = url;
            this.progress = 0;
            this.totalSize = 0;
        }

        public long getJobId() {
            return jobId;
        }

        public void setJobId(long jobId) {
            this.jobId = jobId;
        }

        public int getProgress() {
            return progress;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public RecyclerItemType getType() {
            return RecyclerItemType.MediaItem;
        }

        @Override
        protected int getRetryLimit() {
            // With RETRY_LIMIT at 1, a job gets a single attempt.
            return RETRY_LIMIT;
        }

        @Override
        public void onAdded() {
            LogUtil.debug(tag, jobId + ": onAdded:" + url);
            MyApplication.getEventBus().post(
                    new DownloadEvent(DownloadState.ADD, url));
        }

        @Override
        protected void onCancel() {
            LogUtil.debug(tag, jobId + ": onCancel:" + url);
            // The job library calls this when it gives up on a job, so a failed download posts
            // ERROR and then CANCEL.
            tasks.remove(url);
            MyApplication.getEventBus().post(
                    new DownloadEvent(DownloadState.CANCEL, url));
        }

        /**
         * Posts the throwable in an ERROR event and returns false, so the library never runs the
         * job again after an exception.
         */
        @Override
        protected boolean shouldReRunOnThrowable(Throwable t) {
            LogUtil.debug(tag, jobId + ": shouldReRunOnThrowable:" + url);
            DownloadEvent event = new DownloadEvent(DownloadState.ERROR, url);
            event.setError(t);
            MyApplication.getEventBus().post(event);
            return false;
        }

        @Override
        public void onRun() throws BoxServerException, IOException {
            LogUtil.debug(tag, jobId + ": onRun:" + url);
            // 48 KiB read buffer; a PROGRESS event is posted for each non-empty read.
            byte[] buf = new byte[48 * 1024];
            File file = null;
            try {
                File outfile = Environments.getFileForSource(context, url);
                // A cache file that already exists ends the job at once; the finally block still
                // removes the map entry and calls release.
                if (outfile == null || !outfile.exists()) {
                    File dir = Environments.getTempCacheDir(context);
                    // Downloads into a temp file named from the current milliseconds, so a partial
                    // file never sits at the cache path. The finally block deletes it.
                    file = new File(dir, "temp-" + System.currentTimeMillis()
                            + ".dat");
                } else {
                    LogUtil.debug(tag, "すでに作成済み:" + outfile.getAbsolutePath());
                    return;
                }

                InputStream is = openStream();
                LogUtil.debug(tag, "got stream :" + is);
                if (is == null) {
                    // Goes through the catch below, is logged and rethrown, and reaches
                    // shouldReRunOnThrowable.
                    throw new IOException("could not open data stream.");
                }
                input = is;
                OutputStream out = new FileOutputStream(file, false);
                long count = 0;
                int len;
                while ((len = is.read(buf)) != -1) {
                    if (cancelled) {
                        break;
                    }
                    if (len > 0) {
                        count += len;
                        if (out != null) {
                            out.write(buf, 0, len);
                        }
                        // totalSize is set by subclasses. For example, 3 MiB read out of 12 MiB
                        // gives (3/12)*100 = 25. When the size is unknown (0), progress is
                        // reported as -1.
                        if (totalSize > 0) {
                            progress = (int) ((double) count / totalSize * 100);
                        } else {
                            progress = -1;
                        }
                        if (url != null) {
                            DownloadEvent event = new DownloadEvent(
                                    DownloadState.PROGRESS, url);
                            event.setProgress(progress);
                            MyApplication.getEventBus().post(event);
                        }
                    }
                }
                // After a cancel, the copy and indexing steps are skipped and only the cleanup in
                // finally runs.
                if (!cancelled) {
                    out.close();
                    // ダウンロードしたファイルをキャッシュとしてコピー
                    if (!outfile.exists()) {
                        FileUtil.copy(file, outfile);
                        LogUtil.debug(tag,
                                "CacheFile Created:" + outfile.getAbsolutePath());
                    }
                    // プレイリストに登録
                    boolean dispatchEvent = true;
                    Cache cache = null;
                    // A result of -1 means the URL has no cache index entry yet, so album and
                    // artist rows may also need creating. An already indexed URL is rescanned, and
                    // its track info is refreshed.
                    if (CacheIndexHelper.getCacheId(context, url) == -1) {
                        String cachedir = new Setting(context).getDefaultEncodingValue();
                        cache = CacheIndexHelper.scanAndUpsertCache(context, url,
                                cachedir, outfile);
                        if (cache != null) {
                            PlayOrderHelper.updateTrackInfoFromTrack(context, cache);
                            if (!CacheIndexHelper.insertAlbumAndArtistIfMissing(context, cache)) {
                                dispatchEvent = false;
                            }
                        } else {
                            dispatchEvent = false;
                        }
                    } else {
                        String cachedir = new Setting(context).getDefaultEncodingValue();
                        cache = CacheIndexHelper.scanAndUpsertCache(context, url,
                                cachedir, outfile);
                        if (cache != null) {
                            PlayOrderHelper.updateTrackInfoFromTrack(context, cache);
                        } else {
                            dispatchEvent = false;
                        }
                    }
                    // COMPLETE goes out on the application bus whatever the indexing result. The
                    // UpdateCacheEvent goes to the default EventBus, which is a separate channel.
                    MyApplication.getEventBus().post(
                            new DownloadEvent(DownloadState.COMPLETE, url));
                    if (dispatchEvent) {
                        EventBus.getDefault().post(new UpdateCacheEvent());
                    } else {
                        EventBus.getDefault().post(new UpdateCacheEvent(new String[]{url}));
                    }
                }
            } catch (Exception e) {
                LogUtil.errorWithException(tag, "streaming error", e);
                throw e;
            } finally {
                // Runs on every exit, including the early return and thrown errors, so getTask and
                // getStatus stop seeing the job. Cleanup errors are printed and never replace the
                // original exception.
                tasks.remove(url);
                try {
                    if (file != null) {
                        file.delete();
                    }
                    release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public abstract InputStream openStream() throws BoxServerException,
                IOException;

        public abstract void release();

        /**
         * Sets only a flag that the copy loop in onRun checks after each read.
         */
        public void cancel() {
            LogUtil.debug(tag, "download cancel:" + getTitle());
            cancelled = true;
        }

        public String getUrl() {
            return url;
        }
    }
}
