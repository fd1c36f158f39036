/*
 * Runs the game on one canvas: the run thread drains received packets into handlePacket, expires
 * pending requests, then updates and repaints about every 80 ms. Server packets fill the shared
 * static state: login sets the player, map, blocked tiles and triggers; pushes add and move other
 * sprites; resource replies fill the sprite cache, keyed by group << 16 | key. On the map, update
 * moves the player, triggers and sprites and centres the camera; after an encounter reply,
 * startBattle fills Skill's teams and each tick goes to updateBattle instead. A round is picked by
 * keys and computed at once by playRound, and animate turns its records into per-unit queues. When
 * every queue is empty and an outcome is known, request 16 reports it and the nearest trigger
 * rests for 250 ticks.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import pip.iTimesMIDlet;

/**
 * The game: one canvas and the thread that runs it, and the state its parts share.
 */
public class GameContext extends Canvas implements Runnable {
	/**
	 * The store is opened with create set, so on a first run it exists but is empty and the cache
	 * starts empty.
	 */
	public static final String CACHE_STORE = "sprite_cache";
	public static Display display;
	public static GameContext game;//the running game, which holds the script records
	public static MessageChannel channel;
	public static Vector actorTypes = new Vector();
	/**
	 * pauseGame sets 0; any key press or showNotify sets it back to -1.
	 */
	public static int pauseCode = -1;//-1 running
	public static short tileWidth = 16;
	public static short tileHeight = 16;
	public static int screenWidth = 176;
	public static int screenHeight = 208;
	public static int cameraX;
	public static int cameraY;
	/**
	 * Counts updated frames only: run raises it after update and only while Screen.ready holds.
	 */
	public static long tick;
	public static byte nameMode;
	public static byte state;
	public static byte viewMode;
	public static Image guildIcon;
	public static int guildIconGap;
	public static Player localPlayer;
	public static Hashtable suppressMap = new Hashtable();//trigger id -> ticks it stays inactive
	public static int moveSpeed = 48;//a follower further than this from its place jumps there
	public static boolean inputLocked;
	public static byte inputMode;
	public static boolean autoMove;
	public static boolean spritesDirty;
	public static short activeLayer;
	public static SpriteSheet[] defaultSheets = new SpriteSheet[2];//0 characters, 1 monsters
	public static SpriteSheet[] walkSheets = new SpriteSheet[2];
	public static SpriteSheet fallbackSheet;
	public static SpriteSheet effectSheet;
	public static SpriteSheet digitSheet;
	public static SpriteSheet[] bodySheets = new SpriteSheet[2];
	public static SpriteSheet[] weaponSheets = new SpriteSheet[2];
	public static Object[] spriteData = new Object[2];
	public static Image portrait;
	public static Vector spriteCache = new Vector();//SpriteEntry
	public static Vector sprites = new Vector();//characters and ground items
	public static boolean inBattle;
	public static boolean busy;
	public static boolean offline;
	public static boolean needsRefresh;
	public static boolean showNames;
	public static byte menuState = -1;
	public static String statusText = "";
	public static Unit focusUnit;
	public static Unit actingUnit;
	/**
	 * Entry i binds number key i + 1 through applyHotkeys; zero entries bind nothing.
	 */
	public static short[] hotkeySkills = new short[9];
	public static Hashtable hotkeys = new Hashtable();//key code -> skill id
	public static byte[] quickBarTypes = new byte[8];
	public static byte[] quickBarSlots = new byte[8];
	public static Object pendingSnapshot;
	public static Hashtable requestArgs = new Hashtable();//request id -> its context
	public static SeededRandom random = new SeededRandom();
	public static short mapWidth;//in tiles
	public static short mapHeight;
	/**
	 * Read as ty * mapWidth + tx by isFree and paint, and replaced as a whole by login.
	 */
	public static byte[] blocked = new byte[0];//1 = blocked, row by row
	public static String message;
	public static int messageTicks;
	/**
	 * Held direction keys in directionOf order; keyPressed sets them only outside screens and
	 * battle, and keyReleased or isKeyDown with clear resets them.
	 */
	private static boolean[] keys = new boolean[4];
	public static String serverUrl = "socket://127.0.0.1:7001";
	public static Vector triggers = new Vector();
	public static Hashtable records = new Hashtable();//script records: key -> {value, text}
	public static Hashtable names = new Hashtable();
	/**
	 * Starts true, so the first pass of run opens the channel; connect raises it again, so
	 * reconnecting happens on the game thread rather than the caller's.
	 */
	private boolean connectPending = true;

	public GameContext(){
		// Set first so the battle code can pass this canvas to unit updates through game.
		game = this;
		setFullScreenMode(true);
		// The size is read after full screen mode is set, so it covers the whole display.
		screenWidth = getWidth();
		screenHeight = getHeight();
		Screen.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Screen.lineHeight = Screen.font.getHeight();
		Screen.minTextY = Screen.lineHeight;
		Screen.iconOffset = Screen.lineHeight;
		// One sheet serves both walk slots and the character default; if the resource is missing
		// all three stay null.
		walkSheets[0] = walkSheets[1] = defaultSheets[0] = loadSpriteData("walk");
		defaultSheets[1] = loadSpriteData("monster");
		// The icons sheet serves for effects, the fallback, digits and buff icons alike.
		effectSheet = fallbackSheet = digitSheet = Player.buffSheet = loadSpriteData("icons");
		// A missing icon leaves guildIcon and portrait null and guildIconGap at 0.
		try{
			guildIcon = portrait = Image.createImage("/icon.png");
			guildIconGap = guildIcon.getWidth() + 2;
		}catch(IOException e){
		}
		// Without a MIDlet instance the built-in server URL stays and DataPacket.useProxy is not
		// touched here.
		if(iTimesMIDlet.instance != null){
			String url = iTimesMIDlet.instance.getAppProperty("ServerURL");
			if(url != null)
				serverUrl = url;
			// Only the exact text true turns the proxy on; a missing property gives false.
			DataPacket.useProxy = "true".equals(iTimesMIDlet.instance.getAppProperty("Proxy"));
		}
		// Cached sheets from earlier runs are available before login asks for any.
		readSpriteCache();
	}

