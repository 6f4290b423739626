/*
 * Keeps a process-wide registry of Asset records keyed by resource name, backed by the SQLite
 * table in AssetVerDB. findAsset checks the in-memory map first, then falls back to the database
 * and caches any hit. SetResList walks TDF rows of path, size and key inside one transaction, and
 * SetAsset decides for each row whether the asset is unchanged, needs downloading, or is embedded
 * and already complete.
 */
package com.evtalix.h5qp.gtea.asset;

import com.evtalix.h5qp.gtea.tools.TDF;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AssetMgr {
	private static AssetMgr s_Instance;
	/**
	 * Created on first call without locking; creating it opens the database.
	 */
	public static AssetMgr getInstance() {
		if (s_Instance==null) s_Instance = new AssetMgr();
		return s_Instance;
	}

	/**
	 * Holds only the assets loaded or set during this run, so List never sees rows that exist only
	 * in the database.
	 */
	private Map<String,Asset> m_szAssets = new HashMap<String,Asset>();
	private AssetVerDB m_DB = new AssetVerDB("assets_cache.db3");
	private AssetMgr(){
	}

	public Asset findAsset(String sResName) {
		Asset item = m_szAssets.get(sResName);
		if (item == null) {
			item = m_DB.readAsset(sResName);
			if (item!=null) {
				m_szAssets.put(sResName, item);
			}
		}
		return item;
	}
	
	
	/**
	 * Only embedded assets are written to the database here; assets that are not embedded stay in
	 * memory at ST_PREDOWNLOAD.
	 */
	protected void SetAsset(String sResName,String sVer,int nSize,boolean bIsEmbed) {
		Asset ass = findAsset(sResName);
		if (ass == null) {
			ass = new Asset(sResName,sVer,nSize,bIsEmbed);
			if (! bIsEmbed) {
				ass.setStatus(Asset.ST_PREDOWNLOAD);
			}else {
				ass.setStatus(Asset.ST_COMPLETED);
				m_DB.newAsset(ass);
			}
			m_szAssets.put(sResName,ass);
		}else {
			// An asset counts as unchanged only if its size and version both match and it has
			// already completed; any difference, such as version "a1" against "b2", resets it.
			if (ass.getFileSize()==nSize && ass.getVer().equals(sVer) && ass.getStatus()==Asset.ST_COMPLETED) {
				ass.setStatus(Asset.ST_COMPLETED);
			}else {
				ass.setFileSize(nSize);
				ass.setVer(sVer);
				// This also clears the asset's cached disk path.
				ass.setEmbed(bIsEmbed);
				if (! bIsEmbed) {
					ass.setStatus(Asset.ST_PREDOWNLOAD);
				}else {
					ass.setStatus(Asset.ST_COMPLETED);
					m_DB.updateAsset(ass);
				}
			}
		}
	}

	public void SetResList(TDF szResData,boolean bIsEmbed) {
		// All rows go into one transaction, and endTransaction commits them together.
		m_DB.beginTransaction();
		for(int i=0;i<szResData.size();i++) {
			String sResPath = szResData.GetStr(i, "path");
			int nSize = szResData.GetInt(i, "size");
			String sVer = szResData.GetStr(i, "key");
			SetAsset(sResPath,sVer,nSize,bIsEmbed);
		}
		m_DB.endTransaction();
	}

	/**
	 * find() matches anywhere in the name, so "\\.png$" selects "ui/bg.png"; an invalid pattern
	 * makes Pattern.compile throw.
	 */
	public ArrayList<Asset> List(String sRegex){
		Pattern pattern = Pattern.compile(sRegex);
		ArrayList<Asset> szRet = new ArrayList<Asset>();
		for(Map.Entry<String,Asset> ent:m_szAssets.entrySet()) {
			Matcher matcher = pattern.matcher(ent.getKey());
			if (matcher.find()) {
				szRet.add(ent.getValue());
			}
		}
		return szRet;
	}
	

}
