/*
 * Tests Skill's action execution, AI choice, timed effects and cooldowns on one player and one
 * monster, without any network. setUp writes five skills in the byte layout Skill.load reads,
 * seeds GameContext.random, builds both units from the same stat values and makes the monster the
 * player's target. Each test then acts through Skill.executeAction, which appends int[] records to
 * log, and reads those records back by index.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class BattleTest {
	private Player player;
	private Actor monster;
	private Vector log = new Vector();

	/**
	 * Writes one skill in the field order Skill.load expects; every skill gets one level,
	 * targetKind 1, extra 0 and the name S followed by its id.
	 */
	private static void skill(DataOutputStream o, int category, int effectType, int id, int rank,
			int amount, int duration, int value, int cooldown, int chance) throws IOException {
		o.writeByte(category);
		o.writeUTF("S" + id);
		o.writeByte(effectType);
		o.writeByte(1);//targetKind
		o.writeByte(0);
		o.writeByte(0);
		o.writeByte(0);
		o.writeByte(1);//levels
		o.writeShort(id);
		o.writeByte(rank);
		o.writeInt(amount);
		o.writeInt(0);//extra
		o.writeByte(duration);
		o.writeShort(value);
		o.writeByte(cooldown);
		o.writeByte(chance);
	}

	@Before
	public void setUp() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bos);
		// This leading count must match the five skill calls below.
		o.writeShort(5);
		// 101: one physical hit, 5 mp, cooldown 2; 201: petrify (action type 2) for 2 ticks
		skill(o, 0, 1, 101, 0, 1, 0, 5, 2, 0);
		skill(o, 2, 13, 201, 3, 0, 2, 0, 0, 120);
		// 301: a hit with a self effect (effectType 33); 302: revive (27); 303: a hit costing 30000 mp
		skill(o, 0, 33, 301, 0, 1, 0, 0, 0, 0);
		skill(o, 3, 27, 302, 0, 20, 0, 0, 0, 0);
		skill(o, 0, 1, 303, 0, 1, 0, 30000, 0, 0);
		Skill.load(bos.toByteArray());
		GameContext.random = new SeededRandom(7);
		player = new Player(null, (short)0, (short)0);
		player.recomputeStats((byte)0, 10, 10, 10, 10, 10, 0L, 1000, 1000);
		monster = new Actor();
		monster.recomputeStats((byte)1, 10, 10, 10, 10, 10, 0L, 0, 0);
		Skill.selfUnits = new Unit[]{player};
		Skill.enemyUnits = new Unit[]{monster};
		Skill.allyUnits = new Unit[1];
		Skill.petUnits = new Unit[1];
		// The monster stays the player's target for every act call; choose resets targets itself.
		player.setTarget(monster, monster.slot);
	}

	private boolean act(int skillId) {
		// executeAction returns false after a normal hit and true when the target is already dead,
		// in which case it adds no record.
		player.setAction(skillId);
		return Skill.executeAction(player, Skill.selfUnits, Skill.enemyUnits, Skill.allyUnits, Skill.petUnits, log, 0);
	}

	private int[] record(int i) {
		return (int[])log.elementAt(i);
	}

	private void choose(Unit unit, int skillId) {
		Unit[][] sides = GameContext.sidesOf(unit);
		// chooseAction is rerun until the AI picks the wanted skill, and the target is cleared
		// first each time so every pick sets it afresh. The loop never ends if the skill can never
		// be picked.
		do {
			unit.setTarget(null, -1);
			Skill.chooseAction(unit, unit.slot, sides[0], sides[1], sides[2], sides[3], log);
		} while (unit.skillId != skillId);
	}

	private static void hitBonus(Unit unit, int hit, int evade) {
		// The effectsExpireOnTick test shows such an effect holding through two tickEffects calls
		// and ending on the third.
		unit.applyEffect(3, 0, 0, 0, 0, hit, evade, 0, 0, 0, 0, 0, 50);
	}

	@Test
	public void hitDamagesTheTarget() {
		// A hit bonus of 100 on the player makes the hit land.
		hitBonus(player, 100, 0);
		int mp = player.mp;
		assertFalse(act(101));
		// The log holds one record for the action itself (index 5 holds 6 here) and one for the
		// hit, and the action costs the skill's 5 mp.
		assertEquals(2, log.size());
		assertEquals(6, record(0)[5]);
		assertEquals(mp - 5, player.mp);
		int[] hit = record(1);
		assertEquals("物理攻击", Skill.MODE_NAMES[hit[5]]);
		// Index 9 is 0 for a hit and 1 for a miss, and index 14 is the signed hp change, so the
		// monster's hp equals its starting value stats[15] plus that change.
		assertEquals(0, hit[9]);
		assertTrue(hit[14] < 0);
		assertEquals(monster.stats[15] + hit[14], monster.hp);
	}

	@Test
	public void missLeavesHpAlone() {
		// An evade bonus of 1000 on the monster forces the miss.
		hitBonus(monster, 0, 1000);
		act(101);
		assertEquals(1, record(1)[9]);
		assertEquals(0, record(1)[14]);
		assertEquals(monster.stats[15], monster.hp);
	}

	@Test
	public void statusSkillPetrifiesUntilItExpires() {
		act(201);
		assertEquals(8, record(0)[5]);
		assertEquals("状态攻击", Skill.MODE_NAMES[record(1)[5]]);
		assertEquals(0, record(1)[9]);
		// Skill 201's action type 2 leaves the monster in state 2, where canAct is false. With
		// duration 2 it survives one tickEffects call, ends on the second, and that logs a record
		// with -8 at index 4.
		assertEquals(2, monster.getState());
		assertFalse(monster.canAct());
		monster.tickEffects(log, 0);
		assertEquals(2, monster.getState());
		monster.tickEffects(log, 0);
		assertEquals(0, monster.getState());
		assertTrue(monster.canAct());
		assertEquals(-8, record(2)[4]);
	}

	@Test
	public void lethalHitKillsAndEndsTheFight() {
		hitBonus(player, 100, 0);
		// Changing hp by 1 minus hp leaves exactly 1; for example, hp 250 gives changeHp(-249).
		monster.changeHp(1 - monster.hp, log);
		assertFalse(monster.isDead());
		act(101);
		assertEquals(0, monster.hp);
		assertTrue(monster.isDead());
		int records = log.size();
		// Once the target is dead, acting returns true and writes nothing to the log.
		assertTrue(act(101));
		assertEquals(records, log.size());
	}

	@Test
	public void effectsExpireOnTick() {
		hitBonus(monster, 0, 1000);
		monster.tickEffects(log, 0);
		monster.tickEffects(log, 0);
		assertEquals(1000, monster.evadeBonusFlat);
		monster.tickEffects(log, 0);
		assertEquals(0, monster.evadeBonusFlat);
		// a physical bonus of 2 is no action type 2: it is not ended early
		int records = log.size();
		monster.applyEffect(3, 2, 0, 0, 100, 0, 0, 0, 0, 0, 0, 0, 51);
		// After one tick the bonus stays at 2 and the log gains no record.
		monster.tickEffects(log, 0);
		assertEquals(2, monster.physBonusPct);
		assertEquals(records, log.size());
	}

	@Test
	public void anAiUnitTargetsWhatItsSkillActsOn() {
		// With 301 the AI aims at the player, and with the revive skill 302 it turns to the
		// monster's dead ally.
		monster.skillIds = new short[]{301};
		choose(monster, 301);
		assertSame(player, monster.target);
		Actor fallen = new Actor();
		fallen.recomputeStats((byte)1, 10, 10, 10, 10, 10, 0L, 0, 0);
		// Changing hp by minus hp leaves the extra actor dead, which gives the revive a target.
		fallen.changeHp(-fallen.hp, log);
		Skill.enemyUnits = new Unit[]{monster, fallen};
		monster.skillIds = new short[]{302};
		choose(monster, 302);
		assertSame(fallen, monster.target);
		// The monster acts from its own side, with enemyUnits passed as its side and selfUnits as
		// its foes.
		Skill.executeAction(monster, Skill.enemyUnits, Skill.selfUnits, Skill.allyUnits, Skill.petUnits, log, 0);
		assertFalse(fallen.isDead());
	}

	@Test
	public void anAiUnitShortOfMpKeepsToThePlainAttack() {
		monster.skillIds = new short[]{303};
		Unit[][] sides = GameContext.sidesOf(monster);
		// All 20 choices must fall back to skillId -1, because skill 303 asks for 30000 mp.
		for (int i = 0; i < 20; i++) {
			Skill.chooseAction(monster, monster.slot, sides[0], sides[1], sides[2], sides[3], log);
			assertEquals(-1, monster.skillId);
		}
	}

	@Test
	public void cooldownTicksDownWithEachFinishedAction() {
		// finishSkill starts the 2-step cooldown, and each finishAction lowers it by one and
		// clears the target: 2, then 1, then 0.
		player.finishSkill(Skill.byId(101));
		assertEquals(2, player.getCooldown(101));
		player.finishAction(log, 0);
		assertEquals(1, player.getCooldown(101));
		assertNull(player.target);
		player.finishAction(log, 0);
		assertEquals(0, player.getCooldown(101));
	}
}
