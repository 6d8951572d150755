/*
 * Tests the CydaLor preloader applet by hosting it in a real AWT window with a fake stub, then
 * checking the frames it paints, how it loads a main class, and how it forwards calls to the
 * applet it loads. Host supplies page parameters and records resize and image requests, while
 * Probe records the lifecycle calls it receives. shown() attaches the stub and runs init() on the
 * event thread, so it must come before started() or screen(). started() joins the loader thread so
 * that assertions see a finished load.
 */
package org.cydalor;

import static org.junit.Assert.*;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CydaLorTest {
	/**
	 * Each test gets a fresh directory, deleted afterwards, which holds the image file for the
	 * image-loading test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The page's host: its parameters, and what the applet asked of it. */
	static class Host implements AppletStub {
		/**
		 * Filled from alternating name/value arguments; getParameter returns null for any name not
		 * put here.
		 */
		final Map<String, String> params = new HashMap<String, String>();
		/**
		 * documentBase stays null unless a test sets it; imageAsked and resized keep only the
		 * latest request.
		 */
		URL documentBase, imageAsked;
		Dimension resized;

		Host(String... namesAndValues) {
			// An odd argument count throws ArrayIndexOutOfBoundsException when it reaches the last
			// name.
			for(int i=0;i<namesAndValues.length;i+=2) {
				params.put(namesAndValues[i], namesAndValues[i+1]);
			}
		}
		public boolean isActive() { return true; }
		public URL getDocumentBase() { return documentBase; }
		public URL getCodeBase() { return null; }
		public String getParameter(String name) { return params.get(name); }
		public void appletResize(int width, int height) { resized = new Dimension(width, height); }
		public AppletContext getAppletContext() {
			// The loader asks the host's context for images only.
			return (AppletContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AppletContext.class}, (context, method, args) -> {
				// Whatever method is invoked, the proxy casts its first argument to URL, so it
				// only serves calls shaped like getImage(URL).
				imageAsked = (URL) args[0];
				return Toolkit.getDefaultToolkit().createImage(imageAsked);
			});
		}
	}

	/** A real applet that notes what reaches it. */
	public static class Probe extends Applet {
		/**
		 * Kept in arrival order, so tests can compare the exact sequence of lifecycle and
		 * forwarded calls.
		 */
		final List<String> calls = new ArrayList<String>();

		public void init() { calls.add("init"); }
		public void start() { calls.add("start"); }
		public void stop() { calls.add("stop"); }
		public void destroy() { calls.add("destroy"); }
		public void say(String first, String second) { calls.add(first+" "+second); }
	}

	/** A loader shown by the host in a 400x300 window and init()ed there, on the event thread. */
	static CydaLor shown(Host host) throws Exception {
		CydaLor loader = new CydaLor();
		loader.setStub(host);
		// Packing gives the loader a 400x300 area, which matches the image that screen() paints
		// into.
		loader.setPreferredSize(new Dimension(400, 300));
		EventQueue.invokeAndWait(() -> {
			Frame window = new Frame();
			window.add(loader);
			window.pack();
			window.setVisible(true);
			// Running init() inside invokeAndWait ensures it has finished on the event thread
			// before shown() returns.
			loader.init();
		});
		return loader;
	}

	/** A shown loader that the host has start()ed, once its loader thread is done. */
	static CydaLor started(Host host) throws Exception {
		CydaLor loader = shown(host);
		loader.start();
		loader.loading.join();
		return loader;
	}

	/** What the loader shows after one more paint(), made on the event thread as the host's are. */
	static BufferedImage screen(CydaLor loader) throws Exception {
		BufferedImage shot = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		// Each direct paint call advances the animation by one frame, which the effect test relies
		// on.
		EventQueue.invokeAndWait(() -> loader.paint(shot.getGraphics()));
		return shot;
	}

	@Test
	public void showsTheRingOfCirclesFadingFromForegroundIntoBackground() throws Exception {
		BufferedImage shot = screen(shown(new Host("fgcolor", "#FF0000", "bgcolor", "(0,0,255)")));
		// The centre keeps the background colour because the circles sit on a ring of radius 20.
		assertEquals(Color.BLUE.getRGB(), shot.getRGB(200, 150));
		int reddest = 0;
		for(int i=0;i<10;i++) {
			double angle = 2*Math.PI*i/10;
			// Samples the centres of ten circles spaced 36 degrees apart around (200,150): i=0
			// gives (220,150) and i=5 gives (180,150).
			Color circle = new Color(shot.getRGB((int) Math.round(200+20*Math.cos(angle)), (int) Math.round(150+20*Math.sin(angle))));
			// Any tint between pure red and pure blue has red+blue equal to 255.
			assertEquals(255, circle.getRed()+circle.getBlue());
			reddest = Math.max(reddest, circle.getRed());
		}
		// Some circle always stands within a third of the way from the foreground colour.
		assertTrue(reddest > 160);
	}

	@Test
	public void swellsTheCirclesAfterFiveSecondsAndAlsoRotatesThemAfterTen() throws Exception {
		CydaLor loader = shown(new Host());
		// Set one frame short of five seconds, so the next paint reaches the swell threshold.
		loader.frameCount = loader.FRAMERATE*5-1;
		screen(loader);
		assertEquals(1, loader.effectType);
		// Jumps to the ten-second mark; effectType 2 stays pending while the current swell is
		// under way.
		loader.frameCount = loader.FRAMERATE*10;
		// The rotation waits until the circles are back at full size: one swell and shrink, about 200 frames.
		for(int i=0;i<250 && loader.effectType==1;i++) {
			screen(loader);
		}
		assertEquals(2, loader.effectType);
	}

	@Test
	public void centresTheProgressBar() throws Exception {
		CydaLor loader = shown(new Host("fgcolor", "#FF0000", "bgcolor", "#0000FF"));
		loader.numOfClasses = 2;
		loader.classesLoaded = 1; // as while the second of two classes loads
		BufferedImage shot = screen(loader);
		// The bar spans the middle half of the width, from the ring's radius (20) above the centre down to it.
		assertEquals(loader.tintColor(Color.RED, Color.BLUE, 0.25).getRGB(), shot.getRGB(150, 140));
		// With one class of two done, the fill stops at x=200, so x=250 still shows the
		// background.
		assertEquals(Color.BLUE.getRGB(), shot.getRGB(250, 140));
		assertEquals(Color.RED.getRGB(), shot.getRGB(100, 140));
	}

	@Test
	public void centresANewMessage() throws Exception {
		CydaLor loader = shown(new Host("bgcolor", "#0000FF"));
		loader.setMessage("Almost there");
		BufferedImage shot = screen(loader);
		// left starts at the right edge and right at the left edge, so the first differing pixel
		// sets both.
		int left = 400, right = 0;
		for(int x=0;x<400;x++) {
			for(int y=0;y<120;y++) { // above the ring
				if(shot.getRGB(x, y)!=Color.BLUE.getRGB()) {
					left = Math.min(left, x);
					right = Math.max(right, x);
				}
			}
		}
		// Text wider than 100 pixels shows a message was drawn, and its midpoint must be within 2
		// pixels of x=200.
		assertTrue(right-left > 100);
		assertEquals(200, (left+right)/2.0, 2);
	}

	@Test
	public void preloadsTheClassListForTheFirstLoaderOfAMainClassOnly() throws Exception {
		Host page = new Host("CydaLor_mainClass", "org.cydalor.StupidApplet", "CydaLor_classList", "java.util.ArrayList, org.cydalor.StupidApplet", "CydaLor_minimumLoadingTime", "300");
		CydaLor first = shown(page);
		long begun = System.currentTimeMillis();
		first.start();
		first.loading.join();
		// The 300 ms minimum keeps the loader running at least that long, even when the classes
		// load faster.
		assertTrue(System.currentTimeMillis()-begun >= 300);
		assertEquals(2, first.classesLoaded);

		CydaLor second = started(page);
		// A value of -1 shows the second loader skipped the class list, yet it still created the
		// applet.
		assertEquals(-1, second.classesLoaded);
		assertTrue(second.applet instanceof StupidApplet);
	}

	@Test
	public void startsTheRealAppletWithTheLoaderAsItsStub() throws Exception {
		CydaLor loader = started(new Host("CydaLor_mainClass", "org.cydalor.StupidApplet", "CydaLor_minimumLoadingTime", "100", "answer", "42"));
		assertTrue(loader.applet instanceof StupidApplet);
		// The applet sits inside the loader and fills its whole area.
		assertSame(loader, loader.applet.getParent());
		assertEquals(new Rectangle(loader.getSize()), loader.applet.getBounds());
		assertEquals("42", loader.applet.getParameter("answer"));
	}

	@Test
	public void handsTheHostsLifeCycleOnToTheRealApplet() throws Exception {
		CydaLor loader = started(new Host("CydaLor_mainClass", "org.cydalor.CydaLorTest$Probe"));
		Probe probe = (Probe) loader.applet;
		// Kept to check that calling start() a second time spawns no new loading thread.
		Thread loadingThread = loader.loading;
		loader.stop();
		loader.start();
		assertSame(probe, loader.applet);
		assertSame(loadingThread, loader.loading);
		loader.destroy();
		// The loader supplies init and start, then passes each of the host's stop, start and
		// destroy on once.
		assertEquals(Arrays.asList("init", "start", "stop", "start", "destroy"), probe.calls);
	}

	@Test
	public void callsMethodsOnTheLoaderUntilTheRealAppletExistsThenOnIt() throws Exception {
		CydaLor loader = shown(new Host());
		loader.callMethod("setMessage", "Almost there");
		// With no applet yet, the call lands on the loader's own setMessage, which stores the
		// text.
		assertEquals("Almost there", loader.preloadMessage);

		loader = started(new Host("CydaLor_mainClass", "org.cydalor.CydaLorTest$Probe"));
		// The separator splits the string into two arguments, giving say("one", "two").
		loader.callMethod("say", "one!!###!!two");
		loader.callMethod("stop");
		assertEquals(Arrays.asList("init", "start", "one two", "stop"), ((Probe) loader.applet).calls);
	}

	@Test
	public void handsTheRealAppletsResizeOnToTheHost() throws Exception {
		Host host = new Host("CydaLor_mainClass", "org.cydalor.StupidApplet");
		// The real applet's resize goes through its stub, the loader, which passes the size on to
		// the host.
		started(host).applet.resize(500, 350);
		assertEquals(new Dimension(500, 350), host.resized);
	}

	@Test(timeout = 10000)
	public void loadsAnImageRelativeToTheDocumentBaseThroughTheHost() throws Exception {
		File image = folder.newFile("dot.png");
		ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", image);
		Host host = new Host();
		// A page URL in the temporary folder, so "dot.png" resolves to the file next to it.
		host.documentBase = new File(folder.getRoot(), "page.html").toURI().toURL();
		shown(host).loadImage("dot.png");
		// The host receives the resolved absolute URL, not the relative name.
		assertEquals(image.toURI().toURL(), host.imageAsked);
	}

	@Test
	public void parsesBothColourFormsAndTintsBetweenColours() {
		CydaLor loader = new CydaLor();
		// 51,153,204 equals hex 33,99,CC, so all three notations name the same colour.
		Color blue = new Color(51, 153, 204);
		assertEquals(blue, loader.parseColor("#3399CC"));
		assertEquals(blue, loader.parseColor("51,153,204"));
		assertEquals(blue, loader.parseColor("(51,153,204)"));
		assertEquals(blue, loader.tintColor(blue, Color.WHITE, 0));
		// Tinting 0.25 toward white gives 51+0.25*204=102, 153+0.25*102=178.5 and
		// 204+0.25*51=216.75, so each channel is truncated.
		assertEquals(new Color(102, 178, 216), loader.tintColor(blue, Color.WHITE, 0.25));
		assertEquals(Color.WHITE, loader.tintColor(blue, Color.WHITE, 1));
	}
}
