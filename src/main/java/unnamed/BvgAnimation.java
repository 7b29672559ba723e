package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * <p>A <code>BvgAnimation</code> is an animation loaded from a binary vector graphics (BVG) file.
 * Each layer of the file is one frame of the animation.
 * </p>
 * Supports: ARC, FILLED_ARC, IMAGE, RECT_IMAGE, POLYLINE, RECT, FILLED_RECT
 */
public final class BvgAnimation {

	/** Offset X position */
	public int offsetX = 0;

	/** Offset Y position */
	private int offsetY = 0;

	/** The layer that is currently drawn. */
	private int frame;

	/** Number of update calls each layer is shown for. */
	public int speed;

	/** Counts down the update calls left until the next layer is shown. It is reset to <code>speed</code>
	 * every time the layer changes.
	 */
	private int delayCounter;

	private Image[] images;

	private boolean flipped;

	private int[][][] shapes;
	// shapes[layer][shape] holds the properties of one shape; index 0 is always the shape type.
	// Unknown shapes are stored as { -1 }.
	// ARC (65), FILLED_ARC (66):
	//               index 1: Position x      (number)
	//               index 2: Position y      (number)
	//               index 3: Width           (number)
	//               index 4: Height          (number)
	//               index 5: Color           (number)
	//               index 6: Start angle     (number)
	//               index 7: Arc angle       (number)
	// IMAGE (73):
	//               index 1: Top-left X      (number)
	//               index 2: Top-left Y      (number)
	//               index 3: Transform       (number)
	//               index 4: Image-id        (number)
	// RECT_IMAGE (74):
	//               index 1: Position x      (number)
	//               index 2: Position y      (number)
	//               index 3: Transform       (number)
	//               index 4: Image-id        (number)
	//               index 5: src_x           (number)
	//               index 6: src_y           (number)
	//               index 7: src_width       (number)
	//               index 8: src_height      (number)
	// POLYLINE (76):
	//               index 1: Point count     (number)
	//               index 2+2n: point n's x  (number)
	//               index 3+2n: point n's y  (number)
	//               last index: Color        (number)
	// RECT (82), FILLED_RECT (83):
	//               index 1: Top-left X      (number)
	//               index 2: Top-left Y      (number)
	//               index 3: Width           (number)
	//               index 4: Height          (number)
	//               index 5: Color           (number)
	private int layerCount;
	private int lastLayer;
	private boolean reverse;

	// Reads a big-endian signed 16-bit value
	private static int signedShort(byte b1, byte b2) {
		// The cast to short makes values from 0x8000 upward negative, so coordinates can lie left
		// of or above the offset.
		return (short) (((b1 & 0xFF) << 8) + (b2 & 0xFF));
	}

	// Reads an unsigned 8-bit value
	private static int unsignedByte(byte b) {
		return b & 0xFF;
	}

