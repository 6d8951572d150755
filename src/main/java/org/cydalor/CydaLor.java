/*
 * Shows an animated ring of circles while it loads the classes named in applet parameters, then
 * builds a main applet, embeds it as a child and starts it. start() launches a thread that runs
 * run(). run() schedules repaints at FRAMERATE per second, loads each listed class with
 * Class.forName while counting progress, waits out any minimum time, then builds the child with
 * this loader as its stub. paint() draws into an offscreen image: the ring while classesLoaded is
 * below 1, a progress bar after that, and a message. Once the child exists, lifecycle calls and
 * callMethod go to it.
 */
package org.cydalor;

import java.applet.Applet;
import java.applet.AppletStub;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

public class CydaLor extends Applet implements Runnable, AppletStub {
	/**
	 * Static, so it is shared by every instance loaded by the same class loader; run() records
	 * each loaded class name and skips loading when the main class name is already present.
	 */
	static Hashtable<String, Integer> classes;
	Applet applet;
	/**
	 * It is -1 before loading, 0 when counting starts, then counts up; paint() shows the ring
	 * while it is below 1.
	 */
	int classesLoaded = -1;
	/**
	 * It sets the timer period (1000/60 = 16 ms), the effect switch frames (300 and 600) and the
	 * rotation speed.
	 */
	int FRAMERATE = 60;
	Image img;
	Thread loading;
	int numOfClasses;
	Graphics2D og;
	Color bgC = new Color(255, 255, 255);
	Color fgC = new Color(0, 0, 0);
	int NUM_CIRCLES = 10;
	double RING_RADIUS = 0;
	double CIRCLE_SPACING = 0.75;
	Ellipse2D[] circles;
	RoundRectangle2D.Float progress, innerProgress;
	Color progC;
	Font loadingFont;
	double stringWidth;

	String preloadMessage = "";
	long start = System.currentTimeMillis();
	static final int FRAMES_PER_REVOLUTION = 120;
	/**
	 * A circle fades from fg toward bg over BLEND_DIST of the ring, except in the leading
	 * BLEND_FORWARD fraction, where it blends in from bg.
	 */
	static final double BLEND_DIST = .75, BLEND_FORWARD = 0.15;
	int frameCount = 0;
	/**
	 * paint() uses 0 for no effect, 1 for pulsing scale from frame 300, and 2 for scale plus
	 * rotation from frame 600.
	 */
	int effectType = 0;
	double effectAmount = 0;
	int rotationAmount = 0;
	boolean goingUp = true;
	/**
	 * Passed to String.split as a regex; '!' and '#' are not special, so it matches literally.
	 */
	public final String PARAM_SPLIT = "!!###!!";

	/**
	 * Measures the message at 100 pt to get pixels per point. Example: 900 px at 100 pt gives
	 * wRatio 9; a 400 px wide applet allows 400*.75/9 = 33.3, capped to 32; at height 100, 100/4 =
	 * 25 wins. Needs og.
	 */
	public void calcFontSize() {
		String message = getParameter("CydaLor_loadingMessage");
		if(message==null) {
			message = "Loading Java applet...";
		}
		preloadMessage = message;
		
		loadingFont = new Font("SansSerif", Font.PLAIN, 24);
		Font ref = loadingFont.deriveFont(100.0f);
		FontMetrics metrics = og.getFontMetrics(ref); // get metrics from the graphics
		Rectangle2D bounds2d = metrics.getStringBounds(message, og);
		double wRatio = bounds2d.getWidth()/100;// The width ratio to convert from point size to pixels
		double maxSize = Math.min(32, getWidth()*.75/wRatio); // the font size for the text to fit in the width of the window
		double fontSize = Math.min((getHeight()/4), maxSize); // the font size for the text to fit within the allotted area
		
		if(fontSize <= 5) {
			preloadMessage = "";
		}
		
		// set the font in the graphics
		stringWidth = fontSize*wRatio;
		loadingFont = loadingFont.deriveFont((float) fontSize);
		setFont(loadingFont);
	}

