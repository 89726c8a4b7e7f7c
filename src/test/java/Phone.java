import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Starts the game as MicroEmulator does, once per test JVM, and uses it as a player would: keys
 * pressed and released through the emulator's display, screens waited for with a timeout.
 */
final class Phone
{
  static final String GAME_URL = "http://portal.example/gamecms/go/jpgd";
  /** What the emulator has told the user, such as the URLs the game asked it to open. */
  static final Vector<String> messages = new Vector<String>();
  private static boolean started = false;

  static synchronized void start()
  {
    if (started) {
      return;
    }
    started = true;
    Message.addListener((level, title, text, throwable) -> messages.add(text));
    Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclassloader", "system",
      "GameMIDlet" });
    waitUntil("the canvas is shown", () -> ChineseChessCanvas.instance != null
      && Display.getDisplay(GameMIDlet.midlet).getCurrent() == ChineseChessCanvas.instance);
  }

  /** Starts the game if needed and runs the intro into the main menu, waiting until it is active. */
  static void mainMenu()
  {
    start();
    if (state() < 0 && state() != -7)
    {
      waitFor(-2);
      waitUntil("the title settles", () -> (Integer)get("animTimer") > 85);
      press(53);
    }
    waitUntil("the main menu is active", () -> state() == 2 && (Boolean)get("menuActive"));
  }

  /** On the active main menu: moves to the entry with the down key and opens it with fire. */
  static void choose(int entry)
  {
    mainMenu();
    selectEntry(entry);
    press(-5);
  }

  /** From the main menu, a new game on the slot through its prompt, name entry and loading. */
  static void newGame(int slot, int glyphs)
  {
    choose(0);
    waitFor(26);
    for (int i = 0; i < slot; i++) {
      press(-2);
    }
    press(-5);
    waitFor(35);
    press(-6);
    waitFor(27);
    for (int i = 0; i < glyphs; i++) {
      press(53, 54);
    }
    press(-6);
    waitFor(1);
    waitFor(7);
  }

  /** In play: opens the in-game menu and points at an entry (0 resume, 1 help, 2 save, 3 main menu). */
  static void inGameMenu(int entry)
  {
    waitUntil("input is unlocked", () -> !ChineseChessCanvas.inputLocked);
    if (state() == 7) {
      press(-6);
    }
    waitFor(3);
    selectEntry(entry);
  }

  /** On a menu: moves down until the entry is selected. */
  static void selectEntry(int entry)
  {
    pressUntil("entry " + entry, () -> (Integer)get("selectedItem") == entry, () -> 56);
  }

  /** In play: moves the cursor to the square and presses 5 there, as the player would. */
  static void fireAt(int x, int y)
  {
    pressUntil("the cursor in column " + x, () -> ChessBoard.cursorX == x,
      () -> ChessBoard.cursorX < x ? 54 : 52);
    pressUntil("the cursor in row " + y, () -> ChessBoard.cursorY == y,
      () -> ChessBoard.cursorY < y ? 56 : 50);
    press(53);
  }

  /** Presses the key the supplier names until the condition holds, failing after ten presses. */
  static void pressUntil(String what, BooleanSupplier condition, IntSupplier key)
  {
    for (int presses = 0; !condition.getAsBoolean(); presses++)
    {
      if (presses == 10) {
        fail(what + " not reached after 10 presses (screen " + state() + ")");
      }
      press(key.getAsInt());
    }
  }

  /** Waits until the computer's move has landed and the player may move again. */
  static void waitForPlayer()
  {
    waitUntil("the computer has moved", () -> !ChineseChessCanvas.inputLocked
      && ChineseChessCanvas.instance.boardController.pendingAnim == null);
  }

  /** In play: moves the cannon, lets the computer answer, saves from the in-game menu, checks it. */
  static void moveAndSave() throws Exception
  {
    fireAt(1, 7);
    fireAt(4, 7);
    waitForPlayer();
    inGameMenu(2);
    press(-5);
    assertBoardSaved();
  }

  /** Checks that record store "save" holds the board as it stands, one byte a piece, in its slot. */
  static void assertBoardSaved() throws Exception
  {
    RecordStore store = RecordStore.openRecordStore("save", false);
    byte[] record = store.getRecord(1);
    store.closeRecordStore();
    int offset = ChineseChessCanvas.currentSlot * 45 + 56;
    for (int i = 0; i < 32; i++) {
      assertEquals("piece " + i, (byte)((ChessBoard.board[i][0] << 4) + ChessBoard.board[i][1]),
        record[offset + i]);
    }
  }

  /**
   * Presses and releases each key in turn, each once the game has handled the one before and
   * finished a frame after it, as a player who looks at the screen would; or until the game ends.
   */
  static void press(int... keys)
  {
    DisplayAccess display = MIDletBridge.getMIDletAccess(GameMIDlet.midlet).getDisplayAccess();
    for (int key : keys)
    {
      display.keyPressed(key);
      display.keyReleased(key);
      int[] frame = { Integer.MAX_VALUE };
      display.getDisplay().callSerially(() -> frame[0] = ChineseChessCanvas.frameCounter);
      waitUntil("a frame after key " + key, () -> ChineseChessCanvas.frameCounter > frame[0] || ended());
    }
  }

  /**
   * On the event thread, between two frames: presses and releases the key, then paints the given
   * number of frames into images and returns their pixels.
   */
  static int[][] pressAndPaint(int key, int frames)
  {
    int[][] pixels = new int[frames][240 * 320];
    onEventThread(() -> {
      ChineseChessCanvas.instance.keyPressed(key);
      ChineseChessCanvas.instance.keyReleased(key);
      for (int i = 0; i < frames; i++)
      {
        Image image = Image.createImage(240, 320);
        ChineseChessCanvas.instance.paint(image.getGraphics());
        image.getRGB(pixels[i], 0, 240, 0, 0, 240, 320);
      }
    });
    return pixels;
  }

  static int colourAt(int[] pixels, int x, int y)
  {
    return pixels[y * 240 + x] & 0xFFFFFF;
  }

  /** Runs the code on the display's event thread, where keys and frames are handled, and waits. */
  static void onEventThread(Runnable code)
  {
    CountDownLatch done = new CountDownLatch(1);
    Throwable[] error = new Throwable[1];
    Display.getDisplay(GameMIDlet.midlet).callSerially(() -> {
      try
      {
        code.run();
      }
      catch (Throwable e)
      {
        error[0] = e;
      }
      done.countDown();
    });
    try
    {
      assertTrue("the event thread answers", done.await(30, TimeUnit.SECONDS));
    }
    catch (InterruptedException e)
    {
      throw new AssertionError(e);
    }
    if (error[0] != null) {
      throw new AssertionError(error[0]);
    }
  }

  /**
   * Waits until the condition holds, then until the event thread has finished the frame or event
   * it was in, since a frame goes on changing the game (the computer's search, a move landing)
   * after what the condition reads; or until the game ends.
   */
  static void waitUntil(String what, BooleanSupplier condition)
  {
    poll(what, condition);
    if (!ended())
    {
      CountDownLatch done = new CountDownLatch(1);
      Display.getDisplay(GameMIDlet.midlet).callSerially(done::countDown);
      poll("the event thread finishes after " + what, () -> done.getCount() == 0 || ended());
    }
  }

  private static void poll(String what, BooleanSupplier condition)
  {
    long end = System.currentTimeMillis() + 60000;
    while (!condition.getAsBoolean())
    {
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting until " + what + " (screen " + state() + ")");
      }
      try
      {
        Thread.sleep(10);
      }
      catch (InterruptedException e)
      {
        throw new AssertionError(e);
      }
    }
  }

  static void waitFor(int screen)
  {
    waitUntil("screen " + screen, () -> state() == screen);
  }

  static int state()
  {
    return (Byte)get("gameState");
  }

  /** A field of the canvas, static or of its instance, read as the game left it. */
  static Object get(String name)
  {
    try
    {
      Field field = ChineseChessCanvas.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(ChineseChessCanvas.instance);
    }
    catch (ReflectiveOperationException e)
    {
      throw new AssertionError(e);
    }
  }

  /** True once the emulator has ended the game and gone back to its own launcher. */
  static boolean ended()
  {
    return ((Common)MIDletBridge.getMicroEmulator()).getLauncher().getCurrentMIDlet() 
      != GameMIDlet.midlet;
  }
}
