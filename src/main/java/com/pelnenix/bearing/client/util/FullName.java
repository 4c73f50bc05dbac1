package com.pelnenix.bearing.client.util;

import android.text.TextUtils;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Formats a name from first name, last name, an optional display name and an optional suffix. The
 * display order constants are plain tags; any other order makes toString return initials.
 */
public class FullName {
	public static final int DISPLAY_ORDER_FIRST_LAST = 200;
	public static final int DISPLAY_ORDER_LAST_FIRST = 201;
	
	private String displayName;
	private String firstName;
	private String lastName;
	private String suffix;
	private int displayOrder;
	
	public FullName(String firstName, String lastName) {
		this(firstName, lastName, DISPLAY_ORDER_FIRST_LAST);
	}
	public FullName(String firstName, String lastName, int displayOrder) {
		this(firstName, lastName, null, displayOrder);
	}
	public FullName(String firstName, String lastName, String displayName) {
		this(firstName, lastName, displayName, DISPLAY_ORDER_FIRST_LAST);
	}
	public FullName(String firstName, String lastName, String displayName, String suffix) {
		this(firstName, lastName, displayName, suffix, DISPLAY_ORDER_FIRST_LAST);
	}
	public FullName(String firstName, String lastName, String displayName, int displayOrder) {
		this(firstName, lastName, displayName, null, displayOrder);
	}
	public FullName(String firstName, String lastName, String displayName, String suffix, int displayOrder) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.displayName = displayName;
		this.suffix = suffix;
		this.displayOrder = displayOrder;
	}

	/**
	 * Returns the formatted name in the configured display order (First Last or Last, First).
	 * Any other display order returns the initials.
	 */
	@Override
	public String toString() {
		if (displayOrder == DISPLAY_ORDER_FIRST_LAST) {
			return generateString(getFirstLastName());
		} else if (displayOrder == DISPLAY_ORDER_LAST_FIRST) {
			return generateString(getLastFirstName());
		}

		return getInitials();
	}
	
	/**
	 * A non-empty display name that differs from the composed name is returned as is, without the
	 * suffix. Otherwise a missing first or last name falls back to whichever is present, and the
	 * suffix follows a comma, e.g. "Ann Lee, Jr." or "Lee, Ann, Jr.".
	 */
	private String generateString(String name) {
		if (useDisplayName(name, displayName)) {
			return displayName;
		}
		
		if (TextUtils.isEmpty(name)) {
			name = generateFallback();
		}
		
		if (!TextUtils.isEmpty(suffix)) {
			StringBuilder builder = new StringBuilder();
			builder.append(name);
			if (builder.length() > 0 ) {
				builder.append(", ");
			}
			builder.append(suffix);
			name = builder.toString();
		}
		
		return name;
	}
	
	
	/**
	 * First Last Name
	 * @return The first plus last name of the user or null if either is null or empty
	 */
	private String getFirstLastName() {
		return !TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName) 
				? String.format("%s %s", firstName, lastName) : null;
	}
	
	/**
	 * Last, First Name
	 * @return The last first name of the user or null if either is null or empty
	 */
	private String getLastFirstName() {
		return !TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName) 
				? String.format("%s, %s", lastName, firstName) : null;
	}
	
	/**
	 * Equivalent to: displayName is non-empty and not equal to name.
	 */
	private boolean useDisplayName(String name, String displayName) {
		return !TextUtils.isEmpty(displayName) && 
				(TextUtils.isEmpty(name) 
				|| !TextUtils.isEmpty(name) && !displayName.equals(name));
	}
	
	/**
	 * First and Last initials
	 * @return The initials of the display name OR a string of the first letter of first and last name
	 */

	private String getInitials() {
		// Whitespace is stripped before taking the first letter, so " ann" gives "A".
		Pattern initialPattern = Pattern.compile("[\\s]", Pattern.UNICODE_CASE);
		String initals = null;
		
		// A display name yields a single letter; otherwise first and last name give up to two,
		// e.g. "ann" and "lee" give "AL". Returns null when nothing remains.
		if (!TextUtils.isEmpty(displayName)) {
			initals = displayName.replaceAll(initialPattern.pattern(), "");
			if (!TextUtils.isEmpty(initals)) {
				StringBuilder builder = new StringBuilder();
				// Locale.US keeps upper-casing independent of the device locale.
				builder.append(initals.substring(0, 1).toUpperCase(Locale.US));
				initals = builder.toString();
			} else {
                initals = null;
            }
		} else {
			StringBuilder builder = new StringBuilder();
			if (!TextUtils.isEmpty(firstName)) {
				String firstInital = firstName.replaceAll(initialPattern.pattern(), "");
				if (!TextUtils.isEmpty(firstInital)) {
					builder.append(firstInital.substring(0, 1).toUpperCase(Locale.US));
				}
			}
			
			if (!TextUtils.isEmpty(lastName)) {
				String lastInitial = lastName.replaceAll(initialPattern.pattern(), "");
				if (!TextUtils.isEmpty(lastInitial)) {
					builder.append(lastInitial.substring(0, 1).toUpperCase(Locale.US));
				}
			}
			initals = !TextUtils.isEmpty(builder.toString()) ? builder.toString() : null;
		}
		
		return initals;
	}
	
	
	private String generateFallback() {
		String name = null;
		// The first name is preferred over the last name.
		if (!TextUtils.isEmpty(firstName)) {
			name = firstName;
		} else if (!TextUtils.isEmpty(lastName)) {
			name = lastName;
		}
		return name;
	}
}
