// A plain stand-in for the game's server (not the real server): socket and HTTP transports, sessions, replies.
package stub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import unnamed.DataPacket;

/**
 * Listens on 127.0.0.1 for the socket framing (ProtocolConnection) and for HTTP (ServerLink).
 * A frame is the 5 magic bytes, int session id, int request id (-1 for a push), int total (19 + body),
 * short packet count, the packets, then the XOR of all those bytes, which is checked. Run as
 * stub.GameServer [socketPort] [httpPort], defaults 7001 and 7002.
 */
public class GameServer{
	public static final byte[] MAGIC = { 85, 87, 65, 80, 49 };
	public static final int HEADER = 19;
	public static final long HTTP_IDLE = 60000;//an HTTP session with no POST for this long is dropped

	public static ConcurrentHashMap<Integer, Session> sessions = new ConcurrentHashMap<Integer, Session>();
	private static int nextSession = 1;
	private static long tick;

	/**
	 * One client. A socket session writes frames at once; an HTTP session queues them for its
	 * next POST. Only what the pushes and the battle end need is kept.
	 */
	public static class Session{
		public int id;
		public Socket socket;
		public OutputStream out;
		public Vector<byte[]> queue = new Vector<byte[]>();//HTTP: frames waiting for the next POST
		public long lastSeen = System.currentTimeMillis();
		public volatile long loginTime;//0 until logged in
		public boolean typesSent;
		public boolean typesEnded;
		public int encounters;
		public int kind = 1;//the last encounter's monster kind

		public String label(){
			return "s" + id + (socket != null ? " sock" : " http");
		}

		public synchronized void send(int requestId, byte[] packet) throws IOException{
			byte[] f = frame(id, requestId, packet);
			boolean packed = (packet[1] & 0xFF) != 0;
			log(this, "send " + (packet[0] & 0xFF) + " req=" + requestId + " bytes=" + packet.length + (packed ? " (lzw)" : ""));
			if(socket != null){
				out.write(f);
				out.flush();
			}else{
				queue.addElement(f);
			}
		}

		public void push(byte[] packet){
			try{
				send(-1, packet);
			}catch(IOException e){
				close();
			}
		}

		public void close(){
			sessions.remove(new Integer(id));
			if(socket != null){
				try{
					socket.close();
				}catch(IOException e){
				}
			}
		}
	}

	public static void main(String[] args) throws Exception{
		int socketPort = args.length > 0 ? Integer.parseInt(args[0]) : 7001;
		int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 7002;
		World.build(resourceDir());
		InetAddress local = InetAddress.getByName("127.0.0.1");
		final ServerSocket server = new ServerSocket(socketPort, 50, local);
		HttpServer http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
		http.createContext("/", ex -> handleHttp(ex));
		http.start();
		new Thread(() -> acceptLoop(server)).start();
		new Thread(() -> pushLoop()).start();
		System.out.println("stand-in server: socket 127.0.0.1:" + socketPort + ", http 127.0.0.1:" + httpPort
				+ ", sheets from " + World.resDir);
	}

	/**
	 * stubs/res under the working directory, else beside the build output (target/stub-classes).
	 */
	private static File resourceDir() throws Exception{
		File dir = new File("stubs/res");
		if(dir.isDirectory())
			return dir;
		File classes = new File(GameServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		return new File(classes.getParentFile().getParentFile(), "stubs/res");
	}

	public static synchronized Session newSession(int id, Socket socket) throws IOException{
		Session s = new Session();
		if(id < 0){
			while(sessions.containsKey(new Integer(nextSession)))
				nextSession++;
			id = nextSession++;
		}
		s.id = id;
		s.socket = socket;
		if(socket != null)
			s.out = socket.getOutputStream();
		sessions.put(new Integer(id), s);
		log(s, "session opened");
		return s;
	}

	public static void log(Session s, String text){
		System.out.println((s == null ? "-" : s.label()) + " " + text);
	}

	// Framing

	public static byte[] frame(int sessionId, int requestId, byte[] packet){
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bos);
		try{
			o.write(MAGIC);
			o.writeInt(sessionId);
			o.writeInt(requestId);
			o.writeInt(HEADER + (packet == null ? 0 : packet.length));
			o.writeShort(packet == null ? 0 : 1);
			if(packet != null)
				o.write(packet);
		}catch(IOException e){
		}
		bos.write(xor(bos.toByteArray()));
		return bos.toByteArray();
	}

