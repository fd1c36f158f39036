/*
 * Declares a packet transport that can be started, sent to, closed and asked to expire pending
 * requests.
 */
package unnamed;

public interface MessageChannel {
    int send(DataPacket packet);

    void close();

    void start();

    void expireRequests();
}
