/*
 * Checks how timeUnitFormattedString renders a duration as hours, minutes, seconds and
 * milliseconds, either strictly padded or loose.
 */
package com.torbetix.was.mvsa.smartendpointclient.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torbetix.was.mvsa.smartendpointclient.utility.ThreadDumpUtilities.TimeUnit;

import org.junit.jupiter.api.Test;

class ThreadDumpUtilitiesTest {

	@Test
	void strictFormattingPadsEveryField() {
		// 3,723,004,000,000 ns is 3,723.004 s, that is 1 h, 2 min, 3 s and 4 ms, padded to 3, 2, 2
		// and 3 digits.
		assertEquals("001:02:03.004", ThreadDumpUtilities.timeUnitFormattedString(3_723_004_000_000L, TimeUnit.NANO, true));
		assertEquals("000:00:00.000", ThreadDumpUtilities.timeUnitFormattedString(0, TimeUnit.NANO, true));
	}

	@Test
	void looseFormattingDropsLeadingZeroFieldsButKeepsInnerOnes() {
		assertEquals("1:2:3.4", ThreadDumpUtilities.timeUnitFormattedString(3_723_004_000_000L, TimeUnit.NANO, false));
		assertEquals("1:0:0.0", ThreadDumpUtilities.timeUnitFormattedString(1, TimeUnit.HOUR, false));
		// 4,500,000 ns is 4.5 ms; the part below a millisecond is dropped, as are the zero hours
		// and minutes, but the zero seconds stay.
		assertEquals("0.4", ThreadDumpUtilities.timeUnitFormattedString(4_500_000L, TimeUnit.NANO, false));
		assertEquals("[Expired Thread]", ThreadDumpUtilities.timeUnitFormattedString(-1, TimeUnit.NANO, false));
	}
}
