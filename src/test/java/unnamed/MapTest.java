/*
 * Tests walking and packet-driven movement on small GameFixture maps. Held keys move a Player tick
 * by tick until blocked tiles stop it or it slides around a corner, and packets passed to
 * GameContext.handlePacket set a waypoint on another sprite, start the local player's own path
 * walking, and add or remove actors. Each test begins from GameFixture.reset() with a fresh Player
 * at (16, 48), and tearDown resets again so static GameContext state does not carry into later
 * tests.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MapTest {
	private GameContext game;
	private Player player;

	@Before
	public void setUp() throws Exception {
		GameFixture.reset();
		game = GameFixture.game();
		player = new Player(GameFixture.sheet(16, 24), (short)16, (short)48);
		// Set as the static local player because GameContext.handlePacket receives only a packet,
		// so it has no other way to reach this object.
		GameContext.localPlayer = player;
	}

	@After
	public void tearDown() throws Exception {
		GameFixture.reset();
	}

	/** Holds right; the first press turns, the next ones walk. */
	private void walkRight(int ticks) throws Exception {
		// It stays held for the whole loop, and each tick reads input before updating. The loop
		// index is also passed as the update's time argument.
		GameFixture.keys()[3] = true;
		for (int i = 0; i < ticks; i++) {
			player.handleInput();
			player.update(i, game);
		}
	}

	@Test
	public void aBlockedTileStopsThePlayer() throws Exception {
		GameFixture.map(6, 6, new int[]{ 3, 2 });
		walkRight(20);
		// The checks assume 20 ticks are enough to cover the 16 pixels from x 16 to 32, so the
		// position tested is where the player stopped, not a point on the way there.
		assertEquals(1, player.moveState);
		assertEquals(3, player.direction);
		assertEquals(32, player.posX);//its right edge against tile 3
		assertEquals(48, player.posY);
	}

	@Test
	public void atACornerThePlayerSlidesToTheFreeSide() throws Exception {
		// Two blocked entries form a corner. After 8 ticks the player is already held at x 32 but
		// has moved upward, and further ticks carry it past the corner.
		GameFixture.map(6, 6, new int[]{ 3, 2, 2, 3 });
		walkRight(8);
		assertEquals(32, player.posX);
		assertTrue(player.posY < 48);
		walkRight(20);
		assertEquals(32, player.posY);//clear of row 2, then on to the map's edge
		// x 80 plus the 16-pixel frame width is 96, which is six 16-pixel columns, the same tile
		// size that puts x 32 against tile 3 in the previous test.
		assertEquals(80, player.posX);
	}

	/**
	 * Builds a type-31 packet holding an int owner id and x and y as shorts, then passes it
	 * through GameFixture.received like the other hand-built packets here.
	 */
	private static DataPacket move(int ownerId, int x, int y) throws Exception {
		DataPacket p = new DataPacket((byte)31);
		p.writeInt(ownerId);
		p.writeShort((short)x);
		p.writeShort((short)y);
		return GameFixture.received(p);
	}

	@Test
	public void aMovePushWalksAnotherCharacterToItsWaypoint() throws Exception {
		GameFixture.map(6, 6, new int[0]);
		Sprite other = new Sprite(Sprite.CHAR);
		other.ownerId = 7;
		other.graphic = player.sprite;
		other.setFrames(Player.idleFrames);
		other.active = true;
		other.posX = 16;
		other.posY = 48;
		// The sprite must be active and in GameContext.sprites so that the packet's owner id 7 can
		// find it.
		GameContext.sprites.addElement(other);
		// The waypoint is 40 pixels to the right on the same row, so the walk ends facing
		// direction 3, the same index walkRight holds.
		GameContext.handlePacket(move(7, 56, 48));
		assertNotNull(other.path);
		// Stops as soon as the path is cleared, with at most 30 updates.
		for (int i = 0; i < 30 && other.path != null; i++)
			other.update(i, game);
		assertNull(other.path);
		assertEquals(56, other.posX);
		assertEquals(48, other.posY);
		assertEquals(3, other.direction);
	}

	@Test
	public void theOwnIdStartsPathWalking() throws Exception {
		GameFixture.map(6, 6, new int[0]);
		// With localPlayerId equal to the packet's owner id, the packet moves the local player
		// through its pathPoints instead of setting a sprite path.
		Sprite.localPlayerId = 5;
		GameContext.handlePacket(move(5, 16, 80));
		assertEquals(5, player.moveState);
		for (int i = 0; i < 30 && player.pathPoints != null; i++)
			player.update(i, game);
		assertNull(player.pathPoints);
		assertEquals(16, player.posX);
		assertEquals(80, player.posY);
		// One more update after arrival is what returns moveState to 0.
		player.update(30, game);
		assertEquals(0, player.moveState);//the keys walk again
	}

	/**
	 * Fails the test when no actor has that id, so the field reads that follow report an assertion
	 * failure rather than a NullPointerException.
	 */
	private static Sprite actor(int ownerId) {
		Sprite sprite = GameContext.findActor(ownerId);
		assertNotNull(sprite);
		return sprite;
	}

	@Test
	public void theSpritesPushAddsCharactersPetsAndItemsAndRemovesTheAbsent() throws Exception {
		GameContext.defaultSheets[0] = GameContext.defaultSheets[1] = player.sprite;//no sheet is cached for them
		// Calls stub.World.sprites(0) reflectively. The bytes it returns are a whole frame, so the
		// packet is wrapped over the full array instead of being written field by field.
		byte[] frame = (byte[])Class.forName("stub.World").getMethod("sprites", int.class).invoke(null, 0);
		GameContext.handlePacket(new DataPacket(frame, 0, frame.length));//as the stand-in sends it
		// Characters 2001 and 2002 plus item 3001 make three. Pet Puff hangs off 2001 and is not
		// counted in the list.
		assertEquals(3, GameContext.sprites.size());
		assertEquals("Lina", actor(2001).name);
		assertEquals("Puff", actor(2001).pet.name);
		assertEquals(1, actor(2001).pet.kind);
		assertNull(actor(2002).pet);
		assertEquals("Silver Ring", actor(3001).name);
		// A type-30 packet with a count byte of 1 naming character 2002. The first zero int marks
		// it absent, so the list shrinks from 3 to 2.
		DataPacket p = new DataPacket((byte)30);
		p.writeByte((byte)1);
		p.writeByte(Sprite.CHAR);
		p.writeInt(2002);
		p.writeInt(0);//no longer present
		p.writeInt(0);
		GameContext.handlePacket(GameFixture.received(p));
		assertEquals(2, GameContext.sprites.size());
		assertNull(GameContext.findActor(2002));
	}
}
