/*
 * Wraps a private SharedPreferences file with an in-memory map, so repeated reads skip the file.
 * Writes go to both the map and the file, commit synchronously and return commit's result. Reads
 * check the map first; on a miss they read the file and cache the value only if the key is stored.
 * One instance is shared, and it takes its Context from AppContextHolder when it is first built.
 */
package com.valravik.android.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.valravik.android.AppContextHolder;

import java.util.HashMap;
import java.util.Map;

public class PreferenceStore {
	private static PreferenceStore instance = null;
	
	/**
	 * Captured once at construction. Every read and write dereferences it, so the holder must
	 * supply a Context before the first getInstance call.
	 */
	private Context context = null;
	private Map<String, Object> cache; 
	
	private PreferenceStore() {
		context = AppContextHolder.getContext();
		cache = new HashMap<String, Object>();
	}
	
	public static PreferenceStore getInstance() {
		if(instance == null) {
			instance = new PreferenceStore();
		}
		return instance;
	}
	
	private SharedPreferences getPreferences() {
		return context.getSharedPreferences("pyze", Context.MODE_PRIVATE);
	}
	
	public boolean putInt(String key, int value) {
		cache.put(key, value);
		// The cache is updated before commit, so even when commit returns false, reads through
		// this instance see the new value.
		return getPreferences().edit().putInt(key, value).commit();
	}
	
	public boolean putBoolean(String key, Boolean value) {
		cache.put(key, value);
		return getPreferences().edit().putBoolean(key, value).commit();
	}
	
	public boolean putFloat(String key, Float value) {
		cache.put(key, value);
		return getPreferences().edit().putFloat(key, value).commit();
	}
	
	public boolean putLong(String key, Long value) {
		cache.put(key, value);
		return getPreferences().edit().putLong(key, value).commit();
	}
	
	public boolean putString(String key, String value) {
		cache.put(key, value);
		return getPreferences().edit().putString(key, value).commit();
	}
	
	public int getInt(String key, int defValue) {
		int value;
		if(cache.containsKey(key)) {
			// A cached value is cast to Integer, so each key must be written and read with a
			// single type or the cast fails.
			value = (Integer) cache.get(key);
		} else {
			// On a miss only a stored value is cached; a default is not.
			value = getPreferences().getInt(key, defValue);
			if(getPreferences().contains(key)) {
				cache.put(key, value);
			}
		}
		return value;
	}
	
	public Float getFloat(String key, Float defValue) {
		Float value;
		if(cache.containsKey(key)) {
			value = (Float) cache.get(key);
		} else {
			value = getPreferences().getFloat(key, defValue);
			if(getPreferences().contains(key)) {
				cache.put(key, value);
			}
		}

		return value;
	}
	
	public Long getLong(String key, Long defValue) {
		Long value;
		if(cache.containsKey(key)) {
			value = (Long) cache.get(key);
		} else {
			// SharedPreferences.getLong unboxes defValue, so it must be non-null even when the key
			// is stored.
			value = getPreferences().getLong(key, defValue);
			if(getPreferences().contains(key)) {
				cache.put(key, value);
			}
		}
		return value;
	}
	
	public String getString(String key, String defValue) {
		String value;
		if(cache.containsKey(key)) {
			value = (String) cache.get(key);
		} else {
			value = getPreferences().getString(key, defValue);
			if(getPreferences().contains(key)) {
				cache.put(key, value);
			}
		}
		return value;
	}
	
	public boolean clear() {
		cache.clear();
	    // Also removes every key from the preference file, not just the cached entries.
	    return getPreferences().edit().clear().commit();
	}

	public boolean getBoolean(String key, Boolean defValue) {
		boolean value;
		if(cache.containsKey(key)) {
			value = (Boolean) cache.get(key);
		} else {
			value = getPreferences().getBoolean(key, defValue);
			if(getPreferences().contains(key)) {
				cache.put(key, value);
			}
		}
		return value;
	}
}
