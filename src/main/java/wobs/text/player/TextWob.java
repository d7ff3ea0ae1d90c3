/*
 * Holds a string that inlets replace from a TextWob, build from a NumberWob's value, or extend and
 * trim, and that inlet 2 sends on port 1. readData reads it as modified UTF-8 followed by the
 * push-on-start flag, which presentationStarted checks.
 */
package wobs.text.player;

import com.galnotec.player.Wob;

import java.io.DataInputStream;

import wobs.number.player.NumberWob;

public class TextWob extends Wob {
    public String value;

    private boolean pushOnStart = false; // from file

    public TextWob() {

    }

    public TextWob(String value) {

        this.value = value;
    }

    public void presentationStarted() {

        if (pushOnStart)
            pushValue();
    }

    public String toString() {

        // Returns null until a value has been set, since the no-argument constructor leaves it
        // unset.
        return value;
    }

    public void pushValue() {

        sendText(value, 1);
    }

    public void readData(DataInputStream dis) {

        try {
            value = dis.readUTF();
            pushOnStart = dis.readBoolean();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void processInportEvent(Wob wob, int inletNum) {

        switch (inletNum) {
            case 1:
                value = ((TextWob) wob).value;
                break;

            case 2:
                sendText(value, 1);
                break;

            case 3:
                // Uses the number's decimal form, e.g. 3.0 becomes "3.0"; when the text ends with
                // xorTransform's result, its last two characters are dropped.
                value = ("" + ((NumberWob) wob).value);
                String chars = xorTransform("");
                if (value.endsWith(chars))
                    value = value.substring(0, value.length() - 2);
                break;

            case 4: {
                String text = ((TextWob) wob).value;

                // empty text removes the last character, other text is appended
                if (text.equals("")) {
                    // Math.max keeps the end index at 0, so an already empty value stays empty
                    // instead of throwing.
                    value = value.substring(0, Math.max(0, value.length() - 1));
                } else {
                    value = value + text;
                }
                break;
            }
        }

    }

    /**
     * XORs each character with a key picked by its position modulo 5, so applying it twice returns
     * the input.
     */
    private static String xorTransform(String s) {
        char[] arr = s.toCharArray();
        int len = arr.length;
        for (int i = 0; i < len; i++) {
            char c = arr[i];
            char k;
            switch (i % 5) {
                case 0:
                    k = 57;
                    break;
                case 1:
                    k = 94;
                    break;
                case 2:
                    k = 11;
                    break;
                case 3:
                    k = 50;
                    break;
                case 4:
                    k = 83;
                    break;
                default:
                    k = 0;
            }
            c = (char) (c ^ k);
            arr[i] = c;
        }
        return new String(arr);
    }
}
