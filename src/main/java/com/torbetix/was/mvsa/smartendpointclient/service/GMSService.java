package com.torbetix.was.mvsa.smartendpointclient.service;

import com.torbetix.was.mvsa.smartendpointclient.data.Tunnel;
import com.torbetix.was.mvsa.smartendpointclient.gms.GMSServiceException;

import java.util.List;

public interface GMSService {

    String healthCheck() throws GMSServiceException;

    void register() throws GMSServiceException;

    List<Tunnel> getTunnels() throws GMSServiceException;

    /**
     * Looks up one tunnel by its ref id.
     */
    Tunnel getTunnel(String refId) throws GMSServiceException;
    
    void updateTunnel(Tunnel tunnel) throws GMSServiceException;

    /**
     * Returns the command cmdName for the tunnel with the given ref id, signed for the gateway's
     * websocket.
     */
    String buildAuthenticatedWebsocketCommand(String cmdName, String refId) throws GMSServiceException;


}
