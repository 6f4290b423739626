/*
 * Stores asset version records in the SQLite table assets_ver, one row per resource name. The
 * database opens at construction with BaseWebViewActivity.getInstance() as the context, so that
 * instance must exist first. The schema version is 1, and onUpgrade drops and recreates the table,
 * which discards every row. readAsset, newAsset and updateAsset convert between rows and Asset
 * objects, storing embed as 1 or 0.
 */
package com.evtalix.h5qp.gtea.asset;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evtalix.h5qp.BaseWebViewActivity;

public class AssetVerDB extends SQLiteOpenHelper {
	private SQLiteDatabase m_DB;

	public AssetVerDB(String sDBName) {
		super(BaseWebViewActivity.getInstance(), sDBName, null, 1);		// 初始化数据库的基本信息
		// On first open this call runs onCreate, and that sets m_DB before this assignment does.
		m_DB = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// asset 资源版本
		m_DB = db;
		db.execSQL("create table assets_ver(resname text PRIMARY KEY not null , status integer not null, ver text NOT NULL,size integer NOT NULL default '0', embed integer NOT NULL default '0');");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//接收更改数据库表结构的命令参数
		String sSQL = "drop table assets_ver";
		db.execSQL(sSQL);
		sSQL = "create table assets_ver(resname text PRIMARY KEY not null , status integer not null, ver text NOT NULL,size integer NOT NULL default '0', embed integer NOT NULL default '0');";
		db.execSQL(sSQL);
	}
	
	public void beginTransaction() {
		m_DB.beginTransaction();
	}
	
	public void endTransaction() {
		// Success is always marked, so every statement since beginTransaction is committed; there
		// is no rollback path.
		m_DB.setTransactionSuccessful();
		m_DB.endTransaction();
	}
	
	public void clearAll() {
		m_DB.execSQL("delete from assets_ver ");
	}
	
	/**
	 * Returns null when no row has this name. The status is applied after the constructor, because
	 * the constructor always starts the asset at ST_WAIT; only the stored value 1 counts as
	 * embedded.
	 */
	public Asset readAsset(String resName) {
		Asset item = null;

		Cursor ct = m_DB.rawQuery("select status,ver,size,embed from assets_ver where resname=?", new String[]{resName});
		if(ct.moveToFirst()){
			int status = ct.getInt(0);
			String ver = ct.getString(1);
			int size = ct.getInt(2);
			int embed = ct.getInt(3);
			ct.close();
			item = new Asset(resName,ver,size,embed==1);
			item.setStatus(status);
			return item;
		}
		ct.close();

		return null;
	}
	
	public void newAsset(Asset ass) {
		ContentValues cv = new ContentValues();
		cv.put("resname", ass.getResName());
		cv.put("status", ass.getStatus());
		cv.put("ver", ass.getVer());
		cv.put("size", ass.getFileSize());
		cv.put("embed", ass.getEmbed()?1:0);
		// resname is the primary key, so inserting a name that already exists fails, and
		// SQLiteDatabase.insert returns -1 in that case.
		m_DB.insert("assets_ver", null, cv);
	}
	
	public void updateAsset(Asset ass) {
		ContentValues cv = new ContentValues();
		cv.put("status", ass.getStatus());
		cv.put("ver", ass.getVer());
		cv.put("size", ass.getFileSize());
		cv.put("embed", ass.getEmbed()?1:0);
		//根据主唯一键 更新数据库
		m_DB.update("assets_ver", cv, "resname=?", new String[]{ass.getResName()});
	}
}
