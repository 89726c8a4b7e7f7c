import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the board, tried with the player's keys on positions set up piece by piece. Red
 * pieces: 0 general, 1-2 advisors, 3-4 elephants, 5-6 horses, 7-8 chariots, 9-10 cannons, 11-15
 * soldiers; black's are the same plus 16. Rows run 0 (black's side) to 9 (red's side).
 */
public class RulesTest
{
  private final ChessBoard game = new ChessBoard();

  @BeforeClass
  public static void startThePhone()
  {
    Phone.start();
  }

  /** Leaves only the given pieces (piece, column, row, ...) on the board, the player to move. */
  private void setUp(int... position)
  {
    game.reset();
    for (int[] piece : ChessBoard.board) {
      piece[2] = 0;
    }
    for (int i = 0; i < position.length; i += 3) {
      ChessBoard.board[position[i]] = new int[] { position[i + 1], position[i + 2], 1 };
    }
  }

  /** Selects the piece with 5 and presses 5 on x,y; true if the piece went there. */
  private boolean canMove(int piece, int x, int y, int... position)
  {
    setUp(position);
    fireAt(ChessBoard.board[piece][0], ChessBoard.board[piece][1]);
    fireAt(x, y);
    return ChessBoard.board[piece][0] == x && ChessBoard.board[piece][1] == y;
  }

  private void fireAt(int x, int y)
  {
    ChessBoard.cursorX = (byte)x;
    ChessBoard.cursorY = (byte)y;
    game.handleKey(53);
  }

  @Test
  public void generalAndAdvisorsKeepToThePalace()
  {
    assertTrue(canMove(0, 4, 8, 0, 4, 9));
    assertFalse("diagonal", canMove(0, 3, 8, 0, 4, 9));
    assertFalse("out of the palace", canMove(0, 3, 6, 0, 3, 7));
    assertFalse("out of the palace", canMove(0, 2, 7, 0, 3, 7));
    assertTrue(canMove(1, 4, 8, 1, 3, 9));
    assertFalse("orthogonal", canMove(1, 4, 7, 1, 4, 8));
    assertFalse("out of the palace", canMove(1, 2, 6, 1, 3, 7));
  }

  @Test
  public void elephantIsStoppedByItsEyeAndTheRiver()
  {
    assertTrue(canMove(3, 4, 7, 3, 2, 9));
    assertFalse("eye", canMove(3, 4, 7, 3, 2, 9, 11, 3, 8));
    assertFalse("river", canMove(3, 4, 3, 3, 2, 5));
  }

  @Test
  public void horseIsStoppedByItsLeg()
  {
    assertTrue(canMove(5, 2, 7, 5, 1, 9));
    assertFalse("leg", canMove(5, 2, 7, 5, 1, 9, 11, 1, 8));
    assertTrue(canMove(5, 3, 8, 5, 1, 9, 11, 1, 8));
    assertFalse("leg", canMove(5, 3, 8, 5, 1, 9, 27, 2, 9));
    assertFalse("not a horse's move", canMove(5, 2, 8, 5, 1, 9));
  }

  @Test
  public void chariotMovesAlongOpenLinesAndTakesTheFirstPiece()
  {
    assertTrue(canMove(7, 0, 3, 7, 0, 9));
    assertFalse("own piece between", canMove(7, 0, 3, 7, 0, 9, 11, 0, 6));
    assertFalse("other piece between", canMove(7, 0, 3, 7, 0, 9, 27, 0, 6));
    assertTrue(canMove(7, 0, 6, 7, 0, 9, 27, 0, 6));
    assertEquals("taken", 0, ChessBoard.board[27][2]);
    assertFalse("own piece", canMove(7, 0, 6, 7, 0, 9, 11, 0, 6));
    assertFalse("diagonal", canMove(7, 1, 8, 7, 0, 9));
  }

  @Test
  public void cannonTakesOverExactlyOneScreen()
  {
    assertTrue(canMove(9, 1, 3, 9, 1, 7));
    assertFalse("no screen", canMove(9, 1, 3, 9, 1, 7, 27, 1, 3));
    assertTrue(canMove(9, 1, 3, 9, 1, 7, 27, 1, 3, 11, 1, 5));
    assertFalse("two screens", canMove(9, 1, 3, 9, 1, 7, 27, 1, 3, 11, 1, 5, 12, 1, 4));
    assertFalse("moves only up to a screen", canMove(9, 1, 4, 9, 1, 7, 11, 1, 5));
  }

  @Test
  public void soldierGoesSidewaysOnlyPastTheRiverAndNeverBack()
  {
    assertTrue(canMove(11, 0, 5, 11, 0, 6));
    assertFalse("sideways before the river", canMove(11, 1, 6, 11, 0, 6));
    assertFalse("back", canMove(11, 0, 7, 11, 0, 6));
    assertTrue(canMove(11, 5, 4, 11, 4, 4));
    assertFalse("back past the river", canMove(11, 4, 5, 11, 4, 4));
  }

  @Test
  public void generalTakesTheFacingGeneralAlongAnOpenFileAndWins()
  {
    assertFalse("a piece between", canMove(0, 4, 0, 0, 4, 9, 16, 4, 0, 27, 4, 5));
    int wins = ChineseChessCanvas.leftScores[ChineseChessCanvas.currentSlot];
    assertTrue(canMove(0, 4, 0, 0, 4, 9, 16, 4, 0));
    assertEquals(1, game.showFlag);
    assertEquals(wins + 1, ChineseChessCanvas.leftScores[ChineseChessCanvas.currentSlot]);
  }

  /** Lets the computer think and slide its move in, as play does once a frame. */
  private void computerMoves()
  {
    for (int frame = 0; frame < 10 && ChineseChessCanvas.inputLocked; frame++) {
      game.refresh();
    }
    assertFalse(ChineseChessCanvas.inputLocked);
  }

  @Test
  public void computerTakesAGeneralItCanReach()
  {
    int losses = ChineseChessCanvas.rightScores[ChineseChessCanvas.currentSlot];
    assertTrue(canMove(11, 0, 5, 0, 4, 9, 11, 0, 6, 16, 3, 0, 23, 4, 2));
    computerMoves();
    assertArrayEquals(new int[] { 4, 9, 1 }, ChessBoard.board[23]);
    assertEquals(2, game.showFlag);
    assertEquals(losses + 1, ChineseChessCanvas.rightScores[ChineseChessCanvas.currentSlot]);
  }

  @Test
  public void computerTakesItsGeneralOutOfReach()
  {
    // Red's chariot comes onto the black general's file; only 3,0 is safe, since 5,0 would face
    // the red general.
    assertTrue(canMove(7, 4, 5, 0, 5, 9, 7, 3, 5, 16, 4, 0, 27, 0, 3));
    computerMoves();
    assertArrayEquals(new int[] { 3, 0, 1 }, ChessBoard.board[16]);
    assertEquals(0, game.showFlag);
  }
}
