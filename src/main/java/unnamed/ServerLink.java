/*
 * Carries packets to and from the server through periodic HTTP POSTs on its own thread. enqueue
 * assigns request ids, records reply-expecting packets in waitingResponse and queues them. run
 * wakes every 500 ms, writes the queue (or a type 90 check-in) as framed messages, reads framed
 * messages back and passes accepted ones to Screen. expireRequests turns stale entries into
 * synthetic timeout packets. Polling stops after the server sends type 91, after an IOException
 * while not closing, or once the type 91 packet that close queues has been written.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

/**
 * Polls the server over HTTP. Queued packets are batched into one POST per cycle, and every packet
 * in the response is dispatched to Screen.
 */
public class ServerLink implements Runnable, MessageChannel {

    /**
     * Written at the start of every outgoing message and covered by the check byte; readMessages
     * skips the same five leading bytes of a response.
     */
    public final byte[] header = {85,87,65,80,49};

    /**
     * Stays -1 until the first response; readMessages then adopts the server's id and ignores the
     * ids in later responses.
     */
    public int sessionId;

    public String url;

    /**
     * Set by close; it stops IOExceptions from ending the thread and lets the finally block end
     * polling.
     */
    private boolean closing;

    private boolean closeSent;

    private static int lastMessageId = 1;

    private Vector packetQueue;

    private byte verifyByte;

    /**
     * Time of the last poll; when nothing is queued, a check-in is sent roughly every 3000 ms.
     */
    private long checkInTime;

    /**
     * Maps a request id (Integer) to int[]{packet type, Factory.currentTime() when tracked} for
     * packets still waiting for a reply.
     */
    public Hashtable waitingResponse;

    public static final Integer CHECK_CODE = new Integer(-1);

    // Bit set of packet types that expect a reply, indexed by type / 32
    public static final int[] positiveResponseCodes =
            {260554752, 0, -2081682240, -24963, 50312};

    /**
     * Only probes the url with a GET and throws IOException unless the server answers 200. No
     * polling thread runs until start.
     */
    public ServerLink(String url) throws IOException {
        sessionId = -1;
        packetQueue = new Vector();
        verifyByte = 0;
        checkInTime = System.currentTimeMillis();
        waitingResponse = new Hashtable();
        this.url = url;
        waitingResponse.clear();
        HttpConnection hc = DataPacket.openConnection(url, DataPacket.useProxy);
        hc.setRequestMethod("GET");
        if (hc.getResponseCode() != HttpConnection.HTTP_OK)
            throw new IOException();

    }

    public void start() {
        (new Thread(this)).start();
    }

    /**
     * Collects entries older than 60000 Factory.currentTime units first and removes them
     * afterwards, so the table is not changed while its enumeration is live. Each removed entry is
     * reported through reportTimeout with its stored type and id.
     */
    public void expireRequests() {
        if (waitingResponse.size() > 0) {
            Vector expiredKeys = new Vector();
            Enumeration keyEnum = waitingResponse.keys();
            int currentTime = Factory.currentTime();
            do {
                if (!keyEnum.hasMoreElements())
                    break;
                Integer key = (Integer) keyEnum.nextElement();
                int request[] = (int[]) waitingResponse.get(key);
                if (currentTime - request[1] > 60000)
                    expiredKeys.addElement(key);
            } while (true);
            for (int i = 0; i < expiredKeys.size(); i++) {
                Integer key = (Integer) expiredKeys.elementAt(i);
                int request[] = (int[]) waitingResponse.get(key);
                waitingResponse.remove(key);
                reportTimeout(request[0], key.intValue());
            }

        }
    }

    /**
     * Builds a packet of type -1 that carries a text message, with the request id in requestId. It is
     * dispatched as if the server had sent it. Any failure is ignored.
     */
    public static void reportTimeout(int responseCode, int requestId) {
        try {
            DataPacket response = new DataPacket((byte) -1);
            // The payload is a zero byte followed by text naming the timed-out type and request
            // id.
            response.writeByte((byte) 0);
            response.writeString((new StringBuffer())
                    .append("\u670D\u52A1\u5668\u8D85\u65F6: ")
                    .append(responseCode)
                    .append(" , ")
                    .append(requestId)
                    .toString());
            response.finish();
            response.requestId = requestId;
            Screen.postPacket(response);
        } catch (Exception e) {
        }
    }

