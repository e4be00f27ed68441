/*
 * Runs the endpoint as a process. If there is a first argument, it handles one proxy-credential
 * command and returns. Otherwise it loads the configuration, starts the service and loops on the
 * main thread, opening each batch of requested tunnels. A shutdown hook calls stop, whose stopped
 * flag ends that loop, and then shuts log4j down. The static launcher field is set during start so
 * other code can reach the running instance, for example to run diagnostics.
 */
package com.torbetix.was.mvsa.smartendpointclient.main;

import com.torbetix.security.logging.SecureLogger;
import com.torbetix.was.mvsa.smartendpointclient.config.ConfigData;
import com.torbetix.was.mvsa.smartendpointclient.config.ConfigLoader;
import com.torbetix.was.mvsa.smartendpointclient.config.DiagnosticData;
import com.torbetix.was.mvsa.smartendpointclient.config.VersionData;
import com.torbetix.was.mvsa.smartendpointclient.data.HttpProxyData;
import com.torbetix.was.mvsa.smartendpointclient.data.Tunnel;
import com.torbetix.was.mvsa.smartendpointclient.proxy.ThresholdLoggerFactory;
import com.torbetix.was.mvsa.smartendpointclient.service.SmartEndpointService;
import com.torbetix.was.mvsa.smartendpointclient.service.impl.SmartEndpointServiceImpl;
import com.torbetix.was.mvsa.smartendpointclient.utility.SocketThreadPool;
import com.torbetix.was.mvsa.smartendpointclient.utility.ThreadDumpUtilities;

import java.util.List;

import org.apache.logging.log4j.LogManager;

/**
 * The smart endpoint's start: loads the configuration, starts the endpoint service and opens the
 * tunnels the gateway requests until it is stopped. The command words saveproxy and deleteproxy
 * save or delete the HTTP proxy's credentials instead.
 */
public final class EndpointLauncher {
	private static final SecureLogger LOG = SecureLogger.getLogger(EndpointLauncher.class);

	static final String COMMAND_SAVE_PROXY = "saveproxy";
	static final String COMMAND_DELETE_PROXY = "deleteproxy";

	/**
	 * This is set by start before the service initializes and is null until then, so getLauncher
	 * callers must handle null.
	 */
	private static volatile EndpointLauncher launcher;

	private final ConfigData configData;
	private final SmartEndpointService service;
	/**
	 * It is volatile because the shutdown hook thread writes it while the main thread reads it in
	 * openRequestedTunnels.
	 */
	private volatile boolean stopped = false;

	EndpointLauncher(ConfigData configData) {
		this.configData = configData;
		this.service = new SmartEndpointServiceImpl(configData);
	}

	public static EndpointLauncher getLauncher() {
		return launcher;
	}

	public List<String> runDiagnostics(DiagnosticData diagnosticData) {
		return service.runDiagnostics(diagnosticData);
	}

	public static void main(String[] args) throws Exception {
		// Any argument switches to command mode; only args[0] is read, and any further arguments
		// are ignored.
		if (args.length > 0) {
			runCommand(args[0]);
			return;
		}

		ConfigData configData = loadConfiguration();
		EndpointLauncher endpointLauncher = new EndpointLauncher(configData);
		// The hook is registered before start, so a process stopped during start still reaches
		// service.shutDown. LogManager.shutdown runs after stop so that stop's log lines are still
		// written.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			endpointLauncher.stop();
			LogManager.shutdown();
		}, "shutdown"));
		try {
			endpointLauncher.start();
		} catch (Exception e) {
			LOG.error("Smart Endpoint failed to start", e);
			// Exit code 1 marks a failed start, distinct from the 2 that runCommand uses for an
			// unknown command.
			System.exit(1);
		}
		endpointLauncher.openRequestedTunnels();
	}

	private static void runCommand(String command) throws Exception {
		HttpProxyData proxyData = new HttpProxyData();
		if (COMMAND_SAVE_PROXY.equals(command)) {
			proxyData.initializeProxyData();
			proxyData.provideProxyAuthenticationData();
			proxyData.saveProxyData();
			System.out.println("Saved proxy data for " + proxyData);
		} else if (COMMAND_DELETE_PROXY.equals(command)) {
			proxyData.deleteAuthentication();
			System.out.println("Deleted saved proxy data");
		} else {
			System.out.println("Unknown command: " + command + " (use " + COMMAND_SAVE_PROXY + " or " + COMMAND_DELETE_PROXY + ")");
			System.exit(2);
		}
	}

	/** Configuration, version and saved proxy data, then the services that the tunnels rest on. */
	static ConfigData loadConfiguration() throws Exception {
		ConfigData configData = new ConfigData();
		ConfigLoader.loadConfig(configData);
		VersionData versionData = new VersionData();
		ConfigLoader.loadVersion(versionData);
		configData.setVersion(versionData.getVersion());
		configData.getProxy().loadProxyData();
		ThresholdLoggerFactory.initializeInstance(configData);
		// The pool is sized here, before any tunnel code calls getExecutor, which would otherwise
		// create it at its default size.
		SocketThreadPool.initialize(configData.getMaxThreads());
		LOG.info("Smart Endpoint version {} for gateway {} ({})", configData.getVersion(), configData.getGateway(),
				configData.getProxy().isUseProxy() ? configData.getProxy() : "no proxy");
		return configData;
	}

	/** Starts the endpoint service, and with a test token its local tunnel. */
	void start() throws Exception {
		launcher = this;
		service.initialize();
		service.validate();
		service.initializeProxy();
		// When both flags are set, the DSE test tunnel wins, because the isTest branch is reached
		// only otherwise.
		if (configData.isDSETest()) {
			service.runLocalDSETunnel();
		} else if (configData.isTest()) {
			service.runLocalTunnel();
		}
		LOG.info("Smart Endpoint started");
	}

	/** Opens the tunnels that the gateway requests, until the endpoint is stopped. */
	void openRequestedTunnels() throws Exception {
		while (!stopped) {
			List<Tunnel> tunnels = service.waitForRequestedTunnels();
			// stopped is checked again because waitForRequestedTunnels can return after stop has
			// run; those tunnels are then dropped rather than opened on a shut-down service.
			if (!tunnels.isEmpty() && !stopped) {
				service.openTunnels(tunnels);
			}
		}
	}

	void stop() {
		stopped = true;
		LOG.info("Smart Endpoint stopping");
		// The thread dump is logged after shutDown, so it shows the threads still running once
		// shutDown returns.
		service.shutDown();
		ThreadDumpUtilities.logThreadDump();
	}
}
