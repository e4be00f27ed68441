/*
 * Declares the operations that drive the endpoint client as a whole: setting up and validating it
 * and its proxy, getting tunnels and opening them, a socket client per tunnel, diagnostics, local
 * tunnels and shutdown. The setup and tunnel-wait steps may throw any Exception.
 */
package com.torbetix.was.mvsa.smartendpointclient.service;

import com.torbetix.was.mvsa.smartendpointclient.config.DiagnosticData;
import com.torbetix.was.mvsa.smartendpointclient.data.Tunnel;
import com.torbetix.was.mvsa.smartendpointclient.websocket.SmartEndpointSocketClient;

import java.util.List;

public interface SmartEndpointService {

    void initialize() throws Exception;

    void validate() throws Exception;

    void initializeProxy() throws Exception;

    List<Tunnel> waitForRequestedTunnels() throws Exception;

    void openTunnels(List<Tunnel> tunnels);

    void shutDown();

    SmartEndpointSocketClient startSocketClient(Tunnel tunnel);

    List<String> runDiagnostics(DiagnosticData diagnosticData);

    void runLocalTunnel();

    void runLocalDSETunnel();

    List<Tunnel> getTunnelsToWatch();
}
