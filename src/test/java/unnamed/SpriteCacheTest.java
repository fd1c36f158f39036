/*
 * Tests the sprite cache. A miss returns the default sheet without creating an entry, and a
 * type-11 reply is stored under a key built from the kind remembered for its request id. An entry
 * also written with writeTo must read back unchanged through readFrom, even from a stream that
 * delivers one byte at a time.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SpriteCacheTest {
	private static final byte[] PNG = { (byte)0x89, 'P', 'N', 'G', 1, 2 };
	private static final byte[] DATA = { 2, 1, 0, 0, 16, 24, 16, 0 };

	@Before
	public void setUp() throws Exception {
		GameFixture.reset();
	}

	@After
	public void tearDown() throws Exception {
		GameFixture.reset();
	}

	/** The reply to request 4, which asked for kind 9. */
	private static void reply() throws Exception {
		// The kind used for the cache key comes from these remembered request arguments, not from
		// the reply. Kind 9 gives the key 1 << 16 | 9, which is 65545.
		GameContext.requestArgs.put(new Integer(4), Factory.createArg((byte)11, (short)5, (short)9));
		DataPacket p = new DataPacket((byte)11);
		p.writeShort((short)0);
		p.writeByteArray(PNG);
		p.writeByteArray(DATA);
		DataPacket reply = GameFixture.received(p);
		// Set after GameFixture.received so that handlePacket matches request 4. The test later
		// checks that requestArgs is empty, showing the entry was consumed.
		reply.requestId = 4;
		try {
			GameContext.handlePacket(reply);
		} catch (RuntimeException e) {
			// the PNG does not decode after the entry is stored (without StartTest's device, no decoder at all)
		}
	}

	@Test
	public void aMissGivesTheDefaultSheet() throws Exception {
		GameContext.defaultSheets[1] = GameFixture.sheet(16, 16);
		// An empty cache returns the default sheet object itself and does not add an entry as a
		// side effect.
		assertSame(GameContext.defaultSheets[1], GameContext.loadSheet((short)1, (short)9));
		assertNull(GameContext.findEntry(1 << 16 | 9, false));
	}

	@Test
	public void aResourceReplyIsCachedUnderTheRequestedKind() throws Exception {
		reply();
		SpriteEntry entry = GameContext.findEntry(1 << 16 | 9, false);
		assertNotNull(entry);
		assertArrayEquals(PNG, entry.imageBytes);
		assertArrayEquals(DATA, entry.dataBytes);
		assertTrue(GameContext.spritesDirty);
		assertTrue(GameContext.requestArgs.isEmpty());
		reply();//a second reply replaces the entry's bytes
		// The second reply updates the existing entry rather than adding another, so the cache
		// still holds one.
		assertEquals(1, GameContext.spriteCache.size());
	}

	@Test
	public void anEntrySurvivesTheSaveAndReadBack() throws Exception {
		SpriteEntry entry = GameContext.addEntry(1 << 16 | 9, PNG, DATA);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		entry.writeTo(new DataOutputStream(bos));
		SpriteEntry read = new SpriteEntry();
		// the stream hands over one byte per read, as a slow one may
		read.readFrom(new DataInputStream(new ByteArrayInputStream(bos.toByteArray()) {
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 1));
			}
		}));
		assertEquals(entry.cacheKey, read.cacheKey);
		assertEquals(entry.ordinal, read.ordinal);
		assertArrayEquals(PNG, read.imageBytes);
		assertArrayEquals(DATA, read.dataBytes);
	}
}
