/*
 * Builds presentations in which the probe's outlets are wired to the inlets of number, bool, text,
 * colour and 2D number wobs, and those wobs' outlets back to probe inlets, where the probe records
 * each value as port=value. A pulse from a probe outlet is sent under the core lock, and each test
 * expects the outlet's wires to act in the order they were added. The tests cover setting,
 * pushing, parsing and clamping each kind of value, a wire constant that replaces the value sent,
 * and a wire loop that stops at a depth limit while the player keeps rendering.
 */
package com.galnotec.player;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import authoring.Presentation;

public class ValueWobTest extends PlayerTestBase {
    private Presentation p;
    private Presentation.Wob probeWob;

    private Presentation presentation() {
        p = new Presentation();
        p.scene(null, 100, 100, 0, 0, false);
        probeWob = addProbe(p);
        return p;
    }

    /** Wires the probe's outlet to the wob's inlets in order: pairs of port and the wire's constant (or null). */
    private void steps(int outlet, Presentation.Wob wob, Object... portsAndValues) {
        for (int i = 0; i < portsAndValues.length; i += 2) {
            probeWob.wire(outlet, wob, (Integer) portsAndValues[i], portsAndValues[i + 1]);
        }
    }

    private void pulse(int outlet) {
        send(() -> probe.sendPulse(outlet));
    }

    @Test
    public void valuePushedOnStartTravelsItsWiresAndAWireConstantReplacesIt() throws Exception {
        presentation();
        // With pushOnStart set, 42 is expected to arrive when the player starts, without any
        // pulse.
        Presentation.Wob number = p.number(p.root(), 42, true);
        number.wire(1, probeWob, 1);
        number.wire(1, probeWob, 2, "constant");
        play(p);
        expect("1=42.0");
        expect("2=constant");
    }

    @Test
    public void numberWobSetsPushesAndParsesText() throws Exception {
        Presentation.Wob n = presentation().number(p.root(), 0, false);
        n.wire(1, probeWob, 11);
        // The expected 12.5 shows that the unparsable text on inlet 3 leaves the value set by the
        // first step; inlet 2 then pushes it out to port 11.
        steps(10, n, 3, "12.5", 3, "no number", 2, null);
        steps(12, n, 1, 7.0, 2, null);
        play(p);
        pulse(10);
        expect("11=12.5");
        pulse(12);
        expect("11=7.0");
    }

    @Test
    public void boolWobSetsAndPushes() throws Exception {
        Presentation.Wob b = presentation().bool(p.root(), false, false);
        b.wire(1, probeWob, 21);
        steps(20, b, 1, true, 2, null);
        play(p);
        pulse(20);
        expect("21=true");
    }

    @Test
    public void textWobAppendsBackspacesSetsAndTakesWholeNumbers() throws Exception {
        Presentation.Wob t = presentation().text(p.root(), "ab", false);
        t.wire(1, probeWob, 31);
        // From "ab", appending "c" gives "abc", and each empty string on inlet 4 removes one
        // character, leaving "a" to be pushed.
        steps(30, t, 4, "c", 4, "", 4, "", 2, null);
        // The whole number 3.0 is expected as the text "3", without a decimal part.
        steps(32, t, 3, 3.0, 2, null);
        steps(33, t, 1, "xy", 2, null);
        play(p);
        pulse(30);
        expect("31=a");
        pulse(32);
        expect("31=3");
        pulse(33);
        expect("31=xy");
    }

    @Test
    public void colorWobSetsBytesClampedAndHexText() throws Exception {
        Presentation.Wob c = presentation().color(p.root(), 0, false);
        c.wire(1, probeWob, 41);
        c.wire(2, probeWob, 42);
        // Inlets 3, 4 and 5 set the red, green and blue bytes clamped to 0..255: 300 gives ff, -5
        // gives 00 and 16 gives 10, so the colour is ff0010.
        steps(40, c, 3, 300.0, 4, -5.0, 5, 16.0, 2, null);
        // The "not hex" step is expected to leave #336699 in place, as the next expectation shows.
        steps(43, c, 6, "#336699", 6, "not hex", 2, null);
        // Hex text without a leading # is also expected to be taken, giving abcdef.
        steps(44, c, 6, "abcdef", 2, null);
        steps(45, c, 1, 0x123456, 2, null);
        play(p);
        pulse(40);
        expect("41=ff0010");
        expect("42=#ff0010");
        pulse(43);
        expect("42=#336699");
        pulse(44);
        expect("41=abcdef");
        pulse(45);
        expect("41=123456");
    }

    @Test
    public void number2DWobSetsAndSplits() throws Exception {
        Presentation.Wob d = presentation().number2D(p.root(), 0, 0, false);
        d.wire(1, probeWob, 51);
        d.wire(2, probeWob, 52);
        d.wire(3, probeWob, 53);
        steps(50, d, 1, new double[] {1, 2}, 4, null);
        // Inlets 2 and 3 set x to 5 and y to 6; the pulses on 4, 5 and 6 are expected to send the
        // pair on outlet 1 and the parts on outlets 2 and 3.
        steps(54, d, 2, 5.0, 3, 6.0, 4, null, 5, null, 6, null);
        play(p);
        pulse(50);
        expect("51=[1.0,2.0]");
        pulse(54);
        expect("51=[5.0,6.0]");
        expect("52=5.0");
        expect("53=6.0");
    }

    @Test
    public void wireLoopStopsAtDepth5000AndThePlayerGoesOn() throws Exception {
        Presentation.Wob n = presentation().number(p.root(), 1, false);
        // Outlet 1 feeds the number's own inlet 2, so each push starts another push; the chain
        // ends only at the wire depth limit.
        n.wire(1, n, 2);
        n.wire(1, probeWob, 1);
        steps(60, n, 2, null);
        play(p);
        pulse(60);
        waitFor(() -> probe.got.contains("1=1.0"));
        frames(3);
        // A depth limit of 5000 is expected to let 4999 copies of 1=1.0 through, while the player
        // still renders three more frames.
        assertEquals(4999, probe.got.stream().filter("1=1.0"::equals).count());
    }
}
