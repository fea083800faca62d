/*
 * Abstract record type built from a JSONObject that it passes straight to ViewRecord. Subclasses
 * must report a type and a name, and toString appends a fixed suffix, decoded once, to the
 * inherited text.
 */
package com.apptimize;

import org.json.JSONObject;

public abstract class BaseJsonRecord extends ViewRecord {
	/**
	 * Decoded once when the class loads and shared by every instance's toString.
	 */
	private static final String TO_STRING_SUFFIX = decode("");

	public abstract String getType();

	public abstract String getName();

	protected BaseJsonRecord(JSONObject jsonObject) {
		super(jsonObject);
	}

	@Override
	public String toString() {
		return super.toString() + TO_STRING_SUFFIX;
	}

	// Reverses the XOR encoding of embedded string literals.
	private static String decode(String encoded) {
		// Each character is XORed with one of five keys picked by its index modulo 5, so index 7
		// uses the case-2 key. The result is interned.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 47;
					break;
				case 1:
					key = 121;
					break;
				case 2:
					key = 54;
					break;
				case 3:
					key = 21;
					break;
				default:
					key = 76;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
