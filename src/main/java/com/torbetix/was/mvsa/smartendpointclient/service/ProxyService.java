package com.torbetix.was.mvsa.smartendpointclient.service;

import com.torbetix.was.mvsa.smartendpointclient.proxy.ProxyChannel;
import com.torbetix.was.mvsa.smartendpointclient.proxy.ProxyException;

import java.util.Collection;

public interface ProxyService {

    /**
     * localOnly restricts the channel to local targets.
     */
    ProxyChannel createChannel(String shortId, Integer channel, boolean localOnly) throws ProxyException;

    Collection<ProxyChannel> getAllChannels();

    /**
     * The argument is the channel number that createChannel was given.
     */
    void removeChannel(Integer integer);

    void shutdown();

    void initialize();

    void removeChannelsForTunnel(String shortId);

    void adjustInactivityTimeout();
}
