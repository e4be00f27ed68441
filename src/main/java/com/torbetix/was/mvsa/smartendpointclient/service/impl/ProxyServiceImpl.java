/*
 * Keeps proxy channels in a concurrent map keyed by channel id, creating embedded channels on
 * demand and closing them per tunnel or all at once at shutdown. Each new channel is given the
 * current socket inactivity timeout. That timeout starts at the configured maximum in initialize
 * and is recalculated from heap and socket thread usage whenever the peak channel count has grown
 * by more than STEP_CHANNELS since the last adjustment. initialize must run before createChannel
 * so the timeout bounds are set.
 */
package com.torbetix.was.mvsa.smartendpointclient.service.impl;

import com.torbetix.security.logging.SecureLogger;
import com.torbetix.was.mvsa.smartendpointclient.config.ConfigData;
import com.torbetix.was.mvsa.smartendpointclient.proxy.ProxyChannel;
import com.torbetix.was.mvsa.smartendpointclient.proxy.ProxyException;
import com.torbetix.was.mvsa.smartendpointclient.proxy.embedded.ProxyChannelEmbedded;
import com.torbetix.was.mvsa.smartendpointclient.service.ProxyService;
import com.torbetix.was.mvsa.smartendpointclient.utility.SocketThreadPool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

public class ProxyServiceImpl implements ProxyService {

	private static final SecureLogger LOG = SecureLogger.getLogger(ProxyServiceImpl.class);
	
	private final Map<Integer, ProxyChannel> channels = new ConcurrentHashMap<>();

	private ConfigData configData;	
	/**
	 * Highest number of open channels seen so far; lastMaxChannels holds that peak as it was at
	 * the last timeout adjustment. Both start at zero.
	 */
	private volatile int maxChannels;
	private volatile int lastMaxChannels;
	private static final int STEP_CHANNELS = 20; //adjust socket timeout every N new channels
	
	private int socketInactivityTimeoutMinMs;
	private int socketInactivityTimeoutMaxMs;
	private volatile int socketInactivityTimeoutMs;
	
	ExecutorService proxyExecutor;
	
	MemoryManager memoryManager = new MemoryManager();
	
	public ProxyServiceImpl(ConfigData configData) {
		this.configData = configData;
	}
	
	@Override
	public void initialize() {
		if (configData.useExternalProxy()) {
			//TODO: external proxy
			LOG.info("External proxy not supported");
		}
		
		//adaptive timeout
		socketInactivityTimeoutMinMs = configData.getSocketInactivityTimeoutMinMs();
		socketInactivityTimeoutMaxMs = configData.getSocketInactivityTimeoutMaxMs();
		socketInactivityTimeoutMs = socketInactivityTimeoutMaxMs;
		
		//start memory manager
		memoryManager.initialize(this, configData);	
	}

	@Override
	public ProxyChannel createChannel(String tunnelRefId, Integer channelId, boolean isDSE) throws ProxyException {
		ProxyChannel channel = channels.get(channelId);
		if (channel ==  null) {
			channel = addChannel(tunnelRefId, channelId, isDSE);
			LOG.debug("Channel created: {}", channelId);
			
			//check if adjust timeout after max
			if (channels.size() > maxChannels) {
				maxChannels = channels.size();
				LOG.debug("New max channels reached: {}", maxChannels);						
				// Starting from zero, the first adjustment happens when the peak reaches 21, the
				// next when it reaches 42.
				if ((maxChannels - lastMaxChannels) > STEP_CHANNELS) {
					lastMaxChannels = maxChannels;				
					//adjust socket timeout
					adjustInactivityTimeout();
				}
			}	
		}
		else {
			// An id that is already mapped returns the existing channel, marked as not new so the
			// caller can tell it apart from a fresh one.
			channel.setNew(false);
		}
		return channel;
	}

	@Override
	public void removeChannel(Integer channelId) {
		channels.remove(channelId);	
		LOG.debug("Channel removed {}. Total open channels: {}", channelId, channels.size());
	}

	@Override
	public void shutdown() {
		for (ProxyChannel channel : channels.values()) {
			try {
				channel.close();
			} catch (ProxyException e) {
				// ignore
			}	
		}
	}
	
