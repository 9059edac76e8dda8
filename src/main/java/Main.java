/*
 * Runs a MIDlet whose single background thread drives the whole game as a series of blocking
 * loops: language choice, a music on/off prompt, a sliding logo, then an endless cycle of menu,
 * puzzle rounds and high-score entry. Each loop sets GameState.state, polls MainCanvas.keyState,
 * repaints and sleeps or throttles to about 30 ms, so the screen shown is chosen by shared static
 * state rather than by callbacks. startApp starts the thread only while instance is null and
 * otherwise resumes. pauseApp and resumeGame stop music or suspend the puzzle depending on the
 * current state.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

// Entry point and main game loop

public class Main extends MIDlet implements Runnable {

	/**
	 * Set by the first startApp and cleared by destroyApp; startApp uses it to tell a first start
	 * from a resume.
	 */
	public static Main instance = null;
	private Thread thread;
	/**
	 * Left, up, right, down repeated three times, matched one step per frame against the held keys
	 * by checkCode.
	 */
	private static int[] codeSequence = { GameCanvas.LEFT_PRESSED, GameCanvas.UP_PRESSED, GameCanvas.RIGHT_PRESSED, GameCanvas.DOWN_PRESSED,
		GameCanvas.LEFT_PRESSED, GameCanvas.UP_PRESSED, GameCanvas.RIGHT_PRESSED, GameCanvas.DOWN_PRESSED,
		GameCanvas.LEFT_PRESSED, GameCanvas.UP_PRESSED, GameCanvas.RIGHT_PRESSED, GameCanvas.DOWN_PRESSED };
	private static int codeIndex = 0;

	public final void startApp() throws MIDletStateChangeException {
		if (instance == null) {
			instance = this;
			GameState.random = new Random();
			thread = new Thread(this);
			thread.start();
			// The thread is started before its priority is set.
			thread.setPriority(Thread.NORM_PRIORITY);
		} else {
			resumeGame();
		}
		// Cleared on both paths, after resumeGame has already seen paused as true and done its
		// work.
		GameState.paused = false;
	}

	public final void pauseApp() {
		pauseGame();
	}

	public final void destroyApp(boolean forced) {
		instance = null;
		thread = null;
		Display.getDisplay(this).setCurrent(null);
		this.notifyDestroyed();
	}

	/**
	 * Does nothing if already paused. Clearing keyState stops a key held at pause time from acting
	 * after resume.
	 */
	public static void pauseGame() {
		if (GameState.paused) return;
		MainCanvas.keyState = 0;
		if (GameState.state == 4) {
			if (Hud.titleMusic != null && GameState.musicOn)
				Hud.titleMusic.stopIfCurrent();
		} else if (GameState.state == 6 && PhotoPuzzleGame.state == 5) {
			PhotoPuzzleGame.setState(7);
		}
		GameState.paused = true;
	}

	public static void resumeGame() {
		if (!GameState.paused) return;
		MainCanvas.keyState = 0;
		if (GameState.state == 4 && Hud.titleMusic != null && GameState.musicOn)
			Hud.titleMusic.play(false, (byte) 10);
		if (GameState.state == 6) {
			// Rebuilds the deadline from the time that was left, so the paused period is not
			// counted; with 12000 ms left, the new deadline falls 12 s after resume.
			PhotoPuzzleGame.deadlineMillis = System.currentTimeMillis() + PhotoPuzzleGame.remainingMillis;
			if (PhotoPuzzleGame.state == 5)
				PhotoPuzzleGame.setState(7);
		}
		GameState.paused = false;
	}

	/**
	 * Runs once per frame while a key is held. A match advances the index and a miss steps it back
	 * one, with a floor of 0. Holding LEFT therefore moves 0, 1, 0, 1 on successive frames. Twelve
	 * matches in a row trigger scrollUntilKey.
	 */
	private static void checkCode() {
		if (MainCanvas.keyState == 0) return;
		if ((MainCanvas.keyState & codeSequence[codeIndex]) != 0)
			codeIndex++;
		else
			codeIndex--;
		if (codeIndex < 0) codeIndex = 0;
		if (codeIndex >= codeSequence.length) {
			codeIndex = 0;
			MainCanvas.scrollUntilKey();
		}
	}

	private static void chooseLanguage() {
		GameState.state = 12;
		Hud.loadMenuButtons();
		// With a single language the loop is skipped, and the current selectedRow picks the
		// messages.
		if (MainCanvas.languages.length > 1) {
			MainCanvas canvas = MainCanvas.getInstance();
			int delay = 0;
			// Either confirm bit (GAME_A or FIRE) ends the language choice; up and down wrap around
			// the list.
			while ((MainCanvas.keyState & GameCanvas.GAME_A_PRESSED) == 0 && (MainCanvas.keyState & GameCanvas.FIRE_PRESSED) == 0) {
				// After a move, delay blocks repeats for 5 frames, about 150 ms at the 30 ms
				// sleep.
				if (delay <= 0) {
					if ((MainCanvas.keyState & GameCanvas.UP_PRESSED) != 0) {
						MainCanvas.selectedRow--;
						if (MainCanvas.selectedRow < 0)
							MainCanvas.selectedRow = MainCanvas.languages.length - 1;
						delay = 5;
					} else if ((MainCanvas.keyState & GameCanvas.DOWN_PRESSED) != 0) {
						MainCanvas.selectedRow++;
						if (MainCanvas.selectedRow >= MainCanvas.languages.length)
							MainCanvas.selectedRow = 0;
						delay = 5;
					} else {
						delay = 0;
					}
				} else { delay--; }
				canvas.paintNow();
				GameState.sleep(30L);
			}
			GameState.state = 0;
			canvas.fillScreen(0);
		}
		// Column 1 of the chosen language row is passed to loadMessages.
		GameState.loadMessages(MainCanvas.languages[MainCanvas.selectedRow][1]);
		MainCanvas.keyState = 0;
	}

	private static void waitForChoice() {
		GameState.state = 7;
		MainCanvas canvas = MainCanvas.getInstance();
		while (true) {
			// The loop ends only on a confirm key, which turns music on, or on GAME_B, which turns
			// it off.
			if ((MainCanvas.keyState & GameCanvas.GAME_A_PRESSED) != 0 || (MainCanvas.keyState & GameCanvas.FIRE_PRESSED) != 0) {
				GameState.musicOn = true;
				break;
			}
			if ((MainCanvas.keyState & GameCanvas.GAME_B_PRESSED) != 0) {
				GameState.musicOn = false;
				break;
			}
			canvas.paintNow();
			GameState.sleep(30L);
		}
		GameState.state = 0;
		canvas.fillScreen(0);
	}

	private static void showLogo(boolean last) {
		MainCanvas.toggleOverlay();
		ResourceLoader.reset(-1);
		try {
			MainCanvas.logoSprite = ResourceLoader.loadSprite("/logo.s2");
		} catch (IOException e) { }
		GameState.overlayVisible = false;
		MainCanvas.fadeIn();
		GameState.state = 11;
		MainCanvas canvas = MainCanvas.getInstance();
		// With last set, only the final frame is shown. Otherwise each frame from 1 to frameCount
		// slides in from the right, holds 1.5 s at 0, then slides out to the left.
		for (int i = last ? MainCanvas.logoSprite.frameCount : 1; i <= MainCanvas.logoSprite.frameCount; i++) {
			MainCanvas.scrollX = MainCanvas.screenWidth;
			MainCanvas.logoFrame = i;
			// With a screen 240 wide, steps are 20 until scrollX drops below 80, then scrollX/4,
			// but never below 8.
			while (MainCanvas.scrollX > -MainCanvas.screenWidth) {
				if (MainCanvas.scrollX > 0) {
					// Each step covers a quarter of the remaining distance, at least 8 and at most
					// 20, so the logo slows as it nears the centre.
					MainCanvas.scrollX -= Math.min(Math.max(MainCanvas.scrollX / 4, 8), 20);
					if (MainCanvas.scrollX <= 0) {
						MainCanvas.scrollX = 0;
						GameState.sleep(1500L);
					}
				} else {
					MainCanvas.scrollX -= Math.min(Math.max(-MainCanvas.scrollX / 4, 8), 20);
				}
				canvas.paintNow();
				GameState.sleep(30L);
			}
		}
		MainCanvas.fadeOut();
		MainCanvas.logoSprite = null;
	}

	private static void enterName() {
		MainCanvas canvas = MainCanvas.getInstance();
		LevelTable.open();
		// Phase 3 marks the end of name entry, and advance moves the phases along.
		while (LevelTable.phase != 3) {
			long t = System.currentTimeMillis();
			LevelTable.advance();
			canvas.paintNow();
			GameState.throttle(t, System.currentTimeMillis(), 30);
		}
		LevelTable.close();
	}

	public final void run() {
		GameState.state = 0;
		MainCanvas canvas = MainCanvas.getInstance();
		canvas.setFullScreenMode(true);
		Display display = Display.getDisplay(this);
		display.setCurrent(canvas);
		GameState.sleep(1000L);
		while (display.getCurrent() != canvas) Thread.yield();
		MainCanvas.updateSize();
		chooseLanguage();
		canvas.fillScreen(0);
		GameState.reset();
		waitForChoice();
		boolean recorded = false;
		showLogo(false);
		while (true) {
			// After a new high score the menu opens on the high-score page (menu 2) rather than 0.
			Hud.enterMenu(recorded ? 2 : 0);
			recorded = false;
			// Hud state 8 means the menu has closed with a choice in currentMenu.
			while (Hud.state != 8) {
				long t = System.currentTimeMillis();
				Hud.update();
				checkCode();
				canvas.paintNow();
				GameState.throttle(t, System.currentTimeMillis(), 30);
			}
			GameState.state = 0;
			Hud.release();
			// The exit menu (type 3) shows the final logo frame and then exits the application.
			if (Hud.menuTypes[Hud.currentMenu] == 3) {
				showLogo(true);
				destroyApp(false);
				return;
			}
			PhotoPuzzleGame.loadAssets();
			int round = 0;
			// Puzzle state 12 ends a won round and moves to the next round index; state 9 ends the
			// game.
			while (PhotoPuzzleGame.state != 9) {
				PhotoPuzzleGame.startRound(round);
				while (PhotoPuzzleGame.state != 9 && PhotoPuzzleGame.state != 12) {
					long t = System.currentTimeMillis();
					PhotoPuzzleGame.update();
					checkCode();
					canvas.paintNow();
					GameState.throttle(t, System.currentTimeMillis(), 30);
				}
				if (PhotoPuzzleGame.state == 12)
					round++;
			}
			PhotoPuzzleGame.unloadAssets();
			boolean advance = false;
			// With 10 scores saved and 500 the lowest, a score of 500 qualifies and 499 does not.
			advance |= LevelTable.entryCount < 10;
			// Any score qualifies while fewer than 10 are saved, but a score of zero never does;
			// otherwise the score must reach the lowest one saved.
			advance |= LevelTable.entryCount > 0 && PhotoPuzzleGame.score >= LevelTable.scores[LevelTable.entryCount - 1];
			advance &= PhotoPuzzleGame.score > 0;
			if (advance) {
				enterName();
				// The score is recorded and then saved, so the table keeps it.
				LevelTable.record(PhotoPuzzleGame.score, LevelTable.enteredName);
				LevelTable.save();
				recorded = true;
			}
		}
	}
}
