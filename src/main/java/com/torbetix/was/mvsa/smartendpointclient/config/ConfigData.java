package com.torbetix.was.mvsa.smartendpointclient.config;

import com.torbetix.was.mvsa.smartendpointclient.data.HttpProxyData;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

public class ConfigData {
		
	private String token;
	private String websocketProtocol;
	private String gateway;
	private String wsEndpoint;
	private String proxyIpAddress;
	private Integer proxyPort;
	private int socketConnectionTimeoutMs;
	private int socketInactivityTimeoutMinMs;
	private int socketInactivityTimeoutMaxMs;
	private int networkSamplingFrequency;
	private int dseInactivitySeconds;
	private int scannerInactivitySeconds;
	private int maxTunnels;
	private int maxThreads;
	private int memoryDumpThreshold;
	private String activityTracker;
	private URI wsURI;
	private String version;
	private String networkIntefaceName;
	private HttpProxyData httpProxy;
	private int destinationSocketConnectionWindowInMinutes;
	private int destinationSocketFailureThresholdPercentage;
	private int proxyDataReadTimeoutInSeconds;

	/**
	 * These three flags default to true, the same defaults ConfigLoader applies when keys are
	 * absent.
	 */
	private boolean runChannelsOnThreads = true;

	private boolean resolveHostUrls = true;
	private boolean resolveHostGateway = true;
	private List<String> proxyExclusionList = List.of();
	
	public static final String TEST_TOKEN = "MVSA_TEST";
	public static final String TEST_TOKEN_DSE = "MVSA_TEST_DSE";

	/**
	 * Default for dseInactivitySeconds when the key is absent from the properties file.
	 */
	public static final int DSE_INACTIVITIY_SECONDS = 3600;

	/** Constructor */
	public ConfigData() {
		// Created here so getProxy never returns null unless setProxy is given null.
		httpProxy = new HttpProxyData();
	}

	/** get API agent token */
	public String getToken() {
		return token;
	}

	/** set API agent token */
	public void setToken(String token) {
		this.token = token;
	}

	/** returns gateway URL */
	public String getGateway() {
		return gateway;
	}

	/** sets gateway URL */
	public void setGateway(String gateway) {
		this.gateway = gateway;
	}

	/**
	 * Gets the external proxy port number.
	 * 
	 * @return The Integer representation of the proxy port.
	 */
	public Integer getProxyPort() {
		return proxyPort;
	}

	/**
	 * Sets the external proxy port number.
	 * 
	 * @param proxyPort
	 */
	public void setProxyPort(Integer proxyPort) {
		this.proxyPort = proxyPort;
	}

	/**
	 * Gets the external proxy's IP
	 * 
	 * @return The String representation of the proxy's IP address.
	 */
	public String getProxyIpAddress() {
		return proxyIpAddress;
	}

	/**
	 * Sets the external proxy's IP
	 * 
	 * @param proxyIpAddress The proxy IP address to be set.
	 */
	public void setProxyIpAddress(String proxyIpAddress) {
		this.proxyIpAddress = proxyIpAddress;
	}


	/**
	 * Gets the external list of hosts that should not use the proxy.
	 * 
	 * @return The proxy exclusion list or an empty list when not set
	 */
	public List<String> getProxyExclusionList() {
		return proxyExclusionList;
	}

	/**
	 * Sets the external list of hosts that should not use the proxy.
	 * 
	 * @param hostList A comma-delimited list of host names that can include
	 *                 asterisks (*). Where no value is provided (or where the
	 *                 hostList is an empty String), it implies the request should
	 *                 be proxied under all circumstances.
	 */
	public void setProxyExclusionList(String hostList) {		
		// Null yields an empty list, meaning no host is excluded from the proxy.
		if (hostList == null) {
			proxyExclusionList = List.of();
		} else {
			// All spaces are stripped before splitting, so "a.com, b.com" gives ["a.com",
			// "b.com"]. An empty string yields a single empty entry, which matches only an empty
			// host name.
			hostList = hostList.replace(" ", "");
			String[] hostListArray = hostList.split(",");
			// The resulting list is unmodifiable.
			proxyExclusionList = Arrays.stream(hostListArray).toList();
		}
	}

	/**
	 * Returns true on the first matching entry; an empty list always gives false.
	 */
	public boolean matchHostList(List<String> hostList, String host) {

		for (String listedHost : hostList) {
			// Each entry is quoted as a literal and every asterisk reopens the regex as ".*", so
			// "*.example.com" becomes \Q\E.*\Q.example.com\E and matches "api.example.com".
			// matches() requires the whole host to fit, and the comparison is case-sensitive.
			String regex = ("\\Q" + listedHost + "\\E").replace("*", "\\E.*\\Q");
			if (host.matches(regex)) {
				return true;
			}
		}
		
		return false;
	}
	

	/** get websocket protocol wss or ws */
	public String getWebsocketProtocol() {
		return websocketProtocol;
	}

	/** set websocket protocol wss or ws */
	public void setWebsocketProtocol(String websocketProtocol) {
		this.websocketProtocol = websocketProtocol;
	}

	/** get websocket endpoint ex: /api/wsendpoint */
	public String getWsEndpoint() {
		return wsEndpoint;
	}

	/** set websocket endpoint ex: /api/wsendpoint */
	public void setWsEndpoint(String wsEndpoint) {
		this.wsEndpoint = wsEndpoint;
	}

