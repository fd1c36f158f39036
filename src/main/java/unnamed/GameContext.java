package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
	public static final String CACHE_STORE = "sprite_cache";
	public static Display display;
	public static GameContext net;//the running game
	public static GameContext scriptVm;//holds the script records
	public static MessageChannel channel;
	public static Vector actorTypes = new Vector();
	public static int pauseCode = -1;//-1 running
	public static short tileWidth = 16;
	public static short tileHeight = 16;
	public static int screenWidth = 176;
	public static int screenHeight = 208;
	public static int cameraX;
	public static int cameraY;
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
	public static SpriteSheet spriteSheet;
	public static SpriteSheet digitSheet;
	public static SpriteSheet[] mountImages = new SpriteSheet[2];
	public static SpriteSheet[] weaponImages = new SpriteSheet[2];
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
	public static short[] hotkeySkills = new short[9];
	public static Hashtable hotkeys = new Hashtable();//key code -> skill id
	public static byte[] quickBarTypes = new byte[8];
	public static byte[] quickBarSlots = new byte[8];
	public static Object pendingSnapshot;
	public static Hashtable requestArgs = new Hashtable();//request id -> its context
	public static SeededRandom random = new SeededRandom();
	public static short mapWidth;//in tiles
	public static short mapHeight;
	public static byte[] blocked = new byte[0];//1 = blocked, row by row
	public static String message;
	public static int messageTicks;
	private static boolean[] keys = new boolean[4];
	public static String serverUrl = "socket://127.0.0.1:7001";
	public static Vector triggers = new Vector();
	public static Hashtable records = new Hashtable();//script records: key -> {value, text}
	public static Hashtable names = new Hashtable();
	private boolean connectPending = true;

	public GameContext(){
		net = this;
		scriptVm = this;
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		Screen.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Screen.lineHeight = Screen.font.getHeight();
		Screen.minTextY = Screen.lineHeight;
		Screen.iconOffset = Screen.lineHeight;
		walkSheets[0] = walkSheets[1] = defaultSheets[0] = loadSpriteData("walk");
		defaultSheets[1] = loadSpriteData("monster");
		spriteSheet = fallbackSheet = digitSheet = Player.buffRenderer = loadSpriteData("icons");
		try{
			guildIcon = portrait = Image.createImage("/icon.png");
			guildIconGap = guildIcon.getWidth() + 2;
		}catch(IOException e){
		}
		if(iTimesMIDlet.instance != null){
			String url = iTimesMIDlet.instance.getAppProperty("ServerURL");
			if(url != null)
				serverUrl = url;
			DataPacket.compressEnabled = "true".equals(iTimesMIDlet.instance.getAppProperty("Proxy"));
		}
		readSpriteCache();
	}

	/**
	 * Every ~80 ms: connects when asked to, handles the received packets, expires requests, updates
	 * and repaints.
	 */
	public void run(){
		while(Screen.running){
			long start = System.currentTimeMillis();
			if(connectPending){
				connectPending = false;
				openChannel();
			}
			DataPacket packet;
			while((packet = Screen.nextPacket()) != null){
				try{
					handlePacket(packet);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			MessageChannel c = channel;
			if(c != null)
				c.expireRequests();
			if(Screen.ready){
				update();
				tick++;
				repaint();
			}
			try{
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
			c.start2();
			sendRequest((byte)14, new Object[]{ iTimesMIDlet.channelId }, true, null);
		}catch(Exception e){
			if(Screen.autoReconnect)
				setScreen(new Screen(Screen.RECONNECT));
			else
				Screen.showAlert("无法连接服务器", false);
		}
	}

	public void handlePacket(DataPacket packet) throws IOException{
		switch(packet.type){
			case -1:
				packet.readByte();
				Screen.showAlert(packet.readString(), false);
				break;
			case 14:
				login(packet);
				break;
		}
	}

	/**
	 * The login reply: the player, its skills, the map and its triggers.
	 */
	public void login(DataPacket packet) throws IOException{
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
		Player player = new Player(currentSheet(0), x, y);
		player.load(name, record, false);
		Skill.load(skills);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(triggerData));
		Vector list = new Vector();
		byte count = in.readByte();
		for(int i = 0; i < count; i++){
			Sprite trigger = new Sprite(Sprite.TRIGGER);
			trigger.load(in);
			trigger.setSprite(loadSheet((short)1, trigger.spriteId));
			list.addElement(trigger);
		}
		triggers = list;
		sprites = new Vector();
		localPlayer = player;
		Screen.autoReconnect = true;
	}

	public void update(){
		if(messageTicks > 0 && --messageTicks == 0)
			message = null;
		Player player = localPlayer;
		if(player == null)
			return;
		player.handleInput();
		player.update(tick, this);
		for(int i = 0; i < triggers.size(); i++)
			((Sprite)triggers.elementAt(i)).update(tick, this);
		for(int i = 0; i < sprites.size(); i++)
			((Sprite)sprites.elementAt(i)).update(tick, this);
		cameraX = Math.max(0, Math.min(player.posX + player.getWidth() / 2 - screenWidth / 2, mapWidth * tileWidth - screenWidth));
		cameraY = Math.max(0, Math.min(player.posY - screenHeight / 2, mapHeight * tileHeight - screenHeight));
	}

	public static void stopGame(){
		Screen.running = false;
	}

	public static void pauseGame(){
		pauseCode = 0;
		Screen.ready = false;
	}

	protected void showNotify(){
		pauseCode = -1;
		Screen.ready = true;
	}

	public static void drawText(Graphics g, String text, int x, int y, int anchor, int color){
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Draws the text over an outline of the first colour.
	 */
	public static void drawText(Graphics g, String text, int x, int y, int anchor, int outline, int color){
		g.setColor(outline);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		drawText(g, text, x, y, anchor, color);
	}

	public static SpriteSheet sheetOf(SpriteEntry entry){
		SpriteSheet sheet = entry == null ? null : entry.getSprite();
		return sheet == null ? defaultSheets[0] : sheet;
	}

	/**
	 * The cached sheet with that key; a character's key is its sprite id, a monster's 1 << 16 | kind.
	 */
	public static SpriteEntry findEntry(int cacheKey, boolean load){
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
		SpriteEntry entry = findEntry(group << 16 | key, true);
		SpriteSheet sheet = entry == null ? null : entry.loadSprite(false);
		return sheet == null ? defaultSheets[group] : sheet;
	}

	/**
	 * Stores a received sheet under its key; actors of that kind take it.
	 */
	public static SpriteEntry addEntry(int cacheKey, byte[] imageBytes, byte[] dataBytes){
		SpriteEntry entry = findEntry(cacheKey, false);
		if(entry == null){
			entry = new SpriteEntry();
			entry.cacheKey = cacheKey;
			entry.ordinal = spriteCache.size();
			spriteCache.addElement(entry);
		}
		entry.imageBytes = imageBytes;
		entry.dataBytes = dataBytes;
		entry.cachedSprite = null;
		entry.markDirty();
		return entry;
	}

	/**
	 * Reads back the sprite cache that Screen.shutdown saved.
	 */
	public static void readSpriteCache(){
		try{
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
		for(int i = 0; i < sprites.size(); i++){
			Sprite sprite = (Sprite)sprites.elementAt(i);
			if(sprite.ownerId == ownerId)
				return sprite;
		}
		return null;
	}

	public static Screen screen;

	public static void setScreen(Screen s){
		screen = s;
		Screen.refresh();
	}

	public static boolean rollPercent(int percent){
		return random.nextInt(100) < percent;
	}

	public static int randomBetween(int from, int to){
		if(to <= from)
			return from;
		return from + random.nextInt(to - from + 1);
	}

	/**
	 * Marks the unit that acts or is hit now, for the battle screen.
	 */
	public static void markActing(Unit unit, int slot, boolean on){
		if(on)
			actingUnit = unit;
		else if(actingUnit == unit)
			actingUnit = null;
	}

	/**
	 * The slot of the walking and battle sheets for that figure: 0 male, 1 female.
	 */
	public static int genderSlot(int gender, boolean battle){
		return gender & 1;
	}

	public static SpriteSheet currentSheet(int slot){
		return walkSheets[slot];
	}

	/**
	 * A sheet from /name.png and /name.dat, or null when either is missing.
	 */
	public static SpriteSheet loadSpriteData(String name){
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
		boolean down = keys[dir];
		if(clear)
			keys[dir] = false;
		return down;
	}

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
		int action = getGameAction(keyCode);
		if(Screen.alertText != null){
			if(action == FIRE)
				Screen.alertText = null;
			return;
		}
		if(screen != null){
			screen.keyPressed(action);
			return;
		}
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
		message = text;
		messageTicks = seconds * 1000 / 80;
	}

	/**
	 * Writes the bytes as record recordId of that record store, adding empty records before it.
	 */
	public static void store(String recordStore, byte[] bytes, byte recordId){
		try{
			RecordStore rs = RecordStore.openRecordStore(recordStore, true);
			while(rs.getNextRecordID() <= recordId)
				rs.addRecord(null, 0, 0);
			rs.setRecord(recordId, bytes, 0, bytes.length);
			rs.closeRecordStore();
		}catch(Exception e){
		}
	}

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
		if(c == null)
			return -1;
		int id = c.send(packet);
		if(track && arg != null)
			requestArgs.put(new Integer(id), arg);
		return id;
	}

	/**
	 * Sends the encounter request.
	 */
	public void sendPacket(int encounter) throws IOException{
		sendRequest((byte)15, new Object[]{ new Integer(encounter) }, true, null);
	}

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
		hotkeys.clear();
		for(int i = 0; i < hotkeySkills.length; i++){
			if(hotkeySkills[i] != 0)
				hotkeys.put(new Integer(KEY_NUM1 + i), new Short(hotkeySkills[i]));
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
		if(x < 0 || y < 0 || x + w > mapWidth * tileWidth || y + h > mapHeight * tileHeight)
			return false;
		for(int ty = y / tileHeight; ty <= (y + h - 1) / tileHeight; ty++)
			for(int tx = x / tileWidth; tx <= (x + w - 1) / tileWidth; tx++)
				if(blocked[ty * mapWidth + tx] == 1)
					return false;
		return true;
	}

	protected void paint(Graphics g){
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		Player player = localPlayer;
		if(player != null){
			g.setColor(0x3C6E3C);
			g.fillRect(-cameraX, -cameraY, mapWidth * tileWidth, mapHeight * tileHeight);
			g.setColor(0x6E5A3C);
			for(int i = 0; i < blocked.length; i++)
				if(blocked[i] == 1)
					g.fillRect(i % mapWidth * tileWidth - cameraX, i / mapWidth * tileHeight - cameraY, tileWidth, tileHeight);
			for(int i = 0; i < triggers.size(); i++)
				((Sprite)triggers.elementAt(i)).draw(g);
			for(int i = 0; i < sprites.size(); i++)
				((Sprite)sprites.elementAt(i)).draw(g);
			player.drawSelf(g, (short)cameraX, (short)cameraY);
			if(player.pet != null){
				g.translate(-cameraX, -cameraY);
				player.pet.paint(g);
				g.translate(cameraX, cameraY);
			}
			player.drawTopBar(g);
			if(message != null){
				g.setFont(Screen.font);
				drawText(g, message, screenWidth / 2, screenHeight - 2, Graphics.BOTTOM | Graphics.HCENTER, 0, 0xFFFFFF);
			}
		}
		if(screen != null)
			screen.paint(g);
		if(Screen.alertText != null){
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
