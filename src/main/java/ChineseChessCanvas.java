/*
 * Runs a board game's whole user interface on one full-screen MIDP Canvas as a state machine keyed
 * by the static byte gameState. Each paint first loads or releases the images the current state
 * needs. It then draws that state's screen, partly straight onto the Graphics and partly by
 * queuing sprites in SpriteLayer, which are depth-sorted and drawn last. keyPressed moves cursors
 * and keyReleased mostly commits choices; both change screens through setGameState, which records
 * the previous state and zeroes animTimer. Slot progress lives in a 401-byte array kept as record
 * 1 of the "save" record store, per-slot scores, names and name glyphs go to record 1 of a
 * separate "shushan" store, and a ChessBoard drives play in state 7.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ChineseChessCanvas
  extends Canvas
{
  /**
   * Opened with platformRequest when the player confirms in the portal prompts (states 29 and 30),
   * just before the MIDlet exits.
   */
  private String gameUrl = "http://portal.example/gamecms/go/jpgd";
  /**
   * Vertical pixel offset subtracted from each text line's y on the about screen and on the error
   * screen (state 88). Each up or down key changes it by one small-font line height, with no
   * bound, and leaving the about screen resets it to 0.
   */
  private int aboutScrollY;
  /**
   * Same role for the help screen; closing help resets it to 0.
   */
  private int helpScrollY;
  /**
   * Wrapped lines of the long text the current screen shows, rebuilt by wrapText on every frame of
   * states 5, 6 and 88.
   */
  private String[] textLines;
  /**
   * Shown on the error screen (state 88), wrapped to 190 pixels each frame.
   */
  private String errorMessage = "发送短信出现异常,请退出游戏重新进入";
  /**
   * Used both to draw small text and, in wrapText, to measure character widths, so wrapping
   * matches what is drawn only while the Graphics font is this one.
   */
  private static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, 
    Font.SIZE_SMALL);
  /**
   * Picks which story text state 17 types out when saveMode is 2, and is stored at offset +3 of a
   * 12-byte slot by saveSlotSummary.
   */
  public static byte storyChapter = 0;
  public static int pendingValue = 0;
  public static int tempValue = 0;
  private static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, 
    Font.SIZE_SMALL);
  /**
   * Colours are read in adjacent pairs, theme[k] and theme[k + 1], as the two colours given to
   * addOutlinedText. The chapter list uses k = 0 for an unselected chapter, 2 for the selected
   * one, 4 while the confirm key is held on it (2 + keyHeld * 2), and 6 for a locked chapter.
   */
  private static int[] theme = {3809798, 11708813, 4722688, 15128960, 4722688, 16774839, 1644825, 8355711};
  /**
   * Starts at 2, the main menu. It is written through setGameState except where the column drop
   * finishes and in showNotify, which assign it directly and so leave previousState and animTimer
   * untouched.
   */
  private static byte gameState = 2;
  /**
   * State that the options, help and about screens return to with setGameState(previousState).
   */
  private static byte previousState = -2;
  /**
   * Serves several purposes: a frame counter for the animated screens (-2, 2, 17), the selected
   * column 0..2 on the options screen and the selected entry 0..2 in state 8. setGameState resets
   * it to 0, so each screen starts its animation or cursor from zero.
   */
  private static int animTimer = 10;
  /**
   * Cursor index shared by all menus. The intro states also use it as a frame counter and reset it
   * to 0 before moving on.
   */
  private static int selectedItem = 0;
  /**
   * Chooses the saveData layout: 0 uses the 45-byte slots, 1 the 43-byte slots and 2 the 12-byte
   * slots.
   */
  static byte saveMode = 0;
  /**
   * Chapter picked in the chapter list, 0..4 on the first page and 5..9 on the second; a pick is
   * accepted only if it does not exceed lastUnlockedChapter.
   */
  static int chosenChapter = 0;
  /**
   * Copied from saveData[0] when a slot is started, and compared against chapter numbers in the
   * chapter list.
   */
  static int lastUnlockedChapter = 0;
  /**
   * Incremented once per paint. Divided by 2 and taken modulo, it paces blinking prompts, scroll
   * arrows and the typewriter.
   */
  public static int frameCounter = 0;
  private boolean busy = false;
  /**
   * While true, key presses in play (state 7) are dropped before reaching the board.
   */
  public static boolean inputLocked = false;
  /**
   * Three name-glyph ids for each of the four slots. An id is 1-based into a sheet of 13-pixel
   * cells seven wide, and 0 means empty: id 9 gives column (9 - 1) % 7 = 1 and row (9 - 1) / 7 =
   * 1, so source (13, 13). Name entry fills the first zero position, and the shushan record stores
   * all twelve bytes.
   */
  public static byte[][] slotGlyphs = { { 0, 0, 0 }, 
    { 0, 0, 0 }, 
    { 0, 0, 0 }, 
    { 0, 0, 0 } };
  /**
   * Game logic for state 7; it is refreshed and rendered on every play frame and reset when
   * loading completes.
   */
  ChessBoard boardController;
  // Save record: mode 2 slots start at 1 (12 bytes each), mode 0 slots at 49 (45 bytes each),
  // mode 1 slots at 229 (43 bytes each)
  private byte[] saveData;
  /**
   * Set by the constructor to the canvas being built.
   */
  static ChineseChessCanvas instance;
  /**
   * Set to 1 by a confirm press and cleared at the start of every keyReleased. Drawing uses it to
   * show pressed variants by shifting sprite source offsets and theme indices.
   */
  private byte keyHeld;
  /**
   * Top visible row of the four-row name-glyph grid in state 27, clamped to 0..6 by the up and
   * down keys.
   */
  private byte scrollRow;
  /**
   * Column 0..6 of the name-glyph cursor; left and right wrap around.
   */
  private byte cursorCol;
  /**
   * Reset to 1 after each applied copy or delete and on backing out, so every new confirmation
   * starts on no.
   */
  private static byte confirmAnswer = 1;
  /**
   * Slot chosen as the target of a copy or delete. While it is 4, drawSaveSlots shows no yes/no
   * buttons and the up and down keys move through slots.
   */
  private static byte selectedSlot = 4;
  /**
   * Source slot picked first in a copy; up and down skip over it while the target is chosen.
   */
  private static byte copySourceSlot = 4;
  /**
   * Slot position in saveData written when saving in game and when loading finishes in saveMode 2;
   * set from currentSlot when a slot is started.
   */
  private static byte lastSlot = 4;
  /**
   * Index of the last character revealed by the typewriter; it returns to 0 when the text ends.
   */
  private static short charIndex = 0;
  /**
   * Top-left of the typewriter panel, set to (20, 56) by startTextAnimation.
   */
  private static short textX;
  private static short textY;
  private static String typewriterText;
  /**
   * While true, paint queues the typewriter text every frame, and state 17 in saveMode 2 waits for
   * it to end.
   */
  private static boolean textAnimating = false;
  /**
   * Two uses: the on/off choice pending on the options screen, and the chapter page (true shows
   * chapters 0..4, false 5..9).
   */
  private static boolean toggleState = true;
  static boolean hintShown = false;
  /**
   * Stored in the slot bytes: musicOn by both save methods, sfxOn by the board layouts, and
   * vibrationOn only by the 45-byte layout.
   */
  static boolean musicOn = true;
  static boolean sfxOn = true;
  static boolean vibrationOn = false;
  /**
   * Handle to the "save" store; each read and write opens it and closes it again.
   */
  private static RecordStore saveStore;
  /**
   * A fresh Calendar is taken at each save to stamp the slot with the current time.
   */
  private Calendar calendar;
  /**
   * Highlight flags for the three option columns, indexed by animTimer and set by the up and down
   * keys.
   */
  private boolean[] optionFlags = { true, true, true };
  /**
   * The five l*.png menu images. State 1 drops the array to free memory, and loadImages rebuilds
   * it on the main menu.
   */
  private Image[] backgroundImages = new Image[5];
  /**
   * Two button images; the second is drawn clipped to the selected 29-pixel row of the main menu.
   */
  private Image[] buttonImages = new Image[2];
  private Image cornerImage;
  private Image okImage = null;
  private Image menuImage = null;
  private Image pointerImage = null;
  private Image placeholderImage = null;
  private Image unusedImage = null;
  private Image menuBackground = null;
  private Image spareImage = null;
  private Image extraImage = null;
  private Image trailImage = null;
  private Image markerImage = null;
  private Image startImage = null;
  private Image numberImage = null;
  /**
   * Loaded in the loading state (1) for play and dropped again on the main menu.
   */
  private Image beijingImage;
  private Image boardImage = null;
  private Image gameMenuImage = null;
  private Image exitImage;
  private Image background2Image;
  private Image bottomImage;
  /**
   * Horizontal wobble 0..4 of the in-game menu pointer, advanced every frame.
   */
  private int pointerFrame = 0;
  /**
   * Step counters for state -7's five falling columns. Each counts to 22, and the next column
   * starts moving only after the previous one has reached 22.
   */
  private int firstColumnDrop;
  private int secondColumnDrop;
  private int thirdColumnDrop;
  private int fourthColumnDrop;
  private int fifthColumnDrop = 1;
  /**
   * Drift counters for the two moving copies of backgroundImages[4] on the main menu. cloudX wraps
   * from 45 back to -10 and sunX from above 75 back to 20, and each step moves an image 10 pixels.
   */
  private int cloudX = 10;
  private int sunX = 10;
  /**
   * Counts main-menu frames once the banner is in place; every 15th frame shows lineImage instead
   * of lineImageAlt.
   */
  private int flickerTimer = 0;
  /**
   * How far menuImage has slid down, in 2-pixel steps.
   */
  private int dropProgress = 0;
  /**
   * Set once the main menu's slide-in finishes. Main-menu keys are ignored while it is false, and
   * a confirm release clears it.
   */
  private boolean menuActive = false;
  /**
   * Phase 0..2 of drawBlinkFrame, advanced on each call.
   */
  private int blinkPhase;
  /**
   * Loaded lazily from abb.png by the in-game menu, help and about screens, and dropped when help
   * or about closes.
   */
  private Image backdropImage;
  private boolean gameStarted = false;
  /**
   * Whether each slot has been saved at least once. It is persisted in the shushan record, and
   * only a named, saved slot can be started directly.
   */
  private boolean[] slotSaved = { false, false, false, false };
  /**
   * Ten rows of seven single characters. Name entry appends
   * surnameTable[surnameRow][surnameColumn], so each name character is one char, which the
   * backspace handling relies on.
   */
  private String[][] surnameTable = { { "周", "曹", "孙", "李", "赵", "吴", "郑" }, 
    { "徐", "张", "黄", "郭", "潘", "游", "华" }, 
    { "军", "成", "峰", "立", "飞", "天", "\u847a" }, 
    { "钱", "孙", "白", "成", "记", "异", "忆" }, 
    { "义", "伟", "坚", "毅", "房", "气", "齐" }, 
    { "帅", "良", "军", "艳", "波", "张", "宋" }, 
    { "洋", "王", "鹏", "锐", "博", "涛", "芹" }, 
    { "嘉", "楠", "朱", "\u94e0", "秦", "邵", "\u537f" }, 
    { "\u8c22", "\u9b4f", "\u5c09", "\u9b41", "\u960e", "\u8463", "\u77f3" }, 
    { "\u5ca9", "\u5218", "\u7d6e", "\u5fd7", "\u5e9e", "\u4e39", "\u5fb7" } };
  /**
   * Position in surnameTable, moved by the same keys as the glyph cursor.
   */
  private int surnameColumn = 0;
  private int surnameRow = 0;
  /**
   * Player name per slot, up to three characters. "" means unnamed, and an unnamed slot is never
   * written to the shushan record.
   */
  private String[] slotNames = { "", "", "", "" };
  /**
   * Per-slot scores, drawn as four zero-padded digits and persisted with the names.
   */
  static int[] leftScores = new int[4];
  static int[] rightScores = new int[4];
  /**
   * Slot 0..3 currently pointed at on the slot screen, used by name entry and saving.
   */
  static int currentSlot = 0;
  private Image indexImage = null;
  /**
   * Frame counters that wrap at 40, 3 and 50. arrowFrame selects one of three 48-pixel frames of
   * lineImageAlt on the splash screen.
   */
  private int sparkleTimer;
  private int arrowFrame;
  private int waveTimer = 0;
  private int unusedCounter = 0;
  private Image lineImage;
  private Image lineImageAlt = null;
  private Image loadingRimImage;
  private Image loadingWordImage = null;
  /**
   * Degrees of the white arc drawn over the loading rim; it starts at 180 and loses 3 per frame.
   */
  private int arcAngle = 180;
  private String[] aboutText;
  private String[] helpText;
  /**
   * Splits text into lines by width measured with smallFont, and also breaks at each newline.
   * Widths are summed one character at a time; when the running width reaches maxWidth, the text
   * before the current character becomes a line and that character opens the next one. With
   * maxWidth 20 and 8-pixel characters, "abc" gives widths 8, 16 and 24, so "ab" is emitted and
   * "c" starts a line of width 8. Empty text yields one empty line, and two newlines in a row
   * yield an empty line between them.
   */
  private static String[] wrapText(String text, int maxWidth)
  {
    int lineStart = 0;
    int lineWidth = 0;
    
    Vector lines = new Vector();
    // The appended newline makes the loop emit the last partial line; without it, text after the
    // final break would be lost.
    String t = text + '\n';
    
    for (int i = 0; i < t.length(); i++)
    {
      lineWidth += smallFont.charWidth(t.charAt(i));
      // A newline also ends the line. Its own width is added first but is discarded when the width
      // resets to 0.
      if ((lineWidth >= maxWidth) || (t.charAt(i) == '\n'))
      {
        lines.addElement(t.substring(lineStart, i));
        lineStart = i;
        if (t.charAt(i) == '\n') {
          lineStart++;
        }
        // The carried character is counted in the next line's width.
        lineWidth = (lineStart == i ? smallFont.charWidth(t.charAt(i)) : 0);
      }
    }
    // Copies the Vector into an array, keeping line order.
    String[] result = new String[lines.size()];
    for (int i = 0; i < lines.size(); i++) {
      result[i] = ((String)lines.elementAt(i));
    }
    return result;
  }
  
  /**
   * Builds the canvas in full-screen mode, loads the main-menu images and publishes itself as
   * instance. It also makes sure record 1 of the "save" store exists before the board controller
   * is created.
   */
  public ChineseChessCanvas()
  {
    this.gameStarted = false;
    musicOn = false;
    this.busy = false;
    // The save record is exactly 401 bytes. Byte 0 is read back as lastUnlockedChapter. Then come four
    // 12-byte slots (1..48), four 45-byte slots (49..228) and four 43-byte slots (229..400): 1 +
    // 4*12 = 49, 49 + 4*45 = 229, 229 + 4*43 = 401. Changing any slot size must move every later
    // offset and this length together.
    this.saveData = new byte[401];
    this.keyHeld = 0;
    this.scrollRow = 0;
    this.cursorCol = 0;
    

    setFullScreenMode(true);
    

    loadImages();
    instance = this;
    

    openSaveStore();
    try
    {
      // Probes for record 1. If the record is missing, getRecord throws and the catch creates it.
      saveStore.getRecord(1);
      saveStore.closeRecordStore();
    }
    catch (Exception e)
    {
      try
      {
        // Adds a 1-byte record first, because writeSaveRecord only replaces record 1 with
        // setRecord. In a new store this record gets id 1 and is then overwritten with the full
        // 401 zero bytes.
        saveStore.addRecord(this.saveData, 0, 1);
        saveStore.closeRecordStore();
        writeSaveRecord();
      }
      catch (Exception ex) {}
    }
    this.boardController = new ChessBoard();
  }
  
  /**
   * Fills only the image slots that are null, recreating the arrays if state 1 released them, so
   * calling it on every main-menu frame loads each file once. An exception stops at the failing
   * file and leaves the remaining images null.
   */
  private void loadImages()
  {
    if (this.backgroundImages == null) {
      this.backgroundImages = new Image[5];
    }
    if (this.buttonImages == null) {
      this.buttonImages = new Image[2];
    }
    try
    {
      for (int i = 0; i < this.backgroundImages.length; i++) {
        if (this.backgroundImages[i] == null) {
          this.backgroundImages[i] = 
            Image.createImage("/images/l" + i + ".png");
        }
      }
      if (this.lineImage == null) {
        this.lineImage = Image.createImage("/images/xianhe.png");
      }
      if (this.lineImageAlt == null) {
        this.lineImageAlt = Image.createImage("/images/xianhe0.png");
      }
      for (int i = 0; i < this.buttonImages.length; i++) {
        if (this.buttonImages[i] == null) {
          this.buttonImages[i] = 
            Image.createImage("/images/caidan" + i + ".png");
        }
      }
      if (this.menuImage == null) {
        this.menuImage = Image.createImage("/images/menu.png");
      }
      return;
    }
    catch (Exception e)
    {
      System.out.println("加载失败");
    }
  }
  
  /**
   * Saves the old state in previousState, which the back keys on the options, help and about
   * screens return to. It also zeroes animTimer, so the new screen's animation or cursor starts at
   * 0.
   */
  public static void setGameState(byte newState)
  {
    animTimer = 0;
    previousState = gameState;
    gameState = newState;
  }
  
  /**
   * Draws one phase of a three-step effect at column x and advances blinkPhase, so the effect
   * repeats every three frames while a selection is shown.
   */
  private void drawBlinkFrame(Graphics g, int x, int y1, int y2)
  {
    switch (this.blinkPhase)
    {
    case 0: 
      g.setClip(x, 51, 11, 7);
      g.drawImage(null, x, 51, 0);
      g.setClip(x, 152, 11, 7);
      g.drawImage(null, x, 145, 0);
      this.blinkPhase = 1;
      return;
    case 1: 
      g.setClip(x, 51, 11, 5);
      g.drawImage(null, x, 37, 0);
      g.setClip(x, 152, 11, 5);
      g.drawImage(null, x, 131, 0);
      this.blinkPhase = 2;
      return;
    case 2: 
      g.setClip(x, 51, 11, 5);
      g.drawImage(null, x, 25, 0);
      g.setClip(x, 152, 11, 5);
      g.drawImage(null, x, 117, 0);
      this.blinkPhase = 0;
      return;
    }
  }
  
  /**
   * Queues the chapter-list header and five titles from the page picked by toggleState. For
   * example, on the second page with lastUnlockedChapter 7 and selectedItem 2, row 2 is chapter 7
   * and uses theme[2] and theme[3], while rows 3 and 4 (chapters 8 and 9) use the locked pair
   * theme[6] and theme[7].
   */
  private void drawChapterList()
  {
    SpriteLayer.addSprite(68, 0, 1, 20, (byte)0, 2);
    
    String[] chapterList = { "直捣黄泉", 
      "大战长坂", 
      "单骑救主", 
      "貂禅之美", 
      "孟获飞象" };
    String[] chapterList2 = { "江东二乔", 
      "凤雏落难", 
      "七擒七纵", 
      "草船借箭", 
      "火烧赤壁" };
    for (int i = 0; i < 5; i++) {
      // Chapters past lastUnlockedChapter use the locked colours. The second page (toggleState false)
      // numbers its chapters 5..9.
      SpriteLayer.addOutlinedText((byte)4, 
        toggleState ? chapterList[i] : chapterList2[i], 
        87, 37 + i * 28, 17, 
        theme[(i + (toggleState ? 0 : 5) <= lastUnlockedChapter ? 
        selectedItem == i ? 2 + (this.keyHeld << 1) : 0 : 6)], 
        theme[(1 + (i + (toggleState ? 0 : 5) <= lastUnlockedChapter ? 
        selectedItem == i ? 2 + (this.keyHeld << 1) : 0 : 6))], 2);
    }
  }
  
  /**
   * Queues the slot list for the load, copy and delete screens: four numbered rows, a highlight at
   * y 53 + 24 * selectedItem, and yes/no buttons once a target slot is chosen. It also shows the
   * highlighted slot's name glyphs and save time, read from saveData in the layout saveMode
   * selects. A slot counts as used only when its first glyph byte is above 0.
   */
  private void drawSaveSlots()
  {
    SpriteLayer.addSprite(49, 0, 0, 20, (byte)0, 0);
    SpriteLayer.addSprite(24, 20, 23, 20, (byte)0, 0);
    SpriteLayer.addSpriteRegion(25, 32, 53 + selectedItem * 24, 0, this.keyHeld * 
      23, 42, 23, 20, (byte)0, 0);
    // The third button region marks the current answer: x 63 for yes (0) and x 95 for no (1).
    if (selectedSlot < 4)
    {
      SpriteLayer.addSpriteRegion(84, 69, 63, (1 - this.keyHeld) * 38, 25, 38, 25, 
        20, (byte)0, 1);
      SpriteLayer.addSpriteRegion(84, 69, 95, (1 - this.keyHeld) * 38, 0, 38, 25, 20, 
        (byte)0, 1);
      SpriteLayer.addSpriteRegion(84, 69, 63 + 32 * confirmAnswer, 
        (1 - this.keyHeld) * 38, 50, 38, 25, 20, (byte)0, 1);
    }
    boolean dataExists = false;
    
    String[] timeStrings = new String[3];
    switch (saveMode)
    {
    case 0: 
      if (saveData[(selectedItem * 45 + 49)] > 0)
      {
        dataExists = true;
        // The timestamp follows the 45-byte layout (+39..+44). The month byte holds
        // Calendar.MONTH, which is 0-based, hence the +1; the year byte is year % 100.
        timeStrings[0] = ("0" + saveData[(selectedItem * 45 + 88)] + "年" + (saveData[(selectedItem * 45 + 89)] + 1) + "月");
        
        timeStrings[1] = (saveData[(selectedItem * 45 + 90)] + "日" + saveData[(selectedItem * 45 + 91)] + "时");
        

        timeStrings[2] = (saveData[(selectedItem * 45 + 92)] + "分" + saveData[(selectedItem * 45 + 93)] + "秒");
        

        // Showing a used slot copies its glyphs into slotGlyphs[currentSlot], so browsing slots
        // here overwrites the current slot's name glyphs.
        slotGlyphs[currentSlot][0] = saveData[(selectedItem * 45 + 49)];
        slotGlyphs[currentSlot][1] = saveData[(selectedItem * 45 + 50)];
        slotGlyphs[currentSlot][2] = saveData[(selectedItem * 45 + 51)];
      }
      else
      {
        dataExists = false;
      }
      break;
    case 1: 
      if (saveData[(selectedItem * 43 + 229)] > 0)
      {
        dataExists = true;
        // Same fields in the 43-byte layout, whose timestamp starts at +37 (229 + 37 = 266).
        timeStrings[0] = ("0" + saveData[(selectedItem * 43 + 266)] + "年" + (saveData[(selectedItem * 43 + 267)] + 1) + "月");
        
        timeStrings[1] = (saveData[(selectedItem * 43 + 268)] + "日" + saveData[(selectedItem * 43 + 269)] + "时");
        

        timeStrings[2] = (saveData[(selectedItem * 43 + 270)] + "分" + saveData[(selectedItem * 43 + 271)] + "秒");
        

        slotGlyphs[currentSlot][0] = saveData[(selectedItem * 43 + 229)];
        slotGlyphs[currentSlot][1] = saveData[(selectedItem * 43 + 230)];
        slotGlyphs[currentSlot][2] = saveData[(selectedItem * 43 + 231)];
      }
      else
      {
        dataExists = false;
      }
      break;
    case 2: 
      if (saveData[(selectedItem * 12 + 1)] > 0)
      {
        dataExists = true;
        // In the 12-byte layout the glyphs sit at +0..+2 and the timestamp at +6..+11 (1 + 6 = 7).
        timeStrings[0] = ("0" + saveData[(selectedItem * 12 + 7)] + "年" + (saveData[(selectedItem * 12 + 8)] + 1) + "月");
        
        timeStrings[1] = (saveData[(selectedItem * 12 + 9)] + "日" + saveData[(selectedItem * 12 + 10)] + "时");
        

        timeStrings[2] = (saveData[(selectedItem * 12 + 11)] + "分" + saveData[(selectedItem * 12 + 12)] + "秒");
        

        slotGlyphs[currentSlot][0] = saveData[(selectedItem * 12 + 1)];
        slotGlyphs[currentSlot][1] = saveData[(selectedItem * 12 + 2)];
        slotGlyphs[currentSlot][2] = saveData[(selectedItem * 12 + 3)];
      }
      else
      {
        dataExists = false;
      }
      break;
    }
    if (dataExists)
    {
      for (int i = 0; i < slotGlyphs[currentSlot].length; i++) {
        // Converts each 1-based glyph id to a 13-pixel cell in the 7-wide sheet, as described at
        // slotGlyphs; the glyphs are drawn 15 pixels apart.
        SpriteLayer.addSpriteRegion(56, 88 + i * 15, 61, 
          (slotGlyphs[currentSlot][i] - 1) % 7 * 13, 
          (slotGlyphs[currentSlot][i] - 1) / 7 * 13, 
          13, 13, 20, (byte)0, 0);
      }
      for (int i = 0; i < timeStrings.length; i++)
      {
        SpriteLayer.addOutlinedText((byte)4, timeStrings[i], 88, 81 + i * 20, 
          20, 3809798, 11708813, 0);
      }
    }
    else
    {
      // An empty slot clears the current slot's glyphs as well.
      slotGlyphs[currentSlot][0] = 0;
      slotGlyphs[currentSlot][1] = 0;
      slotGlyphs[currentSlot][2] = 0;
      SpriteLayer.addOutlinedText((byte)4, "空存档", 88, 63, 20, 3809798, 
        11708813, 0);
    }
    String[] slotLabels = { "壹", "贰", "叁", "肆" };
    for (int i = 0; i < 4; i++) {
      SpriteLayer.addOutlinedText((byte)4, slotLabels[i], 52, 56 + i * 24, 17, 
        3809798, 11708813, 0);
    }
  }
  
  /**
   * Draws the slot screen (state 26): background, a marker at y 110 + 30 * currentSlot, and the
   * slot's two scores. It resets every name-entry cursor on each frame, so state 27 always opens
   * at the top-left of the glyph grid. It also clears the glyphs of a slot that is unnamed or has
   * never been saved.
   */
  private void drawScoreboard(Graphics g)
  {
    this.surnameColumn = 0;
    this.surnameRow = 0;
    this.scrollRow = 0;
    this.cursorCol = 0;
    
    g.drawImage(this.menuBackground, 0, 0, 0);
    g.drawImage(this.cornerImage, 240, 320, 40);
    g.drawImage(this.startImage, 120, 160 - this.startImage.getHeight() / 2, 
      17);
    g.setClip(0, 0, 240, 320);
    g.drawImage(this.indexImage, 75, 110 + currentSlot * 30, 0);
    g.setClip(0, 0, 240, 320);
    if ((this.slotNames[currentSlot].equals("")) || 
      (!this.slotSaved[currentSlot]))
    {
      slotGlyphs[currentSlot][0] = 0;
      slotGlyphs[currentSlot][1] = 0;
      slotGlyphs[currentSlot][2] = 0;
    }
    drawNumber(g, leftScores[currentSlot], 70, 230);
    drawNumber(g, rightScores[currentSlot], 130, 230);
  }
  
  /**
   * Draws value as four zero-padded digits from a horizontal strip of 7-pixel digits. Each digit
   * gets a 7 x 11 clip, and the strip is shifted left by digit * 7 so that digit shows through.
   * For 1234 at x 70, the first clip covers 70..76 and the strip is drawn at 63, exposing digit 1;
   * 42 is drawn as 0042.
   */
  private void drawNumber(Graphics g, int value, int x, int y)
  {
    for (int i = 0; i < 4; i++)
    {
      g.setClip(x + i * 10, y, 7, 11);
      g.drawImage(this.numberImage, x + i * 10 - 
        (i == 0 ? value / 1000 : 
        i == 1 ? value % 1000 / 100 : 
        i == 2 ? value % 100 / 10 : value % 10) * 7, y, 0);
    }
  }
  
  /**
   * Draws the slot list and a prompt whose colour blinks once a target is chosen. The pair index
   * is 0 when frameCounter / 2 is even and 2 otherwise, plus 2 while a key is held: at
   * frameCounter 4 it uses theme[0] and theme[1], at 6 theme[2] and theme[3]. Before a target is
   * chosen it stays at theme[2 + 2 * keyHeld].
   */
  private void drawDeleteConfirm()
  {
    drawSaveSlots();
    SpriteLayer.addOutlinedText((byte)4, 
      selectedSlot >= 4 ? "选择要删除的存档" : "确认删除当前存档?", 88, 
      157, 17, theme[(2 - (selectedSlot < 4 ? 
      (frameCounter / 2) % 2 == 0 ? 2 : 0 : 0) + (this.keyHeld << 1))], 
      theme[(3 - (selectedSlot < 4 ? 
      (frameCounter / 2) % 2 == 0 ? 2 : 0 : 0) + (this.keyHeld << 1))], 2);
  }
  
  /**
   * Works like the delete screen, but the prompt follows the copy stages: it asks for the source
   * while copySourceSlot is 4, then for the target, then for confirmation once selectedSlot is
   * below 4.
   */
  private void drawCopyConfirm()
  {
    drawSaveSlots();
    
    SpriteLayer.addOutlinedText((byte)4, 
      selectedSlot >= 4 ? 
      copySourceSlot != 4 ? "选择要复制到何处" : "选择要复制的存档" : "确认覆盖当前存档?", 
      88, 157, 
      17, theme[(2 - (selectedSlot < 4 ? 
      (frameCounter / 2) % 2 == 0 ? 2 : 0 : 0) + (this.keyHeld << 1))], 
      theme[(3 - (selectedSlot < 4 ? 
      (frameCounter / 2) % 2 == 0 ? 2 : 0 : 0) + (this.keyHeld << 1))], 2);
  }
  
  /**
   * Releases every SpriteLayer slot and moves to mode selection (state 20); paint calls it while
   * in state 0.
   */
  private static void resetGame()
  {
    for (int i = 0; i < SpriteLayer.sprites.length; i++) {
      SpriteLayer.releaseSprite(i);
    }
    animTimer = 0;
    setGameState((byte)20);
  }
  
  /**
   * Begins typing text in the panel at (20, 56). Drawing resumes from charIndex, which
   * drawTypewriterText resets to 0 when a text finishes.
   */
  private static void startTextAnimation(String text)
  {
    textAnimating = true;
    typewriterText = text;
    textX = 20;
    textY = 56;
  }
  
  /**
   * Shows the 20-character page that contains charIndex as a grid of 5 columns by 4 rows, 20
   * pixels apart, and reveals one more character every second frame. For charIndex 27 the page
   * starts at 20, characters 20..27 are drawn, and character 23 lands in column 3, row 0.
   */
  private static void drawTypewriterText()
  {
    SpriteLayer.addSprite(85, textX, textY, 20, (byte)0, 1);
    
    char[] chars = typewriterText.toCharArray();
    int lineStart = charIndex / 20 * 20;
    for (int i = lineStart; i <= charIndex; i++)
    {
      SpriteLayer.addText((byte)4, String.valueOf(chars[i]), 
        textX + 15 + 20 * (i % 5), 
        textY + 2 + 20 * (i % 20 / 5), 20, 16777215, 2);
    }
    if (frameCounter % 2 == 0) {
      charIndex += 1;
    }
    // The check comes after the increment, so the next frame's loop never indexes past the last
    // character.
    if (charIndex >= chars.length)
    {
      textAnimating = false;
      charIndex = 0;
    }
  }
  
  /**
   * Draws one frame of an intro logo sequence on white. Each case draws for a fixed number of
   * frames: -5 for 4, -3 for 7, and -4 and -6 for 14. The frame that reaches the limit draws
   * nothing and advances instead.
   */
  private void runIntroScreen(Graphics g, int state)
  {
    switch (state)
    {
    // selectedItem counts frames here. When the limit is reached, a simulated KEY_NUM0 advances the
    // sequence -5, -3, -4, -6, -2 through keyPressed, and only then is the counter cleared.
    case -6: 
      selectedItem += 1;
      if (selectedItem < 15)
      {
        clearScreen(g, 16777215);
        SpriteLayer.addSprite(71, 88, 104, 33, (byte)0, 20);
      }
      else
      {
        keyPressed(KEY_NUM0);
        selectedItem = 0;
      }
      break;
    case -5: 
      selectedItem += 1;
      if (selectedItem < 5)
      {
        clearScreen(g, 16777215);
        SpriteLayer.addSprite(55, 23, 30, 20, (byte)0, 20);
      }
      else
      {
        keyPressed(KEY_NUM0);
        selectedItem = 0;
      }
      break;
    case -4: 
      selectedItem += 1;
      if (selectedItem < 15)
      {
        clearScreen(g, 16777215);
        SpriteLayer.addSprite(55, 25, 25, 20, (byte)0, 20);
        SpriteLayer.addSprite(73, 5, 114, 20, (byte)0, 20);
        // In case -4, sprite 26 slides left 15 pixels per frame: at selectedItem 1 it is at x 83 +
        // 5 * 15 = 158, and from frame 6 it rests at 83.
        SpriteLayer.addSprite(26, 
          selectedItem < 6 ? 83 + (6 - selectedItem) * 15 : 83, 
          115, 20, (byte)0, 20);
      }
      else
      {
        keyPressed(KEY_NUM0);
        selectedItem = 0;
      }
      break;
    case -3: 
      selectedItem += 1;
      if (selectedItem < 8)
      {
        clearScreen(g, 16777215);
        SpriteLayer.addSprite(55, 25, 25, 20, (byte)0, 20);
        SpriteLayer.addSprite(73, 5, 114, 20, (byte)0, 20);
      }
      else
      {
        keyPressed(KEY_NUM0);
        selectedItem = 0;
      }
      break;
    }
  }
  
  /**
   * Runs one frame in a fixed order. The first switch loads the images the current state needs and
   * releases others to limit memory, then the frame counters advance. The second switch draws the
   * state's screen, play (state 7) gets its frame overlay, and any running typewriter text is
   * queued. Finally all queued sprites are flushed, depth-sorted and drawn on top of what was
   * drawn directly.
   */
  protected final void paint(Graphics g)
  {
    ChineseChessCanvas canvas = this;
    switch (gameState)
    {
    // In the loading state, releases the main-menu and scoreboard images and loads the loading and
    // board images before play begins. background2Image and bottomImage are reloaded on every
    // frame of this state.
    case 1: 
      canvas.startImage = null;
      canvas.indexImage = null;
      canvas.cornerImage = null;
      canvas.okImage = null;
      canvas.backgroundImages = null;
      canvas.buttonImages = null;
      canvas.lineImage = null;
      canvas.lineImageAlt = null;
      if (canvas.loadingRimImage == null) {
        canvas.loadingRimImage = SpriteLayer.loadImage("loadrim");
      }
      if (canvas.loadingWordImage == null) {
        canvas.loadingWordImage = SpriteLayer.loadImage("loadword");
      }
      if (canvas.beijingImage == null) {
        canvas.beijingImage = SpriteLayer.loadImage("beijing");
      }
      if (canvas.boardImage == null) {
        canvas.boardImage = SpriteLayer.loadImage("qipan");
      }
      try
      {
        canvas.background2Image = Image.createImage("/images/beijing2.png");
        canvas.bottomImage = Image.createImage("/images/b2.png");
      }
      catch (Exception ex)
      {
        System.out.println("leave me alone");
      }
      break;
    // On the main menu, loadImages fills any missing menu image, and all play, loading and
    // scoreboard images are dropped.
    case 2: 
      canvas.loadImages();
      canvas.startImage = null;
      canvas.numberImage = null;
      canvas.menuBackground = null;
      canvas.indexImage = null;
      canvas.cornerImage = null;
      canvas.okImage = null;
      canvas.gameMenuImage = null;
      canvas.pointerImage = null;
      canvas.loadingRimImage = null;
      canvas.loadingWordImage = null;
      canvas.beijingImage = null;
      canvas.boardImage = null;
      canvas.background2Image = null;
      canvas.bottomImage = null;
      break;
    case 3: 
      if (canvas.gameMenuImage == null) {
        canvas.gameMenuImage = SpriteLayer.loadImage("game_menu");
      }
      if (canvas.pointerImage == null) {
        canvas.pointerImage = SpriteLayer.loadImage("point1");
      }
      break;
    case 7: 
      canvas.loadingRimImage = null;
      canvas.loadingWordImage = null;
      
      break;
    // Slot-screen and name-entry images are loaded once and kept until the main menu drops them.
    case 26: 
      if (canvas.startImage == null) {
        canvas.startImage = SpriteLayer.loadImage("start");
      }
      if (canvas.numberImage == null) {
        canvas.numberImage = SpriteLayer.loadImage("number");
      }
      if (canvas.menuBackground == null) {
        canvas.menuBackground = SpriteLayer.loadImage("menubg");
      }
      if (canvas.indexImage == null) {
        canvas.indexImage = SpriteLayer.loadImage("Index");
      }
      if (canvas.cornerImage == null) {
        canvas.cornerImage = SpriteLayer.loadImage("xxx");
      }
      if (canvas.okImage == null) {
        canvas.okImage = SpriteLayer.loadImage("ok");
      }
      break;
    default: 
      break;
    }
    frameCounter += 1;
    this.sparkleTimer += 1;
    this.arrowFrame += 1;
    this.waveTimer += 1;
    if (this.sparkleTimer >= 40) {
      this.sparkleTimer = 0;
    }
    if (this.arrowFrame >= 3) {
      this.arrowFrame = 0;
    }
    if (this.waveTimer >= 50) {
      this.waveTimer = 0;
    }
    g.setFont(defaultFont);
    switch (gameState)
    {
    // Falling columns: each counter moves one step per frame only after the previous column has
    // reached 22, so the five columns land one after another. Every column draws the whole button
    // image at x 20 through its own clip window, each 41 pixels further right, so each window
    // exposes a different strip. The image's y is 330 - 10 * step, which reaches 110 at step 22.
    case -7: 
      SpriteLayer.beginFrame(g, 0);
      canvas.firstColumnDrop += 1;
      if (canvas.firstColumnDrop >= 22)
      {
        canvas.firstColumnDrop = 22;
        canvas.secondColumnDrop += 1;
      }
      if (canvas.secondColumnDrop >= 22)
      {
        canvas.secondColumnDrop = 22;
        canvas.thirdColumnDrop += 1;
      }
      if (canvas.thirdColumnDrop >= 22)
      {
        canvas.thirdColumnDrop = 22;
        canvas.fourthColumnDrop += 1;
      }
      if (canvas.thirdColumnDrop >= 22)
      {
        canvas.thirdColumnDrop = 22;
        canvas.fourthColumnDrop += 1;
      }
      if (canvas.fourthColumnDrop >= 22)
      {
        canvas.fourthColumnDrop = 22;
        canvas.fifthColumnDrop += 1;
      }
      if (canvas.fifthColumnDrop >= 22) {
        canvas.fifthColumnDrop = 22;
      }
      g.drawImage(canvas.menuImage, 0, 0, 0);
      g.setClip(0, 0, 240, 320);
      g.drawImage(canvas.backgroundImages[4], 
        (240 - canvas.backgroundImages[4].getWidth()) / 2, 0, 0);
      
      g.setClip(20, 105, canvas.buttonImages[0].getWidth() / 5, 
        canvas.buttonImages[0].getHeight() + 10);
      g.drawImage(canvas.buttonImages[0], 20, 
        320 - 10 * canvas.firstColumnDrop + 10, 0);
      g.setClip(61, 105, canvas.buttonImages[0].getWidth() / 5, 
        canvas.buttonImages[0].getHeight() + 10);
      g.drawImage(canvas.buttonImages[0], 20, 
        320 - 10 * canvas.secondColumnDrop + 10, 0);
      g.setClip(102, 105, canvas.buttonImages[0].getWidth() / 5, 
        canvas.buttonImages[0].getHeight() + 10);
      g.drawImage(canvas.buttonImages[0], 20, 
        320 - 10 * canvas.thirdColumnDrop + 10, 0);
      g.setClip(143, 105, canvas.buttonImages[0].getWidth() / 5, 
        canvas.buttonImages[0].getHeight() + 10);
      g.drawImage(canvas.buttonImages[0], 20, 
        320 - 10 * canvas.fourthColumnDrop + 10, 0);
      g.setClip(184, 105, canvas.buttonImages[0].getWidth() / 5, 
        canvas.buttonImages[0].getHeight() + 10);
      g.drawImage(canvas.buttonImages[0], 20, 
        320 - 10 * canvas.fifthColumnDrop + 10, 0);
      
      g.setClip(0, 0, 240, 320);
      // When the last column lands, the main menu is entered by direct assignment, so
      // previousState and animTimer keep their values.
      if (canvas.fifthColumnDrop == 22) {
        gameState = 2;
      }
      break;
    case -6: 
      // Intro frames are drawn with the origin moved by (32, 56), as several other states are.
      g.translate(32, 56);
      runIntroScreen(g, -6);
      break;
    case -5: 
      g.translate(32, 56);
      runIntroScreen(g, -5);
      break;
    case -4: 
      g.translate(32, 56);
      runIntroScreen(g, -4);
      break;
    case -3: 
      g.translate(32, 56);
      runIntroScreen(g, -3);
      break;
    case -2: 
      SpriteLayer.beginFrame(g, 0);
      // Splash timeline: frames 6..15 show the first cell of backgroundImages[1], then a new cell
      // every two frames up to frame 33, after which animTimer jumps from 33 to 48. Frames 51..85
      // show the menu art with an animated line. After frame 85 the title stays and the prompt
      // image shows on two frames out of every four; keyReleased accepts confirm only after 85.
      if (animTimer == 33) {
        animTimer = 48;
      }
      if (animTimer <= 85)
      {
        if (animTimer <= 0)
        {
          g.setColor(255, 255, 255);
          g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
          g.drawImage(canvas.backgroundImages[0], 0, 0, 0);
        }
        if ((animTimer > 0) && (animTimer <= 55))
        {
          g.setColor(255, 255, 255);
          g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
          
          g.drawImage(canvas.backgroundImages[0], 0, 0, 0);
          if ((animTimer > 5) && (animTimer <= 15))
          {
            // The clip window stays at x 70 while the strip is drawn 100 pixels further left every
            // two frames, so successive cells show through it.
            g.setClip(70, 115, canvas.backgroundImages[1].getWidth() / 
              10, canvas.backgroundImages[1].getHeight());
            g.drawImage(canvas.backgroundImages[1], 70, 115, 0);
          }
          if ((animTimer > 15) && (animTimer <= 17))
          {
            g.setClip(70, 115, canvas.backgroundImages[1].getWidth() / 
              10, canvas.backgroundImages[1].getHeight());
            g.drawImage(canvas.backgroundImages[1], -30, 115, 0);
          }
          if ((animTimer > 17) && (animTimer <= 19))
          {
            g.setClip(70, 115, canvas.backgroundImages[1].getWidth() / 
              10, canvas.backgroundImages[1].getHeight());
            g.drawImage(canvas.backgroundImages[1], -130, 115, 0);
          }
          if ((animTimer > 19) && (animTimer <= 21))
          {
            g.setClip(70, 115, canvas.backgroundImages[1].getWidth() / 
              10, canvas.backgroundImages[1].getHeight());
            g.drawImage(canvas.backgroundImages[1], -230, 115, 0);
          }
          if ((animTimer > 21) && (animTimer <= 23))
          {
            g.setClip(70, 115, canvas.backgroundImages[1].getWidth() / 
              10, canvas.backgroundImages[1].getHeight());
            g.drawImage(canvas.backgroundImages[1], -330, 115, 0);
          }
          if ((animTimer > 23) && (animTimer <= 25))
          {
            g.setClip(70, 115, canvas.backgroundImages[1].getWidth() / 
              10, canvas.backgroundImages[1].getHeight());
            g.drawImage(canvas.backgroundImages[1], -430, 115, 0);
          }
          if ((animTimer > 25) && (animTimer <= 27))
          {
            g.setClip(70, 115, canvas.backgroundImages[1].getWidth() / 
              10, canvas.backgroundImages[1].getHeight());
            g.drawImage(canvas.backgroundImages[1], -530, 115, 0);
          }
          if ((animTimer > 27) && (animTimer <= 29))
          {
            g.setClip(70, 115, canvas.backgroundImages[1].getWidth() / 
              10, canvas.backgroundImages[1].getHeight());
            g.drawImage(canvas.backgroundImages[1], -630, 115, 0);
          }
          if ((animTimer > 29) && (animTimer <= 31))
          {
            g.setClip(70, 115, canvas.backgroundImages[1].getWidth() / 
              10, canvas.backgroundImages[1].getHeight());
            g.drawImage(canvas.backgroundImages[1], -730, 115, 0);
          }
          if ((animTimer > 31) && (animTimer <= 33))
          {
            g.setClip(70, 115, canvas.backgroundImages[1].getWidth() / 
              10, canvas.backgroundImages[1].getHeight());
            g.drawImage(canvas.backgroundImages[1], -830, 115, 0);
          }
        }
        if ((animTimer > 50) && (animTimer <= 85))
        {
          g.setColor(255, 255, 255);
          g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
          g.drawImage(canvas.menuImage, 
            canvas.getWidth() / 2 - canvas.menuImage.getWidth() / 2, 
            canvas.getHeight() / 2 - canvas.menuImage.getHeight() / 2, 0);
          
          g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
          g.drawImage(canvas.backgroundImages[0], 0, 0, 0);
          
          // Only a third of lineImageAlt's height is visible, and arrowFrame (0..2) shifts the
          // image up by 48 pixels per frame.
          g.setClip(canvas.getWidth() - 70, 125, 
            canvas.lineImageAlt.getWidth(), 
            canvas.lineImageAlt.getHeight() / 3);
          g.drawImage(canvas.lineImageAlt, canvas.getWidth() - 70, 
            125 - canvas.arrowFrame * 48, 0);
          g.setClip(canvas.getWidth() - 70, 195, 
            canvas.lineImageAlt.getWidth(), 
            canvas.lineImageAlt.getHeight() / 3);
          g.drawImage(canvas.lineImageAlt, canvas.getWidth() - 70, 
            195 - canvas.arrowFrame * 48, 0);
        }
      }
      else
      {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        g.drawImage(canvas.menuImage, 
          canvas.getWidth() / 2 - canvas.menuImage.getWidth() / 2, 
          canvas.getHeight() / 2 - canvas.menuImage.getHeight() / 2, 0);
        g.setClip(0, 0, 240, 320);
        g.drawImage(canvas.backgroundImages[4], 
          (240 - canvas.backgroundImages[4].getWidth()) / 2, 20, 0);
        if (frameCounter % 4 > 1) {
          g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
          g.drawImage(canvas.backgroundImages[3], 
            (240 - canvas.backgroundImages[3].getWidth()) / 2, 250, 0);
        }
      }
      animTimer += 1;
      break;
    case 0: 
      SpriteLayer.beginFrame(g, 0);
      g.translate(32, 56);
      resetGame();
      break;
    case 1: 
      SpriteLayer.beginFrame(g, 0);
      g.translate(32, 56);
      drawLoadingScreen(g);
      break;
    // backgroundImages[3] slides in from the left 10 pixels per frame at x = animTimer * 10 -
    // width - 100, and animTimer advances only while that x is at most -10. After that, menuImage
    // slides down 2 pixels per frame. Once it has travelled far enough, menuImage is released, the
    // highlight bar is drawn at row selectedItem (29 pixels per row) and menuActive is set.
    case 2: 
      SpriteLayer.beginFrame(g, 0);
      
      g.setColor(255, 255, 255);
      g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
      g.drawImage(canvas.backgroundImages[2], 0, 0, 0);
      g.drawImage(canvas.backgroundImages[4], 
        240 - canvas.backgroundImages[4].getWidth() + canvas.cloudX * 10, 
        canvas.cloudX * 10 - 160, 0);
      if (animTimer * 10 - canvas.backgroundImages[3].getWidth() - 100 > -10)
      {
        g.drawImage(canvas.backgroundImages[1], 0, 10, 0);
        g.setClip(0, 0, 240, 104 + (canvas.dropProgress << 1));
        g.drawImage(canvas.backgroundImages[0], 
          canvas.backgroundImages[3].getWidth() - 33, 
          320 - canvas.backgroundImages[3].getHeight() + 28, 0);
        g.drawImage(canvas.buttonImages[0], 
          canvas.backgroundImages[3].getWidth() - 4, 
          320 - canvas.backgroundImages[3].getHeight() + 52, 0);
        g.setClip(0, 0, 240, 320);
        // The condition reduces to 2 * dropProgress <= (height of backgroundImages[0]) - 9, so the
        // slide length depends only on that image's height.
        if (320 - canvas.backgroundImages[3].getHeight() + 37 + 
          (canvas.dropProgress << 1) <= 320 - 
          canvas.backgroundImages[3].getHeight() + 28 + 
          canvas.backgroundImages[0].getHeight())
        {
          g.drawImage(canvas.menuImage, 
            canvas.backgroundImages[3].getWidth() - 32, 
            320 - canvas.backgroundImages[3].getHeight() + 25 + 
            (canvas.dropProgress << 1), 0);
          canvas.dropProgress += 1;
        }
        else
        {
          canvas.menuImage = null;
          
          g.setClip(canvas.backgroundImages[3].getWidth() - 4, 320 - 
            canvas.backgroundImages[3].getHeight() + 52 + 
            selectedItem * 29, 240, 29);
          g.drawImage(canvas.buttonImages[1], 
            canvas.backgroundImages[3].getWidth() - 4, 
            320 - 
            canvas.backgroundImages[3].getHeight() + 52, 0);
          g.setClip(0, 0, 240, 320);
          canvas.menuActive = true;
        }
      }
      g.drawImage(canvas.backgroundImages[3], animTimer * 10 - 
        canvas.backgroundImages[3].getWidth() - 100, 320 - 
        canvas.backgroundImages[3].getHeight(), 0);
      if (animTimer * 10 - canvas.backgroundImages[3].getWidth() - 100 <= -10)
      {
        g.drawImage(canvas.lineImageAlt, 44 + (
          animTimer * 10 - canvas.backgroundImages[3].getWidth() - 100), 
          320 - canvas.backgroundImages[3].getHeight() + 37, 0);
        animTimer += 1;
      }
      else
      {
        // Once the banner stops, lineImage shows on every 15th frame and lineImageAlt on the
        // others.
        if (canvas.flickerTimer % 15 == 0) {
          g.drawImage(canvas.lineImage, 42, 
            320 - canvas.backgroundImages[3].getHeight() + 37, 0);
        } else {
          g.drawImage(canvas.lineImageAlt, 42, 
            320 - canvas.backgroundImages[3].getHeight() + 37, 0);
        }
      }
      g.drawImage(canvas.backgroundImages[4], 
        240 - canvas.backgroundImages[4].getWidth() + 
        (canvas.sunX - 30) * 10, (canvas.sunX - 30) * 10 - 80, 0);
      // cloudX and sunX give the two copies of backgroundImages[4] a diagonal path: each step
      // moves an image 10 pixels right and 10 pixels down.
      canvas.cloudX += 1;
      canvas.sunX += 1;
      canvas.flickerTimer += 1;
      if (canvas.cloudX >= 45) {
        canvas.cloudX = -10;
      }
      if (canvas.sunX > 75) {
        canvas.sunX = 20;
      }
      break;
    // In-game menu: the pointer sits at y 100 + 29 * selectedItem and is nudged right by
    // pointerFrame.
    case 3: 
      SpriteLayer.beginFrame(g, 0);
      g.setClip(0, 0, 240, 320);
      if (canvas.backdropImage == null) {
        try
        {
          canvas.backdropImage = Image.createImage("/images/abb.png");
        }
        catch (Exception ex) {}
      }
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      g.drawImage(canvas.backdropImage, 0, 0, 0);
      g.drawImage(canvas.gameMenuImage, 120 - canvas.gameMenuImage.getWidth() / 
        2, 160 - canvas.gameMenuImage.getHeight() / 2, 0);
      g.setClip(0, 0, 240, 320);
      canvas.pointerFrame += 1;
      if (canvas.pointerFrame > 4) {
        canvas.pointerFrame = 0;
      }
      g.drawImage(canvas.pointerImage, 
        177 + canvas.pointerImage.getWidth() + 
        canvas.pointerFrame - 145, 24 + 
        selectedItem * 29 + 76, 0);
      
      break;
    case 4: 
      SpriteLayer.beginFrame(g, 0);
      drawOptionsScreen(g);
      break;
    case 5: 
      SpriteLayer.beginFrame(g, 0);
      drawHelpScreen(g);
      break;
    case 6: 
      SpriteLayer.beginFrame(g, 0);
      drawAboutScreen(g);
      break;
    case 7: 
      SpriteLayer.beginFrame(g, 0);
      g.translate(32, 56);
      
      // The board updates and draws itself each frame, before the frame overlay added after this
      // switch.
      canvas.boardController.refresh();
      canvas.boardController.render();
      
      break;
    case 8: 
      SpriteLayer.beginFrame(g, 0);
      g.translate(32, 56);
      break;
    case 9: 
      this.busy = false;
      break;
    case 17: 
      SpriteLayer.beginFrame(g, 0);
      
      g.translate(32, 56);
      // Chapter intro: for the first 20 frames, two bands grow 5 pixels per frame from the top and
      // bottom of the play area. Frame 21 starts either an effect or, in saveMode 2, the story
      // text for storyChapter. After frame 20 a single band shrinks by 18 pixels per frame and
      // reaches zero width at frame 30.
      if (animTimer < 20)
      {
        SpriteLayer.addSprite(33, 0, 169, 36, (byte)0, 2);
        SpriteLayer.addSprite(34, 7, 165, 36, (byte)0, 3);
        SpriteLayer.addSprite(35, 60, 114, 36, (byte)0, 2);
        SpriteLayer.addSprite(32, 15, 154, 36, (byte)0, 4);
      }
      if (animTimer == 21) {
        if (saveMode != 2) {
          SpriteLayer.addEffect(0, 0, 18, -1, 20, 0, 0, 0);
        } else {
          switch (storyChapter)
          {
          case 0: 
            startTextAnimation("虎牢关之战：董卓洛阳之乱后，操作檄文以达诸郡。各镇诸侯皆起兵相应共伐董卓。众军来到虎牢关前。");
            break;
          case 1: 
            startTextAnimation("建安四年六月，袁绍挑选精兵10万，战马万匹，企图南下进攻许昌，官渡之战的序幕由此拉开。");
            break;
          case 2: 
            startTextAnimation("建安十三年七月，曹操亲统大军10余万收服刘表，再顺长江东进，企图击败孙权，以统一天下。面对当时严峻的局势，刘备和孙权决定联合抗曹。");
            break;
          case 3: 
            startTextAnimation("公元221年7月，刘备亲率蜀汉军队十多万人，对吴国发动了大规模的战争。孙权任命右护军、镇西将军陆逊为大都督，统率朱然、潘璋、韩当、徐盛、孙桓等部共五万人开赴前线，抵御蜀军。");
            break;
          case 4: 
            startTextAnimation("公元228年至234年，蜀汉大丞相诸葛亮对曹魏的发动了5次战役，这便是著名的诸葛亮北伐。");
          }
        }
      }
      if (animTimer > 20)
      {
        SpriteLayer.addRect((byte)1, 0, 0, (30 - animTimer) * 18, 320, true, 
          20, 0, 10);
      }
      else
      {
        SpriteLayer.addRect((byte)1, 0, 14, 176, animTimer * 5, true, 20, 0, 
          10);
        SpriteLayer.addRect((byte)1, 0, 194 - (animTimer << 2), 176, 
          animTimer * 5, true, 20, 0, 10);
      }
      // Leaves for play after frame 30; in saveMode 2 it waits until the typewriter has finished.
      if ((animTimer > 30) && ((saveMode != 2) || (!textAnimating)))
      {
        
        animTimer = 0;
        setGameState((byte)7);
      }
      animTimer += 1;
      break;
    case 19: 
      SpriteLayer.beginFrame(g, 0);
      g.translate(32, 56);
      break;
    // Mode selection (state 20): selectedItem picks which entry is redrawn offset and gets the
    // blink effect.
    case 20: 
      SpriteLayer.beginFrame(g, 0);
      g.setClip(0, 0, 240, 320);
      g.drawImage(canvas.menuBackground, 0, 0, 0);
      g.drawImage(canvas.cornerImage, 240, 320, 40);
      g.translate(32, 56);
      g.setClip(81, 65, 20, 78);
      g.drawImage(null, 81, 65, 0);
      g.setClip(109, 65, 20, 37);
      g.drawImage(null, 109, -13, 0);
      g.setClip(109, 103, 20, 39);
      g.drawImage(null, 109, 65, 0);
      switch (selectedItem)
      {
      case 0: 
        g.setClip(81, 65, 20, 78);
        g.drawImage(null, 61, 64, 0);
        canvas.drawBlinkFrame(g, 84, 51, 152);
        break;
      case 1: 
        g.setClip(109, 65, 20, 37);
        g.drawImage(null, 89, -14, 0);
        g.setClip(109, 103, 20, 39);
        g.drawImage(null, 89, 64, 0);
        canvas.drawBlinkFrame(g, 112, 51, 152);
        break;
      case 2: 
        g.setClip(141, 65, 20, 37);
        g.drawImage(null, 121, -52, 0);
        g.setClip(141, 103, 20, 39);
        g.drawImage(null, 121, 64, 0);
        canvas.drawBlinkFrame(g, 144, 51, 152);
      }
      break;
    // The chapter-list sprites are only queued here, so they appear above the backgrounds drawn
    // directly after them once drawSortedSprites runs at the end of paint.
    case 21: 
      SpriteLayer.beginFrame(g, 0);
      g.translate(32, 56);
      drawChapterList();
      g.drawImage(this.beijingImage, -32, -56, 0);
      g.setColor(255, 255, 255);
      g.setClip(0, 0, 240, 320);
      g.drawImage(this.boardImage, 240 - this.boardImage.getWidth() / 2, 
        320 - this.boardImage.getHeight() / 2, 0);
      
      break;
    // Load menu (state 23): three entries 30 pixels apart; the selected one is redrawn offset and
    // blinks.
    case 23: 
      SpriteLayer.beginFrame(g, 0);
      g.setClip(0, 0, 240, 320);
      g.drawImage(canvas.menuBackground, 0, 0, 0);
      g.setClip(65, 65, 20, 78);
      g.drawImage(null, 65, 65, 0);
      g.setClip(95, 65, 20, 37);
      g.drawImage(null, 95, -13, 0);
      g.setClip(95, 103, 20, 39);
      g.drawImage(null, 95, 65, 0);
      g.setClip(125, 65, 20, 37);
      g.drawImage(null, 125, -51, 0);
      g.setClip(125, 103, 20, 39);
      g.drawImage(null, 125, 65, 0);
      switch (selectedItem)
      {
      case 0: 
        g.setClip(65, 65, 20, 78);
        g.drawImage(null, 45, 64, 0);
        canvas.drawBlinkFrame(g, 68, 51, 152);
        break;
      case 1: 
        g.setClip(95, 65, 20, 37);
        g.drawImage(null, 75, -14, 0);
        g.setClip(95, 103, 20, 39);
        g.drawImage(null, 75, 64, 0);
        canvas.drawBlinkFrame(g, 98, 51, 152);
        break;
      case 2: 
        g.setClip(125, 65, 20, 37);
        g.drawImage(null, 105, -52, 0);
        g.setClip(125, 103, 20, 39);
        g.drawImage(null, 105, 64, 0);
        canvas.drawBlinkFrame(g, 128, 51, 152);
      }
      break;
    case 24: 
      SpriteLayer.beginFrame(g, 0);
      drawCopyConfirm();
      break;
    case 25: 
      SpriteLayer.beginFrame(g, 0);
      drawDeleteConfirm();
      break;
    case 26: 
      SpriteLayer.beginFrame(g, 0);
      try
      {
        // Reloads the shushan record on every frame of the slot screen. The read order must match
        // the writer in keyReleased state 3: two ints, a UTF name and a boolean per slot, then all
        // twelve glyph bytes. If a read fails, the error is printed and values read before the
        // failure are kept.
        RecordStore store = RecordStore.openRecordStore("shushan", true);
        if (store.getNumRecords() > 0)
        {
          ByteArrayInputStream bis = new ByteArrayInputStream(
            store.getRecord(1));
          DataInputStream dis = new DataInputStream(bis);
          for (int i = 0; i <= 3; i++)
          {
            leftScores[i] = dis.readInt();
            rightScores[i] = dis.readInt();
            canvas.slotNames[i] = dis.readUTF();
            canvas.slotSaved[i] = dis.readBoolean();
          }
          for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 3; j++) {
              slotGlyphs[i][j] = dis.readByte();
            }
          }
          dis.close();
          bis.close();
        }
        store.closeRecordStore();
      }
      catch (Exception e)
      {
        e.printStackTrace();
        System.out.println("Can't load Role RMS");
      }
      drawScoreboard(g);
      
      break;
    // Name entry shows a 4 x 7 window of the glyph sheet starting at row scrollRow, the up to
    // three chosen glyphs above it, scroll arrows and the cursor. The glyph under the cursor has
    // id cursorCol + (scrollRow + selectedItem) * 7 + 1; with scrollRow 2, selectedItem 1 and
    // cursorCol 3 that is 25, sheet cell (39, 39).
    case 27: 
      SpriteLayer.beginFrame(g, 0);
      g.drawImage(canvas.menuBackground, 120, 
        160 - canvas.menuBackground.getHeight() / 2, 17);
      g.drawImage(canvas.okImage, 0, 320, 36);
      g.translate(32, 56);
      for (int i = 0; i < 4; i++) {
        for (int j = 0; j < 7; j++) {
          SpriteLayer.addSpriteRegion(56, 24 + j * 19, 93 + i * 19, j * 13, 
            (i + canvas.scrollRow) * 13, 13, 13, 20, (byte)0, 0);
        }
      }
      for (int i = 0; i < 3; i++) {
        if (slotGlyphs[currentSlot][i] > 0) {
          SpriteLayer.addSpriteRegion(56, 30 + i * 30, 60, 
            (slotGlyphs[currentSlot][i] - 1) % 7 * 13, 
            (slotGlyphs[currentSlot][i] - 1) / 7 * 13, 
            13, 13, 20, (byte)0, 0);
        }
      }
      // The up arrow shows while the grid is scrolled down, and the down arrow while scrollRow is
      // below 4. Each arrow's frame changes every two frames.
      if (canvas.scrollRow > 0) {
        SpriteLayer.addSpriteRegion(79, 83, 83, (frameCounter / 2) % 3 * 11, 0, 
          11, 7, 20, (byte)0, 0);
      }
      if (canvas.scrollRow < 4) {
        SpriteLayer.addSpriteRegion(79, 83, 166, (frameCounter / 2) % 3 * 11, 7, 
          11, 7, 20, (byte)0, 0);
      }
      SpriteLayer.addSpriteRegion(83, 21 + canvas.cursorCol * 19, 
        90 + selectedItem * 19, this.keyHeld * 19, 0, 19, 19, 20, 
        (byte)0, 0);
      
      break;
    case 28: 
      try
      {
        if (exitImage == null) {
          exitImage = Image.createImage("/images/last1.png");
        }
      }
      catch (Exception ex) {}
      SpriteLayer.beginFrame(g, 0);
      g.drawImage(exitImage, 0, 0, 0);
      g.setClip(0, 0, 240, 320);
      g.setFont(smallFont);
      g.setColor(255, 255, 255);
      // Centres a line as wide as six characters of the width of '的'; the right shift by 1 halves
      // the spare space.
      g.drawString("是否退出游戏?", (240 - smallFont.charWidth('的') * 6) >> 1, 
        (320 - (smallFont.getHeight() << 1)) >> 1, 0);
      g.drawString("否", 3, 319, 36);
      g.drawString("是", 237, 319, 40);
      break;
    // Portal promotion: the left soft key opens gameUrl and exits, and the right soft key just
    // exits.
    case 29: 
      try
      {
        if (exitImage == null) {
          exitImage = Image.createImage("/images/last1.png");
        }
      }
      catch (Exception ex) {}
      SpriteLayer.beginFrame(g, 0);
      g.drawImage(exitImage, 0, 0, 0);
      g.setClip(0, 0, 240, 320);
      g.setFont(smallFont);
      g.setColor(255, 255, 255);
      g.drawString("更多精彩游戏", (240 - smallFont.charWidth('的') * 6) >> 1, 
        ((320 - (smallFont.getHeight() << 1)) >> 1) - 30, 0);
      g.drawString("尽在游戏频道", (240 - smallFont.charWidth('的') * 6) >> 1, 
        (320 - (smallFont.getHeight() << 1)) >> 1, 0);
      g.drawString("wap.portal.example", (240 - smallFont.charWidth('的') * 6) >> 1, 
        ((320 - (smallFont.getHeight() << 1)) >> 1) + 30, 0);
      g.drawString("确定", 3, 319, 36);
      g.drawString("退出", 237, 319, 40);
      break;
    // Visit-portal confirmation: the left soft key opens gameUrl and exits, and the right soft key
    // returns to the main menu.
    case 30: 
      try
      {
        if (exitImage == null) {
          exitImage = Image.createImage("/images/last1.png");
        }
      }
      catch (Exception ex) {}
      SpriteLayer.beginFrame(g, 0);
      g.setFont(smallFont);
      g.drawImage(exitImage, 0, 0, 0);
      g.setColor(255, 255, 255);
      g.drawString("访问游戏频道", (240 - smallFont.charWidth('的') * 6) >> 1, 
        (320 - (smallFont.getHeight() << 1)) >> 1, 0);
      g.drawString("并退出游戏？", (240 - smallFont.charWidth('的') * 5) >> 1, 
        ((320 - (smallFont.getHeight() << 1)) >> 1) + 30, 0);
      g.drawString("确认", 2, 318, 36);
      g.drawString("返回", 238, 318, 40);
      break;
    // Asks whether to leave play for the main menu; the answer is handled in keyReleased state 32.
    case 32: 
      SpriteLayer.beginFrame(g, 0);
      
      g.setColor(-1);
      g.drawString("确定返回主菜单?", 120, 160, 17);
      g.drawString("是", 1, 319, 36);
      g.drawString("否", 239, 319, 40);
      break;
    // Shown when the chosen slot has no save. The left soft key starts the slot anyway, and the
    // right soft key goes back to the slot list.
    case 35: 
      SpriteLayer.beginFrame(g, 0);
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      g.setColor(255, 255, 255);
      g.drawString("无存档是否", 120, 160, 17);
      g.drawString("开启新游戏", 120, 182, 17);
      g.drawString("确定", 0, 320, 36);
      g.drawString("返回", 240, 320, 40);
      break;
    // Error screen. In keyPressed, -6, -7 and key code 8 all exit.
    case 88: 
      g.setColor(65280);
      g.drawLine(0, 70, 240, 70);
      this.textLines = wrapText(this.errorMessage, 190);
      g.setClip(0, 70, 240, 320);
      for (int i = 0; i < this.textLines.length; i++) {
        g.drawString(this.textLines[i], 120, 73 + 
          i * smallFont.getHeight() - this.aboutScrollY, 17);
      }
      g.setColor(16711680);
      g.drawString("确定", 2, 320 - smallFont.getHeight() - 5, 0);
      g.drawString("退出", 
        240 - smallFont.stringWidth("退出"), 320 - 
        smallFont.getHeight() - 5, 0);
      break;
    default: 
      break;
    }
    // With the origin still moved by (32, 56), drawing at (-32, -56) starts at the screen's
    // top-left. These images are drawn directly, so sprites queued this frame appear on top of
    // them; the two scores go at y -17 and -34.
    if (gameState == 7)
    {
      g.setClip(-32, -56, 240, 320);
      g.drawImage(this.menuBackground, -32, -56, 0);
      g.drawImage(this.beijingImage, -32, -56, 0);
      g.drawImage(this.boardImage,  -32, -56, 0);
      g.drawImage(this.background2Image, 50, -37, 0);
      g.drawImage(this.bottomImage,  -32,230, 0);
      drawNumber(g, leftScores[currentSlot], 90,-17);
      drawNumber(g, rightScores[currentSlot], 90, -34);
      g.setClip(-32, -56, 300, 380);
    }
    g.translate(0, 0);
    // The typewriter is queued here whatever the state, so it draws on any screen while
    // textAnimating is true.
    if (textAnimating) {
      drawTypewriterText();
    }
    // Queued sprites are drawn only after everything drawn directly, so they end up on top.
    SpriteLayer.flush();
    drawSortedSprites(g);
  }
  
  /**
   * Draws the loading screen and counts it down. A white arc of arcAngle degrees covers part of
   * the loading rim and shrinks by 3 degrees per frame. Starting at 180, the angle reaches 6 on
   * the 58th frame, which completes loading.
   */
  private void drawLoadingScreen(Graphics g)
  {
    g.setColor(16777215);
    g.fillRect(-32, -56, 240, 320);
    g.setClip(-32, -56, 240, 320);
    g.drawImage(this.loadingWordImage, 
      120 - this.loadingWordImage.getWidth() / 2 - 32, 
      160 - this.loadingWordImage.getHeight() / 2 - 56 - 70, 0);
    
    g.drawImage(this.loadingRimImage, 
      120 - this.loadingRimImage.getWidth() / 2 - 32, 
      160 - this.loadingRimImage.getHeight() / 2 - 26, 0);
    g.setColor(16777215);
    g.fillArc(8, 
      160 - this.loadingRimImage.getHeight() / 2 - 26 + 70 - 80, 160, 
      160, 0, this.arcAngle);
    
    // Advance the loading arc, wrapped into 0..359
    int angle = arcAngle - 3;
    while (true)
    {
      if (angle < 0) {
        angle += 360;
      }
      if (angle < 360) {
        break;
      }
      angle -= 360;
    }
    arcAngle = angle;
    g.setClip(0, 0, 240, 320);
    // At angle 6 the load finishes: all sprites are cleared, the board is reset, the slot summary
    // is saved in saveMode 2 and any pending board animation is finished. Play then begins, and
    // 180 is restored for the next load.
    if (arcAngle - 3 == 3)
    {
      for (int i = 0; i < SpriteLayer.sprites.length; i++) {
        SpriteLayer.releaseSprite(i);
      }
      this.boardController.reset();
      animTimer = 0;
      if (saveMode == 2) {
        saveSlotSummary(lastSlot);
      }
      if (this.boardController.pendingAnim != null)
      {
        this.boardController.pendingAnim.finish();
        this.boardController.pendingAnim = null;
      }
      setGameState((byte)7);
      arcAngle = 180;
    }
  }
  
  /**
   * Draws the publisher text on the backdrop and re-wraps it every frame to the screen width less
   * two characters. Lines start 30 pixels down, move by aboutScrollY and are clipped to a window
   * below the title.
   */
  private void drawAboutScreen(Graphics g)
  {
    if (this.backdropImage == null) {
      try
      {
        this.backdropImage = Image.createImage("/images/abb.png");
      }
      catch (Exception ex) {}
    }
    g.drawImage(this.backdropImage, 0, 0, 0);
    
    g.setColor(0, 0, 0);
    g.setClip(0, 0, 240, 320);
    g.drawString("游戏关于", 120, 0, 17);
    
    g.setColor(0, 0, 0);
    g.setClip(0, 30, 240, smallFont.getHeight() + 220);
    this.aboutText = new String[] {
      "发行：\n示例互动娱乐有限公司\n邮箱：service@publisher.example\n客服电话：000-00000000\n" };
    
    this.textLines = wrapText(this.aboutText[0], 240 - 
      smallFont.stringWidth("关于"));
    g.setFont(smallFont);
    for (int i = 0; i < this.textLines.length; i++) {
      g.drawString(this.textLines[i], 10, 
        i * smallFont.getHeight() + 30 - this.aboutScrollY, 0);
    }
    g.setColor(0, 0, 0);
    g.setClip(0, 0, 240, 320);
    SpriteLayer.addText((byte)4, "返回", 195, 288, 20, 16777215, 111);
  }
  
  /**
   * Uses the same layout as the about screen for the key and rule help, scrolled by helpScrollY.
   */
  private void drawHelpScreen(Graphics g)
  {
    if (this.backdropImage == null) {
      try
      {
        this.backdropImage = Image.createImage("/images/abb.png");
      }
      catch (Exception ex) {}
    }
    g.drawImage(this.backdropImage, 0, 0, 0);
    
    g.setColor(0, 0, 0);
    g.setClip(0, 0, 240, 320);
    g.drawString("游戏帮助", 120, 0, 17);
    
    g.setColor(0, 0, 0);
    g.setClip(0, 30, 240, smallFont.getHeight() + 220);
    this.helpText = new String[] {
      "支持手动滚屏\n按键说明\n数字键4,6/方向键左右,左右移动光标\n数字键2,8/方向键上下,上下移动光标\n右软键取消选择,左软键确定/游戏菜单\n数字键5-走棋\n星号键悔棋,只能悔一步\n游戏规则\n玩家先走,吃掉对方棋子“将”,则胜利进入下一局\n提示:玩家没有输入姓名则无法保存" };
    
    this.textLines = wrapText(this.helpText[0], 240 - 
      smallFont.stringWidth("关于"));
    g.setFont(smallFont);
    for (int i = 0; i < this.textLines.length; i++) {
      g.drawString(this.textLines[i], 10, 
        i * smallFont.getHeight() + 30 - this.helpScrollY, 0);
    }
    g.setColor(0, 0, 0);
    g.setClip(0, 0, 240, 320);
    SpriteLayer.addText((byte)4, "返回", 195, 288, 20, 16777215, 111);
  }
  
  /**
   * Draws three option columns 25 pixels apart and highlights column animTimer. Each option gets a
   * red dot at y 96 when it is on or y 139 when it is off.
   */
  private void drawOptionsScreen(Graphics g)
  {
    g.setClip(0, 0, 240, 320);
    g.drawImage(this.menuBackground, 0, 0, 0);
    g.drawImage(this.cornerImage, 240, 320, 40);
    g.drawImage(null, 120, 160 - ((Image)null).getHeight() / 2, 17);
    g.translate(32, 56);
    for (int i = 0; i < 3; i++)
    {
      g.setClip(70 + i * 25, 58, 16, 26);
      g.drawImage(null, 70 + i * 25, 38 - i * 26 + 20, 0);
      g.setClip(70 + i * 25, 113, 16, 13);
      g.drawImage(null, 70 + i * 25, 35, 0);
      g.setClip(70 + i * 25, 150, 16, 13);
      g.drawImage(null, 70 + i * 25, 59, 0);
      if (animTimer == i)
      {
        g.setClip(70 + i * 25, 58, 16, 26);
        g.drawImage(null, 70 + i * 25 - 16, 38 - i * 26 + 20, 0);
        g.setClip(70 + i * 25, 113, 16, 13);
        g.drawImage(null, 70 + i * 25 - 16, 35, 0);
        g.setClip(70 + i * 25, 150, 16, 13);
        g.drawImage(null, 70 + i * 25 - 16, 59, 0);
      }
    }
    g.setClip(0, 0, 240, 320);
    g.setColor(255, 0, 0);
    if (musicOn) {
      g.fillArc(75, 96, 4, 4, 0, 360);
    } else {
      g.fillArc(75, 139, 4, 4, 0, 360);
    }
    if (sfxOn) {
      g.fillArc(101, 96, 4, 4, 0, 360);
    } else {
      g.fillArc(101, 139, 4, 4, 0, 360);
    }
    if (vibrationOn) {
      g.fillArc(127, 96, 4, 4, 0, 360);
    } else {
      g.fillArc(127, 139, 4, 4, 0, 360);
    }
    if (this.optionFlags[0]) {
      g.drawImage(null, 68, 91, 0);
    } else {
      g.drawImage(null, 68, 134, 0);
    }
    if (this.optionFlags[1]) {
      g.drawImage(null, 95, 91, 0);
    } else {
      g.drawImage(null, 95, 134, 0);
    }
    if (this.optionFlags[2]) {
      g.drawImage(null, 120, 91, 0);
    } else {
      g.drawImage(null, 120, 134, 0);
    }
  }
  
  /**
   * Handles key presses per state: it moves cursors, changes option values and handles back keys,
   * while most confirmations only set keyHeld and are committed on release. The negative codes
   * pair with the number keys: -1 with 2, -2 with 8, -3 with 4, -4 with 6 and -5 with 5. -6
   * usually confirms and -7 usually backs out.
   */
  public final void keyPressed(int keyCode)
  {
    switch (gameState)
    {
    // Any key during an intro logo skips to the next one. runIntroScreen takes the same path,
    // sending KEY_NUM0 when a logo's time is up.
    case -5: 
      setGameState((byte)-3);
      return;
    case -3: 
      setGameState((byte)-4);
      return;
    case -4: 
      setGameState((byte)-6);
      return;
    // The last logo leads to the splash screen (-2).
    case -6: 
      setGameState((byte)-2);
      this.boardController.setState(4);
      return;
    case 2: 
      if (this.menuActive) {
        switch (keyCode)
        {
        case KEY_NUM8: 
        case -4: 
        case -2: 
          // Five menu entries that wrap: down from 4 gives 0, and up from 0 gives 4. Confirm does
          // nothing here; keyReleased acts on it.
          selectedItem = (selectedItem <= 3 ? selectedItem + 1 : 0);
          return;
        case KEY_NUM2: 
        case -3: 
        case -1: 
          selectedItem = (selectedItem > 0 ? selectedItem - 1 : 4);
          return;
        case KEY_NUM5: 
        case -5: 
        case -6: 
          return;
        }
      }
      return;
    case 3: 
      switch (keyCode)
      {
      case KEY_NUM8: 
      case -2: 
        // The in-game menu has four entries, 0..3, which wrap the same way.
        selectedItem = (selectedItem <= 2 ? selectedItem + 1 : 0);
        return;
      case KEY_NUM2: 
      case -1: 
        selectedItem = (selectedItem > 0 ? selectedItem - 1 : 3);
        return;
      case KEY_NUM5: 
      case -5: 
      case -6: 
        return;
      }
      return;
    // Options: left and right choose column animTimer (0..2, wrapping), up and down set
    // toggleState and that column's flag, and confirm copies toggleState into the column's
    // setting. The value applied is the last up/down choice, even if it was made in another
    // column.
    case 4: 
      switch (keyCode)
      {
      case KEY_NUM8: 
      case -2: 
        toggleState = false;
        optionFlags[animTimer] = false;
        return;
      case KEY_NUM2: 
      case -1: 
        toggleState = true;
        optionFlags[animTimer] = true;
        return;
      case KEY_NUM6: 
      case -4: 
        if (animTimer < 2)
        {
          animTimer += 1;
          return;
        }
        animTimer = 0;
        return;
      case KEY_NUM4: 
      case -3: 
        if (animTimer > 0)
        {
          animTimer -= 1;
          return;
        }
        animTimer = 2;
        return;
      case KEY_NUM5: 
      case -5: 
      case -6: 
        switch (animTimer)
        {
        // Switching music on calls setState(4) on the board. Switching it off calls showMenu
        // unless the options were opened from play (state 7).
        case 0: 
          musicOn = toggleState;
          if (musicOn)
          {
            boardController.setState(4);
          }
          else if (previousState != 7)
          {
            boardController.showMenu();
          }
          break;
        case 1: 
          sfxOn = toggleState;
          
          break;
        case 2: 
          vibrationOn = toggleState;
          break;
        }
        return;
      // Back returns to whichever state opened the options.
      case -11: 
      case -7: 
        animTimer = 0;
        setGameState(previousState);
        return;
      }
      return;
    case 5: 
      switch (keyCode)
      {
      // Down lowers the offset by one line height, which moves the text down; up does the reverse,
      // and neither is bounded.
      case -2: 
        helpScrollY -= smallFont.getHeight();
        return;
      case -1: 
        helpScrollY += smallFont.getHeight();
        return;
      case -11: 
      case -7: 
        this.backdropImage = null;
        this.helpScrollY = 0;
        animTimer = 0;
        setGameState(previousState);
        return;
      }
      return;
    case 6: 
      switch (keyCode)
      {
      case -2: 
        aboutScrollY -= smallFont.getHeight();
        break;
      case -1: 
        aboutScrollY += smallFont.getHeight();
        break;
      case -11: 
      case -7: 
        this.backdropImage = null;
        this.aboutScrollY = 0;
        setGameState(previousState);
        return;
      }
      return;
    case 7: 
      if (inputLocked) {
        return;
      }
      // The board sees every key first. The right soft key then also moves the cursor to the
      // coordinates stored in ChessBoard.board[0].
      this.boardController.handleKey(keyCode);
      switch (keyCode)
      {
      case -7: 
        ChessBoard.selectedIndex = 32;
        ChessBoard.cursorX = ((byte)ChessBoard.board[0][0]);
        ChessBoard.cursorY = ((byte)ChessBoard.board[0][1]);
      }
      return;
    // State 8 keeps a three-entry selection in animTimer. Confirm goes to state 19, the main menu
    // or loading for entries 2, 1 and 0.
    case 8: 
      switch (keyCode)
      {
      case -2: 
      case KEY_NUM8: 
        animTimer = (animTimer + 1 < 3 ? animTimer + 1 : 0);
        return;
      case -1: 
      case KEY_NUM2: 
        animTimer = (animTimer - 1 >= 0 ? animTimer - 1 : 2);
        return;
      case -5: 
      case -6: 
      case KEY_NUM5: 
        switch (animTimer)
        {
        case 2: 
          setGameState((byte)19);
          break;
        case 1: 
          setGameState((byte)2);
          break;
        case 0: 
          setGameState((byte)1);
        }
        return;
      }
      return;
    // Mode selection: left and right switch between entries 0 and 1 without wrapping. Confirm
    // records saveMode now, and keyReleased opens the slot list.
    case 20: 
      switch (keyCode)
      {
      case -7: 
        setGameState((byte)2);
        selectedItem = 0;
        return;
      case -4: 
      case KEY_NUM6: 
        if (selectedItem == 0)
        {
          selectedItem = 1;
        }
        return;
      case -3: 
      case KEY_NUM4: 
        if (selectedItem == 1)
        {
          selectedItem = 0;
        }
        return;
      case -5: 
      case -6: 
      case KEY_NUM5: 
        keyHeld = 1;
        saveMode = (byte)selectedItem;
        switch (selectedItem)
        {
        case 1: 
          toggleState = true;
          break;
        }
        return;
      }
      return;
    // Chapter list: five rows that wrap; left shows the first page and right the second.
    case 21: 
      switch (keyCode)
      {
      case -1: 
      case KEY_NUM2: 
        selectedItem = (selectedItem > 0 ? selectedItem - 1 : 4);
        return;
      case -2: 
      case KEY_NUM8: 
        selectedItem = (selectedItem <= 3 ? selectedItem + 1 : 0);
        return;
      case -3: 
      case KEY_NUM4: 
        toggleState = true;
        return;
      case -4: 
      case KEY_NUM6: 
        toggleState = false;
        return;
      case -5: 
      case -6: 
      case KEY_NUM5: 
        keyHeld = 1;
        // Only chapters up to lastUnlockedChapter can be started.
        chosenChapter = (selectedItem + (toggleState ? 0 : 5));
        if (chosenChapter <= lastUnlockedChapter) {
          setGameState((byte)1);
        }
        return;
      case -7: 
        setGameState((byte)2);
        selectedItem = 1;
        return;
      }
      return;
    // Load menu: three entries that wrap in both directions.
    case 23: 
      switch (keyCode)
      {
      case -4: 
      case KEY_NUM6: 
        selectedItem = (selectedItem <= 1 ? selectedItem + 1 : 0);
        break;
      case -3: 
      case KEY_NUM4: 
        selectedItem = (selectedItem > 0 ? selectedItem - 1 : 2);
        break;
      case -5: 
      case -6: 
      case KEY_NUM5: 
        keyHeld = 1;
        break;
      case -7: 
        setGameState((byte)20);
        selectedItem = 0;
        break;
      }
      return;
    case 24: 
    case 25: 
      switch (keyCode)
      {
      case -2: 
      case KEY_NUM8: 
        // While no target is chosen, up and down move among the four slots and step once more past
        // the copy source. With copySourceSlot 1 and selectedItem 0, down lands on 1, which is the
        // source, so it moves on to 2.
        if (selectedSlot == 4)
        {
          selectedItem = (selectedItem <= 2 ? selectedItem + 1 : 0);
          if (selectedItem == copySourceSlot)
          {
            selectedItem = (selectedItem <= 2 ? selectedItem + 1 : 0);
          }
          return;
        }
        // Once a target is chosen, up and down switch the yes/no answer instead: 0 means yes, 1
        // means no. It also sets the highlight x as 63 + 32*confirmAnswer.
        confirmAnswer = 1;
        return;
      case -1: 
      case KEY_NUM2: 
        if (selectedSlot == 4)
        {
          selectedItem = (selectedItem > 0 ? selectedItem - 1 : 3);
          if (selectedItem == copySourceSlot)
          {
            selectedItem = (selectedItem > 0 ? selectedItem - 1 : 3);
          }
          return;
        }
        confirmAnswer = 0;
        return;
      case -5: 
      case -6: 
      case KEY_NUM5: 
        keyHeld = 1;
        return;
      // Back cancels the whole copy or delete and returns to mode selection.
      case -7: 
        setGameState((byte)20);
        selectedSlot = 4;
        copySourceSlot = 4;
        confirmAnswer = 1;
        selectedItem = 0;
        return;
      }
      return;
    case 26: 
      switch (keyCode)
      {
      case KEY_NUM6: 
      case -2: 
        // Moves currentSlot through 0..3 with wraparound; while no target is chosen, selectedItem
        // follows the same way.
        currentSlot += 1;
        if (currentSlot > 3) {
          currentSlot = 0;
        }
        if (selectedSlot == 4)
        {
          selectedItem = (selectedItem <= 2 ? selectedItem + 1 : 0);
          if (selectedItem == copySourceSlot) {
            selectedItem = (selectedItem <= 2 ? selectedItem + 1 : 0);
          }
        }
        else
        {
          confirmAnswer = 1;
        }
        break;
      case KEY_NUM4: 
      case -1: 
        currentSlot -= 1;
        if (currentSlot < 0) {
          currentSlot = 3;
        }
        if (selectedSlot == 4)
        {
          selectedItem = (selectedItem > 0 ? selectedItem - 1 : 3);
          if (selectedItem == copySourceSlot) {
            selectedItem = (selectedItem > 0 ? selectedItem - 1 : 3);
          }
        }
        else
        {
          confirmAnswer = 0;
        }
        break;
      case -5: 
      case -6: 
      case KEY_NUM5: 
        keyHeld = 1;
        break;
      case -7: 
        setGameState((byte)2);
        currentSlot = 0;
        selectedSlot = 4;
        copySourceSlot = 4;
        confirmAnswer = 1;
        selectedItem = 0;
      }
      return;
    case 27: 
      switch (keyCode)
      {
      // Left and right wrap the glyph column and the surnameTable column together. Up and down
      // move the row cursor first and scroll once it sits at row 3 or 0.
      case KEY_NUM6: 
      case -4: 
        surnameColumn = (surnameColumn >= 6 ? 0 : surnameColumn + 1);
        cursorCol = ((byte)(cursorCol >= 6 ? 0 : cursorCol + 1));
        return;
      case KEY_NUM4: 
      case -3: 
        surnameColumn = (surnameColumn <= 0 ? 6 : surnameColumn - 1);
        cursorCol = ((byte)(cursorCol <= 0 ? 6 : cursorCol - 1));
        return;
      case KEY_NUM8: 
      case -2: 
        if (selectedItem < 3) {
          selectedItem += 1;
        } else {
          scrollRow = ((byte)(scrollRow >= 6 ? 6 : scrollRow + 1));
        }
        // surnameRow is tracked separately from scrollRow/selectedItem and is clamped to 0..9 to
        // match surnameTable.
        surnameRow = (surnameRow >= 9 ? 9 : surnameRow + 1);
        return;
      case KEY_NUM2: 
      case -1: 
        if (selectedItem > 0) {
          selectedItem -= 1;
        } else {
          scrollRow = ((byte)(scrollRow <= 0 ? 0 : scrollRow - 1));
        }
        surnameRow = (surnameRow <= 0 ? 0 : surnameRow - 1);
        return;
      case -7: 
        return;
      // The left soft key leaves name entry: to loading in saveMode 0 or 2, or to the chapter list
      // in saveMode 1.
      case -6: 
        switch (saveMode)
        {
        case 0: 
          setGameState((byte)1);
          break;
        case 1: 
          setGameState((byte)21);
          break;
        case 2: 
          setGameState((byte)1);
          break;
        }
        return;
      case -5: 
      case KEY_NUM5: 
        // Fills the first empty one of the three glyph positions with the id under the cursor and
        // appends the matching surnameTable character. When all three are set, only keyHeld
        // changes.
        if (slotGlyphs[currentSlot][0] == 0)
        {
          slotGlyphs[currentSlot][0] = ((byte)(cursorCol + 
            (scrollRow + selectedItem) * 7 + 1));
          slotNames[currentSlot] = surnameTable[surnameRow][surnameColumn];
        }
        else if (slotGlyphs[currentSlot][1] == 0)
        {
          slotGlyphs[currentSlot][1] = ((byte)(cursorCol + 
            (scrollRow + selectedItem) * 7 + 1));
          slotNames[currentSlot] = (slotNames[currentSlot] + 
            surnameTable[surnameRow][surnameColumn]);
        }
        else if (slotGlyphs[currentSlot][2] == 0)
        {
          slotGlyphs[currentSlot][2] = ((byte)(cursorCol + 
            (scrollRow + selectedItem) * 7 + 1));
          slotNames[currentSlot] = (slotNames[currentSlot] + 
            surnameTable[surnameRow][surnameColumn]);
        }
        this.keyHeld = 1;
        return;
      // Key -8 removes the last filled glyph and name character. Because every surnameTable entry
      // is one char, the name length equals the glyph count, so the substring cuts line up.
      case -8: 
        if (slotGlyphs[currentSlot][2] > 0)
        {
          slotGlyphs[currentSlot][2] = 0;
          slotNames[currentSlot] = slotNames[currentSlot].substring(0, 2);
          return;
        }
        if (slotGlyphs[currentSlot][1] > 0)
        {
          slotGlyphs[currentSlot][1] = 0;
          slotNames[currentSlot] = slotNames[currentSlot].substring(0, 1);
          return;
        }
        if (slotGlyphs[currentSlot][0] > 0) {
          slotGlyphs[currentSlot][0] = 0;
          slotNames[currentSlot] = "";
        }
      }
      return;
    case 88: 
      switch (keyCode)
      {
      case -6: 
      case 8: 
        GameMIDlet.exit();
        return;
      case -7: 
        GameMIDlet.exit();
        return;
      }
      return;
    }
  }
  
  /**
   * Clears keyHeld first so pressed visuals end on release. It then commits the choices made by
   * keyPressed: menu selections, saves, copies, deletes and slot starts.
   */
  public final void keyReleased(int keyCode)
  {
    this.keyHeld = 0;
    switch (gameState)
    {
    // Releases during the column drop do nothing; every listed key just breaks.
    case -7: 
      switch (keyCode)
      {
      case KEY_NUM0: 
      case KEY_NUM1: 
      case KEY_NUM2: 
      case KEY_NUM3: 
      case KEY_NUM4: 
      case KEY_NUM5: 
      case KEY_NUM6: 
      case KEY_NUM7: 
      case KEY_NUM8: 
      case KEY_NUM9: 
      case -7: 
      case -6: 
      case -5: 
      case -4: 
      case -3: 
      case -2: 
      case -1: 
        break;
      }
      return;
    case -2: 
      switch (keyCode)
      {
      case KEY_NUM5: 
      case -5: 
        // The splash accepts confirm only after its animation (animTimer above 85), then starts
        // the column drop with the cursor at 0.
        if (animTimer > 85)
        {
          animTimer = 0;
          selectedItem = 0;
          setGameState((byte)-7);
        }
        break;
      }
      return;
    case 2: 
      if (menuActive) {
        switch (keyCode)
        {
        case -5: 
        case -6: 
          menuActive = false;
          // Main menu: 0 opens the slot list with saveMode 0, 1 opens help, 2 about, 3 the
          // visit-portal prompt and 4 the exit prompt. Clearing menuActive makes the menu ignore
          // keys until paint sets it again.
          switch (selectedItem)
          {
          case 0: 
            selectedItem = 0;
            saveMode = 0;
            setGameState((byte)26);
            selectedItem = 0;
            break;
          case 1: 
            setGameState((byte)5);
            break;
          case 2: 
            setGameState((byte)6);
            break;
          case 3: 
            if (gameState != 28) {
              setGameState((byte)30);
            }
            break;
          case 4: 
            if (gameState != 30) {
              setGameState((byte)28);
            }
            break;
          case 5: 
            try
            {
              GameMIDlet.midlet.platformRequest(this.gameUrl);
            }
            catch (ConnectionNotFoundException e)
            {
              e.printStackTrace();
            }
          }
          break;
        default: 
          return;
        }
      }
      break;
    case 3: 
      switch (keyCode)
      {
      case -5: 
      case -6: 
      case KEY_NUM5: 
        switch (selectedItem)
        {
        // Resume: drops the menu images and returns to play.
        case 0: 
          this.backdropImage = null;
          this.gameMenuImage = null;
          this.pointerImage = null;
          setGameState((byte)7);
          return;
        case 3: 
          setGameState((byte)32);
          return;
        case 1: 
          setGameState((byte)5);
          return;
        // Writes the current slot into saveData at position lastSlot in the active layout. If the
        // slot has a name, it is marked saved, the saved effect is queued once, and the shushan
        // record is rewritten with all four slots in the order state 26 reads back. An unnamed
        // slot gets only the saveData write.
        case 2: 
          switch (saveMode)
          {
          case 0: 
            saveSlotBoard(lastSlot);
            break;
          case 1: 
            saveSlotBoard(lastSlot);
            break;
          case 2: 
            saveSlotSummary(lastSlot);
          }
          if ((!slotNames[currentSlot].equals("")) && (slotSaved[currentSlot]))
          {
            SpriteLayer.addEffect(95, 225, 17, -1, 5, 0, 0, 100);
          }
          if (!slotNames[currentSlot].equals(""))
          {
            if (!slotSaved[currentSlot]) {
              SpriteLayer.addEffect(95, 225, 17, -1, 5, 0, 0, 100);
            }
            slotSaved[currentSlot] = true;
            try
            {
              RecordStore rs = RecordStore.openRecordStore(
                "shushan", true);
              
              ByteArrayOutputStream bos = new ByteArrayOutputStream();
              DataOutputStream dos = new DataOutputStream(bos);
              for (int i = 0; i <= 3; i++)
              {
                dos.writeInt(leftScores[i]);
                dos.writeInt(rightScores[i]);
                dos.writeUTF(this.slotNames[i]);
                dos.writeBoolean(this.slotSaved[i]);
              }
              for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 3; j++)
                {
                  dos.writeByte(slotGlyphs[i][j]);
                  System.out.println("save=" + slotGlyphs[i][j]);
                }
              }
              byte[] buf = bos.toByteArray();
              // Replaces record 1 when the store already has a record; otherwise adds one, which
              // in a new store becomes record 1.
              if (rs.getNumRecords() > 0) {
                rs.setRecord(1, buf, 0, buf.length);
              } else {
                rs.addRecord(buf, 0, buf.length);
              }
              bos.close();
              rs.closeRecordStore();
            }
            catch (Exception e)
            {
              e.printStackTrace();
              System.out.println("Can't save Role RMS");
            }
          }
          break;
        default: 
          return;
        }
      }
      break;
    case 7: 
      switch (keyCode)
      {
      case -6: 
        // In play, the left soft key opens the in-game menu on release.
        setGameState((byte)3);
        break;
      }
      return;
    // Any key release in state 8 exits the MIDlet.
    case 8: 
      GameMIDlet.exit();
      break;
    case 21: 
      break;
    case 20: 
      switch (keyCode)
      {
      case -5: 
      case -6: 
      case KEY_NUM5: 
        // Commits the mode chosen in state 20 and opens the slot list at entry 0.
        saveMode = (byte)selectedItem;
        setGameState((byte)26);
        selectedItem = 0;
      }
      return;
    case 23: 
      switch (keyCode)
      {
      case -5: 
      case -6: 
      case KEY_NUM5: 
        // Reloads saveData before the list is shown, so copies and deletes work on stored data.
        // Entry 0 opens the slot list, 1 copy and 2 delete.
        readSaveRecord();
        switch (selectedItem)
        {
        case 0: 
          setGameState((byte)26);
          break;
        case 1: 
          setGameState((byte)24);
          break;
        case 2: 
          setGameState((byte)25);
        }
        selectedItem = 0;
      }
      return;
    case 24: 
      switch (keyCode)
      {
      case -6: 
      case -5: 
      case KEY_NUM5: 
        // Three-step copy: the first confirm picks the source, the second the target, the third
        // applies the copy only when confirmAnswer is 0 (yes). The slot value 4 means not chosen.
        if (copySourceSlot == 4)
        {
          copySourceSlot = ((byte)selectedItem);
          selectedItem = 0;
        }
        else if (selectedSlot == 4)
        {
          selectedSlot = ((byte)selectedItem);
        }
        else
        {
          // Copies the whole source slot to the target in the active layout and writes the record;
          // answering no just clears the choices.
          if (confirmAnswer == 0) {
            switch (saveMode)
            {
            case 0: 
              for (int i = 0; i < 45; i++) {
                saveData[(selectedSlot * 45 + 49 + i)] = 
                  saveData[(copySourceSlot * 45 + 49 + i)];
              }
              break;
            case 1: 
              for (int i = 0; i < 43; i++) {
                saveData[(selectedSlot * 43 + 229 + i)] = 
                  saveData[(copySourceSlot * 43 + 229 + i)];
              }
              break;
            case 2: 
              for (int i = 0; i < 12; i++) {
                saveData[(selectedSlot * 12 + 1 + i)] = 
                  saveData[(copySourceSlot * 12 + 1 + i)];
              }
              break;
            }
            writeSaveRecord();
            confirmAnswer = 1;
          }
          selectedSlot = 4;
          copySourceSlot = 4;
          selectedItem = 0;
        }
      }
      return;
    case 25: 
      switch (keyCode)
      {
      case -6: 
      case -5: 
      case KEY_NUM5: 
        // The first confirm chooses the slot and the second applies. Only the slot's first byte is
        // zeroed; drawSaveSlots treats a slot as empty when that byte is 0, so the slot's other
        // bytes stay in the record.
        if (selectedSlot == 4)
        {
          selectedSlot = ((byte)selectedItem);
        }
        else
        {
          if (confirmAnswer == 0)
          {
            switch (saveMode)
            {
            case 0: 
              saveData[(selectedSlot * 45 + 49)] = 0;
              break;
            case 1: 
              saveData[(selectedSlot * 43 + 229)] = 0;
              break;
            case 2: 
              saveData[(selectedSlot * 12 + 1)] = 0;
            }
            writeSaveRecord();
            confirmAnswer = 1;
            selectedSlot = 4;
          }
          selectedSlot = 4;
          selectedItem = 0;
        }
      }
      return;
    case 26: 
      switch (keyCode)
      {
      case -6: 
      case -5: 
        // Only a named slot that has been saved starts directly: its chapter progress comes from
        // saveData[0] and it goes to loading. Any other slot goes to the no-save prompt (35).
        if ((!slotNames[currentSlot].equals("")) && (slotSaved[currentSlot]))
        {
          lastSlot = (byte)currentSlot;
          // saveData holds whatever was last read or written; the record the constructor creates
          // is all zero.
          lastUnlockedChapter = saveData[0];
          switch (saveMode)
          {
          case 0: 
            if (slotSaved[currentSlot]) {
              setGameState((byte)1);
            } else {
              setGameState((byte)27);
            }
            break;
          case 1: 
            if (slotSaved[currentSlot]) {
              setGameState((byte)1);
            } else {
              setGameState((byte)27);
            }
            break;
          case 2: 
            if (slotSaved[currentSlot]) {
              setGameState((byte)1);
            } else {
              setGameState((byte)27);
            }
            break;
          }
          confirmAnswer = 1;
          selectedSlot = 4;
          selectedItem = 0;
          return;
        }
        setGameState((byte)35);
        return;
      }
      return;
    case 28: 
      switch (keyCode)
      {
      case -7: 
        setGameState((byte)29);
        break;
      case -6: 
        exitImage = null;
        setGameState((byte)2);
      }
      return;
    case 29: 
      switch (keyCode)
      {
      case -7: 
        GameMIDlet.exit();
        break;
      case -6: 
        try
        {
          GameMIDlet.midlet.platformRequest(this.gameUrl);
        }
        catch (ConnectionNotFoundException e)
        {
          e.printStackTrace();
        }
        GameMIDlet.exit();
      }
      return;
    case 30: 
      switch (keyCode)
      {
      case -7: 
        exitImage = null;
        setGameState((byte)2);
        break;
      case -6: 
        try
        {
          GameMIDlet.midlet.platformRequest(this.gameUrl);
        }
        catch (ConnectionNotFoundException e)
        {
          e.printStackTrace();
        }
        GameMIDlet.exit();
      }
      return;
    case 32: 
      switch (keyCode)
      {
      // Returning to the main menu zeroes the current slot's scores, releases every sprite and
      // sets the board's showFlag to 0; both branches do the same work.
      case -6: 
        this.backdropImage = null;
        this.gameMenuImage = null;
        this.pointerImage = null;
        if ((!this.slotNames[currentSlot].equals("")) && 
          (this.slotSaved[currentSlot]))
        {
          leftScores[currentSlot] = 0;
          rightScores[currentSlot] = 0;
          selectedItem = 0;
          setGameState((byte)2);
          SpriteLayer.releaseAll();
          this.boardController.showFlag = 0;
        }
        else
        {
          leftScores[currentSlot] = 0;
          rightScores[currentSlot] = 0;
          selectedItem = 0;
          this.boardController.showFlag = 0;
          setGameState((byte)2);
          SpriteLayer.releaseAll();
        }
        break;
      case -7: 
        setGameState((byte)3);
      }
      return;
    case 35: 
      switch (keyCode)
      {
      // Starts the slot even without a save: a slot never saved goes to name entry (27), and a
      // saved one goes to loading.
      case -6: 
        lastSlot = (byte)currentSlot;
        lastUnlockedChapter = saveData[0];
        switch (saveMode)
        {
        case 0: 
          if (slotSaved[currentSlot]) {
            setGameState((byte)1);
          } else {
            setGameState((byte)27);
          }
          break;
        case 1: 
          if (slotSaved[currentSlot]) {
            setGameState((byte)1);
          } else {
            setGameState((byte)27);
          }
          break;
        case 2: 
          if (slotSaved[currentSlot]) {
            setGameState((byte)1);
          } else {
            setGameState((byte)27);
          }
          break;
        }
        confirmAnswer = 1;
        selectedSlot = 4;
        selectedItem = 0;
        return;
      case -7: 
        // Runs the confirm branch for its side effects (lastSlot, lastUnlockedChapter, cursor resets),
        // then overrides the state so the player stays on the slot list.
        keyReleased(-6);
        setGameState((byte)26);
        return;
      }
      return;
    }
  }
  
  /**
   * Insertion-sorts SpriteLayer.drawOrder by depth, draws each queued sprite in that order and
   * empties the queue. Lower depth draws first, and equal depths keep queue order because the
   * comparison is strict: depths 2, 0 and 1 for sprites 0, 1 and 2 give the order 1, 2, 0.
   */
  private void drawSortedSprites(Graphics g)
  {
    for (int i = 1; i < SpriteLayer.spriteCount; i++) {
      if (SpriteLayer.depth[SpriteLayer.drawOrder[i]] < 
        SpriteLayer.depth[SpriteLayer.drawOrder[(i - 1)]])
      {
        int index = SpriteLayer.drawOrder[i];
        int j = i - 1;
        do
        {
          SpriteLayer.drawOrder[(j + 1)] = SpriteLayer.drawOrder[j];
        } while ((--j >= 0) && (SpriteLayer.depth[index] < 
          SpriteLayer.depth[SpriteLayer.drawOrder[j]]));
        SpriteLayer.drawOrder[(j + 1)] = index;
      }
    }
    for (int i = 0; i < SpriteLayer.spriteCount; i++) {
      SpriteLayer.drawSprite(g, SpriteLayer.drawOrder[i]);
    }
    // Resetting the count makes the next frame start with an empty queue.
    SpriteLayer.spriteCount = 0;
  }
  
  /**
   * Opens or creates the "save" store; a failure is ignored and leaves saveStore as it was.
   */
  private static void openSaveStore()
  {
    try
    {
      saveStore = RecordStore.openRecordStore("save", true);
    }
    catch (Exception ex) {}
  }
  
  /**
   * Writes the 12-byte summary of the current slot at position slot: glyphs at +0..+2,
   * storyChapter at +3, music at +4, a zero at +5 and the save time at +6..+11. It then writes the
   * record; for slot 2 it fills bytes 25..36.
   */
  private void saveSlotSummary(int slot)
  {
    // Reading first refreshes saveData from the store, so the whole-array write that follows keeps
    // the other slots as stored.
    readSaveRecord();
    this.calendar = Calendar.getInstance();
    this.saveData[(slot * 12 + 1)] = slotGlyphs[currentSlot][0];
    this.saveData[(slot * 12 + 2)] = slotGlyphs[currentSlot][1];
    this.saveData[(slot * 12 + 3)] = slotGlyphs[currentSlot][2];
    this.saveData[(slot * 12 + 4)] = storyChapter;
    this.saveData[(slot * 12 + 5)] = ((byte)(musicOn ? 1 : 0));
    this.saveData[(slot * 12 + 6)] = 0;
    // Year modulo 100 and the 0-based month each fit in a byte; drawSaveSlots adds 1 to the month
    // for display.
    this.saveData[(slot * 12 + 7)] = ((byte)(this.calendar.get(Calendar.YEAR) % 100));
    this.saveData[(slot * 12 + 8)] = ((byte)this.calendar.get(Calendar.MONTH));
    this.saveData[(slot * 12 + 9)] = ((byte)this.calendar.get(Calendar.DAY_OF_MONTH));
    this.saveData[(slot * 12 + 10)] = ((byte)this.calendar.get(Calendar.HOUR_OF_DAY));
    this.saveData[(slot * 12 + 11)] = ((byte)this.calendar.get(Calendar.MINUTE));
    this.saveData[(slot * 12 + 12)] = ((byte)this.calendar.get(Calendar.SECOND));
    writeSaveRecord();
  }
  
  /**
   * Writes the current slot's name glyphs, options, board and save time into the 45- or 43-byte
   * layout chosen by saveMode, then writes the record. For mode 0 and slot 1, at is 94, the board
   * starts at 101 and the time fills 133..138, which is where drawSaveSlots reads it (1 * 45 + 88
   * = 133).
   */
  private void saveSlotBoard(int slot)
  {
    readSaveRecord();
    this.calendar = Calendar.getInstance();
    // 45-byte slot layout (mode 0, from 49): +0..+2 name glyph ids (a nonzero +0 marks the slot as
    // used), +3 sound effects, +4 music, +5 zero, +6 vibration, +7..+38 board, +39..+44 timestamp.
    // The 43-byte layout (mode 1, from 229) has no zero or vibration byte: +5..+36 board, +37..+42
    // timestamp.
    int at = (saveMode == 1 ? slot * 43 + 229 : slot * 45 + 49);
    int boardAt = at + (saveMode == 1 ? 5 : 7);
    this.saveData[at] = slotGlyphs[currentSlot][0];
    this.saveData[(at + 1)] = slotGlyphs[currentSlot][1];
    this.saveData[(at + 2)] = slotGlyphs[currentSlot][2];
    this.saveData[(at + 3)] = ((byte)(sfxOn ? 1 : 0));
    this.saveData[(at + 4)] = ((byte)(musicOn ? 1 : 0));
    if (saveMode != 1)
    {
      this.saveData[(at + 5)] = 0;
      this.saveData[(at + 6)] = ((byte)(vibrationOn ? 1 : 0));
    }
    // Each board entry is packed into one byte as (x << 4) + y, so y must stay below 16. For
    // example, x 3 and y 9 give 0x39 = 57. At most 32 entries fit before they reach the timestamp.
    for (int i = 0; i < ChessBoard.board.length; i++) {
      this.saveData[(boardAt + i)] = 
        ((byte)((ChessBoard.board[i][0] << 4) + ChessBoard.board[i][1]));
    }
    this.saveData[(boardAt + 32)] = ((byte)(this.calendar.get(Calendar.YEAR) % 100));
    this.saveData[(boardAt + 33)] = ((byte)this.calendar.get(Calendar.MONTH));
    this.saveData[(boardAt + 34)] = ((byte)this.calendar.get(Calendar.DAY_OF_MONTH));
    this.saveData[(boardAt + 35)] = ((byte)this.calendar.get(Calendar.HOUR_OF_DAY));
    this.saveData[(boardAt + 36)] = ((byte)this.calendar.get(Calendar.MINUTE));
    this.saveData[(boardAt + 37)] = ((byte)this.calendar.get(Calendar.SECOND));
    writeSaveRecord();
  }
  
  /**
   * Copies all 401 bytes of saveData through a DataOutputStream, one byte each, and replaces
   * record 1 of the "save" store, which must already exist. The store is closed on success and on
   * failure, and a failure is otherwise silent.
   */
  private void writeSaveRecord()
  {
    openSaveStore();
    try
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      for (int i = 0; i < this.saveData.length; i++) {
        dos.writeByte(this.saveData[i]);
      }
      byte[] array = baos.toByteArray();
      baos.close();
      dos.close();
      saveStore.setRecord(1, array, 0, array.length);
      saveStore.closeRecordStore();
    }
    catch (Exception e1) {
      try
      {
        saveStore.closeRecordStore();
      }
      catch (RecordStoreException e) {}
    }
  }
  
  /**
   * Reads record 1 byte by byte into saveData. If the record is shorter than the array, readByte
   * throws at its end and the bytes read so far stay replaced; the store is then closed and an
   * error printed.
   */
  private void readSaveRecord()
  {
    openSaveStore();
    try
    {
      ByteArrayInputStream bais = new ByteArrayInputStream(
        saveStore.getRecord(1));
      DataInputStream dis = new DataInputStream(bais);
      for (int i = 0; i < this.saveData.length; i++) {
        this.saveData[i] = dis.readByte();
      }
      bais.close();
      dis.close();
      saveStore.closeRecordStore();
    }
    catch (Exception e)
    {
      try
      {
        saveStore.closeRecordStore();
      }
      catch (RecordStoreException ex) {}
      e.printStackTrace();
      System.out.println("READ ERROR!");
    }
  }
  
  /**
   * When the canvas is shown again during play, switches straight to the in-game menu by setting
   * gameState directly, so previousState is not updated.
   */
  public final void showNotify()
  {
    if (gameState == 7) {
      gameState = 3;
    }
  }
  
  public final void hideNotify() {}
  
  /**
   * Fills the full 240 x 320 screen with white.
   */
  private static void clearScreen(Graphics g, int color)
  {
    g.setColor(16777215);
    g.fillRect(0, 0, 240, 320);
  }
}
