import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/*
 * Game states:
 * 0 = after fade out
 * 1 = after fade in
 * 2 = scrolling text
 * 3 = loading bar (full at 68%)
 * 4 = HUD
 * 5 = loading bar
 * 6 = puzzle
 * 7 = message box
 * 8 = fading in
 * 9 = fading out
 * 10 = name entry
 * 11 = logo
 * 12 = languages
 */
public final class MainCanvas
extends GameCanvas implements CommandListener{
  private Command       cancelCommand =   new Command(" ", Command.SCREEN, 1);
  private Command       okCommand   =     new Command(" ", Command.SCREEN, 0);

  //input
  public static int keyState;//GameCanvas key state bits

  
  //screen
  public static int screenWidth;
  public static int screenHeight;
  private static MainCanvas instance = null;
  private static long lastToggleTime = 0;

  //logo
  public static Sprite logoSprite;
  public static int scrollX;//horizontal scroll offset
  public static int logoFrame;//frame shown (1-based)
  public static int selectedRow;//language
  private static int scrollOffset;//language menu scroll
  
  public static String[][] languages = new String[][]{
    new String[]{"English", "/strings_en.txt"},
    new String[]{"Français", "/strings_fr.txt"},
    new String[]{"Italiano", "/strings_it.txt"},
    new String[]{"Deutsch", "/strings_de.txt"},
    new String[]{"Español", "/strings_es.txt"},
    new String[]{"Português", "/strings_pt.txt"}
  };

  public MainCanvas() {
    super(false);
  }

  // Draws a frame into the off-screen graphics and flushes it; the host's repaint then shows that
  // buffer through GameCanvas.paint.
  private void render(Graphics g) {
    if(GameState.paused) return;
    // The font is cached here for the draw helpers, which measure text with GameState.font; they
    // rely on render having run once.
    GameState.font = g.getFont();
    switch(GameState.state) {
      case 1: {
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
      }
      break;
      case 2:
        drawScrollingText(g);
      break;
      case 3:// loading bar (full at 68%)
        drawLoadingBar(g);
      break;
      case 4:// HUD
        Hud.paint(g);
      break;
      case 5:// loading bar
        drawLoadingBar(g);
      break;
      case 6:// puzzle
        PhotoPuzzleGame.paint(g);
      break;
      case 7:// message box
        drawMessage(g);
      break;
      case 10:// name entry
        LevelTable.drawNameEntry(g);
      break;
      case 11:
        drawLogo(g);
      break;
      case 12:// languages
        drawLanguageMenu(g);
      break;
      default:
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    // overlay sprite in the top right corner
    if (GameState.overlayVisible && Hud.buttonSprite != null) {
      // size[2] is used as the sprite width, so the overlay is right-aligned at y=0.
      int x = screenWidth - Hud.buttonSprite.size[2];
      Hud.buttonSprite.drawFrame(g, x, 0, 4, false);
    }
    
    flushGraphics();
  }

  public final void paintNow() {
    render(getGraphics());
  }
  
  public final void fillScreen(int color) {
    Graphics g = getGraphics();
    g.setColor(color);
    g.fillRect(0, 0, screenWidth, screenHeight);
    flushGraphics();
  }  
  
  private static void drawLoadingBar(Graphics g) {
    g.setColor(0x000000);
    g.fillRect(0, 0, screenWidth, screenHeight);
    int pw;
    
    System.out.println("percentage="+ResourceLoader.percent);
    System.out.println("state="+GameState.state);
    g.setColor(0xDB311A);
    if(GameState.state==3) {
      // State 3 scales against 68 rather than 100, so the bar is full-width at 68 percent; on a
      // 240px screen, 34 percent gives 240*34/68 = 120px. Multiplying before dividing keeps
      // integer precision.
      pw= screenWidth * ResourceLoader.percent;
      pw/= 68;
      
      g.fillRect(0, screenHeight - 5, pw, 4);
    } else {
      pw = screenWidth * ResourceLoader.percent;
      pw/= 100;
      g.fillRect(0, screenHeight - 5, pw, 4);
    }
  }

  /**
   * Screen size is read only on first creation; updateSize re-reads it after a size change.
   */
  public static MainCanvas getInstance() {
    if(instance == null) {
      instance = new MainCanvas();
      screenWidth =instance.getWidth();
      screenHeight =instance.getHeight();
    }

    return instance;
  }
  
  public static void updateSize() {
    if(instance == null) {
      instance = new MainCanvas();
    }
    screenWidth =instance.getWidth();
    screenHeight =instance.getHeight();
  }

  public final synchronized void keyPressed(int keyCode) {
    keyState |= mapKeyCode(keyCode);
  }

   public final synchronized void keyReleased(int keyCode) {
    // Clears only the mapped bits, so other held keys stay set.
    keyState &= ~mapKeyCode(keyCode);
  }

  // maps device key codes to GameCanvas key state bits
  private static int mapKeyCode(final int keyCode) {
    switch (keyCode) {
      // Negative codes are device soft keys and directions; -6 and -7 are also what commandAction
      // feeds in for the OK and cancel commands.
      case -7:
        return GameCanvas.GAME_B_PRESSED;
      case -6:
        return GameCanvas.GAME_A_PRESSED;

      case -5:
      case KEY_NUM0:
      case KEY_NUM5:
        return GameCanvas.FIRE_PRESSED;
      case -4:
      case KEY_NUM6:
        return GameCanvas.RIGHT_PRESSED;
      case -3:
      case KEY_NUM4:
        return GameCanvas.LEFT_PRESSED;
      case -2:
      case KEY_NUM8:
        return GameCanvas.DOWN_PRESSED;
      case -1:
        return GameCanvas.UP_PRESSED;

      case KEY_NUM1:
        return GameCanvas.GAME_C_PRESSED;
      case KEY_NUM2:
        // Key 2 sets both GAME_D and UP, so it also acts as up.
        return GameCanvas.GAME_D_PRESSED | GameCanvas.UP_PRESSED;
      default:
        return 0;
    }
  }

  public final void hideNotify() {
    if(GameState.musicOn && GameState.state==4){
      SoundPlayer.stopCurrent();
    }
    Main.pauseGame();
  }

  public final void showNotify() {
    // Music restarts on return only while in the HUD state with music enabled.
    if(GameState.musicOn && GameState.state==4){
      Hud.titleMusic.play(true, (byte)10);
    }
    Main.resumeGame();
  }

/**
 * @param durationMs duration of vibration in milliseconds
 */
public static void vibrate(int durationMs) {
    if (!GameState.vibrationOn) {
      return;
    }
    
    // Any exception from the device vibration call is swallowed, so vibration is best-effort.
    try {
      Display.getDisplay(Main.instance).vibrate(durationMs);
    } catch (Exception ex) {
      // ignore, no vibration
    }
    

  }
  
  private static void drawLanguageMenu(Graphics g) {
    // background
    g.setColor(0x000000);
    g.fillRect(0, 0, screenWidth, screenHeight);

    int itemHeight = GameState.font.getHeight() + 4;
    int menuHeight = languages.length * itemHeight;
    int startY = (screenHeight - menuHeight) / 2;

    // If the menu doesn't fit, scroll so the selected row stays on screen
    if (menuHeight > screenHeight) {
      // Compute on-screen Y for selectedRow
      int selY = startY + scrollOffset + selectedRow * itemHeight;

      // Scroll up if above top
      if (selY < 0) {
        // Puts the selected row exactly at the top edge.
        scrollOffset = -startY - selectedRow * itemHeight;
      }
      // Scroll down if below bottom
      else if (selY + itemHeight > screenHeight) {
        // Puts the selected row exactly at the bottom edge.
        scrollOffset = screenHeight - itemHeight - startY - selectedRow * itemHeight;
      }
    }

    // Draw each language
    for (int i = 0; i < languages.length; i++) {
      String lang = languages[i][0];
      g.setColor(i == selectedRow ? 0xDB311A : 0xFFFFFF);
      int x = (screenWidth - GameState.font.stringWidth(lang)) / 2;
      int y = startY + scrollOffset + i * itemHeight;
      g.drawString(lang, x, y, 0);
    }

    // draw soft key labels
    Hud.paintArrows(g,true,false);
  }

  
  private static void drawMessage(Graphics g) {
    g.setColor(0x000000);
    g.fillRect(0, 0, screenWidth, screenHeight);
    String msg = GameState.messages[1];
    g.setColor(0xD5D6C0);
    int w = GameState.font.stringWidth(msg);
    g.drawString(msg, (screenWidth-w) / 2, (screenHeight - 14) / 2, 0);
    Hud.paintArrows(g, true, true);
  }
  
  private static void drawLogo(Graphics g) {
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, screenWidth, screenHeight);
    short w=0, h=0;
    // logoFrame is 1-based, so the frame rectangle sits at index logoFrame - 1; without a
    // per-frame rectangle, the sprite size is used to centre it.
    if(logoSprite.frameRects[logoFrame - 1] !=null ) {
      w = logoSprite.frameRects[logoFrame - 1][2];
      h = logoSprite.frameRects[logoFrame - 1][3];
    }
    else {
      w = logoSprite.size[2];
      h = logoSprite.size[3];
    }
    int x = (screenWidth - w) / 2;
    int y = (screenHeight - h) / 2;
    
    // draw sprite shifted 5px left
    logoSprite.drawFrame(g, x + scrollX - 5, y, logoFrame, false);
    
    if(logoFrame == logoSprite.frameCount) {
      g.setColor(0x000000);
    }
    String str = GameState.messages[37];
    // Label goes just below the sprite but is clamped so one font line still fits on screen.
    y = (screenHeight + h) / 2;
    if (y > screenHeight - GameState.font.getHeight()) {
      y = screenHeight - GameState.font.getHeight();
    }
    g.drawString(str, (screenWidth - GameState.font.stringWidth(str)) / 2 + scrollX, y, 0);
  }
   
  public static void fadeIn() {
    GameState.state=8;
    MainCanvas mc = MainCanvas.getInstance();
    // Steps 0x00 to 0xF0 in 16 grey levels, about 30 ms apart; 0xFF is never hit by the loop, so
    // pure white is filled afterwards.
    for (int step = 0; step < 0xFF; step += 0x10) {
      int color = step << 16 | step << 8 | step;
      mc.fillScreen(color);
      GameState.sleep(30);
    }
    mc.fillScreen(0xFFFFFF);
    GameState.state=1;
  }

  public static void fadeOut() {
    GameState.state=9;
    MainCanvas mc = MainCanvas.getInstance();
    // Runs 0xFF, 0xEF, ... down to 0x0F; the next step goes negative, so the last frame is
    // near-black, not 0x000000.
    for (int step = 0xFF; step >= 0; step -= 0x10) {
      int color = step << 16 | step << 8 | step;
      mc.fillScreen(color);
      GameState.sleep(30);
    }
    GameState.state=0;
  }

  public final void commandAction(Command c, Displayable arg1){
    if(c==okCommand){
      keyPressed(-6);
    }
    else if(c==cancelCommand){
      keyPressed(-7);
    }
  }

  /**
   * Blocks the calling thread until FIRE is held, repainting every 30 ms, then restores the
   * previous state.
   */
  public static void scrollUntilKey() {
    int prevState= GameState.state;
    GameState.state=2;
    scrollX=0;
    // keyState is written by key callbacks on another thread, which ends this loop.
    while((MainCanvas.keyState & GameCanvas.FIRE_PRESSED) == 0) {
      scrollX+=4;
      instance.paintNow();
      GameState.sleep(30);
    }
    GameState.state=prevState;
  }
  
  private static void drawScrollingText(Graphics g) {
    int b, r;
    int maxX = screenWidth;
    int half = screenHeight/2;
    int h = GameState.font.getHeight();
    g.setColor(0x000000);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.setColor(0xFFFF00);
    String str = GameState.messages[38];
    int elapsed = scrollX;
    b = screenWidth - elapsed;
    g.drawString(str, b, 0, 0);
    int sup;
    int r1,r2,r3;
    // copy each 2px column of the text line down to a wave around the middle of the screen
    for (int col = maxX - b; col >= -b && (r = b + col) >= 0; col -= 2) {
      if(r < maxX-2) {
        // Three phase-shifted waves advance with scrollX; the blended sum is scaled down by 1024
        // to a small vertical offset around mid-screen.
        r1 = GameState.sinFixed(col*40+elapsed*100);
        r2 = GameState.cosFixed(col*30+elapsed*50);
        r3 = GameState.sinFixed(col*100+elapsed*150);
        sup = GameState.multiply(r1,r2) * 32;
        sup += r3 * 8;
        sup >>=10;
        // Copies from the top text line, so the line must be drawn at y=0 first. The host's
        // copyArea refuses anchor 0, so TOP|LEFT is named.
        g.copyArea(r, 0, 2, h, r, half+sup, Graphics.TOP | Graphics.LEFT);
      }
    }
    g.setColor(0x000000);
    // Blanks the source line after copying so only the waved copy stays visible.
    g.fillRect(0,0,maxX,h);
  }

  // Toggle overlay visibility
  public static void toggleOverlay() {
    // Ignores toggles within 150 ms of the last one, so a held or repeated key does not flip the
    // overlay back and forth.
    if (System.currentTimeMillis() - lastToggleTime < 150L) {
      return;
    }
    lastToggleTime = System.currentTimeMillis();
    GameState.overlayVisible = !GameState.overlayVisible;
    // immediate repaint so the overlay appears/disappears at once
    MainCanvas.getInstance().paintNow();
  }

}
