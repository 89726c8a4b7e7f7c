/*
 * Plays one session through six steps that run in name order and share state: the static board in
 * ChessBoard, the slot fields of ChineseChessCanvas and the "shushan" record store. Each step
 * depends on what the previous step left behind, so no step can run alone. Keys are pressed
 * through Phone, and the test then waits for numbered screen states before it reads those fields.
 * The session enters a name, plays and takes a move back, leaves and reopens the game, wins a
 * round, saves, and then loads the saved slot again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One player's session, step by step: a new game, play, a won round, a save, and back again. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
  /**
   * Copies each of the 32 piece rows one by one, so later moves on ChessBoard.board cannot change
   * the snapshot, as they would if the rows were shared.
   */
  private static int[][] copyOfBoard()
  {
    int[][] copy = new int[32][];
    for (int i = 0; i < 32; i++) {
      copy[i] = ChessBoard.board[i].clone();
    }
    return copy;
  }

  @Test
  public void step1NameEntryTakesUpToThreeGlyphsAndStartsTheLoading()
  {
    Phone.choose(0);
    Phone.waitFor(26);
    Phone.press(-5);
    Phone.waitFor(35);
    Phone.press(-6);
    Phone.waitFor(27);
    // Holds the slot's own array, so the assertions below see every later edit made to it.
    byte[] glyphs = ChineseChessCanvas.slotGlyphs[ChineseChessCanvas.currentSlot];
    // Seven presses fill only the three places of the array, which shows that entry stops at three
    // glyphs.
    Phone.press(53, 54, 53, 56, 53, 54, 53);
    assertArrayEquals(new byte[] { 1, 2, 9 }, glyphs);
    // Only the third place goes back to 0, and the first two glyphs stay as they were.
    Phone.press(-8);
    assertArrayEquals(new byte[] { 1, 2, 0 }, glyphs);
    // A further press refills the freed third place, which holds 10 this time.
    Phone.press(53);
    assertArrayEquals(new byte[] { 1, 2, 10 }, glyphs);
    Phone.press(-6);
    Phone.waitFor(1);
    Phone.waitFor(7);
    // The third value 1 marks a piece as still on the board; RulesTest removes pieces by setting
    // it to 0.
    assertArrayEquals("the red general starts the round", new int[] { 4, 9, 1 }, ChessBoard.board[0]);
    assertArrayEquals(new int[] { 4, 0, 1 }, ChessBoard.board[16]);
  }

  @Test
  public void step2MovesAreAnsweredAndStarTakesBackOneStep()
  {
    Phone.waitForPlayer();
    int[][] opening = copyOfBoard();
    // Selects the red cannon, index 9, and moves it across to 4,7.
    Phone.fireAt(1, 7);
    Phone.fireAt(4, 7);
    assertArrayEquals(new int[] { 4, 7, 1 }, ChessBoard.board[9]);
    Phone.waitForPlayer();
    int moved = 0;
    // Counts the black entries, 16 to 31, that differ from the opening; a single difference means
    // exactly one reply move.
    for (int i = 16; i < 32; i++) {
      moved += java.util.Arrays.equals(opening[i], ChessBoard.board[i]) ? 0 : 1;
    }
    assertEquals("the computer moved one piece", 1, moved);
    int[][] afterFirst = copyOfBoard();
    Phone.fireAt(0, 6);
    Phone.fireAt(0, 5);
    Phone.waitForPlayer();
    // After the soldier's move and the reply, one star must bring back the position saved in
    // afterFirst.
    Phone.press(42);
    assertArrayEquals(afterFirst, ChessBoard.board);
    Phone.press(42);
    assertArrayEquals("a second * does nothing", afterFirst, ChessBoard.board);
  }

  @Test
  public void step3InGameMenuOpensWhenShownAgainAndResumes()
  {
    Display display = Display.getDisplay(GameMIDlet.midlet);
    display.setCurrent(new Form("away"));
    // Waits until the canvas is really hidden, so that showing it again counts as a return.
    Phone.waitUntil("the game is hidden", () -> !ChineseChessCanvas.instance.isShown());
    display.setCurrent(ChineseChessCanvas.instance);
    Phone.waitFor(3);
    Phone.inGameMenu(1);
    Phone.press(-5);
    Phone.waitFor(5);
    Phone.press(-7);
    Phone.inGameMenu(0);
    Phone.press(-5);
    Phone.waitFor(7);
  }

  @Test
  public void step4TakingTheGeneralWinsCountsAndStartsTheNextRound()
  {
    ChessBoard game = ChineseChessCanvas.instance.boardController;
    // Read before the capture, so that a win counts exactly one.
    int wins = ChineseChessCanvas.leftScores[ChineseChessCanvas.currentSlot];
    Phone.onEventThread(() -> {
      game.reset();
      // After the reset, the red chariot is placed directly in front of the black general at 4,0,
      // so the next two presses capture the general.
      ChessBoard.board[7] = new int[] { 4, 1, 1 };
    });
    Phone.fireAt(4, 1);
    Phone.fireAt(4, 0);
    assertEquals(1, game.showFlag);
    assertEquals(wins + 1, ChineseChessCanvas.leftScores[ChineseChessCanvas.currentSlot]);
    // The round-start transition queues overlapping sprites: 33 and 35 at depth 2 (35 later),
    // 34 at depth 3 before 35.
    int[] frame = Phone.pressAndPaint(53, 1)[0];
    assertEquals("equal depths keep queue order", 0xf2776d, Phone.colourAt(frame, 150, 158));
    assertEquals("the deeper sprite is drawn last", 0x08a542, Phone.colourAt(frame, 150, 165));
    assertEquals(17, Phone.state());
    Phone.waitFor(7);
    assertEquals(0, game.showFlag);
    assertArrayEquals(new int[] { 4, 0, 1 }, ChessBoard.board[16]);
  }

  @Test
  public void step5SavingWithANameWritesBothRecordsAndShowsTheMark() throws Exception
  {
    Phone.inGameMenu(2);
    int[][] frames = Phone.pressAndPaint(-5, 6);
    for (int i = 0; i < 5; i++) {
      assertEquals("saved mark in frame " + i, 0xf2a46d, Phone.colourAt(frames[i], 110, 230));
    }
    assertNotEquals("the mark is gone", 0xf2a46d, Phone.colourAt(frames[5], 110, 230));
    Phone.assertBoardSaved();
    // Opening with false fails if the store was never created. Record 1 holds four slots, each an
    // int pair, a UTF name and a flag, followed by 12 glyph bytes, three per slot.
    RecordStore store = RecordStore.openRecordStore("shushan", false);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
    // The record's bytes are already held in the array, so the store can be closed before reading.
    store.closeRecordStore();
    int slot = ChineseChessCanvas.currentSlot;
    // Every slot is read, even when it is not checked, so that the stream reaches the glyph bytes.
    for (int i = 0; i < 4; i++)
    {
      int left = in.readInt();
      int right = in.readInt();
      String name = in.readUTF();
      boolean saved = in.readBoolean();
      if (i == slot)
      {
        assertEquals(ChineseChessCanvas.leftScores[slot], left);
        assertEquals(ChineseChessCanvas.rightScores[slot], right);
        assertTrue(name.length() > 0);
        assertTrue(saved);
      }
    }
    byte[] glyphs = new byte[12];
    in.readFully(glyphs);
    // For slot 2, for example, the glyphs are bytes 6 to 8.
    assertArrayEquals(new byte[] { 1, 2, 10 }, java.util.Arrays.copyOfRange(glyphs, slot * 3, slot * 3 + 3));
  }

  @Test
  public void step6LeavingClearsTheScoresAndTheSavedSlotContinuesWithThem() throws Exception
  {
    int slot = ChineseChessCanvas.currentSlot;
    int wins = ChineseChessCanvas.leftScores[slot];
    assertTrue(wins > 0);
    Phone.inGameMenu(3);
    Phone.press(-5);
    Phone.waitFor(32);
    Phone.press(-7);
    Phone.waitFor(3);
    Phone.press(-5);
    Phone.waitFor(32);
    Phone.press(-6);
    Phone.waitFor(2);
    // Leaving the game clears the slot's scores in memory.
    assertEquals(0, ChineseChessCanvas.leftScores[slot]);
    assertEquals(0, ChineseChessCanvas.rightScores[slot]);
    Phone.choose(0);
    Phone.waitFor(26);
    Phone.press(-5);
    Phone.waitFor(1);
    Phone.waitFor(7);
    // Loading the slot brings back the win count that step 5 saved.
    assertEquals(wins, ChineseChessCanvas.leftScores[slot]);
    Phone.moveAndSave();
  }
}
