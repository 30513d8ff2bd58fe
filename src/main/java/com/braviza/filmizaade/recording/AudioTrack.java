/*
 * Describes one song, from device media or from the remote catalogue JSON, and resolves it to a
 * local audio file. downloadFile takes one of three paths: reuse a file already in the app storage
 * directory, download an http URI there through FileDownloader with this object as listener, or
 * use the URI itself as a local path. In each success path the file is set before
 * DownloadCompletionListener.onSuccess fires, so getPcmFile returns it only after that callback.
 * Tracks are compared by storage file name alone.
 */
package com.braviza.filmizaade.recording;

import android.content.Context;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioTrack extends FileDownloadListener implements Serializable {
    public String name;
    public String author;
    /**
     * Length in seconds; the provider divides media store milliseconds by 1000 and the adapter
     * formats it as elapsed time.
     */
    public int duration;

    private String mPcmFileName;
    private String mUri;
    private File mPcmFile;

    /**
     * Id of the running download; callbacks for other tasks are ignored, and it becomes -1 on
     * completion.
     */
    private int mPcmFileDownloadId;

    private DownloadCompletionListener mDownloadListener;

    public interface DownloadCompletionListener {
        void onSuccess();
        void onFail();
    }

    static public AudioTrack create(String name, String author, int duration, String pcmFileName, String uri) {
        AudioTrack audioTrack = new AudioTrack();
        audioTrack.name = name;
        audioTrack.author = author;
        audioTrack.duration = duration;
        // A .wav suffix is added here, while fromJson uses the JSON pcm value as given.
        audioTrack.mPcmFileName = pcmFileName + ".wav";
        audioTrack.mUri = uri;
        return audioTrack;
    }

    /**
     * Returns null if any of the five keys is missing or has the wrong type, so callers receive
     * null rather than an exception.
     */
    static public AudioTrack fromJson(JSONObject trackJson) {
        try {
            AudioTrack audioTrack = new AudioTrack();
            audioTrack.name = trackJson.getString("name");
            audioTrack.author = trackJson.getString("author");
            audioTrack.duration = trackJson.getInt("duration");
            audioTrack.mPcmFileName = trackJson.getString("pcm");
            audioTrack.mUri = trackJson.getString("url");
            return audioTrack;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Matches tracks by storage file name only, ignoring name, author and URI.
     */
    public boolean equals(AudioTrack other) {
        if(other == null) {
            return false;
        }
        return mPcmFileName.equals(other.mPcmFileName);
    }

    public File getPcmFile() {
        return mPcmFile;
    }

    public void downloadFile(Context context, DownloadCompletionListener listener) {
        mDownloadListener = listener;
        // Cached location is the storage directory plus the file name, so a track whose file name
        // is song.wav resolves to the Filmi folder's song.wav.
        String path = AudioTracksProvider.getAudioStorageDirectory().getAbsolutePath() + File.separator + mPcmFileName;
        File file = new File(path);
        if(file.exists()) {
            mPcmFile = file;
            if(mDownloadListener != null) {
                mDownloadListener.onSuccess();
            }
        }
        else if(mUri.startsWith("http")) {
            // Remote URIs download straight to the cached path, so a later call finds the file and
            // skips the network.
            mPcmFileDownloadId = FileDownloader.getImpl()
                    .create(mUri)
                    .setPath(path)
                    .setListener(this)
                    .start();
        }
        else{
            // Any other URI is taken as a file path on the device, such as a media store path, and
            // used in place.
            mPcmFile = new File(mUri);
            if(mDownloadListener != null) {
                mDownloadListener.onSuccess();
            }
        }
    }

    @Override
    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

    }

    @Override
    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {

    }

    @Override
    protected void completed(BaseDownloadTask task) {
        // Ignores completions of other tasks sharing the downloader.
        if(task.getId() == mPcmFileDownloadId) {
            mPcmFileDownloadId = -1;
            mPcmFile = new File(task.getPath());
            if(mDownloadListener != null) {
                mDownloadListener.onSuccess();
            }
        }
    }

    @Override
    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

    }

    @Override
    protected void error(BaseDownloadTask task, Throwable e) {
        // On failure the id is kept and mPcmFile is left unchanged.
        if(task.getId() == mPcmFileDownloadId) {
            if(mDownloadListener != null) {
                mDownloadListener.onFail();
            }
        }
    }

    @Override
    protected void warn(BaseDownloadTask task) {

    }
}