	/**
	 * Creates a new instance of a <code>BvgAnimation</code> but does not
	 * show it anywhere.
	 * 
	 * @param anim The bvg file to be used by this animation.
	 * @param speed the number of updates each layer is shown for
	 */
	public BvgAnimation(String anim, int speed)
			throws IllegalArgumentException {

		try {
			this.speed = speed;
			this.delayCounter = speed;

			// The animation plays forward by default
			this.reverse = false;

			// The animation always starts from the first layer
			this.frame = 0;

			this.flipped = false;

			InputStream stream = null;
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			// Read all bytes in the file
			int nextByte;
			byte[] totalBytes = null;
			stream = GameAssets.openResourceStream(anim);
			while ((nextByte = stream.read()) != -1)
				byteArrayOutputStream.write(nextByte);

			totalBytes = byteArrayOutputStream.toByteArray();	

			// The whole file is buffered before parsing, so the stream can be closed before any
			// bytes are interpreted.
			if (stream != null) stream.close();
			byteArrayOutputStream.close();

			// Check file format version
			byte version;
			// The version byte follows the 3-byte bvg stamp
			version = totalBytes[3];
			// Only version 0x14 is accepted. The message prints it as major.minor from its two
			// nibbles, giving 1.4.
			if (version != 0x14) {
				throw new IllegalArgumentException("Incorrect file version on " + anim + "Version " + 
						(0x14 >> 4) +
						"." +
						(0x14 & 0x0f) +
						" expected, but file is version " +
						(version >> 4) + "." + 
						(version & 0x0f));
			}

			// Read layer quantity
			layerCount = unsignedByte(totalBytes[4]);
			// A file with zero layers gives lastLayer = -1 and an empty shapes table.
			lastLayer = layerCount - 1;

			// Clear shapes table
			shapes = new int[layerCount][][];
			// Create the animation's image vector
			Vector imageVector = new Vector();

			for (int layer = 0; layer < layerCount; layer++) {
				// Skip previous layers; each layer starts with a 3-byte header
				// (2 bytes data length, 1 byte shape count)
				int layerStart = 5;
				// Layer offsets are not stored, so each layer's start is found by walking every
				// earlier layer's 3-byte header plus its data length. Layer n therefore costs n
				// header reads.
				int layerDataLength = signedShort(totalBytes[5], totalBytes[6]);
				for (int previousLayer = 0; previousLayer < layer; previousLayer++) {
					// Each step moves past the previous layer's data and its 3-byte header. For
					// example, with a first layer of 20 data bytes, the second layer starts at 5 +
					// 20 + 3 = 28.
					layerStart += layerDataLength + 3;
					layerDataLength = signedShort(totalBytes[layerStart], totalBytes[layerStart + 1]);
				}
				int readIndex = layerStart + 3;
				// Read layer data
				int shapeCount = totalBytes[layerStart + 2] & 0xFF;
				shapes[layer] = new int[shapeCount][];
				for (int shape = 0; shape < shapeCount; shape++) {
					// Each case must advance readIndex by exactly the bytes its shape uses, or
					// every later shape in the layer is read from the wrong position.
					switch (totalBytes[readIndex]) {
					case 65:
					case 66:
						// Create arc
						shapes[layer][shape] = new int[8];
						// Set the shape ID
						shapes[layer][shape][0] = totalBytes[readIndex];
						shapes[layer][shape][1] = signedShort(totalBytes[readIndex + 1], totalBytes[readIndex + 2]);
						shapes[layer][shape][2] = signedShort(totalBytes[readIndex + 3], totalBytes[readIndex + 4]);
						shapes[layer][shape][3] = signedShort(totalBytes[readIndex + 5], totalBytes[readIndex + 6]);
						shapes[layer][shape][4] = signedShort(totalBytes[readIndex + 7], totalBytes[readIndex + 8]);
						shapes[layer][shape][5] = readColor(
								totalBytes[readIndex + 9], 
								totalBytes[readIndex + 10], 
								totalBytes[readIndex + 11]);
						int[] angles = readArcAngles(
								totalBytes[readIndex + 12], 
								totalBytes[readIndex + 13], 
								totalBytes[readIndex + 14]);
						shapes[layer][shape][6] = angles[0];
						shapes[layer][shape][7] = angles[1];
						// Skip bytes read
						// 1 (shape ID) + 4 * 2 (bounds) + 3 (color definition) + 3 (angles)
						readIndex += 15;
						break;
					case 73:
						// Create array for image properties
						shapes[layer][shape] = new int[5];
						// Set the shape ID
						shapes[layer][shape][0] = totalBytes[readIndex];
						// Set image properties
						shapes[layer][shape][1] = signedShort(totalBytes[readIndex + 1], totalBytes[readIndex + 2]);
						shapes[layer][shape][2] = signedShort(totalBytes[readIndex + 3], totalBytes[readIndex + 4]);
						shapes[layer][shape][3] = unsignedByte(totalBytes[readIndex + 5]);
						// The next line gives the index of the image in the animation.
						// For example, if there are previously loaded three images in
						// the animation, then this image's index will be 3.
						shapes[layer][shape][4] = imageVector.size(); 
						// Read the resource id of the image and load the image.
						imageVector.addElement(
								GameAssets.getImage(signedShort(totalBytes[readIndex + 6], totalBytes[readIndex + 7])));

						// Skip bytes read
						// 1 (shape ID) + 2 * 2 (position) + 1 (transformation) + 2 (image ID)
						readIndex += 8;
						break;
					case 74:
						shapes[layer][shape] = new int[9];
						// Set the shape ID
						shapes[layer][shape][0] = totalBytes[readIndex];
						// Set image properties
						shapes[layer][shape][1] = signedShort(totalBytes[readIndex + 1], totalBytes[readIndex + 2]);
						shapes[layer][shape][2] = signedShort(totalBytes[readIndex + 3], totalBytes[readIndex + 4]);
						shapes[layer][shape][3] = unsignedByte(totalBytes[readIndex + 5]);
						// The next line gives the index of the image in the animation.
						// For example, if there are previously loaded three images in
						// the animation, then this image's index will be 3.
						shapes[layer][shape][4] = imageVector.size();
						// Read the resource id of the image; the image is loaded after the region is read
						int imageID = signedShort(totalBytes[readIndex + 6], totalBytes[readIndex + 7]);
						shapes[layer][shape][5] = unsignedByte(totalBytes[readIndex + 8]);
						shapes[layer][shape][6] = unsignedByte(totalBytes[readIndex + 9]);
						shapes[layer][shape][7] = unsignedByte(totalBytes[readIndex + 10]);
						shapes[layer][shape][8] = unsignedByte(totalBytes[readIndex + 11]);
						imageVector.addElement(
								GameAssets.getImage(imageID));

						// Skip bytes read
						// 1 (shape ID) + 2 * 2 (position) + 1 (transformation) + 2 (image ID) + 4 (region)
						readIndex += 12;
						break;
					case 76:
						// Read number of points
						byte pointCount = totalBytes[readIndex + 1];
						// Stored layout: type, count, x/y pairs, color. For 3 points the array
						// length is 3 + 2 * 3 = 9 and the color is at index 8.
						int length = 3 + 2 * pointCount;
						//              shape type	point count	  x's	 		 y's		color
						int strideRead = 1 + 		1 + 		  2 * pointCount + 2 * pointCount + 3;
						shapes[layer][shape] = new int[length];
						// Set the shape ID
						shapes[layer][shape][0] = totalBytes[readIndex];
						// Read point count
						shapes[layer][shape][1] = pointCount;
						// Read points
						for (int point = 0; point < pointCount; point++) {
							// Each point uses 4 bytes in the file (x then y, both 16-bit) but 2
							// ints in the array, hence the strides 4 and 2.
							shapes[layer][shape][2 + 2 * point] = 
									signedShort(totalBytes[readIndex + 2 + 4 * point], 
											totalBytes[readIndex + 3 + 4 * point]);
							shapes[layer][shape][3 + 2 * point] = 
									signedShort(totalBytes[readIndex + 4 + 4 * point], 
											totalBytes[readIndex + 5 + 4 * point]);
						}
						// Set color
						shapes[layer][shape][length - 1] = 
								readColor(
										totalBytes[readIndex + strideRead - 3], 
										totalBytes[readIndex + strideRead - 2], 
										totalBytes[readIndex + strideRead - 1]);  
						readIndex += strideRead;
						break;
					case 82:
					case 83:
						// Create rectangle
						shapes[layer][shape] = new int[6];
						// Set the shape ID
						shapes[layer][shape][0] = totalBytes[readIndex];
						shapes[layer][shape][1] = signedShort(totalBytes[readIndex + 1], totalBytes[readIndex + 2]);
						shapes[layer][shape][2] = signedShort(totalBytes[readIndex + 3], totalBytes[readIndex + 4]);
						shapes[layer][shape][3] = signedShort(totalBytes[readIndex + 5], totalBytes[readIndex + 6]);
						shapes[layer][shape][4] = signedShort(totalBytes[readIndex + 7], totalBytes[readIndex + 8]);
						shapes[layer][shape][5] = readColor(
								totalBytes[readIndex + 9], 
								totalBytes[readIndex + 10], 
								totalBytes[readIndex + 11]);
						// Skip bytes read
						// 1 (shape ID) + 4 * 2 (rectangle properties) + 3 (color definition)
						readIndex += 12;
						break;
					default:
						// Unknown shape, skip its type byte
						shapes[layer][shape] = new int[1];
						shapes[layer][shape][0] = -1;
						// Only the type byte is skipped. Any bytes that belong to an unknown shape
						// are then read as the next shape's type.
						readIndex++;
						break;
					}
				}
			}
			// Set image objects
			images = new Image[imageVector.size()];
			for (int i = 0; i < images.length; i++)
				images[i] = (Image) imageVector.elementAt(i);
		} catch (ArrayIndexOutOfBoundsException exc) {
			throw new IllegalArgumentException("Layer does not exist in the bvg file");
		} catch (IOException exc) {
			throw new IllegalArgumentException("I/O problems with the BVG file");
		}
	}

