package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Actor extends Unit
{
  public SpriteSheet sheet;
  public byte mode;
  public short kind;
  public byte flags;
  public byte layer;
  /**
   * Each row is a frame sequence picked by animation number; playAnimation indexes rows 0 to 5
   * without a range check.
   */
  public static final byte[][] animTable = { { 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1 }, { 0 }, { 2 }, { 0 }, { 0 }, { 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 4, 4, 4, 4 } };
  public static final byte[][] spriteTable = { { 9, 9, 9, 9, 9, 9 }, { 10, 10, 11, 11, 11, 11 }, { 12, 12, 13, 13, 13, 13 }, { 14, 14, 15, 15, 15, 15 }, { 16, 16, 17, 17, 17, 17 } };
  public byte animIndex = 0;
  public SpriteSheet weaponSheet;

  public Actor(Actor other)
  {
    this();
    this.kind = other.kind;
    this.sheet = other.sheet;

    this.name = other.name;
    this.flags = other.flags;
    this.camp = other.camp;
    this.label = other.label;
    this.slot = other.slot;
    this.displayHp = other.displayHp;
    this.displayMp = other.displayMp;
    this.layer = other.layer;
    for (int i = 0; i < this.stats.length; i++)
      this.stats[i] = other.stats[i];
    this.hp = other.hp;
    this.mp = other.mp;

    this.power = other.power;
    this.state = other.state;
    this.actionCode = other.actionCode;
    this.bonusLuck = other.bonusLuck;
    this.bonusDefense = other.bonusDefense;
    this.physBonusPct = other.physBonusPct;
    this.magBonusPct = other.magBonusPct;
    this.defensePctBonus = other.defensePctBonus;

    this.magicDefensePctBonus = other.magicDefensePctBonus;
    this.hitBonusFlat = other.hitBonusFlat;
    this.evadeBonusFlat = other.evadeBonusFlat;
    this.speedBonus = other.speedBonus;
    this.attackPct = other.attackPct;
    this.magicPct = other.magicPct;
    this.level = other.level;

    this.skillIds = other.skillIds;
    this.experience = other.experience;

    // The shown hp and mp restart from the copied maxima in stats 15 and 16, overriding the
    // displayHp/displayMp copied above.
    this.displayHp = this.stats[15];
    this.displayMp = this.stats[16];

    // Runs after every field copy; any values these two calls set replace the copied ones.
    addEffect(1, 0, 0, 0, 0, 0, 0);

    addBuff(1, 0, 0, 0, 0, 0, 0);
  }

  public Actor()
  {
    setFrames(animTable[this.animIndex]);

    this.skillIds = new short[0];
    this.cycleIndex = 0;
    applyCycleStep(this.cycleIndex);

    this.camp = 1;
  }

  public Actor(int hp, int mp, short kind, String name)
  {
    this();

    this.stats[15] = hp; this.hp = hp; this.displayHp = hp;

    this.stats[16] = mp; this.mp = mp; this.displayMp = mp;

    this.kind = kind;
    this.name = name;

    this.sheet = GameContext.loadSheet((short)1, kind);

    // When loadSheet hands back the default sheet for slot 1, the real sheet for this kind is
    // requested unless offline.
    if ((this.sheet.equals(GameContext.defaultSheets[1])) && (!GameContext.offline))
      GameContext.sendRequest((byte)11, 
        new Object[] { Screen.playerName(), 
        new Short((short)-1), new Short((short)5), new Short(kind) }, true, 
        Factory.createArg((byte)11, (short)5, kind));
  }

  public Actor(int hp, int mp, int maxHp, int maxMp, int imageId, String name)
  {
    this();

    this.hp = hp; this.displayHp = hp; this.stats[15] = maxHp;

    this.mp = mp; this.displayMp = mp; this.stats[16] = maxMp;

    this.name = name;

    Player.loadImages(imageId);
    int slot = GameContext.genderSlot(imageId, true);

    this.sheet = GameContext.bodySheets[slot];
    this.weaponSheet = GameContext.weaponSheets[slot];
  }

  public SpriteSheet getBehavior()
  {
    if (this.hidden)
      return GameContext.fallbackSheet;

    return this.sheet;
  }

  public void playAnimation(int animation)
  {
    playAction(animation, false);
  }

  /**
   * While hidden the frames are only changed when force is true.
   */
  public void playAction(int animation, boolean force)
  {
    if ((force) || (!this.hidden))
      setFrames(animTable[animation]);
  }

  public void update(long time, GameContext context)
  {
    this.cycleIndex += 1;

    // Wraps the cycle back to its first step, so cycleIndex stays in 0..frames.length-1.
    if (this.cycleIndex == this.frames.length)
    {
      this.cycleIndex = 0; }
    applyCycleStep(this.cycleIndex);

    if ((this.hitFrames != null) && (this.hitIndex != -1))
    {
      // hitFrames plays once and holds its last entry; in its second half the sprite drifts 3 pixels
      // per tick, left when facing is 2 and right otherwise.
      this.hitFrame = this.hitFrames[this.hitIndex];
      if (this.hitIndex < this.hitFrames.length - 1)
      {
        this.hitIndex += 1;
        if (this.hitIndex > this.hitFrames.length / 2)
          if (this.facing == 2) this.posX -= 3; else
            this.posX += 3;
      }
    }
  }

  public void paint(Graphics graphics)
  {
    if (this.hidden)
    {
      GameContext.fallbackSheet.drawFrame(graphics, this.animFrame, this.posX, this.posY, Graphics.BOTTOM | Graphics.LEFT);
    }
    else
    {
      this.sheet.drawFrame(graphics, this.animFrame, this.posX, this.posY, Graphics.BOTTOM | Graphics.LEFT);

      if ((this.hitFrames != null) && (this.hitIndex != -1))
      {
        int x = 0;
        int y = 0;
        short[] region = this.sheet.regions[this.animFrame];
        short[] weaponRegion = this.weaponSheet.regions[this.hitFrame];
        if ((region != null) && (weaponRegion != null))
        {
          // The weapon is placed from both frames' region data; if either region is null it is
          // drawn at 0,0.
          x = this.posX + getFrameWidth(0) + 
            region[0] + region[2];
          y = this.posY - getHeight() + 
            region[1] - weaponRegion[1];
        }

        this.weaponSheet.drawFrame(graphics, this.hitFrame, x, y, Graphics.TOP | Graphics.RIGHT);
      }
    }

    drawSprite(graphics);
  }

  public void load(DataInputStream in)
    throws IOException
  {
    this.kind = in.readShort();

    this.sheet = GameContext.loadSheet((short)1, this.kind);

    if ((this.sheet.equals(GameContext.defaultSheets[1])) && (!GameContext.offline))
      GameContext.sendRequest((byte)11, 
        new Object[] { Screen.playerName(), 
        new Short((short)-1), new Short((short)5), new Short(this.kind) }, true, 
        Factory.createArg((byte)11, (short)5, this.kind));

    this.name = in.readUTF();
    this.flags = in.readByte();

    // Field order here is the stream format: kind, name, flags, five stat shorts, ten modifier
    // shorts and two ints, then layer and the counted list. Reordering any read breaks every later
    // field.
    recomputeStats((byte)1, in.readShort(), in.readShort(), in.readShort(), in.readShort(), in.readShort(), 0L, 0, 0);

    applyStatMods(in.readShort(), in.readShort(), in.readShort(), in.readShort(), in.readShort(), in.readShort(), in.readShort(), in.readShort(), in.readShort(), in.readShort(), in.readInt(), in.readInt());

    this.layer = in.readByte();
    // stats[15] and stats[16] are only valid after applyStatMods, so hp and mp must be taken from
    // them after that call.
    this.hp = this.stats[15]; this.displayHp = this.hp;
    this.mp = this.stats[16]; this.displayMp = this.mp;

    // skip a counted list of short values
    int count = in.readByte();
    // The count is one signed byte and each entry is a two-byte short, so 2 * count bytes are
    // skipped; a negative count skips nothing.
    in.skip(2 * count);

    // Runs after applyStatMods so the label read there is appended, e.g. name "Bob" and label "7"
    // give "Bob(7)".
    this.name = this.name + "(" + this.label + ")";
  }

  public short getWidth()
  {
    if (this.hidden) {
      return (short)GameContext.fallbackSheet.getFrameWidth(this.animFrame);
    }
    return (short)this.sheet.getFrameWidth(this.animFrame);
  }

  public short getHeight()
  {
    if (this.hidden) {
      return (short)GameContext.fallbackSheet.getFrameHeight(this.animFrame);
    }
    return (short)this.sheet.getFrameHeight(this.animFrame);
  }

  public short getFrameWidth(int index)
  {
    if (this.hidden) {
      return (short)GameContext.fallbackSheet.getFrameWidth(index);
    }
    return (short)this.sheet.getFrameWidth(index);
  }

  public short getFrameHeight(int index)
  {
    if (this.hidden) {
      return (short)GameContext.fallbackSheet.getFrameHeight(index);
    }
    return (short)this.sheet.getFrameHeight(index);
  }

  public short getSlotX(int index)
  {
    // Even indices give 40 and odd give 20, e.g. index 3 gives 20 + 0 * 20 = 20.
    return (short)(20 + (1 - index % 2) * 20);
  }

  public short getSlotY(int index)
  {
    // Depends on actionSlot, not the index, so actionSlot must be set before this call; actionSlot 2 gives
    // 10 + 140 = 150.
    return (short)(10 + 70 * this.actionSlot);
  }

  public void setActionSlot(byte slot)
  {
    this.actionSlot = slot;
    this.posX = getSlotX(slot);
    this.posY = getSlotY(slot);
  }
}