	/**
	 * Every ~80 ms: connects when asked to, handles the received packets, expires requests, updates
	 * and repaints.
	 */
	public void run(){
		while(Screen.running){
			long start = System.currentTimeMillis();
			// The flag drops before openChannel, so a failed connect is not retried every frame;
			// only connect raises it again.
			if(connectPending){
				connectPending = false;
				openChannel();
			}
			DataPacket packet;
			// Every queued packet is handled before the frame's update; one that throws is printed
			// and skipped so the rest still run.
			while((packet = Screen.nextPacket()) != null){
				try{
					handlePacket(packet);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			// Before the first connect there is no channel and nothing expires.
			MessageChannel c = channel;
			if(c != null)
				c.expireRequests();
			// While Screen.ready is false packets are still handled, but the game does not update,
			// count ticks or repaint.
			if(Screen.ready){
				update();
				tick++;
				repaint();
			}
			try{
				// Sleeps the rest of an 80 ms frame but at least 10 ms: a frame that took 30 ms
				// sleeps 50, one that took 95 ms sleeps 10.
				Thread.sleep(Math.max(10L, 80L - (System.currentTimeMillis() - start)));
			}catch(InterruptedException e){
			}
		}
	}

	/**
	 * Connects again and logs in, on the game thread.
	 */
	public void connect(){
		connectPending = true;
	}

	private void openChannel(){
		try{
			MessageChannel c;
			if(serverUrl.startsWith("http://"))
				c = new ServerLink(serverUrl);
			else
				c = new ProtocolConnection(serverUrl);
			channel = c;
			c.start();
			// Request 14 carries the MIDlet's channel id; a type 14 packet from the server goes to
			// login.
			sendRequest((byte)14, new Object[]{ iTimesMIDlet.channelId }, true, null);
		}catch(Exception e){
			// Any failure here, in a constructor, start or the send, shows the reconnect screen
			// once in game and an alert before that.
			if(Screen.inGame)
				setScreen(new Screen(Screen.RECONNECT));
			else
				Screen.showAlert("无法连接服务器", false);
		}
	}

	/**
	 * Dispatches on the packet type; types not listed are read no further and ignored.
	 */
	public static void handlePacket(DataPacket packet) throws IOException{
		switch(packet.type){
			// Type -1 carries a byte that is skipped and a text that is shown as an alert.
			case -1:
				packet.readByte();
				Screen.showAlert(packet.readString(), false);
				break;
			case 14:
				login(packet);
				break;
			case 11:
				receiveSheet(packet);
				break;
			case 30:
				readSprites(packet);
				break;
			case 31:
				movePush(packet);
				break;
			case 15:
				startBattle(packet);
				break;
			case 16:
				afterBattle(packet);
				break;
			case 32:
				// Type 32 adds count actor types, each read as index, int values, names, then
				// three shorts and an int for setCoords.
				for(byte count = packet.readByte(); count > 0; count--){
					short index = packet.readShort();
					int[] values = packet.readIntArray();
					String[] typeNames = packet.readStringArray();
					ActorType type = new ActorType(index, 0, 0);
					type.values = values;
					type.names = typeNames;
					type.setCoords(packet.readShort(), packet.readShort(), packet.readShort(), packet.readInt());
					actorTypes.addElement(type);
				}
				break;
			// Type 33 removes every actor type with that index; walking backwards keeps removals
			// from skipping the element that slides into a freed place, and each removed one goes
			// through applyHighBits first.
			case 33: {
				short index = packet.readShort();
				for(int i = actorTypes.size() - 1; i >= 0; i--){
					ActorType type = (ActorType)actorTypes.elementAt(i);
					if(type.getTypeIndex() == index){
						ActorType.applyHighBits(type);
						actorTypes.removeElementAt(i);
					}
				}
				break;
			}
		}
	}

	/**
	 * A resource reply: the sheet is cached under the kind its request asked for, and the
	 * triggers and monsters of that kind take it.
	 */
	public static void receiveSheet(DataPacket packet){
		// All three fields are read first; the kind in the packet counts only when the request
		// kept no context.
		short kind = packet.readShort();
		byte[] image = packet.readByteArray();
		byte[] data = packet.readByteArray();
		// remove takes the context out so answered requests do not stay in requestArgs; its third
		// element is the kind request 11 asked for.
		Object arg = requestArgs.remove(new Integer(packet.requestId));
		if(arg instanceof short[])
			kind = ((short[])arg)[2];
		// Monster sheets live in group 1, so kind 7 is stored under key 65543; if getSprite builds
		// no sheet, nothing below changes.
		SpriteSheet sheet = addEntry(1 << 16 | kind, image, data).getSprite();
		if(sheet == null)
			return;
		// Triggers match on spriteId, battle units and pets on kind; each match takes the new
		// sheet at once.
		for(int i = 0; i < triggers.size(); i++){
			Sprite trigger = (Sprite)triggers.elementAt(i);
			if(trigger.spriteId == kind)
				trigger.setSprite(sheet);
		}
		// A team that is still null is passed over by the loop test.
		Unit[][] teams = { Skill.enemyUnits, Skill.petUnits };
		for(int t = 0; t < teams.length; t++)
			for(int i = 0; teams[t] != null && i < teams[t].length; i++)
				if(teams[t][i] instanceof Actor && ((Actor)teams[t][i]).kind == kind)
					((Actor)teams[t][i]).sheet = sheet;
		for(int i = 0; i < sprites.size(); i++){
			Follower pet = ((Sprite)sprites.elementAt(i)).pet;
			if(pet != null && pet.kind == kind)
				pet.sheet = sheet;
		}
		Player player = localPlayer;
		if(player != null && player.pet != null && player.pet.kind == kind)
			player.pet.sheet = sheet;
	}

	/**
	 * The sprites push: characters and ground items come, change or leave.
	 */
	public static void readSprites(DataPacket packet) throws IOException{
		// Each entry replaces the sprite with the same owner id; one that loads as not valid only
		// removes the old one, which is how a sprite leaves.
		for(byte count = packet.readByte(); count > 0; count--){
			Sprite sprite = new Sprite(packet.readByte());
			sprite.load(packet);
			Sprite old = findActor(sprite.ownerId);
			if(old != null)
				sprites.removeElement(old);
			if(sprite.valid)
				sprites.addElement(sprite);
		}
	}

	/**
	 * The move push: the next waypoint of a character; the player's own id starts path walking.
	 */
	public static void movePush(DataPacket packet){
		int ownerId = packet.readInt();
		short x = packet.readShort();
		short y = packet.readShort();
		// A point for the local player extends its own path and switches it to state 5; a point
		// for an unknown id is dropped.
		if(ownerId == Sprite.localPlayerId && localPlayer != null){
			localPlayer.addPathPoint(x, y);
			localPlayer.pendingPath = true;//idle again at the path's end
			localPlayer.setState((byte)5);
		}else{
			Sprite sprite = findActor(ownerId);
			if(sprite != null)
				sprite.addWaypoint(x, y);
		}
	}

	/**
	 * The login reply: the player, its skills, the map and its triggers.
	 */
	public static void login(DataPacket packet) throws IOException{
		// The fields must be read in this order: name, player id, record, skills, tile size, map
		// size in tiles, blocked bytes, trigger block, start position and active layer.
		String name = packet.readString();
		Sprite.localPlayerId = packet.readInt();
		byte[] record = packet.readByteArray();
		byte[] skills = packet.readByteArray();
		tileWidth = packet.readShort();
		tileHeight = packet.readShort();
		mapWidth = packet.readShort();
		mapHeight = packet.readShort();
		blocked = packet.readByteArray();
		byte[] triggerData = packet.readByteArray();
		short x = packet.readShort();
		short y = packet.readShort();
		activeLayer = packet.readShort();
		// The player starts on walk slot 0.
		Player player = new Player(currentSheet(0), x, y);
		player.load(name, record, false);
		Skill.load(skills);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(triggerData));
		Vector list = new Vector();
		// The trigger block holds a byte count followed by one Sprite record each.
		byte count = in.readByte();
		for(int i = 0; i < count; i++){
			Sprite trigger = new Sprite(Sprite.TRIGGER);
			trigger.load(in);
			trigger.setSprite(loadSheet((short)1, trigger.spriteId));
			// A trigger still on the monster default has no cached sheet, so request 11 asks for
			// it with the kind as context; receiveSheet later hands it to the trigger.
			if(trigger.graphic == defaultSheets[1] && !offline)
				sendRequest((byte)11, new Object[]{ name, new Short((short)-1), new Short((short)5), new Short(trigger.spriteId) }, true,
					Factory.createArg((byte)11, (short)5, trigger.spriteId));
			list.addElement(trigger);
		}
		// Triggers and sprites are replaced as a whole, and Screen.inGame is set only once the
		// player is complete.
		triggers = list;
		sprites = new Vector();
		localPlayer = player;
		Screen.inGame = true;
	}

	public void update(){
		// The count drops once per tick; at zero the message clears and the oldest waiting one, if
		// any, is shown.
		if(messageTicks > 0 && --messageTicks == 0){
			message = null;
			if(messages.size() > 0){
				Object[] next = (Object[])messages.elementAt(0);
				messages.removeElementAt(0);
				showMessage((String)next[0], ((Byte)next[1]).byteValue());
			}
		}
		// Each resting trigger counts down; at zero its id leaves the map and triggers with that
		// owner id turn active again, so 250 lasts 250 updates, about 20 seconds at 80 ms each.
		for(Enumeration e = suppressMap.keys(); e.hasMoreElements();){
			Integer id = (Integer)e.nextElement();
			int left = ((Integer)suppressMap.get(id)).intValue() - 1;
			if(left > 0)
				suppressMap.put(id, new Integer(left));
			else{
				suppressMap.remove(id);
				for(int i = 0; i < triggers.size(); i++)
					if(((Sprite)triggers.elementAt(i)).ownerId == id.intValue())
						((Sprite)triggers.elementAt(i)).active = true;
			}
		}
		Player player = localPlayer;
		if(player == null)
			return;
		// During a battle the map, the player's input and the other sprites stand still.
		if(inBattle){
			updateBattle();
			return;
		}
		player.handleInput();
		player.update(tick, this);
		for(int i = 0; i < triggers.size(); i++)
			((Sprite)triggers.elementAt(i)).update(tick, this);
		for(int i = 0; i < sprites.size(); i++)
			((Sprite)sprites.elementAt(i)).update(tick, this);
		// The camera centres on the player and is clamped to the map: on a 40-tile map of 16 px
		// and a 176 px screen, cameraX stays between 0 and 464.
		cameraX = Math.max(0, Math.min(player.posX + player.getWidth() / 2 - screenWidth / 2, mapWidth * tileWidth - screenWidth));
		cameraY = Math.max(0, Math.min(player.posY - screenHeight / 2, mapHeight * tileHeight - screenHeight));
	}

	/**
	 * run's loop ends at its next check of Screen.running.
	 */
	public static void stopGame(){
		Screen.running = false;
	}

	/**
	 * The game goes on while paused (chasing triggers go home) until a key or the screen resumes it.
	 */
	public static void pauseGame(){
		pauseCode = 0;
	}

	/**
	 * Showing the canvas again resumes the game, as a key press does.
	 */
	protected void showNotify(){
		pauseCode = -1;
	}

	public static void drawText(Graphics g, String text, int x, int y, int anchor, int color){
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Draws the text over an outline of the first colour.
	 */
	public static void drawText(Graphics g, String text, int x, int y, int anchor, int outline, int color){
		// Four copies one pixel off in each direction form the outline before the text is drawn on
		// top in the main colour.
		g.setColor(outline);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		drawText(g, text, x, y, anchor, color);
	}

	/**
	 * Falls back to the character default both when there is no entry and when it gives no sheet.
	 */
	public static SpriteSheet sheetOf(SpriteEntry entry){
		SpriteSheet sheet = entry == null ? null : entry.getSprite();
		return sheet == null ? defaultSheets[0] : sheet;
	}

	/**
	 * The cached sheet with that key; a character's key is its sprite id, a monster's 1 << 16 | kind.
	 */
	public static SpriteEntry findEntry(int cacheKey, boolean load){
		// Linear search where the first entry with the key wins; with load the found entry also
		// gets markDirty.
		for(int i = 0; i < spriteCache.size(); i++){
			SpriteEntry entry = (SpriteEntry)spriteCache.elementAt(i);
			if(entry.cacheKey == cacheKey){
				if(load)
					entry.markDirty();
				return entry;
			}
		}
		return null;
	}

	/**
	 * The sheet of that group (0 characters, 1 monsters) and key, or the group's default sheet
	 * while it is not cached.
	 */
	public static SpriteSheet loadSheet(short group, short key){
		// Group 1 with key 7 looks up 65543; an entry whose loadSprite gives null also yields the
		// default.
		SpriteEntry entry = findEntry(group << 16 | key, true);
		SpriteSheet sheet = entry == null ? null : entry.loadSprite(false);
		return sheet == null ? defaultSheets[group] : sheet;
	}

	/**
	 * Stores a received sheet under its key; actors of that kind take it.
	 */
	public static SpriteEntry addEntry(int cacheKey, byte[] imageBytes, byte[] dataBytes){
		// An entry with the key is reused, so a second reply for a kind replaces its bytes instead
		// of adding a duplicate; a new entry takes the next ordinal.
		SpriteEntry entry = findEntry(cacheKey, false);
		if(entry == null){
			entry = new SpriteEntry();
			entry.cacheKey = cacheKey;
			entry.ordinal = spriteCache.size();
			spriteCache.addElement(entry);
		}
		entry.imageBytes = imageBytes;
		entry.dataBytes = dataBytes;
		// Dropping cachedSprite discards any sheet built from the old bytes.
		entry.cachedSprite = null;
		entry.markDirty();
		return entry;
	}

	/**
	 * Reads back the sprite cache that Screen.shutdown saved.
	 */
	public static void readSpriteCache(){
		try{
			// Record ids start at 1; each id below getNextRecordID is tried and one that cannot be
			// read is skipped alone, while a store that cannot be opened leaves the cache as it
			// is.
			RecordStore rs = RecordStore.openRecordStore(CACHE_STORE, true);
			for(int id = 1; id < rs.getNextRecordID(); id++){
				try{
					SpriteEntry entry = new SpriteEntry();
					entry.readFrom(new DataInputStream(new ByteArrayInputStream(rs.getRecord(id))));
					spriteCache.addElement(entry);
				}catch(Exception e){
				}
			}
			rs.closeRecordStore();
		}catch(Exception e){
		}
	}

	/**
	 * A character or ground item by its owner id.
	 */
	public static Sprite findActor(int ownerId){
		// The first match wins; null when no sprite has that id.
		for(int i = 0; i < sprites.size(); i++){
			Sprite sprite = (Sprite)sprites.elementAt(i);
			if(sprite.ownerId == ownerId)
				return sprite;
		}
		return null;
	}

	public static Screen screen;

	/**
	 * A null screen hands keys and painting back to the game itself.
	 */
	public static void setScreen(Screen s){
		screen = s;
		Screen.refresh();
	}

	/**
	 * If nextInt(100) gives 0 to 99, percent 30 passes on 30 of those values.
	 */
	public static boolean rollPercent(int percent){
		return random.nextInt(100) < percent;
	}

	/**
	 * Both ends are included: 3 to 5 adds nextInt(3) to 3; an empty or one-value range returns
	 * from.
	 */
	public static int randomBetween(int from, int to){
		if(to <= from)
			return from;
		return from + random.nextInt(to - from + 1);
	}

	/**
	 * Marks the unit that acts or is hit now, for the battle screen.
	 */
	public static void markActing(Unit unit, int slot, boolean on){
		// Turning off clears actingUnit only while it is still this unit, so a mark set by a later
		// unit stays.
		if(on)
			actingUnit = unit;
		else if(actingUnit == unit)
			actingUnit = null;
	}

	/**
	 * The slot of the walking and battle sheets for that figure: 0 male, 1 female.
	 */
	public static int genderSlot(int look, boolean battle){
		// Only the lowest bit of look counts; battle does not change the result.
		return look & 1;
	}

	public static SpriteSheet currentSheet(int slot){
		return walkSheets[slot];
	}

	/**
	 * A sheet from /name.png and /name.dat, or null when either is missing.
	 */
	public static SpriteSheet loadSpriteData(String name){
		// Any failure, a missing file or an unreadable sheet, returns null.
		try{
			InputStream in = GameContext.class.getResourceAsStream("/" + name + ".dat");
			return SpriteSheet.readSpriteSheet(Image.createImage("/" + name + ".png"), new DataInputStream(in), true);
		}catch(Exception e){
			return null;
		}
	}

	/**
	 * Whether the direction key (UP 0, DOWN 1, LEFT 2, RIGHT 3) is held; clear releases it.
	 */
	public static boolean isKeyDown(int dir, boolean clear){
		// With clear the key counts as released until keyPressed sets it again.
		boolean down = keys[dir];
		if(clear)
			keys[dir] = false;
		return down;
	}

	/**
	 * Other game actions give -1, which both key handlers ignore.
	 */
	private static int directionOf(int gameAction){
		switch(gameAction){
			case UP: return 0;
			case DOWN: return 1;
			case LEFT: return 2;
			case RIGHT: return 3;
		}
		return -1;
	}

	protected void keyPressed(int keyCode){
		// Any key ends a pause.
		pauseCode = -1;
		int action = getGameAction(keyCode);
		// An open alert takes every key; only FIRE closes it.
		if(Screen.alertText != null){
			if(action == FIRE)
				Screen.alertText = null;
			return;
		}
		// An open screen takes the game action instead of the map or the battle.
		if(screen != null){
			screen.keyPressed(action);
			return;
		}
		// In battle keys count only while the player is choosing: a number key bound in hotkeys
		// picks its skill, UP and DOWN wrap through the menu, and adding menu.length before
		// subtracting keeps UP from 0 at the last entry, 4 in a 5-entry menu.
		if(inBattle){
			if(!choosing)
				return;
			Object hotkey = hotkeys.get(new Integer(keyCode));
			if(hotkey != null)
				choose(((Short)hotkey).shortValue());
			else if(action == UP)
				menuIndex = (menuIndex + menu.length - 1) % menu.length;
			else if(action == DOWN)
				menuIndex = (menuIndex + 1) % menu.length;
			else if(action == FIRE)
				choose(menu[menuIndex]);
			return;
		}
		// On the map only the four directions are recorded, for isKeyDown to read.
		int dir = directionOf(action);
		if(dir >= 0)
			keys[dir] = true;
	}

	protected void keyReleased(int keyCode){
		int dir = directionOf(getGameAction(keyCode));
		if(dir >= 0)
			keys[dir] = false;
	}

	/**
	 * A message shown over the map for that many seconds.
	 */
	public static void showMessage(String text, byte seconds){
		// While a message is shown, new ones wait in messages in arrival order.
		if(message != null){
			messages.addElement(new Object[]{ text, new Byte(seconds) });
			return;
		}
		message = text;
		// Ticks are 80 ms long: 3 seconds gives 37 ticks, 2 seconds 25.
		messageTicks = seconds * 1000 / 80;
	}

	/**
	 * Writes the bytes as record recordId of that record store, adding empty records before it.
	 */
	public static void store(String recordStore, byte[] bytes, byte recordId){
		try{
			RecordStore rs = RecordStore.openRecordStore(recordStore, true);
			// Record ids start at 1, so storing record 3 in an empty store adds empty records 1 to
			// 3 and then overwrites 3; any failure is dropped silently.
			while(rs.getNextRecordID() <= recordId)
				rs.addRecord(null, 0, 0);
			rs.setRecord(recordId, bytes, 0, bytes.length);
			rs.closeRecordStore();
		}catch(Exception e){
		}
	}

	/**
	 * The result is writeUTF's form, a two-byte length and then the text in modified UTF-8; a null
	 * text is encoded as an empty one.
	 */
	public static byte[] itemKey(String text){
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try{
			new DataOutputStream(bos).writeUTF(text == null ? "" : text);
		}catch(IOException e){
		}
		return bos.toByteArray();
	}

	/**
	 * Sends a packet of that type with each argument written by its class. With track, the
	 * context arg is kept under the returned request id for the reply.
	 */
	public static int sendRequest(byte type, Object[] args, boolean track, Object arg){
		DataPacket packet = new DataPacket(type);
		try{
			// Only the seven listed classes are written, each in its own form; an argument of
			// another class adds nothing.
			for(int i = 0; i < args.length; i++){
				Object o = args[i];
				if(o instanceof String) packet.writeString((String)o);
				else if(o instanceof Integer) packet.writeInt(((Integer)o).intValue());
				else if(o instanceof Short) packet.writeShort(((Short)o).shortValue());
				else if(o instanceof Byte) packet.writeByte(((Byte)o).byteValue());
				else if(o instanceof Boolean) packet.writeBoolean(((Boolean)o).booleanValue());
				else if(o instanceof byte[]) packet.writeByteArray((byte[])o);
				else if(o instanceof int[]) packet.writeIntArray((int[])o);
			}
		}catch(IOException e){
		}
		packet.finish();
		MessageChannel c = channel;
		// Without a channel nothing is sent, -1 comes back and no context is kept.
		if(c == null)
			return -1;
		int id = c.send(packet);
		// The context is kept only when tracking and non-null, under the id the channel returned,
		// which is where receiveSheet looks.
		if(track && arg != null)
			requestArgs.put(new Integer(id), arg);
		return id;
	}

	/**
	 * Sends the encounter request.
	 */
	public void sendEncounter(int encounter) throws IOException{
		// Its reply, packet type 15, reaches startBattle.
		sendRequest((byte)15, new Object[]{ new Integer(encounter) }, true, null);
	}

	/**
	 * A second entry under the same key replaces the first.
	 */
	public static void registerEntry(Integer key, short value, String text){
		records.put(key, new Object[]{ new Short(value), text });
	}

	public static void registerName(Integer key, String name){
		names.put(key, name);
	}

	/**
	 * Removes a script record; withName removes the name registered under its id too.
	 */
	public void removeRecord(short id, boolean withName){
		records.remove(new Integer(id));
		if(withName)
			names.remove(new Integer(id));
	}

	/**
	 * Number keys 1 to 9 pick the hotkey skills in battle.
	 */
	public static void applyHotkeys(){
		// Rebuilt from scratch: hotkeySkills[0] binds KEY_NUM1 and hotkeySkills[8] binds KEY_NUM9.
		hotkeys.clear();
		for(int i = 0; i < hotkeySkills.length; i++){
			if(hotkeySkills[i] != 0)
				hotkeys.put(new Integer(KEY_NUM1 + i), new Short(hotkeySkills[i]));
		}
	}

	public static short[] menu = new short[0];//the player's choices this round
	public static int menuIndex;
	public static boolean choosing;//the player picks an action
	/**
	 * Escape choices this battle; startBattle resets it and each executeAction receives it.
	 */
	public static int escapeTries;
	/**
	 * The nearest active trigger when the battle began, rested by updateBattle at its end.
	 */
	public static Sprite encounterTrigger;
	/**
	 * Messages waiting behind the shown one, each {text, Byte seconds}.
	 */
	public static Vector messages = new Vector();

	/**
	 * The encounter reply: the teams are built and placed, and the player picks its first action.
	 */
	public static void startBattle(DataPacket packet) throws IOException{
		// The count and the unit bytes are both read before the checks below.
		byte count = packet.readByte();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet.readByteArray()));
		Player player = localPlayer;
		// A reply during a battle, before login or with no enemies is ignored.
		if(inBattle || player == null || count <= 0)
			return;
		Unit[] enemies = new Unit[count];
		// Enemy i takes slot i and action slot i + 1.
		for(int i = 0; i < count; i++){
			Actor actor = new Actor();
			actor.load(in);
			actor.slot = i;
			actor.setActionSlot((byte)(i + 1));
			enemies[i] = actor;
		}
		player.slot = 0;
		Skill.selfUnits = new Unit[]{ player };
		Skill.enemyUnits = enemies;
		Skill.allyUnits = new Unit[1];//an empty team keeps one empty place: Skill picks from it
		Skill.petUnits = new Unit[1];
		// The pet joins only at loyalty 2 or more, that is 40 points or more, facing 2 on action
		// slot 2.
		if(player.pet != null && player.pet.canJoinBattle()){
			player.pet.slot = 0;
			player.pet.facing = 2;
			player.pet.setActionSlot((byte)2);
			Skill.petUnits[0] = player.pet;
		}
		player.enterBattle((byte)2);
		player.setActionSlot((byte)1);
		focusUnit = player;
		inBattle = true;
		inputLocked = true;
		statusText = "";
		escapeTries = 0;
		encounterTrigger = null;
		// The nearest active trigger by squared distance is remembered so updateBattle can rest
		// it; with none active it stays null.
		int best = Integer.MAX_VALUE;
		for(int i = 0; i < triggers.size(); i++){
			Sprite trigger = (Sprite)triggers.elementAt(i);
			int dx = trigger.posX - player.posX;
			int dy = trigger.posY - player.posY;
			if(trigger.active && dx * dx + dy * dy < best){
				best = dx * dx + dy * dy;
				encounterTrigger = trigger;
			}
		}
		openMenu();
	}

