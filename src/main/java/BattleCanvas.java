/*
 * Runs the game's three stages on one full-screen canvas: a scrolling field where a movable marker
 * picks off enemies that move across it, a camera-scrolled scene where enemies pop up at fixed
 * spots, and a turn-based cannon duel with angle and power meters, wind and a fixed-point
 * ballistic arc. paint does both the drawing and the game logic, so each paint call advances the
 * active stage by one step. tick asks for a repaint and, in the duel, advances flight time and
 * moves the ball through updateFlight. keyPressed and keyReleased only set shared fields such as
 * moveDir, animStep, frameIndex, started and state, which paint then reads on its next call. When
 * the stage changes, resetLevelTwo, resetLevelThree and reloadSharedImages swap the images and
 * copy fresh enemy arrays from the per-stage starting arrays.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extending FullCanvas hands the whole screen to paint and sends every key, including the negative
 * codes handled in keyPressed, to the key methods rather than to commands. Most fields are
 * package-private and are written by several methods at once, so changing what one field means has
 * to be checked in paint, keyPressed, keyReleased, tick and the reset methods together.
 */
final class BattleCanvas extends FullCanvas {

    /**
     * Owner of this canvas. It supplies the screen size, the Display used to switch to menuCanvas,
     * the sound players started and stopped here, soundMode (sounds play only while it is 0), the
     * images borrowed from menuCanvas, and saveProgress.
     */
    GenghisKhan_N60 midlet;

    /**
     * Stage number, 1 to 3. It selects the branch in loadImages, paint, keyPressed, keyReleased,
     * drawIntro and updateScore. Any other value leaves paint with only the black clear and the
     * status strip. keyPressed raises it to 2 and then 3 after a passed stage.
     */
    byte level;
    /**
     * Screen mode. 0 is play, or the intro while started is false. 1 is the results screen. 2 is
     * set by keyPressed when a stage is passed, and the next paint turns it back into 0 without
     * drawing a stage that frame.
     */
    byte state;

    /**
     * Copied from the midlet once in the constructor. These two center panels and texts and set
     * the starting marker position, while many other draws use fixed 240- and 320-pixel sizes.
     */
    int width;
    int height;

    /**
     * Set by loadImages and cleared by releaseImages, so each of them does its work once per
     * cycle. It is set even when an image fails to load, so showNotify will not retry a failed
     * load until releaseImages has run.
     */
    boolean imagesLoaded;

    /**
     * Count of play frames painted since resetLevel. Timers are taken as multiples of it: every
     * 20th frame takes one off timeLeft, and enemy behavior changes on the 20th, 30th, 40th, 50th
     * or 70th frame. In stage 3 it advances only on the player's turn.
     */
    int frame;
    /**
     * Sum shown on the results screen, rebuilt by updateScore from the stage scores.
     */
    int totalScore;
    /**
     * Countdown shown as time:. It starts at 99 and loses 1 every 20 play frames, so a stage lasts
     * 1980 painted frames. Reaching 0 records the score and opens the results screen.
     */
    int timeLeft = 99;
    /**
     * Enemies destroyed in the current stage, zeroed by resetLevel. Stages 1 and 2 need 50 for the
     * results screen to move on to the next stage. In stage 3 the target at index 0 is not
     * counted.
     */
    int killed;
    /**
     * Stage results written by updateScore. The first two are assigned on each call. bonusScore is
     * added to, so it keeps growing across stage 3 results until reloadSharedImages clears it.
     */
    int levelOneScore;
    int levelTwoScore;
    int bonusScore;
    /**
     * Kills over all stages. It rises with killed but is cleared only in reloadSharedImages.
     */
    int totalKills;

    /**
     * Toggled by the pound key or -7. While true, paint shows only the PAUSED bar and the status
     * strip, tick stops advancing the ball, and keyPressed ignores every key except the leave and
     * pause keys.
     */
    boolean paused;

    /**
     * Shared source for enemy behavior, enemy shot power and wind. nextInt can be negative, so
     * every use takes Math.abs of the remainder; for example, Math.abs(nextInt() % 3) yields 0, 1
     * or 2.
     */
    Random random = new Random();

    /**
     * The image fields are filled per stage by loadImages, resetLevelTwo, resetLevelThree or
     * reloadSharedImages, and several of them hold different pictures in different stages. castle2
     * scrolls behind stage 1 while castle1 through castle5 are fixed buildings in stages 2 and 3.
     * enemy is the moving enemy in stages 1 and 2 but the index 0 target in stage 3.
     */
    Image cannonball;
    Image enemyImage;
    Image shadow;
    Image enemy;
    Image enemyDead;
    Image ground;
    Image panel;
    Image castle1;
    Image castle2;
    Image castle3;
    Image castle4;
    Image castle5;
    Image weapon;
    Image enemyWeapon;
    Image fire;
    /**
     * earOne is drawn where an enemy damages the player; earTwo is drawn on step 4 of the player's
     * shot animation.
     */
    Image earOne;
    Image earTwo;
    /**
     * Backing image for the intro and results cards. releaseImages keeps this one.
     */
    Image popup;
    /**
     * Wind arrow images for stage 3, picked by the sign of windDir.
     */
    Image windLeft;
    Image windCenter;
    Image windRight;

    /**
     * Shared by every instance. It is built only by buildAngleTable and read only through sinOf
     * and cosOf.
     */
    static Hashtable angleTable;
    /**
     * Scratch values for sinOf and cosOf. They are kept static so those static helpers can reuse
     * them between calls.
     */
    static int angleIndex;
    static int angleValue;

    /**
     * Player gunner animation. Stages 1 and 2 load nine frames indexed by animStep 0 to 8, and
     * stage 3 loads four indexed by frameIndex 0 to 3. Indexing with the other stage's counter
     * would run past a four-frame array.
     */
    Image[] soldierFrames;
    /**
     * Stage 1 loads six frames, one per frameIndex value 0 to 5, drawn for every moving enemy.
     * Stage 3 loads four, used for the enemy gunner.
     */
    Image[] archerFrames;
    /**
     * Two frames, shown on explodeStep 0 and 1 of a stage 3 impact.
     */
    Image[] explosionFrames;

    /**
     * Position of the movable marker, the shadow image, in stages 1 and 2. In stage 3 the same
     * pair holds the cannonball's screen position, set by updateFlight and tick. The values 5000
     * and -5000 put the ball outside the screen after an impact.
     */
    int playerX;
    int playerY;
    /**
     * Stage 3 camera hand-off. When the ball reaches the scroll zone, its screen x is copied into
     * savedX once (savedFlag goes from 0 to 1) and held there while cameraX moves instead. tick
     * and resetLevelThree set savedFlag back to 0 for the next shot.
     */
    int savedX;
    int savedFlag;
    /**
     * Held direction for stages 1 and 2, named after keypad digits: 2 up, 8 down, 4 left, 6 right,
     * 0 none. keyPressed sets it, keyReleased clears it, and paint moves the marker or the camera
     * 8 pixels per frame while it is set.
     */
    int moveDir;
    /**
     * Damage taken by the player, reset by resetLevel. Stage 1 is lost at 150, stages 2 and 3 at
     * 80. Stage 1 and 2 enemies add 1 per shooting interval, and each enemy cannon hit in stage 3
     * adds 20.
     */
    int hitProgress;
    /**
     * Stage 3 ball outcome: 0 while flying, 1 after it struck a target (or the player's cannon on
     * the enemy turn), and 2 after it struck the ground or a building. tick ends a turn only while
     * it is 0, so an explosion always runs to its end first.
     */
    int phase;
    /**
     * In stage 1, per-frame offsets that bob the marker and the gunner sprite. In stage 3, the
     * point where the ball struck, used to place the explosion.
     */
    int shotX;
    int shotY;
    /**
     * Sweep directions for the stage 3 meters: 0 counts up and 1 counts down. Each one flips on
     * the frame after its value reaches a limit.
     */
    int aimDir;
    int powerDir;
    /**
     * aimPower at the moment the player fires. tick sets aimPower to 0 at the hand-over, and the
     * enemy turn then fills it with the enemy's random power.
     */
    int savedPower;
    /**
     * windIndex is the random pick, and windDir is the displayed wind from -3 to 3. tick zeroes
     * windForce for the enemy shot but leaves windDir, so the indicator keeps showing the player's
     * wind during the enemy turn.
     */
    int windIndex;
    int windDir;
    /**
     * Per-frame offsets added to where each stage 1 enemy's extra images are drawn and hit-tested.
     * They are chosen from frameIndex together with shotX and shotY.
     */
    int shotOffsetX;
    int shotOffsetY;
    /**
     * Scroll amounts for the stage 1 strips. skyScroll moves 1 pixel per frame over 0 to 240, and
     * groundScroll moves 40 per frame through 0, 40, ... 240.
     */
    int groundScroll;
    int skyScroll;
    /**
     * Popup offset for drawIntro; resetLevel sets it to 0.
     */
    int dialogY;
    /**
     * Horizontal scroll in stages 2 and 3: world x minus cameraX gives screen x. Stage 2 keeps it
     * between 0 and 112 in steps of 8. In stage 3 it moves by recoil during flight, and tick sets
     * it to 112 for the enemy turn and 0 for the player's turn.
     */
    int cameraX;
    /**
     * In stages 1 and 2, the shot animation step: 0 is idle and 1 to 8 run while firing, with hits
     * counted on one step only. In stage 3 it picks which meter sweeps: 0 the angle, 1 the power.
     */
    int animStep;
    /**
     * Pixels the stage 3 ball covered horizontally in the last tick, as computed by updateFlight.
     * It moves the camera and also shifts the ground-impact explosion left.
     */
    int recoil;
    /**
     * Stage 1: enemy animation frame, 0 to 5 and wrapping. Stage 3: firing sequence, where 0 is
     * waiting, 1 is fire pressed, 2 is the launch frame, and 3 is in flight until tick sets it
     * back to 0. It also picks the gunner frame.
     */
    int frameIndex;
    /**
     * Stage 3 explosion counter. 0 and 1 draw the two frames (0 also starts the sound), and 2
     * clears the impact and returns to 0.
     */
    int explodeStep;

    /**
     * Five stage 1 enemy lanes, one per row at y 123 to 203 in steps of 20, all starting at x 240
     * in state 0. reloadSharedImages copies these into the live arrays.
     */
    int initialXs[] = {
            240, 240, 240, 240, 240
    };
    /**
     * Starting drift of -40. paint subtracts the drift from x, so the first frame pushes each
     * enemy from 240 to 280. Still in state 0 and at or past 240, it then gets a real drift of 3
     * to 7 and a state of 1 or 2, and moves left from there.
     */
    int enemyDrift[] = {
            -40, -40, -40, -40, -40
    };
    /**
     * Source for enemyDrift. paint overwrites the live drift values, so reloadSharedImages copies
     * this array back into a fresh one each time it runs.
     */
    int driftStart[] = {
            -40, -40, -40, -40, -40
    };
    int initialYs[] = {
            123, 143, 163, 183, 203
    };
    int initialStates[] = {
            0, 0, 0, 0, 0
    };
    /**
     * Fifteen stage 2 enemy spots in world coordinates, paired by index with levelYs and
     * levelStates. They are drawn at x - cameraX, and resetLevelTwo copies all three arrays into
     * the live ones. Every spot starts in state 0, hidden.
     */
    int levelXs[] = {
            200, 132,
            164, 70,
            296, 296,
            330, 67,
            241, 116,
            175, 118,
            162, 208,
            253
    };
    int levelYs[] = {
            82, 82,
            121, 131,
            80, 135,
            170, 184,
            158, 158,
            158, 203,
            203, 203,
            203
    };
    int levelStates[] = {
            0, 0,
            0, 0,
            0, 0,
            0, 0,
            0, 0,
            0, 0,
            0, 0,
            0
    };
    /**
     * True from the launch frame in paint until tick sees the ball land. While it is true, tick
     * advances flightTime and updateFlight moves the ball.
     */
    private boolean shotInFlight = false;
    private boolean started;
    /**
     * Player's launch angle in degrees, starting at 45. Its marker on the angle meter is drawn at
     * x 35 + aimAngle, so 0 sits at 35 and 90 at 125.
     */
    private int aimAngle = 45;
    /**
     * Launch power. The player's sweep runs from 10 to 28 (it stops rising when aimPower - 10
     * reaches 18), and the enemy uses 17, 20 or 23. tick sets it to 0 at the hand-over to the
     * enemy and back to 10 for the player.
     */
    private int aimPower = 10;
    /**
     * Random pick from 0 to 2 that selects the enemy's power.
     */
    private int randomSlot;
    /**
     * Wind as a horizontal speed in the same 100000 scale, always windDir * 200000. windDir 2
     * gives 400000, which adds 4 pixels of drift per tick of flight.
     */
    private int windForce;
    /**
     * Launch speeds in the 100000 scale: table value times power. At 45 degrees and power 10 both
     * are 70711 * 10 = 707110, which covers about 7 pixels per tick.
     */
    private int velocityX;
    private int velocityY;
    /**
     * Ticks since launch, advanced by tick and fed to updateFlight. It is 0 between shots.
     */
    private int flightTime;
    /**
     * Live enemy arrays for the current stage. resetLevelTwo, resetLevelThree and
     * reloadSharedImages replace them with copies of that stage's starting arrays, so the starting
     * data stays untouched. Loops in paint run over enemyStates.length and index enemyX and enemyY
     * with the same i, so the three must have the same length.
     */
    int enemyX[] = {
            130, 300
    };
    int enemyY[] = {
            156, 156
    };
    /**
     * Stage 3 targets. Index 0 is drawn with the enemy image, and its destruction ends the stage
     * with a bonus. Indexes 1 and 2 use enemyImage and count as kills.
     */
    int targetX[] = {
            285, 232, 333
    };
    int targetY[] = {
            155, 137, 137
    };
    int enemyStates[] = {
            1, 1, 1
    };
    /**
     * All three stage 3 targets start standing (state 1). State 2 means struck and exploding, and
     * 0 means destroyed.
     */
    int initialEnemyStates[] = {
            1, 1, 1
    };
    /**
     * Screen x of the two castle1 blocks in stage 3 before the camera offset. 223 and 321 equal
     * the 0xdf and 0x141 used to draw them, and both blocks are tested at y 155 (0x9b), where they
     * are drawn.
     */
    int castleXs[] = {
            223, 321
    };

    /**
     * Results of the last collision test of each kind. Each is written and read within the same
     * paint step, so its value between frames carries no meaning.
     */
    boolean hitEnemy;
    boolean defending;
    boolean hitCastle;
    boolean hitGround;
    boolean hitWall;

    /**
     * Takes the screen size from the midlet and puts the marker at the screen center. No images
     * are loaded here; showNotify loads them when the canvas is shown.
     */
    public BattleCanvas(GenghisKhan_N60 parent) {
        midlet = parent;
        width = midlet.screenWidth;
        height = midlet.screenHeight;
        playerX = width / 2;
        playerY = height / 2;
    }

