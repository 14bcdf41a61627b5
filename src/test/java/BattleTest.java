/*
 * Plays the battle levels through the menus and the emulator's key queue, then sets BattleCanvas
 * fields directly to stage each case: riders under the sight, a soldier beside it, the cannonball
 * on the flag or on the player's cannon, the clock at its last unit, or health used up. Each test
 * then runs ticks or a single paint and checks kills, damage, scores, the sounds started, pixels
 * and the screen number the menu canvas moves to. Private fields are reached by reflection through
 * field, and GameTest restarts the MIDlet before each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BattleTest extends GameTest {

    /** Sets up the level's end: the kills, and the frame on which the last time unit runs out. */
    static void timeRunsOut(BattleCanvas battle, int kills) throws Exception {
        battle.killed = kills;
        battle.timeLeft = 1;
        battle.frame = 39;
        tick(1);
        // State 1 is the end of the level; callers then press SELECT to reach the screen that the
        // kills earn.
        assertEquals(1, battle.state);
    }

    @Test
    public void startGameShowsTheStoryThenTheLevelChoiceThenTheLevelIntroUntilSelect() throws Exception {
        toMainMenu();
        choose(0);
        assertEquals(20, screen());
        press(SELECT);
        assertEquals(3, screen());
        // UP from the first level wraps round to the third, index 2, and two DOWNs then go 2, 0,
        // 1.
        press(UP);
        assertEquals(2, midlet.menuCanvas.levelIndex);
        press(DOWN, DOWN);
        assertEquals(1, midlet.menuCanvas.levelIndex);
        press(SELECT);
        BattleCanvas battle = midlet.battleCanvas;
        assertSame(battle, midlet.display.getCurrent());
        // The battle's level is the chosen index plus one.
        assertEquals(2, battle.level);
        // Until FIVE is pressed, the level's intro holds play, so three ticks leave the frame at
        // 0.
        tick(3);
        assertEquals(0, battle.state);
        assertEquals(0, battle.frame);
        press(FIVE);
        tick(1);
        assertEquals(1, battle.frame);
    }

    @Test
    public void levelOneRiderUnderTheSightDiesOnTheShotAndTimeOutWithFewKillsEndsTheGame() throws Exception {
        BattleCanvas battle = startLevel(1);
        recordSounds();
        // Every other rider is set to state 0 at x 100 with no drift, which leaves rider 0 as the
        // only one in state 1.
        Arrays.fill(battle.enemyStates, 0);
        Arrays.fill(battle.enemyX, 100);
        Arrays.fill(battle.enemyDrift, 0);
        // The hit is tested on the fifth frame after the shot, when frameIndex has gone 0 to 5 and
        // the sight stands 3 px right of and 15 px above the rider's position.
        battle.frameIndex = 0;
        battle.enemyStates[0] = 1;
        battle.enemyX[0] = battle.playerX - 3;
        battle.enemyY[0] = battle.playerY + 15;
        press(FIVE);
        // The shot sound starts on the key press itself, before any tick.
        assertEquals(Collections.singletonList("shot"), played);
        tick(4);
        assertEquals(0, battle.killed);
        tick(1);
        assertEquals(1, battle.killed);
        assertEquals(1, battle.totalKills);

        // The test expects a rider in state 2 to add one point to hitProgress on the tick that
        // follows frame 19.
        battle.enemyStates[1] = 2;
        battle.frame = 19;
        tick(1);
        assertEquals(1, battle.hitProgress);

        // One kill is too few to win, so the level ends on screen 444 and then goes to the score
        // entry, screen 13, with that kill as the total.
        timeRunsOut(battle, 1);
        assertEquals(1, battle.totalScore);
        press(SELECT);
        tick(1);
        assertEquals(444, screen());
        press(SELECT);
        assertEquals(13, screen());
    }

    @Test
    public void levelTwoCameraScrollsAtTheEndsOfTheSightsRangeAndAShotSoldierDiesOnce() throws Exception {
        BattleCanvas battle = startLevel(2);
        // Fourteen ticks of RIGHT scroll only the camera, to 112, while the sight stays at 120;
        // the fifteenth tick moves the sight 8 px instead.
        hold(RIGHT);
        tick(14);
        assertEquals(112, battle.cameraX);
        assertEquals(120, battle.playerX);
        tick(1);
        assertEquals(128, battle.playerX);
        release(RIGHT);
        // Going back, the first LEFT tick returns the sight to 120, and only the second scrolls
        // the camera, from 112 to 104.
        hold(LEFT);
        tick(2);
        assertEquals(120, battle.playerX);
        assertEquals(104, battle.cameraX);
        release(LEFT);

        battle.frame = 0;
        // Soldier 0 alone is in state 1; the rest take state 4, the state the shot soldier is
        // expected to end in.
        Arrays.fill(battle.enemyStates, 4);
        battle.enemyStates[0] = 1;
        // Enemy positions are in scene coordinates, so cameraX is added to the on-screen sight;
        // this puts the soldier 1 px right of and 1 px below it.
        battle.enemyX[0] = battle.playerX + 1 + battle.cameraX;
        battle.enemyY[0] = battle.playerY + 1;
        press(FIVE);
        // Three ticks after the shot the soldier still stands; by eight ticks it has died, and
        // killed staying at 1 shows the death was counted once.
        tick(3);
        assertEquals(1, battle.enemyStates[0]);
        tick(5);
        assertEquals(1, battle.killed);
        assertEquals(4, battle.enemyStates[0]);
    }

    @Test
    public void levelThreeAngleThenPowerLockOnSelectAndTheWindCarriesTheBallUnlessPaused() throws Exception {
        BattleCanvas battle = startLevel(3);
        // The wind is set so that it adds the 6 px a step counted below.
        field("windForce").setInt(battle, 600000);
        tick(2);
        assertEquals(51, field("aimAngle").getInt(battle));
        // The first FIVE locks the angle at 51, two more ticks find the power at 12, and the
        // second FIVE locks that power.
        press(FIVE);
        tick(2);
        assertEquals(51, field("aimAngle").getInt(battle));
        assertEquals(12, field("aimPower").getInt(battle));
        press(FIVE);
        // The three ticks give the ball two steps: 15 px of flight plus 2 × 6 px of wind brings
        // playerX, which tracks the ball here, to 27.
        tick(3);
        assertEquals(12, field("aimPower").getInt(battle));
        // At 51 degrees and power 12 the ball covers 755184 / 100000 px a step, 15 px in two
        // steps without wind; the wind adds 6 px a step.
        assertEquals(27, battle.playerX);
        // A pause holds the ball where it is.
        press(POUND);
        tick(3);
        assertEquals(27, battle.playerX);
    }

    @Test
    public void levelThreeBallOnTheFlagWinsWithFiftyBonusPointsAndGoesOnToTheScores() throws Exception {
        BattleCanvas battle = startLevel(3);
        recordSounds();
        // Two FIVEs in a row lock the angle and then the power, which fires the ball.
        press(FIVE, FIVE);
        tick(3);
        // The flag is placed on the ball, and a single paint with no tick finds the hit and sets
        // the flag's state to 2.
        battle.enemyX[0] = battle.playerX + battle.cameraX;
        battle.enemyY[0] = battle.playerY;
        frame();
        assertEquals(2, battle.enemyStates[0]);
        // Three ticks later the level is over, its whole score is the 50 bonus, and the cannon
        // sound has played before the explosion.
        tick(3);
        assertEquals(1, battle.state);
        assertEquals(50, battle.bonusScore);
        assertEquals(50, battle.totalScore);
        assertEquals(Arrays.asList("cannon", "explosion"), played);
        press(SELECT);
        tick(1);
        // A won third level leads to screen 10 and then to the score entry.
        assertEquals(10, screen());
        press(SELECT);
        assertEquals(13, screen());
    }

    @Test
    public void levelThreeEnemyShotOnThePlayersCannonAddsTwentyDamageAndEightyEndsTheGameWithTheKillsCounted() throws Exception {
        BattleCanvas battle = startLevel(3);
        press(FIVE, FIVE);
        // The wait for the enemy's turn is capped at 300 ticks, so a turn that never comes fails
        // the assert instead of hanging.
        for (int i = 0; i < 300 && !battle.defending; i++) {
            tick(1);
        }
        assertTrue(battle.defending);
        tick(3);
        // The player's cannon stands at x 0 of the scene, 200 down; the ball comes down on it.
        battle.playerX = 10 - battle.cameraX;
        battle.playerY = 196;
        // The hit on the cannon is found in the paint: one frame adds 20 damage.
        frame();
        assertEquals(20, battle.hitProgress);

        // As in levels 1 and 2, health used up counts the level's kills in the total.
        battle.killed = 2;
        // 80 is four such hits, 4 × 20, the damage the test's name says ends the game.
        battle.hitProgress = 80;
        frame();
        assertEquals(2, battle.totalScore);
        // The next tick moves to screen 9, the same screen that health used up leads to in level
        // 1.
        tick(1);
        assertEquals(9, screen());
    }

    @Test
    public void poundPausesAndPlayStandsStillUntilPoundAgain() throws Exception {
        BattleCanvas battle = startLevel(1);
        tick(2);
        int frame = battle.frame;
        press(POUND);
        assertTrue(battle.paused);
        tick(5);
        assertEquals(frame, battle.frame);
        // The right soft key also resumes play, and the frame moves one step before any tick.
        press(RIGHT_SOFT);
        assertEquals(frame + 1, battle.frame);
    }

    @Test
    public void pauseMenuContinueAndMainMenuThenContinueResumeWherePlayStood() throws Exception {
        BattleCanvas battle = startLevel(1);
        tick(3);
        // STAR followed by a tick opens the pause menu, screen 100.
        press(STAR);
        tick(1);
        assertEquals(100, screen());
        // Continue shows the battle again, and its first paint goes on from frame 3.
        press(SELECT);
        assertSame(battle, midlet.display.getCurrent());
        assertEquals(4, battle.frame);

        // The left soft key also leads to the pause menu; two DOWNs reach its main-menu entry,
        // after which the main menu's first entry reads Continue.
        press(LEFT_SOFT);
        tick(1);
        press(DOWN, DOWN, SELECT);
        assertEquals(2, screen());
        assertEquals("Continue", midlet.menuCanvas.mainMenuItems[0]);
        // Continue from the main menu shows the same battle, one frame further on.
        press(SELECT);
        assertSame(battle, midlet.display.getCurrent());
        assertEquals(5, battle.frame);
    }

    @Test
    public void pauseMenuNewGameRestartsAndExitLeaves() throws Exception {
        BattleCanvas battle = startLevel(1);
        tick(3);
        press(STAR);
        tick(1);
        // The pause menu's second entry starts a new game: it opens the story screen and takes
        // Continue away.
        press(DOWN, SELECT);
        assertEquals(20, screen());
        assertFalse(midlet.menuCanvas.continueAvailable);
        // With the level choice still on level 1, the new battle waits at frame 0 with the full 99
        // time units.
        press(SELECT, SELECT);
        assertSame(battle, midlet.display.getCurrent());
        tick(2);
        assertEquals(0, battle.frame);
        assertEquals(99, battle.timeLeft);

        press(STAR);
        tick(1);
        // UP from the first entry wraps to the last one, exit, which is screen 26.
        press(UP, SELECT);
        assertEquals(26, screen());
    }

    @Test
    public void healthUsedUpLeadsThroughTheTotalsToSubmitScore() throws Exception {
        BattleCanvas battle = startLevel(1);
        battle.killed = 7;
        // Damage of 150 ends the level: two ticks reach screen 9, and SELECT then shows the totals
        // on screen 555.
        battle.hitProgress = 150;
        tick(2);
        assertEquals(9, screen());
        press(SELECT);
        assertEquals(555, screen());
        Image image = frame();
        boolean totalsShown = false;
        // The totals count as drawn when any pixel across the 240 px width in rows 145 to 175
        // differs from 0x846a42.
        for (int y = 145; y <= 175; y++) {
            for (int x = 0; x < 240; x++) {
                totalsShown |= rgb(image, x, y) != 0x846a42;
            }
        }
        assertTrue(totalsShown);
        press(SELECT);
        assertEquals(13, screen());
        // Even with health used up, the level's 7 kills still go into the total.
        assertEquals(7, battle.totalScore);
    }

    @Test
    public void wonLevelsLeadToTheNextLevelWhoseFramesPaintWithTheSharedImages() throws Exception {
        BattleCanvas battle = startLevel(1);
        // Fifty kills win level 1, so the SELECT and FIVE that follow open level 2 instead of
        // screen 444.
        timeRunsOut(battle, 50);
        press(SELECT);
        tick(1);
        press(FIVE);
        assertEquals(2, battle.level);
        // frame() paints the level right after it starts, so a paint that fails in level 2 or
        // level 3 fails the test here.
        Image image = frame();
        assertEquals(0xff0000, rgb(image, battle.playerX + 10, battle.playerY + 10));
        assertEquals(0x846a42, rgb(image, 120, 5));

        timeRunsOut(battle, 50);
        press(SELECT);
        tick(1);
        press(FIVE);
        assertEquals(3, battle.level);
        image = frame();
        assertEquals(0x846a42, rgb(image, 120, 5));
        assertEquals(0x7a6a3a, rgb(image, 120, 220));
    }
}
