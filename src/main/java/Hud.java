/*
 * Runs the title menu. enterMenu loads assets and buffers and opens a start menu. After that,
 * update advances a state machine once per frame, paint draws the current state, and release frees
 * the buffers and music. Each menu is a row set in menuItems whose entries lead to other menu
 * indices, and the target's menuTypes entry decides whether it shows a selectable list, a wrapped
 * text page, or leaves by sliding the screen out. A leave ends in state 8 with currentMenu set to
 * the chosen target, while a repaint of the tiled background, particles steering toward the
 * selected label, and a stepped music fade run alongside.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class Hud {
    public static int selectedSlot, soundEnabled, frameCount, lastInput, menuDepth, loadSize;
    public static Sprite buttonSprite;
    private static Sprite photoSprite, titleSprite, nameSprite;
    /**
     * Loaded only when null in enterMenu and disposed and nulled by release, so every entry after
     * a release loads it again.
     */
    public static SoundPlayer titleMusic;
    /**
     * Aliases GameState.screenImage; when non-null, paint draws into it and then copies it out,
     * and setState keeps a slide snapshot in it, while null makes setState skip the slide states
     * entirely.
     */
    private static Image backBuffer;
    /**
     * Cached tiled background, repainted on each menu switch and most state changes, then copied
     * under everything else in paint.
     */
    private static Image offscreenImage;
    /**
     * This must equal the number of menus, since savedSelections is indexed by menu.
     */
    private static int menuCount = 7;
    /**
     * Menu types: 0 is a list, 1 and 4 are wrapped text pages (4 shows the high-score names when any
     * exist), and 2 and 3 leave the menu.
     */
    public static final int[] menuTypes = {0, 2, 4, 0, 1, 1, 3};
    /**
     * state: 0 slides in and 1 slides out; 2 and 3 end those slides; 4 and 5 exist only while
     * setState paints a snapshot; 6 fans labels apart before a switch; 7 takes input; 8 is the
     * finished, black screen.
     */
    public static int currentMenu, state;
    /**
     * Counts down from slideLength in state 0 and up from 0 in state 1; paintSlide reveals
     * slideLength - slideOffset rows of progress.
     */
    private static int slideOffset;
    private static int[] scratchValues;
    private static int slideLength;
    private static int[] rowBuffer, tempBuffer;
    /**
     * Indexed by menu; each row is {index into GameState.messages, action, target menu}, where
     * action 1 toggles music, 2 toggles sound and 0 moves to the target. Text pages use only row
     * 0, wrapping its message and leading to its target on fire or back.
     */
    private static int[][][] menuItems = { { {2, 0, 1}, {3, 0, 2}, {4, 0, 3}, {5, 0, 4}, {6, 0, 5}, {7, 0, 6} }, new int[0][], { {10, 0, 0} }, { {11, 1, 3}, {12, 2, 3}, {15, 0, 0} }, { {8, 0, 0} }, { {9, 0, 0} }, new int[0][] };
    private static int selectedItem;
    private static String[] itemLabels;
    /**
     * Remembered list selection per menu, cleared to 0 on every enterMenu.
     */
    private static int[] savedSelections;
    /**
     * cursorX and cursorY are the left edge and baseline of the selected label, set by
     * paintLabels. scrollOffset is a pixel shift easing to 0, and dragOffset is the fan distance
     * in state 6. A positive photoSlideCounter counts down from 32, hiding the photo, a negative
     * one counts from -1 to -32, revealing it, and 0 shows it whole on menu 0.
     */
    private static int cursorX, cursorY, scrollOffset, labelWidth, selectedWidth, dragOffset, photoSlideCounter;
    private static int[] sineTable;
    /**
     * {left, top, right, bottom} of the label area, rebuilt by layoutItems.
     */
    private static int[] layoutBounds = { 0, 0, 50, 50 };
    private static boolean[] particleReset;
    /**
     * Positions and velocities are fixed point with 1024 per pixel; particleReset marks particles
     * that came within 6 px of their target.
     */
    private static int[] particleX, particleY, particleVX, particleVY;
    /**
     * 0 means ready and a press sets 8. It then counts down to 1, where a held key is handled
     * every frame, and any release resets it to 0.
     */
    private static byte inputCooldown;
    private static boolean musicPlaying;
    private static int currentVolume;
    
    /**
     * On IOException buttonSprite keeps whatever value it had before.
     */
    public static void loadMenuButtons() {
        ResourceLoader.reset(-1);
        try {
            buttonSprite = ResourceLoader.loadSprite("/menu_buttons.s2");
        } catch (IOException e) { }
    }
    
    public static void enterMenu(int startMenu) {
        GameState.state = 3;
        ResourceLoader.reset(loadSize);
        MainCanvas.toggleOverlay();
        try {
            // Each asset loads only while its field is null, so sprites that release keeps are
            // reused; a failed load is swallowed and leaves that field unchanged.
            if (titleMusic == null) titleMusic = ResourceLoader.loadSound("/title.mid", 1);
            if (photoSprite == null) photoSprite = ResourceLoader.loadSprite("/menu_photo.s2");
            if (titleSprite == null) titleSprite = ResourceLoader.loadSprite("/menu_title.s2");
            if (nameSprite == null) nameSprite = ResourceLoader.loadSprite("/menu_name.s2");
            if (GameState.backgroundSprite == null) GameState.backgroundSprite = ResourceLoader.loadSprite("/menu_background.s2");
        } catch (IOException e) { }
        MainCanvas.toggleOverlay();
        if (savedSelections == null) savedSelections = new int[menuCount];
        for (int i = 0; i < menuCount; i++) savedSelections[i] = 0;
        // Fills a triangle wave of period 32 peaking at 128: i*8 rising to 128 at i = 16, then 256
        // - i*8, e.g. 8 at i = 31.
        if (sineTable == null) sineTable = new int[32];
        for (int i = 0; i < sineTable.length; i++) {
            sineTable[i] = (i * 128) / (sineTable.length / 2);
            if (sineTable[i] > 128) sineTable[i] = 256 - sineTable[i];
        }
        if (particleReset == null) particleReset = new boolean[40];
        if (particleX == null) particleX = new int[40];
        if (particleY == null) particleY = new int[40];
        if (particleVX == null) particleVX = new int[40];
        if (particleVY == null) particleVY = new int[40];
        MainCanvas.toggleOverlay();
        for (int i = 0; i < 40; i++) {
            // Positions are screen centre plus a random shift and are stored shifted left 10 bits;
            // velocities subtract half the random range so they fall either side of zero.
            particleX[i] = (MainCanvas.screenWidth / 2 + GameState.nextRandom(50) - 25) << 10;
            particleY[i] = (MainCanvas.screenHeight / 2 + GameState.nextRandom(50) - 25) << 10;
            particleVX[i] = GameState.nextRandom(20480) - 10240;
            particleVY[i] = GameState.nextRandom(20480) - 10240;
            particleReset[i] = false;
        }
        MainCanvas.toggleOverlay();
        backBuffer = GameState.screenImage;
        offscreenImage = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
        // Room for at least 1024 ints or 16 screen rows, whichever is larger.
        int rowBufferSize = Math.max(1024, 16 * MainCanvas.screenWidth);
        if (rowBuffer == null) rowBuffer = new int[rowBufferSize];
        if (tempBuffer == null) tempBuffer = new int[rowBufferSize];
        if (scratchValues == null) scratchValues = new int[6];
        MainCanvas.toggleOverlay();
        musicPlaying = GameState.musicOn;
        // Starting at the level update fades toward means no fade-in when music is on.
        currentVolume = SoundPlayer.VOLUMES[1];
        titleMusic.play(false, (byte) 10);
        photoSlideCounter = 0;
        // -1 keeps selectMenu from storing a selection for a previous menu.
        currentMenu = -1;
        selectMenu(startMenu);
        // The slide-in starts here regardless of any state selectMenu set.
        setState(0);
        System.gc();
        GameState.state = 4;
        GameState.overlayVisible = false;
    }
    
    /**
     * Stops music only when it is on, then drops buffers and arrays but keeps the photo, title,
     * name, background and button sprites for the next enterMenu. It dereferences titleMusic, so
     * it must follow enterMenu.
     */
    public static void release() {
        if (GameState.musicOn) titleMusic.stopIfCurrent();
        backBuffer = null;
        offscreenImage = null;
        titleMusic.dispose();
        titleMusic = null;
        rowBuffer = null;
        tempBuffer = null;
        scratchValues = null;
        System.gc();
        sineTable = null;
        savedSelections = null;
        itemLabels = null;
        particleReset = null;
        particleX = null;
        particleY = null;
        particleVX = null;
        particleVY = null;
        System.gc();
    }
    
    /**
     * Returns false after switching to a list or text menu, and true when the target leaves the
     * menu, in which case the slide-out has begun via setState(1).
     */
    private static boolean selectMenu(int menuIndex) {
        if (offscreenImage != null) paintBackground(offscreenImage.getGraphics());
        if (menuTypes[menuIndex] != 2 && menuTypes[menuIndex] != 3) {
            // Only lists keep their cursor; text pages store 0.
            if (currentMenu != -1) savedSelections[currentMenu] = (menuTypes[currentMenu] == 0) ? selectedItem : 0;
            currentMenu = menuIndex;
            selectedItem = savedSelections[menuIndex];
            layoutItems();
            if (menuTypes[currentMenu] == 4) {
                if (LevelTable.names == null) LevelTable.load();
                // The names replace the wrapped labels after layoutItems, so the layout box keeps
                // the wrapped text's width.
                if (LevelTable.entryCount > 0) {
                    itemLabels = new String[LevelTable.entryCount];
                    for (int i = 0; i < LevelTable.entryCount; i++) itemLabels[i] = LevelTable.names[i];
                }
            }
            // Picks the nearer of two starting scroll positions, one half-height plus a row beyond
            // either end, so labels ease in from that side. For selection 0 of 6 items with
            // half-height 45: top = -67 and bottom = 199, so -67 is chosen.
            int top = (-22) * selectedItem - ((layoutBounds[3] - layoutBounds[1]) / 2 + 22);
            int bottom = (-22) * (selectedItem - itemLabels.length) + ((layoutBounds[3] - layoutBounds[1]) / 2 + 22);
            scrollOffset = Math.abs(top) < Math.abs(bottom) ? top : bottom;
            dragOffset = 0;
            return false;
        } else {
            setState(1);
            return true;
        }
    }
    
    /**
     * Sets itemLabels and the label box. Lists build one label per row, adding on or off text for
     * toggles, while text pages wrap row 0's message to two thirds of the screen width.
     */
    private static void layoutItems() {
        layoutBounds[0] = 10;
        layoutBounds[1] = MainCanvas.screenHeight / 3;
        layoutBounds[2] = MainCanvas.screenWidth - 10;
        layoutBounds[3] = MainCanvas.screenHeight * 3 / 4;
        if (menuTypes[currentMenu] == 0) {
            itemLabels = new String[menuItems[currentMenu].length];
            for (int i = 0; i < menuItems[currentMenu].length; i++) {
                String label = GameState.messages[menuItems[currentMenu][i][0]];
                if (menuItems[currentMenu][i][1] == 1) label = label + " " + GameState.messages[GameState.musicOn ? 13 : 14];
                if (menuItems[currentMenu][i][1] == 2) label = label + " " + GameState.messages[GameState.soundOn ? 13 : 14];
                itemLabels[i] = label;
            }
        } else {
            selectedItem = 0;
            itemLabels = GameState.wrapText(GameState.messages[menuItems[currentMenu][0][0]], MainCanvas.screenWidth * 2 / 3);
        }
        if (currentMenu == 0) {
            // The main menu sits right of two thirds of the photo's width, in a box 90 px tall.
            layoutBounds[0] = (photoSprite.size[2] * 2) / 3;
            layoutBounds[1] = MainCanvas.screenHeight / 3;
            layoutBounds[2] = MainCanvas.screenWidth;
            layoutBounds[3] = layoutBounds[1] + 90;
        }
        int maxWidth = 0;
        for (int i = 0; i < itemLabels.length; i++) {
            int stringWidth;
            if ((stringWidth = GameState.font.stringWidth(itemLabels[i])) > maxWidth) maxWidth = stringWidth;
        }
        // Centres a box of the widest label within the bounds: left 10, right 230, width 100 gives
        // 70 to 170.
        layoutBounds[0] = (layoutBounds[0] + layoutBounds[2] - maxWidth) / 2;
        layoutBounds[2] = layoutBounds[0] + maxWidth;
        labelWidth = layoutBounds[2] - layoutBounds[0];
    }
    
    /**
     * Entering 0 or 1 first renders a snapshot into backBuffer under state 4 or 5. Entering 6 or
     * any other state drives the main-menu photo counter, and every state except 0, 1 and 6 also
     * rerandomises particles.
     */
    private static void setState(int newState) {
        switch (newState) {
            case 0:
            case 1:
                // Without a back buffer there is nothing to slide, so the end state is entered at
                // once.
                if (backBuffer == null) { newState = (newState == 0) ? 2 : 3; } else {
                    // State 4 paints only background and titles; state 5 adds just the selected
                    // label, so slides reveal or hide those.
                    state = (newState == 1) ? 5 : 4;
                    paint(backBuffer.getGraphics());
                    // Ensures the lowest strip fully opens: height 240 gives 45, and the strip at
                    // y 228 opens at progress 31, reaching its 12 rows by 43.
                    slideLength = MainCanvas.screenHeight * 5 / 3 / 12 + 12;
                    slideOffset = (newState == 0) ? slideLength : 0;
                }
                break;
            case 6:
                if (currentMenu == 0) {
                    // Reverses a running reveal into a hide from the same point, else hides from
                    // 32.
                    if (photoSlideCounter < 0) { photoSlideCounter = -photoSlideCounter; } else { photoSlideCounter = 32; }
                }
                break;
            default:
                if (currentMenu == 0) {
                    // Reverses a running hide into a reveal, else starts the reveal at -1.
                    if (photoSlideCounter > 0) { photoSlideCounter = -photoSlideCounter; } else { photoSlideCounter = -1; }
                }
                for (int i = 0; i < 40; i++) {
                    particleVX[i] = GameState.nextRandom(20480) - 10240;
                    particleVY[i] = GameState.nextRandom(20480) - 10240;
                }
                if (offscreenImage != null) paintBackground(offscreenImage.getGraphics());
                break;
        }
        state = newState;
        // Clearing the cooldown lets a key still held re-arm it to 8 at the end of update.
        inputCooldown = 0;
    }
    
    public static void update() {
        // Music fades out during the slide-out and the finished state, or when music is off,
        // stepping the global volume by 3 per frame and stopping the tune at 0.
        int targetVolume = (!GameState.musicOn || state == 1 || state == 8) ? 0 : SoundPlayer.VOLUMES[1];
        if (currentVolume > targetVolume) {
            currentVolume -= 3;
            if (currentVolume < 0) currentVolume = 0;
            SoundPlayer.setGlobalVolume(currentVolume);
            if (currentVolume == 0) { titleMusic.stopIfCurrent(); musicPlaying = false; }
        } else if (currentVolume < targetVolume) {
            currentVolume += 3;
            if (currentVolume > targetVolume) currentVolume = targetVolume;
            SoundPlayer.setGlobalVolume(currentVolume);
        }
        switch (state) {
            case 0:
            case 1:
                // Slide states return early, skipping scroll, input and particles.
                if (state == 0) {
                    slideOffset--;
                    if (slideOffset <= 0 || backBuffer == null) { setState(2); return; }
                } else {
                    slideOffset++;
                    if (slideOffset > slideLength || backBuffer == null) { setState(3); return; }
                }
                return;
            case 2:
                setState(7);
                photoSlideCounter = 0;
                return;
            case 3:
                // Hands the caller the target of the chosen row via currentMenu.
                currentMenu = menuItems[currentMenu][selectedItem][2];
                state = 8;
                return;
            case 6:
                // Labels fan apart 4 px per frame on lists and 8 on text until past half the box
                // plus a row; then the switch runs, and state 7 resumes unless the target started
                // a slide-out.
                int slotLimit = (layoutBounds[3] - layoutBounds[1]) / 2 + 22;
                dragOffset += (menuTypes[currentMenu] == 0 ? 4 : 8);
                if (dragOffset > slotLimit) {
                    int selected = (menuTypes[currentMenu] == 0) ? selectedItem : 0;
                    if (!selectMenu(menuItems[currentMenu][selected][2])) setState(7);
                }
                break;
        }
        if (photoSlideCounter != 0) {
            if (photoSlideCounter > 0) { photoSlideCounter--; if (photoSlideCounter < 0) photoSlideCounter = 0; } else {
                photoSlideCounter--;
                if (photoSlideCounter < -32) photoSlideCounter = 0;
            }
        }
        int inputDir = 0;
        // Eases by a third of the remainder, clamped to 1 to 8 px: 22 goes to 15, 10, 7, 5, 4, 3,
        // 2, 1, 0.
        if (scrollOffset < 0) { scrollOffset += Math.max(Math.min(-scrollOffset / 3, 8), 1); } else if (scrollOffset > 0) { scrollOffset -= Math.max(Math.min(scrollOffset / 3, 8), 1); }
        if (state == 7 && inputCooldown <= 1) {
            // Moves are refused until the previous row shift has mostly eased, and each shift of
            // 22 px keeps the label where it was before easing.
            if ((MainCanvas.keyState & GameCanvas.UP_PRESSED) != 0 && selectedItem > 0 && Math.abs(scrollOffset) < 14) { selectedItem--; scrollOffset += 22; inputDir = 1; }
            if ((MainCanvas.keyState & GameCanvas.DOWN_PRESSED) != 0 && selectedItem < itemLabels.length - 1 && Math.abs(scrollOffset) < 14) { selectedItem++; scrollOffset -= 22; inputDir = 1; }
            if ((MainCanvas.keyState & GameCanvas.FIRE_PRESSED) != 0 || (MainCanvas.keyState & GameCanvas.GAME_A_PRESSED) != 0) {
                if (menuTypes[currentMenu] == 0 && menuItems[currentMenu][selectedItem][1] != 0) {
                    switch (menuItems[currentMenu][selectedItem][1]) {
                        case 1:
                            GameState.musicOn = !GameState.musicOn;
                            // Turning music on after a fade stopped it restarts the tune.
                            if (!musicPlaying) { titleMusic.play(false, (byte) 10); musicPlaying = true; }
                            layoutItems();
                            break;
                        case 2:
                            GameState.soundOn = !GameState.soundOn;
                            MainCanvas.vibrate(500);
                            layoutItems();
                            break;
                    }
                } else {
                    setState(6);
                    // Leaving the menu keeps the photo whole instead of hiding it.
                    if (menuTypes[currentMenu] == 0) { switch (menuTypes[menuItems[currentMenu][selectedItem][2]]) { case 2: case 3: photoSlideCounter = 0; break; } }
                }
                // A random ±1 sends reset particles up or down.
                inputDir = GameState.nextRandom(2) * 2 - 1;
            }
            if ((MainCanvas.keyState & GameCanvas.GAME_B_PRESSED) != 0) {
                // Back jumps a list to its last row, which serves as its back or exit entry, and
                // scrolls by the rows skipped.
                if (menuTypes[currentMenu] == 0) {
                    int previousItem = selectedItem;
                    selectedItem = menuItems[currentMenu].length - 1;
                    scrollOffset += 22 * (previousItem - selectedItem);
                }
                setState(6);
                photoSlideCounter = 0;
            }
        }
        updateParticles(inputDir);
        // After a press the cooldown falls from 8 to 1 over 7 frames, then a held key repeats
        // every frame.
        if (inputCooldown > 1) inputCooldown--;
        if (inputCooldown >= 2 && MainCanvas.keyState == 0) inputCooldown = 0;
        if (inputCooldown == 1 && MainCanvas.keyState == 0) inputCooldown = 0;
        if (inputCooldown == 0 && MainCanvas.keyState != 0) inputCooldown = 8;
    }
    
    /**
     * A nonzero direction relaunches particles that reached the cursor. The rest turn their
     * velocity 1024 per frame toward a target spread along the selected label's width.
     */
    private static void updateParticles(int direction) {
        for (int i = 0; i < 40; i++) {
            if (direction != 0 && particleReset[i]) {
                particleReset[i] = false;
                particleVX[i] = GameState.nextRandom(20480) - 10240;
                particleVY[i] = GameState.nextRandom(10240);
                particleVY[i] *= direction;
            } else {
                int dx = cursorX - (particleX[i] >> 10) + (i * selectedWidth / 40);
                int dy = cursorY - (particleY[i] >> 10);
                int dist;
                if ((dist = GameState.sqrt(dx * dx + dy * dy)) > 0) {
                    int speed;
                    if ((speed = (dist > 32) ? 32 : dist) < 4) speed = 4;
                    // The target velocity is the unit direction times 10 px scaled by distance
                    // clamped to 4..32. At dx 30, dy 40: dist 50, speed 32, vx 6140, about 6 px
                    // per frame.
                    int targetVX = ((dx << 10) / dist) * 10 * speed / 32;
                    int targetVY = ((dy << 10) / dist) * 10 * speed / 32;
                    if (particleVX[i] < targetVX) particleVX[i] += 1024; else particleVX[i] -= 1024;
                    if (particleVY[i] < targetVY) particleVY[i] += 1024; else particleVY[i] -= 1024;
                    if (dist < 6) particleReset[i] = true;
                }
            }
        }
        for (int i = 0; i < 40; i++) {
            particleX[i] += particleVX[i];
            particleY[i] += particleVY[i];
        }
    }
    
    /**
     * Draws into backBuffer when present and copies it to graphics at the end. Slide states draw
     * straight to graphics, and states 2 and 3 draw nothing.
     */
    public static void paint(Graphics graphics) {
        Graphics target = (backBuffer != null) ? backBuffer.getGraphics() : graphics;
        switch (state) {
            case 0:
            case 1:
                paintSlide(graphics);
                return;
            case 2:
            case 3:
                return;
            case 8:
                target.setColor(0);
                target.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                break;
            default:
                if (offscreenImage != null) { target.drawImage(offscreenImage, 0, 0, 0); } else { paintBackground(target); }
                if (state != 4) {
                    // The photo shows whole on the main menu or animates while its counter runs
                    // elsewhere.
                    if (photoSlideCounter != 0 || (photoSlideCounter == 0 && currentMenu == 0)) paintPhotoSlide(target);
                    paintLabels(target);
                    paintParticles(target);
                }
                // Name and title sprites are centred at the top in every drawn state except 8.
                nameSprite.drawFrame(target, (MainCanvas.screenWidth - nameSprite.size[2]) / 2, 0, 1, false);
                titleSprite.drawFrame(target, (MainCanvas.screenWidth - titleSprite.size[2]) / 2, nameSprite.size[3] + 3, 1, false);
                break;
        }
        if (backBuffer != null) graphics.drawImage(backBuffer, 0, 0, 0);
    }
    
    /**
     * Counter 0 draws the photo whole at the bottom left; otherwise the photo is drawn once per
     * 12-row strip with a clip.
     */
    private static void paintPhotoSlide(Graphics graphics) {
        if (photoSlideCounter == 0) {
            photoSprite.drawFrame(graphics, 0, MainCanvas.screenHeight - photoSprite.size[3], 1, false);
        } else {
            int offset = Math.abs(photoSlideCounter);
            short photoWidth = photoSprite.size[2];
            int baseY = MainCanvas.screenHeight - photoSprite.size[3];
            // Twelve-pixel strips open with a lag growing with y, by |photoSlideCounter| - y*5/36.
            for (int y = photoSprite.size[3] - 12; y >= -12; y -= 12) {
                int visible;
                if ((visible = offset - y * 5 / 3 / 12) >= 0) {
                    if (visible > 12) visible = 12;
                    graphics.setClip(0, baseY + y + 12 - visible, photoWidth, visible);
                    photoSprite.drawFrame(graphics, 0, baseY, 1, false);
                }
            }
            graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        }
    }
    
    /**
     * Hidden in state 5, so the slide-out snapshot has no particles.
     */
    private static void paintParticles(Graphics graphics) {
        if (state != 5) {
            graphics.setColor(0x96C7FF);
            for (int i = 0; i < 40; i++) graphics.fillRect(particleX[i] >> 10, particleY[i] >> 10, 1, 1);
        }
    }
    
    private static void paintLabels(Graphics graphics) {
        int left = layoutBounds[0], top = layoutBounds[1], right = layoutBounds[2], bottom = layoutBounds[3];
        // Centres a font line in 90 px rows of space below top.
        int yPad = (90 - GameState.font.getHeight()) / 2;
        graphics.setClip(left, top, labelWidth, bottom - top);
        // In state 5 only the selected label is drawn.
        for (int i = itemLabels.length - 1; i >= 0; i--) {
            if (state == 5 && i != selectedItem) continue;
            int x = (menuTypes[currentMenu] != 4) ? (left + right - GameState.font.stringWidth(itemLabels[i])) / 2 : left;
            int y = top + (i - selectedItem) * 22 - scrollOffset + yPad;
            if (dragOffset > 0) {
                // While fanning, rows above move up and rows below move down; the selected row
                // stays on lists and rises on text pages.
                if (i < selectedItem) y -= dragOffset; else if (i > selectedItem) y += dragOffset; else { if (menuTypes[currentMenu] != 0) y -= dragOffset; }
            }
            // Draws rows with any part between top - 22 and bottom.
            if (y + 22 >= top && y <= bottom) {
                if (i == selectedItem) {
                    if (menuTypes[currentMenu] == 0) {
                        graphics.setColor(0xDB311A);
                    } else {
                        graphics.setColor(0xFFFFFF);
                    }
                    // Records where particles should gather.
                    cursorX = x;
                    cursorY = y + GameState.font.getHeight();
                    selectedWidth = GameState.font.stringWidth(itemLabels[i]);
                } else {
                    graphics.setColor(0xFFFFFF);
                }
                // Score table rows show the score right-aligned at the box edge, and the name
                // starts at x 5.
                if (menuTypes[currentMenu] == 4 && LevelTable.entryCount > 0) {
                    String code = String.valueOf(LevelTable.scores[i]);
                    int codeX = right - GameState.font.stringWidth(code);
                    graphics.setClip(0, top, MainCanvas.screenWidth, bottom - top);
                    // The name is clipped to end 5 px before the code.
                    graphics.drawString(code, right, y, Graphics.TOP | Graphics.RIGHT);
                    graphics.setClip(0, top, codeX - 5, bottom - top);
                    graphics.drawString(itemLabels[i], 5, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawString(itemLabels[i], x, y, 0);
                }
            }
        }
        // Text pages park the cursor off screen so particles drift away.
        if (menuTypes[currentMenu] != 0) { cursorX = MainCanvas.screenWidth + 20; cursorY = MainCanvas.screenHeight + 20; }
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }
    
    /**
     * Left and right soft-key buttons use frames 3 and 2, 2 px from the bottom corners.
     */
    public static void paintArrows(Graphics graphics, boolean showLeft, boolean showRight) {
        if (showLeft) buttonSprite.drawFrame(graphics, 2, MainCanvas.screenHeight - 2 - buttonSprite.size[3], 3, false);
        if (showRight) buttonSprite.drawFrame(graphics, MainCanvas.screenWidth - 2 - buttonSprite.size[2], MainCanvas.screenHeight - 2 - buttonSprite.size[3], 2, false);
    }
    
    /**
     * Tiles from the bottom right so partial tiles fall at the top and left; the bottom row uses
     * frame 1, the next frame 2, all higher rows frame 3.
     */
    private static void paintBackground(Graphics graphics) {
        int layer = 1, tileW = GameState.backgroundSprite.size[2], tileH = GameState.backgroundSprite.size[3];
        for (int y = MainCanvas.screenHeight - tileH; y > -tileH; y -= tileH) {
            for (int x = MainCanvas.screenWidth - tileW; x > -tileW; x -= tileW) GameState.backgroundSprite.drawFrame(graphics, x, y, layer, false);
            if (++layer > 3) layer = 3;
        }
    }
    
    /**
     * Draws the snapshot through 12-row strips, each opened by progress minus y*5/36. Top strips
     * open first: at progress 0 the strip at -12 shows 1 row, while on a 240 px screen the strip
     * at 228 needs 31.
     */
    private static void paintSlide(Graphics graphics) {
        if (backBuffer == null) return;
        graphics.setColor(0);
        graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        int width = MainCanvas.screenWidth, height = MainCanvas.screenHeight;
        for (int y = height - 12; y >= -12; y -= 12) {
            int h;
            if ((h = slideLength - slideOffset - y * 5 / 3 / 12) >= 0) {
                if (h > 12) h = 12;
                graphics.setClip(0, y + 12 - h, width, h);
                graphics.drawImage(backBuffer, 0, 0, 0);
            }
        }
        graphics.setClip(0, 0, width, height);
    }
}
