/*
 * Drives the menu, text and score screens of a MIDP game on a Nokia full-screen canvas. A shared
 * static screen number in GenghisKhan_N60 selects what paint draws and how keyPressed and
 * handleSelect react. tick advances a counter and requests a repaint. Several screens act during
 * paint itself: advancing the loading bar, freeing the intro images once, handing control back
 * after a battle, and exiting. Key handlers move selection indices or set the screen number, and
 * handleSelect turns a confirmed choice into the next screen or prepares the battle canvas and
 * switches the display to it. drawPagedText pages long texts through the shared pageIndex, and
 * loadScores fills the score table from one delimited string.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * FullCanvas leaves the whole display to paint, and the soft keys reach keyPressed as key codes,
 * which is why -6 and -7 share cases with star and pound below.
 */
public final class GameCanvas extends FullCanvas {
    /**
     * The owning MIDlet supplies the screen size, font, display, battle canvas, forms and music
     * player; every change of displayable goes through its display.
     */
    GenghisKhan_N60 midlet;

    /**
     * Only the level screen (3) uses this bound; the help menu's wrap hard-codes 2 instead, so the
     * two must be kept in step by hand.
     */
    int lastLevelIndex = 2;
    /**
     * Recomputed by every drawPagedText call, so it always describes the paged text painted last.
     */
    int pageCount;
    /**
     * Selected entry of the help menu (screen 21), wrapped within 0..2 by the up and down keys and
     * mapped to screens 210..212 by handleSelect.
     */
    int helpIndex;

    /**
     * Images are loaded once in the constructor; loadingImage and introImage are dropped on the
     * first main menu paint.
     */
    Image loadingImage;
    Image introImage;
    Image buttonImage;
    Image arrowImage;
    Image pointerImage;
    Image frameImage;
    Image scoreImage;
    Image menuImage;

    /**
     * Counts 0..100 and then restarts at 0, one step per tick.
     */
    public int frameCounter;
    /**
     * Page of the current paged text, 1-based once drawPagedText has clamped it; the key handlers
     * only step it and handleSelect sets it to 0, which the next paint raises to 1.
     */
    public int pageIndex;
    /**
     * Width in pixels of the red loading bar; it grows by 5 on each paint of screen 0 and fills
     * the 120-pixel frame after 24 paints, a value that still fits in a byte (max 127).
     */
    byte loadProgress;
    /**
     * While true, menu moves with the arrow or 2/8 keys and the centre key are ignored; paging,
     * star and pound still act.
     */
    boolean inputBlocked;

    /**
     * Set true when the player accepts global submission with star on screens 11 or 13, and false
     * on declining with pound on 13.
     */
    boolean submitGlobal;
    /**
     * True after a battle is paused (screen 15); main-menu entry 0 then reads Continue and screen
     * 20 returns to the battle instead of showing the story. Starting a new game clears it.
     */
    boolean continueAvailable;
    /* items for top 5 score */
    String topNames[] = {"A", "B", "C", "D", "E", "F"};
    /**
     * Slots 0..4 of the two arrays form the table drawn on screen 23; slot 5 gets the player's
     * score when pound is pressed on screen 13, or the sixth pair from loadScores, and is never
     * drawn.
     */
    int topScores[] = {0, 0, 0, 0, 0, 0};
    /**
     * Order matters: handleSelect maps index i to screen 20 + i, and entries 0 and 2 are
     * relabelled at run time (Continue or Play Again, Sound On or Sound Off).
     */
    String[] mainMenuItems = {"Start Game", "Instructions", "Sound On", "Top Score",
            "Global Scorecard", "About Example Games", "Exit",};
    /**
     * Shared by the level screen (3) and the help menu (21), which both list these three titles.
     */
    String[] levelTitles = {"Battle on the Steppes", "The Siege", "Final Conquest"};
    /**
     * Indices 0..3 are the cases of the pause-menu switch in handleSelect.
     */
    String[] pauseMenuItems = {"Continue", "New Game", "Main Menu", "Exit"};
    /**
     * Replaced on each paint of a text screen, just before it is passed to drawPagedText.
     */
    String[] textLines;
    int mainMenuIndex;
    int pauseMenuIndex;
    /**
     * Set to 2 just before the display moves to the battle canvas and to 0 when a battle hands
     * control back here.
     */
    int subState;
    int levelIndex;

