/*
 * Keeps the local character's map and battle state in step with data from the server. load parses
 * one full character record into stats, skills, equipment, the bag, quest and equipment lists,
 * pets and GameContext hotkeys. Later packets are applied through readActions, readBuffChanges and
 * the list readers. recalcStats rebuilds derived stats in a fixed order: level and baseStats
 * first, then equipment bonuses, then buffs of kinds above 11. Each tick, handleInput and update
 * drive the moveState machine (idle, walking, battle, following queued path points) and drag the
 * active pet along, while drawSelf and drawTopBar render either the map view or, in moveState 4,
 * the battle view with the battle sprite sheets.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Declares posX, posY and a static hitFrames that hide Unit's fields of the same names. Map
 * position lives in this class's posX/posY, while battle code reaches the inherited pair and
 * Unit's hitFrames through super, so the two coordinate sets move independently.
 */
public class Player extends Unit
{
   public int			playerId;
   /**
    * 0 is idle, 1 walks through walk() each update, 4 is battle (entered via enterBattle) and 5
    * follows pathPoints through updatePath.
    */
   public byte			moveState;
   /**
    * Row of attackFrames loaded when changeState enters state 4.
    */
   public byte			attackType;
   /**
    * State to return to after battle; enterBattle stores it and resetState restores it.
    */
   public byte			previousState;
   public long			idleTicks;
   /**
    * Map sheet chosen from GameContext.genderSlot(look, false). On entering battle applyImages
    * replaces it with the battle body sheet and sets weaponSprite to the matching weapon sheet;
    * leaving battle restores a map sheet.
    */
   public SpriteSheet	sprite;
   public SpriteSheet	weaponSprite;
   /**
    * posX is the sprite's left edge and posY its feet line: drawing anchors at BOTTOM|LEFT, and
    * every center calculation uses posX + width / 2 with posY unchanged.
    */
   public short			posX;
   public short			posY;
   /**
    * Copied from posX/posY at the start of update, before any movement, so getLastRect describes
    * where the player stood on the previous tick.
    */
   public short			lastPosX;
   public short			lastPosY;
   public short			homeX;
   public short			homeY;
   public short			homeMapId;
   public boolean		alive						= true;
   /**
    * 0 faces up, 1 down, 2 left, 3 right, as walk moves by -5 y, +5 y, -5 x and +5 x; it also
    * selects the row in walkFrames and idleFrames.
    */
   public byte			direction;

   public String		title						= "";
   public byte			gender;
   public short			look;
   public byte			birthCount;
   public short			playerLevel;

   public int			maxEnergy;
   public int			maxHealth;
   public int			gold;
   public int			honor;
   public short			attribute;
   /**
    * drawSelf treats 0 as yellow (0xFFFF00) for both name and title; action 65 overwrites it.
    */
   public int nameColor = 0xFFFF00;
   /**
    * Nonzero draws GameContext.guildIcon before the name and widens the name block by
    * guildIconGap; set by action 66.
    */
   public byte			guildFlag					= 0;
   public Follower		pet;
   /**
    * Maps Integer petId to Follower. It is created in load before readPets fills it, so findPet
    * and the pet actions need load to have run.
    */
   public Hashtable		petTable;
   public short			skillPoints;
   public byte				attributePoints;
   /**
    * Four bytes unpacked from the packed long in load and zeroed by action 37.
    */
   public byte[]			statBytes;
   public byte				battleSkillPoints;
   /**
    * One proficiency per craftNames entry in the same order; load reads eight shorts and actions
    * 29..36 update index actionType - 29.
    */
   public short[]			craftSkills					= new short[8];
   public int				sightRange					= 100;
   public String		nickname					= "";
   public String		honorTitle					= "";
   public String		rankTitle					= "";
   public byte			serverFlag;
   /**
    * Three line colors, one per pixel row of the hp bar drawn by drawTopBar; mpBarColors does the
    * same for the mp bar.
    */
   public static final int hpBarColors[] =
   {
      0xFFDCDC, 0xFF1919, 0xCB0325
   };
   public static final int mpBarColors[] =
   {
      0xC9F6FF, 0x378BFF, 0x20346A
   };
   /**
    * Labels indexed by the result of guildName's mapping, not by the raw code.
    */
   public static final String guildNames[] =
   {
      "没有公会", "会员", "精英", "副会长", "会长", "禁闭中"
   };

   /**
    * Maps the server codes -1, 1, 2, 13, 99 and 100 to label indexes 0, 1, 2, 5, 3 and 4. Any
    * other code, 0 included, leaves index at 0, so guildName(99) returns guildNames[3] and
    * guildName(7) returns guildNames[0].
    */
   public static String guildName(int i)
   {

      int index = 0;
      switch (i)
      {
         case -1:
            index = 0;
            break;
         case 1:
            index = 1;
            break;
         case 2:
            index = 2;
            break;
         case 13:
            index = 5;
            break;
         case 99:
            index = 3;
            break;
         case 100:
            index = 4;
            break;
      }
      return guildNames[index];
   }

   /**
    * Same order as craftSkills; craft index c is updated by action 29 + c in readActions.
    */
   public static final String craftNames[] =
   {
      "锻造", "炼金", "裁缝", "采摘", "狩猎", "采矿", "烹饪", "钓鱼"
   };
   /**
    * Ascending limits searched by levelIndexOf.
    */
   public static final short levelThresholds[] =
   {
      40, 75, 110, 140, 170, 195, 220, 240, 260, 275, 285
   };
   /**
    * Four base attributes filled in load's read order, overwritten by actions 8..11 and shifted by
    * buff kinds 8..11; recalcStats feeds them back into recomputeStats.
    */
   public short[] baseStats = new short[4];
   /**
    * Layout depends on saveStats: 17 getStat values for mode 0, or the four base stats plus
    * attributePoints for any other mode.
    */
   public int[]		statBackup;
   public int			targetId					= -1;
   /**
    * One row of five shorts per skill group, rebuilt by buildRankTable.
    */
   public short[][]	rankTable;

   /**
    * Holds both category 0 and category 2 items, since itemListFor maps both to this Vector.
    */
   public Vector		bagItems;

   /**
    * Category 1 items, matched by name rather than by id.
    */
   public Vector		questItems;

   /**
    * Category 3 items that are carried rather than worn; restoreEquipment moves items between this
    * list and the equipment array.
    */
   public Vector		equipmentItems;

   /**
    * Nine slots indexed by Item.slot. After load every slot holds an Item, with Item.emptySlot
    * placeholders (category -1) where nothing is worn, so loops can read fields without a null
    * test.
    */
   public Item[]	equipment					= new Item[9];

   /**
    * Shallow copy made by backupEquipment and consumed by restoreEquipment.
    */
   public Item[] equipmentBackup;

   public static final int statOffsets[] =
   {
      0, 1, 0, 2
   };
   /**
    * One row per direction; direction d cycles frames 3d, 3d+1 and 3d+2, each held for two ticks,
    * giving stand, step, stand, other step. Direction 2 plays 6,6,7,7,6,6,8,8.
    */
   public static final byte walkFrames[][] =
   {
      {
         0, 0, 1, 1, 0, 0, 2, 2
      }, {
         3, 3, 4, 4, 3, 3, 5, 5
      }, {
         6, 6, 7, 7, 6, 6, 8, 8
      }, {
         9, 9, 10, 10, 9, 9, 11, 11
      }
   };
   /**
    * The standing frame of each direction, equal to the first entry of its walkFrames row.
    */
   public static final byte idleFrames[][] =
   {
      {
         0
      }, {
         3
      }, {
         6
      }, {
         9
      }
   };

   /**
    * Indexed by attackType or by the action passed to playAction. Rows differ in length, and
    * update wraps cycleIndex by the length of whichever row is current.
    */
   public static final byte attackFrames[][] =
   {
      {
         3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4
      }, {
         3
      }, {
         5
      }, {
         3
      }, {
         1
      }, {
         0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 1, 1, 1, 1
      }
   };
   /**
    * Weapon overlay sequences. Row 0 is used without a weapon, otherwise row bonusOf(30) + 1 of
    * the item in equipment slot 7, so that bonus must lie in 0..3.
    */
   public static final byte hitFrames[][] =
   {
      {
         0, 0, 0, 0, 0, 0
      }, {
         1, 1, 2, 2, 2, 2
      }, {
         3, 3, 4, 4, 4, 4
      }, {
         5, 5, 6, 6, 6, 6
      }, {
         7, 7, 8, 8, 8, 8
      }
   };

   public byte			knockback					= 0;
   /**
    * Integers packing x << 16 | y; followPath reads x back as cell >> 16 and y as cell & 0xFFFF,
    * so y must be in 0..65535. For x 40 and y 120 the stored value is 2621560.
    */
   public Vector		pathPoints;
   /**
    * Index of the next target point; pathStep is added to it on arrival, and addPathPoint sets
    * both to 1 when it starts a path.
    */
   public int			pathIndex;
   public byte		pathStep;
   /**
    * When set, finishing or lacking a path forces moveState back to 0 through changeState with the
    * lock ignored. update clears it whenever the player is idle or walking.
    */
   public boolean		pendingPath;
   /**
    * Buff maps its kind to the first matching index here, which is its frame in buffSheet. Kind 20
    * appears at 5 and 11, so index 5 wins; a kind not listed keeps iconIndex 0.
    */
   public static final byte buffIcons[] =
   {
      8, 10, 11, 9, 13, 20, 17, 16, 21, 22, 14, 20, 19, 18, 23
   };
   /**
    * Must be assigned before any Buff is drawn.
    */
   public static SpriteSheet buffSheet;
   /**
    * Three slots; addBuff fills the first null one, compactBuffs pulls later entries forward, and
    * drawTopBar draws slot i at buffOffsets[i].
    */
   public Buff[]		buffSlots					= new Buff[3];

   public static final String statNames[] =
   {
      "性别", "形象", "转生次数", "等级", "经验", "金币", "属性点", "战斗技能点", "锻造熟练度", "炼金熟练度", "裁缝熟练度", "采摘熟练度", "狩猎熟练度", "采矿熟练度", "烹饪熟练度", "钓鱼熟练度", "包位已满", "宠物经验", "宠物等级", "宠物栏已满", "荣誉点数"
   };

   public static Image	topBarImage;
   /**
    * x offsets of the three buff icons inside the top bar, 13 pixels apart.
    */
   public static final byte buffOffsets[] =
   {
      51, 64, 77
   };

   // A timed buff shown in the top bar
   public class Buff
   {
      public int skillId;
      public byte kind;
      public int amount;
      public int iconIndex;

      /**
       * The icon frame is found by scanning buffIcons for kind.
       */
      public Buff(int skillId, byte kind, int amount)
      {
         this.skillId = skillId;
         this.kind = kind;
         this.amount = amount;
         for (int i = 0; i < Player.buffIcons.length; i++)
         {
            if (Player.buffIcons[i] == kind)
            {
               this.iconIndex = i;
               break;
            }
         }
      }