    /**
     * Accepts replies whose type expects none and replies carrying CHECK_CODE's id. Any other
     * reply is accepted only if its id is pending, and that entry is then removed, so a second
     * reply with the same id is rejected.
     */
    public boolean handleAck(DataPacket dataPacket) {
        Integer requestId = new Integer(dataPacket.requestId);
        boolean accepted;
        if (!expectsReply(dataPacket))
            accepted = true;
        else
        if (requestId.intValue() != CHECK_CODE.intValue())
            if (waitingResponse.containsKey(requestId)) {
                waitingResponse.remove(requestId);
                accepted = true;
            } else {
                accepted = false;
            }
        else
            accepted = true;
        return accepted;
    }

    /**
     * Tests bit type % 32 of word type / 32, reading type as 0 to 255. For example, type 33 tests
     * bit 1 of word 1, and any type from 160 up falls past the five words and returns false.
     */
    public static boolean expectsReply(DataPacket packet) {
        boolean expects;
        int dataType = packet.type & 0xff;
        int word = dataType / 32;
        int bit = dataType % 32;
        if (word >= positiveResponseCodes.length)
            expects = false;
        else
            expects = (positiveResponseCodes[word] & 1 << bit) != 0;
        return expects;
    }

    /**
     * A repeated id replaces the earlier entry and resets its time.
     */
    public void trackPending(DataPacket packet) {
        if (expectsReply(packet)) {
            Integer requestId = new Integer(packet.requestId);
            int request[];
            request = (new int[]{
                    packet.type & 0xff, Factory.currentTime()});
            waitingResponse.put(requestId, request);
        }
    }

    /**
     * When assignId is true the packet gets a fresh id in requestId; otherwise its existing id is
     * kept. Tracking happens before queuing, so the id is already pending before run can send it.
     */
    public int enqueue(DataPacket dataPacket, boolean assignId) {
        if (assignId)
            synchronized (this) {
                lastMessageId++;
                // Incrementing past Integer.MAX_VALUE gives a negative value, so ids restart at 0.
                if (lastMessageId < 0)
                    lastMessageId = 0;
                dataPacket.requestId = lastMessageId;
            }
        trackPending(dataPacket);
        packetQueue.addElement(dataPacket);
        return lastMessageId;
    }

    public int send(DataPacket packet) {
        return enqueue(packet, true);
    }

    public void close() {
        // Set before the close packet is queued, so run can stop once that packet is written
        // instead of treating errors as a lost connection.
        closing = true;
        send(new DataPacket((byte) 91));
    }

    /**
     * Each overload XORs every byte of its value into verifyByte; the byte compound assignment
     * drops the higher bits.
     */
    private void updateVerifyByte(short s) {
        verifyByte ^= s >> 8;
        verifyByte ^= s;
    }

    private void updateVerifyByte(int i) {
        verifyByte ^= i >> 24;
        verifyByte ^= i >> 16;
        verifyByte ^= i >> 8;
        verifyByte ^= i;
    }

    private void updateVerifyByte(byte[] bytes) {
        if (bytes != null) {
            for (int i = 0; i < bytes.length; i++)
                verifyByte ^= bytes[i];

        }
    }

    private void writeMessage(DataPacket dataPacket, DataOutputStream dos)
            throws Exception {
        dataPacket.finish();
        // 0x13 (19) covers the 5 header bytes, three ints and the count short, so the length
        // counts everything except the trailing check byte; 10 data bytes give 29.
        int dataLength = 0x13 + dataPacket.data.length;
        // Reset for each message, so the check byte is the XOR of every byte written before it in
        // that message.
        verifyByte = 0;
        dos.write(header);
        updateVerifyByte(header);
        dos.writeInt(sessionId);
        updateVerifyByte(sessionId);
        dos.writeInt(dataPacket.requestId);
        updateVerifyByte(dataPacket.requestId);
        dos.writeInt(dataLength);
        updateVerifyByte(dataLength);
        // A message count of one, read back as the count short at the same position by
        // readMessages.
        dos.writeShort(1);
        updateVerifyByte((short) 1);
        dos.write(dataPacket.data);
        updateVerifyByte(dataPacket.data);
        dos.write(verifyByte);
        if (dataPacket.type == 91)
            closeSent = true;
    }

