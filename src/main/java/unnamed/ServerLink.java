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

    public final byte[] header = {85,87,65,80,49};

    public int sessionId;

    public String url;

    private boolean closing;

    private boolean closeSent;

    /**
     * Shared by all links. enqueue wraps it back to 0 once incrementing past Integer.MAX_VALUE
     * makes it negative.
     */
    private static int MESSAGE_ID = 1;

    private Vector packetQueue;

    private byte verifyByte;

    private long checkInTime;

    /**
     * Maps a request id to {packet type, send time from Factory.currentTime()}, only for packets
     * whose type expects a reply.
     */
    public Hashtable waitingResponse;

    public static final Integer CHECK_CODE = new Integer(-1);

    // Bit set of packet types that expect a reply, indexed by type / 32
    public static final int[] positiveResponseCodes =
            {260554752, 0, -2081682240, -24963, 50312};

    /**
     * Only probes the url with a GET and throws IOException unless the server answers 200. No
     * polling thread runs until start2.
     */
    public ServerLink(String url) throws IOException {
        sessionId = -1;
        this.url = null;
        packetQueue = new Vector();
        verifyByte = 0;
        checkInTime = System.currentTimeMillis();
        waitingResponse = new Hashtable();
        this.url = url;
        waitingResponse.clear();
        HttpConnection hc = DataPacket.openConnection(url, DataPacket.compressEnabled);
        hc.setRequestMethod("GET");
        if (hc.getResponseCode() != 200)
            throw new IOException();

    }

    public void start2() {
        (new Thread(this)).start();
    }

    /**
     * Drops entries older than 60000 time units and reports each one as a timeout. Keys are
     * collected first so the table is not changed while it is being enumerated.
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
                int request[] = (int[]) (int[]) waitingResponse.get(key);
                if (currentTime - request[1] > 60000)
                    expiredKeys.addElement(key);
            } while (true);
            for (int i = 0; i < expiredKeys.size(); i++) {
                Integer key = (Integer) expiredKeys.elementAt(i);
                int request[] = (int[]) (int[]) waitingResponse.get(key);
                waitingResponse.remove(key);
                reportTimeout(request[0], key.intValue());
            }

        }
    }

    /**
     * Builds a packet of type -1 that carries a text message, with the request id in length. It is
     * dispatched as if the server had sent it. Any failure is ignored.
     */
    public static void reportTimeout(int responseCode, int requestId) {
        try {
            DataPacket response = new DataPacket((byte) -1);
            response.writeByte((byte) 0);
            response.writeString((new StringBuffer())
                    .append("\u670D\u52A1\u5668\u8D85\u65F6: ")
                    .append(responseCode)
                    .append(" , ")
                    .append(requestId)
                    .toString());
            response.finish();
            response.length = requestId;
            Screen.postPacket(response);
        } catch (Exception e) {
        }
    }

    /**
     * Returns false only for a reply-expecting packet whose id is neither CHECK_CODE nor pending.
     * A matching pending entry is removed, so a second copy of the same reply is dropped.
     */
    public boolean handleAck(DataPacket dataPacket) {
        boolean flag = true;
        Integer requestId = new Integer(dataPacket.length);
        boolean flag1;
        if (!expectsReply(dataPacket))
            flag1 = true;
        else
        if (requestId.intValue() != CHECK_CODE.intValue())
            if (waitingResponse.containsKey(requestId)) {
                waitingResponse.remove(requestId);
                flag1 = true;
            } else {
                flag1 = false;
            }
        else
            flag1 = true;
        return flag1;
    }

    /**
     * Tests bit (type % 32) of word (type / 32). For example, type 33 tests bit 1 of word 1. Types
     * 160 and above never expect a reply.
     */
    public static boolean expectsReply(DataPacket d) {
        boolean flag;
        int dataType = d.type & 0xff;
        int typeArrayIndex = dataType / 32;
        int typeArrayValue = dataType % 32;
        if (typeArrayIndex >= positiveResponseCodes.length)
            flag = false;
        else
            flag = (positiveResponseCodes[typeArrayIndex] & 1 << typeArrayValue) != 0;
        return flag;
    }

    public void trackPending(DataPacket d) {
        if (expectsReply(d)) {
            Integer requestId = new Integer(d.length);
            int request[];
            request = (new int[]{
                    d.type & 0xff, Factory.currentTime()});
            waitingResponse.put(requestId, request);
        }
    }

    /**
     * When dir is true the packet gets a fresh id in length; otherwise its existing length is
     * kept. Tracking happens before queuing, so the id is already pending before run can send it.
     */
    public int enqueue(DataPacket dataPacket, boolean dir) {
        if (dir)
            synchronized (this) {
                MESSAGE_ID++;
                if (MESSAGE_ID < 0)
                    MESSAGE_ID = 0;
                dataPacket.length = MESSAGE_ID;
            }
        trackPending(dataPacket);
        packetQueue.addElement(dataPacket);
        return MESSAGE_ID;
    }

    public int send(DataPacket d) {
        return enqueue(d, true);
    }

    /**
     * closing is set first so that run stops after the type 91 packet is sent, instead of
     * reporting a lost connection.
     */
    public void close() {
        closing = true;
        send(new DataPacket((byte) 91));
    }

    /**
     * verifyByte is the XOR of the frame's bytes. These overloads feed each byte of a value, high
     * byte first.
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

    private void updateVerifyByte(byte[] abyte0) {
        if (abyte0 != null) {
            for (int i = 0; i < abyte0.length; i++)
                verifyByte ^= abyte0[i];

        }
    }

    /**
     * Frame layout: header, session id, message id, total length, the short 1, payload, then the
     * verify byte. 0x13 = 5+4+4+4+2 fixed bytes, so a 100-byte payload gives 119; the trailing
     * verify byte is not counted.
     */
    private void writeMessage(DataPacket dataPacket, DataOutputStream dos)
            throws Exception {
        dataPacket.finish();
        int dataLength = 0x13 + dataPacket.data.length;
        verifyByte = 0;
        dos.write(header);
        updateVerifyByte(header);
        dos.writeInt(sessionId);
        updateVerifyByte(sessionId);
        dos.writeInt(dataPacket.length);
        updateVerifyByte(dataPacket.length);
        dos.writeInt(dataLength);
        updateVerifyByte(dataLength);
        dos.writeShort(1);
        updateVerifyByte((short) 1);
        dos.write(dataPacket.data);
        updateVerifyByte(dataPacket.data);
        dos.write(verifyByte);
        if (dataPacket.type == 91)
            closeSent = true;
    }

    /**
     * Reads one frame. Only the first session id received is kept. Every packet in the frame gets
     * the frame's message id. A negative count throws.
     */
    private DataPacket[] readMessages(DataInputStream dis)
            throws Exception {
        dis.skipBytes(5);
        int newSessionId = dis.readInt();
        if (sessionId == -1)
            sessionId = newSessionId;
        int messageId = dis.readInt();
        dis.skip(4L);
        int messageCount = dis.readShort();
        if (messageCount < 0)
            throw new IOException();
        DataPacket aD[] = new DataPacket[messageCount];
        for (int i = 0; i < messageCount; i++) {
            aD[i] = new DataPacket(dis);
            aD[i].length = messageId;
        }

        dis.skip(1L);
        return aD;
    }

    /**
     * Wakes every 500 ms and exchanges only if packets are queued or 3000 ms have passed since the
     * last exchange. In the second case a type 90 packet is sent.
     */
    public void run() {
        label0: do {
            HttpConnection conn = null;
            DataInputStream dis = null;
            DataOutputStream dos = null;
            boolean flag = false;
            try {
                Thread.sleep(500L);
                if (packetQueue.size() == 0
                        && System.currentTimeMillis() - checkInTime < 3000L) {
                    continue;
                }
                checkInTime = System.currentTimeMillis();
                flag = false;
                conn = DataPacket.openConnection(url, DataPacket.compressEnabled);
                conn.setRequestMethod("POST");
                flag = true;
                dos = new DataOutputStream(conn.openOutputStream());
                DataPacket[] aD;
                // The queue is emptied under its lock, so packets added during sending wait for
                // the next cycle.
                synchronized (packetQueue) {
                    if (packetQueue.size() == 0) {
                        DataPacket checkin = new DataPacket((byte) 90);
                        checkin.writeInt(0);
                        send(checkin);
                    }
                    aD = new DataPacket[packetQueue.size()];
                    packetQueue.copyInto(aD);
                    packetQueue.setSize(0);
                }
                for (int i = 0; i < aD.length; i++)
                    writeMessage(aD[i], dos);

                dos.close();
                dos = null;
                if (conn.getResponseCode() != 200)
                    throw new IOException();
                dis = new DataInputStream(conn.openInputStream());
                try {
                    // Frames are read until readMessages throws, normally at the end of the
                    // stream. That exception ends this response, not the polling loop.
                    do {
                        DataPacket[] aD1 = readMessages(dis);
                        for (int i = 0; i < aD1.length; i++) {
                            try {
                                // A type 91 packet from the server ends the session and stops the
                                // thread.
                                if (aD1[i].type == 91) {
                                    Screen.onNetworkError();
                                    onConnectionLost();
                                    break label0;
                                }
                                handleMessage(aD1[i]);
                            } catch (Exception exception1) {
                            }
                        }

                    } while (true);
                } catch (Exception exception2) {
                }
            } catch (Throwable throwable) {
                // An IOException while not closing reports the loss and ends the thread. Any other
                // failure is retried on the next cycle.
                if ((throwable instanceof IOException)) {
                    try {
                        if (!closing) {
                            Screen.onNetworkError();
                            onConnectionLost();
                            break;
                        }
                    } catch (Exception exception1) {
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
                    // While closing, the loop stops once the close packet has been written, or if
                    // no connection was opened in this cycle.
                    if (closing && (!flag || closeSent))
                        break;
                } catch (Throwable throwable1) {
                }
            }
        } while (true);
    }

    public void handleMessage(DataPacket dataPacket) throws IOException {
        if (handleAck(dataPacket))
            Screen.postPacket(dataPacket);
    }

    public void onConnectionLost() {
        if (Screen.autoReconnect) {
            GameContext.setScreen(new Screen((byte) 5));
        } else {
            Screen.showAlert("与服务器失去联系", false);
        }
    }
}