	/**
	 * The round's choices: attack, each skill, an item when the bag has one that restores
	 * something, escape and catch.
	 */
	public static void openMenu(){
		Player player = localPlayer;
		// Room for attack, every skill and up to four more entries; the item entry depends on
		// usableItem, so the filled part is copied to an array of length n.
		short[] ids = new short[player.skillIds.length + 4];
		int n = 0;
		// Negative ids are menu actions: -1 attack, -2 item, -3 escape, -5 catch.
		ids[n++] = -1;
		for(int i = 0; i < player.skillIds.length; i++)
			ids[n++] = player.skillIds[i];
		if(usableItem() != null)
			ids[n++] = -2;
		ids[n++] = -3;
		ids[n++] = -5;
		menu = new short[n];
		System.arraycopy(ids, 0, menu, 0, n);
		menuIndex = 0;
		choosing = true;
	}

	public static Item usableItem(){
		Vector bag = localPlayer.bagItems;
		for(int i = 0; bag != null && i < bag.size(); i++){
			Item item = (Item)bag.elementAt(i);
			// The first bag item of category 0 with extra data and a positive count; null when
			// there is no bag or no such item.
			if(item.category == 0 && item.extra != null && item.count > 0)
				return item;
		}
		return null;
	}

	/**
	 * Null and dead places are skipped; null means the whole team is down.
	 */
	public static Unit firstLiving(Unit[] team){
		for(int i = 0; i < team.length; i++)
			if(team[i] != null && !team[i].isDead())
				return team[i];
		return null;
	}

