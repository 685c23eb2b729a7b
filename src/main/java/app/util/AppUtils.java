/*
 * Static Android helpers: one empties the app's data directory by passing each entry to a
 * depth-first recursive delete, one reads the installed version name, and one shows a short
 * custom-layout toast that replaces the toast the caller passes back in.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrenor.mpatchandroidapp.R;

import java.io.File;
import java.util.Locale;

public class AppUtils {
	private static final Locale LOCALE = Locale.ENGLISH;
	
	// deletes everything inside the app's data directory (the parent of the cache dir)
	public static void clearAppCache(Context context) {
		File dir = context.getCacheDir();
		File cacheDir = new File(dir.getParent());
		if (cacheDir.exists()) {
			for (String list : cacheDir.list()) {
				deleteRecursive(new File(cacheDir, list));
			}
		}
	}

	/**
	 * Children are deleted before their directory, because a directory delete only succeeds once
	 * it is empty. The first failed child stops the walk and returns false, and the remaining
	 * entries stay in place.
	 */
	public static boolean deleteRecursive(File file) {
		if (file != null && file.isDirectory()) {
			String[] fileList = file.list();
			
			for (int i = 0; i < fileList.length; i++) {
				if (!deleteRecursive(new File(file, fileList[i]))) {
					return false;
				}
			}
		}
		return file.delete();
	}

	/**
	 * Any lookup failure, such as an unknown package name, gives null instead of throwing.
	 */
	public static String getVersionName(Context context) {
		String version = null;
		try {
			PackageManager packgeManager = context.getPackageManager();
			PackageInfo packageInfo = packgeManager.getPackageInfo(context.getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (Exception e) {
			version = null;
		}
		return version;
	}
	/**
	 * Cancelling the toast from the previous call stops messages from queueing, so callers keep
	 * the returned toast and pass it back next time. A null context is logged and returns null.
	 */
	public static final Toast showToast(Context context, Toast toast, String message) {
		if(context==null) {
			Log.e("SxUtils","showToastShort(),  context is null...");
			return null;
		}
		if(toast!=null) {
			toast.cancel();
		}
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.toast_message, null);
		TextView textMessage = (TextView) view.findViewById(R.id.message);
		textMessage.setText(message);

		Toast currentToast = new Toast(context);
		currentToast.setGravity(Gravity.BOTTOM, 0, 0);
		currentToast.setDuration(Toast.LENGTH_SHORT);
		currentToast.setView(view);
		currentToast.show();
		return  currentToast;
	}




}
