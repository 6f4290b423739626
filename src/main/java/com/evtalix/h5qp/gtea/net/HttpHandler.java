package com.evtalix.h5qp.gtea.net;

import android.os.Handler;
import android.os.Looper;

/**
 * A handler on the main looper, so that worker threads can send it messages and queues can be
 * built on any thread.
 */
public class HttpHandler extends Handler {
	public HttpHandler() {
		super(Looper.getMainLooper());
	}
}
