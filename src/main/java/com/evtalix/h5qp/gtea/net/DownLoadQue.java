/*
 * Runs a batch of file downloads on a fixed pool of DownLoadThread workers and reports on it to
 * the caller's Handler. Callers add tasks with AddTask and then call Start, which totals the sizes
 * and wakes the workers. Each worker takes tasks through popPending, which moves them from pending
 * to downloading, and posts its results back to this object. handleMessage turns those results
 * into messages for m_Handle: 1 for progress, 2 for one file done, 3 for the batch done, 4 for
 * failure and 5 for cancel. ChkCompleted ends the batch once the pending and downloading lists are
 * both empty.
 */
package com.evtalix.h5qp.gtea.net;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.evtalix.h5qp.gtea.utils.Trace;

import java.util.ArrayList;
import java.util.Vector;

public class DownLoadQue extends HttpHandler{
	/**
	 * Cancel sets this flag, and ChkCompleted then reports a cancel instead of success or failure.
	 */
	protected boolean m_bCancel;
	/**
	 * When this is true, the end of a batch stops every worker through DelThis.
	 */
	protected boolean m_bAutoDelThis;
	protected ArrayList<DownLoadTask> m_szPending;
	protected ArrayList<DownLoadTask> m_szDowning;
	protected ArrayList<DownLoadTask> m_szComplete;
	protected ArrayList<DownLoadTask> m_szFailed;
	protected Vector<DownLoadThread> m_szWorker;
	protected String m_sName;
	protected Handler m_Handle;
	/**
	 * The sum of task sizes plus one, set by Start; progress messages send it as "size".
	 */
	protected long	m_nTotalSize;
	/**
	 * Bytes from finished tasks; in-flight oksize values are added to this for progress.
	 */
	protected long m_nTotalOkSize;
	protected int	m_nOKTaskNum;
	protected int	m_nTotalTaskNum;
	
	/* 构造一个下载任务队列
	 * Handle  接受消息
	 * sName   任务名称
	 * nWorkerNum 工作线程数量
	 * bAutoDel  是否自动删除
	 */
	public DownLoadQue(Handler Handle,String sName,int cnWorkerNum,boolean bAutoDel) {
		m_Handle = Handle;
		m_sName	= sName;
		m_szPending = new ArrayList<DownLoadTask>();
		m_szDowning = new ArrayList<DownLoadTask>();
		m_szComplete = new ArrayList<DownLoadTask>();
		m_szFailed = new ArrayList<DownLoadTask>();
		m_bCancel = false;
		m_bAutoDelThis = bAutoDel;
		m_szWorker = new Vector<DownLoadThread>();
		// The threads start at once; with nothing pending, each waits on its own monitor until
		// Start or DelThis notifies it.
		for(int i=0; i<cnWorkerNum;i++) {
			DownLoadThread wk = new DownLoadThread( this,true);
			wk.start();
			m_szWorker.add(wk);
		}
		m_nTotalSize = 0;
		m_nOKTaskNum = 0;
	}
	public String getName() {
		return m_sName;
	}

