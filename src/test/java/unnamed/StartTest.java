/*
 * Writes a temporary JAD file, runs the MIDlet on its own thread, and polls every 50 ms for up to
 * 200 rounds (10 s) until a local player exists and sheet kinds 1 and 2 are decoded. It then
 * quits, waits for the game loop thread to finish, empties the in-memory sprite cache and reads it
 * back, so that both entries can only come from what was saved.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Test;

import pip.iTimesMIDlet;

/**
 * Starts the MIDlet in MicroEmulator's headless runner against the stand-in, then quits it.
 */
public class StartTest {
	/**
	 * Restores the static Screen and GameContext fields that running and quitting the MIDlet
	 * change.
	 */
	@After
	public void tearDown() throws Exception {
		Screen.running = true;
		Screen.quitting = false;
		Screen.inGame = false;
		GameContext.screen = null;
		Screen.alertText = null;
		GameFixture.reset();
	}

	private static boolean sheetsDecoded() {
		for (int kind = 1; kind <= 2; kind++) {
			SpriteEntry entry = GameContext.findEntry(1 << 16 | kind, false);
			if (entry == null || entry.getSprite() == null)
				return false;
		}
		return true;
	}

	/** The thread in GameContext.run. */
	private static Thread gameLoop() {
		for (Thread t : Thread.getAllStackTraces().keySet())
			for (StackTraceElement e : t.getStackTrace())
				if (e.getClassName().equals(GameContext.class.getName()) && e.getMethodName().equals("run"))
					return t;
		return null;
	}

	@Test
	public void startsLogsInCachesTheSheetsAndQuits() throws Exception {
		GameFixture.startStandIn("17301", "17302");
		File jad = File.createTempFile("game", ".jad");
		jad.deleteOnExit();
		FileWriter w = new FileWriter(jad);
		w.write("MIDlet-1: Game, , pip.iTimesMIDlet\nMIDlet-Name: Game\nMIDlet-Vendor: unnamed\nMIDlet-Version: 1.0\n"
				+ "ChannelID: 1001\nServerURL: socket://127.0.0.1:17301\nProxy: false\n");
		w.close();
		final String[] args = { "--usesystemclassloader", "--propertiesjad", jad.getPath(), "pip.iTimesMIDlet" };
		new Thread() {
			public void run() {
				org.microemu.app.Headless.main(args);
			}
		}.start();
		for (int i = 0; i < 200 && (GameContext.localPlayer == null || !sheetsDecoded()); i++)
			Thread.sleep(50);
		assertEquals("Hero1001", GameContext.localPlayer.name);
		assertTrue(sheetsDecoded());
		Thread loop = gameLoop();
		iTimesMIDlet.instance.quit();
		// Waits at most 2 s for the loop to end before asserting that it has stopped.
		loop.join(2000);
		assertFalse(loop.isAlive());//before the other tests take the packets again
		GameContext.spriteCache.removeAllElements();
		GameContext.readSpriteCache();
		assertNotNull(GameContext.findEntry(1 << 16 | 1, false));
		assertNotNull(GameContext.findEntry(1 << 16 | 2, false));
	}
}
