/*
 * Holds one MIDP battle unit's combat logic and state. Base attributes are turned into derived
 * combat stats. Timed modifiers and two special slots, all in one Hashtable, drive its state and
 * status codes. Hit chance, damage and crits are rolled through GameContext. Subclasses supply
 * sprite geometry and animation playback, while this class runs a per-unit queue of Object[]
 * actions, and each processNextAction call advances that queue by one frame. Attack entries are
 * rewritten in place into type-6 steps, and runAction hands each hit to the victim's queue as a
 * type-7 knock-back entry, so one attack runs across two units' queues. The hp and mp shown on
 * bars and in floating texts track separate display values moved by animations, while hp and mp
 * themselves change at once.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Unit {
   /**
    * Camp 0 gets flat attack bonuses in recalcStats. Camp 1 is refilled to full hp and mp on every
    * recalc and gets the second name color. Camps 1, 3 and 4 end a melee swing by step count
    * rather than by hit frames.
    */
   public byte camp;
   public int slot;
   public int[] stats = new int[17]; // indexed like statNames; 15 and 16 hold max hp and max mp
   public static final String[] statNames = new String[] { "\u529b\u91cf", "\u654f\u6377", "\u4f53\u529b", "\u667a\u529b", "\u653b\u51fb", "\u653b\u51fb", "\u9632\u5fa1", "\u9b54\u653b", "\u9b54\u653b", "\u9b54\u9632", "\u547d\u4e2d", "\u9b54\u547d", "\u95ea\u8eb2", "\u66b4\u51fb", "\u9b54\u66b4", "\u751f\u547d", "\u9b54\u6cd5" };
   public short level;
   public long experience;
   public int hp;
   public int mp;
   public int power;
   /**
    * Values drawn by the bars. hp and mp change immediately, while these are moved by queued
    * animations; recalcStats and action 4 copy the real values back.
    */
   public int displayHp;
   public int displayMp;
   /**
    * Type of the action slot (effects key 0), copied by recalcEffects. 12, 13 and 15 are the
    * states tested by isDead, hasEscaped and isCaught.
    */
   public int state;
   /**
    * Type of the status slot (effects key 1), copied by recalcEffects and read by computeAttack
    * and tryAutoRevive.
    */
   public int actionCode;
   public int bonusLuck;
   /**
    * Added to both raw defense and raw magic defense before their percentage bonuses apply.
    */
   public int bonusDefense;
   public int physBonusPct;          // accumulated physical damage bonus % from effects
   public int magBonusPct;           // accumulated magic damage bonus % from effects

   /**
    * Like the two fields above, every field from here to magicFlat is rebuilt from zero on each
    * recalcEffects, so writing one directly only lasts until the next effect change.
    */
   public int defensePctBonus;
   public int magicDefensePctBonus;
   public int hitBonusFlat;
   public int evadeBonusFlat;
   /**
    * Added in tenths of a percent to both crit rates, e.g. 15 raises a crit rate of 7 to (70 + 15)
    * / 10 = 8.
    */
   public int speedBonus;
   /**
    * Read from the defender in computeAttack as a percentage added to the physical damage it
    * takes; magicPct does the same for magic.
    */
   public int attackPct;
   public int magicPct;
   /**
    * Added by the attacker to its physical hit damage after the defender's attackPct scaling;
    * magicFlat does the same for magic.
    */
   public int physFlat;
   public int magicFlat;
   public short[] skillIds;
   /**
    * Set by setAction and zeroed by finishAction; negative ids with no skill select fixed tiers in
    * getInitiative.
    */
   public int skillId;         // used by getInitiative
   public Unit target;
   public Item item;
   public int        targetSlot;   // -1 when there is no target
   public int        targetPriority;
   public String label = "";
   /**
    * Key 0 holds the action slot and key 1 the status slot, each {duration, type, power, chance,
    * amount, extraA, extraB}. Keys from 2 up hold 13-int stat effects whose index 12 is the effect
    * type.
    */
   public Hashtable effects = new Hashtable();
   private static Integer actionKey = new Integer(0);
   private static Integer statusKey = new Integer(1);
   /**
    * Starts at 2 so stat effect keys never collide with the two slot keys, and it only grows, even
    * as effects expire.
    */
   private int nextEffectKey = 2;
   /**
    * Maps a skill id to the ticks left before it is free; an absent entry makes getCooldown return
    * 0.
    */
   private Hashtable cooldowns = new Hashtable();
   /**
    * Rows of effect-sheet frame indices. runAction plays row n for subtype n wherever it calls
    * setAnimSequence, and drawSprite takes status icons from row 2.
    */
   public static final byte[][] effectFramesLeft = new byte[][] { new byte[] { 16, 16, 17, 17, 16, 16, 17, 17 }, new byte[] { 14, 14, 15, 15 }, new byte[] { 17, 20, 21, 19, 18, 16, 16 }, new byte[] { 7, 7, 6, 6 }, new byte[] { 0, 0, 1, 1 }, new byte[] { 4, 4, 5, 5 }, new byte[] { 14, 14, 15, 15 }, new byte[] { 13, 13, 12, 12 }, new byte[] { 2, 2, 3, 3 }, new byte[] { 10, 10, 11, 11 }, new byte[] { 8, 8, 9, 9 } };
   public static final byte[][] effectFramesRight = effectFramesLeft;
   /**
    * Row currently played by drawSprite, or null when no effect animation is running.
    */
   public byte[] animSequence;
   /**
    * -1 marks the start as unset; drawSprite then fills it from the first computed draw position.
    */
   public short animStartX;
   public short animStartY;
   /**
    * Size of offset a floating text may reach before drawOverlay drops it, set in the static
    * block.
    */
   public static final int FLOAT_TEXT_LIFE;
   public short posX;
   public short posY;
   public byte cycleIndex;
   public byte animFrame;
   public byte hitIndex;
   public byte hitFrame;
   public boolean visible = true;
   public boolean hidden = false;
   public boolean showName = true;
   public boolean ready = true;
   /**
    * Index passed to getSlotX and getSlotY for the position that moveToSlot walks back to.
    */
   public byte actionSlot;
   /**
    * Body animation cycle; applyCycleStep and setFrames copy one entry into animFrame.
    */
   public byte[] frames;
   /**
    * When non-null, melee timing follows hitIndex through these frames, and approachTarget stops
    * 10 px further away.
    */
   public byte[] hitFrames;
   /**
    * 3 is the default. Facing 2 flips the side used by approachTarget and projectiles, and facing
    * 3 makes knock-back push left.
    */
   public byte facing = 3;
   public String name;
   /**
    * Each entry is an Object[] whose element 0 is a Byte type. Only the head is worked on, one
    * frame per processNextAction call.
    */
   public Vector actionQueue = new Vector();
   /**
    * Entries are {text, Short vertical offset, Integer color}; the offset counts down as the text
    * rises.
    */
   public Vector floatingTexts = new Vector();
   /**
    * Shared by all of this unit's floating texts to space out their starts; see drawOverlay.
    */
   public int floatTimer = 0;
   /**
    * Frame count within the head action. runAction increments it after each call unless popAction
    * has just run.
    */
   private int actionStep = 0;
   /**
    * Set by popAction so the increment at the end of runAction is skipped and the next head action
    * starts at step 0.
    */
   private boolean skipStep = false;
   /**
    * 0 means none; otherwise a 1-based index into row 2 of the frame table, drawn above the unit.
    */
   public byte statusIcon = 0;

   /**
    * Stores the base attributes and resources, derives the other stats, then writes type-0 entries
    * into both slots. That clears the status and any unlocked action state, but addBuff leaves a
    * 12, 13 or 15 state in place, so a dead or caught unit keeps it through a recompute.
    */
   public void recomputeStats(byte camp, int level, int stamina, int strength, int intelligence, int agility, long experience, int hp, int mp) {
      this.camp = camp;
      this.level = (short)level;
      this.stats[0] = (short)strength;
      this.stats[1] = (short)agility;
      this.stats[2] = (short)stamina;
      this.stats[3] = (short)intelligence;
      this.experience = experience;
      this.hp = hp;
      this.mp = mp;
      this.recalcStats();
      this.addEffect(1, 0, 0, 0, 0, 0, 0);
      this.addBuff(1, 0, 0, 0, 0, 0, 0);
      if(this instanceof Player) {
         // Player units start facing 2, others 3. Facing 2 selects effectFramesLeft.
         this.facing = 2;
      }

   }

   /**
    * Supplies the sprite sheet whose regions give the anchor points for effect frames in
    * drawSprite.
    */
   public abstract SpriteSheet getBehavior();

   public void refreshStats() {
      // Arguments are reordered to match recomputeStats's parameters: stats[2] is stamina, stats[0]
      // strength, stats[3] intelligence and stats[1] agility.
      this.recomputeStats(this.camp, this.level, this.stats[2], this.stats[0], this.stats[3], this.stats[1], this.experience, this.hp, this.mp);
   }

   /**
    * Caps at max hp only; unlike changeHp it neither clamps at 0 nor enters the dead state.
    */
   public void addHp(int amount) {
      this.hp += amount;
      if(this.hp > this.stats[15]) {
         this.hp = this.stats[15];
      }

   }

   /**
    * Caps at max mp only; changeMp also clamps at 0.
    */
   public void addMp(int amount) {
      this.mp += amount;
      if(this.mp > this.stats[16]) {
         this.mp = this.stats[16];
      }

   }

   /**
    * Packs the thirteen values into one stat effect with effectType at index 12. A match among
    * keys 2 and up is overwritten under its own key, otherwise a new key comes from nextEffectKey.
    * The sums are then rebuilt, so a replaced effect is never counted twice.
    */
   public void applyEffect(int duration, int physBonus, int magBonus, int defenseBonus, int magicDefenseBonus, int hitBonus, int evadeBonus, int speed, int attack, int magic, int physFlatBonus, int magicFlatBonus, int effectType) {
      int[] effect = new int[]{duration, physBonus, magBonus, defenseBonus, magicDefenseBonus, hitBonus, evadeBonus, speed, attack, magic, physFlatBonus, magicFlatBonus, effectType};
      Enumeration keys = this.effects.keys();
      boolean isNew = true;

      // an effect of the same type replaces the existing one
      while(keys.hasMoreElements()) {
         Integer key = (Integer)keys.nextElement();
         int[] existing = (int[])this.effects.get(key);
         if(!key.equals(statusKey) && !key.equals(actionKey) && existing.length > 12 && existing[12] == effectType) {
            this.effects.put(key, effect);
            isNew = false;
            break;
         }
      }

      if(isNew) {
         this.effects.put(new Integer(this.nextEffectKey), effect);
         ++this.nextEffectKey;
      }

      this.recalcEffects();
   }

   /**
    * Writes the status slot unless it already holds the same type at strictly higher power. Old
    * power 5 and new power 3 keep the old entry and its duration, while equal power replaces it.
    */
   public void addEffect(int duration, int type, int power, int chance, int amount, int extraA, int extraB) {
      int[] current = (int[])this.effects.get(statusKey);
      if(current != null && current[1] == type && current[2] > power) {
         this.recalcEffects();
      } else {
         int[] status = new int[]{duration, type, power, chance, amount, extraA, extraB};
         this.effects.put(statusKey, status);
         this.recalcEffects();
      }
   }

   /**
    * Drops every stat effect and cooldown, then rewrites both slots with type 0 so the slot
    * getters keep returning arrays. Since effects was just emptied, addBuff finds no lock and the
    * state really returns to 0.
    */
   public void clearEffects() {
      this.effects.clear();
      this.cooldowns.clear();
      this.addEffect(1, 0, 0, 0, 0, 0, 0);
      this.addBuff(1, 0, 0, 0, 0, 0, 0);
   }

   /**
    * Writes the action slot, which recalcEffects copies into state. After the lock check, the
    * same-type, higher-power rule of addEffect applies.
    */
   public void addBuff(int duration, int type, int power, int chance, int amount, int extraA, int extraB) {
      int[] current = (int[])this.effects.get(actionKey);
      // Action types 12, 13 and 15 lock the action slot. No addBuff call replaces them until
      // resetAction or clearEffects writes the slot directly.
      if(current != null && (current[1] == 12 || current[1] == 13 || current[1] == 15)) {
         this.recalcEffects();
      } else if(current != null && current[1] == type && current[2] > power) {
         this.recalcEffects();
      } else {
         int[] action = new int[]{duration, type, power, chance, amount, extraA, extraB};
         this.effects.put(actionKey, action);
         this.recalcEffects();
      }
   }

   /**
    * Writes the slot directly, so this also clears a 12, 13 or 15 lock that addBuff refuses to
    * override.
    */
   public void resetAction() {
      int[] action = new int[]{1, 0, 0, 0, 0, 0, 0};
      this.effects.put(actionKey, action);
      this.recalcEffects();
   }

   /**
    * Rebuilds all derived effect fields by summing stat effects at keys 2 and up, while the two
    * slots only pass their type to state and actionCode. Each method here that changes effects
    * calls this afterwards.
    */
   private void recalcEffects() {
      this.physBonusPct = 0;
      this.magBonusPct = 0;
      this.defensePctBonus = 0;
      this.magicDefensePctBonus = 0;
      this.hitBonusFlat = 0;
      this.evadeBonusFlat = 0;
      this.speedBonus = 0;
      this.attackPct = 0;
      this.magicPct = 0;
      this.physFlat = 0;
      this.magicFlat = 0;
      Enumeration keys = this.effects.keys();

      while(keys.hasMoreElements()) {
         Integer key = (Integer)keys.nextElement();
         int[] effect = (int[])this.effects.get(key);
         if(key.equals(actionKey)) {
            this.state = effect[1];
         } else if(key.equals(statusKey)) {
            this.actionCode = effect[1];
         } else {
            this.physBonusPct += effect[1];
            this.magBonusPct += effect[2];
            this.defensePctBonus += effect[3];
            this.magicDefensePctBonus += effect[4];
            this.hitBonusFlat += effect[5];
            this.evadeBonusFlat += effect[6];
            this.speedBonus += effect[7];
            this.attackPct += effect[8];
            this.magicPct += effect[9];
            this.physFlat += effect[10];
            this.magicFlat += effect[11];
         }
      }

   }

   /**
    * True when the status slot's type, as last copied by recalcEffects, is non-zero.
    */
   public boolean hasStatus() {
      return this.getActionCode() != 0;
   }

   /**
    * Ages every effect by one tick; log and slot are used only for the message sent when the
    * action state ends.
    */
   public void tickEffects(Vector log, int slot) {
      Enumeration keys = this.effects.keys();
      Vector expired = new Vector();
      boolean actionEnded = false;

      while(keys.hasMoreElements()) {
         Integer key = (Integer)keys.nextElement();
         int[] effect = (int[])this.effects.get(key);
         int remaining = effect[0] - 1;
         // Durations count down by one per tick, so an entry at duration 1 expires on this tick.
         // The status and action slots are reset to type 0 in place rather than removed, so
         // getStatusSlot and getActionSlot keep returning arrays.
         if(remaining <= 0) {
            if(key.equals(statusKey)) {
               effect[0] = 1;
               effect[1] = 0;
            } else if(key.equals(actionKey)) {
               // Locked states 12, 13 and 15 never expire here, and type 0 is left alone so it
               // does not count as an ended state.
               if(effect[1] != 12 && effect[1] != 13 && effect[1] != 15 && effect[1] != 0) {
                  effect[0] = 1;
                  effect[1] = 0;
                  actionEnded = true;
               }
            } else {
               // Removal waits until the enumeration has finished.
               expired.addElement(key);
            }
         } else {
            effect[0] = remaining;
            // State 2 can end early: each tick that leaves it running rolls effect[4] percent, and
            // a success clears it like an expiry.
            if(key.equals(actionKey) && effect[1] == 2 && GameContext.rollPercent(effect[4])) {
               effect[0] = 1;
               effect[1] = 0;
               actionEnded = true;
            }
         }
      }

      for(int index = 0; index < expired.size(); ++index) {
         Integer key = (Integer)expired.elementAt(index);
         this.effects.remove(key);
      }

      // Recalculated before addStateMessage, so the message already sees state back at 0.
      this.recalcEffects();
      if(actionEnded) {
         Skill.addStateMessage(this, slot, log);
      }

   }

   /**
    * Derives max hp/mp and damage ranges from attributes and level. With g = isqrt(level*100) +
    * 30, level 1 gives g = 40, so max hp is stamina*6*40/40 + 50 = stamina*6 + 50, i.e. 110 at
    * stamina 10; level 4 gives g = 50. Defense, hit and dodge stats are set to 0 for applyStatMods
    * to fill.
    */
   private void recalcStats() {
      this.stats[15] = this.stats[2] * 6 * ((int)isqrt(this.level * 100) + 30) / 40 + 50;
      this.stats[16] = this.stats[3] * 3 * ((int)isqrt(this.level * 100) + 30) / 40 + 50;
      if(this.hp > this.stats[15]) {
         this.hp = this.stats[15];
      }

      if(this.mp > this.stats[16]) {
         this.mp = this.stats[16];
      }

      // For camp 1 the hp and mp passed to recomputeStats are overridden by full values.
      if(this.camp == 1) {
         this.hp = this.stats[15];
         this.mp = this.stats[16];
      }

      // Display values snap to the real ones, so any bar animation still pending is discarded.
      this.displayHp = this.hp;
      this.displayMp = this.mp;
      // Integer division runs left to right: strength 10 at level 1 gives 10*40*8/10/40 = 8, plus
      // 15 for camp 0. The maximum on the next line is 10*40/40 + 20 = 30.
      this.stats[4] = this.stats[0] * ((int)isqrt(this.level * 100) + 30) * 8 / 10 / 40 + (this.camp == 0?15:0);
      this.stats[5] = this.stats[0] * ((int)isqrt(this.level * 100) + 30) / 40 + (this.camp == 0?20:1);
      this.stats[6] = 0;
      // Magic minimum uses 6/10 of the scaled intelligence and the maximum 8/10, so the magic
      // range is wider than the attack range for equal attributes.
      this.stats[7] = this.stats[3] * ((int)isqrt(this.level * 100) + 30) * 6 / 10 / 40 + (this.camp == 0?15:0);
      this.stats[8] = this.stats[3] * ((int)isqrt(this.level * 100) + 30) * 8 / 10 / 40 + (this.camp == 0?20:1);
      this.stats[9] = 0;
      this.stats[10] = 0;
      this.stats[11] = 0;
      this.stats[12] = 0;
      // Agility above level raises physical crit: agility 35 at level 5 gives 5 + 30/15 = 7.
      // Division truncates toward zero, so a gap of -10 still gives 5.
      this.stats[13] = 5 + (this.stats[1] - this.level) / 15;
      // Intelligence 40 gives 5 + 40/20 = 7 percent magic crit.
      this.stats[14] = 5 + this.stats[3] / 20;
   }

   public void setTarget(Unit target, int slot) {
      this.setTarget(target, slot, 0);
   }

   public void setTarget(Unit target, int slot, int priority) {
      this.target = target;
      this.targetSlot = slot;
      this.targetPriority = priority;
   }

   public void setItem(Item item) {
      this.item = item;
   }

   public void setAction(int skillId) {
      this.skillId = skillId;
   }

   /**
    * Targeting is cleared before cooldowns tick and tryAutoRevive runs.
    */
   public void finishAction(Vector log, int slot) {
      // Clears the chosen skill, target and power so getInitiative and the next turn see no
      // leftover choice.
      this.skillId = 0;
      this.target = null;
      this.targetSlot = -1;
      this.targetPriority = 0;
      this.power = 0;
      this.tickCooldowns();
      this.tryAutoRevive(log);
   }

   public void tryAutoRevive(Vector log) {
      if(this.isDead()) {
         // Runs only when dead and actionCode is 17. On a roll of status[3] percent, hp is set
         // to status[4] percent of max, doubled on a counter roll; 40 percent of 125 is 50. The
         // status is cleared whether or not the roll succeeds.
         if(this.getActionCode() == 17) {
            int[] status = this.getStatusSlot();
            int chance = status[3];
            int percent = status[4];
            if(GameContext.rollPercent(chance)) {
               // resetAction lifts the death lock that addBuff would keep.
               this.resetAction();
               int amount = this.stats[15] * percent / 100;
               // Targets itself only for addReviveMessage; the targeting is cleared again afterwards.
               this.setTarget(this, this.slot);
               // The fourth argument to addReviveMessage is 0 after a crit and 1 otherwise, the
               // same encoding as the normal flag from the damage methods.
               if(this.rollMagicCrit()) {
                  amount *= 2;
                  Skill.addReviveMessage(this, this.slot, amount, 0, log);
               } else {
                  Skill.addReviveMessage(this, this.slot, amount, 1, log);
               }

               // The cap matters after a doubled roll: 60 percent of 125 is 75, doubled to 150,
               // which is cut to 125.
               this.hp = amount;
               if(this.hp > this.stats[15]) {
                  this.hp = this.stats[15];
               }

               this.target = null;
               this.targetSlot = -1;
               this.targetPriority = 0;
            }

            this.addEffect(1, 0, 0, 0, 0, 0, 0);
         }
      }
   }

   /**
    * Lowers every cooldown by one and drops those that reach zero, so a skill stored with cooldown
    * 2 reads 0 again after two calls.
    */
   public void tickCooldowns() {
      Enumeration keys = this.cooldowns.keys();
      Vector expired = new Vector();

      while(keys.hasMoreElements()) {
         Integer key = (Integer)keys.nextElement();
         int remaining = ((Integer)this.cooldowns.get(key)).intValue() - 1;
         if(remaining > 0) {
            Integer value = new Integer(remaining);
            this.cooldowns.put(key, value);
         } else {
            expired.addElement(key);
         }
      }

      for(int index = 0; index < expired.size(); ++index) {
         Integer key = (Integer)expired.elementAt(index);
         this.cooldowns.remove(key);
      }

   }

   /**
    * Stores the skill's full cooldown, replacing any count left for the same id.
    */
   public void finishSkill(Skill skill) {
      this.cooldowns.put(new Integer(skill.id), new Integer(skill.cooldown));
   }

   /**
    * Looks the skill up and keys by its id; returns 0 when nothing is recorded.
    */
   public int getCooldown(int skillId) {
      Skill skill = Skill.byId(skillId);
      Integer key = new Integer(skill.id);
      Integer cooldown = (Integer)this.cooldowns.get(key);
      int value = cooldown != null?cooldown.intValue():0;
      return value;
   }

   /**
    * Capture chance grows as hp falls: max 125 at hp 25 gives 125/25+4 = 9 percent, capped at 30.
    * Zero hp counts as 1 to avoid dividing by zero.
    */
   public boolean tryCapture() {
      int currentHp = this.hp;
      if(currentHp == 0) {
         currentHp = 1;
      }

      int chance = this.stats[15] / currentHp + 4;
      if(chance > 30) {
         chance = 30;
      }

      boolean caught;
      if(GameContext.rollPercent(chance)) {
         // Type 15 is one of the locked action types, so the caught state survives later addBuff
         // calls.
         this.addBuff(1, 15, 0, 0, 0, 0, 0);
         caught = true;
      } else {
         caught = false;
      }

      return caught;
   }

   /**
    * True when any stat effect has type 3, which makes computeAttack zero its result[3] code.
    */
   public boolean hasSpecialEffect() {
      boolean found = false;
      Enumeration keys = this.effects.keys();

      while(keys.hasMoreElements()) {
         Integer key = (Integer)keys.nextElement();
         int[] effect = (int[])this.effects.get(key);
         if(!key.equals(actionKey) && !key.equals(statusKey) && effect[12] == 3) {
            found = true;
            break;
         }
      }

      return found;
   }

   /**
    * Resolves one attack on target, which must be set; attackType 0 is physical and 1 magic.
    * Result: [0] is 1 on a miss, [1] is damage, at least 1 on a hit, [2] is 1 for a normal hit and
    * 0 for a crit, [3] is a code from the target's status type, and [4] to [7] are the target's
    * status chance, amount and extras.
    */
   public int[] computeAttack(int attackType) {
      int[] result = new int[8];
      boolean hit = this.tryHit(this.target.getDodgeRate(), attackType);
      if(hit) {
         int targetActionCode = this.target.getActionCode();
         int targetState = this.target.getState();
         int[] targetStatus = this.target.getStatusSlot();
         int[] targetAction = this.target.getActionSlot();
         // Physical attacks map status types 9, 11, 14 and 18 to codes 1 to 4, while the other
         // branch maps 8, 10, 14 and 18. Any other type gives 0.
         if(attackType == 0) {
            switch(targetActionCode) {
            case 9:
               result[3] = 1;
               break;
            case 11:
               result[3] = 2;
               break;
            case 14:
               result[3] = 3;
               break;
            case 18:
               result[3] = 4;
               break;
            default:
               result[3] = 0;
            }
         } else {
            switch(targetActionCode) {
            case 8:
               result[3] = 1;
               break;
            case 10:
               result[3] = 2;
               break;
            case 14:
               result[3] = 3;
               break;
            case 18:
               result[3] = 4;
               break;
            default:
               result[3] = 0;
            }
         }

         if(this.hasSpecialEffect()) {
            result[3] = 0;
         }

         result[4] = targetStatus[3];
         result[5] = targetStatus[4];
         result[6] = targetStatus[5];
         result[7] = targetStatus[6];
         int[] damage;
         switch(attackType) {
         case 0:
            result[0] = 0;
            damage = this.calcPhysicalDamage(this.target.getDefense());
            result[1] = damage[0];
            result[2] = damage[1];
            // Only the listed status types pass their code, chance, amount and extraA on to the
            // caller.
            if(targetActionCode != 9 && targetActionCode != 11 && targetActionCode != 14 && targetActionCode != 18) {
               result[3] = 0;
               result[4] = 0;
               result[5] = 0;
               result[6] = 0;
            }

            // The defender's attackPct scales the damage before the attacker's physFlat is added:
            // 40 damage with attackPct 25 becomes 50, plus physFlat.
            result[1] = result[1] * (100 + this.target.attackPct) / 100;
            result[1] += this.physFlat;
            break;
         case 1:
            result[0] = 0;
            damage = this.calcMagicDamage(this.target.getMagicDefense());
            result[1] = damage[0];
            result[2] = damage[1];
            if(targetActionCode != 8 && targetActionCode != 10 && targetActionCode != 14 && targetActionCode != 18) {
               result[3] = 0;
               result[4] = 0;
               result[5] = 0;
               result[6] = 0;
            }

            result[1] = result[1] * (100 + this.target.magicPct) / 100;
            result[1] += this.magicFlat;
         }

         // A defender in state 2 cuts damage by its action slot's chance field as a percent: 60
         // with 50 there becomes 30.
         if(targetState == 2) {
            result[1] = result[1] * (100 - targetAction[3]) / 100;
         }

         // A hit always deals at least 1, even after full reduction.
         if(result[1] <= 0) {
            result[1] = 1;
         }
      } else {
         // A miss reports no damage and sets the normal flag.
         result[0] = 1;
         result[1] = 0;
         result[2] = 1;
         result[3] = 0;
         result[4] = 0;
         result[5] = 0;
         result[6] = 0;
      }

      return result;
   }

   public int getState() {
      return this.state;
   }

   public int getActionCode() {
      return this.actionCode;
   }

   public int[] getActionSlot() {
      return (int[])this.effects.get(actionKey);
   }

   public int[] getStatusSlot() {
      return (int[])this.effects.get(statusKey);
   }

   /**
    * Base 20 plus bonusDefense 10 with a 50 percent bonus gives 30*150/100 = 45.
    */
   public int getMagicDefense() {
      return (this.stats[9] + this.bonusDefense) * (100 + this.magicDefensePctBonus) / 100;
   }

   public int getDefense() {
      return (this.stats[6] + this.bonusDefense) * (100 + this.defensePctBonus) / 100;
   }

   public int getDodgeRate() {
      return this.stats[12];
   }

   public int getHitRate() {
      return this.stats[10];
   }

   public int getMagicHitRate() {
      return this.stats[11];
   }

   public int getCritRate() {
      return (this.stats[13] * 10 + this.speedBonus) / 10;
   }

   public int getMagicCritRate() {
      return (this.stats[14] * 10 + this.speedBonus) / 10;
   }

   public boolean rollCrit() {
      return GameContext.rollPercent(this.getCritRate());
   }

   public boolean rollMagicCrit() {
      return GameContext.rollPercent(this.getMagicCritRate());
   }

   /**
    * Returns a ranking value for the chosen action. Skill target kinds 0 and 4 and ids -3 and -4
    * give Integer.MAX_VALUE. The tiers 134217727 (kind 1, id -2), 117440511 (kind 2, ids -1 and
    * -5) and 100663295 (kind 3) each add agility, so within a tier the higher agility ranks
    * higher. Kind 5 and any other id with no skill give Integer.MIN_VALUE, and an unlisted target
    * kind gives 0.
    */
   public int getInitiative() {
      Skill skill = Skill.byId(this.skillId);
      int limit = 0;
      if(skill == null) {
         switch(this.skillId) {
         case -5:
         case -1:
            limit = 117440511 + this.stats[1];
            break;
         case -4:
            limit = Integer.MAX_VALUE;
            break;
         case -3:
            limit = Integer.MAX_VALUE;
            break;
         case -2:
            limit = 134217727 + this.stats[1];
            break;
         default:
            limit = Integer.MIN_VALUE;
         }
      } else {
         switch(skill.targetKind) {
         case 0:
            limit = Integer.MAX_VALUE;
            break;
         case 1:
            limit = 134217727 + this.stats[1];
            break;
         case 2:
            limit = 117440511 + this.stats[1];
            break;
         case 3:
            limit = 100663295 + this.stats[1];
            break;
         case 4:
            limit = Integer.MAX_VALUE;
            break;
         case 5:
            limit = Integer.MIN_VALUE;
         }
      }

      return limit;
   }

   /**
    * Rolls base damage between the min and max attack stats, applies physBonusPct, then reduces by
    * isqrt(6*defense*100/level) percent, capped at 75, using this unit's level. Defense 50 at
    * level 10 gives isqrt(3000) = 54, so 100 damage drops to 46. Returns {damage, 1 if no crit}.
    */
   private int[] calcPhysicalDamage(int defense) {
      int base = GameContext.randomBetween(this.stats[4], this.stats[5]);
      boolean normal = true;
      int damage = base * (100 + this.physBonusPct) / 100;
      int reduction = (int)isqrt(6 * defense * 100 / this.level);
      if(reduction > 75) {
         reduction = 75;
      }

      damage = damage * (100 - reduction) / 100;
      // Doubling here uses rollCrit (getCritRate), while the magic version uses rollMagicCrit.
      if(this.rollCrit()) {
         damage *= 2;
         normal = false;
      }

      return new int[]{damage, normal?1:0};
   }

   /**
    * Same steps as calcPhysicalDamage, using the magic range, magBonusPct and the magic crit roll.
    */
   private int[] calcMagicDamage(int defense) {
      int base = GameContext.randomBetween(this.stats[7], this.stats[8]);
      boolean normal = true;
      int damage = base * (100 + this.magBonusPct) / 100;
      int reduction = (int)isqrt(6 * defense * 100 / this.level);
      if(reduction > 75) {
         reduction = 75;
      }

      damage = damage * (100 - reduction) / 100;
      if(this.rollMagicCrit()) {
         damage *= 2;
         normal = false;
      }

      return new int[]{damage, normal?1:0};
   }

   // integer square root, computed bit pair by bit pair
   public static final long isqrt(long value) {
      // Negative input returns 0.
      if(value < 0L) {
         return 0L;
      } else {
         long root = 0L;

         long bit;
         long candidate;
         long half;
         // bit starts at 4^31 = 2^62 and moves down one base-4 digit per pass, while value keeps
         // the remainder; the result is the floor root. isqrt(500) ends at 22, since 22*22 = 484
         // and 23*23 = 529.
         for(bit = 4611686018427387904L; bit > 0L; bit >>= 2) {
            candidate = root + bit;
            half = root >> 1;
            if(value >= candidate) {
               value -= candidate;
               root = half + bit;
            } else {
               root = half;
            }
         }

         return root;
      }
   }

   public boolean tryHit(int targetEvade, int attackType) {
      int chance = this.calcHitChance(targetEvade, attackType);
      boolean hit = GameContext.rollPercent(chance);
      return hit;
   }

   /**
    * Starts from 95, subtracts the target's agility scaled by its level, and shifts by the agility
    * gap. Target agility 30 at level 10 against attacker agility 14 gives 95 - 240/110 -
    * 2*(isqrt(20) - 2) = 95 - 2 - 4 = 89, before hit and dodge rates are applied.
    */
   public int calcHitChance(int targetEvade, int attackType) {
      // sign makes diff the absolute gap and sets the shift's direction: a faster attacker gains
      // the same term, and equal agility gives isqrt(4) - 2 = 0.
      int sign = this.target.stats[1] - this.stats[1] >= 0?1:-1;
      int diff = (this.target.stats[1] - this.stats[1]) * sign;
      int chance = 95 - this.target.stats[1] * 8 / (100 + this.target.level) - 2 * sign * ((int)isqrt(4 + diff) - 2);
      switch(attackType) {
      case 0:
         chance += this.getHitRate();
         break;
      case 1:
         chance += this.getMagicHitRate();
      }

      chance -= this.target.getDodgeRate();
      // Capped at 100 both before and after the flat bonuses, with no lower bound. A negative
      // chance is passed to GameContext.rollPercent as it is.
      if(chance > 100) {
         chance = 100;
      }

      chance += this.hitBonusFlat;
      chance -= this.target.evadeBonusFlat;
      if(chance > 100) {
         chance = 100;
      }

      return chance;
   }

   /**
    * Rolls 100/spread + 10*(tries-1)^2 percent, with spread = 2*(otherLevel - level) + 10 floored
    * at 1. Equal levels give 10 percent on try 1 and 10 + 40 = 50 on try 3. An opponent 5 or more
    * levels lower gives spread 1 and a certain roll.
    */
   public boolean rollChance(int otherLevel, int tries) {
      int spread = 2 * otherLevel - 2 * this.level + 10;
      if(spread < 1) {
         spread = 1;
      }

      if(GameContext.rollPercent(100 / spread + 10 * (tries - 1) * (tries - 1))) {
         return true;
      }

      return false;
   }

   public boolean isBlocked() {
      return this.state == 12 || this.state == 13 || this.state == 15;
   }

   public boolean hasEscaped() {
      return this.state == 13;
   }

   public boolean isCaught() {
      return this.state == 15;
   }

   public boolean isDead() {
      return this.state == 12;
   }

   /**
    * Applies the change with the max cap and enters the dead state when hp reaches 0 from above or
    * is pushed below 0. A zero change at 0 hp does not re-add the state, and hp is then clamped to
    * 0.
    */
   public void changeHp(int amount, Vector log) {
      int previous = this.hp;
      this.hp += amount;
      if(this.hp > this.stats[15]) {
         this.hp = this.stats[15];
      }

      if(this.hp <= 0) {
         if(previous > 0 || this.hp < 0) {
            this.addBuff(1, 12, 0, 0, 0, 0, 0);
         }

         this.hp = 0;
      }

   }

   /**
    * Keeps mp in the range 0 to max.
    */
   public void changeMp(int amount) {
      this.mp += amount;
      if(this.mp > this.stats[16]) {
         this.mp = this.stats[16];
      }

      if(this.mp <= 0) {
         this.mp = 0;
      }

   }

   public void applyStatMods(int attackMin, int attackMax, int defense, int magicMin, int magicMax, int magicDefense, int dodge, int hit, int crit, int magicCrit, int maxHp, int maxMp) {
      // recalcStats overwrites indices 4 to 16, so these modifiers must be applied again after
      // every recalculation (recomputeStats and refreshStats).
      this.stats[4] += attackMin;
      this.stats[5] += attackMax;
      this.stats[6] += defense;
      this.stats[7] += magicMin;
      this.stats[8] += magicMax;
      this.stats[9] += magicDefense;
      this.stats[10] += hit;
      this.stats[11] += hit;
      this.stats[12] += dodge;
      this.stats[13] += crit;
      this.stats[14] += magicCrit;
      this.stats[15] += maxHp;
      this.stats[16] += maxMp;
   }

   /**
    * States 2, 4, 5, 6, 7, 12, 13 and 15 block acting; 0, 1, 3, 8 to 11, 14 and any state not
    * listed allow it.
    */
   public boolean canAct() {
      boolean result = true;
      switch(this.state) {
      case 0:
         result = true;
         break;
      case 1:
         result = true;
         break;
      case 2:
         result = false;
         break;
      case 3:
         result = true;
         break;
      case 4:
         result = false;
         break;
      case 5:
         result = false;
         break;
      case 6:
         result = false;
         break;
      case 7:
         result = false;
         break;
      case 8:
         result = true;
         break;
      case 9:
         result = true;
         break;
      case 10:
         result = true;
         break;
      case 11:
         result = true;
         break;
      case 12:
         result = false;
         break;
      case 13:
         result = false;
         break;
      case 14:
         result = true;
         break;
      case 15:
         result = false;
      }

      return result;
   }

   public void applyCycleStep(byte index) {
      this.animFrame = this.frames[index];
   }

   /**
    * Restarts the cycle at its first frame, so frames must have at least one entry.
    */
   public void setFrames(byte[] frames) {
      this.frames = frames;
      this.cycleIndex = 0;
      this.animFrame = this.frames[this.cycleIndex];
   }

   /**
    * -1 in hitIndex and hitFrame means no swing in progress; runAction sets index 0 at the start
    * of a melee action.
    */
   public void setHitFrames(byte[] hitFrames) {
      this.hitFrames = hitFrames;
      this.hitIndex = -1;
      this.hitFrame = -1;
   }

   /**
    * Centres the name over frame 0, 5 px above its top, and keeps it at or right of x 0 and at or
    * below Screen.minTextY; camp 1 uses the second color.
    */
   public void drawName(Graphics graphics) {
      int y = this.posY - this.getFrameHeight(0) - 5;
      int textWidth = Screen.font.stringWidth(this.name);
      int x = this.posX - (textWidth - this.getFrameWidth(0)) / 2;
      if(x < 0) {
         x = 0;
      }

      graphics.setFont(Screen.font);
      int color = 16776960;
      if(this.camp == 1) {
         color = 13369344;
      }

      if(y - Screen.minTextY < 0) {
         y = Screen.minTextY;
      }

      GameContext.drawText(graphics, this.name, x, y, Graphics.BOTTOM | Graphics.LEFT, color);
   }

   /**
    * Draws the name, the floating texts and the hp/mp bars. It also advances the floating-text
    * animation as it draws, so each call moves that animation on one frame.
    */
   public void drawOverlay(Graphics graphics) {
      // The status icon drawn by drawSprite uses the same spot above the unit, so the name only
      // shows when no icon and no text is present.
      if(this.statusIcon == 0 && this.floatingTexts.size() == 0 && this.showName) {
         this.drawName(graphics);
      }

      for(int index = 0; index < this.floatingTexts.size(); ++index) {
         Object[] entry = (Object[])this.floatingTexts.elementAt(index);
         String text = (String)entry[0];
         short offset = ((Short)entry[1]).shortValue();
         // A new text (offset 0) only starts once floatTimer is back at 0, which spaces out texts
         // added together. A moving text's offset drops by one per draw.
         if(offset != 0 || this.floatTimer == 0) {
            int color = ((Integer)entry[2]).intValue();
            int textWidth = Screen.font.stringWidth(text);
            int x = this.posX + (this.getFrameWidth(0) - textWidth) / 2;
            if(x < 0) {
               x = 0;
            }

            if(x + textWidth > GameContext.screenWidth) {
               x = GameContext.screenWidth - textWidth;
            }

            graphics.setFont(Screen.font);
            GameContext.drawText(graphics, text, x, (short)(this.posY - GameContext.focusUnit.getFrameHeight(0) + 10) + offset, Graphics.BOTTOM | Graphics.LEFT, color);
            short nextOffset = (short)(offset - 1);
            ++this.floatTimer;
            if(this.floatTimer == FLOAT_TEXT_LIFE / 2) {
               this.floatTimer = 0;
            }

            entry[1] = new Short(nextOffset);
            this.floatingTexts.setElementAt(entry, index);
         }
      }

      // Walks backwards so removals do not shift entries still to be checked; a text is dropped
      // once its offset exceeds FLOAT_TEXT_LIFE in size.
      for(int index = this.floatingTexts.size() - 1; index >= 0; --index) {
         if(Math.abs(((Short)((Object[])this.floatingTexts.elementAt(index))[1]).shortValue()) > FLOAT_TEXT_LIFE) {
            this.floatingTexts.removeElementAt(index);
            this.floatTimer = 0;
         }
      }

      if(this.floatingTexts.size() == 0 && this.floatTimer != 0) {
         this.floatTimer = 0;
      }

      if(this.visible) {
         int barY = this.posY + 3;
         int barX = this.posX + (this.getFrameWidth(0) - 20) / 2;
         // Scaled through 1000 to keep integer precision: 55 of 110 hp gives 55000/110 = 500, then
         // 500*20/1000 = 10 of the 20 px.
         int hpWidth = this.displayHp * 1000 / this.stats[15] * 20 / 1000;
         graphics.setColor(16777215);
         graphics.fillRect(barX, barY, 20, 3);
         if(hpWidth != 0) {
            for(int line = 0; line < 3; ++line) {
               graphics.setColor(Player.hpBarColors[line]);
               graphics.drawLine(barX, barY + line, barX + hpWidth, barY + line);
            }
         }

         // A black line separates the hp rows 0 to 2 from the mp rows 4 to 6.
         graphics.setColor(0);
         graphics.drawLine(barX, barY + 3, barX + 20 - 1, barY + 3);
         int mpWidth = this.displayMp * 1000 / this.stats[16] * 20 / 1000;
         graphics.setColor(16777215);
         graphics.fillRect(barX, barY + 4, 20, 3);
         if(mpWidth != 0) {
            for(int line = 0; line < 3; ++line) {
               graphics.setColor(Player.mpBarColors[line]);
               graphics.drawLine(barX, barY + 4 + line, barX + mpWidth, barY + 4 + line);
            }
         }
      }

   }

   /**
    * Draws the current effect frame and the status icon over the unit.
    */
   public void drawSprite(Graphics graphics) {
      if(this.animSequence != null) {
         // actionStep is incremented at the end of each runAction call, so actionStep - 1 is the
         // step that call handled; past the row's end frame 0 is used.
         int step = this.actionStep - 1;
         if(step >= this.animSequence.length) {
            step = 0;
         }

         short[] anchor;
         // The anchor is the sheet's region for the current body frame when there is one,
         // otherwise a point near the unit's centre. The effect frame's own region offset is
         // subtracted so its anchor lands on that point.
         if(this.getBehavior().regions != null && this.getBehavior().regions[this.animFrame] != null) {
            anchor = this.getBehavior().regions[this.animFrame];
         } else {
            anchor = new short[]{(short)(this.getWidth() / 2 - 2), (short)(this.getHeight() / 2 - 2)};
         }

         short[] region = GameContext.effectSheet.regions[this.animSequence[step]];
         int x = 0;
         int y = 0;
         if(anchor != null && region != null) {
            x = this.posX + anchor[0] - region[0];
            y = this.posY - this.getHeight() + anchor[1] - region[1];
         }

         // An unset start of -1, from clearAnim or from setAnimSequence, takes the first drawn
         // position.
         if(this.animStartX == -1) {
            this.animStartX = (short)x;
         }

         if(this.animStartY == -1) {
            this.animStartY = (short)y;
         }

         GameContext.effectSheet.drawFrame(graphics, this.animSequence[step], x, y, Graphics.TOP | Graphics.LEFT);
      }

      if(this.statusIcon != 0) {
         // Row 2 holds the icon frames. statusIcon is 1-based, and values outside 1 to the row
         // length draw nothing.
         byte[] icons = this.getFrameTable()[2];
         if(icons.length >= this.statusIcon && this.statusIcon > 0) {
            int iconWidth = GameContext.effectSheet.getFrameWidth(icons[this.statusIcon - 1]);
            GameContext.effectSheet.getFrameHeight(icons[this.statusIcon - 1]);
            int x = this.posX + (this.getFrameWidth(0) - iconWidth) / 2;
            int y = this.posY - this.getFrameHeight(0) - 5;
            // bob the icon up and down
            if(GameContext.tick / 3L % 2L == 0L) {
               y += 2;
            }

            GameContext.effectSheet.drawFrame(graphics, icons[this.statusIcon - 1], x, y, Graphics.BOTTOM | Graphics.LEFT);
         }
      }

   }

   public abstract short getWidth();

   public abstract short getHeight();

   public abstract short getFrameWidth(int frame);

   public abstract short getFrameHeight(int frame);

   public abstract short getSlotX(int slot);

   public abstract short getSlotY(int slot);

   public abstract void playAnimation(int animation);

   public abstract void playAction(int action, boolean once);

   public void startDeath() {
      this.hidden = true;
      this.playAction(5, true);
   }

   public void moveTo(int x, int y) {
      this.stepTowards(x, y, 12);
   }

   public void stepTowards(int x, int y, int speed) {
      int[] next = this.computeStep(this.posX, this.posY, x, y, speed);
      this.posX = (short)next[0];
      this.posY = (short)next[1];
   }

   /**
    * Returns the next point toward (toX, toY): the longer axis moves up to 200 px and the shorter
    * in proportion, scaled by 10000, and each part is capped at the distance left. From (0,0) to
    * (300,100) the step is 200 and 100*6666/10000 = 66. A target within 200 px on its longer axis
    * is reached in one step.
    */
   public int[] computeStep(int fromX, int fromY, int toX, int toY, int speed) {
      int startX = fromX;
      int startY = fromY;
      int stepX = 200;
      int stepY = stepX;
      int distX = Math.abs(toX - startX);
      int distY = Math.abs(toY - startY);
      if(distX >= distY && distX != 0) {
         stepY = distY * (stepX * 10000 / Math.abs(distX)) / 10000;
      }

      if(distX < distY && distY != 0) {
         stepX = distX * (stepY * 10000 / Math.abs(distY)) / 10000;
      }

      if(Math.abs(distX) < stepX) {
         stepX = Math.abs(distX);
      }

      if(Math.abs(distY) < stepY) {
         stepY = Math.abs(distY);
      }

      if(toX - startX < 0) {
         stepX = -stepX;
      }

      if(toY - startY < 0) {
         stepY = -stepY;
      }

      return new int[]{fromX + stepX, fromY + stepY};
   }

   /**
    * Walks toward a spot beside other, to its left when other faces 2 and to its right otherwise,
    * 10 px further out when this unit has hit frames. Returns true on arrival or when both already
    * share a position.
    */
   public boolean approachTarget(Unit other) {
      if(other.posX == this.posX && other.posY == this.posY) {
         return true;
      } else {
         int destX;
         if(other.facing == 2) {
            destX = (short)(other.posX - this.getWidth());
            if(this.hitFrames != null) {
               destX -= 10;
            }
         } else {
            destX = (short)(other.posX + other.getWidth());
            if(this.hitFrames != null) {
               destX += 10;
            }
         }

         short destY = other.posY;
         this.moveTo(destX, destY);
         return this.posX == destX && this.posY == destY;
      }
   }

   /**
    * Walks back to this unit's slot position; true on arrival.
    */
   public boolean moveToSlot() {
      short slotX = this.getSlotX(this.actionSlot);
      short slotY = this.getSlotY(this.actionSlot);
      this.moveTo(slotX, slotY);
      return this.posX == slotX && this.posY == slotY;
   }

   public void enqueueAction(Object[] action) {
      this.actionQueue.addElement(action);
   }

   public void insertAction(Object[] action, int index) {
      this.actionQueue.insertElementAt(action, index);
   }

   /**
    * New texts start at offset 0, which makes them wait in drawOverlay until floatTimer is 0.
    */
   public void addFloatingText(String text, int color) {
      this.floatingTexts.addElement(new Object[]{text, new Short((short)0), new Integer(color)});
   }

   public byte[][] getFrameTable() {
      byte[][] table;
      if(this.facing == 2) {
         table = effectFramesLeft;
      } else {
         table = effectFramesRight;
      }

      return table;
   }

   public void setAnimSequence(int index, short startX, short startY) {
      this.animSequence = this.getFrameTable()[index];
      this.animStartX = startX;
      this.animStartY = startY;
   }

   public int getFrame(int sequence, int index) {
      return this.getFrameTable()[sequence][index];
   }

   /**
    * Returns -1 for a row outside the table, which a step count never equals.
    */
   public int getFrameLength(int sequence) {
      byte[][] table = this.getFrameTable();
      return sequence >= 0 && sequence < table.length?table[sequence].length:-1;
   }

   public void clearAnim() {
      this.animSequence = null;
      this.animStartX = -1;
      this.animStartY = -1;
   }

   public void resetHitFrame() {
      this.hitIndex = -1;
      this.hitFrame = -1;
   }

   // prepends the action type to its arguments
   public static final Object[] makeAction(byte type, Object[] args) {
      // makeAction(8, {x, y}) gives {Byte 8, x, y}, and null args give just {Byte type}.
      Object[] action = new Object[args == null?1:args.length + 1];
      action[0] = new Byte(type);
      if(args != null) {
         System.arraycopy(args, 0, action, 1, args.length);
      }

      return action;
   }

   /**
    * Works one frame of the head action and returns true only when the queue is empty. Types 2, 3,
    * 8, 9 and 100 remove the head themselves. Types 0, 1 and 7 are rewritten in place into type-6
    * entries, whose steps runAction plays on later calls.
    */
   public boolean processNextAction() {
      if(this.actionQueue.size() == 0) {
         return true;
      } else {
         Object[] action = (Object[])this.actionQueue.elementAt(0);
         byte type = ((Byte)action[0]).byteValue();
         switch(type) {
         // Melee entry {0, victim, missed, colorFlag, damage, mpDamage, icon} becomes {6, 0,
         // victim, missed, text or damage, color, mpDamage, mp color, icon}, which runAction reads
         // as args 0 to 6. A miss leaves the mp fields null, and runAction does not read them
         // then.
         case 0: {
            this.playAnimation(0);
            Unit victim = (Unit)action[1];
            Object[] step = new Object[9];
            step[0] = new Byte((byte)6);
            step[1] = new Byte((byte)0);
            step[2] = victim;
            int missed = ((Integer)action[2]).intValue();
            step[3] = new Integer(missed);
            if(missed == 1) {
               step[4] = "miss";
               step[5] = new Integer(255);
            } else {
               int colorFlag = ((Integer)action[3]).intValue();
               int damage = ((Integer)action[4]).intValue();
               int mpDamage = ((Integer)action[5]).intValue();
               step[4] = new Integer(damage);
               // colorFlag 1 picks the first pair of colors for the hp and mp texts, and any other
               // value picks the second.
               step[5] = new Integer(colorFlag == 1?16711680:16776960);
               step[6] = new Integer(mpDamage);
               step[7] = new Integer(colorFlag == 1?255:16776960);
            }

            step[8] = action[6];
            this.actionQueue.setElementAt(step, 0);
            this.actionStep = 0;
            break;
         }
         // Magic entry: the same rewrite with subtype 1, the projectile action.
         case 1: {
            this.playAnimation(0);
            Unit victim = (Unit)action[1];
            Object[] step = new Object[9];
            step[0] = new Byte((byte)6);
            step[1] = new Byte((byte)1);
            step[2] = victim;
            int missed = ((Integer)action[2]).intValue();
            step[3] = new Integer(missed);
            if(missed == 1) {
               step[4] = "miss";
               step[5] = new Integer(255);
            } else {
               int colorFlag = ((Integer)action[3]).intValue();
               int damage = ((Integer)action[4]).intValue();
               int mpDamage = ((Integer)action[5]).intValue();
               step[4] = new Integer(damage);
               step[5] = new Integer(colorFlag == 1?16711680:16776960);
               step[6] = new Integer(mpDamage);
               step[7] = new Integer(colorFlag == 1?255:16776960);
            }

            step[8] = action[6];
            this.actionQueue.setElementAt(step, 0);
            this.actionStep = 0;
            break;
         }
         // Stays at the head until approachTarget reports arrival.
         case 2:
            this.playAnimation(1);
            if(this.approachTarget((Unit)action[1])) {
               this.actionQueue.removeElementAt(0);
            }
            break;
         case 3:
            this.playAnimation(4);
            if(this.moveToSlot()) {
               this.playAnimation(0);
               this.actionQueue.removeElementAt(0);
            }
            break;
         // Runs subtype action[1] with the remaining elements as args; runAction removes the entry
         // itself when done.
         case 6: {
            byte subType = ((Byte)action[1]).byteValue();
            Object[] args = new Object[action.length - 2];
            if(args.length > 0) {
               System.arraycopy(action, 2, args, 0, args.length);
            }

            this.runAction(subType, args);
            break;
         }
         // Hit reaction {7, text, color, damage, icon, mp color, mpDamage}, as queued by
         // runAction, is rebuilt as subtype 12 with args in the order the knock-back reads them.
         // An entry of five elements or fewer gets zero mp fields.
         case 7: {
            this.playAnimation(3);
            Object[] step = new Object[8];
            step[0] = new Byte((byte)6);
            step[1] = new Byte((byte)12);
            step[2] = action[1];
            step[3] = action[2];
            step[4] = action[3];
            step[5] = action[4];
            if(action.length > 5) {
               step[6] = action[5];
               step[7] = action[6];
            } else {
               step[6] = new Integer(0);
               step[7] = new Integer(0);
            }

            this.actionQueue.setElementAt(step, 0);
            this.actionStep = 0;
            break;
         }
         case 8: {
            this.playAnimation(1);
            int destX = ((Integer)action[1]).intValue();
            int destY = ((Integer)action[2]).intValue();
            this.moveTo(destX, destY);
            if(this.posX == destX && this.posY == destY) {
               this.playAnimation(0);
               this.actionQueue.removeElementAt(0);
            }
            break;
         }
         // Marks another unit not ready and finishes in the same call.
         case 9:
            ((Unit)action[1]).ready = false;
            this.actionQueue.removeElementAt(0);
            break;
         // A count of n keeps the queue on this entry for n calls; 1 is removed on the first call.
         case 100: {
            int wait = ((Integer)action[1]).intValue();
            --wait;
            if(wait == 0) {
               this.actionQueue.removeElementAt(0);
            } else {
               action[1] = new Integer(wait);
            }
            break;
         }
         }

         return false;
      }
   }

   /**
    * Plays one step of subtype type with args and always returns false. Each subtype ends with
    * popAction, and any subtype not matched by a case below runs the default branch.
    */
   private boolean runAction(int type, Object[] args) {
      switch(type) {
      // Melee swing; args are {victim, missed, text or damage, color, mpDamage, mp color, icon}.
      case 0: {
         Unit victim = (Unit)args[0];
         if(GameContext.effectSheet != null) {
            GameContext.effectSheet.getFrameWidth(this.getFrame(0, 0));
            GameContext.effectSheet.getFrameHeight(this.getFrame(0, 0));
         }

         // Step 0 starts the attack body animation and the hit-frame cursor.
         if(this.actionStep == 0) {
            this.playAnimation(2);
            if(this.hitFrames != null) {
               this.hitIndex = 0;
               this.hitFrame = this.hitFrames[this.hitIndex];
            }
         } else if(this.hitFrames != null && this.hitIndex == this.hitFrames.length - this.hitFrames.length / 3) {
            if(((Integer)args[1]).intValue() == 1) {
               victim.addFloatingText((String)args[2], ((Integer)args[3]).intValue());
            } else {
               int damage = ((Integer)args[2]).intValue();
               int mpDamage = ((Integer)args[4]).intValue();
               if(damage != 0) {
                  victim.enqueueAction(makeAction((byte)7, new Object[]{String.valueOf(Math.abs(damage)), args[3], new Integer(damage), args[6], args[5], new Integer(mpDamage)}));
               }
            }
         } else if(this.camp == 1 && this.actionStep > 5 || (this.camp == 3 || this.camp == 4) && this.actionStep > 5 || this.hitFrames != null && this.hitIndex == this.hitFrames.length - 1) {
            if(this.camp == 1 && this.actionStep > 5 || (this.camp == 3 || this.camp == 4) && this.actionStep > 5) {
               if(((Integer)args[1]).intValue() == 1) {
                  victim.addFloatingText((String)args[2], ((Integer)args[3]).intValue());
               } else {
                  int damage = ((Integer)args[2]).intValue();
                  int mpDamage = ((Integer)args[4]).intValue();
                  if(damage != 0) {
                     victim.enqueueAction(makeAction((byte)7, new Object[]{String.valueOf(Math.abs(damage)), args[3], new Integer(damage), args[6], args[5], new Integer(mpDamage)}));
                  }
               }
            }

            // Clears the effect animation and hit cursor before popAction, so the next action
            // starts with neither set.
            this.clearAnim();
            this.resetHitFrame();
            this.popAction();
            this.playAnimation(0);
         }
         break;
      }
      // Projectile with the same args as the melee swing; the queued reaction always gets 0 mp
      // damage.
      case 1: {
         Unit victim = (Unit)args[0];
         int frameWidth;
         int frameHeight;
         if(GameContext.effectSheet == null) {
            frameWidth = 0;
            frameHeight = 0;
         } else {
            frameWidth = GameContext.effectSheet.getFrameWidth(this.getFrame(1, 0));
            frameHeight = GameContext.effectSheet.getFrameHeight(this.getFrame(1, 0));
         }

         if(this.actionStep == 0) {
            this.playAnimation(2);
            // Starts the projectile just outside the caster on the side it faces, vertically
            // centred on it, and syncs displayMp so the caster's mp bar catches up with mp.
            this.setAnimSequence(1, (short)(this.posX + (this.facing == 2?-frameWidth:this.getWidth())), (short)(this.posY - this.getHeight() + frameHeight + (this.getHeight() - frameHeight) / 2));
            this.displayMp = this.mp;
         } else {
            int targetX = victim.posX + (victim.facing == 2?-frameWidth / 2:victim.getWidth() / 2);
            int targetY = victim.posY - victim.getHeight() + frameHeight + (victim.getHeight() - frameHeight) / 2;
            // Moves the projectile by one computeStep per call. It lands only on the exact target
            // point, which computeStep's caps reach.
            int[] next = this.computeStep(this.animStartX, this.animStartY, targetX, targetY, 12);
            this.animStartX = (short)next[0];
            this.animStartY = (short)next[1];
            if(this.animStartX == targetX && this.animStartY == targetY) {
               Unit receiver = (Unit)args[0];
               if(((Integer)args[1]).intValue() == 1) {
                  receiver.addFloatingText((String)args[2], ((Integer)args[3]).intValue());
               } else {
                  int damage = ((Integer)args[2]).intValue();
                  if(damage != 0) {
                     receiver.enqueueAction(makeAction((byte)7, new Object[]{String.valueOf(Math.abs(damage)), args[3], new Integer(damage), args[6], args[5], new Integer(0)}));
                  }
               }

               this.clearAnim();
               this.popAction();
            }
         }
         break;
      }
      // Sets the icon on args[0] and finishes in the same call.
      case 2:
         ((Unit)args[0]).statusIcon = ((Integer)args[1]).byteValue();
         this.displayMp = this.mp;
         this.popAction();
         break;
      // Plays row 3 just below the unit's feet. At the step equal to the row length (4), it adds
      // the gains to the display values, capped at max, with floating texts.
      case 3:
         if(this.actionStep == 0) {
            this.setAnimSequence(3, this.posX, (short)(this.posY + 5));
         } else if(this.actionStep == this.getFrameLength(3)) {
            int hpGain = ((Integer)args[0]).intValue();
            int hpColor = ((Integer)args[1]).intValue();
            if(hpGain != 0) {
               this.addFloatingText(String.valueOf(hpGain), hpColor);
               this.displayHp += hpGain;
               if(this.displayHp > this.stats[15]) {
                  this.displayHp = this.stats[15];
               }
            }

            int mpGain = ((Integer)args[2]).intValue();
            int mpColor = ((Integer)args[3]).intValue();
            if(mpGain != 0) {
               this.addFloatingText(String.valueOf(mpGain), mpColor);
               this.displayMp += mpGain;
               if(this.displayMp > this.stats[16]) {
                  this.displayMp = this.stats[16];
               }
            }

            this.clearAnim();
            this.popAction();
         }
         break;
      // Plays row 4. At its end the bars snap to the real hp and mp, and the unit is shown again
      // at body frame 0.
      case 4:
         if(this.actionStep == 0) {
            this.setAnimSequence(type, (short)-1, (short)-1);
         } else if(this.actionStep == this.getFrameLength(type)) {
            this.displayHp = this.hp;
            this.displayMp = this.mp;
            this.clearAnim();
            this.popAction();
            this.hidden = false;
            this.visible = true;
            this.playAnimation(0);
            this.animFrame = 0;
         }
         break;
      // Plays row 5, then sets the status icon from args[0] and shows miss when args[1] is 1.
      case 5:
         if(this.actionStep == 0) {
            this.setAnimSequence(type, (short)-1, (short)-1);
         } else if(this.actionStep == this.getFrameLength(type)) {
            this.statusIcon = ((Integer)args[0]).byteValue();
            this.clearAnim();
            this.popAction();
            if(((Integer)args[1]).intValue() == 1) {
               this.addFloatingText("miss", 255);
            }
         }
         break;
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      // Plays the row for type and, at its end, adds args[0] and args[1] to displayHp and
      // displayMp without a cap.
      default:
         if(this.actionStep == 0) {
            this.setAnimSequence(type, (short)-1, (short)-1);
         } else if(this.actionStep == this.getFrameLength(type)) {
            int hpChange = ((Integer)args[0]).intValue();
            int mpChange = ((Integer)args[1]).intValue();
            this.displayHp += hpChange;
            this.displayMp += mpChange;
            this.clearAnim();
            this.popAction();
         }
         break;
      case 12: {
         // knock-back that slows down over the first steps
         int shift = 6 - this.actionStep * 2;
         if(shift <= 0) {
            shift = 1;
         }

         // Facing 3 is pushed left and other facings right: 6, 4, 2, then 1 px on steps 0 to 4, 14
         // px in all.
         this.posX += this.facing == 3?-shift:shift;
         // Step 0 adds the signed changes to the display values, floored at 0, and shows the
         // texts.
         if(this.actionStep == 0) {
            int hpChange = ((Integer)args[2]).intValue();
            if(hpChange != 0) {
               this.displayHp += hpChange;
               if(this.displayHp < 0) {
                  this.displayHp = 0;
               }

               this.addFloatingText((String)args[0], ((Integer)args[1]).intValue());
            }

            int mpChange = ((Integer)args[5]).intValue();
            if(mpChange != 0) {
               this.displayMp += mpChange;
               if(this.displayMp < 0) {
                  this.displayMp = 0;
               }

               this.addFloatingText(String.valueOf(mpChange), ((Integer)args[4]).intValue());
            }
         }

         // At step 4 the icon is applied, or 12 starts the death animation instead. A type-8 move
         // 13 px back is inserted at index 1 before popAction removes index 0, so that move
         // becomes the next head ahead of anything queued later.
         if(this.actionStep == 4) {
            int icon = ((Integer)args[3]).intValue();
            if(icon == 12) {
               this.statusIcon = 0;
               this.startDeath();
               this.visible = false;
            } else if(icon != 0) {
               this.statusIcon = (byte)icon;
            }

            short x = this.posX;
            int offset = this.facing == 3?13:-13;
            this.insertAction(makeAction((byte)8, new Object[]{new Integer(x + offset), new Integer(this.posY)}), 1);
            this.popAction();
         }
         break;
      }
      // Adds a dot on even steps 0 to 8 and sets one of two outcome texts at step 10, the first
      // when args[0] is 0. It finishes at step 15.
      case 13:
         if(this.actionStep < 10) {
            if(this.actionStep % 2 == 0) {
               GameContext.statusText = GameContext.statusText + ".";
            }
         } else if(this.actionStep == 10) {
            if(((Integer)args[0]).intValue() == 0) {
               GameContext.statusText = "\u9003\u8dd1\u6210\u529f";
            } else {
               GameContext.statusText = "\u9003\u8dd1\u5931\u8d25";
            }
         } else if(this.actionStep == 15) {
            this.popAction();
         }
         break;
      // Forwards subtype 4 to args[0]'s own queue and finishes here.
      case 104:
         ((Unit)args[0]).enqueueAction(makeAction((byte)6, new Object[]{new Byte((byte)4)}));
         this.popAction();
         break;
      // Forwards subtype 5 with the icon and miss flag to args[0]'s queue.
      case 105:
         ((Unit)args[0]).enqueueAction(makeAction((byte)6, new Object[]{new Byte((byte)5), args[1], args[2]}));
         this.popAction();
      }

      // popAction has already set actionStep to 0 for the new head, and skipping the increment
      // keeps it there.
      if(this.skipStep) {
         this.skipStep = false;
      } else {
         ++this.actionStep;
      }

      return false;
   }

   /**
    * Removes the head and sets skipStep, so the next head starts at step 0.
    */
   private void popAction() {
      this.skipStep = true;
      this.actionStep = 0;
      this.actionQueue.removeElementAt(0);
   }

   static {
      // Gives floating texts 5 more draws of rise than Screen.textDelay.
      FLOAT_TEXT_LIFE = Screen.textDelay + 5;
   }
}
