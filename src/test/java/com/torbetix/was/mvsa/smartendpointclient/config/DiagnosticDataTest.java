/*
 * Checks how DiagnosticData.initialize reads its positional arguments. A URL first selects the
 * full argument order, a number first selects the tunnel-only form, and missing arguments fall
 * back to the defaults.
 */
package com.torbetix.was.mvsa.smartendpointclient.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DiagnosticDataTest {

	@BeforeAll
	static void defaults() {
		// The defaults are static state shared by every test in the class, so they are set once
		// before all tests and read by each.
		DiagnosticData.initDefaultDiagnosticData("http://default/", 10, 10, 1000, 1);
	}

	@Test
	void urlFirstReadsUrlBatchesTunnelBatchesSizeAndThreads() {
		DiagnosticData dd = DiagnosticData.initialize(new String[] {"http://host/", "2", "3", "50", "4"});

		assertEquals("http://host/", dd.getDiagnosticUrl());
		assertEquals(2, dd.getDiagnosticUrlBatchCount());
		assertEquals(3, dd.getDiagnosticTunnelBatchCount());
		assertEquals(50, dd.getDiagnosticTunnelBatchSizeKB());
		assertEquals(4, dd.getDiagnosticUrlThreadCount());
		assertTrue(dd.isRunUrlDiagnostic() && dd.isRunTunnelDiagnostic());
	}

	@Test
	void numberFirstRunsOnlyTheGatewayCheck() {
		DiagnosticData dd = DiagnosticData.initialize(new String[] {"3", "50"});

		assertFalse(dd.isRunUrlDiagnostic());
		assertEquals(3, dd.getDiagnosticTunnelBatchCount());
		assertEquals(50, dd.getDiagnosticTunnelBatchSizeKB());
		// The URL still comes from the defaults even though the URL check is off.
		assertEquals("http://default/", dd.getDiagnosticUrl());
	}

	@Test
	void noArgumentsGiveTheDefaultsAndABadTunnelCountThrows() {
		DiagnosticData dd = DiagnosticData.initialize(null);
		assertEquals(10, dd.getDiagnosticTunnelBatchCount());
		assertTrue(dd.isRunUrlDiagnostic());

		// A non-numeric count after the URL propagates as NumberFormatException instead of falling
		// back to the default.
		assertThrows(NumberFormatException.class, () -> DiagnosticData.initialize(new String[] {"http://host/", "x"}));
	}
}
