/*
 * Holds one shared instance that wraps a private SharedPreferences store and its context, built on
 * the first getInstance call. saveValue writes a string to the path from
 * FileUtils.getIsTransferModePath through FileManager, not to the preferences store.
 */
package app.storage2;

import android.content.Context;
import android.content.SharedPreferences;

import app.file.FileManager;
import app.storage.file.FileUtils;

public class AppPreferences {

    public static AppPreferences instance = null;
    public SharedPreferences prefs = null;
    public Context context = null;

    public AppPreferences(Context context)
    {
        this.prefs = context.getSharedPreferences("mobiCARE", Context.MODE_PRIVATE);
        SharedPreferences.Editor e=prefs.edit();
        this.context = context;
    }

    public static synchronized AppPreferences getInstance(Context parentContext)
    {
        // Later calls return the first instance and ignore their context argument.
        if(instance == null) {
            instance = new AppPreferences(parentContext);
        }
        return instance;
    }
    /**
     * Returns null until getInstance has created the instance.
     */
    public synchronized static AppPreferences peekInstance() {
        return instance;
    }

    public void saveValue(String connectorName)
    {
        if(this.context == null) return;
        if(connectorName == null) return;

        // An empty string is stored as "false". A null argument returns early and writes nothing.
        if(connectorName.isEmpty()) connectorName = String.valueOf(false);


        FileManager.getInstance(this.context).setFile(FileUtils.getIsTransferModePath(this.context),connectorName);
    }
}