	/**
	 * The player chooses; a skill that analyze refuses is not taken.
	 */
	public static boolean choose(short id){
		Player player = localPlayer;
		Unit enemy = firstLiving(Skill.enemyUnits);
		// Skill ids are 0 or more; when analyze's first value is 1 the skill is refused with a
		// two-second message and the menu stays open, otherwise its fourth value picks the target,
		// 1 the player and 0 the first living enemy.
		if(id >= 0){
			if(Skill.analyze(player, id)[0] == 1){
				showMessage(Skill.describe(player, id, (byte)2, false), (byte)2);
				return false;
			}
			int kind = Skill.analyze(player, id)[3];
			player.setAction(id);
			if(kind == 1)
				player.setTarget(player, player.slot);
			else if(kind == 0 && enemy != null)
				player.setTarget(enemy, enemy.slot);
		}else if(id == -2){
			// The item targets the player, and a copy of it with count 1 goes to undoItem.
			Item item = usableItem();
			player.setAction(id);
			player.setTarget(player, player.slot);
			player.setItem(item);
			Item used = new Item(item.category);
			used.itemId = item.itemId;
			used.count = 1;
			player.undoItem(used);
		}else{
			player.setAction(id);
			// Escape counts a try and targets the player; attack and catch aim at the first living
			// enemy.
			if(id == -3){
				escapeTries++;
				player.setTarget(player, player.slot);
			}else if(enemy != null)
				player.setTarget(enemy, enemy.slot);
		}
		// Choosing ends before the round plays, so updateBattle waits for the queues instead of
		// reopening the menu.
		choosing = false;
		playRound();
		return true;
	}