      /**
       * Draws the icon with its top-left corner at (x, y).
       */
      public void draw(Graphics g, int x, int y)
      {
         Player.buffSheet.drawFrame(g, this.iconIndex, x, y, Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * Returns 1 plus the index of the first threshold at least the value: 100 gives 3 because 110
    * is the third entry. -1 and values above 285 give 0.
    */
   public static int levelIndexOf(int hp)
   {
      if (hp == -1)
         return 0;
      for (int i = 0; i < levelThresholds.length; i++)
         if (levelThresholds[i] >= hp)
            return i + 1;
      return 0;
   }

   /**
    * Called each update while moveState is 5. The walk row is re-selected only when the frames
    * array is not already the row for direction, compared by reference, so the swap happens only
    * after moveToward turns the player.
    */
   public void updatePath()
   {
      if (pathPoints != null)
      {
         if (frames != walkFrames[direction])
         {
            frames = walkFrames[direction];
         }
         followPath();
      }
      else if (pendingPath)
      {
         // No points left but a pending request: return to idle, overriding the state-5 lock in
         // changeState.
         changeState((byte) 0, true);
         pendingPath = false;
      }
   }

   /**
    * Steps toward pathPoints[pathIndex]. Both sides are centers: the stored x is a left edge, so
    * half the current width is added just as for the player. Only an exact match advances the
    * index, which works because moveToward never overshoots. Returns 2 on every path.
    */
   private byte followPath()
   {
      byte result = 2;
      int centerX = posX + getWidth() / 2;
      int centerY = posY;

      int cell = ((Integer) pathPoints.elementAt(pathIndex)).intValue();

      int targetX = (cell >> 16) + getWidth() / 2;
      int targetY = cell & 0xFFFF;
      if (targetX - centerX == 0 && targetY - centerY == 0)
      {
         pathIndex += pathStep;
         // Reaching the last point drops the path and shows the idle row; a pending request also
         // resets moveState to 0.
         if (pathIndex == pathPoints.size())
         {
            pathPoints = null;
            frames = idleFrames[direction];
            if (pendingPath)
            {
               changeState((byte) 0, true);
               pendingPath = false;
            }
         }
      }
      else
      {
         moveToward(targetX, targetY);
      }
      return result;
   }

   /**
    * The first call seeds the path with the current position at index 0 and sets pathIndex to 1,
    * so the first target is the first point added; later calls append.
    */
   public void addPathPoint(short x, short y)
   {
      if (pathPoints == null)
      {
         pathPoints = new Vector();
         pathPoints.addElement(new Integer(posX << 16 | posY));
         pathIndex = 1;
         pathStep = 1;
      }
      pathPoints.addElement(new Integer(x << 16 | y));
   }

   /**
    * Moves at most 5 pixels per call on the longer axis and scales the shorter axis by the
    * distance ratio in fixed point. From center (0,0) to (20,10): stepY = 5*10000/20*10/10000 = 2,
    * so the step is (5,2) and the player faces 3. Returns true only when no movement was needed.
    */
   public boolean moveToward(int x, int y)
   {
      int dX = 0;
      int dY = 0;
      int fromX = posX + getWidth() / 2;
      int fromY = posY;
      int stepX = 5;
      int stepY = stepX;
      int distanceX = Math.abs(x - fromX);
      int distanceY = Math.abs(y - fromY);
      if (distanceX >= distanceY && distanceX != 0)
      {
         stepY = stepX * 10000 / Math.abs(distanceX) * distanceY / 10000;
      }
      if (distanceX < distanceY && distanceY != 0)
      {
         stepX = stepY * 10000 / Math.abs(distanceY) * distanceX / 10000;
      }
      // Clamps so the last step lands exactly on the target; followPath relies on that exact
      // landing.
      if (Math.abs(distanceX) < stepX)
         stepX = Math.abs(distanceX);
      if (Math.abs(distanceY) < stepY)
         stepY = Math.abs(distanceY);
      if (x - fromX < 0)
         stepX = -stepX;
      if (y - fromY < 0)
         stepY = -stepY;
      shiftPosition(stepX, stepY);
      // The direction is picked from the distance measured before this step's shift, because
      // fromX and fromY were captured earlier.
      dX = x - fromX;
      dY = y - fromY;
      byte newDirection = direction;
      // The longer axis decides the facing. A tie goes to the vertical branch, and a zero distance
      // keeps the old direction; a change resets animFrame.
      if (Math.abs(dX) > Math.abs(dY))
      {
         if (dX > 0)
         {
            newDirection = 3;
         }
         else if (dX < 0)
         {
            newDirection = 2;
         }
      }
      else if (dY > 0)
      {
         newDirection = 1;
      }
      else if (dY < 0)
      {
         newDirection = 0;
      }
      if (newDirection != direction)
      {
         direction = newDirection;
         this.animFrame = 0;
      }
      return stepX == 0 && stepY == 0;
   }

   /**
    * Compound assignment narrows each sum back to short.
    */
   public void shiftPosition(int deltaX, int deltaY)
   {
      posX += deltaX;
      posY += deltaY;
   }

   /**
    * Removes only the first slot whose skillId matches; with no match nothing changes and no
    * recalculation runs.
    */
   public void removeBuff(int skillId)
   {
      for (int i = 0; i < this.buffSlots.length; i++)
      {
         if (this.buffSlots[i] == null || this.buffSlots[i].skillId != skillId)
            continue;
         // Kinds 8..11 add to baseStats. Undoing them here mirrors applyBuff. Higher kinds are
         // rebuilt from scratch by recalcStats, so they need no explicit undo.
         if (this.buffSlots[i].kind <= 11) {
            this.baseStats[this.buffSlots[i].kind - 8] -= this.buffSlots[i].amount;
         }
         this.buffSlots[i] = null;
         this.compactBuffs();
         this.recalcStats();
         break;
      }
   }

   /**
    * Uses the first empty slot; with all three slots taken the buff is discarded without touching
    * stats. baseStats changes made by applyBuff feed into recalcStats, which then reapplies kinds
    * above 11 from the slots.
    */
   public void addBuff(int skillId, byte buffIcon, int bonus)
   {
      Buff newBuff = new Buff(skillId, buffIcon, bonus);
      for (int i = 0; i < this.buffSlots.length; i++)
      {
         if (this.buffSlots[i] == null)
         {
            this.buffSlots[i] = newBuff;
            applyBuff(newBuff);
            this.recalcStats();
            break;
         }
      }
      this.compactBuffs();
   }

   /**
    * Three pairwise moves pull entries toward slot 0 in order: {A,null,C} becomes {A,C,null}, and
    * {null,B,C} becomes {B,null,C} and then {B,C,null}.
    */
   public void compactBuffs()
   {
      if (buffSlots[0] == null && buffSlots[1] != null)
      {
         buffSlots[0] = buffSlots[1];
         buffSlots[1] = null;
      }
      if (buffSlots[1] == null && buffSlots[2] != null)
      {
         buffSlots[1] = buffSlots[2];
         buffSlots[2] = null;
      }
      if (buffSlots[0] == null && buffSlots[2] != null)
      {
         buffSlots[0] = buffSlots[2];
         buffSlots[2] = null;
      }
   }


   /**
    * Kinds without a case (12, 15, and values outside 8..23) change nothing. Kind 14 assigns
    * stats[16] rather than adding, so with two such buffs only the last one applied counts.
    */
   public void applyBuff(Buff buff)
   {
      switch (buff.kind)
      {
         case 8:
         case 9:
         case 10:
         case 11:
            // Kinds 8..11 map to baseStats[0..3]. The cases with 13 and above write straight into
            // stats, so they must be reapplied after every recalcStats. This is why recalcStats
            // loops over kinds above 11.
            this.baseStats[buff.kind - 8] += buff.amount;
            break;
         case 13:
            // stats[15] is the value recalcStats caps hp at and drawTopBar divides by, so this
            // kind raises the hp ceiling.
            this.stats[15] += buff.amount;
            break;
         case 14:
            this.stats[16] = buff.amount;
            break;
         case 16:
            this.stats[4] += buff.amount;
            this.stats[5] += buff.amount;
            break;
         case 17:
            this.stats[6] += buff.amount;
            break;
         case 18:
            this.stats[7] += buff.amount;
            this.stats[8] += buff.amount;
            break;
         case 19:
            this.stats[9] += buff.amount;
            break;
         case 20:
            this.stats[10] += buff.amount;
            this.stats[7] += buff.amount;
            break;
         case 21:
            this.stats[12] += buff.amount;
            break;
         case 22:
            this.stats[13] += buff.amount;
            break;
         case 23:
            this.stats[14] += buff.amount;
            break;
         default:
            break;
      }
   }

   /**
    * Starts facing up with the idle row and frame 0, no skills and camp 0. equipment holds nine
    * nulls until load fills every slot.
    */
   public Player(SpriteSheet sprite, short posX, short posY)
   {
      this.sprite = sprite;
      direction = 0;
      frames = idleFrames[direction];
      setFrameIndex((byte) 0);
      this.posX = posX;
      this.posY = posY;
      moveState = 0;
      skillIds = new short[0];
      camp = 0;
   }

   /**
    * A hidden player uses GameContext.fallbackSheet, the same substitution the size getters make.
    */
   public SpriteSheet getBehavior()
   {
      if (hidden) {
         return GameContext.fallbackSheet;
      }
      return sprite;
   }

   /**
    * Fields are read in a fixed order that the server record must match. Any short read throws, is
    * passed to the caller, and the stream is closed in finally. Derived stats are computed twice,
    * once from the base attributes and again with equipment bonuses, before items and pets are
    * read.
    */
   public void load(String name, byte[] data, boolean flag) throws IOException
   {
      this.name = name;
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
      try
      {
         gender = dis.readByte();
         look = dis.readShort();
         // The map sheet is picked as soon as look is known.
         sprite = GameContext.currentSheet(GameContext.genderSlot(look, false));
         birthCount = dis.readByte();
         playerLevel = dis.readShort();
         maxEnergy = dis.readInt();
         maxHealth = dis.readInt();
         gold = dis.readInt();
         honor = dis.readInt();
         short strength = dis.readShort();
         short agility = dis.readShort();
         short stamina = dis.readShort();
         short intelligence = dis.readShort();
         long experience = dis.readLong();
         int hp = dis.readInt();
         int mp = dis.readInt();
         attribute = dis.readShort();
         // baseStats keeps the read order strength, agility, stamina, intelligence, while
         // recomputeStats takes them as stamina, strength, intelligence, agility; recalcStats
         // passes indexes 2, 0, 3, 1 to match.
         baseStats[0] = strength;
         baseStats[1] = agility;
         baseStats[2] = stamina;
         baseStats[3] = intelligence;
         recomputeStats((byte) 0, playerLevel, stamina, strength, intelligence, agility, experience, hp, mp);
         attributePoints = dis.readByte();
         statBytes = new byte[4];
         // one long packs the battle skill points and the four stat bytes
         long packed = dis.readLong();
         // Bits 32..39 hold battleSkillPoints and the low four bytes hold statBytes[3..0], for example
         // 0x0102030405 gives battleSkillPoints 1 and statBytes {5,4,3,2}.
         battleSkillPoints = (byte) (packed >> 32 & 0xFFL);
         statBytes[3] = (byte) (packed >> 24 & 0xFFL);
         statBytes[2] = (byte) (packed >> 16 & 0xFFL);
         statBytes[1] = (byte) (packed >> 8 & 0xFFL);
         statBytes[0] = (byte) (packed & 0xFFL);
         short skillCount = dis.readShort();
         skillIds = new short[skillCount];
         for (int i = 0; i < skillCount; i++)
         {
            skillIds[i] = dis.readShort();
         }
         for (int i = 0; i < craftSkills.length; i++)
         {
            craftSkills[i] = dis.readShort();
         }
         short equipCount = dis.readShort();
         for (int i = 0; i < equipCount; i++)
         {
            // Each worn item goes to the slot it names, which must be in 0..8.
            Item item = readItem(dis, (byte) 3);
            equipment[item.slot] = item;
         }
         // Unfilled slots get placeholders so every later loop can read equipment[i] fields.
         for (int i = 0; i < equipment.length; i++)
         {
            if (equipment[i] == null)
            {
               equipment[i] = Item.emptySlot((byte) i);
            }
         }
         // Applies the equipment bonuses on top of the base computation, passing the read hp and
         // mp along.
         recomputeStats(equipment, false, hp, mp);
         // The lists must exist before the readers below, because addItem and sortItems write into
         // them. The four lists arrive as bag (category 0), special (2), quest (1) and equipment
         // (3), each with a short count.
         bagItems = new Vector();
         questItems = new Vector();
         equipmentItems = new Vector();
         readItems(dis, false);
         readSpecialItems(dis, false);
         readQuestItems(dis, false);
         readEquipList(dis, false);
         byte entryCount = dis.readByte();
         for (int i = 0; i < entryCount; i++)
         {
            Integer key = new Integer(dis.readInt());
            String text = dis.readUTF();
            GameContext.registerEntry(key, dis.readShort(), text);
         }
         byte nameCount = dis.readByte();
         for (int i = 0; i < nameCount; i++)
         {
            GameContext.registerName(new Integer(dis.readInt()), dis.readUTF());
         }
         // One short per hotkeySkills entry, so the record length follows that array's size.
         for (int i = 0; i < GameContext.hotkeySkills.length; i++)
         {
            GameContext.hotkeySkills[i] = dis.readShort();
         }
         GameContext.applyHotkeys();
         // Exactly 16 bytes are read as eight type/slot pairs, so quickBarTypes must not hold more
         // than eight entries.
         byte[] quickBar = new byte[16];
         dis.readFully(quickBar);
         for (int i = 0; i < GameContext.quickBarTypes.length; i++)
         {
            GameContext.quickBarTypes[i] = quickBar[i * 2];
            GameContext.quickBarSlots[i] = quickBar[i * 2 + 1];
         }
         title = dis.readUTF();
         nickname = dis.readUTF();
         serverFlag = dis.readByte();
         // Must exist before readPets, which stores each pet here.
         petTable = new Hashtable();
         // Read as a single byte and widened; action 54 later sets it from a full int.
         skillPoints = dis.readByte();
         readPets(dis);
         int activePetId = dis.readInt();
         // An id with no matching pet leaves pet unchanged.
         Follower activePet = (Follower) petTable.get(new Integer(activePetId));
         if (activePet != null)
         {
            pet = activePet;
         }
         GameContext.needsRefresh = false;
         // The trailing titles are optional: if the record ends here the exception is swallowed
         // and the previous titles stay.
         try
         {
            honorTitle = dis.readUTF();
            rankTitle = dis.readUTF();
         }
         catch (Exception e)
         {
         }
         // Any buffs are dropped here, so buff updates only take effect once load has finished.
         buffSlots = new Buff[3];
      }
      catch (Exception e)
      {
         throw e;
      }
      finally
      {
         try
         {
            dis.close();
         }
         catch (Exception e)
         {
         }
      }
   }

   /**
    * Reads a byte count and then that many actions, each a type byte followed by its payload
    * (mostly one int, a UTF string for 61..64), and applies each to this player. Returns display
    * records: int[2] {code, amount} pairs, or ready-made Strings for title changes.
    */
   public Vector readActions(DataInputStream dis) throws IOException
   {
      byte numActions = dis.readByte();
      Vector records = new Vector();
      boolean recalculateStats = false;
      // Each action reports at most one pet, so the batch's action count bounds the pet updates.
      int petIds[] = new int[numActions];
      int petCount = 0;
      for (int action = 0; action < numActions; action++)
      {
         byte actionType = dis.readByte();
         switch (actionType)
         {
            case 1:
               gender = (byte) dis.readInt();
               // Action 1 also copies the gender into look, which changes the sprite slot that
               // genderSlot uses.
               look = gender;
               break;

            // A new look also swaps the map sheet and drops GameContext.pendingSnapshot.
            case 2:
               look = (short) dis.readInt();
               reloadSprite();
               break;

            case 3:
               birthCount = (byte) dis.readInt();
               break;

            case 4:
            {
               int newLevel = dis.readInt();
               int record[] = new int[2];
               record[0] = 4;
               // Records are {stat code, delta}. Here the delta is computed against the old value
               // before playerLevel is overwritten, so the assignment must stay after it.
               record[1] = newLevel - playerLevel;
               records.addElement(record);
               playerLevel = (short) newLevel;
               break;
            }

            case 5:
               maxEnergy = dis.readInt();
               break;

            case 6:
            {
               // Gold arrives as a delta, and the record carries that delta under code 6.
               int gold = dis.readInt();
               int record[] = new int[2];
               record[0] = 6;
               record[1] = gold;
               records.addElement(record);
               this.gold += gold;
               break;
            }

            case 7:
            {
               // Honor is also a delta, recorded under code 21.
               int honor = dis.readInt();
               this.honor += honor;

               int record[] = new int[2];
               record[0] = 21;
               record[1] = honor;
               records.addElement(record);
               break;
            }

            case 8:
            {
               // Actions 8..11 set baseStats[0..3] outright; the recalculation waits until the
               // whole batch is read.
               int value = dis.readInt();
               baseStats[0] = (short) value;
               recalculateStats = true;
               break;
            }

            case 9:
            {
               int value = dis.readInt();
               baseStats[1] = (short) value;
               recalculateStats = true;
               break;
            }

            case 10:
            {
               int value = dis.readInt();
               baseStats[2] = (short) value;
               recalculateStats = true;
               break;
            }

            case 11:
            {
               int value = dis.readInt();
               baseStats[3] = (short) value;
               recalculateStats = true;
               break;
            }

            case 12:
               // Experience is set outright here, while action 25 only emits a record and leaves
               // the field alone.
               experience = dis.readInt();
               break;

            case 13:
            {
               // hp and mp change by deltas; the deferred recalcStats then caps them at stats[15]
               // and stats[16].
               int hpChange = dis.readInt();
               this.hp += hpChange;
               recalculateStats = true;
               break;
            }

            case 14:
            {
               int mpChange = dis.readInt();
               this.mp += mpChange;
               recalculateStats = true;
               break;
            }

            case 15:
            {
               // The record holds the change: attribute points going from 3 to 5 yield {7, 2}.
               // Action 28 does the same for battle skill points under code 8.
               int points = dis.readInt();
               int record[] = new int[2];
               record[0] = 7;
               record[1] = points - attributePoints;
               records.addElement(record);
               attributePoints = (byte) points;

               break;
            }

            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
               // Types 16..24 carry an int that is read and discarded so the following actions
               // stay aligned.
               dis.readInt();
               break;

            case 25:
            {
               int exp = dis.readInt();
               int record[] = new int[2];
               record[0] = 5;
               record[1] = exp;
               records.addElement(record);
               break;
            }

            case 26:
               maxHealth = dis.readInt();
               break;

            case 27:
               attribute = (short) dis.readInt();
               break;

            case 28:
            {
               int points = dis.readInt();

               int record[] = new int[2];
               record[0] = 8;
               record[1] = points - battleSkillPoints;
               records.addElement(record);

               battleSkillPoints = (byte) points;
               break;
            }

            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            {
               // Craft c = actionType - 29, recorded under code 9 + c. The amount is normally new
               // minus old, so action 31 going from 100 to 130 gives {11, 30}. A negative old
               // value makes the record the new value, and a negative new value after a
               // nonnegative old one adds 1 to the difference.
               int proficiency = dis.readInt();
               int craft = actionType - 29;

               int record[] = new int[2];
               record[0] = 9 + craft;
               record[1] = proficiency - craftSkills[craft];
               records.addElement(record);

               if (craftSkills[craft] < 0) {
                  record[1] = proficiency;
               } else if (proficiency < 0) {
                  record[1]++;
               }
               craftSkills[craft] = (short) proficiency;
               break;
            }

            case 37:
               // The int is discarded. statBytes and skills are cleared, so buildRankTable leaves
               // rankTable with no rows.
               dis.readInt();
               for (int i = 0; i < statBytes.length; i++)
               {
                  statBytes[i] =
                     0;
               }
               skillIds = new short[0];
               buildRankTable();
               break;


            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            {
               // Pet actions return the id of a pet whose stats changed, or -1.
               int updatedId = applyPetAction(actionType, dis, records);
               if (updatedId != -1) {
                  petIds[petCount] = updatedId;
                  petCount++;
               }
               break;
            }
            case 53:
            {
               // The second int is discarded. The pet leaves petTable, the battle flag is cleared,
               // and pet is set to null when it was the active one.
               int id = dis.readInt();
               dis.readInt();

               findPet(id);
               petTable.remove(new Integer(id));
               GameContext.inBattle = false;
               if (pet != null)
               {
                  if (pet.petId == id)
                  {
                     pet = null;
                  }
               }
            }
               break;

            case 54:
               skillPoints = (short) dis.readInt();
               break;

            case 61:
               // 61 and 62 add their text as String records, which callers must tell apart from
               // int[] records.
               rankTitle = dis.readUTF();
               records.addElement("荣誉：" + rankTitle);
               break;

            case 62:
               honorTitle = dis.readUTF();
               records.addElement("称号：" + honorTitle);
               break;

            case 63:
               // Both 63 and 64 store under the key derived from Screen.itemData; 64 also renames
               // this player.
               Screen.itemData = dis.readUTF();
               GameContext.store("itimes_data", GameContext
                  .itemKey(Screen.itemData), (byte) 2);
               break;

            case 64:
               Screen.itemDataText = dis.readUTF();
               this.name = Screen.itemDataText;
               GameContext.store("itimes_data", GameContext
                  .itemKey(Screen.itemData), (byte) 3);
               break;

            case 65:
               nameColor = dis.readInt();
               break;

            case 66:
               guildFlag = (byte) dis.readInt();
               break;

            case 100:
            {
               dis.readInt();
               // 100 and 101 discard their int and emit the fixed records {17, 0} and {20, 0}.
               int record[] = new int[2];
               record[0] = 17;
               record[1] = 0;
               records.addElement(record);
            }
               break;

            case 101:
            {
               dis.readInt();
               int record[] = new int[2];
               record[0] = 20;
               record[1] = 0;
               records.addElement(record);
            }
               break;

            // Unlisted types consume no payload bytes, so a type that carries data needs its own
            // case to keep the following actions aligned.
            default:
               break;
         }
      }
      // One recalculation covers every base, hp and mp change in the batch.
      if (recalculateStats)
      {
         recalcStats();
      }
      // Pets refresh after all actions, so several changes to one pet are seen together; an id
      // listed twice refreshes twice.
      for (int i = 0; i < petCount; i++)
      {
         findPet(petIds[i]).refreshStats();
      }
      return records;
   }

   /**
    * Indexes 0..5, 7, 8, 15 and 16 come straight from stats, 6 and 9..14 go through the inherited
    * defense and rate getters, and anything else returns 0.
    */
   public int getStat(int which)
   {
      switch (which)
      {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 7:
         case 8:
         case 15:
         case 16:
            return stats[which];
         case 6:
            return getDefense();
         case 9:
            return getMagicDefense();
         case 10:
            return getHitRate();
         case 11:
            return getMagicHitRate();
         case 12:
            return getDodgeRate();
         case 13:
            return getCritRate();
         case 14:
            return getMagicCritRate();
      }
      return 0;
   }

   /**
    * Indexes 10..12 are measured against a throwaway Actor of the same level; other indexes defer
    * to getStat.
    */
   public int getStatForAction(int which)
   {
      int result = 0;
      switch (which)
      {
         case 10:
         case 11:
         case 12:
         {
            // stats against a dummy opponent of the same level
            Unit dummy = new Actor();
            int dummyLevel = this.playerLevel;
            // Each dummy attribute is level + level / 4, so at level 20 all four are 25.
            int dummyStat = playerLevel + playerLevel / 4;
            dummy.recomputeStats((byte) 0, dummyLevel, dummyStat, dummyStat, dummyStat, dummyStat, 0L, 0, 0);
            setTarget(dummy, 0);
            if (which == 10) {
               result = calcHitChance(0, 0);
            } else if (which == 11) {
               result = calcHitChance(0, 1);
            } else {
               dummy.setTarget(this, 0);
               // Index 12 averages 100 minus each of the dummy's two hit chances against this
               // player: with 80 and 70 the result is (200 - 150) / 2 = 25.
               result = (200 - (dummy.calcHitChance(0, 0) + dummy.calcHitChance(0, 1))) / 2;
            }
            // Clears the targeting fields so the dummy is not left as this player's target.
            target = null;
            targetSlot = -1;
            targetPriority = 0;
            break;
         }
         default:
            result = getStat(which);
            break;
      }
      return result;
   }

   /**
    * Reads one item in the layout chosen by type: 0 bag item, 1 quest item (name and count only),
    * 2 special item, 3 equipment. Any other type reads nothing and returns null.
    */
   public static Item readItem(DataInputStream dis, byte type) throws IOException
   {
      Item item = null;
      try
      {
         switch (type)
         {
            case 0:
            {
               item = new Item((byte) 0);
               // The id is one unsigned byte (0..255). Flag bit 0 adds a byte and an int of extra
               // data, and bit 7 marks the item bound.
               item.itemId = dis.readByte() & 0xFF;
               item.value = dis.readInt();
               item.name = dis.readUTF();
               byte flags = dis.readByte();
               item.hasExtra = (flags & 1) != 0;
               item.bound = (flags & 0x80) != 0;
               if (item.hasExtra)
               {
                  item.extra = new int[2];
                  item.extra[0] = dis.readByte();
                  item.extra[1] = dis.readInt();
               }
               item.count = dis.readByte();
               break;
            }
            case 1:
               item = new Item((byte) 1);
               item.name = dis.readUTF();
               item.count = dis.readByte();
               break;
            case 2:
            {
               item = new Item((byte) 2);
               // Type 2 has an int id and no extra block, even when flag bit 0 is set.
               item.itemId = dis.readInt();
               item.value = dis.readInt();
               item.name = dis.readUTF();
               byte flags = dis.readByte();
               item.hasExtra = (flags & 1) != 0;
               item.bound = (flags & 0x80) != 0;
               item.count = dis.readByte();
               break;
            }
            case 3:
            {
               item = new Item((byte) 3);
               item.itemId = dis.readInt();
               // serial together with itemId identifies a single piece, and findItem matches on
               // both. The byte after the name is skipped; level and grade are unsigned bytes.
               item.serial = dis.readInt();
               item.name = dis.readUTF();
               dis.readByte();
               item.minLevel = (short) (dis.readByte() & 0xFF);
               item.grade = (short) (dis.readByte() & 0xFF);
               item.slot = dis.readByte();
               item.maxDurability = dis.readShort();
               item.durability = dis.readShort();
               item.value = dis.readInt();
               byte flags = dis.readByte();
               // The low two flag bits give quality, and bit 7 marks the item bound.
               item.quality = (byte) (flags & 3);
               item.bound = (flags & 0x80) != 0;
               item.enhance = (short) (dis.readByte() & 0xFF);
               byte bonusCount = dis.readByte();
               short[][] bonuses = new short[bonusCount][2];
               for (int i = 0; i < bonusCount; i++)
               {
                  bonuses[i][0] = dis.readByte();
                  bonuses[i][1] = dis.readShort();
               }
               item.setBonuses(bonuses);
               item.timeLimit = dis.readInt();
               item.description = dis.readUTF();
               // A blank description becomes null, so callers test for null instead of blank text.
               if (item.description != null && item.description.trim().length() == 0)
               {
                  item.description = null;
               }
               break;
            }
            default:
               break;
         }
      }
      catch (IOException e)
      {
         // A read error goes on to the list readers and the surrounding load.
         e.printStackTrace();
         throw e;
      }
      return item;
   }

   /**
    * Each item goes through addItem, so it merges into the player's stacks; the returned Vector
    * holds the parsed items with a nonzero count, not the merged stacks. The bag is sorted once at
    * the end.
    */
   public Vector readItems(DataInputStream dis, boolean byteCount) throws IOException
   {
      // With byteCount set, the count is one signed byte, and a negative count reads nothing.
      // Without it, the count is a short.
      short listSize = byteCount ? dis.readByte() : dis.readShort();
      Vector result = new Vector(listSize);
      for (int index = 0; index < listSize; index++)
      {
         Item item = readItem(dis, (byte) 0);
         addItem(item);
         if (item.count != 0)
         {
            result.addElement(item);
         }
      }
      sortItems();
      return result;
   }

   /**
    * Same as readItems with the type 2 layout; these land in bagItems too but are not re-sorted.
    */
   public Vector readSpecialItems(DataInputStream dis, boolean byteCount) throws IOException
   {
      short listSize = byteCount ? dis.readByte() : dis.readShort();
      Vector result = new Vector(listSize);
      for (int index = 0; index < listSize; index++)
      {
         Item item = readItem(dis, (byte) 2);
         addItem(item);
         if (item.count != 0)
         {
            result.addElement(item);
         }
      }
      return result;
   }

   /**
    * Type 1 layout, merged into questItems by name.
    */
   public Vector readQuestItems(DataInputStream dis, boolean byteCount) throws IOException
   {
      short listSize = byteCount ? dis.readByte() : dis.readShort();
      Vector result = new Vector(listSize);
      for (int index = 0; index < listSize; index++)
      {
         Item item = readItem(dis, (byte) 1);
         addItem(item);
         if (item.count != 0)
         {
            result.addElement(item);
         }
      }
      return result;
   }

   /**
    * Equipment entries are added to the result even with a zero count; addItem appends or removes
    * them in equipmentItems.
    */
   public Vector readEquipList(DataInputStream dis, boolean byteCount) throws IOException
   {
      short listSize = byteCount ? dis.readByte() : dis.readShort();
      Vector result = new Vector(listSize);
      for (int index = 0; index < listSize; index++)
      {
         Item item = readItem(dis, (byte) 3);
         addItem(item);
         result.addElement(item);
      }
      return result;
   }

   /**
    * Each entry is a skillId, a kind byte and an amount; kind -1 removes that skill's buff, and
    * anything else adds one.
    */
   public void readBuffChanges(DataInputStream dataInputStream)
      throws IOException
   {
      byte buffs = dataInputStream.readByte();
      for (int i = 0; i < buffs; i++)
      {
         int skillId = dataInputStream.readInt();
         byte buffIcon = dataInputStream.readByte();
         int bonus = dataInputStream.readInt();
         if (buffIcon == -1)
         {
            this.removeBuff(skillId);
         }
         else
         {
            this.addBuff(skillId, buffIcon, bonus);
         }
      }
   }

   /**
    * Each Follower reads its own record. A repeated petId replaces the earlier entry in petTable,
    * while the returned Vector keeps both.
    */
   public Vector readPets(DataInputStream dis) throws IOException
   {
      byte petCount = dis.readByte();
      Vector result = new Vector(petCount);
      for (int index = 0; index < petCount; index++)
      {
         Follower newPet = new Follower(this);
         newPet.readFrom(dis);
         petTable.put(new Integer(newPet.petId), newPet);
         result.addElement(newPet);
      }
      return result;
   }

   public Follower findPet(int id)
   {
      return (Follower) petTable.get(new Integer(id));
   }

   /**
    * Reads the pet id first and returns -1 when petTable has no such pet. The id is returned only
    * for actions 41 and 45..48, the ones readActions follows with refreshStats.
    */
   public int applyPetAction(byte action, DataInputStream dis, Vector records)
      throws IOException
   {
      int id = dis.readInt();
      Follower pet = findPet(id);
      int updatedId = -1;
      if (pet == null)
      {
         return -1;
      }
      switch (action)
      {

         case 40:
            pet.name = dis.readUTF();
            break;

         case 41:
         {
            int addExp = dis.readInt();
            pet.exp += addExp;
            int record[] = new int[2];
            record[0] = 19;
            // Unlike the player records, this one carries the pet's new total experience rather
            // than the gain.
            record[1] = pet.exp;
            records.addElement(record);

            updatedId = id;

            break;
         }

         case 42:
         {
            int vitality = dis.readInt();
            pet.vitality += vitality;
            break;
         }

         case 43:
         {
            int energy = dis.readInt();
            pet.energy += energy;
            break;
         }
         case 44:
         {
            int loyaltyDelta = dis.readInt();

            // Follow and battle eligibility are sampled before and after the loyalty change, so
            // only a transition to ineligible shows a message and ends battle.
            boolean couldFollow = pet.canFollow();
            boolean couldJoin = pet.canJoinBattle();
            byte oldLoyalty = pet.loyalty();

            pet.loyaltyPoints += loyaltyDelta;

            boolean canFollow = pet.canFollow();
            boolean canJoin = pet.canJoinBattle();
            byte newLoyalty = pet.loyalty();


            String message = "";
            if (oldLoyalty != newLoyalty)
            {
               // Messages for a changed loyalty label and for lost eligibility are joined and
               // shown once.
               message += pet.name + " 的忠诚度变为" + Follower.loyaltyNames[newLoyalty]
                  + "\n";

            }
            if (couldFollow && ! canFollow)
            {
               message += pet.name + " 无法跟随和战斗了";

               GameContext.inBattle = false;
            }
            if (couldJoin && ! canJoin)
            {
               message += pet.name + " 无法参加战斗了";
               GameContext.inBattle = false;
            }

            if (! message.equals(""))
            {
               GameContext.showMessage(message, (byte) 10);
            }
         }
            break;

         case 45:
         {
            int delta = dis.readInt();
            pet.stats[1] += delta;

            updatedId = id;

            break;
         }

         case 46:
         {
            int delta = dis.readInt();
            pet.stats[0] += delta;

            updatedId = id;

            break;
         }

         case 47:
         {
            int delta = dis.readInt();
            pet.stats[2] += delta;

            updatedId = id;

            break;
         }

         case 48:
         {
            int change = dis.readInt();
            pet.stats[3] += change;

            updatedId = id;

            break;
         }

         case 49:
         {
            // Pet hp and mp change by deltas without capping.
            int hp = dis.readInt();
            pet.hp += hp;

            break;
         }

         case 50:
         {
            int mp = dis.readInt();
            pet.mp += mp;
            break;
         }

         case 51:
         {
            int amount = dis.readInt();
            // Counts level-up actions, not levels: the first adds {18, 1} and later ones in the
            // same batch raise that record's amount, so two actions yield {18, 2} whatever amounts
            // they carried.
            pet.level += amount;
            int record[] = new int[2];
            record[0] = 18;
            record[1] = 1;

            // merge with an existing level-up record
            boolean levelUp = false;
            for (int i = 0; i < records.size(); i++)
            {
               Object o = records.elementAt(i);
               if (o instanceof int[])
               {
                  int existing[] = (int[]) o;
                  if (existing[0] == 18)
                  {
                     existing[1] += 1;
                     levelUp = true;
                     break;
                  }
               }
            }
            if (! levelUp)
               records.addElement(record);
            break;
         }

         case 52:
            // Sets the level outright and records nothing.
            pet.level = (short) dis.readInt();

            break;

         default:
            break;
      }

      return updatedId;
   }

   /**
    * Categories 0 and 2 match by itemId in bagItems and 1 by name in questItems; the count is
    * added and the stack removed at zero or below. An unmatched positive stack is stored as a
    * copy, and an unmatched negative one is dropped. Equipment (3) never merges: a negative count
    * removes the piece with the same itemId and serial, and anything else is appended.
    */
   public void addItem(Item newItem)
   {
      Item existingItem = null;
      if (newItem.category != 3)
      {
         existingItem = findItem(newItem, false);
      }
      if (existingItem != null && newItem.category != 3)
      {
         // Categories 0 and 2 share bagItems, so a category 2 item merges into a category 0 stack
         // with the same itemId.
         existingItem.count += newItem.count;
         if (existingItem.count <= 0) {
            itemListFor(newItem.category).removeElement(existingItem);
         }
      }
      else if (newItem.category == 3 && newItem.count < 0)
      {
         // findItem also searches the worn slots, but only equipmentItems is changed, so a match
         // found in a slot stays where it is.
         Item equipped = findItem(newItem, false);
         if (equipped != null)
            itemListFor(newItem.category).removeElement(equipped);
      }
      else if (newItem.category == 3)
      {
         itemListFor(newItem.category).addElement(newItem);
      }
      else
      {
         if (newItem.count > 0)
         {
            // Storing a copy keeps the caller's Item separate from the list entry, so undoItem can
            // flip its count freely.
            Item clone = new Item(newItem.category);
            clone.itemId = newItem.itemId;
            clone.value = newItem.value;
            clone.name = newItem.name;
            clone.hasExtra = newItem.hasExtra;
            clone.bound = newItem.bound;
            clone.count = newItem.count;
            clone.extra = newItem.extra;
            itemListFor(clone.category).addElement(clone);
         }
      }
   }

   /**
    * Orders bagItems by ascending itemId with in-place swaps; entries with equal ids keep no set
    * order.
    */
   public void sortItems() {
      for (int i = 0; i < bagItems.size(); i++) {
         for (int j = i; j < bagItems.size(); j++) {
            Item item1 = (Item) bagItems.elementAt(i);
            Item item2 = (Item) bagItems.elementAt(j);
            if (item1.itemId > item2.itemId) {
               bagItems.setElementAt(item2, i);
               bagItems.setElementAt(item1, j);
            }
         }
      }
   }

   /**
    * 0 and 2 share bagItems; any other category returns null.
    */
   public Vector itemListFor(int category)
   {
      switch (category)
      {
         case 0:
            return bagItems;
         case 1:
            return questItems;
         case 2:
            return bagItems;
         case 3:
            return equipmentItems;
         default:
            return null;
      }
   }

   /**
    * Skips category 2 because it shares bagItems with category 0, so counting both would count the
    * bag twice.
    */
   public int countItems()
   {
      int count = 0;
      for (int i = 0; i < 4; i++)
      {
         if (i == 2)
            continue;
         Vector itemList = itemListFor(i);
         if (itemList != null)
            count += itemList.size();
      }
      return count;
   }

   /**
    * Like findItem, but bag and quest matches also need at least the requested count.
    */
   public Item findExactItem(Item item)
   {
      return findItem(item, true);
   }

   /**
    * Returns the first match or null. Bag and quest searches take the first entry with the id or
    * name; equipment needs itemId and serial and looks in equipmentItems before the worn slots,
    * skipping placeholders.
    */
   public Item findItem(Item item, boolean exact)
   {
      if (item == null)
         return null;
      switch (item.category)
      {
         case 0:
            for (int i = 0; i < bagItems.size(); i++) {
               Item test = (Item) bagItems.elementAt(i);
               if (test.itemId == item.itemId
                  && (! exact || test.count >= item.count))
               {
                  return test;
               }
            }
            break;
         case 1:
            for (int i = 0; i < questItems.size(); i++) {
               Item test = (Item) questItems.elementAt(i);
               if (test.name.equals(item.name)
                  && (! exact || test.count >= item.count))
               {
                  return test;
               }
            }
            break;
         case 2:
            for (int i = 0; i < bagItems.size(); i++) {
               Item test = (Item) bagItems.elementAt(i);
               if (test.itemId == item.itemId
                  && (! exact || test.count >= item.count))
               {
                  return test;
               }
            }
            break;
         case 3:
            for (int i = 0; i < equipmentItems.size(); i++) {
               Item test = (Item) equipmentItems.elementAt(i);
               if (test.itemId == item.itemId
                  && test.serial == item.serial)
               {
                  return test;
               }
            }
            for (int i = 0; i < equipment.length; i++) {
               Item test = equipment[i];
               if (test.itemId == item.itemId
                  && test.serial == item.serial
                  && test.category != -1)
               {
                  return test;
               }
            }
            break;
      }
      return null;
   }

   /**
    * Sorts skillIds ascending in place, then keeps one skill per effectType: the highest rank,
    * with the lower id winning a tie because only a strictly higher rank replaces.
    */
   public void buildRankTable()
   {
      for (int i = 0; i < skillIds.length; i++) {
         for (int j = i; j < skillIds.length; j++) {
            if (skillIds[i] > skillIds[j]) {
               short s = skillIds[i];
               skillIds[i] = skillIds[j];
               skillIds[j] = s;
            }
         }
      }
      // keep the highest-ranked skill of each group
      Hashtable skillMap = new Hashtable();
      for (int i = 0; i < skillIds.length; i++) {
         // Skill.byId must return a skill for every id in skillIds, since its fields are read at
         // once.
         Skill skill = Skill.byId(skillIds[i]);
         Integer formula = new Integer(skill.effectType);
         Integer order = new Integer(skill.rank);
         if (! skillMap.containsKey(formula)) {
            skillMap.put(formula, skill);
         } else if (((Skill) skillMap.get(formula)).rank < order.intValue()) {
            skillMap.put(formula, skill);
         }
      }
      rankTable = new short[skillMap.size()][5];
      // Columns hold effectType, rank, rank again, the 1-based row number and element. Rows are
      // filled from the last one backwards in Hashtable enumeration order, which follows no
      // particular sort.
      int i = skillMap.size() - 1;
      for (Enumeration e = skillMap.keys(); e.hasMoreElements();) {
         Integer key = (Integer) e.nextElement();
         Skill skill = (Skill) skillMap.get(key);
         rankTable[i][0] = (short) key.intValue();
         rankTable[i][1] = skill.rank;
         rankTable[i][2] = rankTable[i][1];
         rankTable[i][3] = (short) (i + 1);
         rankTable[i][4] = skill.element;
         i--;
      }
   }

   /**
    * Reads four values via getStat(2), getStat(3), getStat(0) and getStat(1), adds bonus codes
    * 1..4 of every counted piece, and rebuilds the base stats from those totals with camp as the
    * first argument. It then adds secondary bonuses straight into stats and bonusDefense. With
    * subtract set, each bonus is taken away instead.
    */
   public void recomputeStats(Item[] equipment, boolean subtract,
      int hp, int mp)
   {
      int[] totals = new int[4];
      totals[0] = getStat(2);
      totals[1] = getStat(3);
      totals[2] = getStat(0);
      totals[3] = getStat(1);

      getStat(15);
      getStat(16);

      // With subtract set, sign is -1, which subtracts the equipment bonuses.
      int sign = 1;
      if (subtract)
      {
         sign = - 1;
      }
      for (int i = 0; i < equipment.length; i++) {
         Item item = equipment[i];
         // A piece counts when it is not a placeholder and has durability left; slots 1, 4 and 5
         // count even at zero durability.
         if (item != null && item.category != -1
            && (item.durability > 0 || item.slot == 1 || item.slot == 5 || item.slot == 4))
         {
            totals[0] += item.bonusOf((byte) 1) * sign;
            totals[1] += item.bonusOf((byte) 2) * sign;
            totals[2] += item.bonusOf((byte) 3) * sign;
            totals[3] += item.bonusOf((byte) 4) * sign;
         }
      }
      recomputeStats(camp, playerLevel,
         totals[0], totals[2], totals[1], totals[3], experience,
         hp, mp);
      for (int i = 0; i < equipment.length; i++) {
         Item item = equipment[i];
         if (item != null && item.category != -1
            && (item.durability > 0 || item.slot == 1 || item.slot == 5 || item.slot == 4))
         {
            // Codes 5, 6 and 9 feed two stats each. These additions come after the rebuild, so it
            // does not erase them.
            stats[4] += item.bonusOf((byte) 22) * sign;
            stats[5] += item.bonusOf((byte) 21) * sign;
            bonusLuck += 0;
            bonusDefense += item.bonusOf((byte) 20) * sign;
            stats[4] += item.bonusOf((byte) 5) * sign;
            stats[5] += item.bonusOf((byte) 5) * sign;
            stats[7] += item.bonusOf((byte) 6) * sign;
            stats[8] += item.bonusOf((byte) 6) * sign;
            stats[6] += item.bonusOf((byte) 7) * sign;
            stats[9] += item.bonusOf((byte) 8) * sign;
            stats[10] += item.bonusOf((byte) 9) * sign;
            stats[11] += item.bonusOf((byte) 9) * sign;
            stats[12] += item.bonusOf((byte) 10) * sign;
            stats[13] += item.bonusOf((byte) 11) * sign;
            stats[14] += item.bonusOf((byte) 12) * sign;
         }
      }


   }

   /**
    * Carried pieces whose slot equals craftType and whose minLevel is at most playerLevel, sorted
    * by sortItemArray.
    */
   public Item[] itemsOfType(byte craftType)
   {
      Vector temp = new Vector();
      for (int i = 0; i < equipmentItems.size(); i++) {
         Item item = (Item) equipmentItems.elementAt(i);
         if (item.slot != craftType) {
            continue;
         }
         if (item.minLevel <= playerLevel) {
            temp.addElement(item);
         }
      }
      Item[] items = new Item[temp.size()];
      temp.copyInto(items);
      sortItemArray(items);
      return items;
   }

   /**
    * Orders by Item.compareTo with the greatest first, swapping whenever a later entry compares
    * greater.
    */
   public static void sortItemArray(Item[] queue) {
      for (int i = 0; i < queue.length; i++) {
         for (int j = i + 1; j < queue.length; j++) {
            if (queue[j].compareTo(queue[i]) > 0) {
               Item temp = queue[i];
               queue[i] = queue[j];
               queue[j] = temp;
            }
         }
      }
   }

   /**
    * index must be below frames.length; animFrame holds the sheet frame number, not the index.
    */
   public void setFrameIndex(byte index)
   {
      animFrame = frames[index];
   }

   /**
    * previousState keeps the pre-battle state even when this is called again during battle. The
    * displayed hp and mp start at the real values.
    */
   public void enterBattle(byte side)
   {
      this.facing = side;
      if (moveState != 4)
      {
         previousState = moveState;
      }
      displayHp = hp;
      displayMp = mp;
      setState((byte) 4);
   }

   /**
    * Leaves battle: clears queued actions and animation, unhides, and restores previousState
    * through setState, which normally swaps back to the map sheet.
    */
   public void resetState()
   {
      setFrames(idleFrames[direction]);
      animSequence = null;
      actionQueue.removeAllElements();
      hidden = false;
      ready = true;
      setState(previousState);
      clearAnim();
      resetHitFrame();
      visible = true;
      floatTimer = 0;
   }

   /**
    * The battle position goes into the inherited Unit coordinates, leaving the map position
    * untouched.
    */
   public void setActionSlot(byte index)
   {
      actionSlot = index;
      super.posX = getSlotX(index);
      super.posY = getSlotY(index);
   }

   /**
    * Loads the battle body and weapon sheets for look's slot once and caches them in GameContext.
    * Slots 0 and 1 come from named sprite data; others are decoded from entries 2 and 3 (body) or
    * 6 and 7 (weapon) of GameContext.spriteData[key]. A failed decode leaves the cache null and is
    * tried again on the next call.
    */
   public static void loadImages(int look) {
      int key = GameContext.genderSlot(look, true);
      if (GameContext.bodySheets[key] == null) {
         if (key == 0) {
            GameContext.bodySheets[key] = GameContext.loadSpriteData("da_male");
         } else if (key == 1) {
            GameContext.bodySheets[key] = GameContext.loadSpriteData("da_female");
         } else {
            Object[] data = (Object[]) GameContext.spriteData[key];
            byte[] imageBytes = (byte[]) data[2];
            byte[] frameData = (byte[]) data[3];
            try {
               GameContext.bodySheets[key] = SpriteSheet.readSpriteSheet(Image.createImage(imageBytes, 0, imageBytes.length),
                  new DataInputStream(new ByteArrayInputStream(frameData)),
                  true);
            } catch (Exception e) {
            }
         }
      }
      if (GameContext.weaponSheets[key] == null) {
         if (key == 0) {
            GameContext.weaponSheets[key] = GameContext.loadSpriteData("da_male_weapon");
         } else if (key == 1) {
            GameContext.weaponSheets[key] = GameContext.loadSpriteData("da_female_weapon");
         } else {
            Object[] data = (Object[]) GameContext.spriteData[key];
            byte[] imageBytes = (byte[]) data[6];
            byte[] frameData = (byte[]) data[7];
            try {
               GameContext.weaponSheets[key] = SpriteSheet.readSpriteSheet(Image.createImage(imageBytes, 0, imageBytes.length),
                  new DataInputStream(new ByteArrayInputStream(frameData)),
                  true);
            } catch (Exception e) {
            }
         }
      }
   }

   /**
    * Selects the cached battle sheets, either of which may be null if loading failed.
    */
   private void applyImages(int look)
   {
		loadImages(look);
		int key = GameContext.genderSlot(look, true);
		this.sprite = GameContext.bodySheets[key];
		this.weaponSprite = GameContext.weaponSheets[key];
   }

   private void clearPending()
   {
   }

   /**
    * An ordinary change that respects the state-5 lock.
    */
   public void setState(byte state)
   {
      changeState(state, false);
   }

   public void changeState(byte newState, boolean ignoreLock)
   {

      // Path following is not interrupted by a plain return to idle; in this class only updatePath
      // and followPath pass ignoreLock as true.
      if (this.moveState == 5 && newState == 0 && ! ignoreLock)
      {
         return;
      }
      // Entering battle clears GameContext.busy, loads the battle sheets and sets the attack and
      // weapon frame rows.
      if ((newState == 4 && this.moveState != 4))
      {
         GameContext.busy = false;
         applyImages(look);
         setFrames(attackFrames[attackType]);
         if (this.equipment == null) {
            setHitFrames(hitFrames[0]);
         } else {
            // Slot 7 chooses the weapon overlay: null or a placeholder gives row 0, a real item
            // row bonusOf(30) + 1.
            Item item = equipment[7];
            int weapon = 0;
            if (item != null && item.category != -1) {
               weapon = item.bonusOf((byte) 30) + 1;
            }
            setHitFrames(hitFrames[weapon]);
         }
      }
      else if (this.moveState == 4 && newState != 4)
      {
         // Leaving battle for state 5 is refused while GameContext.menuState is at least 0, and
         // moveState then stays 4.
         if (newState == 5 && GameContext.menuState >= 0) return;
         clearPending();
         int slot = GameContext.genderSlot(look, false);
         sprite = GameContext.currentSheet(slot);
         setFrames(walkFrames[direction]);
         animFrame = 0;
      }
      // Going idle always ends on the standing row of the current direction.
      this.moveState = newState;
      if (newState == 0)
      {
         setFrames(idleFrames[direction]);
      }
   }

   /**
    * Chooses the map sheet for the current look and clears pendingSnapshot.
    */
   public void reloadSprite()
   {
      int slot = GameContext.genderSlot(look, false);
      this.sprite = GameContext.currentSheet(slot);
      GameContext.pendingSnapshot = null;
   }

   public void playAnimation(int action) {
      playAction(action, false);
   }
   
   /**
    * A hidden player keeps its frames unless force is set.
    */
   public void playAction(int action, boolean force)
   {
      if (force || !hidden) {
         setFrames(attackFrames[action]);
      }
   }

   public short getX()
   {
      return posX;
   }

   public short getY()
   {
      return posY;
   }

   /**
    * Bottom center of the current frame, in map coordinates.
    */
   public int[] getCenter()
   {
      int x = (this.posX + this.getWidth() / 2);
      int y = (this.posY);
      int[] point = new int[]
      {
         x, y
      };
      return point;
   }

   /**
    * Uses the horizontal center: with tileWidth 16, posX 30 and width 20 the tile is (30 + 10) /
    * 16 = 2. The row uses the feet line directly.
    */
   public short getTileX()
   {
      return (short) ((posX + getWidth() / 2) / GameContext.tileWidth);
   }

   public short getTileY()
   {
      return (short) (posY / GameContext.tileHeight);
   }

   /**
    * Width of the current animFrame, so it can change from frame to frame; all size getters read
    * fallbackSheet while hidden.
    */
   public short getWidth()
   {
      if (hidden) {
         return (short) GameContext.fallbackSheet.getFrameWidth(this.animFrame);
      }
      return (short) this.sprite.getFrameWidth(this.animFrame);
   }

   
   public short getHeight()
   {
      if (hidden) {
         return (short) GameContext.fallbackSheet.getFrameHeight(this.animFrame);
      }
      return (short) this.sprite.getFrameHeight(this.animFrame);
   }

   public short getFrameWidth(int i)
   {
      if (hidden) {
         return (short) GameContext.fallbackSheet.getFrameWidth(i);
      }
      return (short) this.sprite.getFrameWidth(i);
   }

   public short getFrameHeight(int i)
   {
      if (hidden) {
         return (short) GameContext.fallbackSheet.getFrameHeight(i);
      }
      return (short) this.sprite.getFrameHeight(i);
   }

   /**
    * Even slots sit 30 pixels from the right screen edge and odd slots 25, staggering neighbours.
    */
   public short getSlotX(int index)
   {
      return (short) (GameContext.screenWidth - (25 + (1 - index % 2) * 5));
   }

   /**
    * y follows the actionSlot field, 70 pixels per slot from 10, so slot 2 sits at 150;
    * setActionSlot stores actionSlot before calling this.
    */
   public short getSlotY(int i)
   {
      return (short) (10 + 70 * (actionSlot));
   }

   /**
    * Moves one walking step. The probe rectangle is one tile tall ending at the feet, shifted 5
    * pixels ahead, and passableDistance's result is the distance moved. When it is 0 the method
    * probes 15 pixels to both sides across the facing and slides up to 2 pixels toward the side
    * with more room; equal room means no move.
    */
   private void walk(GameContext gc)
   {
      int x = 0;
      int y = 0;
      switch (this.direction)
      {
         case 0:
            x = 0;
            y = -5;
            break;
         case 1:
            x = 0;
            y = 5;
            break;
         case 2:
            x = -5;
            y = 0;
            break;
         case 3:
            x = 5;
            y = 0;
            break;
      }
      int free;
      free = gc.passableDistance(x + this.posX, y + this.posY - GameContext.tileHeight, this
         .getWidth(), GameContext.tileHeight, this.direction, 5, this.posX,
         this.posY - GameContext.tileHeight);
      if (free == 0)
      {
         // blocked ahead: try to slide sideways toward the freer side
         x = 0;
         y = 0;
         // sideA is left and sideB right for vertical facings; sideA is up and sideB down for
         // horizontal ones.
         byte sideA = this.direction;
         byte sideB = this.direction;
         int ax = 0;
         int ay = 0;
         int bx = 0;
         int by = 0;
         int freeA = 0;
         int freeB = 0;
         int step = 15;
         switch (this.direction)
         {
            case 0:
               sideA = 2;
               break;
            case 1:
               sideA = 2;
               break;
            case 2:
               sideA = 0;
               break;
            case 3:
               sideA = 0;
               break;
         }
         switch (sideA)
         {
            case 0:
               ax = 0;
               ay = -step;
               break;
            case 1:
               ax = 0;
               ay = step;
               break;
            case 2:
               ax = -step;
               ay = 0;
               break;
            case 3:
               ax = step;
               ay = 0;
               break;
         }
         freeA = gc.passableDistance(ax + this.posX, ay + this.posY - GameContext.tileHeight, this.getWidth(), GameContext.tileHeight, sideA, step, this.posX, this.posY - GameContext.tileHeight);

         switch (this.direction)
         {
            case 0:
               sideB = 3;
               break;
            case 1:
               sideB = 3;
               break;
            case 2:
               sideB = 1;
               break;
            case 3:
               sideB = 1;
               break;
         }
         switch (sideB)
         {
            case 0:
               bx = 0;
               by = -step;
               break;
            case 1:
               bx = 0;
               by = step;
               break;
            case 2:
               bx = -step;
               by = 0;
               break;
            case 3:
               bx = step;
               by = 0;
               break;
         }
         freeB = gc.passableDistance(bx + this.posX, by + this.posY - GameContext.tileHeight, this.getWidth(), GameContext.tileHeight, sideB, step, this.posX, this.posY - GameContext.tileHeight);

         // Example: facing up and blocked, freeA 7 and freeB 0 slide the player min(7, 2) = 2
         // pixels left.
         if (freeA != freeB)
         {
            if (freeA > freeB)
            {
               free = Math.min(freeA, 2);
               switch (sideA)
               {
                  case 0:
                     x = 0;
                     y = -free;
                     break;
                  case 1:
                     x = 0;
                     y = free;
                     break;
                  case 2:
                     x = -free;
                     y = 0;
                     break;
                  case 3:
                     x = free;
                     y = 0;
                     break;
               }
            }
            else
            {
               free = Math.min(freeB, 2);
               switch (sideB)
               {
                  case 0:
                     x = 0;
                     y = -free;
                     break;
                  case 1:
                     x = 0;
                     y = free;
                     break;
                  case 2:
                     x = -free;
                     y = 0;
                     break;
                  case 3:
                     x = free;
                     y = 0;
                     break;
               }
            }
         }

      }
      else
      {
         // Unblocked: moves the reported free distance in the facing direction.
         switch (this.direction)
         {
            case 0:
               x = 0;
               y = -free;
               break;
            case 1:
               x = 0;
               y = free;
               break;
            case 2:
               x = -free;
               y = 0;
               break;
            case 3:
               x = free;
               y = 0;
               break;
         }
      }
      this.posX += x;
      this.posY += y;
   }

   /**
    * The bottom center moved to the side opposite the facing: half a height down when facing up,
    * up when facing down, and width + 2 to the right when facing left or to the left when facing
    * right.
    */
   public int[] getAnchor() {
      int[] point = new int[]
      {
         this.posX + this.getWidth() / 2, this.posY
      };
      switch (this.direction) {
         case 0:
            point[1] = point[1] + this.getHeight() / 2;
            break;
         case 1:
            point[1] = point[1] - this.getHeight() / 2;
            break;
         case 2:
            point[0] = point[0] + this.getWidth() + 2;
            break;
         case 3:
            point[0] = point[0] - this.getWidth() + -2;
            break;
      }
      return point;
   }
   
   /**
    * One width beside the bottom center (right for facings 0 and 1, left for 2 and 3) and half a
    * height below. The point then flips right when x is below 5, left when x - cameraX passes
    * screenWidth - 5, and above the player when it would fall below the screen's bottom margin.
    */
   public int[] getPetPosition()
   {
      int point[] = new int[]
      {
         this.posX + this.getWidth() / 2,
            this.posY
      };
      switch (this.direction)
      {
         case 0:
         case 1:
            point[0] = point[0] + this.getWidth();
            if (point[0] < 5) {
               point[0] = this.posX + this.getWidth() / 2 + this.getWidth();
            }
            if (point[0] - GameContext.cameraX > GameContext.screenWidth - 5) {
               point[0] = this.posX + this.getWidth() / 2 - this.getWidth();
            }
            point[1] = point[1] + this.getHeight() / 2;
            if (point[1] - GameContext.cameraY > GameContext.screenHeight - 5) {
               point[1] = this.posY - this.getHeight() / 2;
            }
            break;
         case 2:
         case 3:
            point[0] = point[0] - this.getWidth();
            if (point[0] < 5) {
               point[0] = this.posX + this.getWidth() / 2 + this.getWidth();
            }
            if (point[0] - GameContext.cameraX > GameContext.screenWidth - 5) {
               point[0] = this.posX + this.getWidth() / 2 - this.getWidth();
            }
            point[1] = point[1] + this.getHeight() / 2;
            if (point[1] - GameContext.cameraY > GameContext.screenHeight - 5) {
               point[1] = this.posY - this.getHeight() / 2;
            }
            break;
      }
      return point;
   }

   /**
    * Skipped in battle. viewMode 0 draws everything, 1 draws only a 25-pixel strip of the bar
    * image without bars, buffs or level, and 2 shifts everything 25 pixels left and clips the
    * image.
    */
   public void drawTopBar(Graphics g) {
      if (this.moveState == 4) {
         return;
      }
      // A failed load leaves topBarImage null, so loading is retried on each draw and nothing is
      // drawn meanwhile.
      if (topBarImage == null) {
         try {
            topBarImage = Image.createImage("/topbar.png");
         } catch (IOException e) {
         }
      }
      if (topBarImage != null) {
         int dx = 0;
         if (GameContext.viewMode == 2) {
            dx = 25;
         }
         // Bars are 42 pixels at full value, so hp 50 of a maximum of 200 gives 10. getStat(15),
         // getStat(16) and maxHealth must be nonzero.
         int hpWidth = this.hp * 42 / this.getStat(15);
         int mpWidth = this.mp * 42 / this.getStat(16);
         if (GameContext.viewMode != 1) {
            if (hpWidth != 0) {
               for (int i = 0; i < 3; i++) {
                  g.setColor(hpBarColors[i]);
                  g.drawLine(68 - dx, 3 + i, 68 - dx + hpWidth, 3 + i);
               }
            }
            if (mpWidth != 0) {
               for (int i = 0; i < 3; i++) {
                  g.setColor(mpBarColors[i]);
                  g.drawLine(68 - dx, 9 + i, 68 - dx + mpWidth, 9 + i);
               }
            }
         }

         if (GameContext.viewMode != 2) {
            g.drawImage(GameContext.topBarIcon(), 23, 1, Graphics.TOP | Graphics.LEFT);
         }
         if (GameContext.viewMode == 2) {
            g.setClip(20, 0, topBarImage.getWidth() - dx, 20);
         } else if (GameContext.viewMode == 1) {
            g.setClip(20, 0, 25, topBarImage.getHeight());
         }
         g.drawImage(topBarImage, 20 - dx, 0, Graphics.TOP | Graphics.LEFT);
         // The clip is reset to the full screen after modes 1 and 2 so later drawing is not cut.
         if (GameContext.viewMode != 0) {
            g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
         }
         if (GameContext.viewMode != 1) {
            for (int i = 0; i < this.buffSlots.length; i++) {
               if (this.buffSlots[i] != null) {
                  this.buffSlots[i].draw(g, buffOffsets[i] + 20 - dx, 14);
               }
            }
            // Centers the level inside a three-digit field: digit width 5 and level 42 give x = 49
            // - dx + (15 - 10) / 2 = 51 - dx.
            int digitsWidth = String.valueOf(this.playerLevel).length()
               * GameContext.digitSheet.getFrameWidth(0);
            int x = 49 - dx + (GameContext.digitSheet.getFrameWidth(0) * 3 - digitsWidth) / 2;
            Screen.drawNumber(g, this.playerLevel, x, 4);
            g.setColor(0xFFFFFF);
            // A one-pixel line of maxEnergy * 19 / maxHealth pixels.
            g.fillRect(47 - dx, 16, this.maxEnergy * 19 / this.maxHealth, 1);
         }
      }
   }

   /**
    * In battle the sprite is drawn from the inherited Unit coordinates; on the map it uses this
    * class's coordinates, with name, title and a bobbing marker above the head.
    */
   public void drawSelf(Graphics g, short camX, short camY)
   {
      if (moveState == 4)
      {

         if (hidden)
         {
            GameContext.fallbackSheet.drawFrame(g, this.animFrame, super.posX, super.posY, Graphics.BOTTOM | Graphics.LEFT);
         }
         else
         {
            // Right-anchored at the x plus frame 0's width, so frames of different widths keep the
            // same right edge.
            sprite.drawFrame(g, animFrame, super.posX + getFrameWidth(0), super.posY, Graphics.BOTTOM | Graphics.RIGHT);
            if (hitIndex != -1)
            {
               short[] bodyRegion = sprite.regions[this.animFrame];

               short[] weaponRegion = weaponSprite.regions[hitFrame];
               int dx = 0;
               int dy = 0;
               if (bodyRegion != null && weaponRegion != null)
               {
                  // The weapon is placed from the first three entries of the body frame's region
                  // and the second entry of the weapon frame's region; if either region is missing
                  // it is drawn at (0,0).
                  dx = (super.posX + getFrameWidth(0) - getWidth()) + bodyRegion[0]
                     + bodyRegion[2];
                  dy = (super.posY - getHeight()) + bodyRegion[1] - weaponRegion[1];
               }
               weaponSprite.drawFrame(g, hitFrame, dx, dy, Graphics.TOP | Graphics.RIGHT);
            }
         }
         drawSprite(g);
      }
      else
      {

         // Name and title use GameContext.cameraX/cameraY while the sprite uses camX/camY, so both
         // must describe the same camera. The name is centered over frame 0: a 40-pixel name over
         // a 20-pixel frame starts 10 pixels left of posX on screen.
         int nameY = posY - GameContext.cameraY - sprite.getFrameHeight(0);
         int nameWidth = (guildFlag != 0) ? Screen.font.stringWidth(name) + GameContext.guildIconGap
            : Screen.font.stringWidth(name);
         int nameX = (posX - GameContext.cameraX)
            - (nameWidth - sprite.getFrameWidth(0)) / 2;

         if (guildFlag != 0)
         {
            g.drawImage(GameContext.guildIcon, nameX, nameY, Graphics.BOTTOM | Graphics.LEFT);
            nameX += GameContext.guildIconGap;
         }
         g.setFont(Screen.font);
         GameContext.drawText(g, name, nameX, nameY,
            Graphics.BOTTOM | Graphics.LEFT, (nameColor == 0) ? 0xffff00 : nameColor);

         // nameMode 0 shows the nickname in angle brackets when set, 1 honorTitle, 2 rankTitle and
         // 3 rankTitle with honor; other modes show no title.
         String title = "";
         if (GameContext.nameMode == 0)
         {
            if (! nickname.equals(""))
               title = "<" + nickname + ">";
         }
         else if (GameContext.nameMode == 1)
         {
            title = honorTitle;
         }
         else if (GameContext.nameMode == 2)
         {
            title = rankTitle;
         }
         else if (GameContext.nameMode == 3)
         {
            title = rankTitle + "(" + honor + ")";
         }

         if (! title.equals(""))
         {
            nameY -= Screen.lineHeight - 2;

            GameContext.drawText(g, title, (posX - GameContext.cameraX)
               - (Screen.font.stringWidth(title) - sprite.getFrameWidth(0)) / 2,
               nameY,
               Graphics.BOTTOM | Graphics.LEFT,
               (nameColor == 0) ? 0xffff00 : nameColor);
            // nameX and nameWidth now describe the title, so the marker centers over the top line.
            nameWidth = Screen.font.stringWidth(title);
            nameX = (posX - GameContext.cameraX)
               - (nameWidth - sprite.getFrameWidth(0)) / 2;
         }

         sprite.drawFrame(g, animFrame, posX - camX, posY - camY, Graphics.BOTTOM | Graphics.LEFT);

         if (GameContext.showNames)
         {
            // tick / 3 % 2 * 2 moves the marker between 0 and 2 pixels, switching every three
            // ticks.
            int markerY = (int) (nameY - (Screen.font.getHeight() + 6) + GameContext.tick / 3L % 2L * 2L);
            Screen.drawIcon(g, (byte) 3, nameX
               + (nameWidth - 6) / 2, markerY);

         }
      }
   }

   /**
    * Mode 0 stores the 17 getStat values; any other mode stores what restoreStats reads.
    */
   public void saveStats(int what)
   {
      if (what == 0)
      {
         statBackup = new int[17];
         for (int i = 0; i < statBackup.length; i++)
         {
            statBackup[i] = this.getStat(i);
         }
      }
      else
      {
         // Mode 1 saves only the four base stats and the attribute points, which is the layout restoreStats reads.
         // Restoring after a mode 0 save would use the wrong fields.
         statBackup = new int[5];
         statBackup[0] = baseStats[0];
         statBackup[1] = baseStats[1];
         statBackup[2] = baseStats[2];
         statBackup[3] = baseStats[3];
         statBackup[4] = attributePoints;
      }
   }

   /**
    * Whether to show the cancel message is decided by comparing before overwriting. The stats are
    * restored without a recalcStats call, and the backup is discarded.
    */
   public void restoreStats()
   {
      boolean changed = false;
      for (int i = 0; i < 4; i++)
      {
         if (baseStats[i] != statBackup[i])
         {
            changed = true;
            break;
         }
      }
      baseStats[0] = (short) statBackup[0];
      baseStats[1] = (short) statBackup[1];
      baseStats[2] = (short) statBackup[2];
      baseStats[3] = (short) statBackup[3];
      attributePoints = (byte) statBackup[4];
      clearStatBackup();
      if (changed)
      {
         GameContext.showMessage("修改已取消", (byte) 3);
      }
   }

   /**
    * Copies the references only, so the Items are shared with equipment.
    */
   public void backupEquipment()
   {
      equipmentBackup = new Item[equipment.length];
      System.arraycopy(equipment, 0, equipmentBackup, 0, equipment.length);
   }

   /**
    * Undoes equipment changes made since backupEquipment. Example: with sword A swapped for B, B
    * goes back into equipmentItems, A is removed from it, and A returns to the slot.
    */
   public void restoreEquipment()
   {
      if (equipmentBackup != null)
      {
         boolean changed = false;
         for (int i = 0; i < equipment.length; i++)
         {
            // Change is detected by reference, not by item fields.
            if (equipment[i] != equipmentBackup[i])
            {
               changed = true;
               break;
            }
         }
         for (int i = 0; i < equipment.length; i++)
         {
            if (equipment[i].category != -1)
               equipmentItems.addElement(equipment[i]);
         }
         for (int i = 0; i < equipmentBackup.length; i++)
         {
            equipmentItems.removeElement(equipmentBackup[i]);
         }
         System.arraycopy(equipmentBackup, 0, equipment, 0, equipment.length);
         equipmentBackup = null;
         recalcStats();
         if (changed)
         {
            GameContext.showMessage("换装已取消", (byte) 3);
         }
      }
   }

   public void clearStatBackup()
   {
      statBackup = null;
   }

   /**
    * Runs once per tick: remembers the last position, advances the frame cycle, performs the
    * state's movement, then moves the pet.
    */
   public void update(long tick, GameContext gc)
   {
      lastPosX = posX;
      lastPosY = posY;
      cycleIndex++;
      // frames must not be empty, or setFrameIndex will index out of bounds.
      if (cycleIndex >= frames.length)
      {
         cycleIndex = 0;
      }
      setFrameIndex(cycleIndex);
      if (moveState == 0 || moveState == 1)
      {
         pendingPath = false;
      }
      switch (moveState)
      {
         case 1:
            walk(gc);
            break;
         case 4:

            // Weapon overlay: hitIndex advances through Unit's hitFrames row and stops at its last
            // entry. Past the middle each step nudges the battle x by 3 pixels, left when facing
            // is 2; with six entries, moving to indexes 4 and 5 shifts twice.
            if (hitIndex != -1)
            {
               hitFrame = super.hitFrames[hitIndex];
               if (hitIndex < super.hitFrames.length - 1)
               {
                  hitIndex++;
                  if (hitIndex > super.hitFrames.length / 2)
                  {
                     if (facing == 2) {
                    	 super.posX -= 3;
                     } else {
                    	 super.posX += 3;
                     }
                     
                  }
               }
            }
            break;
         case 5:
            updatePath();
            break;
         default:
            break;
      }
      // The pet follows only outside battle. Comparing the squared distance with screenWidth
      // squared avoids a square root: at screenWidth 176 the pet jumps once it is more than 176
      // pixels away.
      if (pet != null && moveState != 4)
      {
         int[] target = getPetPosition();
         int dist_x = pet.posX - target[0];
         int dist_y = pet.posY - target[1];
         // the pet teleports when it falls more than a screen behind
         if (dist_x * dist_x + dist_y * dist_y > GameContext.screenWidth * GameContext.screenWidth)
         {
            pet.posX = (short) (target[0]);
            pet.posY = (short) (target[1]);
         }
         else
         {
            pet.moveTo(target[0], target[1]);
            pet.update(tick, gc);
         }
      }
   }

   /**
    * Reads the arrow keys outside battle; when several are down the last one checked (3) wins, and
    * while GameContext.busy the current direction repeats. Turning while walking stops the player,
    * and a key matching an idle player's facing starts walking, so the first press of a new
    * direction only turns.
    */
   public void handleInput()
   {
      byte curDir = -1;
      if (moveState == 4)
      {
         return;
      }
      if ((GameContext.busy))
      {
         curDir = direction;
      }
      else
      {
         if (GameContext.isKeyDown(0, false))
         {
            curDir = 0;
         }
         if (GameContext.isKeyDown(1, false))
         {
            curDir = 1;
         }
         if (GameContext.isKeyDown(2, false))
         {
            curDir = 2;
         }
         if (GameContext.isKeyDown(3, false))
         {
            curDir = 3;
         }
      }
      if (curDir != -1)
      {
         if (moveState == 1)
         {
            if (direction != curDir)
            {
               moveState = 0;
               setFrames(idleFrames[curDir]);
            }
         }
         else if (moveState == 0 && direction == curDir)
         {
            moveState = 1;
            setFrames(walkFrames[curDir]);
         }
         if (direction != curDir)
         {
            if (frames == walkFrames[direction])
            {
               setFrames(walkFrames[curDir]);
            }
            else
            {
               setFrames(idleFrames[curDir]);
            }
         }
         direction = curDir;
      }
      else if (moveState != 5)
      {
         // With no key, a path in progress (state 5) continues; any other state returns to idle on
         // frame 0 and idleTicks restarts.
         if (moveState != 0) {
            setFrames(idleFrames[direction]);
         }
         moveState = 0;
         idleTicks = 0L;
         setFrameIndex((byte) 0);
      }
   }

   /**
    * One tile tall ending at the feet line, the same rectangle walk probes.
    */
   public int[] getRect()
   {
      short x = posX;
      int y =
         posY
            - GameContext.tileHeight;
      short w = getWidth();
      short h = GameContext.tileHeight;
      int[] rect = new int[]
      {
         x, y, w, h
      };
      return rect;
   }

   /**
    * Same rectangle at the position saved at the start of the last update.
    */
   public int[] getLastRect()
   {
      short x = lastPosX;
      int y =
         lastPosY
            - GameContext.tileHeight;
      short w = getWidth();
      short h = GameContext.tileHeight;
      int[] rect = new int[]
      {
         x, y, w, h
      };
      return rect;
   }

   /**
    * Rebuilds stats in order: base stats, then equipment, then buffs of kinds above 11. hp and mp
    * survive the rebuild and are then capped, so hp 300 under a new maximum of 250 becomes 250.
    */
   public void recalcStats()
   {
      int hp = this.hp;
      int mp = this.mp;
      recomputeStats((byte) 0, playerLevel, baseStats[2], baseStats[0], baseStats[3], baseStats[1], experience, this.hp, this.mp);
      // Zeroed because the equipment pass adds to it.
      bonusDefense = 0;
      recomputeStats(equipment, false, this.hp, this.mp);
      for (int i = 0; i < buffSlots.length; i++)
      {
         if (buffSlots[i] != null && buffSlots[i].kind > 11)
         {
            applyBuff(buffSlots[i]);
         }
      }
      this.hp = hp;
      this.mp = mp;
      if (this.hp > stats[15])
      {
         this.hp = stats[15];
      }
      if (this.mp > stats[16])
      {
         this.mp = stats[16];
      }
   }

   /**
    * Category 99 takes its value from gold. Other items are applied with their count negated, and
    * the sign is restored afterwards so the caller's Item is unchanged.
    */
   public void undoItem(Item item)
   {
      if (item.category == 99)
      {
         gold -= item.value;
      }
      else
      {
         item.count *= -1;
         addItem(item);
         item.count *= -1;
      }
   }
}
