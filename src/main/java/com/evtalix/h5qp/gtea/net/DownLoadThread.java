/*
 * A worker thread owned by a DownLoadQue that takes pending tasks one at a time and downloads each
 * with Http.downloadFileOKHttp_Sync. It passes itself as the progress listener and reports to the
 * queue with messages: 0 for a log line, 1 for progress, 3 for success and 4 for failure. When
 * nothing is pending, it waits on its own monitor until the queue notifies it; once m_bLooping is
 * false, the loop ends.
 */
package com.evtalix.h5qp.gtea.net;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.evtalix.h5qp.gtea.utils.ComFunc;

import java.io.File;

import okhttp3.OkHttpClient;

public class DownLoadThread extends Thread implements DownloadProgressListener {
	private DownLoadQue m_DownQue;
	private DownLoadTask m_Task;
	/**
	 * When true, each finished file's MD5 is compared with the task's ver.
	 */
	private boolean m_bChkVer;
	public volatile boolean m_bLooping;
	private OkHttpClient mHttp = OkHttpManager.getInstance();

	@Override
	public void onDownloadSize(long oksize, long size) {
		// The reported total replaces task.size, and the queue adds that value to its finished
		// bytes when the file succeeds.
		m_Task.oksize = oksize;
		m_Task.size = size;
		Bundle b = new Bundle();
		b.putString("name",m_Task.name);
		b.putLong("size", m_Task.size);
		b.putLong("oksize", m_Task.oksize);
		Message msg = new Message();
		msg.what = 1; //进度更新
		msg.setData(b);
		m_DownQue.sendMessage(msg);
	}

	@Override
	public void onDownloadOK() {
		Bundle b = new Bundle();
		Message msg = new Message();
		boolean bNeedChk = m_bChkVer;
		// The check is skipped when ver is null or empty, even if m_bChkVer is set.
		if (m_Task.ver == null || m_Task.ver.isEmpty()) {
			bNeedChk = false;
		}
		trace("下载"+m_Task.url+"完毕，开始校验");
		File file = new  File(m_Task.locfile);
		if (!file.exists()) {
			trace("下载"+m_Task.url+"失败，写入文件错误");
			msg.what = 4; //下载失败

		}else {

			if (bNeedChk) {
				String md5 = ComFunc.getFileMD5(file);
				// On a mismatch, the file is deleted and the task is reported as failed with code
				// 4.
				if (!md5.equalsIgnoreCase(m_Task.ver)) {
					trace("校验"+m_Task.locfile+"失败"+",down:"+md5+",need:"+m_Task.ver);
					msg.what = 4; //下载失败
					file.delete();
				}else{
					msg.what = 3; //下载成功 						
				}

			}else {
				trace("跳过校验"+m_Task.url);
				msg.what = 3; //下载成功 
			}	
		}

		b.putString("name", m_Task.name);
		msg.setData(b);
		m_DownQue.sendMessage(msg);
		synchronized (this) {
			try {
				this.notify();
			} catch (java.lang.IllegalMonitorStateException ex) {
				Log.e("H5qp", ex.getMessage());
			}

		}
	}

	@Override
	public void onDownloadError() {
		Bundle b = new Bundle();
		Message msg = new Message();
		trace("下载"+m_Task.url+"失败");
		msg.what = 4; //下载失败
		// The response code is sent only on this path, and the queue keeps it for its failure
		// report.
		b.putInt("respCode", m_Task.respCode);
		b.putString("name", m_Task.name);
		msg.setData(b);
		m_DownQue.sendMessage(msg);
	}
	public DownLoadThread(DownLoadQue DownQue,boolean bChkVer) {
		m_bLooping = true;
		m_DownQue = DownQue;
		m_bChkVer = bChkVer;
	}
	public void trace(String sMsg) {
		Bundle b = new Bundle();
		b.putString("msg", sMsg);
		Message msg = new Message();
		msg.setData(b);
		msg.what = 0;
		m_DownQue.sendMessage(msg);
	}

	public void run() {
		while(m_bLooping) {
			m_Task = m_DownQue.popPending();
			while ( m_Task != null) {	
				String url = m_Task.url;
				// For example, "base/a.png" with ver "abc" is requested as "base/a.png?ver=abc".
				if(m_Task.ver!=null && m_Task.ver.length()>0) {
					url+="?ver="+m_Task.ver;
				}
				trace("开始下载"+url+"--->"+m_Task.locfile);
				Http.downloadFileOKHttp_Sync(url,m_Task.locfile,this,mHttp);
				m_Task = m_DownQue.popPending();
			}

			synchronized (this) {
				try {
					// Checking pending again inside the lock avoids sleeping when tasks arrived
					// after popPending returned null; an interrupt is only logged, and the loop
					// goes on.
					if (m_bLooping && m_DownQue.m_szPending.isEmpty()) wait();
				} catch (InterruptedException e) {

					e.printStackTrace();
				}
			}
		}
	}
}