    private DataPacket[] readMessages(DataInputStream dis)
            throws Exception {
        // Skips the header; the skip of 4 below passes over the length field, and the last skip
        // passes over the check byte.
        dis.skipBytes(5);
        int newSessionId = dis.readInt();
        if (sessionId == -1)
            sessionId = newSessionId;
        // Every packet in this message gets this id, which handleAck then looks up in
        // waitingResponse.
        int messageId = dis.readInt();
        dis.skip(4L);
        int messageCount = dis.readShort();
        if (messageCount < 0)
            throw new IOException();
        DataPacket packets[] = new DataPacket[messageCount];
        for (int i = 0; i < messageCount; i++) {
            packets[i] = new DataPacket(dis);
            packets[i].requestId = messageId;
        }

        dis.skip(1L);
        return packets;
    }

    public void run() {
        polling: do {
            HttpConnection conn = null;
            DataInputStream dis = null;
            DataOutputStream dos = null;
            boolean opened = false;
            try {
                // The continue below still runs the finally block, which ends the loop while
                // closing because opened is false.
                Thread.sleep(500L);
                if (packetQueue.size() == 0
                        && System.currentTimeMillis() - checkInTime < 3000L) {
                    continue;
                }
                checkInTime = System.currentTimeMillis();
                opened = false;
                conn = DataPacket.openConnection(url, DataPacket.useProxy);
                conn.setRequestMethod("POST");
                opened = true;
                dos = new DataOutputStream(conn.openOutputStream());
                DataPacket[] packets;
                synchronized (packetQueue) {
                    // With nothing queued, a type 90 check-in holding an int 0 goes through send,
                    // so it also gets an id and may be tracked.
                    if (packetQueue.size() == 0) {
                        DataPacket checkin = new DataPacket((byte) 90);
                        checkin.writeInt(0);
                        send(checkin);
                    }
                    packets = new DataPacket[packetQueue.size()];
                    packetQueue.copyInto(packets);
                    packetQueue.setSize(0);
                }
                for (int i = 0; i < packets.length; i++)
                    writeMessage(packets[i], dos);

                // The request body is closed before the response code is read; dos is nulled so
                // the finally block does not close it again.
                dos.close();
                dos = null;
                if (conn.getResponseCode() != HttpConnection.HTTP_OK)
                    throw new IOException();
                dis = new DataInputStream(conn.openInputStream());
                try {
                    // Reads messages until readMessages throws when the stream runs out; that
                    // exception is swallowed here, so it ends the response normally.
                    do {
                        DataPacket[] received = readMessages(dis);
                        for (int i = 0; i < received.length; i++) {
                            try {
                                if (received[i].type == 91) {
                                    Screen.onNetworkError();
                                    onConnectionLost();
                                    break polling;
                                }
                                // A failure with one packet is swallowed, so the rest of the batch
                                // is still dispatched.
                                handleMessage(received[i]);
                            } catch (Exception e) {
                            }
                        }

                    } while (true);
                } catch (Exception e) {
                }
            } catch (Throwable throwable) {
                // Only an IOException while not closing reports the loss and ends polling; other
                // throwables, and IOExceptions during close, fall through to the next cycle.
                if ((throwable instanceof IOException)) {
                    try {
                        if (!closing) {
                            Screen.onNetworkError();
                            onConnectionLost();
                            break;
                        }
                    } catch (Exception e) {
                    }
                }
            } finally {
                try {
                    if (dos != null)
                        dos.close();
                    if (dis != null)
                        dis.close();
                    if (conn != null)
                        conn.close();
                    // While closing, polling stops after a cycle that never opened a connection,
                    // or once the close packet has been written.
                    if (closing && (!opened || closeSent))
                        break;
                } catch (Throwable e) {
                }
            }
        } while (true);
    }

    public void handleMessage(DataPacket dataPacket) throws IOException {
        if (handleAck(dataPacket))
            Screen.postPacket(dataPacket);
    }

    public void onConnectionLost() {
        // In a game, a reconnect screen replaces the current one; otherwise an alert with fixed
        // text is shown.
        if (Screen.inGame) {
            GameContext.setScreen(new Screen(Screen.RECONNECT));
        } else {
            Screen.showAlert("与服务器失去联系", false);
        }
    }
}