	/**
	 * A "#" value goes to Color.decode; otherwise parentheses are stripped and three
	 * comma-separated integers are expected with no spaces, since Integer.parseInt rejects them
	 * and fewer parts throw.
	 */
	public Color parseColor(String s) {
		if(s.startsWith("#")) {
			return Color.decode(s);
		}
		s = s.replaceAll("[()]", "");
		String[] parts = s.split(",");
		
		return new Color(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
	}

	public void initGraphics() {
		// og doubles as a done flag, so later calls return at once.
		if(og!=null)
			return;

		// Sized from the applet, so the applet must already have its size here.
		img = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
		if(img == null)
			return;
		og = (Graphics2D) img.getGraphics();
		if(og==null)
			return;
		og.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		og.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

		// Decides what background color to use (if given)
		String bgParam = getParameter("bgcolor");
		if(bgParam!=null) {
			bgC = parseColor(bgParam);
		} else {
			bgC = new Color(255, 255, 255);
		}

		String fgParam = getParameter("fgcolor");
		if(fgParam!=null) {
			fgC = parseColor(fgParam);
		} else {
			fgC = parseColor("#3399CC");
		}

		// Bar fill is fg moved a quarter of the way toward bg.
		progC = tintColor(fgC, bgC, 0.25);

		// Loading animation circles
		float cX = 0, cY = 0;
		// One fifteenth of the smaller side, at least 10 px; a 300x200 applet gives 13.3.
		RING_RADIUS = Math.max(Math.min(getHeight(), getWidth())/15.0, 10);
		NUM_CIRCLES = 10;
		double stepRads = (2*Math.PI)/NUM_CIRCLES; // angle between neighbouring circles
		double curRads = 0;
		// setFrameFromCenter below puts the corner diam away on each axis, so each circle is
		// 2*diam across; R=20 and 10 circles give diam 4.71, about 9.4 px wide.
		double diam = (RING_RADIUS*Math.PI)/NUM_CIRCLES*CIRCLE_SPACING;
		circles = new Ellipse2D[NUM_CIRCLES];
		for(int i=0;i<circles.length;i++) {
			Ellipse2D circ = new Ellipse2D.Double();
			double ellX = cX+RING_RADIUS*Math.cos(curRads);
			double ellY = cY+RING_RADIUS*Math.sin(curRads);
			circ.setFrameFromCenter(ellX, ellY, ellX+diam, ellY+diam);
			circles[i] = circ;
			curRads += stepRads;
		}

		progress = new RoundRectangle2D.Float();
		innerProgress = new RoundRectangle2D.Float();
		// Centred horizontally on the origin, half the applet width wide, from -R up to 0, so it
		// sits just above the centre where the ring was.
		progress.setRoundRect(-getWidth()/4, -RING_RADIUS, getWidth()/2, RING_RADIUS, RING_RADIUS/10, RING_RADIUS/10);

		// Needs og for font metrics, so it runs after og is set. Its setFont() may paint at once,
		// so the circles and the progress shape are built before.
		calcFontSize();

		repaint();
	}
	public void destroy() {
		if(applet!=null) {
			applet.destroy();
		}
	}

	public void init() {
		initGraphics();
		setLayout(null);

		// Runs after initGraphics, which sets bgC from the parameter.
		setBackground(bgC);

		if(classes==null) {
			classes = new Hashtable<String, Integer>();
		}
	}

	public void loadImage(String url) {
		Image src = getImage(getDocumentBase(), url);
		int w = -1, h = -1;

		// Size is -1 until known. This blocks, polling every 100 ms, until the size is known, the
		// image fails or the thread is interrupted.
		while(w<0 && (checkImage(src, this)&(ERROR|ABORT))==0) {
			try {
				Thread.sleep(100);
			} catch(InterruptedException ie) {
				return;
			}
			w = src.getWidth(this);
		}

		while(h<0 && (checkImage(src, this)&(ERROR|ABORT))==0) {
			try {
				Thread.sleep(100);
			} catch(InterruptedException ie) {
				System.out.println(ie);
				return;
			}
			h = src.getHeight(this);
		}
	}

	/**
	 * Linear mix by component, truncated toward zero: fg (51,153,204) toward white at 0.25 gives
	 * (102,178,216). rat outside 0..1 can push components out of range, which Color rejects.
	 */
	public Color tintColor(Color color1, Color color2, double rat) {
		int r = color1.getRed()+(int)((color2.getRed()-color1.getRed())*rat);
		int g = color1.getGreen()+(int)((color2.getGreen()-color1.getGreen())*rat);
		int b = color1.getBlue()+(int)((color2.getBlue()-color1.getBlue())*rat);
		return new Color(r, g, b);
	}

	public void paint(Graphics g) {
		frameCount++;
		rotationAmount++;
		// After 600 frames, it switches only when the triangle wave sits exactly at 0, so the
		// change starts from full size, and rotation restarts.
		if(frameCount>=FRAMERATE*10) {
			if(effectAmount==0 && effectType!=2) {
				effectType = 2;
				rotationAmount = 0;
			}
		} else if(frameCount==FRAMERATE*5) {
			effectType = 1;
			effectAmount = 0;
		}
		// Triangle wave from 0 to 1 in 0.01 steps, about 100 frames each way.
		if(goingUp) {
			effectAmount += 0.01f;
			if(effectAmount>=1) {
				goingUp = false;
				effectAmount = 1;
			}
		} else {
			effectAmount -= 0.01f;
			if(effectAmount<=0) {
				goingUp = true;
				effectAmount = 0;
			}
		}
		og.setColor(bgC);
		og.fillRect(0, 0, getWidth(), getHeight()); // blank out the canvas
		float cX = getWidth()/2;
		float cY = getHeight()/2;
		AffineTransform at = AffineTransform.getTranslateInstance(0, 0);

		if(classesLoaded<1) {
			// show loading circles
			double frameRot = (frameCount%FRAMES_PER_REVOLUTION)/(double) FRAMES_PER_REVOLUTION;

			for(int i=0;i<circles.length; i++) {
				// With 10 circles at frame 30, frameRot is 0.25, circle 0 gets 0.25 and circle 5
				// gets 0.75.
				double distFrac = (1-(i/(float)circles.length)+frameRot)%1;
				double blend = Math.min(distFrac/BLEND_DIST, 1);
				// At distFrac 0 blend is 1 (bg), at 0.15 it is 0 (full fg), and at 0.75 and above
				// it is 1 again.
				if(distFrac>=0 && distFrac<=BLEND_FORWARD) {
					blend = 1-distFrac/BLEND_FORWARD;
				}

				Color circColor = tintColor(fgC, bgC, blend);
				og.setPaint(circColor);
				at.setToIdentity();
				at.translate(cX, cY); // based on center
				double fxAmnt = 1;
				switch(effectType) {
				case 0:
					at.scale(1, 1);
					break;
				case 1:
					// The scale is about the ring centre, so shrunk circles also move inward; at
					// effectAmount 1 a circle at distFrac 0.2 is drawn at 0.2 size.
					fxAmnt = Math.min(1, distFrac+(1-effectAmount));
					at.scale(fxAmnt, fxAmnt);
					break;
				case 2:
					fxAmnt = Math.min(1, distFrac+(1-effectAmount));
					at.scale(fxAmnt, fxAmnt);
					// At rotationAmount 120 this is 120/60/2 = 1 times 2π/10, one circle step
					// every two seconds.
					at.rotate(-((double)rotationAmount/FRAMERATE/2)*Math.PI*2/circles.length);	
					break;
				case 3:
					fxAmnt = Math.min(1, distFrac+(1-effectAmount));
					at.scale(fxAmnt, fxAmnt);
					at.rotate(-((double)rotationAmount/FRAMERATE/2)*Math.PI*2/circles.length);	
					at.translate(Math.random()*10*effectAmount, Math.random()*10*effectAmount);
					break;
				}
				og.fill(at.createTransformedShape(circles[i]));
			}
		} else {
			// 3 of 12 loaded gives 0.25 of the bar. This branch needs classesLoaded of at least 1,
			// so an empty class list keeps the ring and never divides by zero.
			double ratio = classesLoaded/(double)numOfClasses;
			at.translate(cX, cY); // based on center, as the ring
			Shape outline = at.createTransformedShape(progress);
			innerProgress.setRoundRect(progress.getMinX(), progress.getMinY(), progress.getWidth()*ratio, progress.getHeight(), progress.getArcWidth(), progress.getArcHeight());
			Shape fill = at.createTransformedShape(innerProgress);
			og.setPaint(progC);
			og.fill(fill);

			og.setPaint(fgC);
			og.setStroke(new BasicStroke((float) progress.getHeight()/10.0f));
			og.draw(outline);
		}

		// Shown only if the ring diameter fits in a quarter of the height; with radius at least
		// 10, heights under 80 hide it.
		if(!(RING_RADIUS*2 > getHeight()/4)) {
			og.setFont(loadingFont);
			og.setColor(fgC);
			int strX = (int) (cX-stringWidth/2);
			int strY = (int) (cY-loadingFont.getSize2D()*0.75-RING_RADIUS);
			og.drawString(preloadMessage, strX, strY);
		}

		g.drawImage(img, 0, 0, null);
	}

	public void run() {
		long earliestStart = System.currentTimeMillis();

		// Repaint the screen at the frame rate
		Timer repainter = new Timer();
		// Each tick only asks for a repaint, and paint() advances the animation one frame.
		repainter.schedule(new TimerTask(){
			public void run() {
				repaint();
			}
		}, 0, 1000/FRAMERATE);
		repaint();

		try {
			String minLoadTime = getParameter("CydaLor_minimumLoadingTime");
			if(minLoadTime!=null) {
				// Milliseconds, counted from before the timer started.
				earliestStart += Integer.parseInt(minLoadTime);
			}

			String mainClass = getParameter("CydaLor_mainClass");
			if(mainClass!=null && classes.get(mainClass)==null) {
				String importClasses = getParameter("CydaLor_classList");
				if(importClasses==null) {
					importClasses = "";
				}

				StringTokenizer classListST = new StringTokenizer(importClasses, ",");

				// Set before classesLoaded leaves -1, since paint() divides by it after that.
				numOfClasses = classListST.countTokens();

				repaint();

				Thread.sleep(50);
				repaint();
				classesLoaded = 0;

				// load all the other classes
				while(classesLoaded<numOfClasses) {
					// Put the class in the hashtable so it is not reloaded
					Class<?> clazz = Class.forName(classListST.nextToken().trim());
					classes.put(clazz.getName(), new Integer(1));
					classesLoaded++;
					// The pause lets the progress bar show each step.
					Thread.sleep(50);
				}
			}

			while(System.currentTimeMillis()<earliestStart) {
				Thread.sleep(100);
			}

			if(mainClass!=null) {
				if(applet==null) {
					// Needs a public no-argument constructor; an existing child is reused.
					applet = (Applet)Class.forName(mainClass).newInstance();
				}

				//--- needed method calls for startup ---//

				applet.setStub(this);
				this.add(applet);
				// setLayout(null) in init() keeps these bounds.
				applet.setBounds(0, 0, this.getWidth(), this.getHeight());
				applet.init();
				applet.validate();
				applet.setVisible(true);

				//--- starts up ---//

				applet.start();
				// The child now covers the area, so the loader stops repainting.
				repainter.cancel();
				repainter.purge();
				repainter = null;
			}
		} catch(Exception e) {
			e.printStackTrace();
			// The loading stopped: end the animation and show why.
			repainter.cancel();
			// Shows the exception's simple name, e.g. ClassNotFoundException.
			setMessage(e.getClass().getSimpleName());
			repaint();
		}
	}

	public void start() {
		// A later start() starts the real applet again, and must not load or build it again.
		if(applet!=null) {
			applet.start();
			return;
		}
		// Loading runs on its own thread so start() returns and painting goes on.
		loading = new Thread(this);
		loading.start();
	}

	public void stop() {
		if(applet!=null) {
			applet.stop();
		}
	}

	/**
	 * Skips the default clear-then-paint, because paint() covers the whole area from the offscreen
	 * image.
	 */
	public void update(Graphics g) {
		paint(g);
	}

	public void callMethod(String methodName, String params) throws Exception {
		// An empty params string yields one empty-string argument.
		callMethod(methodName, params.split(PARAM_SPLIT));
	}

	public void callMethod(String methodName) throws Exception {
		callMethod(methodName, new Object[0]);
	}

	/**
	 * Targets the child once built, else this loader. Types come from the arguments' runtime
	 * classes and getMethod needs an exact match, so the String form only reaches methods taking
	 * Strings, never primitives.
	 */
	private Object callMethod(String methodName, Object params[]) throws Exception{
		Applet toCall = this;
		if(applet!=null) {
			toCall = applet;
		}
		Class[] parameterTypes = new Class[params.length];

		for(int i=0; i<params.length; i++) {
			parameterTypes[i] = params[i].getClass();
		}

		try {
			Class clazz = toCall.getClass();
			Method method = clazz.getMethod(methodName, parameterTypes);
			return method.invoke(toCall, params);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	public void setMessage(String message) {
		this.preloadMessage = message;
		// Recomputes the width paint() centres by; needs og and loadingFont from initGraphics.
		stringWidth = og.getFontMetrics(loadingFont).getStringBounds(message, og).getWidth();
	}
	/**
	 * AppletStub callback: a child's resize request resizes this loader.
	 */
	public void appletResize(int w, int h) {
		resize(w, h);
	}
}