    /**
     * Loads the images for the current level, then four images used by every stage. Each level's
     * images sit in one try block, so the first failing createImage leaves that image and every
     * later one in the block unassigned, while the shared block still runs. With a level outside 1
     * to 3 only the shared images load. The enemy arrays are not touched here; the reset methods
     * set them.
     */
    public final void loadImages() {
        if (imagesLoaded) {
            return;
        }
        GameCanvas.collectGarbage();
        switch (level) {
            case 1:
                try {
                    archerFrames = new Image[6];
                    archerFrames[0] = Image.createImage("/h11.png");
                    archerFrames[1] = Image.createImage("/h12.png");
                    archerFrames[2] = Image.createImage("/h13.png");
                    archerFrames[3] = Image.createImage("/h14.png");
                    archerFrames[4] = Image.createImage("/h15.png");
                    archerFrames[5] = Image.createImage("/h16.png");
                    castle2 = Image.createImage("/mt.png");
                    soldierFrames = new Image[9];
                    soldierFrames[0] = Image.createImage("/h1.png");
                    soldierFrames[1] = Image.createImage("/h2.png");
                    soldierFrames[2] = Image.createImage("/h3.png");
                    soldierFrames[3] = Image.createImage("/h4.png");
                    soldierFrames[4] = Image.createImage("/h5.png");
                    soldierFrames[5] = Image.createImage("/h6.png");
                    soldierFrames[6] = Image.createImage("/h7.png");
                    soldierFrames[7] = Image.createImage("/h8.png");
                    soldierFrames[8] = Image.createImage("/h9.png");
                    castle1 = Image.createImage("/bg1.png");
                    castle2 = Image.createImage("/mt.png");
                    enemy = Image.createImage("/en1.png");
                    enemyDead = Image.createImage("/en1d.png");
                    fire = Image.createImage("/efire1.png");
                    earOne = Image.createImage("/ear1.png");
                    earTwo = Image.createImage("/ear2.png");
                } catch (Exception e) {
                    System.out.println("Error in image loading" + e);
                }
                break;
            case 2:
                try {
                    soldierFrames = new Image[9];
                    soldierFrames[0] = Image.createImage("/h1.png");
                    soldierFrames[1] = Image.createImage("/h2.png");
                    soldierFrames[2] = Image.createImage("/h3.png");
                    soldierFrames[3] = Image.createImage("/h4.png");
                    soldierFrames[4] = Image.createImage("/h5.png");
                    soldierFrames[5] = Image.createImage("/h6.png");
                    soldierFrames[6] = Image.createImage("/h7.png");
                    soldierFrames[7] = Image.createImage("/h8.png");
                    soldierFrames[8] = Image.createImage("/h9.png");
                    enemy = Image.createImage("/en2.png");
                    enemyDead = Image.createImage("/en2d.png");
                    fire = Image.createImage("/efire2.png");
                    castle1 = Image.createImage("/castle21.png");
                    castle2 = Image.createImage("/castle22.png");
                    castle3 = Image.createImage("/castle23.png");
                    castle4 = Image.createImage("/castle24.png");
                    castle5 = Image.createImage("/castle25.png");
                    earOne = Image.createImage("/ear1.png");
                    earTwo = Image.createImage("/ear2.png");
                } catch (Exception e) {
                    System.out.println("Error in image loading" + e);
                }

                break;
            case 3:
                try {
                    cannonball = Image.createImage("/paodan3.png");
                    enemyImage = Image.createImage("/en3.png");
                    enemyDead = Image.createImage("/en3d.png");
                    castle1 = Image.createImage("/castle31.png");
                    castle2 = Image.createImage("/castle32.png");
                    castle3 = Image.createImage("/mt.png");
                    weapon = Image.createImage("/weapon3.png");
                    enemy = Image.createImage("/flag3.png");
                    soldierFrames = new Image[4];
                    soldierFrames[0] = Image.createImage("/ps0.png");
                    soldierFrames[1] = Image.createImage("/ps1.png");
                    soldierFrames[2] = Image.createImage("/ps2.png");
                    soldierFrames[3] = Image.createImage("/ps3.png");
                    explosionFrames = new Image[2];
                    explosionFrames[0] = Image.createImage("/bx0.png");
                    explosionFrames[1] = Image.createImage("/bx1.png");
                    enemyWeapon = Image.createImage("/eweapon3.png");
                    archerFrames = new Image[4];
                    archerFrames[0] = Image.createImage("/eps0.png");
                    archerFrames[1] = Image.createImage("/eps1.png");
                    archerFrames[2] = Image.createImage("/eps2.png");
                    archerFrames[3] = Image.createImage("/eps3.png");
                    windLeft = Image.createImage("/w0.png");
                    windCenter = Image.createImage("/w1.png");
                    windRight = Image.createImage("/w2.png");
                } catch (Exception e) {
                    System.out.println("Error in image loading" + e);
                }
                break;
            default:
                break;
        }
        // Shared images have their own try, so they load even when a level block failed.
        try {
            ground = Image.createImage("/gd.png");
            shadow = Image.createImage("/zx.png");
            panel = Image.createImage("/panel.png");
            popup = Image.createImage("/popup.png");
        } catch (Exception e) {
            System.out.println("Error in image loading" + e);
        }
        imagesLoaded = true;
    }

    /**
     * Drops every image reference except popup so the garbage collector can reclaim them, then
     * clears imagesLoaded so the next showNotify reloads through loadImages. Enemy arrays, scores
     * and positions are kept. When the images are already released it returns at once.
     */
    public final void releaseImages() {
        if (!imagesLoaded) {
            return;
        }
        try {
            cannonball = null;
            enemyImage = null;
            shadow = null;
            enemy = null;
            enemyDead = null;
            ground = null;
            panel = null;
            castle1 = null;
            castle2 = null;
            castle3 = null;
            castle4 = null;
            castle5 = null;
            weapon = null;
            enemyWeapon = null;
            fire = null;
            earOne = null;
            earTwo = null;
            windLeft = null;
            windCenter = null;
            windRight = null;
            soldierFrames = null;
            archerFrames = null;
            explosionFrames = null;
            System.gc();
            imagesLoaded = false;
        } catch (Exception e) {
            System.out.println("Error in image loading" + e);
        }
    }

    /**
     * The platform calls this each time the canvas becomes visible, such as after a return from
     * menuCanvas. loadImages returns at once unless releaseImages has run, so repeated calls do no
     * loading.
     */
    public final void showNotify() {
        loadImages();
    }

    /**
     * Tests whether the box of image placed at (imageX, imageY) meets the box of sprite at
     * (spriteX, spriteY), using each image's full width and height and inclusive edges.
     * Horizontally, the image can cross the sprite's left edge, lie within its width, cross its
     * right edge, or span it; the same four relations hold vertically for the top and bottom. Each
     * branch accepts one pairing of a horizontal and a vertical relation. Placements that match no
     * listed pairing return false.
     */
    private static boolean overlaps(Image image, Image sprite, int imageX, int imageY, int spriteX, int spriteY) {
        boolean overlaps = false;
        int imageW = image.getWidth();
        int imageH = image.getHeight();
        int spriteW = sprite.getWidth();
        int spriteH = sprite.getHeight();
        if ((imageX <= spriteX) && (imageX + imageW >= spriteX)
                && (imageX + imageW <= spriteX + spriteW) && (imageY <= spriteY)
                && (imageY + imageH >= spriteY)
                && (imageY + imageH <= spriteY + spriteH)) {
            // Crosses the left edge and the top edge, so the image's lower right corner lies
            // inside the sprite. Example: a 10 by 10 image at (100, 100) and a 20 by 20 sprite at
            // (105, 105) match here, since both the x span and the y span end at 110, inside 105
            // to 125.
            overlaps = true;
        } else if ((imageX >= spriteX) && (imageX <= spriteX + spriteW)
                && (imageX + imageW <= spriteX + spriteW)
                && (imageY <= spriteY) && (imageY + imageH >= spriteY)
                && (imageY + imageH <= spriteY + spriteH)) {
            // Lies within the sprite's width and crosses its top edge.
            overlaps = true;
        } else if ((imageX >= spriteX) && (imageX <= spriteX + spriteW)
                && (imageX + imageW >= spriteX + spriteW)
                && (imageY <= spriteY) && (imageY + imageH >= spriteY)
                && (imageY + imageH <= spriteY + spriteH)) {
            // Crosses the sprite's right edge and its top edge.
            overlaps = true;
        } else if ((imageX <= spriteX) && (imageX + imageW >= spriteX)
                && (imageX + imageW <= spriteX + spriteW)
                && (imageY >= spriteY) && (imageY <= spriteY + spriteH)
                && (imageY + imageH >= spriteY + spriteH)) {
            // Crosses the sprite's left edge and its bottom edge.
            overlaps = true;
        } else if ((imageX >= spriteX) && (imageX <= spriteX + spriteW)
                && (imageX + imageW <= spriteX + spriteW)
                && (imageY >= spriteY) && (imageY <= spriteY + spriteH)
                && (imageY + imageH >= spriteY + spriteH)) {
            // Lies within the sprite's width and crosses its bottom edge.
            overlaps = true;
        } else if ((imageX >= spriteX) && (imageX <= spriteX + spriteW)
                && (imageX + imageW >= spriteX + spriteW)
                && (imageY >= spriteY) && (imageY <= spriteY + spriteH)
                && (imageY + imageH >= spriteY + spriteH)) {
            // Crosses the sprite's right edge and its bottom edge.
            overlaps = true;
        } else if ((imageX >= spriteX) && (imageX <= spriteX + spriteW)
                && (imageX + imageW >= spriteX + spriteW)
                && (imageY >= spriteY) && (imageY <= spriteY + spriteH)
                && (imageY + imageH <= spriteY + spriteH)) {
            // Crosses the sprite's right edge and lies within its height.
            overlaps = true;
        } else if ((imageX <= spriteX) && (imageX + imageW >= spriteX)
                && (imageX + imageW <= spriteX + spriteW)
                && (imageY >= spriteY) && (imageY <= spriteY + spriteH)
                && (imageY + imageH <= spriteY + spriteH)) {
            // Crosses the sprite's left edge and lies within its height. Example: a 10 by 10 image
            // at (100, 100) and a 20 by 20 sprite at (105, 95) match here: x 100 to 110 crosses
            // 105, and y 100 to 110 fits inside 95 to 115.
            overlaps = true;
        } else if ((imageX > spriteX) && (imageX < spriteX + spriteW)
                && (imageX + imageW < spriteX + spriteW)
                && (imageY >= spriteY) && (imageY <= spriteY + spriteH)
                && (imageY + imageH <= spriteY + spriteH)) {
            // Lies fully inside the sprite, using strict horizontal tests. An image flush with the
            // left or right edge was already accepted by one of the two branches before this one.
            overlaps = true;
        } else if ((imageX <= spriteX) && (imageX + imageW >= spriteX)
                && (imageX + imageW >= spriteX + spriteW)
                && (imageY <= spriteY) && (imageY + imageH >= spriteY)
                && (imageY + imageH >= spriteY + spriteH)) {
            // Covers the whole sprite in both directions.
            overlaps = true;
        } else if ((imageX <= spriteX) && (imageX + imageW >= spriteX)
                && (imageX + imageW <= spriteX + spriteW)
                && (imageY <= spriteY) && (imageY + imageH >= spriteY)
                && (imageY + imageH >= spriteY + spriteH)) {
            // Crosses the sprite's left edge and spans its full height.
            overlaps = true;
        } else if ((imageX <= spriteX) && (imageX + imageW >= spriteX)
                && (imageX + imageW >= spriteX + spriteW)
                && (imageY <= spriteY) && (imageY + imageH >= spriteY)
                && (imageY + imageH <= spriteY + spriteH)) {
            // Spans the sprite's full width and crosses its top edge.
            overlaps = true;
        } else if ((imageX <= spriteX) && (imageX + imageW >= spriteX)
                && (imageX + imageW <= spriteX + spriteW)
                && (imageY <= spriteY) && (imageY + imageH >= spriteY)
                && (imageY + imageH >= spriteY + spriteH)) {
            overlaps = true;
        } else if ((imageX >= spriteX) && (imageX <= spriteX + spriteW)
                && (imageX + imageW >= spriteX + spriteW)
                && (imageY <= spriteY) && (imageY + imageH >= spriteY)
                && (imageY + imageH >= spriteY + spriteH)) {
            // Crosses the sprite's right edge and spans its full height.
            overlaps = true;
        }
        return overlaps;
    }

    /**
     * Uses the same pairings as overlaps, but shrinks the image's box first: its left and top
     * edges move in by 1 and its right and bottom edges by 2. A 20 by 20 image at (50, 50) is
     * tested as 17 by 17 at (51, 51), so a touch of a pixel or two at the image's rim no longer
     * counts. Stage 2 uses it for the marker against enemies and their fire.
     */
    private static boolean overlapsInset(Image image, Image sprite, int imageX, int imageY, int spriteX, int spriteY) {
        boolean overlapping = false;
        int imageW = image.getWidth();
        int imageH = image.getHeight();
        int spriteW = sprite.getWidth();
        int spriteH = sprite.getHeight();
        imageX += 1;
        imageW -= 3;
        imageY += 1;
        imageH -= 3;
        if ((imageX <= spriteX) && (imageX + imageW >= spriteX)
                && (imageX + imageW <= spriteX + spriteW) && (imageY <= spriteY)
                && (imageY + imageH >= spriteY)
                && (imageY + imageH <= spriteY + spriteH)) {
            overlapping = true;
        } else if ((imageX >= spriteX) && (imageX <= spriteX + spriteW)
                && (imageX + imageW <= spriteX + spriteW)
                && (imageY <= spriteY) && (imageY + imageH >= spriteY)
                && (imageY + imageH <= spriteY + spriteH)) {
            overlapping = true;
        } else if ((imageX >= spriteX) && (imageX <= spriteX + spriteW)
                && (imageX + imageW >= spriteX + spriteW)
                && (imageY <= spriteY) && (imageY + imageH >= spriteY)
                && (imageY + imageH <= spriteY + spriteH)) {
            overlapping = true;
        } else if ((imageX <= spriteX) && (imageX + imageW >= spriteX)
                && (imageX + imageW <= spriteX + spriteW)
                && (imageY >= spriteY) && (imageY <= spriteY + spriteH)
                && (imageY + imageH >= spriteY + spriteH)) {
            overlapping = true;
        } else if ((imageX >= spriteX) && (imageX <= spriteX + spriteW)
                && (imageX + imageW <= spriteX + spriteW)
                && (imageY >= spriteY) && (imageY <= spriteY + spriteH)
                && (imageY + imageH >= spriteY + spriteH)) {
            overlapping = true;
        } else if ((imageX >= spriteX) && (imageX <= spriteX + spriteW)
                && (imageX + imageW >= spriteX + spriteW)
                && (imageY >= spriteY) && (imageY <= spriteY + spriteH)
                && (imageY + imageH >= spriteY + spriteH)) {
            overlapping = true;
        } else if ((imageX >= spriteX) && (imageX <= spriteX + spriteW)
                && (imageX + imageW >= spriteX + spriteW)
                && (imageY >= spriteY) && (imageY <= spriteY + spriteH)
                && (imageY + imageH <= spriteY + spriteH)) {
            overlapping = true;
        } else if ((imageX <= spriteX) && (imageX + imageW >= spriteX)
                && (imageX + imageW <= spriteX + spriteW)
                && (imageY >= spriteY) && (imageY <= spriteY + spriteH)
                && (imageY + imageH <= spriteY + spriteH)) {
            overlapping = true;
        } else if ((imageX > spriteX) && (imageX < spriteX + spriteW)
                && (imageX + imageW < spriteX + spriteW)
                && (imageY >= spriteY) && (imageY <= spriteY + spriteH)
                && (imageY + imageH <= spriteY + spriteH)) {
            overlapping = true;
        } else if ((imageX <= spriteX) && (imageX + imageW >= spriteX)
                && (imageX + imageW >= spriteX + spriteW)
                && (imageY <= spriteY) && (imageY + imageH >= spriteY)
                && (imageY + imageH >= spriteY + spriteH)) {
            overlapping = true;
        } else if ((imageX <= spriteX) && (imageX + imageW >= spriteX)
                && (imageX + imageW <= spriteX + spriteW)
                && (imageY <= spriteY) && (imageY + imageH >= spriteY)
                && (imageY + imageH >= spriteY + spriteH)) {
            overlapping = true;
        } else if ((imageX <= spriteX) && (imageX + imageW >= spriteX)
                && (imageX + imageW >= spriteX + spriteW)
                && (imageY <= spriteY) && (imageY + imageH >= spriteY)
                && (imageY + imageH <= spriteY + spriteH)) {
            overlapping = true;
        } else if ((imageX <= spriteX) && (imageX + imageW >= spriteX)
                && (imageX + imageW <= spriteX + spriteW)
                && (imageY <= spriteY) && (imageY + imageH >= spriteY)
                && (imageY + imageH >= spriteY + spriteH)) {
            overlapping = true;
        } else if ((imageX >= spriteX) && (imageX <= spriteX + spriteW)
                && (imageX + imageW >= spriteX + spriteW)
                && (imageY <= spriteY) && (imageY + imageH >= spriteY)
                && (imageY + imageH >= spriteY + spriteH)) {
            overlapping = true;
        }
        return overlapping;
    }