    /**
     * All images load in one try block, so if one fails, it and every image after it stay null
     * while earlier ones remain loaded; the error is only printed.
     */
    public GameCanvas(GenghisKhan_N60 midlet) {
        super();
        this.midlet = midlet;
        try {
            this.menuImage = Image.createImage("/menu.png");
            this.introImage = Image.createImage("/intro.png");
            this.loadingImage = Image.createImage("/loading.gif");
            this.buttonImage = Image.createImage("/btns2.png");
            this.arrowImage = Image.createImage("/arrowd.png");
            this.pointerImage = Image.createImage("/p.png");
            this.frameImage = Image.createImage("/gf.png");
            this.scoreImage = Image.createImage("/gs.png");
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the VM to collect garbage; called right after the intro images are dropped so their
     * memory can be reclaimed.
     */
    public static void collectGarbage() {
        System.gc();
    }

    /**
     * Delegates to the battle canvas so its images can be freed while the menus are shown.
     */
    private void releaseBattleImages() {
        this.midlet.battleCanvas.releaseImages();
    }

    /**
     * Clears a fixed 250x250 area first, then draws the current screen. Some cases also change the
     * screen number or the display here, so those steps take effect only on the repaint after the
     * screen number has been set.
     */
    public final void paint(final Graphics g) {
        g.setFont(this.midlet.font);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 250, 250);

        switch (GenghisKhan_N60.screen) {
            case 0:

                g.setColor(0xffffff);
                g.fillRect(0, 0, this.midlet.screenWidth, this.midlet.screenHeight);
                // Anchor 3 is HCENTER|VCENTER, which centres the logo on the screen; the bar frame
                // sits 20 pixels above the bottom edge.
                g.drawImage(this.loadingImage, this.midlet.screenWidth / 2, this.midlet.screenHeight / 2, 3);
                g.setColor(0xffffff);
                g.fillRect(this.midlet.screenWidth / 2 - 60, this.midlet.screenHeight - 20, 120, 10);
                g.setColor(0xff0000);
                this.loadProgress += 5;
                g.fillRect(this.midlet.screenWidth / 2 - 60, this.midlet.screenHeight - 20, this.loadProgress, 10);
                g.setColor(0, 0, 0);
                g.drawRect(this.midlet.screenWidth / 2 - 60, this.midlet.screenHeight - 20, 120, 10);
                // After 24 paints the bar is full (24 x 5 = 120), so the counter resets and the
                // next paint shows the intro screen.
                if (this.loadProgress >= 120) {
                    this.loadProgress = 0;
                    GenghisKhan_N60.screen = 1;
                }
                break;
            case 1:

                try {
                    // The player is started on every intro paint; any exception, including one
                    // from a missing player, is ignored so the screen still draws.
                    this.midlet.musicPlayer.start();
                }
                catch (Exception e) {
                }
                // Anchor 0x14 is TOP|LEFT and 0x11 below is TOP|HCENTER; the fill uses black,
                // still set from the start of paint, as a strip behind the pointer.
                g.drawImage(this.introImage, 0, 0, 0x14);
                g.fillRect(this.midlet.screenWidth / 2 - 52, this.midlet.screenHeight - 11, 104, 12);
                g.drawImage(this.pointerImage, this.midlet.screenWidth / 2, this.midlet.screenHeight - 10, 0x11);
                break;
            case 2:

                try {
                    this.midlet.musicPlayer.stop();
                }
                catch (Exception e) {
                }
                // The first main menu paint frees the loading and intro images and runs a
                // collection; the null check on loadingImage makes this happen only once.
                if (this.loadingImage != null) {
                    this.loadingImage = null;
                    this.introImage = null;
                    GameCanvas.collectGarbage();
                }
                g.drawImage(this.menuImage, this.midlet.screenWidth / 2, 0, 0x11);
                // Rows sit 25 pixels apart. For example, at screen height 208, row 1's text is at
                // 208/6 - 1 + 25 + 30 = 88 and its button image at 81, so the button sits 7 pixels
                // above the text.
                for (int i = 0; i < this.mainMenuItems.length; i++) {
                    if (i == this.mainMenuIndex) {
                        g.drawImage(this.buttonImage, this.midlet.screenWidth / 2, this.midlet.screenHeight / 6 - 8 + i * 25 + 30, 0x11);
                        TextRenderer.drawFontText(g, this.mainMenuItems[i], this.midlet.screenWidth / 2, this.midlet.screenHeight / 6 - 1 + i * 25 + 30, 0x14, 0, TextRenderer.highlightFont);
                    } else {
                        TextRenderer.drawFontText(g, this.mainMenuItems[i], this.midlet.screenWidth / 2, this.midlet.screenHeight / 6 - 1 + i * 25 + 30, 0x14, 0, TextRenderer.normalFont);
                    }
                }
                break;
            case 3:

                g.drawImage(this.menuImage, this.midlet.screenWidth / 2, 0, 0x11);
                // Level rows sit 30 pixels apart, starting 20 pixels above mid-screen; the
                // selected row gets the button image and the highlight font.
                for (int i = 0; i < this.levelTitles.length; i++) {
                    if (i == this.levelIndex) {
                        g.drawImage(this.buttonImage, this.midlet.screenWidth / 2, this.midlet.screenHeight / 2 - 8 + i * 30 - 20, 0x11);
                        TextRenderer.drawFontText(g, this.levelTitles[i], this.midlet.screenWidth / 2, this.midlet.screenHeight / 2 - 1 + i * 30 - 20, 0x14, 0, TextRenderer.highlightFont);
                    } else {
                        TextRenderer.drawFontText(g, this.levelTitles[i], this.midlet.screenWidth / 2, this.midlet.screenHeight / 2 - 1 + i * 30 - 20, 0x14, 0, TextRenderer.normalFont);
                    }
                }
                break;
            // Shows only the loading strip while the battle canvas takes over.
            case 999:
                this.drawLoading(g);
                break;
            // Cases 15 to 19 run once when a battle hands control back: they show the loading
            // strip, free the battle images, relabel main-menu entry 0, set the next screen and
            // switch to the menu canvas. Case 15 leads to the pause menu with Continue; 16, 17, 18
            // and 19 lead to screens 13, 9, 10 and 444 with Play Again.
            case 15:
                this.drawLoading(g);
                this.releaseBattleImages();
                this.mainMenuItems[0] = "Continue";
                this.continueAvailable = true;
                this.pauseMenuIndex = 0;
                GenghisKhan_N60.screen = 100;
                this.subState = 0;
                this.midlet.display.setCurrent(this.midlet.menuCanvas);
                break;
            case 16:
                this.drawLoading(g);
                this.releaseBattleImages();
                this.mainMenuItems[0] = "Play Again";
                GenghisKhan_N60.screen = 13;
                this.subState = 0;
                this.midlet.display.setCurrent(this.midlet.menuCanvas);
                break;
            case 17:
                this.drawLoading(g);
                this.releaseBattleImages();
                this.mainMenuItems[0] = "Play Again";
                this.subState = 0;
                GenghisKhan_N60.screen = 9;
                this.midlet.display.setCurrent(this.midlet.menuCanvas);
                break;
            case 18:
                this.drawLoading(g);
                this.releaseBattleImages();
                this.mainMenuItems[0] = "Play Again";
                this.subState = 0;
                GenghisKhan_N60.screen = 10;
                this.midlet.display.setCurrent(this.midlet.menuCanvas);
                break;
            case 19:
                this.drawLoading(g);
                this.releaseBattleImages();
                this.mainMenuItems[0] = "Play Again";
                this.subState = 0;
                GenghisKhan_N60.screen = 444;
                this.midlet.display.setCurrent(this.midlet.menuCanvas);
                break;
            case 23:
                // The table is drawn only while subState is 0, which is what the battle hand-back
                // cases set.
                if (this.subState == 0) {
                    g.drawImage(this.menuImage, this.midlet.screenWidth / 2, 0, 0x11);
                    int rowY = 85;
                    // Every cell uses the outline colour (214,200,153) around text in
                    // (132,106,65), centred on the given x.
                    drawOutlinedText(g, "TOP 5", 30, 63, 214, 200, 153, 132, 106, 65);
                    drawOutlinedText(g, "Name", 75, 63, 214, 200, 153, 132, 106, 65);
                    drawOutlinedText(g, "Score", 145, 63, 214, 200, 153, 132, 106, 65);
                    // Draws five rows 22 pixels apart from y = 85, each with a rule 3 pixels above
                    // it; slot 5 is left out by the length - 1 bound.
                    for (int i = 0; i < this.topScores.length - 1; i++) {
                        g.setColor(0, 0, 0);
                        g.drawLine(10, rowY - 3, this.midlet.screenWidth - 10, rowY - 3);
                        drawOutlinedText(g, "" + (i + 1), 30, rowY + 2, 214, 200, 153, 132, 106, 65);
                        drawOutlinedText(g, "" + this.topNames[i], 75, rowY + 2, 214, 200, 153, 132, 106, 65);
                        drawOutlinedText(g, "" + this.topScores[i], 145, rowY + 2, 214, 200, 153, 132, 106, 65);
                        rowY += 22;
                    }
                }
                break;
            case 25:

                // Nine lines at nine per page make a single page, so drawPagedText shows no page
                // markers here.
                this.textLines = new String[]{"Did you know that", "Fugu is a fatal delicacy?", "Now experience the same",
                        "heart pounding ", "but yet deliciously", "prepared menu of games", "@ www.examplegames.example.", "What are you waiting for?", "Get Hooked!",};
                g.drawImage(this.menuImage, this.midlet.screenWidth / 2, 0, 0x11);
                drawPagedText(g, this.textLines, 65, 9);
                break;
            case 24:

                // Six lines at six per page make one page. The Back and Continue labels match
                // pound (back to screen 2) and star (on to screen 12).
                this.textLines = new String[]{"Retrieval of", "Global Scorecard", "will depend on", "carrier networks", "and handset", "compatibility",};
                g.drawImage(this.menuImage, this.midlet.screenWidth / 2, 0, 0x11);
                drawPagedText(g, this.textLines, 75, 6);
                TextRenderer.drawText(g, "Back", this.midlet.screenWidth - 25, this.midlet.screenHeight - 15, 0x14);
                TextRenderer.drawText(g, "Continue", 35, this.midlet.screenHeight - 15, 0x14);
                break;
            case 13:

                g.setColor(0xffffff);
                g.fillRect(0, 0, this.midlet.screenWidth, this.midlet.screenHeight);
                g.setColor(0, 0, 0);
                // Screen 13 asks about global score submission; star answers yes and pound answers
                // no.
                this.textLines = new String[]{"Submit your score", "to compete with gamers", "all round the globe.", "(This feature will", "depend on carrier",
                        "networks and handset", "compatibility.)",};
                drawPagedText(g, this.textLines, 65, 7);
                TextRenderer.drawText(g, "No(#)", this.midlet.screenWidth - 25, this.midlet.screenHeight - 15, 0x14);
                TextRenderer.drawText(g, "Yes(*)", 35, this.midlet.screenHeight - 15, 0x14);
                break;
            case 26:

                // Exit runs during paint. Screen 26 is set by the pause menu's Exit or by
                // main-menu entry 6.
                this.midlet.destroyApp(false);
                this.midlet.notifyDestroyed();
                break;
            case 9:

                // Screens 9 and 444 show frameImage and 10 shows scoreImage. The centre key moves
                // 9 to 555 and 10 to 13, and a selection on 444 leads to 13.
                g.drawImage(this.frameImage, this.midlet.screenWidth / 2, 0, 0x11);
                break;
            case 21:

                g.setColor(0xffffff);
                g.fillRect(0, 0, this.midlet.screenWidth, this.midlet.screenHeight);
                g.drawImage(this.menuImage, this.midlet.screenWidth / 2, 0, 0x11);
                for (int i = 0; i < this.levelTitles.length; i++) {
                    if (i == this.helpIndex) {
                        g.drawImage(this.buttonImage, this.midlet.screenWidth / 2, this.midlet.screenHeight / 2 - 8 + i * 30 - 20, 0x11);
                        TextRenderer.drawFontText(g, this.levelTitles[i], this.midlet.screenWidth / 2, this.midlet.screenHeight / 2 - 1 + i * 30 - 20, 0x14, 0, TextRenderer.highlightFont);
                    } else {
                        TextRenderer.drawFontText(g, this.levelTitles[i], this.midlet.screenWidth / 2, this.midlet.screenHeight / 2 - 1 + i * 30 - 20, 0x14, 0, TextRenderer.normalFont);
                    }
                }
                break;
            case 10:

                g.drawImage(this.scoreImage, this.midlet.screenWidth / 2, 0, 0x11);
                break;
            case 444:

                g.drawImage(this.frameImage, this.midlet.screenWidth / 2, 0, 0x11);
                break;
            case 555:

                // The 340x340 fill covers screens larger than the initial 250x250 clear; the
                // totals are read from the battle canvas.
                g.setColor(132, 106, 66);
                g.fillRect(0, 0, 340, 340);
                g.setColor(0, 0, 0);
                TextRenderer.drawText(g, "Total Killed:" + this.midlet.battleCanvas.totalKills, this.midlet.screenWidth / 2, this.midlet.screenHeight / 2 - 15, 0x14);
                TextRenderer.drawText(g, "Total Score:" + this.midlet.battleCanvas.totalScore, this.midlet.screenWidth / 2, this.midlet.screenHeight / 2, 0x14);
                g.drawImage(this.pointerImage, this.midlet.screenWidth / 2, this.midlet.screenHeight - 4, 0x21);
                break;
            case 20:

                // With a paused battle, this screen goes straight back to the battle and skips the
                // story.
                if (this.continueAvailable) {
                    this.subState = 2;
                    this.midlet.display.setCurrent(this.midlet.battleCanvas);
                    break;
                }
                // 29 lines at 15 per page make 2 pages, as the paging comment in drawPagedText
                // traces.
                this.textLines = new String[]{"The year is 1227", "and the Mongol hordes", "under the leadership",
                        "of Temujin better", "known as Genghis Khan",
                        "are ploughing and", "butchering their way", "through most of", "Asia and Europe",
                        "in their quest to", "conquer the world.", "However, the conquest", "of the Southern lands",
                        "is not an easy one and", "the Xia dynasty are", "putting up a strong", "and determined",
                        "resistance to prevent", "the Mongol armies from",
                        "pillaging their lands.", "As a horseman", "in this epic battle,",
                        "you serve your blood", "thirsty leader to help", "vanquish the enemy,", "destroy his fortress",
                        "and lead the civilized", "world into an",
                        "Era of Darkness.",};
                g.drawImage(this.menuImage, this.midlet.screenWidth / 2, 0, 0x11);
                drawPagedText(g, this.textLines, 60, 15);
                g.drawImage(this.pointerImage, this.midlet.screenWidth / 2, this.midlet.screenHeight - 15, 0x11);
                break;
            case 210:

                // 11 lines at 11 per page make one page; screens 211 (10 lines at 12) and 212 (15
                // at 15) are also single pages.
                this.textLines = new String[]{"Use", "Joystick / keypad", "to move sight", "and press",
                        "Joystick / 5", "to fire arrow.",
                        "Remember to", "account for the", "time it takes for", "an arrow to fly",
                        "to the target.",};
                g.drawImage(this.menuImage, this.midlet.screenWidth / 2, 0, 0x11);
                drawPagedText(g, this.textLines, 45, 11);
                g.drawImage(this.pointerImage, this.midlet.screenWidth / 2, this.midlet.screenHeight - 9, 0x11);
                break;
            case 211:

                this.textLines = new String[]{"Use", "Joystick / keypad", "to move sight", "and press",
                        "Joystick / 5", "to fire arrow.", "Enemies with the",
                        "green pointers", "are shooting", "back at you.",};
                g.drawImage(this.menuImage, this.midlet.screenWidth / 2, 0, 0x11);
                drawPagedText(g, this.textLines, 45, 12);
                g.drawImage(this.pointerImage, this.midlet.screenWidth / 2, this.midlet.screenHeight - 9, 0x11);
                break;
            case 212:

                this.textLines = new String[]{"Select the angle", "by pressing the", "Joystick / 5",
                        "and then select", "power by again", "pressing the",
                        "Joystick / 5", "to catapault", "the rock", "on the fortress.", "Account for the",
                        "wind speed too.", "Destroy the flag",
                        "to capture", "the fortress.",};
                g.drawImage(this.menuImage, this.midlet.screenWidth / 2, 0, 0x11);
                drawPagedText(g, this.textLines, 45, 15);
                g.drawImage(this.pointerImage, this.midlet.screenWidth / 2, this.midlet.screenHeight - 9, 0x11);
                break;
            case 100:

                // Pause rows sit 31 pixels apart from a quarter of the screen height, in the same
                // layout as the other menus.
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, this.midlet.screenWidth, this.midlet.screenHeight);
                g.drawImage(this.menuImage, this.midlet.screenWidth / 2, 0, 0x11);
                for (int i = 0; i < this.pauseMenuItems.length; i++) {
                    if (i == this.pauseMenuIndex) {
                        g.drawImage(this.buttonImage, this.midlet.screenWidth / 2, this.midlet.screenHeight / 4 - 6 + i * 31 + 20, 0x11);
                        TextRenderer.drawFontText(g, this.pauseMenuItems[i], this.midlet.screenWidth / 2, this.midlet.screenHeight / 4 + 1 + i * 31 + 20, 0x14, 0, TextRenderer.highlightFont);


                    } else {
                        TextRenderer.drawFontText(g, this.pauseMenuItems[i], this.midlet.screenWidth / 2, this.midlet.screenHeight / 4 + 1 + i * 31 + 20, 0x14, 0, TextRenderer.normalFont);
                    }
                }
                break;
            default:


        }
    }

