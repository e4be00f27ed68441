/*
 * Contract for a proxy channel, set up from configuration with a channel number, an inactivity
 * timeout and a DSE flag, which then moves bytes out through send and in through receive until
 * close.
 */
package com.torbetix.was.mvsa.smartendpointclient.proxy;

import com.torbetix.was.mvsa.smartendpointclient.config.ConfigData;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public interface ProxyChannel {

	void initialize(ConfigData configData, Integer proxyChannelNumber, Integer inactivityTimeoutMs, boolean isDSE) throws ProxyException;

	void close() throws ProxyException; 	// manage the complete shutdown of the proxy channel

	void send(byte[] data) throws ProxyException;

	/**
	 * Callers must handle ExecutionException, InterruptedException and TimeoutException as well as
	 * ProxyException.
	 */
	int receive(byte[] data) throws ProxyException, ExecutionException, InterruptedException, TimeoutException;

	boolean isNew();

	void setNew(boolean isNew);

	Integer getId();

	String getHost();

	Long getPingTimeMs();

	void setTunnelRefId(String tunnelRefId);

	String getTunnelRefId();

}
