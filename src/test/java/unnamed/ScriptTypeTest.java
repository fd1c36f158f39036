/*
 * Receives two actor types through a type-32 packet and registers records and names, then checks
 * that a type-33 packet removes the type with the given index. When that type carries the flag,
 * the removal also deletes its record and name, and other records are left alone.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ScriptTypeTest {
	@Before
	public void setUp() throws Exception {
		GameFixture.reset();
		GameContext.game = GameFixture.game();//repaint on it does nothing
		DataPacket p = new DataPacket((byte)32);
		p.writeByte((byte)2);
		// Runs only for index 0 and index 7, because the next step, 14, ends the loop.
		for (short index = 0; index <= 7; index += 7) {
			p.writeShort(index);
			p.writeIntArray(new int[]{ index, 11 });
			p.writeStringArray(new String[]{ "wolf" + index });
			p.writeShort((short)3);
			p.writeShort((short)4);
			p.writeShort((short)5);
			// 600 + index becomes the last element of getCoords, which is 607 for type 7.
			p.writeInt(600 + index);
		}
		GameContext.handlePacket(GameFixture.received(p));
		GameContext.registerEntry(new Integer(30001), (short)1, "quest");
		GameContext.registerName(new Integer(30001), "Wolf King");
		// Id 12 has a record but no matching type, so it serves as the control that must survive a
		// removal.
		GameContext.registerEntry(new Integer(12), (short)2, "door");
	}

	@After
	public void tearDown() throws Exception {
		GameFixture.reset();
	}

	private static void end(int index) throws Exception {
		DataPacket p = new DataPacket((byte)33);
		p.writeShort((short)index);
		GameContext.handlePacket(GameFixture.received(p));
	}

	@Test
	public void typesAreReceived() {
		assertEquals(2, GameContext.actorTypes.size());
		ActorType type = (ActorType)GameContext.actorTypes.elementAt(1);
		assertEquals(7, type.getTypeIndex());
		assertArrayEquals(new int[]{ 7, 11 }, type.values);
		assertArrayEquals(new String[]{ "wolf7" }, type.names);
		assertArrayEquals(new int[]{ 3, 4, 5, 607 }, type.getCoords());
		assertTrue(type.hasFlag);//descriptor 30001 << 16 | 0x101
		assertEquals(1, type.getGroup());
	}

	@Test
	public void aTypeWithHighBitsRemovesItsRecord() throws Exception {
		end(7);
		assertNull(GameContext.records.get(new Integer(30001)));
		assertNull(GameContext.names.get(new Integer(30001)));
		assertNotNull(GameContext.records.get(new Integer(12)));
		assertEquals(1, GameContext.actorTypes.size());
		assertEquals(0, ((ActorType)GameContext.actorTypes.elementAt(0)).getTypeIndex());
	}

	@Test
	public void aTypeWithoutHighBitsLeavesTheRecords() throws Exception {
		end(0);
		// Both records remain: 30001 and 12.
		assertEquals(2, GameContext.records.size());
		assertEquals("Wolf King", GameContext.names.get(new Integer(30001)));
		assertEquals(1, GameContext.actorTypes.size());
		assertEquals(7, ((ActorType)GameContext.actorTypes.elementAt(0)).getTypeIndex());
	}
}
