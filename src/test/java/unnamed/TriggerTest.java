/*
 * Reads a trigger sprite from a 19-byte record on an 8x8 map and tests its behaviour toward the
 * local player. It chases a player within sight, sends a type-15 packet carrying its effect, and
 * returns to its home cell. It stays idle when the player is out of sight, and when paused
 * mid-chase it goes home without sending anything.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TriggerTest {
	private GameContext game;
	/**
	 * Collects every packet sent in its sent list, so no connection is needed.
	 */
	private GameFixture.Channel channel = new GameFixture.Channel();
	private Sprite trigger = new Sprite(Sprite.TRIGGER);

	@Before
	public void setUp() throws Exception {
		GameFixture.reset();
		GameFixture.map(8, 8, new int[0]);
		game = GameFixture.game();
		GameContext.game = game;
		GameContext.channel = channel;
		SpriteSheet sheet = GameFixture.sheet(16, 24);
		GameContext.localPlayer = new Player(sheet, (short)56, (short)32);//centre (64, 32)
		// id 40, kind 3, flags 0x81, range, cell (1, 1), variant, sight 8 and radius 2 half-tiles, no area, path or attributes
		byte[] b = { 0, 0, 0, 40, 0, 3, (byte)0x81, 0, 0, 1, 1, 0, 8 << 3 | 2, 0, 0, 0, 0, 0, 0 };
		trigger.readFromStream(new DataInputStream(new ByteArrayInputStream(b)));
		trigger.setSprite(sheet);
	}

	@After
	public void tearDown() throws Exception {
		GameFixture.reset();
	}

	@Test
	public void readsItsRecord() {
		assertTrue(trigger.active);
		assertEquals(40, trigger.ownerId);
		assertEquals(3, trigger.spriteId);
		assertEquals(16, trigger.posX);
		assertEquals(32, trigger.posY);
		// Half-tiles are 8 pixels: a sight of 8 gives 64, and a radius of 2 gives 16.
		assertEquals(64, trigger.sightRange);
		assertEquals(16, trigger.radius);
	}

	@Test
	public void chasesThePlayerInSightAndSendsTheEncounter() throws Exception {
		trigger.update(0, game);
		assertEquals(Sprite.AI_CHASE, trigger.aiState);
		assertTrue(trigger.posX > 16);
		// At most 39 more updates, and the loop stops at the first packet sent.
		for (int i = 1; i < 40 && channel.sent.isEmpty(); i++)
			trigger.update(i, game);
		assertEquals(1, channel.sent.size());
		DataPacket sent = GameFixture.received((DataPacket)channel.sent.elementAt(0));
		assertEquals(15, sent.type);
		assertEquals(trigger.effect, sent.readInt());
		assertEquals(Sprite.AI_IDLE, trigger.aiState);
		// By the time the packet is observed, the trigger is back at its starting cell.
		assertEquals(16, trigger.posX);//back home
		assertEquals(32, trigger.posY);
	}

	@Test
	public void aPlayerOutOfSightIsNotChased() throws Exception {
		// The player's centre moves from 64 to 88, which is 72 pixels from the trigger's x of 16
		// and beyond its sight of 64. At the default position the gap is 48.
		GameContext.localPlayer.posX = 80;
		trigger.update(0, game);
		assertEquals(Sprite.AI_IDLE, trigger.aiState);
		assertEquals(16, trigger.posX);
	}

	@Test
	public void pausedWhileChasingItGoesHomeWithoutSending() throws Exception {
		trigger.update(0, game);
		assertEquals(Sprite.AI_CHASE, trigger.aiState);
		// Setting pauseCode to 0 is what makes the next update count as paused.
		GameContext.pauseCode = 0;
		trigger.update(1, game);
		assertEquals(Sprite.AI_IDLE, trigger.aiState);
		assertEquals(16, trigger.posX);
		assertEquals(32, trigger.posY);
		assertTrue(channel.sent.isEmpty());
	}
}
