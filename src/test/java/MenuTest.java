/*
 * Checks the menu canvas: the main menu and the instructions list wrapping and opening their
 * screens, paged text staying within its pages, its corner marks, and the sound entry's label and
 * setting. Marks are checked by painting a reference, the menu image with the expected marks drawn
 * where the menu puts them, and comparing its lower right corner pixel for pixel with a real
 * frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuTest extends GameTest {

    /** The pixels of the corner where the page marks stand. */
    static int[] marksCorner(Image image) {
        // This reads a 40 by 50 px block at x 200, y 270, the lower right corner of the 240 by 320
        // screen, one 40 px row after another.
        int[] pixels = new int[40 * 50];
        image.getRGB(pixels, 0, 40, 200, 270, 40, 50);
        return pixels;
    }

    /** The corner as it looks with the given marks drawn over the menu background. */
    static int[] marksCorner(String... marks) {
        Image image = Image.createImage(midlet.screenWidth, midlet.screenHeight);
        Graphics g = image.getGraphics();
        // Anchor 0x11 centres the menu image on the top edge, as the background of the reference.
        g.drawImage(midlet.menuCanvas.menuImage, midlet.screenWidth / 2, 0, 0x11);
        g.setFont(midlet.font);
        g.setColor(0);
        for (String mark : marks) {
            TextRenderer.drawText(g, mark, midlet.screenWidth - 18, midlet.screenHeight - (mark.equals("}") ? 20 : 25), 0x14);
        }
        return marksCorner(image);
    }

    @Test
    public void mainMenuWrapsOverItsSevenEntriesAndSelectOpensThem() throws Exception {
        toMainMenu();
        press(UP);
        // UP from the first entry wraps to the last, index 6, and DOWN wraps back to 0.
        assertEquals(6, midlet.menuCanvas.mainMenuIndex);
        press(DOWN);
        assertEquals(0, midlet.menuCanvas.mainMenuIndex);
        choose(1);
        assertEquals(21, screen());
        press(SELECT, SELECT);
        assertEquals(2, screen());
        choose(3);
        assertEquals(23, screen());
        // frame() fails the test if painting screen 23 throws.
        frame();
        press(SELECT);
        assertEquals(2, screen());
        choose(4);
        assertEquals(24, screen());
        // POUND leaves entry 4's screen and returns to the main menu.
        press(POUND);
        assertEquals(2, screen());
        choose(5);
        assertEquals(25, screen());
        frame();
        press(SELECT);
        assertEquals(2, screen());
        choose(0);
        assertEquals(20, screen());
    }

    @Test
    public void instructionsLevelListWrapsAndEachHelpTextOpensAndReturns() throws Exception {
        toMainMenu();
        choose(1);
        press(UP);
        // The help list has three levels, so UP from 0 wraps to 2.
        assertEquals(2, midlet.menuCanvas.helpIndex);
        press(DOWN);
        assertEquals(0, midlet.menuCanvas.helpIndex);
        for (int level = 0; level < 3; level++) {
            for (int i = 0; i < 3 && midlet.menuCanvas.helpIndex != level; i++) {
                press(DOWN);
            }
            press(SELECT);
            // Each level's help is screen 210 plus that level's index, and a DOWN there turns to
            // page 1.
            assertEquals(210 + level, screen());
            press(DOWN);
            frame();
            assertEquals(1, midlet.menuCanvas.pageIndex);
            press(SELECT);
            assertEquals(2, screen());
            choose(1);
        }
    }

    @Test
    public void pagedTextStaysWithinItsPagesAndItsMarksTellWhatFollows() throws Exception {
        toMainMenu();
        choose(5);
        // The screen opened by entry 5 shows no mark, so its corner matches the plain background.
        assertTrue(Arrays.equals(marksCorner(), marksCorner(frame())));
        press(SELECT);
        choose(0);
        press(UP);
        Image page = frame();
        assertEquals(1, midlet.menuCanvas.pageIndex);
        assertTrue(Arrays.equals(marksCorner("}"), marksCorner(page)));
        // Three DOWNs from page 1 stop at page 2, where only { is drawn.
        press(DOWN, DOWN, DOWN);
        page = frame();
        assertEquals(2, midlet.menuCanvas.pageIndex);
        assertTrue(Arrays.equals(marksCorner("{"), marksCorner(page)));
        // UP goes back to page 1.
        press(UP);
        frame();
        assertEquals(1, midlet.menuCanvas.pageIndex);
    }

    @Test
    public void soundEntryTogglesItsLabelAndTheSettingTheBattleReads() throws Exception {
        toMainMenu();
        choose(2);
        assertEquals("Sound Off", midlet.menuCanvas.mainMenuItems[2]);
        // The label tracks the setting: Sound Off goes with soundMode 1 and Sound On with
        // soundMode 0.
        assertEquals(1, midlet.soundMode);
        press(SELECT);
        assertEquals("Sound On", midlet.menuCanvas.mainMenuItems[2]);
        assertEquals(0, midlet.soundMode);
        // A third SELECT turns the sound off again, so the shot fired below starts its animation,
        // animStep 1, but no sound plays.
        press(SELECT);
        startLevel(1);
        recordSounds();
        press(FIVE);
        assertEquals(1, midlet.battleCanvas.animStep);
        assertTrue(played.isEmpty());
    }
}
