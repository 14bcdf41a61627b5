import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator with no window, a new start for each test, and drives it as
 * the phone does: keys go through the emulator's event queue, and each tick is the game loop's
 * step on the shown canvas, followed by the paint it asks for. The loop itself is paused, so the
 * test sets the pace.
 */
public abstract class GameTest {
    /**
     * The arrow and soft keys use the device's negative codes. STAR, POUND and FIVE are the MIDP
     * codes of '*', '#' and '5'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6,
            RIGHT_SOFT = -7, STAR = 42, POUND = 35, FIVE = 53;
    static GenghisKhan_N60 midlet;
    static List<String> played = new ArrayList<>();

    @Before
    public void startGame() throws Exception {
        if (midlet == null) {
            // The first test starts the emulator. Later tests destroy the MIDlet and start a new
            // one in the same emulator.
            Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "240", "320",
                    "--propertiesjad", "GenghisKhan_N60.jad", "GenghisKhan_N60"});
        } else {
            midlet.destroyApp(true);
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        midlet = (GenghisKhan_N60) MIDletBridge.getCurrentMIDlet();
        // Pausing ends the game loop, so only tick() steps the game. The 60 ms wait outlasts the
        // loop's 50 ms sleep, so a loop already running sees the change and stops.
        midlet.pauseApp();
        Thread.sleep(60);
        settle();
    }

    /** Runs the code on the emulator's event thread, after every event queued so far. */
    static void onEventThread(Runnable code) throws Exception {
        // A failure on the event thread is kept and rethrown here, so it fails the test instead of
        // being lost.
        Throwable[] failure = new Throwable[1];
        CountDownLatch done = new CountDownLatch(1);
        midlet.display.callSerially(() -> {
            try {
                code.run();
            } catch (Throwable e) {
                failure[0] = e;
            }
            done.countDown();
        });
        // A blocked event thread fails the test after 10 s instead of hanging it.
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("the emulator's event thread does not answer");
        }
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    /** Waits until the emulator has handled every event queued so far, paints included. */
    static void settle() throws Exception {
        // There are three passes, because handling one event or paint can queue more.
        // serviceRepaints runs the pending paints of the shown canvas.
        for (int i = 0; i < 3; i++) {
            onEventThread(() -> { });
            Displayable shown = midlet.display.getCurrent();
            if (shown instanceof Canvas) {
                ((Canvas) shown).serviceRepaints();
            }
        }
    }

    static void press(int... keys) throws Exception {
        for (int key : keys) {
            // Each key is pressed, released and settled before the next one.
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
            settle();
        }
    }

    static void hold(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        settle();
    }

    static void release(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        settle();
    }

    /** A command of a form, as the phone's soft key gives it. */
    static void command(Command command, Displayable form) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(command, form);
        settle();
    }

    /** Waits, with the game loop running, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws Exception {
        // This waits at most 100 times 50 ms, about 5 s.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** n steps of the game loop on whichever canvas is shown. */
    static void tick(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            // This is the game loop's step without the scorecard connect. It runs on the event
            // thread so it never overlaps key handling.
            onEventThread(() -> {
                Displayable shown = midlet.display.getCurrent();
                if (shown == midlet.menuCanvas) {
                    midlet.menuCanvas.tick();
                } else if (shown == midlet.battleCanvas) {
                    midlet.battleCanvas.tick();
                }
            });
            settle();
        }
    }

    /** A paint of the shown canvas into an image of the screen's size; a failure fails the test. */
    static Image frame() throws Exception {
        Image image = Image.createImage(midlet.screenWidth, midlet.screenHeight);
        onEventThread(() -> {
            if (midlet.display.getCurrent() == midlet.menuCanvas) {
                // The canvas paints straight into the image, not to the display.
                midlet.menuCanvas.paint(image.getGraphics());
            } else {
                midlet.battleCanvas.paint(image.getGraphics());
            }
        });
        return image;
    }

    static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte.
        return pixel[0] & 0xffffff;
    }

    static int screen() {
        return GenghisKhan_N60.screen;
    }

    /** From the start: the loading bar, the intro, and select. */
    static void toMainMenu() throws Exception {
        for (int i = 0; i < 30 && screen() == 0; i++) {
            tick(1);
        }
        // Screen 1, the intro, waits for select.
        if (screen() == 1) {
            press(SELECT);
        }
        assertEquals(2, screen());
    }

    /** From the main menu: moves down to the entry and selects it. */
    static void choose(int entry) throws Exception {
        for (int i = 0; i < 7 && midlet.menuCanvas.mainMenuIndex != entry; i++) {
            press(DOWN);
        }
        press(SELECT);
    }

    /** Start Game, the story, the level choice, the level's intro, and select starts play. */
    static BattleCanvas startLevel(int level) throws Exception {
        toMainMenu();
        choose(0);
        press(SELECT);
        // levelIndex counts from 0, and at most three DOWNs reach any level.
        for (int i = 0; i < 3 && midlet.menuCanvas.levelIndex != level - 1; i++) {
            press(DOWN);
        }
        press(SELECT);
        tick(1);
        press(FIVE);
        return midlet.battleCanvas;
    }

    /** A player that only notes when it is started. */
    static Player recorder(String sound) {
        // Every call returns null, so only Player methods with a void or object result may be
        // called on it. A primitive result would fail on the null.
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[]{Player.class},
                (player, method, args) -> {
                    if (method.getName().equals("start")) {
                        played.add(sound);
                    }
                    return null;
                });
    }

    static void recordSounds() {
        played.clear();
        midlet.shootSound = recorder("shot");
        midlet.cannonSound = recorder("cannon");
        midlet.explosionSound = recorder("explosion");
    }

    /** A private field of the game, for the values the tests set up or read. */
    static Field field(String name) throws Exception {
        Field field = BattleCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