	/** sets URI for WS with protocol, URL and endpoint */
	public void setWsURI(URI wsURI) {
		this.wsURI = wsURI;
	}

	/** get URI for WS with protocol, URL and endpoint */
	public URI getWsURI() {
		return this.wsURI;
	}

	/**
	 * Both test tokens count as test mode; only the DSE token also counts for isDSETest.
	 */
	public boolean isTest() {
		return (TEST_TOKEN.equals(token) || TEST_TOKEN_DSE.equals(token));
	}

	public boolean isDSETest() {
		return TEST_TOKEN_DSE.equals(token);
	}


	public int getSocketConnectionTimeoutMs() {
		return socketConnectionTimeoutMs;
	}

	public void setSocketConnectionTimeoutMs(int socketConnectionTimeoutMs) {
		this.socketConnectionTimeoutMs = socketConnectionTimeoutMs;
	}

	public int getSocketInactivityTimeoutMinMs() {
		return socketInactivityTimeoutMinMs;
	}

	public void setSocketInactivityTimeoutMinMs(int socketInactivityTimeoutMs) {
		this.socketInactivityTimeoutMinMs = socketInactivityTimeoutMs;
	}

	public int getSocketInactivityTimeoutMaxMs() {
		return socketInactivityTimeoutMaxMs;
	}

	public void setSocketInactivityTimeoutMaxMs(int socketInactivityTimeoutMs) {
		this.socketInactivityTimeoutMaxMs = socketInactivityTimeoutMs;
	}

	public void setActivityTracker(String activityTracker) {
		this.activityTracker = activityTracker;
	}

	public String getActivityTracker() {
		return activityTracker;
	}

	public void setNetworkSamplingFrequency(int networkSamplingFrequency) {
		this.networkSamplingFrequency = networkSamplingFrequency;
	}

	public int getNetworkSamplingFrequency() {
		return networkSamplingFrequency;
	}

	public int getDseInactivitySeconds() {
		return dseInactivitySeconds;
	}

	public void setDseInactivitySeconds(int dseInactivitySeconds) {
		this.dseInactivitySeconds = dseInactivitySeconds;
	}

	public int getScannerInactivitySeconds() {
		return scannerInactivitySeconds;
	}

	public int getMaxTunnels() {
		return maxTunnels;
	}

	public void setMaxTunnels(int maxTunnels) {
		this.maxTunnels = maxTunnels;
	}

	public int getMaxThreads() {
		return maxThreads;
	}

	public void setMaxThreads(int maxThreads) {
		this.maxThreads = maxThreads;
	}

	public boolean isRunChannelsOnThreads() {
		return runChannelsOnThreads;
	}

	public void setRunChannelsOnThreads(boolean runChannelsOnThreads) {
		this.runChannelsOnThreads = runChannelsOnThreads;
	}

	
	public void setScannerInactivitySeconds(int scannerInactivitySeconds) {
		this.scannerInactivitySeconds = scannerInactivitySeconds;
	}

	/**
	 * This method determines whether or not MVSA should use an external network proxy. 
	 * @return true or false.
	 */
	public boolean useExternalProxy() {
		// A proxy is used only when the port is set and not -1 and the address is non-empty;
		// ConfigLoader's defaults of -1 and "" mean no proxy.
		return (this.getProxyPort() != null && this.getProxyPort() != -1) && (this.getProxyIpAddress()!=null && !this.getProxyIpAddress().isEmpty());
	}
	
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setProxy(HttpProxyData httpProxyHandler) {
		httpProxy = httpProxyHandler;
	}

	public HttpProxyData getProxy() {
		return httpProxy;
	}

	public String getNetworkIntefaceName() {
		return networkIntefaceName;
	}

	public void setNetworkIntefaceName(String networkIntefaceName) {
		this.networkIntefaceName = networkIntefaceName;
	}


	public boolean isResolveHostGateway() {
		return resolveHostGateway;
	}

	public void setResolveHostGateway(boolean resolveHostGateway) {
		this.resolveHostGateway = resolveHostGateway;
	}

	public boolean isResolveHostUrls() {
		return resolveHostUrls;
	}

	public void setResolveHostUrls(boolean resolveHostUrls) {
		this.resolveHostUrls = resolveHostUrls;
	}

	public int getMemoryDumpThreshold() {
		return memoryDumpThreshold;
	}

	public void setMemoryDumpThreshold(int memoryDumpThreshold) {
		this.memoryDumpThreshold = memoryDumpThreshold;
	}

	public int getDestinationSocketConnectionWindowInMinutes() {
		return destinationSocketConnectionWindowInMinutes;
	}

	public void setDestinationSocketConnectionWindowInMinutes(int destinationSocketConnectionWindowInMinutes) {
		this.destinationSocketConnectionWindowInMinutes = destinationSocketConnectionWindowInMinutes;
	}

	public int getDestinationSocketFailureThresholdPercentage() {
		return destinationSocketFailureThresholdPercentage;
	}

	public void setDestinationSocketFailureThresholdPercentage(int destinationSocketFailureThresholdPercentage) {
		this.destinationSocketFailureThresholdPercentage = destinationSocketFailureThresholdPercentage;
	}

	public int getProxyDataReadTimeoutInSeconds() {
		return proxyDataReadTimeoutInSeconds;
	}

	public void setProxyDataReadTimeoutInSeconds(int proxyDataBatchReadTimeout) {
		this.proxyDataReadTimeoutInSeconds = proxyDataBatchReadTimeout;
	}
}
