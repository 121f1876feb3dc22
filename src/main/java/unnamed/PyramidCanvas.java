/*
 * Runs a block-digging game on a 176 by 220 canvas, together with its splash, menus, options,
 * high-score list and two save slots. A thread loop in run updates play or the level-end sequence,
 * calls render, then sleeps out the rest of a 60 ms frame. render draws whichever screen
 * screenState selects, and the key handlers set flags, cursors and screen changes for the next
 * frame to act on. The playfield is an 18 by 8 byte board that scrolls upward as the player digs
 * down: positive values are blocks, items and the bottom row, negated kinds mark shaking clusters,
 * and -38 marks cells being removed. Emptied cells go through newGroups to collapseGroups, which
 * turns unsupported clusters into shaking delayedGroups; these become fallingGroups, which
 * mergeFallingGroups lands, joins to neighbours of their kind, or, at three cells or more, sends
 * to activeGroups for removal. The flood fills share static queues on QueueItem and PointNode, so
 * each fill drains its queue before the next one is seeded.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

import src.Anubis;

public final class PyramidCanvas extends GameCanvas
implements Runnable
{
  // kind of the bonus/malus marker drawn above the player, 0 = none
  public int powerEffect;
  /**
   * Milliseconds the marker stays up. A pickup sets 500, run subtracts one 60 ms frame per pass,
   * and powerEffect is cleared once this reaches zero or below.
   */
  public int powerEffectTicks;
  // 0 = menu without "Continue", 1 = menu with "Continue"
  public static byte menuMode;
  /**
   * run reads the flags from here to isBlinking each frame. While isFalling or isEffectShown is
   * set, input is ignored and only the fall or the flash advances. Otherwise the first of
   * isTurning, isJumping, isHit, isGameOver and isBlinking that is set decides which update runs,
   * and with none set the player walks and digs.
   */
  public boolean isFalling;
  public boolean isEffectShown;
  public boolean isTurning;
  public boolean isJumping;
  public boolean isHit;
  public boolean isGameOver;
  public boolean isBlinking;
  /**
   * A direction press or repeat sets this. Only releasing the key of the current direction clears
   * it, so the player keeps walking or climbing for as long as that key is held.
   */
  public boolean isKeyHeld;
  /**
   * FIRE sets this, and run digs in the facing direction while it stays set. Every key handler
   * clears it before doing anything else, so any later key event, releases included, cancels a
   * dig. It also expires after more than five frames in which run checks it.
   */
  public boolean isActionPressed;
  /**
   * The facing asked for by the last direction key. When it differs from player.state, run spends
   * one frame turning the sprite before any step or climb happens.
   */
  public short direction;
  /**
   * When set, digging, being hit and picking up tile 23 cost no energy. The key sequence on the
   * level list sets it; finishing a level and leaving play with the back key clear it.
   */
  public boolean isEnergyFree;
  /**
   * Indexed by level. Whenever depth becomes a multiple of this, scrollBoard sets isItemDue and
   * run drops a tile 29, which restores 20 energy. Level 0 gets one every 20 rows.
   */
  public byte[] itemIntervals = { 20, 20, 30, 30, 40 };
  /**
   * Rows between pieces placed by generateRow. Together with levelDepths and the switch to bottom
   * rows five rows early, every level gets exactly five pieces; level 0 places them at depths 0,
   * 20, 40, 60 and 80, all before depth 95, where fillTopRow takes over.
   */
  public byte[] bonusIntervals = { 20, 30, 40, 50, 60 };
  /**
   * Each of the five piece kinds has weight 1, so pickWeighted fills bonusOrder with 0 to 4 in a
   * random order, one of each.
   */
  public byte[] bonusWeights = { 1, 1, 1, 1, 1 };
  /**
   * Rows to dig per level. They scale the 180 px progress bar, and five rows before the end
   * scrollBoard starts feeding rows of bottom tile 17.
   */
  public short[] levelDepths = { 100, 150, 200, 250, 300 };
  /**
   * Cumulative thresholds out of 100 used by randomBlock, one row of five per level.
   */
  public byte[][] tileWeights = buildWeightTable();
  /**
   * Index 0 to 4 into every per-level table and into levelCleared. Its parity also picks
   * baseBlock.
   */
  public byte level;
  /**
   * Next slot of bonusOrder that generateRow will use. It is saved with the game, so pieces keep
   * their order after a load.
   */
  public byte bonusIndex;
  /**
   * Pieces picked up this level, shown as one HUD digit. At the level end, five of them earn the
   * 1000 point bonus.
   */
  public byte pieceCount;
  /**
   * One bit per piece picked up: 16 for tile 24 down to 1 for tile 28. The level-end animation
   * clears each bit once its piece has arrived.
   */
  public byte animFlags;
  /**
   * Capped at maxEnergy by every pickup, so it never exceeds 90 and fits the two-digit display.
   * Digs and hits lower it, and reaching zero calls endGame.
   */
  public byte energy;
  /**
   * Ceiling for energy. It is 50 at level start and rises by 10 per tile 18, up to 90.
   */
  public byte maxEnergy;
  /**
   * Screen y of board row 6. While digging down it cycles 22, 13, 4: two 9 px steps per 18 px row,
   * after which scrollBoard shifts the board and resets it to 22. updateJump adds 18, and the
   * level-end fall drives it down to -119.
   */
  public byte scrollOffset;
  /**
   * Score carried between levels. resetLevel starts score from it, and it is updated from score
   * when a level ends or the game is over.
   */
  public short bankedScore;
  /**
   * A short, drawn as its five lowest decimal digits.
   */
  public short score;
  /**
   * Rows scrolled in this level. It drives the progress bar, item drops, and which specials
   * generateRow puts into new rows.
   */
  public short depth;
  /**
   * A permutation of the piece kinds 0 to 4. Piece n of a level becomes tile 24 + bonusOrder[n].
   */
  public byte[] bonusOrder;
  /**
   * One flag per level. Cleared levels are grey in the list and cannot be chosen again until a new
   * game resets them.
   */
  public boolean[] levelCleared;
  /**
   * Indexed [row][col], 18 rows by 8 columns. 0 is empty and 1 to 16 are blocks: 11 to 14 go up by
   * one per dig until 15 can be removed, and 16 turns into an item. 17 is the bottom, 18 to 29 are
   * items and pieces, a negated kind marks a shaking cell, and -38 marks a cell being removed.
   */
  public byte[][] board;
  /**
   * The bar height is 180 * depth / levelDepths[level], and the arrow sits at 12 plus that height.
   * Level 0 at depth 50 gives 90 px and an arrow at y 102.
   */
  public int progressY;
  public int progressHeight;
  /**
   * Frame countdown shared by updateHit, which gets 10 frames after a hit, and updateBlink, which
   * gets 6 afterwards. Only one of them runs at a time.
   */
  public int actionTimer;
  /**
   * Screen positions of the five piece tiles, 24 to 28, during the level-end animation. run sets
   * their start points when the final fall ends and moves each one 9 px a frame to a fixed target.
   */
  public int animX1;
  public int animY1;
  public int animX3;
  public int animY3;
  public int animX4;
  public int animY4;
  public int animX2;
  public int animY2;
  public int animX5;
  public int animY5;
  /**
   * True while pieces fly in after the level-end fall. run clears it once animFlags has no bits
   * left.
   */
  public boolean isAnimatingPieces;
  /**
   * Set when all five pieces were collected. render then shows the +1000 window until timer runs
   * out, and only after that marks the level cleared.
   */
  public boolean isBonusAwarded;
  /**
   * Set once every level is cleared. render shows the closing banner until timer runs out, then
   * returns to the main menu.
   */
  public boolean isLevelClear;
  /**
   * Supplies the Display and is asked to shut down when Exit is chosen.
   */
  public Anubis midlet;
  public Display display;
  public Graphics graphics;
  /**
   * Shared by every random choice: block kinds, specials, item drops and piece order.
   */
  public Random random;
  /**
   * The splash picture. It is released before loadResources runs.
   */
  public Image mapImage;
  public MidiPlayer backgroundMusic;
  /**
   * Millisecond countdown reused by the splash blink, the game-over pause, the bonus window and
   * the final banner. Each of them subtracts 60 per frame.
   */
  public int timer;
  /**
   * Selects what run updates, what render draws and how keys act. 0 is play, 1 splash, 2 main
   * menu, 3 level list, 4 load, 5 options, 6 scores, 7 save slots, 8 overwrite question, 9 save
   * prompt during play, 10 level entry drop, 11 level end, and 20 to 24 steps of a key sequence on
   * the level list.
   */
  public byte screenState;
  /**
   * First of the five block kinds randomBlock uses: 1 on even levels, so kinds 1 to 5, and 5 on
   * odd levels, so kinds 5 to 9. It is not saved, so loadSlot recomputes it.
   */
  public byte baseBlock;
  /**
   * Wall-clock bounds of one pass of run, used to sleep out the rest of 60 ms.
   */
  public long frameStart;
  public long frameEnd;
  /**
   * Stays set until some column has rows 6 and 7 empty, so a due drop waits instead of being lost.
   */
  public boolean isItemDue;
  /**
   * Asks run to check whether the cell under the player has become empty and the player should
   * fall. The flag survives until no jump is in progress.
   */
  public boolean needsSettle;
  /**
   * Counts frames in which run has checked isActionPressed. Above five the press is dropped.
   */
  public int fireHoldCount;
  /**
   * Cell directly below a block that was dug from beneath. Set by the upward dig and consumed by
   * run at the start of the next frame through newGroups.
   */
  public PointNode pendingCell = new PointNode();
  public boolean hasPendingCell = false;
  /**
   * Cursor and first shown row of the main menu, both indexing menuLabels[menuMode].
   */
  public int menuCursor;
  public int menuScroll;
  /**
   * The same pair for the level list, indexing levelLabels[0] and levelCleared.
   */
  public int listCursor;
  public int listScroll;
  /**
   * Row chosen on the options screen, 0 or 1.
   */
  public int optionCursor;
  /**
   * Answer chosen in the save prompt during play: 0 leads to the save slots and 1 returns to play.
   */
  public int saveCursor;
  /**
   * Save slot chosen, 0 or 1. The record id used is slotCursor + 2.
   */
  public int slotCursor;
  /**
   * Every label table is filled by loadLocalizedText for the device locale. The English branch
   * there shows what each index holds.
   */
  public String[][] menuLabels;
  public String[][] optionLabels;
  public String[] scoreLabels;
  public String[] helpLabels;
  public String[][] levelLabels;
  public String[][] saveLabels;
  public String splashText;
  public Image tileSheet;
  public Image playerSheet;
  public Image effectSheet;
  public Image infoTop;
  public Image infoSide;
  public Image digitSheet;
  public Image digitSheet2;
  public Image arrowImage;
  public Image savingIcon;
  public Image windowImage;
  public Image savingIconRight;
  public Image savingIconLeft;
  public Image powerSheet2;
  public Image powerSheet1;
  public Image fontSheet;
  public Image hpSheet;
  public Image iconSheet;
  /**
   * Player sprite. Its state field holds the current facing with the same 0 up, 1 right, 2 down, 3
   * left values as direction.
   */
  public MovingSprite player;
  /**
   * Dig flash. It is rotated toward the dig and shown for three frames.
   */
  public Sprite effectSprite;
  public Sprite powerSprite1;
  public Sprite powerSprite2;
  public MidiPlayer shootMusic;
  public MidiPlayer eatMusic;
  public MidiPlayer hitMusic;
  public MidiPlayer gameOverMusic;
  public MidiPlayer passMusic;
  /**
   * Text layout values. computeLayout sets the font-based ones once, and layoutMenu sets the title
   * and bar ones for each screen.
   */
  public int charWidth;
  public int boxLeft;
  public int lineHeight;
  public int borderThickness;
  public int boxTop;
  public int rowHeight;
  public int footerY;
  public int maxRows;
  public int boxRight;
  public int titleX;
  public int titleWidth;
  public int boxWidth;
  public int visibleRows;
  /**
   * Cell groups move through four lists: newGroups holds cells just emptied, delayedGroups shake
   * before falling, fallingGroups move down 9 px a frame, and activeGroups are being removed
   * through tags 30 to 32. Each group is a QueueItem of PointNode cells with a tag giving its
   * kind.
   */
  public ObjectList newGroups = new ObjectList();
  public ObjectList delayedGroups = new ObjectList();
  public ObjectList fallingGroups = new ObjectList();
  public ObjectList activeGroups = new ObjectList();

  /**
   * Stops and rewinds every effect tune and leaves backgroundMusic alone. Callers do this before
   * playing an effect, so only one effect sounds at a time and each one starts from its beginning.
   */
  public final void stopAllMusic()
  {
    this.shootMusic.stopAndRewind();
    this.eatMusic.stopAndRewind();
    this.hitMusic.stopAndRewind();
    this.gameOverMusic.stopAndRewind();
    this.passMusic.stopAndRewind();
  }

  // cumulative tile probabilities per level
  public static final byte[][] buildWeightTable()
  {
    // Six rates per level that add up to 100. Only the first five are summed, and what remains is
    // the sixth rate, the chance of tile 11 in randomBlock. For level 0 the thresholds are 20, 43,
    // 55, 70 and 85, leaving 15 out of 100.
    byte[][] rates = { { 20, 23, 12, 15, 15, 15 }, { 20, 21, 12, 16, 15, 16 }, { 20, 18, 14, 15, 16, 17 },
        { 17, 20, 14, 16, 15, 18 }, { 16, 16, 16, 16, 16, 20 } };
    byte[][] weights = new byte[5][5];
    for (int level = 0; level < 5; level++) {
      // A byte can hold the running sum, since no level's sum goes beyond 85.
      byte sum = 0;
      for (int tile = 0; tile < 5; tile++)
      {
        sum += rates[level][tile];
        weights[level][tile] = sum;
      }
    }

    return weights;
  }

  /**
   * Makes this canvas current on the shared Display, the same call selectMainMenu uses to show the
   * help page instead.
   */
  public final void showCanvas()
  {
    this.display.setCurrent(this);
  }

  /**
   * Builds only the splash screen. Images, sprites, sounds and the board wait for loadResources,
   * which render calls once the splash is dismissed.
   */
  public PyramidCanvas(Anubis midlet)
  {
    // Passing false keeps key events flowing to keyPressed, keyRepeated and keyReleased.
    super(false);
    setFullScreenMode(true);
    this.midlet = midlet;
    this.display = midlet.display;
    this.graphics = getGraphics();
    this.random = new Random();
    // The labels must exist before drawing, because splashText is drawn just below.
    loadLocalizedText();
    try
    {
      this.mapImage = Image.createImage("/res/map.png");
      Image.createImage("/res/anykey.png");
    }
    catch (Exception err) {
      System.out.println("createImage Exception:");
      System.out.println(err.toString());
    }

    this.backgroundMusic = new MidiPlayer("/res/AnubisBackground.MID");
    // A loop count of -1 repeats the background tune without end.
    this.backgroundMusic.player.setLoopCount(-1);
    this.graphics.drawImage(this.mapImage, 0, 0, 0);
    Font font = Font.getDefaultFont();
    this.graphics.setColor(255, 255, 0);
    // Centres the text on the 176 px screen width, one pixel to the left.
    int x = (176 - font.stringWidth(this.splashText)) / 2 - 1;
    this.graphics.drawString(this.splashText, x, 191, 20);
    // The splash starts with its text showing; render counts timer down from here.
    this.timer = 1000;
    this.screenState = 1;
  }

  /**
   * Sets up a fresh level for the current level value. Rows 0 to 11 are emptied, rows 12 to 16 get
   * random blocks, row 17 gets a generated row, and the player waits above the top edge for the
   * screenState 10 drop.
   */
  public final void resetLevel() {
    for (int row = 0; row < 12; row++) {
      for (int col = 0; col < 8; col++) {
        this.board[row][col] = 0;
      }
    }
    // Must come before the randomBlock calls below, which add to it.
    this.baseBlock = (byte)((this.level & 1) == 0 ? 1 : 5);
    for (int row = 12; row <= 16; row++) {
      for (int col = 0; col < 8; col++) {
        this.board[row][col] = randomBlock();
      }
    }
    this.bonusIndex = 0;
    // bonusOrder must be filled before generateRow reads it for row 17. With depth 0, that row
    // gets an item, a second special and the first piece, each in a different column.
    pickWeighted(this.bonusWeights, this.bonusOrder);
    this.depth = 0;
    generateRow(this.board[17]);
    // At 22, row 6 is drawn at y 22, so rows 6 to 16 fill the screen down to y 220.
    this.scrollOffset = 22;
    // y -18 is one sprite height above the screen. screenState 10 then lowers the player 9 px a
    // frame to y 112.
    this.player.setPosition(63, -18);
    this.player.setFrame(0);
    this.player.setVisible(true);
    // Energy starts full at 50 on every level.
    this.maxEnergy = 50;
    this.energy = 50;
    this.pieceCount = 0;
    this.animFlags = 0;
    this.progressY = 12;
    this.progressHeight = 0;
    this.isTurning = false;
    this.isJumping = false;
    this.isHit = false;
    this.isKeyHeld = false;
    this.isActionPressed = false;
    this.direction = 0;
    this.player.state = 0;
    // Points earned in an unfinished level are dropped here, since score restarts from the banked
    // value.
    this.score = this.bankedScore;
    // Groups from the previous level would otherwise keep moving over the new board.
    clearGroups();
    this.isFalling = false;
  }

  /**
   * Maps a roll of 0 to 99 through the level's cumulative thresholds to one of the five kinds from
   * baseBlock. On level 0, a roll of 50 is not below 20 or 43 but is below 55, giving baseBlock +
   * 2, which is tile 3. A roll of 85 or more falls through to tile 11.
   */
  public final byte randomBlock() {
    int roll;
    if ((roll = randomInt(100)) < this.tileWeights[this.level][0]) {
      return this.baseBlock;
    }
    if (roll < this.tileWeights[this.level][1]) {
      return (byte)(this.baseBlock + 1);
    }
    if (roll < this.tileWeights[this.level][2]) {
      return (byte)(this.baseBlock + 2);
    }
    if (roll < this.tileWeights[this.level][3]) {
      return (byte)(this.baseBlock + 3);
    }
    if (roll < this.tileWeights[this.level][4]) {
      return (byte)(this.baseBlock + 4);
    }

    return 11;
  }

  /**
   * Empties all four group lists, nulling each used slot before zeroing the size so the old groups
   * can be collected. Used when a level starts or a save is loaded, because groups in flight are
   * not saved.
   */
  public final void clearGroups()
  {
    int groupIdx;
    for (groupIdx = 0; groupIdx < this.newGroups.size; groupIdx++) {
      this.newGroups.items[groupIdx] = null;
    }
    this.newGroups.size = 0;

    for (groupIdx = 0; groupIdx < this.delayedGroups.size; groupIdx++) {
      this.delayedGroups.items[groupIdx] = null;
    }
    this.delayedGroups.size = 0;

    for (groupIdx = 0; groupIdx < this.fallingGroups.size; groupIdx++) {
      this.fallingGroups.items[groupIdx] = null;
    }
    this.fallingGroups.size = 0;

    for (groupIdx = 0; groupIdx < this.activeGroups.size; groupIdx++) {
      this.activeGroups.items[groupIdx] = null;
    }
    this.activeGroups.size = 0;
    System.gc();
  }

  /**
   * Draws one frame for screenState and flushes it. Some branches also advance state, because run
   * has no case for them: the splash timer, the entry drop of screenState 10, and the bonus and
   * banner timers of screenState 11.
   */
  public final void render()
  {
    if (this.screenState == 0)
    {
      // Play screen: board, groups, sprites and marker first, then the two panel images over them,
      // then the HUD numbers.
      this.graphics.setClip(0, 0, 176, 220);
      this.graphics.setColor(0, 0, 0);
      // Only the 146 px board area is cleared; the side panel image covers the rest.
      this.graphics.fillRect(0, 0, 146, 220);
      drawBoard();

      // Groups being removed are drawn from their own cells, because their board cells hold -38
      // and drawBoard only draws values above 0.
      for (int groupIdx = 0; groupIdx < this.activeGroups.size; groupIdx++) {
        QueueItem pg;
        if ((pg = (QueueItem)this.activeGroups.items[groupIdx]) != null) {
          for (int cellIdx = 0; cellIdx < pg.size; cellIdx++) {
            PointNode cell;
            if ((cell = (PointNode)pg.items[cellIdx]) != null) {
              drawTile(cell.col * 18, (cell.row - 6) * 18 + this.scrollOffset, pg.tag);
            }
          }
        }
      }

      for (int groupIdx = 0; groupIdx < this.delayedGroups.size; groupIdx++) {
        QueueItem pg;
        if ((pg = (QueueItem)this.delayedGroups.items[groupIdx]) != null) {
          // delayed groups shake left and right
          int shift = (pg.shakeTicks & 1) == 0 ? -1 : 1;
          for (int cellIdx = 0; cellIdx < pg.size; cellIdx++) {
            PointNode cell;
            if ((cell = (PointNode)pg.items[cellIdx]) != null) {
              drawTile(cell.col * 18 + shift, (cell.row - 6) * 18 + this.scrollOffset, pg.tag);
            }
          }
        }
      }

      for (int groupIdx = 0; groupIdx < this.fallingGroups.size; groupIdx++) {
        QueueItem pg;
        if ((pg = (QueueItem)this.fallingGroups.items[groupIdx]) != null) {
          // fallOffset is the offset within a row, 0 or 9 px.
          int shift = this.scrollOffset + pg.fallOffset;
          for (int cellIdx = 0; cellIdx < pg.size; cellIdx++) {
            PointNode cell;
            if ((cell = (PointNode)pg.items[cellIdx]) != null) {
              drawTile(cell.col * 18, (cell.row - 6) * 18 + shift, pg.tag);
            }
          }
        }
      }

      // Sprites are drawn after the board and before the panels, so the panels cover anything that
      // reaches into them.
      this.player.paint(this.graphics);
      this.effectSprite.paint(this.graphics);
      this.powerSprite2.paint(this.graphics);
      this.powerSprite1.paint(this.graphics);

      // The marker is drawn only while powerEffectTicks has not run out.
      if (this.powerEffect != 0) {
        drawPowerEffect();
      }

      this.graphics.drawImage(this.infoTop, 0, 0, 0);
      this.graphics.drawImage(this.infoSide, 146, 0, 0);

      // The save icon appears only when nothing is moving. keyPressed uses the same test before
      // the star key may open the save prompt.
      if (!this.isFalling && !this.isEffectShown && !this.isTurning && !this.isJumping && !this.isHit && !this.isGameOver && !this.isBlinking
          && this.fallingGroups.size == 0 && this.delayedGroups.size == 0 && this.newGroups.size == 0 && this.activeGroups.size == 0)
      {
        this.graphics.drawImage(this.savingIcon, 152, 202, 0);
      }

      int value = this.score;
      // Five digits from the ones upward, right to left from x 39. A score of 1234 draws 4, 3, 2,
      // 1 and 0 at x 39, 33, 27, 21 and 15.
      for (int digit = 0; digit < 5; digit++) {
        int srcX = value % 10 * 6;
        value /= 10;
        this.graphics.drawRegion(this.digitSheet, srcX, 0, 6, 9, 0, 39 - digit * 6, 8, 0);
      }

      // pieceCount as one digit, then glyph 10 of the sheet and a 5 (offset 30).
      this.graphics.drawRegion(this.digitSheet, this.pieceCount * 6, 0, 6, 9, 0, 65, 8, 0);
      this.graphics.drawRegion(this.digitSheet, 60, 0, 6, 9, 0, 72, 8, 0);
      this.graphics.drawRegion(this.digitSheet, 30, 0, 6, 9, 0, 79, 8, 0);

      // Energy and maxEnergy are two digits each, with glyph 10 at source x 60 between them.
      // Energy 47 uses source x 24 for the tens and 42 for the ones.
      int tens = this.energy / 10 * 6;
      int ones = this.energy % 10 * 6;
      this.graphics.drawRegion(this.digitSheet, tens, 0, 6, 9, 0, 107, 9, 0);
      this.graphics.drawRegion(this.digitSheet, ones, 0, 6, 9, 0, 114, 9, 0);
      this.graphics.drawRegion(this.digitSheet, 60, 0, 6, 9, 0, 121, 9, 0);

      int maxTens = this.maxEnergy / 10 * 6;
      int maxOnes = this.maxEnergy % 10 * 6;
      this.graphics.drawRegion(this.digitSheet2, maxTens, 0, 6, 9, 0, 128, 9, 0);
      this.graphics.drawRegion(this.digitSheet2, maxOnes, 0, 6, 9, 0, 135, 9, 0);

      this.graphics.setColor(166, 219, 39);
      // The green bar grows down from y 17, and the arrow marks its end. Both come from
      // progressHeight and progressY, set by scrollBoard or loadSlot.
      this.graphics.fillRect(153, 17, 3, this.progressHeight);
      this.graphics.drawImage(this.arrowImage, 159, this.progressY, 0);

      // Game-over text, taken from the first 33 px rows of fontSheet, shows while updateGameOver
      // counts down.
      if (this.isGameOver) {
        this.graphics.drawRegion(this.fontSheet, 0, 0, 138, 33, 0, 2, 85, 0);
      }
    }
    else if (this.screenState == 1)
    {
      // From 1000, the text shows for 8 frames (940 to 520) and the bare map for 8 more (460 to
      // 40). At -20 the text is drawn again and timer restarts, so the prompt blinks. A key sets
      // timer to -1000, which falls to -1060 here and reaches the last branch.
      this.timer -= 60;
      if (this.timer > 500) {
        this.graphics.drawImage(this.mapImage, 0, 0, 0);
        Font font = Font.getDefaultFont();
        this.graphics.setColor(255, 255, 0);
        int x = (176 - font.stringWidth(this.splashText)) / 2 - 1;
        this.graphics.drawString(this.splashText, x, 191, 20);
      } else if (this.timer > 0) {
        this.graphics.drawImage(this.mapImage, 0, 0, 0);
      } else if (this.timer > -1000) {
        this.graphics.drawImage(this.mapImage, 0, 0, 0);
        Font font = Font.getDefaultFont();
        this.graphics.setColor(255, 255, 0);
        int x = (176 - font.stringWidth(this.splashText)) / 2 - 1;
        this.graphics.drawString(this.splashText, x, 191, 20);
        this.timer = 1000;
      } else {
        // The splash image is dropped and collected before loadResources allocates the game
        // images.
        this.mapImage = null;
        System.gc();
        loadResources();
        // computeLayout has to come before layoutMenu, which uses charWidth and maxRows.
        computeLayout();
        layoutMenu(this.menuLabels[2][0], this.menuLabels[menuMode].length);
        this.screenState = 2;
      }
    }
    else if (this.screenState == 2)
    {
      // Menu frame shared by the list screens: a white page and two bars on either side of the
      // centred title, placed by layoutMenu.
      this.graphics.setColor(255, 255, 255);
      this.graphics.fillRect(0, 0, 176, 220);
      this.graphics.setColor(140, 150, 222);
      this.graphics.fillRect(this.boxLeft, this.boxTop, this.boxWidth, this.borderThickness);
      this.graphics.fillRect(this.boxRight, this.boxTop, this.boxWidth, this.borderThickness);
      this.graphics.setColor(0, 0, 0);
      this.graphics.setFont(Font.getDefaultFont());
      this.graphics.drawString(this.menuLabels[2][0], this.titleX, 1, 0);
      // The top corners show the item count on the left and the cursor position from 1 on the
      // right (anchor 24 is top and right). Each is one character, so both must stay below 10.
      this.graphics.drawChar((char)(this.menuLabels[menuMode].length + 48), 1, 1, 0);
      this.graphics.drawChar((char)(this.menuCursor + 49), 176, 1, 24);
      // Used for rows and the footer.
      this.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
      this.graphics.drawString(this.menuLabels[2][1], 1, this.footerY, 0);

      // Rows start at menuScroll. Items before the cursor are plain, the cursor item sits on a
      // blue band in white, and the rest run up to menuScroll + visibleRows - 1. With menuScroll
      // 1, cursor 3 and four visible rows, items 1 and 2 are plain, 3 is highlighted and 4 is
      // plain.
      int item = this.menuScroll;
      int y = 1 + this.lineHeight;
      for (; item < this.menuCursor; item++) {
        this.graphics.drawString(this.menuLabels[menuMode][item], 22, y, 0);
        y += this.rowHeight;
      }
      this.graphics.setColor(0, 0, 222);
      this.graphics.fillRect(1, y, 174, this.rowHeight);
      this.graphics.setColor(255, 255, 255);
      this.graphics.drawString(this.menuLabels[menuMode][item], 22, y, 0);
      this.graphics.setColor(0, 0, 0);
      item++;
      int nextY = y + this.rowHeight;
      for (; item < this.menuScroll + this.visibleRows; item++) {
        this.graphics.drawString(this.menuLabels[menuMode][item], 22, nextY, 0);
        nextY += this.rowHeight;
      }

      if (menuMode == 0) {
        // the short menu has no "Continue" entry, so icon 1 is skipped
        int icon = this.menuScroll;
        int iconY = 1 + this.lineHeight;
        // Running one past visibleRows makes up for the skipped index, so the same number of icons
        // is drawn. Five rows from the top draw icons 0, 2, 3, 4 and 5.
        for (; icon < this.menuScroll + this.visibleRows + 1; icon++) {
          if (icon != 1) {
            this.graphics.drawRegion(this.iconSheet, icon * 18, 0, 18, 20, 0, 2, iconY, 0);
            iconY += this.rowHeight;
          }
        }
      }
      else if (menuMode == 1) {
        int icon = this.menuScroll;
        int iconY = 1 + this.lineHeight;
        for (; icon < this.menuScroll + this.visibleRows; icon++) {
          this.graphics.drawRegion(this.iconSheet, icon * 18, 0, 18, 20, 0, 2, iconY, 0);
          iconY += this.rowHeight;
        }
      }
    }
    else if (this.screenState == 3)
    {
      // Level list: the same frame, with cleared levels in grey. selectLevel refuses those levels.
      this.graphics.setColor(255, 255, 255);
      this.graphics.fillRect(0, 0, 176, 220);
      this.graphics.setColor(140, 150, 222);
      this.graphics.fillRect(this.boxLeft, this.boxTop, this.boxWidth, this.borderThickness);
      this.graphics.fillRect(this.boxRight, this.boxTop, this.boxWidth, this.borderThickness);
      this.graphics.setColor(0, 0, 0);
      this.graphics.setFont(Font.getDefaultFont());
      this.graphics.drawString(this.levelLabels[1][0], this.titleX, 1, 0);
      this.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
      this.graphics.drawString(this.levelLabels[1][1], 1, this.footerY, 0);
      this.graphics.drawString(this.levelLabels[1][2], 175, this.footerY, 24);

      int item = this.listScroll;
      int y = 1 + this.lineHeight;
      for (; item < this.listCursor; item++) {
        if (this.levelCleared[item]) {
          this.graphics.setColor(163, 163, 163);
        } else {
          this.graphics.setColor(0, 0, 0);
        }
        this.graphics.drawString(this.levelLabels[0][item], 22, y, 0);
        y += this.rowHeight;
      }
      this.graphics.setColor(0, 0, 222);
      this.graphics.fillRect(1, y, 174, this.rowHeight);
      // Source x 108 is icon 6 of the sheet, drawn only beside the cursor row.
      this.graphics.drawRegion(this.iconSheet, 108, 0, 18, 20, 0, 2, y, 0);
      this.graphics.setColor(255, 255, 255);
      this.graphics.drawString(this.levelLabels[0][item], 22, y, 0);
      this.graphics.setColor(0, 0, 0);
      item++;
      int nextY = y + this.rowHeight;
      for (; item < this.listScroll + this.visibleRows; item++) {
        if (this.levelCleared[item]) {
          this.graphics.setColor(163, 163, 163);
        } else {
          this.graphics.setColor(0, 0, 0);
        }
        this.graphics.drawString(this.levelLabels[0][item], 22, nextY, 0);
        nextY += this.rowHeight;
      }
    }
    else if (this.screenState == 4)
    {
      this.graphics.setColor(255, 255, 255);
      this.graphics.fillRect(0, 0, 176, 220);
      this.graphics.setColor(140, 150, 222);
      this.graphics.fillRect(this.boxLeft, this.boxTop, this.boxWidth, this.borderThickness);
      this.graphics.fillRect(this.boxRight, this.boxTop, this.boxWidth, this.borderThickness);
      this.graphics.setColor(0, 0, 0);
      this.graphics.setFont(Font.getDefaultFont());
      this.graphics.drawString(this.saveLabels[0][0], this.titleX, 1, 0);
      this.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
      this.graphics.drawString(this.saveLabels[0][1], 1, this.footerY, 0);
      this.graphics.drawString(this.saveLabels[0][3], 175, this.footerY, 24);

      // Load screen: two fixed rows, one per save slot, whose texts come from Anubis.savedStrings.
      int y = 1 + this.lineHeight;
      if (this.slotCursor == 0) {
        this.graphics.setColor(0, 0, 222);
        this.graphics.fillRect(1, y, 174, this.rowHeight);
        this.graphics.setColor(255, 255, 255);
        this.graphics.drawString("1. " + Anubis.savedStrings[0], 2, y, 0);
        this.graphics.setColor(0, 0, 0);
        this.graphics.drawString("2. " + Anubis.savedStrings[1], 2, y + this.rowHeight, 0);
      }
      else
      {
        this.graphics.drawString("1. " + Anubis.savedStrings[0], 2, y, 0);
        int nextY = y + this.rowHeight;
        this.graphics.setColor(0, 0, 222);
        this.graphics.fillRect(1, nextY, 174, this.rowHeight);
        this.graphics.setColor(255, 255, 255);
        this.graphics.drawString("2. " + Anubis.savedStrings[1], 2, nextY, 0);
      }
    }
    else if (this.screenState == 5)
    {
      this.graphics.setColor(255, 255, 255);
      this.graphics.fillRect(0, 0, 176, 220);
      this.graphics.setColor(140, 150, 222);
      this.graphics.fillRect(this.boxLeft, this.boxTop, this.boxWidth, this.borderThickness);
      this.graphics.fillRect(this.boxRight, this.boxTop, this.boxWidth, this.borderThickness);
      this.graphics.setColor(0, 0, 0);
      this.graphics.setFont(Font.getDefaultFont());
      this.graphics.drawString(this.optionLabels[2][0], this.titleX, 1, 0);
      this.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
      this.graphics.drawString(this.optionLabels[2][1], 1, this.footerY, 0);
      this.graphics.drawString(this.optionLabels[2][2], 175, this.footerY, 24);

      // The option rows start one row below the title. The vibration row is two rowHeights below
      // the sound row, leaving an empty row between them, and each label is picked by its current
      // 0 or 1 state.
      int y = 1 + this.lineHeight + this.rowHeight;
      if (this.optionCursor == 0) {
        this.graphics.setColor(0, 0, 222);
        this.graphics.fillRect(1, y, 174, this.rowHeight);
        this.graphics.setColor(255, 255, 255);
        this.graphics.drawString(this.optionLabels[0][Anubis.soundState], 2, y, 0);
        this.graphics.setColor(0, 0, 0);
        this.graphics.drawString(this.optionLabels[1][Anubis.vibrationState], 2, y + (this.rowHeight << 1), 0);
      }
      else
      {
        this.graphics.drawString(this.optionLabels[0][Anubis.soundState], 2, y, 0);
        int nextY = y + (this.rowHeight << 1);
        this.graphics.setColor(0, 0, 222);
        this.graphics.fillRect(1, nextY, 174, this.rowHeight);
        this.graphics.setColor(255, 255, 255);
        this.graphics.drawString(this.optionLabels[1][Anubis.vibrationState], 2, nextY, 0);
      }
    }
    else if (this.screenState == 6)
    {
      this.graphics.setColor(255, 255, 255);
      this.graphics.fillRect(0, 0, 176, 220);
      this.graphics.setColor(140, 150, 222);
      this.graphics.fillRect(this.boxLeft, this.boxTop, this.boxWidth, this.borderThickness);
      this.graphics.fillRect(this.boxRight, this.boxTop, this.boxWidth, this.borderThickness);
      this.graphics.setColor(0, 0, 0);
      this.graphics.setFont(Font.getDefaultFont());
      this.graphics.drawString(this.scoreLabels[0], this.titleX, 1, 0);
      this.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
      this.graphics.drawString(this.scoreLabels[3], 175, this.footerY, 24);

      // Scores screen: column headers one row below the title, centred at x 40 and 124 with anchor
      // 17 (top and horizontal centre), then the five saved scores.
      int y = 1 + this.lineHeight + this.rowHeight;
      this.graphics.drawString(this.scoreLabels[1], 40, y, 17);
      this.graphics.drawString(this.scoreLabels[2], 124, y, 17);

      int rowY = y + this.rowHeight;
      // Rank numbers run from 1, beside Anubis.savedScores in stored order.
      for (int rank = 0; rank < 5; rank++) {
        this.graphics.drawString(rank + 1 + "", 40, rowY, 17);
        this.graphics.drawString(Anubis.savedScores[rank] + "", 124, rowY, 17);
        rowY += this.rowHeight;
      }
    }
    else if (this.screenState == 7)
    {
      this.graphics.setColor(255, 255, 255);
      this.graphics.fillRect(0, 0, 176, 220);
      this.graphics.setColor(140, 150, 222);
      this.graphics.fillRect(this.boxLeft, this.boxTop, this.boxWidth, this.borderThickness);
      this.graphics.fillRect(this.boxRight, this.boxTop, this.boxWidth, this.borderThickness);
      this.graphics.setColor(0, 0, 0);
      this.graphics.setFont(Font.getDefaultFont());
      this.graphics.drawString(this.saveLabels[0][0], this.titleX, 1, 0);
      this.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
      this.graphics.drawString(this.saveLabels[0][2], 1, this.footerY, 0);
      this.graphics.drawString(this.saveLabels[0][3], 175, this.footerY, 24);

      // Save slot list: the same as the load screen, with the save label in the left footer.
      int y = 1 + this.lineHeight;
      if (this.slotCursor == 0) {
        this.graphics.setColor(0, 0, 222);
        this.graphics.fillRect(1, y, 174, this.rowHeight);
        this.graphics.setColor(255, 255, 255);
        this.graphics.drawString("1. " + Anubis.savedStrings[0], 2, y, 0);
        this.graphics.setColor(0, 0, 0);
        this.graphics.drawString("2. " + Anubis.savedStrings[1], 2, y + this.rowHeight, 0);
      }
      else
      {
        this.graphics.drawString("1. " + Anubis.savedStrings[0], 2, y, 0);
        int nextY = y + this.rowHeight;
        this.graphics.setColor(0, 0, 222);
        this.graphics.fillRect(1, nextY, 174, this.rowHeight);
        this.graphics.setColor(255, 255, 255);
        this.graphics.drawString("2. " + Anubis.savedStrings[1], 2, nextY, 0);
      }
    }
    else if (this.screenState == 8)
    {
      this.graphics.setColor(255, 255, 255);
      this.graphics.fillRect(0, 0, 176, 220);
      this.graphics.setColor(140, 150, 222);
      this.graphics.fillRect(this.boxLeft, this.boxTop, this.boxWidth, this.borderThickness);
      this.graphics.fillRect(this.boxRight, this.boxTop, this.boxWidth, this.borderThickness);
      this.graphics.setColor(0, 0, 0);
      this.graphics.setFont(Font.getDefaultFont());
      this.graphics.drawString(this.saveLabels[0][0], this.titleX, 1, 0);
      this.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
      this.graphics.drawString(this.saveLabels[1][1], 1, this.footerY, 0);
      this.graphics.drawString(this.saveLabels[1][2], 175, this.footerY, 24);
      // The overwrite question keeps the slot list visible and adds a framed question below the
      // second row.
      int y = 1 + this.lineHeight;
      int secondY;
      if (this.slotCursor == 0) {
        this.graphics.setColor(0, 0, 222);
        this.graphics.fillRect(1, y, 174, this.rowHeight);
        this.graphics.setColor(255, 255, 255);
        this.graphics.drawString("1. " + Anubis.savedStrings[0], 2, y, 0);
        secondY = y + this.rowHeight;
        this.graphics.setColor(0, 0, 0);
        this.graphics.drawString("2. " + Anubis.savedStrings[1], 2, secondY, 0);
      }
      else
      {
        this.graphics.drawString("1. " + Anubis.savedStrings[0], 2, y, 0);
        secondY = y + this.rowHeight;
        this.graphics.setColor(0, 0, 222);
        this.graphics.fillRect(1, secondY, 174, this.rowHeight);
        this.graphics.setColor(255, 255, 255);
        this.graphics.drawString("2. " + Anubis.savedStrings[1], 2, secondY, 0);
      }

      int boxY = secondY + this.rowHeight;
      // The question box appears only for a used slot; the dashes string is what an empty slot
      // shows.
      if (!Anubis.savedStrings[this.slotCursor].equals("------------")) {
        this.graphics.setColor(0, 0, 128);
        this.graphics.drawRect(26, boxY, 124, this.rowHeight << 1);
        this.graphics.drawString(this.saveLabels[1][0], 88, boxY + (this.rowHeight >> 1), 17);
      }
    }
    else if (this.screenState == 9)
    {
      // Save prompt during play, drawn over a frozen board: run updates nothing while screenState
      // is 9.
      this.graphics.setClip(0, 0, 176, 220);
      this.graphics.setColor(0, 0, 0);
      this.graphics.fillRect(0, 0, 146, 220);
      drawBoard();

      this.player.paint(this.graphics);
      this.graphics.drawImage(this.infoTop, 0, 0, 0);
      this.graphics.drawImage(this.infoSide, 146, 0, 0);
      this.graphics.drawImage(this.savingIcon, 152, 202, 0);

      int value = this.score;
      for (int digit = 0; digit < 5; digit++) {
        int srcX = value % 10 * 6;
        value /= 10;
        this.graphics.drawRegion(this.digitSheet, srcX, 0, 6, 9, 0, 39 - digit * 6, 8, 0);
      }

      this.graphics.drawRegion(this.digitSheet, this.pieceCount * 6, 0, 6, 9, 0, 65, 8, 0);
      this.graphics.drawRegion(this.digitSheet, 60, 0, 6, 9, 0, 72, 8, 0);
      this.graphics.drawRegion(this.digitSheet, 30, 0, 6, 9, 0, 79, 8, 0);

      int tens = this.energy / 10 * 6;
      int ones = this.energy % 10 * 6;
      this.graphics.drawRegion(this.digitSheet, tens, 0, 6, 9, 0, 107, 9, 0);
      this.graphics.drawRegion(this.digitSheet, ones, 0, 6, 9, 0, 114, 9, 0);
      this.graphics.drawRegion(this.digitSheet, 60, 0, 6, 9, 0, 121, 9, 0);

      int maxTens = this.maxEnergy / 10 * 6;
      int maxOnes = this.maxEnergy % 10 * 6;
      this.graphics.drawRegion(this.digitSheet2, maxTens, 0, 6, 9, 0, 128, 9, 0);
      this.graphics.drawRegion(this.digitSheet2, maxOnes, 0, 6, 9, 0, 135, 9, 0);

      this.graphics.setColor(166, 219, 39);
      this.graphics.fillRect(153, 17, 3, this.progressHeight);
      this.graphics.drawImage(this.arrowImage, 159, this.progressY, 0);

      this.graphics.drawImage(this.windowImage, 4, 71, 0);
      this.graphics.drawString(this.saveLabels[1][3], 21, 77, 20);
      this.graphics.drawString(this.saveLabels[1][1], 36, 94, 20);
      this.graphics.drawString(this.saveLabels[1][2], 109, 94, 20);

      // The two saving icons trade places to mark saveCursor. 0 is the left answer, which leads on
      // to the save slots.
      if (this.saveCursor == 0) {
        this.graphics.drawImage(this.savingIconLeft, 19, 98, 0);
        this.graphics.drawImage(this.savingIconRight, 94, 100, 0);
      }
      else
      {
        this.graphics.drawImage(this.savingIconRight, 21, 100, 0);
        this.graphics.drawImage(this.savingIconLeft, 91, 98, 0);
      }
    }
    else if (this.screenState == 10)
    {
      // Entry drop: render itself moves the player 9 px a frame. From y -18 the sprite passes 112
      // on the 15th frame, snaps there and steps through animation frames until frame 3, and then
      // play begins.
      this.graphics.setClip(0, 0, 176, 220);
      this.player.move(0, 9);
      if (this.player.getY() >= 112) {
        this.player.setPosition(63, 112);
        this.player.nextFrame();
        if (this.player.getFrame() >= 3) {
          this.screenState = 0;
        }
      }
      this.graphics.setColor(0, 0, 0);
      this.graphics.fillRect(0, 0, 146, 220);
      drawBoard();

      this.player.paint(this.graphics);
      this.graphics.drawImage(this.infoSide, 146, 0, 0);
    }
    else if (this.screenState == 11)
    {
      this.graphics.setClip(0, 0, 176, 220);
      this.graphics.setColor(0, 0, 0);
      this.graphics.fillRect(0, 0, 146, 220);
      drawBoard();

      for (int groupIdx = 0; groupIdx < this.activeGroups.size; groupIdx++) {
        QueueItem pg;
        if ((pg = (QueueItem)this.activeGroups.items[groupIdx]) != null) {
          for (int cellIdx = 0; cellIdx < pg.size; cellIdx++) {
            PointNode cell;
            if ((cell = (PointNode)pg.items[cellIdx]) != null) {
              drawTile(cell.col * 18, (cell.row - 6) * 18 + this.scrollOffset, pg.tag);
            }
          }
        }
      }
      this.player.paint(this.graphics);
      this.effectSprite.paint(this.graphics);

      // Pieces that were not collected never leave their start points, which lie just outside the
      // 146 px board area or below the screen.
      if (this.isAnimatingPieces) {
        drawTile(this.animX1, this.animY1, 24);
        drawTile(this.animX2, this.animY2, 25);
        drawTile(this.animX3, this.animY3, 26);
        drawTile(this.animX4, this.animY4, 27);
        drawTile(this.animX5, this.animY5, 28);
      }

      if (this.isBonusAwarded) {
        // With timer set to 1000 by run, the window stays for 17 frames, until timer reaches -20.
        this.timer -= 60;
        this.graphics.drawImage(this.windowImage, 4, 71, 0);
        this.graphics.setColor(253, 255, 58);
        this.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        this.graphics.drawString("+ 1000", 73, 85, 17);
        if (this.timer <= 0) {
          this.isBonusAwarded = false;
          this.levelCleared[this.level] = true;
          boolean allCleared = true;
          for (int lvl = 0; lvl < this.levelCleared.length; lvl++) {
            if (!this.levelCleared[lvl]) {
              allCleared = false;
              break;
            }
          }
          // bankedScore already includes the 1000 added in run, so the high-score list records the
          // bonus.
          insertScore();

          // After the last level the banner follows; otherwise the player picks the next level
          // from the list.
          if (allCleared) {
            this.timer = 2000;
            this.isLevelClear = true;
          } else {
            this.isEnergyFree = false;
            layoutMenu(this.levelLabels[1][0], this.levelLabels[0].length);
            this.screenState = 3;
          }
        }
      }
      // Final banner from fontSheet for 2000 ms, 34 frames, after which the main menu and its tune
      // return.
      if (this.isLevelClear) {
        this.timer -= 60;
        this.graphics.drawRegion(this.fontSheet, 0, 33, 122, 39, 0, 13, 86, 0);
        if (this.timer <= 0) {
          this.isLevelClear = false;
          this.isEnergyFree = false;
          layoutMenu(this.menuLabels[2][0], this.menuLabels[menuMode].length);
          this.screenState = 2;
          this.backgroundMusic.play();
        }
      }

      this.graphics.drawImage(this.infoTop, 0, 0, 0);
      this.graphics.drawImage(this.infoSide, 146, 0, 0);

      int value = this.score;
      for (int digit = 0; digit < 5; digit++) {
        int srcX = value % 10 * 6;
        value /= 10;
        this.graphics.drawRegion(this.digitSheet, srcX, 0, 6, 9, 0, 39 - digit * 6, 8, 0);
      }

      this.graphics.drawRegion(this.digitSheet, this.pieceCount * 6, 0, 6, 9, 0, 65, 8, 0);
      this.graphics.drawRegion(this.digitSheet, 60, 0, 6, 9, 0, 72, 8, 0);
      this.graphics.drawRegion(this.digitSheet, 30, 0, 6, 9, 0, 79, 8, 0);

      int tens = this.energy / 10 * 6;
      int ones = this.energy % 10 * 6;
      this.graphics.drawRegion(this.digitSheet, tens, 0, 6, 9, 0, 107, 9, 0);
      this.graphics.drawRegion(this.digitSheet, ones, 0, 6, 9, 0, 114, 9, 0);
      this.graphics.drawRegion(this.digitSheet, 60, 0, 6, 9, 0, 121, 9, 0);

      int maxTens = this.maxEnergy / 10 * 6;
      int maxOnes = this.maxEnergy % 10 * 6;
      this.graphics.drawRegion(this.digitSheet2, maxTens, 0, 6, 9, 0, 128, 9, 0);
      this.graphics.drawRegion(this.digitSheet2, maxOnes, 0, 6, 9, 0, 135, 9, 0);

      this.graphics.setColor(166, 219, 39);
      this.graphics.fillRect(153, 17, 3, this.progressHeight);
      this.graphics.drawImage(this.arrowImage, 159, this.progressY, 0);
    }
    flushGraphics();
  }

  /**
   * Draws the marker for powerEffect from hpSheet; glyph n starts at source x 7n. Most cases draw
   * three glyphs at px - 2, px + 6 and px + 13. Case 3 draws four, starting 3 px further left, so
   * the wider row stays over the player.
   */
  public final void drawPowerEffect()
  {
    int px = this.player.getX();
    // Glyphs are 7x7 cells of hpSheet, drawn 10 px above the player while powerEffectTicks runs
    // down from 500 ms (about 9 frames).
    int py = this.player.getY() - 10;
    switch (this.powerEffect) {
    case 1:
      this.graphics.drawRegion(this.hpSheet, 42, 0, 7, 7, 0, px - 2, py, 0);
      this.graphics.drawRegion(this.hpSheet, 7, 0, 7, 7, 0, px + 6, py, 0);
      this.graphics.drawRegion(this.hpSheet, 0, 0, 7, 7, 0, px + 13, py, 0);
      return;
    case 2:
      this.graphics.drawRegion(this.hpSheet, 42, 0, 7, 7, 0, px - 2, py, 0);
      this.graphics.drawRegion(this.hpSheet, 28, 0, 7, 7, 0, px + 6, py, 0);
      this.graphics.drawRegion(this.hpSheet, 21, 0, 7, 7, 0, px + 13, py, 0);
      return;
    case 3:
      this.graphics.drawRegion(this.hpSheet, 42, 0, 7, 7, 0, px - 5, py, 0);
      this.graphics.drawRegion(this.hpSheet, 28, 0, 7, 7, 0, px + 2, py, 0);
      this.graphics.drawRegion(this.hpSheet, 21, 0, 7, 7, 0, px + 9, py, 0);
      this.graphics.drawRegion(this.hpSheet, 21, 0, 7, 7, 0, px + 16, py, 0);
      return;
    case 4:
      this.graphics.drawRegion(this.hpSheet, 42, 0, 7, 7, 0, px - 2, py, 0);
      this.graphics.drawRegion(this.hpSheet, 35, 0, 7, 7, 0, px + 6, py, 0);
      this.graphics.drawRegion(this.hpSheet, 21, 0, 7, 7, 0, px + 13, py, 0);
      return;
    case 5:
      this.graphics.drawRegion(this.hpSheet, 49, 0, 7, 7, 0, px - 2, py, 0);
      this.graphics.drawRegion(this.hpSheet, 28, 0, 7, 7, 0, px + 6, py, 0);
      this.graphics.drawRegion(this.hpSheet, 21, 0, 7, 7, 0, px + 13, py, 0);
      break;
    default:
      break;
    }
  }

  /**
   * Keeps the five saved scores in descending order. bankedScore is carried down the list and
   * swapped into the first slot it beats, the displaced score carries on, and the last one drops
   * out. Scores 500, 400, 300, 200, 100 with 350 become 500, 400, 350, 300, 200. A tie does not
   * insert.
   */
  public final void insertScore()
  {
    short s = this.bankedScore;
    for (int i = 0; i < 5; i++) {
      if (s > Anubis.savedScores[i]) {
        short t = Anubis.savedScores[i];
        Anubis.savedScores[i] = s;
        s = t;
      }
    }
  }

  /**
   * One 9 px step of a fall. Frame 13 marks a landing found on the previous step, and that call
   * only restores the facing and clears isFalling, so landing takes one extra frame.
   */
  public final void scrollBoard() {
    if (this.player.getFrame() != 13)
    {
      this.scrollOffset -= 9;

      // Offsets run 22, 13, 4, so every second step completes a row.
      if (this.scrollOffset == 4) {
        this.depth++;
        // The progress values are recomputed only when a whole row passes.
        this.progressHeight = 180 * this.depth / this.levelDepths[this.level];
        this.progressY = 12 + this.progressHeight;

        // Sets the drop flag that run handles later in the same frame.
        if (this.depth % this.itemIntervals[this.level] == 0) {
          this.isItemDue = true;
        }
        // From five rows before the level depth, new rows are all tile 17. The player stands on
        // it, and digging it ends the level.
        if (this.depth < this.levelDepths[this.level] - 5) {
          // board[0] is the row about to leave the top. Its array is refilled here and reused as
          // the new bottom row.
          generateRow(this.board[0]);
        } else {
          fillTopRow();
        }
        // the top row is rotated to the bottom
        byte[] tempRow = this.board[0];
        for (int i = 0; i <= 16; i++) {
          this.board[i] = this.board[i + 1];
        }
        this.board[17] = tempRow;
        this.scrollOffset = 22;

        // Group cells move up with the board. Cells that would leave row 0 are dropped, empty
        // groups are removed, and the index steps back so the next group is not skipped.
        for (int groupIdx = 0; groupIdx < this.activeGroups.size; groupIdx++) {
          QueueItem pg;
          if ((pg = (QueueItem)this.activeGroups.items[groupIdx]) != null) {
            for (int cellIdx = 0; cellIdx < pg.size; cellIdx++) {
              PointNode cell;
              if ((cell = (PointNode)pg.items[cellIdx]) != null) {
                if (cell.row >= 1) {
                  cell.row--;
                } else {
                  pg.removeAt(cellIdx);
                  cellIdx--;
                }
              }
            }
            if (pg.size <= 0) {
              this.activeGroups.removeAt(groupIdx);
              groupIdx--;
            }
          }
        }
        for (int groupIdx = 0; groupIdx < this.delayedGroups.size; groupIdx++) {
          QueueItem pg;
          if ((pg = (QueueItem)this.delayedGroups.items[groupIdx]) != null) {
            for (int cellIdx = 0; cellIdx < pg.size; cellIdx++) {
              PointNode cell;
              if ((cell = (PointNode)pg.items[cellIdx]) != null) {
                if (cell.row >= 1) {
                  cell.row--;
                } else {
                  pg.removeAt(cellIdx);
                  cellIdx--;
                }
              }
            }
            if (pg.size <= 0) {
              this.delayedGroups.removeAt(groupIdx);
              groupIdx--;
            }
          }
        }
        for (int groupIdx = 0; groupIdx < this.fallingGroups.size; groupIdx++) {
          QueueItem pg;
          if ((pg = (QueueItem)this.fallingGroups.items[groupIdx]) != null)
          {
            for (int cellIdx = 0; cellIdx < pg.size; cellIdx++) {
              PointNode cell;
              if ((cell = (PointNode)pg.items[cellIdx]) != null)
              {
                if (cell.row >= 1) {
                  cell.row--;
                } else {
                  pg.removeAt(cellIdx);
                  cellIdx--;
                }
                if (pg.size <= 0) {
                  this.fallingGroups.removeAt(groupIdx);
                  groupIdx--;
                }
              }
            }
          }
        }
      }
      // Cell under the player. Adding 6 maps the reference pixel's screen y to the player's own
      // row, and adding 7 gives the row below.
      int row = (this.player.getRefPixelY() - this.scrollOffset) / 18 + 7;
      int col = this.player.getRefPixelX() / 18;
      System.out.println("L 1064, line, column: " + row + "," + col);

      // Landing needs something solid below (a block, the bottom, a shaking block or a -38 cell)
      // and an offset on a row boundary; at 13 the player is between rows. A player who was hit
      // stops falling without the landing frame.
      if (((this.board[row][col] >= 1 && this.board[row][col] <= 17) || (this.board[row][col] >= -17 && this.board[row][col] <= -1) || this.board[row][col] == -38)
          && this.scrollOffset != 13)
      {
        if (!this.isHit)
          this.player.setFrame(13);
        else
          this.isFalling = false;
      }
      return;
    }
    // Second call after a landing: the walking facing returns and falling ends.
    this.player.setState(this.direction);
    this.isFalling = false;
  }

  /**
   * Plays the dig flash through frames 0 to 2, one per call, then hides it. Clearing isEffectShown
   * lets run accept input again.
   */
  public final void updateEffect()
  {
    if (this.effectSprite.isVisible())
    {
      if (this.effectSprite.getFrame() < 2) {
        this.effectSprite.nextFrame();
        return;
      }
      this.effectSprite.setVisible(false);
      this.isEffectShown = false;
    }
  }

  /**
   * Two-frame climb onto a block. Frame 10 moves the player 9 px toward the facing side and draws
   * the board 18 px lower, which lifts the player one row relative to the board. Frame 11 then
   * returns to standing frame 6.
   */
  public final void updateJump()
  {
    if (this.player.getFrame() == 10)
    {
      this.player.setFrame(11);
      if (this.player.state == 3)
        this.player.setPosition(this.player.getX() - 9, this.player.getY());
      else if (this.player.state == 1)
        this.player.setPosition(this.player.getX() + 9, this.player.getY());
      // Shifting the board instead of the sprite keeps the player at the fixed play row of y 112.
      this.scrollOffset += 18;
      return;
    }
    if (this.player.getFrame() == 11) {
      this.player.setFrame(6);
      this.isJumping = false;
    }
  }

  // after being hit by a stone: costs energy and clears the stones around the player
  public final void updateHit()
  {
    // Counts down the 10 frames set when the hit was found; nothing else happens before zero.
    this.actionTimer--;
    if (this.actionTimer <= 0) {
      this.isHit = false;
      // A hit costs 20 energy unless energy is free.
      if (!this.isEnergyFree) {
        this.energy -= 20;
      }
      if (this.energy > 0) {
        QueueItem digBuffer = new QueueItem(30);
        // maxRow is the player's own row. Rows 0 to maxRow - 1 in the three columns around the
        // player are cleared first, and then the player's row.
        int maxRow = (this.player.getRefPixelY() - this.scrollOffset) / 18 + 6;
        int centerCol = this.player.getRefPixelX() / 18;
        for (int r = 0; r < maxRow; r++) {
          for (int col = centerCol - 1; col <= centerCol + 1; col++) {
            if (col >= 0 && col <= 7) {
              if (this.board[r][col] >= 1 && this.board[r][col] <= 16) {
                // In the side columns the whole same-kind cluster is taken. Its cells down to
                // maxRow are removed, and deeper ones get their kind back, because the fill had
                // set them to 0.
                if (col == centerCol - 1 || col == centerCol + 1) {
                  QueueItem.initQueue();
                  QueueItem.enqueue(new QueueItem(this.board[r][col]));
                  PointNode.enqueue(new PointNode(r, col));
                  collectConnected(QueueItem.tail, QueueItem.tail.tag, 0);

                  // The queue holds only the one cluster just collected, so this loop handles
                  // exactly that cluster.
                  while (QueueItem.head != QueueItem.tail) {
                    QueueItem found = QueueItem.dequeue();
                    for (int k = 0; k < found.size; k++) {
                      PointNode cell;
                      if ((cell = (PointNode)found.items[k]).row <= maxRow) {
                        digBuffer.add(cell);
                        this.board[cell.row][cell.col] = -38;
                      } else {
                        this.board[cell.row][cell.col] = found.tag;
                      }
                    }
                  }
                }
                // Every block cell in these columns joins the removal group as -38.
                digBuffer.add(new PointNode(r, col));
                this.board[r][col] = -38;
              }
              else if (this.board[r][col] >= 18 && this.board[r][col] <= 29) {
                // Items and pieces are not destroyed. Each becomes a one-cell shaking group that
                // falls after 16 frames.
                QueueItem group = new QueueItem(this.board[r][col]);
                group.add(new PointNode(r, col));
                group.shakeTicks = 16;
                this.delayedGroups.add(group);
                this.board[r][col] = (byte)-group.tag;
              }
            }
          }
        }

        // The player's own row clears only blocks; items there stay.
        for (int col = centerCol - 1; col <= centerCol + 1; col++) {
          if (col >= 0 && col <= 7 && this.board[maxRow][col] >= 1 && this.board[maxRow][col] <= 16) {
            if (col == centerCol - 1 || col == centerCol + 1) {
              QueueItem.initQueue();
              QueueItem.enqueue(new QueueItem(this.board[maxRow][col]));
              PointNode.enqueue(new PointNode(maxRow, col));
              collectConnected(QueueItem.tail, QueueItem.tail.tag, 0);

              while (QueueItem.head != QueueItem.tail) {
                QueueItem found = QueueItem.dequeue();
                for (int k = 0; k < found.size; k++) {
                  PointNode cell;
                  if ((cell = (PointNode)found.items[k]).row <= maxRow) {
                    digBuffer.add(cell);
                    this.board[cell.row][cell.col] = -38;
                  } else {
                    this.board[cell.row][cell.col] = found.tag;
                  }
                }
              }
            }
            digBuffer.add(new PointNode(maxRow, col));
            this.board[maxRow][col] = -38;
          }
        }

        // digBuffer joins the groups being removed, so its cells are emptied on the third frame
        // after this one.
        this.activeGroups.add(digBuffer);
        // The player is hidden and then brought back by 6 frames of blinking.
        this.player.setVisible(false);
        this.isBlinking = true;
        this.actionTimer = 6;
        return;
      }
      // Energy at or below zero after the hit ends the game instead.
      this.energy = 0;
      endGame();
    }
  }

  /**
   * Waits out the 2000 ms set by endGame, about 34 frames, then banks the score, records it among
   * the high scores and returns to the main menu with its tune.
   */
  public final void updateGameOver() {
    this.timer -= 60;
    if (this.timer <= 0) {
      this.isGameOver = false;
      this.bankedScore = this.score;
      insertScore();
      layoutMenu(this.menuLabels[2][0], this.menuLabels[menuMode].length);
      this.screenState = 2;
      this.backgroundMusic.play();
    }
  }

  /**
   * actionTimer counts down from 6. Odd values show the sprite and even values hide it, so it
   * shows at 5, 3 and 1 and ends visible at 0 with its facing restored.
   */
  public final void updateBlink() {
    this.actionTimer--;
    if ((this.actionTimer & 1) == 1)
      this.player.setVisible(true);
    else
      this.player.setVisible(false);
    if (this.actionTimer <= 0) {
      this.player.setVisible(true);
      this.player.setState(this.direction);
      this.isBlinking = false;
    }
  }

  /**
   * Only starts the pause. updateGameOver, reached through isGameOver in run, returns to the menu
   * when it ends.
   */
  public final void endGame() {
    this.player.setVisible(false);
    this.timer = 2000;
    this.isGameOver = true;
    stopAllMusic();
    this.gameOverMusic.play();
  }

  /**
   * Game thread. Each pass updates screenState 0 or 11, renders, then sleeps whatever is left of
   * 60 ms, so a slow pass makes the game run late rather than skip frames. Other states only
   * render.
   */
  public final void run()
  {
    try {
      while (true) {
        this.frameStart = System.currentTimeMillis();
        // Gives the key-event thread a turn before the frame work starts.
        Thread.yield();

        if (this.screenState == 0)
        {
          // A cell queued by the previous upward dig enters newGroups here, before this frame's
          // collapse pass.
          if (this.hasPendingCell)
          {
            QueueItem pending = new QueueItem();
            PointNode.enqueue(this.pendingCell);
            pending.size = 1;
            pending.add(PointNode.dequeue());
            this.newGroups.add(pending);
            pending.removeAt(0);
            this.pendingCell = new PointNode();
            this.hasPendingCell = false;
          }

          // Groups being removed step through tags 30, 31 and 32, one per frame. At 32 their cells
          // are emptied and the group moves to newGroups, so collapseGroups checks what rested on
          // them.
          for (int groupIdx = 0; groupIdx < this.activeGroups.size; groupIdx++) {
            QueueItem group;
            if ((group = (QueueItem)this.activeGroups.items[groupIdx]) != null && group.tag >= 30 && group.tag <= 31)
            {
              group.tag++;
            }
            else if (group != null && group.tag == 32)
            {
              for (int cellIdx = 0; cellIdx < group.size; cellIdx++) {
                PointNode cell = (PointNode)group.items[cellIdx];
                setCell(cell.row, cell.col, 0);
              }
              this.newGroups.add(this.activeGroups.removeAt(groupIdx));
              groupIdx--;
              this.needsSettle = true;
            }
          }

          // Falling groups drop 9 px a frame. Every second frame the offset reaches 18, so their
          // cells move down one row and the offset restarts.
          for (int groupIdx = 0; groupIdx < this.fallingGroups.size; groupIdx++)
          {
            QueueItem pg;
            if ((pg = (QueueItem)this.fallingGroups.items[groupIdx]) != null) {
              pg.fallOffset += 9;
              if (pg.fallOffset == 18)
              {
                for (int cellIdx = 0; cellIdx < pg.size; cellIdx++) {
                  if (pg.items[cellIdx] != null) {
                    ((PointNode)pg.items[cellIdx]).row++;
                  }
                }
                pg.fallOffset = 0;
              }
            }
          }
          // Collecting first frees memory before collapseGroups allocates groups for any
          // unsupported clusters.
          if (this.newGroups.size > 0) {
            System.gc();
            collapseGroups(this.newGroups);
          }
          // Shaking groups tick down; one that reaches zero has its cells emptied and moves to
          // fallingGroups.
          for (int groupIdx = 0; groupIdx < this.delayedGroups.size; groupIdx++) {
            QueueItem group;
            if ((group = (QueueItem)this.delayedGroups.items[groupIdx]) != null) {
              // shakeTicks counts the shaking frames. At 0 the cells leave the board and the group
              // falls from a 9 px offset.
              group.shakeTicks--;
              if (group.shakeTicks <= 0) {
                for (int cellIdx = 0; cellIdx < group.size; cellIdx++) {
                  PointNode cell;
                  if ((cell = (PointNode)group.items[cellIdx]) != null) {
                    setCell(cell.row, cell.col, 0);
                  }
                }
                group.fallOffset = 9;
                this.fallingGroups.add(this.delayedGroups.removeAt(groupIdx));
                groupIdx--;
                this.needsSettle = true;
              }
            }
          }
          // Landing, joining and matching run after every move of this frame, so
          // mergeFallingGroups sees the new rows.
          mergeFallingGroups();

          // needsSettle stays set while jumping and is checked again once the jump ends.
          if (this.needsSettle && !this.isJumping)
          {
            this.needsSettle = false;
            int row = (this.player.getRefPixelY() - this.scrollOffset) / 18 + 7;
            int col = this.player.getRefPixelX() / 18;
            byte tile;
            // Empty cells and items 18 to 23 do not hold the player up; pieces and tile 29 do.
            if ((tile = getCell(row, col)) == 0 || (tile >= 18 && tile <= 23))
            {
              if (!this.isFalling) {
                // Snapping x to the column keeps the falling sprite lined up with the board.
                this.player.setPosition(col * 18, this.player.getY());
                this.isFalling = true;
              }
              if (!this.isHit) {
                this.player.setFrame(12);
              }
              if (this.isTurning) {
                this.isTurning = false;
              }
            }
          }

          if (!this.isFalling && !this.isEffectShown)
          {
            // A turn takes a frame. The facing is updated first; once it matches and the key is
            // still held, the climb starts with frame 10, otherwise the player stands with frame
            // 6.
            if (this.isTurning)
            {
              if (this.direction != this.player.state) {
                this.player.setState(this.direction);
              }
              else if (this.isKeyHeld)
              {
                this.player.setFrame(10);
                this.isJumping = true;
              } else {
                this.player.setFrame(6);
              }
              this.isTurning = false;
            }
            else if (this.isJumping)
            {
              updateJump();
            }
            else if (this.isHit)
            {
              updateHit();
            }
            else if (this.isGameOver)
            {
              updateGameOver();
            }
            else if (this.isBlinking)
            {
              updateBlink();
            }
            else
            {
              // Normal play: turn toward the wanted direction, walk or start climbing while the
              // key is held, then handle a dig.
              if (this.direction != this.player.state)
              {
                this.player.setState(this.direction);
              }
              else if (this.isKeyHeld)
              {
                if (this.player.state == 3)
                {
                  // row is the player's own row. col comes from the reference pixel and frontCol
                  // from the sprite's left edge, so the player walks until that edge would enter a
                  // block.
                  int row = (this.player.getRefPixelY() - this.scrollOffset) / 18 + 6;
                  int col = this.player.getRefPixelX() / 18;
                  int frontCol = this.player.getX() / 18;
                  if (getCell(row, frontCol) < 1 || getCell(row, frontCol) > 16)
                  {
                    this.player.advance();
                  }
                  // Anything below other than empty or an item means the player is standing.
                  if (getCell(row + 1, col) != 0 && (getCell(row + 1, col) < 18 || getCell(row + 1, col) > 29))
                  {
                    if (col > 0) {
                      int sideCol = this.player.getX() / 18;
                      if ((getCell(row, sideCol) >= 1 && getCell(row, sideCol) <= 16) || (getCell(row, sideCol) >= -16 && getCell(row, sideCol) <= -1))
                      {
                        // Climbing needs empty cells above both the block and the player's own
                        // column, which is sideCol + 1.
                        if (getCell(row - 1, sideCol) == 0 && getCell(row - 1, sideCol + 1) == 0)
                        {
                          this.isTurning = true;
                          // Both outcomes snap x to the column; only the climb also sets
                          // isTurning.
                          this.player.setPosition(this.player.getRefPixelX() / 18 * 18, this.player.getY());
                        }
                        else
                        {
                          this.player.setPosition(this.player.getRefPixelX() / 18 * 18, this.player.getY());
                        }
                      }
                    }
                    else
                    {
                      this.player.setPosition(this.player.getRefPixelX() / 18 * 18, this.player.getY());
                    }
                  }
                  else
                  {
                    // Nothing below: start falling, doing the first 9 px of the scroll here
                    // instead of in scrollBoard.
                    this.player.setPosition(col * 18, this.player.getY());
                    this.player.setFrame(12);
                    this.scrollOffset -= 9;
                    this.isFalling = true;
                  }
                }
                else if (this.player.state == 1)
                {
                  int row = (this.player.getRefPixelY() - this.scrollOffset) / 18 + 6;
                  int col = this.player.getRefPixelX() / 18;
                  // The right edge of the 18 px sprite is at x + 17.
                  int frontCol = (this.player.getX() + 17) / 18;
                  if (getCell(row, frontCol) < 1 || getCell(row, frontCol) > 16)
                  {
                    this.player.advance();
                  }
                  if (getCell(row + 1, col) != 0 && (getCell(row + 1, col) < 18 || getCell(row + 1, col) > 29))
                  {
                    if (col < 7) {
                      int sideCol = (this.player.getX() + 17) / 18;
                      if ((getCell(row, sideCol) >= 1 && getCell(row, sideCol) <= 16) || (getCell(row, sideCol) >= -16 && getCell(row, sideCol) <= -1))
                      {
                        // Mirror of the left case: the player's column is sideCol - 1.
                        if (getCell(row - 1, sideCol) == 0 && getCell(row - 1, sideCol - 1) == 0)
                        {
                          this.isTurning = true;
                          this.player.setPosition(this.player.getRefPixelX() / 18 * 18, this.player.getY());
                        }
                        else
                        {
                          this.player.setPosition(this.player.getRefPixelX() / 18 * 18, this.player.getY());
                        }
                      }
                    }
                    else
                    {
                      this.player.setPosition(this.player.getRefPixelX() / 18 * 18, this.player.getY());
                    }
                  }
                  else
                  {
                    this.player.setPosition(col * 18, this.player.getY());
                    this.player.setFrame(12);
                    this.scrollOffset -= 9;
                    this.isFalling = true;
                  }
                }
              }

              // Digs act in the current facing: down and up reach the rows below and above, left
              // and right the next column in the player's row.
              if (this.isActionPressed) {
                this.fireHoldCount++;
                // The press is dropped after six checked frames, even while the key is held.
                if (this.fireHoldCount > 5) {
                  this.isActionPressed = false;
                  this.fireHoldCount = 0;
                }
                if (this.player.state == 2) {
                  // Downward dig at the cell under the player.
                  int row = (this.player.getRefPixelY() - this.scrollOffset) / 18 + 7;
                  int col = this.player.getRefPixelX() / 18;
                  byte tile;
                  // Plain blocks 1 to 10 and finished hard blocks 15 go with their whole same-kind
                  // cluster, which is filled to -38 and removed as one group.
                  if (((tile = getCell(row, col)) >= 1 && tile <= 10) || tile == 15)
                  {
                    QueueItem group = new QueueItem();
                    PointNode.enqueue(new PointNode(row, col));
                    collectConnected(group, tile, -38);
                    this.effectSprite.setFrame(0);
                    this.effectSprite.setTransform(Sprite.TRANS_ROT270);
                    this.effectSprite.setRefPixelPosition(this.player.getRefPixelX(), this.player.getRefPixelY() + 5);
                    this.effectSprite.setVisible(true);
                    this.isEffectShown = true;
                    stopAllMusic();
                    this.shootMusic.play();
                    group.tag = 30;
                    this.activeGroups.add(group);
                    // Every successful dig costs 1 energy unless energy is free; reaching zero
                    // ends the game.
                    if (!this.isEnergyFree) {
                      this.energy--;
                      if (this.energy <= 0) {
                        this.energy = 0;
                        endGame();
                      }
                    }
                  }
                  else if (tile >= 11 && tile <= 14)
                  {
                    // Hard blocks 11 to 14 only go up by one per dig. A 14 becomes 15, and the
                    // next dig removes it.
                    this.effectSprite.setFrame(0);
                    this.effectSprite.setTransform(Sprite.TRANS_ROT270);
                    this.effectSprite.setRefPixelPosition(this.player.getRefPixelX(), this.player.getRefPixelY() + 5);
                    this.effectSprite.setVisible(true);
                    this.isEffectShown = true;
                    stopAllMusic();
                    this.shootMusic.play();
                    setCell(row, col, tile + 1);
                    if (!this.isEnergyFree) {
                      this.energy--;
                      if (this.energy <= 0) {
                        this.energy = 0;
                        endGame();
                      }
                    }
                  }
                  else if (tile == 16)
                  {
                    this.effectSprite.setFrame(2);
                    this.effectSprite.setTransform(Sprite.TRANS_ROT270);
                    this.effectSprite.setRefPixelPosition(this.player.getRefPixelX(), this.player.getRefPixelY() + 5);
                    this.effectSprite.setVisible(true);
                    this.isEffectShown = true;
                    stopAllMusic();
                    this.shootMusic.play();
                    // Tile 16 becomes a random item 18 to 23. needsSettle then lets the player
                    // drop into it, since those items do not hold the player up.
                    setCell(row, col, 18 + randomInt(6));
                    this.needsSettle = true;
                    if (!this.isEnergyFree) {
                      this.energy--;
                      if (this.energy <= 0) {
                        this.energy = 0;
                        endGame();
                      }
                    }
                  }
                  else if (tile == 17)
                  {
                    // the bottom of the pyramid: clear everything below and finish the level
                    QueueItem group = new QueueItem();
                    // Every row from the bottom down is emptied as one group being removed.
                    // screenState 11 then runs the final fall and the piece animation.
                    for (int r = row; r <= 17; r++) {
                      for (int c = 0; c < 8; c++) {
                        setCell(r, c, 0);
                        group.add(new PointNode(r, c));
                      }
                    }
                    this.effectSprite.setFrame(0);
                    this.effectSprite.setTransform(Sprite.TRANS_ROT270);
                    this.effectSprite.setRefPixelPosition(this.player.getRefPixelX(), this.player.getRefPixelY() + 5);
                    this.effectSprite.setVisible(true);
                    this.isEffectShown = true;
                    stopAllMusic();
                    this.passMusic.play();
                    group.tag = 30;
                    this.activeGroups.add(group);
                    if (!this.isEnergyFree) {
                      this.energy--;
                      if (this.energy <= 0) {
                        this.energy = 0;
                        endGame();
                      }
                    }
                    // The switch takes effect from the next pass; render draws the level-end
                    // screen from then on.
                    this.screenState = 11;
                  }
                }
                else if (this.player.state == 3) {
                  // Sideways digs target the next column in the player's row. getCell clamps, so
                  // at column 0 the read returns an edge cell, and the col >= 0 test then skips
                  // the dig.
                  int row = (this.player.getRefPixelY() - this.scrollOffset) / 18 + 6;
                  int col = this.player.getRefPixelX() / 18 - 1;
                  byte tile = getCell(row, col);
                  if (col >= 0)
                  {
                    if ((tile >= 1 && tile <= 10) || tile == 15)
                    {
                      QueueItem group = new QueueItem();
                      PointNode.enqueue(new PointNode(row, col));
                      collectConnected(group, tile, -38);
                      this.effectSprite.setFrame(0);
                      // The flash is rotated toward the dug side: none for left, 180 for right,
                      // 270 down and 90 up.
                      this.effectSprite.setTransform(Sprite.TRANS_NONE);
                      this.effectSprite.setRefPixelPosition(this.player.getRefPixelX() - 4, this.player.getRefPixelY());
                      this.effectSprite.setVisible(true);
                      this.isEffectShown = true;
                      stopAllMusic();
                      this.shootMusic.play();
                      group.tag = 30;
                      this.activeGroups.add(group);
                      if (!this.isEnergyFree) {
                        this.energy--;
                        if (this.energy <= 0) {
                          this.energy = 0;
                          endGame();
                        }
                      }
                    }
                    else if (tile >= 11 && tile <= 14)
                    {
                      this.effectSprite.setFrame(0);
                      this.effectSprite.setTransform(Sprite.TRANS_NONE);
                      this.effectSprite.setRefPixelPosition(this.player.getRefPixelX() - 4, this.player.getRefPixelY());
                      this.effectSprite.setVisible(true);
                      this.isEffectShown = true;
                      stopAllMusic();
                      this.shootMusic.play();
                      setCell(row, col, tile + 1);
                      if (!this.isEnergyFree) {
                        this.energy--;
                        if (this.energy <= 0) {
                          this.energy = 0;
                          endGame();
                        }
                      }
                    }
                    else if (tile == 16)
                    {
                      this.effectSprite.setFrame(2);
                      this.effectSprite.setTransform(Sprite.TRANS_NONE);
                      this.effectSprite.setRefPixelPosition(this.player.getRefPixelX() - 4, this.player.getRefPixelY());
                      this.effectSprite.setVisible(true);
                      this.isEffectShown = true;
                      stopAllMusic();
                      this.shootMusic.play();
                      setCell(row, col, 18 + randomInt(6));
                      if (!this.isEnergyFree) {
                        this.energy--;
                        if (this.energy <= 0) {
                          this.energy = 0;
                          endGame();
                        }
                      }
                    }
                  }
                }
                else if (this.player.state == 1)
                {
                  int row = (this.player.getRefPixelY() - this.scrollOffset) / 18 + 6;
                  int col = this.player.getRefPixelX() / 18 + 1;
                  byte tile = getCell(row, col);
                  // Right edge: column 8 clamps to 7 in getCell, and this test skips it.
                  if (col <= 7)
                  {
                    if ((tile >= 1 && tile <= 10) || tile == 15)
                    {
                      QueueItem group = new QueueItem();
                      PointNode.enqueue(new PointNode(row, col));
                      collectConnected(group, tile, -38);
                      this.effectSprite.setFrame(0);
                      this.effectSprite.setTransform(Sprite.TRANS_ROT180);
                      this.effectSprite.setRefPixelPosition(this.player.getRefPixelX() + 5, this.player.getRefPixelY());
                      this.effectSprite.setVisible(true);
                      this.isEffectShown = true;
                      stopAllMusic();
                      this.shootMusic.play();
                      group.tag = 30;
                      this.activeGroups.add(group);
                      if (!this.isEnergyFree) {
                        this.energy--;
                        if (this.energy <= 0) {
                          this.energy = 0;
                          endGame();
                        }
                      }
                    }
                    else if (tile >= 11 && tile <= 14)
                    {
                      this.effectSprite.setFrame(0);
                      this.effectSprite.setTransform(Sprite.TRANS_ROT180);
                      this.effectSprite.setRefPixelPosition(this.player.getRefPixelX() + 5, this.player.getRefPixelY());
                      this.effectSprite.setVisible(true);
                      this.isEffectShown = true;
                      stopAllMusic();
                      this.shootMusic.play();
                      setCell(row, col, tile + 1);
                      if (!this.isEnergyFree) {
                        this.energy--;
                        if (this.energy <= 0) {
                          this.energy = 0;
                          endGame();
                        }
                      }
                    }
                    else if (tile == 16)
                    {
                      this.effectSprite.setFrame(2);
                      this.effectSprite.setTransform(Sprite.TRANS_ROT180);
                      this.effectSprite.setRefPixelPosition(this.player.getRefPixelX() + 5, this.player.getRefPixelY());
                      this.effectSprite.setVisible(true);
                      this.isEffectShown = true;
                      stopAllMusic();
                      this.shootMusic.play();
                      setCell(row, col, 18 + randomInt(6));
                      if (!this.isEnergyFree) {
                        this.energy--;
                        if (this.energy <= 0) {
                          this.energy = 0;
                          endGame();
                        }
                      }
                    }
                  }
                }
                else if (this.player.state == 0) {
                  // Upward dig targets the row above, own row + 5 - 6 + 6 counting from the
                  // reference pixel.
                  int row = (this.player.getRefPixelY() - this.scrollOffset) / 18 + 5;
                  int col = this.player.getRefPixelX() / 18;
                  byte tile;
                  if (((tile = getCell(row, col)) >= 1 && tile <= 10) || tile == 15)
                  {
                    QueueItem group = new QueueItem();
                    PointNode.enqueue(new PointNode(row, col));
                    collectConnected(group, tile, -38);
                    this.effectSprite.setFrame(0);
                    this.effectSprite.setTransform(Sprite.TRANS_ROT90);
                    this.effectSprite.setRefPixelPosition(this.player.getRefPixelX(), this.player.getRefPixelY() - 4);
                    this.effectSprite.setVisible(true);
                    this.isEffectShown = true;
                    stopAllMusic();
                    this.shootMusic.play();
                    group.tag = 30;
                    this.activeGroups.add(group);
                    if (!this.isEnergyFree) {
                      this.energy--;
                      if (this.energy <= 0) {
                        this.energy = 0;
                        endGame();
                      }
                    }
                  }
                  else if (tile >= 11 && tile <= 14)
                  {
                    this.effectSprite.setFrame(0);
                    this.effectSprite.setTransform(Sprite.TRANS_ROT90);
                    this.effectSprite.setRefPixelPosition(this.player.getRefPixelX(), this.player.getRefPixelY() - 4);
                    this.effectSprite.setVisible(true);
                    this.isEffectShown = true;
                    stopAllMusic();
                    this.shootMusic.play();
                    setCell(row, col, tile + 1);
                    if (!this.isEnergyFree) {
                      this.energy--;
                      if (this.energy <= 0) {
                        this.energy = 0;
                        endGame();
                      }
                    }
                    // The cell under the hit block is the player's own row. It is queued for the
                    // next frame so the block's support is checked again.
                    this.pendingCell = new PointNode(row + 1, col);
                    this.hasPendingCell = true;
                  }
                  else if (tile == 16)
                  {
                    this.effectSprite.setFrame(0);
                    this.effectSprite.setTransform(Sprite.TRANS_ROT90);
                    this.effectSprite.setRefPixelPosition(this.player.getRefPixelX(), this.player.getRefPixelY() - 4);
                    this.effectSprite.setVisible(true);
                    this.isEffectShown = true;
                    stopAllMusic();
                    this.shootMusic.play();
                    setCell(row, col, 18 + randomInt(6));
                    if (!this.isEnergyFree) {
                      this.energy--;
                      if (this.energy <= 0) {
                        this.energy = 0;
                        endGame();
                      }
                    }
                  }
                }
              }
            }
          }
          else
          {
            // While falling or flashing, input waits; scrollBoard moves the fall and updateEffect
            // the flash.
            if (this.isFalling) {
              scrollBoard();
            }
            if (this.isEffectShown) {
              updateEffect();
            }
          }

          // Looks for columns whose top two visible rows are empty and drops a tile 29 there from
          // row 5, just above the screen.
          if (this.isItemDue) {
            int count = 0;
            int[] freeCols = new int[8];
            for (int i = 0; i < 8; i++) {
              if (getCell(6, i) == 0 && getCell(7, i) == 0) {
                freeCols[count] = i;
                count++;
              }
            }
            if (count > 0) {
              QueueItem group = new QueueItem(29);
              group.add(new PointNode(5, freeCols[randomInt(count)]));
              // Starting 9 px into the fall makes the tile appear at once at the top edge.
              group.fallOffset = 9;
              this.fallingGroups.add(group);
              this.isItemDue = false;
            }
          }
          // The two power sprites play 4 and 6 frames, following the player. The -8 offset centres
          // a 34 px frame on the 18 px player.
          if (this.powerSprite2.isVisible()) {
            if (this.powerSprite2.getFrame() < 3) {
              this.powerSprite2.nextFrame();
              this.powerSprite2.setPosition(this.player.getX() - 8, this.player.getY() - 8);
            } else {
              this.powerSprite2.setVisible(false);
            }
          }
          if (this.powerSprite1.isVisible()) {
            if (this.powerSprite1.getFrame() < 5) {
              this.powerSprite1.nextFrame();
              this.powerSprite1.setPosition(this.player.getX() - 8, this.player.getY() - 8);
            } else {
              this.powerSprite1.setVisible(false);
            }
          }
          // The marker clears on the frame where the ticks reach zero or below.
          if (this.powerEffectTicks > 0) {
            this.powerEffectTicks -= 60;
            if (this.powerEffectTicks <= 0) {
              this.powerEffect = 0;
            }
          }
          // Pickups and hits use the player's own cell. They are skipped during a hit, blinking or
          // game over, and when updateGameOver has just switched to the menu this frame.
          if (!this.isHit && !this.isBlinking && !this.isGameOver && this.screenState != 2)
          {
            int row = (this.player.getRefPixelY() - this.scrollOffset) / 18 + 6;
            int col = this.player.getRefPixelX() / 18;
            byte tile;
            if ((tile = getCell(row, col)) >= 18 && tile <= 29)
            {
              switch (tile) {
              // 18 raises maxEnergy by 10 up to 90 and scores 20. 19 restores 10 energy up to
              // maxEnergy and scores 10. 20 and 21 score 50 and 100.
              case 18:
                this.maxEnergy += 10;
                this.score += 20;
                if (this.maxEnergy > 90) {
                  this.maxEnergy = 90;
                }
                this.powerSprite2.setFrame(0);
                this.powerSprite2.setPosition(this.player.getX() - 8, this.player.getY() - 8);
                this.powerSprite2.setVisible(true);
                this.powerEffect = 1;
                this.powerEffectTicks = 500;
                stopAllMusic();
                this.eatMusic.play();
                break;
              case 19:
                this.energy += 10;
                this.score += 10;
                if (this.energy > this.maxEnergy) {
                  this.energy = this.maxEnergy;
                }
                this.powerSprite1.setFrame(0);
                this.powerSprite1.setPosition(this.player.getX() - 8, this.player.getY() - 8);
                this.powerSprite1.setVisible(true);
                this.powerEffect = 2;
                this.powerEffectTicks = 500;
                stopAllMusic();
                this.eatMusic.play();
                break;
              case 20:
                this.score += 50;
                this.powerEffect = 4;
                this.powerEffectTicks = 500;
                stopAllMusic();
                this.eatMusic.play();
                break;
              case 21:
                this.score += 100;
                this.powerEffect = 3;
                this.powerEffectTicks = 500;
                stopAllMusic();
                this.eatMusic.play();
                break;
              case 22:
                {
                  int[] picked = new int[5];
                  // Five distinct columns of the eight. Each whose row 6 is empty gets a tile 10
                  // falling from row 5.
                  pickDistinct(5, 8, picked);
                  for (int i = 0; i < 5; i++) {
                    if (getCell(6, picked[i]) == 0) {
                      QueueItem group = new QueueItem(10);
                      group.add(new PointNode(5, picked[i]));
                      group.fallOffset = 9;
                      this.fallingGroups.add(group);
                    }
                  }
                  stopAllMusic();
                  this.eatMusic.play();
                  break;
                }
              case 23:
                // Tile 23 costs 10 energy and shows marker 5 unless energy is free, and it can end
                // the game.
                if (!this.isEnergyFree)
                {
                  this.energy -= 10;
                  this.powerEffect = 5;
                  this.powerEffectTicks = 500;
                  if (this.energy <= 0) {
                    this.energy = 0;
                    endGame();
                    break;
                  }
                  stopAllMusic();
                  this.eatMusic.play();
                  break;
                }
                stopAllMusic();
                this.eatMusic.play();
                break;
              case 24:
                // Pieces 24..28 add 16, 8, 4, 2 and 1 to animFlags. Each piece appears once per
                // level, so the sum works as a bit set and pieceCount reaches at most 5.
                this.animFlags += 16;
                this.pieceCount++;
                stopAllMusic();
                this.eatMusic.play();
                break;
              case 25:
                this.animFlags += 8;
                this.pieceCount++;
                stopAllMusic();
                this.eatMusic.play();
                break;
              case 26:
                this.animFlags += 4;
                this.pieceCount++;
                stopAllMusic();
                this.eatMusic.play();
                break;
              case 27:
                this.animFlags += 2;
                this.pieceCount++;
                stopAllMusic();
                this.eatMusic.play();
                break;
              case 28:
                this.animFlags++;
                this.pieceCount++;
                stopAllMusic();
                this.eatMusic.play();
                break;
              // Tile 29 restores 20 energy, up to maxEnergy.
              case 29:
                this.energy += 20;
                if (this.energy > this.maxEnergy) {
                  this.energy = this.maxEnergy;
                }
                stopAllMusic();
                this.eatMusic.play();
                break;
              default:
                break;
              }

              // The picked cell is emptied and queued as a group of kind 0, so collapseGroups
              // checks what rested on it.
              setCell(row, col, 0);
              QueueItem group = new QueueItem(0);
              group.add(new PointNode(row, col));
              this.newGroups.add(group);
            }
            else if (tile >= 1 && tile <= 16) {
              // A block in the player's own cell means one came down on the player. It shows hit
              // frame 14, vibrates for 1000 ms if vibration is on, and waits 10 frames before
              // updateHit.
              this.player.setFrame(14);
              this.isHit = true;
              if (Anubis.vibrationState == 1) {
                this.display.vibrate(1000);
              }
              stopAllMusic();
              this.hitMusic.play();
              this.isTurning = false;
              this.isJumping = false;
              this.actionTimer = 10;
            }
          }
        } else if (this.screenState == 11) {
          // Pieces fly in one at a time, in the order 24 to 28, each only if its bit is set.
          // animFlags 20, which is 16 + 4, animates tile 24 and then tile 26.
          if (this.isAnimatingPieces) {
            if ((this.animFlags & 0x10) == 16) {
              this.animY1 += 9;
              // Tile 24 drops from y -25 to 92 in 13 frames. The others cover 117, 63, 72 and 99
              // px at 9 px a frame, the diagonal ones moving both ways at once.
              if (this.animY1 >= 92) {
                this.animY1 = 92;
                this.animFlags &= 0xef;
              }
            }
            else if ((this.animFlags & 8) == 8) {
              this.animX2 += 9;
              this.animY2 -= 9;
              if (this.animX2 >= 59) {
                this.animX2 = 59;
                this.animY2 = 108;
                this.animFlags &= 0xf7;
              }
            } else if ((this.animFlags & 4) == 4) {
              this.animX3 += 9;
              if (this.animX3 >= 45) {
                this.animX3 = 45;
                this.animFlags &= 0xfb;
              }
            } else if ((this.animFlags & 2) == 2) {
              this.animX4 -= 9;
              if (this.animX4 <= 77) {
                this.animX4 = 77;
                this.animFlags &= 0xfd;
              }
            } else if ((this.animFlags & 1) == 1) {
              this.animX5 -= 9;
              this.animY5 -= 9;
              if (this.animX5 <= 59) {
                this.animX5 = 59;
                this.animY5 = 126;
                this.animFlags &= 0xfe;
              }
            } else {
              // Every collected piece has arrived; the level result is decided now.
              this.isAnimatingPieces = false;
              // Fewer than five pieces means no bonus: the level is marked cleared and play goes
              // on to the banner or the level list.
              if (this.pieceCount != 5) {
                this.levelCleared[this.level] = true;
                boolean allCleared = true;
                for (int lvl = 0; lvl < this.levelCleared.length; lvl++) {
                  if (!this.levelCleared[lvl]) {
                    allCleared = false;
                    break;
                  }
                }
                if (allCleared) {
                  this.timer = 2000;
                  this.isLevelClear = true;
                } else {
                  this.isEnergyFree = false;
                  layoutMenu(this.levelLabels[1][0], this.levelLabels[0].length);
                  this.screenState = 3;
                }
              } else {
                // all five mummy pieces collected
                this.isBonusAwarded = true;
                // The bonus is added here; render shows it and marks the level cleared when its
                // window ends.
                this.score += 1000;
                this.timer = 1000;
              }
              // The level's points, with any bonus, become the new banked score.
              this.bankedScore = this.score;
            }
          }
          // Level-end fall: board and player move 9 px a frame. The sprite stops at y 202, and the
          // board keeps scrolling until scrollOffset reaches -119, when the piece start points are
          // set.
          if (this.isFalling) {
            this.scrollOffset -= 9;
            this.player.move(0, 9);
            if (this.player.getY() >= 202) {
              this.player.setFrame(3);
              this.player.setPosition(this.player.getX(), 202);
            }
            if (this.scrollOffset <= -119) {
              this.isFalling = false;
              this.animX1 = 60;
              this.animY1 = -25;
              this.animX2 = -58;
              this.animY2 = 225;
              this.animX3 = -18;
              this.animY3 = 108;
              this.animX4 = 149;
              this.animY4 = 108;
              this.animX5 = 158;
              this.animY5 = 225;
              this.isAnimatingPieces = true;
            }
          }
          if (this.isEffectShown) {
            updateEffect();
          }

          // The same removal steps as in play. When the bottom group is emptied, the final fall
          // starts.
          for (int groupIdx = 0; groupIdx < this.activeGroups.size; groupIdx++) {
            QueueItem group;
            if ((group = (QueueItem)this.activeGroups.items[groupIdx]).tag >= 30 && group.tag <= 31)
            {
              group.tag++;
            }
            else if (group.tag == 32)
            {
              for (int cellIdx = 0; cellIdx < group.size; cellIdx++) {
                PointNode cell = (PointNode)group.items[cellIdx];
                setCell(cell.row, cell.col, 0);
              }
              this.activeGroups.removeAt(groupIdx);
              groupIdx--;
              if (!this.isFalling) {
                this.scrollOffset -= 9;
                this.isFalling = true;
              }
              this.player.setFrame(12);
            }
          }
        }
        // Drawing follows the update, so each frame shows the state just computed.
        render();
        this.frameEnd = System.currentTimeMillis();
        if (this.frameEnd - this.frameStart < 60L) {
          try {
            Thread.sleep(60L - (this.frameEnd - this.frameStart));
          }
          catch (Exception ignored) {
          }
        }
      }
    }
    catch (ArrayIndexOutOfBoundsException ex) {
      // An array index error ends the loop, and with it this thread, after printing it.
      System.out.println("run: " + ex.toString());
    }
  }

  /**
   * Key repeats keep direction and dig alive while keys are held during play; other screens ignore
   * repeats.
   */
  public final void keyRepeated(int keyCode)
  {
    // getGameAction turns device key codes into game actions, so direction and FIRE work on
    // whichever keys the device maps to them.
    int key = getGameAction(keyCode);

    // Every key event cancels a pending dig first, so a dig happens only while FIRE is the latest
    // key.
    this.isActionPressed = false;
    this.fireHoldCount = 0;

    if (this.screenState == 0) {
      // direction uses 0 up, 1 right, 2 down, 3 left, the same values as player.state.
      if (key == LEFT) {
        this.direction = 3;
        this.isKeyHeld = true;
      }
      else if (key == RIGHT) {
        this.direction = 1;
        this.isKeyHeld = true;
      }
      else if (key == DOWN) {
        this.direction = 2;
        this.isKeyHeld = true;
      }
      else if (key == UP) {
        this.direction = 0;
        this.isKeyHeld = true;
      }
      else if (key == FIRE) {
        this.isActionPressed = true;
      }
    }
  }

  /**
   * Dispatches by screenState. Most screens only move cursors or switch states here, while play
   * input becomes flags that run reads on its next pass.
   */
  public final void keyPressed(int keyCode)
  {
    int key = getGameAction(keyCode);

    this.isActionPressed = false;
    this.fireHoldCount = 0;

    if (this.screenState == 0)
    {
      if (key == LEFT) {
        this.direction = 3;
        this.isKeyHeld = true;
      }
      else if (key == RIGHT) {
        this.direction = 1;
        this.isKeyHeld = true;
      }
      else if (key == DOWN) {
        this.direction = 2;
        this.isKeyHeld = true;
      }
      else if (key == UP) {
        this.direction = 0;
        this.isKeyHeld = true;
      }
      else if (key == FIRE) {
        this.isActionPressed = true;
      }
      else if (keyCode == KEY_STAR) {
        // The star key opens the save prompt only when nothing is moving, the same test that shows
        // the save icon.
        if (!this.isFalling && !this.isEffectShown && !this.isTurning && !this.isJumping && !this.isHit && !this.isGameOver && !this.isBlinking
            && this.fallingGroups.size == 0 && this.delayedGroups.size == 0 && this.newGroups.size == 0 && this.activeGroups.size == 0)
        {
          this.screenState = 9;
        }
      }
      else if (keyCode == -7) {
        // Key code -7 leaves the level for the main menu without banking its score.
        this.isGameOver = false;
        this.isEnergyFree = false;
        layoutMenu(this.menuLabels[2][0], this.menuLabels[menuMode].length);
        this.screenState = 2;
        this.backgroundMusic.play();
      }
    }
    else if (this.screenState == 1) {
      // Any key on the splash moves timer below the blink range, so render loads the game on its
      // next pass.
      this.timer = -1000;
    }
    else if (this.screenState == 2) {
      if (key == UP) {
        // Wraps upward with (cursor + n - 1) % n. With n 6 and four visible rows, cursor 0 goes to
        // 5 and the window jumps to show items 2 to 5.
        this.menuCursor = (this.menuCursor + this.menuLabels[menuMode].length - 1) % this.menuLabels[menuMode].length;
        if (this.menuCursor == this.menuScroll - 1) {
          this.menuScroll--;
        }
        else if (this.menuCursor == this.menuLabels[menuMode].length - 1) {
          this.menuScroll = this.menuLabels[menuMode].length - this.visibleRows;
        }
      }
      else if (key == DOWN) {
        // Wraps downward. Reaching the row just past the window scrolls by one, and wrapping to 0
        // returns the window to the top.
        this.menuCursor = (this.menuCursor + 1) % this.menuLabels[menuMode].length;
        if (this.menuCursor == this.menuScroll + this.visibleRows) {
          this.menuScroll++;
        } else if (this.menuCursor == 0) {
          this.menuScroll = 0;
        }
      } else if (key == FIRE || keyCode == -6) {
        // Key code -6 works as FIRE on the list screens.
        selectMainMenu();
      }
    }
    else if (this.screenState == 3)
    {
      if (key == UP) {
        this.listCursor = (this.listCursor + this.levelLabels[0].length - 1) % this.levelLabels[0].length;
        if (this.listCursor == this.listScroll - 1) {
          this.listScroll--;
        }
        else if (this.listCursor == this.levelLabels[0].length - 1) {
          this.listScroll = this.levelLabels[0].length - this.visibleRows;
        }
      }
      else if (key == DOWN) {
        this.listCursor = (this.listCursor + 1) % this.levelLabels[0].length;
        if (this.listCursor == this.listScroll + this.visibleRows) {
          this.listScroll++;
        } else if (this.listCursor == 0) {
          this.listScroll = 0;
        }
      } else if (key == FIRE || keyCode == -6) {
        // Only levels not yet cleared start; see selectLevel.
        selectLevel();
      }
      else if (keyCode == KEY_STAR) {
        // start of the key sequence that enables free energy
        this.screenState = 20;
      } else if (keyCode == -7) {
        // Back to the main menu, restarting its tune.
        layoutMenu(this.menuLabels[2][0], this.menuLabels[menuMode].length);
        this.backgroundMusic.play();
        this.screenState = 2;
      }
    } else if (this.screenState == 4) {
      if (key == UP) {
        this.slotCursor = 0;
      }
      else if (key == DOWN) {
        this.slotCursor = 1;
      }
      else if (key == FIRE || keyCode == -6) {
        // Loading a slot starts play directly.
        loadSlot();
      }
      else if (keyCode == -7) {
        layoutMenu(this.menuLabels[2][0], this.menuLabels[menuMode].length);
        this.screenState = 2;
      }
    } else if (this.screenState == 5) {
      if (key == UP) {
        this.optionCursor = 0;
      }
      else if (key == DOWN) {
        this.optionCursor = 1;
      }
      else if (key == FIRE || keyCode == -6) {
        toggleOption();
      }
      else if (keyCode == -7) {
        layoutMenu(this.menuLabels[2][0], this.menuLabels[menuMode].length);
        this.screenState = 2;
      }
    } else if (this.screenState == 6) {
      // The scores screen only listens for the back key.
      if (keyCode == -7) {
        layoutMenu(this.menuLabels[2][0], this.menuLabels[menuMode].length);
        this.screenState = 2;
      }
    } else if (this.screenState == 7) {
      if (key == UP) {
        this.slotCursor = 0;
      }
      else if (key == DOWN) {
        this.slotCursor = 1;
      }
      else if (key == FIRE || keyCode == -6) {
        // An empty slot is written at once; a used one asks first, on screenState 8.
        if (Anubis.savedStrings[this.slotCursor].equals("------------"))
          saveSlot();
        else
          this.screenState = 8;
      }
      else if (keyCode == -7) {
        // Back from the save slots resumes play.
        this.screenState = 0;
      }
    } else if (this.screenState == 8) {
      if (key == FIRE || keyCode == -6) {
        saveSlot();
      }
      else if (keyCode == -7) {
        // Declining the overwrite returns to the slot list.
        this.screenState = 7;
      }
    } else if (this.screenState == 9) {
      if (key == LEFT) {
        this.saveCursor = 0;
      }
      else if (key == RIGHT) {
        this.saveCursor = 1;
      }
      else if (key == FIRE) {
        if (this.saveCursor == 0) {
          // Cursor 0 goes to the save slots and cursor 1 back to play.
          layoutMenu(this.saveLabels[0][0], 0);
          this.screenState = 7;
        } else {
          this.screenState = 0;
        }
      }
    } else if (this.screenState >= 20 && this.screenState <= 24) {
      // States 20 to 23 each need the next key of the sequence (#, 2, 3, 6), and any other key
      // returns to the level list. At 24 any key returns there, and only 7 sets isEnergyFree.
      if (this.screenState == 20) {
        if (keyCode == KEY_POUND) {
          this.screenState = 21;
        } else {
          this.screenState = 3;
        }
      } else if (this.screenState == 21) {
        if (keyCode == KEY_NUM2) {
          this.screenState = 22;
        } else {
          this.screenState = 3;
        }
      } else if (this.screenState == 22) {
        if (keyCode == KEY_NUM3) {
          this.screenState = 23;
        } else {
          this.screenState = 3;
        }
      } else if (this.screenState == 23) {
        if (keyCode == KEY_NUM6) {
          this.screenState = 24;
        } else {
          this.screenState = 3;
        }
      } else if (this.screenState == 24) {
        if (keyCode == KEY_NUM7) {
          this.isEnergyFree = true;
        }
        this.screenState = 3;
      }
    }
  }

  /**
   * Fills every label table for the device locale, with English as the fallback. Each branch gives
   * the same array shapes, which the screens index by fixed positions.
   */
  public final void loadLocalizedText() {
    String locale;
    // The locale string is matched exactly, so a variant such as another region code falls through
    // to English.
    if ((locale = System.getProperty("microedition.locale")).equals("zh-CN")) {
      this.menuLabels = new String[][] { { "\u65b0\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e", "\u5f97\u5206\u699c", "\u5e2e\u52a9",
          "\u9000\u51fa" },
          { "\u65b0\u6e38\u620f", "\u7ee7\u7eed", "\u6e38\u620f\u8bbe\u7f6e", "\u5f97\u5206\u699c",
          "\u5e2e\u52a9", "\u9000\u51fa" }, { "\u83dc\u5355", "\u9009\u62e9" } };

      this.optionLabels = new String[][] { { "\u58f0\u97f3 \u5173", "\u58f0\u97f3 \u5f00" },
          { "\u632f\u52a8 \u5173", "\u632f\u52a8 \u5f00" },
          { "\u6e38\u620f\u8bbe\u7f6e", "\u9009\u62e9", "\u8fd4\u56de" } };

      this.scoreLabels = new String[] { "\u5f97\u5206\u699c", "\u540d\u6b21", "\u5206\u6570", "\u8fd4\u56de" };

      this.helpLabels = new String[] { "\u5e2e\u52a9", "\u8fd4\u56de",
          "\u89c4\u5219\uff1a\n\n\u8003\u53e4\u5b66\u5bb6\u8003\u53e4\u62c9\u65af\u53ea\u8eab\u8fdb\u5165\u4e0d\u540c\u6df1\u5ea6\u7684\u91d1\u5b57\u5854\u63a2\u9669\u3002\u4e0d\u5fc5\u6316\u6389\u6240\u6709\u7684\u77f3\u5757\uff0c\u53ea\u9700\u6316\u6398\u9053\u8def\u5f80\u5730\u5e95\u8fdb\u53d1\uff0c\u540c\u65f6\u5c3d\u53ef\u80fd\u591a\u7684\u6536\u96c6\u6cbf\u9014\u7684\u5b9d\u7269\u3002\u4e0d\u540c\u5b9d\u7269\u4f1a\u53d1\u751f\u4e0d\u540c\u4e8b\u4ef6\u3002\u4e0d\u5c0f\u5fc3\u78b0\u5230\u8bc5\u5492\u7c7b\u7684\u7269\u54c1\u4f1a\u53d1\u751f\u4e0d\u597d\u7684\u4e8b\u60c5\u3002\u8003\u53e4\u6bcf\u6316\u6398\u4e00\u4e0b\uff0c\u90fd\u4f1a\u6d88\u80171\u70b9\u80fd\u91cf\u503c\uff0c\u5f97\u5230\u80fd\u91cf\u5305\u53ef\u4ee5\u8865\u5145\u4e00\u5b9a\u80fd\u91cf\u3002\u6bcf\u6316\u6398\u4e00\u5b9a\u6df1\u5ea6\uff0c\u80fd\u91cf\u5305\u4f1a\u4ece\u5929\u7a7a\u843d\u4e0b\u3002\n\u6bcf\u4e2a\u5173\u5361\u4e2d\uff0c\u5206\u6563\u77405\u5757\u6728\u4e43\u4f0a\u7684\u788e\u7247\uff0c\u6536\u96c6\u5168\u4ed6\u4eec\u7684\u8bdd\uff0c\u8003\u53e4\u62c9\u65af\u53ef\u4ee5\u5f97\u5230\u989d\u5916\u7684\u9ad8\u52061000\u5206\u54e6\uff01\n\n\u64cd\u4f5c\uff1a\n\n\u65b9\u5411\u952e\uff08\u4e0b\uff09\u6216\u6570\u5b57\u952e\uff088\uff09\u63a7\u5236\u8003\u53e4\u62c9\u65af\u5411\u76f8\u5e94\u65b9\u5411\u79fb\u52a8\uff1b\n\u65b9\u5411\u952e\uff08\u5de6\uff0c\u53f3\uff09\u6216\u6570\u5b57\u952e\uff084\uff0c6\uff09\u63a7\u5236\u8003\u53e4\u62c9\u65af\u5411\u76f8\u5e94\u65b9\u5411\u79fb\u52a8\uff1b\nOK\u952e\u6216\u6570\u5b57\u952e\uff085\uff09\u63a7\u5236\u5411\u8003\u53e4\u62c9\u65af\u521a\u624d\u8fd0\u52a8\u7684\u65b9\u5411\u6316\u6398\uff1b\n*\u952e\u51fa\u73b0\u8bb0\u5f55\u4fdd\u5b58\u754c\u9762\uff1b\nEnd\u952e\u76f4\u63a5\u9000\u51fa\u3002" };

      this.levelLabels = new String[][] { { "100m", "150m", "200m", "250m", "300m" },
          { "\u91d1\u5b57\u5854", "\u9009\u62e9", "\u8fd4\u56de" } };

      this.saveLabels = new String[][] { { "\u8bb0\u5f55", "\u8bfb\u53d6", "\u4fdd\u5b58", "\u8fd4\u56de" },
          { "\u8986\u76d6\u8bb0\u5f55?", "\u662f", "\u5426", "\u4fdd\u5b58?" } };

      this.splashText = "\u6309\u4efb\u610f\u952e";
    } else if (locale.equals("zh-TW")) {
      this.menuLabels = new String[][] { { "\u65b0\u904a\u6232", "\u904a\u6232\u8a2d\u7f6e", "\u5f97\u5206\u699c", "\u8aaa\u660e",
          "\u9000\u51fa" },
          { "\u65b0\u904a\u6232", "\u7e7c\u7e8c", "\u904a\u6232\u8a2d\u7f6e", "\u5f97\u5206\u699c",
          "\u8aaa\u660e", "\u9000\u51fa" }, { "\u9078\u55ae", "\u9078\u64c7" } };

      this.optionLabels = new String[][] { { "\u8072\u97f3 \u95dc", "\u8072\u97f3 \u958b" },
          { "\u632f\u52d5 \u95dc", "\u632f\u52d5 \u958b" },
          { "\u904a\u6232\u8a2d\u7f6e", "\u9078\u64c7", "\u8fd4\u56de" } };

      this.scoreLabels = new String[] { "\u5f97\u5206\u699c", "\u540d\u6b21", "\u5206\u6578", "\u8fd4\u56de" };

      this.helpLabels = new String[] { "\u8aaa\u660e", "\u8fd4\u56de",
          "\u898f\u5247\uff1a\n\n\u8003\u53e4\u5b78\u5bb6\u8003\u53e4\u62c9\u65af\u96bb\u8eab\u9032\u5165\u4e0d\u540c\u6df1\u5ea6\u7684\u91d1\u5b57\u5854\u63a2\u96aa\u3002\u4e0d\u5fc5\u6316\u6389\u6240\u6709\u7684\u77f3\u584a\uff0c\u53ea\u9700\u6316\u6398\u9053\u8def\u5f80\u5730\u5e95\u9032\u767c\uff0c\u540c\u6642\u76e1\u53ef\u80fd\u591a\u7684\u6536\u96c6\u6cbf\u9014\u7684\u5bf6\u7269\u3002\u4e0d\u540c\u5bf6\u7269\u6703\u767c\u751f\u4e0d\u540c\u4e8b\u4ef6\u3002\u4e0d\u5c0f\u5fc3\u78b0\u5230\u8a5b\u5492\u985e\u7684\u7269\u54c1\u6703\u767c\u751f\u4e0d\u597d\u7684\u4e8b\u60c5\u3002\u8003\u53e4\u6bcf\u6316\u6398\u4e00\u4e0b\uff0c\u90fd\u6703\u6d88\u80171\u9ede\u80fd\u91cf\u503c\uff0c\u5f97\u5230\u80fd\u91cf\u5305\u53ef\u4ee5\u88dc\u5145\u4e00\u5b9a\u80fd\u91cf\u3002\u6bcf\u6316\u6398\u4e00\u5b9a\u6df1\u5ea6\uff0c\u80fd\u91cf\u5305\u6703\u5f9e\u5929\u7a7a\u843d\u4e0b\u3002\n\u6bcf\u500b\u95dc\u5361\u4e2d\uff0c\u5206\u6563\u84575\u584a\u6728\u4e43\u4f0a\u7684\u788e\u7247\uff0c\u6536\u96c6\u5168\u4ed6\u5011\u7684\u8a71\uff0c\u8003\u53e4\u62c9\u65af\u53ef\u4ee5\u5f97\u5230\u984d\u5916\u7684\u9ad8\u52061000\u5206\u54e6\uff01\n\n\u64cd\u4f5c\uff1a\n\n\u65b9\u5411\u9375\uff08\u4e0b\uff09\u6216\u6578\u4f4d\u9375\uff088\uff09\u63a7\u5236\u8003\u53e4\u62c9\u65af\u5411\u76f8\u61c9\u65b9\u5411\u79fb\u52d5\uff1b\n\u65b9\u5411\u9375\uff08\u5de6\uff0c\u53f3\uff09\u6216\u6578\u4f4d\u9375\uff084\uff0c6\uff09\u63a7\u5236\u8003\u53e4\u62c9\u65af\u5411\u76f8\u61c9\u65b9\u5411\u79fb\u52d5\uff1b\nOK\u9375\u6216\u6578\u4f4d\u9375\uff085\uff09\u63a7\u5236\u5411\u8003\u53e4\u62c9\u65af\u525b\u624d\u904b\u52d5\u7684\u65b9\u5411\u6316\u6398\uff1b\n*\u9375\u51fa\u73fe\u8a18\u9304\u4fdd\u5b58\u4ecb\u9762\uff1b\nEnd\u9375\u76f4\u63a5\u9000\u51fa\u3002" };

      this.levelLabels = new String[][] { { "100m", "150m", "200m", "250m", "300m" },
          { "\u91d1\u5b57\u5854", "\u9078\u64c7", "\u8fd4\u56de" } };

      this.saveLabels = new String[][] { { "\u8a18\u9304", "\u8b80\u53d6", "\u4fdd\u5b58", "\u8fd4\u56de" },
          { "\u8986\u84cb\u8a18\u9304?", "\u662f", "\u5426", "\u4fdd\u5b58?" } };

      this.splashText = "\u6309\u4efb\u610f\u9375";
    } else if (locale.equals("ru-RU")) {
      this.menuLabels = new String[][] { { "\u041d\u043e\u0432.\u0438\u0433\u0440\u0430",
          "\u0423\u0441\u0442.\u0438\u0433\u0440\u044b",
          "\u041f\u043e\u0431\u0435\u0434\u0438\u0442\u0435\u043b\u0438", "\u041f\u043e\u043c.",
          "\u0412\u044b\u0445." },
          { "\u041d\u043e\u0432.\u0438\u0433\u0440\u0430", "\u041f\u0440\u043e\u0434\u043e\u043b\u0436.",
          "\u0423\u0441\u0442.\u0438\u0433\u0440\u044b",
          "\u041f\u043e\u0431\u0435\u0434\u0438\u0442\u0435\u043b\u0438", "\u041f\u043e\u043c.",
          "\u0412\u044b\u0445." }, { "\u041c\u0435\u043d\u044e", "\u0412\u044b\u0431." } };

      this.optionLabels = new String[][] { { "\u0417\u0432. \u0432\u044b\u043a\u043b.", "\u0417\u0432. \u0432\u043a\u043b." },
          { "\u0412\u0438\u0431\u0440. \u0432\u044b\u043a\u043b.",
          "\u0412\u0438\u0431\u0440. \u0432\u043a\u043b." },
          { "\u0423\u0441\u0442.\u0438\u0433\u0440\u044b", "\u0412\u044b\u0431.", "\u041d\u0430\u0437." } };

      this.scoreLabels = new String[] { "\u041f\u043e\u0431\u0435\u0434\u0438\u0442\u0435\u043b\u0438", "\u2116",
          "\u041e\u0447\u043a\u0438", "\u041d\u0430\u0437." };

      this.helpLabels = new String[] { "\u041f\u043e\u043c.", "\u041d\u0430\u0437.",
          "\u041f\u0440\u0430\u0432\u0438\u043b\u0430:\n\n\u041a\u0438\u0447\u043e\u043b\u0430\u0441 \u0438\u0441\u0441\u043b\u0435\u0434\u0443\u0435\u0442 \u043d\u0435\u0441\u043a\u043e\u043b\u044c\u043a\u043e \u043f\u0438\u0440\u0430\u043c\u0438\u0434. \u041d\u0435 \u043d\u0443\u0436\u043d\u043e \u0443\u0431\u0438\u0440\u0430\u0442\u044c \u0432\u0441\u0435 \u043a\u0430\u043c\u043d\u0438, \u0442\u043e\u043b\u044c\u043a\u043e \u043a\u043e\u043f\u0430\u0439\u0442\u0435 \u043a\u0430\u043a \u043c\u043e\u0436\u043d\u043e \u0433\u043b\u0443\u0431\u0436\u0435. \u0421\u043e\u0431\u0438\u0440\u0430\u0439\u0442\u0435 \u0432\u0441\u0435 \u043c\u0430\u0442\u0435\u0440\u0438\u0430\u043b\u044b, \u0438 \u0431\u0443\u0434\u0443\u0442 \u043f\u0440\u043e\u0438\u0441\u0445\u043e\u0434\u0438\u0442\u044c \u0442\u0430\u0438\u043d\u0441\u0442\u0432\u0435\u043d\u043d\u044b\u0435 \u0432\u0435\u0449\u0438. \u041d\u043e \u0435\u0441\u043b\u0438 \u0432\u044b \u043f\u043e \u043e\u0448\u0438\u0431\u043a\u0435 \u0432\u043e\u0437\u044c\u043c\u0435\u0442\u0435 \u0447\u0442\u043e-\u043d\u0438\u0431\u0443\u0434\u044c \u043f\u043b\u043e\u0445\u043e\u0435, \u0441\u043b\u0443\u0447\u0438\u0442\u0441\u044f \u043a\u0430\u0442\u0430\u0441\u0442\u0440\u043e\u0444\u0430. \u0421\u043b\u0435\u0434\u0438\u0442\u0435 \u0437\u0430 \u043f\u0440\u043e\u0438\u0437\u0432\u043e\u0434\u0438\u0442\u0435\u043b\u044c\u043d\u043e\u0441\u0442\u044c\u044e, \u043d\u043e \u043d\u0435 \u0438\u0441\u0442\u043e\u0449\u0430\u0439\u0442\u0435 \u041a\u0438\u0447\u043e\u043b\u0430\u0441\u0430! \u041f\u043e\u043a\u0430\u0437\u0430\u0442\u0435\u043b\u044c \u043f\u0440\u043e\u0438\u0437\u0432\u043e\u0434\u0438\u0442\u0435\u043b\u044c\u043d\u043e\u0441\u0442\u0438 \u0431\u0443\u0434\u0435\u0442 \u0441\u043d\u0438\u0436\u0430\u0442\u044c\u0441\u044f \u043f\u0440\u0438 \u043f\u0440\u043e\u0445\u043e\u0436\u0434\u0435\u043d\u0438\u0438 \u043e\u043f\u0440\u0435\u0434\u0435\u043b\u0435\u043d\u043d\u043e\u0439 \u0434\u0438\u0441\u0442\u0430\u043d\u0446\u0438\u0438! \u0423\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435:\n\n\u0414\u043b\u044f \u043f\u0435\u0440\u0435\u043c\u0435\u0449\u0435\u043d\u0438\u044f \u0432\u043d\u0438\u0437 \u043d\u0430\u0436\u0438\u043c\u0430\u0439\u0442\u0435 \u043d\u0430\u0432\u0438\u0433\u0430\u0446\u0438\u043e\u043d\u043d\u0443\u044e \u043a\u043b\u0430\u0432\u0438\u0448\u0443 \u0432\u043d\u0438\u0437 \u0438\u043b\u0438 \u043a\u043b\u0430\u0432\u0438\u0448\u0443 8.\n\u0414\u043b\u044f \u043f\u0435\u0440\u0435\u043c\u0435\u0449\u0435\u043d\u0438\u044f \u0432\u043b\u0435\u0432\u043e/ \u0432\u043f\u0440\u0430\u0432\u043e \u043d\u0430\u0436\u0438\u043c\u0430\u0439\u0442\u0435 \u043d\u0430\u0432\u0438\u0433\u0430\u0446\u0438\u043e\u043d\u043d\u0443\u044e \u043a\u043b\u0430\u0432\u0438\u0448\u0443 \u0432\u043b\u0435\u0432\u043e/ \u0432\u043f\u0440\u0430\u0432\u043e \u0438\u043b\u0438 \u043a\u043b\u0430\u0432\u0438\u0448\u0438 4/ 6.\n\u0414\u043b\u044f \u043a\u043e\u043f\u0430\u043d\u0438\u044f \u043d\u0430\u0436\u0438\u043c\u0430\u0439\u0442\u0435 \u0441\u0440\u0435\u0434\u043d\u044e\u044e \u043a\u043b\u0430\u0432\u0438\u0448\u0443 \u0438\u043b\u0438 \u043a\u043b\u0430\u0432\u0438\u0448\u0443 5.\n* \u0434\u043b\u044f \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u044f.\n\u0414\u043b\u044f \u0432\u044b\u0445\u043e\u0434\u0430 \u0438\u0437 \u0438\u0433\u0440\u044b \u043d\u0430\u0436\u043c\u0438\u0442\u0435 \u043a\u043b\u0430\u0432\u0438\u0448\u0443 \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u0438\u044f.\n" };

      this.levelLabels = new String[][] { { "100\u043c", "150\u043c", "200\u043c", "250\u043c", "300\u043c" },
          { "\u041f\u0438\u0440\u0430\u043c\u0438\u0434\u044b", "\u0412\u044b\u0431.", "\u041d\u0430\u0437." } };

      this.saveLabels = new String[][] { { "\u0417\u0430\u043f.", "\u0417\u0430\u0433\u0440", "\u0421\u043e\u0445\u0440",
          "\u041d\u0430\u0437." },
          { "\u041f\u0435\u0440\u0435\u043f\u0438\u0441.?", "\u0414\u0430", "\u041d\u0435\u0442",
          "\u0421\u043e\u0445\u0440?" } };

      this.splashText = "\u041d\u0430\u0436\u043c\u0438\u0442\u0435 5";
    } else if (locale.equals("uk-UA")) {
      this.menuLabels = new String[][] { { "\u041d\u043e\u0432.\u0433\u0440\u0430", "\u0423\u0441\u0442. \u0433\u0440\u0438",
          "\u041f\u0435\u0440\u0435\u043c\u043e\u0436\u0446\u0456", "\u0414\u043e\u043f.",
          "\u0412\u0438\u0445." },
          { "\u041d\u043e\u0432.\u0433\u0440\u0430", "\u041f\u0440\u043e\u0434\u043e\u0432\u0436.",
          "\u0423\u0441\u0442. \u0433\u0440\u0438", "\u041f\u0435\u0440\u0435\u043c\u043e\u0436\u0446\u0456",
          "\u0414\u043e\u043f.", "\u0412\u0438\u0445." }, { "\u041c\u0435\u043d\u044e", "\u0412\u0431\u0440." } };

      this.optionLabels = new String[][] { { "\u0412\u0438\u043c\u043a. \u0437\u0432.", "\u0423\u0432\u043c. \u0437\u0432." },
          { "\u0412\u0456\u0431\u0440. \u0432\u0438\u043c\u043a.",
          "\u0412\u0456\u0431\u0440. \u0443\u0432\u043c." },
          { "\u0423\u0441\u0442. \u0433\u0440\u0438", "\u0412\u0431\u0440.", "\u041d\u0430\u0437." } };

      this.scoreLabels = new String[] { "\u041f\u0435\u0440\u0435\u043c\u043e\u0436\u0446\u0456", "\u2116",
          "\u041e\u0447\u043a\u0438", "\u041d\u0430\u0437." };

      this.helpLabels = new String[] { "\u0414\u043e\u043f.", "\u041d\u0430\u0437.",
          "\u041f\u0440\u0430\u0432\u0438\u043b\u043e:\n\n\u041a\u0456\u0447\u043e\u043b\u0430\u0441 \u0434\u043e\u0441\u043b\u0456\u0434\u0436\u0443\u0454 \u0434\u0435\u043a\u0456\u043b\u044c\u043a\u0430 \u043f\u0456\u0440\u0430\u043c\u0456\u0434. \u041d\u0435\u043c\u0430\u0454 \u043f\u043e\u0442\u0440\u0435\u0431\u0438 \u0432\u0438\u0434\u0430\u043b\u044f\u0442\u0438 \u0432\u0441\u0435 \u043a\u0430\u043c\u0456\u043d\u043d\u044f, \u0430 \u0442\u0456\u043b\u044c\u043a\u0438 \u043a\u043e\u043f\u0430\u0442\u0438 \u044f\u043a \u043d\u0430\u0439\u0433\u043b\u0438\u0431\u0448\u0435. \u0417\u0431\u0438\u0440\u0430\u0439\u0442\u0435 \u043c\u0430\u0442\u0435\u0440\u0456\u0430\u043b\u0438, \u0442\u0430 \u0437\u0430\u0433\u0430\u0434\u043a\u043e\u0432\u0456 \u043f\u043e\u0434\u0456\u0457 \u0431\u0443\u0434\u0443\u0442\u044c \u0442\u0440\u0430\u043f\u043b\u044f\u0442\u0438\u0441\u044f. \u041d\u0435 \u0431\u0435\u0440\u0456\u0442\u044c \u043f\u043e\u043c\u0438\u043b\u043a\u043e\u0432\u043e \u0449\u043e\u0441\u044c \u043f\u043e\u0433\u0430\u043d\u0435, \u0431\u043e \u0446\u0435 \u043f\u0440\u0438\u0437\u0432\u0435\u0434\u0435 \u0434\u043e \u043a\u0430\u0442\u0430\u0441\u0442\u0440\u043e\u0444\u0438. \u0411\u0435\u0440\u0435\u0436\u0456\u0442\u044c \u043f\u0440\u043e\u0434\u0443\u043a\u0442\u0438\u0432\u043d\u0456\u0441\u0442\u044c, \u043d\u0435 \u0432\u0438\u0441\u043d\u0430\u0436\u0443\u0439\u0442\u0435 \u041a\u0456\u0447\u043e\u043b\u0430\u0441\u0430! \u041f\u0440\u043e\u0434\u0443\u043a\u0442\u0438\u0432\u043d\u0456\u0441\u0442\u044c \u0437\u043d\u0438\u0436\u0443\u0454\u0442\u044c\u0441\u044f \u043f\u0440\u0438 \u043f\u0440\u043e\u0445\u043e\u0434\u0436\u0435\u043d\u043d\u0456 \u043f\u0435\u0432\u043d\u043e\u0457 \u0434\u0438\u0441\u0442\u0430\u043d\u0446\u0456\u0457! \u0423\u043f\u0440\u0430\u0432\u043b\u0456\u043d\u043d\u044f:\n\n\u041d\u0430\u0442\u0438\u0441\u043d\u0456\u0442\u044c \u043a\u043b\u0430\u0432\u0456\u0448\u0443 \u043f\u0435\u0440\u0435\u043c\u0456\u0449\u0435\u043d\u043d\u044f \u0432\u043d\u0438\u0437 \u0430\u0431\u043e \u043a\u043b\u0430\u0432\u0456\u0448\u0443 8 \u0434\u043b\u044f \u043f\u0435\u0440\u0435\u043c\u0456\u0449\u0435\u043d\u043d\u044f \u0432\u043d\u0438\u0437.\n\u041d\u0430\u0442\u0438\u0441\u043d\u0456\u0442\u044c \u043a\u043b\u0430\u0432\u0456\u0448\u0443 \u043f\u0435\u0440\u0435\u043c\u0456\u0449\u0435\u043d\u043d\u044f \u0432\u043b\u0456\u0432\u043e/\u0432\u043f\u0440\u0430\u0432\u043e \u0430\u0431\u043e \u043a\u043b\u0430\u0432\u0456\u0448\u0438 4/6 \u0434\u043b\u044f \u043f\u0435\u0440\u0435\u0441\u0443\u0432\u0430\u043d\u043d\u044f \u0432\u043b\u0456\u0432\u043e/\u0432\u043f\u0440\u0430\u0432\u043e.\nOK \u0430\u0431\u043e \u043a\u043b\u0430\u0432\u0456\u0448\u0430 5 \u0434\u043b\u044f \u043a\u043e\u043f\u0430\u043d\u043d\u044f.\n* \u0434\u043b\u044f \u0432\u0456\u0434\u043e\u0431\u0440\u0430\u0436\u0435\u043d\u043d\u044f \u0434\u0456\u0430\u043b\u043e\u0433\u0443 \u0437\u0431\u0435\u0440\u0435\u0436\u0435\u043d\u043d\u044f.\n\u043a\u043b\u0430\u0432\u0456\u0448\u0430 \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u043d\u044f \u0434\u043b\u044f \u0432\u0438\u0445\u043e\u0434\u0443 \u0437 \u0433\u0440\u0438.\n" };

      this.levelLabels = new String[][] { { "100\u043c", "150\u043c", "200\u043c", "250\u043c", "300\u043c" },
          { "\u041f\u0456\u0440\u0430\u043c\u0456\u0434\u0438", "\u0412\u0431\u0440.", "\u041d\u0430\u0437." } };

      this.saveLabels = new String[][] { { "\u0417\u0430\u043f.", "\u0417\u0430\u0432.", "\u0417\u0431\u0440.",
          "\u041d\u0430\u0437." },
          { "\u041f\u0435\u0440\u0435\u043f\u0438\u0441.?", "\u0422\u0430\u043a", "\u041d\u0456",
          "\u0417\u0431\u0440.?" } };

      this.splashText = "\u041d\u0430\u0442\u0438\u0441\u043d\u0456\u0442\u044c 5";
    } else {
      // menuLabels[0] is the five-entry menu, [1] the six-entry one with Continue at 1, and [2]
      // the title and the select label.
      this.menuLabels = new String[][] { { "New game", "Game set", "Winner list", "Help", "Exit" }, { "New game", "Continue", "Game set", "Winner list", "Help", "Exit" }, { "Menu", "Select" } };

      // Sound and vibration labels are indexed by their 0 or 1 state; row 2 is title, select and
      // back.
      this.optionLabels = new String[][] { { "Sound Off", "Sound On" }, { "Vibrator Off", "Vibrator On" }, { "Game set", "Select", "Back" } };

      // Title, rank header, score header and back label.
      this.scoreLabels = new String[] { "Winner list", "No", "Score", "Back" };

      // Title, back label and body text; selectMainMenu passes the body to the help page.
      this.helpLabels = new String[] { "Help", "Back", "Rule:\n\nKicholas is exploring several pyramids. Needn't clear all the stones but dig as deep as you can.Collect the materials,mysteries things will happen. But  take evils by mistaken will cause disasters .Take care of the power of the capacity,don't exhaust Kicholas! Capacity bag will fall as certain distance coverd.Operation:\n\nPress direction key down or number key 8 to move down,\nPress direction key left/right or number key 4/6 to move left/right,\nOK or number key 5 to dig,\n* to display save box,\nend key to exit the game.\n" };

      // One depth label per level, then title, select and back.
      this.levelLabels = new String[][] { { "100m", "150m", "200m", "250m", "300m" }, { "Pyramids", "Select", "Back" } };

      // Row 0 is title, load, save and back; row 1 is the overwrite question, yes, no and the save
      // question.
      this.saveLabels = new String[][] { { "Record", "Load", "Save", "Back" }, { "Overwrite?", "Yes", "No", "Save?" } };

      this.splashText = "Press any key";
    }
  }

  /**
   * Loads the game images, builds sprites and sounds, and allocates the board and per-game arrays.
   * render calls it once, as the splash ends, before any play or menu code needs these.
   */
  public final void loadResources() {
    try {
      this.tileSheet = Image.createImage("/res/bg01xx7.png");
      this.playerSheet = Image.createImage("/res/man.png");
      this.effectSheet = Image.createImage("/res/lasterstarleft.png");
      this.infoTop = Image.createImage("/res/infoarea02.png");
      this.infoSide = Image.createImage("/res/infoarea01.png");
      this.digitSheet = Image.createImage("/res/numberxx.png");
      this.digitSheet2 = Image.createImage("/res/numberxx2.png");
      this.arrowImage = Image.createImage("/res/arrow.png");
      this.savingIcon = Image.createImage("/res/savingicon.png");
      this.windowImage = Image.createImage("/res/windows2.png");
      Image.createImage("/res/yes.png");
      Image.createImage("/res/saving01.png");
      Image.createImage("/res/no.png");
      this.savingIconRight = Image.createImage("/res/saving03.png");
      this.savingIconLeft = Image.createImage("/res/saving02.png");
      this.powerSheet2 = Image.createImage("/res/power2.png");
      this.powerSheet1 = Image.createImage("/res/power1.png");
      this.fontSheet = Image.createImage("/res/fonts2.png");
      this.hpSheet = Image.createImage("/res/hpnumber.png");
      this.iconSheet = Image.createImage("/res/icon.png");
    }
    catch (Exception err) {
      System.out.println("createImage Exception:");
      System.out.println(err.toString());
    }

    this.player = new MovingSprite(this.playerSheet, 18, 18, 5);
    this.effectSprite = new Sprite(this.effectSheet, 9, 15);
    // The reference pixel sits at the centre of the 9 by 15 frame, so the rotated flash stays
    // where run places it.
    this.effectSprite.defineReferencePixel(4, 7);
    this.effectSprite.setVisible(false);
    // Frames are 34 px square, which run centres over the player with a -8 offset.
    this.powerSprite2 = new Sprite(this.powerSheet2, 34, 34);
    this.powerSprite2.setVisible(false);
    this.powerSprite1 = new Sprite(this.powerSheet1, 34, 34);
    this.powerSprite1.setVisible(false);

    // One tune per effect; stopAllMusic rewinds them all before any one plays.
    this.shootMusic = new MidiPlayer("/res/AnubisShoot.mid");
    this.eatMusic = new MidiPlayer("/res/AnubisEatsth.mid");
    this.hitMusic = new MidiPlayer("/res/AnubisHitbystone.mid");
    this.gameOverMusic = new MidiPlayer("/res/AnubisGameover.mid");
    this.passMusic = new MidiPlayer("/res/AnubisPassLevel.mid");

    // Rows 0 to 5 lie above the view for scrolling, 6 to 16 are visible, and row 17 is below the
    // screen, where new rows enter.
    this.board = new byte[18][8];
    // Five entries each, one per piece kind and one per level.
    this.bonusOrder = new byte[5];
    this.levelCleared = new boolean[5];

    // Empties the static queues shared by collectConnected, collapseGroups and updateHit.
    QueueItem.initQueue();
    PointNode.initQueue();
  }

  /**
   * Font-based layout shared by every menu screen, computed once the fonts are known.
   */
  public final void computeLayout() {
    Font font = Font.getDefaultFont();
    // Width of a digit, the room kept at each side for the corner characters.
    this.charWidth = font.charWidth('0');
    this.boxLeft = this.charWidth + 3;
    this.lineHeight = font.getHeight();
    this.borderThickness = 3;
    // The shift binds after the subtraction and addition, so this is (lineHeight - 3 + 3) / 2,
    // half the title line height.
    this.boxTop = this.lineHeight - this.borderThickness + 3 >> 1;
    // List rows and footers use the large bold font, so rows are that tall.
    this.rowHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE).getHeight();
    this.footerY = 220 - this.rowHeight;
    // Rows that fit below the title, less one for the footer. A 16 px title font and 20 px rows
    // give 204 / 20 - 1 = 9.
    this.maxRows = (220 - this.lineHeight) / this.rowHeight - 1;
  }

  /**
   * Centres the title and sizes the two bars on either side of it, each ending 2 px from the
   * title. With charWidth 7 and a 40 px title, each bar is 56 px wide: the left one spans x 10 to
   * 66, the title 68 to 108, the right bar 110 to 166.
   */
  public final void layoutMenu(String title, int count) {
    this.titleWidth = Font.getDefaultFont().stringWidth(title);
    this.titleX = 176 - this.titleWidth >> 1;
    this.boxWidth = 176 - (this.charWidth << 1) - 10 - this.titleWidth >> 1;
    this.boxRight = 176 - this.charWidth - 3 - this.boxWidth;
    // Screens without a list pass 0, which gives 0 visible rows.
    this.visibleRows = count < this.maxRows ? count : this.maxRows;
  }

  /**
   * Acts on menuCursor, whose meaning depends on menuMode. The six-entry menu has Continue, which
   * opens the load screen, at 1, and every later entry sits one place further down.
   */
  public final void selectMainMenu() {
    if (menuMode == 0) {
      switch (this.menuCursor) {
      case 0:
        // New game: the menu tune stops, every level is open again and the banked score starts at
        // 0.
        this.backgroundMusic.stopAndRewind();
        for (int i = 0; i < this.levelCleared.length; i++) {
          this.levelCleared[i] = false;
        }
        this.bankedScore = 0;
        layoutMenu(this.levelLabels[1][0], this.levelLabels[0].length);
        this.screenState = 3;
        break;
      case 1:
        layoutMenu(this.optionLabels[2][0], 0);
        this.screenState = 5;
        break;
      case 2:
        layoutMenu(this.scoreLabels[0], 0);
        this.screenState = 6;
        break;
      case 3:
        {
          // Help is a separate screen; it replaces this canvas on the display.
          TextPageScreen helpPage = new TextPageScreen(this, (short) 176, (short) 220, this.helpLabels[0], this.helpLabels[2], this.helpLabels[1], 1);
          Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
          helpPage.layout(font, font, font, true);
          this.display.setCurrent(helpPage);
          break;
        }
      case 4:
        // Exit shuts the application down through the midlet.
        this.midlet.destroyApp(true);
        this.midlet.notifyDestroyed();
        break;
      default:
        break;
      }
      return;
    }
    if (menuMode == 1) {
      switch (this.menuCursor) {
      case 0:
        this.backgroundMusic.stopAndRewind();
        for (int i = 0; i < this.levelCleared.length; i++) {
          this.levelCleared[i] = false;
        }
        this.bankedScore = 0;
        layoutMenu(this.levelLabels[1][0], this.levelLabels[0].length);
        this.screenState = 3;
        return;
      case 1:
        layoutMenu(this.saveLabels[0][0], 0);
        this.screenState = 4;
        return;
      case 2:
        layoutMenu(this.optionLabels[2][0], 0);
        this.screenState = 5;
        return;
      case 3:
        layoutMenu(this.scoreLabels[0], 0);
        this.screenState = 6;
        return;
      case 4:
        {
          TextPageScreen helpPage = new TextPageScreen(this, (short) 176, (short) 220, this.helpLabels[0], this.helpLabels[2], this.helpLabels[1], 1);
          Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
          helpPage.layout(font, font, font, true);
          this.display.setCurrent(helpPage);
          return;
        }
      case 5:
        this.midlet.destroyApp(true);
        this.midlet.notifyDestroyed();
        break;
      default:
        break;
      }
    }
  }

  /**
   * Cleared levels cannot be replayed. The others are reset and begin with the entry drop of
   * screenState 10.
   */
  public final void selectLevel() {
    if (!this.levelCleared[this.listCursor]) {
      this.level = (byte)this.listCursor;
      resetLevel();
      this.screenState = 10;
    }
  }

  public final void toggleOption() {
    // optionCursor 0 is sound and 1 is vibration; each state is 0 off, 1 on.
    if (this.optionCursor == 0) {
      // Turning sound off stops the background tune, and turning it on starts it.
      if (Anubis.soundState == 1) {
        this.backgroundMusic.stopAndRewind();
        Anubis.soundState = 0;
        return;
      }
      Anubis.soundState = 1;
      this.backgroundMusic.play();
      return;
    }
    // Vibration only flips the flag that the hit code reads.
    if (Anubis.vibrationState == 1) {
      Anubis.vibrationState = 0;
      return;
    }
    Anubis.vibrationState = 1;
  }

  /**
   * Used slots only. Slot 0 reads record 2 and slot 1 reads record 3.
   */
  public final void loadSlot()
  {
    if (!Anubis.savedStrings[this.slotCursor].equals("------------")) {
      this.backgroundMusic.stopAndRewind();

      RecordStore store = Anubis.openStore();
      loadFromStore(store, this.slotCursor + 2);
      Anubis.closeStore(store);

      // Progress values are not saved, so they are recomputed from the loaded level and depth.
      this.progressHeight = 180 * this.depth / this.levelDepths[this.level];
      this.progressY = 12 + this.progressHeight;
      this.player.setVisible(true);
      // baseBlock is not saved either, and follows the loaded level.
      this.baseBlock = (byte)((this.level & 1) == 0 ? 1 : 5);

      // Groups in flight are not saved, so the lists are emptied before play resumes.
      clearGroups();
      this.isFalling = false;
      this.screenState = 0;
    }
  }

  /**
   * Names the slot, writes the game to its record and resumes play. The name reads like lvl 2 _
   * 57m for level 2 at depth 57.
   */
  public final void saveSlot()
  {
    Anubis.savedStrings[this.slotCursor] = "lvl " + this.level + " _ " + this.depth + "m";

    RecordStore store = Anubis.openStore();
    saveToStore(store, this.slotCursor + 2);
    Anubis.closeStore(store);

    // After a save the six-entry menu with Continue is shown.
    menuMode = 1;
    this.screenState = 0;
  }

  /**
   * Reads one record and hands it to restoreState; a failed read is swallowed here.
   */
  public final void loadFromStore(RecordStore store, int id) {
    byte[] data = null;
    try {
      data = store.getRecord(id);
    } catch (Exception ignored) {
    }
    restoreState(data);
  }

  /**
   * Writes the serialized game over an existing record id; failures are swallowed.
   */
  public final void saveToStore(RecordStore store, int id) {
    byte[] data = serializeState();
    try {
      store.setRecord(id, data, 0, data.length);
    }
    catch (Exception ignored) {
    }
  }

  /**
   * Fixed layout of 175 bytes: seven bytes, five shorts, one int, five bonusOrder bytes, five
   * booleans and 144 board bytes. restoreState reads the same order, so a new field must be added
   * at the same position in both.
   */
  public final byte[] serializeState() {
    byte[] result = null;
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);

      dos.writeByte(this.level);
      dos.writeByte(this.bonusIndex);
      dos.writeByte(this.pieceCount);
      dos.writeByte(this.energy);
      dos.writeByte(this.maxEnergy);
      dos.writeByte(this.scrollOffset);
      dos.writeByte(this.player.getFrame());
      dos.writeShort(this.bankedScore);
      dos.writeShort(this.score);
      dos.writeShort(this.depth);
      dos.writeShort(this.player.getX());
      dos.writeShort(this.direction);
      // The sprite transform is kept so the player faces the same way after loading.
      dos.writeInt(this.player.transform);

      dos.write(this.bonusOrder, 0, this.bonusOrder.length);
      for (int i = 0; i < this.levelCleared.length; i++) {
        dos.writeBoolean(this.levelCleared[i]);
      }

      for (int i = 0; i < this.board.length; i++) {
        dos.write(this.board[i], 0, this.board[i].length);
      }
      result = baos.toByteArray();
      dos.close();
      baos.close();
    } catch (Exception e) {
      System.out.println(e.toString());
    }
    return result;
  }

  /**
   * Reads the layout written by serializeState, field for field in the same order.
   */
  public final void restoreState(byte[] data)
  {
    ByteArrayInputStream bais = new ByteArrayInputStream(data);
    DataInputStream dis = new DataInputStream(bais);
    try
    {
      this.level = dis.readByte();
      this.bonusIndex = dis.readByte();
      this.pieceCount = dis.readByte();
      this.energy = dis.readByte();
      this.maxEnergy = dis.readByte();
      this.scrollOffset = dis.readByte();
      this.player.setFrame(dis.readByte());
      this.bankedScore = dis.readShort();
      this.score = dis.readShort();
      this.depth = dis.readShort();
      // x is read here but applied only after the transform, as the next comment explains.
      int x = dis.readShort();
      this.direction = dis.readShort();
      // The transform moves the sprite around its reference pixel, so the position is set after it.
      this.player.setTransform(dis.readInt());
      // The vertical position is always 112, the player's fixed row during play.
      this.player.setPosition(x, 112);

      dis.read(this.bonusOrder, 0, this.bonusOrder.length);
      for (int i = 0; i < this.levelCleared.length; i++) {
        this.levelCleared[i] = dis.readBoolean();
      }

      // The board rows come back exactly as saved, shaking and -38 cells included.
      for (int i = 0; i < this.board.length; i++) {
        dis.read(this.board[i], 0, this.board[i].length);
      }
      dis.close();
      bais.close();
    } catch (Exception e) {
      System.out.println(e.toString());
    }
  }

  /**
   * Only releasing the key of the current direction stops movement, so letting go of an older key
   * after switching to a new one does not stop the new movement.
   */
  public final void keyReleased(int keyCode)
  {
    int key = getGameAction(keyCode);

    this.isActionPressed = false;
    this.fireHoldCount = 0;

    if (this.screenState == 0)
    {
      if (key == LEFT) {
        if (this.direction == 3) this.isKeyHeld = false;
      }
      else if (key == RIGHT) {
        if (this.direction == 1) this.isKeyHeld = false;
      }
      else if (key == DOWN) {
        if (this.direction == 2) this.isKeyHeld = false;
      }
      else if (key == UP && this.direction == 0) {
        this.isKeyHeld = false;
      }
    }
  }

  // finds the groups resting on removed cells and lets them start to fall
  public final void collapseGroups(ObjectList groups)
  {
    // Clusters lifted from the board are gathered here before dropUnsupportedGroups decides which
    // of them fall.
    ObjectList buffer = new ObjectList();

    for (int i = 0; i < groups.size; i++) {
      QueueItem curGroup;
      if ((curGroup = (QueueItem)groups.items[i]) != null) {
        for (int j = 0; j < curGroup.size; j++) {
          PointNode point;
          // For each emptied cell, a non-empty cell directly above seeds a flood fill of its
          // same-kind cluster into a new group on the QueueItem queue. The fill writes 0, lifting
          // the cluster off the board, which also keeps it from being collected twice.
          if ((point = (PointNode)curGroup.items[j]) != null && point.row > 0 && this.board[point.row - 1][point.col] >= 1)
          {
            QueueItem.enqueue(new QueueItem(this.board[point.row - 1][point.col]));
            PointNode.enqueue(new PointNode(point.row - 1, point.col));
            collectConnected(QueueItem.tail, QueueItem.tail.tag, 0);
          }
        }
        // The input entries are dropped, so groups comes back empty.
        groups.items[i] = null;
      }
    }
    groups.size = 0;

    // Works upward breadth-first: each lifted cluster moves to buffer and the clusters resting on
    // it are lifted too, so a whole stack above a hole is gathered.
    while (QueueItem.head != QueueItem.tail) {
      QueueItem curGroup = QueueItem.dequeue();
      buffer.add(curGroup);

      for (int i = 0; i < curGroup.size; i++) {
        PointNode point;
        if ((point = (PointNode)curGroup.items[i]).row > 0 && this.board[point.row - 1][point.col] >= 1)
        {
          QueueItem.enqueue(new QueueItem(this.board[point.row - 1][point.col]));
          PointNode.enqueue(new PointNode(point.row - 1, point.col));
          collectConnected(QueueItem.tail, QueueItem.tail.tag, 0);
        }
      }
    }

    // Clusters that still rest on something are written back; only unsupported ones stay in
    // buffer.
    dropUnsupportedGroups(buffer);

    for (int i = 0; i < buffer.size; i++) {
      QueueItem curGroup = (QueueItem)buffer.items[i];
      for (int j = 0; j < curGroup.size; j++) {
        PointNode point = (PointNode)curGroup.items[j];
        this.board[point.row][point.col] = (byte)-curGroup.tag;
      }
      // The rest shake for 16 frames, with their cells marked by the negated kind so
      // mergeFallingGroups and scrollBoard can recognise them.
      curGroup.shakeTicks = 16;
      this.delayedGroups.add(curGroup);
    }
  }

  /**
   * Linear search for the group of the given tag that holds the cell. It returns -1 when no group
   * does.
   */
  public final int findGroupIndex(ObjectList list, int row, int col, int tag) {
    for (int i = 0; i < list.size; i++) {
      QueueItem curGroup;
      if ((curGroup = (QueueItem)list.items[i]).tag == tag) {
        for (int j = 0; j < curGroup.size; j++) {
          PointNode point;
          if ((point = (PointNode)curGroup.items[j]).row == row && point.col == col) {
            return i;
          }
        }
      }
    }
    return -1;
  }

  /**
   * Clamps coordinates to the nearest edge instead of failing: getCell(18, 3) reads board[17][3],
   * and column -1 reads column 0.
   */
  public final byte getCell(int row, int col) {
    if (row > 17) {
      row = 17;
    } else if (row < 0) {
      row = 0;
    }
    if (col > 7) {
      col = 7;
    } else if (col < 0) {
      col = 0;
    }
    return this.board[row][col];
  }

  /**
   * Clamps like getCell, so a write outside the board lands on an edge cell.
   */
  public final void setCell(int row, int col, int value) {
    if (row > 17) {
      row = 17;
    } else if (row < 0) {
      row = 0;
    }
    if (col > 7) {
      col = 7;
    } else if (col < 0) {
      col = 0;
    }
    this.board[row][col] = (byte)value;
  }

  // merges falling groups with touching cells of the same kind until nothing changes
  public final void mergeFallingGroups()
  {
    // rescan is set whenever a group leaves fallingGroups. The whole list is then scanned again,
    // because a merge can bring a group into contact with one already checked in this pass.
    boolean rescan = true;
    // An array index error abandons the rest of this frame's merges; the next frame calls the
    // method again.
    try {
      while (rescan) {
        rescan = false;

        for (int i = 0; i < this.fallingGroups.size; i++) {
          QueueItem group = (QueueItem)this.fallingGroups.items[i];

          boolean needRemoval = false;
          boolean isBlocked = false;
          boolean digGroupTouched = false;
          boolean mergedFromDelayed = false;
          int mergedShakeTicks = -1;

          // The size is taken once, so only the group's own cells are examined, not those joined
          // during this pass.
          int currentSize = group.size;
          for (int j = 0; j < currentSize; j++) {
            PointNode point;
            // Left neighbour. A cell of the same kind joins by flood fill and
            // stops the fall. The negated tag marks a shaking group of the same kind; its cells
            // are taken over and cleared from the board.
            if ((point = (PointNode)group.items[j]).col > 0) {
              // Cells of a falling group are 0 on the board, so a flood fill from a neighbour
              // never picks up the group itself.
              int row = point.row;
              int col = point.col - 1;

              if (getCell(row, col) == group.tag) {
                PointNode.enqueue(new PointNode(row, col));
                collectConnected(group, group.tag, 0);
                needRemoval = true;
                isBlocked = true;
              }
              else if (getCell(row, col) == -group.tag) {
                // The shaking group is taken over whole, and its cells leave the board to move
                // with this group.
                int index = findGroupIndex(this.delayedGroups, row, col, group.tag);
                QueueItem otherGroup = (QueueItem)this.delayedGroups.items[index];
                for (int k = 0; k < otherGroup.size; k++) {
                  PointNode point2 = (PointNode)otherGroup.items[k];
                  group.add(point2);
                  setCell(point2.row, point2.col, 0);
                }
                mergedShakeTicks = otherGroup.shakeTicks;
                this.delayedGroups.removeAt(index);
                needRemoval = true;
                mergedFromDelayed = true;
              }
            }
            if (point.col < 7) {
              int row = point.row;
              int col = point.col + 1;

              if (getCell(row, col) == group.tag) {
                PointNode.enqueue(new PointNode(row, col));
                collectConnected(group, group.tag, 0);
                needRemoval = true;
                isBlocked = true;
              }
              else if (getCell(row, col) == -group.tag) {
                int index = findGroupIndex(this.delayedGroups, row, col, group.tag);
                QueueItem otherGroup = (QueueItem)this.delayedGroups.items[index];
                for (int k = 0; k < otherGroup.size; k++) {
                  PointNode point2 = (PointNode)otherGroup.items[k];
                  group.add(point2);
                  setCell(point2.row, point2.col, 0);
                }
                mergedShakeTicks = otherGroup.shakeTicks;
                this.delayedGroups.removeAt(index);
                needRemoval = true;
                mergedFromDelayed = true;
              }
            }
            // Cell below. Any positive value holds the group up, and only a same-kind cell is
            // absorbed. A shaking group of any kind below lends its remaining shakeTicks, but it is
            // absorbed only if it is the same kind. -38 marks cells already being removed.
            if (point.row < 17) {
              int row = point.row + 1;
              int col = point.col;
              byte value;
              if ((value = getCell(row, col)) >= 1) {
                if (value == group.tag) {
                  PointNode.enqueue(new PointNode(row, col));
                  collectConnected(group, group.tag, 0);
                }
                needRemoval = true;
                isBlocked = true;
              }
              else if (value <= -1 && value >= -29) {
                // The shaking group below is found by its own kind, which may differ from this
                // group's.
                int index = findGroupIndex(this.delayedGroups, row, col, -value);
                QueueItem otherGroup = (QueueItem)this.delayedGroups.items[index];
                mergedShakeTicks = otherGroup.shakeTicks;
                needRemoval = true;
                mergedFromDelayed = true;

                if (value == -group.tag) {
                  for (int k = 0; k < otherGroup.size; k++) {
                    PointNode point2 = (PointNode)otherGroup.items[k];
                    group.add(point2);
                    setCell(point2.row, point2.col, 0);
                  }
                  this.delayedGroups.removeAt(index);
                }
              }
              else if (value == -38) {
                // -38 cells are being removed, so the group stops here but does not join them.
                needRemoval = true;
                digGroupTouched = true;
              }
            }
            else if (point.row == 17) {
              // The bottom row rests on nothing below and always holds the group.
              needRemoval = true;
              isBlocked = true;
            }
          }

          if (needRemoval) {
            // Three or more cells are removed: the cells become -38 and the group joins
            // activeGroups with tag 30. Hard blocks 11 to 14 score the size squared, so 4 cells
            // give 16.
            if (group.size >= 3) {
              if (group.tag >= 11 && group.tag <= 14)
              {
                this.score += group.size * group.size;
              }
              for (int j = 0; j < group.size; j++) {
                PointNode point = (PointNode)group.items[j];
                setCell(point.row, point.col, -38);
              }
              group.tag = 30;
              this.activeGroups.add(group);
            } else if (!isBlocked && !digGroupTouched)
            {
              // Not resting on anything: the group keeps shaking with the ticks it took over, so
              // it falls again in step with that group.
              if (mergedFromDelayed) {
                for (int j = 0; j < group.size; j++) {
                  PointNode point = (PointNode)group.items[j];
                  setCell(point.row, point.col, -group.tag);
                }
                group.shakeTicks = mergedShakeTicks;
                this.delayedGroups.add(group);
              }
            } else {
              // Resting on something: the group lands, and its cells are written back with its
              // kind.
              for (int j = 0; j < group.size; j++) {
                PointNode point = (PointNode)group.items[j];
                setCell(point.row, point.col, group.tag);
              }
            }
            // Every group that was resolved leaves fallingGroups, and the pass restarts.
            this.fallingGroups.removeAt(i);
            rescan = true;
            i--;
          }
        }
      }
    }
    catch (ArrayIndexOutOfBoundsException ex)
    {
      // Prints the error and leaves the remaining groups for the next frame.
      System.out.println("Not Run: " + ex.toString());
    }
  }

  // groups that rest on something are put back on the board and removed from the list
  public final void dropUnsupportedGroups(ObjectList groups)
  {
    boolean restored = true;
    // Repeats until a full pass restores nothing, because restoring one cluster can give support
    // to another resting on it.
    while (restored) {
      restored = false;

      for (int i = 0; i < groups.size; i++) {
        QueueItem group = (QueueItem)groups.items[i];
        int j = 0;
        while (j < group.size) {
          PointNode point = (PointNode)group.items[j];
          // The cell below counts as support when it holds a positive value or -38 (cells being
          // removed). Empty cells and shaking cells (negative tags) do not. A cell in the bottom
          // row rests on the floor.
          if (point.row < 17 && this.board[point.row + 1][point.col] < 1 && this.board[point.row + 1][point.col] != -38) {
            j++;
            continue;
          }
          // One supported cell is enough to hold the whole cluster in place.
          for (int k = 0; k < group.size; k++) {
            PointNode member = (PointNode)group.items[k];
            // Cells of a lifted cluster are 0 on the board, so a cell above another cell of the
            // same cluster never counts as its support.
            this.board[member.row][member.col] = group.tag;
          }
          groups.removeAt(i);
          i--;
          restored = true;
          break;
        }
      }
    }
  }

  // flood fill from the queued points over cells equal to val, writing toval
  public final void collectConnected(QueueItem buffer, int val, int toval) {
    // Breadth-first over the shared PointNode queue, which the caller seeds. Each dequeued cell is
    // rewritten to toval and added to buffer. toval must differ from val, or the written cells
    // would match again and the fill would never end.
    while (PointNode.head != PointNode.tail) {
      PointNode point = PointNode.dequeue();
      this.board[point.row][point.col] = (byte)toval;
      buffer.add(point);
      if (point.col > 0 && this.board[point.row][point.col - 1] == val) {
        PointNode.enqueue(new PointNode(point.row, point.col - 1));
      }
      if (point.col < 7 && this.board[point.row][point.col + 1] == val) {
        PointNode.enqueue(new PointNode(point.row, point.col + 1));
      }
      if (point.row > 0 && this.board[point.row - 1][point.col] == val) {
        PointNode.enqueue(new PointNode(point.row - 1, point.col));
      }
      if (point.row < 17 && this.board[point.row + 1][point.col] == val) {
        PointNode.enqueue(new PointNode(point.row + 1, point.col));
      }
    }
  }

  /**
   * Draws rows 6 to 16 from y = scrollOffset, 18 px apart, skipping values below 1; shaking and
   * -38 cells are drawn from their groups. At offset 22, row 16 ends at y 220.
   */
  public final void drawBoard() {
    int y = this.scrollOffset;
    for (int row = 6; row < 17; row++) {
      int x = 0;
      for (int col = 0; col < 8; col++) {
        if (this.board[row][col] >= 1) {
          drawTile(x, y, this.board[row][col]);
        }
        x += 18;
      }
      y += 18;
    }
  }

  /**
   * Tile type n is cell n - 1 of an 8-wide sheet of 18 px tiles. Type 30 reads column 5 and row 3,
   * at source (90, 54).
   */
  public final void drawTile(int x, int y, int type) {
    type--;
    this.graphics.drawRegion(this.tileSheet, (type & 7) * 18, (type >> 3) * 18, 18, 18, 0, x, y, 0);
  }

  public final void generateRow(byte[] row)
  {
    // Holds up to three specials and the distinct columns chosen for them.
    int[] vals = new int[3];
    int[] chosenPositions = new int[3];
    // The row starts as random blocks, and specials then overwrite chosen cells.
    for (int i = 0; i < 8; i++) {
      row[i] = randomBlock();
    }
    int itemCount = 0;

    // Every 8 rows one of items 18 to 21, and every 16 rows 22 or 23 (two chances in three) or
    // tile 16. At depth 0 all three kinds of special appear; at depth 40 on level 0 an item and a
    // piece do.
    if ((this.depth & 7) == 0) {
      vals[0] = 18 + randomInt(4);
      itemCount++;
    }
    if ((this.depth & 0xf) == 0) {
      int rand = randomInt(3);
      vals[itemCount] = rand < 2 ? 22 + rand : 16;
      itemCount++;
    }
    // Pieces follow bonusOrder, so each level's five come in its shuffled order.
    if (this.depth % this.bonusIntervals[this.level] == 0) {
      vals[itemCount] = 24 + this.bonusOrder[this.bonusIndex];
      this.bonusIndex++;
      itemCount++;
    }
    // Up to three specials, each in its own column over the random blocks.
    pickDistinct(itemCount, 8, chosenPositions);

    for (int i = 0; i < itemCount; i++) {
      row[chosenPositions[i]] = (byte)vals[i];
    }
  }

  public final void fillTopRow()
  {
    // Fills board[0], the array that scrollBoard recycles as the new bottom row, with tile 17.
    for (int i = 0; i < 8; i++) {
      this.board[0][i] = 17;
    }
  }

  // picks amount distinct values below limit
  public final void pickDistinct(int amount, int limit, int[] result) {
    int[] positions = new int[amount];
    // Each draw comes from a range one smaller and is bumped past the earlier draws it reaches.
    // With limit 8 and draws of 3 and then 3, the results are 3 and 4.
    for (int i = 0; i < amount; i++) {
      positions[i] = randomInt(limit - i);
      result[i] = positions[i];
      for (int j = i - 1; j >= 0; j--) {
        if (result[i] >= positions[j]) {
          result[i]++;
        }
      }
    }
  }

  public final int pickWeighted(byte[] weights, byte[] result)
  {
    // Fills result with each kind index as many times as its weight, in random order, and returns
    // how many it wrote, the sum of the weights, so result must be that long. Each draw takes one
    // of the kinds still left with equal chance.
    int[] cases = new int[weights.length];
    int[] values = new int[weights.length];
    int size = 0;

    for (int i = 0; i < weights.length; i++) {
      if (weights[i] != 0) {
        cases[size] = i;
        values[size] = weights[i];
        size++;
      }
    }

    int counter = 0;
    while (size > 0)
    {
      int index = randomInt(size);
      result[counter] = (byte)cases[index];
      values[index]--;
      counter++;

      // A kind whose weight is used up is removed by shifting the later kinds down one place.
      if (values[index] == 0) {
        for (int i = index + 1; i < size; i++) {
          cases[i - 1] = cases[i];
          values[i - 1] = values[i];
        }
        size--;
        cases[size] = 0;
        values[size] = 0;
      }
    }

    return counter;
  }

  /**
   * The unsigned shift drops the sign, so the remainder is 0 to range - 1, and range must be
   * positive. A nextInt of -1 becomes 2147483647, which with range 100 gives 47.
   */
  public final int randomInt(int range) {
    return (this.random.nextInt() >>> 1) % range;
  }
}
