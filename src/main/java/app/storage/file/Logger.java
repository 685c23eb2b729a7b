/*
 * Wraps android.util.Log so each message's tag is "MobiCARE_" followed by the caller's category.
 * There is one static method for each level, debug, info, warn and error.
 */
package app.storage.file;

import android.util.Log;

/**
 * Description		: 디버그 처리를 위한 중앙 집중화 로거
 */

public class Logger {
// ===========================================================
// Final Fields
// ===========================================================
// ===========================================================
// Fields
// ===========================================================
// ===========================================================
// Constructors
// ===========================================================
// ===========================================================
// Specified Methods
// ===========================================================
	public static final void debug(String category, String message){
    	// For example, category "c.f.a.c.a" logs under tag "MobiCARE_c.f.a.c.a".
    	Log.d("MobiCARE_" + category, message);
    }

	public static final void info(String category, String message){
    	Log.i("MobiCARE_" + category, message);
    }

	public static final void warn(String category, String message){
    	Log.w("MobiCARE_" + category, message);
    }

	/**
	 * The other classes here log lifecycle steps and file writes at this level, not only failures.
	 */
	public static final void error(String category, String message){
    	Log.e("MobiCARE_" + category, message);
    }
// ===========================================================
// Inherited Methods
// ===========================================================
// ===========================================================
// Methods by Superclass
// ===========================================================
}