    /**
     * Same tests as overlaps with unchanged boxes. Stage 3 uses it for the ball against the
     * castle1 blocks.
     */
    private static boolean overlapsBox(Image image, Image sprite, int imageX, int imageY, int spriteX, int spriteY) {
        boolean overlaps = false;
        int imageW = image.getWidth();
        int imageH = image.getHeight();
        int spriteW = sprite.getWidth();
        int spriteH = sprite.getHeight();
        if ((imageX <= spriteX) && (imageX + imageW >= spriteX)
                && (imageX + imageW <= spriteX + spriteW) && (imageY <= spriteY)
                && (imageY + imageH >= spriteY)
                && (imageY + imageH <= spriteY + spriteH)) {
            overlaps = true;
        } else if ((imageX >= spriteX) && (imageX <= spriteX + spriteW)
                && (imageX + imageW <= spriteX + spriteW)
                && (imageY <= spriteY) && (imageY + imageH >= spriteY)
                && (imageY + imageH <= spriteY + spriteH)) {
            overlaps = true;
        } else if ((imageX >= spriteX) && (imageX <= spriteX + spriteW)
                && (imageX + imageW >= spriteX + spriteW)
                && (imageY <= spriteY) && (imageY + imageH >= spriteY)
                && (imageY + imageH <= spriteY + spriteH)) {
            overlaps = true;
        } else if ((imageX <= spriteX) && (imageX + imageW >= spriteX)
                && (imageX + imageW <= spriteX + spriteW)
                && (imageY >= spriteY) && (imageY <= spriteY + spriteH)
                && (imageY + imageH >= spriteY + spriteH)) {
            overlaps = true;
        } else if ((imageX >= spriteX) && (imageX <= spriteX + spriteW)
                && (imageX + imageW <= spriteX + spriteW)
                && (imageY >= spriteY) && (imageY <= spriteY + spriteH)
                && (imageY + imageH >= spriteY + spriteH)) {
            overlaps = true;
        } else if ((imageX >= spriteX) && (imageX <= spriteX + spriteW)
                && (imageX + imageW >= spriteX + spriteW)
                && (imageY >= spriteY) && (imageY <= spriteY + spriteH)
                && (imageY + imageH >= spriteY + spriteH)) {
            overlaps = true;
        } else if ((imageX >= spriteX) && (imageX <= spriteX + spriteW)
                && (imageX + imageW >= spriteX + spriteW)
                && (imageY >= spriteY) && (imageY <= spriteY + spriteH)
                && (imageY + imageH <= spriteY + spriteH)) {
            overlaps = true;
        } else if ((imageX <= spriteX) && (imageX + imageW >= spriteX)
                && (imageX + imageW <= spriteX + spriteW)
                && (imageY >= spriteY) && (imageY <= spriteY + spriteH)
                && (imageY + imageH <= spriteY + spriteH)) {
            overlaps = true;
        } else if ((imageX > spriteX) && (imageX < spriteX + spriteW)
                && (imageX + imageW < spriteX + spriteW)
                && (imageY >= spriteY) && (imageY <= spriteY + spriteH)
                && (imageY + imageH <= spriteY + spriteH)) {
            overlaps = true;
        } else if ((imageX <= spriteX) && (imageX + imageW >= spriteX)
                && (imageX + imageW >= spriteX + spriteW)
                && (imageY <= spriteY) && (imageY + imageH >= spriteY)
                && (imageY + imageH >= spriteY + spriteH)) {
            overlaps = true;
        } else if ((imageX <= spriteX) && (imageX + imageW >= spriteX)
                && (imageX + imageW <= spriteX + spriteW)
                && (imageY <= spriteY) && (imageY + imageH >= spriteY)
                && (imageY + imageH >= spriteY + spriteH)) {
            overlaps = true;
        } else if ((imageX <= spriteX) && (imageX + imageW >= spriteX)
                && (imageX + imageW >= spriteX + spriteW)
                && (imageY <= spriteY) && (imageY + imageH >= spriteY)
                && (imageY + imageH <= spriteY + spriteH)) {
            overlaps = true;
        } else if ((imageX <= spriteX) && (imageX + imageW >= spriteX)
                && (imageX + imageW <= spriteX + spriteW)
                && (imageY <= spriteY) && (imageY + imageH >= spriteY)
                && (imageY + imageH >= spriteY + spriteH)) {
            overlaps = true;
        } else if ((imageX >= spriteX) && (imageX <= spriteX + spriteW)
                && (imageX + imageW >= spriteX + spriteW)
                && (imageY <= spriteY) && (imageY + imageH >= spriteY)
                && (imageY + imageH >= spriteY + spriteH)) {
            overlaps = true;
        }
        return overlaps;
    }

    /**
     * Same tests as overlaps with unchanged boxes. Stage 3 uses it for the ball against the ground
     * strip and the castle2 building.
     */
    private static boolean overlapsEdge(Image image, Image sprite, int imageX, int imageY, int spriteX, int spriteY) {
        boolean overlap = false;
        int imageW = image.getWidth();
        int imageH = image.getHeight();
        int spriteW = sprite.getWidth();
        int spriteH = sprite.getHeight();
        if ((imageX <= spriteX) && (imageX + imageW >= spriteX)
                && (imageX + imageW <= spriteX + spriteW) && (imageY <= spriteY)
                && (imageY + imageH >= spriteY)
                && (imageY + imageH <= spriteY + spriteH)) {
            overlap = true;
        } else if ((imageX >= spriteX) && (imageX <= spriteX + spriteW)
                && (imageX + imageW <= spriteX + spriteW)
                && (imageY <= spriteY) && (imageY + imageH >= spriteY)
                && (imageY + imageH <= spriteY + spriteH)) {
            overlap = true;
        } else if ((imageX >= spriteX) && (imageX <= spriteX + spriteW)
                && (imageX + imageW >= spriteX + spriteW)
                && (imageY <= spriteY) && (imageY + imageH >= spriteY)
                && (imageY + imageH <= spriteY + spriteH)) {
            overlap = true;
        } else if ((imageX <= spriteX) && (imageX + imageW >= spriteX)
                && (imageX + imageW <= spriteX + spriteW)
                && (imageY >= spriteY) && (imageY <= spriteY + spriteH)
                && (imageY + imageH >= spriteY + spriteH)) {
            overlap = true;
        } else if ((imageX >= spriteX) && (imageX <= spriteX + spriteW)
                && (imageX + imageW <= spriteX + spriteW)
                && (imageY >= spriteY) && (imageY <= spriteY + spriteH)
                && (imageY + imageH >= spriteY + spriteH)) {
            overlap = true;
        } else if ((imageX >= spriteX) && (imageX <= spriteX + spriteW)
                && (imageX + imageW >= spriteX + spriteW)
                && (imageY >= spriteY) && (imageY <= spriteY + spriteH)
                && (imageY + imageH >= spriteY + spriteH)) {
            overlap = true;
        } else if ((imageX >= spriteX) && (imageX <= spriteX + spriteW)
                && (imageX + imageW >= spriteX + spriteW)
                && (imageY >= spriteY) && (imageY <= spriteY + spriteH)
                && (imageY + imageH <= spriteY + spriteH)) {
            overlap = true;
        } else if ((imageX <= spriteX) && (imageX + imageW >= spriteX)
                && (imageX + imageW <= spriteX + spriteW)
                && (imageY >= spriteY) && (imageY <= spriteY + spriteH)
                && (imageY + imageH <= spriteY + spriteH)) {
            overlap = true;
        } else if ((imageX > spriteX) && (imageX < spriteX + spriteW)
                && (imageX + imageW < spriteX + spriteW)
                && (imageY >= spriteY) && (imageY <= spriteY + spriteH)
                && (imageY + imageH <= spriteY + spriteH)) {
            overlap = true;
        } else if ((imageX <= spriteX) && (imageX + imageW >= spriteX)
                && (imageX + imageW >= spriteX + spriteW)
                && (imageY <= spriteY) && (imageY + imageH >= spriteY)
                && (imageY + imageH >= spriteY + spriteH)) {
            overlap = true;
        } else if ((imageX <= spriteX) && (imageX + imageW >= spriteX)
                && (imageX + imageW <= spriteX + spriteW)
                && (imageY <= spriteY) && (imageY + imageH >= spriteY)
                && (imageY + imageH >= spriteY + spriteH)) {
            overlap = true;
        } else if ((imageX <= spriteX) && (imageX + imageW >= spriteX)
                && (imageX + imageW >= spriteX + spriteW)
                && (imageY <= spriteY) && (imageY + imageH >= spriteY)
                && (imageY + imageH <= spriteY + spriteH)) {
            overlap = true;
        } else if ((imageX <= spriteX) && (imageX + imageW >= spriteX)
                && (imageX + imageW <= spriteX + spriteW)
                && (imageY <= spriteY) && (imageY + imageH >= spriteY)
                && (imageY + imageH >= spriteY + spriteH)) {
            overlap = true;
        } else if ((imageX >= spriteX) && (imageX <= spriteX + spriteW)
                && (imageX + imageW >= spriteX + spriteW)
                && (imageY <= spriteY) && (imageY + imageH >= spriteY)
                && (imageY + imageH >= spriteY + spriteH)) {
            overlap = true;
        }
        return overlap;
    }

    /**
     * Shrinks both boxes before the same tests as overlaps. The image shrinks as in overlapsInset,
     * and the sprite shrinks by 2 on each side and by 5 at top and bottom, so a 20 by 30 sprite at
     * (100, 100) is tested as 16 by 20 at (102, 105). Stage 1 uses it for the marker against
     * moving enemies, so the marker has to reach past that outer margin.
     */
    private static boolean overlapsTight(Image image, Image sprite, int imageX, int imageY, int spriteX, int spriteY) {
        boolean overlaps = false;
        int imageW = image.getWidth();
        int imageH = image.getHeight();
        int spriteW = sprite.getWidth();
        int spriteH = sprite.getHeight();
        imageX += 1;
        imageW -= 3;
        imageY += 1;
        imageH -= 3;
        spriteX += 2;
        spriteW -= 4;
        spriteY += 5;
        spriteH -= 10;
        if ((imageX <= spriteX) && (imageX + imageW >= spriteX)
                && (imageX + imageW <= spriteX + spriteW) && (imageY <= spriteY)
                && (imageY + imageH >= spriteY)
                && (imageY + imageH <= spriteY + spriteH)) {
            overlaps = true;
        } else if ((imageX >= spriteX) && (imageX <= spriteX + spriteW)
                && (imageX + imageW <= spriteX + spriteW)
                && (imageY <= spriteY) && (imageY + imageH >= spriteY)
                && (imageY + imageH <= spriteY + spriteH)) {
            overlaps = true;
        } else if ((imageX >= spriteX) && (imageX <= spriteX + spriteW)
                && (imageX + imageW >= spriteX + spriteW)
                && (imageY <= spriteY) && (imageY + imageH >= spriteY)
                && (imageY + imageH <= spriteY + spriteH)) {
            overlaps = true;
        } else if ((imageX <= spriteX) && (imageX + imageW >= spriteX)
                && (imageX + imageW <= spriteX + spriteW)
                && (imageY >= spriteY) && (imageY <= spriteY + spriteH)
                && (imageY + imageH >= spriteY + spriteH)) {
            overlaps = true;
        } else if ((imageX >= spriteX) && (imageX <= spriteX + spriteW)
                && (imageX + imageW <= spriteX + spriteW)
                && (imageY >= spriteY) && (imageY <= spriteY + spriteH)
                && (imageY + imageH >= spriteY + spriteH)) {
            overlaps = true;
        } else if ((imageX >= spriteX) && (imageX <= spriteX + spriteW)
                && (imageX + imageW >= spriteX + spriteW)
                && (imageY >= spriteY) && (imageY <= spriteY + spriteH)
                && (imageY + imageH >= spriteY + spriteH)) {
            overlaps = true;
        } else if ((imageX >= spriteX) && (imageX <= spriteX + spriteW)
                && (imageX + imageW >= spriteX + spriteW)
                && (imageY >= spriteY) && (imageY <= spriteY + spriteH)
                && (imageY + imageH <= spriteY + spriteH)) {
            overlaps = true;
        } else if ((imageX <= spriteX) && (imageX + imageW >= spriteX)
                && (imageX + imageW <= spriteX + spriteW)
                && (imageY >= spriteY) && (imageY <= spriteY + spriteH)
                && (imageY + imageH <= spriteY + spriteH)) {
            overlaps = true;
        } else if ((imageX > spriteX) && (imageX < spriteX + spriteW)
                && (imageX + imageW < spriteX + spriteW)
                && (imageY >= spriteY) && (imageY <= spriteY + spriteH)
                && (imageY + imageH <= spriteY + spriteH)) {
            overlaps = true;
        } else if ((imageX <= spriteX) && (imageX + imageW >= spriteX)
                && (imageX + imageW >= spriteX + spriteW)
                && (imageY <= spriteY) && (imageY + imageH >= spriteY)
                && (imageY + imageH >= spriteY + spriteH)) {
            overlaps = true;
        } else if ((imageX <= spriteX) && (imageX + imageW >= spriteX)
                && (imageX + imageW <= spriteX + spriteW)
                && (imageY <= spriteY) && (imageY + imageH >= spriteY)
                && (imageY + imageH >= spriteY + spriteH)) {
            overlaps = true;
        } else if ((imageX <= spriteX) && (imageX + imageW >= spriteX)
                && (imageX + imageW >= spriteX + spriteW)
                && (imageY <= spriteY) && (imageY + imageH >= spriteY)
                && (imageY + imageH <= spriteY + spriteH)) {
            overlaps = true;
        } else if ((imageX <= spriteX) && (imageX + imageW >= spriteX)
                && (imageX + imageW <= spriteX + spriteW)
                && (imageY <= spriteY) && (imageY + imageH >= spriteY)
                && (imageY + imageH >= spriteY + spriteH)) {
            overlaps = true;
        } else if ((imageX >= spriteX) && (imageX <= spriteX + spriteW)
                && (imageX + imageW >= spriteX + spriteW)
                && (imageY <= spriteY) && (imageY + imageH >= spriteY)
                && (imageY + imageH >= spriteY + spriteH)) {
            overlaps = true;
        }
        return overlaps;
    }

