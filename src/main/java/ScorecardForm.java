import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * The global scorecard. mode 1 fetches the score server's list, mode 2 sends the entered name and
 * the game's total score, and 0 means no request is waiting. The game loop calls connect while
 * the form is shown with a mode set, so the request runs off the UI thread. The server's address
 * is the Score-URL attribute of the JAD.
 */
final class ScorecardForm extends Form {
    GenghisKhan_N60 midlet;
    int mode;
    StringItem status = new StringItem(null, "");

    ScorecardForm(GenghisKhan_N60 midlet) {
        super("Global Scorecard");
        this.midlet = midlet;
        append(status);
        addCommand(midlet.backCommand);
        setCommandListener(midlet);
    }

    /**
     * The reply goes through GameCanvas.loadScores. A message in it is shown first, then the Top
     * Score screen shows the list.
     */
    void connect() {
        int request = mode;
        // Cleared before connecting, because the loop calls connect while mode is set. This way
        // each request runs once, even when it fails.
        mode = 0;
        status.setText("Connecting...");
        HttpConnection connection = null;
        try {
            connection = (HttpConnection) Connector.open(midlet.getAppProperty("Score-URL"));
            if (request == 2) {
                connection.setRequestMethod(HttpConnection.POST);
                OutputStream out = connection.openOutputStream();
                // The body is the name, a newline, then the total as decimal digits, in UTF-8.
                out.write((midlet.nameField.getString() + "\n" + midlet.battleCanvas.totalScore).getBytes("UTF-8"));
                out.close();
            }
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            // The whole reply is buffered before decoding, so no UTF-8 sequence is split.
            for (int b = in.read(); b != -1; b = in.read()) {
                reply.write(b);
            }
            in.close();
            // loadScores sets the message only when the reply has one. Clearing it first keeps an
            // earlier message from showing again.
            midlet.serverMessage = null;
            midlet.menuCanvas.loadScores(new String(reply.toByteArray(), "UTF-8"));
            if (midlet.serverMessage != null) {
                midlet.messageItem.setText(midlet.serverMessage);
                midlet.display.setCurrent(midlet.messageForm);
            } else {
                midlet.showMenu(23);
            }
        } catch (Exception e) {
            status.setText("Could not connect to the score server.");
        } finally {
            // Errors on close are ignored, since the outcome is already shown.
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
