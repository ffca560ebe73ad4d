package com.ixlevan.qqq;

import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.BeforeClass;

import java.nio.IntBuffer;

/** What every job test does first: the server once for the class, a fresh session for each test. */
public abstract class JobTest {

	@BeforeClass
	public static void server() throws Exception {
		AppDriver.startServer();
	}

	@Before
	public void reset() {
		// Under native graphics the first pixel-buffer call sets up the runtime's class
		// references; made here on the main thread, not first on one of the app's image threads
		// (where it was seen to abort the JVM with "JniConstants: Class not found").
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(IntBuffer.allocate(1));
		AppDriver.reset();
	}
}
