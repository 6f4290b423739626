/*
 * Runs on a worker thread: it finds the sub-game's folder in the section list, queues every
 * file-list row under that folder, registers the queue with the activity, and starts it. Progress
 * and results go to activity.downLoadHandler through the queue.
 */
package com.evtalix.h5qp;

import com.evtalix.h5qp.gtea.net.DownLoadQue;
import com.evtalix.h5qp.gtea.tools.TDF;
import com.evtalix.h5qp.gtea.utils.ComFunc;

/**
 * Downloads the files of one sub-game, the rows of files.txt under its section.txt folder, into
 * downloadPath/game/{name}/ through a queue named "game/{name}".
 */
public class DownloadGame extends Thread {
    private final BaseWebViewActivity activity;
    private final String name;

    public DownloadGame(BaseWebViewActivity activity, String name) {
        this.activity = activity;
        this.name = name;
    }

    @Override
    public void run() {
        TDF sections = new TDF(ComFunc.readFile(activity.gamePath + activity.sectionFilename));
        String folder = null;
        for (int i = 0; i < sections.size(); i++) {
            // No break, so if a name appears twice the last row's path wins.
            if (sections.GetStr(i, "name").equals(name)) folder = sections.GetStr(i, "path");
        }
        if (folder == null) {
            activity.baseHandler.sendEmptyMessage(BaseWebViewActivity.SECTION_NOT_FOUND);
            return;
        }
        TDF files = new TDF(ComFunc.readFile(activity.gamePath + activity.listFilename));
        String qname = "game/" + name;
        DownLoadQue que = new DownLoadQue(activity.downLoadHandler, qname, 6, true);
        for (int i = 0; i < files.size(); i++) {
            String path = files.GetStr(i, "path");
            // This is a prefix match on the full relative path.
            if (path.startsWith(folder)) {
                // The relative path is kept under the queue's folder: name "slots", path
                // "game/slots/a.png" saves to downloadPath + "game/slots/game/slots/a.png".
                que.AddTask(activity.resUrl + path, path, activity.downloadPath + qname + "/" + path, files.GetStr(i, "key"), files.GetInt(i, "size"));
            }
        }
        // The queue is added to the activity's list before Start is called.
        activity.downloadQues.add(que);
        que.Start();
    }
}
