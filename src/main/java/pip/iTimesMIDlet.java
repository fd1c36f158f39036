/*
 * MIDlet entry point that connects the platform lifecycle to GameContext and Screen. startApp
 * reads the ChannelID property, makes a new GameContext the current displayable and runs it on its
 * own thread. destroyApp stops Screen and the game and clears started. quit chains destroyApp with
 * notifyDestroyed and ignores failures from either.
 */
package pip;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.ActorType;
import unnamed.GameContext;
import unnamed.Screen;

public class iTimesMIDlet extends MIDlet{
	public static iTimesMIDlet instance = null;
	public static Display display = null;
	public static String channelId = null;
	public boolean started=false;
	
	public iTimesMIDlet(){
		instance = this;
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException{
		Screen.ready = true;
		Screen.running = false;
		Screen.shutdown();
		started = false;
		GameContext.stopGame();
	}
	
	public void pauseApp(){
		if(GameContext.pauseCode<0){
			boolean canPause=true;
			for (int i = 0; i< GameContext.actorTypes.size(); i++) {
				ActorType aType=(ActorType)GameContext.actorTypes.elementAt(i);
				if(aType.getTypeIndex()==32){
					canPause=false;
					break;
				}
			}
		}
		GameContext.pauseGame();
	}
	
	public final void startApp() throws MIDletStateChangeException{
		// The started flag stops a resumed MIDlet from building a second game and thread, since
		// the platform calls startApp again after every pauseApp.
		if (!started){
			started = true;
			instance = this;
			channelId = (String)instance.getAppProperty("ChannelID");
			// A missing ChannelID property becomes an empty string, so readers of channelId get a
			// string instead of null.
			if(channelId==null)channelId="";
			display = Display.getDisplay(this);
			GameContext game = new GameContext();
			GameContext.display = display;
			display.setCurrent(game);		
			Thread mainThread = new Thread(game);
			mainThread.start();
		}
	}
	
	public final void quit(){
		try{
			destroyApp(true);
		} catch(Exception e){
		}
		try{
			notifyDestroyed();
		} catch (Exception e){
		}
	}
}
