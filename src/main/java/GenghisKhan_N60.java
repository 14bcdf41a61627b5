import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet. It holds the menu canvas, the battle canvas, the sounds and the score forms, and
 * runs the game loop: every 50 ms the shown canvas gets a tick, and a shown scorecard form that
 * has a request waiting contacts the score server.
 */
public class GenghisKhan_N60 extends MIDlet implements Runnable, CommandListener {
    /** What the menu canvas shows. 0, the loading bar, at start. */
    static int screen;

    Display display;
    GameCanvas menuCanvas;
    BattleCanvas battleCanvas;
    int screenWidth;
    int screenHeight;
    Font font = TextRenderer.normalFont;

    /** 0 plays the battle sounds, 1 keeps them off. */
    int soundMode;
    /** Each player is null where no sound device is found, and the game runs silent. */
    Player musicPlayer;
    Player shootSound;
    Player cannonSound;
    Player explosionSound;

    ScorecardForm scorecardForm;
    /** Shows a message the score server sent, before the list. */
    Form messageForm;
    /** Asks for the player's name after a game. */
    Form scoreForm;
    String serverMessage;
    StringItem messageItem = new StringItem(null, "");
    TextField nameField = new TextField("Your name", "", 10, TextField.ANY);
    Command okCommand = new Command("OK", Command.OK, 1);
    Command backCommand = new Command("Back", Command.BACK, 1);

    /** The running game loop; the loop ends once this no longer names it. */
    private Thread loop;

    /** The first start builds the game; a start after a pause only resumes the loop. */
    protected void startApp() {
        if (display == null) {
            screen = 0;
            display = Display.getDisplay(this);
            menuCanvas = new GameCanvas(this);
            screenWidth = menuCanvas.getWidth();
            screenHeight = menuCanvas.getHeight();
            battleCanvas = new BattleCanvas(this);
            musicPlayer = createPlayer("/music.mid", "audio/midi");
            shootSound = createPlayer("/shot.wav", "audio/x-wav");
            cannonSound = createPlayer("/cannon.wav", "audio/x-wav");
            explosionSound = createPlayer("/explosion.wav", "audio/x-wav");
            scorecardForm = new ScorecardForm(this);
            scoreForm = createForm("Submit score", nameField);
            messageForm = createForm("Score server", messageItem);
            try {
                RecordStore store = RecordStore.openRecordStore("progress", true);
                if (store.getNumRecords() > 0) {
                    // Record 1 holds one byte, the one saveProgress wrote. It comes back
                    // sign-extended, so an index reads back unchanged only within -128 to 127.
                    menuCanvas.lastLevelIndex = store.getRecord(1)[0];
                }
                store.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
            display.setCurrent(menuCanvas);
        }
        // Each start makes a new thread and names it in loop. A loop left from before a pause sees
        // at its next check that it is no longer named, and ends, so only one loop keeps stepping.
        loop = new Thread(this);
        loop.start();
    }

    protected void pauseApp() {
        // Clearing loop ends the game loop after its current step. The next startApp starts a new
        // one.
        loop = null;
    }

    protected void destroyApp(boolean unconditional) {
        loop = null;
    }

    public void run() {
        while (loop == Thread.currentThread()) {
            Displayable shown = display.getCurrent();
            if (shown == menuCanvas) {
                menuCanvas.tick();
            } else if (shown == battleCanvas) {
                battleCanvas.tick();
            } else if (shown == scorecardForm && scorecardForm.mode != 0) {
                scorecardForm.connect();
            }
            try {
                // The sleep comes after the step's work, so there are at most 20 steps a second.
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    /** Stores the last open level's index, which the next start reads back. */
    void saveProgress() {
        try {
            RecordStore store = RecordStore.openRecordStore("progress", true);
            // The cast keeps only the low byte, which startApp reads back.
            byte[] data = {(byte) menuCanvas.lastLevelIndex};
            // The first save adds the record, which gets id 1 in a new store. Later saves
            // overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, 1);
            } else {
                store.setRecord(1, data, 0, 1);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Back returns to the main menu. OK on the message goes on to the list. OK on the name sends
     * the name and score to the score server when the player chose to submit, else puts them into
     * the local top five, whose sixth slot holds the score to place: above the scores it reaches,
     * equal ones included, and the sixth place drops out.
     */
    public void commandAction(Command command, Displayable shown) {
        if (command == backCommand) {
            showMenu(2);
        } else if (shown == messageForm) {
            showMenu(23);
        } else if (menuCanvas.submitGlobal) {
            // This is OK on the name form with submit chosen. Mode 2 makes the loop post the name
            // and total once the form is shown.
            scorecardForm.mode = 2;
            display.setCurrent(scorecardForm);
        } else {
            int[] scores = menuCanvas.topScores;
            String[] names = menuCanvas.topNames;
            int score = scores[5];
            int i = 5;
            // With <=, the new score goes above equal ones. For example, {50, 40, 30, 20, 10} with
            // 25 in slot 5 ends as {50, 40, 30, 25, 20, 10}. A score below all five stays in slot
            // 5.
            while (i > 0 && scores[i - 1] <= score) {
                scores[i] = scores[i - 1];
                names[i] = names[i - 1];
                i--;
            }
            scores[i] = score;
            // The name goes where the score landed, the sixth slot included.
            names[i] = nameField.getString();
            showMenu(23);
        }
    }

    void showMenu(int next) {
        screen = next;
        display.setCurrent(menuCanvas);
    }

    private Form createForm(String title, Item item) {
        Form form = new Form(title);
        // Both forms share okCommand and backCommand. commandAction tells them apart by the
        // command and the form shown.
        form.append(item);
        form.addCommand(okCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        return form;
    }

    private Player createPlayer(String name, String type) {
        // A missing resource or a type the device can't play ends in null instead of failing the
        // start.
        try {
            InputStream in = getClass().getResourceAsStream(name);
            return Manager.createPlayer(in, type);
        } catch (Exception e) {
            return null;
        }
    }
}