	public final void dispose() {
		// After this call, draw and setFlipped fail, because they index shapes.
		shapes = null;
		images = null;
	}

	/**
	 * Unpacks two 12-bit values (start angle and arc angle) stored in three bytes.
	 * @return an array with the start angle and the arc angle.
	 */
	private static int[] readArcAngles(byte b1, byte b2, byte b3) {
		int[] angles = new int[2];
		// Start angle is b1 followed by the high nibble of b2. For example, b1 = 0x05 and b2 =
		// 0xA0 give 0x05A = 90.
		int startAngle = (0xFFF & (b1 << 4)) + (0xF & (b2 >> 4));
		// Arc angle is the low nibble of b2 followed by b3. For example, b2 = 0x01 and b3 = 0x68
		// give 0x168 = 360.
		int arcAngle = ((0xF & b2) << 8) + (0xFF & b3);
		angles[0] = startAngle;
		angles[1] = arcAngle;
		return angles;
	}

	/**
	 * Reads 24 bits for a color in BVG format and returns the equivalent integer.
	 * @param red The red component of the color.
	 * @param green The green component of the color.
	 * @param blue The blue component of the color.
	 * @return The equivalent color as a hexadecimal value.
	 */
	private static int readColor(int red, int green, int blue) {
		// The bytes arrive sign-extended, so a byte of 0xFF is seen as -1 and is corrected to 255
		// here.
		if (green < 0)
			green += 0x100;
		if (blue < 0)
			blue += 0x100;
		// Return the equivalent integer
		return (red << 16) + (green << 8) + blue;
	}

