/*
 * Runs one round of a 5x5 tile-matching game played over a photo. Twelve pairs of icons and one
 * single kind-12 tile are dealt face down, the player turns two at a time against a countdown, and
 * removed tiles let the photo drawn beneath them show through. loadAssets must run before
 * startRound, which deals a board; after that, update advances one frame and paint draws it. All
 * data is static and shared, driven by the integer state that setState changes after running exit
 * work for the old state and entry work for the new one. At intervals two tiles trade places, and
 * a round ends when time runs out or every pair is matched, followed by a scoring sequence that
 * turns leftover time into points.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class PhotoPuzzleGame {
   public static int frameCounter = 0;
   public static int musicToggle = 0;
   public static int menuRow = 0;
   public static int levelIndex = 0;
   public static int pendingScore = 0;
   public static int comboBonus = 0;
   public static int pendingAction = 0;
   public static int hintCount = 0;
   public static int selectionIndex = 0;
   public static int mirrorX = 0;
   public static int mirrorY = 0;
   public static int idleTicks = 0;
   public static int loadSize = 0;
   private static Sprite iconsSprite;
   private static Sprite arrowsSprite;
   private static Sprite starsSprite;
   private static Sprite cursorSprite;
   private static Sprite titleSprite;
   private static Sprite barSprite;
   private static Sprite[] squareSprites = new Sprite[2];
   private static Sprite photoSprite;
   private static SoundPlayer countdownSound;
   private static SoundPlayer explodeSound;
   private static SoundPlayer turnSound;
   private static SoundPlayer successSound;
   private static SoundPlayer failedSound;
   private static SoundPlayer timeSound;
   private static int photoCount = 0;
   private static boolean introPending = false;
   private static Image backdropImage;
   private static boolean wasKeyDown = false;
   /**
    * Round state read by update, paint and setState. Values used here: 10 loading, 0 fade-in, 1
    * tiles appearing while the photo slides in, 3 photo finishing, 7 the bar menu, 5 play, 6 a
    * short wait before a pair is checked, 11 end-of-round scoring, 4 photo sliding out, then
    * either 2 tiles vanishing, 8 fade-out and 9 black, or 12 after a round that cleared every
    * pair.
    */
   public static int state = 0;
   /**
    * Frames left in state 6 before checkPair runs; updateTiles sets it to 7.
    */
   private static int ticks = 0;
   /**
    * Band-reveal progress for drawBackgroundSlide and drawPhoto, moved 2 per frame; in state 7 it
    * instead holds the 0-12 half height of the bar drawn by drawRevealBar.
    */
   private static int slideOffset = 0;
   /**
    * Offset at which every 12-pixel band is fully covered, computed as height * 5 / 3 / 12 + 12; a
    * 320-pixel screen gives 44 + 12 = 56.
    */
   private static int slideTarget = 0;
   /**
    * Wall-clock time at which the countdown reaches zero. It is set when state 1 is left; during
    * states 7 and 11 it is re-pinned each frame to nowMillis + remainingMillis so the clock stands
    * still.
    */
   public static long deadlineMillis = 0L;
   /**
    * Read once at the start of update so every step of a frame uses the same instant.
    */
   public static long nowMillis = 0L;
   /**
    * Round index given to startRound; it sets the time limit and the shuffle interval.
    */
   private static byte difficulty = 0;
   /**
    * Full length of the countdown for this round; bar pixels are scaled against it and time
    * bonuses are capped at it.
    */
   private static int timeLimitMillis = 0;
   /**
    * Timer bar length in pixels, from 0 to screen width, trailing the true time as updateTimer
    * describes.
    */
   private static int displayedTimer = 0;
   public static int score = 0;
   /**
    * Index into LevelTable.scores of the saved score the final score is next compared with,
    * starting at the last entry, or -1 when there are none.
    */
   private static int rankToBeat = 0;
   /**
    * Y of the timer bar sprite, just above the board; the title and banners are centred in the
    * space above it.
    */
   private static int boardOffsetY = 0;
   /**
    * Frames since the bar last reached timerTarget; below 36 the bar flashes and, during play,
    * beeps sound.
    */
   private static int blinkCounter = 0;
   private static int lastTimerValue = 0;
   /**
    * Bar length that starts the next warning; lastTimerValue keeps the previous one so a length
    * held for several frames warns only once.
    */
   private static int timerTarget = 0;
   /**
    * Clip for the icon drawn on a turning tile, indexed by tile frame: frames 0-3 show none of it,
    * 4 an 18-wide strip starting 18 in, 5 a 33-wide strip starting 9 in, 6 the full 46.
    */
   private static final byte[] faceOffsets = new byte[]{0, 0, 0, 0, 18, 9, 0};
   private static final byte[] faceWidths = new byte[]{0, 0, 0, 0, 18, 33, 46};
   /**
    * Per-cell state, row-major over the 5x5 board: 0 face down, 1 face up, 2 removed, 3 appearing,
    * 4 vanishing, 5 turning up, 6 turning down.
    */
   private static byte[] tileState = null;
   /**
    * Icon kind per cell: kinds 0-11 appear twice each and kind 12 once; the icon frame drawn is
    * kind + 1.
    */
   private static byte[] tileKind = null;
   private static int boardX = 0;
   private static int boardY = 0;
   private static int cellInset = 0;
   private static int boardMargin = 0;
   private static int cellSize = 0;
   /**
    * Per-cell animation clock in 1/1024-frame units, stepped by 1194 a frame, so the sprite frame
    * is timer >> 10.
    */
   private static int[] tileTimers = null;
   /**
    * Pixel offset per cell, rebuilt every frame by updateTiles from its wobble plus any shuffle
    * motion.
    */
   private static int[] tileOffsetX = null;
   private static int[] tileOffsetY = null;
   /**
    * Per-cell wobble phase, advanced 592 a frame while the matching size is above zero.
    */
   private static int[] tileWobbleAngleX = null;
   private static int[] tileWobbleAngleY = null;
   /**
    * Per-cell wobble amplitude, set when the cursor leaves the cell and reduced by 148 a frame
    * down to 0.
    */
   private static int[] tileWobbleSizeX = null;
   private static int[] tileWobbleSizeY = null;
   /**
    * Tiles turned up since the last checkPair; updateCursor allows no more than 2.
    */
   private static int tilesPicked = 0;
   /**
    * Stays 0 until the kind-12 tile is first turned up in a check, then counts up every frame; it
    * drives that tile's pulse and selects its second outcome in checkPair.
    */
   private static int flipTimer = 0;
   private static int cursorCol = 0;
   private static int cursorRow = 0;
   private static int cursorPixelX = 0;
   private static int cursorPixelY = 0;
   private static int blinkFrame = 0;
   /**
    * Cursor blink cycle in frames, from 2 with an empty bar up to 24 with a full one.
    */
   private static int blinkPeriod = 0;
   /**
    * One 24-row strip of screen pixels for drawRevealBar, allocated on entering state 7 and
    * released on leaving it.
    */
   private static int[] pixelBuffer = null;
   /**
    * Bar menu phase: 0 opening, 2 menu shown and taking keys, 1 closing.
    */
   private static byte revealPhase = 0;
   private static byte revealChoice = 0;
   /**
    * Phase of the arrow bob in the bar menu, wrapping at 6432.
    */
   private static int waveAngle = 0;
   /**
    * Pixel offset that eases back to 0, so the menu scrolls to the chosen line.
    */
   private static int textOffset = 0;
   /**
    * False until state 7 is first left; it switches the bar title and unlocks moving between menu
    * lines.
    */
   private static boolean photoRevealed = false;
   /**
    * Time left, captured on entering states 7 and 11 and used to re-pin the deadline each frame;
    * in scoring it is also counted down into points.
    */
   public static long remainingMillis = 0L;
   /**
    * Banner phase: -1 none, 0 sliding in, 2 holding and blinking, 3 held until a key, 1 sliding
    * out.
    */
   private static int messagePhase = 0;
   private static int messageX = 0;
   private static int messageSlide = 0;
   private static int messageWidth1 = 0;
   private static int messageWidth2 = 0;
   private static String messageLine1;
   private static String messageLine2;
   /**
    * Frames until updateBanner picks a random banner during play.
    */
   private static int messageDelay = 0;
   /**
    * Mismatches counted by checkPair since it last showed a banner for them.
    */
   private static int wrongCount = 0;
   /**
    * Step of updateScoring: 0 kind-12 bonus, 1 result sound and text, 2 or 3 score text, 4 and
    * above the final count and wait.
    */
   private static int nextAction = 0;
   /**
    * Positive: frames to wait before counting time into the score. Negative: frames left of the
    * flashing messages[29] banner.
    */
   private static int pauseCounter = 0;
   /**
    * True when the round ended by matching every pair; false when time ran out or the player chose
    * the messages[7] line.
    */
   private static boolean bonusRound = false;
   /**
    * Age in frames of the current star burst; 0 means no particle is live.
    */
   private static int animFrames = 0;
   /**
    * Particle position in 1/1024 pixels; -9999 in particleX marks a free particle.
    */
   private static int[] particleX = null;
   private static int[] particleY = null;
   private static int[] particleVelX = null;
   private static int[] particleVelY = null;
   /**
    * Star sprite frame 0-2 per particle, drawn as frame + 1.
    */
   private static byte[] particleFrame = null;
   /**
    * Time of the next shuffle, set when state 1 is left and again each time a shuffle begins.
    */
   private static long nextShuffleMillis = 0L;
   /**
    * Shuffle clock: -50 to -1 covers shaking and a still pause, 0 to 35 the tiles moving, and at
    * 35 they trade places.
    */
   private static int shuffleStep = 0;
   /**
    * Cells being swapped, or -1 when no shuffle is running.
    */
   private static int swapA = 0;
   private static int swapB = 0;
   /**
    * Extra pixel offset added to swapA by updateTiles; the Back pair applies to swapB.
    */
   private static int swapDx = 0;
   private static int swapDy = 0;
   private static int swapDxBack = 0;
   private static int swapDyBack = 0;
   /**
    * 1 after the bar last shrank, 2 after it last grew.
    */
   public static int timerDirection = 0;
   /**
    * Extra pixels added to the bar end; reset to 12 whenever the bar is 10 pixels or shorter.
    */
   public static int barStretch = 12;

   public PhotoPuzzleGame() {
   }

   /**
    * Prepares everything a round needs. Each sprite and sound loads only when its field is null,
    * so a second call reuses what is still held; the first IOException ends the loading sequence
    * and is ignored, leaving later fields as they were. It then counts the photos, allocates the
    * 25-cell and 40-particle arrays and derives the board layout from the screen and sprite sizes.
    */
   public static void loadAssets() {
      GameState.state = 5;
      // State 10 holds the round in loading, and introPending makes the next startRound open with
      // the fade-in.
      state = 10;
      introPending = true;
      ResourceLoader.reset(loadSize);
      try {
         if (iconsSprite == null) {
            iconsSprite = ResourceLoader.loadSprite("/icons.s2");
         }

         if (arrowsSprite == null) {
            arrowsSprite = ResourceLoader.loadSprite("/ingame_arrows.s2");
         }

         if (starsSprite == null) {
            starsSprite = ResourceLoader.loadSprite("/ingame_stars.s2");
         }

         if (cursorSprite == null) {
            cursorSprite = ResourceLoader.loadSprite("/ingame_cursor.s2");
         }

         if (titleSprite == null) {
            titleSprite = ResourceLoader.loadSprite("/ingame_title.s2");
         }

         if (barSprite == null) {
            barSprite = ResourceLoader.loadSprite("/ingame_bar.s2");
         }

         if (squareSprites[0] == null) {
            squareSprites[0] = ResourceLoader.loadSprite("/square_appear.s2");
         }

         if (squareSprites[1] == null) {
            squareSprites[1] = ResourceLoader.loadSprite("/square_icon.s2");
         }

         if (GameState.backgroundSprite == null) {
            GameState.backgroundSprite = ResourceLoader.loadSprite("/menu_background.s2");
         }

         if (countdownSound == null) {
            countdownSound = ResourceLoader.loadSound("/sound_countdown.amr", 0);
         }

         if (explodeSound == null) {
            explodeSound = ResourceLoader.loadSound("/sound_explode.amr", 0);
         }

         if (turnSound == null) {
            turnSound = ResourceLoader.loadSound("/sound_turn.amr", 0);
         }

         if (successSound == null) {
            successSound = ResourceLoader.loadSound("/sound_success.mid", 1);
         }

         if (failedSound == null) {
            failedSound = ResourceLoader.loadSound("/sound_failed.mid", 1);
         }

         if (timeSound == null) {
            timeSound = ResourceLoader.loadSound("/sound_time.amr", 0);
         }
      } catch (IOException e) {
      }

      MainCanvas.toggleOverlay();
      photoCount = 0;

      // count the bundled photos by probing for /photoN.s2
      String path;
      InputStream probe;
      // String.class resolves the absolute path from the classpath root. Counting stops at the
      // first missing number, so with photo1 and photo3 but no photo2 the count is 1.
      while((probe = (path = "/photo" + (photoCount + 1) + ".s2").getClass().getResourceAsStream(path)) != null) {
         // Only the resource's existence matters, so the stream is closed at once.
         try { probe.close(); } catch (IOException e) { }
         ++photoCount;
         MainCanvas.toggleOverlay();
      }

      // May be null; every use of backdropImage checks for that and falls back to drawing without
      // it.
      backdropImage = GameState.screenImage;
      // Arrays survive between rounds and are refilled by startRound; only unloadAssets drops
      // them.
      if (tileState == null) {
         tileState = new byte[25];
      }

      if (tileKind == null) {
         tileKind = new byte[25];
      }

      if (tileTimers == null) {
         tileTimers = new int[25];
      }

      if (tileOffsetX == null) {
         tileOffsetX = new int[25];
      }

      if (tileOffsetY == null) {
         tileOffsetY = new int[25];
      }

      if (tileWobbleAngleX == null) {
         tileWobbleAngleX = new int[25];
      }

      if (tileWobbleAngleY == null) {
         tileWobbleAngleY = new int[25];
      }

      if (tileWobbleSizeX == null) {
         tileWobbleSizeX = new int[25];
      }

      if (tileWobbleSizeY == null) {
         tileWobbleSizeY = new int[25];
      }

      MainCanvas.toggleOverlay();
      // Cell pitch is a fifth of the screen width; a 240-wide screen gives 48.
      cellSize = MainCanvas.screenWidth / 5;
      if (particleX == null) {
         particleX = new int[40];
      }

      if (particleY == null) {
         particleY = new int[40];
      }

      if (particleVelX == null) {
         particleVelX = new int[40];
      }

      if (particleVelY == null) {
         particleVelY = new int[40];
      }

      if (particleFrame == null) {
         particleFrame = new byte[40];
      }

      MainCanvas.toggleOverlay();
      // Centres the square sprite inside the icon's width.
      cellInset = (iconsSprite.size[2] - squareSprites[1].size[2]) / 2;
      // The board spans four cell steps plus one icon width, centred across the screen. With
      // cellSize 48 and a 40-wide icon on a 240 screen, the margin is (240 - 192 - 40) / 2 = 4.
      boardMargin = (MainCanvas.screenWidth - cellSize * 4 - iconsSprite.size[2]) / 2;
      boardX = boardMargin;
      // The board is as tall as it is wide and sits the same margin above the bottom edge.
      boardY = MainCanvas.screenHeight - cellSize * 4 - iconsSprite.size[2] - boardMargin;
      // Puts the timer bar sprite directly above the board, a margin clear of it.
      boardOffsetY = boardY + cellInset - barSprite.size[3] - boardMargin;
      System.gc();
      score = 0;
      // Starts the rank search at the last saved score; with no saved scores this is -1 and
      // updateScoring's entryCount check keeps it from being read.
      rankToBeat = LevelTable.entryCount - 1;
   }

   /**
    * Drops every array, sound and round sprite so they can be collected, disposing each sound
    * first; GameState.backgroundSprite is kept. loadAssets must run again before the next
    * startRound, since the arrays are gone.
    */
   public static void unloadAssets() {
      tileState = null;
      tileKind = null;
      tileTimers = null;
      tileOffsetX = null;
      tileOffsetY = null;
      tileWobbleAngleX = null;
      tileWobbleAngleY = null;
      tileWobbleSizeX = null;
      tileWobbleSizeY = null;
      particleX = null;
      particleY = null;
      particleVelX = null;
      particleVelY = null;
      particleFrame = null;
      pixelBuffer = null;
      System.gc();
      countdownSound.dispose();
      countdownSound = null;
      explodeSound.dispose();
      explodeSound = null;
      turnSound.dispose();
      turnSound = null;
      successSound.dispose();
      successSound = null;
      failedSound.dispose();
      failedSound = null;
      timeSound.dispose();
      timeSound = null;
      iconsSprite = null;
      arrowsSprite = null;
      starsSprite = null;
      cursorSprite = null;
      titleSprite = null;
      barSprite = null;
      squareSprites[0] = null;
      squareSprites[1] = null;
      photoSprite = null;
      releasePixelBuffer();
      System.gc();
   }

   /**
    * Deals a fresh board for round index and starts its opening animation. Pairs are placed at
    * random slots, each cell gets a staggered appear delay from one of six patterns, and the clock
    * stays unset until state 1 is left.
    */
   public static void startRound(int index) {
      state = 10;
      difficulty = (byte)index;
      MainCanvas.toggleOverlay();
      ResourceLoader.reset(-1);
      // Photos repeat in turn: with three photos, index 5 loads /photo3.s2.
      int photo = index % photoCount;

      try {
         // The old photo is released and collected before the new one loads, so both are never
         // referenced at once.
         photoSprite = null;
         System.gc();
         photoSprite = ResourceLoader.loadSprite("/photo" + (photo + 1) + ".s2");
         System.gc();
      } catch (IOException e) {
      }

      // Each round is 17 seconds shorter than the last, with 60 seconds as the floor: index 0
      // gives 160000 ms, index 3 gives 109000 ms, and index 6 and above give 60000.
      timeLimitMillis = Math.max(160000 - index * 17000, 60000);
      wasKeyDown = false;
      cursorCol = 0;
      cursorRow = 0;
      // The cursor sprite is drawn 4 pixels up and left of its cell.
      cursorPixelX = boardX - 4;
      cursorPixelY = boardY - 4;
      blinkFrame = 0;
      tilesPicked = 0;
      flipTimer = 0;
      // The first random banner may appear 75 frames into play.
      messageDelay = 75;
      wrongCount = 0;
      messagePhase = -1;
      // Starting at 36 keeps the bar from flashing or beeping until a warning length is reached.
      blinkCounter = 36;
      // The first warning fires when the bar reaches half the screen width.
      lastTimerValue = MainCanvas.screenWidth;
      timerTarget = MainCanvas.screenWidth / 2;
      pauseCounter = 0;
      photoRevealed = false;
      remainingMillis = 0L;
      shuffleStep = 0;
      swapA = -1;
      swapB = -1;
      // Only the first round after loadAssets starts with a full bar; later rounds start empty and
      // fill toward the true time 2 pixels a frame.
      displayedTimer = introPending ? MainCanvas.screenWidth : 0;
      animFrames = 0;

      // Marks all particles free.
      for(int i = 0; i < 40; ++i) {
         particleX[i] = -9999;
      }

      // 99 marks a slot not yet dealt.
      for(int i = 0; i < 25; ++i) {
         tileKind[i] = 99;
      }

      // Chooses one of six appear orders for this board.
      int pattern = GameState.nextRandom(6);

      for(int i = 0; i < 25; ++i) {
         // Every cell starts in the appearing state, counted down by its timer.
         tileState[i] = 3;

         // place this pair's kind into a random free slot
         int pick = GameState.nextRandom(25 - i);
         int slot;
         // Skips dealt slots and counts down pick on free ones, stopping on the (pick+1)-th free
         // slot; with slots 0 and 2 dealt and pick 1, it stops at slot 3.
         for(slot = 0; tileKind[slot] != 99 || --pick >= 0; ++slot) {
         }

         // i / 2 gives kinds 0,0,1,1,...,11,11 and a lone 12 for i = 24.
         tileKind[slot] = (byte)(i / 2);
         tileWobbleAngleX[i] = 0;
         tileWobbleAngleY[i] = 0;
         tileWobbleSizeX[i] = 0;
         tileWobbleSizeY[i] = 0;
         switch (pattern) {
            case 0:
               // Timers are set for cell i, not for the dealt slot, so the appear order depends
               // only on the pattern. In pattern 0, cell 3 gets 6 + (15 % 13) * 3 / 2 = 9.
               tileTimers[i] = 6 + i * 5 % 13 * 3 / 2;
               break;
            case 1:
               tileTimers[i] = 6 + i * 7 % 19 * 2 / 2;
               break;
            case 2:
               tileTimers[i] = 6 + i * 6 % 17 * 3 / 2;
               break;
            case 3:
               tileTimers[i] = 6 + i * 9 % 17 * 3 / 2;
               break;
            case 4:
               tileTimers[i] = 6 + i * 11 % 23 * 2 / 2;
               break;
            case 5:
               // Pattern 5 grows with row plus column, so tiles appear in diagonal sweeps from the
               // top-left corner.
               tileTimers[i] = 6 + (i % 5 + i / 5) * 2;
               break;
            default:
               break;
         }

         // Converts to 1/1024 units: a value of 9 becomes 9216, which drops below 6144 and is
         // drawn after 3 frames and reaches 0 (face down) after 8.
         tileTimers[i] <<= 10;
         MainCanvas.toggleOverlay();
      }

      // The fade-in is used only when loadAssets ran since the last round; otherwise tiles start
      // appearing at once.
      setState(introPending ? 0 : 1);
      introPending = false;
      GameState.state = 6;
      GameState.overlayVisible = false;
   }

   private static void releasePixelBuffer() {
      pixelBuffer = null;
      System.gc();
   }

   /**
    * Starts a banner sliding in from the right and sets the next random-banner delay to 75-249
    * frames. Text at least as wide as the screen is split at GameState.wordBreak, and the
    * character at the break is dropped.
    */
   private static void showMessage(String text) {
      messagePhase = 0;
      messageSlide = MainCanvas.screenWidth;
      messageX = MainCanvas.screenWidth * 2;
      messageDelay = GameState.nextRandom(175) + 75;
      if (GameState.font.stringWidth(text) < MainCanvas.screenWidth) {
         messageLine1 = text;
         messageLine2 = "";
      } else {
         int breakAt = GameState.wordBreak(text);
         messageLine1 = text.substring(0, breakAt);
         messageLine2 = text.substring(breakAt + 1, text.length());
      }

      messageWidth1 = GameState.font.stringWidth(messageLine1);
      messageWidth2 = GameState.font.stringWidth(messageLine2);
   }

   /**
    * Runs exit work for the current state, then entry work for newState, then stores it. Entering
    * 0 and 8 first sets state to 1 or 5, so the paint into the backdrop draws that state's screen;
    * entering 7 paints under the state being left.
    */
   public static void setState(int newState) {
      switch (state) {
         case 1:
            // Leaving state 1 starts the countdown.
            deadlineMillis = System.currentTimeMillis() + timeLimitMillis;
            // Difficulties 0 and 1 get a shuffle only after twice the time limit; from 2 up, the
            // interval is limit / difficulty, so difficulty 4 (92000 ms) shuffles every 23000 ms.
            nextShuffleMillis = System.currentTimeMillis() + (difficulty < 2 ? timeLimitMillis * 2 : timeLimitMillis / difficulty);
            break;
         case 7:
            releasePixelBuffer();
            // On the first exit from state 7, the prompt gives way to play and messages[31] is
            // shown once.
            if (!photoRevealed) {
               showMessage(GameState.messages[31]);
            }

            photoRevealed = true;
            break;
         default:
            break;
      }

      switch (newState) {
         case 0:
            state = 1;
            if (backdropImage != null) {
               paint(backdropImage.getGraphics());
            }

            // With slideOffset equal to slideTarget no band is covered yet; update lowers it
            // toward 0.
            slideTarget = MainCanvas.screenHeight * 5 / 3 / 12 + 12;
            slideOffset = slideTarget;
            break;
         case 1:
            // Starting at -16 keeps the photo hidden for 8 frames before its bands begin.
            slideOffset = -16;
            slideTarget = photoSprite.size[2] * 5 / 3 / 12 + 12;
            break;
         case 2:
            // Every tile still on the board starts vanishing from timer 0.
            for(int i = 0; i < 25; ++i) {
               if (tileState[i] != 2) {
                  tileState[i] = 4;
               }

               tileTimers[i] = 0;
            }
            break;
         case 4:
            slideOffset = slideTarget;
            slideTarget = photoSprite.size[2] * 5 / 3 / 12 + 12;
            break;
         case 7:
            // Freezes the time left while the bar menu is up.
            remainingMillis = deadlineMillis - System.currentTimeMillis();
            if (backdropImage != null) {
               paint(backdropImage.getGraphics());
            }

            revealPhase = 0;
            revealChoice = 0;
            textOffset = 24;
            slideOffset = 0;
            waveAngle = 0;
            // The strip buffer is sized for one 24-row band across the screen.
            pixelBuffer = new int[MainCanvas.screenWidth * 24];
            turnSound.play(false, (byte)3);
            break;
         case 8:
            state = 5;
            if (backdropImage != null) {
               paint(backdropImage.getGraphics());
            }

            slideOffset = 0;
            slideTarget = MainCanvas.screenHeight * 5 / 3 / 12 + 12;
            break;
         case 11:
            remainingMillis = deadlineMillis - System.currentTimeMillis();
            pauseCounter = 16;
            // Starts with the kind-12 bonus only when the board was cleared and that tile is still
            // present.
            nextAction = bonusRound && findBonusTile() != -1 ? 0 : 1;
            break;
         default:
            break;
      }

      state = newState;
   }

   /**
    * Advances one frame for the current state. wasKeyDown is refreshed only on paths that reach
    * the end, so it is unchanged during states 0 and 8, and key handling in other methods reacts
    * only to a fresh press.
    */
   public static void update() {
      nowMillis = System.currentTimeMillis();
      switch (state) {
         case 0:
            slideOffset -= 2;
            // Without a backdrop there is nothing to fade, so play setup starts at once.
            if (slideOffset <= 0 || backdropImage == null) {
               setState(1);
            }
            return;
         case 1:
            slideOffset += 2;
            break;
         case 3:
            slideOffset += 2;
            // Once the photo is fully drawn, the bar prompt opens.
            if (slideOffset > slideTarget) {
               setState(7);
            }
            break;
         case 4:
            slideOffset -= 2;
            if (slideOffset <= 0) {
               // A round that cleared every pair goes to state 12 instead of the tile-vanishing
               // path.
               setState(bonusRound ? 12 : 2);
            }
            break;
         case 6:
            --ticks;
            // State 5 is set before checkPair so that its own change, such as state 11 after the
            // last pair, is the one that remains.
            if (ticks <= 0) {
               setState(5);
               checkPair();
            }
            // falls through
         case 5:
            updateTimer();
            updateCursor();
            updateParticles();
            updateBanner();
            updateShuffle();
            // The state check stops a pause when updateTimer or checkPair has already left state 5
            // this frame, and also during state 6.
            if ((MainCanvas.keyState & GameCanvas.GAME_B_PRESSED) != 0 && state == 5) {
               setState(7);
            }
            break;
         case 7:
            updateTimer();
            updateSlide();
            break;
         case 8:
            slideOffset += 2;
            if (slideOffset > slideTarget || backdropImage == null) {
               setState(9);
            }
            return;
         case 11:
            updateTimer();
            updateParticles();
            updateBanner();
            updateScoring();
            break;
         default:
            break;
      }

      // Tile animation runs for every state that reaches here, including the menu and scoring.
      updateTiles();
      wasKeyDown = MainCanvas.keyState != 0;
   }

   /**
    * Steps the end-of-round sequence once per frame through nextAction. Each step waits until any
    * banner has left (messagePhase -1) and any star burst has ended. It removes the kind-12 tile
    * for a time bonus when present, plays success or failure, shows the score, holds it while
    * leftover time turns into points, and waits for fire or A before moving to state 4.
    */
   private static void updateScoring() {
      // Keeps the bar still while scoring.
      deadlineMillis = nowMillis + remainingMillis;
      switch (nextAction) {
         case 0:
            if (messagePhase == -1 && animFrames == 0) {
               int tile;
               if ((tile = findBonusTile()) == -1) {
                  nextAction = 1;
                  return;
               }

               // Pixel position of the cell, so the stars burst from the tile.
               int x = tile % 5 * cellSize + boardX + cellInset + tileOffsetX[tile];
               int y = tile / 5 * cellSize + boardY + cellInset + tileOffsetY[tile];
               tileState[tile] = 2;
               spawnParticles(x, y, x, y);
               explodeSound.play(false, (byte)4);
               MainCanvas.vibrate(500);
               // Adds 80 seconds, capped at the full limit: with a 60000 ms limit and 10000 ms
               // left, the result is clamped back to 60000.
               deadlineMillis += 80000L;
               if (deadlineMillis > nowMillis + timeLimitMillis) {
                  deadlineMillis = nowMillis + timeLimitMillis;
               }

               remainingMillis = deadlineMillis - nowMillis;
               showMessage(GameState.messages[35]);
               nextAction = 1;
               return;
            }
            return;
         case 1:
            if (messagePhase == -1 && animFrames == 0) {
               if (bonusRound) {
                  successSound.play(false, (byte)5);
               } else {
                  failedSound.play(false, (byte)5);
               }

               showMessage(GameState.messages[bonusRound ? 27 : 30]);
               nextAction = bonusRound ? 3 : 2;
               return;
            }
            return;
         case 2:
         case 3:
            if (messagePhase == -1 && animFrames == 0) {
               showMessage(GameState.messages[28] + ": " + score);
               nextAction = 4;
               pauseCounter = 16;
               return;
            }
            return;
         default:
            // Turning phase 2 into 3 stops updateBanner's hold-and-leave, so the score stays until
            // a key is pressed.
            if (messagePhase == 2) {
               messagePhase = 3;
            } else if (messagePhase != 3) {
               if (messagePhase == -1) {
                  setState(4);
               }
               return;
            }

            // Waits 16 frames after the score settles before counting.
            if (pauseCounter > 0) {
               --pauseCounter;
               return;
            }

            // count the remaining time into the score
            if (remainingMillis > 0L && bonusRound) {
               // Counts up to 1250 ms a frame at one point per 20 ms: with 3000 ms left, frames
               // add 62, 62, then 25 for 500 ms, 149 in all.
               int amount = 1250;
               if (remainingMillis - 1250L < 0L) {
                  amount = (int)remainingMillis;
               }

               score += amount / 20;
               remainingMillis -= amount;
               // Shrinks the bar in step with the time being counted.
               displayedTimer = (int)remainingMillis * MainCanvas.screenWidth / timeLimitMillis;
               messageLine1 = GameState.messages[28] + ": " + score;
               // With no saved scores the message always shows; otherwise rankToBeat moves down past
               // every saved score the score now reaches.
               if (remainingMillis <= 0L && (LevelTable.entryCount == 0 || score >= LevelTable.scores[rankToBeat])) {
                  while(rankToBeat > 0 && score >= LevelTable.scores[rankToBeat]) {
                     --rankToBeat;
                  }

                  messageLine1 = GameState.messages[29];
                  // A negative count makes drawMessage flash the banner for 40 frames before the
                  // score text returns.
                  pauseCounter = -40;
               }

               messageWidth1 = GameState.font.stringWidth(messageLine1);
               return;
            }

            // When the flash ends, the score text replaces messages[29].
            if (pauseCounter < 0) {
               ++pauseCounter;
               if (pauseCounter == 0) {
                  messageLine1 = GameState.messages[28] + ": " + score;
                  messageWidth1 = GameState.font.stringWidth(messageLine1);
               }
            }

            // Fire or A starts the slide-out; once it reaches -1 the round moves to state 4.
            if ((MainCanvas.keyState & GameCanvas.FIRE_PRESSED) != 0 || (MainCanvas.keyState & GameCanvas.GAME_A_PRESSED) != 0) {
               messagePhase = 1;
            }
      }
   }

   /**
    * Drives the state-7 bar: it opens, then a menu takes keys, then it closes and resumes play or
    * ends the round, with the clock frozen throughout.
    */
   private static void updateSlide() {
      deadlineMillis = nowMillis + remainingMillis;
      switch (revealPhase) {
         case 0:
            // The bar opens 3 pixels a frame and reaches its full half height of 12 in 4 frames.
            slideOffset += 3;
            if (slideOffset > 12) {
               slideOffset = 12;
               revealPhase = 2;
               return;
            }
            break;
         case 1:
            slideOffset -= 3;
            if (slideOffset <= 0) {
               setState(revealChoice == 0 ? 5 : 4);
               if (revealChoice != 0) {
                  bonusRound = false;
               }
               return;
            }
            break;
         case 2:
            // Advances the bob so a full 6432 turn takes 10 frames.
            waveAngle += 643;
            if (waveAngle >= 6432) {
               waveAngle -= 6432;
            }

            if (textOffset > 0) {
               // Eases at a third of the gap, at least 1 and at most 5 pixels a frame: from 24 it
               // goes 19, 14, 9, 6, 4, 3, 2, 1, 0.
               textOffset -= Math.max(Math.min(textOffset / 3, 5), 1);
               if (textOffset < 0) {
                  textOffset = 0;
               }
            } else if (textOffset < 0) {
               textOffset += Math.max(Math.min(-textOffset / 3, 5), 1);
               if (textOffset > 0) {
                  textOffset = 0;
               }
            }

            // Keys act only on a fresh press; the scroll and bob still run while a key is held.
            if (wasKeyDown) {
               return;
            }

            if ((MainCanvas.keyState & GameCanvas.FIRE_PRESSED) != 0 || (MainCanvas.keyState & GameCanvas.GAME_A_PRESSED) != 0) {
               if (revealChoice == 1) {
                  GameState.soundOn = !GameState.soundOn;
               } else if (revealChoice == 2) {
                  GameState.vibrationOn = !GameState.vibrationOn;
                  MainCanvas.vibrate(500);
               } else {
                  revealPhase = 1;
               }

               turnSound.play(false, (byte)3);
            }

            if ((MainCanvas.keyState & GameCanvas.GAME_B_PRESSED) != 0) {
               revealPhase = 1;
               revealChoice = 0;
               turnSound.play(false, (byte)3);
            }

            // Before the first prompt is dismissed only the title line can be chosen.
            if (photoRevealed) {
               if ((MainCanvas.keyState & GameCanvas.UP_PRESSED) != 0 && revealChoice > 0) {
                  --revealChoice;
                  textOffset -= 24;
               }

               if ((MainCanvas.keyState & GameCanvas.DOWN_PRESSED) != 0 && revealChoice < 3) {
                  ++revealChoice;
                  textOffset += 24;
               }
            }
            break;
         default:
            break;
      }
   }

   private static void updateTimer() {
      // Converts time left to bar pixels: on a 240-wide screen with a 160000 ms limit, 40000 ms
      // left gives 60.
      int remaining = (int)((deadlineMillis - nowMillis) * MainCanvas.screenWidth / timeLimitMillis);
      // The shown bar moves at most 2 pixels a frame toward the true value, and timerDirection
      // records which way it last moved.
      if (remaining < displayedTimer) {
         timerDirection = 1;
         displayedTimer -= 2;
         if (displayedTimer < remaining) {
            displayedTimer = remaining;
         }
      }

      if (remaining > displayedTimer) {
         timerDirection = 2;
         displayedTimer += 2;
         if (displayedTimer > remaining) {
            displayedTimer = remaining;
         }
      }

      ++blinkCounter;
      // A warning starts only when the bar length equals timerTarget exactly. The next target is
      // three quarters of the current one above 24 pixels and one less below: on a 240 screen this
      // gives 120, 90, 67, 50, 37, 27, 20, 19, 18 and so on.
      if (timerTarget == remaining && lastTimerValue != remaining) {
         blinkCounter = 0;
         lastTimerValue = timerTarget;
         timerTarget = remaining > 24 ? timerTarget * 3 / 4 : timerTarget - 1;
      }

      // Each warning beeps twice during play, at frames 0 and 18 of blinkCounter.
      if (blinkCounter < 36 && blinkCounter % 18 == 0 && state == 5) {
         countdownSound.play(false, (byte)2);
      }

      // Running out of time ends the round as a loss; the state check keeps scoring from
      // restarting itself.
      if (remaining <= 0 && state != 11) {
         bonusRound = false;
         setState(11);
      }
   }

   private static void updateBanner() {
      // With no banner showing, play waits messageDelay frames and then picks a banner at random.
      if (messagePhase == -1) {
         if (state != 5) {
            return;
         }

         if (messageDelay > 0) {
            --messageDelay;
            return;
         }

         // Counts cells not yet removed, with the kind-12 tile included.
         int unrevealed = 0;
         for(int i = 0; i < 25; ++i) {
            unrevealed += tileState[i] == 2 ? 0 : 1;
         }

         // The bar in 64ths of its full length, so 32 is half.
         int fill = displayedTimer * 64 / MainCanvas.screenWidth;
         // With 4 choices only messages 23, 24, 25 and 22 can appear; a crowded board with under
         // half the time adds three rolls for 21, and more than 8 cells left with under a quarter
         // of the time adds three more. When only one condition holds, rolls 4-6 still map to 21.
         int total = 4;
         if (unrevealed > 16 && fill < 32) {
            total += 3;
         }

         if (unrevealed > 8 && fill < 16) {
            total += 3;
         }

         int roll = GameState.nextRandom(total);
         int messageIndex = 23;
         switch (roll) {
            case 1:
               messageIndex = 24;
               break;
            case 2:
               messageIndex = 25;
               break;
            case 3:
               messageIndex = 22;
               break;
            case 4:
            case 5:
            case 6:
               messageIndex = 21;
               break;
            case 7:
            case 8:
            case 9:
               messageIndex = 20;
               break;
            default:
               break;
         }

         showMessage(GameState.messages[messageIndex]);
         return;
      }

      // The banner is centred on the screen plus its slide distance.
      messageX = MainCanvas.screenWidth / 2;
      switch (messagePhase) {
         case 0:
            // Sliding in speeds up by doubling from 1 pixel to at most 24 a frame: on a 240 screen
            // it moves 1, 1, 2, 4, 8, 16, then 24 each frame.
            messageSlide -= Math.min(Math.max(MainCanvas.screenWidth - messageSlide, 1), 24);
            if (messageSlide <= 0) {
               messageSlide = 0;
               messagePhase = 2;
               return;
            }

            messageX += messageSlide;
            return;
         case 1:
            // Sliding out doubles the same way from 1 up to 24 and ends once it passes the screen
            // width.
            messageSlide += Math.min(Math.max(messageSlide, 1), 24);
            if (messageSlide > MainCanvas.screenWidth) {
               messagePhase = -1;
            }

            messageX -= messageSlide;
            return;
         case 3:
            return;
         default:
            // Holds for about 21 frames before leaving.
            ++messageSlide;
            if (messageSlide > 20) {
               messageSlide = 0;
               messagePhase = 1;
            }
      }
   }

   /**
    * Moves the cursor with wrap-around, wobbles the cell it leaves and turns up a face-down tile
    * on fire. While any key was held last frame the whole method is skipped, blink included, so
    * each press acts once.
    */
   private static void updateCursor() {
      if (wasKeyDown) {
         return;
      }

      // The blink speeds up as time runs out: a full bar gives a 24-frame cycle and an empty one
      // gives 2.
      blinkPeriod = 2 + 22 * displayedTimer / MainCanvas.screenWidth;
      ++blinkFrame;
      if (blinkFrame > blinkPeriod) {
         blinkFrame = 0;
      }

      int moveTile = cursorRow * 5 + cursorCol;
      boolean moved = false;
      if ((MainCanvas.keyState & GameCanvas.LEFT_PRESSED) != 0) {
         // Adding 5 before the modulo keeps the result non-negative, so column 0 wraps to 4.
         cursorCol = (cursorCol + 5 - 1) % 5;
         moved = true;
      }

      if ((MainCanvas.keyState & GameCanvas.RIGHT_PRESSED) != 0) {
         cursorCol = (cursorCol + 5 + 1) % 5;
         moved = true;
      }

      if ((MainCanvas.keyState & GameCanvas.UP_PRESSED) != 0) {
         cursorRow = (cursorRow + 5 - 1) % 5;
         moved = true;
      }

      if ((MainCanvas.keyState & GameCanvas.DOWN_PRESSED) != 0) {
         cursorRow = (cursorRow + 5 + 1) % 5;
         moved = true;
      }

      if (moved) {
         // wobble the tile the cursor left
         int dx = Math.min(Math.max(moveTile % 5 - cursorCol, -1), 1);
         int dy = Math.min(Math.max(moveTile / 5 - cursorRow, -1), 1);
         // Moving right from column 4 to column 0 gives dx = clamp(4 - 0) = 1. The axis of motion
         // gets phase 3216 and amplitude 4096, which decays to 0 in 28 frames; the other axis gets
         // amplitude 2048, which lasts 14.
         tileWobbleAngleX[moveTile] = 3216 * dx;
         tileWobbleSizeX[moveTile] = 4096 * (Math.abs(dx) + 1) / 2;
         tileWobbleAngleY[moveTile] = 3216 * dy;
         tileWobbleSizeY[moveTile] = 4096 * (Math.abs(dy) + 1) / 2;
         // The cursor snaps to its new cell; only the tiles wobble.
         cursorPixelX = cursorCol * cellSize - 4 + boardX;
         cursorPixelY = cursorRow * cellSize - 4 + boardY;
      }

      if ((MainCanvas.keyState & GameCanvas.FIRE_PRESSED) != 0) {
         int hoverTile = cursorRow * 5 + cursorCol;
         // Only face-down tiles can be turned, at most two per check, and a tile chosen for a
         // shuffle can be picked only while shuffleStep is still negative.
         if (tileState[hoverTile] == 0 && tilesPicked < 2 && (swapA != hoverTile && swapB != hoverTile || shuffleStep < 0)) {
            tileState[hoverTile] = 5;
            ++tilesPicked;
            tileTimers[hoverTile] = 0;
            turnSound.play(false, (byte)3);
         }
      }
   }

   /**
    * Returns the first cell that still holds kind 12, or -1 once it is removed.
    */
   private static int findBonusTile() {
      for(int i = 0; i < 25; ++i) {
         if (tileState[i] != 2 && tileKind[i] == 12) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Resolves the tiles turned up since the last check, which are either two tiles or the kind-12
    * tile alone. A matching pair is removed, a mismatch turns back, and the kind-12 tile turns
    * back the first time but is removed for extra time on any later check.
    */
   private static void checkPair() {
      int first = -1;
      int second = -1;

      for(int i = 0; i < 25; ++i) {
         // Takes the first and last face-up or flipping tiles; only two can exist since
         // tilesPicked stops at 2.
         if (tileState[i] == 1 || tileState[i] == 5) {
            if (first == -1) {
               first = i;
            } else {
               second = i;
            }
         }
      }

      // Resets the pick count so play can turn new tiles while these animate.
      tilesPicked = 0;
      // Positions are taken before any state changes; when second is -1 its values are never used.
      int x1 = first % 5 * cellSize + boardX + cellInset + tileOffsetX[first];
      int y1 = first / 5 * cellSize + boardY + cellInset + tileOffsetY[first];
      int x2 = second % 5 * cellSize + boardX + cellInset + (second != -1 ? tileOffsetX[second] : 0);
      int y2 = second / 5 * cellSize + boardY + cellInset + (second != -1 ? tileOffsetY[second] : 0);
      // A regular pair: neither tile is kind 12.
      if (tileKind[first] != 12 && second != -1 && tileKind[second] != 12) {
         if (tileKind[first] == tileKind[second]) {
            tileState[first] = 2;
            tileState[second] = 2;
            spawnParticles(x1, y1, x2, y2);
            explodeSound.play(false, (byte)4);
            MainCanvas.vibrate(500);
            int unrevealed = 0;

            for(int i = 0; i < 25; ++i) {
               unrevealed += tileState[i] != 2 ? 1 : 0;
            }

            // After a match, half the time a praise banner shows unless at most one cell remains;
            // otherwise the next random banner is pushed back.
            if (GameState.nextRandom(2) == 0 && unrevealed > 1) {
               int roll = GameState.nextRandom(3);
               showMessage(GameState.messages[roll == 0 ? 32 : (roll == 1 ? 33 : 34)]);
            } else {
               messageDelay = GameState.nextRandom(175) + 75;
            }

            // At most one cell left means only the kind-12 tile remains, which counts as clearing
            // the board.
            if (unrevealed <= 1) {
               bonusRound = true;
               setState(11);
            }
            return;
         }

         tileState[first] = 6;
         tileState[second] = 6;
         turnSound.play(false, (byte)3);
         // The post-increment compares the old count, so the banner shows on the sixth mismatch,
         // and the count keeps rising while another banner is up.
         if (wrongCount++ > 4 && messagePhase == -1) {
            int roll = GameState.nextRandom(3);
            int messageIndex = roll == 0 ? 23 : (roll == 1 ? 24 : 25);
            showMessage(GameState.messages[messageIndex]);
            wrongCount = 0;
         }
         return;
      }

      // The first time the kind-12 tile is checked, every turned tile flips back and the flipTimer
      // pulse starts.
      if (flipTimer == 0) {
         flipTimer = 1;
         if (first != -1) {
            tileState[first] = 6;
         }

         if (second != -1) {
            tileState[second] = 6;
         }

         timeSound.play(false, (byte)4);
         return;
      }

      // Later checks add 40 seconds, capped at the full limit.
      deadlineMillis += 40000L;
      if (deadlineMillis > nowMillis + timeLimitMillis) {
         deadlineMillis = nowMillis + timeLimitMillis;
      }

      // When first is a regular kind, the kind-12 tile must be second: that one is removed and
      // first flips back; otherwise first is removed.
      boolean bonusIsSecond = second != -1 && tileKind[first] != 12;
      if (second == -1) {
         tileState[first] = 2;
      } else {
         tileState[first] = (byte)(bonusIsSecond ? 6 : 2);
         tileState[second] = (byte)(bonusIsSecond ? 2 : 6);
      }

      if (!bonusIsSecond) {
         spawnParticles(x1, y1, x1, y1);
      } else {
         spawnParticles(x2, y2, x2, y2);
      }

      explodeSound.play(false, (byte)4);
      MainCanvas.vibrate(500);
   }

   /**
    * Swaps two tiles still on the board at each scheduled time: they shake, pause, travel along
    * opposite arcs, and then trade kinds and states.
    */
   private static void updateShuffle() {
      if (swapA == -1 && nowMillis > nextShuffleMillis) {
         nextShuffleMillis = nowMillis + (difficulty < 2 ? timeLimitMillis * 2 : timeLimitMillis / difficulty);
         shuffleStep = -50;
         MainCanvas.vibrate(500);
         // Counts cells not yet removed, so both choices are taken among those.
         int remaining = 0;

         for(int i = 0; i < 25; ++i) {
            remaining += tileState[i] != 2 ? 1 : 0;
         }

         int pickA;
         int pickB;
         // Draws again until the two ordinals differ.
         for(pickB = pickA = GameState.nextRandom(remaining); pickB == pickA; pickB = GameState.nextRandom(remaining)) {
         }

         swapA = 0;

         // Turns ordinal pickA into a board index by skipping removed cells: with cell 1 removed,
         // ordinal 1 lands on cell 2 after the final decrement.
         while(pickA >= 0) {
            if (tileState[swapA++] != 2) {
               --pickA;
            }
         }

         --swapA;
         swapB = 0;

         while(pickB >= 0) {
            if (tileState[swapB++] != 2) {
               --pickB;
            }
         }

         --swapB;
         swapDx = 0;
         swapDy = 0;
         swapDxBack = 0;
         swapDyBack = 0;
         // Drops the shuffle if either index is out of range or both are the same.
         if (swapA == -1 || swapB == -1 || swapA == swapB) {
            swapA = -1;
            swapB = -1;
         }
      }

      if (swapA == -1) {
         return;
      }

      // Shaking runs on even steps up to -18, step -17 recentres both tiles, and steps -16 to -1
      // leave them still.
      ++shuffleStep;
      if (shuffleStep < 0) {
         // shake both tiles before they swap
         if (shuffleStep < -17 && shuffleStep % 2 == 0) {
            // Each tile jitters by -1, 0 or 1 pixel per axis.
            swapDx = GameState.nextRandom(3) - 1;
            swapDy = GameState.nextRandom(3) - 1;
            swapDxBack = GameState.nextRandom(3) - 1;
            swapDyBack = GameState.nextRandom(3) - 1;
            return;
         }

         if (shuffleStep == -17) {
            swapDx = 0;
            swapDy = 0;
            swapDxBack = 0;
            swapDyBack = 0;
            return;
         }
      } else {
         int x1 = swapA % 5 * cellSize;
         int y1 = swapA / 5 * cellSize;
         int x2 = swapB % 5 * cellSize;
         int y2 = swapB / 5 * cellSize;
         // The angle sweeps from 0 to 3216, half of the 6432 turn used for waveAngle, over 34
         // steps. amount is read as a fraction of 1024 by the shifts that follow, so it eases each
         // tile from its own cell toward the other's.
         int amount = 512 - GameState.cosFixed(shuffleStep * 3216 / 34) / 2;
         swapDx = (x2 - x1) * amount >> 10;
         swapDy = (y2 - y1) * amount >> 10;
         swapDxBack = -swapDx;
         swapDyBack = -swapDy;
         int phase = GameState.sinFixed(shuffleStep * 3216 / 34);
         // The perpendicular of the A-to-B vector, scaled by the sine, pushes the two tiles to
         // opposite sides so they pass each other on arcs.
         int bendX = (y1 - y2) * phase / 8 >> 10;
         int bendY = (x2 - x1) * phase / 8 >> 10;
         swapDx += bendX;
         swapDy += bendY;
         swapDxBack -= bendX;
         swapDyBack -= bendY;
         // At step 35 the cells trade contents and the offsets end, so the tiles sit at their new
         // cells. States are swapped only when at least one is not face down, since swapping two
         // zeros changes nothing.
         if (shuffleStep >= 35) {
            byte temp = tileKind[swapA];
            tileKind[swapA] = tileKind[swapB];
            tileKind[swapB] = temp;
            if (tileState[swapA] != 0 || tileState[swapB] != 0) {
               byte s = tileState[swapA];
               tileState[swapA] = tileState[swapB];
               tileState[swapB] = s;
            }

            shuffleStep = 0;
            swapA = -1;
            swapB = -1;
         }
      }
   }

   /**
    * Advances every cell's wobble, shuffle offset and state animation by one frame, then moves the
    * round on: two tiles up triggers state 6, and all animations settled ends state 1 or state 2.
    */
   private static void updateTiles() {
      boolean allSettled = true;
      boolean justFlipped = false;
      int flipped = 0;

      for(int i = 0; i < 25; ++i) {
         // The wobble is an offset in 1/1024 pixels shifted down to whole pixels; the shuffle
         // offset is added on top.
         tileOffsetX[i] = GameState.multiply(GameState.cosFixed(tileWobbleAngleX[i]), tileWobbleSizeX[i]) >> 10;
         tileOffsetY[i] = GameState.multiply(GameState.sinFixed(tileWobbleAngleY[i]), tileWobbleSizeY[i]) >> 10;
         if (swapA == i) {
            tileOffsetX[i] += swapDx;
            tileOffsetY[i] += swapDy;
         } else if (swapB == i) {
            tileOffsetX[i] += swapDxBack;
            tileOffsetY[i] += swapDyBack;
         }

         switch (tileState[i]) {
            case 1:
               ++flipped;
               break;
            case 3:
               // Appearing tiles count down to face down; any unfinished one keeps allSettled
               // false.
               tileTimers[i] -= 1194;
               if (tileTimers[i] <= 0) {
                  tileState[i] = 0;
                  break;
               }

               allSettled = false;
               break;
            case 4:
               // Vanishing tiles count up from 0 and are removed after 4 frames (4776 >> 10 = 4).
               tileTimers[i] += 1194;
               if ((tileTimers[i] >> 10) >= 4) {
                  tileState[i] = 2;
                  break;
               }

               allSettled = false;
               break;
            case 5:
               // Turning up takes 7 frames: 7 x 1194 = 8358, the first value at or above 7168.
               // Turning down from there takes exactly 7 frames back to 0.
               tileTimers[i] += 1194;
               if (tileTimers[i] >= 7168) {
                  tileState[i] = 1;
                  justFlipped = true;
                  // The kind-12 tile counts as two, so it alone is enough to trigger a check.
                  flipped += tileKind[i] == 12 ? 2 : 1;
                  if (tileKind[i] == 12) {
                     showMessage(GameState.messages[flipTimer == 0 ? 18 : 19]);
                  }
               }
               break;
            case 6:
               // Turning down ends face down with the timer cleared to 0.
               tileTimers[i] -= 1194;
               if (tileTimers[i] <= 0) {
                  tileState[i] = 0;
                  tileTimers[i] = 0;
               }
               break;
            default:
               break;
         }

         // The phase advances only while the wobble still has size.
         if (tileWobbleSizeX[i] > 0) {
            tileWobbleSizeX[i] -= 148;
            tileWobbleAngleX[i] += 592;
            if (tileWobbleSizeX[i] < 0) {
               tileWobbleSizeX[i] = 0;
            }
         }

         if (tileWobbleSizeY[i] > 0) {
            tileWobbleSizeY[i] -= 148;
            tileWobbleAngleY[i] += 592;
            if (tileWobbleSizeY[i] < 0) {
               tileWobbleSizeY[i] = 0;
            }
         }
      }

      // A check starts only on the frame a tile finishes turning, and only when two face-up tiles,
      // or the kind-12 tile, are showing.
      if (justFlipped && flipped >= 2) {
         setState(6);
         ticks = 7;
      }

      // Once started, flipTimer counts every frame for the rest of the round.
      if (flipTimer > 0) {
         ++flipTimer;
      }

      if (state == 1 && allSettled) {
         setState(3);
      }

      if (state == 2 && allSettled) {
         setState(8);
      }
   }

   /**
    * Starts a 40-star burst: even-indexed stars start from the first point and odd ones from the
    * second, each centred in its cell, in 1/1024-pixel units.
    */
   private static void spawnParticles(int x1, int y1, int x2, int y2) {
      animFrames = 1;

      for(int i = 0; i < 40; ++i) {
         particleX[i] = cellSize / 2 - starsSprite.size[2] / 2 + (i % 2 == 0 ? x1 : x2);
         particleY[i] = cellSize / 2 - starsSprite.size[3] / 2 + (i % 2 == 0 ? y1 : y2);
         particleX[i] <<= 10;
         particleY[i] <<= 10;
         // Random start speed of up to about 4 pixels a frame in each direction.
         particleVelX[i] = GameState.nextRandom(8192) - 4096;
         particleVelY[i] = GameState.nextRandom(8192) - 4096;
         particleFrame[i] = 0;
      }
   }

   /**
    * Moves live stars with drag and gravity, picks their frame by age, and frees them when old or
    * below the screen. animFrames returns to 0 on the first frame that finds no live star.
    */
   private static void updateParticles() {
      if (animFrames == 0) {
         return;
      }

      int screenH = MainCanvas.screenHeight;
      boolean allGone = true;

      for(int i = 0; i < 40; ++i) {
         if (particleX[i] != -9999) {
            allGone = false;
            particleX[i] += particleVelX[i];
            particleY[i] += particleVelY[i];
            if (particleVelX[i] < 0) {
               // Horizontal drag of 4/1024 pixel per frame toward zero.
               particleVelX[i] += 4;
               if (particleVelX[i] > 0) {
                  particleVelX[i] = 0;
               }
            } else if (particleVelX[i] > 0) {
               particleVelX[i] -= 4;
               if (particleVelX[i] < 0) {
                  particleVelX[i] = 0;
               }
            }

            // Gravity of 32/1024 pixel per frame, with falling speed capped at 4 pixels a frame.
            particleVelY[i] += 32;
            if (particleVelY[i] > 4096) {
               particleVelY[i] = 4096;
            }

            // Stars start in groups of three, each group one frame after the last, and each frame
            // of the sprite lasts 4 frames. A star is freed once (animFrames - 1 - i / 3) / 4
            // passes 2, so star 0 lasts to frame 12 and star 39 to frame 25; a large negative
            // value shows frame 1 instead.
            int frame = (animFrames - 1 - i / 3) / 4;
            if (frame < 0) {
               frame = 1;
            }

            particleFrame[i] = (byte)Math.min(frame, 2);
            if (frame > 2 || particleY[i] >> 10 > screenH) {
               particleX[i] = -9999;
            }
         }
      }

      ++animFrames;
      if (allGone) {
         animFrames = 0;
      }
   }

   /**
    * Draws one frame in a fixed order: background, photo, tiles, cursor, timer bar and banner,
    * then the overlay for the current state and the stars on top. During states 0 and 8 the scene
    * is drawn into backdropImage and copied to the screen band by band.
    */
   public static void paint(Graphics g) {
      // Keeps the screen's Graphics in case g is redirected to the backdrop.
      Graphics screen = g;
      switch (state) {
         case 0:
         case 8:
            g.setColor(0);
            g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            if (backdropImage != null) {
               g = backdropImage.getGraphics();
            }
            break;
         case 9:
            g.setColor(0);
            g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            return;
         default:
            break;
      }

      // The photo is drawn before the tiles, so it shows only where a cell is removed or not yet
      // drawn.
      drawBackground(g);
      drawPhoto(g);
      drawTiles(g);
      drawCursor(g);
      drawTimerBar(g);
      if (messagePhase != -1) {
         drawMessage(g);
      }

      switch (state) {
         case 0:
         case 8:
            drawBackgroundSlide(screen);
            break;
         case 7:
            drawRevealBar(g);
            break;
         case 11:
            drawOverlay(g);
            break;
         default:
            break;
      }

      drawParticles(g);
   }

   /**
    * Shows the continue arrows once the final banner is held, and in a round that cleared the
    * board only after its time has been counted.
    */
   private static void drawOverlay(Graphics g) {
      if (messagePhase == 3 && (remainingMillis <= 0L || !bonusRound)) {
         Hud.paintArrows(g, true, false);
      }
   }

   /**
    * Positions are in 1/1024 pixels and are shifted down for drawing.
    */
   private static void drawParticles(Graphics g) {
      if (animFrames == 0) {
         return;
      }

      for(int i = 0; i < 40; ++i) {
         if (particleX[i] != -9999) {
            starsSprite.drawFrame(g, particleX[i] >> 10, particleY[i] >> 10, particleFrame[i] + 1, false);
         }
      }
   }

   /**
    * Copies the backdrop to the screen in 12-pixel bands; each band shows its lower rows, up to
    * 12, and lower bands need more progress. On a 320 screen with slideTarget 56 and slideOffset
    * 30, the band at 0 is full, the band at 120 shows 10 rows and the band at 240 shows none.
    */
   private static void drawBackgroundSlide(Graphics g) {
      if (backdropImage == null) {
         return;
      }

      int w = MainCanvas.screenWidth;
      int h = MainCanvas.screenHeight;

      for(int y = h - 12; y >= -12; y -= 12) {
         int offset;
         if ((offset = slideTarget - slideOffset - y * 5 / 3 / 12) >= 0) {
            if (offset > 12) {
               offset = 12;
            }

            g.setClip(0, y + 12 - offset, w, offset);
            g.drawImage(backdropImage, 0, 0, 0);
         }
      }

      g.setClip(0, 0, w, h);
   }

   private static void drawMessage(Graphics g) {
      // blink while the message holds or while the final score flashes
      int visible = 1 & (messagePhase == 2 && messageSlide % 6 >= 3 ? 0 : 1) & (messagePhase == 3 && -pauseCounter % 6 >= 3 ? 0 : 1);
      // A positive pauseCounter gives -pauseCounter % 6 <= 0 in Java, so the held score never
      // blinks outside the negative flash.
      if (visible == 0) {
         return;
      }

      // Centred above the bar, or on the whole screen when there is no room above it.
      int y = (boardOffsetY - GameState.font.getHeight()) / 2;
      if (y < 0) {
         y = (MainCanvas.screenHeight - GameState.font.getHeight()) / 2;
      }

      // Two lines are raised half a line so the pair stays centred.
      y -= messageLine2.length() == 0 ? 0 : GameState.font.getHeight() / 2;
      g.setColor(0xDB311A);
      g.drawString(messageLine1, messageX - messageWidth1 / 2, y, 0);
      if (messageLine2.length() == 0) {
         return;
      }

      g.drawString(messageLine2, messageX - messageWidth2 / 2, y + GameState.font.getHeight(), 0);
   }

   /**
    * Draws the state-7 bar across the middle row of the board. It reads the strip from the
    * backdrop snapshot, darkens its inner rows and lightens its edge rows as the bar opens, then
    * shows one menu line scrolled by textOffset, with arrows when another line can be chosen.
    */
   private static void drawRevealBar(Graphics g) {
      int w = MainCanvas.screenWidth;
      int y = boardY + cellSize * 2 + cellInset + (iconsSprite.size[3] - 24) / 2;
      if (backdropImage != null) {
         // Brightness in twelfths: at full opening (12) the inner rows are halved and the edge
         // rows become white.
         int fade = 12 - slideOffset / 2;
         // Reads from the backdrop, not the screen, so repeated frames do not darken the strip
         // further.
         backdropImage.getRGB(pixelBuffer, 0, w, 0, y, w, 24);

         for(int row = 0; row < 24; ++row) {
            int idx = w * row;
            if (row != 0 && row != 23) {
               // darken the inner rows
               for(int n = w - 1; n >= 0; --n) {
                  int rgb = pixelBuffer[idx];
                  int r = (rgb >> 16 & 255) * fade / 12;
                  int gp = (rgb >> 8 & 255) * fade / 12;
                  int b = (rgb & 255) * fade / 12;
                  pixelBuffer[idx++] = r << 16 | gp << 8 | b;
               }
            } else {
               // brighten the edge rows
               for(int n = w - 1; n >= 0; --n) {
                  int rgb = pixelBuffer[idx];
                  int r = rgb >> 16 & 255;
                  int gp = rgb >> 8 & 255;
                  int b = rgb & 255;
                  r += (255 - r) * slideOffset / 12;
                  gp += (255 - gp) * slideOffset / 12;
                  b += (255 - b) * slideOffset / 12;
                  pixelBuffer[idx++] = r << 16 | gp << 8 | b;
               }
            }
         }

         g.drawRGB(pixelBuffer, 0, w, 0, y, w, 24, false);
      } else {
         // Without a backdrop, a black band of height 2 x slideOffset with white edge lines stands
         // in for the tinted strip.
         g.setColor(0);
         g.fillRect(0, y + 12 - slideOffset, w, slideOffset * 2);
         g.setColor(0xFFFFFF);
         g.fillRect(0, y + 12 - slideOffset, w, 1);
         g.fillRect(0, y + 12 + slideOffset, w, 1);
      }

      if (revealPhase != 2) {
         return;
      }

      // The clip shows only the 24-pixel strip, so one menu line is visible at a time.
      g.setClip(0, y, w, 24);
      g.setColor(0xDB311A);
      int titleIndex = photoRevealed ? 17 : 36;
      int titleX = (w - GameState.font.stringWidth(GameState.messages[titleIndex])) / 2;
      // Lines sit 24 pixels apart; subtracting revealChoice x 24 brings the chosen line into the
      // strip, and textOffset eases the scroll.
      int lineY = y + textOffset - revealChoice * 24 + (24 - GameState.font.getHeight()) / 2;
      g.drawString(GameState.messages[titleIndex], titleX, lineY, 0);
      String soundLine = GameState.messages[11] + " " + GameState.messages[GameState.soundOn ? 13 : 14];
      int soundX = (w - GameState.font.stringWidth(soundLine)) / 2;
      lineY += 24;
      g.drawString(soundLine, soundX, lineY, 0);
      String vibrationLine = GameState.messages[12] + " " + GameState.messages[GameState.vibrationOn ? 13 : 14];
      int vibrationX = (w - GameState.font.stringWidth(vibrationLine)) / 2;
      lineY += 24;
      g.drawString(vibrationLine, vibrationX, lineY, 0);
      int quitX = (w - GameState.font.stringWidth(GameState.messages[7])) / 2;
      lineY += 24;
      g.drawString(GameState.messages[7], quitX, lineY, 0);
      g.setClip(0, 0, w, MainCanvas.screenHeight);
      if (photoRevealed) {
         // Arrows sit 6 pixels from the bar, plus the cosine bob.
         int bob = (GameState.cosFixed(waveAngle) * 2 >> 10) + 6;
         if (revealChoice > 0) {
            arrowsSprite.drawFrame(g, (MainCanvas.screenWidth - arrowsSprite.size[2]) / 2, y - arrowsSprite.size[3] - bob, 1, false);
         }

         if (revealChoice < 3) {
            arrowsSprite.drawFrame(g, (MainCanvas.screenWidth - arrowsSprite.size[2]) / 2, y + 24 + bob, 2, false);
         }
      }
   }

   /**
    * Draws the title above the bar, slid aside while a banner shows, then the tiled bar sprite and
    * an 8-pixel fill for the time left, flashing white during a warning in play.
    */
   private static void drawTimerBar(Graphics g) {
      int end;
      // barStretch lengthens the bar up to 12 pixels past the time left, shrinking one pixel at
      // each listed mark while the bar falls, so it settles into place.
      if ((end = displayedTimer) > 10) {
         if (barStretch > 0 && timerDirection != 2) {
            if (end == MainCanvas.screenWidth - 10) {
               --barStretch;
            } else if (end == MainCanvas.screenWidth - 20) {
               --barStretch;
            } else if (end == MainCanvas.screenWidth - 30) {
               --barStretch;
            } else if (end == MainCanvas.screenWidth - 40) {
               --barStretch;
            } else if (end == MainCanvas.screenWidth - 50) {
               --barStretch;
            } else if (end == MainCanvas.screenWidth - 60) {
               --barStretch;
            } else if (end == MainCanvas.screenWidth - 70) {
               --barStretch;
            } else if (end == MainCanvas.screenWidth - 80) {
               --barStretch;
            } else if (end == MainCanvas.screenWidth - 90) {
               --barStretch;
            } else if (end == MainCanvas.screenWidth - 95) {
               --barStretch;
            } else if (end == MainCanvas.screenWidth - 100) {
               --barStretch;
            } else if (end == MainCanvas.screenWidth - 105) {
               --barStretch;
            }
         }

         // With the bar at 100 pixels on a 240 screen and barStretch 12, the fill reaches 112; a
         // full bar gives 252, so barStretch drops to 0.
         end += barStretch;
         // Never lets the stretched bar go past the screen; the excess comes off barStretch.
         if (end > MainCanvas.screenWidth + 1) {
            barStretch -= end - MainCanvas.screenWidth;
            end = MainCanvas.screenWidth;
         }
      } else {
         barStretch = 12;
      }

      // A fill one pixel short of the edge is widened to the full width.
      if (end == MainCanvas.screenWidth - 1) {
         end = MainCanvas.screenWidth;
      }

      // The title sits centred in the space above the bar.
      int x = (MainCanvas.screenWidth - titleSprite.size[2]) / 2;
      int y = (boardOffsetY - titleSprite.size[3]) / 2;
      if (y >= 0) {
         // the title slides out of the way while a message is shown
         if (messagePhase == 0) {
            // Entering, the title moves left off screen as the banner comes in; leaving, it
            // returns from the right; while the banner is held, it stays two screens to the left.
            x -= MainCanvas.screenWidth - messageSlide;
         } else if (messagePhase == 1) {
            x += MainCanvas.screenWidth - messageSlide;
         } else if (messagePhase != -1) {
            x -= MainCanvas.screenWidth * 2;
         }
      }

      titleSprite.drawFrame(g, x, y, 1, false);
      // The bar sprite is tiled leftward from the right edge, so any partial tile falls at the
      // left.
      x = barSprite.size[2];

      for(int bx = MainCanvas.screenWidth - x; bx > -x; bx -= x) {
         barSprite.drawFrame(g, bx, boardOffsetY, 1, false);
      }

      y = boardOffsetY + barSprite.size[3] - 8 - 3;
      // Flashes white on every other pair of frames during the first 36 frames of a warning, only
      // in play.
      g.setColor(blinkCounter <= 36 && blinkCounter % 4 >= 2 && state == 5 ? 0xFFFFFF : 0xDB311A);
      g.fillRect(0, y, end, 8);
      g.setColor(0);
      g.fillRect(end, y, MainCanvas.screenWidth - end, 8);
   }

   /**
    * The cursor shows only during play and while a pair waits to be checked; the first half of
    * each blink period uses frame 1.
    */
   private static void drawCursor(Graphics g) {
      if (state != 5 && state != 6) {
         return;
      }

      cursorSprite.drawFrame(g, cursorPixelX, cursorPixelY, blinkFrame < blinkPeriod / 2 ? 1 : 2, false);
   }

   /**
    * Draws each cell's square and, for turned tiles, its icon clipped to the turn width. The two
    * swapping cells are drawn a second time after all 25 so they pass over their neighbours.
    */
   private static void drawTiles(Graphics g) {
      // the two swapping tiles are drawn again on top
      int extra = swapA != -1 ? 2 : 0;

      for(int i = 0; i < 25 + extra; ++i) {
         // Indexes 25 and 26 map back to swapA and swapB.
         int r = i < 25 ? i : (i == 25 ? swapA : swapB);
         boolean showIcon = false;
         int frame = 0;
         int set = 1;
         switch (tileState[r]) {
            case 0:
               // A face-down kind-12 tile pulses once flipTimer runs: every 192 frames it plays
               // frames 0, 1, 2, 2, 1, 0 at two frames each.
               if (tileKind[r] == 12 && flipTimer > 0) {
                  int pulse = flipTimer / 2 % 96;
                  if (pulse < 3) {
                     frame = pulse;
                     break;
                  }

                  if (pulse < 6) {
                     frame = 5 - pulse;
                  }
               }
               break;
            case 1:
               frame = 6;
               showIcon = true;
               break;
            case 2:
               continue;
            case 3:
               // Appearing cells stay hidden until the timer drops below 6144, then run frames 5
               // down to 0.
               if (tileTimers[r] >= 6144) {
                  continue;
               }

               frame = tileTimers[r] >> 10;
               if (frame > 5) {
                  frame = 5;
               }

               set = 0;
               break;
            case 4:
               // Vanishing cells run frames 0 to 3 on the appear sprite before removal.
               if (tileTimers[r] < 0) {
                  continue;
               }

               frame = tileTimers[r] >> 10;
               if (frame > 5) {
                  frame = 5;
               }

               set = 0;
               break;
            case 5:
            case 6:
               // Turning cells use frames 0 to 6 of the square sprite, with the icon revealed
               // through faceOffsets and faceWidths.
               frame = tileTimers[r] >> 10;
               if (frame > 6) {
                  frame = 6;
               }

               showIcon = true;
               break;
            default:
               break;
         }

         int x = r % 5 * cellSize + tileOffsetX[r] + cellInset;
         int y = r / 5 * cellSize + tileOffsetY[r] + cellInset;
         squareSprites[set].drawFrame(g, boardX + x, boardY + y, frame + 1, false);
         if (showIcon) {
            // The icon sits one pixel in from the square's corner.
            ++x;
            ++y;
            // For frame 5, only the 33-pixel strip starting 9 pixels in shows, so the icon looks
            // partly turned.
            g.setClip(boardX + x + faceOffsets[frame], boardY + y, faceWidths[frame], iconsSprite.size[3]);
            iconsSprite.drawFrame(g, boardX + x, boardY + y, tileKind[r] + 1, false);
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
         }
      }
   }

   /**
    * Tiles frame 3 of the background sprite from the bottom-right corner, so partial tiles fall on
    * the top and left edges.
    */
   private static void drawBackground(Graphics g) {
      short tileWidth = GameState.backgroundSprite.size[2];
      short tileHeight = GameState.backgroundSprite.size[3];

      for(int by = MainCanvas.screenHeight - tileHeight; by > -tileHeight; by -= tileHeight) {
         for(int bx = MainCanvas.screenWidth - tileWidth; bx > -tileWidth; bx -= tileWidth) {
            GameState.backgroundSprite.drawFrame(g, bx, by, 3, false);
         }
      }
   }

   /**
    * Draws the photo centred in the space from boardY to the bottom of the screen. It is hidden
    * during fades, black, loading and state 12, revealed or hidden in 12-pixel bands during states
    * 1 to 4, and drawn whole otherwise.
    */
   private static void drawPhoto(Graphics g) {
      short w = photoSprite.size[2];
      short h = photoSprite.size[3];
      int x = (MainCanvas.screenWidth - w) / 2;
      // Centres the photo vertically between boardY and the bottom of the screen.
      int y = boardY + (MainCanvas.screenHeight - boardY - h) / 2;
      switch (state) {
         case 0:
         case 8:
         case 9:
         case 10:
         case 12:
            return;
         case 1:
         case 2:
         case 3:
         case 4:
            // A negative offset, as set on entering state 1, keeps the photo hidden until it
            // climbs past 0.
            if (slideOffset < 0) {
               return;
            }

            int offset = Math.abs(slideOffset);

            for(int sy = h - 12; sy >= -12; sy -= 12) {
               int visible;
               // Each band shows its lower rows, up to 12, once the offset passes its share of the
               // height, so the reveal moves from the top band down.
               if ((visible = offset - sy * 5 / 3 / 12) >= 0) {
                  if (visible > 12) {
                     visible = 12;
                  }

                  g.setClip(x, y + sy + 12 - visible, w, visible);
                  photoSprite.drawFrame(g, x, y, 1, false);
               }
            }

            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            return;
         default:
            // Play, the bar menu and scoring show the whole photo.
            photoSprite.drawFrame(g, x, y, 1, false);
      }
   }
}
