/*
 * Collects named events with string parameters as URL-encoded JSON in a static in-memory list,
 * streams them into a ring of numbered cache files, and posts those files one at a time to a
 * server as gzip-compressed form bodies. LogEvent feeds the list. The host calls Update
 * repeatedly; each call advances a clock, applies staged limits, acts on file and server flush
 * signal flags and returns a status code. Per-slot state lives in three parallel arrays (sizes,
 * full flags, pending-flush flags), which the file writer, the asynchronous HttpPostTask and the
 * synchronous background/terminate send path all share under the class lock. StartSession must
 * succeed before events are accepted, and SetConnectionParams supplies the URL and ID that
 * GetLineProtocol needs to build the request header.
 */
package org.nordemex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class NmgMetrics
{
    /**
     * Network type selectors for SetMinimumNumberOfStorageFilesBeforeServerFlush. They are
     * distinct from the s_networkReachStatus codes, where 1 is wifi and 2 is wwan.
     */
    public static final int NETWORK_WIFI       = 0;
    public static final int NETWORK_WWAN       = 1;

    /**
     * Results of Update. UpdateStatus picks them in priority order: forced portal refresh, then
     * offline when the URL or ID is missing, then no network or OK from the reachability status.
     * Update itself returns NO_SESSION when no session is running.
     */
    public static final int STATUS_NO_SESSION       = 0;
    public static final int STATUS_NO_NETWORK       = 1;
    public static final int STATUS_OFFLINE          = 2;
    public static final int STATUS_OK               = 3;
    public static final int STATUS_REFRESH_PORTAL   = 4;

    /**
     * Arguments to FlushEvents. Storage raises the memory-to-file signal and server raises the
     * file-to-server signal; both are acted on during the next Update.
     */
    public static final int FLUSH_TYPE_STORAGE                  = 0;
    public static final int FLUSH_TYPE_SERVER                   = 1;

    /**
     * Reasons 0 to 3 double as indexes into the flushReasons array in GetLineProtocol, so they
     * must stay contiguous and in step with SERVER_FLUSH_REASON_COUNT. INVALID is reported as the
     * text invalid.
     */
    public static final int SERVER_FLUSH_REASON_INVALID         = -1;
    public static final int SERVER_FLUSH_REASON_AUTO            = 0;
    public static final int SERVER_FLUSH_REASON_MANUAL          = 1;
    public static final int SERVER_FLUSH_REASON_BACKGROUND      = 2;
    public static final int SERVER_FLUSH_REASON_TERMINATE       = 3;

    public static final int SERVER_FLUSH_REASON_COUNT           = 4;

    private static final boolean DEBUG                          = false;

    private static final boolean DEBUG_ASSERT                   = DEBUG;
    private static final boolean DEBUG_LOG_DEV                  = DEBUG;
    private static final boolean DEBUG_LOG_VERBOSE              = false;

    private static final boolean DEBUG_LOG_ENABLED              =  (DEBUG_LOG_VERBOSE || DEBUG_LOG_DEV || DEBUG) &&  false;

    private static final boolean DEBUG_COMPRESSION_DISABLED     = DEBUG && false;
    private static final boolean DEBUG_PERCENT_ENCODING_DISABLED= DEBUG && false;
    private static final boolean DEBUG_RETAIN_SERVER_FLUSH_EVENTS = DEBUG && false;

    private static final String TAG                             = "NmgMetrics";

    /**
     * Event files live in <cache root>/NmgMetrics and are named by slot index, so slot 5 is
     * nm-metrics-05.evt.
     */
    private static final String STORAGE_FOLDER_NAME             = "NmgMetrics";
    private static final String STORAGE_RETAIN_FOLDER_NAME      = "retain";
    private static final String STORAGE_FILENAME_PREFIX         = "nm-metrics-";
    private static final String STORAGE_FILENAME_EXTENSION      = ".evt";

    /**
     * Sent as the first field, protocolVersion, of the header built by GetLineProtocol.
     */
    private static final String PROTOCOL_VERSION                = "3";

    private static final int INVALID_INDEX                      = -1;

    //Extra write buffer padding per unit of the maximum file size
    private static final int EVENTS_WRITE_FILE_UNIT_SIZE        = 1024;
    /**
     * FlushFromMemoryToFile sizes its staging buffer as the file limit plus 256 bytes per padding
     * unit. With 128 units, as 131072 / 1024 gives, that is 32768 extra bytes and 163840 in all.
     */
    private static final int EVENTS_WRITE_FILE_BUFFER_PADDING   = 256;

    /**
     * These bounds are passed to a.a together with the caller's values in SetSystemParams. The
     * DEFAULT values seed the live settings until SetSystemParams is called.
     */
    private static final int MIN_STORAGE_FILES                  = 4;
    private static final int MAX_STORAGE_FILES                  = 16384;
    private static final int DEFAULT_MAX_STORAGE_FILES          = 128;

    private static final int MIN_STORAGE_FILE_SIZE              = 256;
    private static final int MAX_STORAGE_FILE_SIZE              = 1048576;
    private static final int DEFAULT_MAX_STORAGE_FILE_SIZE      = 131072;

    /**
     * Each memory limit exceeds the matching file limit by a margin: 139264 = 131072 + 8192 and
     * 1049600 = 1048576 + 1024. With the defaults, UpdateAutoFlush therefore signals a file flush
     * at one file's worth of buffered data, before the memory cap is reached.
     */
    private static final int MIN_MEMORY_USAGE                   = 512;
    private static final int MAX_MEMORY_USAGE                   = 1049600;
    private static final int DEFAULT_MAX_MEMORY_USAGE           = 139264;

    /**
     * Used as the connect timeout of both post paths, multiplied by 1000 for setConnectTimeout.
     * The background timeout caps how long StartSynchronousSendThread waits.
     */
    private static final int DEFAULT_HTTP_TIMEOUT_SECONDS       =20;
    private static final int DEFAULT_APP_BACKGROUND_TIMEOUT_SECONDS = 5;

    /**
     * Minimum number of full files before UpdateAutoFlush triggers a server flush, one value per
     * network type. With 1, a single full file is enough.
     */
    private static final int DEFAULT_MIN_FULL_FILES_FOR_SERVER_FLUSH_WWAN = 1;
    private static final int DEFAULT_MIN_FULL_FILES_FOR_SERVER_FLUSH_WIFI = 1;

    /**
     * Seconds the retry timer is armed with after a failed asynchronous post; UpdateAutoFlush
     * counts it down by each Update's delta. The synchronous path makes a single pass through its
     * post loop.
     */
    private static final double DEFAULT_SERVER_FLUSH_RETRY_TIME = 300.0;
    private static final int NUM_SYNCH_SERVER_FLUSH_ATTEMPTS    = 1;

    //Intialisation
    private static boolean s_initialised              = false;

    //Session/Flow control
    private static boolean s_sessionStarted           = false;
    /**
     * Makes the next event written start a new session block in the file. GetPrefixJSONString
     * clears it.
     */
    private static boolean s_sessionRestarted         = false;

    /**
     * Raised by setters, consumed inside Update. Recreating s_networkReach and resizing the slot
     * arrays therefore happen on the thread that calls Update.
     */
    private static boolean s_signalUpdateReachability = false;
    private static boolean s_signalUpdateSysParams    = false;

    /**
     * Checked and cleared in UpdateAutoFlush. The recover flag holds a server flush back until the
     * synchronous send thread has ended.
     */
    private static boolean s_signalFileFlush          = false;
    private static boolean s_signalServerFlush        = false;
    private static boolean s_signalRecoverServerFlush = false;
    private static boolean s_flushOnBackground        = true;
    private static boolean s_flushOnTerminate         = true;

    /**
     * When true, WriteToMemory rejects any event that would pass s_maxMemoryUsageBytes. When
     * false, it only rejects events that arrive while usage is already above the cap.
     */
    private static boolean s_hardMemoryLimitEnabled   = false;
    private static boolean s_autoFlushEnabled         = true;

    /**
     * When false, DetermineCurrentFileIndex returns null instead of reusing a full slot.
     * FlushFromMemoryToFile then leaves the unsaved events in memory.
     */
    private static boolean s_allowOverwriteStorageFiles = true;

    //Status
    private static boolean s_forceRefreshPortal       = false;

    //Current Session
    private static long   s_sessionStartTime          = 0;
    /**
     * Whole seconds since the epoch. An end time of 0 means the session is open, and the prefix
     * and synchronous footer only emit sessionEndTime when it is positive.
     */
    private static long   s_sessionEndTime            = 0;

    private static int s_storedFileCount              = 0;            //Note: Counts only saved files
    /**
     * Slot that new events are appended to. InitStoredFilesParameters seeds it with the highest
     * slot that already has a file.
     */
    private static int s_currentFileIndex             = 0;

    /**
     * Sum of the lengths of the buffered events' URL-encoded JSON. WriteToMemory adds to it, and
     * each event's length is subtracted as it is streamed to file.
     */
    private static int s_currentMemoryUsageBytes      = 0;
    /**
     * Slot currently being sent by HttpPostTask, or INVALID_INDEX. The synchronous path skips this
     * slot.
     */
    private static int s_currentHTTPPostFileIndex     = INVALID_INDEX;

    /**
     * Live limits. s_maxFileSizeBytesInitial applies while no file is stored, so a smaller initial
     * value makes the first file count as full sooner.
     */
    private static int s_maxNumStorageFiles           = DEFAULT_MAX_STORAGE_FILES;
    private static int s_maxFileSizeBytes             = DEFAULT_MAX_STORAGE_FILE_SIZE;
    private static int s_maxFileSizeBytesInitial      = DEFAULT_MAX_STORAGE_FILE_SIZE;
    private static int s_maxMemoryUsageBytes          = DEFAULT_MAX_MEMORY_USAGE;

    private static int s_httpTimeoutSeconds           = DEFAULT_HTTP_TIMEOUT_SECONDS;
    private static int s_appBackgroundTimeoutSeconds  = DEFAULT_APP_BACKGROUND_TIMEOUT_SECONDS;

    private static int s_minFullFilesForServerFlushWWAN = DEFAULT_MIN_FULL_FILES_FOR_SERVER_FLUSH_WWAN;
    private static int s_minFullFilesForServerFlushWIFI = DEFAULT_MIN_FULL_FILES_FOR_SERVER_FLUSH_WIFI;

    /**
     * Staged by SetSystemParams while initialised; UpdateSysParams copies them into the live
     * limits.
     */
    private static int s_newMaxNumFiles               = 0;
    private static int s_newMaxFileSize               = 0;
    private static int s_newMaxMemUsage               = 0;
    private static int s_newMaxFileSizeInit           = 0;

    /**
     * Parallel arrays indexed by file slot and sized to s_maxNumStorageFiles. The flush paths
     * treat a non-zero size as the mark of a slot holding a file.
     */
    private static int[] s_storedFileSizes            = null;
    private static boolean[] s_storedFileFull         = null;
    private static boolean[] s_storedFilesPendingServerFlush = null;
    /**
     * Set when marked files remain after a successful asynchronous post. MarkFilesForServerFlush
     * then keeps the existing marks, and FlushFromFileToServerSynchronous declines to run.
     */
    private static boolean s_queuedServerFlush        = false;

    /**
     * Singly linked stack of events with the newest at the head, plus the count reported by
     * GetNumberOfEventsInMemory.
     */
    private static int s_metricsEventListSize         = 0;
    private static MetricsEvent s_metricsEventList    = null;

    private static String s_cacheFolderPath           = null;
    private static String s_cacheRetainFolderPath     = null;

    /**
     * Connection values read by GetLineProtocol. s_preSharedKey is only passed to a.a when forming
     * securityHash and is never sent as a field of its own.
     */
    private static String s_preSharedKey              = null;
    private static String s_productKey                = null;
    private static String s_productVersion            = null;
    private static String s_nmCoreId                  = null;
    private static URL    s_url                       = null;
    private static String s_portalTimestamp           = null;

    /**
     * Used only by the synchronous path; HttpPostTask keeps its own connection.
     */
    private static HttpURLConnection s_httpConnection = null;
    private static Thread s_synchronousSendThread     = null;
    private static HttpPostTask s_httpPostTask       = null;
    private static NetworkReachDelegate s_networkReachDelegate = null;
    private static org.nordemex.b s_networkReach        = null;
    private static int s_networkReachStatus           = 0;            //0: unreachable, 1: wifi, 2: wwan

    /**
     * GetLineProtocol reads this once and resets it to INVALID, so each flush reason is reported
     * in a single header only.
     */
    private static int s_serverFlushReason            = SERVER_FLUSH_REASON_INVALID;
    /**
     * Countdown in seconds; an automatic server flush runs only once it is at or below zero.
     */
    private static double s_serverFlushTimer          = 0.0;
    private static double s_serverFlushRetryTime      = DEFAULT_SERVER_FLUSH_RETRY_TIME;

    private static long s_retainFlushId               = 0;

    private static boolean s_hasNativeLogImplementation = true;

    /**
     * Calls onNativeInit when native code provides it. Catching UnsatisfiedLinkError lets the
     * class load and work without that library.
     */
    static
    {
        try
        {
            onNativeInit(NmgMetrics.class);
        }
        catch (UnsatisfiedLinkError e)
        {
            //Native side not linked
        }
    }

    private static native void onNativeInit(Class _class);

    /**
     * Node of the in-memory event stack. json holds the URL-encoded event text and is set to null
     * once the event is destroyed.
     */
    private static final class MetricsEvent
    {
        String json;
        MetricsEvent next = null;
    }

    /**
     * Result of DetermineCurrentFileIndex: the slot, whether it is empty, and whether a full slot
     * is being reused. An empty slot makes the next event carry an opening prefix and count as a
     * new file; a reused slot makes WriteToFile truncate instead of append.
     */
    private static final class StorageFileIndex
    {
        int index;
        boolean isNew;
        boolean overwrite;
    }

    /**
     * Outcome of ValidateMetricsResponse. acknowledged is set only for responseCode 21.
     */
    private static final class MetricsResponse
    {
        JSONObject json;
        boolean success;
        boolean acknowledged;
    }

    /**
     * Clock state taken from System.nanoTime, which is monotonic, and advanced once per Update.
     * deltaSeconds drives the countdown of the server flush retry timer.
     */
    private static final class TimeState
    {
        long lastNanoTime;
        double deltaSeconds;
        double totalSeconds;
    }

    private static TimeState s_time                   = null;

    /**
     * Foreground hook. RestartSession takes the class lock itself, so no synchronized block is
     * needed here.
     */
    public static Runnable s_appGainFocusRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if(s_initialised)
            {
                LOG_TO_CONSOLE("App entering foreground");

                RestartSession();
            }
        }
    };

    /**
     * Background hook. EndSession writes the buffered events to a file, then the synchronous send
     * runs on a helper thread while this thread waits for a bounded time.
     */
    public static Runnable s_appLostFocusRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            synchronized(NmgMetrics.class)
            {
                if(s_initialised)
                {
                    LOG_TO_CONSOLE("App entering background");

                    EndSession();

                    if(s_flushOnBackground)
                    {
                        s_serverFlushReason = SERVER_FLUSH_REASON_BACKGROUND;

                        StartSynchronousSendThread();
                    }
                }
            }
        }
    };

    /**
     * Terminate hook. The post runs on the calling thread, without the helper thread and its time
     * limit, and Deinitialise then clears s_initialised so a later StartSession can initialise
     * again.
     */
    public static Runnable s_appTerminateRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            synchronized(NmgMetrics.class)
            {
                if(s_initialised)
                {
                    EndSession();

                    if(s_flushOnTerminate)
                    {
                        s_serverFlushReason = SERVER_FLUSH_REASON_TERMINATE;

                        FlushFromFileToServerSynchronous();
                    }

                    LOG_TO_CONSOLE("App terminating");

                    Deinitialise();
                }
            }
        }
    };

    /**
     * Throws on a false condition regardless of the DEBUG flags. Several methods rely on this to
     * jump into their own catch blocks, for example onPostExecute when a response is rejected.
     */
    private static void ASSERT_MSG(boolean _cond, String _msg)
    {
        if(!_cond)
        {
            throw new IllegalStateException(("ASSERT: " + _msg));
        }
    }

    private static void LOG_TO_CONSOLE(String _msg)
    {
        //Logging disabled
    }

    private static void LOG_TO_CONSOLE(String _msg, Throwable _exception)
    {
        //Logging disabled
    }

    private static void LOG_ERROR(String _msg)
    {
        //Logging disabled
    }

    private static void LOG_ERROR(String _msg, Throwable _exception)
    {
        //Logging disabled
    }

    public static native void LogError(String _msg);

    /**
     * Rejects non-positive limits, builds the cache folder path and sizes the per-slot arrays from
     * the current limits. It then rebuilds slot state from files already on disk and opens a new
     * session. Only StartSession calls it, and StartSession sets s_initialised on success.
     */
    private static synchronized boolean Initialise(String _presharedKey, String _productKey)
    {
        if(s_maxNumStorageFiles <= 0)
        {
            LOG_ERROR("Error: Invalid maximum number of storage files specified");

            return false;
        }
        else if(s_maxFileSizeBytes <= 0)
        {
            LOG_ERROR("Error: Invalid maximum storage file size specified");

            return false;
        }
        else if(s_maxMemoryUsageBytes <= 0)
        {
            LOG_ERROR("Error: Invalid maximum memory usage specified");

            return false;
        }

        final String cacheRootPath       = c.a(NmgJNIPlugin.GetActivity());

        c.a(cacheRootPath);

        // Slot filenames are built from this path, so it must be set before
        // InitStoredFilesParameters reads files by name.
        s_cacheFolderPath                = String.format("%s/%s", cacheRootPath, STORAGE_FOLDER_NAME);

        c.a(s_cacheFolderPath);

        LOG_ERROR("Caching standard events to: " + s_cacheFolderPath);

        // The arrays take the slot count as it stands now, so limits set with SetSystemParams
        // before StartSession apply here directly.
        s_storedFileSizes                = new int[s_maxNumStorageFiles];
        s_storedFilesPendingServerFlush  = new boolean[s_maxNumStorageFiles];
        s_storedFileFull                 = new boolean[s_maxNumStorageFiles];

        s_currentMemoryUsageBytes        = 0;
        s_currentHTTPPostFileIndex       = INVALID_INDEX;
        s_storedFileCount                = 0;
        s_currentFileIndex               = 0;

        s_signalFileFlush                = false;
        s_signalServerFlush              = false;
        s_signalRecoverServerFlush       = false;
        s_queuedServerFlush              = false;

        s_sessionStarted                 = false;
        s_sessionRestarted               = false;
        s_sessionStartTime               = 0;

        s_serverFlushTimer               = 0.0;

        s_metricsEventList               = null;
        s_metricsEventListSize           = 0;

        // Must run after the arrays are allocated and the folder path is set, because it fills
        // those arrays from the files on disk.
        InitStoredFilesParameters();

        s_preSharedKey                   = _presharedKey;
        s_productKey                     = _productKey;
        s_productVersion                 = String.format("%s", c.g(NmgJNIPlugin.GetActivity()));

        s_httpConnection                 = null;
        s_httpPostTask                   = null;

        s_synchronousSendThread          = null;

        // Starting the clock here makes the first Update's delta cover the time since
        // initialisation.
        s_time                           = new TimeState();
        s_time.lastNanoTime              = System.nanoTime();
        s_time.deltaSeconds              = 0.0;
        s_time.totalSeconds              = 0.0;

        s_sessionStartTime               = System.currentTimeMillis() / 1000;
        s_sessionEndTime                 = 0;

        LOG_ERROR("Session Started");

        // Marking the session as restarted makes the first event written after startup open a
        // session block, or close the previous block if the current file already holds data.
        s_sessionStarted                 = true;
        s_sessionRestarted               = true;

        return true;
    }

    /**
     * Clears each queued event's JSON, drops the arrays, the post task and s_networkReach, and
     * clears s_initialised. Events still in memory are discarded, not written.
     */
    private static synchronized boolean Deinitialise()
    {
        for(MetricsEvent event = s_metricsEventList; event != null;)
        {
            final MetricsEvent next = event.next;

            DestroyMetricsEvent(event);

            event = next;
        }

        s_metricsEventList               = null;
        s_metricsEventListSize           = 0;
        s_storedFileSizes                = null;
        s_storedFilesPendingServerFlush  = null;
        s_storedFileFull                 = null;

        if(s_httpPostTask != null)
        {
            s_httpPostTask.cancel(true);

            s_httpPostTask = null;
        }

        s_httpConnection = null;

        if(s_networkReach != null)
        {
            s_networkReach.a(NmgJNIPlugin.GetActivity());

            s_networkReach = null;
        }

        s_url = null;

        s_networkReachStatus = 0;

        s_initialised = false;

        return true;
    }

    /**
     * Scans slots 0 to s_maxNumStorageFiles - 1 for existing files and reads each one's size from
     * disk. For example, files in slots 0, 2 and 5 give a count of 3 and a current index of 5;
     * with no files the index stays 0. Every pending-flush flag starts cleared.
     */
    private static synchronized void InitStoredFilesParameters()
    {
        int count   = 0;
        int lastIdx = 0;

        for(int i = 0; i < s_maxNumStorageFiles; i++)
        {
            try
            {
                if(i >= s_storedFileSizes.length || i >= s_storedFileFull.length || i >= s_storedFilesPendingServerFlush.length)
                {
                    break;
                }

                String filename = GetFilenameFromIndex(i);

                if(GetFileExists(filename))
                {
                    count++;

                    lastIdx = i;

                    final long fileSize = GetFileSize(filename);

                    s_storedFileSizes[i]  = (int)fileSize;
                    s_storedFileFull[i]   = fileSize > s_maxFileSizeBytes;
                }
                else
                {
                    s_storedFileSizes[i] = 0;
                    s_storedFileFull[i] = false;
                }

                s_storedFilesPendingServerFlush[i] = false;
            }
            catch(Exception _exception)
            {
                // A failure stops the scan. Later slots keep whatever the freshly allocated arrays
                // hold and are not counted.
                Log.e(TAG, "Couldn't obtain storage filesizes", _exception);

                break;
            }
        }

        s_storedFileCount  = count;
        s_currentFileIndex = lastIdx;
    }

    /**
     * Unlinks by identity, since MetricsEvent does not override equals, and decrements the count
     * only when the event is found. An event that is not in the list leaves it unchanged. The
     * assert on an empty list is caught and logged here.
     */
    private static synchronized void RemoveFromMetricsEventList(MetricsEvent _event)
    {
        try
        {
            ASSERT_MSG(s_metricsEventList != null, "Invalid event list");

            if(_event.equals(s_metricsEventList))
            {
                s_metricsEventList = s_metricsEventList.next;

                s_metricsEventListSize--;
            }
            else
            {
                MetricsEvent prev = s_metricsEventList;
                MetricsEvent curr = s_metricsEventList.next;

                while(curr != null)
                {
                    if(curr.equals(_event))
                    {
                        prev.next = curr.next;

                        s_metricsEventListSize--;

                        break;
                    }

                    prev = curr;
                    curr = curr.next;
                }
            }
        }
        catch(Exception _exception)
        {
            LOG_ERROR("SDK Error: RemoveFromMetricsEventList: ", _exception);
        }
    }

    /**
     * Pushes at the head, so the list holds the newest event first and FlushFromMemoryToFile
     * writes events newest first.
     */
    private static synchronized void AddToMetricsEventList(MetricsEvent _event)
    {
        _event.next        = s_metricsEventList;
        s_metricsEventList = _event;

        s_metricsEventListSize++;
    }

    /**
     * %02d pads to at least two digits: slot 7 gives nm-metrics-07.evt and slot 123 gives
     * nm-metrics-123.evt.
     */
    private static synchronized String GetFilenameFromIndex(int _index)
    {
        return String.format("%s/%s%02d%s", s_cacheFolderPath, STORAGE_FILENAME_PREFIX, _index, STORAGE_FILENAME_EXTENSION);
    }

    private static synchronized String GetRetainFilenameFromIndex(int _index)
    {
        return String.format("%s/%s%02d-%02d-%02d%s", s_cacheRetainFolderPath, STORAGE_FILENAME_PREFIX, _index, s_retainFlushId++, s_sessionStartTime, STORAGE_FILENAME_EXTENSION);
    }

    /**
     * Returns 0 for a missing path or a directory, which the callers treat as an empty file.
     */
    private static long GetFileSize(String _path)
    {
        File file = new File(_path);

        return file.exists() && file.isFile() ? file.length() : 0;
    }

    private static boolean GetFileExists(String _path)
    {
        return new File(_path).exists();
    }

    /**
     * Keeps the current slot unless it is full or marked for a server flush; otherwise it steps
     * forward around the ring past marked slots. Example with 4 slots: current slot 3 full, slot 0
     * marked and slot 1 empty gives index 1 with isNew true. If the slot reached is full, it is
     * reset for overwriting, or null is returned when overwriting is off.
     */
    private static synchronized StorageFileIndex DetermineCurrentFileIndex()
    {
        StorageFileIndex result = null;

        boolean overwrite = false;

        int currentIndex = s_currentFileIndex;

        //check it's not full OR pending a flush to server
        if(s_storedFileFull[currentIndex] || s_storedFilesPendingServerFlush[currentIndex])
        {
            currentIndex++;

            currentIndex %= s_maxNumStorageFiles;

            //skip files pending a server flush
            for(int i = 0; s_storedFilesPendingServerFlush[currentIndex]; i++)
            {
                currentIndex++;

                currentIndex %= s_maxNumStorageFiles;

                // The counter is checked after stepping, so a ring where every slot is marked ends
                // with null after about one lap instead of looping forever.
                if(i >= s_maxNumStorageFiles)
                {
                    LOG_ERROR("SDK Warning: Cannot write to file. Maximum storage files locked for server flush");

                    return null;
                }
            }

            //then check it's not full
            if(s_storedFileFull[currentIndex])
            {
                if(s_allowOverwriteStorageFiles)
                {
                    LOG_ERROR("SDK Warning: Overwriting older file. Maximum storage files limit reached");

                    // Zeroing the cached size marks the slot as new. The first event then gets an
                    // opening prefix, and WriteToFile truncates the file. The overwrite flag keeps
                    // s_storedFileCount from being incremented again for this slot.
                    s_storedFileSizes[currentIndex] = 0;
                    s_storedFileFull[currentIndex]  = false;

                    overwrite = true;
                }
                else
                {
                    LOG_ERROR("SDK Warning: Cannot write to file. Maximum storage files limit reached");

                    return null;
                }
            }
        }

        result           = new StorageFileIndex();
        result.isNew     = s_storedFileSizes[currentIndex] == 0;
        result.index     = currentIndex;
        result.overwrite = overwrite;

        return result;
    }

    /**
     * Returns the URL-encoded text that goes before an event. In an empty file it opens the
     * session array, the session object and the events array. After a restart in a non-empty file
     * it closes the previous events array and session and opens a new session. Otherwise it
     * returns the encoded separator. For example, an empty file with start time 1000 and no end
     * gives the encoding of [{"sessionStartTime":1000,"events":[.
     */
    private static synchronized String GetPrefixJSONString(boolean _isEmptyFile)
    {
        String prefixString = new String("");

        boolean bracketAppended = (!_isEmptyFile && s_sessionRestarted);

        if(_isEmptyFile || bracketAppended)
        {
            if(bracketAppended)
            {
                if(s_sessionEndTime > 0)
                {
                    prefixString += "],\"sessionEndTime\":" + s_sessionEndTime + "},{\"sessionStartTime\":" + s_sessionStartTime + ",\"events\":[";
                }
                else
                {
                    prefixString += "]},{\"sessionStartTime\":" + s_sessionStartTime + ",\"events\":[";
                }
            }
            else
            {
                if(s_sessionEndTime > 0)
                {
                    prefixString += "[{\"sessionStartTime\":" + s_sessionStartTime + ",\"sessionEndTime\":" + s_sessionEndTime + ",\"events\":[";
                }
                else
                {
                    prefixString += "[{\"sessionStartTime\":" + s_sessionStartTime + ",\"events\":[";
                }
            }

            try
            {
                prefixString = URLEncoder.encode(prefixString, "UTF-8");
            }
            catch(UnsupportedEncodingException _exception)
            {
                _exception.printStackTrace();
            }
        }
        else
        {
            // The separator is added already encoded, matching the encoded event text it
            // separates.
            prefixString += "%2C";
        }

        // Clearing the flag here means only the first event written after a restart carries a
        // session header.
        s_sessionRestarted = false;

        return prefixString;
    }

    public static synchronized int GetNumberOfEventsInMemory()
    {
        return s_metricsEventListSize;
    }

    /**
     * Counts used by UpdateAutoFlush when deciding on an automatic server flush.
     */
    private static synchronized int GetNumberOfFilesPendingServerFlush()
    {
        int result = 0;

        for(int i = 0; i < s_maxNumStorageFiles && i < s_storedFilesPendingServerFlush.length; i++)
        {
            if(s_storedFilesPendingServerFlush[i])
            {
                result++;
            }
        }

        return result;
    }

    private static synchronized int GetNumberOfFullStoredFiles()
    {
        int result = 0;

        for(int i = 0; i < s_maxNumStorageFiles && i < s_storedFileFull.length; i++)
        {
            if(s_storedFileFull[i])
            {
                result++;
            }
        }

        return result;
    }

    public static synchronized int GetNumberOfStorageFiles()
    {
        return s_storedFileCount;
    }

    public static synchronized int GetMemoryUsage()
    {
        return s_currentMemoryUsageBytes;
    }

    /**
     * Marks every slot holding data, including the partly filled current one, so
     * DetermineCurrentFileIndex moves new writes elsewhere. While a queued chain of posts is
     * running, the existing marks are left as they are.
     */
    private static synchronized void MarkFilesForServerFlush()
    {
        try
        {
            if(!s_queuedServerFlush && s_storedFilesPendingServerFlush != null)
            {
                for(int i = 0; i < s_maxNumStorageFiles && i < s_storedFilesPendingServerFlush.length && i < s_storedFileSizes.length; i++)
                {
                    s_storedFilesPendingServerFlush[i] = s_storedFileSizes[i] > 0;
                }
            }

        }
        catch(Exception _exception)
        {
            LOG_ERROR("SDK Error: MarkFilesForServerFlush failed", _exception);
        }
    }

    /**
     * Only nulls the text; unlinking the node is done separately by RemoveFromMetricsEventList.
     */
    private static synchronized void DestroyMetricsEvent(MetricsEvent _event)
    {
        _event.json = null;
    }

    /**
     * Builds {"event":name,"parameters":{...,"timestamp":"secs"}} as UTF-8, quoting every key and
     * value with JSONObject.quote. The whole string is then URL-encoded so stored events are plain
     * ASCII. If encoding fails, json stays null.
     */
    private static synchronized MetricsEvent CreateMetricsEvent(String _eventName, Bundle _paramsBundle)
    {
        byte[] eventBuffer = null;

        try
        {
            final ByteArrayOutputStream eventStream = new ByteArrayOutputStream();

            //Write Event JSON (UTF-8 encoded)
            {
                byte[] eventJSONString = ("{\"event\":" + JSONObject.quote(String.valueOf(_eventName)) + ",\"parameters\":{").getBytes("UTF-8");

                //Write opening
                eventStream.write(eventJSONString, 0, eventJSONString.length);

                //Write bundle objects
                for(String key : _paramsBundle.keySet())
                {
                    // Bundle.getString returns null for values that are not strings.
                    // String.valueOf turns that null into the text null, so such parameters are
                    // recorded as "null".
                    String val   = _paramsBundle.getString(key);

                    eventJSONString = (JSONObject.quote(String.valueOf(key)) + ":" + JSONObject.quote(String.valueOf(val)) + ",").getBytes("UTF-8");

                    eventStream.write(eventJSONString, 0, eventJSONString.length);
                }

                //Write timestamp
                final long timestamp = System.currentTimeMillis() / 1000;

                // Every parameter above ends in a comma, so the timestamp must stay last to close
                // the object. It is sent as a quoted string of seconds.
                eventJSONString = ("\"timestamp\":\"" + timestamp + "\"}}").getBytes("UTF-8");

                eventStream.write(eventJSONString, 0, eventJSONString.length);

                try
                {
                    eventStream.flush();
                    eventStream.close();
                    eventBuffer = eventStream.toByteArray();
                }
                catch (IOException _exception)
                {
                    LOG_ERROR("Couldn't flush/close output stream", _exception);
                }
            }
        }
        catch(UnsupportedEncodingException _exception)
        {
            LOG_ERROR("SDK Error: Unsupported encoding", _exception);
        }

        MetricsEvent result = new MetricsEvent();
        result.json         = null;
        result.next         = null;

        try
        {
            if(eventBuffer != null)
            {
                result.json  = new String(eventBuffer, "UTF-8");
                result.json  = URLEncoder.encode(result.json, "UTF-8");
            }
        }
        catch(UnsupportedEncodingException _exception)
        {
            LOG_ERROR("SDK Error: Unsupported encoding", _exception);
        }

        return result;
    }

    /**
     * The cap is soft unless the hard limit is on. With a 139264 cap, 139000 bytes used and a
     * 500-byte event, a file flush is signalled and the event is still accepted, bringing usage to
     * 139500. The next event is then rejected because usage already exceeds the cap. Rejected
     * events are destroyed.
     */
    private static synchronized boolean WriteToMemory(MetricsEvent _event)
    {
        boolean result   = true;
        final int eventStringLen = _event.json.length();

        if((s_currentMemoryUsageBytes + eventStringLen) > s_maxMemoryUsageBytes)
        {
            if(s_autoFlushEnabled)
            {
                SignalFileFlush();
            }

            if(s_hardMemoryLimitEnabled || s_currentMemoryUsageBytes > s_maxMemoryUsageBytes)
            {
                result = false;
            }
        }

        //Add event
        if(result)
        {
            AddToMetricsEventList(_event);

            s_currentMemoryUsageBytes += eventStringLen;
        }
        else
        {
            DestroyMetricsEvent(_event);
        }

        return result;
    }

    /**
     * Returns false when the file was absent or could not be deleted; exceptions are logged, not
     * thrown.
     */
    private static boolean DeleteFile(String _path)
    {
        boolean result = false;

        File file = new File(_path);

        try
        {
            if(file.exists())
            {
                result = file.delete();
            }
        }
        catch(Exception _exception)
        {
            LOG_ERROR("Couldn't delete: " + _path, _exception);
        }

        return result;
    }

    private static boolean MoveFile(String _sourcePath, String _destPath)
    {
        File sourceFile = new File(_sourcePath);

        if(sourceFile.exists())
        {
            try
            {
                final FileChannel input  = new FileInputStream(_sourcePath).getChannel();
                final FileChannel output = new FileOutputStream(_destPath).getChannel();

                if (input != null && output != null)
                {
                    input.transferTo(0, input.size(), output);
                }

                if (input != null)
                {
                    input.close();
                }

                if (output != null)
                {
                    output.close();
                }
            }
            catch(Exception _exception)
            {
                LOG_ERROR("Couldn't copy " + _sourcePath + " to " + _destPath, _exception);
            }

            File retainedFile = new File(_destPath);

            sourceFile.delete();

            return retainedFile.exists();
        }

        return false;
    }

    /**
     * Cancels any asynchronous post and frees its slot, then stamps the end time before
     * FlushFromMemoryToFile so prefixes written now carry sessionEndTime. It then marks the
     * session stopped, and LogEvent rejects events until RestartSession runs.
     */
    private static synchronized boolean EndSession()
    {
        if(s_currentHTTPPostFileIndex != INVALID_INDEX)
        {
            if(s_httpPostTask != null)
            {
                s_httpPostTask.cancel(true);
                s_httpPostTask = null;
            }

            s_currentHTTPPostFileIndex = INVALID_INDEX;
        }

        s_sessionEndTime = System.currentTimeMillis() / 1000;

        LOG_ERROR("Session Ended");

        FlushFromMemoryToFile();

        s_sessionStartTime = 0;
        s_sessionStarted   = false;

        return true;
    }

    /**
     * Opens a new session and clears every pending signal and queued post. With auto flush on, it
     * posts stored files immediately. If a synchronous send thread is still alive, it sets
     * s_signalRecoverServerFlush instead, and UpdateAutoFlush starts the server flush later.
     */
    private static synchronized boolean RestartSession()
    {
        s_sessionStarted   = true;
        s_sessionRestarted = true;
        s_sessionStartTime = System.currentTimeMillis() / 1000;
        s_sessionEndTime   = 0;

        s_serverFlushTimer = 0.0;

        s_signalFileFlush           = false;
        s_signalServerFlush         = false;
        s_signalRecoverServerFlush  = false;

        s_queuedServerFlush        = false;

        s_currentHTTPPostFileIndex = INVALID_INDEX;

        LOG_ERROR("Session Restarted");

        if(s_autoFlushEnabled)
        {
            if(s_synchronousSendThread == null || !s_synchronousSendThread.isAlive())
            {
                s_serverFlushReason = SERVER_FLUSH_REASON_AUTO;

                MarkFilesForServerFlush();

                FlushFromFileToServer();
            }
            else
            {
                s_signalRecoverServerFlush = true;
            }
        }

        return true;
    }

    /**
     * Streams every buffered event, newest first, into a byte buffer for the current slot. Each
     * time the slot becomes full, the buffer is written to that slot's file and writing moves to
     * the next slot from DetermineCurrentFileIndex. Returns the number of events saved. Events
     * left in the list when no slot is available stay in memory for a later flush.
     */
    private static synchronized int FlushFromMemoryToFile()
    {
        int result = 0;

        try
        {
            if(s_metricsEventListSize > 0)
            {
                int totalNumFilesSaved = 0;
                int totalNumEventsSaved = 0;

                //Stream events to output buffer

                StorageFileIndex index = DetermineCurrentFileIndex();

                if(index != null)
                {
                    s_currentFileIndex = index.index;

                    boolean newFile   = index.isNew;
                    boolean overwrite = index.overwrite;

                    String filename;

                    int capacity = 0;

                    {
                        int unitSize = EVENTS_WRITE_FILE_UNIT_SIZE;

                        // When paddingUnits is 128, as with the default 131072-byte limit, the
                        // padding is 128 × 256 = 32768 bytes and the capacity 163840.
                        int paddingUnits = a.a(1, (s_maxFileSizeBytes / unitSize));

                        int paddingSize = (paddingUnits * EVENTS_WRITE_FILE_BUFFER_PADDING);

                        capacity = s_maxFileSizeBytes + paddingSize;
                    }

                    final byte[] buffer = new byte[capacity];

                    int bufCursor = 0;
                    int eventsSize = 0;
                    // bufEvictionOffset stays 0 and bufEvictionSize stays at capacity, so the
                    // bounds checks below compare the cursor against the whole buffer.
                    int bufEvictionSize = capacity;
                    int bufEvictionOffset = 0;

                    //for each event
                    {
                        MetricsEvent event = s_metricsEventList;

                        while(event != null)
                        {
                            final MetricsEvent next = event.next;

                            byte[] prefixBytes = null;
                            byte[] eventBytes = null;

                            int prefixLen = 0;
                            int eventLen  = 0;

                            // The prefix depends on whether the slot's cached size is still zero,
                            // which also holds for a full slot just reset for overwriting.
                            String prefix = GetPrefixJSONString((s_storedFileSizes[s_currentFileIndex] == 0));

                            String eventAsString = event.json;

                            try
                            {
                                // Both strings are URL-encoded, so US-ASCII gives one byte per
                                // character and eventLen equals the amount WriteToMemory added to
                                // s_currentMemoryUsageBytes.
                                prefixBytes = prefix.getBytes("US-ASCII");
                                eventBytes  = eventAsString.getBytes("US-ASCII");

                                prefixLen = prefixBytes.length;
                                eventLen  = eventBytes.length;
                            }
                            catch(UnsupportedEncodingException _exception)
                            {
                                LOG_ERROR("SDK Error: Unsupported encoding", _exception);
                            }

                            //Stream
                            {
                                // A prefix or event that does not fit in the remaining buffer ends
                                // the method with 0 before this round's buffer is written to disk.
                                if((bufCursor + prefixLen) > (bufEvictionOffset + bufEvictionSize))
                                {
                                    LOG_ERROR("SDK Error: FlushFromMemoryToFile: Failed to write [prefix] to events memory stream");

                                    return 0;
                                }

                                System.arraycopy(prefixBytes, 0, buffer, bufCursor, prefixLen);

                                bufCursor += prefixLen;

                                if((bufCursor + eventLen) > (bufEvictionOffset + bufEvictionSize))
                                {
                                    LOG_ERROR("SDK Error: FlushFromMemoryToFile: Failed to write [event] to events memory stream");

                                    return 0;
                                }

                                System.arraycopy(eventBytes, 0, buffer, bufCursor, eventLen);

                                bufCursor += eventLen;

                                //Accumulate new size
                                eventsSize += prefixLen + eventLen;

                                // The cached size grows before the write, so the size check after
                                // WriteToFile can compare it with the real file.
                                s_storedFileSizes[s_currentFileIndex] += (prefixLen + eventLen);
                            }

                            s_currentMemoryUsageBytes -= eventLen;

                            // With an initial limit of 16384 and a normal limit of 131072, the
                            // first file is full at 16384 bytes. Once its write raises
                            // s_storedFileCount to 1, later files fill at 131072.
                            int maxFilesize = (s_storedFileCount == 0 ? s_maxFileSizeBytesInitial : s_maxFileSizeBytes);

                            s_storedFileFull[s_currentFileIndex] = (s_storedFileSizes[s_currentFileIndex] >= maxFilesize);

                            ++totalNumEventsSaved;

                            //Remove event
                            RemoveFromMetricsEventList(event);

                            //Destroy event
                            DestroyMetricsEvent(event);

                            //If more events follow AND the current index has been filled
                            if((next != null) && s_storedFileFull[s_currentFileIndex])
                            {
                                //Flush stream to file and reset stream
                                filename   = GetFilenameFromIndex(s_currentFileIndex);

                                // Writes only this round's bytes: a reused full slot is truncated,
                                // and any other slot is appended to. A new slot raises
                                // s_storedFileCount only once, the first time it is written.
                                if(WriteToFile(buffer, eventsSize, filename, overwrite))
                                {
                                    if(newFile && !overwrite)
                                    {
                                        s_storedFileCount++;

                                        if(!(s_storedFileCount >= 0 && s_storedFileCount <= s_maxNumStorageFiles))
                                        {
                                            ASSERT_MSG(false, String.format("Buffer overrun: [s_storedFileCount=%d] [s_maxNumStorageFiles=%d]", s_storedFileCount, s_maxNumStorageFiles));
                                        }
                                    }

                                    ++totalNumFilesSaved;
                                }

                                //Sanity check: Compare stored/cached file size with elapsed size written
                                {
                                    // A mismatch makes the assert throw into the outer catch,
                                    // which ends the flush with a result of 0.
                                    int storedSize = s_storedFileSizes[s_currentFileIndex];
                                    int realSize = (int) GetFileSize(filename);

                                    if (!(realSize == storedSize))
                                    {
                                        ASSERT_MSG(false, String.format("Size mismatch: [storedSize=%d] [realSize=%d]", storedSize, realSize));
                                    }
                                }

                                //Stop early and ignore rest of events if no file is available in current state
                                index = DetermineCurrentFileIndex();

                                // With no slot left, the events not yet streamed stay in the list
                                // for a later flush.
                                if(index == null)
                                {
                                    LOG_ERROR(String.format("SDK Warning: FlushFromMemoryToFile: %d events ignored", (s_metricsEventListSize - totalNumEventsSaved)));

                                    return totalNumEventsSaved;
                                }

                                s_currentFileIndex = index.index;

                                newFile   = index.isNew;
                                overwrite = index.overwrite;

                                // The buffer is reused from offset 0 for the next slot. Stale
                                // bytes beyond the cursor never reach disk, because only
                                // eventsSize bytes are written.
                                buffer[bufEvictionOffset] = 0;

                                bufCursor = bufEvictionOffset;
                                bufEvictionSize = capacity;
                                eventsSize = 0;
                            }

                            event = next;
                        }
                    }

                    //Flush remaining stream to file
                    filename = GetFilenameFromIndex(s_currentFileIndex);

                    // Writes whatever this round buffered for the last slot touched, whether or
                    // not that slot is full.
                    if(WriteToFile(buffer, eventsSize, filename, overwrite))
                    {
                        if(newFile && !overwrite)
                        {
                            s_storedFileCount++;

                            if(!(s_storedFileCount >= 0 && s_storedFileCount <= s_maxNumStorageFiles))
                            {
                                ASSERT_MSG(false, String.format("Buffer overrun: [s_storedFileCount=%d] [s_maxNumStorageFiles=%d]", s_storedFileCount, s_maxNumStorageFiles));
                            }
                        }

                        ++totalNumFilesSaved;
                    }

                    //Sanity check: Compare stored/cached file size with elapsed size written
                    {
                        int storedSize = s_storedFileSizes[s_currentFileIndex];
                        int realSize   = (int)GetFileSize(filename);

                        if(!(realSize == storedSize))
                        {
                            ASSERT_MSG(false, String.format("Size mismatch: [storedSize=%d] [realSize=%d]", storedSize, realSize));
                        }
                    }

                    LOG_ERROR(String.format("Saved %d events to %d file(s)", totalNumEventsSaved, totalNumFilesSaved));
                }
                else
                {
                    LOG_ERROR(String.format("SDK Warning: FlushFromMemoryToFile: %d events ignored", (s_metricsEventListSize + totalNumEventsSaved)));
                }

                result = totalNumEventsSaved;
            }
        }
        catch(Exception _exception)
        {
            LOG_ERROR("FlushFromMemoryToFile failed", _exception);
        }

        return result;
    }

    /**
     * Opens the file in append mode unless overwriting, writes the first _numBytes bytes, and
     * returns false on any failure. try-with-resources closes the stream in every case.
     */
    private static synchronized boolean WriteToFile(byte[] _buffer, int _numBytes, String _path, boolean _overwrite)
    {
        boolean result = true;

        File file = new File(_path);

        try
        {
            //write back
            try(final FileOutputStream outStream = new FileOutputStream(file, (!_overwrite)))
            {
                outStream.write(_buffer, 0, _numBytes);

                outStream.flush();
            }
        }
        catch(Exception _exception)
        {
            LOG_ERROR("SDK Error: Failed to flush file contents", _exception);

            result = false;
        }

        return result;
    }

    /**
     * The steps run in a fixed order. The clock comes first so the retry countdown uses a fresh
     * delta, and staged limits are applied before flushing so the resized arrays are used.
     * Reachability is updated last, and the status comes from UpdateStatus.
     */
    public static synchronized int Update()
    {
        if(!s_sessionStarted)
        {
            return STATUS_NO_SESSION;
        }

        //Update time

        UpdateTime();

        //Update system parameters if updated

        UpdateSysParams();

        //Update auto flush states

        UpdateAutoFlush();

        //Update reachability state if signalled

        UpdateReachability();

        return UpdateStatus();
    }

    private static synchronized int UpdateStatus()
    {
        int result = STATUS_NO_SESSION;

        if(s_forceRefreshPortal)
        {
            result = STATUS_REFRESH_PORTAL;
        }
        else if(s_url == null || s_nmCoreId == null || s_nmCoreId.length() <= 0)
        {
            result = STATUS_OFFLINE;
        }
        else
        {
            // With a URL and ID present, reach status 0 means no network and 1 or 2 means OK.
            result = (s_networkReachStatus == 0 ? STATUS_NO_NETWORK : STATUS_OK);
        }

        return result;
    }

    /**
     * Converts nanoseconds to seconds: a gap of 16,000,000 ns gives 0.016 s, which is also added
     * to totalSeconds.
     */
    private static synchronized void UpdateTime()
    {
        long timestamp    = System.nanoTime();
        double deltaTime  = ((timestamp - s_time.lastNanoTime) * 0.000000001);

        s_time.lastNanoTime    = timestamp;
        s_time.deltaSeconds    = deltaTime;
        s_time.totalSeconds    += deltaTime;
    }

    private static synchronized void UpdateSysParams()
    {
        if(s_signalUpdateSysParams)
        {
            // The size limits change even when the slot count stays the same.
            s_maxFileSizeBytesInitial = s_newMaxFileSizeInit;
            s_maxFileSizeBytes        = s_newMaxFileSize;
            s_maxMemoryUsageBytes     = s_newMaxMemUsage;

            if(s_maxNumStorageFiles != s_newMaxNumFiles)
            {
                // The new slot count never drops below the number of files already stored.
                int newMax = a.a(GetNumberOfStorageFiles(), s_newMaxNumFiles);

                int[] storedFileSizes                 = new int[newMax];
                boolean[] storedFilesPendingServerFlush = new boolean[newMax];
                boolean[] storedFilesFull = new boolean[newMax];

                //Zero out all array indices
                Arrays.fill(storedFileSizes         , 0);
                Arrays.fill(storedFilesPendingServerFlush, false);
                Arrays.fill(storedFilesFull         , false);

                // Slots below both the old and new counts keep their state. Shrinking from 128 to
                // 64 slots drops slots 64 to 127, lowers s_storedFileCount once for each non-empty
                // one, and turns a current index of 100 into 36.
                int min = (s_maxNumStorageFiles < newMax ? s_maxNumStorageFiles : newMax);

                //Copy source array into destination array
                for(int i = 0; i < min; i++)
                {
                    storedFileSizes[i]                 = s_storedFileSizes[i];
                    storedFilesPendingServerFlush[i]   = s_storedFilesPendingServerFlush[i];
                    storedFilesFull[i]                 = s_storedFileFull[i];
                }

                //Files in dropped slots are no longer counted
                for(int i = min; i < s_maxNumStorageFiles && i < s_storedFileSizes.length; i++)
                {
                    if(s_storedFileSizes[i] > 0)
                    {
                        s_storedFileCount--;
                    }
                }

                s_storedFileSizes                = storedFileSizes;
                s_storedFilesPendingServerFlush  = storedFilesPendingServerFlush;
                s_storedFileFull = storedFilesFull;

                s_maxNumStorageFiles = newMax;

                s_currentFileIndex %= newMax;
            }

            s_signalUpdateSysParams = false;
        }
    }

    /**
     * s_networkReach is only rebuilt while the status is 0. When the network is already reachable,
     * a new URL just clears the signal.
     */
    private static synchronized void UpdateReachability()
    {
        if(s_signalUpdateReachability)
        {
            if(s_networkReachStatus == 0)
            {
                if(s_networkReach != null)
                {
                    s_networkReach.a(NmgJNIPlugin.GetActivity());

                    s_networkReach = null;
                }

                // A fresh object built from s_url is handed the delegate, and its b result seeds
                // s_networkReachStatus until the delegate's callback replaces it.
                s_networkReach = new org.nordemex.b(s_url);

                s_networkReachDelegate = new NetworkReachDelegate();

                s_networkReach.a(NmgJNIPlugin.GetActivity(), s_networkReachDelegate);

                //Set initial state
                s_networkReachStatus = s_networkReach.b(NmgJNIPlugin.GetActivity());
            }

            s_signalUpdateReachability = false;
        }
    }

    private static synchronized void UpdateAutoFlush()
    {
        //Flush auto management
        if(s_autoFlushEnabled)
        {
            int limit    = 0;

            if(GetNumberOfStorageFiles() == 0)
            {
                limit = s_maxFileSizeBytesInitial;
            }
            else
            {
                limit = s_maxFileSizeBytes;
            }

            // With the defaults, the limit of 131072 is below the 139264 cap, so a file flush is
            // signalled once 131072 bytes are buffered. If the limit exceeded the cap, the cap
            // itself would be the trigger.
            if(limit <= s_maxMemoryUsageBytes)
            {
                if(s_currentMemoryUsageBytes >= limit)
                {
                    SignalFileFlush();
                }
            }
            else if(s_currentMemoryUsageBytes >= s_maxMemoryUsageBytes)
            {
                SignalFileFlush();
            }

            // An automatic server flush needs a reachable network and an expired retry timer. Even
            // then it only happens when nothing is marked and at least the per-network minimum of
            // full files exists. Status 2 uses the WWAN minimum and any other non-zero status the
            // WIFI one.
            if(s_networkReachStatus != 0)
            {
                if(s_serverFlushTimer <= 0.0)
                {
                    final int numPendingFlush = GetNumberOfFilesPendingServerFlush();

                    final int numFullFiles    = GetNumberOfFullStoredFiles();

                    //Check amount of saved files before automatically flushing to server based on network type

                    int minFullFilesForFlush = 0;

                    if(s_networkReachStatus == 2)
                    {
                        minFullFilesForFlush = s_minFullFilesForServerFlushWWAN;
                    }
                    else // WIFI
                    {
                        minFullFilesForFlush = s_minFullFilesForServerFlushWIFI;
                    }

                    //Auto-flush if not already in queue and exceeds range allowed based on net type

                    if(numPendingFlush == 0 && numFullFiles >= minFullFilesForFlush)
                    {
                        s_serverFlushReason = SERVER_FLUSH_REASON_AUTO;

                        SignalServerFlush();
                    }
                }
                else
                {
                    //Decrement timer
                    s_serverFlushTimer -= s_time.deltaSeconds;
                }
            }
        }

        // Once the synchronous send thread has finished, a flush held back by RestartSession
        // becomes an ordinary server flush signal below.
        if(s_signalRecoverServerFlush && !s_synchronousSendThread.isAlive())
        {
            s_signalRecoverServerFlush = false;
            s_signalServerFlush = true;
        }

        //Flush to file if signalled
        if(s_signalFileFlush)
        {
            // The file flush runs before the server flush, so a file filled during this Update is
            // marked and can be posted in the same pass.
            FlushFromMemoryToFile();

            s_signalFileFlush = false;
        }

        //Flush to server if signalled
        if(s_signalServerFlush)
        {
            // Any reason other than auto, including a stale one, is reported as manual.
            if(s_serverFlushReason != SERVER_FLUSH_REASON_AUTO)
            {
                s_serverFlushReason = SERVER_FLUSH_REASON_MANUAL;
            }

            MarkFilesForServerFlush();

            FlushFromFileToServer();

            s_signalServerFlush = false;
        }
    }

    private static synchronized void SignalFileFlush()
    {
        s_signalFileFlush = true;
    }

    private static synchronized void SignalServerFlush()
    {
        s_signalServerFlush = true;
    }

    /**
     * Each callback replaces s_networkReachStatus and drops every flush signal, slot mark and post
     * index, so flushing starts over under the new network state. The running post is cancelled
     * only when the new status is 0.
     */
    public static final class NetworkReachDelegate implements org.nordemex.b.b_2
    {
        @Override
        public void a(final int net)
        {
            synchronized(NmgMetrics.class)
            {
                // Captured before the reset so the offline branch can still tell whether a post
                // was running.
                final int postFileIndex = s_currentHTTPPostFileIndex;

                s_networkReachStatus = net;

                s_signalFileFlush = false;
                s_signalServerFlush = false;
                s_queuedServerFlush = false;
                s_currentHTTPPostFileIndex = INVALID_INDEX;

                for(int i = 0; i < s_maxNumStorageFiles && i < s_storedFilesPendingServerFlush.length; i++)
                {
                    s_storedFilesPendingServerFlush[i] = false;
                }

                //Handle offline case
                if(s_networkReachStatus == 0 && postFileIndex != INVALID_INDEX)
                {
                    if(s_httpPostTask != null)
                    {
                        s_httpPostTask.cancel(true);
                        s_httpPostTask = null;

                        s_currentHTTPPostFileIndex = INVALID_INDEX;
                    }

                    LOG_ERROR("SDK Warning: Internet connection maybe be offline");
                }
            }
        }
    }

    /**
     * Succeeds for responseCode 0. Code 21 succeeds only when dataReceived is true, and it always
     * sets acknowledged. Any other code, a missing code (treated as -1), an empty object or
     * unparsable text fails. For example, {"responseCode":21,"dataReceived":false} gives success
     * false and acknowledged true.
     */
    private static synchronized MetricsResponse ValidateMetricsResponse(String _responseString)
    {
        JSONObject json     = null;
        boolean success     = true;
        boolean acknowledged= false;

        try
        {
            json = new JSONObject(_responseString);

            if(json.length() > 0)
            {
                LOG_ERROR("Validating metrics response");

                long responseCode = -1;

                if(json.has("responseCode"))
                {
                    responseCode = json.getLong("responseCode");
                }
                else
                {
                    LOG_ERROR("SDK Error: Missing JSON Object [responseCode]");
                }

                if(responseCode != 0)
                {
                    if(responseCode == 21)
                    {
                        boolean dataReceived = false;

                        if(json.has("dataReceived"))
                        {
                            dataReceived = json.getBoolean("dataReceived");
                        }
                        else
                        {
                            LOG_ERROR("SDK Error: Missing JSON Object [dataReceived]");
                        }

                        //Success only if the server confirms the data was received
                        success = dataReceived;

                        acknowledged = true;
                    }
                    else if(json.has("responseMessage"))
                    {
                        LOG_ERROR("Server Error: Response Message: " + json.getString("responseMessage"));

                        success = false;
                    }
                    else
                    {
                        LOG_ERROR("Server Error: Response Code: " + responseCode);

                        success = false;
                    }
                }
            }
            else
            {
                success = false;

                LOG_ERROR("SDK Error: Could not parse server JSON response");
            }
        }
        catch(JSONException exception)
        {
            json = null;

            success = false;

            exception.printStackTrace();
        }

        MetricsResponse result = new MetricsResponse();
        result.json = json;
        result.success = success;
        result.acknowledged = acknowledged;

        return result;
    }

    /**
     * Starts FlushFromFileToServerSynchronous on a new thread unless one is still alive, then
     * returns when that thread finishes or the timeout passes. The field is cleared afterwards in
     * either case. wait requires the class monitor, which this synchronized method holds.
     */
    private static synchronized void StartSynchronousSendThread()
    {
        try
        {
            if (s_synchronousSendThread == null || !s_synchronousSendThread.isAlive())
            {
                s_synchronousSendThread = (new Thread()
                {
                    public void run()
                    {
                        FlushFromFileToServerSynchronous();
                    }
                });

                s_synchronousSendThread.start();

                long currentTick = 0;
                // The caller waits in 100 ms steps, releasing the class lock the send thread needs,
                // for up to the background timeout, 5 s by default; each step resumes only once
                // the lock is free again.
                long endTick = (s_appBackgroundTimeoutSeconds * 1000);

                do
                {
                    try
                    {
                        NmgMetrics.class.wait(100);

                        if (!s_synchronousSendThread.isAlive())
                        {
                            break;
                        }
                    }
                    catch (InterruptedException _exception)
                    {
                        break;
                    }
                    catch (Exception _exception)
                    {
                        break;
                    }

                    currentTick += 100;
                }
                while (currentTick < endTick);

                s_synchronousSendThread = null;
            }
        }
        catch(Exception _exception)
        {
            LOG_ERROR("SDK Error: StartSynchronousSendThread failed", _exception);
        }
    }

    /**
     * Posts one prepared body on AsyncTask's background thread, then applies the server's answer
     * to slot state in onPostExecute on the main thread. Cancellation or a failed post frees every
     * marked slot through release.
     */
    private static final class HttpPostTask extends AsyncTask
    {
        private HttpURLConnection connection = null;

        /**
         * Clears the queued flag, every slot mark and the post index under the class lock, then
         * disconnects outside it.
         */
        private void release()
        {
            synchronized (NmgMetrics.class)
            {
                s_queuedServerFlush = false;

                for (int i = 0; s_storedFilesPendingServerFlush != null && i < s_maxNumStorageFiles && i < s_storedFilesPendingServerFlush.length; i++)
                {
                    s_storedFilesPendingServerFlush[i] = false;
                }

                s_currentHTTPPostFileIndex = INVALID_INDEX;
            }

            if (connection != null)
            {
                connection.disconnect();
                connection = null;
            }
            else
            {
                LOG_ERROR("Connection is null. Ops. Something went really wrong.");
            }
        }

        /**
         * Expects exactly a Context, a URL and a byte body; anything else throws into the outer
         * catch and counts as a failure. When ConnectivityManager reports no active network,
         * nothing is sent and the response stays null.
         */
        private String doPost(Object... params) {
            String response = null;

            try
            {
                ASSERT_MSG(params != null && params.length == 3 && params[0] instanceof Context && params[1] instanceof URL && params[2] instanceof byte[], "Invalid parameters");

                // Check if device has connection
                final Context context = (Context) params[0];

                final ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                if (connectMgr != null && connectMgr.getActiveNetworkInfo() != null)
                {
                    try
                    {
                        {
                            final URL url = (URL) params[1];
                            final byte[] data = (byte[]) params[2];

                            connection = (HttpURLConnection) url.openConnection();
                            connection.setRequestMethod("POST");
                            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                            connection.setRequestProperty("Content-Encoding", "gzip"); //Data will be gzip compressed
                            connection.setDoOutput(true);
                            connection.setConnectTimeout(s_httpTimeoutSeconds * 1000);

                            if (!isCancelled())
                            {
                                OutputStream os = connection.getOutputStream();

                                if (os != null)
                                {
                                    os.write(data);
                                    os.flush();
                                    os.close();
                                }
                            }

                            int responseCode = connection.getResponseCode();
                            // Only HTTP 200 yields a response body. Other status codes, timeouts
                            // and unknown hosts leave the response null, which both the finally
                            // block and onPostExecute treat as a failure.
                            switch (responseCode)
                            {
                                case HttpURLConnection.HTTP_OK:
                                    InputStream is;

                                    StringBuilder responseBuilder = new StringBuilder();

                                    try
                                    {
                                        BufferedReader reader;

                                        is = connection.getInputStream();

                                        reader = new BufferedReader(new InputStreamReader(is));
                                        String line;

                                        // Cancellation stops reading early, so the response may be
                                        // partial.
                                        while (!isCancelled() && (line = reader.readLine()) != null)
                                        {
                                            responseBuilder.append(line);
                                        }

                                        is.close();
                                    }
                                    catch (IOException _exception)
                                    {
                                        LOG_ERROR("SDK Error: HTTP POST failed", _exception);

                                        responseBuilder = null;
                                    }

                                    response = (responseBuilder != null ? responseBuilder.toString(): null);
                                    break;

                                default:

                                    LOG_ERROR("SDK Error: HTTP POST failed: Server Response Status Code [" + responseCode + "]");
                            }
                        }
                    }
                    catch (SocketTimeoutException ignored)
                    {
                        //Do nothing
                    }
                    catch (UnknownHostException ignored)
                    {
                        //Do nothing
                    }
                }
            }
            catch (Exception _exception)
            {
                LOG_ERROR("SDK Error: HTTP POST failed", _exception);
            }
            finally
            {
                // A post with a response keeps its slot locked for onPostExecute, which deletes the
                // sent file; only a failed post frees the slots here.
                if (response == null || response.length() <= 0)
                {
                    release();
                }
                else
                {
                    connection.disconnect();
                    connection = null;
                }
            }

            return response;
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            return doPost(params);
        }

        @Override
        protected void onCancelled()
        {
            release();
        }

        @Override
        protected void onPostExecute(Object result)
        {
            final String response = (String) result;

            // Only changes the wording of the log message.
            String timerSuffix = (s_autoFlushEnabled ? "Retrying" : "Retry");

            synchronized (NmgMetrics.class)
            {
                if (response == null || response.length() <= 0)
                {
                    LOG_ERROR(String.format("SDK Error: HTTP POST failed: %s in %.1f seconds", timerSuffix, s_serverFlushRetryTime));

                    // A failure arms the retry timer, which UpdateAutoFlush waits out before the
                    // next automatic server flush. doPost's release has already freed the slots.
                    s_serverFlushTimer = s_serverFlushRetryTime;

                    return;
                }

                //Parse/validate response from server
                MetricsResponse parsed = ValidateMetricsResponse(response);

                //Update stored file states
                try
                {
                    boolean success = false;

                    if (parsed != null && parsed.success)
                    {
                        success = true;
                    }

                    // A rejected response throws here and falls through to the catch, which arms
                    // the retry timer, frees the slots and leaves the file on disk.
                    ASSERT_MSG(success, "Invalid metrics response");

                    // The index recorded by FlushFromFileToServer names the file this task sent.
                    // Clearing its size, full flag and count and deleting the file frees the slot
                    // for writing.
                    int index = s_currentHTTPPostFileIndex;

                    ASSERT_MSG(index != INVALID_INDEX, "Invalid file index");

                    s_storedFileSizes[index] = 0;
                    s_storedFileFull[index] = false;
                    s_storedFileCount--;

                    ASSERT_MSG((s_storedFileCount >= 0 && s_storedFileCount <= s_maxNumStorageFiles), "Filecount beyond threshold");

                    String filename = GetFilenameFromIndex(index);

                    DeleteFile(filename);

                    LOG_ERROR("File Flushed");

                    s_storedFilesPendingServerFlush[index] = false;

                    s_currentHTTPPostFileIndex = INVALID_INDEX;

                    s_queuedServerFlush = false;

                    //Check queue for pending post
                    if (GetNumberOfFilesPendingServerFlush() > 0)
                    {
                        // Setting the queued flag makes MarkFilesForServerFlush keep the remaining
                        // marks. The next Update then posts the next marked file, so files go out
                        // one post per Update until none are marked.
                        s_queuedServerFlush = true;

                        s_serverFlushReason = SERVER_FLUSH_REASON_AUTO;

                        SignalServerFlush();
                    }
                }
                catch (Exception _exception)
                {
                    LOG_ERROR(String.format("SDK Error: HTTP POST failed: %s in %.1f seconds", timerSuffix, s_serverFlushRetryTime), _exception);

                    s_serverFlushTimer = s_serverFlushRetryTime;

                    release();
                }
            }
        }
    }

    /**
     * Sends the first marked slot whose file exists. It reads the file, wraps it in header and
     * footer, gzips the body and starts an HttpPostTask in place of any running one. It refuses
     * while the synchronous thread is alive, the network is unreachable or no header can be built.
     * It returns 1 once a file was found, otherwise 0.
     */
    private static synchronized int FlushFromFileToServer()
    {
        //Obtain the first stored events file marked for server flush
        //Coalesce and transmit to server

        int result = 0;

        //Check server flush already in progress
        if ((s_synchronousSendThread != null && s_synchronousSendThread.isAlive()))
        {
            LOG_ERROR("Warning: Server flush ignored. Background server flush still in progress");

            return 0;
        }

        if(s_networkReachStatus == 0)
        {
            LOG_ERROR("Warning: Server flush failed. Network unavailable");

            return 0;
        }

        String headerString = GetLineProtocol();

        if(headerString == null || headerString.length() <= 0)
        {
            LOG_ERROR("Warning: Server flush failed. No line protocol");

            return 0;
        }

        try
        {
            String filename = null;
            File   file     = null;

            int fileIdx = 0;

            // Nothing is picked while another post holds the index or no file is stored, so
            // filename stays null and 0 is returned.
            if(s_storedFileCount > 0 && s_currentHTTPPostFileIndex == INVALID_INDEX)
            {
                for(int i = 0; i < s_maxNumStorageFiles && i < s_storedFilesPendingServerFlush.length; i++)
                {
                    if(s_storedFilesPendingServerFlush[i])
                    {
                        filename = GetFilenameFromIndex(i);
                        file     = new File(filename);

                        if(file.exists())
                        {
                            fileIdx = i;

                            break;
                        }
                    }
                }
            }

            if(filename != null && file != null && file.exists())
            {
                byte[] contents = null;

                try
                {
                    final FileInputStream stream        = new FileInputStream(file);
                    final FileChannel     channel       = stream.getChannel();
                    final MappedByteBuffer byteBuffer   = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());

                    // Stored events are URL-encoded ASCII text, so the file contents are handled
                    // as US-ASCII bytes.
                    contents = Charset.defaultCharset().decode(byteBuffer).toString().getBytes("US-ASCII");

                    stream.close();
                }
                catch(Exception _exception)
                {
                    LOG_ERROR("SDK Error: Failed loading file contents: " + filename, _exception);
                }

                try
                {
                    ASSERT_MSG((contents != null), "Invalid file contents");

                    //Commit to protocol buffer

                    int fileLength            = contents.length;
                    int headerStringLength    = headerString.length();

                    int footerLength          = 9 + 4;  //"%5D%7D%5D" + "&a=1"

                    // A 300-character header and a 5000-byte file give a capacity of 5313, and the
                    // array gets one extra byte for the terminating zero.
                    int bufferCapacity        = headerStringLength + fileLength + footerLength;

                    byte[] buffer             = new byte[bufferCapacity + 1];

                    int pos = 0;

                    //Write all the bytes from buffer into byte array (starting with prefix string ...)
                    {
                        byte[] headerBuffer = null;

                        try
                        {
                            headerBuffer = headerString.getBytes("US-ASCII");

                            ASSERT_MSG(headerBuffer.length == headerStringLength, "Failed ASCII sanity check");

                            System.arraycopy(headerBuffer, 0, buffer, pos, headerStringLength);

                            pos += headerStringLength;

                            System.arraycopy(contents, 0, buffer, pos, fileLength);

                            pos += fileLength;

                            buffer[pos] = 0;   //null terminate
                        }
                        catch (UnsupportedEncodingException _exception)
                        {
                            Log.w(TAG, "Encoding exception occurred", _exception);
                        }
                    }

                    //Close session JSON and append a=1 param

                    int bufPos = bufferCapacity - footerLength;

                    // The footer begins exactly where the file contents end, overwriting the zero
                    // written there, so header, contents and footer form one contiguous body.
                    buffer[bufPos++] = '%';
                    buffer[bufPos++] = '5';
                    buffer[bufPos++] = 'D';

                    buffer[bufPos++] = '%';
                    buffer[bufPos++] = '7';
                    buffer[bufPos++] = 'D';

                    buffer[bufPos++] = '%';
                    buffer[bufPos++] = '5';
                    buffer[bufPos++] = 'D';

                    buffer[bufPos++] = '&';
                    buffer[bufPos++] = 'a';
                    buffer[bufPos++] = '=';
                    buffer[bufPos++] = '1';

                    buffer[bufPos] = 0;  //null terminate

                    // If compression throws, the finally block still takes whatever the stream
                    // holds. compressed stays the raw buffer only if the stream was never created.
                    byte[] compressed = buffer;

                    ByteArrayOutputStream stream = null;

                    try
                    {
                        stream = new ByteArrayOutputStream(buffer.length);

                        GZIPOutputStream gzip  = new GZIPOutputStream(stream);

                        gzip.write(buffer);
                        gzip.finish();
                        gzip.close();
                    }
                    catch (Exception _exception)
                    {
                        LOG_ERROR("SDK Error: Couldn't export to GZIP compressed stream", _exception);
                    }
                    finally
                    {
                        if(stream != null)
                        {
                            compressed = stream.toByteArray();

                            stream.close();
                        }
                    }

                    //Cancel current background task if running
                    if(s_httpPostTask != null)
                    {
                        // Only one asynchronous post runs at a time.
                        s_httpPostTask.cancel(true);
                        s_httpPostTask = null;
                    }

                    //Post to server URL
                    s_httpPostTask = new HttpPostTask();
                    // The activity is passed as the Context that doPost uses to check connectivity
                    // before sending.
                    s_httpPostTask.execute(NmgJNIPlugin.GetActivity(), s_url, compressed);
                }
                catch (Exception _exception)
                {
                    LOG_ERROR("Failed processing line protocol buffer", _exception);
                }

                // The slot stays marked and recorded until onPostExecute, release or the network
                // callback frees it. Until then, DetermineCurrentFileIndex does not write into it.
                s_currentHTTPPostFileIndex = fileIdx;

                s_storedFilesPendingServerFlush[fileIdx] = true;

                result = 1;

                LOG_ERROR(String.format("Flushing %d/%d file(s) to server", result, GetNumberOfFilesPendingServerFlush()));

                return 1;
            }
            else
            {
                return 0;
            }
        }
        catch(Exception _exception)
        {
            Log.e(TAG, "FlushFromFileToServer failed", _exception);
        }

        return result;
    }

    /**
     * Blocking variant used by the background and terminate hooks. It picks the lowest slot with
     * data that the asynchronous task is not sending, posts it once on this thread through
     * s_httpConnection, and clears the slot and deletes the file on a successful reply. It
     * declines when offline, while a queued chain of posts is running, or without a header. It
     * returns 1 once the body has been written, whatever the reply.
     */
    private static synchronized int FlushFromFileToServerSynchronous()
    {
        //Obtain the earliest stored events file that is NOT currently being posted
        //Coalesce and transmit to server

        int result = 0;

        if (s_networkReachStatus == 0)
        {
            LOG_ERROR("Server flush (SYNCH) failed. Network unavailable");

            return 0;
        }

        //Check server flush already in progress
        if (s_queuedServerFlush)
        {
            LOG_ERROR("Server flush (SYNCH) failed. Server flush already in progress");

            return 0;
        }

        String headerString = GetLineProtocol();

        if (headerString == null || headerString.length() <= 0)
        {
            LOG_ERROR("Server flush (SYNCH) failed. No line protocol");

            return 0;
        }

        try
        {
            String filename = null;
            File   file     = null;

            int fileIdx = 0;

            if (s_storedFileCount > 0)
            {
                for (int i = 0; i < s_maxNumStorageFiles && i < s_storedFileSizes.length; i++)
                {
                    // Unlike the asynchronous path, this ignores slot marks, so it can send a slot
                    // marked for a later asynchronous post.
                    if (s_storedFileSizes[i] > 0 && s_currentHTTPPostFileIndex != i)
                    {
                        filename = GetFilenameFromIndex(i);
                        file = new File(filename);

                        if (file.exists())
                        {
                            fileIdx = i;

                            break;
                        }
                    }
                }
            }

            if (filename == null || file == null || !file.exists())
            {
                return 0;
            }

            byte[] contents = null;

            try
            {
                final FileInputStream stream        = new FileInputStream(file);
                final FileChannel channel           = stream.getChannel();
                final MappedByteBuffer byteBuffer   = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());

                contents = Charset.defaultCharset().decode(byteBuffer).toString().getBytes("US-ASCII");

                stream.close();
            }
            catch (Exception _exception)
            {
                LOG_ERROR("SDK Error: Failed loading file contents: " + filename, _exception);
            }

            try
            {
                ASSERT_MSG((contents != null), "Invalid file contents");

                //Commit to protocol buffer
                byte[] compressed;

                int fileLength = contents.length;
                // Append session time strings to request
                {
                    String paramsString = new String("");

                    // After EndSession the end time is set, so the footer closes the file's last
                    // session block with sessionEndTime.
                    if (s_sessionEndTime > 0)
                    {
                        paramsString += "],\"sessionEndTime\":" + s_sessionEndTime + "}]";
                    }
                    else
                    {
                        paramsString += "]}]";
                    }

                    try
                    {
                        paramsString = URLEncoder.encode(paramsString, "UTF-8");
                    }
                    catch (UnsupportedEncodingException _exception)
                    {
                        ASSERT_MSG((false), "Failed encoding footer.");
                    }

                    //Create ASCII buffer
                    {
                        byte[] headerBuffer = null;
                        byte[] paramsBuffer = null;

                        int headerStringLength = headerString.length();
                        int paramsStringLength = "&a=1".length();
                        int paramsLength       = paramsString.length();

                        // Capacity covers the header, the file, the encoded footer, the four bytes
                        // of &a=1 and one trailing zero. The zero written after the file is
                        // overwritten by the footer.
                        int bufferCapacity = headerStringLength + fileLength + paramsLength + paramsStringLength + 1;

                        byte[] buffer = new byte[bufferCapacity];

                        int pos = 0;

                        // File Length
                        {
                            // Hook up prefixString -> Copy to cursor then advance cursor
                            headerBuffer = headerString.getBytes("US-ASCII");

                            ASSERT_MSG(headerBuffer.length == headerStringLength, "ASCII sanity check");

                            System.arraycopy(headerBuffer, 0, buffer, pos, headerStringLength);

                            pos += headerStringLength;

                            System.arraycopy(contents, 0, buffer, pos, fileLength);

                            pos += fileLength;

                            buffer[pos] = 0;    //NULL byte
                        }

                        // Params + null terminate
                        {
                            paramsBuffer = paramsString.getBytes("US-ASCII");

                            ASSERT_MSG(paramsBuffer.length == paramsLength, "ASCII sanity check");

                            System.arraycopy(paramsBuffer, 0, buffer, pos, paramsLength);

                            pos += paramsLength;

                            buffer[pos++] = '&';
                            buffer[pos++] = 'a';
                            buffer[pos++] = '=';
                            buffer[pos++] = '1';
                            buffer[pos] = 0;
                        }

                        ByteArrayOutputStream stream = new ByteArrayOutputStream(buffer.length);

                        GZIPOutputStream gzip = new GZIPOutputStream(stream);

                        // GZIP compress content
                        try
                        {
                            gzip.write(buffer);
                            gzip.finish();
                            gzip.close();
                        }
                        catch (Exception _exception)
                        {
                            LOG_ERROR("SDK Error: Couldn't export to GZIP compressed stream", _exception);
                        }
                        finally
                        {
                            compressed = stream.toByteArray();
                            stream.close();
                        }
                    }
                }

                //Cancel current background task if running
                if (s_httpPostTask != null)
                {
                    s_httpPostTask.cancel(true);
                    s_httpPostTask = null;
                }

                //Post to server URL
                int tries = 0;

                String response = null;
                int responseCode = 0;

                // With a single attempt, a socket timeout continues the loop, which then ends
                // because the attempts are used up. A completed exchange or any other exception
                // breaks out directly.
                while (tries++ < NUM_SYNCH_SERVER_FLUSH_ATTEMPTS)
                {
                    try
                    {
                        MetricsResponse parsed = null;

                        s_httpConnection = (HttpURLConnection) s_url.openConnection();
                        s_httpConnection.setRequestMethod("POST");
                        s_httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        s_httpConnection.setRequestProperty("Content-Encoding", "gzip"); //Data will be gzip compressed
                        s_httpConnection.setDoOutput(true);
                        s_httpConnection.setConnectTimeout(s_httpTimeoutSeconds * 1000);

                        OutputStream os = s_httpConnection.getOutputStream();

                        if (os != null)
                        {
                            os.write(compressed);
                            os.flush();
                            os.close();
                        }

                        // Data has been sent
                        result = 1;

                        LOG_ERROR(String.format("Flushing (SYNCH) %d file(s) to server", 1));

                        responseCode = s_httpConnection.getResponseCode();

                        switch (responseCode)
                        {
                            case HttpURLConnection.HTTP_OK:
                                InputStream is;

                                StringBuilder responseBuilder = new StringBuilder();

                                try
                                {
                                    BufferedReader reader;

                                    is = s_httpConnection.getInputStream();

                                    reader = new BufferedReader(new InputStreamReader(is));
                                    String line;

                                    while ((line = reader.readLine()) != null)
                                    {
                                        responseBuilder.append(line);
                                    }

                                    is.close();
                                }
                                catch (IOException _exception)
                                {
                                    _exception.printStackTrace();
                                }

                                response = responseBuilder.toString();

                                if (response != null && response.length() > 0)
                                {
                                    //Parse/validate response from server
                                    parsed = ValidateMetricsResponse(response);

                                    // Only a successful reply frees the slot; otherwise the file
                                    // stays on disk for a later flush.
                                    if (parsed != null && parsed.success)
                                    {
                                        int index = fileIdx;

                                        s_storedFileSizes[index] = 0;
                                        s_storedFileFull[index] = false;
                                        s_storedFileCount--;

                                        ASSERT_MSG((s_storedFileCount >= 0 && s_storedFileCount <= s_maxNumStorageFiles), "Filecount beyond threshold");

                                        DeleteFile(filename);

                                        LOG_ERROR("File Flushed (SYNCH)");
                                    }
                                }
                                else
                                {
                                    LOG_ERROR("SDK Error: Received empty response data from Metrics Service");
                                }
                                break;

                            default:

                                LOG_ERROR(String.format("SDK Error: HTTP POST (SYNCH) failed: Server Response Status Code [%d]", responseCode));
                        }

                        break;
                    }
                    catch (SocketTimeoutException _exception)
                    {
                        //Give up once the attempts are used
                    }
                    catch (Exception _exception)
                    {
                        LOG_ERROR("SDK Error: HTTP POST (SYNCH) failed", _exception);

                        break;
                    }
                    finally
                    {
                        // The connection is released after every attempt, whether it ended by
                        // break, timeout or exception.
                        if (s_httpConnection != null)
                        {
                            s_httpConnection.disconnect();

                            s_httpConnection = null;
                        }
                    }
                }
            }
            catch (Exception _exception)
            {
                LOG_ERROR("SDK Error: Failed processing line protocol buffer", _exception);
            }

            return result;
        }
        catch (Exception _exception)
        {
            LOG_ERROR("SDK Error: FlushFromFileToServerSynchronous failed", _exception);
        }

        return 0;
    }

    /**
     * Only raises a signal; the flush happens in the next Update. A server flush started this way
     * is reported as manual unless an auto reason is already set.
     */
    public static synchronized void FlushEvents(int _type)
    {
        switch(_type)
        {
            case FLUSH_TYPE_STORAGE:
                SignalFileFlush();
                break;

            case FLUSH_TYPE_SERVER:
                SignalServerFlush();
                break;

            default:
                LOG_ERROR("Warning: FlushEvents: Invalid flushType [" + _type + "]. Ignoring.");
                break;
        }
    }

    /**
     * Turning this off stops UpdateAutoFlush's automatic signals and the immediate post in
     * RestartSession. Signals raised through FlushEvents are still acted on.
     */
    public static synchronized void SetAutoFlushEnabled(boolean _enable)
    {
        s_autoFlushEnabled = _enable;
    }

    /**
     * Before StartSession, the values go straight into the live limits, so Initialise sizes its
     * arrays from them. The initial file size is passed to a.a with the new file size as its upper
     * argument.
     */
    public static synchronized void SetSystemParams(int _maxMemUsage, int _maxFileSize, int _maxNumFiles, int _maxFileSizeInitial)
    {
        if(s_initialised)
        {
            // While initialised, new limits are only staged here and applied on the next
            // Update, so the arrays are never resized mid-flush.
            s_newMaxNumFiles  = a.a(_maxNumFiles, MIN_STORAGE_FILES, MAX_STORAGE_FILES);
            s_newMaxFileSize  = a.a(_maxFileSize, MIN_STORAGE_FILE_SIZE, MAX_STORAGE_FILE_SIZE);
            s_newMaxMemUsage  = a.a(_maxMemUsage, MIN_MEMORY_USAGE, MAX_MEMORY_USAGE);

            s_newMaxFileSizeInit= a.a(_maxFileSizeInitial, MIN_STORAGE_FILE_SIZE, s_newMaxFileSize);

            s_signalUpdateSysParams = true;
        }
        else
        {
            s_maxNumStorageFiles  = a.a(_maxNumFiles, MIN_STORAGE_FILES, MAX_STORAGE_FILES);
            s_maxFileSizeBytes    = a.a(_maxFileSize, MIN_STORAGE_FILE_SIZE, MAX_STORAGE_FILE_SIZE);
            s_maxMemoryUsageBytes = a.a(_maxMemUsage, MIN_MEMORY_USAGE, MAX_MEMORY_USAGE);

            s_maxFileSizeBytesInitial = a.a(_maxFileSizeInitial, MIN_STORAGE_FILE_SIZE, s_maxFileSizeBytes);
        }
    }

    public static synchronized void SetHardMemoryLimitEnabled(boolean _enable)
    {
        s_hardMemoryLimitEnabled = _enable;
    }

    /**
     * _type takes NETWORK_WIFI or NETWORK_WWAN; other values are ignored. A limit of 0 makes every
     * Update with nothing marked, a reachable network and an expired timer signal a server flush.
     */
    public static synchronized void SetMinimumNumberOfStorageFilesBeforeServerFlush(int _type, int _numStorageFileLimit)
    {
        switch(_type)
        {
            default:
                LOG_ERROR("Warning: SetMaximumNumberOfStorageFilesBeforeServerFlush: Invalid networkType [" + _type + "]. Ignoring.");
                break;

            case NETWORK_WWAN:
                s_minFullFilesForServerFlushWWAN = _numStorageFileLimit;
                break;

            case NETWORK_WIFI:
                s_minFullFilesForServerFlushWIFI = _numStorageFileLimit;
                break;
        }
    }

    /**
     * Stored in a double and applied the next time an asynchronous post fails.
     */
    public static synchronized void SetAutoServerFlushRetryTime(int _seconds)
    {
        s_serverFlushRetryTime = _seconds;
    }

    public static synchronized void SetAllowOverwriteStorageFile(boolean _allowOverwrite)
    {
        s_allowOverwriteStorageFiles = _allowOverwrite;
    }

    /**
     * Converted to milliseconds and waited out in 100 ms steps, so 5 s allows at most 50 steps.
     */
    public static synchronized void SetAppBackgroundTimeout(int _seconds)
    {
        s_appBackgroundTimeoutSeconds = _seconds;
    }

    public static synchronized void SetFlushEventsOnAppBackground(boolean _enable)
    {
        s_flushOnBackground = _enable;
    }

    public static synchronized void SetFlushEventsOnAppTerminate(boolean _enable)
    {
        s_flushOnTerminate = _enable;
    }

    /**
     * Applied only as a connect timeout; no read timeout is set in this code.
     */
    public static synchronized void SetHTTPConnectionTimeout(int _seconds)
    {
        s_httpTimeoutSeconds = _seconds;
    }

    /**
     * With the URL and ID cleared, UpdateStatus reports offline and GetLineProtocol returns null,
     * which stops both flush paths until SetConnectionParams supplies them again.
     */
    public static synchronized void ResetSession()
    {
        s_url                   = null;
        s_nmCoreId              = "";
        s_forceRefreshPortal    = false;
    }

    /**
     * Null arguments leave the matching value unchanged, and a malformed URL is ignored. Only a
     * URL that differs from the current one raises the reachability signal, so repeating the same
     * URL does not rebuild s_networkReach.
     */
    public static synchronized void SetConnectionParams(String _url, String _nmCoreId, String _portalTimestamp)
    {
        if(_url != null)
        {
            try
            {
                URL url = new URL(_url);

                if (s_url == null || !url.toExternalForm().equals(s_url.toExternalForm()))
                {
                    s_url = url;

                    s_signalUpdateReachability = true;
                }
            }
            catch (MalformedURLException _exception)
            {
                _exception.printStackTrace();
            }
        }

        if(_nmCoreId != null)
        {
            s_nmCoreId = new String(_nmCoreId);
        }

        if(_portalTimestamp != null)
        {
            s_portalTimestamp = new String(_portalTimestamp);
        }

    }

    /**
     * Requires non-empty keys and no running or initialised session. A missing URL or ID only
     * means offline mode: events are still stored to files, but no header can be built for
     * sending. On failure, Deinitialise drops any partial state.
     */
    public static synchronized boolean StartSession(String _presharedKey, String _productKey)
    {
        if(s_sessionStarted)
        {
            LOG_ERROR("Error: StartSession: Session already started");

            return false;
        }

        if(_presharedKey == null || _presharedKey.length() <= 0)
        {
            LOG_ERROR("Error: StartSession: Invalid preSharedKey");

            return false;
        }

        if(_productKey == null || _productKey.length() <= 0)
        {
            LOG_ERROR("Error: StartSession: Invalid productKey");

            return false;
        }

        //Check initialised
        if(s_initialised)
        {
            LOG_ERROR("Error: StartSession: Already initialised");

            return false;
        }

        boolean offlineMode = false;

        //Check server URL exists
        if(s_url == null)
        {
            LOG_ERROR("Warning: StartSession: No URL");

            offlineMode = true;
        }

        //Check platform nm core id
        {
            if(s_nmCoreId == null || s_nmCoreId.length() <= 0)
            {
                LOG_ERROR("Warning: StartSession: No NM Core ID");

                offlineMode = true;
            }
        }

        if(offlineMode)
        {
            LOG_ERROR("StartSession: Offline Mode");
        }

        boolean result = Initialise(_presharedKey, _productKey);

        if(result)
        {
            s_initialised = result;
        }
        else
        {
            LOG_ERROR("SDK Error: Failed to initialise");

            Deinitialise();
        }

        return result;
    }

    /**
     * Builds the URL-encoded form fields sent before the file contents, ending in events= so the
     * event JSON becomes that field's value. Returns null without an ID, which makes both flush
     * paths give up. It also consumes s_serverFlushReason, so calling it has a side effect.
     */
    public static synchronized String GetLineProtocol()
    {
        if (s_nmCoreId == null || s_nmCoreId.length() <= 0)
        {
            LOG_ERROR("Warning: Invalid NM Core ID");

            return null;
        }

        //Create protocol buffer data string

        String protocolVersion      = PROTOCOL_VERSION;
        String nmCoreId             = new String(s_nmCoreId);
        String productName          = new String(s_productKey);
        String productVersion       = new String(s_productVersion);
        String securityHash         = a.a(nmCoreId + productName + s_preSharedKey);
        // The a.a() value is divided by 3600 and formatted with a sign and two decimals. For
        // example, 19800 becomes +5.50, which URLEncoder then turns into %2B5.50.
        String utcOffset            = String.format("%+.2f", (float) a.a() / 3600.0f);
        String clientUtc            = Long.toString(System.currentTimeMillis() / 1000);
        String flushReason          = "invalid";
        if(s_serverFlushReason != SERVER_FLUSH_REASON_INVALID)
        {
            // Index 0 is auto and 3 is app-terminate, in the same order as the SERVER_FLUSH_REASON
            // constants.
            final String[] flushReasons = new String[]{"auto", "manual", "app-background", "app-terminate"};

            flushReason = flushReasons[s_serverFlushReason];
            s_serverFlushReason = SERVER_FLUSH_REASON_INVALID;
        }
        // Any status other than 1, including 2, is reported as wwan.
        String networkType          = (s_networkReachStatus == 1 ? "wifi" : "wwan");
        String maxNumFiles          = Integer.toString(s_maxNumStorageFiles);
        String maxFileSize          = Integer.toString(s_maxFileSizeBytes);
        String maxMemUsage          = Integer.toString(s_maxMemoryUsageBytes);
        String initMaxFileSize      = Integer.toString(s_maxFileSizeBytesInitial);
        String portalTimestamp      = (s_portalTimestamp != null ? s_portalTimestamp : "");

        try
        {
            protocolVersion = URLEncoder.encode(protocolVersion, "UTF-8");
            nmCoreId        = URLEncoder.encode(nmCoreId, "UTF-8");
            productName     = URLEncoder.encode(productName, "UTF-8");
            productVersion  = URLEncoder.encode(productVersion, "UTF-8");
            securityHash    = URLEncoder.encode(securityHash, "UTF-8");
            clientUtc       = URLEncoder.encode(clientUtc, "UTF-8");
            utcOffset       = URLEncoder.encode(utcOffset, "UTF-8");
            flushReason     = URLEncoder.encode(flushReason, "UTF-8");
            networkType     = URLEncoder.encode(networkType, "UTF-8");
            maxNumFiles     = URLEncoder.encode(maxNumFiles, "UTF-8");
            maxFileSize     = URLEncoder.encode(maxFileSize, "UTF-8");
            maxMemUsage     = URLEncoder.encode(maxMemUsage, "UTF-8");
            initMaxFileSize = URLEncoder.encode(initMaxFileSize, "UTF-8");
            portalTimestamp = URLEncoder.encode(portalTimestamp, "UTF-8");
        }
        catch (UnsupportedEncodingException _exception)
        {
            Log.e(TAG, "URL encoding failed", _exception);
        }

        return new StringBuilder()
                .append("protocolVersion=").append(protocolVersion)
                .append("&nmCoreId=")       .append(nmCoreId)
                .append("&productName=")    .append(productName)
                .append("&productVersion=") .append(productVersion)
                .append("&securityHash=")   .append(securityHash)
                .append("&clientUtc=")      .append(clientUtc)
                .append("&utcOffset=")      .append(utcOffset)
                .append("&flushReason=")    .append(flushReason)
                .append("&networkType=")    .append(networkType)
                .append("&maxNumFiles=")    .append(maxNumFiles)
                .append("&maxFileSize=")    .append(maxFileSize)
                .append("&maxMemUsage=")    .append(maxMemUsage)
                .append("&initMaxFileSize=").append(initMaxFileSize)
                .append("&portalTimestamp=").append(portalTimestamp)
                .append("&events=").toString();
    }

    /**
     * Accepted only during a started session and with at least one parameter. The event is encoded
     * at once and kept in memory until a file flush. If WriteToMemory rejects it, the event is
     * dropped with a warning.
     */
    public static synchronized void LogEvent(String _eventName, Bundle _paramsBundle)
    {
        //check that we are in Start/RestartSession
        if(!s_sessionStarted)
        {
            LOG_ERROR("Error: LogEvent: Session not started");

            return;
        }

        //Validate event
        if(_paramsBundle == null || _paramsBundle.size() <= 0)
        {
            LOG_ERROR("Error: LogEvent: Invalid parameters");

            return;
        }

        //Create event
        MetricsEvent event = CreateMetricsEvent(_eventName, _paramsBundle);

        //Write event to memory
        if(!WriteToMemory(event))
        {
            LOG_ERROR("SDK Warning: LogEvent: Event \"" + _eventName + "\" discarded");
        }
    }
}