	/**
	 * Mirrors the rectangles of the animation horizontally.
	 * @param flip true if you want the animation to be flipped.
	 */
	public final void setFlipped(boolean flip) {
		// Nothing happens if the requested state is already set, so the mirroring is never applied
		// twice in a row. Only the rectangle types 82 and 83 are moved.
		if (flip != flipped) {
			// For each layer
			for (int layer = 0; layer < shapes.length; layer++) {
				// For each shape
				for (int shape = 0; shape < shapes[layer].length; shape++) {
					// If the current shape is a rectangle
					if (shapes[layer][shape][0] == 82 
							|| shapes[layer][shape][0] == 83) {
						// Calculate the new x position of the shape, mirrored around x = 44
						shapes[layer][shape][1] = 88 - shapes[layer][shape][1] - shapes[layer][shape][3];
					}
				}
			}
			flipped = !flipped;
		}
	}

	/**
	 * Sets the direction in which the layers are played and restarts the animation.
	 * @param reverse true to play from the last layer backwards, false to play forwards.
	 */
	public final void setReverse(boolean reverse) {
		this.reverse = reverse;

		// Resetting the delay means the first layer is shown for a full speed period after a
		// direction change.
		this.delayCounter = this.speed;

		if (reverse) {
			this.frame = this.lastLayer;
			return;
		}
		this.frame = 0;
	}

