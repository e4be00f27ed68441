/*
 * Carries byte traffic between a gateway, over one WebSocket, and local target applications
 * reached through proxy channels, keeping each connection apart by a socket id header on every
 * binary frame. startClient connects, attaches a tunnel, sends an OPEN or DIAGNOSE text command,
 * and waits on a latch that the text handler releases. Each binary frame has its header stripped
 * and goes to the channel for its socket id on the shared SocketThreadPool. A reader task started
 * for each new channel sends replies back with the same header and ends with CLOSE_CODE. Byte
 * counters, per-host ping stats and the tunnel are shared across those threads and logged or
 * reported on close.
 */
package com.torbetix.was.mvsa.smartendpointclient.websocket;

import com.torbetix.security.logging.SecureLogger;
import com.torbetix.was.mvsa.smartendpointclient.config.ConfigData;
import com.torbetix.was.mvsa.smartendpointclient.data.Tunnel;
import com.torbetix.was.mvsa.smartendpointclient.gms.GMSServiceException;
import com.torbetix.was.mvsa.smartendpointclient.proxy.ProxyChannel;
import com.torbetix.was.mvsa.smartendpointclient.proxy.ProxyException;
import com.torbetix.was.mvsa.smartendpointclient.service.GMSService;
import com.torbetix.was.mvsa.smartendpointclient.service.ProxyService;
import com.torbetix.was.mvsa.smartendpointclient.utility.DateConverter;
import com.torbetix.was.mvsa.smartendpointclient.utility.SocketThreadPool;
import com.torbetix.was.mvsa.smartendpointclient.utility.SocketUtil;
import com.torbetix.was.mvsa.smartendpointclient.utility.StatisticalDataAggregator;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.SocketFactory;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

public class SmartEndpointSocketClient extends WebSocketClient {

	private static final SecureLogger LOG = SecureLogger.getLogger(SmartEndpointSocketClient.class);
	/**
	 * Four-byte marker sent under a socket id to tell the gateway that socket's channel is
	 * finished; sent when a reader ends and when a channel cannot be created.
	 */
	static final byte[] CLOSE_CODE = {(byte)0xee,(byte)0xee,(byte)0xee,(byte)0xee};
	/**
	 * Read buffer for target replies, so each frame sent back to the gateway carries at most 1024
	 * payload bytes.
	 */
	private static final int SEND_BUFFER_SIZE = 1024;
	public static final String CMD_OPEN = "OPEN";
	public static final String CMD_OPENED = "OPENED";
	public static final String CMD_DIAGNOSE = "DIAGNOSE";
	/**
	 * addPingStat stops once the map holds more than this many hosts; the check runs before the
	 * put, so the map can reach 1001 entries.
	 */
	private static final int MAX_TRACKED_PING_STATS = 1000;
	private static final long STATS_INTERVAL_MS = 60000L;
	/**
	 * Used in seconds both for the connect wait and for the wait for the gateway's reply to the
	 * tunnel command.
	 */
	private static final long TUNNEL_CONNECTION_TIMEOUT_SEC = 180;

	/**
	 * Counted down by every text message, not only OPENED, so startClient's wait also ends on
	 * DIAGNOSE or an unknown command.
	 */
	private final CountDownLatch tunnelPortLatch = new CountDownLatch(1);
	/**
	 * Set in startClient before the command is sent and read by pool threads; it is cleared when
	 * OPENED cannot be recorded or an unknown command arrives, which is why most uses check it for
	 * null.
	 */
	private Tunnel tunnel;
	private final GMSService gmsService;
	private final ProxyService proxyService;
	private final ConfigData configData;

	private final AtomicLong totalBytesSent = new AtomicLong();
	/**
	 * Counts every payload byte passed to sendToGateway, close markers included.
	 */
	private final AtomicLong totalBytesReceived = new AtomicLong();
	private final Map<String, StatisticalDataAggregator> pingStats;
	/**
	 * Starts at zero, so the first binary message only sets it and logs nothing.
	 */
	private long lastStatsTime;
	/**
	 * Updated only when non-empty data is sent to a target application.
	 */
	private Instant lastActivityTime;

