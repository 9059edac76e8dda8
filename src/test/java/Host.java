import java.io.File;
import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Test helper: MicroEmulator headless at 240x320. The test class is loaded by the host's MIDlet
 * class loader, as the game's own classes are, so both see the same static state and resources.
 * Runner hosts this idle MIDlet, for tests that step the game's classes themselves; MainRunner
 * starts the game's own MIDlet.
 */
public class Host extends MIDlet {

    public static class Runner extends BlockJUnit4ClassRunner {
        public Runner(Class<?> testClass) throws Exception {
            super(load(testClass, "Host"));
        }
    }

    public static class MainRunner extends BlockJUnit4ClassRunner {
        public MainRunner(Class<?> testClass) throws Exception {
            super(load(testClass, "Main"));
        }
    }

    private static Class<?> load(Class<?> testClass, String midlet) throws Exception {
        // The emulator starts before the test class loads, with both the game's and the tests'
        // class paths on the MIDlet class path.
        Headless.main(new String[] {"--appclasspath", where(GameState.class), "--appclasspath", where(Host.class),
            "--appclassloader", "delegating", "--resizableDevice", "240", "320", midlet});
        // The loader of the MIDlet just started is the one holding the game's classes.
        MIDletClassLoader loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // JUnit's own types stay with the runner's class loader.
        String[] shared = {"org.junit.Test", "org.junit.Test$None", "org.junit.Assert", "org.junit.Before",
            "org.junit.FixMethodOrder", "org.junit.runners.MethodSorters", "org.junit.runner.RunWith",
            "Host$Runner", "Host$MainRunner"};
        for (int i = 0; i < shared.length; i++) loader.disableClassPreporcessing(shared[i]);
        // Loaded here, the test class shares the game's static fields.
        return loader.loadClass(testClass.getName());
    }

    private static String where(Class<?> c) throws Exception {
        // This is the directory or jar the class came from.
        return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    /** What Main.run sets up before the menu: full screen, the font, English text, the saved table. */
    public static void setUp() {
        // A fixed seed gives the same tile layout every run.
        GameState.random = new Random(7);
        MainCanvas.getInstance().setFullScreenMode(true);
        // This runs before reset, which sizes the screen image from these dimensions.
        MainCanvas.updateSize();
        MainCanvas.getInstance().paintNow();
        // The language is loaded first, as reset expects to run after it.
        GameState.loadMessages("/strings_en.txt");
        GameState.reset();
        // This acts as if the sound question had been answered yes.
        GameState.musicOn = true;
        Hud.loadMenuButtons();
    }

    /** A private static field of a game class. */
    public static Object get(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** One frame of the menu or of play, as Main's loops run it. */
    public static void frame(int keys) {
        MainCanvas.keyState = keys;
        // State 6 is stepped by the puzzle, and every other state by Hud.
        if (GameState.state == 6) PhotoPuzzleGame.update(); else Hud.update();
        MainCanvas.getInstance().paintNow();
    }

    /** A key down for one frame, then up while the screen settles. */
    public static void press(int keys) {
        frame(keys);
        // Ten idle frames release the key, so the next press counts as new, and let the screen
        // move on.
        for (int i = 0; i < 10; i++) frame(0);
    }

    protected void startApp() { }
    protected void pauseApp() { }
    protected void destroyApp(boolean unconditional) { }
}
