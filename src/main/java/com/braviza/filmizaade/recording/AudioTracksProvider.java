/*
 * Process-wide catalogue of songs from two sources: music found on the device and a remote JSON
 * list. initialize starts a forced download of the JSON and, in the same call, scans the media
 * store, so local tracks exist once it returns. When the download completes, the JSON is parsed
 * into a map keyed by each track's pcm value and the listener gets onSuccess, or onFail on error.
 * getRemoteTracks then offers a daily pick of up to seven remote tracks, saved in default shared
 * preferences so the same set is returned all that calendar day.
 */
package com.braviza.filmizaade.recording;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AudioTracksProvider extends FileDownloadListener {

    private static final String TAG = "*** AudioTracksProvider";

    /**
     * Created on first call to get(), which does no locking.
     */
    private static AudioTracksProvider mInstance = null;

    private final static String META_JSON_URL = "https://s3.us-east-2.amazonaws.com/filmizaade/public/assets/meta.json";
    private final static String FilmiTracksDir = "Filmi";

    /**
     * Upper bound on how many remote tracks are picked for one day.
     */
    private final static int TRACK_COUNT_PER_DAY = 7;
    /**
     * Millisecond time of the last pick, later compared by day of year and year.
     */
    private final static String PREF_TRACKS_SELECTION_DATE = "PREF_TRACKS_SELECTION_DATE";
    /**
     * The pcm keys picked that day, matching keys of mRemoteAudioTracksMap.
     */
    private final static String PREF_SELECTED_TRACKS = "PREF_SELECTED_TRACKS";

    private InitializationCompletionListener mInitCompleteListener;

    /**
     * Matches downloader callbacks to the meta download; set to -1 once it completes or fails.
     */
    private int mMetaFileDownloadId;

    private List<AudioTrack> mLocalAudioTracks;
    /**
     * Ordered as in the JSON array; null until the meta file is parsed, in which case
     * getRemoteTracks ends in its catch and returns an empty list.
     */
    private HashMap<String, AudioTrack> mRemoteAudioTracksMap;

    public interface InitializationCompletionListener {
        void onSuccess();
        void onFail();
    }

    private AudioTracksProvider() {

    }

    /**
     * Creates the Filmi folder on external storage if absent; mkdir's result is ignored and the
     * File is returned either way.
     */
    public static File getAudioStorageDirectory() {
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), FilmiTracksDir);
        dir.mkdir();
        return dir;
    }

    public static AudioTracksProvider get() {
        if(mInstance == null) {
            mInstance = new AudioTracksProvider();
        }
        return mInstance;
    }

    public void initialize(Activity activity, InitializationCompletionListener listener) {
        mInitCompleteListener = listener;
        // A system property can replace the default catalogue URL; forced re-download means an
        // existing meta.json is overwritten by a fresh copy.
        mMetaFileDownloadId = FileDownloader.getImpl()
                .create(System.getProperty("filmi.meta.url", META_JSON_URL))
                .setPath(getAudioStorageDirectory().getAbsolutePath() + "/meta.json")
                .setForceReDownload(true)
                .setListener(this)
                .start();

        // Runs synchronously right after the download starts, so the local list is filled before
        // initialize returns.
        queryLocalAudioTracks(activity);
    }

    public List<AudioTrack> getLocalAudioTracks() {
        return mLocalAudioTracks;
    }

    private void queryLocalAudioTracks(Activity activity) {
        mLocalAudioTracks = new ArrayList<>();

        String[] proj = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DURATION
        };
        // Only entries flagged as music; the column indexes below follow the order of proj.
        Cursor audioCursor = activity
                .managedQuery(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        proj,
                        MediaStore.Audio.Media.IS_MUSIC + " != 0",
                        null,
                        null);

        while(audioCursor.moveToNext()) {
            // Column 3 is the DATA column, the file's path on the device.
            String path = audioCursor.getString(3);
            // Skip tracks stored in the app's own directory
            if(path.contains("/" + FilmiTracksDir + "/")) {
                continue;
            }

            Log.d(TAG, audioCursor.getString(0) + "||"
                    + audioCursor.getString(1) + "||"
                    + audioCursor.getString(2) + "||"
                    + audioCursor.getString(3) + "||"
                    + audioCursor.getString(4) + "||"
                    + audioCursor.getString(5));

            // Title, artist, duration turned from milliseconds into whole seconds (215400 becomes
            // 215), display name and path; create then adds .wav to the display name for the cache
            // name.
            mLocalAudioTracks.add(
                    AudioTrack.create(
                            audioCursor.getString(2),
                            audioCursor.getString(1),
                            audioCursor.getInt(5) / 1000,
                            audioCursor.getString(4),
                            path
                    )
            );
        }
    }

    public List<AudioTrack> getRemoteTracks(Context context) {
        List<AudioTrack> result = new ArrayList<>();
        try{
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

            Calendar lastSelectionDate = Calendar.getInstance();
            // The default of 0 is the epoch, whose year never matches today, so a first run always
            // makes a new pick.
            lastSelectionDate.setTimeInMillis(pref.getLong(PREF_TRACKS_SELECTION_DATE, 0));
            Calendar today = Calendar.getInstance();

            // Same day and year: replay the stored keys, skipping any no longer in the catalogue,
            // so the list can be shorter than seven.
            if(lastSelectionDate.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)
                    && lastSelectionDate.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
                Set<String> keys = pref.getStringSet(PREF_SELECTED_TRACKS, new LinkedHashSet<String>());
                for(String key : keys) {
                    if(mRemoteAudioTracksMap.containsKey(key)) {
                        result.add(mRemoteAudioTracksMap.get(key));
                    }
                }
            } else {
                Set<String> keys = new HashSet<>(TRACK_COUNT_PER_DAY);
                // Capped by catalogue size so the loop can end; a catalogue of 4 tracks gives 4
                // picks.
                int trackCount = Math.min(TRACK_COUNT_PER_DAY, mRemoteAudioTracksMap.size());
                while (keys.size() < trackCount) {
                    // Random index from 0 to size - 1 inclusive, for example 0 to 4 for five
                    // tracks.
                    long index = Math.round(Math.random() * (mRemoteAudioTracksMap.size() - 1));
                    // The map has no index access, so the iterator is stepped index times past the
                    // first entry.
                    Iterator<Map.Entry<String, AudioTrack>> iteratorOfAvailableTracks = mRemoteAudioTracksMap.entrySet().iterator();
                    Map.Entry<String, AudioTrack> randomTrack = iteratorOfAvailableTracks.next();
                    for(int i = 0; i < index; i++) {
                        randomTrack = iteratorOfAvailableTracks.next();
                    }
                    // Repeated picks are dropped and the loop draws again until trackCount
                    // distinct keys are held.
                    if(!keys.contains(randomTrack.getKey())) {
                        keys.add(randomTrack.getKey());
                        result.add(randomTrack.getValue());
                    }
                }
                // Saves the keys with today's time so later calls that day reuse them; apply
                // writes to disk in the background.
                pref.edit()
                        .putStringSet(PREF_SELECTED_TRACKS, keys)
                        .putLong(PREF_TRACKS_SELECTION_DATE, today.getTimeInMillis())
                        .apply();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

    }

    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {

    }

    protected void completed(BaseDownloadTask task) {
        if(task.getId() == mMetaFileDownloadId) {
            mMetaFileDownloadId = -1;
            // Parsed before onSuccess so the listener can read remote tracks at once.
            updateAudioTracksMap(task.getPath());
            if(mInitCompleteListener != null) {
                mInitCompleteListener.onSuccess();
            }
        }
    }

    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

    }

    protected void error(BaseDownloadTask task, Throwable e) {
        if(task.getId() == mMetaFileDownloadId) {
            mMetaFileDownloadId = -1;
            if (mInitCompleteListener != null) {
                mInitCompleteListener.onFail();
            }
        }
    }

    /**
     * Reads the whole file, joining lines with no separator, then builds a new map from the tracks
     * array; a repeated pcm key replaces the earlier value but keeps its first position.
     */
    private void updateAudioTracksMap(String metaFilePath) {
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(metaFilePath), "UTF-8")
            );

            StringBuilder sb = new StringBuilder();
            String line ;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            JSONObject metaJson = new JSONObject(sb.toString());
            JSONArray tracksJson = metaJson.getJSONArray("tracks");

            // An error before this line leaves any earlier map unchanged, while an error inside
            // the loop leaves a partly filled map.
            mRemoteAudioTracksMap = new LinkedHashMap<>();
            for(int i = 0; i < tracksJson.length(); i++) {
                JSONObject trackJson = tracksJson.getJSONObject(i);
                mRemoteAudioTracksMap.put(trackJson.getString("pcm"), AudioTrack.fromJson(trackJson));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void warn(BaseDownloadTask task) {

    }
}
