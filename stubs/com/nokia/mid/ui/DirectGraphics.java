// A stand-in for Nokia's com.nokia.mid.ui.DirectGraphics, not the real thing: only drawImage with
// flips and counter-clockwise rotations, drawn through MIDP 2.0 Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

	int FLIP_HORIZONTAL = 8192;
	int FLIP_VERTICAL = 16384;
	int ROTATE_90 = 90;
	int ROTATE_180 = 180;
	int ROTATE_270 = 270;

	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
