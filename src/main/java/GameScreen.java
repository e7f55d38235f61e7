/*
 * Drives a full-screen MIDP game from one thread. run repeats a tick of about 40 ms: it advances a
 * state machine keyed by screen and subState, then render draws that screen and flushGraphics
 * shows it. A screen change clears screenInitialized; render draws the screen's static parts on
 * its next call and sets the flag, and only then does run update that screen. Keys reach the loop
 * as bits in keyState and are read edge-triggered through wasPressed. Progress, settings and five
 * high scores are read from a record store at construction and written back when the loop ends.
 * Font images are built as PNG bytes in memory from a packed resource, and MIDI tunes play through
 * one Player.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen
  extends GameCanvas
  implements Runnable
{
  public static Game_002 app;
  public static GameScreen instance;
  /**
   * Wall-clock time in milliseconds at which the current splash step of screen 14 ends; run
   * compares it with System.currentTimeMillis each tick.
   */
  public static long deadline;
  /**
   * Counts logic ticks, roughly one per 40 ms. Its low bits drive blinking: for example
   * frameCounter & 3 == 3 toggles popups every fourth tick. Screen 3 resets it to 0 to time a
   * 30-tick pause.
   */
  public static int frameCounter;
  public static boolean vibrateEnabled;
  public static Graphics graphics;
  private int stageIndex;
  private int unlockedStage;
  /**
   * 0 ends the run loop, 1 is the start-up state, 2 the front-end menus and 3 a game in progress.
   * Bit 0x8000 is OR-ed in while the canvas is hidden and stops both logic and drawing.
   */
  public int mode;
  /**
   * Absolute clip position of the map after each in-game frame. During the star updates in render
   * it briefly holds the per-frame scroll delta instead.
   */
  public static int scrollX;
  public static int scrollY;
  /**
   * Camera top-left in map pixels while playing. Screen 14 reuses viewY as the wipe row (negative
   * once done or waiting) and viewX as the signed wipe step.
   */
  private int viewX;
  private int viewY;
  /**
   * Camera position that updateScroll moves toward, always clamped to 0..maxX and 0..maxY.
   */
  private int targetX;
  private int targetY;
  /**
   * Largest camera offsets: the map size in pixels minus the 176 by 204 view, never below 0. Set
   * when a stage loads.
   */
  private int maxX;
  private int maxY;
  /**
   * Subtracted from the player's position to get the camera target; the player's facing bits
   * choose which pair applies (see run).
   */
  private int cursorOffsetLeft;
  private int cursorOffsetRight;
  private int cursorOffsetUp;
  private int cursorOffsetDown;
  public BitmapFont textRenderer = new BitmapFont();
  private BitmapFont scoreFont = new BitmapFont();
  /**
   * Font used for the score slot of the HUD; it is the same object as scoreFont.
   */
  private BitmapFont activeFont = scoreFont;
  private int lineHeight;
  /**
   * Record store holding a single record, id 1, with progress, settings, volume and the score
   * table.
   */
  private static String saveStoreName = "/p";
  public static MutableText[] textItems;
  private MutableText leftArrowText = new MutableText("<");
  private MutableText rightArrowText = new MutableText(">");
  private MutableText textBuffer = new MutableText(30);
  public static Random random = new Random(System.currentTimeMillis());
  /**
   * Map sprite group; its clip rectangle is the 176 by 204 camera view, drawn at y 16 below the
   * HUD strip.
   */
  public static SpriteGroup tileMap = new SpriteGroup(10);
  public static Maze tileData;
  public static Level stage;
  public static Player2 player;
  private Image backgroundImage;
  private Graphics backBuffer;
  private Image tilesImage;
  private Image overlayImage;
  public static AnimatedSprite leftArrow;
  public static AnimatedSprite rightArrow;
  public static AnimatedSprite upArrow;
  public static AnimatedSprite downArrow;
  /**
   * Bits 0x1 and 0x2 are toggled by option rows 0 and 3; bit 0x4 enables in-game music. Defaults
   * to 7.
   */
  public static byte settingsFlags;
  /**
   * Five high-score rows, best first, each with a five-character name; insertScore keeps the
   * scores in descending order.
   */
  private char[][] savedNames = new char[5][5];
  private int[] savedScores = new int[5];
  /**
   * Row chosen by insertScore, which the name entry on screen 13 writes into.
   */
  private int highlightRow;
  /**
   * On the paged text screens it selects textItems[messageIndex + 25]. During the map preview on
   * screen 1 it holds the vertical scroll goal instead.
   */
  public static int messageIndex;
  public static int hintsSeen;
  private int menuIndex;
  /**
   * For each text page, the value drawWrapped returned, which is used as the start of the next
   * page; 0 marks the last page.
   */
  private short[] menuWidths = new short[12];
  /**
   * Current state number; render and run each switch on it.
   */
  private int screen;
  /**
   * False until render has drawn the current screen once; run's logic waits for it.
   */
  private boolean screenInitialized;
  /**
   * Per-screen step counter or bit pattern; its meaning depends on screen.
   */
  private int subState;
  private Image symbolImage;
  /**
   * HUD parts awaiting redraw: 0x1 lives, 0x2 hits, 0x4 treasures, 0x8 fire count, 0x10 dig
   * charges, 0x20 score.
   */
  public static int dirtyFlags;
  private MutableText[] languageNames = new MutableText[4];
  private int popupY;
  private boolean popupVisible;
  private MutableText popupText;
  /**
   * Held keys as bits: 0x1 down, 0x2 up, 0x4 left, 0x8 right, 0x10 fire, 0x1000 '0', 0x2000 '*',
   * and 0x4000 and 0x8000 for key codes -7 and -6.
   */
  public static int keyState;
  /**
   * Held keys already reported by wasPressed; a bit is cleared when its key is released.
   */
  public static int keyLatched;
  private int[] crcTable;
  private int outPos;
  private byte[] pngBuffer;
  /**
   * createPngImage copies this prefix, patches bytes 19 and 23 with width and height, and computes
   * a CRC over bytes 12 to 28. Those 17 bytes therefore form the first chunk's type and body.
   */
  private static final byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0};
  /**
   * Appended unchanged after the data chunk to end the image stream.
   */
  private static final byte[] pngTrailer = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
  /**
   * Name of the packed resource that readImageData opens, as a decimal string.
   */
  public static int resourceIndex;
  /**
   * Filled by readImageData: the size and the optional-chunk length from the entry header, the
   * number of three-byte entries in the second block, and where that block starts in the returned
   * array.
   */
  private int imageWidth;
  private int imageHeight;
  private int extraBytes;
  private int pixelCount;
  private int dataOffset;
  private int drawX;
  private int drawY;
  /**
   * One bit per option row or name slot that must be redrawn. The option menu and the name entry
   * share it, so at most 32 rows fit.
   */
  private int dirtyMask;
  /**
   * Counts down from 4 per poll; at 0 the cursor row or slot toggles its visibility.
   */
  private int blinkTimer;
  /**
   * Reusable text buffers for menu rows; the stage list uses at most 18 of the 19.
   */
  private MutableText[] optionItems;
  private int optionCount;
  private int cursorIndex;
  /**
   * Number of rows shown at once, at most optionCount.
   */
  private int visibleCount;
  /**
   * Absolute index of the first visible row; cursorIndex is relative to it.
   */
  private int scrollOffset;
  private int maxItemWidth;
  /**
   * Vertical space between rows; the options screen widens it so that each label line sits between
   * two value lines.
   */
  private int itemGap;
  /**
   * Bit 0x1 means the cursor row is in its shown blink phase. Bit 0x2 centres rows within
   * maxItemWidth, and bit 0x4 right-aligns them at drawX.
   */
  private int menuFlags;
  /**
   * The 27 choices for each name slot, the last being a space; inputIndices store positions in
   * this array.
   */
  private static final char[] ALPHABET = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', ' ' };
  private int inputLength;
  private char[] inputChars;
  private byte cursorBlink;
  private int inputCursor;
  /**
   * Direction whose key is held for auto-repeat: 2 up, 1 down, 0 none. repeatCount counts ticks to
   * the next step.
   */
  private int repeatDir;
  private int repeatCount;
  /**
   * Chosen index into inputChars for each name slot.
   */
  private byte[] inputIndices;
  /**
   * Ranges 0..100 in steps of 10; at 0, playMusic does nothing.
   */
  private int volume;
  /**
   * Number of the loaded MIDI tune, or -1 when none is loaded.
   */
  private int currentMidi = -1;
  private Player midiPlayer;
  
  /**
   * Sets up fonts, images, the map renderer and saved data, then starts the loop thread. The
   * language screen (20) is shown first.
   */
  public GameScreen(Game_002 param1)
    throws IOException
  {
    // false keeps key events flowing to keyPressed and keyReleased, which feed keyState.
    super(false);
    setFullScreenMode(true);
    app = param1;
    instance = this;
    languageNames[0] = new MutableText("English");
    languageNames[1] = new MutableText("Deutsch");
    languageNames[2] = new MutableText("\\0Ce\\0stina");
    languageNames[3] = new MutableText("Sloven\\0cina");
    // CRC-32 lookup table (reflected polynomial) for the generated PNG chunks
    crcTable = new int[256];
    // Each entry is the CRC of one byte value after eight shift-and-xor rounds, so crc32 can
    // process a whole byte per lookup.
    for (int j = 0; j < 256; j++)
    {
      int i1 = j;
      int i2 = 8;
      while (--i2 >= 0)
      {
        if ((i1 & 0x1) != 0) {
          i1 = 0xEDB88320 ^ i1 >>> 1;
        } else {
          i1 >>>= 1;
        }
      }
      crcTable[j] = i1;
    }
    // Both fonts come from resource "0": scoreFont uses entries 0 and 1, textRenderer entries 2
    // and 3, both without mirroring.
    resourceIndex = 0;
    scoreFont.load(1, createPngImage(0, 1, 0));
    textRenderer.load(0, createPngImage(2, 3, 0));
    lineHeight = textRenderer.getLineHeight();
    optionItems = new MutableText[19];
    for (int i4 = 0; i4 < 19; i4++) {
      optionItems[i4] = new MutableText(20);
    }
    // With facing bit 0x1 the player is kept 102 px from the view's left edge, otherwise 58 px.
    // With bit 0x4 the player is kept 116 px from the top, otherwise 68 px. Example: posX 300 with
    // bit 0x1 clear gives a target of 242.
    cursorOffsetRight = 58;
    cursorOffsetLeft = 102;
    cursorOffsetDown = 68;
    cursorOffsetUp = 116;
    graphics = getGraphics();
    symbolImage = Image.createImage("/53");
    tilesImage = Image.createImage("/24");
    // The tiles are 16 by 16 pixels, which is why columns and maxX are computed with shifts by 4
    // and multiples of 16.
    Maze.renderer.tileWidth = 16;
    Maze.renderer.tileHeight = 16;
    Maze.renderer.setViewSize(176, 204, 3823043);
    // The renderer's off-screen buffer doubles as the menu back buffer. Screens draw panels into
    // backBuffer and copy regions of backgroundImage to the display, including when they erase.
    backgroundImage = Maze.renderer.buffer;
    backBuffer = Maze.renderer.bufferGraphics;
    RecordStore localRecordStore = null;
    try
    {
      // Any failure here, including a missing record on first launch, falls through to the
      // defaults below.
      localRecordStore = RecordStore.openRecordStore(saveStoreName, true);
      // Record layout: the unlocked stage, settings and volume as one byte each, then five rows of
      // five chars and an int score. run writes the same layout.
      DataInputStream localDataInputStream = new DataInputStream(new ByteArrayInputStream(localRecordStore.getRecord(1)));
      unlockedStage = ((byte)localDataInputStream.read());
      settingsFlags = ((byte)localDataInputStream.read());
      volume = localDataInputStream.read();
      for (int i4 = 0; i4 < 5; i4++)
      {
        for (int i5 = 0; i5 < 5; i5++) {
          savedNames[i4][i5] = localDataInputStream.readChar();
        }
        savedScores[i4] = localDataInputStream.readInt();
      }
      localDataInputStream.close();
    }
    catch (Exception localException1)
    {
      unlockedStage = 0;
      // Defaults: all three setting bits on, volume 50, scores from 2500 down to 500, and every
      // name made of five 65 chars ('A').
      settingsFlags = 7;
      volume = 50;
      for (int i6 = 0; i6 < 5; i6++)
      {
        savedScores[i6] = (2500 - i6 * 500);
        for (int i7 = 0; i7 < 5; i7++) {
          savedNames[i6][i7] = 65;
        }
      }
    }
    finally
    {
      try
      {
        if (localRecordStore != null) {
          localRecordStore.closeRecordStore();
        }
      }
      catch (Exception localException4) {}
    }
    // Start-up mode with the language menu (screen 20). The new thread calls run, which owns the
    // loop from here on.
    mode = 1;
    screenInitialized = false;
    screen = 20;
    Thread thread = new Thread(this);
    thread.start();
  }
  
  public final void hideNotify()
  {
    // stopMusic resets currentMidi to -1, so the tune number is kept in j and restored for
    // showNotify.
    int j = currentMidi;
    stopMusic();
    currentMidi = j;
    mode |= 0x8000;
  }
  
  public final void showNotify()
  {
    mode &= 0xFFFF7FFF;
    // Only tunes started with an endless loop (0, 1, 6 and 7) are resumed. currentMidi is cleared
    // first so that playMusic reloads the tune instead of treating it as current.
    if ((currentMidi == 0) || (currentMidi == 1) || (currentMidi >= 6))
    {
      int i = currentMidi;
      currentMidi = -1;
      playMusic(i, -1);
    }
    // Returning to the game during normal play opens the pause menu.
    if ((screen == 0) && (subState == 0))
    {
      screen = 7;
      screenInitialized = false;
    }
  }
  
  /**
   * Draws one frame for the current screen. The static parts of a screen are drawn only on the
   * first call after a screen change.
   */
  private void render()
  {
    resetClip();
    boolean bool;
    // bool is false on the first frame after a screen change. Because run's logic waits for
    // screenInitialized, every screen is drawn before it is updated.
    if (!(bool = screenInitialized)) {
      screenInitialized = true;
    }
    switch (screen)
    {
    case 0: 
    case 1: 
    case 2: 
    case 3: 
    case 4: 
    {
      // Entering play: reset the camera, draw the HUD strip, mark all six HUD parts dirty (63) and
      // start the map preview on screen 1 with subState 0x81.
      if (!bool)
      {
        SpriteGroup localSpriteGroup = tileMap;
        scrollY = 0;
        scrollX = 0;
        viewY = 0;
        viewX = 0;
        localSpriteGroup.setClipOffset(0, 0, 176, 204);
        drawImageRegion(symbolImage, graphics, 0, 0, 176, 16, 0, 0);
        resetClip();
        dirtyFlags = 63;
        screen = 1;
        subState = 129;
      }
      // Columns the map must draw, at 16 px per tile: viewX 40 gives columns 2 through 13.
      Maze.firstVisibleColumn = (viewX >> 4);
      Maze.lastVisibleColumn = (viewX + 175 >> 4);
      tileMap.draw(graphics, 0, 16);
      resetClip();
      graphics.setColor(16777215);
      // During the two star updates, scrollX and scrollY hold how far the view moved since the
      // last frame; afterwards they go back to the absolute clip position.
      scrollX = (tileMap.clipX - scrollX);
      scrollY = (tileMap.clipY - scrollY);
      stage.updateStars(0, 1);
      stage.updateStars(15, frameCounter & 0x1);
      scrollX = tileMap.clipX;
      scrollY = tileMap.clipY;
      // Each HUD part is redrawn only when its dirty bit is set, and the bit is cleared before
      // drawing.
      if ((dirtyFlags & 0x1) != 0)
      {
        dirtyFlags &= 0xFFFFFFFE;
        drawHud(0);
      }
      if ((dirtyFlags & 0x4) != 0)
      {
        dirtyFlags &= 0xFFFFFFFB;
        drawHud(1);
      }
      if ((dirtyFlags & 0x8) != 0)
      {
        dirtyFlags &= 0xFFFFFFF7;
        drawHud(2);
      }
      if ((dirtyFlags & 0x10) != 0)
      {
        dirtyFlags &= 0xFFFFFFEF;
        drawHud(3);
      }
      if ((dirtyFlags & 0x20) != 0)
      {
        dirtyFlags &= 0xFFFFFFDF;
        drawHud(4);
      }
      // Hits: clear the 26 px slot, then draw one 10 px icon per remaining hit, 8 px apart,
      // starting at x 13.
      if ((dirtyFlags & 0x2) != 0)
      {
        dirtyFlags &= 0xFFFFFFFD;
        int i1 = player.hitsLeft;
        drawImageRegion(symbolImage, graphics, 13, 3, 26, 9, 13, 3);
        for (int i2 = 13; i1-- != 0; i2 += 8) {
          drawImageRegion(Maze.renderer.overlayTilesetImage, graphics, 163, 3, 10, 9, i2, 3);
        }
      }
      // Icons of active power-ups are packed left to right below the HUD in 16 px steps. During a
      // timer's last 60 ticks its icon is drawn on even frames only, so it blinks.
      int i1 = 0;
      if (stage.freezeTimer != 0)
      {
        if ((stage.freezeTimer > 60) || ((frameCounter & 0x1) == 0)) {
          drawImageRegion(Maze.renderer.overlayTilesetImage, graphics, 64, 0, 16, 16, 0, 16);
        }
        i1 = 16;
      }
      if (stage.shieldTimer != 0)
      {
        if ((stage.shieldTimer > 60) || ((frameCounter & 0x1) == 0)) {
          drawImageRegion(Maze.renderer.overlayTilesetImage, graphics, 48, 0, 16, 16, i1, 16);
        }
        i1 += 16;
      }
      if ((stage.speedTimer != 0) && ((stage.speedTimer > 60) || ((frameCounter & 0x1) == 0))) {
        drawImageRegion(Maze.renderer.overlayTilesetImage, graphics, 32, 0, 16, 16, i1, 16);
      }
      break;
    }
    case 5: 
    {
      // Stage intro: drawn on every frame it is shown, but run leaves this screen after its first
      // tick.
      drawFrame(true);
      int i1 = 220 - (lineHeight + 10);
      textRenderer.drawCentered(graphics, i1, textItems[12]);
      MutableText localMutableText;
      (localMutableText = textItems[11]).truncate(localMutableText.length - 2);
      // The last two characters of the title are replaced by the one-based stage number, so
      // stageIndex 3 reads 04.
      localMutableText.appendNumber(stageIndex + 1, 2);
      textRenderer.drawCentered(graphics, 220 - lineHeight >> 1, localMutableText);
      setPopup(i1, textItems[13]);
      break;
    }
    case 6: 
      drawPopup();
      break;
    case 7: 
      if (!bool)
      {
        drawFrame(false);
        // Pause menu. run maps choice 0 to resume, 1 to resume after player.takeDamage(true), 2 to
        // options and 3 to the main menu.
        initOptionMenu(4, 4, 0);
        setOptionItem(0, textItems[1]);
        setOptionItem(1, textItems[6]);
        setOptionItem(2, textItems[2]);
        setOptionItem(3, textItems[5]);
        layoutOptions(0, 16, 176, 204);
      }
      drawOptionMenu();
      break;
    case 8: 
      if (!bool)
      {
        drawFrame(false);
        textRenderer.drawCentered(graphics, (204 - lineHeight >> 1) + 16, textItems[14]);
        setPopup(220 - (lineHeight + 10), textItems[13]);
      }
      drawPopup();
      break;
    case 9: 
      if (!bool)
      {
        drawFrame(false);
        // Stage-clear tally, computed once. The bonus is the found percentage times 10, plus 25
        // per remaining hit, with each spare life counting three hits. Example: 3 of 4 found gives
        // 75%, or 750; two lives with two hits give 5 * 25 = 125; so 875 is added to the score.
        int i1 = stage.hiddenFound;
        int i2 = stage.tailCount;
        int i3 = lineHeight + 1;
        Image localImage = Maze.renderer.overlayTilesetImage;
        int i4 = (204 - (i3 << 2) >> 1) + 16;
        textBuffer.setNumber(i1);
        textBuffer.appendChar('/');
        textBuffer.appendNumber(i2);
        textBuffer.appendChar('=');
        textBuffer.appendNumber(i1 = i1 * 100 / i2, 3);
        textBuffer.appendText("%= ");
        i2 = i1 * 10;
        textBuffer.appendNumber(i2, 5);
        i1 = textRenderer.measure(textBuffer);
        // The first row, with its 16 px icon, is centred. i5 then becomes its right edge, and the
        // two lower rows are right-aligned to it.
        int i5 = (176 - i1 - 16 >> 1) + 16;
        textRenderer.drawText(graphics, i5, i4, textBuffer);
        drawImageRegion(localImage, graphics, 176, 0, 16, 16, i5 - 16, i4);
        resetClip();
        i5 += i1;
        i1 = (player.lives - 1) * 3 + player.hitsLeft;
        textBuffer.setNumber(i1, 2);
        textBuffer.appendText(" * 25 = ");
        int i6 = i1 *= 25;
        textBuffer.appendNumber(i1, 5);
        i1 = textRenderer.measure(textBuffer);
        i4 += i3;
        textRenderer.drawText(graphics, i5 - i1, i4, textBuffer);
        drawImageRegion(localImage, graphics, 160, 0, 16, 16, i5 - i1 - 16, i4);
        resetClip();
        textBuffer.copyFrom(textItems[17]);
        i1 = i2 + i6;
        textBuffer.appendNumber(i1, 5);
        textRenderer.drawText(graphics, i5 - textRenderer.measure(textBuffer), i4 + i3, textBuffer);
        // This is added in the one-time branch, so the bonus counts once per stage.
        player.score += i1;
        drawHud(4);
        setPopup(220 - (lineHeight + 10), textItems[13]);
      }
      else
      {
        drawPopup();
      }
      break;
    case 10: 
    case 11: 
    case 12: 
    case 19: 
      if (!bool)
      {
        // Screens 11, 12 and 19 select texts 11, 12 and 13; screen 10 uses messageIndex as it
        // stands.
        if (screen != 10) {
          messageIndex = (screen == 11 ? 11 : screen == 12 ? 12 : 13);
        }
        // menuIndex starts at -1 so that drawMenuItem(true) draws page 0.
        menuIndex = -1;
        drawMenuItem(true);
        keyLatched = 0;
        keyState = 0;
      }
      else
      {
        // A stored width of zero means this is the last page, so the continue prompt blinks.
        if (menuWidths[menuIndex] == 0) {
          drawPopup();
        }
        // Up or left (mask 6) goes back a page. Down or right (mask 9) goes forward unless this is
        // the last page.
        if ((menuIndex != 0) && (wasPressed(6)))
        {
          drawMenuItem(false);
        }
        else if ((menuWidths[menuIndex] != 0) && (wasPressed(9))) {
          drawMenuItem(true);
        }
      }
      break;
    case 13: 
      if (!bool)
      {
        // After the final stage the whole screen is restored; otherwise the 16 px HUD strip stays.
        int i1 = stageIndex == 18 ? 0 : 16;
        drawImageRegion(backgroundImage, graphics, 0, i1, 176, 220 - i1, 0, i1);
        int i3 = 118 - lineHeight;
        textRenderer.drawCentered(graphics, i3, textItems[15]);
        inputLength = 5;
        inputChars = ALPHABET;
        // false keeps the letters from the previous entry when the array is reused.
        initInput(false);
        // Five slots centred, each one glyph plus its spacing wide.
        drawX = (176 - (textRenderer.glyphWidth + textRenderer.letterSpacing) * 5 >> 1);
        drawY = (i3 + lineHeight + 1);
        setPopup(220 - (lineHeight + 10), textItems[13]);
      }
      updateInput();
      drawPopup();
      break;
    case 14: 
      // Wipe: copies one 16 px strip of the back buffer per frame, with viewX as the signed step.
      // Downward it covers 0, 16, ..., 208; upward it covers 204, 188, ..., 12. Once the row
      // leaves 0..219 it draws the whole screen and sets viewY to -1 for run.
      if (viewY >= 0)
      {
        drawImageRegion(backgroundImage, graphics, 0, viewY, 176, Math.abs(viewX), 0, viewY);
        viewY += viewX;
        if ((viewY >= 0) && (viewY < 220)) {
          break;
        }
        viewY = -1;
        drawImageRegion(backgroundImage, graphics, 0, 0, 176, 220, 0, 0);
      }
      break;
    case 15: 
      if (!bool)
      {
        drawImageRegion(backgroundImage, graphics, 0, 0, 176, 220, 0, 0);
        // Continue (textItems[1]) is listed only once a stage is unlocked, which gives six entries
        // instead of five.
        int i1 = unlockedStage != 0 ? 6 : 5;
        initOptionMenu(i1, i1, 0);
        int i2 = 0;
        for (int i4 = 0; i4 <= 5; i4++) {
          if ((i4 != 1) || (unlockedStage != 0)) {
            setOptionItem(i2++, textItems[i4]);
          }
        }
        layoutOptions(0, 56, 176, 164);
      }
      drawOptionMenu();
      break;
    case 16: 
      if (!bool)
      {
        drawImageRegion(backgroundImage, graphics, 0, 0, 176, 220, 0, 0);
        int i1 = (lineHeight << 1) + 1;
        textRenderer.drawWrapped(graphics, -6, 56, 164, i1, textItems[16], 0);
        MutableText localMutableText = textItems[11];
        // One entry per unlocked stage starting at stage 2, capped at 17 after the last stage,
        // plus a back entry. The visible rows are the lines that fit below the wrapped header.
        int i5 = unlockedStage == 18 ? 17 : unlockedStage;
        initOptionMenu(i5 + 1, (220 - (56 + i1 + 8)) / (lineHeight + 1), 0);
        drawX = (176 - textRenderer.measure(localMutableText) >> 1);
        drawY = (56 + i1 + 4);
        int i2 = 0;
        while (i2 < i5)
        {
          // Reuses the title text, replacing its two-digit number: entry 0 reads 02.
          localMutableText.truncate(localMutableText.length - 2);
          localMutableText.appendNumber(i2 + 2, 2);
          setOptionItem(i2++, localMutableText);
        }
        setOptionItem(i5, textItems[20]);
      }
      drawOptionMenu();
      break;
    case 17: 
      if (!bool)
      {
        int top;
        // From the main menu (mode 2) the panel sits below the logo at y 56; from the pause menu
        // it fills the area below the HUD.
        if (mode == 2)
        {
          drawImageRegion(backgroundImage, graphics, 0, 0, 176, 220, 0, 0);
          top = 56;
        }
        else
        {
          drawFrame(false);
          top = 16;
        }
        // Three rows, plus a fourth only when vibration was reported available.
        int i1 = 3;
        if (vibrateEnabled) {
          i1++;
        }
        // Each row takes two lines of lineHeight + 1 (label above, value below), and the block is
        // centred in the space below top.
        int j = top + (220 - top - (i1 << 1) * (lineHeight + 1) >> 1);
        // Flag 2 centres each value across the full 176 px width.
        initOptionMenu(i1, i1, 2);
        maxItemWidth = 176;
        drawX = 0;
        itemGap = (lineHeight + 1);
        // Values sit one line below their labels. With itemGap = lineHeight + 1 the row pitch is 2
        // * lineHeight + 1, which equals k, so labels and values stay paired.
        drawY = (j + itemGap - 1);
        int k = itemGap + lineHeight;
        textRenderer.drawCentered(graphics, j, textItems[7]);
        setOption(0, 0);
        j += k;
        textRenderer.drawCentered(graphics, j, textItems[8]);
        setOption(1, 0);
        j += k;
        textRenderer.drawCentered(graphics, j, textItems[9]);
        setOption(2, 0);
        if (vibrateEnabled)
        {
          j += k;
          textRenderer.drawCentered(graphics, j, textItems[10]);
          setOption(3, 0);
        }
      }
      else
      {
        // Left lowers or toggles, and right raises or toggles, the row under the cursor. Up, down
        // and fire are read in run through pollMenuSelection.
        if (wasPressed(4)) {
          setOption(cursorIndex, -1);
        } else if (wasPressed(8)) {
          setOption(cursorIndex, 1);
        }
        drawOptionMenu();
      }
      break;
    case 18: 
      if (!bool)
      {
        drawImageRegion(backgroundImage, graphics, 0, 0, 176, 220, 0, 0);
        // Lines are 13 glyphs wide (rank, space, five-letter name, space, five-digit score) and
        // are centred.
        int i1 = (176 - (textRenderer.letterSpacing + textRenderer.glyphWidth) * 13 >> 1);
        int i3 = 220 - 5 * (lineHeight + 1) >> 1;
        for (int i4 = 0; i4 < 5; i4++)
        {
          textBuffer.setNumber(i4 + 1);
          textBuffer.appendChar(' ');
          textBuffer.setChars(savedNames[i4], 2, 0, 5);
          textBuffer.appendChar(' ');
          textBuffer.appendNumber(savedScores[i4], 5);
          textRenderer.drawText(graphics, i1, i3, textBuffer);
          i3 += (lineHeight + 1);
        }
        setPopup(220 - (lineHeight + 10), textItems[13]);
      }
      drawPopup();
      break;
    case 20: 
      if (!bool)
      {
        drawFrame(true);
        initOptionMenu(4, 4, 0);
        for (int i1 = 0; i1 < 4; i1++) {
          setOptionItem(i1, languageNames[i1]);
        }
        layoutOptions(0, 0, 176, 220);
      }
      drawOptionMenu();
      break;
    case 21: 
      if (!bool)
      {
        drawFrame(true);
        textRenderer.drawWrapped(graphics, -4, lineHeight, 168, 220, textItems[19], 0);
        // Sound prompt; run mutes all music (volume 0) when the second option is chosen.
        initOptionMenu(2, 2, 0);
        setOptionItem(0, textItems[21]);
        setOptionItem(1, textItems[22]);
        layoutOptions(0, lineHeight, 176, 220 - lineHeight);
      }
      drawOptionMenu();
      break;
    default: 
      break;
    }
  }
  
  /**
   * Game loop on its own thread. Each pass runs one tick of screen logic, renders, flushes and
   * sleeps to fill about 40 ms, until mode becomes 0; then it saves and calls app.destroyApp.
   */
  public final void run()
  {
    // These locals persist across ticks and carry a screen's progress. k indexes the cell or enemy
    // being shown, cellIndex is its offset in stage.cells, and j is the last result or the tile
    // blink phase.
    Sprite localSprite = null;
    int cellIndex = 0;
    int k = 0;
    int j = 0;
    try
    {
      while (mode != 0)
      {
        long l2 = System.currentTimeMillis();
        // Logic is skipped while hidden and on the first frame of a new screen, until render has
        // drawn it.
        if (((mode & 0x8000) == 0) && (screenInitialized))
        {
          frameCounter += 1;
          switch (screen)
          {
          case 0: 
            if (subState == 0)
            {
              // Either key in mask 49152 (0x8000 or 0x4000) pauses; the key with bit 0x2000
              // switches to free look (subState 3).
              if (wasPressed(49152))
              {
                screen = 7;
                screenInitialized = false;
                break;
              }
              if (wasPressed(8192))
              {
                subState = 3;
                break;
              }
              stage.update();
              // player.update result: 1 or 2 becomes the subState, and 1 also resets stage and
              // player. 3 to 5 start the cutscene screens 2 to 4. 6 and above open screens 8
              // onward; for example 7 opens the stage-clear screen 9 with tune 1.
              if ((j = player.update()) != 0)
              {
                if (j <= 2)
                {
                  subState = j;
                  if (j == 1) {
                    startGame();
                  }
                }
                else if (j <= 5)
                {
                  // Result 4 is ignored when hiddenFound already equals tailCount.
                  if ((j != 4) || (stage.tailCount != stage.hiddenFound))
                  {
                    screen = (2 + (j - 3));
                    subState = 0;
                    k = 0;
                    break;
                  }
                }
                else
                {
                  screen = (8 + (j - 6));
                  screenInitialized = false;
                  if (screen == 9) {
                    playMusic(1, -1);
                  }
                }
              }
            }
            else if (subState == 3)
            {
              // Free look: the d-pad moves the view 8 px per tick within 0..maxX and 0..maxY.
              if ((keyState & 0x4) != 0)
              {
                if ((viewX -= 8) < 0) {
                  viewX = 0;
                }
              }
              else if ((keyState & 0x8) != 0) {
                if ((viewX += 8) > maxX) {
                  viewX = maxX;
                }
              }
              if ((keyState & 0x2) != 0)
              {
                if ((viewY -= 8) < 0) {
                  viewY = 0;
                }
              }
              else if ((keyState & 0x1) != 0) {
                if ((viewY += 8) > maxY) {
                  viewY = maxY;
                }
              }
              // The edge arrows blink with a period of eight ticks and show only toward directions
              // that can still scroll.
              if ((frameCounter >> 2 & 0x1) == 0)
              {
                hideArrows();
              }
              else
              {
                leftArrow.visible = (viewX != 0);
                leftArrow.setPosition(viewX + 2, viewY + (tileMap.clipHeight - 12 >> 1));
                rightArrow.visible = (viewX < maxX);
                rightArrow.setPosition(viewX + tileMap.clipWidth - 12 - 2, leftArrow.posY);
                upArrow.visible = (viewY != 0);
                upArrow.setPosition(viewX + (tileMap.clipWidth - 12 >> 1), viewY + 2);
                downArrow.visible = (viewY < maxY);
                downArrow.setPosition(upArrow.posX, viewY + tileMap.clipHeight - 12 - 2);
              }
              tileMap.setClipOffset(viewX, viewY, 176, 204);
              // Fire or bit 0x2000 ends free look; subState 1 then scrolls back to the player.
              if (!wasPressed(8208)) {
                break;
              }
              hideArrows();
              subState = 1;
              keyLatched = (keyState = 0);
            }
            // Also runs for subStates 0 to 2. The camera target follows the player each tick,
            // offset by facing; once the target is reached, subStates 1 and 2 return to play, and
            // 2 also shows the player sprite again.
            k = player.flags;
            if ((targetX = player.motion.posX - ((k & 0x1) != 0 ? cursorOffsetLeft : cursorOffsetRight)) < 0) {
              targetX = 0;
            } else if (targetX > maxX) {
              targetX = maxX;
            }
            if ((targetY = player.motion.posY - ((k & 0x4) != 0 ? cursorOffsetUp : cursorOffsetDown)) < 0) {
              targetY = 0;
            } else if (targetY > maxY) {
              targetY = maxY;
            }
            if (updateScroll())
            {
              if (subState == 1)
              {
                subState = 0;
              }
              else if (subState == 2)
              {
                subState = 0;
                player.motion.visible = true;
              }
            }
            break;
          case 1: 
            // Map preview: any d-pad, fire or soft-key bit (mask 49183) skips it.
            if (wasPressed(49183))
            {
              screen = 0;
              subState = 1;
              break;
            }
            // The low nibble of subState is the current move (1 right, 4 left, 8 down, 2 up) and
            // the high nibble is the next move; a shift by four promotes the next move. From 0x81
            // the view pans right, 0x48 then moves down one screen, and 0x84 pans left, so the map
            // is swept row by row and the sweep turns upward once maxY is reached.
            if ((subState & 0x5) != 0)
            {
              if ((subState & 0x1) != 0)
              {
                if ((viewX += 4) >= maxX)
                {
                  viewX = maxX;
                  subState = (subState >> 4 | 0x40);
                }
              }
              else if ((viewX -= 4) <= 0)
              {
                viewX = 0;
                subState = (subState >> 4 | 0x10);
              }
              // The vertical goal is one view height (204 px) down or up, clamped to the map.
              if ((subState & 0x8) != 0) {
                messageIndex = (viewY + 204 < maxY ? viewY + 204 : maxY);
              } else {
                messageIndex = (viewY - 204 > 0 ? viewY - 204 : 0);
              }
            }
            else if ((subState & 0x8) != 0)
            {
              if ((viewY += 4) >= messageIndex)
              {
                viewY = messageIndex;
                subState >>= 4;
                subState |= (viewY != maxY ? 8 : 2) << 4;
              }
            }
            else if ((viewY -= 4) <= messageIndex)
            {
              viewY = messageIndex;
              subState >>= 4;
              subState |= (viewY != 0 ? 2 : 8) << 4;
            }
            tileMap.setClipOffset(viewX, viewY, 176, 204);
            break;
          case 2: 
            if (subState == 0)
            {
              // Goal reveal: scroll to the goal, then let stage.advanceGoal animate until it
              // returns true.
              centerView(stage.goalSprite.posX, stage.goalY - 16, 16, 16);
              stage.goalSprite.visible = true;
              subState = 1;
            }
            if (subState == 1)
            {
              if (updateScroll()) {
                subState = 2;
              }
            }
            else if (stage.advanceGoal())
            {
              screen = 0;
              subState = 1;
            }
            break;
          case 3: 
            // Hidden-cell reveal: stage.cells has three bytes per entry (flags, tile x, tile y)
            // starting at firstSpecial, and entries with flag 0x40 are skipped. Each remaining
            // entry is scrolled to, then its tile blinks between 12 and 0 every four ticks for 30
            // ticks after arrival.
            if (subState == 0)
            {
              // Restores the previously shown tile before moving on.
              if (k != 0) {
                Maze.renderer.setTile(stage.cells[(cellIndex + 1)], stage.cells[(cellIndex + 2)], 0, -1, -1);
              }
              while ((k < stage.tailCount) && ((stage.cells[(cellIndex = (k + stage.firstSpecial) * 3)] & 0x40) != 0)) {
                k++;
              }
              if (k++ != stage.tailCount)
              {
                centerView(stage.cells[(cellIndex + 1)] << 4, stage.cells[(cellIndex + 2)] << 4, 16, 16);
                subState = 1;
                j = 0;
              }
              else
              {
                screen = 0;
                subState = 1;
              }
            }
            else
            {
              byte b1 = stage.cells[(cellIndex + 1)];
              byte b2 = stage.cells[(cellIndex + 2)];
              // Fire skips the rest of the reveal and restores the current tile.
              if (wasPressed(16))
              {
                Maze.renderer.setTile(b1, b2, 0, -1, -1);
                screen = 0;
                subState = 1;
              }
              else
              {
                if (subState == 1)
                {
                  if (updateScroll())
                  {
                    subState = 2;
                    frameCounter = 0;
                  }
                }
                else if (frameCounter == 30) {
                  subState = 0;
                }
                if ((frameCounter & 0x3) == 3)
                {
                  Maze.renderer.setTile(b1, b2, j == 0 ? 12 : 0, -1, -1);
                  j = j == 0 ? 1 : 0;
                }
              }
            }
            break;
          case 4: 
            if (subState == 0)
            {
              // Enemy reveal: each enemy whose actionState is 512 is scrolled to, then ticked
              // while its state is 64. After that its sprite is hidden and the search continues
              // from the next index.
              while ((k < stage.enemyCount) && (stage.enemies[k].actionState != 512)) {
                k++;
              }
              if (k == stage.enemyCount)
              {
                screen = 0;
                subState = 1;
              }
              else
              {
                localSprite = stage.enemies[k].motion;
                centerView(localSprite.posX, localSprite.posY, localSprite.width, localSprite.height);
                subState = 1;
              }
            }
            else if (wasPressed(16))
            {
              screen = 0;
              subState = 1;
            }
            else if (subState == 1)
            {
              if (updateScroll()) {
                subState = 2;
              }
            }
            else
            {
              stage.enemies[k].tick();
              if (stage.enemies[k].actionState != 64)
              {
                localSprite.visible = false;
                subState = 0;
                k++;
              }
            }
            break;
          case 5: 
            // Stopping music and clearing the map before the load, with garbage collection on both
            // sides, frees memory for the new stage.
            stopMusic();
            tileMap.clear();
            System.gc();
            // Each resource l0, l1, ... holds four stages. Skipping 1 + 2 * (stageIndex % 4) bytes
            // reaches this stage's two-byte slot, whose value is the distance from the end of the
            // slot to the stage data. Example: stageIndex 5 reads resource l1 and its second slot.
            DataInputStream localDataInputStream;
            (localDataInputStream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("l").append(String.valueOf(stageIndex / 4)).toString()))).skip(1 + stageIndex % 4 * 2);
            localDataInputStream.skip(localDataInputStream.readShort());
            Maze.renderer.visible = false;
            // The map, the player state and the stage are read in this order from one stream, so
            // this order must match the resource layout.
            tileData.load(localDataInputStream);
            player.readState(localDataInputStream);
            stage.load(localDataInputStream);
            Maze.renderer.visible = true;
            localDataInputStream.close();
            System.gc();
            // Example: a map 20 tiles wide gives 320 - 176 = 144; maps narrower than the view give
            // 0.
            if ((maxX = Maze.width * 16 - 176) < 0) {
              maxX = 0;
            }
            if ((maxY = Maze.height * 16 - 204) < 0) {
              maxY = 0;
            }
            hideArrows();
            // Negative numbers only load a tune. With in-game music off, a one-shot tune 2 is
            // prepared; otherwise looping tune 6 or 7 is chosen by stage parity. Screen 6 starts
            // it with playMusic(-100, 0) when fire is pressed.
            if ((settingsFlags & 0x4) == 0) {
              playMusic(-2, 0);
            } else {
              playMusic(-(6 + stageIndex % 2), -1);
            }
            screen = 6;
            screenInitialized = false;
            break;
          case 6: 
            if (wasPressed(16))
            {
              keyState = (keyLatched = 0);
              screen = 0;
              screenInitialized = false;
              playMusic(-100, 0);
            }
            break;
          case 7: 
            if ((j = pollMenuSelection()) != -1)
            {
              keyLatched = (keyState = 0);
              if (j < 2)
              {
                // Clearing bufferValid makes the map renderer redraw its buffer, which the menu
                // had drawn over.
                Maze.renderer.bufferValid = false;
                screen = 0;
                if (j == 1) {
                  player.takeDamage(true);
                }
              }
              else if (j == 2)
              {
                screen = 17;
                screenInitialized = false;
              }
              else
              {
                setScreen(0);
              }
            }
            break;
          case 8: 
            if (wasPressed(16)) {
              // insertScore returns false when the score misses the table, and the game then goes
              // straight to the main menu.
              if (insertScore())
              {
                screen = 13;
                screenInitialized = false;
              }
              else
              {
                setScreen(0);
              }
            }
            break;
          case 9: 
            if (wasPressed(16))
            {
              // Finishing stage index 17 makes stageIndex 18, which shows the ending text with
              // picture /27. unlockedStage tracks the highest index reached.
              if (++stageIndex == 18)
              {
                screen = 12;
                screenInitialized = false;
                overlayImage = Image.createImage("/27");
              }
              else
              {
                screen = 5;
              }
              if (stageIndex > unlockedStage) {
                unlockedStage = stageIndex;
              }
            }
            break;
          case 10: 
            if (wasPressed(16))
            {
              screen = 0;
              keyLatched = (keyState = 0);
              Maze.renderer.bufferValid = false;
            }
            break;
          case 11: 
            if (wasPressed(16))
            {
              overlayImage = null;
              screen = 5;
            }
            break;
          case 12: 
            if (wasPressed(16))
            {
              overlayImage = null;
              if (insertScore())
              {
                screen = 13;
                screenInitialized = false;
              }
              else
              {
                setScreen(0);
              }
            }
            break;
          case 13: 
            if (wasPressed(16))
            {
              copyInputChars(savedNames[highlightRow]);
              setScreen(0);
            }
            break;
          case 14: 
            // Splash sequence; it waits while a wipe runs (viewY >= 0). After each wipe, subState
            // 0 starts tune 5 and waits 4 s, and 1 creates the game objects and waits 6 s. 2
            // builds the main menu in the back buffer and wipes it in upward. 3 hands over to menu
            // screen 15.
            if (viewY >= 0) {
              break;
            }
            if (viewY == -1)
            {
              if (subState == 0)
              {
                playMusic(5, 0);
                deadline = (System.currentTimeMillis() + 4000L);
                viewY = -2;
              }
              else if (subState == 1)
              {
                deadline = (System.currentTimeMillis() + 6000L);
                initGameObjects();
                viewY = -2;
              }
              else if (subState == 2)
              {
                setScreen(0);
                subState = 3;
                setScreen(2);
                break;
              }
              else
              {
                subState = 0;
                screen = 15;
                screenInitialized = false;
                break;
              }
              subState += 1;
            }
            else if (deadline < System.currentTimeMillis())
            {
              // Deadline passed: wipe in the next step's image, which setScreen(2) picks from
              // subState.
              setScreen(2);
            }
            break;
          case 15: 
            if ((j = pollMenuSelection()) != -1)
            {
              if (j == 0)
              {
                stageIndex = 0;
                setScreen(1);
              }
              else
              {
                // Without the continue entry every later choice is one lower, so it is shifted
                // back. After the shift, 1 opens screen 16, 2 to 4 open screens 17 to 19, and 5
                // exits.
                if (unlockedStage == 0) {
                  j++;
                }
                if (j == 5)
                {
                  stopMusic();
                  // mode 0 ends the loop, which then saves and shuts down.
                  mode = 0;
                }
                else
                {
                  screen = (16 + (j - 1));
                  screenInitialized = false;
                }
              }
            }
            break;
          case 16: 
            if ((j = pollMenuSelection()) != -1)
            {
              if (j == optionCount - 1)
              {
                setScreen(0);
              }
              else
              {
                // Entry j starts stage j + 1, because the list begins at stage 2 and a new game
                // covers stage 1.
                stageIndex = (j + 1);
                setScreen(1);
              }
            }
            break;
          case 17: 
            if ((j = pollMenuSelection()) != -1)
            {
              if (mode == 2)
              {
                setScreen(0);
              }
              else
              {
                screen = 7;
                screenInitialized = false;
              }
            }
            break;
          case 18: 
          case 19: 
            if (wasPressed(16))
            {
              // Leaving paged screen 19 pauses the tune; setScreen(0) then rebuilds the menu
              // background that the pages drew over.
              if (screen == 19) {
                pauseMusic();
              }
              setScreen(0);
            }
            break;
          case 20: 
            if ((j = pollMenuSelection()) != -1)
            {
              loadTextResource(j);
              screen = 21;
              screenInitialized = false;
            }
            break;
          case 21: 
            if ((j = pollMenuSelection()) != -1)
            {
              // Any choice except the first mutes music for the session. Start-up then continues
              // with the splash wipe.
              if (j != 0) {
                volume = 0;
              }
              subState = 0;
              setScreen(2);
            }
            break;
          default: 
            break;
          }
        }
        // Drawing still happens when logic was skipped, so a new screen gets its first frame.
        if ((mode & 0x8000) == 0)
        {
          render();
          flushGraphics();
        }
        long l1;
        // Sleeps for the rest of a 40 ms frame; a tick that ran over still yields 2 ms.
        if ((l1 = 40L - (System.currentTimeMillis() - l2)) < 0L) {
          l1 = 2L;
        }
        try
        {
          Thread.sleep(l1);
        }
        catch (InterruptedException localInterruptedException1) {}
      }
    }
    catch (IOException localIOException1) {}
    // Saved on every exit from the loop, including one caused by an IOException while loading
    // resources. Record 1 is replaced, or added if the store is empty.
    RecordStore localRecordStore = null;
    try
    {
      localRecordStore = RecordStore.openRecordStore(saveStoreName, true);
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      DataOutputStream localDataOutputStream;
      (localDataOutputStream = new DataOutputStream(localByteArrayOutputStream)).write(unlockedStage);
      localDataOutputStream.write(settingsFlags);
      localDataOutputStream.write(volume);
      for (int i1 = 0; i1 < 5; i1++)
      {
        for (int i2 = 0; i2 < 5; i2++) {
          localDataOutputStream.writeChar(savedNames[i1][i2]);
        }
        localDataOutputStream.writeInt(savedScores[i1]);
      }
      byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
      if (localRecordStore.getNumRecords() != 0) {
        localRecordStore.setRecord(1, arrayOfByte, 0, arrayOfByte.length);
      } else {
        localRecordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
      }
    }
    catch (Exception localException2) {}
    finally
    {
      try
      {
        if (localRecordStore != null) {
          localRecordStore.closeRecordStore();
        }
      }
      catch (Exception localException3) {}
    }
    app.destroyApp(false);
  }
  
  /**
   * Switches to a composite state: 0 is the main menu, 1 the start of a run and 2 a wipe
   * transition. It always marks the screen as not yet drawn.
   */
  private void setScreen(int paramInt)
    throws IOException
  {
    screenInitialized = false;
    switch (paramInt)
    {
    case 0: 
      // The menu background and logo are rebuilt in the back buffer only when coming from a game
      // or from screen 19. Leaving a game (mode 3) also unloads the map.
      if ((mode != 2) || (screen == 19))
      {
        if (mode == 3)
        {
          tileData.unload();
          System.gc();
        }
        drawBackground(true);
        Image localImage;
        // Logo centred horizontally at y 22.
        drawImageRegion(localImage = Image.createImage("/60"), backBuffer, 0, 0, localImage.getWidth(), localImage.getHeight(), 176 - localImage.getWidth() >> 1, 22);
        System.gc();
        mode = 2;
      }
      // Tune 0 loops on the menus. It is started when it is not current, or resumed after screen
      // 19 paused it.
      if ((currentMidi != 0) || (screen == 19)) {
        playMusic(0, -1);
      }
      screen = 15;
      break;
    case 1: 
      // Starting at stage 0 shows the intro text (screen 11) with picture /26 before the load
      // screen 5.
      mode = 3;
      hintsSeen = 0;
      player.resetCounters();
      screen = 5;
      if (stageIndex == 0)
      {
        screen = 11;
        overlayImage = Image.createImage("/26");
      }
      break;
    case 2: 
      // Wipe setup: subStates 0 to 2 clear the back buffer (white for 0, black otherwise), and 0
      // and 1 also centre a picture. Substate 3 keeps the menu already drawn there.
      if (subState <= 2)
      {
        backBuffer.setColor(subState == 0 ? 16777215 : 0);
        backBuffer.setClip(0, 0, 176, 220);
        backBuffer.fillRect(0, 0, 176, 220);
        if (subState <= 1)
        {
          Image localImage;
          int i;
          int j;
          drawImageRegion(localImage = Image.createImage(subState == 0 ? "/22" : "/39"), backBuffer, 0, 0, i = localImage.getWidth(), j = localImage.getHeight(), 176 - i >> 1, 220 - j >> 1);
          backBuffer.setClip(0, 0, 176, 220);
        }
      }
      // Even subStates wipe downward from row 0 in 16 px steps; odd ones wipe upward from 204.
      if ((subState & 0x1) == 0)
      {
        viewY = 0;
        viewX = 16;
      }
      else
      {
        viewY = 204;
        viewX = -16;
      }
      screen = 14;
      // Set to true directly so that run's tick for screen 14 is not skipped on the next pass.
      screenInitialized = true;
      break;
    default: 
      break;
    }
  }
  
  /**
   * Places player.score into the table, or returns false if the fifth row still beats it. Scanning
   * upward, the first row with a strictly higher score puts the insert point just below it, and
   * the rows beneath shift down. Example: with 2500, 2000, 1500, 1000, 500, a score of 1200 goes
   * to row 3. An equal score lands above the existing one. The new row keeps its old name until
   * screen 13 writes a new one.
   */
  private boolean insertScore()
  {
    int j = player.score;
    int i = 5;
    highlightRow = 0;
    while (i-- != 0) {
      if (savedScores[i] > j)
      {
        if (i == 4) {
          return false;
        }
        highlightRow = (i + 1);
        break;
      }
    }
    for (i = 4; highlightRow != i; i--)
    {
      savedScores[i] = savedScores[(i - 1)];
      System.arraycopy(savedNames[(i - 1)], 0, savedNames[i], 0, 5);
    }
    savedScores[highlightRow] = j;
    return true;
  }
  
  /**
   * Replaces all texts with those of "/Txt" plus the language index: a short count, then each
   * entry read by MutableText.
   */
  private void loadTextResource(int paramInt)
    throws IOException
  {
    DataInputStream localDataInputStream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/Txt").append(paramInt).toString()));
    textItems = null;
    textItems = new MutableText[localDataInputStream.readShort()];
    for (paramInt = 0; paramInt < textItems.length; paramInt++) {
      textItems[paramInt] = new MutableText(localDataInputStream, true);
    }
    localDataInputStream.close();
  }
  
  /**
   * Creates fresh map, stage and player objects. The result of vibrate decides whether the options
   * screen shows a fourth row.
   */
  private void initGameObjects()
    throws IOException
  {
    tileData = new Maze();
    stage = new Level();
    player = new Player2();
    vibrateEnabled = app.iDisplay.vibrate(0);
  }
  
  /**
   * Records the blinking prompt that drawPopup toggles. It starts marked visible, so drawPopup's
   * first toggle erases its row.
   */
  private void setPopup(int paramInt, MutableText paramMutableText)
  {
    popupY = paramInt;
    popupText = paramMutableText;
    popupVisible = true;
  }
  
  /**
   * Moves the camera up to 8 px per axis toward the target and applies the new position; returns
   * true once both axes arrive. Example: viewX 100 with target 85 becomes 92, then 85.
   */
  private boolean updateScroll()
  {
    if (viewX != targetX)
    {
      if (viewX < targetX)
      {
        if ((viewX += 8) > targetX) {
          viewX = targetX;
        }
      }
      else if ((viewX -= 8) < targetX) {
        viewX = targetX;
      }
    }
    if (viewY != targetY)
    {
      if (viewY < targetY)
      {
        if ((viewY += 8) > targetY) {
          viewY = targetY;
        }
      }
      else if ((viewY -= 8) < targetY) {
        viewY = targetY;
      }
    }
    tileMap.setClipOffset(viewX, viewY, 176, 204);
    if ((viewX == targetX) && (viewY == targetY)) {
      return true;
    }
    return false;
  }
  
  /**
   * Sets the target so that the box's centre sits mid-view, clamped to the map. Example: a 16 px
   * sprite at x 300 with a 176 px clip gives 308 - 88 = 220, or maxX if that is smaller.
   */
  public final void centerView(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    paramInt1 += (paramInt3 >> 1);
    paramInt2 += (paramInt4 >> 1);
    if ((targetX = paramInt1 - (tileMap.clipWidth >> 1)) < 0) {
      targetX = 0;
    } else if (targetX > maxX) {
      targetX = maxX;
    }
    if ((targetY = paramInt2 - (tileMap.clipHeight >> 1)) < 0) {
      targetY = 0;
    } else if (targetY > maxY) {
      targetY = maxY;
    }
  }
  
  /**
   * subState 1 makes run scroll to the player before play resumes.
   */
  public final void startGame()
  {
    subState = 1;
    stage.reset();
    player.reset();
  }
  
  /**
   * Restarts the tune for the current context: 0 on the menus, 1 on stage clear, and 6 or 7 in
   * play when in-game music is on; otherwise it does nothing.
   */
  private void updateMusic()
  {
    int j = -1;
    if (mode == 2) {
      j = 0;
    } else if (mode == 3)
    {
      if (screen == 9) {
        j = 1;
      } else if ((settingsFlags & 0x4) != 0) {
        j = 6 + stageIndex % 2;
      }
    }
    if (j != -1) {
      playMusic(j, -1);
    }
  }
  
  public final void hideArrows()
  {
    leftArrow.visible = rightArrow.visible = upArrow.visible = downArrow.visible = false;
  }
  
  /**
   * Draws the next page (true) or the previous page (false) of textItems[messageIndex + 25].
   * drawWrapped starts at the value returned for the previous page, and its result is stored in
   * menuWidths, 0 meaning the text ended. A < marks a page with one before it and a > a page with
   * more after it; otherwise the blinking prompt is shown.
   */
  private void drawMenuItem(boolean paramBoolean)
  {
    int n = lineHeight + textRenderer.lineSpacing;
    int i;
    int m;
    if (mode == 2)
    {
      i = 0;
      m = -6;
    }
    else
    {
      // Screen 10 appears during play and keeps the 16 px HUD strip.
      i = screen == 10 ? 16 : 0;
      m = 6;
    }
    drawFrame(i == 0);
    i += 6;
    menuIndex += (paramBoolean ? 1 : -1);
    // Screens 11 and 12 show a 100 by 48 picture centred at x 38 and push the text down by 65.
    if ((screen == 11) || (screen == 12))
    {
      drawImageRegion(overlayImage, graphics, 0, 0, 100, 48, 38, i + 15);
      i += 65;
    }
    // The text box runs from one line below the top to one line above 214, leaving rows for the
    // arrows and the prompt.
    menuWidths[menuIndex] = ((short)textRenderer.drawWrapped(graphics, m, i + n, 164, 214 - i - (n << 1), textItems[(messageIndex + 25)], menuIndex == 0 ? 0 : menuWidths[(menuIndex - 1)]));
    if (menuIndex != 0) {
      textRenderer.drawCentered(graphics, i, leftArrowText);
    }
    if (menuWidths[menuIndex] != 0) {
      textRenderer.drawCentered(graphics, 214 - n, rightArrowText);
    } else {
      setPopup(214 - n, textItems[13]);
    }
  }
  
  /**
   * Builds the bordered panel in the back buffer from the 3 by 3 grid of 16 px tiles in
   * tilesImage: corners, edges and centre fill. It starts at y 6, or at 22 when the 16 px HUD
   * strip is kept, and the bottom row lands at 198 either way: (220 - 16) / 16 - 1 = 11 rows below
   * 22.
   */
  private void drawBackground(boolean paramBoolean)
  {
    int i = paramBoolean ? 0 : 16;
    int j = i + 6;
    int i1 = j + ((220 - i) / 16 - 1) * 16;
    backBuffer.setClip(0, 0, 176, 220);
    backBuffer.setColor(0);
    backBuffer.fillRect(0, i, 176, 220 - i);
    drawImageRegion(tilesImage, backBuffer, 0, 0, 16, 16, 0, j);
    drawImageRegion(tilesImage, backBuffer, 32, 0, 16, 16, 160, j);
    drawImageRegion(tilesImage, backBuffer, 0, 32, 16, 16, 0, i1);
    drawImageRegion(tilesImage, backBuffer, 32, 32, 16, 16, 160, i1);
    for (int i2 = 16; i2 < 160; i2 += 16)
    {
      drawImageRegion(tilesImage, backBuffer, 16, 0, 16, 16, i2, j);
      drawImageRegion(tilesImage, backBuffer, 16, 32, 16, 16, i2, i1);
    }
    for (int i3 = j + 16; i3 < i1; i3 += 16)
    {
      drawImageRegion(tilesImage, backBuffer, 0, 16, 16, 16, 0, i3);
      drawImageRegion(tilesImage, backBuffer, 32, 16, 16, 16, 160, i3);
    }
    for (int i3 = j + 16; i3 < i1; i3 += 16) {
      for (int i2 = 16; i2 < 160; i2 += 16) {
        drawImageRegion(tilesImage, backBuffer, 16, 16, 16, 16, i2, i3);
      }
    }
  }
  
  /**
   * Builds the panel and copies it to the screen; false leaves the top 16 px untouched.
   */
  private void drawFrame(boolean paramBoolean)
  {
    drawBackground(paramBoolean);
    int i;
    int j;
    if (paramBoolean)
    {
      i = 0;
      j = 220;
    }
    else
    {
      i = 16;
      j = 204;
    }
    drawImageRegion(backgroundImage, graphics, 0, i, 176, j, 0, i);
  }
  
  /**
   * Every fourth tick the prompt toggles: it is either erased by copying its row back from the
   * back buffer, or drawn centred.
   */
  private void drawPopup()
  {
    if ((frameCounter & 0x3) == 3) {
      if (popupVisible)
      {
        popupVisible = false;
        drawImageRegion(backgroundImage, graphics, 0, popupY, 176, lineHeight, 0, popupY);
        resetClip();
      }
      else
      {
        popupVisible = true;
        textRenderer.drawCentered(graphics, popupY, popupText);
      }
    }
  }
  
  /**
   * Repaints one HUD slot: clears its area by copying the same region of symbolImage, then prints
   * the value at the slot's x. 0 is lives, 1 treasures left (two digits), 2 fire count, 3 dig
   * charges, and any other value the five-digit score.
   */
  private void drawHud(int paramInt)
  {
    int i = 0;
    BitmapFont localBitmapFont = scoreFont;
    switch (paramInt)
    {
    case 0: 
      drawImageRegion(symbolImage, graphics, 4, 3, 9, 12, 4, 3);
      textBuffer.setNumber(player.lives);
      i = 4;
      break;
    case 1: 
      drawImageRegion(symbolImage, graphics, 58, 3, 17, 12, 58, 3);
      textBuffer.setNumber(stage.treasuresLeft, 2);
      i = 58;
      break;
    case 2: 
      drawImageRegion(symbolImage, graphics, 90, 3, 9, 12, 90, 3);
      textBuffer.setNumber(player.fireCount);
      i = 90;
      break;
    case 3: 
      drawImageRegion(symbolImage, graphics, 116, 3, 9, 12, 116, 3);
      textBuffer.setNumber(player.digCharges);
      i = 116;
      break;
    default: 
      drawImageRegion(symbolImage, graphics, 134, 3, 41, 12, 134, 3);
      textBuffer.setNumber(player.score, 5);
      i = 134;
      localBitmapFont = activeFont;
    }
    localBitmapFont.drawText(graphics, i, 3, textBuffer);
    resetClip();
  }
  
  /**
   * Applies a change of delta (-1, 0 or 1) to option row r and refreshes its value text; 0 only
   * refreshes. Row 0 toggles bit 0x1, row 1 steps the volume, row 2 toggles the in-game music bit
   * 0x4, and row 3 toggles bit 0x2.
   */
  private void setOption(int paramInt1, int paramInt2)
  {
    MutableText localMutableText = null;
    if (paramInt1 == 0)
    {
      if (paramInt2 != 0) {
        if ((settingsFlags & 0x1) != 0) {
          settingsFlags &= 0xFFFFFFFE;
        } else {
          settingsFlags |= 1;
        }
      }
      localMutableText = textItems[((settingsFlags & 0x1) != 0 ? 21 : 22)];
    }
    if (paramInt1 == 1)
    {
      // Volume moves in steps of 10 within 0..100; for example, 50 minus one step gives 40.
      volume += paramInt2 * 10;
      if (volume < 0) {
        volume = 0;
      } else if (volume > 100) {
        volume = 100;
      }
      if (paramInt2 != 0) {
        // At volume 0 playMusic loads nothing, so raising the volume from 0 starts the tune for
        // the current context instead of adjusting a missing player.
        if ((currentMidi == -1) && (volume != 0)) {
          updateMusic();
        } else {
          applyVolume();
        }
      }
      textBuffer.setNumber(volume);
      localMutableText = textBuffer;
    }
    if (paramInt1 == 2)
    {
      if (paramInt2 != 0) {
        if ((settingsFlags & 0x4) != 0)
        {
          settingsFlags &= 0xFFFFFFFB;
          // On the main menu the menu tune keeps playing, because the bit only governs in-game
          // music.
          if (mode != 2) {
            stopMusic();
          }
        }
        else
        {
          settingsFlags |= 0x4;
          if (mode != 2) {
            updateMusic();
          }
        }
      }
      localMutableText = textItems[((settingsFlags & 0x4) == 0 ? 23 : 24)];
    }
    if (paramInt1 == 3)
    {
      if (paramInt2 != 0) {
        if ((settingsFlags & 0x2) != 0) {
          settingsFlags &= 0xFFFFFFFD;
        } else {
          settingsFlags |= 2;
        }
      }
      localMutableText = textItems[((settingsFlags & 0x2) != 0 ? 21 : 22)];
    }
    setOptionItem(paramInt1, localMutableText);
  }
  
  /**
   * Copies a w by h source rectangle at (sx, sy) to (dx, dy) by clipping to the destination and
   * offsetting the whole image; anchor 20 is TOP | LEFT. The clip stays set afterwards, so callers
   * reset it.
   */
  public static final void drawImageRegion(Image paramImage, Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6)
  {
    paramGraphics.setClip(paramInt5, paramInt6, paramInt3, paramInt4);
    paramGraphics.drawImage(paramImage, paramInt5 - paramInt1, paramInt6 - paramInt2, 20);
  }
  
  private void resetClip()
  {
    graphics.setClip(0, 0, 176, 220);
  }
  
  /**
   * Maps keys to keyState bits: codes -6 and -7 to 0x8000 and 0x4000, '*' to 0x2000 and '0' to
   * 0x1000, and the game actions down, up, left, right and fire to 0x1, 0x2, 0x4, 0x8 and 0x10.
   */
  public final void keyPressed(int paramInt)
  {
    switch (paramInt)
    {
    case -6: 
      keyState |= 32768;
      break;
    case -7: 
      keyState |= 16384;
      break;
    case 42: 
      keyState |= 8192;
      break;
    case 48: 
      keyState |= 4096;
      break;
    default: 
      int j;
      if ((j = getGameAction(paramInt)) != 0) {
        switch (j)
        {
        case 1: 
          keyState |= 2;
          break;
        case 6: 
          keyState |= 1;
          break;
        case 5: 
          keyState |= 8;
          break;
        case 2: 
          keyState |= 4;
          break;
        case 8: 
          keyState |= 16;
        }
      }
      break;
    }
  }
  
  public final void keyReleased(int paramInt)
  {
    int i = 0;
    switch (paramInt)
    {
    case -6: 
      i = 32768;
      break;
    case -7: 
      i = 16384;
      break;
    case 42: 
      i = 8192;
      break;
    case 48: 
      i = 4096;
      break;
    default: 
      int j;
      if ((j = getGameAction(paramInt)) != 0) {
        switch (j)
        {
        case 1: 
          i = 2;
          break;
        case 6: 
          i = 1;
          break;
        case 5: 
          i = 8;
          break;
        case 2: 
          i = 4;
          break;
        case 8: 
          i = 16;
        }
      }
      break;
    }
    // Clearing the latch as well lets wasPressed report the next press of the key again.
    i = ~i;
    keyState &= i;
    keyLatched &= i;
  }
  
  /**
   * Returns true once per press for any held key in the mask that is not yet latched, and latches
   * every matched held key so repeated calls stay false until release. Example: while up is held,
   * wasPressed(6) is true on the first call only.
   */
  public static final boolean wasPressed(int paramInt)
  {
    if (((keyState & paramInt) != 0) && ((keyLatched & paramInt) == 0))
    {
      keyLatched |= keyState & paramInt;
      return true;
    }
    return false;
  }
  
  /**
   * Reads two entries a and b (b > a) of the packed resource. Its header is a table of 4-byte
   * ints: int 0 is the count, int k (k >= 1) is the start of entry k, and entry 0 starts right
   * after the table. Entry a begins with width and height as shorts and a signed extra byte. The
   * result holds entry a's remaining bytes in [0, dataOffset) and entry b's bytes after them.
   */
  private byte[] readImageData(int paramInt1, int paramInt2)
    throws IOException
  {
    DataInputStream localDataInputStream = new DataInputStream(getClass().getResourceAsStream(String.valueOf(resourceIndex)));
    int i3;
    if (paramInt1 == 0) {
      i3 = (localDataInputStream.readInt() + 1) * 4;
    } else {
      localDataInputStream.skip(paramInt1 * 4);
      i3 = localDataInputStream.readInt();
    }
    int i1 = localDataInputStream.readInt();
    int j;
    int i2;
    // When b == a + 1, entry b starts where entry a ends, so no further int is read.
    if ((j = paramInt2 - (paramInt1 + 2)) < 0) {
      i2 = i1;
    } else {
      if (j != 0) {
        localDataInputStream.skip(j * 4);
      }
      i2 = localDataInputStream.readInt();
    }
    // n is the length of entry b. i is the length of entry a minus its 5 header bytes, and i4 is
    // the gap between the two entries.
    int n = localDataInputStream.readInt() - i2;
    int i = i1 - i3;
    int i4 = i2 - (i3 + i);
    i -= 5;
    // The stream now sits just past int b + 1; this skip reaches entry a.
    localDataInputStream.skip(i3 - (paramInt2 + 2) * 4);
    imageWidth = localDataInputStream.readShort();
    imageHeight = localDataInputStream.readShort();
    extraBytes = ((byte)localDataInputStream.read());
    pixelCount = (n / 3);
    dataOffset = i;
    byte[] arrayOfByte = new byte[i + n];
    int k = 0;
    int m = 0;
    // read may return fewer bytes than asked, so it loops until the block is full or the stream
    // ends.
    do
    {
      k = localDataInputStream.read(arrayOfByte, m, i - m);
    } while ((k != -1) && ((m += k) < i));
    localDataInputStream.skip(i4);
    m = 0;
    do
    {
      k = localDataInputStream.read(arrayOfByte, i + m, n - m);
    } while ((k != -1) && ((m += k) < n));
    localDataInputStream.close();
    return arrayOfByte;
  }
  
  // Builds an indexed-colour PNG in memory from a packed image resource
  public final Image createPngImage(int paramInt1, int paramInt2, int paramInt3)
    throws IOException
  {
    // Entry a supplies one index byte per pixel, and entry b the three-byte palette colours.
    byte[] arrayOfByte = readImageData(paramInt1, paramInt2);
    int i;
    // Modes above 3 swap width and height.
    if (paramInt3 > 3)
    {
      i = imageWidth;
      imageWidth = imageHeight;
      imageHeight = i;
    }
    // Capacity: the palette bytes, one filter byte plus width bytes per row, 80 bytes of fixed
    // framing, and 13 + extraBytes for the optional chunk.
    i = pixelCount * 3 + (imageWidth + 1) * imageHeight + 80;
    // A negative extraBytes means there is no optional chunk.
    if (extraBytes > -1) {
      i += (13 + extraBytes);
    }
    pngBuffer = new byte[i];
    for (i = 0; i < pngHeader.length; i++) {
      pngBuffer[i] = pngHeader[i];
    }
    // Only the low byte of each dimension is set and the higher bytes stay zero, so each side must
    // be under 256 px.
    pngBuffer[19] = ((byte)imageWidth);
    pngBuffer[23] = ((byte)imageHeight);
    outPos = 29;
    // The CRC covers bytes 12 to 28: the first chunk's type and its 13-byte body.
    writeBigEndian(crc32(pngBuffer, 12, 17));
    // Every chunk is written as length, four-byte type, body, then a CRC over type and body; i
    // marks where the type starts.
    writeBigEndian(pixelCount * 3);
    i = outPos;
    writeBigEndian(1347179589L);
    for (int j = 0; j < pixelCount * 3; j++) {
      pngBuffer[(outPos++)] = arrayOfByte[(j + dataOffset)];
    }
    writeBigEndian(crc32(pngBuffer, i, outPos - i));
    // Optional chunk: extraBytes bytes of 0xFF and a final 0, giving a length of extraBytes + 1.
    if (extraBytes > -1)
    {
      writeBigEndian(extraBytes + 1);
      int j = outPos;
      writeBigEndian(1951551059L);
      for (int k = 0; k < extraBytes; k++) {
        pngBuffer[(outPos++)] = -1;
      }
      pngBuffer[(outPos++)] = 0;
      writeBigEndian(crc32(pngBuffer, j, outPos - j));
    }
    // m is the size of the raw row data. The chunk length adds 2 zlib header bytes, 5 block header
    // bytes and the 4-byte checksum. Example: 100 by 48 gives m = 4848 and a length of 4859. The
    // block's length field is 16 bits, so m must stay below 65536.
    int m = (imageWidth + 1) * imageHeight;
    writeBigEndian(m + 11);
    int i2 = outPos;
    writeBigEndian(1229209940L);
    // zlib header followed by a single stored (uncompressed) deflate block
    pngBuffer[(outPos++)] = 120;
    pngBuffer[(outPos++)] = -38;
    // Block header: 1 marks a final stored block. Then LEN follows little-endian, and NLEN as its
    // ones' complement, each NLEN byte taken from the LEN byte two positions back.
    pngBuffer[(outPos++)] = 1;
    pngBuffer[(outPos++)] = ((byte)(m & 0xFF));
    pngBuffer[(outPos++)] = ((byte)(m >>> 8 & 0xFF));
    pngBuffer[outPos] = (byte)~pngBuffer[outPos - 2];
    outPos++;
    pngBuffer[outPos] = (byte)~pngBuffer[outPos - 2];
    outPos++;
    int i3 = outPos;
    switch (paramInt3)
    {
    // Mode 0 copies the rows as stored, each after a 0 filter byte.
    case 0: 
    {
      int j = 0;
      for (int i4 = 0; i4 < imageHeight; i4++)
      {
        pngBuffer[(outPos++)] = 0;
        for (int k = 0; k < imageWidth; k++) {
          pngBuffer[(outPos++)] = arrayOfByte[(j++)];
        }
      }
      break;
    }
    // Mode 1 writes each row from its last byte backward, mirroring it horizontally; row r starts
    // reading at index (r + 1) * width - 1.
    case 1: 
      for (int i4 = 0; i4 < imageHeight; i4++)
      {
        int n = (i4 + 1) * imageWidth - 1;
        pngBuffer[(outPos++)] = 0;
        for (int i1 = 0; i1 < imageWidth; i1++) {
          pngBuffer[(outPos++)] = arrayOfByte[(n--)];
        }
      }
      break;
    default: 
      break;
    }
    // Adler-32 checksum of the uncompressed image data
    int i5 = 1;
    int i6 = 0;
    // Both sums are reduced after every byte, so they stay far below int overflow.
    for (int n = 0; n < m; n++)
    {
      int i1 = i5 + (pngBuffer[(i3 + n)] & 0xFF);
      int i7 = i1 + i6;
      i5 = i1 % 65521;
      i6 = i7 % 65521;
    }
    // The checksum follows the data, then the chunk CRC over the type, zlib header, block and
    // checksum.
    writeBigEndian(i6 << 16 | i5);
    writeBigEndian(crc32(pngBuffer, i2, outPos - i2));
    for (int n = 0; n < pngTrailer.length; n++) {
      pngBuffer[(outPos++)] = pngTrailer[n];
    }
    // The buffer is dropped once the image is created, so each call allocates a new one.
    Image localImage = Image.createImage(pngBuffer, 0, outPos);
    pngBuffer = null;
    return localImage;
  }
  
  /**
   * Writes the low 32 bits, most significant byte first, and advances outPos. Taking a long lets
   * unsigned CRC values pass unchanged.
   */
  private void writeBigEndian(long paramLong)
  {
    pngBuffer[(outPos++)] = ((byte)(paramLong >>> 24 & 0xFF));
    pngBuffer[(outPos++)] = ((byte)(paramLong >>> 16 & 0xFF));
    pngBuffer[(outPos++)] = ((byte)(paramLong >>> 8 & 0xFF));
    pngBuffer[(outPos++)] = ((byte)(paramLong & 0xFF));
  }
  
  /**
   * Table-driven CRC: starts from all ones, does one table lookup per byte, complements at the
   * end, and returns the result unsigned in a long.
   */
  private long crc32(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
  {
    int i = -1;
    while (--paramInt2 >= 0) {
      i = crcTable[((i ^ paramArrayOfByte[(paramInt1++)]) & 0xFF)] ^ i >>> 8;
    }
    return ~i & 0xFFFFFFFFL;
  }
  
  /**
   * Starts a menu of count items showing at most visible rows, with the given flags. The texts are
   * cleared and must be filled with setOptionItem, which marks rows dirty. With cursorIndex at -1,
   * moveCursor(0) places the cursor on item 0 without dirtying anything.
   */
  private void initOptionMenu(int paramInt1, int paramInt2, int paramInt3)
  {
    optionCount = paramInt1;
    visibleCount = (paramInt1 > paramInt2 ? paramInt2 : paramInt1);
    cursorIndex = -1;
    dirtyMask = 0;
    scrollOffset = 0;
    itemGap = 1;
    menuFlags = paramInt3;
    for (paramInt3 = 0; paramInt3 < paramInt1; paramInt3++) {
      optionItems[paramInt3].truncate(0);
    }
    moveCursor(0);
  }
  
  /**
   * Copies the text and marks the row for redraw; the index is absolute.
   */
  private void setOptionItem(int paramInt, MutableText paramMutableText)
  {
    optionItems[paramInt].copyFrom(paramMutableText);
    dirtyMask |= 1 << paramInt;
  }
  
  /**
   * Moves the cursor to absolute item p and scrolls the window to keep it visible.
   */
  private void moveCursor(int paramInt)
  {
    int i = scrollOffset;
    int j;
    if (cursorIndex != -1)
    {
      if ((j = cursorIndex + scrollOffset) == paramInt) {
        return;
      }
      // The old row needs redrawing only if the blink currently has it blanked.
      if ((menuFlags & 0x1) == 0) {
        dirtyMask |= 1 << j;
      }
    }
    else
    {
      j = 0;
    }
    // Moving down past the last visible row scrolls so that p becomes the bottom row; moving above
    // the top makes p the top row. Example: with 10 items, 4 visible and offset 0, p = 9 after a
    // wrap gives offset 6 and cursorIndex 3.
    if (paramInt > j)
    {
      if (paramInt - (visibleCount - 1) > scrollOffset) {
        i = paramInt - (visibleCount - 1);
      }
    }
    else if (paramInt < scrollOffset) {
      i = paramInt;
    }
    if (i != scrollOffset)
    {
      scrollOffset = i;
      for (int k = scrollOffset; k < scrollOffset + visibleCount; k++) {
        dirtyMask |= 1 << k;
      }
    }
    cursorIndex = (paramInt - scrollOffset);
    // The new cursor row starts in its shown phase with a fresh blink count.
    menuFlags |= 0x1;
    blinkTimer = 4;
  }
  
  private void measureOptions()
  {
    maxItemWidth = 0;
    for (int i = optionCount; i-- != 0;)
    {
      int j;
      if ((j = textRenderer.measure(optionItems[i])) > maxItemWidth) {
        maxItemWidth = j;
      }
    }
  }
  
  /**
   * Centres the visible block in the box. Example: 4 rows, lineHeight 10 and gap 1 give 43 px, so
   * in a 204 px box at y 16 drawY is 16 + 80 = 96. drawX centres the widest item.
   */
  private void layoutOptions(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    drawY = (paramInt2 + (paramInt4 - (visibleCount * (lineHeight + itemGap) - itemGap) >> 1));
    measureOptions();
    drawX = (paramInt1 + (paramInt3 - maxItemWidth >> 1));
  }
  
  /**
   * One tick of menu input. Down moves to the next item and up to the previous one, wrapping at
   * both ends. Otherwise the cursor row blinks every fourth call, and fire returns the absolute
   * index. Returns -1 when nothing is chosen, including on the tick the cursor moved.
   */
  private int pollMenuSelection()
  {
    int m;
    int j = m = cursorIndex + scrollOffset;
    if (wasPressed(1))
    {
      if (++j == optionCount) {
        j = 0;
      }
    }
    else if (wasPressed(2))
    {
      if (j-- == 0) {
        j = optionCount - 1;
      }
    }
    if (j != m)
    {
      moveCursor(j);
    }
    else
    {
      if (--blinkTimer == 0)
      {
        blinkTimer = 4;
        dirtyMask |= 1 << j;
        if ((menuFlags & 0x1) != 0) {
          menuFlags &= 0xFFFFFFFE;
        } else {
          menuFlags |= 1;
        }
      }
      if (wasPressed(16)) {
        return cursorIndex + scrollOffset;
      }
    }
    return -1;
  }
  
  /**
   * Redraws only the dirty rows of the visible window: erases each from the back buffer, then
   * draws its text unless it is the cursor row in its blanked phase.
   */
  private void drawOptionMenu()
  {
    int i2 = visibleCount;
    int i = scrollOffset;
    while (i2-- != 0)
    {
      if ((dirtyMask & 1 << i) != 0)
      {
        dirtyMask &= ~(1 << i);
        int j = drawY + (lineHeight + itemGap) * (i - scrollOffset);
        // With flag 4 the text is right-aligned at drawX, so the erased area extends to the left.
        // With flag 2 it is centred within maxItemWidth; otherwise it starts at drawX.
        int i1 = (menuFlags & 0x4) == 0 ? drawX : drawX - maxItemWidth;
        drawImageRegion(backgroundImage, graphics, i1, j, maxItemWidth, lineHeight, i1, j);
        if ((i != cursorIndex + scrollOffset) || ((menuFlags & 0x1) != 0))
        {
          i1 = drawX;
          if ((menuFlags & 0x6) != 0)
          {
            int k = textRenderer.measure(optionItems[i]);
            if ((menuFlags & 0x2) != 0) {
              i1 += (maxItemWidth - k >> 1);
            } else {
              i1 -= k;
            }
          }
          textRenderer.drawText(graphics, i1, j, optionItems[i]);
        }
      }
      i++;
    }
    resetClip();
  }
  
  /**
   * Resets the cursor, blink and key repeat for inputLength slots. true clears all letters to
   * index 0; false keeps the earlier letters when the array is reused. Every slot is marked dirty.
   */
  private void initInput(boolean paramBoolean)
  {
    blinkTimer = 4;
    cursorBlink = 1;
    repeatCount = (repeatDir = 0);
    inputCursor = 0;
    if ((inputIndices == null) || (inputLength != inputIndices.length))
    {
      inputIndices = null;
      inputIndices = new byte[inputLength];
    }
    for (int i = 0; i < inputIndices.length; i++)
    {
      if (paramBoolean) {
        inputIndices[i] = 0;
      }
      dirtyMask |= 1 << i;
    }
  }
  
  /**
   * One tick of name entry. Left and right move between slots on each press. Holding up or down
   * steps the letter at once, again after 10 ticks, and then every 2 ticks. Example: holding up
   * for 20 ticks changes the letter on ticks 1, 11, 13, 15, 17 and 19.
   */
  private void updateInput()
  {
    if (--blinkTimer == 0)
    {
      blinkTimer = 4;
      cursorBlink = (byte)(cursorBlink != 0 ? 0 : 1);
      dirtyMask |= 1 << inputCursor;
    }
    if (wasPressed(4)) {
      moveInputCursor(inputCursor - 1);
    } else if (wasPressed(8)) {
      moveInputCursor(inputCursor + 1);
    } else if ((keyState & 0x2) != 0) {
      if (repeatDir != 2)
      {
        repeatDir = 2;
        repeatCount = 10;
        cycleLetter(true);
      }
      else if (--repeatCount == 0)
      {
        repeatCount = 2;
        cycleLetter(true);
      }
    } else if ((keyState & 0x1) != 0) {
      if (repeatDir != 1)
      {
        repeatDir = 1;
        repeatCount = 10;
        cycleLetter(false);
      }
      else if (--repeatCount == 0)
      {
        repeatCount = 2;
        cycleLetter(false);
      }
    } else {
      repeatDir = 0;
    }
    if (dirtyMask == 0) {
      return;
    }
    int j = inputLength;
    int i1 = textRenderer.glyphWidth + textRenderer.letterSpacing;
    while (j-- != 0) {
      if ((dirtyMask & 1 << j) != 0)
      {
        dirtyMask &= ~(1 << j);
        int k;
        // Each dirty slot is erased from the back buffer and redrawn unless it is the cursor slot
        // in its off phase.
        drawImageRegion(backgroundImage, graphics, k = drawX + j * i1, drawY, i1, lineHeight, k, drawY);
        if ((j != inputCursor) || (cursorBlink != 0)) {
          textRenderer.drawChars(graphics, k, drawY, inputChars, inputIndices[j], 1);
        }
      }
    }
    resetClip();
  }
  
  /**
   * Writes the chosen characters into the given name row.
   */
  private void copyInputChars(char[] paramArrayOfChar)
  {
    int i = inputLength;
    while (i-- != 0) {
      paramArrayOfChar[i] = inputChars[inputIndices[i]];
    }
  }
  
  /**
   * Steps the slot's index through inputChars with wrap-around: forward from 26 goes to 0, and
   * back from 0 goes to 26. The slot is forced visible.
   */
  private void cycleLetter(boolean paramBoolean)
  {
    byte b1 = inputIndices[inputCursor];
    byte b2;
    if (paramBoolean)
    {
      if ((b2 = (byte)(b1 + 1)) == inputChars.length) {
        b2 = 0;
      }
    }
    else
    {
      b2 = (byte)(b1 - 1);
      if (b1 == 0) {
        b2 = (byte)(inputChars.length - 1);
      }
    }
    cursorBlink = 1;
    inputIndices[inputCursor] = b2;
    dirtyMask |= 1 << inputCursor;
  }
  
  /**
   * Wraps the cursor, so -1 becomes 4 with five slots; both the old and the new slot are redrawn.
   */
  private void moveInputCursor(int paramInt)
  {
    if (paramInt >= inputLength) {
      paramInt = 0;
    } else if (paramInt < 0) {
      paramInt = inputLength - 1;
    }
    dirtyMask |= 1 << inputCursor | 1 << paramInt;
    inputCursor = paramInt;
  }
  
  /**
   * Plays tune abs(n) from the resource n.mid, creating a new player only when the tune differs
   * from currentMidi. A non-negative n also starts it; a negative n only prepares it, and -100
   * starts whatever is prepared. loop is passed to setLoopCount unless it is 0, and -1 loops
   * forever. Volume 0 disables all music, and any failure clears the player.
   */
  public final void playMusic(int paramInt1, int paramInt2)
  {
    if (volume == 0) {
      return;
    }
    int i = Math.abs(paramInt1);
    try
    {
      if ((paramInt1 != -100) && (currentMidi != i))
      {
        stopMusic();
        (midiPlayer = Manager.createPlayer(getClass().getResourceAsStream(new StringBuffer().append(i).append(".mid").toString()), "audio/midi")).realize();
        applyVolume();
        if (paramInt2 != 0) {
          midiPlayer.setLoopCount(paramInt2);
        }
        currentMidi = i;
      }
      if ((paramInt1 >= 0) || (paramInt1 == -100)) {
        midiPlayer.start();
      }
    }
    catch (Exception localException)
    {
      midiPlayer = null;
      currentMidi = -1;
    }
  }
  
  /**
   * VolumeControl levels also range from 0 to 100, so volume is passed directly.
   */
  private void applyVolume()
  {
    if (midiPlayer != null) {
      ((VolumeControl)midiPlayer.getControl("VolumeControl")).setLevel(volume);
    }
  }
  
  /**
   * Closing frees the player, and setting currentMidi to -1 makes the next playMusic reload.
   */
  private void stopMusic()
  {
    if (midiPlayer != null)
    {
      currentMidi = -1;
      midiPlayer.close();
      midiPlayer = null;
    }
  }
  
  /**
   * stop keeps the player and its position, so a later start resumes it.
   */
  private void pauseMusic()
  {
    if (midiPlayer != null) {
      try
      {
        midiPlayer.stop();
      }
      catch (Exception localException) {}
    }
  }
}
