/*
 * Fields of one queued download, from source URL to response code.
 */
package com.evtalix.h5qp.gtea.net;

public class DownLoadTask {
	public String url;
	public String name;
	public String locfile;
	public String ver;
	public long size;
	public long oksize;
	public int respCode;
}
