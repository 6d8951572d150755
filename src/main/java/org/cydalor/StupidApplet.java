/*
 * Minimal applet that paints a fixed greeting near its top-left corner.
 */
package org.cydalor;

import java.applet.Applet;
import java.awt.Graphics;

public class StupidApplet extends Applet {
	public void paint(Graphics g) {
		super.paint(g);
		g.drawString("Hello, world!", 50, 50);
	}
}
