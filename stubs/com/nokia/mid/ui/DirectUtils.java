// A stand-in for Nokia's com.nokia.mid.ui.DirectUtils, not the real thing: it only hands out a
// DirectGraphics over a MIDP Graphics, for hosts (such as MicroEmulator) without the Nokia UI API.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new MidpDirectGraphics(g);
	}
}
