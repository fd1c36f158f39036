// A plain stand-in for the game's server (not the real server): the small world it answers from.
package stub;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import unnamed.DataPacket;

/**
 * One map with blocked tiles and two monster triggers, two other characters (one with a pet),
 * one ground item, two monster kinds and the player's record, all built at start. The records
 * are written in the layouts the client's readers expect (Player.load, Skill.load,
 * Sprite.readFromStream, Actor.load, Player.readActions).
 */
public class World{
	public static final int TILE = 16;
	public static final int WIDTH = 30;
	public static final int HEIGHT = 24;
	public static final int START_X = 6 * TILE;
	public static final int START_Y = 6 * TILE;
	public static final int PET_ID = 7001;
	public static final short SKILL_STRIKE = 101;
	public static final short SKILL_GAZE = 201;
	public static final short SCRIPT_TYPE = 7;//its descriptor's high bits name record 30001

	//monster kinds: kind, level, stamina, strength, intelligence, agility, drop item id
	public static final int[][] KINDS = { { 1, 3, 8, 7, 4, 6, 4 }, { 2, 5, 10, 10, 3, 8, 5 } };
	public static final String[] KIND_NAMES = { "Teal Slime", "Cave Mole" };
	public static final String[] DROP_NAMES = { "Slime Gel", "Mole Claw" };

	//triggers: owner id, kind, cell x, cell y, sight (half tiles), radius (half tiles), bounds x, y, w, h
	public static final int[][] TRIGGERS = { { 5001, 1, 12, 4, 8, 2, 0, 0, 0, 0 }, { 5002, 2, 22, 18, 10, 3, 16, 13, 13, 10 } };
	public static final int[][] TRIGGER_PATHS = { { 12, 4, 15, 4 }, { 22, 18, 22, 21, 26, 21 } };

	//the walker's two waypoints and the other character (pixels), the ground item (tiles)
	public static final int WALKER_ID = 2001;
	public static final int[][] WALKER_POINTS = { { 256, 112 }, { 256, 208 } };
	public static final int IDLE_ID = 2002;
	public static final int IDLE_X = 112, IDLE_Y = 160;
	public static final int ITEM_ID = 3001;
	public static final int ITEM_CELL_X = 9, ITEM_CELL_Y = 7;

	public static byte[] blocked;
	public static byte[] triggers;
	public static byte[] skills;
	public static byte[] record;
	public static File resDir;

	public static void build(File res) throws IOException{
		resDir = res;
		blocked = new byte[WIDTH * HEIGHT];
		for(int y = 0; y < HEIGHT; y++){
			for(int x = 0; x < WIDTH; x++){
				boolean wall = x == 0 || y == 0 || x == WIDTH - 1 || y == HEIGHT - 1;
				wall |= y == 12 && x >= 5 && x <= 14;//a wall south of the start
				wall |= x == 20 && y >= 3 && y <= 9;//a wall to the east
				wall |= x >= 24 && x <= 26 && y >= 16 && y <= 18;//a pond
				blocked[y * WIDTH + x] = (byte)(wall ? 1 : 0);
			}
		}
		triggers = buildTriggers();
		skills = buildSkills();
		record = buildRecord();
	}

	public static int kindIndex(int kind){
		for(int i = 0; i < KINDS.length; i++){
			if(KINDS[i][0] == kind)
				return i;
		}
		return -1;
	}

