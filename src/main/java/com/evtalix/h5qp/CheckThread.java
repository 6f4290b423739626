/*
 * Runs on a worker thread at start-up: it loads the server's JSON config into the activity, stops
 * early with NEED_UPDATE_APP when the app version differs, and otherwise, if resource updates are
 * on, compares the server's version file with the game folder's. On a new version it saves the
 * server's file list and section list under downloadPath/main/filelist/ and posts
 * VER_FILELIST_COMPLETE. The activity then calls DoUpdateFileList on the main thread, which reads
 * those saved lists. deleteUselessFiles and checkAllGameFiles work only on the game folder's own
 * lists. Every result reaches the activity as a message on baseHandler.
 */
package com.evtalix.h5qp;

import android.os.Bundle;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evtalix.h5qp.gtea.net.OkHttpManager;
import com.evtalix.h5qp.gtea.tools.TDF;
import com.evtalix.h5qp.gtea.utils.ComFunc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads the server's config, then compares the hot-update file list with the game folder's.
 */
public class CheckThread extends Thread {
    private final BaseWebViewActivity activity;

    public CheckThread(BaseWebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // url is reassigned before each fetch, so the catch below names the request that was being
        // made when the failure happened.
        String url = activity.updateUrl;
        try {
            activity.appConfig = JSON.parseObject(fetch(url));
            activity.setAppConfig();
            // A differing app version takes priority: the resource check is skipped, and the
            // download URL travels under the key "js".
            if (!activity.appVersion.equals(activity.appConfig.getString("appVersion"))) {
                Bundle data = new Bundle();
                data.putString("js", activity.appConfig.getString("downloadUrl"));
                send(BaseWebViewActivity.NEED_UPDATE_APP, data);
                return;
            }
            if (activity.bUpdateRes) {
                url = activity.resUrl + activity.verFilename;
                String ver = fetch(url);
                // readFile gives "" for a missing file, so without a local version file this
                // differs unless the server's version is blank; both sides are trimmed so a
                // trailing newline alone does not count as a change.
                if (!ver.trim().equals(ComFunc.readFile(activity.gamePath + activity.verFilename).trim())) {
                    String dir = activity.downloadPath + "main/filelist/";
                    for (String name : new String[]{activity.listFilename, activity.sectionFilename}) {
                        url = activity.resUrl + name;
                        ComFunc.writeFile(dir + name, fetch(url));
                    }
                    // The version file is written only after both lists are saved, so a failed
                    // list fetch leaves no new version beside them.
                    ComFunc.writeFile(dir + activity.verFilename, ver);
                    activity.baseHandler.sendEmptyMessage(BaseWebViewActivity.VER_FILELIST_COMPLETE);
                    return;
                }
            }
            activity.baseHandler.sendEmptyMessage(BaseWebViewActivity.UPDATE_FINISH);
        } catch (Exception e) {
            e.printStackTrace();
            activity.setHintText("could not load " + url);
        }
    }

    private String fetch(String url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        try (Response response = OkHttpManager.getInstance().newCall(request).execute()) {
            // A non-2xx answer becomes an IOException, so run handles it in the same catch as
            // network errors; try-with-resources closes the response either way.
            if (!response.isSuccessful()) throw new IOException(url + " answered " + response.code());
            return response.body().string();
        }
    }

    private void send(int what, Bundle data) {
        Message msg = new Message();
        msg.what = what;
        msg.setData(data);
        activity.baseHandler.sendMessage(msg);
    }

    /**
     * With dynamic sub-games on, the folders of the sub-games in sectionFile that config does not
     * mark 1 (not downloaded); otherwise none.
     */
    private List<String> skippedFolders(String sectionFile) {
        List<String> folders = new ArrayList<String>();
        // An empty list makes inFolders false for every path, so nothing is skipped.
        if (!activity.bDynamic) return folders;
        TDF sections = new TDF(ComFunc.readFile(sectionFile));
        JSONObject downloaded = JSON.parseObject(activity.config.getConfig());
        for (int i = 0; i < sections.size(); i++) {
            // getIntValue gives 0 for an absent name, so a sub-game missing from config counts as
            // not downloaded and its folder is skipped.
            if (downloaded.getIntValue(sections.GetStr(i, "name")) != 1) folders.add(sections.GetStr(i, "path"));
        }
        return folders;
    }

