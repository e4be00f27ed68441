package com.torbetix.was.mvsa.smartendpointclient.service.impl;

import com.torbetix.was.mvsa.smartendpointclient.data.Tunnel;
import com.torbetix.was.mvsa.smartendpointclient.gms.GMSServiceException;
import com.torbetix.was.mvsa.smartendpointclient.service.GMSService;

import java.util.List;

public class GMSServiceEmptyImpl implements GMSService {

    @Override
    public void register() throws GMSServiceException {

    }

    @Override
    public List<Tunnel> getTunnels() throws GMSServiceException {
        // Callers get null here, not an empty list, so they must check for null before iterating.
        return null;
    }

    @Override
    public Tunnel getTunnel(String refId) throws GMSServiceException {
        return null;
    }

    @Override
    public void updateTunnel(Tunnel tunnel) throws GMSServiceException {

    }

    @Override
    public String healthCheck() throws GMSServiceException {
        return "";
    }

    @Override
    public String buildAuthenticatedWebsocketCommand(String cmdName, String refId) throws GMSServiceException {
        return "";
    }

}
