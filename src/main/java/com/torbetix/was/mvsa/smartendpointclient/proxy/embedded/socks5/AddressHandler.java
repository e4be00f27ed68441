package com.torbetix.was.mvsa.smartendpointclient.proxy.embedded.socks5;

import com.torbetix.security.logging.SecureLogger;
import com.torbetix.was.mvsa.smartendpointclient.config.ConfigData;
import com.torbetix.was.mvsa.smartendpointclient.proxy.ProxyException;
import com.torbetix.was.mvsa.smartendpointclient.utility.ByteUtil;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import org.apache.commons.io.IOUtils;

/**
 * Handles the SOCKS5 connection request: parses the target address and connects to it.
 */
public class AddressHandler implements SocksHandler {

    private static final SecureLogger LOG = SecureLogger.getLogger(AddressHandler.class);
    private static final String NI_DELIMITER = "/";
    private final int ADDRESS_IPV4_LEN = 4;
    private final int ADDRESS_IPV6_LEN = 16;


    private InetAddress address;
    private static InetSocketAddress localBindAddress;
    private int port;
    private int replyCode;
    private String requestedHost = ""; // so equals works properly and doesn't have to be null-checked

    private static final String DSE_COMMAND_HOST_NAME = "localhost-ism";

    private final ConfigData configData;

    public AddressHandler(ConfigData configData) {
        this.configData = configData;
    }

    @Override
    public void handle(byte[] message) throws ProxyException {

        byte[] result;
        int pnt = 0;

        //version
        pnt = stepArray(pnt, message, result = new byte[1]);
        if (result[0] != VERSION) {
            replyCode = REPLY_FAILURE;
            throw new ProxyException("Invalid version");
        }

        //command
        pnt = stepArray(pnt, message, result = new byte[1]);
        if (result[0] != CMD_CONNECT) {
            replyCode = REPLY_UNSUPPORTED;
            throw new ProxyException("Command not supported:" + result[0]);
        }

        //reserved
        pnt = stepArray(pnt, message, result = new byte[1]);

        //address type
        pnt = stepArray(pnt, message, result = new byte[1]);

        try {

            if (result[0] == ADDRESS_IPV4) {
                //ipv4
                pnt = stepArray(pnt, message, result = new byte[ADDRESS_IPV4_LEN]);
                setAddressAndRequestedHost(result);

            } else if (result[0] == ADDRESS_DOMAIN) {
                //domain
                pnt = stepArray(pnt, message, result = new byte[1]);
                // The length byte is read as unsigned, so a domain can be 0 to 255 bytes; a zero
                // length yields an empty host name.
                pnt = stepArray(pnt, message, result = new byte[result[0] & 0xFF]);

                String host = new String(result, StandardCharsets.UTF_8);

                requestedHost = host;
                // The alias is compared to the raw requested name, and requestedHost keeps the
                // alias so isDseHost can recognise it later. With host resolution turned off the
                // name is not looked up here, so an HTTP proxy can resolve it.
                if (DSE_COMMAND_HOST_NAME.equals(host)) {
                    // the DSE command host name is an alias for localhost
                    address = InetAddress.getByName("localhost");
                } else if (configData.isResolveHostUrls()) {
                    address = InetAddress.getByName(host);
                }

            } else if (result[0] == ADDRESS_IPV6) {
                //ipv6
                pnt = stepArray(pnt, message, result = new byte[ADDRESS_IPV6_LEN]);
                setAddressAndRequestedHost(result);

            } else {
                throw new ProxyException("Unsupported address type:" + result[0]);
            }
        } catch (Exception e) {
            replyCode = REPLY_BADHOST;
            throw new ProxyException(e);
        }

        //port
        pnt = stepArray(pnt, message, result = new byte[2]);
        port = ByteUtil.bytesToInt(result);

        replyCode = REPLY_SUCCESS;
    }

    private void setAddressAndRequestedHost(byte[] result) throws UnknownHostException {
        address = InetAddress.getByAddress(result);
        requestedHost = address.getHostAddress();
    }

    @Override
    public byte[] makeResponse() {

        // Before any address is known (a failure reply), the loopback address fills the address
        // field; an IPv6 address gives the IPv6 type and its 16 bytes.
        byte[] boundAddress = address != null ? address.getAddress() : InetAddress.getLoopbackAddress().getAddress();
        byte[] reply = new byte[4 + boundAddress.length + 2];
        reply[0] = VERSION;
        reply[1] = (byte) replyCode;
        reply[2] = RESERVED;
        reply[3] = (byte) (boundAddress.length == ADDRESS_IPV6_LEN ? ADDRESS_IPV6 : ADDRESS_IPV4);
        System.arraycopy(boundAddress, 0, reply, 4, boundAddress.length);
        System.arraycopy(ByteUtil.intToBytes(port, 2), 0, reply, 4 + boundAddress.length, 2);
        return reply;
    }