    private static boolean inFolders(String path, List<String> folders) {
        for (String folder : folders) {
            // This is a plain prefix match: folder "game/slots/" covers "game/slots/a.png".
            if (path.startsWith(folder)) return true;
        }
        return false;
    }

    /**
     * Runs on the main thread once the new file list is fetched: the rows whose key differs from
     * the game folder's list, or whose file is missing, go to NEED_UPDATE as path, size, key.
     */
    public void DoUpdateFileList() {
        String dir = activity.downloadPath + "main/filelist/";
        TDF newList = new TDF(ComFunc.readFile(dir + activity.listFilename));
        TDF oldList = new TDF(ComFunc.readFile(activity.gamePath + activity.listFilename));
        Map<String, String> oldKeys = new HashMap<String, String>();
        for (int i = 0; i < oldList.size(); i++) {
            // If a path appears twice in the old list, its last row's key wins.
            oldKeys.put(oldList.GetStr(i, "path"), oldList.GetStr(i, "key"));
        }
        List<String> skipped = skippedFolders(dir + activity.sectionFilename);
        ArrayList<String> flist = new ArrayList<String>();
        for (int i = 0; i < newList.size(); i++) {
            String path = newList.GetStr(i, "path");
            String key = newList.GetStr(i, "key");
            if (inFolders(path, skipped)) continue;
            // oldKeys.get returns null for a path the old list lacks, so new files always differ;
            // an unchanged key still qualifies when the file itself is gone.
            if (!key.equals(oldKeys.get(path)) || !new File(activity.gamePath + path).exists()) {
                // flist is flat, three strings per file: two files give
                // ["a.js","120","k1","b.png","88","k2"].
                flist.addAll(Arrays.asList(path, newList.GetStr(i, "size"), key));
            }
        }
        // With nothing to download, the already fetched lobby files are handed to
        // copyDownloadFiles directly.
        if (flist.isEmpty()) {
            activity.copyDownloadFiles("main/lobby");
            return;
        }
        Bundle data = new Bundle();
        data.putStringArrayList("flist", flist);
        send(BaseWebViewActivity.NEED_UPDATE, data);
    }

    /**
     * Removes from the game folder the files that its file list no longer names.
     */
    public void deleteUselessFiles() {
        TDF list = new TDF(ComFunc.readFile(activity.gamePath + activity.listFilename));
        // The control files sit at the folder's top level, so their bare names match the relative
        // paths that deleteFiles builds.
        Set<String> keep = new HashSet<String>(Arrays.asList(activity.listFilename, activity.verFilename,
                activity.sectionFilename, activity.configFilename, activity.copyFilename));
        for (int i = 0; i < list.size(); i++) {
            keep.add(list.GetStr(i, "path"));
        }
        deleteFiles(new File(activity.gamePath), "", keep);
    }

    private static void deleteFiles(File dir, String prefix, Set<String> keep) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            String path = prefix + file.getName();
            if (file.isDirectory()) {
                // Relative paths are rebuilt with "/" so they match the list's paths; folders
                // themselves are never deleted, only their files.
                deleteFiles(file, path + "/", keep);
            } else if (!keep.contains(path)) {
                file.delete();
            }
        }
    }

    /**
     * True when every file of the lobby and of the downloaded sub-games is in the game folder;
     * otherwise names the first missing one to the activity through GAME_FILE_NOT_FOUND.
     */
    public boolean checkAllGameFiles() {
        TDF list = new TDF(ComFunc.readFile(activity.gamePath + activity.listFilename));
        List<String> skipped = skippedFolders(activity.gamePath + activity.sectionFilename);
        for (int i = 0; i < list.size(); i++) {
            String path = list.GetStr(i, "path");
            if (!inFolders(path, skipped) && !new File(activity.gamePath + path).exists()) {
                // checkFile is set before the message is sent, so the handler can read which file
                // is missing; only the first missing file is reported.
                activity.checkFile = path;
                activity.baseHandler.sendEmptyMessage(BaseWebViewActivity.GAME_FILE_NOT_FOUND);
                return false;
            }
        }
        return true;
    }
}
