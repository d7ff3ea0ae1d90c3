/*
 * Holds one double that inlet 1 copies from a NumberWob, inlet 3 parses from a TextWob's string,
 * and inlet 2 sends on port 1; with the stored flag set it also sends at presentation start.
 * readData reads the double before the flag.
 */
package wobs.number.player;

import com.galnotec.player.Wob;

import java.io.DataInputStream;

import wobs.text.player.TextWob;

public class NumberWob extends Wob {
    public double value;

    private boolean pushOnStart = false; // from file

    public NumberWob() {

        this.value = 0;
    }

    public NumberWob(double value) {

        this.value = value;
    }

    public void presentationStarted() {

        if (pushOnStart)
            pushValue();
    }

    public String toString() {

        return "" + value;
    }

    public void processInportEvent(Wob wob, int inletNum) {

        if (inletNum == 1) {
            value = ((NumberWob) wob).value;
        } else if (inletNum == 2) {
            pushValue();
        } else if (inletNum == 3) {
            try {
                // Text that does not parse leaves value unchanged, with no message.
                value = Double.valueOf(((TextWob) wob).value).doubleValue();
            } catch (Exception e) {
            }
        }
    }

    public void pushValue() {

        sendNumber(value, 1);
    }

    public void readData(DataInputStream dis) {

        try {
            value = dis.readDouble();
            pushOnStart = dis.readBoolean();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
