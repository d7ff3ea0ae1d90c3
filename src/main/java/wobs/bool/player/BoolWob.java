/*
 * Holds one boolean that inlet 1 copies from another BoolWob and that inlet 2 passes to
 * sendBoolean with port 1; the same send happens once at presentation start when the stored flag
 * is set. readData reads the value before the flag.
 */
package wobs.bool.player;

import com.galnotec.player.Wob;

import java.io.DataInputStream;

public class BoolWob extends Wob {
    public boolean value;
    private boolean pushOnStart = false; // from file

    public BoolWob() {

    }

    public BoolWob(boolean value) {

        this.value = value;
    }

    public void presentationStarted() {

        if (pushOnStart)
            pushValue();
    }

    public String toString() {

        return "" + value;
    }

    public void pushValue() {

        sendBoolean(value, 1);
    }

    public void processInportEvent(Wob wob, int inletNum) {

        switch (inletNum) {
            case 1:
                // The cast means inlet 1 must be fed by a BoolWob.
                value = ((BoolWob) wob).value;
                break;
            case 2:
                pushValue();
                break;
        }
    }

    public void readData(DataInputStream dis) {

        try {
            value = dis.readBoolean();
            pushOnStart = dis.readBoolean();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
