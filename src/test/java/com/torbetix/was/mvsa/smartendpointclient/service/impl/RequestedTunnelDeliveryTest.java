/*
 * Checks that a tunnel found while an earlier delivery is still waiting to be taken is not lost
 * but handed over by a later polling pass.
 */
package com.torbetix.was.mvsa.smartendpointclient.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torbetix.was.mvsa.smartendpointclient.TestGateway;
import com.torbetix.was.mvsa.smartendpointclient.data.Tunnel;

import java.util.List;

import org.junit.jupiter.api.Test;

class RequestedTunnelDeliveryTest {

	@Test
	void aTunnelFoundWhileTheLastDeliveryIsNotTakenYetIsDeliveredByALaterPass() throws Exception {
		// This is a static field, so the 1 s polling period stays in force for later tests in the
		// same JVM.
		SmartEndpointServiceImpl.TUNNELS_OPENED_POLLING_PERIOD_SEC = 1;
		SmartEndpointServiceImpl service = new SmartEndpointServiceImpl(TestGateway.config("delivery-" + System.nanoTime()));
		// Completing the future before initialize leaves an empty delivery waiting; the 2.5 s
		// sleep allows at least two 1 s passes to find the new tunnel.
		service.completionFuture.complete(List.of());
		service.initialize();
		try {
			String ref = TestGateway.call("POST", "/stub/tunnels?type=scanner").get("ref_id").asText();
			Thread.sleep(2500);

			assertEquals(List.of(), service.waitForRequestedTunnels(), "the delivery not taken yet");
			assertEquals(List.of(ref), service.waitForRequestedTunnels().stream().map(Tunnel::getRef_id).toList());
		} finally {
			service.shutDown();
		}
	}
}
