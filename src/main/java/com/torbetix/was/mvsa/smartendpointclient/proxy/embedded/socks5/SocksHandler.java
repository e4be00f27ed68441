/*
 * Holds the SOCKS5 protocol byte constants and a two-step contract: handle parses one client
 * message and records its outcome, then makeResponse builds the reply bytes from that recorded
 * state.
 */
package com.torbetix.was.mvsa.smartendpointclient.proxy.embedded.socks5;

import com.torbetix.was.mvsa.smartendpointclient.proxy.ProxyException;

public interface SocksHandler {

    int VERSION = 0x05;
    int METHOD = 0xff;
    int METHOD_NOAUTHENTICATION = 0x00;
    int ERROR_GREETING = 0xff;

    int CMD_CONNECT = 0x01;

    int HOST_UNREACHABLE = 0x04;


    int ADDRESS_IPV4 = 0x01;
    int ADDRESS_DOMAIN = 0x03;
    int ADDRESS_IPV6 = 0x04;

    int REPLY_SUCCESS = 0x00;
    int REPLY_FAILURE = 0x01;
    int REPLY_BADHOST = 0x04;
    int REPLY_REFUSED = 0x05;
    int REPLY_UNSUPPORTED = 0x07;


    int RESERVED = 0x00;


    int SOCKET_CONNECTION_TIMEOUT_MS = 5000;
    int SOCKET_READ_TIMEOUT_MS = 5000;



    void handle(byte[] message) throws ProxyException;

    byte[] makeResponse();

    /**
     * Copies destination.length bytes starting at pointer and returns the next offset. For
     * example, pointer 3 with a 4-byte destination reads bytes 3 to 6 and returns 7. Any read past
     * the end throws, and a pointer at the end fails even for an empty destination.
     */
    default int stepArray(int pointer, byte[] source, byte[] destination) throws ProxyException {
        if (pointer < 0 || source.length <= pointer || source.length - pointer < destination.length) {
            throw new ProxyException("Invalid message");
        }
        System.arraycopy(source, pointer, destination, 0, destination.length);
        return pointer + destination.length;
    }



}
