/*
 * Writes a player record field by field with DataOutputStream, loads it into a fresh Player, and
 * checks the state derived from it: worn equipment with summed stat bonuses, bag lists, the static
 * GameContext tables, pets and titles. It also tests the streams that readActions and
 * readBuffChanges parse, and the way addItem, findItem and undoItem keep the bag. The helper
 * writers must follow the reader's field order exactly, because one missing or extra write shifts
 * every field after it.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class PlayerTest {
	private Player player;

	/**
	 * Writes one equipment item: a count byte for its bonus list, then one type byte and one short
	 * amount for each bonus.
	 */
	private static void equip(DataOutputStream o, int id, int serial, int slot, int[][] bonuses) throws IOException {
		o.writeInt(id);
		o.writeInt(serial);
		o.writeUTF("Blade" + serial);
		o.writeByte(0);
		o.writeByte(1);//min level
		o.writeByte(2);//grade
		o.writeByte(slot);
		o.writeShort(50);
		o.writeShort(40);//durability
		o.writeInt(300);
		o.writeByte(0x81);//quality 1, bound
		o.writeByte(3);//enhance
		o.writeByte(bonuses.length);
		for (int i = 0; i < bonuses.length; i++) {
			o.writeByte(bonuses[i][0]);
			o.writeShort(bonuses[i][1]);
		}
		o.writeInt(0);
		o.writeUTF(" ");
	}

	/**
	 * Writes one pet. The loyalty int is the last field, and the exp int is the one the
	 * readActions test later adds 5 to.
	 */
	private static void pet(DataOutputStream o, int id, String name, int loyalty) throws IOException {
		o.writeInt(id);
		o.writeUTF(name);
		o.writeShort(3);//kind
		o.writeShort(5);//level
		for (int i = 0; i < 4; i++) {
			o.writeShort(8);
		}
		o.writeInt(30);
		o.writeInt(20);
		o.writeInt(100);//exp
		o.writeInt(7);
		o.writeInt(6);
		o.writeInt(loyalty);
	}

	/**
	 * The record ends with the pet list, the active pet id and two titles, which load reads as the
	 * honor title and then the rank title.
	 */
	private static byte[] record() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bos);
		o.writeByte(12);//gender
		o.writeShort(1);//look
		o.writeByte(0);
		o.writeShort(10);//playerLevel
		o.writeInt(500);
		o.writeInt(600);
		o.writeInt(1000);//gold
		o.writeInt(5);
		o.writeShort(10);//baseStats 0-3
		o.writeShort(11);
		o.writeShort(12);
		o.writeShort(13);
		o.writeLong(0L);
		o.writeInt(100);
		o.writeInt(50);
		o.writeShort(2);
		o.writeByte(4);//attributePoints
		o.writeLong(0x0102030405L);
		// A count of 2 followed by skill ids 101 and 201 becomes skillIds {101, 201}.
		o.writeShort(2);
		o.writeShort(101);
		o.writeShort(201);
		for (int i = 0; i < 8; i++) {
			o.writeShort(i);
		}
		o.writeShort(1);
		// Type 3 appears twice, with 5 and 1, so bonusOf(3) returns their sum, 6.
		equip(o, 300, 1, 2, new int[][]{{3, 5}, {7, 4}, {3, 1}});
		o.writeShort(1);//bag
		o.writeByte(9);
		o.writeInt(20);
		o.writeUTF("Potion");
		o.writeByte(1);
		o.writeByte(0);
		o.writeInt(50);
		o.writeByte(3);
		o.writeShort(1);//special
		o.writeInt(7);
		o.writeInt(0);
		o.writeUTF("Key");
		o.writeByte(0x80);
		o.writeByte(1);
		o.writeShort(1);//quest
		o.writeUTF("Letter");
		o.writeByte(2);
		o.writeShort(1);//equipment in the bag
		equip(o, 301, 2, 4, new int[0][]);
		o.writeByte(1);//entries
		o.writeInt(77);
		o.writeUTF("door");
		o.writeShort(4);
		o.writeByte(1);//names
		o.writeInt(78);
		o.writeUTF("Guard");
		// Nine hotkey shorts where only index 2 is nonzero. The zeros are not stored, so hotkeys
		// ends up with the single entry KEY_NUM1 + 2 mapped to 201.
		for (int i = 0; i < 9; i++) {
			o.writeShort(i == 2 ? 201 : 0);
		}
		// Sixteen bytes 0 to 15 are read as pairs, so entry 7 gets type 14 and slot 15, which are
		// the values asserted for quickBarTypes[7] and quickBarSlots[7].
		for (int i = 0; i < 16; i++) {
			o.writeByte(i);
		}
		o.writeUTF("Hero");
		o.writeUTF("Nick");
		o.writeByte(1);
		o.writeByte(4);//skillPoints
		o.writeByte(2);
		pet(o, 41, "Rex", 50);
		pet(o, 42, "Tom", 90);
		// Picks Rex, id 41, out of the two pets written above.
		o.writeInt(41);//active pet
		o.writeUTF("Brave");
		o.writeUTF("Captain");
		return bos.toByteArray();
	}

	@Before
	public void load() throws IOException {
		GameContext.defaultSheets[1] = SpriteSheet.readSpriteSheet(null, null, true);
		GameContext.offline = true;
		player = new Player(null, (short)0, (short)0);
		player.load("Ann", record(), false);
	}

	@Test
	public void loadReadsTheWholeRecord() {
		assertEquals("Captain", player.rankTitle);
		assertEquals("Brave", player.honorTitle);
		assertEquals(41, player.pet.petId);
		assertEquals("Rex", player.pet.name);
		assertEquals(100, player.pet.exp);
		assertEquals(2, player.petTable.size());
		assertEquals(12, player.gender);
		assertEquals(1000, player.gold);
		assertEquals(1, player.battleSkillPoints);
		assertArrayEquals(new byte[]{5, 4, 3, 2}, player.statBytes);
		assertArrayEquals(new short[]{101, 201}, player.skillIds);
		assertEquals("Hero", player.title);
		assertEquals(4, player.skillPoints);
	}

	@Test
	public void loadEquipsItemsWithTheirBonuses() {
		Item blade = player.equipment[2];
		assertEquals(1, blade.serial);
		assertEquals(6, blade.bonusOf((byte)3));
		assertEquals(1, blade.quality);
		assertTrue(blade.bound);
		assertNull(blade.description);
		// Only slot 2 is filled by the record. An empty slot still holds an Item, and its category
		// is -1.
		assertEquals(-1, player.equipment[0].category);
		// strength is baseStats[0] plus the item's type-3 bonuses; defence its type 7
		assertEquals(10 + 6, player.stats[0]);
		// Defence has no base value in the record, so it equals the single type-7 bonus of 4.
		assertEquals(4, player.stats[6]);
	}

	@Test
	public void loadFillsBagListsAndGameTables() {
		assertEquals(2, player.bagItems.size());
		// special items share the bag list
		Item key = new Item((byte)2);
		key.itemId = 7;
		assertEquals("Key", player.findItem(key, false).name);
		Item potion = player.findItem(bagItem(9, 0), false);
		assertEquals(3, potion.count);
		assertArrayEquals(new int[]{0, 50}, potion.extra);
		assertEquals("Letter", ((Item)player.questItems.elementAt(0)).name);
		assertEquals(2, ((Item)player.equipmentItems.elementAt(0)).serial);
		// The entries block maps id 77 to an Object[] holding the Short 4 and the string "door".
		Object[] entry = (Object[])GameContext.records.get(new Integer(77));
		assertEquals(new Short((short)4), entry[0]);
		assertEquals("door", entry[1]);
		assertEquals("Guard", GameContext.names.get(new Integer(78)));
		assertEquals(new Short((short)201), GameContext.hotkeys.get(new Integer(GameContext.KEY_NUM1 + 2)));
		assertEquals(1, GameContext.hotkeys.size());
		assertEquals(14, GameContext.quickBarTypes[7]);
		assertEquals(15, GameContext.quickBarSlots[7]);
	}

	/**
	 * The stream copies only what has been written so far, which is why the test can reset and
	 * reuse the same buffer.
	 */
	private static DataInputStream stream(ByteArrayOutputStream bos) {
		return new DataInputStream(new ByteArrayInputStream(bos.toByteArray()));
	}

	@Test
	public void readActionsAppliesChangesAndReportsThem() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bos);
		// A count of 6 actions, each an opcode byte followed by its own payload. For example, byte
		// 6 with 250 adds gold (1000 becomes 1250), and byte 44 with pet 41 and -40 brings Rex's
		// loyalty from 50 down to 10.
		o.writeByte(6);
		o.writeByte(1);
		o.writeInt(13);
		o.writeByte(6);
		o.writeInt(250);
		o.writeByte(4);
		o.writeInt(14);
		o.writeByte(44);
		o.writeInt(41);
		o.writeInt(-40);
		o.writeByte(61);
		o.writeUTF("Major");
		o.writeByte(62);
		o.writeUTF("Bold");
		// Set so the test can see the loyalty drop take the pet out of battle.
		GameContext.inBattle = true;
		Vector records = player.readActions(stream(bos));
		assertEquals(13, player.gender);
		assertEquals(1250, player.gold);
		assertEquals(14, player.playerLevel);
		assertEquals(10, player.pet.loyaltyPoints);
		assertEquals("Rex 的忠诚度变为叛逆\nRex 无法跟随和战斗了Rex 无法参加战斗了", GameContext.message);
		assertFalse(GameContext.inBattle);
		assertEquals("Major", player.rankTitle);
		assertEquals("Bold", player.honorTitle);
		// Only four of the six actions produce records: the gender change does not, and the
		// loyalty change is reported through the message instead.
		assertEquals(4, records.size());
		assertArrayEquals(new int[]{6, 250}, (int[])records.elementAt(0));
		// Level goes from 10 to 14, so the record holds the gain of 4, not the new level.
		assertArrayEquals(new int[]{4, 4}, (int[])records.elementAt(1));
		assertEquals("荣誉：Major", records.elementAt(2));
		assertEquals("称号：Bold", records.elementAt(3));
		// a pet update is kept while the player has no skill points
		player.skillPoints = 0;
		bos.reset();
		o.writeByte(1);
		o.writeByte(41);
		o.writeInt(41);
		o.writeInt(5);
		records = player.readActions(stream(bos));
		// Exp 100 plus the 5 sent gives 105.
		assertArrayEquals(new int[]{19, 105}, (int[])records.elementAt(0));
	}

	@Test
	public void readBuffChangesAddsAndRemovesBuffs() throws IOException {
		int strength = player.stats[0];
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bos);
		// One change for skill 900 that adds 3 to strength. The second stream repeats the skill id
		// with -1 in place of 8, which empties the slot and removes the 3 again.
		o.writeByte(1);
		o.writeInt(900);
		o.writeByte(8);
		o.writeInt(3);
		player.readBuffChanges(stream(bos));
		assertEquals(900, player.buffSlots[0].skillId);
		assertEquals(strength + 3, player.stats[0]);
		bos.reset();
		o.writeByte(1);
		o.writeInt(900);
		o.writeByte(-1);
		o.writeInt(0);
		player.readBuffChanges(stream(bos));
		assertNull(player.buffSlots[0]);
		assertEquals(strength, player.stats[0]);
	}

	private static Item bagItem(int id, int count) {
		Item item = new Item((byte)0);
		item.itemId = id;
		item.count = (short)count;
		return item;
	}

	@Test
	public void addItemStacksByIdAndRemovesAtZero() {
		player.addItem(bagItem(5, 2));
		Item stack = player.findItem(bagItem(5, 0), false);
		// Same id, so the 3 is added to the existing stack object and gives 5. Subtracting 5
		// brings the count to zero and removes the stack.
		player.addItem(bagItem(5, 3));
		assertSame(stack, player.findItem(bagItem(5, 0), false));
		assertEquals(5, stack.count);
		player.addItem(bagItem(5, -5));
		assertNull(player.findItem(bagItem(5, 0), false));
	}

	@Test
	public void addItemKeepsEquipmentApartBySerial() {
		Item first = new Item((byte)3);
		first.itemId = 301;
		first.serial = 3;
		// Equipment with the same item id is still kept apart: serial 3 is added next to serial 2
		// from the record, and a count of -1 on serial 2 removes only that item.
		player.addItem(first);
		assertEquals(2, player.equipmentItems.size());
		Item gone = new Item((byte)3);
		gone.itemId = 301;
		gone.serial = 2;
		gone.count = -1;
		player.addItem(gone);
		assertEquals(1, player.equipmentItems.size());
		assertSame(first, player.equipmentItems.elementAt(0));
		// worn equipment is found by serial too
		Item worn = new Item((byte)3);
		worn.itemId = 300;
		worn.serial = 1;
		assertSame(player.equipment[2], player.findItem(worn, false));
	}

	@Test
	public void undoItemTakesBackGoldAndItems() {
		Item gold = new Item((byte)99);
		gold.value = 400;
		// The gold category takes value 400 off the 1000 loaded.
		player.undoItem(gold);
		assertEquals(600, player.gold);
		Item potions = bagItem(9, 2);
		player.undoItem(potions);
		assertEquals(1, player.findItem(potions, false).count);
		// The bag stack drops from 3 to 1, while the item passed in keeps its own count of 2.
		assertEquals(2, potions.count);
	}
}