	private ServerSocket serverSocket;
	private DiagnosticClient diagnosticClient;

	/**
	 * Private; instances are built only by makeWebsocketConnection.
	 */
	private SmartEndpointSocketClient(URI serverURI, GMSService gmsService, ProxyService proxyService, ConfigData configData) {
		super(serverURI);
		this.proxyService = proxyService;
        this.gmsService = gmsService;
        this.configData = configData;
        this.lastActivityTime = Instant.now();
        this.pingStats = new ConcurrentHashMap<>();
    }

	@Override
	public void onOpen(ServerHandshake handshakedata) {
		LOG.info("Websocket connection opened to {}", uri);
		LOG.info("Opening gateway connection with handshake status: {} and status message {}", handshakedata.getHttpStatus(), handshakedata.getHttpStatusMessage());
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
		String message = remote ? "Websocket connection closed by remote." : "Websocket connection closed by client.";
		LOG.info(message);
		logOnClose(code, reason);

		// Normal closes, and closes before a tunnel is attached, need no further handling.
		if(tunnel != null && code != CloseFrame.NORMAL){
			LOG.info("Socket closed with exception. Exit code: {} Reason: {}", code, reason);
			// On an abnormal close only the retry count and flag are changed; this method does not
			// reconnect.
			if(code == CloseFrame.ABNORMAL_CLOSE){
				//Lets try to reopen the tunnel
				tunnel.setRetryCount(tunnel.getRetryCount() + 1);
				tunnel.setRetry(true);
				LOG.info("Retrying: {}", tunnel.getRetryCount());
			} else {
				// Any other non-normal code ends the tunnel: end time and a reason carrying the
				// code are reported, and close still runs if the report fails.
				LOG.warn("Failed to reestablish connection for the tunnel: {}", tunnel.getRef_id());
				tunnel.setRetry(false);
				tunnel.setActualEndTs(DateConverter.convertToRFC1123String(Instant.now()));
				tunnel.setReason(String.format(Tunnel.REASON_SERVER_EXCEPTION, code));
				try {
					this.gmsService.updateTunnel(tunnel);
				} catch (GMSServiceException e) {
					LOG.warn("Failed to update tunnel:"+tunnel, e);
				}
				close();
			}
		}
	}

	private static void logOnClose(int statusCode, String reason) {
		if(statusCode == CloseFrame.NORMAL){
			LOG.debug("Socket closed. Exit code: {} Reason: Socket Closed normally.", statusCode);
		}else {
			LOG.debug("Socket closed. Exit code: {} Reason: {}", statusCode, reason);
		}
	}

	@Override
	public void close(){
		LOG.info("Closing gateway connection: {}", uri);
		// The socket is closed first; a missing or local tunnel then skips channel cleanup and
		// stats logging.
		super.close();
		if(tunnel == null || Tunnel.TYPE_LOCAL.equals(tunnel.getTunnelType())){
			return;
		}

		final String tunnelId = tunnel.getRef_id();
		proxyService.removeChannelsForTunnel(tunnelId);

		// Diagnostic tunnels skip the byte totals but still log their ping stats below.
		if(!Tunnel.TYPE_DIAGNOSTIC.equals(tunnel.getTunnelType())){
			LOG.info("Tunnel {} usage stats: {} bytes sent; {} bytes received", tunnelId, totalBytesSent,totalBytesReceived);
			LOG.info("Tunnel {} Performance stats:", tunnelId);
		}

		for (Map.Entry<String, StatisticalDataAggregator> entry : pingStats.entrySet()) {
			LOG.info("Host: {} Data: {}", entry.getKey(), entry.getValue());
		}
	}

