package org.cydalor;

import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Rectangle;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class CydaLorTest {
	/** The page's host: its parameters, and what the applet asked of it. */
	static class Host implements AppletStub {
		final Map<String, String> params = new HashMap<String, String>();

		Host(String... namesAndValues) {
			for(int i=0;i<namesAndValues.length;i+=2) {
				params.put(namesAndValues[i], namesAndValues[i+1]);
			}
		}
		public boolean isActive() { return true; }
		public URL getDocumentBase() { return null; }
		public URL getCodeBase() { return null; }
		public String getParameter(String name) { return params.get(name); }
		public AppletContext getAppletContext() { return null; }
		public void appletResize(int width, int height) { }
	}

	/** A loader the host has sized, init()ed and start()ed, once its loader thread is done. */
	static CydaLor started(String... params) throws Exception {
		CydaLor loader = new CydaLor();
		loader.setStub(new Host(params));
		loader.setSize(400, 300);
		loader.init();
		loader.start();
		loader.loading.join();
		return loader;
	}

	@Test
	public void startsTheRealAppletWithTheLoaderAsItsStub() throws Exception {
		CydaLor loader = started("CydaLor_mainClass", "org.cydalor.StupidApplet", "CydaLor_minimumLoadingTime", "100", "answer", "42");
		assertTrue(loader.applet instanceof StupidApplet);
		assertSame(loader, loader.applet.getParent());
		assertEquals(new Rectangle(loader.getSize()), loader.applet.getBounds());
		assertEquals("42", loader.applet.getParameter("answer"));
	}
}
