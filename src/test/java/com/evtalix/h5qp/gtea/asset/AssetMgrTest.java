/*
 * Checks that SetResList registers a tab-separated resource table in the AssetMgr singleton, that
 * the assets can be found by name or by regex, and that a rerun with a changed key puts an asset
 * back into the pre-download state.
 */
package com.evtalix.h5qp.gtea.asset;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evtalix.h5qp.BaseWebViewActivity;
import com.evtalix.h5qp.gtea.tools.TDF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssetMgrTest {
    // One test: AssetMgr is a singleton bound to the app's database for the whole run.
    @Test
    public void setResListRegistersFindsListsAndStoresAssetsAndRequeuesAChangedOne() {
        // Building the activity gives the singleton an app context, which is where the
        // assets_cache.db3 database is read from below.
        BaseWebViewActivity activity = Robolectric.buildActivity(BaseWebViewActivity.class).get();
        AssetMgr mgr = AssetMgr.getInstance();
        // With the flag true, both assets take their key as ver, end up ST_COMPLETED, and are
        // stored with embed 1.
        mgr.SetResList(new TDF("path\tsize\tkey\nimg/a.png\t10\tk1\njs/b.js\t20\tk2\n"), true);

        assertEquals("k1", mgr.findAsset("img/a.png").getVer());
        assertEquals(Asset.ST_COMPLETED, mgr.findAsset("js/b.js").getStatus());
        assertEquals("img/a.png", mgr.List("\\.png$").get(0).getResName());
        // List matches its argument as a regex, so "/" matches both paths.
        assertEquals(2, mgr.List("/").size());
        String path = activity.getDatabasePath("assets_cache.db3").getPath();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
             Cursor rows = db.rawQuery("select resname, ver, size, embed from assets_ver order by resname", null)) {
            assertEquals(2, rows.getCount());
            rows.moveToFirst();
            assertEquals("img/a.png k1 10 1", rows.getString(0) + " " + rows.getString(1) + " " + rows.getInt(2) + " " + rows.getInt(3));
        }

        // A second table with the flag false and a new key k3 sends js/b.js back to ST_PREDOWNLOAD
        // with ver k3.
        mgr.SetResList(new TDF("path\tsize\tkey\njs/b.js\t20\tk3\n"), false);
        assertEquals(Asset.ST_PREDOWNLOAD, mgr.findAsset("js/b.js").getStatus());
        assertEquals("k3", mgr.findAsset("js/b.js").getVer());
    }
}
