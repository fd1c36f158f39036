/*
 * Frames outgoing packets and parses incoming ones over a single stream connection, with a reader
 * thread and a writer thread working on one shared owner instance. Callers queue packets through
 * send, which assigns a request id and records allowed types in a pending table; the writer thread
 * drains the queue every 50 ms and writes each as a checksummed frame. The reader thread decodes
 * frames into packets and posts only those acceptResponse admits to the screen. expireRequests
 * turns stale pending entries into timeout packets, and close clears the connected flag that both
 * loops poll.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class ProtocolConnection
  implements Runnable, MessageChannel
{
  private boolean networkBroken;
  public DataInputStream input;
  public DataOutputStream output;
  public StreamConnection connection;
  public ProtocolConnection reader;
  public ProtocolConnection writer;
  public boolean connected;
  /**
   * Filled by send and drained head-first by the writer thread.
   */
  public Vector sendQueue;
  private int checksum;
  private int sessionId;
  private static int sequenceNumber = 1;
  private Thread thread = null;

  public long lastSendTime = System.currentTimeMillis();
  public long lastRecvTime = System.currentTimeMillis();

  /**
   * Maps a boxed request id to an int pair of packet type and Factory.currentTime at send.
   */
  public Hashtable pendingRequests = new Hashtable();

  public static final Integer NO_REQUEST_ID = new Integer(-1);

  public final byte[] magic = { 85, 87, 65, 80, 49 };
  private ProtocolConnection owner;
  private byte role;
  private boolean firstPacket = true;
  private byte version = 1;
  public static final int[] commandMask = { 260554752, 0, -2081944384, -24963, 50312 };

  public ProtocolConnection(String url)
    throws IOException
  {
    long handshake = 0L;
    int mark = url.indexOf("#");

    // an optional "#<hex>" suffix is sent as a 6-byte handshake after connecting
    if (mark != -1)
    {
      String hex = url.substring(mark + 1);
      url = url.substring(0, mark);
      handshake = Long.parseLong(hex, 16);
    }

    this.connection = ((StreamConnection)Connector.open(url, Connector.READ_WRITE, true));
    this.input = this.connection.openDataInputStream();
    this.output = this.connection.openDataOutputStream();
    this.connected = true;
    this.sendQueue = new Vector();
    this.pendingRequests.clear();
    if (handshake != 0L) {
      this.output.writeInt((int)(handshake >> 16));
      this.output.writeShort((short)handshake);
      this.output.flush();
    }
  }

  /**
   * Builds a worker that opens no streams. Its loops read every field through owner, so it must be
   * created by run on an instance that already connected.
   */
  public ProtocolConnection(ProtocolConnection owner, byte role)
  {
    this.owner = owner;
    this.role = role;
  }

  public void run()
  {
    // Only the top-level instance has no owner. It spawns a reader (role 0) and a writer (role 1),
    // each pointing back to it, and its own thread then ends.
    if (this.owner == null) {
      this.reader = new ProtocolConnection(this, (byte)0);
      new Thread(this.reader).start();
      this.writer = new ProtocolConnection(this, (byte)1);
      new Thread(this.writer).start();
    }
    else if (this.role == 0) {
      readLoop();
    }
    else {
      writeLoop();
    }
  }

  public void start()
  {
    this.thread = new Thread(this);
    this.thread.start();
  }

  public void expireRequests()
  {
    if (this.pendingRequests.size() > 0) {
      // Expired ids are collected first and removed in a second pass, so the table is never
      // changed while its key enumeration is still open.
      Vector expired = new Vector();
      Enumeration keys = this.pendingRequests.keys();
      int now = Factory.currentTime();

      while (keys.hasMoreElements()) {
        Integer id = (Integer)keys.nextElement();
        int[] entry = (int[])this.pendingRequests.get(id);
        int elapsed = now - entry[1];

        // Entries older than 60000 Factory.currentTime units are dropped, and one timeout packet
        // is posted for each.
        if (elapsed > 60000) {
          expired.addElement(id);
        }
      }

      for (int k = 0; k < expired.size(); k++) {
        Integer id = (Integer)expired.elementAt(k);
        int[] entry = (int[])this.pendingRequests.get(id);
        this.pendingRequests.remove(id);
        reportTimeout(entry[0], id.intValue());
      }
    }
  }

  public static void reportTimeout(int type, int requestId)
  {
    try
    {
      // The timeout is delivered as a type -1 packet carrying the original request id, so screen
      // code handles it like a response.
      DataPacket packet = new DataPacket((byte)-1);

      packet.writeByte((byte)0);
      packet.writeString(new StringBuffer().append("服务器超时: ").append(type).append(" , ").append(requestId).toString());
      packet.finish();

      packet.requestId = requestId;
      Screen.postPacket(packet);
    }
    catch (Exception ignored) {
    }
  }

  public boolean acceptResponse(DataPacket packet) {
    boolean accepted = false;
    Integer id = new Integer(packet.requestId);

    // Types outside the mask are never tracked by trackRequest, so their responses pass through
    // unchecked. The same holds for the -1 id.
    if (!isAllowed(packet)) {
      accepted = true;
    }
    else if (id.intValue() != NO_REQUEST_ID.intValue()) {
      // A tracked id is accepted once and removed, so a duplicate or late response after expiry is
      // dropped.
      if (this.pendingRequests.containsKey(id))
      {
        this.pendingRequests.remove(id);

        accepted = true;
      } else {
        accepted = false;
      }
    }
    else {
      accepted = true;
    }

    return accepted;
  }

  public static boolean isAllowed(DataPacket packet) {
    boolean allowed = true;
    // Each of the 256 unsigned types maps to one bit of commandMask. Example: type 37 gives word
    // 1, bit 5, and commandMask[1] is 0, so it is not allowed. Types 160 and above fall past the
    // five words and are never allowed.
    int type = packet.type & 0xFF;
    int word = type / 32;
    int bit = type % 32;

    if (word >= commandMask.length) {
      allowed = false;
    } else {
      allowed = (commandMask[word] & 1 << bit) != 0;
    }

    return allowed;
  }

  public void trackRequest(DataPacket packet)
  {
    if (!isAllowed(packet)) {
      return;
    }

    Integer id = new Integer(packet.requestId);
    int[] entry = { packet.type & 0xFF, Factory.currentTime() };
    this.pendingRequests.put(id, entry);
  }

  public int send(DataPacket packet, boolean assignId) {
    if (assignId) {
      synchronized (this) {
        // Wraps on overflow: incrementing past Integer.MAX_VALUE yields a negative value, which is
        // reset to 0.
        sequenceNumber += 1;
        if (sequenceNumber < 0) {
          sequenceNumber = 0;
        }
        packet.requestId = sequenceNumber;
      }
    }

    // Tracks the request before queueing it, so a fast response cannot arrive before its pending
    // entry exists.
    trackRequest(packet);
    this.sendQueue.addElement(packet);
    // Returns the shared counter even when assignId is false, so the result then need not match
    // packet.requestId.
    return sequenceNumber;
  }

  public int send(DataPacket packet)
  {
    return send(packet, true);
  }

  public void updateChecksum(short value)
  {
    // Each byte is sign-extended into the int before the XOR. Only the low 8 bits matter, because
    // out.write emits just those.
    this.checksum ^= (byte)(value >> 8);
    this.checksum ^= (byte)value;
  }

  public void updateChecksum(int value) {
    this.checksum ^= (byte)(value >> 24);
    this.checksum ^= (byte)(value >> 16);
    this.checksum ^= (byte)(value >> 8);
    this.checksum ^= (byte)value;
  }

  public void updateChecksum(byte[] bytes) {
    if (bytes != null)
      for (int i = 0; i < bytes.length; i++) {
        this.checksum ^= bytes[i];
      }
  }

  public void writePacket(DataPacket packet) throws IOException
  {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(buffer);
    // 19 bytes is 5 of magic plus three 4-byte ints plus the 2-byte packet count. This must match
    // the header array size in readPackets.
    int headerSize = 19;

    // Reset per frame, because the checksum field is instance state that is also touched by the
    // updateChecksum calls.
    this.checksum = 0;

    writeHeader(out, packet, headerSize);

    out.write(packet.data);
    updateChecksum(packet.data);

    // The checksum byte is not counted in total. Example: 10 data bytes give total 29, but 30
    // bytes go on the wire.
    out.write(this.checksum);

    this.firstPacket = false;
    out.flush();
    // The whole frame is written from one buffer, so the peer never sees a partial header followed
    // by a stall between fields.
    this.output.write(buffer.toByteArray());
    this.output.flush();
    out.close();
  }

  // header: magic, session id, request id, total length, packet count
  private void writeHeader(DataOutputStream out, DataPacket packet, int headerSize) throws IOException
  {
    out.write(this.magic);
    updateChecksum(this.magic);
    out.writeInt(this.sessionId);
    updateChecksum(this.sessionId);
    out.writeInt(packet.requestId);
    updateChecksum(packet.requestId);
    // Each frame carries exactly one packet, which matches the count of 1 written below.
    int total = headerSize + packet.data.length;
    out.writeInt(total);
    updateChecksum(total);
    out.writeShort(1);
    updateChecksum((short)1);
  }

  public static int readFully(InputStream in, byte[] buffer) throws IOException {
    int i = 0;
    try {
      while (i < buffer.length) {
        int read = in.read(buffer, i, buffer.length - i);

        if (read < 0) {
          throw new IOException("Wrong protocol");
        }
        i += read;
      }
    } finally {
      // If a read throws, the bytes not yet filled are zeroed, so the buffer holds no stale data
      // from an earlier call.
      for (int j = i; j < buffer.length; j++) {
        buffer[j] = 0;
      }

    }

    return i;
  }

  public static long readBigEndian(byte[] buffer, int offset, int count) {
    long value = 0L;
    for (int i = 0; i < count; i++) {
      // Example: bytes 00 00 01 02 with count 4 yield 258.
      value = (value << 8) + (buffer[(offset + i)] & 0xFF);
    }
    return value;
  }

  public DataPacket[] readPackets() throws IOException {
    int sum = 0;
    byte[] header = new byte[19];
    if (readFully(this.input, header) != header.length) {
      return null;
    }

    for (int i = 0; i < this.magic.length; i++) {
      if (this.magic[i] != header[i]) {
        throw new IOException("Wrong protocol");
      }
    }

    // Header offsets: magic 0 to 4, session 5 to 8, request id 9 to 12, total 13 to 16, count 17
    // to 18.
    int total = (int)readBigEndian(header, 13, 4);
    int count = (int)readBigEndian(header, 17, 2);
    int requestId = (int)readBigEndian(header, 9, 4);
    int bodyLength = total - header.length;
    byte[] body = null;

    if (bodyLength < 0) {
      throw new IOException("Wrong protocol");
    }

    if (bodyLength > 0) {
      body = readBody(this.input, bodyLength);
      for (int i = 0; i < body.length; i++) {
        sum ^= body[i];
      }
    }

    for (int i = 0; i < header.length; i++) {
      sum ^= header[i];
    }

    // the computed checksum is not compared with the received byte
    int computed = sum & 255;

    // The trailing checksum byte must still be consumed, or the next frame's magic would be read
    // one byte early.
    this.input.readByte();
    DataPacket[] packets = new DataPacket[count];
    int offset = 0;

    // The body holds count sub-packets back to back. Bytes 1 to 4 of each give a length whose low
    // 24 bits are its full size; the high byte is kept in the value passed to DataPacket. Every
    // sub-packet inherits the frame's request id.
    for (int i = 0; i < count; i++) {
      if (body == null || offset + 5 > body.length) {
        throw new IOException("Wrong protocol");
      }
      int packetLength = (int)readBigEndian(body, offset + 1, 4);
      int size = packetLength & 0xFFFFFF;
      if (size > body.length - offset) {
        throw new IOException("Wrong protocol");
      }
      packets[i] = new DataPacket(body, offset, packetLength);
      packets[i].requestId = requestId;
      offset += size;
    }
    return packets;
  }

  private static byte[] readBody(InputStream in, int length) throws IOException {
    // Growing the buffer in 4096-byte chunks avoids allocating a huge array up front from an
    // untrusted length field before any bytes arrive.
    ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 4096));
    byte[] chunk = new byte[4096];
    int remaining = length;
    while (remaining > 0) {
      int read = in.read(chunk, 0, Math.min(remaining, chunk.length));
      if (read < 0) {
        throw new IOException("Not enough input");
      }
      out.write(chunk, 0, read);
      remaining -= read;
    }
    return out.toByteArray();
  }

  public void handlePacket(DataPacket packet) throws IOException {
    if (acceptResponse(packet))
      Screen.postPacket(packet);
  }

  public void onConnectionLost()
  {
    if (Screen.quitting) {
      return;
    }

    if (Screen.inGame)
      GameContext.setScreen(new Screen(Screen.RECONNECT));
    else
      Screen.showAlert("与服务器失去联系", false);
  }

  public void close()
  {
    // Cleared first so both worker loops exit. Their error handlers then skip reporting a loss for
    // a deliberate close.
    this.connected = false;
    this.pendingRequests.clear();

    if (this.input != null) {
      try {
        this.input.close();
      } catch (IOException ignored) {
      }
    }
    if (this.output != null) {
      try {
        this.output.close();
      } catch (IOException ignored) {
      }
    }
    if (this.connection != null) {
      try {
        this.connection.close();
      } catch (IOException ignored) {
      }
    }
    this.input = null;
    this.output = null;
    this.connection = null;
  }

  public void readLoop()
  {
    while (this.owner.connected) {
      try {
        // Setting networkBroken forces the normal failure path, as if the socket had dropped.
        if (this.owner.networkBroken) {
          throw new Exception("断网测试");
        }

        DataPacket[] packets = this.owner.readPackets();
        if (packets == null) {
          continue;
        }

        this.owner.lastRecvTime = System.currentTimeMillis();

        for (int i = 0; i < packets.length; i++) {
          System.out.println(new StringBuffer().append("recv: ").append(packets[i].type & 0xFF).append(" , ").append(packets[i].requestId).toString());

          this.owner.handlePacket(packets[i]);
        }
      } catch (Exception e) {
        // Any read or parse error ends this thread for good. A loss is reported only if the
        // connection was not already closed.
        try {
          if (this.owner.connected) {
            Screen.onNetworkError();
            this.owner.onConnectionLost();
          }
        } catch (Exception ignored) {
        }
        break;
      }
    }
  }

  public void writeLoop() {
    while (this.owner.connected) {
      try {
        if (this.owner.networkBroken) {
          throw new Exception("断网测试");
        }
        if (this.owner.sendQueue.size() != 0) {
          // The packet is removed before writing, so one that fails to write is lost, not retried.
          DataPacket packet = (DataPacket)this.owner.sendQueue.elementAt(0);
          this.owner.sendQueue.removeElementAt(0);
          this.owner.writePacket(packet);
          System.out.println(new StringBuffer().append("send: ").append(packet.type & 0xFF).append(" , ").append(packet.requestId).toString());
          this.owner.lastSendTime = System.currentTimeMillis();
        }
      } catch (Exception e) {
        try {
          if (this.owner.connected) {
            Screen.onNetworkError();
            this.owner.onConnectionLost();
          }
        }
        catch (Exception ignored)
        {
        }
        return;
      }
      finally {
        // Runs on every pass, including the failing one before return, so an empty queue is polled
        // about every 50 ms.
        try {
          Thread.sleep(50L);
        } catch (Exception ignored) {
        }
      }
    }
  }
}
