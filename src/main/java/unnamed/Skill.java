/*
 * Loads skill levels from a binary table into the static SKILLS map and runs the battle logic that
 * uses them. load reads each skill's shared header and hands every level record to readFrom, which
 * returns the id the level is stored under. chooseAction, helped by analyze, picks an action or
 * usable skill for a unit and sets its target, and chooseReaction applies state losses.
 * executeAction runs the stored action: it spends MP and dispatches on effectType to an effectN
 * handler. The handlers and the applyPhysicalAttack and applyMagicAttack helpers change units
 * through Unit methods and append 16-int records built by record to the output Vector, while
 * unitAt reads the static camp arrays.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class Skill {

	/**
	 * executeAction maps this value to the kind written in the cast record: 0 and 4 give 6, 1
	 * gives 7, 2 gives 8, 3 gives 9, and any other value keeps 11.
	 */
	public byte category;

	/**
	 * load passes the same string to every level of one skill, and describe shows it, followed by
	 * rank when needId is set.
	 */
	public String name;

	/**
	 * Chooses the effectN handler in executeAction and the targeting rules in chooseAction and
	 * analyze; values 1 to 51 have handlers, and 27 is the one type that executeAction leaves
	 * aimed at a dead target.
	 */
	public byte effectType;

	public byte targetKind;

	public byte tier;

	public byte element;

	public byte flags;

	/**
	 * Key under which load stores this level in SKILLS; because Hashtable.put replaces an entry, a
	 * later record with the same id wins.
	 */
	public short id;

	/**
	 * Passed as the rank argument of addBuff and addEffect by many handlers, and appended to the
	 * name by describe.
	 */
	public byte rank;

	/**
	 * Its meaning depends on effectType: the hit count in effect1 and effect10, the HP change in
	 * effect25, effect26 and effect27, a percent of level in effect30, effect49 and effect50, a
	 * percent chance in effect31, and a plain applyEffect, addBuff or addEffect argument
	 * elsewhere.
	 */
	public int amount;

	/**
	 * In effect1 and effect10 a nonzero value keeps the chosen target for every hit, and
	 * chooseAction and analyze read it to decide targeting for those two types. Elsewhere it is
	 * passed through to applyEffect, addBuff or addEffect, and effect31 uses it as the duration
	 * argument.
	 */
	public int extra;

	/**
	 * First argument of most applyEffect, addBuff and addEffect calls that the handlers make.
	 */
	public short duration;

	/**
	 * Encodes the MP cost read by getPower: 0 and above is the cost itself, -1 to -9998 is a
	 * percent of the unit's level, and -9999 or lower means all of the unit's MP.
	 */
	public short value;

	/**
	 * Percent used with GameContext.rollPercent by effect4, effect12, effect13 and effect15.
	 * effect13 adds half the level gap to it, and in effect17 a failed roll selects the argument
	 * set with a second -100.
	 */
	public byte chance;

	public byte cooldown;

	public static final String[] CATEGORY_NAMES = { "\u72c2\u6218\u6280\u80fd",
			"\u9b54\u6218\u6280\u80fd", "\u76fe\u9632\u6280\u80fd",
			"\u8f85\u6218\u6280\u80fd", "\u5ba0\u7269\u6280\u80fd" };

	/**
	 * Maps Integer level ids to Skill objects. load adds to it and byId reads it. load never
	 * clears it, so a second load merges with the first and the later table replaces any shared
	 * ids.
	 */
	public static Hashtable SKILLS = new Hashtable();

	/**
	 * Names for the built-in actions -1 to -8. describe reads them at index -id - 1, so -1 reads
	 * the first entry and -8 the last.
	 */
	public static final String[] ACTION_NAMES = { "\u653b\u51fb", "\u7269\u54c1",
			"\u9003\u8dd1", "\u53d1\u5446", "\u6293\u5ba0",
			"\u6280\u80fd\u4e2d\u95f4\u6b65\u9aa4",
			"\u51cf\u8840\u51cf\u9b54", "\u66f4\u65b0\u72b6\u6001" };

	public static final String[] MODE_NAMES = { "\u7269\u7406\u653b\u51fb",
			"\u9b54\u6cd5\u653b\u51fb", "\u72b6\u6001\u653b\u51fb",
			"\u8865\u8840\u589e\u76ca", "\u590d\u6d3b", "\u89e3\u9664",
			"\u72c2\u6218\u8d77\u624b", "\u9b54\u6218\u8d77\u624b",
			"\u76fe\u9632\u8d77\u624b", "\u8f85\u52a9\u8d77\u624b",
			"\u7269\u54c1\u4f7f\u7528", "\u65e0", "\u653b\u51fb\u53cd\u5f39",
			"\u9003\u8dd1" };

	public static final String[] STATUS_NAMES = { "\u6b63\u5e38", "\u4e2d\u6bd2",
			"\u77f3\u5316", "\u971c\u51bb", "\u6df7\u4e71", "\u660f\u7761",
			"\u6655\u83dc", "\u505c\u6b62\u884c\u52a8", "\u9b54\u6cd5\u53cd\u5f39",
			"\u7269\u7406\u53cd\u5f39", "\u9b54\u6cd5\u5438\u6536",
			"\u7269\u7406\u5438\u6536", "\u6b7b\u4ea1", "\u5df2\u9003\u8dd1",
			"\u88ab\u4fdd\u62a4", "\u5df2\u88ab\u6293", "\u72b6\u6001\u514d\u75ab",
			"\u81ea\u52a8\u590d\u6d3b", "\u9b54\u6cd5\u8f6c\u6362", "\u5438\u8840\u653b\u51fb" };

	/**
	 * In this class, selfUnits, allyUnits, enemyUnits and petUnits are read only through unitAt,
	 * for the second unit of a split hit and for the source unit in chooseReaction. Nothing here
	 * assigns them, and they are separate from the team arrays passed to executeAction and
	 * chooseAction.
	 */
	public static Unit[] selfUnits;

	public static Unit[] allyUnits;

	public static Unit[] enemyUnits;

	public static Unit[] petUnits;

	/**
	 * Builds one level from the header shared by all levels of a skill; id, rank and the other
	 * per-level fields stay zero until readFrom fills them.
	 */
	public Skill(byte category, String name, byte effectType,
			byte targetKind, byte tier, byte element,
			byte flags) {
		this.category = category;
		this.name = name;
		this.effectType = effectType;
		this.targetKind = targetKind;
		this.tier = tier;
		this.element = element;
		this.flags = flags;
	}

	/**
	 * Reads one level record, and the order of the reads is the stream layout: short, byte, int,
	 * int, byte, short, byte, byte. duration is read as a byte, so it stays between -128 and 127
	 * until the fallback below replaces 0 and negative values with 9999. The returned id becomes
	 * the key in SKILLS.
	 */
	public int readFrom(DataInputStream in) throws IOException {
		id = in.readShort();
		rank = in.readByte();
		amount = in.readInt();
		extra = in.readInt();
		duration = in.readByte();
		value = in.readShort();
		// cooldown comes before chance in the stream, the reverse of their declaration order;
		// swapping these two reads would exchange the two values in every record.
		cooldown = in.readByte();
		chance = in.readByte();
		if (duration <= 0)
			duration = 9999;
		return id;
	}

	/**
	 * Returns the MP cost that executeAction charges and analyze compares with the unit's MP. With
	 * value -50, a level-30 unit pays 50 * 30 / 100 = 15, while a level-1 unit pays 0 after
	 * integer division. With value -9999 or below the cost is the unit's whole MP, raised to 1
	 * when MP is 0 or less.
	 */
	public short getPower(Unit unit) {
		short power;
		if (value >= 0)
			power = value;
		else if (value > -9999)
			power = (short) (-value * unit.level / 100);
		else {
			power = (short) unit.mp;
			if (power <= 0)
				power = 1;
		}
		return power;
	}

	/**
	 * Returns null for any id that load did not store, which includes every built-in negative
	 * action id, so callers handle those ids before they dereference the result.
	 */
	public static Skill byId(int id) {
		return (Skill) SKILLS.get(new Integer(id));
	}

	/**
	 * Camps 1 and 2 both read enemyUnits. Any other camp returns null. The index is not
	 * range-checked, and the static arrays must be assigned before this is called.
	 */
	public static Unit unitAt(int camp, int index) {
		Unit unit = null;
		switch (camp) {
		case 0:
			unit = selfUnits[index];
			break;
		case 1:
		case 2:
			unit = enemyUnits[index];
			break;
		case 3:
			unit = allyUnits[index];
			break;
		case 4:
			unit = petUnits[index];
			break;
		}
		return unit;
	}

	/**
	 * Runs the action stored on the unit and returns true when the turn stops because no target is
	 * alive. A dead target is replaced first. Then the built-in ids -1 to -5 are handled, and any
	 * other id is treated as a loaded skill: its cost is charged, a cast record is written and
	 * effectType chooses the handler. The turn ends early, before the try block, whenever
	 * enemyTeam has no living unit.
	 */
	public static boolean executeAction(Unit attacker, Unit[] selfTeam,
			Unit[] enemyTeam, Unit[] allyTeam,
			Unit[] petTeam, Vector output,
			int escapeTries) {
		boolean specialAction = false;
		boolean skip = false;
		// Captured once at entry, so every record of this turn and the final markActing call use
		// the slot the unit acted from.
		int ownerSlot = attacker.slot;
		if (attacker.target != null) {
			if (attacker.target.isDead()) {
				Skill skill = Skill.byId(attacker.skillId);
				// Only a loaded skill other than effectType 27 is retargeted here. Built-in ids
				// get null from byId and skip this step, and -1 retargets on its own below.
				if (attacker.target.isDead() && skill != null
						&& skill.effectType != 27) {
					Unit retarget = pickTarget(attacker, enemyTeam, petTeam);
					if (retarget != null)
						attacker.setTarget(retarget, retarget.slot);
					else
						specialAction = true;
				}
			}
		}
		// Checked even after a successful retarget. pickTarget tests only its first array, so
		// living pets alone do not keep the turn going when enemyTeam has no living unit.
		if (pickTarget(attacker, enemyTeam, petTeam) == null)
			specialAction = true;
		// Returning here skips the try block, so markActing is not called for a turn that ends
		// this way.
		if (specialAction)
			return specialAction;
		try {
			switch (attacker.skillId) {
			// Item use: the item attached to the target is applied to that target, getChange
			// supplies the two amounts placed last in the record, and the target's item field is
			// then set to null.
			case -2:
				Unit attached = attacker.target;
				attached.item.useOn(attached);
				int[] pos = attached.item.getChange();
				output.addElement(record(attacker.camp, ownerSlot,
						attached.camp, attacker.targetSlot, -6, 3,
						1, 0, 1, 0,
						attacker.target.getState(), 0, 0, 0,
						pos[0], pos[1]));
				attacker.target.item = null;
				skip = true;
				break;
			// Plain attack: a target that died is replaced. With no replacement, the break leaves
			// skip false and specialAction true, so the check after the switch returns true
			// without an attack.
			case -1:
				if (attacker.target.isDead()) {
					Unit retarget = pickTarget(attacker, enemyTeam,
							petTeam);
					if (retarget != null)
						attacker.setTarget(retarget, retarget.slot);
					else {
						specialAction = true;
						break;
					}
				}
				// Passes null for the skill and 0 for plusP, where the skill-driven hits pass 1.
				applyPhysicalAttack(attacker, ownerSlot, null, enemyTeam,
						petTeam, output, 0, 0);
				skip = true;
				break;
			case -3: {
				short highestLevel = 0;
				// The highest level among living enemies is passed to rollChance, so a stronger
				// enemy team changes the outcome of the roll.
				for (int i = 0; i < enemyTeam.length; i++)
					if (enemyTeam[i] != null && !enemyTeam[i].isDead())
						if (highestLevel < enemyTeam[i].level)
							highestLevel = enemyTeam[i].level;
				attacker.setTarget(attacker, ownerSlot);
				boolean escaped = attacker.rollChance(highestLevel, escapeTries);
				// 0 stands for success and 1 for failure, the same convention the capture case
				// uses; only success adds the buff with code 13 to the unit.
				int result = escaped ? 0 : 1;
				if (result == 0)
					attacker.addBuff(1, 13, 0, 0, 0,
							attacker.camp, attacker.slot);
				output
						.addElement(record(attacker.camp,
								ownerSlot, attacker.camp,
								ownerSlot, attacker.skillId,
								13, 1, 0, 0, result,
								attacker.getState(), 1, 0, 0, 0, 0));
				skip = true;
				break;
			}
			// Idle action: one kind-11 record with the unit as its own target, and no other
			// change.
			case -4:
				skip = true;
				output.addElement(record(attacker.camp, ownerSlot,
						attacker.camp, ownerSlot,
						attacker.skillId, 11, 1, 0, 0,
						0, attacker.getState(), 1, 0, 0, 0, 0));
				break;
			case -5:
				skip = true;
				// tryCapture decides the result, which is recorded as 0 on success and 1 on
				// failure in a kind-2 record, the kind addStatusMessage also writes.
				int result = attacker.target.tryCapture() ? 0 : 1;
				output.addElement(record(attacker.camp, ownerSlot,
						attacker.target.camp,
						attacker.targetSlot, attacker.skillId, 2, 0, 0,
						0, result,
						attacker.target.getState(), 1, 0, 0, 0, 0));
				break;
			default:
				break;
			}
			// Past this point skillId must name a loaded skill, because the result of byId is
			// dereferenced without a null check.
			if (skip || specialAction) {
				return specialAction;
			}
			Skill skill = Skill.byId(attacker.skillId);
			int category = 11;
			switch (skill.category) {
			case 0:
				category = 6;
				break;
			case 1:
				category = 7;
				break;
			case 2:
				category = 8;
				break;
			case 3:
				category = 9;
				break;
			case 4:
				category = 6;
				break;
			}
			// The cost is stored in attacker.power before the charge, so handlers such as effect17
			// can scale by it. It is charged before any handler runs, so a handler that finds no
			// target still costs MP.
			attacker.power = skill.getPower(attacker);
			attacker.addMp(-skill.getPower(attacker));
			output.addElement(record(attacker.camp, ownerSlot,
					attacker.camp, ownerSlot, attacker.skillId,
					category, 1, 0, 1, 0,
					attacker.getState(), 1, 0, -skill.getPower(attacker), 0, 0));
			// An effectType outside 1 to 51 runs no handler, but the cost is still paid, the cast
			// record written and finishSkill reached. Handlers 17 to 21 and 26 receive selfTeam
			// and allyTeam in the parameter places where the others receive enemyTeam and petTeam.
			switch (skill.effectType) {
			case 1:
				specialAction = effect1(attacker, ownerSlot, skill, enemyTeam,
						petTeam, output);
				break;
			case 2:
				specialAction = effect2(attacker, ownerSlot, skill, enemyTeam,
						petTeam, output);
				break;
			case 3:
				specialAction = effect3(attacker, ownerSlot, skill, enemyTeam,
						petTeam, output);
				break;
			case 4:
				specialAction = effect4(attacker, ownerSlot, skill, enemyTeam,
						petTeam, output);
				break;
			case 5:
				specialAction = effect5(attacker, ownerSlot, skill, enemyTeam,
						petTeam, output);
				break;
			case 6:
				specialAction = effect6(attacker, ownerSlot, skill, enemyTeam,
						petTeam, output);
				break;
			case 7:
				specialAction = effect7(attacker, ownerSlot, skill, enemyTeam,
						petTeam, output);
				break;
			case 8:
				specialAction = effect8(attacker, ownerSlot, skill, enemyTeam,
						petTeam, output);
				break;
			case 9:
				specialAction = effect9(attacker, ownerSlot, skill, enemyTeam,
						petTeam, output);
				break;
			case 10:
				specialAction = effect10(attacker, ownerSlot, skill, enemyTeam,
						petTeam, output);
				break;
			case 11:
				specialAction = effect11(attacker, ownerSlot, skill, enemyTeam,
						petTeam, output);
				break;
			case 12:
				specialAction = effect12(attacker, ownerSlot, skill, enemyTeam,
						petTeam, output);
				break;
			case 13:
				specialAction = effect13(attacker, ownerSlot, skill, enemyTeam,
						petTeam, output);
				break;
			case 14:
				specialAction = effect14(attacker, ownerSlot, skill, enemyTeam,
						petTeam, output);
				break;
			case 15:
				specialAction = effect15(attacker, ownerSlot, skill, enemyTeam,
						petTeam, output);
				break;
			case 16:
				specialAction = effect16(attacker, ownerSlot, skill, enemyTeam,
						petTeam, output);
				break;
			case 17:
				specialAction = effect17(attacker, ownerSlot, skill, selfTeam,
						allyTeam, output);
				break;
			case 18:
				specialAction = effect18(attacker, ownerSlot, skill, selfTeam,
						allyTeam, output);
				break;
			case 19:
				specialAction = effect19(attacker, ownerSlot, skill, selfTeam,
						allyTeam, output);
				break;
			case 20:
				specialAction = effect20(attacker, ownerSlot, skill, selfTeam,
						allyTeam, output);
				break;
			case 21:
				specialAction = effect21(attacker, ownerSlot, skill, selfTeam,
						allyTeam, output);
				break;
			case 22:
				specialAction = effect22(attacker, ownerSlot, skill, enemyTeam,
						petTeam, output);
				break;
			case 23:
				specialAction = effect23(attacker, ownerSlot, skill, enemyTeam,
						petTeam, output);
				break;
			case 24:
				specialAction = effect24(attacker, ownerSlot, skill, enemyTeam,
						petTeam, output);
				break;
			case 25:
				specialAction = effect25(attacker, ownerSlot, skill, enemyTeam,
						petTeam, output);
				break;
			case 26:
				specialAction = effect26(attacker, ownerSlot, skill, selfTeam,
						allyTeam, output);
				break;
			case 27:
				specialAction = effect27(attacker, ownerSlot, skill, enemyTeam,
						petTeam, output);
				break;
			case 28:
				specialAction = effect28(attacker, ownerSlot, skill, enemyTeam,
						petTeam, output);
				break;
			case 29:
				specialAction = effect29(attacker, ownerSlot, skill, enemyTeam,
						petTeam, output);
				break;
			case 30:
				specialAction = effect30(attacker, ownerSlot, skill, enemyTeam,
						petTeam, output);
				break;
			case 31:
				specialAction = effect31(attacker, ownerSlot, skill, enemyTeam,
						petTeam, output);
				break;
			case 32:
				specialAction = effect32(attacker, ownerSlot, skill, enemyTeam,
						petTeam, output);
				break;
			case 33:
				specialAction = effect33(attacker, ownerSlot, skill, enemyTeam,
						petTeam, output);
				break;
			case 34:
				specialAction = effect34(attacker, ownerSlot, skill, enemyTeam,
						petTeam, output);
				break;
			case 35:
				specialAction = effect35(attacker, ownerSlot, skill, enemyTeam,
						petTeam, output);
				break;
			case 36:
				specialAction = effect36(attacker, ownerSlot, skill, enemyTeam,
						petTeam, output);
				break;
			case 37:
				specialAction = effect37(attacker, ownerSlot, skill, enemyTeam,
						petTeam, output);
				break;
			case 38:
				specialAction = effect38(attacker, ownerSlot, skill, enemyTeam,
						petTeam, output);
				break;
			case 39:
				specialAction = effect39(attacker, ownerSlot, skill, enemyTeam,
						petTeam, output);
				break;
			case 40:
				specialAction = effect40(attacker, ownerSlot, skill, enemyTeam,
						petTeam, output);
				break;
			case 41:
				specialAction = effect41(attacker, ownerSlot, skill, enemyTeam,
						petTeam, output);
				break;
			case 42:
				specialAction = effect42(attacker, ownerSlot, skill, enemyTeam,
						petTeam, output);
				break;
			case 43:
				specialAction = effect43(attacker, ownerSlot, skill, enemyTeam,
						petTeam, output);
				break;
			case 44:
				specialAction = effect44(attacker, ownerSlot, skill, enemyTeam,
						petTeam, output);
				break;
			case 45:
				specialAction = effect45(attacker, ownerSlot, skill, enemyTeam,
						petTeam, output);
				break;
			case 46:
				specialAction = effect46(attacker, ownerSlot, skill, enemyTeam,
						petTeam, output);
				break;
			case 47:
				specialAction = effect47(attacker, ownerSlot, skill, enemyTeam,
						petTeam, output);
				break;
			case 48:
				specialAction = effect48(attacker, ownerSlot, skill, enemyTeam,
						petTeam, output);
				break;
			case 49:
				specialAction = effect49(attacker, ownerSlot, skill, enemyTeam,
						petTeam, output);
				break;
			case 50:
				specialAction = effect50(attacker, ownerSlot, skill, enemyTeam,
						petTeam, output);
				break;
			case 51:
				specialAction = effect51(attacker, ownerSlot, skill, enemyTeam,
						petTeam, output);
				break;
			}
			// Reached on every skill path that returns normally, including handlers that reported
			// no target.
			attacker.finishSkill(skill);
		} finally {
			// Runs for every path that entered the try block, including the returns of the
			// built-in actions and any exception thrown by a handler.
			GameContext.markActing(attacker, ownerSlot, false);
		}
		return specialAction;
	}

	/**
	 * Two physical hits on the current target. Unlike in effect1, the result of pickTarget only
	 * decides whether to stop and is never assigned. The first hit passes showEffect 1 and the
	 * second 0, and buff code 7 goes to the caster even when the loop stopped early.
	 */
	private static boolean effect32(Unit attacker, int ownerSlot, Skill skill,
			Unit[] enemyTeam, Unit[] petTeam, Vector output) {
		boolean specialAction = false;
		attacker.setAction(-6);
		for (int i = 0; i < 2; i++) {
			if (pickTarget(attacker, enemyTeam, petTeam) == null) {
				addSelfMessage(attacker, ownerSlot, output);
				specialAction = true;
				break;
			}
			if (attacker.isDead()) {
				addSelfMessage(attacker, ownerSlot, output);
				break;
			}
			if (i == 1)
				applyPhysicalAttack(attacker, ownerSlot, null, enemyTeam, petTeam,
						output, 1, 0);
			else
				applyPhysicalAttack(attacker, ownerSlot, null, enemyTeam, petTeam,
						output, 1, 1);
		}
		attacker.addBuff(skill.amount, 7, 0, 0, 0,
				attacker.camp, attacker.slot);
		addStateMessage(attacker, ownerSlot, output);
		return specialAction;
	}

	/**
	 * The applyEffect call and the hit run only while enemyTeam has a living unit. The steps match
	 * effect34, except that extra is the seventh value after duration here and the first value
	 * there.
	 */
	private static boolean effect33(Unit attacker, int ownerSlot, Skill skill,
			Unit[] enemyTeam, Unit[] petTeam, Vector output) {
		boolean specialAction = false;
		specialAction = noTargets(attacker, enemyTeam, petTeam);
		if (!specialAction) {
			attacker.applyEffect(skill.duration, 0, 0, 0, 0, 0, 0,
					skill.extra, skill.amount, skill.amount, 0, 0,
					skill.effectType);
			applyPhysicalAttack(attacker, ownerSlot, skill, enemyTeam, petTeam, output,
					1, 0);
		}
		return specialAction;
	}

	/**
	 * amount fills the eighth and ninth values after duration, as in effect33.
	 */
	private static boolean effect34(Unit attacker, int ownerSlot, Skill skill,
			Unit[] enemyTeam, Unit[] petTeam, Vector output) {
		boolean specialAction = false;
		specialAction = noTargets(attacker, enemyTeam, petTeam);
		if (!specialAction) {
			attacker.applyEffect(skill.duration, skill.extra, 0, 0, 0, 0,
					0, 0, skill.amount, skill.amount, 0, 0,
					skill.effectType);
			applyPhysicalAttack(attacker, ownerSlot, skill, enemyTeam, petTeam, output,
					1, 0);
		}
		return specialAction;
	}

	/**
	 * Adds code 8 to the caster with a strength of the level in tens, times 1000, divided by
	 * amount, where levels below 10 count as one ten. Level 25 with amount 50 gives 2 * 10 * 100 /
	 * 50 = 40, and level 5 gives 1 * 1000 / 50 = 20. amount must not be 0, since integer division
	 * by zero throws.
	 */
	private static boolean effect35(Unit attacker, int ownerSlot, Skill skill,
			Unit[] enemyTeam, Unit[] petTeam, Vector output) {
		boolean specialAction = false;
		attacker.setTarget(attacker, attacker.slot);
		attacker.target.addEffect(skill.duration, 8, skill.rank, (attacker.level / 10 + (attacker.level < 10 ? 1 : 0)) * 10 * 100 / skill.amount, 0, attacker.camp, attacker.slot);
		addChangeMessage(attacker, ownerSlot, 0, 0, 1, output);
		return specialAction;
	}

	/**
	 * Same steps as effect6: amount first and -extra as the fifth value after duration, then one
	 * physical hit.
	 */
	private static boolean effect36(Unit attacker, int ownerSlot, Skill skill,
			Unit[] enemyTeam, Unit[] petTeam, Vector output) {
		boolean specialAction = false;
		specialAction = noTargets(attacker, enemyTeam, petTeam);
		if (!specialAction) {
			attacker.applyEffect(skill.duration, skill.amount, 0, 0, 0,
					-skill.extra, 0, 0, 0, 0, 0, 0, skill.effectType);
			applyPhysicalAttack(attacker, ownerSlot, skill, enemyTeam, petTeam, output,
					1, 0);
		}
		return specialAction;
	}

	/**
	 * Same steps as effect11.
	 */
	private static boolean effect37(Unit attacker, int ownerSlot, Skill skill,
			Unit[] enemyTeam, Unit[] petTeam, Vector output) {
		boolean specialAction = false;
		specialAction = noTargets(attacker, enemyTeam, petTeam);
		if (attacker.rollChance(attacker.target.level, 1) && attacker.target.getActionCode() != 16) {
			attacker.target.addBuff(skill.duration, 1, skill.rank, skill.amount, 0, attacker.camp, attacker.slot);
			addStatusMessage(attacker, ownerSlot, 0, output);
		} else {
			addStatusMessage(attacker, ownerSlot, 1, output);
		}
		return specialAction;
	}

	/**
	 * One magic hit on the current target with plusP 1, with no modifiers and no target check of
	 * its own.
	 */
	private static boolean effect38(Unit attacker, int ownerSlot, Skill skill,
			Unit[] enemyTeam, Unit[] petTeam, Vector output) {
		boolean specialAction = false;
		applyMagicAttack(attacker, ownerSlot, skill, enemyTeam, petTeam, output, 1, 0);
		return specialAction;
	}

	/**
	 * Applies -amount as the fifth value after duration to the caster, then makes two magic hits
	 * on the current target with the same loop as effect32, without the closing buff.
	 */
	private static boolean effect39(Unit attacker, int ownerSlot, Skill skill,
			Unit[] enemyTeam, Unit[] petTeam, Vector output) {
		boolean specialAction = false;
		attacker.setAction(-6);
		attacker.applyEffect(skill.duration, 0, 0, 0, 0, -skill.amount,
				0, 0, 0, 0, 0, 0, skill.effectType);
		for (int i = 0; i < 2; i++) {
			if (pickTarget(attacker, enemyTeam, petTeam) == null) {
				addSelfMessage(attacker, ownerSlot, output);
				specialAction = true;
				break;
			}
			if (attacker.isDead()) {
				addSelfMessage(attacker, ownerSlot, output);
				break;
			}
			if (i == 1)
				applyMagicAttack(attacker, ownerSlot, null, enemyTeam, petTeam, output, 1, 0);
			else
				applyMagicAttack(attacker, ownerSlot, null, enemyTeam, petTeam, output, 1, 1);
		}
		return specialAction;
	}

	/**
	 * Same roll as effect11, with buff code 3 on success.
	 */
	private static boolean effect40(Unit attacker, int ownerSlot, Skill skill,
			Unit[] enemyTeam, Unit[] petTeam, Vector output) {
		boolean specialAction = false;
		specialAction = noTargets(attacker, enemyTeam, petTeam);
		if (attacker.rollChance(attacker.target.level, 1) && attacker.target.getActionCode() != 16) {
			attacker.target.addBuff(skill.duration, 3, skill.rank, skill.amount, 0, attacker.camp, attacker.slot);
			addStatusMessage(attacker, ownerSlot, 0, output);
		} else {
			addStatusMessage(attacker, ownerSlot, 1, output);
		}
		return specialAction;
	}

	/**
	 * Same formula as effect35, adding code 9 instead of 8; an amount of 0 throws in the same way.
	 */
	private static boolean effect41(Unit attacker, int ownerSlot, Skill skill,
			Unit[] enemyTeam, Unit[] petTeam, Vector output) {
		boolean specialAction = false;
		attacker.setTarget(attacker, attacker.slot);
		attacker.target.addEffect(skill.duration, 9, skill.rank, (attacker.level / 10 + (attacker.level < 10 ? 1 : 0)) * 10 * 100 / skill.amount, 0, attacker.camp, attacker.slot);
		addChangeMessage(attacker, ownerSlot, 0, 0, 1, output);
		return specialAction;
	}

	/**
	 * Applies -amount as the eighth and ninth values after duration to the caster. effect46 does
	 * the same, and effect22 does it to the current target.
	 */
	private static boolean effect42(Unit attacker, int ownerSlot, Skill skill,
			Unit[] enemyTeam, Unit[] petTeam, Vector output) {
		boolean specialAction = false;
		attacker.setTarget(attacker, attacker.slot);
		attacker.target.applyEffect(skill.duration, 0, 0, 0, 0, 0, 0, 0, -skill.amount, -skill.amount, 0, 0, skill.effectType);
		addChangeMessage(attacker, ownerSlot, 0, 0, 1, output);
		return specialAction;
	}

	/**
	 * Adds code 18 to the caster. The setTarget call makes addChangeMessage name the caster as
	 * target, since that method reads unit.target.
	 */
	private static boolean effect43(Unit attacker, int ownerSlot, Skill skill,
			Unit[] enemyTeam, Unit[] petTeam, Vector output) {
		boolean specialAction = false;
		attacker.setTarget(attacker, attacker.slot);
		attacker.addEffect(skill.duration, 18, skill.rank, skill.amount, 0, attacker.camp, attacker.slot);
		addChangeMessage(attacker, ownerSlot, 0, 0, 1, output);
		return specialAction;
	}

	/**
	 * Applies amount as the eighth and ninth values after duration and adds code 16 to the caster,
	 * both with the same duration.
	 */
	private static boolean effect44(Unit attacker, int ownerSlot, Skill skill,
			Unit[] enemyTeam, Unit[] petTeam, Vector output) {
		boolean specialAction = false;
		attacker.setTarget(attacker, attacker.slot);
		attacker.applyEffect(skill.duration, 0, 0, 0, 0, 0, 0, 0, skill.amount, skill.amount, 0, 0, skill.effectType);
		attacker.addEffect(skill.duration, 16, skill.rank, 0, 0, attacker.camp, attacker.slot);
		addChangeMessage(attacker, ownerSlot, 0, 0, 1, output);
		return specialAction;
	}

	/**
	 * Adds code 14 to the current target with 1 as its fifth argument, where effect19 passes 0.
	 */
	private static boolean effect45(Unit attacker, int ownerSlot, Skill skill,
			Unit[] enemyTeam, Unit[] petTeam, Vector output) {
		boolean specialAction = false;
		attacker.target.addEffect(skill.duration, 14, skill.rank, skill.amount, 1, attacker.camp, attacker.slot);
		addChangeMessage(attacker, ownerSlot, 0, 0, 1, output);
		return specialAction;
	}

	private static boolean effect46(Unit attacker, int ownerSlot, Skill skill,
			Unit[] enemyTeam, Unit[] petTeam, Vector output) {
		boolean specialAction = false;
		attacker.setTarget(attacker, attacker.slot);
		attacker.target.applyEffect(skill.duration, 0, 0, 0, 0, 0, 0, 0, -skill.amount, -skill.amount, 0, 0, skill.effectType);
		addChangeMessage(attacker, ownerSlot, 0, 0, 1, output);
		return specialAction;
	}

	/**
	 * Adds code 19 to the caster first, then makes one magic hit with plusP 0.
	 */
	private static boolean effect47(Unit attacker, int ownerSlot, Skill skill,
			Unit[] enemyTeam, Unit[] petTeam, Vector output) {
		boolean specialAction = false;
		attacker.addEffect(skill.duration, 19, skill.rank, skill.amount, 0, attacker.camp, attacker.slot);
		applyMagicAttack(attacker, ownerSlot, skill, enemyTeam, petTeam, output, 0, 0);
		return specialAction;
	}

	/**
	 * Adds code 17 to the caster, passing both amount and extra.
	 */
	private static boolean effect48(Unit attacker, int ownerSlot, Skill skill,
			Unit[] enemyTeam, Unit[] petTeam, Vector output) {
		boolean specialAction = false;
		attacker.setTarget(attacker, attacker.slot);
		attacker.target.addEffect(skill.duration, 17, skill.rank, skill.amount, skill.extra, attacker.camp, attacker.slot);
		addChangeMessage(attacker, ownerSlot, 0, 0, 1, output);
		return specialAction;
	}

	/**
	 * Scales amount by level in percent: level 40 with amount 150 gives 60, doubled to 120 on a
	 * rollMagicCrit. The same value goes to the current target and then, after setTarget, to the
	 * caster, each with its own record. critical is false after a crit, so colorFlag is 0 then and
	 * 1 otherwise, the same flags that effect25 and effect30 write.
	 */
	private static boolean effect49(Unit attacker, int ownerSlot, Skill skill,
			Unit[] enemyTeam, Unit[] petTeam, Vector output) {
		boolean specialAction = false;
		int damage = attacker.level * skill.amount / 100;
		boolean critical = true;
		if (attacker.rollMagicCrit()) {
			damage *= 2;
			critical = false;
		}
		attacker.target.changeHp(damage, output);
		addChangeMessage(attacker, ownerSlot, damage, 0, (critical ? 1 : 0), output);
		attacker.setTarget(attacker, attacker.slot);
		attacker.changeHp(damage, output);
		addChangeMessage(attacker, ownerSlot, damage, 0, (critical ? 1 : 0), output);
		return specialAction;
	}

	/**
	 * Same scaling as effect49, but applied to the target's MP with addMp. The record, with the
	 * amount in its mpAmount place, is written before the change.
	 */
	private static boolean effect50(Unit attacker, int ownerSlot, Skill skill,
			Unit[] enemyTeam, Unit[] petTeam, Vector output) {
		boolean specialAction = false;
		int damage = attacker.level * skill.amount / 100;
		if (attacker.rollMagicCrit()) {
			damage *= 2;
			addChangeMessage(attacker, ownerSlot, 0, damage, 0, output);
		} else {
			addChangeMessage(attacker, ownerSlot, 0, damage, 1, output);
		}
		attacker.target.addMp(damage);
		return specialAction;
	}

	/**
	 * Applies amount as the eighth and ninth values after duration to the caster. It then calls
	 * addBuff(1, 0, ...) on the target, the same call effect31 makes when the target's state is
	 * not 0, and writes a dispel record with value 0.
	 */
	private static boolean effect51(Unit attacker, int ownerSlot, Skill skill,
			Unit[] enemyTeam, Unit[] petTeam, Vector output) {
		boolean specialAction = false;
		attacker.applyEffect(skill.duration, 0, 0, 0, 0, 0, 0, 0,
				skill.amount, skill.amount, 0, 0, skill.effectType);
		attacker.target.addBuff(1, 0, 0, 0, 0, attacker.camp,
				attacker.slot);
		addDispelMessage(attacker, ownerSlot, 0, output);
		return specialAction;
	}

	/**
	 * Resolves one hit from computeAttack(0) and reports whether result[0] was 0. The special
	 * branches run only when result[0] is 0, and result[3] chooses among them. 2: a chance of
	 * result[4] percent to answer back. 1: the attacker takes damage. 3: the damage is split with
	 * a second unit. 4: part of the damage is taken from MP. Anything else applies the full
	 * result[1] to the target. Each kind-5 target that is hit gets a buff and a self message.
	 */
	private static boolean applyPhysicalAttack(Unit attacker, int ownerSlot,
			Skill skill, Unit[] enemyTeam, Unit[] petTeam, Vector output,
			int plusP, int showEffect) {
		int[] result = attacker.computeAttack(0);
		// The roll is made only when result[3] is 2 and result[0] is 0. When it fails, no later
		// branch matches, so the plain hit at the end applies.
		if (result[3] == 2 && result[0] == 0
				&& GameContext.rollPercent(result[4])) {
			// result[5] percent of result[1], at least 1: 80 * 25 / 100 = 20. It is passed to the
			// target's changeHp as a positive number, while the plain branch passes a negative
			// one.
			int reflectDamage = result[1] * result[5] / 100;
			if (reflectDamage <= 0)
				reflectDamage = 1;
			attacker.target.changeHp(reflectDamage, output);
			output
					.addElement(record(attacker.camp, ownerSlot,
							attacker.target.camp,
							attacker.targetSlot, attacker.skillId,
							0, 0, showEffect, plusP,
							0, attacker.target.getState(), result[2], 0, 0, 0, 0));
			// The second record names the target as both actor and target, with id -6 and kind 3.
			output
					.addElement(record(attacker.target.camp,
							attacker.targetSlot, attacker.target.camp,
							attacker.targetSlot, -6, 3, 1, 0, plusP, 0,
							attacker.target.getState(), result[2], 0, 0,
							reflectDamage, 0));
			if (attacker.target.getState() == 5) {
				attacker.target.addBuff(1, 0, 0, 0, 0, attacker.camp,
						attacker.slot);
				addStateMessage(attacker.target, attacker.targetSlot, output);
			}
			GameContext.markActing(attacker.target, attacker.targetSlot, true);
		} else if (result[3] == 1 && result[0] == 0) {
			// result[4] percent of result[1], made negative and at least 1 in size: 60 * 30 / 100
			// = 18 becomes -18, and a result that rounds to 0 becomes -1. The caster, not the
			// target, takes it.
			int damage = result[1] * result[4] / 100;
			if (damage <= 0) {
				damage = -1;
			} else {
				damage = -damage;
			}
			int evade = showEffect;
			attacker.changeHp(damage, output);
			output
					.addElement(record(attacker.camp, ownerSlot,
							attacker.target.camp,
							attacker.targetSlot, attacker.skillId, 0,
							0, 1, plusP, 0,
							attacker.target.getState(), result[2],
							0, 0, 0, 0));
			// Checked after the caster's changeHp; when isBlocked is true, the second record
			// carries 0 instead of showEffect.
			if (attacker.isBlocked()) {
				evade = 0;
			}
			output
					.addElement(record(attacker.camp, ownerSlot,
							attacker.camp, ownerSlot, -6, 12,
							1, evade, plusP, 0,
							attacker.getState(), result[2],
							damage, 0, 0, 0));
			if (attacker.target.getState() == 5) {
				attacker.target.addBuff(1, 0, 0, 0, 0, attacker.camp,
						attacker.slot);
				addStateMessage(attacker.target, attacker.targetSlot, output);
			}
			GameContext.markActing(attacker.target, attacker.targetSlot, true);
		} else if (result[3] == 3 && result[0] == 0) {
			// Share for the second unit: with result[1] at 100 and result[4] at 30, the second
			// unit takes 70 and the target keeps 30.
			int otherDamage = result[1] * (100 - result[4]) / 100;
			// result[6] and result[7] give the camp and index of the second unit. unitAt must
			// return a non-null unit here, since isDead is called on it at once.
			Unit second = Skill.unitAt(result[6], result[7]);
			// With the second unit dead, the whole result[1] lands on the target as in the plain
			// branch, after an addEffect call whose arguments past the first are all zero.
			if (second.isDead()) {
				attacker.target.addEffect(1, 0, 0, 0, 0, 0, 0);
				attacker.target.changeHp(-result[1], output);
				output
						.addElement(record(attacker.camp, ownerSlot,
								attacker.target.camp,
								attacker.targetSlot, attacker.skillId,
								0, 0, showEffect, plusP,
								result[0], attacker.target.getState(),
								result[2], 0, 0, -result[1], 0));
				if (result[0] == 0 && attacker.target.getState() == 5) {
					attacker.target.addBuff(1, 0, 0, 0, 0, attacker.camp,
							attacker.slot);
					addStateMessage(attacker.target, attacker.targetSlot, output);
				}
				// Same mode-19 return of damage as at the end of the method.
				if (attacker.getActionCode() == 19) {
					int teamDamage = attacker.getStatusSlot()[3] * result[1]
							/ 100;
					if (teamDamage > 0) {
						attacker.changeHp(teamDamage, output);
						output
								.addElement(record(attacker.camp,
										attacker.slot,
										attacker.camp,
										attacker.slot, -6, 3, 1, 0,
										plusP, 0,
										attacker.getState(), 0, 0, 0,
										teamDamage, 0));
					}
				}
			} else {
				// otherDamage is raised to 1 when it rounds to 0 or below. targetDamage is then
				// clamped at 0, which selects the one-record path below.
				if (otherDamage <= 0)
					otherDamage = 1;
				int targetDamage = result[1] - otherDamage;
				if (targetDamage < 0)
					targetDamage = 0;
				second.changeHp(-otherDamage, output);
				// The target takes its share only when result[5] is nonzero; with 0, only the
				// second unit is damaged.
				if (targetDamage > 0 && result[5] != 0)
					attacker.target.changeHp(-targetDamage, output);
				output
						.addElement(record(second.camp, second.slot,
								attacker.target.camp, attacker.targetSlot,
								-6, 11, 0, 1, plusP, 0,
								attacker.target.getState(), 0, 0, 0, 0, 0));
				// Two hit records, one per unit, are written when the target took damage;
				// otherwise one record names the second unit. Either way a closing kind-11 record
				// for the second unit follows.
				if (targetDamage > 0 && result[5] != 0) {
					output
							.addElement(record(attacker.camp,
									ownerSlot, second.camp,
									second.slot, attacker.skillId, 0,
									0, 1, plusP, result[0],
									second.getState(), result[2], 0, 0,
									-otherDamage, 0));
					output
							.addElement(record(attacker.camp,
									ownerSlot, attacker.target.camp,
									attacker.target.slot, attacker.skillId,
									0, 0, showEffect, plusP, result[0],
									attacker.target.getState(), result[2],
									0, 0, -targetDamage, 0));
				} else {
					output
							.addElement(record(attacker.camp,
									ownerSlot, second.camp,
									second.slot, attacker.skillId,
									0, 0, showEffect, plusP, result[0],
									second.getState(), result[2], 0, 0,
									-otherDamage, 0));
				}
				output
						.addElement(record(second.camp, second.slot,
								second.camp, second.slot, -6, 11,
								0, 0, plusP, 0,
								second.getState(), 0, 0, 0, 0, 0));
			}
			GameContext.markActing(attacker.target, attacker.targetSlot, true);
		} else if (result[3] == 4 && result[0] == 0) {
			// result[4] percent of the damage is taken from MP. It is raised to at least 1 and
			// then cut to the target's MP, so a target with 0 MP pays 0. With 50 damage at 40
			// percent against 12 MP, the target loses 12 MP, leaving 38 for HP.
			int mpCost = result[1] * result[4] / 100;
			if (mpCost <= 0)
				mpCost = 1;
			if (mpCost > attacker.target.mp)
				mpCost = attacker.target.mp;
			int leftDamage = result[1] - mpCost;
			if (leftDamage < 0)
				leftDamage = 0;
			attacker.target.addMp(-mpCost);
			attacker.target.changeHp(-leftDamage, output);
			output
					.addElement(record(attacker.camp, ownerSlot,
							attacker.target.camp,
							attacker.targetSlot, attacker.skillId,
							0, 0, showEffect, plusP, 0,
							attacker.target.getState(), result[2], 0, 0,
							-leftDamage, -mpCost));
			if (attacker.target.getState() == 5) {
				attacker.target.addBuff(1, 0, 0, 0, 0, attacker.camp,
						attacker.slot);
				addStateMessage(attacker.target, attacker.targetSlot, output);
			}
			GameContext.markActing(attacker.target, attacker.targetSlot, true);
		} else {
			attacker.target.changeHp(-result[1], output);
			output
					.addElement(record(attacker.camp, ownerSlot,
							attacker.target.camp,
							attacker.targetSlot, attacker.skillId,
							0, 0, showEffect, plusP, result[0],
							attacker.target.getState(), result[2],
							0, 0, -result[1], 0));
			if (result[0] == 0 && attacker.target.getState() == 5) {
				attacker.target.addBuff(1, 0, 0, 0, 0, attacker.camp,
						attacker.slot);
				addStateMessage(attacker.target, attacker.targetSlot, output);
			}
			// In mode 19 the attacker gets back getStatusSlot()[3] percent of the damage dealt. For
			// example, 20 * 150 / 100 = 30. Nothing is recorded when the result rounds down to 0.
			if (attacker.getActionCode() == 19) {
				int teamDamage = attacker.getStatusSlot()[3] * result[1]
						/ 100;
				if (teamDamage > 0) {
					attacker.changeHp(teamDamage, output);
					output
							.addElement(record(attacker.camp,
									attacker.slot,
									attacker.camp, attacker.slot,
									-6, 3, 1, 0, plusP, 0,
									attacker.getState(), 0, 0, 0,
									teamDamage, 0));
				}
			}
		}
		// effect4 uses this to decide whether its follow-up buff may apply.
		return result[0] == 0;
	}

	/**
	 * This follows the same branch rules as applyPhysicalAttack, but reads computeAttack(1), writes kind 1
	 * into its records and returns nothing. In the plain branch the mode-19 heal also requires
	 * result[0] == 0.
	 */
	private static void applyMagicAttack(Unit attacker, int ownerSlot,
			Skill skill, Unit[] enemyTeam, Unit[] petTeam, Vector output,
			int plusP, int showEffect) {
		int[] result = attacker.computeAttack(1);
		if (result[3] == 2 && result[0] == 0
				&& GameContext.rollPercent(result[4])) {
			int reflectDamage = result[1] * result[5] / 100;
			if (reflectDamage <= 0)
				reflectDamage = 1;
			attacker.target.changeHp(reflectDamage, output);
			output
					.addElement(record(attacker.camp, ownerSlot,
							attacker.target.camp,
							attacker.targetSlot, attacker.skillId,
							1, 1, showEffect, plusP,
							0, attacker.target.getState(), result[2], 0, 0, 0, 0));
			output
					.addElement(record(attacker.target.camp,
							attacker.targetSlot, attacker.target.camp,
							attacker.targetSlot, -6, 3, 1, 1, plusP, 0,
							attacker.target.getState(), result[2], 0, 0,
							reflectDamage, 0));
			if (attacker.target.getState() == 5) {
				attacker.target.addBuff(1, 0, 0, 0, 0, attacker.camp,
						attacker.slot);
				addStateMessage(attacker.target, attacker.targetSlot, output);
			}
			GameContext.markActing(attacker.target, attacker.targetSlot, true);
		} else if (result[3] == 1 && result[0] == 0) {
			int damage = result[1] * result[4] / 100;
			if (damage <= 0) {
				damage = -1;
			} else {
				damage = -damage;
			}
			int evade = showEffect;
			attacker.changeHp(damage, output);
			output
					.addElement(record(attacker.camp, ownerSlot,
							attacker.target.camp,
							attacker.targetSlot, attacker.skillId, 1,
							1, 1, plusP, 0,
							attacker.target.getState(), result[2],
							0, 0, 0, 0));
			if (attacker.isBlocked()) {
				evade = 0;
			}
			// This record names the target as actor and the caster as target, with the skill id
			// and kind 1, where the physical version writes -6, kind 12 and the caster on both
			// sides.
			output
					.addElement(record(attacker.target.camp,
							attacker.targetSlot, attacker.camp,
							ownerSlot, attacker.skillId, 1, 1,
							evade, plusP, 0, attacker.getState(), result[2],
							0, 0, damage, 0));
			if (attacker.target.getState() == 5) {
				attacker.target.addBuff(1, 0, 0, 0, 0, attacker.camp,
						attacker.slot);
				addStateMessage(attacker.target, attacker.targetSlot, output);
			}
			GameContext.markActing(attacker.target, attacker.targetSlot, true);
		} else if (result[3] == 3 && result[0] == 0) {
			// Split damage follows the physical steps; only the kind and phaseA values in its
			// records differ.
			int otherDamage = result[1] * (100 - result[4]) / 100;
			Unit second = Skill.unitAt(result[6], result[7]);
			if (second.isDead()) {
				attacker.target.addEffect(1, 0, 0, 0, 0, 0, 0);
				attacker.target.changeHp(-result[1], output);
				output
						.addElement(record(attacker.camp, ownerSlot,
								attacker.target.camp,
								attacker.targetSlot, attacker.skillId,
								1, 1, showEffect, plusP,
								result[0], attacker.target.getState(),
								result[2], 0, 0, -result[1], 0));
				if (result[0] == 0 && attacker.target.getState() == 5) {
					attacker.target.addBuff(1, 0, 0, 0, 0, attacker.camp,
							attacker.slot);
					addStateMessage(attacker.target, attacker.targetSlot, output);
				}
				if (attacker.getActionCode() == 19) {
					int teamDamage = attacker.getStatusSlot()[3] * result[1]
							/ 100;
					if (teamDamage > 0) {
						attacker.changeHp(teamDamage, output);
						output
								.addElement(record(attacker.camp,
										attacker.slot,
										attacker.camp,
										attacker.slot, -6, 3, 1, 0,
										plusP, 0,
										attacker.getState(), 0, 0, 0,
										teamDamage, 0));
					}
				}
			} else {
				if (otherDamage <= 0)
					otherDamage = 1;
				int targetDamage = result[1] - otherDamage;
				if (targetDamage < 0)
					targetDamage = 0;
				second.changeHp(-otherDamage, output);
				if (targetDamage > 0 && result[5] != 0)
					attacker.target.changeHp(-targetDamage, output);
				output
						.addElement(record(second.camp, second.slot,
								attacker.target.camp, attacker.targetSlot,
								-6, 11, 0, 1, plusP, 0,
								attacker.target.getState(), 0, 0, 0, 0, 0));
				if (targetDamage > 0 && result[5] != 0) {
					output
							.addElement(record(attacker.camp,
									ownerSlot, second.camp,
									second.slot, attacker.skillId, 1,
									0, 1, plusP, result[0],
									second.getState(), result[2], 0, 0,
									-otherDamage, 0));
					output
							.addElement(record(attacker.camp,
									ownerSlot, attacker.target.camp,
									attacker.target.slot, attacker.skillId,
									1, 0, showEffect, plusP, result[0],
									attacker.target.getState(), result[2],
									0, 0, -targetDamage, 0));
				} else {
					output
							.addElement(record(attacker.camp,
									ownerSlot, second.camp,
									second.slot, attacker.skillId,
									1, 0, showEffect, plusP, result[0],
									second.getState(), result[2], 0, 0,
									-otherDamage, 0));
				}
				output
						.addElement(record(second.camp, second.slot,
								second.camp, second.slot, -6, 11,
								0, 0, plusP, 0,
								second.getState(), 0, 0, 0, 0, 0));
			}
			GameContext.markActing(attacker.target, attacker.targetSlot, true);
		} else if (result[3] == 4 && result[0] == 0) {
			int mpCost = result[1] * result[4] / 100;
			if (mpCost <= 0)
				mpCost = 1;
			if (mpCost > attacker.target.mp)
				mpCost = attacker.target.mp;
			int leftDamage = result[1] - mpCost;
			if (leftDamage < 0)
				leftDamage = 0;
			attacker.target.addMp(-mpCost);
			attacker.target.changeHp(-leftDamage, output);
			output
					.addElement(record(attacker.camp, ownerSlot,
							attacker.target.camp,
							attacker.targetSlot, attacker.skillId,
							1, 0, showEffect, plusP, 0,
							attacker.target.getState(), result[2], 0, 0,
							-leftDamage, -mpCost));
			if (attacker.target.getState() == 5) {
				attacker.target.addBuff(1, 0, 0, 0, 0, attacker.camp,
						attacker.slot);
				addStateMessage(attacker.target, attacker.targetSlot, output);
			}
			GameContext.markActing(attacker.target, attacker.targetSlot, true);
		} else {
			attacker.target.changeHp(-result[1], output);
			output
					.addElement(record(attacker.camp, ownerSlot,
							attacker.target.camp,
							attacker.targetSlot, attacker.skillId,
							1, 1, showEffect, plusP, result[0],
							attacker.target.getState(), result[2],
							0, 0, -result[1], 0));
			if (result[0] == 0 && attacker.target.getState() == 5) {
				attacker.target.addBuff(1, 0, 0, 0, 0, attacker.camp,
						attacker.slot);
				addStateMessage(attacker.target, attacker.targetSlot, output);
			}
			// Unlike the matching step in applyPhysicalAttack, this heal is skipped unless result[0] is 0.
			if (attacker.getActionCode() == 19 && result[0] == 0) {
				int teamDamage = attacker.getStatusSlot()[3] * result[1]
						/ 100;
				if (teamDamage > 0) {
					attacker.changeHp(teamDamage, output);
					output
							.addElement(record(attacker.camp,
									attacker.slot, attacker.camp,
									attacker.slot, -6, 3, 1, 0,
									plusP, 0, attacker.getState(), 0, 0,
									0, teamDamage, 0));
				}
			}
		}
	}

	/**
	 * Kind-11 record with id -6 that names the unit on both sides. The multi-hit handlers write it
	 * when a loop stops because no target remains, the kept target died or the caster died.
	 */
	public static void addSelfMessage(Unit unit, int unitSlot, Vector output) {
		output
				.addElement(record(unit.camp, unitSlot,
						unit.camp, unitSlot, -6, 11, 1, 0, 1,
						0, unit.getState(), 1, 0, 0, 0, 0));
	}

	/**
	 * Same record as addSelfMessage but with id -8. Callers write it after addBuff, so getState
	 * reads the state that results.
	 */
	public static void addStateMessage(Unit unit, int unitSlot, Vector output) {
		output
				.addElement(record(unit.camp, unitSlot,
						unit.camp, unitSlot, -8, 11, 1, 0, 1,
						0, unit.getState(), 1, 0, 0, 0, 0));
	}

	/**
	 * Kind-2 record from the unit to its current target. Callers pass value 0 after the buff was
	 * added and 1 when a roll failed, and getState reads the target after any addBuff.
	 */
	private static void addStatusMessage(Unit unit, int unitSlot, int value,
			Vector output) {
		output
				.addElement(record(unit.camp, unitSlot,
						unit.target.camp, unit.targetSlot,
						-6, 2, 1, 0, 1, value,
						unit.target.getState(), 1, 0, 0, 0, 0));
	}

	/**
	 * Kind-5 record toward the current target. effect31 and effect51 pass 0 after their addBuff
	 * call, and effect27 passes 1 when its target is still alive.
	 */
	private static void addDispelMessage(Unit unit, int unitSlot, int value,
			Vector output) {
		output
				.addElement(record(unit.camp, unitSlot,
						unit.target.camp, unit.targetSlot,
						-6, 5, 1, 0, 1, value,
						unit.target.getState(), 1, 0, 0, 0, 0));
	}

	/**
	 * Kind-3 record toward the unit's current target, so callers set the target before calling.
	 * hpAmount and mpAmount fill the last two places, and colorFlag carries the crit outcome in
	 * the handlers that roll one.
	 */
	private static void addChangeMessage(Unit unit, int unitSlot, int hpAmount,
			int mpAmount, int colorFlag, Vector output) {
		output
				.addElement(record(unit.camp, unitSlot,
						unit.target.camp, unit.targetSlot,
						-6, 3, 1, 0, 1, 0,
						unit.target.getState(), colorFlag, 0, 0, hpAmount, mpAmount));
	}

	/**
	 * Kind-4 variant of addChangeMessage with only an HP amount, written by effect27 for a dead
	 * target.
	 */
	public static void addReviveMessage(Unit unit, int unitSlot, int hpAmount,
			int colorFlag, Vector output) {
		output
				.addElement(record(unit.camp, unitSlot,
						unit.target.camp, unit.targetSlot,
						-6, 4, 1, 0, 1, 0,
						unit.target.getState(), colorFlag, 0, 0, hpAmount, 0));
	}

	/**
	 * Makes up to amount hits. With extra 0 each hit picks a fresh random target; otherwise the
	 * target set in chooseAction is kept and the loop stops once it dies. Only the last hit passes
	 * showEffect 0, so amount 3 gives 1, 1, 0. An amount of 0 or less makes no hit and returns
	 * false.
	 */
	private static boolean effect1(Unit attacker, int ownerSlot, Skill skill,
			Unit[] enemyTeam, Unit[] petTeam, Vector output) {
		int targetCount = skill.amount;
		int sameTarget = skill.extra;
		boolean specialAction = false;
		attacker.setAction(-6);
		for (int i = 0; i < targetCount; i++) {
			Unit enemy = pickTarget(attacker, enemyTeam, petTeam);
			if (enemy == null) {
				addSelfMessage(attacker, ownerSlot, output);
				specialAction = true;
				break;
			}
			if (sameTarget == 0)
				attacker.setTarget(enemy, enemy.slot);
			else if (attacker.target.isDead()) {
				addSelfMessage(attacker, ownerSlot, output);
				break;
			}
			if (attacker.isDead()) {
				addSelfMessage(attacker, ownerSlot, output);
				break;
			}
			if (i == targetCount - 1)
				applyPhysicalAttack(attacker, ownerSlot, null, enemyTeam, petTeam,
						output, 1, 0);
			else
				applyPhysicalAttack(attacker, ownerSlot, null, enemyTeam, petTeam,
						output, 1, 1);
		}
		return specialAction;
	}

	/**
	 * amount goes first and extra into the eighth and ninth values after duration, then one
	 * physical hit follows.
	 */
	private static boolean effect2(Unit attacker, int ownerSlot, Skill skill,
			Unit[] enemyTeam, Unit[] petTeam, Vector output) {
		boolean specialAction = false;
		specialAction = noTargets(attacker, enemyTeam, petTeam);
		if (!specialAction) {
			attacker.applyEffect(skill.duration, skill.amount, 0, 0, 0,
					0, 0, 0, skill.extra, skill.extra, 0, 0,
					skill.effectType);
			applyPhysicalAttack(attacker, ownerSlot, skill, enemyTeam, petTeam, output,
					1, 0);
		}
		return specialAction;
	}

	/**
	 * The applyEffect step runs only when the target's hasStatus is true; the hit follows either
	 * way.
	 */
	private static boolean effect3(Unit attacker, int ownerSlot, Skill skill,
			Unit[] enemyTeam, Unit[] petTeam, Vector output) {
		boolean specialAction = false;
		specialAction = noTargets(attacker, enemyTeam, petTeam);
		if (!specialAction) {
			if (attacker.target.hasStatus())
				attacker.applyEffect(skill.duration, skill.amount, 0,
						0, 0, 0, 0, 0, 0, 0, 0, 0, skill.effectType);
			applyPhysicalAttack(attacker, ownerSlot, skill, enemyTeam, petTeam, output,
					1, 0);
		}
		return specialAction;
	}

	private static boolean effect4(Unit attacker, int ownerSlot, Skill skill,
			Unit[] enemyTeam, Unit[] petTeam, Vector output) {
		boolean specialAction = false;
		specialAction = noTargets(attacker, enemyTeam, petTeam);
		// allowAdditional becomes the hit's result. Buff code 6 therefore needs a living enemy, a
		// hit with result[0] 0 and a successful chance roll, in that order.
		boolean allowAdditional = !specialAction;
		if (allowAdditional)
			allowAdditional = applyPhysicalAttack(attacker, ownerSlot, skill,
					enemyTeam, petTeam, output, 1, 0);
		if (allowAdditional
				&& GameContext.rollPercent(skill.chance)) {
			attacker.target.addBuff(skill.duration, 6,
					skill.rank, 0, 0, attacker.camp,
					attacker.slot);
			addStateMessage(attacker.target, attacker.targetSlot, output);
		}
		return specialAction;
	}

	/**
	 * extra is the seventh value after duration here, followed by one physical hit.
	 */
	private static boolean effect5(Unit attacker, int ownerSlot, Skill skill,
			Unit[] enemyTeam, Unit[] petTeam, Vector output) {
		boolean specialAction = false;
		specialAction = noTargets(attacker, enemyTeam, petTeam);
		if (!specialAction) {
			attacker.applyEffect(skill.duration, skill.amount, 0, 0, 0, 0,
					0, skill.extra, 0, 0, 0, 0, skill.effectType);
			applyPhysicalAttack(attacker, ownerSlot, skill, enemyTeam, petTeam, output,
					1, 0);
		}
		return specialAction;
	}

	/**
	 * -extra is the fifth value after duration; effect36 repeats these steps.
	 */
	private static boolean effect6(Unit attacker, int ownerSlot, Skill skill,
			Unit[] enemyTeam, Unit[] petTeam, Vector output) {
		boolean specialAction = false;
		specialAction = noTargets(attacker, enemyTeam, petTeam);
		if (!specialAction) {
			attacker.applyEffect(skill.duration, skill.amount, 0, 0, 0,
					-skill.extra, 0, 0, 0, 0, 0, 0, skill.effectType);
			applyPhysicalAttack(attacker, ownerSlot, skill, enemyTeam, petTeam, output,
					1, 0);
		}
		return specialAction;
	}

	/**
	 * After the hit, buff code 7 goes to the caster with the skill's duration, and addStateMessage
	 * reports the caster.
	 */
	private static boolean effect7(Unit attacker, int ownerSlot, Skill skill,
			Unit[] enemyTeam, Unit[] petTeam, Vector output) {
		boolean specialAction = false;
		specialAction = noTargets(attacker, enemyTeam, petTeam);
		if (!specialAction) {
			attacker.applyEffect(skill.duration, skill.amount, 0, 0, 0,
					0, 0, 0, 0, 0, 0, 0, skill.effectType);
			applyPhysicalAttack(attacker, ownerSlot, skill, enemyTeam, petTeam, output,
					1, 0);
			attacker.addBuff(skill.duration, 7, 0, 0, 0,
					attacker.camp, attacker.slot);
			addStateMessage(attacker, ownerSlot, output);
		}
		return specialAction;
	}

	/**
	 * Only modifies the caster. It writes no record of its own, so the cast record from
	 * executeAction is the only output.
	 */
	private static boolean effect8(Unit attacker, int ownerSlot, Skill skill,
			Unit[] enemyTeam, Unit[] petTeam, Vector output) {
		boolean specialAction = false;
		specialAction = noTargets(attacker, enemyTeam, petTeam);
		if (!specialAction) {
			attacker.applyEffect(skill.duration, skill.amount, 0, 0, 0,
					0, 0, 0, skill.extra, skill.extra, 0, 0,
					skill.effectType);
		}
		return specialAction;
	}

	/**
	 * amount is the second value after duration, followed by one magic hit.
	 */
	private static boolean effect9(Unit attacker, int ownerSlot, Skill skill,
			Unit[] enemyTeam, Unit[] petTeam, Vector output) {
		boolean specialAction = false;
		specialAction = noTargets(attacker, enemyTeam, petTeam);
		if (!specialAction) {
			attacker.applyEffect(skill.duration, 0, skill.amount, 0, 0, 0,
					0, 0, 0, 0, 0, 0, skill.effectType);
			applyMagicAttack(attacker, ownerSlot, skill, enemyTeam, petTeam,
					output, 1, 0);
		}
		return specialAction;
	}

	/**
	 * Has the same hit loop as effect1, but uses applyMagicAttack. Running out of targets adds no
	 * self message here.
	 */
	private static boolean effect10(Unit attacker, int ownerSlot, Skill skill,
			Unit[] enemyTeam, Unit[] petTeam, Vector output) {
		int targetCount = skill.amount;
		int sameTarget = skill.extra;
		boolean specialAction = false;
		attacker.setAction(-6);
		for (int i = 0; i < targetCount; i++) {
			Unit enemy = pickTarget(attacker, enemyTeam, petTeam);
			if (enemy == null) {
				specialAction = true;
				break;
			}
			if (sameTarget == 0)
				attacker.setTarget(enemy, enemy.slot);
			else if (attacker.target.isDead()) {
				addSelfMessage(attacker, ownerSlot, output);
				break;
			}
			if (attacker.isDead()) {
				addSelfMessage(attacker, ownerSlot, output);
				break;
			}
			if (i == targetCount - 1)
				applyMagicAttack(attacker, ownerSlot, null, enemyTeam, petTeam,
						output, 1, 0);
			else
				applyMagicAttack(attacker, ownerSlot, null, enemyTeam, petTeam,
						output, 1, 1);
		}
		return specialAction;
	}

	/**
	 * rollChance gets the target's level and 1. Success adds buff code 1 with amount unless the
	 * target's getActionCode is 16, and the roll runs whether or not noTargets found a living
	 * enemy.
	 */
	private static boolean effect11(Unit attacker, int ownerSlot, Skill skill,
			Unit[] enemyTeam, Unit[] petTeam, Vector output) {
		boolean specialAction = false;
		specialAction = noTargets(attacker, enemyTeam, petTeam);
		if (attacker.rollChance(attacker.target.level, 1) && attacker.target.getActionCode() != 16) {
			attacker.target.addBuff(skill.duration, 1, skill.rank, skill.amount, 0, attacker.camp, attacker.slot);
			addStatusMessage(attacker, ownerSlot, 0, output);
		} else {
			addStatusMessage(attacker, ownerSlot, 1, output);
		}
		return specialAction;
	}

	/**
	 * Two rolls in a row: skill.chance first, then rollChance against the target's level. Failing
	 * either writes value 1; only passing both, with getActionCode not 16, adds buff code 5.
	 */
	private static boolean effect12(Unit attacker, int ownerSlot, Skill skill,
			Unit[] enemyTeam, Unit[] petTeam, Vector output) {
		boolean specialAction = false;
		specialAction = noTargets(attacker, enemyTeam, petTeam);
		if (GameContext.rollPercent(skill.chance)) {
			if (attacker.rollChance(attacker.target.level, 1) && attacker.target.getActionCode() != 16) {
				attacker.target.addBuff(skill.duration, 5, skill.rank, 0, 0, attacker.camp, attacker.slot);
				addStatusMessage(attacker, ownerSlot, 0, output);
			} else {
				addStatusMessage(attacker, ownerSlot, 1, output);
			}
		} else {
			addStatusMessage(attacker, ownerSlot, 1, output);
		}
		return specialAction;
	}

	/**
	 * The percent is chance plus half the level gap, truncated toward zero. Chance 40 with caster
	 * level 30 and target level 20 gives 45, while a target 5 levels higher gives 40 + (-5) / 2 =
	 * 38.
	 */
	private static boolean effect13(Unit attacker, int ownerSlot, Skill skill,
			Unit[] enemyTeam, Unit[] petTeam, Vector output) {
		boolean specialAction = false;
		specialAction = noTargets(attacker, enemyTeam, petTeam);
		if (GameContext.rollPercent(
				skill.chance + (attacker.level - attacker.target.level) / 2)
				&& attacker.target.getActionCode() != 16) {
			attacker.target.addBuff(skill.duration, 2, skill.rank,
					skill.amount, skill.extra, attacker.camp,
					attacker.slot);
			addStatusMessage(attacker, ownerSlot, 0, output);
		} else {
			addStatusMessage(attacker, ownerSlot, 1, output);
		}
		return specialAction;
	}

	/**
	 * Makes a magic hit on each living enemyTeam unit, then on each living petTeam unit, setting
	 * the target to each unit in turn. The caster's applyEffect is done once, before any hit.
	 */
	private static boolean effect14(Unit attacker, int ownerSlot, Skill skill,
			Unit[] enemyTeam, Unit[] petTeam, Vector output) {
		boolean specialAction = false;
		attacker.applyEffect(skill.duration, 0, skill.amount, 0, 0, 0,
				0, 0, 0, 0, 0, 0, skill.effectType);
		for (int i = 0; i < enemyTeam.length; i++) {
			if (enemyTeam[i] != null && !enemyTeam[i].isDead()) {
				attacker.setTarget(enemyTeam[i], enemyTeam[i].slot);
				applyMagicAttack(attacker, ownerSlot, null, enemyTeam, petTeam,
						output, 1, 0);
			}
		}
		// Checked between the loops: once the enemy hits leave enemyTeam with no living unit, the
		// pets are skipped and the method returns true.
		specialAction = noTargets(attacker, enemyTeam, petTeam);
		if (specialAction)
			return specialAction;
		for (int i = 0; i < petTeam.length; i++) {
			if (petTeam[i] != null && !petTeam[i].isDead()) {
				attacker.setTarget(petTeam[i], petTeam[i].slot);
				applyMagicAttack(attacker, ownerSlot, null, enemyTeam, petTeam,
						output, 1, 0);
			}
		}
		return specialAction;
	}

	/**
	 * A plain chance roll, without rollChance; success adds buff code 4 unless getActionCode is
	 * 16.
	 */
	private static boolean effect15(Unit attacker, int ownerSlot, Skill skill,
			Unit[] enemyTeam, Unit[] petTeam, Vector output) {
		boolean specialAction = false;
		specialAction = noTargets(attacker, enemyTeam, petTeam);
		if (GameContext.rollPercent(skill.chance)
				&& attacker.target.getActionCode() != 16) {
			attacker.target.addBuff(skill.duration, 4,
					skill.rank, 0, 0, attacker.camp,
					attacker.slot);
			addStatusMessage(attacker, ownerSlot, 0, output);
		} else {
			addStatusMessage(attacker, ownerSlot, 1, output);
		}
		return specialAction;
	}

	/**
	 * Applies amount to the caster and adds buff code 1 with extra to the caster itself, then aims
	 * at the caster so the status record names it. None of this depends on noTargets.
	 */
	private static boolean effect16(Unit attacker, int ownerSlot, Skill skill,
			Unit[] enemyTeam, Unit[] petTeam, Vector output) {
		boolean specialAction = false;
		specialAction = noTargets(attacker, enemyTeam, petTeam);
		attacker.applyEffect(skill.duration, 0, skill.amount, 0, 0, 0,
				0, 0, 0, 0, 0, 0, skill.effectType);
		attacker.addBuff(skill.duration, 1, skill.rank,
				skill.extra, 0, attacker.camp, attacker.slot);
		attacker.setTarget(attacker, attacker.slot);
		addStatusMessage(attacker, ownerSlot, 0, output);
		return specialAction;
	}

	/**
	 * executeAction passes selfTeam and allyTeam here, so noTargets checks the caster's own side.
	 * A failed chance roll also sets the fifth value after duration to -100. Both paths put amount
	 * percent of attacker.power in the eleventh place, so amount 50 with power 30 gives 15.
	 */
	private static boolean effect17(Unit attacker, int ownerSlot, Skill skill,
			Unit[] enemyTeam, Unit[] allyTeam, Vector output) {
		boolean specialAction = false;
		specialAction = noTargets(attacker, enemyTeam, allyTeam);
		if (!specialAction) {
			if (!GameContext.rollPercent(skill.chance))
				attacker.applyEffect(skill.duration, 0, -100, 0, 0, -100,
						0, 0, 0, 0, 0, skill.amount * attacker.power / 100,
						skill.effectType);
			else
				attacker.applyEffect(skill.duration, 0, -100, 0, 0, 0,
						0, 0, 0, 0, 0, skill.amount * attacker.power / 100,
						skill.effectType);
			applyMagicAttack(attacker, ownerSlot, skill, enemyTeam, allyTeam,
					output, 1, 0);
		}
		return specialAction;
	}

	/**
	 * Applies amount as the first and second values and extra as the sixth to the caster, and
	 * writes no record.
	 */
	private static boolean effect18(Unit attacker, int ownerSlot, Skill skill,
			Unit[] enemyTeam, Unit[] allyTeam, Vector output) {
		boolean specialAction = false;
		attacker.setTarget(attacker, attacker.slot);
		attacker.target.applyEffect(skill.duration, skill.amount,
				skill.amount, 0, 0, 0, skill.extra, 0, 0, 0, 0, 0,
				skill.effectType);
		return specialAction;
	}

	/**
	 * Adds code 14 to the current target, which the retarget call in chooseAction draws from the
	 * caster's own side.
	 */
	private static boolean effect19(Unit attacker, int ownerSlot, Skill skill,
			Unit[] enemyTeam, Unit[] allyTeam, Vector output) {
		boolean specialAction = false;
		attacker.target.addEffect(skill.duration, 14, skill.rank, skill.amount, 0, attacker.camp, attacker.slot);
		addChangeMessage(attacker, ownerSlot, 0, 0, 1, output);
		return specialAction;
	}

	/**
	 * -amount goes only into the eighth value after duration; effect21 uses the ninth instead.
	 */
	private static boolean effect20(Unit attacker, int ownerSlot, Skill skill,
			Unit[] enemyTeam, Unit[] allyTeam, Vector output) {
		boolean specialAction = false;
		attacker.target.applyEffect(skill.duration, 0, 0, 0, 0, 0, 0, 0, -skill.amount, 0, 0, 0, skill.effectType);
		addChangeMessage(attacker, ownerSlot, 0, 0, 1, output);
		return specialAction;
	}

	private static boolean effect21(Unit attacker, int ownerSlot, Skill skill,
			Unit[] enemyTeam, Unit[] allyTeam, Vector output) {
		boolean specialAction = false;
		attacker.target.applyEffect(skill.duration, 0, 0, 0, 0, 0, 0, 0, 0, -skill.amount, 0, 0, skill.effectType);
		addChangeMessage(attacker, ownerSlot, 0, 0, 1, output);
		return specialAction;
	}

	/**
	 * Puts -amount in the eighth and ninth values and applies them to the current target, not to
	 * the caster as effect42 does.
	 */
	private static boolean effect22(Unit attacker, int ownerSlot, Skill skill,
			Unit[] enemyTeam, Unit[] petTeam, Vector output) {
		boolean specialAction = false;
		attacker.target.applyEffect(skill.duration, 0, 0, 0, 0, 0, 0, 0, -skill.amount, -skill.amount, 0, 0, skill.effectType);
		addChangeMessage(attacker, ownerSlot, 0, 0, 1, output);
		return specialAction;
	}

	/**
	 * Adds code 11 to the caster with amount and extra and writes no record; effect24 differs only
	 * in using code 10.
	 */
	private static boolean effect23(Unit attacker, int ownerSlot, Skill skill,
			Unit[] enemyTeam, Unit[] petTeam, Vector output) {
		boolean specialAction = false;
		attacker.setTarget(attacker, attacker.slot);
		attacker.target.addEffect(skill.duration, 11, skill.rank,
				skill.amount, skill.extra, attacker.camp,
				attacker.slot);
		return specialAction;
	}

	private static boolean effect24(Unit attacker, int ownerSlot, Skill skill,
			Unit[] enemyTeam, Unit[] petTeam, Vector output) {
		boolean specialAction = false;
		attacker.setTarget(attacker, attacker.slot);
		attacker.target.addEffect(skill.duration, 10, skill.rank,
				skill.amount, skill.extra, attacker.camp,
				attacker.slot);
		return specialAction;
	}

	/**
	 * HP change of amount, doubled on a rollMagicCrit, with colorFlag 0 on a crit. The record is
	 * written before changeHp, so the state in it is read before the change.
	 */
	private static boolean effect25(Unit attacker, int ownerSlot, Skill skill,
			Unit[] enemyTeam, Unit[] petTeam, Vector output) {
		boolean specialAction = false;
		int damage = skill.amount;
		if (attacker.rollMagicCrit()) {
			damage *= 2;
			addChangeMessage(attacker, ownerSlot, damage, 0, 0, output);
		} else {
			addChangeMessage(attacker, ownerSlot, damage, 0, 1, output);
		}
		attacker.target.changeHp(damage, output);
		return specialAction;
	}

	/**
	 * Goes through every living unit of both arrays, which are selfTeam and allyTeam when
	 * executeAction calls it, with a separate crit roll for each unit. setTarget receives the
	 * array index as the slot, not unit.slot, so the records name index positions.
	 */
	private static boolean effect26(Unit attacker, int ownerSlot, Skill skill,
			Unit[] enemyTeam, Unit[] allyTeam, Vector output) {
		boolean specialAction = false;
		for (int i = 0; i < enemyTeam.length; i++) {
			if (enemyTeam[i] != null && !enemyTeam[i].isDead()) {
				int damage = skill.amount;
				attacker.setTarget(enemyTeam[i], i);
				if (attacker.rollMagicCrit()) {
					damage *= 2;
					addChangeMessage(attacker, ownerSlot, damage, 0, 0, output);
				} else {
					addChangeMessage(attacker, ownerSlot, damage, 0, 1, output);
				}
				enemyTeam[i].changeHp(damage, output);
			}
		}
		for (int i = 0; i < allyTeam.length; i++) {
			if (allyTeam[i] != null && !allyTeam[i].isDead()) {
				int damage = skill.amount;
				attacker.setTarget(allyTeam[i], i);
				if (attacker.rollMagicCrit()) {
					damage *= 2;
					addChangeMessage(attacker, ownerSlot, damage, 0, 0, output);
				} else {
					addChangeMessage(attacker, ownerSlot, damage, 0, 1, output);
				}
				allyTeam[i].changeHp(damage, output);
			}
		}
		return specialAction;
	}

	/**
	 * Needs a dead target: a living one only gets dispel value 1. For a dead one, resetAction runs
	 * first, then the revive record is written, then changeHp applies amount, doubled on a crit.
	 */
	private static boolean effect27(Unit attacker, int ownerSlot, Skill skill,
			Unit[] enemyTeam, Unit[] petTeam, Vector output) {
		boolean specialAction = false;
		if (!attacker.target.isDead())
			addDispelMessage(attacker, ownerSlot, 1, output);
		else {
			attacker.target.resetAction();
			int damage = skill.amount;
			if (attacker.rollMagicCrit()) {
				damage *= 2;
				addReviveMessage(attacker, ownerSlot, damage, 0, output);
			} else {
				addReviveMessage(attacker, ownerSlot, damage, 1, output);
			}
			attacker.target.changeHp(damage, output);
		}
		return specialAction;
	}

	/**
	 * Adds code 9 to the current target with amount; effect29 adds code 8 the same way.
	 */
	private static boolean effect28(Unit attacker, int ownerSlot, Skill skill,
			Unit[] enemyTeam, Unit[] petTeam, Vector output) {
		boolean specialAction = false;
		attacker.target.addEffect(skill.duration, 9, skill.rank, skill.amount, 0, attacker.camp, attacker.slot);
		addChangeMessage(attacker, ownerSlot, 0, 0, 1, output);
		return specialAction;
	}

	private static boolean effect29(Unit attacker, int ownerSlot, Skill skill,
			Unit[] enemyTeam, Unit[] petTeam, Vector output) {
		boolean specialAction = false;
		attacker.target.addEffect(skill.duration, 8, skill.rank, skill.amount, 0, attacker.camp, attacker.slot);
		addChangeMessage(attacker, ownerSlot, 0, 0, 1, output);
		return specialAction;
	}

	/**
	 * amount percent of the caster's level, doubled on a crit: amount 200 at level 15 gives 30, or
	 * 60 on a crit.
	 */
	private static boolean effect30(Unit attacker, int ownerSlot, Skill skill,
			Unit[] enemyTeam, Unit[] petTeam, Vector output) {
		boolean specialAction = false;
		int power = skill.amount * attacker.level / 100;
		if (attacker.rollMagicCrit()) {
			power *= 2;
			addChangeMessage(attacker, ownerSlot, power, 0, 0, output);
		} else {
			addChangeMessage(attacker, ownerSlot, power, 0, 1, output);
		}
		attacker.target.changeHp(power, output);
		return specialAction;
	}

	/**
	 * Two independent steps. A living target with a nonzero state gets addBuff(1, 0, ...) and a
	 * dispel record. Then a roll of amount percent adds code 16 with extra as the duration
	 * argument, and an amount of 0 or less skips that roll. It always returns false.
	 */
	private static boolean effect31(Unit attacker, int ownerSlot, Skill skill,
			Unit[] enemyTeam, Unit[] petTeam, Vector output) {
		boolean sucked = false;
		if (!attacker.target.isDead() && attacker.target.getState() != 0) {
			attacker.target.addBuff(1, 0, 0, 0, 0, attacker.camp, attacker.slot);
			addDispelMessage(attacker, ownerSlot, 0, output);
		}
		if (skill.amount > 0 && GameContext.rollPercent(skill.amount)) {
			attacker.target.addEffect(skill.extra, 16, 1, 0, 0, attacker.camp, attacker.slot);
			addChangeMessage(attacker, ownerSlot, 0, 0, 1, output);
		}
		return sucked;
	}

	// Picks a random living unit from either group, or null when the first group has none alive.
	private static Unit pickTarget(Unit self, Unit[] allies, Unit[] enemies) {
		Unit target = null;
		boolean noneAlive = true;
		for (int i = 0; i < allies.length; i++)
			if (allies[i] != null && !allies[i].isDead()) {
				noneAlive = false;
				break;
			}
		// Draws until it finds a living unit. Each round picks one array with even odds and a
		// random index in it, so null or dead slots just cost another round. The first array is
		// known to hold a living unit, which is what lets the loop finish.
		while (!noneAlive) {
			if (GameContext.rollPercent(50))
				target = allies[GameContext.randomBetween(0, allies.length - 1)];
			else
				target = enemies[GameContext.randomBetween(0, enemies.length - 1)];
			if (target != null && !target.isDead())
				break;
		}
		return target;
	}

	/**
	 * Packs one log entry as 16 ints in parameter order. Index 4 holds the action or skill id, or
	 * -6, -7 or -8 for records from the helpers, chooseReaction and addStateMessage. Index 5 is
	 * the kind, for example 2 from addStatusMessage, 3 from addChangeMessage, 4 from
	 * addReviveMessage, 5 from addDispelMessage and 11 for self records.
	 */
	public static int[] record(int camp, int slot, int targetCamp,
			int targetSlot, int skillId, int kind, int phaseA,
			int phaseB, int phaseC, int phaseD, int resultCode,
			int colorFlag, int hpChange, int mpChange, int hpAmount,
			int mpAmount) {
		int[] record = new int[16];
		record[0] = camp;
		record[1] = slot;
		record[2] = targetCamp;
		record[3] = targetSlot;
		record[4] = skillId;
		record[5] = kind;
		record[6] = phaseA;
		record[7] = phaseB;
		record[8] = phaseC;
		record[9] = phaseD;
		record[10] = resultCode;
		record[11] = colorFlag;
		record[12] = hpChange;
		record[13] = mpChange;
		record[14] = hpAmount;
		record[15] = mpAmount;
		return record;
	}

	/**
	 * Sets the unit's action and target for its next turn and returns true when no valid target
	 * exists. A unit that cannot act either attacks at random in state 4 or idles with -4. A unit
	 * that can act draws a random plain attack or skill, and the switches below then set the
	 * target that the chosen id or effectType needs.
	 */
	public static boolean chooseAction(Unit unit, int slot, Unit[] selfTeam,
			Unit[] enemyTeam, Unit[] allyTeam, Unit[] petTeam,
			Vector output) {
		if (!unit.canAct()) {
			// In state 4 the unit makes a plain attack (-1) at a random side. It needs a living
			// unit in both selfTeam and enemyTeam; otherwise the method returns true.
			if (unit.getState() == 4) {
				Unit ownTarget = pickTarget(unit, selfTeam, allyTeam);
				Unit enemyTarget = pickTarget(unit, enemyTeam, petTeam);
				if (ownTarget == null || enemyTarget == null)
					return true;
				else {
					unit.setAction(-1);
					int ownCount = 0;
					int enemyCount = 0;
					for (int i = 0; i < selfTeam.length; i++)
						if (selfTeam[i] != null && !selfTeam[i].isDead())
							ownCount++;
					for (int i = 0; i < allyTeam.length; i++)
						if (allyTeam[i] != null && !allyTeam[i].isDead())
							ownCount++;
					for (int i = 0; i < enemyTeam.length; i++)
						if (enemyTeam[i] != null && !enemyTeam[i].isDead())
							enemyCount++;
					for (int i = 0; i < petTeam.length; i++)
						if (petTeam[i] != null && !petTeam[i].isDead())
							enemyCount++;
					// The chance of choosing selfTeam/allyTeam is proportional to their living count.
					// For example, 3 living against 1 gives 3 * 100 / 4 = 75 percent. Both counts
					// are at least 1 here, because the two pickTarget checks above succeeded.
					if (GameContext.rollPercent(
							ownCount * 100 / (ownCount + enemyCount)))
						retarget(unit, selfTeam, allyTeam);
					else
						retarget(unit, enemyTeam, petTeam);
				}
				// Returns before the targeting switch below, so the -1 action keeps whatever
				// target the retarget call above left.
				return false;
			} else {
				// Any other state that stops action makes the unit idle with -4 while an enemy is
				// alive.
				if (pickTarget(unit, enemyTeam, petTeam) == null)
					return true;
				else
					unit.setAction(-4);
				return false;
			}
		} else {
			int skillIndex;
			// Draws an index from -1 to the last skill. -1 ends the loop as a plain attack; a
			// skill is kept only when analyze leaves result[0] other than 1, and otherwise the
			// loop draws again.
			do {
				skillIndex = GameContext.randomBetween(-1,
						unit.skillIds.length - 1);
				if (skillIndex < 0) {
					unit.setAction(skillIndex);
					break;
				}
				int[] result = analyze(unit, unit.skillIds[skillIndex]);
				if (result[0] != 1) {
					unit.setAction(unit.skillIds[skillIndex]);
					break;
				}
			} while (true);
		}
		boolean error = false;
		boolean special = false;
		// Built-in actions: -1 and -2 aim at the enemy side, while -3 and -4 clear the target. All
		// four set special, so the skill switch is skipped.
		switch (unit.skillId) {
		case -1:
			error = retarget(unit, enemyTeam, petTeam);
			special = true;
			break;
		case -2:
			error = retarget(unit, enemyTeam, petTeam);
			special = true;
			break;
		case -3:
			unit.setTarget(null, -1);
			special = true;
			break;
		case -4:
			unit.setTarget(null, -1);
			special = true;
			break;
		}
		// Sets the target for each effectType, in line with result[3] from analyze. Only retarget
		// calls on enemyTeam and petTeam assign error, so a skill aimed at the caster's own side
		// never makes this method return true.
		if (!special && !error) {
			Skill skill = Skill.byId(unit.skillId);
			switch (skill.effectType) {
			case 1:
				if (skill.extra == 0) {
					unit.setTarget(null, -1);
				} else {
					error = retarget(unit, enemyTeam, petTeam);
				}
				break;
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				error = retarget(unit, enemyTeam, petTeam);
				break;
			case 8:
				unit.setTarget(null, -1);
				break;
			case 9:
				error = retarget(unit, enemyTeam, petTeam);
				break;
			case 10:
				if (skill.extra == 0) {
					unit.setTarget(null, -1);
				} else {
					error = retarget(unit, enemyTeam, petTeam);
				}
				break;
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
				error = retarget(unit, enemyTeam, petTeam);
				break;
			case 16:
			case 17:
				unit.setTarget(null, -1);
				break;
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
				retarget(unit, selfTeam, allyTeam);
				break;
			case 26:
				unit.setTarget(null, -1);
				break;
			case 27:
				// A dead ally is the target. With none, a living ally only gets the failure message.
				for (int i = 0; i < selfTeam.length + allyTeam.length; i++) {
					Unit ally = i < selfTeam.length ? selfTeam[i] : allyTeam[i - selfTeam.length];
					if (unit.target == null && ally != null && ally.isDead())
						unit.setTarget(ally, ally.slot);
				}
				retarget(unit, selfTeam, allyTeam);
				break;
			case 28:
			case 29:
			case 30:
			case 31:
				retarget(unit, selfTeam, allyTeam);
				break;
			case 32:
			case 33:
			case 34:
			case 36:
			case 37:
			case 38:
			case 39:
			case 40:
			case 47:
				error = retarget(unit, enemyTeam, petTeam);
				break;
			case 35:
			case 41:
			case 42:
			case 43:
			case 44:
			case 46:
			case 48:
				unit.setTarget(null, -1);
				break;
			case 45:
			case 49:
			case 50:
			case 51:
				retarget(unit, selfTeam, allyTeam);
				break;
			}
		}
		return error;
	}

	/**
	 * Applies the loss from state 1 or 3 to the unit, then returns true when enemyTeam has no
	 * living unit. The source comes from action-slot entries 5 and 6 through unitAt, and the loss
	 * is entry 3 percent of the source's level, at least 1: level 40 with 25 gives -10. State 1
	 * takes it from HP and state 3 from MP.
	 */
	public static boolean chooseReaction(Unit unit, int slot, Unit[] selfTeam,
			Unit[] enemyTeam, Unit[] allyTeam, Unit[] petTeam,
			Vector output) {
		if (unit.getState() == 1) {
			int[] args = unit.getActionSlot();
			Unit source = Skill.unitAt(args[5], args[6]);
			int damage = source.level * args[3] / 100;
			if (damage <= 0) {
				damage = -1;
			} else {
				damage = -damage;
			}
			unit.changeHp(damage, output);
			output
					.addElement(record(unit.camp, slot,
							unit.camp, slot, -7, 11, 1, 0, 1,
							0, unit.getState(), 1, damage, 0, 0, 0));
			// After the HP loss, isBlocked ends the method early, and the check then looks at the
			// unit's own side instead of enemyTeam.
			if (unit.isBlocked()) {
				if (pickTarget(unit, selfTeam, allyTeam) == null)
					return true;
				return false;
			}
		} else if (unit.getState() == 3) {
			int[] args = unit.getActionSlot();
			Unit source = Skill.unitAt(args[5], args[6]);
			int damage = source.level * args[3] / 100;
			if (damage <= 0) {
				damage = -1;
			} else {
				damage = -damage;
			}
			unit.addMp(damage);
			output
					.addElement(record(unit.camp, slot,
							unit.camp, slot, -7, 11, 1, 0, 1,
							0, unit.getState(), 1, 0, damage, 0, 0));
		}
		Unit target = pickTarget(unit, enemyTeam, petTeam);
		if (target == null)
			return true;
		else
			return false;
	}

	/**
	 * Returns true when teamA has no living unit. A unit that already has a target keeps it, even
	 * a dead one, and the drawn unit is discarded; executeAction replaces a dead target at the
	 * start of the turn.
	 */
	private static boolean retarget(Unit caster, Unit[] teamA, Unit[] teamB) {
		boolean none = false;
		Unit newTarget = pickTarget(caster, teamA, teamB);
		if (newTarget != null) {
			if (caster.target == null) {
				caster.setTarget(newTarget, newTarget.slot);
			}
		} else {
			none = true;
		}
		return none;
	}

	/**
	 * Same test as retarget without setting any target: true exactly when teamA has no living
	 * unit.
	 */
	private static boolean noTargets(Unit unit, Unit[] teamA, Unit[] teamB) {
		boolean none = false;
		Unit target = pickTarget(unit, teamA, teamB);
		if (target == null)
			none = true;
		return none;
	}

	/**
	 * Builds a display name. Ids with no loaded skill are looked up as built-in actions. For
	 * skills, needId appends rank with no separator, and when a unit is given, type 1 appends the
	 * MP cost on the same line while type 2 puts a labeled cost on a new line. Other types add
	 * nothing.
	 */
	public static String describe(Unit unit, int id, byte type,
			boolean needId) {
		String name;
		Skill skill = Skill.byId(id);
		if (skill == null) {
			int index = -id - 1;
			// A non-negative id gives a negative index and any id below -8 runs past the array;
			// both return an empty string.
			if (index < 0 || index >= ACTION_NAMES.length)
				return "";
			name = Skill.ACTION_NAMES[-id - 1];
		} else {
			name = skill.name;
			if (needId)
				name = new StringBuffer().append(name).append(skill.rank)
						.toString();
			if (unit != null)
				switch (type) {
				case 1:
					name = new StringBuffer().append(name).append(" ").append(
							skill.getPower(unit)).append("MP").toString();
					break;
				case 2:
					name = new StringBuffer().append(name).append(
							"\n\u6d88\u8017\u9b54\u6cd5\uff1a").append(
							skill.getPower(unit)).append("MP").toString();
					break;
				}
		}
		return name;
	}

	/**
	 * Rates whether the unit can use a skill now and what kind of target it needs. A unit that is
	 * not able to act always gets result[0] = 1 and result[3] = 9. For a real skill, result[1] is
	 * the cooldown from getCooldown, and result[0] becomes 1 whenever it is positive or MP falls short.
	 * result[2] is how much MP is missing when getPower exceeds the unit's MP. result[3] is a target
	 * code per effectType, and it has to stay in line with the targeting switch in chooseAction.
	 */
	public static int[] analyze(Unit unit, int skillId) {
		int[] result = new int[4];
		Skill skill;
		boolean special = false;
		result[0] = 0;
		if (!unit.canAct()) {
			result[0] = 1;
			result[1] = 0;
			result[2] = 0;
			result[3] = 9;
			return result;
		} else {
			// 9 is the default, left in place for any id or effectType that the switches below do
			// not list.
			result[3] = 9;
			switch (skillId) {
			case -5:
				special = true;
				result[3] = 0;
				break;
			case -4:
				special = true;
				result[3] = 9;
				break;
			case -3:
				special = true;
				result[3] = 9;
				break;
			case -2:
				special = true;
				result[3] = 1;
				break;
			case -1:
				special = true;
				result[3] = 0;
				break;
			}
			if (!special) {
				skill = Skill.byId(skillId);
				// A positive cooldown marks the skill unusable but does not return, so the MP
				// check still runs and a skill can report both a cooldown and missing MP.
				int cooldown = unit.getCooldown(skillId);
				if (cooldown > 0) {
					result[0] = 1;
					result[1] = cooldown;
				} else {
					result[1] = 0;
				}
				// When MP falls short, the method returns here with result[0] = 1 and result[3] = 9,
				// before the effectType switch runs. For example, power 30 against 18 MP gives
				// result[2] = 12.
				if (skill.getPower(unit) > unit.mp) {
					result[0] = 1;
					result[2] = skill.getPower(unit) - unit.mp;
					result[3] = 9;
					return result;
				} else {
					// effectType 27 alone gets code 2, and 45, 49, 50 and 51 alone get code 3. A
					// type missing from the list, such as 43, keeps the default 9.
					switch (skill.effectType) {
					case 1:
						if (skill.extra == 0) {
							result[3] = 9;
						} else {
							result[3] = 0;
						}
						break;
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
						result[3] = 0;
						break;
					case 8:
						result[3] = 9;
						break;
					case 9:
						result[3] = 0;
						break;
					case 10:
						if (skill.extra == 0) {
							result[3] = 9;
						} else {
							result[3] = 0;
						}
						break;
					case 11:
					case 12:
					case 13:
						result[3] = 0;
						break;
					case 14:
						result[3] = 9;
						break;
					case 15:
						result[3] = 0;
						break;
					case 16:
						result[3] = 9;
						break;
					case 17:
						result[3] = 0;
						break;
					case 18:
						result[3] = 9;
						break;
					case 19:
					case 20:
					case 21:
					case 22:
						result[3] = 1;
						break;
					case 23:
					case 24:
						result[3] = 9;
						break;
					case 25:
						result[3] = 1;
						break;
					case 26:
						result[3] = 9;
						break;
					case 27:
						result[3] = 2;
						break;
					case 28:
					case 29:
					case 30:
					case 31:
						result[3] = 1;
						break;
					case 32:
					case 33:
					case 34:
					case 36:
					case 37:
					case 38:
					case 39:
					case 40:
					case 47:
						result[3] = 0;
						break;
					case 35:
					case 41:
					case 42:
					case 44:
					case 46:
					case 48:
						result[3] = 9;
						break;
					case 45:
					case 49:
					case 50:
					case 51:
						result[3] = 3;
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Reads a skill count, then for each skill a header (category, a UTF name and five bytes) and
	 * a level count. It builds one Skill per level that shares the header, and readFrom reads that
	 * level's own record. Any exception ends loading silently and keeps the levels already stored,
	 * so a truncated table leaves SKILLS partly filled.
	 */
	public static void load(byte[] data) {
		ByteArrayInputStream source = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(source);
		try {
			short totalSkills = in.readShort();
			for (int i = 0; i < totalSkills; i++) {
				byte category = in.readByte();
				String name = in.readUTF();
				byte effectType = in.readByte();
				byte targetKind = in.readByte();
				byte tier = in.readByte();
				byte element = in.readByte();
				byte flags = in.readByte();
				// levels is a signed byte, so a stored count above 127 reads as negative and that
				// skill gets no level; totalSkills is a signed short and behaves the same way.
				byte levels = in.readByte();
				for (int level = 0; level < levels; level++) {
					Skill skill = new Skill(category, name, effectType,
							targetKind, tier, element, flags);
					int id = skill.readFrom(in);
					SKILLS.put(new Integer(id), skill);
				}
			}
		} catch (Exception e) {
		}
	}
}
