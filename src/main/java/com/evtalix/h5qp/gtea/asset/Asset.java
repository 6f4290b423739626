/*
 * Describes one resource that is either bundled or downloaded, with its name, version, size,
 * download status and a local file path built on demand. The ST_ constants are set by callers.
 * getFilePath caches the path it builds, and setEmbed clears that cache so the next call rebuilds
 * it.
 */
package com.evtalix.h5qp.gtea.asset;

public class Asset {
	/**
	 * The root folder for resources that are not embedded; it must be set before getFilePath is
	 * first called for such an asset.
	 */
	public static String s_AssetPath;
	public static final int ST_WAIT = 1; 
	public static final int ST_PREDOWNLOAD = 2;
	public static final int ST_DOWNLOADING = 3;
	public static final int ST_FAILED = 4;
	public static final int ST_COMPLETED = 5;
	private int m_nStatus = ST_WAIT;
	/**
	 * An empty value means the path has not been built yet.
	 */
	private String m_sDiskFullPath="";
	
	private String  m_sResName;			// 资源路径 
	private int m_nFileSize;
	private boolean m_bEmbed;
	private String m_sVer;
	private String m_sEmbeFileName;

	public Asset(String sResName, String sVer, int nSize, boolean bEmbed) {
		m_sResName = sResName;
		m_sVer = sVer;
		m_nFileSize = nSize;
		m_bEmbed = bEmbed;
		if (bEmbed) {
			m_sEmbeFileName = sResName;
		}else {
			m_sEmbeFileName = "";
		}
		
	}
	
	public int getStatus() {
		return m_nStatus;
	}
	
	public void setStatus(int nStat) {
		m_nStatus = nStat;
	}
	
	public String getResName() {
		return m_sResName;
	}
	
	public int getFileSize() {
		return m_nFileSize;
	}

	public void setFileSize(int n) {
		m_nFileSize=n;
	}
	
	public String getVer() {
		return m_sVer;
	}
	
	public void setVer(String s) {
		m_sVer = s;
	}

	public boolean getEmbed() {
		return m_bEmbed;
	}
	
	public void setEmbed(boolean b) {
		m_bEmbed = b;
		if (b) {
			m_sEmbeFileName = m_sResName;
		}else {
			m_sEmbeFileName = "";
		}
		// The embed flag decides which base path applies, so the cached path must be rebuilt.
		m_sDiskFullPath = "";
	}

	/**
	 * For example, with s_AssetPath "/data/a" and "img/x.png.gz" not embedded, this builds
	 * "/data/a/img/x.png.gz", drops the ".gz" and caches "/data/a/img/x.png"; later changes to
	 * s_AssetPath are not picked up.
	 */
	public String getFilePath() {
		if (m_sDiskFullPath.isEmpty()) {
			if (m_bEmbed) {
				m_sDiskFullPath = m_sEmbeFileName;
			}else {
				m_sDiskFullPath = s_AssetPath + "/" + m_sResName;
			}
			if (m_sDiskFullPath.endsWith(".gz")) {
				m_sDiskFullPath = m_sDiskFullPath.substring(0,m_sDiskFullPath.length()-3);
			}
		}
		 return m_sDiskFullPath;
	}
}
