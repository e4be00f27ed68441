/*
 * Checked exception for proxy channel failures, built either around an underlying exception or
 * from a message alone.
 */
package com.torbetix.was.mvsa.smartendpointclient.proxy;

public class ProxyException extends Exception {

	private static final long serialVersionUID = -4784830293511712210L;
	
	public ProxyException(Exception e) {
		super(e);
	}
	
	public ProxyException(String msg) {
		super(msg);
	}

}
