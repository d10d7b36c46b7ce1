/*
 * Asks the media scanner to index a list of files: scanFiles stores the paths with their MIME
 * types and connects, the connected callback starts one scan per path, and the completion callback
 * counts finished scans and disconnects once all have reported. mimeTypes must be at least as long
 * as filePaths, as entry i is passed with path i. The lists and counter are shared across calls,
 * so a new scanFiles call before the last batch finishes replaces them.
 */
package com.quameria.phonehelper.media;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

public class MediaScanner  implements MediaScannerConnection.MediaScannerConnectionClient {
    private static final String TAG = MediaScanner.class.getSimpleName();
    private MediaScannerConnection mediaScanConn = null;
    private ArrayList<String> filePaths;
    private ArrayList<String> mimeTypes;
    /**
     * Counts completed scans in the current batch and is reset to 0 on disconnect.
     */
    private int scanTimes = 0;
    public MediaScanner(Context context) {

        mediaScanConn = new MediaScannerConnection(context, this);
    }

    public void scanFiles(ArrayList filePaths, ArrayList mimeTypes) {
        this.filePaths = filePaths;
        this.mimeTypes = mimeTypes;
        mediaScanConn.connect();

    }

    @Override
    public void onMediaScannerConnected() {
        Log.i(TAG, "onMediaScannerConnected: ");
        for (int i = 0; i < filePaths.size(); i++) {

            // A null MIME type here lets the scanner infer it from the file extension.
            mediaScanConn.scanFile(filePaths.get(i), mimeTypes.get(i));
        }
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        Log.i(TAG, "onScanCompleted: path:" + path + "  filePaths:" + filePaths);
        scanTimes++;
        // Disconnecting only when every path has reported keeps the connection open for scans
        // still running.
        if (scanTimes == filePaths.size()) {
            mediaScanConn.disconnect();
            scanTimes = 0;
        }
    }
}
