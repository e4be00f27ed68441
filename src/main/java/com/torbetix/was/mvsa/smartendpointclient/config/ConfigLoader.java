/*
 * Loads the agent's settings from a properties file into a ConfigData, and the version from a
 * second file into a VersionData. Each file is read from the "config" folder under the working
 * directory when possible, or else from the classpath. loadConfig copies each key with its default
 * into ConfigData. It also fills the shared diagnostic defaults in DiagnosticData, and it builds
 * the websocket URI last because that URI depends on values set just above.
 */
package com.torbetix.was.mvsa.smartendpointclient.config;

import com.torbetix.security.logging.SecureLogger;

import java.io.File;
import java.net.URI;
import java.net.URL;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.fluent.Configurations;
import org.apache.commons.configuration2.ex.ConfigurationException;

public class ConfigLoader {
	private static final SecureLogger LOG = SecureLogger.getLogger(ConfigLoader.class);

	private static final String DEFAULT_FILENAME_CONFIG = "application.properties";
	private static final String DEFAULT_FILENAME_VERSION = "info.properties";

	/**
	 *  Reads application.properties, sets ConfigData instance
	 * @param cd
	 * @throws Exception
	 */
	public static void loadConfig(ConfigData cd) throws Exception {

		PropertiesConfiguration configProperties = ConfigLoader.loadProperties(DEFAULT_FILENAME_CONFIG);

    	cd.setToken(configProperties.getString("token"));
		cd.setWebsocketProtocol(configProperties.getString("websocketProtocol", "wss"));
		cd.setGateway(configProperties.getString("gateway"));
		cd.setWsEndpoint(configProperties.getString("wsendpoint", ""));
		cd.setProxyIpAddress(configProperties.getString("proxyIpAddress", ""));
		// The default of -1 means useExternalProxy in ConfigData returns false when no port is
		// configured.
		cd.setProxyPort(configProperties.getInt("proxyPort", -1));
		cd.setSocketConnectionTimeoutMs(configProperties.getInt("socketConnectionTimeoutMs", 10000));
		cd.setSocketInactivityTimeoutMinMs(configProperties.getInt("socketInactivityTimeoutMinMs", 3000));
		cd.setSocketInactivityTimeoutMaxMs(configProperties.getInt("socketInactivityTimeoutMaxMs", 60000));
		cd.setNetworkSamplingFrequency(configProperties.getInt("networkSamplingFrequency", 20));
		cd.setDseInactivitySeconds(configProperties.getInt("dseInactivitySeconds", ConfigData.DSE_INACTIVITIY_SECONDS));
		cd.setScannerInactivitySeconds(configProperties.getInt("scannerInactivitySeconds", 86400));
		cd.setActivityTracker(configProperties.getString("activityTrackerEnabled", null));
		cd.setMaxTunnels(configProperties.getInt("maxTunnels", 100));
		cd.setMaxThreads(configProperties.getInt("maxThreads", 1000));
		cd.setResolveHostUrls(configProperties.getBoolean("resolveHostUrls",true));
		cd.setResolveHostGateway(configProperties.getBoolean("resolveHostGateway",true));		
		cd.setNetworkIntefaceName(configProperties.getString("networkInterfaceName", null));
		cd.setRunChannelsOnThreads(configProperties.getBoolean("runChannelsOnThreads",true));
		cd.setMemoryDumpThreshold(configProperties.getInt("memoryDumpThreshold", 0));
		cd.setDestinationSocketConnectionWindowInMinutes(configProperties.getInt("destinationSocketConnectionWindowInMinutes",5));
		cd.setDestinationSocketFailureThresholdPercentage(configProperties.getInt("destinationSocketFailureThresholdPercentage",10));
		cd.setProxyDataReadTimeoutInSeconds(configProperties.getInt("proxyDataReadTimeoutInSeconds",60));
		// A missing key passes null, which leaves the exclusion list empty, so every host is
		// proxied.
		cd.setProxyExclusionList(configProperties.getString("proxyExclusionList", null));

		// If proxyGatewayOnly holds a value that can't be read as a boolean, the lookup throws and
		// the setting falls back to false instead of stopping the load.
		try {
			cd.getProxy().setProxyGatewayOnly(configProperties.getBoolean("proxyGatewayOnly", false));	
		} catch (Exception e) {
			cd.getProxy().setProxyGatewayOnly(false);
		}		
		
		// Fills the static defaults that DiagnosticData.initialize copies, so this must run before
		// initialize for the file values to take effect; diagnosticUrl has no default.
		DiagnosticData.initDefaultDiagnosticData(configProperties.getString("diagnosticUrl"), configProperties.getInt("diagnosticUrlBatchCount", 10), configProperties.getInt("diagnosticBatchCount",10), configProperties.getInt("diagnosticBatchSizeKB", 1000), configProperties.getInt("diagnosticUrlThreadCount", 1));		

		URI wsURI = new URI(cd.getWebsocketProtocol() + "://" + cd.getGateway() + cd.getWsEndpoint());
		cd.setWsURI(wsURI);
	}

	/**
	 * Reads info.properties, sets VersionData instance
	 * @param vd VersionData
	 * @throws Exception
	 */
	public static void loadVersion(VersionData vd) throws Exception {

		// Uses the same file-then-classpath lookup as loadConfig.
		PropertiesConfiguration versionProperties = ConfigLoader.loadProperties(DEFAULT_FILENAME_VERSION);
		vd.setVersion(versionProperties.getString("version"));
	}


	/**
	 * If file located in config directory exists, loads this, otherwise
	 * load default file that is a part of jar
	 * @param fileName
	 * @return
	 * @throws ConfigurationException
	 */
    private static PropertiesConfiguration loadProperties(String fileName) throws ConfigurationException {
    	PropertiesConfiguration configProperties = null;
    	Configurations configurations = new Configurations();
		try {
                // The relative path resolves against the process's current working directory, not
                // the jar location.
                File f = new File("config" + File.separator + fileName);
                configProperties = configurations.properties(f);
                LOG.debug("Loaded properties from file:" + f.getAbsolutePath());
            } catch (ConfigurationException e) {
    			URL url = ConfigLoader.class.getResource("/" + fileName);
    			configProperties = configurations.properties(url);
    			LOG.debug("Loaded properties from URL:" + url);
            }
    	return configProperties;
    }
}
