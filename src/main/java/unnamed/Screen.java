package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * A screen shown over the game (kind 5: the connection was lost while in game, fire connects
 * again), and the UI state the game's parts share.
 */
public class Screen {
	public static final byte RECONNECT = 5;
	public static Font font;
	public static int lineHeight;
	public static int textDelay = 20;//ticks a floating battle text lives
	public static int minTextY;
	public static int iconOffset;
	public static String itemData;
	public static String itemDataText;
	public static boolean quitting = false;
	public static boolean inGame = false;//true once logged in
	public static boolean ready = true;//the game loop updates and repaints only while true
	public static boolean running = true;//false stops the game loop
	public static String alertText = null;
	public static Vector packets = new Vector();//received, for the game thread

	public byte kind;

	public Screen(byte kind){
		this.kind = kind;
	}

	public void paint(Graphics g){
		int h = lineHeight * 3;
		// The box is three lines high and centred vertically. With lineHeight 16 on a height of
		// 320, h is 48 and y is 136.
		int y = (GameContext.screenHeight - h) / 2;
		g.setColor(0x202040);
		g.fillRect(0, y, GameContext.screenWidth, h);
		g.setColor(0xFFFFFF);
		g.drawRect(0, y, GameContext.screenWidth - 1, h);
		g.setFont(font);
		g.drawString("与服务器失去联系", GameContext.screenWidth / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
		g.drawString("按确定键重新连接", GameContext.screenWidth / 2, y + 2 + lineHeight, Graphics.TOP | Graphics.HCENTER);
	}

	public void keyPressed(int gameAction){
		if(kind == RECONNECT && gameAction == Canvas.FIRE){
			// The screen is removed before connect is called.
			GameContext.setScreen(null);
			GameContext.game.connect();
		}
	}

	public static void postPacket(DataPacket packet){
		packets.addElement(packet);
	}

	public static DataPacket nextPacket(){
		// Vector's own methods lock this same object, so postPacket cannot add between the size
		// check and the removal.
		synchronized(packets){
			if(packets.size() == 0)
				return null;
			DataPacket packet = (DataPacket)packets.elementAt(0);
			packets.removeElementAt(0);
			return packet;
		}
	}

	/**
	 * The session is lost: the channel is closed and what waits on it is dropped.
	 */
	public static void onNetworkError(){
		// The field is cleared before close is called, so nothing that reads GameContext.channel
		// sees the closing channel.
		MessageChannel channel = GameContext.channel;
		GameContext.channel = null;
		GameContext.requestArgs.clear();
		packets.removeAllElements();
		if(channel != null)
			channel.close();
	}

	public static void showAlert(String text, boolean flag){
		alertText = text;
		refresh();
	}

	public static void refresh(){
		if(GameContext.game != null)
			GameContext.game.repaint();
	}

	public static void drawNumber(Graphics g, int n, int x, int y){
		String digits = String.valueOf(n);
		for(int i = 0; i < digits.length(); i++){
			// Each digit is a frame index, so 305 draws frames 3, 0 and 5. n must not be negative,
			// since a minus sign would map to frame '-' - '0' = -3.
			GameContext.digitSheet.drawFrame(g, digits.charAt(i) - '0', x, y, Graphics.TOP | Graphics.LEFT);
			x += GameContext.digitSheet.getFrameWidth(0);
		}
	}

	public static void drawIcon(Graphics g, byte icon, int x, int y){
		GameContext.effectSheet.drawFrame(g, icon, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static String playerName(){
		if(GameContext.localPlayer == null)
			return "";
		return GameContext.localPlayer.name;
	}

	/**
	 * Closes the channel and, when the sprite cache changed, saves it.
	 */
	public static void shutdown(){
		quitting = true;
		if(GameContext.channel != null){
			GameContext.channel.close();
			GameContext.channel = null;
		}
		if(!GameContext.spritesDirty)
			return;
		try{
			// The old store is deleted first so the records are written into an empty one. If no
			// store exists, the exception is ignored.
			try{
				RecordStore.deleteRecordStore(GameContext.CACHE_STORE);
			}catch(Exception e){
			}
			RecordStore rs = RecordStore.openRecordStore(GameContext.CACHE_STORE, true);
			for(int i = 0; i < GameContext.spriteCache.size(); i++){
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				((SpriteEntry)GameContext.spriteCache.elementAt(i)).writeTo(new DataOutputStream(bos));
				byte[] bytes = bos.toByteArray();
				rs.addRecord(bytes, 0, bytes.length);
			}
			rs.closeRecordStore();
			// This is reached only when every record was written. Any failure leaves spritesDirty
			// true, so a later shutdown tries again.
			GameContext.spritesDirty = false;
		}catch(Exception e){
		}
	}
}
