/*
 * Runs a game's frame loop and turns device key events into bit masks that game code reads through
 * isKeyDown. Each pass of run() calls renderFrame(), then flushGraphics(), which repaints at once
 * so paint() calls renderFrame() again with graphics set. paint() then clears the pressed and
 * released masks, and flushGraphics() queues run() for the next frame. run() sleeps out whatever
 * is left of frameDelay. Static helpers pick random ints, test circle and rectangle overlap, load
 * resources as bytes or images, and wrap and draw text with simple shadow effects for a subclass's
 * renderFrame().
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class GameView extends GameCanvas
	implements Runnable
{
	/**
	 * The byte cast wraps, so negate(-128) returns -128.
	 */
	protected static final byte negate(byte value)
	{
		return (byte)-value;
	}

	static byte screen = 0;

		// key bits: 0x1 up, 0x2 down, 0x4 left, 0x8 right, 0x10 fire,
		// 0x20..0x100 game A..D, 0x200 / 0x400 soft keys,
		// 0x800..0x100000 number keys 0..9, 0x200000 star, 0x400000 pound
	protected final void clearKeys()
	{
		// Clearing keyHeld as well means a key still physically down reads as up until its next
		// keyPressed event.
		keyPressed = 0;
		keyHeld = 0;
		keyReleased = 0;
	}

		// stateType: 0 held, 1 pressed, 2 released; state 0x800000 matches any key
	protected final boolean isKeyDown(int state, byte stateType)
	{
		// No handler sets the 0x800000 bit, so it serves as an any-key request: any nonzero bit in
		// the chosen mask matches.
		if (state == 0x800000)
		{
			if ((stateType == 0 ?
					keyHeld :
					stateType == 1 ?
						keyPressed :
						keyReleased) != 0)
				return true;

			return false;
		}

		// Matches when any bit of state is in the chosen mask, so state 0x11 is true while either
		// UP or FIRE is held; a stateType other than 0 or 1 reads keyReleased.
		if ((state & (stateType == 0 ?
				keyHeld :
				stateType == 1 ?
					keyPressed :
					keyReleased)) != 0)
			return true;

		return false;
	}

	protected final void keyPressed(int keyCode)
	{
		// Each key sets its bit in keyHeld, which lasts until release, and in keyPressed, which
		// lasts until the next painted frame.
		switch (keyCode)
		{
			case Canvas.KEY_NUM0:
				keyHeld |= 0x800;
				keyPressed |= 0x800;
				break;

			case Canvas.KEY_NUM1:
				keyHeld |= 0x1000;
				keyPressed |= 0x1000;
				break;

			case Canvas.KEY_NUM2:
				keyHeld |= 0x2000;
				keyPressed |= 0x2000;
				break;

			case Canvas.KEY_NUM3:
				keyHeld |= 0x4000;
				keyPressed |= 0x4000;
				break;

			case Canvas.KEY_NUM4:
				keyHeld |= 0x8000;
				keyPressed |= 0x8000;
				break;

			case Canvas.KEY_NUM5:
				keyHeld |= 0x10000;
				keyPressed |= 0x10000;
				break;

			case Canvas.KEY_NUM6:
				keyHeld |= 0x20000;
				keyPressed |= 0x20000;
				break;

			case Canvas.KEY_NUM7:
				keyHeld |= 0x40000;
				keyPressed |= 0x40000;
				break;

			case Canvas.KEY_NUM8:
				keyHeld |= 0x80000;
				keyPressed |= 0x80000;
				break;

			case Canvas.KEY_NUM9:
				keyHeld |= 0x100000;
				keyPressed |= 0x100000;
				break;

			// -7 and -11 both set the 0x400 soft-key bit and -6 sets the 0x200 bit.
			case -11:
			case -7:
				keyHeld |= 0x400;
				keyPressed |= 0x400;
				break;

			case -6:
				keyHeld |= 0x200;
				keyPressed |= 0x200;
				break;

			case Canvas.KEY_STAR:
				keyHeld |= 0x200000;
				keyPressed |= 0x200000;
				break;

			case Canvas.KEY_POUND:
				keyHeld |= 0x400000;
				keyPressed |= 0x400000;
				break;
		}

		// Only -6 and -7 stop here. Every other key also gets its game action, so key 2 sets both
		// its own bit 0x2000 and the UP bit 1.
		if (keyCode == -6 || keyCode == -7)
			return;

		switch (getGameAction(keyCode))
		{
			case Canvas.UP:
				keyHeld |= 1;
				keyPressed |= 1;
				break;

			case Canvas.DOWN:
				keyHeld |= 2;
				keyPressed |= 2;
				break;

			case Canvas.LEFT:
				keyHeld |= 4;
				keyPressed |= 4;
				break;

			case Canvas.RIGHT:
				keyHeld |= 8;
				keyPressed |= 8;
				break;

			case Canvas.FIRE:
				keyHeld |= 0x10;
				keyPressed |= 0x10;
				break;

			case Canvas.GAME_A:
				keyHeld |= 0x20;
				keyPressed |= 0x20;
				break;

			case Canvas.GAME_B:
				keyHeld |= 0x40;
				keyPressed |= 0x40;
				break;

			case Canvas.GAME_C:
				keyHeld |= 0x80;
				keyPressed |= 0x80;
				break;

			case Canvas.GAME_D:
				keyHeld |= 0x100;
				keyPressed |= 0x100;
				break;
		}
	}

	protected final void keyReleased(int keyCode)
	{
		// Mirrors keyPressed: the key's bit leaves keyHeld and is recorded in keyReleased until
		// the next painted frame.
		switch (keyCode)
		{
			case Canvas.KEY_NUM0:
				keyHeld &= ~0x800;
				keyReleased |= 0x800;
				break;

			case Canvas.KEY_NUM1:
				keyHeld &= ~0x1000;
				keyReleased |= 0x1000;
				break;

			case Canvas.KEY_NUM2:
				keyHeld &= ~0x2000;
				keyReleased |= 0x2000;
				break;

			case Canvas.KEY_NUM3:
				keyHeld &= ~0x4000;
				keyReleased |= 0x4000;
				break;

			case Canvas.KEY_NUM4:
				keyHeld &= ~0x8000;
				keyReleased |= 0x8000;
				break;

			case Canvas.KEY_NUM5:
				keyHeld &= ~0x10000;
				keyReleased |= 0x10000;
				break;

			case Canvas.KEY_NUM6:
				keyHeld &= ~0x20000;
				keyReleased |= 0x20000;
				break;

			case Canvas.KEY_NUM7:
				keyHeld &= ~0x40000;
				keyReleased |= 0x40000;
				break;

			case Canvas.KEY_NUM8:
				keyHeld &= ~0x80000;
				keyReleased |= 0x80000;
				break;

			case Canvas.KEY_NUM9:
				keyHeld &= ~0x100000;
				keyReleased |= 0x100000;
				break;

			case -11:
			case -7:
				keyHeld &= ~0x400;
				keyReleased |= 0x400;
				break;

			case -6:
				keyHeld &= ~0x200;
				keyReleased |= 0x200;
				break;

			case Canvas.KEY_STAR:
				keyHeld &= ~0x200000;
				keyReleased |= 0x200000;
				break;

			case Canvas.KEY_POUND:
				keyHeld &= ~0x400000;
				keyReleased |= 0x400000;
				break;
		}

		// Same early exit as in keyPressed, so the released game-action bits match the pressed
		// ones.
		if (keyCode == -6 || keyCode == -7)
			return;

		switch (getGameAction(keyCode))
		{
			case Canvas.UP:
				keyHeld &= ~1;
				keyReleased |= 1;
				break;

			case Canvas.DOWN:
				keyHeld &= ~2;
				keyReleased |= 2;
				break;

			case Canvas.LEFT:
				keyHeld &= ~4;
				keyReleased |= 4;
				break;

			case Canvas.RIGHT:
				keyHeld &= ~8;
				keyReleased |= 8;
				break;

			case Canvas.FIRE:
				keyHeld &= ~0x10;
				keyReleased |= 0x10;
				break;

			case Canvas.GAME_A:
				keyHeld &= ~0x20;
				keyReleased |= 0x20;
				break;

			case Canvas.GAME_B:
				keyHeld &= ~0x40;
				keyReleased |= 0x40;
				break;

			case Canvas.GAME_C:
				keyHeld &= ~0x80;
				keyReleased |= 0x80;
				break;

			case Canvas.GAME_D:
				keyHeld &= ~0x100;
				keyReleased |= 0x100;
				break;
		}
	}

	// Play reads the directions and FIRE as game actions, which a phone gives keys 2/4/6/8 and 5;
	// MicroEmulator's device gives those keys none, so they are mapped here.
	public int getGameAction(int keyCode)
	{
		switch (keyCode)
		{
			case Canvas.KEY_NUM2:
				return Canvas.UP;
			case Canvas.KEY_NUM4:
				return Canvas.LEFT;
			case Canvas.KEY_NUM5:
				return Canvas.FIRE;
			case Canvas.KEY_NUM6:
				return Canvas.RIGHT;
			case Canvas.KEY_NUM8:
				return Canvas.DOWN;
		}

		return super.getGameAction(keyCode);
	}

	public final void paint(Graphics g)
	{
		try
		{
			// A null Graphics or a pending skip uses up the flag and draws nothing, leaving
			// keyPressed and keyReleased for the next painted frame.
			if (g == null || skipNextPaint)
			{
				skipNextPaint = false;
				return;
			}

			// graphics is set only while this renderFrame() runs, so drawText and
			// drawOutlinedString have to be called from inside it.
			graphics = g;
			renderFrame();
			// Pressed and released edges therefore last exactly one painted frame.
			keyPressed = keyReleased = 0;
			graphics = null;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Stops the game: run() leaves its loop on the next check of running and destroys the
			// MIDlet.
			running = false;
		}
	}

	public final void flushGraphics()
	{
		// Replaces GameCanvas's off-screen flush: serviceRepaints() makes the queued repaint call
		// paint() before returning.
		repaint();
		serviceRepaints();
		// A host that paints at once here and still holds the repaint request paints twice a
		// frame; the second paint is skipped, so it cannot clear keys pressed for the next frame.
		skipNextPaint = true;

		// Asks the display to call run() again, which starts the next frame.
		GMIDlet.display.callSerially(this);
	}

	public final void hideNotify()
	{
		// showNotify clears only isHidden, so wasHidden records that a hide happened until other
		// code resets it.
		isHidden = wasHidden = true;
	}

	public final void showNotify()
	{
		isHidden = false;
	}

	protected abstract void renderFrame() throws IOException;

		/**
		 * Runs one frame; flushGraphics() queues this method again via callSerially.
		 */
	public final void run()
	{
		while (running)
		{
			try
			{
				// The time taken by rendering and flushing is measured so the sleep below pads the
				// frame to frameDelay.
				frameStart = System.currentTimeMillis();
				renderFrame();
				flushGraphics();

				frameElapsed = System.currentTimeMillis() - frameStart;
				// With frameDelay 90, a 30 ms frame sleeps 60 ms; a 120 ms frame still sleeps 1
				// ms.
				Thread.sleep(frameElapsed < frameDelay ? frameDelay - frameElapsed : 1);
			}
			catch(InterruptedException ex)
			{
				// An interrupted sleep runs the whole frame again, rendering and flushing once
				// more.
				continue;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				// Any other exception ends the loop, because running is now false.
				running = false;
				continue;
			}

			// A normal frame leaves the loop here; the next one comes from the callSerially queued
			// in flushGraphics().
			break;
		}

		if (!running)
		{
			midlet.destroyApp(true);
			midlet.notifyDestroyed();
		}
	}

	private static final Random random = new Random();

	protected static final int randomInt(int fromInclusive, int toInclusive)
	{
		// The range holds to - from + 1 values. For randomInt(3, 5), nextInt() % 3 lies in -2..2,
		// abs gives 0..2, and the result is 3..5.
		return fromInclusive + Math.abs(random.nextInt() % (toInclusive - fromInclusive + 1));
	}

	protected static boolean circlesOverlap(int x1, int y1, int r1, int x2, int y2, int r2)
	{
		// Squared distance is compared with the squared radius sum, so no square root is needed,
		// and touching counts. Centres (0,0) and (3,4) with radii 2 and 3 give 25 <= 25, which is
		// true.
		return (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2) <= (r1 + r2) * (r1 + r2);
	}

	protected static boolean isCloserTo(int xCenter, int yCenter, int x1, int y1, int x2, int y2)
	{
		// True only when (x1,y1) is strictly nearer the centre than (x2,y2); equal distances give
		// false.
		return (x1 - xCenter) * (x1 - xCenter) + (y1 - yCenter) * (y1 - yCenter) <
			(x2 - xCenter) * (x2 - xCenter) + (y2 - yCenter) * (y2 - yCenter);
	}

	protected static boolean rectsOverlap(int x1, int y1, int w1, int h1,
		int x2, int y2, int w2, int h2)
	{
		// The comparisons are strict, so rectangles sharing only an edge (x1 0, w1 10, x2 10) do
		// not overlap.
		return x1 < x2 + w2 && x1 + w1 > x2 && y1 < y2 + h2 && y1 + h1 > y2;
	}

	protected static final Image loadImage(String filename, String palette)
	{
		// Both files are read whole. With a palette, the image bytes are searched for a four-byte
		// marker, and the palette bytes overwrite the bytes right after its first match in the
		// same array.
		byte[] imageData = readBytes(filename);
		byte[] paletteData = palette == null ? null : readBytes(palette);

		int i = 0;
		byte[] data = imageData;

		if (paletteData != null)
			for (i = 0; i < imageData.length; i++)
				if (data[i] == 80 && data[i + 1] == 76 && data[i + 2] == 84 &&
					data[i + 3] == 69)
				{
					System.arraycopy(paletteData, 0, data, i + 4, paletteData.length);

					break;
				}

		return Image.createImage(data, 0, data.length);
	}

	protected static final Image loadFrame(String zipFile, int colors0, int colors1)
	{
		ImageLoader imageLoader = null;
		Image image = null;

		try
		{
			// The leading slash makes the resource name absolute. Any failure is printed, and the
			// method then returns null.
			imageLoader = ImageLoader.open("/" + zipFile);
			image = imageLoader.loadImage(0, colors1);
			imageLoader.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return image;
	}

	protected static final byte[] readBytes(String filename)
	{
		// Wraps a single name, so a null filename yields null.
		return readResourceBytes(new String[] {filename})[0];
	}

	private static byte[][] readResourceBytes(String[] filenames)
	{
		try
		{
			int fileSize = 0;
			DataInputStream dis;
			byte[][] allData = new byte[filenames.length][];

			for (int i = 0; i < filenames.length; i++)
			{
				if (filenames[i] != null)
				{
					filenames[i].toLowerCase();
					System.gc();
					fileSize = 0;

					// Resolving through a String's class with a leading slash loads from the root
					// of the class path.
					dis = new DataInputStream(filenames[i].getClass().
						getResourceAsStream("/" + filenames[i]));

						// open it to see how big it is
					do
					{
						try
						{
							// The byte count goes up until skip(1) stops returning 1 or throws, so
							// the size is known before the array is made.
							if (dis.skip(1) != 1)
								break;
						}
						catch(Exception ex)
						{
								// EOF
							break;
						}

						fileSize++;
					}
					while(true);

					dis.close();

						// reopen it and read it into the byte array
					dis = new DataInputStream(filenames[i].getClass().
						getResourceAsStream("/" + filenames[i]));
					allData[i] = new byte[fileSize];
					// A second stream is opened for reading because the first one was used up by
					// counting.
					dis.readFully(allData[i], 0, allData[i].length);
					dis.close();
				}
				else
				{
					allData[i] = null;
				}
			}

			return allData;
		}
		catch(Throwable t)
		{
			// Rethrows any Throwable, checked ones such as IOException included, unchanged, so
			// callers see the original exception.
			throw sneakyThrow(t);
		}
	}

	protected final void drawText(String text, int x, int y, int lineHeight,
		int width, Font font, int backColor, int textColor, int textEffect)
	{
		if (font == null)
			font = Font.getDefaultFont();

		Vector vLines = wrapText(text, width, font);

		for (int i = 0; i < vLines.size(); i++)
			drawOutlinedString(vLines.elementAt(i).toString(), 
				x, y + i * (font.getHeight() + lineHeight), font, 0, textColor, textEffect);
	}

	protected static Vector wrapText(String text, int width, Font font)
	{
		Vector vLines = new Vector();
		StringBuffer buf = new StringBuffer();

		// 我们以“中文简体”作为参照计算平均每行汉字的个数
		int totalChineseCharacters = Math.min(4, "中文简体".length());
		// The characters per line are first guessed from four sample characters. If they measure
		// 48 pixels and width is 240, the guess is 4 * 240 / 48 = 20.
		int charCountPerLine = (totalChineseCharacters * width) / font.stringWidth("中文简体".substring(0, totalChineseCharacters));

		int lineStart = 0;
		int lineEnd = 0;
		int lastFoundLineBreak = 0;
		int totalCharNum = text.length();

		int lastCharIndex = text.length() - 1;

		// Each pass emits one line and moves lineStart past it, so empty text yields an empty
		// Vector.
		while (lineStart <= lastCharIndex)
		{
			buf.setLength(0);

			lineEnd = charCountPerLine;

				// never overflow!
			if (lineStart + lineEnd >= totalCharNum)
				lineEnd = totalCharNum - lineStart;

			buf.append(text.substring(lineStart, lineStart + lineEnd));

				// 默认
			lastFoundLineBreak = 0;

				// check line breaks
			if ((lastFoundLineBreak = buf.toString().indexOf('\n')) != -1)
			{
				lineEnd = lastFoundLineBreak;
				buf.setLength(lineEnd);
			}
			else
			if (font.stringWidth(buf.toString()) < width)
			{
				while(lineStart + lineEnd < totalCharNum)
				{
					if (text.charAt(lineStart + lineEnd) == '\n')
					{
						lastFoundLineBreak = lineEnd;
						break;
					}

					buf.append(text.substring(lineStart + lineEnd, lineStart + lineEnd + 1));

					if (font.stringWidth(buf.toString()) >= width)
					{
						buf.setLength(lineEnd);
						break;
					}

					lineEnd++;
				}
			}

				// 不想计算什么，就一直检查限制条件是否已满足
			while (lineEnd > 1 && font.stringWidth(buf.toString()) > width)
			{
				lineEnd--;
				buf.setLength(lineEnd);
			}

				// only when the line does not end at a line break
			if (lastFoundLineBreak == -1 || lineEnd != lastFoundLineBreak)
			{
					// 确保不切除“”）。，？！,.!?等字符
				if (lineEnd > 1 && lineStart + lineEnd < totalCharNum &&
						"！。，？,.?!”）)".indexOf(text.charAt(lineStart + lineEnd)) != -1)
				{
					lineEnd--;
					buf.setLength(lineEnd);
				}

					// 确保不切除“‘（(
				if (lineEnd > 1 && lineStart + lineEnd < totalCharNum &&
						"‘“（(".indexOf(text.charAt(lineStart + lineEnd - 1)) != -1)
				{
					lineEnd--;
					buf.setLength(lineEnd);
				}
			}

			// A zero-length line, such as one from a newline at the start, is stored as a single
			// space.
			if (lineEnd == 0)
			{
				buf.setLength(0);
				buf.append(' ');
			}

			vLines.addElement(buf.toString());

			lineStart += lineEnd;

			if (lastFoundLineBreak != -1 && lineEnd == lastFoundLineBreak)	// if a line break ends this line, skip it
				lineStart++;
		}

		return vLines;
	}

	protected final void drawOutlinedString(String text, int x, int y, Font font,
		int outlineColor, int textColor, int textEffect)
	{
		if (font == null)
			font = Font.getDefaultFont();

		graphics.setFont(font);
		// The clip is reset to the whole 240x320 canvas, so clipping left over from earlier
		// drawing cannot cut the text.
		graphics.setClip(0, 0, canvasWidth, canvasHeight);

		// Effect 2 draws a shadow one pixel down and right, 3 draws copies to the right and below,
		// and 5 draws one to the right. Other values draw plain text, and the main text is drawn
		// last so it sits on top.
		if (textEffect == 2)
		{
			graphics.setColor(outlineColor);
			graphics.drawString(text, x + 1, y + 1,
				Graphics.LEFT | Graphics.TOP);
		}
		else
		if (textEffect == 3)
		{
			graphics.setColor(outlineColor);
			graphics.drawString(text, x + 1, y, Graphics.LEFT | Graphics.TOP);
			graphics.drawString(text, x, y + 1, Graphics.LEFT | Graphics.TOP);
		}
		else
		if (textEffect == 5)
		{
			graphics.setColor(outlineColor);
			graphics.drawString(text, x + 1, y, Graphics.LEFT | Graphics.TOP);
		}

		graphics.setColor(textColor);
		graphics.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
	}

	public GameView()
	{
		// false keeps key events flowing to keyPressed and keyReleased instead of suppressing
		// them.
		super(false);
		setFullScreenMode(true);
	}

	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The unchecked cast to T, inferred as RuntimeException at the call, lets a checked
		// Throwable escape without a throws clause. The return type only lets callers write throw.
		throw (T) thrown;
	}

		// variables
	private int keyHeld;
	/**
	 * keyPressed and keyReleased collect bits since the last painted frame; keyHeld follows
	 * physical key state.
	 */
	private int keyPressed;
	private int keyReleased;

	/**
	 * Set by flushGraphics() and used up by the next paint() call.
	 */
	protected boolean skipNextPaint;

	/**
	 * Cleared when a frame throws; run() then destroys the MIDlet.
	 */
	boolean running = true;
	boolean wasHidden;
	boolean isHidden;

	protected GMIDlet midlet;
	/**
	 * Target frame length in milliseconds.
	 */
	protected long frameDelay = 90;
	protected Graphics graphics;

	public byte comboPos = -2;
	public byte gridCursor;
	short viewX;
	short viewY;
	short viewWidth;
	short viewHeight;
	short offsetX;
	short offsetY;

	/**
	 * Fixed size used for the text clip rather than the device's reported size.
	 */
	final short canvasWidth = 240;
	final short canvasHeight = 320;

	public boolean musicOff;

	public boolean loaded;

	public byte menuIndex = 0;

	public byte subState = 0;

	public short scene = -1;

	public boolean confirming;

	public byte subMenuIndex;


	public byte cursor;
	public byte choice;
	public boolean soundEnabled;
	public boolean ready;

	public boolean soundChoice = true;


	public boolean helpOpen;

	public byte state = 0;
	public short timer;
	public boolean yesSelected;

	public boolean pending;

	private long frameStart;
	private long frameElapsed;
}