    public String getRequestedHost() {
        return requestedHost;
    }

    public boolean isLocalAddress() {
        return address.isAnyLocalAddress() || address.isLoopbackAddress();
    }

    public Socket connect() throws ProxyException {

        // see if we are using HTTP proxy
        Proxy proxy = Proxy.NO_PROXY;
        // The HTTP proxy is used only when it is enabled, not restricted to the gateway, and the
        // requested host is not on the exclusion list.
        if (configData.getProxy().isUseProxy() && !configData.getProxy().isProxyGatewayOnly()) {
            // requested host isn't in the exclusion list, so we do use it
            if(!configData.matchHostList(configData.getProxyExclusionList(), getRequestedHost())) {
                SocketAddress proxyAddress = new InetSocketAddress(configData.getProxy().getProxyHost(), configData.getProxy().getProxyPort());
                proxy = new Proxy(Proxy.Type.HTTP, proxyAddress);
            }
        }

        Socket socket = new Socket(proxy);
        // With an HTTP proxy and host resolution turned off, the proxy receives the host name
        // unresolved and does the DNS lookup itself.
        boolean doNotResolveHost = ((proxy != Proxy.NO_PROXY) && !configData.isResolveHostUrls());
        try {
            // if we are resolving host ourselves, we'll perform a DNS lookup,
            // otherwise we'll rely on http proxy service to do it for us
            // HTTP proxy does still need the port number on the original request
            InetSocketAddress socketAddress = doNotResolveHost ? InetSocketAddress.createUnresolved(getRequestedHost(), port)
                    : address != null ? new InetSocketAddress(address, port) : new InetSocketAddress(getRequestedHost(), port);
            // A failed bind is only logged, so the connection still proceeds from the default
            // local address.
            try {
                bindSocket(socket, configData.getNetworkIntefaceName());
            } catch (Exception e) {
                LOG.warn("Failed to bind socket to: {}", configData.getNetworkIntefaceName(), e);
            }
            socket.connect(socketAddress, configData.getSocketConnectionTimeoutMs());
            socket.setSoTimeout(configData.getSocketInactivityTimeoutMaxMs());
            // From here on address and port describe the local end of the outgoing socket, which
            // makeResponse reports as the bound address.
            address = socket.getLocalAddress();
            port = socket.getLocalPort();
            return socket;
        } catch (Exception e) {
            replyCode = REPLY_REFUSED;
            IOUtils.closeQuietly(socket);
            throw new ProxyException(e);
        } catch (Error e) {
            replyCode = REPLY_REFUSED;
            IOUtils.closeQuietly(socket);
            throw new ProxyException("Proxy Connection Error");
        }
    }

    /**
     * The chosen bind address is cached in a static field shared by all handlers, so the interface
     * setting is resolved once per process and later changes are ignored.
     */
    private void bindSocket(Socket socket , String niStr) throws Exception {
        if(niStr != null && !niStr.isEmpty()) {
            if(localBindAddress == null) {
                int niIpIdx = niStr.indexOf(NI_DELIMITER);
                String niName = niStr;
                String niIp = null;

                // The setting takes the form "name" or "name/ip"; without an IP part, the first
                // address of the interface is used.
                if(niIpIdx != -1 && niIpIdx < niStr.length()) {
                    niIp = niStr.trim().substring(niIpIdx + 1);
                    niName = niStr.trim().substring(0, niIpIdx);
                }

                NetworkInterface ni = NetworkInterface.getByName(niName);
                if(ni == null) {
                    throw new Exception("Network interface:" + niName + " not found");
                }
                Enumeration<InetAddress> inetAddresses = ni.getInetAddresses();

                InetAddress inetAddress = null;
                while(inetAddresses.hasMoreElements()) {
                    InetAddress addr = inetAddresses.nextElement();
                    if(niIp == null) {
                        // not looking for a specific address, so using first one we found
                        inetAddress = addr;
                        break;
                    } else {
                        if(addr.getHostAddress().equals(niIp)) {
                            // this constitutes a match, so we'll take it
                            inetAddress = addr;
                            break;
                        }
                    }
                }

                // no address found -- any or ip specific
                if(inetAddress == null) {
                    throw new Exception("IP address not found:" + niIp);
                }

                // Port 0 lets the system choose a free local port for each socket.
                localBindAddress = new InetSocketAddress(inetAddress , 0);
                LOG.info("Binding socket to inteface:" + niName + " address:" + localBindAddress);
            }

            socket.bind(localBindAddress);
        }
    }

    /**
     * True only for domain requests whose name exactly matches the alias.
     */
    public boolean isDseHost() {
        return DSE_COMMAND_HOST_NAME.equals(requestedHost);
    }
}
