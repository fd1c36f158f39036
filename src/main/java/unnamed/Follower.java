package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A pet: the player's own (read from its record) or another character's. On the map it follows
 * its owner with moveTo and update; in battle it fights as unit 4.
 */
public class Follower extends Actor {
	public static final String[] loyaltyNames = { "叛逆", "不满", "普通", "忠诚", "死忠" };
	public int petId;
	public int exp;
	public int vitality;
	public int energy;
	public int loyaltyPoints;

	public Follower(Player owner){
		super();
	}

	public Follower(Sprite owner, byte kind, int hp, int mp, String name){
		super(hp, mp, kind, name);
	}

	/**
	 * Layout: int id, UTF name, short kind, short level, four shorts strength, agility, stamina and
	 * intelligence, int hp, int mp, int exp, int vitality, int energy, int loyalty points.
	 */
	public void readFrom(DataInputStream dis) throws IOException{
		petId = dis.readInt();
		name = dis.readUTF();
		kind = dis.readShort();
		short level = dis.readShort();
		short strength = dis.readShort();
		short agility = dis.readShort();
		short stamina = dis.readShort();
		short intelligence = dis.readShort();
		int hp = dis.readInt();
		int mp = dis.readInt();
		exp = dis.readInt();
		vitality = dis.readInt();
		energy = dis.readInt();
		loyaltyPoints = dis.readInt();
		// Arguments follow recomputeStats' order, not the read order: stamina comes before
		// strength, and agility is last of the four.
		recomputeStats((byte)4, level, stamina, strength, intelligence, agility, 0L, hp, mp);
		sheet = GameContext.loadSheet((short)1, kind);
		// The default monster sheet means this kind is not cached yet. The reply to request 11
		// caches it, and receiveSheet then sets it on pets of that kind.
		if (sheet.equals(GameContext.defaultSheets[1]) && !GameContext.offline)
			GameContext.sendRequest((byte)11, new Object[] { Screen.playerName(), new Short((short)-1),
				new Short((short)5), new Short(kind) }, true, Factory.createArg((byte)11, (short)5, kind));
	}

	/**
	 * In battle the pet stands on its owner's side.
	 */
	public short getSlotX(int index){
		return (short)(GameContext.screenWidth - 70);
	}

	/**
	 * The index into loyaltyNames: one step for every 20 points.
	 */
	public byte loyalty(){
		// Integer division: 0 to 19 points give 0, 20 to 39 give 1, and 80 or more clamp to 4. -25
		// gives -1, which clamps to 0.
		int index = loyaltyPoints / 20;
		if(index < 0)
			index = 0;
		if(index >= loyaltyNames.length)
			index = loyaltyNames.length - 1;
		return (byte)index;
	}

	/**
	 * Loyal enough to follow its owner and fight.
	 */
	public boolean canFollow(){
		// Needs at least 20 loyalty points.
		return loyalty() >= 1;
	}

	/**
	 * Loyal enough to join a battle.
	 */
	public boolean canJoinBattle(){
		// Needs at least 40 loyalty points.
		return loyalty() >= 2;
	}
}
