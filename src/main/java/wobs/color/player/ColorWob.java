/*
 * Stores a color as 0xRRGGBB and sends it both as a color on port 1 and as a "#rrggbb" string on
 * port 2, on inlet 2 or at presentation start when the flag read from the stream is set. Other
 * inlets replace the whole color, set one channel from a NumberWob, or parse the color from hex
 * text.
 */
package wobs.color.player;

import com.galnotec.player.Wob;

import java.io.DataInputStream;

import wobs.number.player.NumberWob;
import wobs.text.player.TextWob;

public class ColorWob extends Wob {
    public int color; // int (0xrrggbb)

    private boolean pushOnStart = false; // from file

    public ColorWob() {

    }

    public ColorWob(int color) {

        this.color = color;
    }

    public void presentationStarted() {

        if (pushOnStart)
            pushColor();
    }

    private void pushColor() {
        sendColor(color, 1);
        // the bit above the six digits keeps their leading zeros
        sendText("#" + Long.toString((((long) color) & 0x00FFFFFF) | 0x01000000, 16).substring(1), 2);
    }

    public void processInportEvent(Wob wob, int inletNum) {
        switch (inletNum) {
            case 1:
                color = ((ColorWob) wob).color;
                break;

            case 2:
                pushColor();
                break;

            case 3:
            case 4:
            case 5:
                // inlets 3, 4 and 5 set the red, green and blue byte
                int bitsToClear = 0xFFFFFF - (0xFF << (8 * (5 - inletNum)));
                color &= bitsToClear;
                double newValue = ((NumberWob) wob).value;
                // Clamps to 0..255 and drops the fraction, e.g. 300 gives 255, so adding the byte
                // cannot carry into a neighbouring channel.
                int newByte = (int) Math.min(255.0, Math.max(newValue, 0));
                int modifier = newByte << (8 * (5 - inletNum));
                color += modifier;
                break;

            case 6:
                try {
                    String h = ((TextWob) wob).value;
                    if (h.startsWith("#"))
                        h = h.substring(1);
                    color = Integer.parseInt(h, 16);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

        }

    }

    public void readData(DataInputStream dis) {

        try {
            color = dis.readInt();
            pushOnStart = dis.readBoolean();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
