/*
 * Checks that a two-layer animation draws its first layer's image normally and its second layer's
 * image after setReverse(true). It does this by sampling the top-left pixel of an 8 by 8 image.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BvgAnimationTest {

    /** two_layers.bvg: one IMAGE shape a layer, image 23 (0x1e90ff) then image 24 (0x228b22). */
    @Test
    public void eachLayerDrawsItsOwnImage() throws Exception {
        Host.start();
        BvgAnimation anim = new BvgAnimation("two_layers.bvg", 1);
        assertEquals(0x1e90ff, drawnColour(anim));
        anim.setReverse(true);
        assertEquals(0x228b22, drawnColour(anim));
    }

    private static int drawnColour(BvgAnimation anim) {
        Image image = Image.createImage(8, 8);
        anim.draw(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        // The mask drops the alpha byte, so only the RGB value is compared.
        return rgb[0] & 0xFFFFFF;
    }
}
