/*
 * Drives the game midlet through the GameTest helpers and checks its start screens, the saving of
 * the last level index, and exit from the main menu, reading the menu canvas fields directly after
 * ticks and key presses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest extends GameTest {

    @Test
    public void loadingBarFillsThenIntroThenSelectOpensTheMainMenu() throws Exception {
        assertEquals(0, screen());
        assertSame(midlet.menuCanvas, midlet.display.getCurrent());
        int progress = midlet.menuCanvas.loadProgress;
        tick(1);
        assertEquals(progress + 5, midlet.menuCanvas.loadProgress);
        // Allows up to 24 more ticks for the screen to leave 0; at 5 per tick that is 120 more
        // progress units.
        for (int i = 0; i < 24 && screen() == 0; i++) {
            tick(1);
        }
        assertEquals(1, screen());
        press(SELECT);
        assertEquals(2, screen());
        tick(1);
        assertNull(midlet.menuCanvas.introImage);
    }

    @Test
    public void progressSavedInBattleIsReadBackByTheNextStart() throws Exception {
        startLevel(2);
        midlet.menuCanvas.lastLevelIndex = 0;
        // The index is cleared first, so reading 1 afterwards can only come from the press of
        // FIVE.
        press(FIVE);
        assertEquals(1, midlet.menuCanvas.lastLevelIndex);
        startGame();
        assertEquals(1, midlet.menuCanvas.lastLevelIndex);
        midlet.menuCanvas.lastLevelIndex = 2;
        midlet.saveProgress();
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        // Keeps the running instance so the check below compares against it.
        GenghisKhan_N60 game = midlet;
        toMainMenu();
        choose(6);
        onEventThread(midlet.menuCanvas::tick);
        // Polls at most 50 times at 100 ms, about five seconds, until the bridge stops reporting
        // that instance.
        for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == game; i++) {
            Thread.sleep(100);
        }
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }
}
