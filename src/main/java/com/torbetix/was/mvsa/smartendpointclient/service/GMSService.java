package com.torbetix.was.mvsa.smartendpointclient.service;

import com.torbetix.was.mvsa.smartendpointclient.data.Tunnel;
import com.torbetix.was.mvsa.smartendpointclient.gms.GMSServiceException;

import java.util.List;

public interface GMSService {

    String healthCheck() throws GMSServiceException;

    void register() throws GMSServiceException;

    List<Tunnel> getTunnels() throws GMSServiceException;

    /**
     * Looks up one tunnel by its short id.
     */
    Tunnel getTunnel(String shortId) throws GMSServiceException;
    
    void updateTunnel(Tunnel tunnel) throws GMSServiceException;

    /**
     * Returns a command for opening an authenticated websocket to the given tunnel; vid is passed
     * on as given.
     */
    String buildAuthenticatedWebsocketCommand(String tunnelId, String vid) throws GMSServiceException;


}
