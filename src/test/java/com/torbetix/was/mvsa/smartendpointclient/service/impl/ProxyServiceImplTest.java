/*
 * Creates channels in a ProxyServiceImpl by tunnel name and socket id. The test checks that a
 * repeated socket id gives back the same channel, no longer marked new, and that removing one
 * tunnel's channels leaves those of other tunnels.
 */
package com.torbetix.was.mvsa.smartendpointclient.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbetix.was.mvsa.smartendpointclient.config.ConfigData;
import com.torbetix.was.mvsa.smartendpointclient.config.ConfigLoader;
import com.torbetix.was.mvsa.smartendpointclient.proxy.ProxyChannel;

import java.util.List;

import org.junit.jupiter.api.Test;

class ProxyServiceImplTest {

	@Test
	void aSocketIdKeepsItsChannelAndATunnelsChannelsGoWithIt() throws Exception {
		ConfigData configData = new ConfigData();
		ConfigLoader.loadConfig(configData);
		ProxyServiceImpl proxyService = new ProxyServiceImpl(configData);
		proxyService.initialize();

		ProxyChannel first = proxyService.createChannel("tunnel-a", 1, false);
		assertTrue(first.isNew());
		ProxyChannel again = proxyService.createChannel("tunnel-a", 1, false);
		assertSame(first, again);
		assertFalse(again.isNew());
		proxyService.createChannel("tunnel-a", 2, false);
		ProxyChannel other = proxyService.createChannel("tunnel-b", 3, true);

		proxyService.removeChannelsForTunnel("tunnel-a");

		// tunnel-a held ids 1 and 2, so only tunnel-b's channel should remain; copying into a list
		// makes the comparison independent of the collection type that getAllChannels returns.
		assertEquals(List.of(other), List.copyOf(proxyService.getAllChannels()));
	}
}