    /**
     * Wraps 100 back to 0, so the counter takes 101 values; the repaint request is what lets the
     * paint-driven screens, such as the loading bar and the battle hand-back, advance.
     */
    public final void tick() {
        this.frameCounter = this.frameCounter < 100 ? this.frameCounter + 1 : 0;
        this.repaint();
    }

    /**
     * Dispatches on the key code, then on the current screen. Cases fall through on purpose, so -1
     * and -2 share the menu movement of 2 and 8.
     */
    public final void keyPressed(final int keyCode) {
        switch (keyCode) {
            case -1:
                // On the story, about and instruction texts, -1 goes back a page; on the help menu
                // it moves up with wrap; on other screens it falls through to the 2-key handling.
                if (GenghisKhan_N60.screen == 20 || GenghisKhan_N60.screen == 25 || GenghisKhan_N60.screen == 211 ||
                        GenghisKhan_N60.screen == 210 || GenghisKhan_N60.screen == 212) {
                    this.pageIndex--;
                    break;
                }
                if (GenghisKhan_N60.screen == 21) {
                    this.helpIndex = this.helpIndex > 0 ? this.helpIndex - 1 : 2;
                    break;
                }


            case Canvas.KEY_NUM2:

                if (!this.inputBlocked) {
                    if (GenghisKhan_N60.screen == 2) {
                        // Wraps from the first entry to the last. The level list uses lastLevelIndex,
                        // 2, as its last index, matching the three level titles.
                        this.mainMenuIndex = this.mainMenuIndex <= 0 ? this.mainMenuIndex + (this.mainMenuItems.length - 1) : this.mainMenuIndex - 1;
                    } else {
                        if (GenghisKhan_N60.screen == 3) {
                            // Wraps level 0 to 0 + lastLevelIndex = 2.
                            this.levelIndex = this.levelIndex <= 0 ? this.levelIndex + this.lastLevelIndex : this.levelIndex - 1;
                        } else {
                            if (GenghisKhan_N60.screen == 100) {
                                this.pauseMenuIndex = this.pauseMenuIndex <= 0 ? this.pauseMenuIndex + (this.pauseMenuItems.length - 1) : this.pauseMenuIndex - 1;
                            }
                        }
                    }
                }
                break;


            case -2:

                // -2 pages forward on text screens or moves the help selection down, then always
                // continues into the 8-key branch. That branch acts only on screens 2, 3 and 100,
                // so nothing moves twice.
                switch (GenghisKhan_N60.screen) {
                    case 20:
                    case 25:
                    case 210:
                    case 211:
                    case 212:
                        this.pageIndex++;
                        break;
                    case 21:
                        this.helpIndex = this.helpIndex < 2 ? this.helpIndex + 1 : 0;
                        break;
                    default:
                }
                // falls through to move the menu selection down

            case Canvas.KEY_NUM8:

                if (!this.inputBlocked) {
                    if (GenghisKhan_N60.screen == 2) {
                        // The last entry (index 6) wraps to 0.
                        this.mainMenuIndex = this.mainMenuIndex >= this.mainMenuItems.length - 1 ? 0 : this.mainMenuIndex + 1;
                    } else {
                        if (GenghisKhan_N60.screen == 3) {
                            // The index wraps after lastLevelIndex, 2, back to 0.
                            this.levelIndex = this.levelIndex >= this.lastLevelIndex ? 0 : this.levelIndex + 1;
                        } else {
                            if (GenghisKhan_N60.screen == 100) {
                                this.pauseMenuIndex = this.pauseMenuIndex >= this.pauseMenuItems.length - 1 ? 0 : this.pauseMenuIndex + 1;
                            }
                        }
                    }
                }
                break;
            case -6:
            case Canvas.KEY_STAR:

                // Star or the left soft key answers the three confirmation screens first: screen
                // 24 opens the scorecard form in mode 1 as screen 12, and screens 11 and 13 mark
                // global submission and open a form.
                if (GenghisKhan_N60.screen == 24) {
                    GenghisKhan_N60.screen = 12;
                    this.midlet.scorecardForm.mode = 1;
                    this.midlet.display.setCurrent(this.midlet.scorecardForm);
                } else if (GenghisKhan_N60.screen == 11) {
                    this.submitGlobal = true;
                    this.midlet.display.setCurrent(this.midlet.messageForm);
                } else if (GenghisKhan_N60.screen == 13) {
                    this.submitGlobal = true;
                    this.midlet.display.setCurrent(this.midlet.scoreForm);
                }
                // Every screen except 7, 10, 11 and 13 then goes through handleSelect; screen 24
                // has become 12 by this point, and handleSelect only resets pageIndex for it.
                if (GenghisKhan_N60.screen != 10 && GenghisKhan_N60.screen != 7 && GenghisKhan_N60.screen != 13 &&
                        GenghisKhan_N60.screen != 11) {
                    this.handleSelect();
                    break;
                }
                break;
            case -7:
            case Canvas.KEY_POUND:

                // Pound or the right soft key leaves the scorecard notice for the main menu, or
                // declines global submission on screen 13.
                if (GenghisKhan_N60.screen == 24) {
                    GenghisKhan_N60.screen = 2;
                }
                else if (GenghisKhan_N60.screen == 13) {
                    this.submitGlobal = false;
                    // The score goes into slot 5 and is compared with the five shown scores; it
                    // qualifies if it is at least equal to any one of them. With a table of
                    // 50,40,30,20,10, a score of 10 opens scoreForm and 9 returns to the main
                    // menu.
                    this.topScores[5] = this.midlet.battleCanvas.totalScore;
                    if (this.midlet.battleCanvas.totalScore < this.topScores[0] && this.midlet.battleCanvas.totalScore < this.topScores[1] &&
                            this.midlet.battleCanvas.totalScore < this.topScores[2] && this.midlet.battleCanvas.totalScore < this.topScores[3] &&
                            this.midlet.battleCanvas.totalScore < this.topScores[4]) {
                        GenghisKhan_N60.screen = 2;
                        this.midlet.display.setCurrent(this.midlet.menuCanvas);
                        break;
                    } else {
                        this.midlet.display.setCurrent(this.midlet.scoreForm);
                    }
                }
                break;

            case -5: //Center
            case Canvas.KEY_NUM5:

                // Centre or 5: screens 7, 11 and 13 take the key without acting, 10 and 9 advance,
                // and any other screen treats it as a selection.
                if (!this.inputBlocked) {
                    if (GenghisKhan_N60.screen == 10 || GenghisKhan_N60.screen == 7 || GenghisKhan_N60.screen == 13 ||
                            GenghisKhan_N60.screen == 11 || GenghisKhan_N60.screen == 9) {
                        if (GenghisKhan_N60.screen == 10) {
                            GenghisKhan_N60.screen = 13;
                            this.midlet.display.setCurrent(this.midlet.menuCanvas);
                        } else if (GenghisKhan_N60.screen == 9) {
                            GenghisKhan_N60.screen = 555;
                            this.midlet.display.setCurrent(this.midlet.menuCanvas);
                        }
                        break;
                    } else {
                        this.handleSelect();
                    }
                }
        }
    }

