/*
 * Holds four public collections, two Vector lists and two HashSet sets, that the constructor
 * creates and callers read and change directly. The constructor only logs and allocates them; the
 * Context argument is not kept, and the static instance field is not set here.
 */
package app.cache;

import android.content.Context;

import app.storage.file.Logger;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * 데이터 캐쉬 매니저
 */

public class DataCache {
// ===========================================================
// Final Fields
// ===========================================================
	public static DataCache instance = null;
// ===========================================================
// Fields
// ===========================================================
	public Vector<Object>   queue    = null;
	/**
	 * A second ordered list beside queue; as Vectors, both keep insertion order and allow
	 * duplicates.
	 */
	public Vector<Object>   backlog  = null;
	/**
	 * Unlike the Vectors, these sets drop an element equal to one already present and keep no
	 * order.
	 */
	public Set<Object>      seenKeys = null;
	public Set<Object>      seenIds  = null;
// ===========================================================
// Constructors
// ===========================================================
	public DataCache(Context context) {

		// Logger.debug prefixes the category, so this line is tagged "MobiCARE_c.f.a.c.a".
		Logger.debug("c.f.a.c.a", "init()");

		if(queue == null) {
			queue = new Vector<Object>();
		}
		if (seenKeys == null) {
			seenKeys = new HashSet<Object>();
		}

		if(backlog == null) {
			backlog = new Vector<Object>();
		}
		if (seenIds == null) {
			seenIds = new HashSet<Object>();
		}
	}
// ===========================================================
// Specified Methods
// ===========================================================
// ===========================================================
// Inherited Methods
// ===========================================================
// ===========================================================
// Methods by Superclass
// ===========================================================
}
