/*
 * Returns the rotation of a given Display by calling its getRotation method.
 */
package com.apptimize;

import android.view.Display;

class DisplayUtil {
	public static int getDisplayRotation(Display display) {
		return display.getRotation();
	}
}