    /**
     * Applies the confirmed choice on the current screen: it moves to the next screen, toggles
     * sound, or prepares the battle canvas and switches the display to it. It ends by zeroing
     * pageIndex so the next paged text opens on its first page.
     */
    private void handleSelect() {
        // The intro, top-score, about and instruction screens all return to the main menu.
        if (GenghisKhan_N60.screen == 1 || GenghisKhan_N60.screen == 23 || GenghisKhan_N60.screen == 25 ||
                GenghisKhan_N60.screen == 210 || GenghisKhan_N60.screen == 211 || GenghisKhan_N60.screen == 212) {
            GenghisKhan_N60.screen = 2;
        } else if (GenghisKhan_N60.screen == 2 && this.mainMenuIndex == 2) {
            // The label text itself holds the sound state, so the label and soundMode must change
            // together.
            if (this.mainMenuItems[2].equals("Sound On")) {
                this.mainMenuItems[2] = "Sound Off";
                this.midlet.soundMode = 1;
            } else if (this.mainMenuItems[2].equals("Sound Off")) {
                this.mainMenuItems[2] = "Sound On";
                this.midlet.soundMode = 0;
            }
        } else if (GenghisKhan_N60.screen == 2) { //Main Menu
            // menu entries map to screens 20..26
            GenghisKhan_N60.screen = 20 + mainMenuIndex;

            // Entry 0's label decides what starting means: Play Again resets the battle and
            // reloads its shared images, Start Game zeroes the total score, and Continue resumes.
            // The sound branch above catches index 2, so screen 22 is never set.
            if (this.mainMenuItems[0].equals("Play Again") && this.mainMenuIndex == 0) {
                this.continueAvailable = false;
                this.midlet.battleCanvas.resetLevel();
                this.midlet.battleCanvas.reloadSharedImages();
            }
            if (this.mainMenuItems[0].equals("Start Game") && this.mainMenuIndex == 0) {
                this.midlet.battleCanvas.totalScore = 0;
            }

            if (this.mainMenuItems[0].equals("Continue") && this.mainMenuIndex == 0) {
                // Continue replaces screen 20 with 999 and reloads the battle images before the
                // display switches, since the hand-back case freed them.
                GenghisKhan_N60.screen = 999;
                this.midlet.battleCanvas.loadImages();
                this.subState = 2;
                this.midlet.display.setCurrent(this.midlet.battleCanvas);
            }
        } else if (GenghisKhan_N60.screen == 100) { //Paused Menu
            // Continue resumes without reloading images, New Game resets and shows the story
            // screen 20, Main Menu returns to screen 2, and Exit sets 26, which the next paint
            // acts on.
            switch (this.pauseMenuIndex) {
                case 0: // Cont
                    GenghisKhan_N60.screen = 999;
                    this.subState = 2;
                    this.midlet.display.setCurrent(this.midlet.battleCanvas);
                    break;
                case 1: // Again
                    this.continueAvailable = false;
                    this.midlet.battleCanvas.resetLevel();
                    this.midlet.battleCanvas.reloadSharedImages();
                    GenghisKhan_N60.screen = 20;
                    this.midlet.display.setCurrent(this.midlet.menuCanvas);
                    break;
                case 2: // Main Menu
                    GenghisKhan_N60.screen = 2;
                    this.midlet.display.setCurrent(this.midlet.menuCanvas);
                    break;
                case 3: // Exit
                    GenghisKhan_N60.screen = 26;
            }
        } else if (GenghisKhan_N60.screen == 20) { //New Game
            // Confirming the story leads to the level list.
            GenghisKhan_N60.screen = 3;
        } else if (GenghisKhan_N60.screen == 21) { //Help
            switch (this.helpIndex) {
                case 0:
                    GenghisKhan_N60.screen = 210;
                    break;
                case 1:

                    GenghisKhan_N60.screen = 211;
                    break;
                case 2:
                    GenghisKhan_N60.screen = 212;
                    break;
                default:

            }
        } else if (GenghisKhan_N60.screen == 555 || GenghisKhan_N60.screen == 444) {
            GenghisKhan_N60.screen = 13;
            this.midlet.display.setCurrent(this.midlet.menuCanvas);
        } else if (GenghisKhan_N60.screen == 3) {
            // levelIndex 0..2 selects battle level 1..3. Each level has its own preparation call
            // and the same state 2 before the display moves to the battle canvas.
            if (this.levelIndex == 0) {
                this.midlet.battleCanvas.reloadSharedImages();
                this.midlet.battleCanvas.level = 1;
                this.midlet.battleCanvas.state = 2;
            }
            if (this.levelIndex == 1) {
                this.midlet.battleCanvas.resetLevelTwo();
                this.midlet.battleCanvas.level = 2;
                this.midlet.battleCanvas.state = 2;
            }
            if (this.levelIndex == 2) {
                this.midlet.battleCanvas.resetLevelThree();
                this.midlet.battleCanvas.level = 3;
                this.midlet.battleCanvas.state = 2;
            }

            this.subState = 2;
            this.midlet.display.setCurrent(this.midlet.battleCanvas);
        }
        this.pageIndex = 0;
    }