	@Override
	public void onMessage(String message) {
		if(message.startsWith(CMD_OPENED)) {
			// Local and diagnostic tunnels are not reported; for others the end time is cleared
			// and the start time set, and a failed report drops the tunnel.
			if(tunnel != null && !Tunnel.TYPE_LOCAL.equals(tunnel.getTunnelType()) && !Tunnel.TYPE_DIAGNOSTIC.equals(tunnel.getTunnelType())) {
				LOG.debug("Opening tunnel: {}", tunnel.getRef_id());
				tunnel.setActualEndTs(null);
				tunnel.setActualStartTs(DateConverter.convertToRFC1123String(Instant.now()));
				try {
					gmsService.updateTunnel(tunnel);
				} catch (GMSServiceException e) {
					LOG.warn("Failed to open tunnel:"+tunnel, e);
					tunnel = null;
				}
			}
		} else if (message.startsWith(CMD_DIAGNOSE)){
			// Everything after the first comma is passed on; with no comma, indexOf gives -1 and
			// the whole message is passed. Before a diagnostic client is set there is no one to
			// pass it to.
			String diagnoseStr = message.substring(message.indexOf(",")+1);
			if (this.diagnosticClient != null) {
				this.diagnosticClient.handleMessage(diagnoseStr);
			}
		} else {
			LOG.warn("Unknown command from the server: {}", message);
			tunnel = null;
		}

		tunnelPortLatch.countDown();
	}

	@Override
	public void onMessage(ByteBuffer message) {
		// The socket id is read before removeSocketHeader, and only the stripped payload goes to
		// the channel.
		Integer socketId = SocketUtil.getSocketHeader(message);

		ByteBuffer stripped = SocketUtil.removeSocketHeader(message);

		ProxyChannel channel;
		try {
			// Whether a reader is started depends on isNew() of the returned channel; if creation
			// fails the close marker tells the gateway to drop this socket id.
			channel = proxyService.createChannel(tunnel.getRef_id(), socketId, tunnel.isDSE());
		} catch (ProxyException e) {
			LOG.warn("Failed to create a channel:"+socketId, e);
			sendToGateway(CLOSE_CODE, CLOSE_CODE.length, socketId);
			return;
		}

		long timeNow = System.currentTimeMillis();
		// Logs at most once per 60 s; for example, with lastStatsTime at 0 the first message only
		// records the time, and a message 61000 ms later logs.
		if(timeNow - lastStatsTime > STATS_INTERVAL_MS) {
			if(tunnel != null && lastStatsTime != 0L) {
				LOG.debug("Successes:{} Receive Errors:{} Send Errors:{}", tunnel.getSuccessCount(), tunnel.getErrorReceivedCount(), tunnel.getErrorSentCount());
			}

			lastStatsTime = timeNow;
		}
		// Sending happens on a pool thread, so the WebSocket callback returns without waiting on
		// the target.
		proxyDataOnThread(channel, socketId, stripped);
	}

	private void proxyDataOnThread(final ProxyChannel channel, final Integer socketId, final ByteBuffer requestContent) {
		SocketThreadPool.getExecutor().submit(() -> handleProxyingDataWithTargetApplication(channel, socketId, requestContent));
	}

	private void handleProxyingDataWithTargetApplication(final ProxyChannel channel, final Integer socketId, final ByteBuffer requestContent) {
		try {
			// The reader is started before the first send, so replies are consumed as soon as they
			// arrive.
			if(channel.isNew()) {
				startReadingProxyedData(channel, socketId);
			}
            proxyDataToTargetApplication(channel, requestContent);
		} catch (ProxyException e) {
			LOG.debug("Error sending data to target application for socketId: " + socketId, e);
			if (tunnel != null) {
				tunnel.incrementErrorSent();
			}
			try {
				channel.close();
			} catch (ProxyException ex) {
				LOG.debug("Failed to close channel:"+channel.getId(), ex);
			}
		}
	}

