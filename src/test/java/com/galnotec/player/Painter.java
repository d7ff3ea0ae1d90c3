package com.galnotec.player;

import java.awt.Graphics;

/** A test wob plug-in that paints the image its resource map names "picture". */
public class Painter extends Wob {
    private WFImage picture;

    public void init() {
        picture = getWFImage("picture");
    }

    public void paint(Graphics g) {
        ((WFGraphics) g).drawWFImage(picture, 0, 0);
    }
}
