package com.mivorio.dev640283.app692965;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

/**
 * Reads the tags of a file bundled in the app's assets and hands them to the callback on the
 * main thread; unreadable tags are null.
 */
final class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements Cancellable {

    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        return RemoteInfoTask.read(files[0], null);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