	private void startReadingProxyedData(final ProxyChannel channel, final Integer socketId) {
		SocketThreadPool.getExecutor().submit(() -> {
			Thread.currentThread().setName("SendToChannel-"+channel.getHost()+"-"+channel.getId()+"-thread");
			byte[] bytes = new byte[SEND_BUFFER_SIZE];
			int count;
			int totalSent = 0;
			try {
				// Reading stops when receive returns zero or less; each chunk is framed with the
				// socket id and sent.
				while((count = channel.receive(bytes)) > 0){
					sendToGateway(bytes, count, socketId);
					totalSent += count;
				}
				if(tunnel != null) {
					tunnel.incrementSuccess();
				}
			} catch (Exception e) {
				LOG.debug("Error getting target application data: " + socketId, e);
				if(tunnel != null) {
					tunnel.incrementErrorReceived();
				}
			} finally {
				LOG.debug("Sent total back to the gateway: {} bytes from channel: {}", totalSent, socketId);

				try {
					channel.close();
				} catch (ProxyException e) {
					LOG.debug("Failed to close channel:"+channel.getId(), e);
				}

				sendToGateway(CLOSE_CODE, CLOSE_CODE.length, socketId);
				if(tunnel != null) {
					// Integer division by 1000: 2500 bytes adds 2 and anything under 1000 adds 0.
					tunnel.addTotalKbProcessed(totalSent / 1000);
				}
				addPingStat(channel.getHost(), channel.getPingTimeMs());
				this.proxyService.removeChannel(socketId);
			}
		});
	}

	private void proxyDataToTargetApplication(ProxyChannel channel, ByteBuffer requestContent) throws ProxyException {
		// Counts the whole backing array length, not remaining(), and needs an array-backed
		// buffer.
		long bytesSent = requestContent.array().length;
		if(bytesSent > 0L){
			lastActivityTime = Instant.now();
			// addAndGet equals this amount only when the total was zero, so the log fires once:
			// 500 gives 500 and logs, a later 300 gives 800 and does not.
			if(totalBytesSent.addAndGet(bytesSent) == bytesSent){
				LOG.info("Started sending data through the tunnel: {}", tunnel != null ? tunnel.getRef_id(): "base");
			}
		}
		channel.send(requestContent.array());
	}

	/**
	 * Accepts one local connection per call and forwards each chunk it reads to the tunnel channel
	 * channelId; a new channel gets a reader that writes replies back to the local socket. Needs
	 * tunnel to be set.
	 */
	int openDiagnosticSocket(int channelId) throws Exception {
		if(serverSocket == null || serverSocket.isClosed()) {
			// Port 0 lets the system pick a free port, which is returned for the local side to
			// connect to; an open server socket is reused.
			serverSocket = new ServerSocket(0);
		}
		SocketThreadPool.getExecutor().submit(() -> {
			try {
				Socket clientSocket = serverSocket.accept();
				InputStream in = clientSocket.getInputStream();
				byte[] bytes = new byte[1024*10];
                int count;
				while ((count = in.read(bytes)) > 0) {
					// Copied to an exact-size array because channel.send takes the whole array.
					byte[] bytesRead = new byte[count];
					System.arraycopy(bytes, 0, bytesRead, 0, count);
					final ProxyChannel channel = this.proxyService.createChannel(tunnel.getRef_id(), channelId, false);
					try {
						if (channel.isNew()) {
							SocketThreadPool.getExecutor().submit(() -> {
								byte[] receivedBytes = new byte[SEND_BUFFER_SIZE];
                                int receivedCount;
                                try {
									while ((receivedCount = channel.receive(receivedBytes)) > 0) {
										byte[] sendBack = new byte[receivedCount];
										System.arraycopy(receivedBytes, 0, sendBack, 0, receivedCount);
										clientSocket.getOutputStream().write(sendBack);
									}
								} catch (Exception e) {
									LOG.info("Error receiving diagnostic socket data", e);
								} finally {
									try {
										channel.close();
										// Closing the socket's input stream also closes the
										// socket, which ends the outer read loop with an exception
										// logged at debug.
										in.close();
									} catch (Exception ignore) {
									}
								}
							});
						}
						channel.send(bytesRead);
					} catch (ProxyException e) {
						LOG.error("Exception while sending diagnostic data", e);
						try {
							channel.close();
							in.close();
						} catch (Exception ignore) {
						}
					}
				}
				clientSocket.close();
			} catch (Exception e) {
				LOG.debug("Diagnostic socket ended", e);
			}
		});
		return serverSocket.getLocalPort();
	}

