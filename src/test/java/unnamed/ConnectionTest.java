/*
 * Logs in against the local test server on ports 17101 and 17102 over a plain socket
 * ProtocolConnection, a socket address with a suffix after '#', and the HTTP ServerLink, then
 * checks session loss and request time-out. logIn installs the channel in GameContext, starts it,
 * sends request 14, handles the matching reply, and checks the player, map and triggers that reply
 * loaded. closeChannel resets the channel, screen, alert and inGame flag so that each test logs in
 * afresh.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Logs in against the server stand-in through each transport, as GameContext does.
 */
public class ConnectionTest {
	private static final String SOCKET = "socket://127.0.0.1:17101";
	private static final String HTTP = "http://127.0.0.1:17102/";

	@BeforeClass
	public static void startStandIn() throws Exception {
		GameFixture.startStandIn("17101", "17102");
		GameContext.defaultSheets[1] = SpriteSheet.readSpriteSheet(null, null, false);
	}

	@After
	public void closeChannel() {
		Screen.onNetworkError();
		Screen.inGame = false;
		GameContext.screen = null;
		Screen.alertText = null;
	}

	private static void logIn(MessageChannel channel) throws Exception {
		GameContext.channel = channel;
		channel.start();
		GameContext.sendRequest((byte)14, new Object[]{ "1001" }, true, null);
		GameContext.handlePacket(GameFixture.await(14));
		Player player = GameContext.localPlayer;
		assertEquals("Hero1001", player.name);
		assertEquals("Private", player.rankTitle);
		assertNotNull(player.pet);
		assertNotNull(Skill.byId(player.skillIds[0]));
		// Width times height must come to 30 times 24 tiles, and blocked must hold one entry per
		// tile.
		assertEquals(30 * 24, GameContext.mapWidth * GameContext.mapHeight);
		assertEquals(GameContext.mapWidth * GameContext.mapHeight, GameContext.blocked.length);
		assertEquals(2, GameContext.triggers.size());
		assertTrue(Screen.inGame);
	}

	@Test
	public void logsInOverTheSocketWithAndWithoutHandshake() throws Exception {
		logIn(new ProtocolConnection(SOCKET));
		// The first session is dropped before the second login so the two channels never overlap.
		Screen.onNetworkError();
		logIn(new ProtocolConnection(SOCKET + "#a1b2c3d4e5f6"));
	}

	@Test
	public void logsInOverHttp() throws Exception {
		logIn(new ServerLink(HTTP));
		// two requests in one POST: the stand-in refuses a frame whose check byte is wrong
		for (int kind = 1; kind <= 2; kind++)
			GameContext.sendRequest((byte)11, new Object[]{ "1001", new Short((short)-1), new Short((short)5), new Short((short)kind) }, false, null);
		// One reply must arrive for each of the two requests.
		assertEquals(11, GameFixture.await(11).type);
		assertEquals(11, GameFixture.await(11).type);
	}

	@Test
	public void aLostConnectionBringsTheReconnectScreen() throws Exception {
		logIn(new ProtocolConnection(SOCKET));
		GameContext.sendRequest((byte)91, new Object[0], false, null);//the stand-in ends the session
		// The receive thread is given up to 100 polls of 50 ms to set the reconnect screen.
		for (int i = 0; i < 100 && GameContext.screen == null; i++)
			Thread.sleep(50);
		assertEquals(Screen.RECONNECT, GameContext.screen.kind);
		assertNull(GameContext.channel);
	}

	@Test
	public void anUnansweredRequestBecomesTheTimeOutMessage() throws Exception {
		ProtocolConnection channel = new ProtocolConnection(SOCKET);//not started: nothing is sent
		DataPacket request = new DataPacket((byte)15);
		request.finish();
		int id = channel.send(request);
		((int[])channel.pendingRequests.get(new Integer(id)))[1] = Factory.currentTime() - 60001;
		channel.expireRequests();
		// The expiry posts a packet of type -1, and handling that packet sets an alert naming
		// request type 15.
		GameContext.handlePacket(GameFixture.await(-1));
		assertTrue(Screen.alertText.startsWith("服务器超时: 15"));
		assertTrue(channel.pendingRequests.isEmpty());
		channel.close();
	}
}