	/**
	 * Advances the animation by one update, changing the layer when the delay runs out.
	 * @return true if the animation wrapped around after its final layer.
	 */
	public final boolean advance() {
		boolean cycleDone = false;
		// The layer changes when the counter reaches 0 and the counter is then reset to speed and
		// decremented. With speed 3, each layer lasts 3 calls after the first. A speed of 0 or
		// less never matches 0 again once it has been decremented.
		if (delayCounter == 0) {
			if (reverse) {
				if (frame == 0) {
					// The cycle is reported on the update that wraps from the end layer back to
					// the start, so callers see true once per full pass.
					cycleDone = true;
				}
				if (frame > 0) {
					frame--;
				} else {
					frame = lastLayer;
				}
			} else {
				if (frame == lastLayer) {
					cycleDone = true;
				}
				if (frame < lastLayer) {
					frame++;
				} else {
					frame = 0;
				}
			}
			delayCounter = speed;
		}
		delayCounter--;
		return cycleDone;
	}

	/**
	 * Draws the animation's current layer into a
	 * <code>Graphics</code> at its current offset.
	 * @param g the <code>Graphics</code> to be drawn into.
	 */
	public final void draw(Graphics g) {
		// Draw the current layer
		for (int i = 0; i < shapes[frame].length; i++) {
			switch (shapes[frame][i][0]) {
			case 65:
			case 66:
				g.setColor(shapes[frame][i][5]);
				// Type 65 draws only the outline of the arc; type 66 fills it.
				if (shapes[frame][i][0] == 65) {
					g.drawArc(shapes[frame][i][1] + offsetX, 
							shapes[frame][i][2] + offsetY, 
							shapes[frame][i][3], 
							shapes[frame][i][4], 
							shapes[frame][i][6], 
							shapes[frame][i][7]);
					break;
				}
				g.fillArc(shapes[frame][i][1] + offsetX, 
						shapes[frame][i][2] + offsetY, 
						shapes[frame][i][3], 
						shapes[frame][i][4], 
						shapes[frame][i][6], 
						shapes[frame][i][7]);
				break;
			case 73:
			{
				int x = shapes[frame][i][1] + offsetX;
				int y = shapes[frame][i][2] + offsetY;
				int transform = shapes[frame][i][3];
				int imageID = shapes[frame][i][4];
				int imageWidth = this.images[imageID].getWidth();
				int imageHeight = this.images[imageID].getHeight();
				GameAssets.drawTransformedImage(g, images[imageID], 
						0, 0, imageWidth, imageHeight, 
						transform, 
						x, y, 
						0);
				break;
			}
			case 74:
			{
				int x = shapes[frame][i][1] + offsetX;
				int y = shapes[frame][i][2] + offsetY;
				int transform = shapes[frame][i][3];
				int imageID = shapes[frame][i][4];
				int regionX = shapes[frame][i][5];
				int regionY = shapes[frame][i][6];
				int regionWidth = shapes[frame][i][7];
				int regionHeight = shapes[frame][i][8];
				GameAssets.drawTransformedImage(g, images[imageID], 
						regionX, regionY, regionWidth, regionHeight, 
						transform, 
						x, 
						y, 
						0);
			}
			break;
			case 76:
				// Obtain point count
				int points = shapes[frame][i][1];
				// Read and set line color
				g.setColor(shapes[frame][i][shapes[frame][i].length - 1]);
				// For each point, draw a line (except for the last one, because there is
				// no next point to link it).
				for (int point = 0; point < points - 1; point++)
					g.drawLine(shapes[frame][i][2 + 2 * point] + offsetX,
							shapes[frame][i][3 + 2 * point] + offsetY, 
							shapes[frame][i][4 + 2 * point] + offsetX,
							shapes[frame][i][5 + 2 * point] + offsetY);
				break;
			case 82:
			case 83:
				g.setColor(shapes[frame][i][5]);
				// Type 82 draws only the rectangle's outline; type 83 fills it.
				if (shapes[frame][i][0] == 82) {
					g.drawRect(shapes[frame][i][1] + offsetX, 
							shapes[frame][i][2] + offsetY, 
							shapes[frame][i][3], 
							shapes[frame][i][4]);
					break;
				}
				g.fillRect(shapes[frame][i][1] + offsetX, 
						shapes[frame][i][2] + offsetY, 
						shapes[frame][i][3], 
						shapes[frame][i][4]);
				break;
			default:
				break;

			}
		}
	}	
}