	/**
	 * One round: the game's units choose, then every living unit acts in getInitiative order, and
	 * the records become the units' animation queues.
	 */
	public static void playRound(){
		Vector log = new Vector();
		// The team order settles ties in initiative.
		Unit[][] teams = { Skill.selfUnits, Skill.petUnits, Skill.enemyUnits };
		Vector order = new Vector();
		for(int t = 0; t < teams.length; t++)
			for(int i = 0; i < teams[t].length; i++){
				Unit unit = teams[t][i];
				if(unit == null || unit.isDead())
					continue;
				// Every unit but the local player chooses now; the player's action was set in
				// choose.
				if(unit != localPlayer){
					Unit[][] sides = sidesOf(unit);
					Skill.chooseAction(unit, unit.slot, sides[0], sides[1], sides[2], sides[3], log);
				}
				int at = 0;
				// Units stay sorted from highest initiative down and a tie goes after those
				// already placed: player 8, pet 5 and enemy 8 give player, enemy, pet.
				while(at < order.size() && ((Unit)order.elementAt(at)).getInitiative() >= unit.getInitiative())
					at++;
				order.insertElementAt(unit, at);
			}
		for(int i = 0; i < order.size(); i++){
			Unit unit = (Unit)order.elementAt(i);
			// A unit killed earlier this round is skipped, and one that reacts, or dies while
			// reacting, does not also act.
			if(unit.isDead())
				continue;
			Unit[][] sides = sidesOf(unit);
			if(!Skill.chooseReaction(unit, unit.slot, sides[0], sides[1], sides[2], sides[3], log) && !unit.isDead())
				Skill.executeAction(unit, sides[0], sides[1], sides[2], sides[3], log, escapeTries);
			// Effects tick and the action closes for each unit alive at its turn.
			unit.tickEffects(log, unit.slot);
			unit.finishAction(log, unit.slot);
		}
		// The whole round is computed first; only then do its records become animations, in log
		// order.
		for(int i = 0; i < log.size(); i++)
			animate((int[])log.elementAt(i));
	}

