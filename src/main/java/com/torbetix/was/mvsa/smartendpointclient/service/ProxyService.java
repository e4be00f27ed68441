package com.torbetix.was.mvsa.smartendpointclient.service;

import com.torbetix.was.mvsa.smartendpointclient.proxy.ProxyChannel;
import com.torbetix.was.mvsa.smartendpointclient.proxy.ProxyException;

import java.util.Collection;

public interface ProxyService {

    /**
     * isDSE marks a channel of a DSE tunnel, the only kind that answers DSE commands.
     */
    ProxyChannel createChannel(String tunnelRefId, Integer channelId, boolean isDSE) throws ProxyException;

    Collection<ProxyChannel> getAllChannels();

    /**
     * Takes the channel id that createChannel was given.
     */
    void removeChannel(Integer channelId);

    void shutdown();

    void initialize();

    void removeChannelsForTunnel(String tunnelRefId);

    void adjustInactivityTimeout();
}
