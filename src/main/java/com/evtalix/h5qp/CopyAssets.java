/*
 * Copies a bundled asset folder into local storage on a worker thread, recursing through
 * AssetManager listings. A copy.txt marker holds the app version last copied, so the copy runs
 * again only after the version changes. The result message carries the folder's name under "name".
 */
package com.evtalix.h5qp;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.evtalix.h5qp.gtea.utils.ComFunc;

import java.io.IOException;

/**
 * Copies the bundled assets/{assetDir}/ into {filePath}/{assetDir}/ once per app version, which
 * copy.txt there records, then tells the activity COPY_ASSETS_FINISH or COPY_ASSETS_FAILED.
 */
public class CopyAssets implements Runnable {
    private final BaseWebViewActivity activity;
    private final Context context;
    private final String assetDir;
    private final String filePath;

    public CopyAssets(BaseWebViewActivity activity, Context context, String assetDir, String filePath) {
        this.activity = activity;
        this.context = context;
        this.assetDir = assetDir;
        this.filePath = filePath;
    }

    @Override
    public void run() {
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putString("name", assetDir);
        msg.setData(data);
        String copyFile = filePath + "/" + assetDir + "/" + activity.copyFilename;
        try {
            // readFile gives "" when the marker is absent, so a first run always copies.
            if (!activity.appVersion.equals(ComFunc.readFile(copyFile))) {
                copy(assetDir);
                // The marker is written only after every file is copied, so a failed copy is
                // retried on the next run.
                ComFunc.writeFile(copyFile, activity.appVersion);
            }
            msg.what = BaseWebViewActivity.COPY_ASSETS_FINISH;
        } catch (IOException e) {
            e.printStackTrace();
            msg.what = BaseWebViewActivity.COPY_ASSETS_FAILED;
        }
        activity.baseHandler.sendMessage(msg);
    }

    // A path that lists nothing is a file.
    private void copy(String path) throws IOException {
        String[] names = context.getAssets().list(path);
        if (names == null || names.length == 0) {
            // The target mirrors the asset path: assetDir "main" with "main/index.html" becomes
            // filePath/main/index.html.
            ComFunc.copyStream(context.getAssets().open(path), filePath + "/" + path);
            return;
        }
        for (String name : names) {
            copy(path + "/" + name);
        }
    }
}
