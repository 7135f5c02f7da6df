/*
 * Receives the reply whose callback ID matched a request registered through ConnPool.
 */
package net;

public interface IPacketCallback {
    public void responseCallback(Packet in);
}
