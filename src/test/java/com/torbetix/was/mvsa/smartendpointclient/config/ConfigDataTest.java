/*
 * Checks how a comma-separated proxy exclusion list is split and how its entries match host names,
 * including when the list is null.
 */
package com.torbetix.was.mvsa.smartendpointclient.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ConfigDataTest {

	@Test
	void exclusionListIsSplitOnCommasWithoutSpacesAndMatchesWildcards() {
		ConfigData configData = new ConfigData();
		// Mixed spacing around the commas checks that each entry is trimmed.
		configData.setProxyExclusionList("*.internal.example.com, 10.0.0.*,exact.host");
		List<String> list = configData.getProxyExclusionList();

		assertEquals(List.of("*.internal.example.com", "10.0.0.*", "exact.host"), list);
		assertTrue(configData.matchHostList(list, "api.internal.example.com"));
		assertTrue(configData.matchHostList(list, "10.0.0.7"));
		assertTrue(configData.matchHostList(list, "exact.host"));
		// A leading "*." needs a subdomain, so the bare domain does not match.
		assertFalse(configData.matchHostList(list, "internal.example.com"));
		assertFalse(configData.matchHostList(list, "exactXhost"), "a dot is not a regex wildcard");
		assertFalse(configData.matchHostList(list, "API.internal.example.org"));
	}

	@Test
	void noExclusionListExcludesNothing() {
		ConfigData configData = new ConfigData();
		// A null list must be accepted and match nothing, rather than throw.
		configData.setProxyExclusionList(null);

		assertFalse(configData.matchHostList(configData.getProxyExclusionList(), "any.host"));
	}
}
