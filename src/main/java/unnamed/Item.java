package unnamed;

/**
 * One item: a bag item (category 0), quest item (1), special item (2), equipment (3), gold (99) or
 * an empty equipment slot (-1).
 */
public class Item {
	public byte category;
	public int itemId;
	public int serial;
	public int value;
	public String name = "";
	public String description;
	public boolean hasExtra;
	public boolean bound;
	public int[] extra;//{what it restores: 0 hp, 1 mp; amount}
	public short count;
	public short minLevel;
	public short grade;
	public byte slot;
	public short maxDurability;
	public short durability;
	public byte quality;
	public short enhance;
	public int timeLimit;
	public short[][] bonuses = new short[0][];//{type, value}
	private int[] change = new int[2];

	public Item(byte category){
		this.category = category;
	}

	public static Item emptySlot(byte slot){
		Item item = new Item((byte)-1);
		item.slot = slot;
		return item;
	}

	public void setBonuses(short[][] bonuses){
		this.bonuses = bonuses;
	}

	/**
	 * The sum of the bonuses of that type.
	 */
	public int bonusOf(byte type){
		int sum = 0;
		for(int i = 0; i < bonuses.length; i++){
			// Each entry must hold at least two values. With the default empty array the sum is 0.
			if(bonuses[i][0] == type)
				sum += bonuses[i][1];
		}
		return sum;
	}

	/**
	 * Orders by grade, then by enhancement, then by the required level.
	 */
	public int compareTo(Item other){
		// The fields are shorts, so none of these differences can overflow an int.
		if(grade != other.grade)
			return grade - other.grade;
		if(enhance != other.enhance)
			return enhance - other.enhance;
		return minLevel - other.minLevel;
	}

	/**
	 * Uses the item on a unit in battle: extra says what it restores and how much. getChange
	 * then returns the change.
	 */
	public void useOn(Unit unit){
		int hp = unit.hp;
		int mp = unit.mp;
		if(extra != null){
			// extra[0] == 1 restores mp, and any other value restores hp.
			if(extra[0] == 1)
				unit.addMp(extra[1]);
			else
				unit.addHp(extra[1]);
		}
		// The change is measured from the values before and after, so a capped heal counts only
		// what was gained: 30 hp at 120 of 125 gives 5.
		change = new int[]{unit.hp - hp, unit.mp - mp};
	}

	/**
	 * {hp change, mp change} of the last useOn.
	 */
	public int[] getChange(){
		return change;
	}
}