	/**
	 * {own team, opponents, own allies, the opponents' pets} seen from the unit's side.
	 */
	public static Unit[][] sidesOf(Unit unit){
		// Camps 1 and 3 see the enemy team as their own; every other camp sees the player's side.
		if(unit.camp == 1 || unit.camp == 3)
			return new Unit[][]{ Skill.enemyUnits, Skill.selfUnits, Skill.allyUnits, Skill.petUnits };
		return new Unit[][]{ Skill.selfUnits, Skill.enemyUnits, Skill.petUnits, Skill.allyUnits };
	}

	/**
	 * Turns one 16-int record into queue entries on the units it names, by its MODE_NAMES kind.
	 */
	public static void animate(int[] r){
		// Entries 0 and 1 name the acting unit and 2 and 3 the victim, and a record naming a
		// missing unit is dropped; entry 5 is the mode, 9 the miss value and 10 the icon.
		Unit actor = Skill.unitAt(r[0], r[1]);
		Unit victim = Skill.unitAt(r[2], r[3]);
		if(actor == null || victim == null)
			return;
		Integer miss = new Integer(r[9]);
		Integer icon = new Integer(r[10]);
		switch(r[5]){
			// Mode 0 queues three steps on the actor: action 2 towards the victim, the hit, then
			// action 3.
			case 0:
				Object[] hit = { victim, miss, new Integer(r[11]), new Integer(r[14]), new Integer(r[15]), icon };
				actor.enqueueAction(Unit.makeAction((byte)2, new Object[]{ victim }));
				actor.enqueueAction(Unit.makeAction((byte)0, hit));
				actor.enqueueAction(Unit.makeAction((byte)3, null));
				break;
			case 1:
				actor.enqueueAction(Unit.makeAction((byte)1, new Object[]{ victim, miss, new Integer(r[11]), new Integer(r[14]), new Integer(r[15]), icon }));
				break;
			case 2:
				victim.enqueueAction(Unit.makeAction((byte)6, new Object[]{ new Byte((byte)5), icon, miss }));
				break;
			case 3:
				victim.enqueueAction(Unit.makeAction((byte)6, new Object[]{ new Byte((byte)3), new Integer(r[14]), new Integer(0x00FF00), new Integer(r[15]), new Integer(0x00A0FF) }));
				break;
			case 4:
				victim.enqueueAction(Unit.makeAction((byte)6, new Object[]{ new Byte((byte)4) }));
				break;
			case 6: case 7: case 8: case 9:
				actor.enqueueAction(Unit.makeAction((byte)6, new Object[]{ new Byte((byte)r[5]), new Integer(r[14]), new Integer(r[13]) }));
				break;
			case 13:
				statusText = Skill.MODE_NAMES[13];
				actor.enqueueAction(Unit.makeAction((byte)6, new Object[]{ new Byte((byte)13), miss }));
				break;
			default:
				// Other modes show entry 14, or entry 12 when it is zero, as a red number on the
				// victim: -30 shows 30 and keeps the signed change; when both are zero the actor
				// plays subtype 2 on the victim instead.
				int change = r[14] != 0 ? r[14] : r[12];
				if(change != 0)
					victim.enqueueAction(Unit.makeAction((byte)7, new Object[]{ String.valueOf(Math.abs(change)), new Integer(0xFF0000), new Integer(change), icon }));
				else
					actor.enqueueAction(Unit.makeAction((byte)6, new Object[]{ new Byte((byte)2), victim, icon }));
				break;
		}
	}