	@Override
	public void removeChannelsForTunnel(String tunnelRefId) {
		// Matching channels are gathered first, then closed and removed in a second pass. A failed
		// close is ignored, so the channel is still removed from the map.
		List<ProxyChannel> channelsToRemove = new ArrayList<>();
		for (ProxyChannel channel : channels.values()) {
			if (tunnelRefId.equals(channel.getTunnelRefId())) {
				channelsToRemove.add(channel);
			}
		}
		for (ProxyChannel channel : channelsToRemove) {
			try {
				channel.close();
			} catch (ProxyException e) {
				// ignore
			}
			removeChannel(channel.getId());
		}
	}

	@Override
	public Collection<ProxyChannel> getAllChannels() {
		// Returns the map's live values view, so later additions and removals show through it.
		return channels.values();
	}
	
	private ProxyChannel addChannel(String tunnelRefId, Integer channelId, boolean isDSE) throws ProxyException {		
		ProxyChannel channel = new ProxyChannelEmbedded();		
		// The timeout is passed as an int value, so the channel gets the timeout as it stands at
		// creation.
		channel.initialize(configData, channelId, socketInactivityTimeoutMs, isDSE);
		channel.setNew(true);
		channel.setTunnelRefId(tunnelRefId);
		channels.put(channelId, channel);
		return channel;
	}
	
	//find the best socket timeout according to channels/memory/threads
	//this probably needs some tweaking
	@Override
	public void adjustInactivityTimeout() {
		int memoryUsedPerc = MemoryManager.getMemoryUsage();
		double threadRatio = SocketThreadPool.getThreadsUsedRatio();
		
		int socketInactivityTimeoutLast = socketInactivityTimeoutMs;
		
		// Memory bands map to timeout ranges, and the thread ratio picks a point inside each
		// range. With min 10000 and max 90000, under 25% memory the range is 50000 to 90000, and a
		// ratio of 0.5 gives 70000. Under 50% the range is 30000 to 50000. Under 75% it is 10000
		// to 20000.
		if (memoryUsedPerc < 5 && threadRatio < 0.5) {
			//low load, use Max timeout
			socketInactivityTimeoutMs = socketInactivityTimeoutMaxMs;
		}
		else if (memoryUsedPerc < 25) {
			socketInactivityTimeoutMs = calculateInactivityTimeout(divideInterval(socketInactivityTimeoutMinMs, socketInactivityTimeoutMaxMs, 2), socketInactivityTimeoutMaxMs, threadRatio);			
		}
		else if (memoryUsedPerc < 50) {
			socketInactivityTimeoutMs = calculateInactivityTimeout(divideInterval(socketInactivityTimeoutMinMs, socketInactivityTimeoutMaxMs, 4), divideInterval(socketInactivityTimeoutMinMs, socketInactivityTimeoutMaxMs, 2), threadRatio);	
		}
		else if (memoryUsedPerc < 75) {
			socketInactivityTimeoutMs = calculateInactivityTimeout(socketInactivityTimeoutMinMs, divideInterval(socketInactivityTimeoutMinMs, socketInactivityTimeoutMaxMs, 8), threadRatio);
		}
		else {
			//memory at or over 75%, set to min
			socketInactivityTimeoutMs = socketInactivityTimeoutMinMs;
		}

		// Below 75% memory a line is logged only when the timeout changed. At 75% or more an info
		// line is logged on every call.
		if (memoryUsedPerc < 75 && socketInactivityTimeoutMs != socketInactivityTimeoutLast) {
			LOG.debug("Adjusted inactivity timeout. Channels: {} Memory:{} Timeout:{} -> {} ms", channels.size(), memoryUsedPerc, socketInactivityTimeoutLast, socketInactivityTimeoutMs);
			LOG.debug("Thread Usage {}", SocketThreadPool.activityString());			
		}
		else if (memoryUsedPerc >= 75) {
			LOG.info("High heap memory usage: {} Open Channels: {} New inactivity timeout:{} ms", memoryUsedPerc, channels.size(), socketInactivityTimeoutMs);
			LOG.debug("Thread Usage {}", SocketThreadPool.activityString());			
		}
	}
	
	private static int calculateInactivityTimeout(int minValue, int maxValue, double ratio) {
		// A ratio of 0 yields maxValue and a ratio of 1 yields minValue. The cast truncates the
		// scaled span toward zero.
		return maxValue - (int)((maxValue - minValue) * ratio); 	
	}	
	
	private static int divideInterval(int minValue, int maxValue, int divideBy)
	{
		// Integer division, so with 10000 and 90000 divided by 8 the result is 20000.
		return minValue + (maxValue - minValue)/divideBy ;	
	}
}
