package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Actor extends Entity
{
  public SpriteSheet frame;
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
  public SpriteSheet shadowFrame;

  public Actor(Actor other)
  {
    this();
    this.kind = other.kind;
    this.frame = other.frame;

    this.name = other.name;
    this.flags = other.flags;
    this.category = other.category;
    this.label = other.label;
    this.objectId = other.objectId;
    this.screenX = other.screenX;
    this.screenY = other.screenY;
    this.layer = other.layer;
    for (int i = 0; i < this.attrs.length; i++)
      this.attrs[i] = other.attrs[i];
    this.x = other.x;
    this.y = other.y;

    this.timer = other.timer;
    this.extra = other.extra;
    this.mapLayer = other.mapLayer;
    this.mapIndex = other.mapIndex;
    this.energy = other.energy;
    this.ammo = other.ammo;
    this.team = other.team;
    this.shield = other.shield;

    this.ticks = other.ticks;
    this.alive = other.alive;
    this.weight = other.weight;
    this.health = other.health;
    this.score = other.score;
    this.armor = other.armor;
    this.level = other.level;

    this.pathSteps = other.pathSteps;
    this.cacheKey = other.cacheKey;

    // Screen position is reset from the copied attrs origin, overriding the screenX/screenY copied
    // above, so the copy starts at its origin rather than where the source was last drawn.
    this.screenX = this.attrs[15];
    this.screenY = this.attrs[16];

    // Runs after every field copy; any values these two calls set replace the copied ones.
    initState(1, 0, 0, 0, 0, 0, 0);

    initPhysics(1, 0, 0, 0, 0, 0, 0);
  }

  public Actor()
  {
    applyFrames(animTable[this.animIndex]);

    this.pathSteps = new short[0];
    this.cycleIndex = 0;
    applyCycleStep(this.cycleIndex);

    this.category = 1;
  }

  public Actor(int x, int y, short kind, String name)
  {
    this();

    this.attrs[15] = x; this.x = x; this.screenX = x;

    this.attrs[16] = y; this.y = y; this.screenY = y;

    this.kind = kind;
    this.name = name;

    this.frame = GameContext.loadSheet((short)1, kind);

    // When loadSheet hands back the default sheet for slot 1, the real sheet for this kind is
    // requested unless offline.
    if ((this.frame.equals(GameContext.defaultSheets[1])) && (!GameContext.offline))
      GameContext.sendRequest((byte)11, 
        new Object[] { GameUtils.playerName(), 
        new Short((short)-1), new Short((short)5), new Short(kind) }, true, 
        Factory.createArg((byte)11, (short)5, kind));
  }

  public Actor(int x, int y, int originX, int originY, int imageId, String name)
  {
    this();

    this.x = x; this.screenX = x; this.attrs[15] = originX;

    this.y = y; this.screenY = y; this.attrs[16] = originY;

    this.name = name;

    Player.loadImages(imageId);
    int i = GameContext.indexFor(imageId, true);

    this.frame = GameContext.sheets[i];
    this.shadowFrame = GameContext.shadowSheets[i];
  }

  public SpriteSheet getFrame()
  {
    if (this.hidden)
      return GameContext.fallbackSheet;

    return this.frame;
  }

  public void playAnimation(int animation)
  {
    setAnimation(animation, false);
  }

  /**
   * While hidden the frames are only changed when force is true.
   */
  public void setAnimation(int animation, boolean force)
  {
    if ((force) || (!this.hidden))
      applyFrames(animTable[animation]);
  }

  public void advance(long time, GameContext context)
  {
    this.cycleIndex += 1;

    // Wraps the cycle back to its first step, so cycleIndex stays in 0..cycle.length-1.
    if (this.cycleIndex == this.cycle.length)
    {
      this.cycleIndex = 0; }
    applyCycleStep(this.cycleIndex);

    if ((this.moveSeq != null) && (this.moveIndex != -1))
    {
      // moveSeq plays once and holds its last entry; in its second half the sprite drifts 3 pixels
      // per tick, left when moveMode is 2 and right otherwise.
      this.shadowIndex = this.moveSeq[this.moveIndex];
      if (this.moveIndex < this.moveSeq.length - 1)
      {
        this.moveIndex += 1;
        if (this.moveIndex > this.moveSeq.length / 2)
          if (this.moveMode == 2) this.drawX -= 3; else
            this.drawX += 3;
      }
    }
  }

  public void paint(Graphics graphics)
  {
    if (this.hidden)
    {
      GameContext.fallbackSheet.drawFrame(graphics, this.frameIndex, this.drawX, this.drawY, 36);
    }
    else
    {
      this.frame.drawFrame(graphics, this.frameIndex, this.drawX, this.drawY, 36);

      if ((this.moveSeq != null) && (this.moveIndex != -1))
      {
        int i = 0;
        int j = 0;
        short[] region = this.frame.regions[this.frameIndex];
        short[] shadowRegion = this.shadowFrame.regions[this.shadowIndex];
        if ((region != null) && (shadowRegion != null))
        {
          // The shadow is placed from both frames' region data; if either region is null it is
          // drawn at 0,0.
          i = this.drawX + getWidth(0) + 
            region[0] + region[2];
          j = this.drawY - getCurrentHeight() + 
            region[1] - shadowRegion[1];
        }

        this.shadowFrame.drawFrame(graphics, this.shadowIndex, i, j, 24);
      }
    }

    super.paint(graphics);
  }

  public void load(DataInputStream in)
    throws IOException
  {
    this.kind = in.readShort();

    this.frame = GameContext.loadSheet((short)1, this.kind);

    if ((this.frame.equals(GameContext.defaultSheets[1])) && (!GameContext.offline))
      GameContext.sendRequest((byte)11, 
        new Object[] { GameUtils.playerName(), 
        new Short((short)-1), new Short((short)5), new Short(this.kind) }, true, 
        Factory.createArg((byte)11, (short)5, this.kind));

    this.name = in.readUTF();
    this.flags = in.readByte();

    // Field order here is the stream format: kind, name, flags, five bounds shorts, ten transform
    // shorts and two ints, then layer and the counted list. Reordering any read breaks every later
    // field.
    initBounds((byte)1, in.readShort(), in.readShort(), in.readShort(), in.readShort(), in.readShort(), 0L, 0, 0);

    readTransform(in.readShort(), in.readShort(), in.readShort(), in.readShort(), in.readShort(), in.readShort(), in.readShort(), in.readShort(), in.readShort(), in.readShort(), in.readInt(), in.readInt());

    this.layer = in.readByte();
    // attrs[15] and attrs[16] are only valid after readTransform, so position must be taken from
    // them after that call.
    this.x = this.attrs[15]; this.screenX = this.x;
    this.y = this.attrs[16]; this.screenY = this.y;

    // skip a counted list of short values
    int i = in.readByte();
    // The count is one signed byte and each entry is a two-byte short, so 2 * count bytes are
    // skipped; a negative count skips nothing.
    in.skip(2 * i);

    // Runs after readTransform so the label read there is appended, e.g. name "Bob" and label "7"
    // give "Bob(7)".
    this.name = (this.name + "(" + this.label + ")");
  }

  public short getCurrentWidth()
  {
    if (this.hidden) {
      return (short)GameContext.fallbackSheet.getFrameWidth(this.frameIndex);
    }
    return (short)this.frame.getFrameWidth(this.frameIndex);
  }

  public short getCurrentHeight()
  {
    if (this.hidden) {
      return (short)GameContext.fallbackSheet.getFrameHeight(this.frameIndex);
    }
    return (short)this.frame.getFrameHeight(this.frameIndex);
  }

  public short getWidth(int index)
  {
    if (this.hidden) {
      return (short)GameContext.fallbackSheet.getFrameWidth(index);
    }
    return (short)this.frame.getFrameWidth(index);
  }

  public short getHeight(int index)
  {
    if (this.hidden) {
      return (short)GameContext.fallbackSheet.getFrameHeight(index);
    }
    return (short)this.frame.getFrameHeight(index);
  }

  public short getXOffset(int index)
  {
    // Even indices give 40 and odd give 20, e.g. index 3 gives 20 + 0 * 20 = 20.
    return (short)(20 + (1 - index % 2) * 20);
  }

  public short getYOffset(int index)
  {
    // Depends on heading, not the index, so heading must be set before this call; heading 2 gives
    // 10 + 140 = 150.
    return (short)(10 + 70 * this.heading);
  }

  public void setDirection(byte direction)
  {
    this.heading = direction;
    this.drawX = getXOffset(direction);
    this.drawY = getYOffset(direction);
  }
}