	/**
	 * Every tick in battle: the units play their queues; when all are empty the battle ends or the
	 * next round begins.
	 */
	public static void updateBattle(){
		// Every unit, living or not, steps its queue and updates each tick; any unit whose
		// processNextAction returns false keeps the battle waiting.
		boolean idle = true;
		Unit[][] teams = { Skill.selfUnits, Skill.petUnits, Skill.enemyUnits };
		for(int t = 0; t < teams.length; t++)
			for(int i = 0; i < teams[t].length; i++){
				Unit unit = teams[t][i];
				if(unit == null)
					continue;
				if(!unit.processNextAction())
					idle = false;
				if(unit instanceof Player)
					((Player)unit).update(tick, game);
				else
					((Actor)unit).update(tick, game);
			}
		// While a queue still runs or the player is choosing, nothing more happens this tick.
		if(!idle || choosing)
			return;
		Player player = localPlayer;
		byte outcome = -1;
		// The checks run in order, so a round in which the last enemy and the player both fall
		// ends with outcome 0; -1 means no end yet and opens the next menu.
		if(firstLiving(Skill.enemyUnits) == null)
			outcome = 0;
		else if(player.isDead())
			outcome = 1;
		else if(player.getState() == 13)
			outcome = 2;
		if(outcome < 0){
			openMenu();
			return;
		}
		byte defeated = 0;
		// The dead enemies are counted for request 16, next to the outcome.
		for(int i = 0; i < Skill.enemyUnits.length; i++)
			if(Skill.enemyUnits[i].isDead())
				defeated++;
		sendRequest((byte)16, new Object[]{ new Byte(outcome), new Byte(defeated) }, true, null);
		// The player and pet are reset, and the pet is shown again at the player's spot.
		player.clearEffects();
		player.resetState();
		if(player.pet != null){
			player.pet.clearEffects();
			player.pet.resetAction();
			player.pet.hidden = false;
			player.pet.posX = player.posX;
			player.pet.posY = player.posY;
		}
		inBattle = false;
		inputLocked = false;
		statusText = "";
		// The trigger rests for 250 updates before update turns it on again.
		if(encounterTrigger != null){
			encounterTrigger.active = false;
			suppressMap.put(new Integer(encounterTrigger.ownerId), new Integer(250));
		}
	}

	/**
	 * The battle end reply: the player's changes, each shown as a message, its buffs and items.
	 */
	public static void afterBattle(DataPacket packet) throws IOException{
		Player player = localPlayer;
		// The three byte arrays come in this order: actions, buff changes, items.
		Vector records = player.readActions(new DataInputStream(new ByteArrayInputStream(packet.readByteArray())));
		player.readBuffChanges(new DataInputStream(new ByteArrayInputStream(packet.readByteArray())));
		player.readItems(new DataInputStream(new ByteArrayInputStream(packet.readByteArray())), true);
		for(int i = 0; i < records.size(); i++){
			Object record = records.elementAt(i);
			// An int record {stat number, change} shows the name at statNames index number - 1,
			// followed by the change when non-zero: {2, 5} gives the second name with +5, {2, -3}
			// with -3; any other record is shown as text.
			if(record instanceof int[]){
				int[] change = (int[])record;
				String text = Player.statNames[change[0] - 1];
				if(change[1] != 0)
					text += (change[1] > 0 ? " +" : " ") + change[1];
				showMessage(text, (byte)3);
			}else
				showMessage((String)record, (byte)3);
		}
	}

