/*
 * Returns true only when the active network's type is Wi-Fi or mobile, and logs which one it
 * found. It returns false when there is no connectivity service, no active network, or any other
 * network type.
 */
package app.server.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.storage.file.Logger;

public class NetworkUtil {
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                if(activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    Logger.error("a", "onCheckNetwork type wifi ");
                    return true;
                } else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    Logger.error("a", "onCheckNetwork type mobile ");
                    return true;
                }
            }
        }
        return false;
    }
}
