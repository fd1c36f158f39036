package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

/** Shared set-up: a game without its Canvas constructor, a small map, sheets, a recording channel. */
class GameFixture {
	static class Channel implements MessageChannel {
		final Vector sent = new Vector();
		/**
		 * The request id is the count of packets sent so far, so ids start at 1.
		 */
		public int send(DataPacket packet) {
			sent.addElement(packet);
			return sent.size();
		}
		public void close() {}
		public void start() {}
		public void expireRequests() {}
	}

	/** GameContext without its constructor: its instance methods used here read statics only. */
	static GameContext game() throws Exception {
		// allocateInstance runs no constructor, so every field of the instance keeps its default:
		// zero, false or null.
		Class<?> c = Class.forName("sun.misc.Unsafe");
		Field f = c.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		return (GameContext)c.getMethod("allocateInstance", Class.class).invoke(f.get(null), GameContext.class);
	}

	/** A layout-2 sheet of 12 frames, each w x h with a region. */
	static SpriteSheet sheet(int w, int h) throws Exception {
		// A two-byte header (layout, frame count), then ten bytes for each frame.
		byte[] b = new byte[2 + 12 * 10];
		b[0] = 2;
		b[1] = 12;
		for (int i = 0; i < 12; i++) {
			// The frames lie side by side, frame i starting at x = i * w. The (byte) casts keep
			// only the low 8 bits, so i * w over 255 wraps.
			byte[] frame = { (byte)(i * w), 0, (byte)w, (byte)h, (byte)w, 1, 0, 0, (byte)w, (byte)h };
			System.arraycopy(frame, 0, b, 2 + i * 10, 10);
		}
		return SpriteSheet.readSpriteSheet(null, new DataInputStream(new ByteArrayInputStream(b)), true);
	}

	/** A w x h map of 16-pixel tiles with the given tiles (x, y pairs) blocked. */
	static void map(int w, int h, int[] blockedTiles) {
		GameContext.tileWidth = GameContext.tileHeight = 16;
		GameContext.mapWidth = (short)w;
		GameContext.mapHeight = (short)h;
		GameContext.blocked = new byte[w * h];
		for (int i = 0; i < blockedTiles.length; i += 2)
			GameContext.blocked[blockedTiles[i + 1] * w + blockedTiles[i]] = 1;
	}

	/**
	 * Finishes the packet and parses its bytes again, as if it had arrived from the server.
	 */
	static DataPacket received(DataPacket p) throws IOException {
		p.finish();
		return new DataPacket(p.data, 0, p.data.length);
	}

	/**
	 * The key array is private, so it is reached by reflection.
	 */
	static boolean[] keys() throws Exception {
		Field f = GameContext.class.getDeclaredField("keys");
		f.setAccessible(true);
		return (boolean[])f.get(null);
	}

	/**
	 * Restores every static the map and sprite tests change and leaves an empty 0 x 0 map.
	 */
	static void reset() throws Exception {
		Arrays.fill(keys(), false);
		GameContext.game = null;
		GameContext.channel = null;
		GameContext.localPlayer = null;
		GameContext.sprites = new Vector();
		GameContext.triggers = new Vector();
		GameContext.spriteCache = new Vector();
		GameContext.actorTypes = new Vector();
		GameContext.records = new Hashtable();
		GameContext.names = new Hashtable();
		GameContext.requestArgs = new Hashtable();
		GameContext.walkSheets = new SpriteSheet[2];
		GameContext.defaultSheets = new SpriteSheet[2];
		GameContext.spritesDirty = false;
		GameContext.pauseCode = -1;
		GameContext.activeLayer = 0;
		GameContext.tick = 0;
		Sprite.localPlayerId = 0;
		map(0, 0, new int[0]);
	}

	/** Starts the server stand-in on these ports, in this JVM. */
	static void startStandIn(String socketPort, String httpPort) throws Exception {
		DataPacket.useProxy = false;//no proxy: this machine only
		Class.forName("stub.GameServer").getMethod("main", String[].class).invoke(null, (Object)new String[]{ socketPort, httpPort });
	}

	/** The next received packet of that type; others are skipped. */
	static DataPacket await(int type) throws InterruptedException {
		// Waits up to 200 polls 50 ms apart, about 10 s. Packets of other types are dropped, not
		// put back.
		for (int i = 0; i < 200; i++) {
			DataPacket packet = Screen.nextPacket();
			if (packet == null)
				Thread.sleep(50);
			else if (packet.type == type)
				return packet;
		}
		throw new AssertionError("no packet of type " + type);
	}
}
