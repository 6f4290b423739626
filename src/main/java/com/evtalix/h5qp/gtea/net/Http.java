package com.evtalix.h5qp.gtea.net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Http {
	/**
	 * Downloads url into locfile on the calling thread, reporting the bytes written after each
	 * block, then onDownloadOK, or onDownloadError on a failed request or write.
	 */
	public static void downloadFileOKHttp_Sync(String url, String locfile, DownloadProgressListener listener, OkHttpClient client) {
		Request request = new Request.Builder().url(url).build();
		try (Response response = client.newCall(request).execute()) {
			if (!response.isSuccessful()) {
				listener.onDownloadError();
				return;
			}
			File file = new File(locfile);
			file.getParentFile().mkdirs();
			long size = response.body().contentLength();
			long oksize = 0;
			byte[] buf = new byte[8192];
			try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					oksize += n;
					listener.onDownloadSize(oksize, size);
				}
			}
		} catch (IOException e) {
			listener.onDownloadError();
			return;
		}
		listener.onDownloadOK();
	}
}
