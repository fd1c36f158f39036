/*
 * Runs whole battles against the local test server on ports 17201 and 17202, driving them through
 * GameContext's own request, packet, choose and updateBattle calls, and also checks one melee
 * animation queue directly. startStandIn runs once and installs a single 22-frame sheet in every
 * sheet slot these tests touch. Before each test, logIn opens a fresh socket channel and handles
 * the type-14 reply. After each test, closeChannel drops the channel and clears the battle and
 * message state. fight runs the loop: it waits for choosing, hands over an action, then ticks
 * updateBattle until the next choice or the battle's end.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Battles against the stand-in's monsters, played through GameContext's own round and tick.
 */
public class BattleRoundTest {
	private static SpriteSheet sheet;

	@BeforeClass
	public static void startStandIn() throws Exception {
		GameFixture.startStandIn("17201", "17202");
		// The layout byte is 2 and the frame count is 22, followed by the same 10 frame bytes
		// repeated for every frame, in the form GameFixture.sheet also writes.
		byte[] data = new byte[2 + 22 * 10];
		data[0] = 2;
		data[1] = 22;
		for (int i = 0; i < 22; i++)
			System.arraycopy(new byte[]{ 0, 0, 16, 24, 16, 1, 8, 12, 16, 24 }, 0, data, 2 + i * 10, 10);
		sheet = SpriteSheet.readSpriteSheet(null, new DataInputStream(new ByteArrayInputStream(data)), true);
		// Index 0 and index 1 of each sheet array, plus the effect and fallback sheets, all point
		// at the one sheet, so every lookup at those indices finds a sheet.
		SpriteSheet[][] slots = { GameContext.defaultSheets, GameContext.walkSheets, GameContext.bodySheets, GameContext.weaponSheets };
		for (int i = 0; i < slots.length; i++)
			slots[i][0] = slots[i][1] = sheet;
		GameContext.effectSheet = GameContext.fallbackSheet = sheet;
	}

	@Before
	public void logIn() throws Exception {
		// A fixed seed makes GameContext.random give the same sequence each run, so the rounds
		// repeat.
		GameContext.random = new SeededRandom(3);
		GameContext.channel = new ProtocolConnection("socket://127.0.0.1:17201");
		GameContext.channel.start();
		// This is the same login request ConnectionTest makes; handling its reply fills
		// localPlayer, which the tests read.
		GameContext.sendRequest((byte)14, new Object[]{ "1001" }, true, null);
		GameContext.handlePacket(GameFixture.await(14));
	}

	@After
	public void closeChannel() {
		// onNetworkError closes the channel and empties pending requests and received packets, so
		// the next logIn starts with an empty queue.
		Screen.onNetworkError();
		GameContext.inBattle = false;
		GameContext.message = null;
		GameContext.messages.removeAllElements();
	}

	/**
	 * Meets the stand-in's monsters and picks the same action every round until the battle ends,
	 * then handles the battle end reply.
	 */
	private static void fight(int action) throws Exception {
		// The reply to request type 15 with argument 0 must set inBattle before the round loop
		// starts.
		GameContext.sendRequest((byte)15, new Object[]{ new Integer(0) }, true, null);//as sendPacket does
		GameContext.handlePacket(GameFixture.await(15));
		assertTrue(GameContext.inBattle);
		// The caps of 100 rounds and 5000 ticks per round make a battle that never ends fail the
		// asserts instead of hanging. Each round needs choosing set before choose hands over the
		// action, and updateBattle then plays until choosing returns or inBattle drops.
		for (int round = 0; round < 100 && GameContext.inBattle; round++) {
			assertTrue(GameContext.choosing);
			GameContext.choose((short)action);
			for (int tick = 0; tick < 5000 && !GameContext.choosing && GameContext.inBattle; tick++)
				GameContext.updateBattle();
		}
		assertFalse(GameContext.inBattle);
		// moveState must be back to 0 once the battle is over, and the type-16 reply is handled
		// only after the loop.
		assertEquals(0, GameContext.localPlayer.moveState);
		GameContext.handlePacket(GameFixture.await(16));
	}

	@Test
	public void aWonBattleBringsExpAndGold() throws Exception {
		int gold = GameContext.localPlayer.gold;
		fight(-1);
		// A null from firstLiving means no enemy unit is left alive.
		assertNull(GameContext.firstLiving(Skill.enemyUnits));
		assertTrue(GameContext.localPlayer.gold > gold);
		assertTrue(GameContext.message.startsWith(Player.statNames[4]));
	}

	@Test
	public void aLostBattleEndsWithThePlayerDead() throws Exception {
		// Removing the pet and leaving 1 hp lets the monsters end the battle, after which the gold
		// must be unchanged.
		GameContext.localPlayer.pet = null;
		GameContext.localPlayer.hp = 1;
		int gold = GameContext.localPlayer.gold;
		fight(-5);
		assertEquals(0, GameContext.localPlayer.hp);
		assertNotNull(GameContext.firstLiving(Skill.enemyUnits));
		assertEquals(gold, GameContext.localPlayer.gold);
	}

	@Test
	public void anEscapeEndsTheBattleWithTheMonstersAlive() throws Exception {
		fight(-3);
		assertTrue(GameContext.localPlayer.hp > 0);
		assertNotNull(GameContext.firstLiving(Skill.enemyUnits));
	}

	@Test
	public void aMeleeHitBecomesApproachStrikeReturnAndAKnockBack() {
		// The two units are built by hand, outside any server battle, and one hand-made record is
		// fed to animate.
		Player player = new Player(sheet, (short)0, (short)0);
		player.recomputeStats((byte)0, 5, 10, 10, 10, 10, 0L, 100, 100);
		player.setActionSlot((byte)1);
		Actor monster = new Actor();
		monster.sheet = sheet;
		monster.recomputeStats((byte)1, 5, 10, 10, 10, 10, 0L, 0, 0);
		monster.setActionSlot((byte)1);
		Skill.selfUnits = new Unit[]{ player };
		Skill.enemyUnits = new Unit[]{ monster };
		// The record's value -12 in the slot BattleTest reads as the hp change reappears in the
		// knock-back checked below.
		GameContext.animate(Skill.record(1, 0, 0, 0, -1, 0, 0, 0, 0, 0, player.getState(), 0, 0, 0, -12, 0));
		// animate must queue exactly these action types on the monster, in this order.
		byte[] types = { 2, 0, 3 };
		for (int i = 0; i < types.length; i++)
			assertEquals(types[i], ((Byte)((Object[])monster.actionQueue.elementAt(i))[0]).byteValue());
		// The monster's queue is stepped until its strike puts an entry on the player's queue,
		// giving up after 500 ticks.
		for (int tick = 0; tick < 500 && player.actionQueue.isEmpty(); tick++) {
			monster.processNextAction();
			monster.update(tick, null);
		}
		Object[] knockBack = (Object[])player.actionQueue.elementAt(0);
		// The knock-back entry has type 7, the damage as the text "12" at index 1 and the signed
		// change -12 at index 3.
		assertEquals(7, ((Byte)knockBack[0]).byteValue());
		assertEquals("12", knockBack[1]);
		assertEquals(new Integer(-12), knockBack[3]);
	}
}