    /**
     * Paints LOADING... centred in a white strip along the bottom 15 pixels, over whatever the
     * screen drew.
     */
    private void drawLoading(final Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, this.midlet.screenHeight - 15, this.midlet.screenWidth, 15);
        g.setColor(0, 0, 0);
        g.drawString("LOADING...", this.midlet.screenWidth / 2, this.midlet.screenHeight - 15, 0x11);
    }

    /**
     * pageCount is the ceiling of lines.length / linesPerPage: 29 lines at 15 per page give 1 full
     * page plus 1 for the remainder, so 2. Clamping pageIndex into 1..pageCount makes extra key
     * presses past either end harmless.
     */
    private void drawPagedText(final Graphics g, final String[] lines, final int top, final int linesPerPage) {
        this.pageCount = lines.length % linesPerPage == 0 ? lines.length / linesPerPage : lines.length / linesPerPage + 1;
        if (this.pageIndex < 1) {
            this.pageIndex = 1;
        }
        if (this.pageIndex > this.pageCount) {
            this.pageIndex = this.pageCount;
        }
        // Draws the lines of the current page, one 13-pixel row each from y = top. The break stops
        // the last, partial page at the array end, e.g. page 2 of 29 lines at 15 per page draws
        // lines 15..28.
        for (int i = this.pageIndex * linesPerPage - linesPerPage; i < this.pageIndex * linesPerPage; ++i) {
            TextRenderer.drawText(g, lines[i], this.midlet.screenWidth / 2, top + (i - this.pageIndex * linesPerPage + linesPerPage) * 13, 0x14);
            if (i == lines.length - 1) {
                break;
            }
        }
        // The first of several pages gets only the forward marker, the last only the back marker,
        // and a middle page both; single-page texts get none.
        if (this.pageIndex == 1 && this.pageCount != 1) {
            TextRenderer.drawText(g, "}", this.midlet.screenWidth - 18, this.midlet.screenHeight - 20, 0x14);
        } else if (this.pageIndex == this.pageCount && this.pageCount != 1) {
            TextRenderer.drawText(g, "{", this.midlet.screenWidth - 18, this.midlet.screenHeight - 25, 0x14);
        } else {
            if (this.pageCount <= 1) {
                return;
            }
            TextRenderer.drawText(g, "{", this.midlet.screenWidth - 18, this.midlet.screenHeight - 25, 0x14);
            TextRenderer.drawText(g, "}", this.midlet.screenWidth - 18, this.midlet.screenHeight - 20, 0x14);
        }
    }

    /**
     * Outlines text by drawing it four times, offset one pixel left, right, down and up, in the
     * first colour, then once on top in the second; TOP|HCENTER centres each copy on x.
     */
    private static void drawOutlinedText(Graphics g, String str, int x, int y, int colRed,
                                         int colGreen, int colBlue, int colRedText, int colGreenText,
                                         int colBlueText) {
        g.setColor(colRed, colGreen, colBlue);
        g.drawString(str, x - 1, y, Graphics.TOP | Graphics.HCENTER);
        g.drawString(str, x + 1, y, Graphics.TOP | Graphics.HCENTER);
        g.drawString(str, x, y + 1, Graphics.TOP | Graphics.HCENTER);
        g.drawString(str, x, y - 1, Graphics.TOP | Graphics.HCENTER);
        g.setColor(colRedText, colGreenText, colBlueText);
        g.drawString(str, x, y, Graphics.TOP | Graphics.HCENTER);
    }

    // format: name@score/name*score~name^score(name)score!name#score%name&score[$message]
    final void loadScores(String scores) {
        try {
            this.topNames[0] = scores.substring(0, scores.indexOf('@'));
            this.topScores[0] = Integer.parseInt(scores.substring(scores.indexOf('@') + 1, scores.indexOf('/')));
            this.topNames[1] = scores.substring(scores.indexOf('/') + 1, scores.indexOf('*'));
            this.topScores[1] = Integer.parseInt(scores.substring(scores.indexOf('*') + 1, scores.indexOf('~')));
            this.topNames[2] = scores.substring(scores.indexOf('~') + 1, scores.indexOf('^'));
            this.topScores[2] = Integer.parseInt(scores.substring(scores.indexOf('^') + 1, scores.indexOf('(')));
            this.topNames[3] = scores.substring(scores.indexOf('(') + 1, scores.indexOf(')'));
            this.topScores[3] = Integer.parseInt(scores.substring(scores.indexOf(')') + 1, scores.indexOf('!')));
            this.topNames[4] = scores.substring(scores.indexOf('!') + 1, scores.indexOf('#'));
            this.topScores[4] = Integer.parseInt(scores.substring(scores.indexOf('#') + 1, scores.indexOf('%')));
            this.topNames[5] = scores.substring(scores.indexOf('%') + 1, scores.indexOf('&'));
            if (scores.indexOf("$") != -1) {
                this.topScores[5] = Integer.parseInt(scores.substring(scores.indexOf('&') + 1, scores.indexOf('$')));
                this.midlet.serverMessage = scores.substring(scores.indexOf('$') + 1, scores.length());
            } else {
                this.topScores[5] = Integer.parseInt(scores.substring(scores.indexOf('&') + 1, scores.length()));
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
