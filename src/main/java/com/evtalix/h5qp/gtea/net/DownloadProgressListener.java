/*
 * Callbacks for one download: bytes so far against the total, then the result.
 */
package com.evtalix.h5qp.gtea.net;

public interface DownloadProgressListener {
	void onDownloadSize(long oksize, long size);

	void onDownloadOK();

	void onDownloadError();
}