    /**
     * Draws one frame and, when not paused, advances the active stage by one step. Movement, enemy
     * behavior, timers, collisions and meter sweeps all happen here, so the game runs at the rate
     * paint is called. Stage 3 ball motion is the one exception and is moved by tick through
     * updateFlight. The status strip at the bottom is drawn in every state, paused or not.
     */
    public final void paint(Graphics graphics) {
        if (!paused) {
            // Clears a fixed 320 by 320 area to black, whatever width and height are.
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 320, 320);
            switch (state) {
                case 0: {
                    switch (level) {

                        case 1:

                            // Until the fire key sets started, the stage shows its intro text
                            // instead of playing.
                            if (started) {
                                // Moves the marker 8 pixels in the held direction within y 69 to
                                // 216 and x 0 to 232. The limit is checked before the step, so the
                                // marker can pass it by up to 7: at y 70, an up step leaves it at
                                // 62.
                                switch (moveDir) {
                                    case 2:
                                        if (playerY > 69) {
                                            playerY -= 8;
                                        }
                                        break;
                                    case 8:
                                        if (playerY < 216) {
                                            playerY += 8;
                                        }
                                        break;
                                    case 4:
                                        if (playerX > 0) {
                                            playerX -= 8;
                                        }
                                        break;
                                    case 6:
                                        if (playerX < 232) {
                                            playerX += 8;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                frame ++;
                                // Six-frame cycle, 0 to 5, shared by every enemy's animation. The
                                // switch below picks the matching offsets for that frame.
                                frameIndex = (frameIndex < 5) ? (frameIndex + 1) : 0;
                                // Each frame sets the bob of the marker and gunner (shotX, shotY)
                                // and the offset at which each enemy's extra images are drawn and
                                // hit-tested (shotOffsetX, shotOffsetY).
                                switch (frameIndex) {
                                    case 0:
                                        shotY = 0;
                                        shotX = 0;
                                        shotOffsetX = 9;
                                        shotOffsetY = -11;
                                        break;
                                    case 1:
                                        shotY = 4;
                                        shotX = 4;
                                        shotOffsetX = 8;
                                        shotOffsetY = -11;
                                        break;
                                    case 2:
                                        shotY = 8;
                                        shotX = 4;
                                        shotOffsetX = 10;
                                        shotOffsetY = -12;
                                        break;
                                    case 3:
                                        shotY = 4;
                                        shotX = 4;
                                        shotOffsetX = 6;
                                        shotOffsetY = -11;
                                        break;
                                    case 4:
                                        shotY = 8;
                                        shotX = 4;
                                        shotOffsetX = 7;
                                        shotOffsetY = -11;
                                        break;
                                    case 5:
                                        shotY = 4;
                                        shotX = 4;
                                        shotOffsetX = 7;
                                        shotOffsetY = -11;
                                        break;
                                    default:
                                        break;
                                }
                                // skyScroll wraps from 240 back to 0, and the second castle2 copy
                                // at 240 - skyScroll fills the gap left by the first, giving an
                                // endless strip 240 pixels wide. groundScroll does the same in
                                // steps of 40.
                                skyScroll = (skyScroll < 240) ? (skyScroll + 1) : 0;
                                groundScroll = (groundScroll < 240) ? (groundScroll + 40) : 0;
                                graphics.setColor(0x64b8d8);
                                graphics.fillRect(0, 0, 240, 320);
                                graphics.drawImage(castle1, 0, 132, 0x14);
                                graphics.drawImage(castle2, 0 - skyScroll, 102,
                                        0x14);
                                graphics.drawImage(castle2, 240 - skyScroll, 102,
                                        0x14);
                                // Each enemy's body frame is drawn first and the enemy is moved
                                // after that. Later draws and hit tests in this pass use the moved
                                // x.
                                for (int i = 0; i
                                        < enemyStates.length; i++) {
                                    graphics.drawImage(archerFrames[frameIndex],
                                            enemyX[i],
                                            enemyY[i], 0x14);
                                    // Enemies move left by their drift until they pass x -21, then
                                    // return to 240 with a new random state of 1 or 2. The drift
                                    // is kept on wrap.
                                    if (enemyX[i] > -21) {
                                        enemyX[i] -= enemyDrift[i];
                                    } else {
                                        enemyX[i] = 240;
                                        enemyStates[i] = Math.abs(random.nextInt() % 2) + 1;
                                    }
                                    // An enemy still in state 0 at the right edge picks a drift of
                                    // 3 + (0 to 4), that is 3 to 7 pixels per frame, and a state
                                    // of 1 or 2.
                                    if (enemyStates[i] == 0
                                            && enemyX[i] >= 240) {
                                        enemyDrift[i] = 3 + Math
                                                .abs(random.nextInt() % 5);
                                        enemyStates[i] = Math.abs(random
                                                .nextInt() % 2) + 1;
                                    }
                                    // State 1 enemies draw the enemy image and can be hit. State 2
                                    // also draws fire and damages the player, state 3 is the
                                    // one-frame death, and state 0 shows only the moving body.
                                    if (enemyStates[i] == 1) {
                                        // Adding enemyDrift back undoes this frame's move, so the
                                        // enemy image and its hit box line up with the body drawn
                                        // before the move.
                                        graphics.drawImage(enemy,
                                                enemyX[i]
                                                        + shotOffsetX
                                                        + enemyDrift[i],
                                                enemyY[i]
                                                        + shotOffsetY, 0x14);
                                        // Compares the shadow box at the marker's bobbed position
                                        // with the enemy box.
                                        hitEnemy = overlapsTight(shadow, enemy, playerX + shotX, playerY + shotY,
                                                enemyX[i] + shotOffsetX + enemyDrift[i],
                                                enemyY[i] + shotOffsetY);
                                        // A hit counts only on the frame when animStep is 5.
                                        // animStep rises by 1 per paint after this loop, so each
                                        // shot passes step 5 exactly once, and that frame kills
                                        // every enemy under the marker.
                                        if (hitEnemy && animStep == 5) {
                                            enemyStates[i] = 3;
                                        }
                                    }
                                    // State 2: the enemy shows arrowImage and fire and can still
                                    // be hit. Its hit box is the enemy image's size placed at the
                                    // fire position, 4 pixels further right.
                                    if (enemyStates[i] == 2) {
                                        graphics.drawImage(
                                                midlet.menuCanvas.arrowImage,
                                                enemyX[i] + shotOffsetX
                                                        + 4
                                                        + enemyDrift[i]
                                                        + 6,
                                                enemyY[i] + shotOffsetY + 2,
                                                0x21);
                                        graphics.drawImage(fire,
                                                enemyX[i] + shotOffsetX + 4
                                                        + enemyDrift[i],
                                                enemyY[i] + shotOffsetY + 1,
                                                0x14);
                                        hitEnemy = overlapsTight(shadow, enemy,
                                                playerX + shotX,
                                                playerY + shotY,
                                                enemyX[i] + shotOffsetX
                                                        + enemyDrift[i] + 4,
                                                enemyY[i] + shotOffsetY + 1);
                                        if (hitEnemy && animStep == 5) {
                                            enemyStates[i] = 3;
                                        }
                                        // On each 20th frame an enemy still in state 2 draws
                                        // earOne and adds 1 to hitProgress.
                                        if (frame % 20 == 0) {
                                            graphics.drawImage(earOne,
                                                    enemyX[i] + shotOffsetX
                                                            + enemyDrift[i] + 5,
                                                    enemyY[i] + shotOffsetY + 10,
                                                    0x18);
                                            hitProgress++;
                                        }
                                        // On each 30th frame a shooting enemy goes back to state
                                        // 1. On frame 60 both tests pass, so the damage is applied
                                        // before the state changes.
                                        if (frame % 30 == 0) {
                                            enemyStates[i] = 1;
                                        }
                                    }
                                    // The dead image is drawn for this single frame. The enemy
                                    // then keeps moving in state 0, showing only its body, until
                                    // it wraps and gets a new state.
                                    if (enemyStates[i] == 3) {
                                        graphics.drawImage(enemyDead,
                                                enemyX[i] + shotOffsetX + 2
                                                        + enemyDrift[i],
                                                enemyY[i] + shotOffsetY - 1,
                                                0x14);
                                        killed++;
                                        totalKills++;
                                        enemyStates[i] = 0;
                                    }
                                }
                                // The ground strip, the marker and the gunner are drawn after the
                                // enemies, so they appear on top of them.
                                graphics.drawImage(ground, 0 - groundScroll, 205,
                                        0x14);
                                graphics.drawImage(ground, 240 - groundScroll,
                                        205, 0x14);
                                graphics.drawImage(shadow, playerX + shotX, playerY
                                        + shotY, 0x14);
                                // Advances the shot animation one step per frame from 1 to 8, and
                                // step 4 draws earTwo at the marker. The frame after it reaches 8
                                // stops the shot sound (when sounds are on) and returns it to 0,
                                // which lets keyPressed accept movement and fire again.
                                if (animStep >= 1 && animStep < 8) {
                                    animStep++;
                                    if (animStep == 4) {
                                        graphics.drawImage(earTwo, playerX + 8,
                                                playerY + 0xa, 0x18);
                                    }
                                } else if (animStep == 8) {
                                    if (midlet.soundMode == 0) {
                                        try {
                                            midlet.shootSound.stop();
                                        } catch (Exception e) {
                                        }
                                    }
                                    animStep = 0;
                                }
                                // soldierFrames has nine frames, so animStep 0 to 8 maps one to
                                // one. Anchor 0x24 is BOTTOM|LEFT.
                                graphics.drawImage(soldierFrames[animStep],
                                        -20 + shotX, 240 + shotY, 0x24);
                                // Panels are anchored TOP|HCENTER (0x11) at the top edge and
                                // BOTTOM|HCENTER (0x21) at y 300, just above the status strip.
                                graphics.drawImage(panel, width / 2, 0, 0x11);
                                graphics.drawImage(panel, width / 2, 300, 0x21);
                                // One unit of timeLeft per 20 frames.
                                if (frame % 20 == 0) {
                                    if (timeLeft > 0) {
                                        timeLeft--;
                                    }
                                }
                                graphics.setColor(255);
                                TextRenderer.drawText(graphics, "Health", 7, 260, 0);
                                TextRenderer.drawText(graphics, "time:" + timeLeft, 110,
                                        264, 0);
                                TextRenderer.drawText(graphics, "killed:" + killed, 12,
                                        29, 0);
                                graphics.setColor(0xffffff);
                                // Health bar: an 80-pixel white track, a red fill of hitProgress *
                                // 80 / 150 pixels, and a black outline. At hitProgress 75 the fill
                                // is 40 pixels.
                                graphics.fillRect(7, 267, 80, 5);
                                graphics.setColor(0xff0000);
                                graphics.fillRect(7, 267,
                                        hitProgress * 80 / 150, 5);
                                graphics.setColor(0, 0, 0);
                                graphics.drawRect(7, 267, 80, 5);
                                // At 150 damage the score is recorded and the menu is shown. paint
                                // still finishes this frame, so the time check below also runs.
                                if (hitProgress >= 150) {
                                    updateScore();
                                    returnToMenu();
                                }
                                // When time runs out the score is recorded and the results screen
                                // follows.
                                if (timeLeft == 0) {
                                    updateScore();
                                    state = 1;
                                }
                            } else {
                                drawIntro(graphics);
                            }
                            break;

                        case 2:

                            if (started) {
                                switch (moveDir) {
                                    case 2:
                                        if (playerY > 69) {
                                            playerY -= 8;
                                        }
                                        break;
                                    case 8:
                                        if (playerY < 216) {
                                            playerY += 8;
                                        }
                                        break;
                                    case 4:
                                        // Left mirrors right. With the camera at 112 the marker
                                        // walks back to 120, then the camera scrolls down to 0,
                                        // then the marker walks on to 0. With the marker below 120
                                        // and the camera between the two ends, neither one moves.
                                        if ((cameraX >= 112 && playerX > 120) || (cameraX <= 0 && playerX > 0)) {
                                            playerX -= 8;
                                        } else if (playerX >= 120 && cameraX <= 112) {
                                            cameraX -= 8;
                                        }
                                        break;
                                    case 6:
                                        // Right: the camera scrolls first while the marker is at
                                        // 120 or more and the camera is below 112. The marker
                                        // moves when it is left of 120 with the camera at 0, or
                                        // when the camera is at 112 and the marker is below 224.
                                        // From x 120 and camera 0, holding right moves the camera
                                        // to 112 in 14 steps of 8, then the marker on to 224.
                                        if (playerX >= 120 && cameraX < 112) {
                                            cameraX += 8;
                                        } else if ((playerX < 120 && cameraX <= 0) || (cameraX >= 112 && playerX < 224)) {
                                            playerX += 8;
                                        }
                                        break;
                                    default:
                                        break;
                                }

                                frame ++;
                                graphics.setColor(0x64b8d8);
                                graphics.fillRect(0, 0, 240, 320);
                                // Buildings sit at fixed world x values and are drawn at x -
                                // cameraX.
                                graphics.drawImage(castle1, 0x87 - cameraX, 0x49,
                                        0x14);
                                graphics.drawImage(castle1, 0xb4 - cameraX, 0x49,
                                        0x14);
                                graphics.drawImage(castle1, 0x11d - cameraX, 0x48,
                                        0x14);
                                graphics.drawImage(castle1, 0x3b - cameraX, 0x7a,
                                        0x14);
                                graphics.drawImage(castle2, 0x78 - cameraX, 0x60,
                                        0x14);
                                graphics.drawImage(castle3, 0x77 - cameraX, 0x78,
                                        0x14);
                                graphics.drawImage(castle4, 0 - cameraX, 0x5c,
                                        0x14);
                                graphics.drawImage(castle5, 0xb0 - cameraX, 0x5c,
                                        0x14);

                                for (int i = 0; i
                                        < enemyStates.length; i++) {
                                    // State 0, hidden: on each 20th frame it becomes 0 or 1, so
                                    // each hidden enemy has an even chance to appear.
                                    if (enemyStates[i] == 0) {
                                        if (frame % 20 == 0) {
                                            enemyStates[i] = Math
                                                    .abs(random.nextInt() % 2);
                                        }
                                    } else if (enemyStates[i] == 1) {
                                        graphics.drawImage(enemy,
                                                enemyX[i] - cameraX,
                                                enemyY[i], 0x14);
                                        hitEnemy = overlapsInset(shadow, enemy,
                                                playerX, playerY,
                                                enemyX[i] - cameraX,
                                                enemyY[i]);
                                        // Stage 2 counts a hit on animStep 4, not 5 as in stage 1,
                                        // and tests the marker without the stage 1 bob.
                                        if (hitEnemy && animStep == 4) {
                                            enemyStates[i] = 3;
                                        }
                                        // On each 70th frame a visible enemy rerolls to 0 (hide),
                                        // 1 (stay) or 2 (shoot). The roll runs after the hit test,
                                        // so on such a frame it decides the state even after a
                                        // hit.
                                        if (frame % 70 == 0) {
                                            enemyStates[i] = Math
                                                    .abs(random.nextInt() % 3);
                                        }
                                    } else if (enemyStates[i] == 2) {
                                        // A shooting enemy is drawn, and can hurt the player, only
                                        // while its screen x is above 0 and at most 160. Outside
                                        // that range it stays in state 2 unseen.
                                        if ((enemyX[i] - cameraX > 0)
                                                && (enemyX[i]
                                                - cameraX <= 0xa0)) {
                                            graphics.drawImage(
                                                    midlet.menuCanvas.arrowImage,
                                                    enemyX[i] - cameraX
                                                            + 7,
                                                    enemyY[i] - 2,
                                                    0x21);
                                            graphics.drawImage(fire,
                                                    enemyX[i] - cameraX,
                                                    enemyY[i] + 1, 0x14);
                                            if (frame % 30 == 0) {
                                                graphics.drawImage(
                                                        earOne,
                                                        enemyX[i] - cameraX
                                                                + 8,
                                                        enemyY[i] + 10,
                                                        0x18);
                                                // Each 30th frame inside that range adds 1 damage,
                                                // and 80 damage ends the stage.
                                                hitProgress++;
                                            }
                                        }
                                        // The hit test uses the fire image's box and runs whether
                                        // or not the enemy is inside the drawn range.
                                        hitEnemy = overlapsInset(shadow, fire,
                                                playerX, playerY,
                                                enemyX[i] - cameraX,
                                                enemyY[i] + 1);
                                        if (hitEnemy && animStep == 4) {
                                            enemyStates[i] = 3;
                                        }
                                        // On each 50th frame it rerolls to 0 or 1, so a shooting
                                        // enemy either hides or stops shooting.
                                        if (frame % 50 == 0) {
                                            enemyStates[i] = Math
                                                    .abs(random.nextInt() % 2);
                                        }
                                    } else if (enemyStates[i] == 3) {
                                        // The dead image shows for one frame. State 4 then keeps
                                        // the spot empty until a 40th frame rerolls it to 0 or 1.
                                        graphics.drawImage(enemyDead,
                                                enemyX[i] - cameraX,
                                                enemyY[i], 0x14);
                                        killed++;
                                        totalKills++;
                                        enemyStates[i] = 4;
                                    } else if (enemyStates[i] == 4) {
                                        if (frame % 40 == 0) {
                                            enemyStates[i] = Math
                                                    .abs(random.nextInt() % 2);
                                        }
                                    }
                                }
                                // The marker is drawn after the enemies so it stays on top.
                                graphics.drawImage(shadow, playerX, playerY, 0x14);
                                // Same eight-step shot animation as in stage 1.
                                if (animStep >= 1 && animStep < 8) {
                                    animStep++;
                                    if (animStep == 4) {
                                        graphics.drawImage(earTwo, playerX + 8,
                                                playerY + 0xa, 0x18);
                                    }
                                } else if (animStep == 8) {
                                    if (midlet.soundMode == 0) {
                                        try {
                                            midlet.shootSound.stop();
                                        } catch (Exception e) {
                                        }
                                    }
                                    animStep = 0;
                                }
                                // The gunner is drawn at a fixed spot, without the bob used in
                                // stage 1.
                                graphics.drawImage(soldierFrames[animStep], -20, 208, 0x24);
                                graphics.drawImage(panel, width / 2, 0, 0x11);
                                graphics.drawImage(panel, width / 2, 300, 0x21);
                                graphics.setColor(0x000000);
                                graphics.fillRect(width, height, 250, 250);
                                if (frame % 20 == 0) {
                                    if (timeLeft > 0) {
                                        timeLeft--;
                                    }
                                }
                                TextRenderer.drawText(graphics, "Health", 7, 260, 0);
                                TextRenderer.drawText(graphics, "time:" + timeLeft, 110,
                                        264, 0);
                                TextRenderer.drawText(graphics, "killed:" + killed, 12,
                                        29, 0);
                                graphics.setColor(0xffffff);
                                graphics.fillRect(7, 267, 80, 5);
                                graphics.setColor(0xff0000);
                                // Stage 2's bar fills hitProgress pixels directly, so it is full
                                // at 80, the damage that ends the stage.
                                graphics.fillRect(7, 267, hitProgress, 5);
                                graphics.setColor(0, 0, 0);
                                graphics.drawRect(7, 267, 80, 5);
                                if (hitProgress >= 80) {
                                    updateScore();
                                    returnToMenu();
                                }
                                if (timeLeft == 0) {
                                    updateScore();
                                    state = 1;
                                }
                            } else {
                                drawIntro(graphics);
                            }
                            break;

                        case 3:
                            if (started) {
                                graphics.setColor(0x64b8d8);
                                graphics.fillRect(0, 0, 240, 320);
                                // defending false is the player's turn. Only then do frame and the
                                // timer advance, so the clock stops while the enemy shoots.
                                if (!defending) {
                                    frame++;
                                    if (frame % 20 == 0) {
                                        if (timeLeft > 0) {
                                            timeLeft--;
                                        }
                                    }
                                    // castle3 scrolls at a third of the camera speed: with the
                                    // camera at 112 it shifts 37 pixels.
                                    graphics.drawImage(castle3, 0 - (cameraX / 3),
                                            185, 0x14);
                                    graphics.drawImage(castle3, 240 - (cameraX / 3),
                                            185, 0x14);
                                    // The firing sequence started by keyPressed (frameIndex 1)
                                    // steps once per paint. On reaching 2 the ball is launched,
                                    // with speeds taken from the angle table times aimPower, and
                                    // the cannon sound starts. The next paint moves it to 3, after
                                    // which flight is handled below.
                                    if (frameIndex <= 2 && frameIndex > 0) {
                                        frameIndex++;
                                        if (frameIndex == 2) {
                                            shotInFlight = true;
                                            // At angle 60 and power 20, velocityY = 86603 * 20 =
                                            // 1732060 and velocityX = cosOf(60) * 20 = 50000 * 20
                                            // = 1000000.
                                            velocityY = sinOf(aimAngle) * aimPower;
                                            velocityX = cosOf(aimAngle) * aimPower;
                                            if (midlet.soundMode == 0) {
                                                try {
                                                    midlet.cannonSound.start();
                                                } catch (Exception e) {
                                                }
                                            }
                                        }
                                    }
                                    // From frameIndex 3 on, phase decides what is drawn: the ball
                                    // in flight, a target explosion, or a ground explosion.
                                    if (frameIndex > 2) {
                                        switch (phase) {
                                            case 0:
                                                graphics.drawImage(cannonball,
                                                        playerX, playerY, 0x14);
                                                for (int i = 0; i
                                                        < enemyStates.length;
                                                     i++) {
                                                    // Only standing targets (state 1) are tested. All
                                                    // three use enemyImage's size for the test, even
                                                    // though the one at index 0 is drawn with the enemy
                                                    // image.
                                                    if (enemyStates[i] == 1) {
                                                        hitEnemy = overlaps(
                                                                cannonball,
                                                                enemyImage,
                                                                playerX,
                                                                playerY,
                                                                enemyX[i]
                                                                        - cameraX,
                                                                enemyY[i]);
                                                        if (i == 0) {
                                                            graphics
                                                                    .drawImage(
                                                                            enemy,
                                                                            enemyX[i]
                                                                                    - cameraX,
                                                                            enemyY[i],
                                                                            0x14);
                                                        } else {
                                                            graphics
                                                                    .drawImage(
                                                                            enemyImage,
                                                                            enemyX[i]
                                                                                    - cameraX,
                                                                            enemyY[i],
                                                                            0x14);
                                                        }
                                                        // A struck target goes to state 2 and the ball to
                                                        // phase 1.
                                                        if (hitEnemy) {
                                                            enemyStates[i] = 2;
                                                            phase = 1;
                                                        }
                                                    }
                                                }
                                                // The building, ground and castle2 tests follow in
                                                // order, and each one that matches sets phase 2 and
                                                // records the impact point. A match here overrides a
                                                // phase 1 set above in the same frame.
                                                for (int i = 0; i
                                                        < castleXs.length; i++) {
                                                    hitCastle = overlapsBox(cannonball,
                                                            castle1, playerX, playerY,
                                                            castleXs[i] - cameraX, 155);
                                                    if (hitCastle) {
                                                        shotX = playerX;
                                                        shotY = playerY;
                                                        phase = 2;
                                                    }
                                                }
                                                // The ground box is tested at screen x 0 with no
                                                // camera offset, with its top at y 205.
                                                hitGround = overlapsEdge(cannonball, ground, playerX, playerY, 0, 205);
                                                if (hitGround) {
                                                    shotX = playerX;
                                                    shotY = playerY;
                                                    phase = 2;
                                                }
                                                // castle2 is tested at world x 251 and y 175; it is
                                                // drawn at y 0x9f, which is 159.
                                                hitWall = overlapsEdge(cannonball, castle2, playerX, playerY, 251 - cameraX, 175);
                                                if (hitWall) {
                                                    shotX = playerX;
                                                    shotY = playerY;
                                                    phase = 2;
                                                }
                                                // Buildings are drawn after the ball, so they cover
                                                // it.
                                                graphics
                                                        .drawImage(castle1,
                                                                0xdf - cameraX,
                                                                0x9b, 0x14);
                                                graphics
                                                        .drawImage(castle1,
                                                                0x141 - cameraX,
                                                                0x9b, 0x14);
                                                graphics
                                                        .drawImage(castle2,
                                                                0xfb - cameraX,
                                                                0x9f, 0x14);
                                                break;
                                            case 1:
                                                for (int i = 0; i
                                                        < enemyStates.length;
                                                     i++) {
                                                    if (enemyStates[i] == 1) {
                                                        if (i == 0) {
                                                            graphics
                                                                    .drawImage(
                                                                            enemy,
                                                                            enemyX[i]
                                                                                    - cameraX,
                                                                            enemyY[i],
                                                                            0x14);
                                                        } else {
                                                            graphics
                                                                    .drawImage(
                                                                            enemyImage,
                                                                            enemyX[i]
                                                                                    - cameraX,
                                                                            enemyY[i],
                                                                            0x14);
                                                        }
                                                    } else if (enemyStates[i] == 2) {
                                                        // The target at index 0 gets no dead image, only the
                                                        // explosion.
                                                        if (i > 0) {
                                                            graphics
                                                                    .drawImage(
                                                                            enemyDead,
                                                                            enemyX[i]
                                                                                    - cameraX,
                                                                            enemyY[i]
                                                                                    + 7,
                                                                            0x14);
                                                        }
                                                        // explodeStep is one counter shared by all targets.
                                                        // Its three steps play once per impact: frame 0 with
                                                        // sound, then frame 1, then cleanup.
                                                        switch(explodeStep) {
                                                            case 0:
                                                                if (midlet.soundMode == 0) {
                                                                    try {
                                                                        midlet.explosionSound.start();
                                                                    } catch (Exception e) {
                                                                    }
                                                                }
                                                                graphics
                                                                        .drawImage(
                                                                                explosionFrames[0],
                                                                                enemyX[i]
                                                                                        - cameraX - 5,
                                                                                enemyY[i],
                                                                                0x14);
                                                                explodeStep = 1;
                                                                break;
                                                            case 1:
                                                                graphics
                                                                        .drawImage(
                                                                                explosionFrames[1],
                                                                                enemyX[i]
                                                                                        - cameraX - 5,
                                                                                enemyY[i],
                                                                                0x14);
                                                                explodeStep = 2;
                                                                break;
                                                            case 2:
                                                                // Only targets 1 and 2 add to killed. The loss of
                                                                // target 0 is checked at the end of paint and ends
                                                                // the stage.
                                                                if (i > 0) {
                                                                    killed++;
                                                                    totalKills++;
                                                                }
                                                                enemyStates[i] = 0;
                                                                phase = 0;
                                                                explodeStep = 0;
                                                                // The target and the ball are moved to -5000. The
                                                                // target stays in state 0, so later loops skip it,
                                                                // and updateFlight recomputes playerY on its next
                                                                // call because shotInFlight is still true.
                                                                enemyX[i] = -5000;
                                                                enemyY[i] = -5000;
                                                                playerX = -5000;
                                                                playerY = -5000;
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                }
                                                graphics
                                                        .drawImage(castle1,
                                                                0xdf - cameraX,
                                                                0x9b, 0x14);
                                                graphics
                                                        .drawImage(castle1,
                                                                0x141 - cameraX,
                                                                0x9b, 0x14);
                                                graphics
                                                        .drawImage(castle2,
                                                                0xfb - cameraX,
                                                                0x9f, 0x14);
                                                break;
                                            // Ground or building impact: the scene is drawn
                                            // without the ball, and the explosion is placed 15
                                            // pixels up and 15 + recoil pixels left of the impact
                                            // point.
                                            case 2:
                                                graphics
                                                        .drawImage(castle1,
                                                                0xdf - cameraX,
                                                                0x9b, 0x14);
                                                graphics
                                                        .drawImage(castle1,
                                                                0x141 - cameraX,
                                                                0x9b, 0x14);
                                                graphics
                                                        .drawImage(castle2,
                                                                0xfb - cameraX,
                                                                0x9f, 0x14);

                                                for (int i = 0; i < enemyStates.length; i++) {
                                                    if (enemyStates[i] == 1) {
                                                        if (i == 0) {
                                                            graphics
                                                                    .drawImage(
                                                                            enemy,
                                                                            enemyX[i]
                                                                                    - cameraX,
                                                                            enemyY[i],
                                                                            0x14);
                                                        } else {
                                                            graphics
                                                                    .drawImage(
                                                                            enemyImage,
                                                                            enemyX[i]
                                                                                    - cameraX,
                                                                            enemyY[i],
                                                                            0x14);
                                                        }
                                                    }
                                                }
                                                switch(explodeStep) {
                                                    case 0:
                                                        if (midlet.soundMode == 0) {
                                                            try {
                                                                midlet.explosionSound.start();
                                                            } catch (Exception e) {
                                                            }
                                                        }
                                                        graphics
                                                                .drawImage(
                                                                        explosionFrames[0],
                                                                        shotX - recoil
                                                                                - 15,
                                                                        shotY - 15,
                                                                        0x14);
                                                        explodeStep = 1;
                                                        break;
                                                    case 1:
                                                        graphics
                                                                .drawImage(
                                                                        explosionFrames[1],
                                                                        shotX - recoil
                                                                                - 15,
                                                                        shotY - 15,
                                                                        0x14);
                                                        explodeStep = 2;
                                                        break;
                                                    case 2:
                                                        // Targets still in state 2 are cleared to 0 here
                                                        // without counting a kill; this happens when a
                                                        // target and the ground were hit in the same frame.
                                                        for (int i = 0; i
                                                                < enemyStates.length;
                                                             i++) {
                                                            if (enemyStates[i] == 2) {
                                                                enemyStates[i] = 0;
                                                            }
                                                        }
                                                        // 5000 puts playerX past 240 and playerY past 217.
                                                        // With phase back at 0, the landing test in tick
                                                        // then ends the turn.
                                                        shotX = 5000;
                                                        shotY = 5000;
                                                        playerX = 5000;
                                                        playerY = 5000;
                                                        phase = 0;
                                                        explodeStep = 0;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            default:
                                                break;
                                        }
                                    }
                                    // The gunner frame follows frameIndex 0 to 3 through the
                                    // firing sequence. Anchor 40 is BOTTOM|RIGHT.
                                    graphics
                                            .drawImage(soldierFrames[frameIndex],
                                                    28 - cameraX, 215, 40);
                                    graphics.drawImage(weapon, 0 - cameraX, 200,
                                            0x14);
                                    // While the player aims, the enemy gunner stays on frame 3.
                                    graphics
                                            .drawImage(archerFrames[3],
                                                    350 - cameraX, 190, 0x18);
                                    graphics.drawImage(enemyWeapon,
                                            350 - cameraX, 200, 0x18);
                                    if (timeLeft == 0) {
                                        updateScore();
                                        state = 1;
                                    }
                                } else {
                                    // Enemy turn: the scene is redrawn with the player's gunner
                                    // held on frame 3 and the standing targets, and the enemy
                                    // fires on its own as frameIndex steps up from 0.
                                    graphics.drawImage(castle3, 0 - (cameraX / 3),
                                            185, 0x14);
                                    graphics.drawImage(castle3, 240 - (cameraX / 3),
                                            185, 0x14);
                                    for (int i = 0; i
                                            < enemyStates.length; i++) {
                                        if (enemyStates[i] == 1) {
                                            if (i == 0) {
                                                graphics
                                                        .drawImage(
                                                                enemy,
                                                                enemyX[i]
                                                                        - cameraX,
                                                                enemyY[i],
                                                                0x14);
                                            } else {
                                                graphics
                                                        .drawImage(
                                                                enemyImage,
                                                                enemyX[i]
                                                                        - cameraX,
                                                                enemyY[i],
                                                                0x14);
                                            }
                                        }
                                    }
                                    graphics
                                            .drawImage(castle1, 0xdf - cameraX,
                                                    0x9b, 0x14);
                                    graphics
                                            .drawImage(castle1, 0x141 - cameraX,
                                                    0x9b, 0x14);
                                    graphics
                                            .drawImage(castle2, 0xfb - cameraX,
                                                    0x9f, 0x14);
                                    graphics.drawImage(soldierFrames[3], 28
                                            - cameraX, 218, 0x28);
                                    graphics.drawImage(weapon, 0 - cameraX, 200,
                                            0x14);
                                    // frameIndex is 0 right after tick hands over the turn, so the
                                    // enemy's shot starts at once: step 1 picks power 20, 23 or
                                    // 17, and step 2 launches at a fixed 45 degrees.
                                    if (frameIndex <= 2) {
                                        frameIndex++;
                                        switch (frameIndex) {
                                            case 1:
                                                randomSlot = Math.abs(random.nextInt() % 3);
                                                switch (randomSlot) {
                                                    case 0:
                                                        aimPower = 20;
                                                        break;
                                                    case 1:
                                                        aimPower = 23;
                                                        break;
                                                    case 2:
                                                        aimPower = 17;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            case 2:
                                                shotInFlight = true;
                                                // At power 23 both speeds are 70711 * 23 = 1626353.
                                                // windForce is 0 during this turn, as set by tick.
                                                velocityY = sinOf(45) * aimPower;
                                                velocityX = cosOf(45) * aimPower;
                                                if (midlet.soundMode == 0) {
                                                    try {
                                                        midlet.cannonSound.start();
                                                    } catch (Exception e) {
                                                    }
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    } else {
                                        // After launch, phase handles the enemy's ball the same
                                        // way as the player's, with the player's cannon as the
                                        // target.
                                        switch (phase) {
                                            case 0:
                                                graphics.drawImage(cannonball,
                                                        playerX, playerY, 0x14);
                                                // The ball is tested against the player's cannon
                                                // (weapon) where it is drawn. A hit adds 20 damage,
                                                // so four hits reach the 80 that ends the stage.
                                                hitEnemy = overlaps(cannonball,
                                                        weapon, playerX, playerY,
                                                        0 - cameraX, 200);
                                                if (hitEnemy) {
                                                    shotX = playerX;
                                                    shotY = playerY;
                                                    hitProgress += 20;
                                                    phase = 1;
                                                }
                                                // Ground impact is tested after the cannon. If both
                                                // match in one frame, phase 2 wins, but the 20
                                                // damage has already been added.
                                                hitGround = overlapsEdge(cannonball,
                                                        ground, playerX, playerY, 0, 205);
                                                if (hitGround) {
                                                    shotX = playerX;
                                                    shotY = playerY;
                                                    phase = 2;
                                                }
                                                break;
                                            case 1:
                                                // The cannon-impact explosion is drawn at shotX + 5,
                                                // 15 pixels above the impact. Cleanup parks the ball
                                                // at 5000, so tick ends the enemy turn.
                                                switch(explodeStep) {
                                                    case 0:
                                                        if (midlet.soundMode == 0) {
                                                            try {
                                                                midlet.explosionSound.start();
                                                            } catch (Exception e) {
                                                            }
                                                        }
                                                        graphics.drawImage(
                                                                explosionFrames[0],
                                                                shotX + 5, shotY - 15, 0x14);
                                                        explodeStep = 1;
                                                        break;
                                                    case 1:
                                                        graphics.drawImage(
                                                                explosionFrames[1],
                                                                shotX + 5, shotY - 15, 0x14);
                                                        explodeStep = 2;
                                                        break;
                                                    case 2:
                                                        shotX = 5000;
                                                        shotY = 5000;
                                                        playerX = 5000;
                                                        playerY = 5000;
                                                        phase = 0;
                                                        explodeStep = 0;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            // Ground-impact explosion, drawn as in the player's
                                            // turn.
                                            case 2:
                                                switch(explodeStep) {
                                                    case 0:
                                                        if (midlet.soundMode == 0) {
                                                            try {
                                                                midlet.explosionSound.start();
                                                            } catch (Exception e) {
                                                            }
                                                        }
                                                        graphics
                                                                .drawImage(
                                                                        explosionFrames[0],
                                                                        shotX - recoil
                                                                                - 15,
                                                                        shotY - 15,
                                                                        0x14);
                                                        explodeStep = 1;
                                                        break;
                                                    case 1:
                                                        graphics
                                                                .drawImage(
                                                                        explosionFrames[1],
                                                                        shotX - recoil
                                                                                - 15,
                                                                        shotY - 15,
                                                                        0x14);
                                                        explodeStep = 2;
                                                        break;
                                                    case 2:
                                                        shotX = 5000;
                                                        shotY = 5000;
                                                        playerX = 5000;
                                                        playerY = 5000;
                                                        phase = 0;
                                                        explodeStep = 0;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            default:
                                                break;
                                        }
                                    }
                                    // The enemy gunner's frame follows frameIndex during its shot.
                                    graphics.drawImage(
                                            archerFrames[frameIndex],
                                            350 - cameraX, 190, 0x18);
                                    graphics.drawImage(enemyWeapon, 350 - cameraX,
                                            200, 0x18);
                                }
                                // Ground scrolls with the full camera offset, so it stays fixed in
                                // world space while castle3 moves at a third of that.
                                graphics.drawImage(ground, 0 - cameraX, 205, 0x14);
                                graphics
                                        .drawImage(ground, 240 - cameraX, 205, 0x14);
                                graphics.drawImage(panel, width / 2, 0, 0x11);
                                graphics
                                        .drawImage(panel, width / 2, 300, 0x21);
                                int labelX = 5;
                                int labelY = 25;
                                TextRenderer.drawText(graphics, "angle", labelX, labelY, 0);
                                TextRenderer.drawText(graphics, "power", labelX,
                                        labelY + 8, 0);
                                // Wind indicator: the image shows the sign of windDir and the
                                // digit shows its size. The digit sits 5 pixels further left when
                                // the wind is calm.
                                if (windDir < 0) {
                                    graphics.drawImage(windLeft, 145, 23, 0x14);
                                    TextRenderer.drawText(graphics, "" + Math.abs(windDir),
                                            155, 0x21, 0);
                                } else if (windDir == 0) {
                                    graphics.drawImage(windCenter, 145, 23,
                                            0x14);
                                    TextRenderer.drawText(graphics, "" + Math.abs(windDir),
                                            150, 0x21, 0);
                                } else if (windDir > 0) {
                                    graphics.drawImage(windRight, 145, 23, 0x14);
                                    TextRenderer.drawText(graphics, "" + Math.abs(windDir),
                                            155, 0x21, 0);
                                }
                                TextRenderer.drawText(graphics, "damage", 7, 260, 0);
                                TextRenderer.drawText(graphics, "time:" + timeLeft, 110, 264, 0);
                                graphics.setColor(0xffffff);
                                graphics.fillRect(7, 267, 80, 5);
                                graphics.setColor(0xff0000);
                                graphics.fillRect(7, 267, hitProgress * 80 / 150,
                                        5);
                                graphics.setColor(0, 0, 0);
                                graphics.drawRect(7, 267, 80, 5);
                                // This second pass covers the first one, so the red fill shown is
                                // hitProgress pixels, full at 80.
                                graphics.setColor(0xffffff);
                                graphics.fillRect(7, 267, 80, 5);
                                graphics.setColor(0xff0000);
                                graphics.fillRect(7, 267, hitProgress, 5);
                                graphics.setColor(0, 0, 0);
                                graphics.drawRect(7, 267, 80, 5);
                                // Angle meter: a yellow track 94 (0x5e) pixels wide at (35, 25).
                                graphics.setColor(0xffff00);
                                graphics.fillRect(
                                        35,
                                        25,
                                        0x5e,
                                        4);
                                graphics.setColor(0, 0, 0);
                                graphics.drawRect(
                                        35,
                                        25,
                                        0x5e,
                                        4);
                                // Power meter: a red track at (37, 33), also 94 pixels wide.
                                graphics.setColor(0xff0000);
                                graphics.fillRect(
                                        0x25,
                                        33,
                                        0x5e,
                                        4);
                                graphics.setColor(0, 0, 0);
                                graphics.drawRect(
                                        0x25,
                                        33,
                                        0x5e,
                                        4);
                                graphics.setColor(0, 0, 255);
                                // Angle marker at 35 + aimAngle, so 45 degrees puts it at 80.
                                graphics.fillRect(0x25 + aimAngle - 2, 25, 4,
                                        4);
                                // Power marker at 35 + (power - 10) * 5, so power 10 sits at 35
                                // and 28 at 125.
                                if (!defending) {
                                    graphics.fillRect(0x25
                                            + ((aimPower - 10) * 5) - 2, 0x21,
                                            4, 4);
                                } else {
                                    graphics
                                            .fillRect(0x25
                                                            + ((savedPower - 10) * 5)
                                                            - 2,
                                                    0x21, 4, 4);
                                }
                                // The meters move only while frameIndex is 0, that is, before the
                                // shot. With animStep 0 the angle moves 3 degrees per frame
                                // between 0 and 90 and turns around on the frame after it reaches
                                // a limit. With animStep 1 the angle is frozen and the power moves
                                // 1 per frame between 10 and 28.
                                switch (animStep) {
                                    case 0:
                                        if (frameIndex == 0) {
                                            switch (aimDir) {
                                                case 0:
                                                    if (aimAngle < 90) {
                                                        aimAngle += 3;
                                                    } else {
                                                        aimDir = 1;
                                                    }
                                                    break;
                                                case 1:
                                                    if (aimAngle > 0) {
                                                        aimAngle -= 3;
                                                    } else {
                                                        aimDir = 0;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        break;
                                    case 1:
                                        if (frameIndex == 0) {
                                            switch (powerDir) {
                                                case 0:
                                                    if (aimPower - 10 < 18) {
                                                        aimPower++;
                                                    } else {
                                                        powerDir = 1;
                                                    }
                                                    break;
                                                case 1:
                                                    if (aimPower - 10 > 0) {
                                                        aimPower--;
                                                    } else {
                                                        powerDir = 0;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // 80 damage loses the stage and returns to the menu.
                                if (hitProgress >= 80) {
                                    updateScore();
                                    returnToMenu();
                                }
                                // When target 0 is gone the stage is won. 50 is added to
                                // bonusScore before updateScore adds killed, so from a bonus of 0,
                                // clearing both other targets first gives 52.
                                if (enemyStates[0] == 0) {
                                    bonusScore += 50;
                                    updateScore();
                                    state = 1;
                                }
                            } else {
                                drawIntro(graphics);
                            }
                            break;

                        default:
                            break;
                    }
                    break;
                }
                // Results screen, redrawn on every paint until the fire key is pressed. keyPressed
                // then decides whether to go on to the next stage or back to the menu.
                case 1: {
                    graphics.setColor(0x846a42);
                    graphics.fillRect(0, 0, 320, 320);
                    graphics.drawImage(popup, width / 2, 0, 0x11);
                    switch (level) {

                        case 1:

                            TextRenderer.drawText(graphics, "Killed:" + killed, width / 2,
                                    height / 2 - 20, 0x14);
                            TextRenderer.drawText(graphics,
                                    "Level Score:" + levelOneScore, width / 2,
                                    height / 2 - 10, 0x14);

                            break;
                        case 2:

                            TextRenderer.drawText(graphics, "Killed:" + killed, width / 2,
                                    height / 2 - 20, 0x14);
                            TextRenderer.drawText(graphics,
                                    "Level Score:" + levelTwoScore, width / 2,
                                    height / 2 - 10, 0x14);

                            break;
                        case 3:

                            TextRenderer.drawText(graphics, "Bonus Score:" + killed, width / 2,
                                    height / 2 - 20, 0x14);
                            TextRenderer.drawText(graphics,
                                    "Level Score:" + bonusScore, width / 2,
                                    height / 2 - 10, 0x14);
                            break;
                        default:
                            break;
                    }
                    TextRenderer.drawText(graphics, "Total Score:" + totalScore,
                            width / 2, height / 2, 0x14);
                    // pointerImage from menuCanvas is drawn at the bottom center, anchored
                    // BOTTOM|HCENTER.
                    graphics.drawImage(midlet.menuCanvas.pointerImage, midlet.screenWidth / 2,
                            midlet.screenHeight - 4, 0x21);
                    break;
                }
                case 2: {
                    // One-frame step set by keyPressed after a stage change. It returns to play,
                    // where started is false after the reset, so the new stage's intro shows next.
                    state = 0;
                    break;
                }
                default:
                    break;
            }
        } else {
            // Paused frame: this branch only draws a white bar with PAUSED across the center. It
            // does not clear the screen or run any stage logic.
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            graphics.setColor(0xffffff);
            graphics.fillRect(0, height / 2 - 10, width, 20);
            graphics.setColor(0, 0, 0);
            graphics.drawString("PAUSED", width / 2, height / 2 - 8, 0x11);
        }
        //drawing status bar
        graphics.setColor(0xd4c696);
        graphics.fillRect(0, 300, 240, 20);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0 - width, 0, width - cameraX, height);
        graphics.fillRect(width + width, 0, width - cameraX, height);
    }

    /**
     * Turns key presses into field changes that paint acts on later. It draws nothing itself,
     * apart from asking for a repaint when the pause toggles. The negative codes are matched
     * alongside the keypad digits, so each action has two keys.
     */
    public final void keyPressed(int keycode) {
        switch (keycode) {
            // Star or -6 leaves for the menu with screen 15 while not paused. The return keeps the
            // key from reaching the stage handling below.
            case Canvas.KEY_STAR :
            case -6: {
                if (!paused) {
                    GenghisKhan_N60.screen = 15;
                    midlet.display.setCurrent(midlet.menuCanvas);
                }
                return;
            }
            case Canvas.KEY_POUND :
            case -7: {
                // Pause toggles in any state, and repaint shows the change without waiting for the
                // next tick.
                paused = !paused;
                repaint();
                return;
            }
        }
        if (!paused) {
            switch (state) {
                case 0: {
                    if (started) {
                        switch (level) {

                            case 1:
                            case 2:
                                // Movement and fire are ignored while a shot animation runs
                                // (animStep not 0). Only one direction is held at a time, and a
                                // new press replaces it.
                                if (animStep == 0) {
                                    switch (keycode) {
                                        case Canvas.KEY_NUM4 :
                                        case -3: {
                                            moveDir = 4;
                                            break;
                                        }
                                        case Canvas.KEY_NUM6 :
                                        case -4: {
                                            moveDir = 6;
                                            break;
                                        }
                                        case Canvas.KEY_NUM8 :
                                        case -2: {
                                            moveDir = 8;
                                            break;
                                        }
                                        case Canvas.KEY_NUM2 :
                                        case -1: {
                                            moveDir = 2;
                                            break;
                                        }
                                        case Canvas.KEY_NUM5 :
                                        case -5: {
                                            if (midlet.soundMode == 0) {
                                                try {
                                                    midlet.shootSound.start();
                                                } catch (Exception e) {
                                                }
                                            }
                                            // Setting animStep to 1 is enough: paint advances it
                                            // and counts hits on its fixed step.
                                            animStep = 1;
                                        }
                                    }
                                }
                                break;

                            case 3:
                                // Handled only on the player's turn. The first press (animStep 0
                                // to 1) locks the angle and starts the power sweep. The second
                                // press starts the firing sequence if no shot is in progress.
                                // animStep stays 1 until tick resets it after the enemy's shot, so
                                // the next turn begins with the angle sweep again.
                                if (!defending) {
                                    switch (animStep) {
                                        case 0:
                                            if (keycode == Canvas.KEY_NUM5
                                                    || keycode == -5) {
                                                animStep = 1;
                                            }
                                            break;
                                        case 1:
                                            if (keycode == Canvas.KEY_NUM5
                                                    || keycode == -5) {
                                                // frameIndex 0 means the cannon is idle. During
                                                // flight it is 3, so extra presses do nothing.
                                                if (frameIndex == 0) {
                                                    frameIndex = 1;
                                                    savedPower = aimPower;
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Before the stage starts, fire dismisses the intro.
                        if (keycode == Canvas.KEY_NUM5
                                || keycode == -5) {
                            started = true;
                        }
                    }
                    break;
                }
                case 1: {
                    // On the results screen fire decides where to go. Stages 1 and 2 with 50 or
                    // more kills load the next stage and pass through state 2, fewer kills send
                    // the player to screen 19, and stage 3 always goes to screen 18.
                    if (keycode == Canvas.KEY_NUM5
                            || keycode == -5) {
                        int screen = -1;
                        switch (level) {

                            case 1:

                                if (killed >= 50) {
                                    resetLevelTwo();
                                    level = 2;
                                    state = 2;
                                } else {
                                    screen = 19;
                                }
                                break;
                            case 2:

                                if (killed >= 50) {
                                    resetLevelThree();
                                    level = 3;
                                    state = 2;
                                } else {
                                    screen = 19;
                                }
                                break;
                            case 3:

                                screen = 18;
                                break;
                            default:
                                break;

                        }
                        // Only a menu target switches the display; advancing to the next stage
                        // stays on this canvas.
                        if (screen != -1) {
                            GenghisKhan_N60.screen = screen;
                            midlet.display.setCurrent(midlet.menuCanvas);
                        }
                    }
                    break;
                }
                case 2: {
                    break;
                }
                default:
                    break;
            }
            // the fire key unlocks the current level in the menu whatever the state
            if ((keycode == Canvas.KEY_NUM5 || keycode == -5)
                    && (level - 1) > midlet.menuCanvas.lastLevelIndex) {
                // This runs after the switch above, so the press that moves from stage 1 to 2
                // already sees level 2 and stores 1. Every fire press checks again, but progress
                // is saved only when the stored index goes up.
                midlet.menuCanvas.lastLevelIndex = (level - 1);
                midlet.saveProgress();
            }
        }

    }

    /**
     * Stops marker movement in stages 1 and 2 when a direction key is released. Releasing any one
     * of them stops motion, even if another direction key is still held.
     */
    public final void keyReleased(int keycode) {
        if (!paused) {
            switch (state) {
                case 0: {
                    switch (level) {
                        // Stage 1 falls through to stage 2's handling.
                        case 1:

                        case 2:
                            if (started) {
                                switch (keycode) {
                                    case Canvas.KEY_NUM4 :
                                    case -3:
                                    case Canvas.KEY_NUM6 :
                                    case -4:
                                    case Canvas.KEY_NUM8 :
                                    case -2:
                                    case Canvas.KEY_NUM2 :
                                    case -1: {
                                        moveDir = 0;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }

        }

    }

    /**
     * Frees level 1 images, copies the 15 level 2 soldier positions and loads the siege images.
     * Only the level-specific images are loaded here. The shared ground, shadow, panel, popup and
     * markers are kept as they are.
     */
    public final void resetLevelTwo() {
        cannonball = null;
        enemyImage = null;
        enemy = null;
        enemyDead = null;
        castle1 = null;
        castle2 = null;
        castle3 = null;
        castle4 = null;
        castle5 = null;
        weapon = null;
        enemyWeapon = null;
        fire = null;
        windLeft = null;
        windCenter = null;
        windRight = null;
        soldierFrames = null;
        archerFrames = null;
        explosionFrames = null;
        System.gc();
        playerX = width / 2;
        playerY = height / 2;
        // The live arrays are sized from levelXs, so all 15 spots are copied, and paint's loops
        // over enemyStates.length stay inside enemyX and enemyY.
        enemyX = new int[levelXs.length];
        enemyY = new int[levelYs.length];
        enemyStates = new int[levelStates.length];
        for (int i = 0; i < levelXs.length;
             i++) {
            enemyX[i] = levelXs[i];
            enemyY[i] = levelYs[i];
            enemyStates[i] = levelStates[i];
        }
        try {
            enemy = Image.createImage("/en2.png");
            enemyDead = Image.createImage("/en2d.png");
            fire = Image.createImage("/efire2.png");
            soldierFrames = new Image[9];
            soldierFrames[0] = Image.createImage("/h1.png");
            soldierFrames[1] = Image.createImage("/h2.png");
            soldierFrames[2] = Image.createImage("/h3.png");
            soldierFrames[3] = Image.createImage("/h4.png");
            soldierFrames[4] = Image.createImage("/h5.png");
            soldierFrames[5] = Image.createImage("/h6.png");
            soldierFrames[6] = Image.createImage("/h7.png");
            soldierFrames[7] = Image.createImage("/h8.png");
            soldierFrames[8] = Image.createImage("/h9.png");
            castle1 = Image.createImage("/castle21.png");
            castle2 = Image.createImage("/castle22.png");
            castle3 = Image.createImage("/castle23.png");
            castle4 = Image.createImage("/castle24.png");
            castle5 = Image.createImage("/castle25.png");
        } catch (Exception e) {
            System.out.println("Error in image loading" + e);
        }
        // resetLevel runs last and sets started to false, so the stage 2 intro shows after the
        // state 2 frame.
        resetLevel();
    }

    /**
     * Sets up the cannon duel. The player's ball starts at (15, 191) with the camera at 0. The
     * angle table is built here before any sinOf or cosOf call. As in resetLevelTwo, only the
     * level-specific images are replaced, and the shared ones are kept.
     */
    public final void resetLevelThree() {
        cannonball = null;
        enemyImage = null;
        enemy = null;
        enemyDead = null;
        castle1 = null;
        castle2 = null;
        castle3 = null;
        castle4 = null;
        castle5 = null;
        weapon = null;
        enemyWeapon = null;
        fire = null;
        windLeft = null;
        windCenter = null;
        windRight = null;
        soldierFrames = null;
        archerFrames = null;
        explosionFrames = null;
        System.gc();
        shotInFlight = false;
        defending = false;
        playerY = 0xbf;
        velocityX = 0;
        velocityY = 0;
        flightTime = 0;
        aimPower = 10;
        recoil = 0;
        playerX = 15;
        cameraX = 0;
        savedFlag = 0;
        frameIndex = 0;
        phase = 0;
        animStep = 0;
        aimAngle = 45;
        buildAngleTable();
        // Targets are copied from targetX, targetY and initialEnemyStates, so each run starts with
        // all three standing.
        enemyX = new int[targetX.length];
        enemyY = new int[targetY.length];
        enemyStates = new int[initialEnemyStates.length];
        for (int i = 0; i < targetX.length;
             i++) {
            enemyX[i] = targetX[i];
            enemyY[i] = targetY[i];
            enemyStates[i] = initialEnemyStates[i];
        }
        try {
            cannonball = Image.createImage("/paodan3.png");
            enemyImage = Image.createImage("/en3.png");
            enemyDead = Image.createImage("/en3d.png");
            castle1 = Image.createImage("/castle31.png");
            castle2 = Image.createImage("/castle32.png");
            castle3 = Image.createImage("/mt.png");
            weapon = Image.createImage("/weapon3.png");
            enemy = Image.createImage("/flag3.png");
            soldierFrames = new Image[4];
            soldierFrames[0] = Image.createImage("/ps0.png");
            soldierFrames[1] = Image.createImage("/ps1.png");
            soldierFrames[2] = Image.createImage("/ps2.png");
            soldierFrames[3] = Image.createImage("/ps3.png");
            explosionFrames = new Image[2];
            explosionFrames[0] = Image.createImage("/bx0.png");
            explosionFrames[1] = Image.createImage("/bx1.png");
            enemyWeapon = Image.createImage("/eweapon3.png");
            archerFrames = new Image[4];
            archerFrames[0] = Image.createImage("/eps0.png");
            archerFrames[1] = Image.createImage("/eps1.png");
            archerFrames[2] = Image.createImage("/eps2.png");
            archerFrames[3] = Image.createImage("/eps3.png");
            windLeft = Image.createImage("/w0.png");
            windCenter = Image.createImage("/w1.png");
            windRight = Image.createImage("/w2.png");
        } catch (Exception e) {
            System.out.println("Error in image loading" + e);
        }
        // Wind is rolled once here, and again by tick after each enemy shot.
        randomizeWind();
        // resetLevel repeats some of the resets above, and it also restores the timer, zeroes the
        // counters and clears started.
        resetLevel();
    }

    /**
     * Clears per-stage progress. The timer goes back to 99, kills and damage to 0, started to
     * false so the intro shows, and every shot, camera and animation counter to 0. Enemy arrays,
     * scores, images, the marker position, aim angle, power and wind are left unchanged, so
     * callers set those themselves.
     */
    final void resetLevel() {
        frameIndex = 0;
        cameraX = 0;
        hitEnemy = false;
        shotInFlight = false;
        defending = false;
        started = false;
        hitProgress = 0;
        savedX = 0;
        savedFlag = 0;
        moveDir = 0;
        phase = 0;
        shotX = 0;
        shotY = 0;
        explodeStep = 0;
        shotOffsetX = 0;
        shotOffsetY = 0;
        frame = 0;
        animStep = 0;
        recoil = 0;
        timeLeft = 99;
        killed = 0;
        dialogY = 0;
    }

    /**
     * Fills the static lookup used by sinOf and cosOf. Keys are decimal strings of 0, 3, ... 90,
     * and each value is a ratio scaled by 100000, so 30 maps to 50000 and 90 maps to 100000.
     * Because aimAngle moves from 45 in steps of 3 and is held between 0 and 90, it always hits
     * one of these keys.
     */
    private static void buildAngleTable() {
        angleTable = new Hashtable();
        // Lookups build their key with String.valueOf, so the keys here must be made the same way
        // for get to find them.
        angleTable.put(String.valueOf(0), new Integer(0 * 100000));
        angleTable.put(String.valueOf(3), new Integer(5236));
        angleTable.put(String.valueOf(6), new Integer(10453));
        angleTable.put(String.valueOf(9), new Integer(15643));
        angleTable.put(String.valueOf(12), new Integer(20791));
        angleTable.put(String.valueOf(15), new Integer(25882));
        angleTable.put(String.valueOf(18), new Integer(30902));
        angleTable.put(String.valueOf(21), new Integer(35837));
        angleTable.put(String.valueOf(24), new Integer(40674));
        angleTable.put(String.valueOf(27), new Integer(45400));
        angleTable.put(String.valueOf(30), new Integer(50000));
        angleTable.put(String.valueOf(33), new Integer(54464));
        angleTable.put(String.valueOf(36), new Integer(58779));
        angleTable.put(String.valueOf(39), new Integer(62932));
        angleTable.put(String.valueOf(42), new Integer(66913));
        angleTable.put(String.valueOf(45), new Integer(70711));
        angleTable.put(String.valueOf(48), new Integer(74314));
        angleTable.put(String.valueOf(51), new Integer(77715));
        angleTable.put(String.valueOf(54), new Integer(80902));
        angleTable.put(String.valueOf(57), new Integer(83867));
        angleTable.put(String.valueOf(60), new Integer(86603));
        angleTable.put(String.valueOf(63), new Integer(89101));
        angleTable.put(String.valueOf(66), new Integer(91355));
        angleTable.put(String.valueOf(69), new Integer(93358));
        angleTable.put(String.valueOf(72), new Integer(95106));
        angleTable.put(String.valueOf(75), new Integer(96593));
        angleTable.put(String.valueOf(78), new Integer(97815));
        angleTable.put(String.valueOf(81), new Integer(98769));
        angleTable.put(String.valueOf(84), new Integer(99452));
        angleTable.put(String.valueOf(87), new Integer(99863));
        angleTable.put(String.valueOf(90), new Integer(1 * 100000));

    }

    /**
     * Rolls one of seven winds with roughly equal odds: calm, or strength 1, 2 or 3 to either
     * side, with windForce set to 200000 times windDir in each case.
     */
    private void randomizeWind() {
        // The remainder of nextInt by 7 lies between -6 and 6, and Math.abs folds it into 0 to 6.
        windIndex = Math.abs(random.nextInt() % 7);
        switch (windIndex) {
            case 0:
            case 7:
                windForce = 0;
                windDir = 0;
                break;
            case 1:
                windForce = 200000;
                windDir = 1;
                break;
            case 2:
                windForce = -200000;
                windDir = -1;
                break;
            case 3:
                windForce = 400000;
                windDir = 2;
                break;
            case 4:
                windForce = -400000;
                windDir = -2;
                break;
            case 5:
                windForce = 600000;
                windDir = 3;
                break;
            case 6:
                windForce = -600000;
                windDir = -3;
                break;
            default:
                break;
        }

    }

    /**
     * Draws the stage's intro card: a brown background, the popup at the top, the stage's text
     * lines around mid-screen, and the pointer at the bottom. keyPressed leaves it when fire sets
     * started.
     */
    private void drawIntro(Graphics graphics) {
        int dialogH = 208;
        graphics.setColor(0x846a42);
        graphics.fillRect(0, 0, 320, 320);
        // Setting dialogY to dialogH cancels every dialogH - dialogY term below, so the popup sits
        // at y 2 and each line at a fixed offset from height / 2.
        dialogY = dialogH;
        graphics.drawImage(popup, width / 2, dialogH - dialogY + 2, 0x11);
        switch (level) {
            case 1: {
                // Lines start at height / 2 - 45, then -30, and go down 10 at a time from there.
                TextRenderer.drawText(graphics, "Battle on the Steppes", width / 2,
                        (height / 2) - 45 - dialogY + dialogH, 0x14);
                TextRenderer.drawText(graphics, "Mongol horsemen are", width / 2,
                        (height / 2) - 30 + dialogH - dialogY, 0x14);
                TextRenderer.drawText(graphics, "most feared for the", width / 2,
                        (height / 2) - 20 + dialogH - dialogY, 0x14);
                TextRenderer.drawText(graphics, "accuracy of their", width / 2,
                        (height / 2) - 10 + dialogH - dialogY, 0x14);
                TextRenderer.drawText(graphics, "arrows and the stamina", width / 2,
                        (height / 2) + dialogH - dialogY, 0x14);
                TextRenderer.drawText(graphics, "Shoot 50 enemies to", width / 2,
                        (height / 2) + 10 + dialogH - dialogY, 0x14);
                TextRenderer.drawText(graphics, "prove yourself to", width / 2,
                        (height / 2) + 20 + dialogH - dialogY, 0x14);
                TextRenderer.drawText(graphics, "the great Khan", width / 2,
                        (height / 2) + 30 + dialogH - dialogY, 0x14);
            }
            break;
            case 2: {
                TextRenderer.drawText(graphics, "The Siege", width / 2,
                        (height / 2) - 45 - dialogY + dialogH, 0x14);
                TextRenderer.drawText(graphics, "The fortress has", width / 2,
                        (height / 2) - 30 + dialogH - dialogY, 0x14);
                TextRenderer.drawText(graphics, "been besieged, but", width / 2,
                        (height / 2) - 20 + dialogH - dialogY, 0x14);
                TextRenderer.drawText(graphics, "is yet well defended.", width / 2,
                        (height / 2) - 10 + dialogH - dialogY, 0x14);
                TextRenderer.drawText(graphics, "Kill 50 soldiers to", width / 2,
                        (height / 2) + dialogH - dialogY, 0x14);
                TextRenderer.drawText(graphics, "weaken the enemy", width / 2,
                        (height / 2) + 10 + dialogH - dialogY, 0x14);
                TextRenderer.drawText(graphics, "before you can attempt", width / 2,
                        (height / 2) + 20 + dialogH - dialogY, 0x14);
                TextRenderer.drawText(graphics, "to destroy the fortress.", width / 2,
                        (height / 2) + 30 + dialogH - dialogY, 0x14);
            }
            break;
            case 3: {
                TextRenderer.drawText(graphics, "Final Conquest", width / 2,
                        (height / 2) - 45 - dialogY + dialogH, 0x14);
                TextRenderer.drawText(graphics, "The fortress walls", width / 2,
                        (height / 2) - 30 + dialogH - dialogY, 0x14);
                TextRenderer.drawText(graphics, "may seem impregnable,", width / 2,
                        (height / 2) - 20 + dialogH - dialogY, 0x14);
                TextRenderer.drawText(graphics, "but the enemies morale", width / 2,
                        (height / 2) - 10 + dialogH - dialogY, 0x14);
                TextRenderer.drawText(graphics, "is low. Destroy the", width / 2,
                        (height / 2) + dialogH - dialogY, 0x14);
                TextRenderer.drawText(graphics, "enemies flag with a", width / 2,
                        (height / 2) + 10 + dialogH - dialogY, 0x14);
                TextRenderer.drawText(graphics, "well placed shot and", width / 2,
                        (height / 2) + 20 + dialogH - dialogY, 0x14);
                TextRenderer.drawText(graphics, "the garrison commander", width / 2,
                        (height / 2) + 30 + dialogH - dialogY, 0x14);
                TextRenderer.drawText(graphics, "will capitulate.", width / 2,
                        (height / 2) + 40 + dialogH - dialogY, 0x14);
            }
            break;
            default:
                break;
        }
        graphics.drawImage(midlet.menuCanvas.pointerImage, width / 2, height, 0x21);
    }

    /**
     * Looks up the table entry for the angle itself, so sinOf(30) returns 50000 and sinOf(60)
     * returns 86603. Angles above 90 are mirrored, so 120 reads the entry for 60. The table only
     * has keys for multiples of 3 from 0 to 90, and any other angle finds no entry.
     * buildAngleTable must have run first, because the table is static and only resetLevelThree
     * builds it.
     */
    private static int sinOf(int angle) {
        angleIndex = (angle > 90) ? (180 - angle) : angle;
        // When the key is missing, get returns null, and unboxing it throws NullPointerException.
        angleValue = (Integer) angleTable.get(String.valueOf(angleIndex));
        return angleValue;

    }

    /**
     * Looks up the entry for 90 minus the angle, so cosOf(30) returns the value stored under 60,
     * which is 86603. Above 90 it looks up angle minus 90 and negates the result, so cosOf(120)
     * returns -50000. The same rule as sinOf applies: the result must land on a multiple of 3
     * between 0 and 90.
     */
    private static int cosOf(int angle) {
        angleIndex = ((angle > 90) ? angle : 90) - ((angle > 90) ? 90 : angle);
        angleValue = (Integer) angleTable.get(String.valueOf(angleIndex));
        return ((angle > 90) ? (-angleValue) : angleValue);
    }

    /**
     * Sets stage 1 up from scratch. It drops and reloads the stage 1 and shared image references,
     * restores the five enemy lanes from their starting arrays, zeroes every score and centers the
     * marker. It does not call resetLevel or change level, state or started, and images used only
     * in other stages keep their references.
     */
    final void reloadSharedImages() {
        panel = null;
        archerFrames = null;
        soldierFrames = null;
        castle1 = null;
        castle2 = null;
        ground = null;
        shadow = null;
        enemy = null;
        enemyDead = null;
        fire = null;
        earOne = null;
        earTwo = null;
        System.gc();
        // Fresh arrays are built from the starting copies, so drift and state changes made by
        // paint in an earlier run are discarded.
        enemyX = new int[initialXs.length];
        enemyY = new int[initialYs.length];
        enemyStates = new int[initialStates.length];
        enemyDrift = new int[driftStart.length];
        for (int i = 0; i < initialStates.length;
             i++) {
            enemyX[i] = initialXs[i];
            enemyY[i] = initialYs[i];
            enemyStates[i] = initialStates[i];
            enemyDrift[i] = driftStart[i];
        }
        try {
            panel = Image.createImage("/panel.png");
            archerFrames = new Image[6];
            archerFrames[0] = Image.createImage("/h11.png");
            archerFrames[1] = Image.createImage("/h12.png");
            archerFrames[2] = Image.createImage("/h13.png");
            archerFrames[3] = Image.createImage("/h14.png");
            archerFrames[4] = Image.createImage("/h15.png");
            archerFrames[5] = Image.createImage("/h16.png");
            soldierFrames = new Image[9];
            soldierFrames[0] = Image.createImage("/h1.png");
            soldierFrames[1] = Image.createImage("/h2.png");
            soldierFrames[2] = Image.createImage("/h3.png");
            soldierFrames[3] = Image.createImage("/h4.png");
            soldierFrames[4] = Image.createImage("/h5.png");
            soldierFrames[5] = Image.createImage("/h6.png");
            soldierFrames[6] = Image.createImage("/h7.png");
            soldierFrames[7] = Image.createImage("/h8.png");
            soldierFrames[8] = Image.createImage("/h9.png");
            castle1 = Image.createImage("/bg1.png");
            castle2 = Image.createImage("/mt.png");
            ground = Image.createImage("/gd.png");
            shadow = Image.createImage("/zx.png");
            enemy = Image.createImage("/en1.png");
            enemyDead = Image.createImage("/en1d.png");
            fire = Image.createImage("/efire1.png");
            earOne = Image.createImage("/ear1.png");
            earTwo = Image.createImage("/ear2.png");
        } catch (Exception e) {
            System.out.println("Error in image loading" + e);
        }
        // Every score, including the stage 3 bonus, starts over here; resetLevel does not touch
        // scores.
        totalKills = 0;
        totalScore = 0;
        levelOneScore = 0;
        levelTwoScore = 0;
        bonusScore = 0;
        playerX = width / 2;
        playerY = height / 2;
    }

    /**
     * Switches to menuCanvas with screen 17. paint calls it when damage reaches the stage's limit.
     */
    private void returnToMenu() {
        GenghisKhan_N60.screen = 17;
        midlet.display.setCurrent(midlet.menuCanvas);
    }

    /**
     * Records the stage's result from killed. Stages 1 and 2 assign their own score and rebuild
     * totalScore from the stored stage scores, while stage 3 adds killed to bonusScore. paint
     * calls it at each stage end: timeout, defeat, or the stage 3 win.
     */
    private void updateScore() {
        switch (level) {

            case 1:
                levelOneScore = killed;
                totalScore = levelOneScore;
                break;
            case 2:
                levelTwoScore = killed;
                totalScore = levelOneScore + levelTwoScore;
                break;
            case 3:
                // Because this adds rather than assigns, a second stage 3 result adds its kills on
                // top of the first until reloadSharedImages clears the bonus.
                bonusScore += killed;
                totalScore = levelOneScore + levelTwoScore + bonusScore;
                break;
            default:
                break;
        }
    }

    /**
     * Moves the cannonball one step along its arc in level 3. All speeds are fixed-point values
     * scaled by 100000. velocityX plus windForce drives the horizontal position, and velocityY
     * drives the height. Only the horizontal handling differs between the player's shot and the
     * enemy's shot.
     */
    private void updateFlight() {
        if (shotInFlight) {
            if (!defending) {
                // The player's shot passes through three zones. Left of 120 with the camera at 0,
                // the ball moves on screen. At 120 or beyond with the camera below 112, the ball
                // is held at savedX and the camera scrolls instead. With the camera at 112 or
                // more, the ball moves on by the last recoil each tick until x 240.
                if (playerX >= 120 && cameraX < 112) {
                    if (savedFlag == 0) {
                        savedX = playerX;
                        savedFlag++;
                    }
                    playerX = savedX;
                    // recoil is the horizontal distance covered in this single tick, found as the
                    // position at flightTime minus the position at flightTime - 1. With velocityX
                    // 707110 and no wind: at t=3 that is 21 - 14 = 7, so the camera moves 7 px.
                    recoil = ((velocityX
                            + windForce) * flightTime / 100000)
                            - ((velocityX
                            + windForce)
                            * (flightTime - 1) / 100000);
                    // Only the check before the add limits the camera, so it can end a few pixels
                    // above 112; for example, 110 plus a recoil of 7 gives 117.
                    cameraX += recoil;
                } else if (playerX < 120 && cameraX <= 0) {
                    // Here x is the full travel from 0: at 45 degrees, power 10 and no wind, t = 5
                    // gives 707110 * 5 / 100000 = 35.
                    playerX = ((velocityX
                            + windForce)
                            * flightTime / 100000);
                } else if (cameraX >= 112 && playerX < 240) {
                    // recoil keeps its value from the last scrolling tick, so the ball moves on at
                    // that constant speed.
                    playerX += recoil;
                }
            } else {
                // The enemy's shot starts at x 224 with the camera at 112 and runs the zones in
                // mirror, moving left. While it is right of 120 the ball's x is 160 minus its
                // travel, so the first tick at power 20 (velocityX 1414220, no wind) jumps it to
                // 160 - 14 = 146.
                if (playerX > 120 && cameraX > 0) {
                    playerX = 160
                            - ((velocityX
                            + windForce) * flightTime / 100000);
                } else if (playerX <= 120 && cameraX > 0) {
                    if (savedFlag == 0) {
                        savedX = playerX;
                        savedFlag++;
                    }
                    playerX = savedX;
                    // Here recoil is the position at t - 1 minus the position at t, so it is
                    // negative and scrolls the camera left. At power 20 and t = 10 it is 127 - 141
                    // = -14.
                    recoil = ((velocityX
                            + windForce) * (flightTime - 1) / 100000)
                            - ((velocityX
                            + windForce)
                            * flightTime / 100000);
                    cameraX += recoil;
                } else if (cameraX <= 0 && playerX >= 0) {
                    // With the camera back at 0, the ball keeps moving left by the size of the
                    // last recoil each tick.
                    playerX -= Math.abs(recoil);
                }
            }
            // Extra vertical term, proportional to time. It is 400000 per tick normally, 280000
            // when velocityY is negative, and none when velocityY is 0.
            int extraDrop = flightTime * 400000;
            if (velocityY == 0) {
                extraDrop = 0;
            } else if (velocityY < 0) {
                extraDrop = 280000 * flightTime;
            }
            // Height in pixels from a start line of 191 (0xbf), with a quadratic term of 100000 *
            // t * t. Example for angle 45 and power 10 (velocityY 707110) at t=1: (19100000 -
            // (707110 - 100000 + 400000)) / 100000 = 180.
            playerY = (19100000
                    - ((velocityY * flightTime)
                    - (100000 * flightTime * flightTime) +
                    extraDrop)) / 100000;
        }
        // repaint runs on every call, whether or not a shot is in flight.
        repaint();
    }

    /**
     * The game loop step. It repaints the play area, advances level 3 flight time, then moves the
     * ball. Flight time only advances while a shot is in the air, in level 3 and in play state 0.
     * While the game is paused the ball stands still.
     */
    public final void tick() {
        repaint(0, 0, width, height);
        if (paused) {
            return;
        }
        // flightTime rises before the landing test and before updateFlight, so the first move of a
        // shot already uses t = 1.
        if (shotInFlight && level == 3 && state == 0) {
            flightTime++;
            if (!defending) {
                // The player's shot is over when the ball is at or below y 217 or past x 240 and
                // no explosion is running (phase 0). The turn then passes to the enemy: the ball
                // goes to 224 with the camera at 112, the wind is cleared for its shot, aimPower
                // is cleared for the enemy's roll, and frameIndex 0 lets paint fire at once.
                if ((playerY >= 217 || playerX > 240) && phase == 0) {
                    playerY = 0xbf;
                    shotInFlight = false;
                    velocityX = 0;
                    velocityY = 0;
                    flightTime = 0;
                    aimPower = 0;
                    recoil = 0;
                    defending = true;
                    playerX = 224;
                    cameraX = 112;
                    savedFlag = 0;
                    frameIndex = 0;
                    windForce = 0;
                    phase = 0;
                }
            } else {
                // The enemy's shot is over at or below y 217 or left of x 0. The player's turn
                // then starts afresh at (15, 191) with the camera at 0, power 10, angle 45,
                // animStep 0 for the angle sweep, and a new wind.
                if ((playerY >= 217 || playerX < 0) && phase == 0) {
                    playerY = 0xbf;
                    shotInFlight = false;
                    velocityX = 0;
                    velocityY = 0;
                    flightTime = 0;
                    aimPower = 10;
                    recoil = 0;
                    defending = false;
                    playerX = 15;
                    cameraX = 0;
                    savedFlag = 0;
                    frameIndex = 0;
                    phase = 0;
                    animStep = 0;
                    aimAngle = 45;
                    randomizeWind();
                }
            }
        }
        // Called on every unpaused tick. When no shot is in flight, updateFlight only repaints.
        updateFlight();
    }
}
