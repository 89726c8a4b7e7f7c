import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The frame's draw queue. Every screen queues images, texts and rectangles here; the canvas sorts
 * drawOrder by depth at the end of paint(), calls drawSprite for each entry and empties the queue.
 * Effects stay on screen for a number of frames and are queued again by flush() on each one.
 */
public final class SpriteLayer
{
  /**
   * The sprite images by id, each loaded on first use as /images/id.png.
   */
  public static Image[] sprites = new Image[86];
  public static int spriteCount = 0;
  public static int[] drawOrder = new int[64];
  public static int[] depth = new int[64];
  /**
   * Per entry: its kind (0 image, 1 rectangle, 4 text), its text, and x, y, width, height and
   * anchor followed by the sprite id, source x, source y and transform for an image, the colour
   * and 1 if filled for a rectangle, or the colour, the outline colour and 1 if outlined for a
   * text.
   */
  private static byte[] kind = new byte[64];
  private static String[] text = new String[64];
  private static int[][] values = new int[64][9];
  /**
   * Live effects, each an int[] of x, y, sprite id, frames left, dx, dy and depth.
   */
  private static Vector effects = new Vector();
  
  public static Image loadImage(String name)
  {
    try
    {
      return Image.createImage("/images/" + name + ".png");
    }
    catch (Exception e)
    {
      System.out.println("Can't load image " + name);
      return null;
    }
  }
  
  public static void beginFrame(Graphics g, int colour)
  {
    g.translate(-g.getTranslateX(), -g.getTranslateY());
    g.setClip(0, 0, 240, 320);
    g.setColor(colour);
    g.fillRect(0, 0, 240, 320);
  }
  
  private static int add(byte entryKind, int x, int y, int width, int height, int anchor, 
    int entryDepth)
  {
    int slot = spriteCount++;
    kind[slot] = entryKind;
    values[slot][0] = x;
    values[slot][1] = y;
    values[slot][2] = width;
    values[slot][3] = height;
    values[slot][4] = anchor;
    depth[slot] = entryDepth;
    drawOrder[slot] = slot;
    return slot;
  }
  
  private static Image sprite(int id)
  {
    if (sprites[id] == null) {
      sprites[id] = loadImage(String.valueOf(id));
    }
    return sprites[id];
  }
  
  public static void addSprite(int id, int x, int y, int anchor, byte transform, int entryDepth)
  {
    addSpriteRegion(id, x, y, 0, 0, sprite(id).getWidth(), sprite(id).getHeight(), anchor, 
      transform, entryDepth);
  }
  
  public static void addSpriteRegion(int id, int x, int y, int srcX, int srcY, int width, 
    int height, int anchor, byte transform, int entryDepth)
  {
    sprite(id);
    int slot = add((byte)0, x, y, width, height, anchor, entryDepth);
    values[slot][5] = id;
    values[slot][6] = srcX;
    values[slot][7] = srcY;
    values[slot][8] = transform;
  }
  
  public static void addText(byte entryKind, String s, int x, int y, int anchor, int colour, 
    int entryDepth)
  {
    addOutlinedText(entryKind, s, x, y, anchor, colour, 0, entryDepth);
    values[(spriteCount - 1)][7] = 0;
  }
  
  public static void addOutlinedText(byte entryKind, String s, int x, int y, int anchor, 
    int fillColour, int outlineColour, int entryDepth)
  {
    int slot = add(entryKind, x, y, 0, 0, anchor, entryDepth);
    text[slot] = s;
    values[slot][5] = fillColour;
    values[slot][6] = outlineColour;
    values[slot][7] = 1;
  }
  
  public static void addRect(byte entryKind, int x, int y, int width, int height, 
    boolean filled, int anchor, int colour, int entryDepth)
  {
    int slot = add(entryKind, x, y, width, height, anchor, entryDepth);
    values[slot][5] = colour;
    values[slot][6] = (filled ? 1 : 0);
  }
  
  /**
   * Keeps sprite id on screen from x,y for the given number of frames, moving dx,dy a frame. The
   * fourth value is -1 at every call and carries no meaning.
   */
  public static void addEffect(int x, int y, int id, int unused, int frames, int dx, int dy, 
    int entryDepth)
  {
    effects.addElement(new int[] { x, y, id, frames, dx, dy, entryDepth });
  }
  
  public static void flush()
  {
    int i = 0;
    while (i < effects.size())
    {
      int[] effect = (int[])effects.elementAt(i);
      addSprite(effect[2], effect[0], effect[1], 20, (byte)0, effect[6]);
      effect[0] += effect[4];
      effect[1] += effect[5];
      effect[3] -= 1;
      if (effect[3] <= 0) {
        effects.removeElementAt(i);
      } else {
        i++;
      }
    }
  }
  
  public static void drawSprite(Graphics g, int slot)
  {
    int[] v = values[slot];
    switch (kind[slot])
    {
    case 1: 
      // Rectangles take the same anchors as images: the point is moved to the top-left corner.
      int x = v[0] - ((v[4] & Graphics.HCENTER) != 0 ? v[2] / 2 : 
        (v[4] & Graphics.RIGHT) != 0 ? v[2] : 0);
      int y = v[1] - ((v[4] & Graphics.VCENTER) != 0 ? v[3] / 2 : 
        (v[4] & Graphics.BOTTOM) != 0 ? v[3] : 0);
      g.setColor(v[5]);
      if (v[6] == 1) {
        g.fillRect(x, y, v[2], v[3]);
      } else {
        g.drawRect(x, y, v[2], v[3]);
      }
      break;
    case 4: 
      if (v[7] == 1)
      {
        // The outline is the text drawn once at each of the eight neighbouring pixels.
        g.setColor(v[6]);
        for (int dx = -1; dx <= 1; dx++) {
          for (int dy = -1; dy <= 1; dy++) {
            if ((dx != 0) || (dy != 0)) {
              g.drawString(text[slot], v[0] + dx, v[1] + dy, v[4]);
            }
          }
        }
      }
      g.setColor(v[5]);
      g.drawString(text[slot], v[0], v[1], v[4]);
      break;
    default: 
      g.drawRegion(sprites[v[5]], v[6], v[7], v[2], v[3], v[8], v[0], v[1], v[4]);
      break;
    }
  }
  
  public static void releaseSprite(int id)
  {
    sprites[id] = null;
  }
  
  public static void releaseAll()
  {
    for (int i = 0; i < sprites.length; i++) {
      sprites[i] = null;
    }
    spriteCount = 0;
    effects.removeAllElements();
  }
}