	void closeDiagnosticSocket() throws Exception {
		// Expects openDiagnosticSocket to have run, since both tunnel and serverSocket are
		// dereferenced.
		this.proxyService.removeChannelsForTunnel(tunnel.getRef_id());
		serverSocket.close();
	}

	/**
	 * Synchronized so the get, create and put for one host cannot lose samples between reader
	 * threads.
	 */
	private synchronized void addPingStat(String host, Long pingTimeInMs){
		if (pingTimeInMs == null || host == null){
			return;
		}

		// The limit counts hosts, but once passed no sample is added even for hosts already
		// tracked.
		if(pingStats.size() > MAX_TRACKED_PING_STATS) {
			LOG.debug("Stopped tracking ping performance. Tracking limit reached");
			return;
		}

		StatisticalDataAggregator pingData = pingStats.get(host);
		if(pingData == null){
			pingData = new StatisticalDataAggregator("ms");
		}
		pingData.addSample(pingTimeInMs);
		pingStats.put(host, pingData);

		// A frequency of 0 turns logging off; with 50, stats log on the 50th, 100th and later
		// multiples.
		if(configData.getNetworkSamplingFrequency() != 0 && pingData.getCount() % configData.getNetworkSamplingFrequency() == 0){
			LOG.debug("Network performance stats for host {} : {}", host, pingData);
		}
	}

	void sendToGateway(byte[] bytes, int count, int socketId){
		try {
			// The header takes the socket id; count bytes from the start of the array are framed.
			ByteBuffer bb = SocketUtil.addSocketHeader(ByteBuffer.wrap(bytes, 0, count), socketId);
			totalBytesReceived.addAndGet(count);
			send(bb);
		}catch(Exception e) {
			LOG.info("Error sending data back to the gateway.", e);
			LOG.info("Was unable to send {} bytes to the gateway", count);
			// Rethrown so a reader loop ends and goes to its finally block.
			throw e;
		}
	}

	public Instant getLastActivityTime() {
		return lastActivityTime;
	}

	@Override
	public void onError(Exception ex){
		LOG.error("Error in websocket client", ex);
	}

	private void setTunnel(Tunnel tunnel){
		this.tunnel = tunnel;
	}

 	public void setDiagnosticClient(DiagnosticClient dc){
		this.diagnosticClient = dc;
	}

    /**
     * Opens and at once closes a connection to prove the gateway is reachable, throwing the
     * connect exception or a generic one if no open client came back.
     */
    public static void verifyClient(ConfigData configData, GMSService gmsService, ProxyService proxyService) throws Exception {
		Exception ex = null;
    	try{
			SmartEndpointSocketClient client = makeWebsocketConnection(configData, gmsService, proxyService);
			if(client != null){
				client.close();
				return;
			}
		} catch (Exception e){
    		ex = e;
		}

		if (ex == null) {
			ex = new Exception("Failed to make websocket connection to gateway");
		}
		throw ex;
	}