	public static int xor(byte[] f){
		int sum = 0;
		for(int i = 0; i < f.length; i++)
			sum ^= f[i];
		return sum;
	}

	/**
	 * Reads the rest of a frame whose magic is already read: {session id, request id} and the
	 * packets, each parsed as ProtocolConnection.readPackets does.
	 */
	public static DataPacket[] readFrame(DataInputStream in, int[] ids) throws IOException{
		ids[0] = in.readInt();
		ids[1] = in.readInt();
		int total = in.readInt();
		int count = in.readShort();
		if(total < HEADER || total > HEADER + 200000 || count < 0)
			throw new IOException("bad frame header");
		byte[] body = new byte[total - HEADER];
		in.readFully(body);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bos);
		o.write(MAGIC);
		o.writeInt(ids[0]);
		o.writeInt(ids[1]);
		o.writeInt(total);
		o.writeShort(count);
		o.write(body);
		if(in.readByte() != (byte)xor(bos.toByteArray()))
			throw new IOException("bad checksum");
		DataPacket[] packets = new DataPacket[count];
		int offset = 0;
		for(int i = 0; i < count; i++){
			if(offset + 5 > body.length)
				throw new IOException("bad packet");
			int word = (int)DataPacket.bytesToLong(body, offset + 1, 4);
			int size = word & 0xFFFFFF;
			if(size < 6 || size > body.length - offset)
				throw new IOException("bad packet size");
			packets[i] = new DataPacket(body, offset, word);
			offset += size;
		}
		return packets;
	}

	private static boolean isMagic(byte[] b){
		for(int i = 0; i < MAGIC.length; i++){
			if(b[i] != MAGIC[i])
				return false;
		}
		return true;
	}

	// Socket transport

	private static void acceptLoop(ServerSocket server){
		while(true){
			try{
				Socket socket = server.accept();
				new Thread(() -> serveSocket(socket)).start();
			}catch(IOException e){
				log(null, "accept failed: " + e);
			}
		}
	}

	private static void serveSocket(Socket socket){
		Session s = null;
		try{
			s = newSession(-1, socket);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] head = new byte[6];
			in.readFully(head, 0, 5);
			if(!isMagic(head)){
				head[5] = in.readByte();//the "#hex" suffix's handshake: int then short
				log(s, "handshake " + Long.toHexString(DataPacket.bytesToLong(head, 0, 6)));
				in.readFully(head, 0, 5);
			}
			int[] ids = new int[2];
			while(isMagic(head)){
				DataPacket[] packets = readFrame(in, ids);
				for(int i = 0; i < packets.length; i++)
					handle(s, packets[i], ids[1]);
				if(!sessions.containsKey(new Integer(s.id)))
					return;
				in.readFully(head, 0, 5);
			}
			throw new IOException("wrong protocol");
		}catch(Exception e){
			log(s, "connection ended: " + e);
		}finally{
			if(s != null)
				s.close();
			log(s, "session closed");
		}
	}

	// HTTP transport

	private static void handleHttp(HttpExchange ex) throws IOException{
		try{
			if(!"POST".equals(ex.getRequestMethod())){
				log(null, "http " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> 200");
				ex.sendResponseHeaders(200, -1);
				return;
			}
			DataInputStream in = new DataInputStream(ex.getRequestBody());
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			Session s = null;
			boolean fresh = false;
			byte[] head = new byte[5];
			int[] ids = new int[2];
			while(readMagic(in, head)){
				DataPacket[] packets = readFrame(in, ids);
				if(s == null){
					s = sessions.get(new Integer(ids[0]));
					if(s == null){
						s = newSession(ids[0], null);
						fresh = ids[0] < 0;
					}
					s.lastSeen = System.currentTimeMillis();
				}
				for(int i = 0; i < packets.length; i++)
					handle(s, packets[i], ids[1]);
			}
			if(s != null){
				synchronized(s){
					for(int i = 0; i < s.queue.size(); i++)
						reply.write(s.queue.elementAt(i));
					s.queue.removeAllElements();
				}
				//a new client learns its session id from the first frame; send an empty one if nothing else goes
				if(fresh && reply.size() == 0)
					reply.write(frame(s.id, -1, null));
			}
			byte[] body = reply.toByteArray();
			ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			if(body.length > 0)
				ex.getResponseBody().write(body);
		}catch(Exception e){
			log(null, "http request failed: " + e);
			ex.sendResponseHeaders(400, -1);
		}finally{
			ex.close();
		}
	}

	/**
	 * False at the end of the body; an error when the next 5 bytes are not the magic.
	 */
	private static boolean readMagic(DataInputStream in, byte[] head) throws IOException{
		int first = in.read();
		if(first < 0)
			return false;
		head[0] = (byte)first;
		in.readFully(head, 1, 4);
		if(!isMagic(head))
			throw new IOException("wrong protocol");
		return true;
	}

	// Packets

	public static void handle(Session s, DataPacket p, int requestId) throws IOException{
		int type = p.type & 0xFF;
		log(s, "recv " + type + " req=" + requestId + " items=" + p.itemCount);
		switch(type){
			case 14:{
				String channel = p.itemCount > 0 ? p.readString() : "";
				String name = channel.length() == 0 ? "Hero" : "Hero" + channel;
				s.loginTime = System.currentTimeMillis();
				s.typesSent = false;
				s.typesEnded = false;
				s.send(requestId, World.login(name, 10000 + s.id));
				s.send(-1, World.sprites(walkerPoint()));
				break;
			}
			case 11:{
				String who = p.readString();
				p.readShort();
				short group = p.readShort();
				short kind = p.readShort();
				byte[] reply = World.resource(kind);
				if(reply == null)
					log(s, "no sheet for group " + group + " kind " + kind + " (asked by " + who + ")");
				else
					s.send(requestId, reply);
				break;
			}
			case 15:{
				int value = p.readInt();
				s.kind = World.encounterKind(value, s.encounters);
				s.send(requestId, World.encounter(s.kind, s.encounters));
				s.encounters++;
				break;
			}
			case 16:{
				int outcome = p.readByte();
				int defeated = p.readByte();
				log(s, "battle end: outcome " + outcome + " (0 won, 1 lost, 2 escaped), defeated " + defeated);
				s.send(requestId, World.battleEnd(outcome, defeated, s.kind));
				break;
			}
			case 90://check-in
				break;
			case 91://the client closes its session
				s.close();
				log(s, "session closed by the client");
				break;
			default:
				log(s, "no answer for packet " + type);
				break;
		}
	}

	private static int walkerPoint(){
		return (int)(tick / 3 % 2);
	}

	/**
	 * Every second: script types 4 s after login and their end 5 s later; every 3 s the walker
	 * heads for its other waypoint; idle HTTP sessions are dropped.
	 */
	private static void pushLoop(){
		while(true){
			try{
				Thread.sleep(1000);
			}catch(InterruptedException e){
				return;
			}
			tick++;
			long now = System.currentTimeMillis();
			try{
				byte[] move = null;
				if(tick % 3 == 0){
					int[] w = World.WALKER_POINTS[walkerPoint()];
					move = World.move(World.WALKER_ID, w[0], w[1]);
				}
				for(Session s : sessions.values()){
					if(s.socket == null && now - s.lastSeen > HTTP_IDLE){
						s.close();
						log(s, "session dropped: no POST for " + HTTP_IDLE / 1000 + " s");
						continue;
					}
					if(s.loginTime == 0)
						continue;
					if(!s.typesSent && now - s.loginTime >= 4000){
						s.typesSent = true;
						s.push(World.scriptTypes());
					}else if(s.typesSent && !s.typesEnded && now - s.loginTime >= 9000){
						s.typesEnded = true;
						s.push(World.scriptTypeEnds());
					}
					if(move != null)
						s.push(move);
				}
			}catch(IOException e){
				log(null, "push failed: " + e);
			}
		}
	}
}
