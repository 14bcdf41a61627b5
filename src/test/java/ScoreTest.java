/*
 * Runs the score flows against a local ScoreServer on port 8765, which is started before each test
 * and stopped after it. The flows are the global scorecard fetching the list, the failure text
 * when the server is down, submitting a name after a game and getting the server's message back,
 * the local top five when the player declines the server, and GameCanvas.loadScores reading a
 * reply. GameTest pauses the game loop, so tests that need the scorecard's connect call startApp
 * to run the loop again and then wait for its result.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ScoreTest extends GameTest {
    ScoreServer server;

    @Before
    public void startServer() throws Exception {
        server = new ScoreServer(8765);
    }

    @After
    public void stopServer() {
        server.server.stop(0);
    }

    /** A game of level 1 that ends with health used up, on to "Submit your score". */
    static void finishGame(int kills) throws Exception {
        BattleCanvas battle = startLevel(1);
        battle.killed = kills;
        battle.hitProgress = 150;
        // Damage of 150 ends the level, and two ticks and two SELECTs pass screen 9 and the
        // totals.
        tick(2);
        press(SELECT, SELECT);
        assertEquals(13, screen());
    }

    @Test
    public void globalScorecardContinueShowsTheServersListOnTopScore() throws Exception {
        server.record("Batu", 4200);
        toMainMenu();
        choose(4);
        // LEFT_SOFT on screen 24 opens the global scorecard with a fetch waiting.
        press(LEFT_SOFT);
        assertSame(midlet.scorecardForm, midlet.display.getCurrent());
        // Since display is already set, startApp only starts a new loop, and that loop's call to
        // connect fetches the list and shows screen 23.
        midlet.startApp();
        waitFor(() -> screen() == 23 && midlet.display.getCurrent() == midlet.menuCanvas);
        assertEquals("Batu", midlet.menuCanvas.topNames[0]);
        assertEquals(4200, midlet.menuCanvas.topScores[0]);
    }

    @Test
    public void globalScorecardSaysSoWhenTheServerIsDownAndBackReturns() throws Exception {
        server.server.stop(0);
        toMainMenu();
        choose(4);
        // STAR opens the scorecard here just as LEFT_SOFT does above.
        press(STAR);
        midlet.startApp();
        waitFor(() -> midlet.scorecardForm.status.getText().startsWith("Could not connect"));
        // Back goes through commandAction to showMenu(2).
        command(midlet.backCommand, midlet.scorecardForm);
        assertEquals(2, screen());
        assertSame(midlet.menuCanvas, midlet.display.getCurrent());
    }

    @Test
    public void submitYesSendsNameAndTotalThenShowsTheMessageAndTheList() throws Exception {
        server.record("Batu", 4200);
        finishGame(7);
        // LEFT_SOFT on the submit question chooses the score server, so OK on the name form then
        // gives the scorecard mode 2, a send.
        press(LEFT_SOFT);
        assertTrue(midlet.menuCanvas.submitGlobal);
        assertSame(midlet.scoreForm, midlet.display.getCurrent());
        midlet.nameField.setString("Ogedei");
        command(midlet.okCommand, midlet.scoreForm);
        midlet.startApp();
        waitFor(() -> midlet.display.getCurrent() == midlet.messageForm);
        // The server ranks 7 below Batu's 4200, second of two, and the list it returns puts Ogedei
        // at index 1.
        assertEquals("Ogedei, your score 7 is ranked 2 of 2.", midlet.serverMessage);
        command(midlet.okCommand, midlet.messageForm);
        assertEquals(23, screen());
        assertEquals("Ogedei", midlet.menuCanvas.topNames[1]);
        assertEquals(7, midlet.menuCanvas.topScores[1]);
    }

    @Test
    public void submitNoPutsATotalAboveTheFifthIntoTheLocalTopFiveInOrder() throws Exception {
        finishGame(25);
        GameCanvas menu = midlet.menuCanvas;
        // Only the first five scores are set, and slot 5 keeps the total of 25; moving up, 25
        // passes 10 and 20 and stops below 30, so it lands at index 3 and D and E shift down.
        System.arraycopy(new int[]{50, 40, 30, 20, 10}, 0, menu.topScores, 0, 5);
        // POUND declines the server, so the entry stays local.
        press(POUND);
        assertFalse(menu.submitGlobal);
        assertSame(midlet.scoreForm, midlet.display.getCurrent());
        midlet.nameField.setString("Tolui");
        command(midlet.okCommand, midlet.scoreForm);
        assertEquals(23, screen());
        assertArrayEquals(new String[]{"A", "B", "C", "Tolui", "D", "E"}, menu.topNames);
        assertArrayEquals(new int[]{50, 40, 30, 25, 20, 10}, menu.topScores);
    }

    @Test
    public void submitNoWithATotalBelowAllFiveReturnsToTheMainMenu() throws Exception {
        finishGame(5);
        System.arraycopy(new int[]{50, 40, 30, 20, 10}, 0, midlet.menuCanvas.topScores, 0, 5);
        // RIGHT_SOFT with a total below all five goes straight back to the main menu without
        // asking for a name.
        press(RIGHT_SOFT);
        assertEquals(2, screen());
        assertSame(midlet.menuCanvas, midlet.display.getCurrent());
    }

    @Test
    public void loadScoresReadsSixEntriesAndTheMessageWhenOneFollows() throws Exception {
        GameCanvas menu = midlet.menuCanvas;
        // The reply is read as six name and score pairs between varied separators, and with no
        // message serverMessage stays null; the second reply adds a message after $, which the
        // test expects whole, & included.
        menu.loadScores("A@9/B*8~C^7(D)6!E#5%F&4");
        assertArrayEquals(new String[]{"A", "B", "C", "D", "E", "F"}, menu.topNames);
        assertArrayEquals(new int[]{9, 8, 7, 6, 5, 4}, menu.topScores);
        assertNull(midlet.serverMessage);
        menu.loadScores("G@3/H*3~I^2(J)2!K#1%L&1$Well done, G & L!");
        assertEquals("L", menu.topNames[5]);
        assertEquals(1, menu.topScores[5]);
        assertEquals("Well done, G & L!", midlet.serverMessage);
    }
}
