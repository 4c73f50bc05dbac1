/*
 * Wraps an optional ContentValues and reads typed values from it, returning the first vararg as a
 * default when no ContentValues is set or the key has no value.
 */
package com.pelnenix.bearing.game.content;

import android.content.ContentValues;

public class ValueStore {
	private ContentValues values = null;
	
	public void setValues(ContentValues values) {
		this.values = values;
	}
	
	public String getAsString(final String key, String... defaultValue) {
		if (values == null) {
			// With no default given, a missing string comes back as null.
			return defaultValue.length > 0 ? defaultValue[0] : null;
		}
		
		final String value = values.getAsString(key);
		if (value == null) {
			return defaultValue.length > 0 ? defaultValue[0] : null;
		}
		return value;
	}
	
	public Integer getAsInteger(final String key, Integer... defaultValue) {
		// With no default given, this falls back to 0 rather than null.
		final Integer defaultValueInt = defaultValue.length > 0 ? defaultValue[0] : 0;
		Integer value;
		
		if (values == null) {
			return defaultValueInt;
		}
		if ((value = values.getAsInteger(key)) == null) {
			return defaultValueInt;
		}
		
		return value;
	}
	
	public Boolean getAsBoolean(final String key, Boolean... defaultValue) {
		final Boolean defaultValueBoolean = defaultValue.length > 0 ? defaultValue[0] : false;
		String valueString;
		Boolean value;
		
		if (values == null) {
			return defaultValueBoolean;
		}
		
		valueString = values.getAsString(key);
		// String forms are checked first, so a stored Integer 1 reads back as "1" and gives true;
		// anything else goes to ContentValues.getAsBoolean, with false as the default.
		if ("1".equals(valueString)) {
			return true;
		}
		if ("0".equals(valueString)) {
			return false;
		}
		
		if ((value = values.getAsBoolean(key)) == null) {
			return defaultValueBoolean;
		}
		
		return value;
	}

	public ContentValues getValues() {
		return values;
	}



}