	public static Image topBarIcon(){
		return portrait;
	}

	/**
	 * How far, 0 to step pixels, the box at (fromX, fromY) may move in dir before a blocked tile or
	 * the map's edge; (x, y) is where a full step would put it.
	 */
	public int passableDistance(int x, int y, int w, int h, int dir, int step, int fromX, int fromY){
		// When the full step is free the answer is step at once; otherwise the box moves pixel by
		// pixel from (fromX, fromY) while the next pixel is free, so if 1 and 2 pixels are free
		// and 3 is not, the result is 2.
		if(isFree(x, y, w, h))
			return step;
		int dx = dir == 2 ? -1 : dir == 3 ? 1 : 0;
		int dy = dir == 0 ? -1 : dir == 1 ? 1 : 0;
		int d = 0;
		while(d < step && isFree(fromX + (d + 1) * dx, fromY + (d + 1) * dy, w, h))
			d++;
		return d;
	}

	private static boolean isFree(int x, int y, int w, int h){
		// Leaving the map counts as blocked.
		if(x < 0 || y < 0 || x + w > mapWidth * tileWidth || y + h > mapHeight * tileHeight)
			return false;
		// Every tile the box touches is checked: a 16 px box at x 8 on 16 px tiles spans columns 0
		// and 1.
		for(int ty = y / tileHeight; ty <= (y + h - 1) / tileHeight; ty++)
			for(int tx = x / tileWidth; tx <= (x + w - 1) / tileWidth; tx++)
				if(blocked[ty * mapWidth + tx] == 1)
					return false;
		return true;
	}

	private void paintBattle(Graphics g, Player player){
		// Enemies and the pet draw first and the player over them, then every overlay above all
		// bodies.
		g.setColor(0x283C50);
		g.fillRect(0, 0, screenWidth, screenHeight);
		Unit[][] teams = { Skill.enemyUnits, Skill.petUnits };
		for(int t = 0; t < teams.length; t++)
			for(int i = 0; i < teams[t].length; i++)
				if(teams[t][i] != null)
					((Actor)teams[t][i]).paint(g);
		player.drawSelf(g, (short)0, (short)0);
		for(int t = 0; t < teams.length; t++)
			for(int i = 0; i < teams[t].length; i++)
				if(teams[t][i] != null)
					teams[t][i].drawOverlay(g);
		player.drawOverlay(g);
		g.setFont(Screen.font);
		drawText(g, statusText, screenWidth / 2, 2, Graphics.TOP | Graphics.HCENTER, 0, 0xFFFFFF);
		if(choosing){
			// The menu sits bottom left on a black box half the screen wide, one line per entry;
			// the marked entry is yellow with a > prefix.
			int y = screenHeight - menu.length * Screen.lineHeight - 4;
			g.setColor(0x000000);
			g.fillRect(0, y - 2, screenWidth / 2, screenHeight - y + 2);
			for(int i = 0; i < menu.length; i++){
				String label = Skill.describe(player, menu[i], (byte)1, false);
				drawText(g, (i == menuIndex ? "> " : "  ") + label, 2, y + i * Screen.lineHeight, Graphics.TOP | Graphics.LEFT, i == menuIndex ? 0xFFFF00 : 0xFFFFFF);
			}
		}
	}

	protected void paint(Graphics g){
		// Clears to black, draws the battle or the map, then the message, any screen and last the
		// alert on top.
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		Player player = localPlayer;
		if(player != null && inBattle)
			paintBattle(g, player);
		else if(player != null){
			g.setColor(0x3C6E3C);
			// Map drawing is shifted by the camera: grass over the whole map, then each blocked
			// tile, index i at column i % mapWidth and row i / mapWidth.
			g.fillRect(-cameraX, -cameraY, mapWidth * tileWidth, mapHeight * tileHeight);
			g.setColor(0x6E5A3C);
			for(int i = 0; i < blocked.length; i++)
				if(blocked[i] == 1)
					g.fillRect(i % mapWidth * tileWidth - cameraX, i / mapWidth * tileHeight - cameraY, tileWidth, tileHeight);
			for(int i = 0; i < triggers.size(); i++)
				((Sprite)triggers.elementAt(i)).draw(g);
			// Pets paint in map coordinates, so the graphics are shifted by the camera for them
			// and shifted back after.
			g.translate(-cameraX, -cameraY);
			for(int i = 0; i < sprites.size(); i++){
				Sprite sprite = (Sprite)sprites.elementAt(i);
				// Only pets of active sprites are painted.
				if(sprite.pet != null && sprite.active)
					sprite.pet.paint(g);
			}
			g.translate(cameraX, cameraY);
			for(int i = 0; i < sprites.size(); i++)
				((Sprite)sprites.elementAt(i)).draw(g);
			player.drawSelf(g, (short)cameraX, (short)cameraY);
			if(player.pet != null){
				g.translate(-cameraX, -cameraY);
				player.pet.paint(g);
				g.translate(cameraX, cameraY);
			}
			player.drawTopBar(g);
		}
		if(message != null){
			g.setFont(Screen.font);
			int y = screenHeight - 2;
			// Lines are drawn from the last one up, each anchored at its bottom one lineHeight
			// above the line below: a\nb draws b at the bottom and a above it.
			for(int end = message.length(); end > 0;){
				int start = message.lastIndexOf('\n', end - 1) + 1;
				drawText(g, message.substring(start, end), screenWidth / 2, y, Graphics.BOTTOM | Graphics.HCENTER, 0, 0xFFFFFF);
				y -= Screen.lineHeight;
				end = start - 1;
			}
		}
		if(screen != null)
			screen.paint(g);
		if(Screen.alertText != null){
			// The alert box is two lines tall and centred vertically: the text, and under it the
			// confirm label.
			int h = Screen.lineHeight * 2 + 4;
			int y = (screenHeight - h) / 2;
			g.setColor(0x404040);
			g.fillRect(4, y, screenWidth - 8, h);
			g.setColor(0xFFFFFF);
			g.drawRect(4, y, screenWidth - 9, h);
			g.setFont(Screen.font);
			g.drawString(Screen.alertText, screenWidth / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
			g.drawString("确定", screenWidth / 2, y + 2 + Screen.lineHeight, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
