/*
 * Holds an x,y pair of doubles: inlet 1 copies both from another Number2DWob, inlets 2 and 3 set x
 * or y from a NumberWob, and inlets 4 to 6 send the pair on port 1, x alone on port 2 or y alone
 * on port 3. The pair is also sent at presentation start when the flag is set.
 */
package wobs.number2d.player;

import com.galnotec.player.Wob;

import java.io.DataInputStream;

import wobs.number.player.NumberWob;

public class Number2DWob extends Wob {
    public double x;
    public double y;

    private boolean pushOnStart = false; // from file

    public Number2DWob() {

        this.x = 0;
        this.y = 0;
    }

    public Number2DWob(double x, double y) {

        this.x = x;
        this.y = y;
    }

    public void presentationStarted() {

        if (pushOnStart)
            sendNumber2D(x, y, 1);
    }

    public String toString() {

        return "[" + x + "," + y + "]";
    }

    public void processInportEvent(Wob wob, int inletNum) {

        switch (inletNum) {
            case 1:
                Number2DWob wob2d = (Number2DWob) wob;
                this.x = wob2d.x;
                this.y = wob2d.y;
                break;
            case 2:
                this.x = ((NumberWob) wob).value;
                break;
            case 3:
                this.y = ((NumberWob) wob).value;
                break;
            case 4:
                sendNumber2D(this.x, this.y, 1);
                break;
            case 5:
                sendNumber(x, 2);
                break;
            case 6:
                sendNumber(y, 3);
                break;
        }
    }

    public void readData(DataInputStream dis) {

        try {
            // Stream order is x, y, then the flag; a short stream keeps what was read and prints
            // the error.
            x = dis.readDouble();
            y = dis.readDouble();
            pushOnStart = dis.readBoolean();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
