/*
 * Static helpers for the app's Android glue: manifest meta-data, screen-sized images, the Wi-Fi
 * MAC address, the default user agent, gallery and media-store paths, and conversion of a Map into
 * a Bundle. GetMetaData and getFilePathByUri take their context from
 * BaseWebViewActivity.getInstance, so they depend on that activity existing. The other methods use
 * only their arguments or the platform.
 */
package com.evtalix.h5qp.gtea.tools;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;
import android.widget.ImageView;

import com.evtalix.h5qp.BaseWebViewActivity;

import java.io.File;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Map;

public class SysTools {
	/**
	 * The application's manifest meta-data value for key, or null.
	 */
	public static Object GetMetaData(String key) {
		BaseWebViewActivity activity = BaseWebViewActivity.getInstance();
		try {
			Bundle metaData = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
			// metaData is null when the manifest declares no meta-data, so that case also gives
			// null.
			return metaData == null ? null : metaData.get(key);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * Shows the drawable resId in imageView, scaled to the screen the view fills.
	 */
	public static void scaleImage(Activity activity, ImageView imageView, int resId) {
		Bitmap bmp = BitmapFactory.decodeResource(activity.getResources(), resId);
		// A resource that cannot be decoded leaves the view unchanged.
		if (bmp == null) return;
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		// Width and height are set separately, so the aspect ratio is not kept; the image is
		// stretched to fill the display.
		imageView.setImageBitmap(Bitmap.createScaledBitmap(bmp, dm.widthPixels, dm.heightPixels, true));
	}

	/**
	 * The Wi-Fi interface's hardware address as aa:bb:..., or "" when it has none.
	 */
	public static String getMacAddress(Context context) {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = ni.getHardwareAddress();
				// Only the interface named wlan0 counts, and only when it reports an address.
				if (!ni.getName().equalsIgnoreCase("wlan0") || mac == null) continue;
				StringBuilder sb = new StringBuilder();
				for (byte b : mac) {
					// %02x writes a byte as two unsigned lower-case hex digits, so the bytes
					// {0x00, -1} give "00:ff".
					sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b));
				}
				return sb.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String getUserAgent(Context context) {
		return WebSettings.getDefaultUserAgent(context);
	}

	public static Bitmap getImageFromFile(String path) {
		// Null also when the file exists but cannot be decoded.
		return new File(path).exists() ? BitmapFactory.decodeFile(path) : null;
	}

	/**
	 * Makes sure the gallery folder that images are saved to exists; true when it does.
	 */
	public static boolean fixMediaDir() {
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		// isDirectory short-circuits, so mkdirs, which also makes missing parents, runs only when
		// the folder is absent.
		return dir.isDirectory() || dir.mkdirs();
	}

	/**
	 * The file path of a media store Uri, or null.
	 */
	public static String getFilePathByUri(Uri uri) {
		if (uri == null) return null;
		Context context = BaseWebViewActivity.getInstance();
		// Only the DATA column is asked for; try-with-resources closes the cursor, and a null
		// cursor falls through to null.
		try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
			// Only the first row's value is used.
			if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static Bundle Map2Bundle(Map<String, Object> map) {
		Bundle bundle = new Bundle();
		for (Map.Entry<String, Object> ent : map.entrySet()) {
			Object value = ent.getValue();
			// Integer and Long are tested before Number, so they keep their types; other numbers
			// such as Float 2.5f become double 2.5; anything else is stored as its toString, and
			// null as a null string.
			if (value instanceof Integer) bundle.putInt(ent.getKey(), (Integer) value);
			else if (value instanceof Long) bundle.putLong(ent.getKey(), (Long) value);
			else if (value instanceof Number) bundle.putDouble(ent.getKey(), ((Number) value).doubleValue());
			else if (value instanceof Boolean) bundle.putBoolean(ent.getKey(), (Boolean) value);
			else bundle.putString(ent.getKey(), value == null ? null : value.toString());
		}
		return bundle;
	}
}
