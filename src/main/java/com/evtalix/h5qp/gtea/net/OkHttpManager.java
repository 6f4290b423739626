package com.evtalix.h5qp.gtea.net;

import okhttp3.OkHttpClient;

/**
 * One client for the whole app, so that its connections and threads are shared.
 */
public class OkHttpManager {
	private static OkHttpClient s_Client;

	public static synchronized OkHttpClient getInstance() {
		if (s_Client == null) s_Client = new OkHttpClient();
		return s_Client;
	}
}