    /**
     * Returns a client ready for traffic, or null after closing it on any failed step: connect,
     * attach tunnel, send command, await reply.
     */
    public static SmartEndpointSocketClient startClient(ConfigData configData, Tunnel tunnel, GMSService gmsService, ProxyService proxyService) {
        SmartEndpointSocketClient client = makeWebsocketConnection(configData, gmsService, proxyService);
        if(client == null){
            LOG.warn("Unable to continue.  Client is null.");
            return null;
        }

        LOG.debug("Sending tunnel request");
        client.setTunnel(tunnel);
        // The tunnel is set before this check, so a null tunnel leaves the open client without a
        // tunnel, and it is closed.
        if(tunnel == null){
            LOG.warn("Unable to continue.  Tunnel is null.");
            client.close();
            return null;
        }

        try {
            // Diagnostic tunnels send DIAGNOSE with fixed ",0,0"; others send an OPEN built by the
            // GMS service for the tunnel ref id.
            String cmd = Tunnel.TYPE_DIAGNOSTIC.equals(tunnel.getTunnelType()) ? CMD_DIAGNOSE + ",0,0" : gmsService.buildAuthenticatedWebsocketCommand(CMD_OPEN, tunnel.getRef_id());
            client.send(cmd);
        } catch (GMSServiceException e){
            LOG.warn("Unable to send authenticated OPEN command through tunnel.", e);
            client.close();
            return null;
        }

        try {
            // Waits up to 180 s for any text reply.
            boolean isConnected = client.tunnelPortLatch.await(TUNNEL_CONNECTION_TIMEOUT_SEC, TimeUnit.SECONDS);
            if(!isConnected){
                LOG.warn("Did not receive response from gateway");
                client.close();
                return null;
            }
            LOG.debug("Websocket tunnel ready");
            return client;
        } catch (InterruptedException e) {
            LOG.warn("Websocket tunnel wait interrupted", e);
            // Restores the interrupt flag before giving up.
            Thread.currentThread().interrupt();
            client.close();
            return null;
        }
	}

	private static SmartEndpointSocketClient makeWebsocketConnection(ConfigData configData, GMSService gmsService, ProxyService proxyService) {
		URI uri = configData.getWsURI();
		SmartEndpointSocketClient client = new SmartEndpointSocketClient(uri, gmsService, proxyService, configData);
		LOG.info("Turning off the ping/pong on the endpoint socket");
		// 0 turns off the library's lost-connection ping checks.
		client.setConnectionLostTimeout(0);
		Proxy proxy = Proxy.NO_PROXY;
		if(configData.getProxy().isUseProxy()) {
			SocketAddress proxyAddress = new InetSocketAddress(configData.getProxy().getProxyHost(), configData.getProxy().getProxyPort());
			proxy = new Proxy(Proxy.Type.HTTP, proxyAddress);
			LOG.debug("Sockets client is running using proxy:" + proxy);
		}

		// Either the library connects through the proxy itself, or socket creation is given to
		// EndpointSocketFactory with the proxy, the URI host and port 443.
		if(configData.isResolveHostGateway()) {
			client.setProxy(proxy);
		} else {
			LOG.debug("Endpoint will not resolve gateway hostname");
			SocketFactory factory = new EndpointSocketFactory(proxy, uri.getHost(), 443);
			client.setSocketFactory(factory);
		}

		// connectBlocking runs on its own thread so it can be bounded by the 180 s wait;
		// shutdownNow interrupts it if still running.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Callable<Void> task = () -> {
			client.connectBlocking();
			return null;
		};
		Future<Void> future = executor.submit(task);

		try{
			future.get(TUNNEL_CONNECTION_TIMEOUT_SEC, TimeUnit.SECONDS);
		} catch(InterruptedException | ExecutionException | TimeoutException e){
			LOG.warn("Websockets connection failed", e);
		}

		executor.shutdownNow();

		// Success is judged by isOpen, not by whether the wait threw.
		if(!client.isOpen()){
			LOG.warn("Could not connect to gateway");
			return null;
		}
		return client;
	}
}
