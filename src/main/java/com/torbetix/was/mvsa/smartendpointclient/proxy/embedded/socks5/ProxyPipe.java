/*
 * Carries bytes in memory from a writer to a reader through a connected PipedOutputStream and
 * PipedInputStream pair. initialize must run before any other call, because the streams are only
 * created there. write flushes after each chunk so a reader blocked in read sees the data at once.
 * close defers itself while unread bytes remain, setting closeAfterRead so that each later read
 * calls close again until the buffer is empty.
 */
package com.torbetix.was.mvsa.smartendpointclient.proxy.embedded.socks5;

import com.torbetix.was.mvsa.smartendpointclient.proxy.ProxyException;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public final class ProxyPipe {


    private PipedOutputStream output;
    private PipedInputStream input;
    /**
     * Volatile because it is set inside the synchronized close but read in read without the lock.
     */
    private volatile boolean closeAfterRead;
    private volatile boolean closed = false;

    public void initialize() throws ProxyException {
        output = new PipedOutputStream();
        try {
            input = new PipedInputStream(output);
        } catch (IOException e) {
            throw new ProxyException(e);
        }
    }


    public synchronized void close() throws ProxyException {
        //don't close right away if there is still content in live streams
        if (available() > 0) {
            closeAfterRead = true;
            return;
        }
        closed = true;
        try {
            input.close();
            output.close();
        } catch (IOException e) {
            throw new ProxyException(e);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public int read(byte[] bytes) throws ProxyException {
        try {
            return input.read(bytes);
        } catch (IOException e) {
            throw new ProxyException(e);
        } finally {
            if (closeAfterRead) {
                close();
            }
        }
    }

    public void write(byte[] content, int lng) throws ProxyException {
        try {
            output.write(content, 0, lng);
            output.flush();
        } catch (IOException e) {
            throw new ProxyException(e);
        }
    }


    public void flush() throws ProxyException {
        try {
            output.flush();
        } catch (IOException e) {
            throw new ProxyException(e);
        }
    }

    public int available() {
        try {
            return input.available();
        } catch (IOException e) {
            // A stream error counts as an empty buffer, so close then closes both streams instead
            // of deferring.
            return 0;
        }
    }


}
