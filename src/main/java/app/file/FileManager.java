/*
 * Writes a whole string to a path and reads it back through FileUtils, behind one shared instance.
 * getCurrentInstance returns null until getInstance has run once.
 */
package app.file;

import android.content.Context;

import app.storage.file.FileUtils;
import app.storage.file.Logger;

public class FileManager {
// ===========================================================
// Final Fields
// ===========================================================
	public static FileManager instance = null;
// ===========================================================
// Fields
// ===========================================================
// ===========================================================
// Constructors
// ===========================================================
	public FileManager(Context context) {
		// The Context is not stored, so the instance carries no state.
		super();
	}
// ===========================================================
// Specified Methods
// ===========================================================
	public static synchronized FileManager getInstance(Context context){
		// Only the first call creates the instance, and later Context arguments are ignored.
		if(instance == null){
			instance = new FileManager(context);
		}
		return instance;
	}
	public static synchronized FileManager getCurrentInstance(){
		return instance;
	}

	public int setFile(String filePath, String contents) {
		// -1 is returned with no write when the path or the contents is null or empty, so an empty
		// string is never written. Otherwise the result is FileUtils.writeFile's value.
		int ret = -1;
		if(filePath != null && contents != null && !filePath.isEmpty() && !contents.isEmpty()){
    		Logger.error("a", "setFile path["+filePath+"] data["+contents+"]");
    		ret = FileUtils.writeFile(filePath, contents, false);
		}
		return ret;
	}

	public String getFile(String filePath) {
		String ret = null;
		if(filePath != null && !filePath.isEmpty()){
			ret = FileUtils.readFileString(filePath);
		}
    	// A null from a missing path or from FileUtils becomes "", so callers cannot tell a failed
    	// read from an empty file.
    	if(ret == null){ ret = "";}
    	return ret;
	}
// ===========================================================
// Inherited Methods
// ===========================================================
// ===========================================================
// Methods by Superclass
// ===========================================================

}
