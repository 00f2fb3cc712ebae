/*
 * Stand-in for the phone's Nokia UI API, which no registry serves: it holds only the one call
 * the timer makes and, having no lights to drive, prints which light and level were asked for.
 */
package com.nokia.mid.ui;

public class DeviceControl {

	public static void setLights(int num, int level) {
		System.out.println("DeviceControl.setLights (Light:" +num +", Level:" +level +")");
	}
}