	private static byte[] buildTriggers() throws IOException{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bos);
		o.writeByte(TRIGGERS.length);
		for(int i = 0; i < TRIGGERS.length; i++){
			int[] t = TRIGGERS[i];
			ints(o, t[0]);
			shorts(o, t[1]);//the monster kind it shows
			o.writeByte(0x81);//solid and active
			shorts(o, 120 + 40 * i);//range
			bytes(o, t[2], t[3], i, t[4] << 3 | t[5]);//cell x, cell y, variant, sight << 3 | radius
			bytes(o, t[6], t[7], t[8], t[9]);//bounds
			int[] p = TRIGGER_PATHS[i];
			o.writeByte(p.length / 2);
			for(int j = 0; j < p.length; j += 2)
				o.writeShort(p[j] << 8 | p[j + 1]);
			bytes(o, 1, 1);//one attribute: key 1, the encounter's monster kind
			shorts(o, t[1]);
		}
		return bos.toByteArray();
	}

	private static byte[] buildSkills() throws IOException{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bos);
		o.writeShort(2);
		//an attack: effectType 1, two hits (amount) on fresh targets (extra 0)
		writeSkill(o, 0, "Twin Strike", 1, SKILL_STRIKE, 1, 2, 0, 1, 8, 2, 100);
		//a status: effectType 13, petrifies for duration rounds at chance percent
		writeSkill(o, 1, "Stone Gaze", 13, SKILL_GAZE, 2, 0, 0, 3, 10, 3, 60);
		return bos.toByteArray();
	}

	private static void writeSkill(DataOutputStream o, int category, String name, int effectType, short id, int rank,
			int amount, int extra, int duration, int mp, int cooldown, int chance) throws IOException{
		o.writeByte(category);
		o.writeUTF(name);
		bytes(o, effectType, 0, 1, 0, 0, 1);//effectType, targetKind, tier, element, flags, one level
		shorts(o, id);
		o.writeByte(rank);
		ints(o, amount, extra);
		o.writeByte(duration);
		shorts(o, mp);
		bytes(o, cooldown, chance);
	}

	private static byte[] buildRecord() throws IOException{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bos);
		o.writeByte(5);//gender
		shorts(o, 0);//look: male
		o.writeByte(0);//birth count
		shorts(o, 5);//player level, the level the stats are computed at
		ints(o, 100, 300, 250, 12);//max energy, max health, gold, honor
		shorts(o, 12, 10, 14, 8);//strength, agility, stamina, intelligence
		o.writeLong(120L);//experience
		ints(o, 150, 70);//hp, mp
		shorts(o, 3);//attribute
		o.writeByte(60);//attribute points
		o.writeLong(5L << 32 | 4 << 24 | 3 << 16 | 2 << 8 | 1);//battle skill points 5, stat bytes 1..4
		shorts(o, 2, SKILL_STRIKE, SKILL_GAZE);
		shorts(o, 10, 5, 0, 0, 0, 0, 0, 0);//proficiencies
		shorts(o, 2);//equipment worn
		writeEquip(o, 501, 90001, "Bronze Sword", 1, 0, 100, 80, 120, 1, 2, new int[]{ 5, 6, 3, 2 }, "A plain blade.");
		writeEquip(o, 502, 90002, "Leather Vest", 1, 1, 60, 60, 80, 0x80, 0, new int[]{ 7, 4, 1, 3 }, "");
		shorts(o, 3);//bag items
		writeBagItem(o, 1, 10, "Herb", 0, 40, 3);
		writeBagItem(o, 2, 15, "Tonic", 1, 20, 2);
		writeBagItem(o, 3, 5, "Old Map", -1, 0, 1);
		shorts(o, 1);//special items: id, value, name, flags, count
		ints(o, 101, 50);
		o.writeUTF("Town Scroll");
		o.write(new byte[]{ 0, 1 });
		shorts(o, 1);//quest items: name, count
		o.writeUTF("Sealed Letter");
		o.writeByte(1);
		shorts(o, 1);//equipment in the bag
		writeEquip(o, 503, 90003, "Iron Helm", 3, 2, 50, 50, 60, 2, 0, new int[]{ 7, 2 }, "Spare helm.");
		o.writeByte(2);//script records: key, text, value; 30001 is retired with script type 7
		ints(o, 30001);
		o.writeUTF("Hunt the Cave Mole");
		shorts(o, 1);
		ints(o, 30002);
		o.writeUTF("Bring the letter to Borin");
		shorts(o, 0);
		o.writeByte(2);//names
		ints(o, WALKER_ID);
		o.writeUTF("Lina");
		ints(o, IDLE_ID);
		o.writeUTF("Borin");
		shorts(o, SKILL_STRIKE, SKILL_GAZE, 0, 0, 0, 0, 0, 0, 0);//hotkeys
		o.write(new byte[]{ 1, 0, 1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0 });//quick bar: (type, slot) pairs
		o.writeUTF("Wanderer");//title
		o.writeUTF("Rookie");//nickname
		o.write(new byte[]{ 1, 2, 1 });//server flag, skill points (at least the number of pets), pets
		ints(o, PET_ID);
		o.writeUTF("Pebble");
		shorts(o, 2, 4, 8, 9, 10, 6);//kind (a Cave Mole), level, strength, agility, stamina, intelligence
		ints(o, 90, 30, 40, 80, 60, 55);//hp, mp, exp, vitality, energy, loyalty points ("normal": fights, joins battles)
		ints(o, PET_ID);//the active pet
		o.writeUTF("Brave");//honor title
		o.writeUTF("Private");//rank title
		return bos.toByteArray();
	}

	private static void shorts(DataOutputStream o, int... values) throws IOException{
		for(int i = 0; i < values.length; i++)
			o.writeShort(values[i]);
	}

	private static void bytes(DataOutputStream o, int... values) throws IOException{
		for(int i = 0; i < values.length; i++)
			o.writeByte(values[i]);
	}

	private static void ints(DataOutputStream o, int... values) throws IOException{
		for(int i = 0; i < values.length; i++)
			o.writeInt(values[i]);
	}

	/**
	 * A Player.readItem type 3 record; bonuses are (type, value) pairs.
	 */
	private static void writeEquip(DataOutputStream o, int id, int serial, String name, int minLevel, int slot, int maxDur,
			int dur, int value, int flags, int enhance, int[] bonuses, String text) throws IOException{
		ints(o, id, serial);
		o.writeUTF(name);
		bytes(o, 0, minLevel, 1, slot);//unused, minimum level, grade, slot
		shorts(o, maxDur, dur);
		ints(o, value);
		bytes(o, flags, enhance, bonuses.length / 2);
		for(int i = 0; i < bonuses.length; i += 2){
			o.writeByte(bonuses[i]);
			o.writeShort(bonuses[i + 1]);
		}
		o.writeInt(0);//no time limit
		o.writeUTF(text);
	}

	/**
	 * A Player.readItem type 0 record; restores -1 means no extra (0 hp, 1 mp).
	 */
	private static void writeBagItem(DataOutputStream o, int id, int value, String name, int restores, int amount, int count) throws IOException{
		o.writeByte(id);
		o.writeInt(value);
		o.writeUTF(name);
		o.writeByte(restores >= 0 ? 1 : 0);
		if(restores >= 0){
			o.writeByte(restores);
			o.writeInt(amount);
		}
		o.writeByte(count);
	}

	// Replies and pushes, each the finished packet's bytes

	/**
	 * A finished packet of that type with each item written by its class, as DataPacket types it.
	 */
	public static byte[] packet(int type, Object... items) throws IOException{
		DataPacket p = new DataPacket((byte)type);
		for(int i = 0; i < items.length; i++){
			Object o = items[i];
			if(o instanceof String) p.writeString((String)o);
			else if(o instanceof Integer) p.writeInt(((Integer)o).intValue());
			else if(o instanceof Short) p.writeShort(((Short)o).shortValue());
			else if(o instanceof Byte) p.writeByte(((Byte)o).byteValue());
			else if(o instanceof Boolean) p.writeBoolean(((Boolean)o).booleanValue());
			else if(o instanceof byte[]) p.writeByteArray((byte[])o);
			else if(o instanceof int[]) p.writeIntArray((int[])o);
			else if(o instanceof String[]) p.writeStringArray((String[])o);
			else throw new IOException("no item type for " + o);
		}
		p.finish();
		return p.data;
	}

	public static byte[] login(String name, int playerId) throws IOException{
		return packet(14, name, playerId, record, skills, (short)TILE, (short)TILE, (short)WIDTH, (short)HEIGHT, blocked,
				triggers, (short)START_X, (short)START_Y, (short)0);
	}

	/**
	 * The monster sheet of that kind, always compressed; null for a kind the world does not have.
	 */
	public static byte[] resource(short kind) throws IOException{
		if(kindIndex(kind) < 0)
			return null;
		byte[] png = Files.readAllBytes(new File(resDir, "monster" + kind + ".png").toPath());
		byte[] dat = Files.readAllBytes(new File(resDir, "monster" + kind + ".dat").toPath());
		return Lzw.compressPacket(packet(11, kind, png, dat));
	}

	/**
	 * The encounter's monster kind: the trigger or kind the value names, else one by turns.
	 */
	public static int encounterKind(int value, int encounters){
		for(int i = 0; i < TRIGGERS.length; i++){
			if(TRIGGERS[i][0] == value)
				return TRIGGERS[i][1];
		}
		if(kindIndex(value) >= 0)
			return value;
		return KINDS[encounters % KINDS.length][0];
	}

	/**
	 * One to three monsters of that kind, each a level above the one before.
	 */
	public static byte[] encounter(int kind, int encounters) throws IOException{
		int[] k = KINDS[kindIndex(kind)];
		int count = 1 + encounters % 3;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bos);
		for(int i = 0; i < count; i++){
			shorts(o, kind);
			o.writeUTF(KIND_NAMES[kindIndex(kind)]);
			o.writeByte(0);//flags
			shorts(o, k[1] + i, k[2], k[3], k[4], k[5]);//level, stamina, strength, intelligence, agility
			shorts(o, 2 + i, 4 + i, 2, 0, 0, 1, 3, 5, 2, 0);//attack min/max, defense, magic min/max/defense, dodge, hit, crits
			ints(o, 10 * kind, 0);//max hp and mp bonus
			bytes(o, i, 1);//layer, a list of one short
			shorts(o, SKILL_STRIKE);
		}
		return packet(15, (byte)count, bos.toByteArray());
	}

	/**
	 * A win gives exp and gold by the defeated count and kind, pet loyalty, a buff and one drop;
	 * a loss or escape gives nothing.
	 */
	public static byte[] battleEnd(int outcome, int defeated, int kind) throws IOException{
		boolean won = outcome == 0;
		int i = Math.max(0, kindIndex(kind));
		int level = KINDS[i][1];
		ByteArrayOutputStream actions = new ByteArrayOutputStream();
		DataOutputStream a = new DataOutputStream(actions);
		ByteArrayOutputStream buffs = new ByteArrayOutputStream();
		DataOutputStream b = new DataOutputStream(buffs);
		ByteArrayOutputStream items = new ByteArrayOutputStream();
		DataOutputStream it = new DataOutputStream(items);
		a.writeByte(won ? 3 : 0);
		b.writeByte(won ? 1 : 0);
		if(won){
			a.writeByte(25);//exp
			ints(a, defeated * level * 4);
			a.writeByte(6);//gold
			ints(a, defeated * level * 3);
			a.writeByte(44);//pet loyalty: pet id, change
			ints(a, PET_ID, defeated);
			ints(b, 9000 + kind);//the buff's skill id
			b.writeByte(16);//kind 16: attack
			ints(b, 2 * defeated);
		}
		it.writeByte(won && defeated > 0 ? 1 : 0);
		if(won && defeated > 0)
			writeBagItem(it, KINDS[i][6], 8 * level, DROP_NAMES[i], -1, 0, 1);
		return packet(16, actions.toByteArray(), buffs.toByteArray(), items.toByteArray());
	}

	/**
	 * The characters and the ground item (push 30): per sprite its type, then the items
	 * Sprite.readFromReader reads. The walker stands at its waypoint; the ground item's place is in tiles.
	 */
	public static byte[] sprites(int walkerPoint) throws IOException{
		int[] w = WALKER_POINTS[walkerPoint];
		int present = 1 << 16 | 0;//present, layer 0
		byte none = 0;
		//type, owner id, present | layer, x << 16 | y, name, sprite id, range, flags (1: a marker), tag, variant,
		//pet kind (> 0: pet name, boolean, short), top label, bottom label, colour, selected, icon
		return packet(30, (byte)3,
				(byte)1, WALKER_ID, present, w[0] << 16 | w[1], "Lina", none, (short)1, none, "Guild", none,
				(byte)1, "Puff", true, (short)0, "Merchant", "Lv 12", 0x80FFFF, false, (byte)1,
				(byte)1, IDLE_ID, present, IDLE_X << 16 | IDLE_Y, "Borin", none, (short)1, (byte)1, "", none,
				none, "Smith", "Lv 20", 0, false, none,
				(byte)2, ITEM_ID, present, ITEM_CELL_X << 16 | ITEM_CELL_Y, "Silver Ring", none, (short)1, none, "", none,
				none, "", "", 0xCCCCCC, false, none);
	}

	public static byte[] move(int ownerId, int x, int y) throws IOException{
		return packet(31, ownerId, (short)x, (short)y);
	}

	/**
	 * Push 32: one script monster type, index 7, near the second trigger: values kind, level,
	 * count; names; x, y, z; id.
	 */
	public static byte[] scriptTypes() throws IOException{
		return packet(32, (byte)1, SCRIPT_TYPE, new int[]{ 2, KINDS[1][1] + 2, 3 },
				new String[]{ "Mole King", "Hunt the Cave Mole" }, (short)21, (short)15, (short)0, 6001);
	}

	public static byte[] scriptTypeEnds() throws IOException{
		return packet(33, SCRIPT_TYPE);
	}
}
