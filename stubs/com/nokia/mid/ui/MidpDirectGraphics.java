// Part of the stand-in for the Nokia UI API, not the real thing: DirectGraphics on a MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class MidpDirectGraphics implements DirectGraphics {

	private final Graphics g;

	MidpDirectGraphics(Graphics g) {
		this.g = g;
	}

	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		if (manipulation == 0) {
			g.drawImage(img, x, y, anchor);
			return;
		}
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), toSpriteTransform(manipulation), x, y, anchor);
	}

	// Source pixel (u, v) of a w by h image lands at the given place in the drawn image. The
	// combined flip and rotate values follow GameAssets.drawTransformedImage, whose region
	// arithmetic for its cases 4 and 7 expects the transpose and the anti-transpose.
	static int toSpriteTransform(int manipulation) {
		switch (manipulation) {
			case 0:
				return Sprite.TRANS_NONE;               // (u, v)
			case FLIP_HORIZONTAL:
				return Sprite.TRANS_MIRROR;             // (w-1-u, v)
			case FLIP_VERTICAL:
				return Sprite.TRANS_MIRROR_ROT180;      // (u, h-1-v)
			case ROTATE_180:
				return Sprite.TRANS_ROT180;             // (w-1-u, h-1-v)
			case ROTATE_90:
				return Sprite.TRANS_ROT270;             // (v, w-1-u)
			case ROTATE_270:
				return Sprite.TRANS_ROT90;              // (h-1-v, u)
			case FLIP_VERTICAL | ROTATE_90:
				return Sprite.TRANS_MIRROR_ROT270;      // (v, u)
			case FLIP_VERTICAL | ROTATE_270:
				return Sprite.TRANS_MIRROR_ROT90;       // (h-1-v, w-1-u)
			// Other flip and rotate pairs, such as FLIP_HORIZONTAL | ROTATE_90, throw here, though
			// Nokia's DirectGraphics accepts them.
			default:
				throw new IllegalArgumentException("manipulation " + manipulation);
		}
	}
}
