import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * Chinese chess against the computer, as the help text describes it: the player (red, bottom)
 * moves first with the cursor and 5 or fire, the computer (black, top) answers, and capturing the
 * other side's general wins the round. In play the canvas translates to the centred 176x208 area,
 * calls refresh() and render() once a frame, and hands every key to handleKey().
 */
public final class ChessBoard
{
  // The phases refresh() and handleKey() act on.
  private static final int PLAYER_TURN = 0;
  private static final int COMPUTER_TURN = 1;
  private static final int NO_ROUND = 4;
  // Taking a general scores above any material.
  private static final int WIN = 100000;
  private static final int SEARCH_PLIES = 3;
  private static final int MAX_MOVES = 128;
  private static final int ANIMATION_FRAMES = 4;
  // Pixels between grid points, and the point of column 0, row 0 in the translated area.
  private static final int SPACING = 22;
  private static final int LEFT = 0;
  private static final int TOP = 12;
  /**
   * Types of the 16 pieces of a side, in the same order for both: 0 general, 1 advisors, 2
   * elephants, 3 horses, 4 chariots, 5 cannons, 6 soldiers. Pieces 0..15 are red, 16..31 black.
   */
  private static final int[] TYPES = { 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 6, 6, 6 };
  private static final int[] VALUES = { 0, 20, 20, 40, 90, 45, 10 };
  private static final String[] NAMES = { "帅仕相马车炮兵", "将士象马车炮卒" };
  /**
   * Red's opening squares as column and row; black's are the same columns on row 9 - row.
   */
  private static final int[][] START = { { 4, 9 }, { 3, 9 }, { 5, 9 }, { 2, 9 }, { 6, 9 }, 
    { 1, 9 }, { 7, 9 }, { 0, 9 }, { 8, 9 }, { 1, 7 }, { 7, 7 }, { 0, 6 }, { 2, 6 }, { 4, 6 }, 
    { 6, 6 }, { 8, 6 } };
  private static final int[][] ORTHOGONAL = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } };
  private static final int[][] DIAGONAL = { { 1, 1 }, { 1, -1 }, { -1, 1 }, { -1, -1 } };
  /**
   * One entry per piece: [i][0] the column 0..8, [i][1] the row 0..9 (0 at the top), [i][2] 1
   * while the piece is on the board and 0 once it is taken.
   */
  static int[][] board = new int[32][3];
  /**
   * The piece on each square, [column][row], or -1: filled from board on each key, then kept in
   * step with it by every move.
   */
  private static int[][] grid = new int[9][10];
  static int selectedIndex = 32;
  static byte cursorX = 4;
  static byte cursorY = 9;
  int showFlag = 0;
  MoveAnimation pendingAnim = null;
  private int phase = NO_ROUND;
  // The player's last move and the computer's reply, each as the piece, the column and row it
  // came from and the piece it took or -1.
  private int[] playerMove = new int[4];
  private int[] computerMove = new int[4];
  private boolean canTakeBack = false;
  
  /**
   * The computer's move sliding in over a few frames; finish() lands it at once.
   */
  final class MoveAnimation
  {
    private final int move;
    private int frame = 0;
    
    MoveAnimation(int move)
    {
      this.move = move;
    }
    
    void finish()
    {
      pendingAnim = null;
      ChineseChessCanvas.inputLocked = false;
      int victim = makeMove(this.move, computerMove);
      canTakeBack = true;
      // The computer wins by taking the general, or when the player is left with no move.
      if ((victim == 0) || (generate(true, new int[MAX_MOVES]) == 0)) {
        endRound(2);
      } else {
        phase = PLAYER_TURN;
      }
    }
  }
  
  void setState(int newPhase)
  {
    this.phase = newPhase;
  }
  
  void showMenu()
  {
    ChineseChessCanvas.setGameState((byte)3);
  }
  
  void reset()
  {
    for (int i = 0; i < 32; i++)
    {
      board[i][0] = START[(i & 15)][0];
      board[i][1] = (i < 16 ? START[(i & 15)][1] : 9 - START[(i & 15)][1]);
      board[i][2] = 1;
    }
    selectedIndex = 32;
    cursorX = ((byte)board[0][0]);
    cursorY = ((byte)board[0][1]);
    this.showFlag = 0;
    this.pendingAnim = null;
    ChineseChessCanvas.inputLocked = false;
    this.canTakeBack = false;
    this.phase = PLAYER_TURN;
  }
  
  void refresh()
  {
    if (this.phase != COMPUTER_TURN) {
      return;
    }
    if (this.pendingAnim == null)
    {
      int move = bestMove();
      if (move < 0)
      {
        // Black has no move at all, so the player wins.
        ChineseChessCanvas.inputLocked = false;
        endRound(1);
        return;
      }
      this.pendingAnim = new MoveAnimation(move);
    }
    this.pendingAnim.frame += 1;
    if (this.pendingAnim.frame >= ANIMATION_FRAMES) {
      this.pendingAnim.finish();
    }
  }
  
  void handleKey(int keyCode)
  {
    fillGrid();
    switch (keyCode)
    {
    case Canvas.KEY_NUM4: 
    case -3: 
      cursorX = ((byte)(cursorX > 0 ? cursorX - 1 : 0));
      return;
    case Canvas.KEY_NUM6: 
    case -4: 
      cursorX = ((byte)(cursorX < 8 ? cursorX + 1 : 8));
      return;
    case Canvas.KEY_NUM2: 
    case -1: 
      cursorY = ((byte)(cursorY > 0 ? cursorY - 1 : 0));
      return;
    case Canvas.KEY_NUM8: 
    case -2: 
      cursorY = ((byte)(cursorY < 9 ? cursorY + 1 : 9));
      return;
    case Canvas.KEY_NUM5: 
    case -5: 
      if (this.showFlag != 0)
      {
        reset();
        ChineseChessCanvas.setGameState((byte)17);
        return;
      }
      if (this.phase != PLAYER_TURN) {
        return;
      }
      int target = grid[cursorX][cursorY];
      if ((target >= 0) && (target < 16))
      {
        selectedIndex = target;
        return;
      }
      if (selectedIndex < 32)
      {
        int move = (selectedIndex << 8) + (cursorX << 4) + cursorY;
        int[] moves = new int[MAX_MOVES];
        int count = pieceMoves(selectedIndex, moves, 0);
        for (int i = 0; i < count; i++) {
          if (moves[i] == move)
          {
            selectedIndex = 32;
            this.canTakeBack = false;
            if (makeMove(move, this.playerMove) == 16)
            {
              endRound(1);
              return;
            }
            this.phase = COMPUTER_TURN;
            ChineseChessCanvas.inputLocked = true;
            return;
          }
        }
      }
      return;
    case Canvas.KEY_STAR: 
      // Takes back the computer's reply and the player's move before it, once.
      if ((this.phase == PLAYER_TURN) && (this.canTakeBack))
      {
        unmove(this.computerMove);
        unmove(this.playerMove);
        this.canTakeBack = false;
        selectedIndex = 32;
      }
      return;
    }
  }
  
  void render()
  {
    int half = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() / 2;
    for (int i = 0; i < 32; i++) {
      if (board[i][2] != 0)
      {
        int x = LEFT + board[i][0] * SPACING;
        int y = TOP + board[i][1] * SPACING;
        if ((this.pendingAnim != null) && (this.pendingAnim.move >> 8 == i))
        {
          // The moving piece covers its way in equal steps, one a frame.
          x += (LEFT + (this.pendingAnim.move >> 4 & 15) * SPACING - x) * 
            this.pendingAnim.frame / ANIMATION_FRAMES;
          y += (TOP + (this.pendingAnim.move & 15) * SPACING - y) * 
            this.pendingAnim.frame / ANIMATION_FRAMES;
        }
        SpriteLayer.addOutlinedText((byte)4, NAMES[(i >> 4)].substring(TYPES[(i & 15)], 
          TYPES[(i & 15)] + 1), x, y - half, 17, i < 16 ? 12582912 : 0, 16777215, 2);
      }
    }
    if (selectedIndex < 32) {
      SpriteLayer.addRect((byte)1, LEFT + board[selectedIndex][0] * SPACING, 
        TOP + board[selectedIndex][1] * SPACING, 20, 20, true, 3, 16776960, 1);
    }
    SpriteLayer.addRect((byte)1, LEFT + cursorX * SPACING, TOP + cursorY * SPACING, 20, 20, 
      false, 3, 255, 3);
    if (this.showFlag != 0) {
      SpriteLayer.addOutlinedText((byte)4, this.showFlag == 1 ? "胜利" : "失败", 88, 
        TOP + 4 * SPACING + 11 - half, 17, 16776960, 0, 4);
    }
  }
  
  private void endRound(int winner)
  {
    this.showFlag = winner;
    this.phase = NO_ROUND;
    if (winner == 1) {
      ChineseChessCanvas.leftScores[ChineseChessCanvas.currentSlot] += 1;
    } else {
      ChineseChessCanvas.rightScores[ChineseChessCanvas.currentSlot] += 1;
    }
  }
  
  private static void fillGrid()
  {
    for (int x = 0; x < 9; x++) {
      for (int y = 0; y < 10; y++) {
        grid[x][y] = -1;
      }
    }
    for (int i = 0; i < 32; i++) {
      if (board[i][2] != 0) {
        grid[board[i][0]][board[i][1]] = i;
      }
    }
  }
  
  /**
   * Plays a move, given as (piece << 8) + (column << 4) + row, noting in record what unmove needs
   * to take it back, and returns the piece it took or -1.
   */
  private static int makeMove(int move, int[] record)
  {
    int piece = move >> 8;
    int x = move >> 4 & 15;
    int y = move & 15;
    record[0] = piece;
    record[1] = board[piece][0];
    record[2] = board[piece][1];
    record[3] = grid[x][y];
    if (record[3] >= 0) {
      board[record[3]][2] = 0;
    }
    grid[board[piece][0]][board[piece][1]] = -1;
    board[piece][0] = x;
    board[piece][1] = y;
    grid[x][y] = piece;
    return record[3];
  }
  
  private static void unmove(int[] record)
  {
    int piece = record[0];
    grid[board[piece][0]][board[piece][1]] = record[3];
    if (record[3] >= 0) {
      board[record[3]][2] = 1;
    }
    board[piece][0] = record[1];
    board[piece][1] = record[2];
    grid[record[1]][record[2]] = piece;
  }
  
  private static boolean inside(int x, int y)
  {
    return (x >= 0) && (x < 9) && (y >= 0) && (y < 10);
  }
  
  /**
   * Appends the move of piece to x,y when the square is on the board and not held by its own
   * side.
   */
  private static int add(int piece, int x, int y, int[] moves, int n)
  {
    if ((inside(x, y)) && ((grid[x][y] < 0) || (grid[x][y] < 16 != piece < 16))) {
      moves[n++] = (piece << 8) + (x << 4) + y;
    }
    return n;
  }
  
  /**
   * Appends the moves of one piece to moves from index n and returns the new count. There is no
   * check rule: a piece may go wherever its own rule lets it.
   */
  private static int pieceMoves(int piece, int[] moves, int n)
  {
    int x = board[piece][0];
    int y = board[piece][1];
    boolean red = piece < 16;
    // Each palace spans columns 3..5 and three rows; each side owns five rows up to the river.
    int palaceTop = red ? 7 : 0;
    int type = TYPES[(piece & 15)];
    switch (type)
    {
    case 0: 
    case 1: 
      for (int d = 0; d < 4; d++)
      {
        int tx = x + (type == 0 ? ORTHOGONAL[d][0] : DIAGONAL[d][0]);
        int ty = y + (type == 0 ? ORTHOGONAL[d][1] : DIAGONAL[d][1]);
        if ((tx >= 3) && (tx <= 5) && (ty >= palaceTop) && (ty <= palaceTop + 2)) {
          n = add(piece, tx, ty, moves, n);
        }
      }
      // Generals facing each other on an open file: the general may take the other one.
      int other = red ? 16 : 0;
      if ((type == 0) && (board[other][2] != 0) && (board[other][0] == x))
      {
        int step = board[other][1] > y ? 1 : -1;
        int row = y + step;
        while (grid[x][row] < 0) {
          row += step;
        }
        if (row == board[other][1]) {
          moves[n++] = (piece << 8) + (x << 4) + row;
        }
      }
      break;
    case 2: 
      for (int d = 0; d < 4; d++)
      {
        int tx = x + 2 * DIAGONAL[d][0];
        int ty = y + 2 * DIAGONAL[d][1];
        if ((inside(tx, ty)) && (red ? ty >= 5 : ty <= 4) && 
          (grid[(x + DIAGONAL[d][0])][(y + DIAGONAL[d][1])] < 0)) {
          n = add(piece, tx, ty, moves, n);
        }
      }
      break;
    case 3: 
      for (int d = 0; d < 4; d++)
      {
        int dx = ORTHOGONAL[d][0];
        int dy = ORTHOGONAL[d][1];
        // The leg is the point next to the horse in the long direction of its move.
        if ((inside(x + dx, y + dy)) && (grid[(x + dx)][(y + dy)] < 0))
        {
          n = add(piece, x + 2 * dx + dy, y + 2 * dy + dx, moves, n);
          n = add(piece, x + 2 * dx - dy, y + 2 * dy - dx, moves, n);
        }
      }
      break;
    case 4: 
    case 5: 
      for (int d = 0; d < 4; d++)
      {
        // A chariot takes the first piece on its line; a cannon jumps exactly one screen to take.
        boolean screened = false;
        int tx = x + ORTHOGONAL[d][0];
        int ty = y + ORTHOGONAL[d][1];
        while (inside(tx, ty))
        {
          if (grid[tx][ty] < 0)
          {
            if (!screened) {
              moves[n++] = (piece << 8) + (tx << 4) + ty;
            }
          }
          else if ((type == 4) || (screened))
          {
            n = add(piece, tx, ty, moves, n);
            break;
          }
          else
          {
            screened = true;
          }
          tx += ORTHOGONAL[d][0];
          ty += ORTHOGONAL[d][1];
        }
      }
      break;
    case 6: 
      n = add(piece, x, y + (red ? -1 : 1), moves, n);
      // Past the river a soldier may also step sideways.
      if (red ? y <= 4 : y >= 5)
      {
        n = add(piece, x - 1, y, moves, n);
        n = add(piece, x + 1, y, moves, n);
      }
      break;
    }
    return n;
  }
  
  private static int generate(boolean red, int[] moves)
  {
    int n = 0;
    for (int i = red ? 0 : 16; i < (red ? 16 : 32); i++) {
      if (board[i][2] != 0) {
        n = pieceMoves(i, moves, n);
      }
    }
    return n;
  }
  
  /**
   * Material of the side that is red or not, less the other side's.
   */
  private static int material(boolean red)
  {
    int sum = 0;
    for (int i = 0; i < 32; i++) {
      if (board[i][2] != 0) {
        sum += (i < 16 == red ? 1 : -1) * VALUES[TYPES[(i & 15)]];
      }
    }
    return sum;
  }
  
  /**
   * The computer's move: the first of the best black moves, or -1 when black has none.
   */
  private static int bestMove()
  {
    int[] moves = new int[MAX_MOVES];
    int count = generate(false, moves);
    int best = -1;
    int alpha = -2 * WIN;
    for (int i = 0; i < count; i++)
    {
      int score = score(moves[i], SEARCH_PLIES, alpha, 2 * WIN);
      if (score > alpha)
      {
        alpha = score;
        best = moves[i];
      }
    }
    return best;
  }
  
  /**
   * Plays a move, scores it for the side that made it by searching plies plies (this move the
   * first) with alpha-beta on material, and takes it back. Taking the other general wins at once,
   * the sooner the better; a side left with no move loses.
   */
  private static int score(int move, int plies, int alpha, int beta)
  {
    int[] record = new int[4];
    boolean red = move >> 8 < 16;
    int result;
    if (makeMove(move, record) == (red ? 16 : 0))
    {
      result = WIN + plies;
    }
    else if (plies == 1)
    {
      result = material(red);
    }
    else
    {
      int[] replies = new int[MAX_MOVES];
      int count = generate(!red, replies);
      int best = count == 0 ? -WIN : -beta;
      for (int i = 0; (i < count) && (best < -alpha); i++) {
        best = Math.max(best, score(replies[i], plies - 1, best, -alpha));
      }
      result = -best;
    }
    unmove(record);
    return result;
  }
}
