/*
 * Parses a SOCKS5 client greeting and answers with the chosen method. handle checks the version
 * byte, reads the count-prefixed method list and accepts only no-authentication. makeResponse then
 * returns the version plus the chosen method, which stays at the error value 0xff if handle threw.
 */
package com.torbetix.was.mvsa.smartendpointclient.proxy.embedded.socks5;

import com.torbetix.was.mvsa.smartendpointclient.proxy.ProxyException;

import java.util.Arrays;

public class GreetingHandler implements SocksHandler {

    private int reply = ERROR_GREETING;

    @Override
    public void handle(byte[] message) throws ProxyException {

        byte[] result;
        int pnt = 0;

        //version
        pnt = stepArray(pnt, message, result = new byte[1]);
        int version = result[0];
        if (version != VERSION) {
            throw new ProxyException("Unsupported socks version:" + version);
        }

        //number of authentication methods
        pnt = stepArray(pnt, message, result = new byte[1]);
        // & 0xFF reads the count as unsigned, so a byte 0x80 means 128 methods rather than -128.
        int methodSize = result[0] & 0xFF;
        pnt = stepArray(pnt, message, result = new byte[methodSize]);
        for (int i = 0; i < methodSize; i++) {
            if (result[i] == METHOD_NOAUTHENTICATION) {
                reply = METHOD_NOAUTHENTICATION;
                return;
            }
        }
        throw new ProxyException("Method not supported:" + Arrays.toString(result));
    }

    @Override
    public byte[] makeResponse() {

        byte[] response = new byte[2];
        response[0] = VERSION;
        response[1] = (byte) reply;
        return response;
    }
}
