/*
 * Supplies sockets that reach a fixed host and port through a given proxy and then run TLS over
 * that tunnelled connection. Only the no-argument createSocket does this; every overload that
 * takes an address throws IOException instead.
 */
package com.torbetix.was.mvsa.smartendpointclient.websocket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class EndpointSocketFactory extends SocketFactory{
	private Proxy proxy;
	private String host;
	private int port;
	
	public EndpointSocketFactory(Proxy proxy, String host, int port) {
		this.proxy = proxy;
		this.host = host;
		this.port = port;
	}

	@Override
	public Socket createSocket() throws IOException, UnknownHostException {
		Socket aSocket = new Socket(proxy);
		InetSocketAddress socketAddress = InetSocketAddress.createUnresolved(host, port);
		// A timeout of 0 means the connect waits with no time limit, and the unresolved address
		// leaves name resolution to the proxy.
		aSocket.connect(socketAddress, 0);
		try {
			SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
			sslContext.init(null, null, null);
			SSLSocketFactory factory = sslContext.getSocketFactory();
		    // With null managers, the context uses the default key and trust managers; autoClose
		    // true means closing the TLS socket also closes the proxy socket, and any setup
		    // failure becomes an IOException.
		    return factory.createSocket(aSocket, host, port, true); 
		}
		catch (Exception e) {
			throw new IOException("Failed to create socket");
		}
	}

	@Override
	public Socket createSocket(String aHost, int aPort) throws IOException, UnknownHostException {
		throw new IOException("Method not supported");
	}

	@Override
	public Socket createSocket(InetAddress aHost, int aPort) throws IOException {
		throw new IOException("Method not supported");
	}

	@Override
	public Socket createSocket(String aHost, int aPort, InetAddress localHost, int localPort)
			throws IOException, UnknownHostException {
		throw new IOException("Method not supported");
	}

	@Override
	public Socket createSocket(InetAddress address, int aPort, InetAddress localAddress, int localPort)
			throws IOException {
				throw new IOException("Method not supported");
			}
}