	@Override
	public void handleMessage(Message msg){
		Bundle b = msg.getData();
		switch (msg.what) {
		case 0:
			//输出日志
			Trace.info(b.getString("msg"));
			break;

		case 1:
			//进度更新
			OnDownFileSize();
			break;
		// A worker verified one file, so it moves to the complete list, its size is added to the
		// finished bytes, and the caller gets code 2.
		case 3:
			//下载成功
			{
				m_nOKTaskNum++;
				DownLoadTask task = popDowning(b.getString("name"));
				if (task != null) {
					m_nTotalOkSize += task.size;
					m_szComplete.add(task);
					DownOK(task.name,task.locfile);
				}
				ChkCompleted();
			}
			break;
		case 4:
			//下载失败
			{
				synchronized (this) {
					// Any failure drops the remaining queued tasks, so the batch ends once the
					// in-flight downloads return.
					m_szPending.clear();
				}
				DownLoadTask task = popDowning(b.getString("name"));
				if (task != null) {
					m_szFailed.add(task);
				}
				ChkCompleted();
			}
			break;
		default:
			break;
		}
	}
	public void AddTask(String url,String name,String locfile,String  ver,int size) {
		DownLoadTask task = new DownLoadTask();
		task.url = url;
		task.name = name;
		task.locfile = locfile;
		task.ver = ver;
		task.size = size;
		synchronized (this) {
			m_szPending.add(task);
		}

	}
	protected DownLoadTask popDowning(String sName) {
		synchronized (this) {
			for(int i=0; i<m_szDowning.size(); i++) {
				if (m_szDowning.get(i).name==sName) {
					return m_szDowning.remove(i);
				}
			}
		}
		return null;
	}
	/**
	 * Workers call this from their own threads. Moving a task into the downloading list under the
	 * same lock lets ChkCompleted see it, so the batch is not ended while that task is still
	 * running.
	 */
	public DownLoadTask popPending() {
		DownLoadTask item = null;
		synchronized (this) {
			if (! m_szPending.isEmpty() ) {
				item = m_szPending.remove(0);
				m_szDowning.add(item);
			}
		}
		return item;
	}
	/**
	 * Must follow the AddTask calls. With nothing pending, it sends code 3 at once. For tasks of
	 * 100 and 250 bytes, m_nTotalSize becomes 351.
	 */
	public void Start() {
		m_nTotalSize = 0;
		m_nOKTaskNum = 0;
		if(m_szPending.size()==0) {
			DownCompleted();
			return;
		}
		for(int i=0;i<m_szPending.size();i++) {
			DownLoadTask item = m_szPending.get(i);
			m_nTotalSize += item.size;
		}
		// The extra byte keeps the total above zero even if every task reports size 0.
		m_nTotalSize+=1; //加1
		m_nTotalTaskNum = m_szPending.size();
		for(int i=0; i<m_szWorker.size(); i++) {
			DownLoadThread wk = m_szWorker.get(i);
			synchronized (wk) {
				wk.notify();
			}
		}
	}
	/**
	 * Only queued tasks are dropped; running downloads finish first, and ChkCompleted then sends
	 * code 5.
	 */
	public void Cancel() {
		synchronized (this) {
			m_bCancel = true;
			m_szPending.clear();
		}
	}
	/**
	 * Progress equals finished bytes plus each running task's oksize; for example, 100 done plus
	 * 40 of 250 sends oksize 140 against size 351.
	 */
	protected void OnDownFileSize() {

		synchronized (this) {
			long nSend = m_nTotalOkSize;
			for(int i=0; i<m_szDowning.size(); i++) {
				DownLoadTask item = m_szDowning.get(i);
				nSend = nSend + item.oksize;
			}
			Message msg = new Message();
			msg.what = 1;
			Bundle b = new Bundle();
			b.putString("name", m_sName);
			b.putLong("size",m_nTotalSize);
			b.putLong("oksize" ,nSend);
			msg.setData(b);
			m_Handle.sendMessage(msg);
		}
	}
	/**
	 * The "name" key carries the queue name, not the file name, along with the failed task's
	 * response code.
	 */
	protected void DownFailed(String sName,int nResCode) {
		Message msg = new Message();
		msg.what = 4;
		Bundle b = new Bundle();
		b.putString("name", m_sName);
		b.putInt("respCode", nResCode);
		msg.setData(b);
		m_Handle.sendMessage(msg);

	}
	protected void DownOK(String sName,String sLocalPath) {
		Message msg = new Message();
		msg.what = 2;
		Bundle b = new Bundle();
		// The queue name goes under "name", and the file's name goes under "filename".
		b.putString("name", m_sName);
		b.putString("filename", sName);
		b.putString("locname", sLocalPath);
		msg.setData(b);
		m_Handle.sendMessage(msg);
	}
	/**
	 * Only the first failed task is reported; afterwards the queue either shuts down or resets, as
	 * m_bAutoDelThis decides.
	 */
	protected void ChkCompleted() {
		synchronized (this) {
			{
				if ( !m_szPending.isEmpty()) return;
				if ( !m_szDowning.isEmpty()) return;
				if (m_bCancel) {
					DownloadCancel();
				}
				else if (m_szFailed.isEmpty()) {
					DownCompleted();
				}
				else {
					DownLoadTask task = m_szFailed.get(0);
					DownFailed(task.name,task.respCode);
					if (m_bAutoDelThis) DelThis();
					else ResetStatus();
				}
			}
		}	
	}
	protected void DownCompleted() {
		// Resetting before the message is sent leaves the queue empty and ready to reuse when the
		// caller reacts.
		ResetStatus();
		Message msg = new Message();
		msg.what = 3;
		Bundle b = new Bundle();
		b.putString("name", m_sName);
		msg.setData(b);
		m_Handle.sendMessage(msg);	
		if (m_bAutoDelThis) DelThis();
	}
	protected void DownloadCancel() {
		ResetStatus();
		Message msg = new Message();
		msg.what = 5;
		Bundle b = new Bundle();
		b.putString("name", m_sName);
		msg.setData(b);
		m_Handle.sendMessage(msg);
		if (m_bAutoDelThis) DelThis();
	}

	/**
	 * Clears counters and lists, but leaves the worker threads running.
	 */
	public void ResetStatus() {
		m_bCancel = false;
		m_nTotalSize = 0;
		m_nTotalOkSize = 0;
		m_nTotalTaskNum = 0;
		m_nOKTaskNum = 0;
		m_szPending.clear();
		m_szDowning.clear();
		m_szFailed.clear();
		m_szComplete.clear();
	}
	public void DelThis() {
		ResetStatus();
		for(int i=0;i<m_szWorker.size();i++) {
			DownLoadThread wk = m_szWorker.get(i);
			// The flag is cleared before the notify, so each woken worker leaves its loop; a
			// worker in the middle of a download finishes that file first.
			wk.m_bLooping = false;
		}
		for(int i=0; i<m_szWorker.size(); i++) {
			DownLoadThread wk = m_szWorker.get(i);
			synchronized (wk) {
				wk.notify();
			}
		}
		m_szWorker.clear();		
	}
	
}
