/*
 * Runs one proxy channel that follows a SOCKS5-style handshake: each call to send moves a state
 * machine from greeting to address to first data to plain data. Replies to the handshake and bytes
 * read back from the target are written into a ProxyPipe, and receive drains that pipe on a single
 * virtual-thread executor, waiting at most a configured number of seconds. After the address step
 * the channel either connects to the requested host, or, on a DSE channel asking for the DSE host,
 * treats the first data message as a command that yields a log file, diagnostics or an info text.
 * A task on SocketThreadPool copies the target stream into the pipe and sets the done flag at the
 * end of the stream or on error. initialize must run before send or receive.
 */
package com.torbetix.was.mvsa.smartendpointclient.proxy.embedded;

import com.torbetix.security.logging.SecureLogger;
import com.torbetix.was.mvsa.smartendpointclient.config.ConfigData;
import com.torbetix.was.mvsa.smartendpointclient.config.DiagnosticData;
import com.torbetix.was.mvsa.smartendpointclient.main.EndpointLauncher;
import com.torbetix.was.mvsa.smartendpointclient.proxy.ProxyChannel;
import com.torbetix.was.mvsa.smartendpointclient.proxy.ProxyException;
import com.torbetix.was.mvsa.smartendpointclient.proxy.ThresholdLoggerFactory;
import com.torbetix.was.mvsa.smartendpointclient.proxy.embedded.socks5.AddressHandler;
import com.torbetix.was.mvsa.smartendpointclient.proxy.embedded.socks5.GreetingHandler;
import com.torbetix.was.mvsa.smartendpointclient.proxy.embedded.socks5.ProxyPipe;
import com.torbetix.was.mvsa.smartendpointclient.utility.ByteUtil;
import com.torbetix.was.mvsa.smartendpointclient.utility.SocketThreadPool;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class ProxyChannelEmbedded implements ProxyChannel {
    private static final SecureLogger LOG = SecureLogger.getLogger(ProxyChannelEmbedded.class);

    /**
     * Creates unstarted virtual threads; the executor below starts them when it needs a worker.
     */
    private final ThreadFactory factory = runnable -> Thread.ofVirtual().unstarted(runnable);

    /**
     * A single worker runs receive's pipe reads one at a time, and the Future lets receive stop
     * waiting after the configured timeout.
     */
    private final ExecutorService readFromPipeExecutor = Executors.newSingleThreadExecutor(factory);

    private final ProxyPipe proxyPipe = new ProxyPipe();

    private boolean isNew;

    /**
     * Current handshake step; set to GREETING_MESSAGE by initialize and advanced in the finally
     * blocks of the process methods, so a step that fails still moves the channel on.
     */
    private SocksState socksState;
    private Socket targetApplicationSocket;
    /**
     * Written by the reader task on a pool thread and read by the receive worker, which is why it
     * is volatile as well as guarded by the synchronized accessors.
     */
    private volatile boolean done = false;
    private Integer channelId;

    /**
     * startPingTimeMs is set on each write to the target and cleared when the next chunk comes
     * back; for example a write at 1000 ms and a reply at 1040 ms leave pingTimeMs at 40.
     */
    private Long startPingTimeMs;
    private Long pingTimeMs;
    private String host;
    private boolean isDSEChannel;
    /**
     * Set only when the address handler reports the DSE host and the channel was initialized as
     * DSE.
     */
    private boolean isDSECommand;
    private String tunnelRefId;
    private ConfigData configData;

    /**
     * Must be called before send, because socksState stays null until then and a switch on a null
     * enum throws NullPointerException.
     */
    @Override
    public void initialize(ConfigData config, Integer chId, Integer inactivityTimeoutMs, boolean isDSE) throws ProxyException {
        this.configData = config;
        this.channelId = chId;
        this.isDSEChannel = isDSE;

        proxyPipe.initialize();

        socksState = SocksState.GREETING_MESSAGE;
    }

    /**
     * Closes the target socket only if one was opened and is still open, then closes the pipe.
     */
    @Override
    public void close() throws ProxyException {
        if (targetApplicationSocket != null && !targetApplicationSocket.isClosed()) {
            try {
                targetApplicationSocket.close();
            } catch (IOException e) {
                throw new ProxyException(e);
            }
        }
        proxyPipe.close();
    }

    /*
     Handle the following message flow:

     1. VSP Client sends greeting message
     2. VSP Server (us) replies with greeting message
     3. VSP Client sends data to pass on to host
     4. VSP Server connects to HOST:PORT, and opens a stream to it.  if successful, replies OK otherwise gives error
     5. VSP Client sends all further data through
    */
    @Override
    public void send(byte[] bytes) throws ProxyException {

        // Once the pipe is closed, incoming bytes are dropped and only logged at debug level.
        if (proxyPipe.isClosed()) {
            LOG.debug("Byte data ignored: channel already closed " + ByteUtil.makePrintableString(bytes));
            return;
        }

        try {
            // Each call handles exactly one message; in FIRST_DATA_MESSAGE the same bytes both
            // start the reader and are forwarded to the target.
            switch (socksState) {
                case GREETING_MESSAGE:
                    LOG.info("Processing Greeting Message for channel: {}", channelId);
                    processGreetingMessage(bytes);
                    break;
                case ADDRESS_MESSAGE:
                    LOG.info("Processing Address Message for channel: {}", channelId);
                    processAddressMessage(bytes);
                    break;
                case FIRST_DATA_MESSAGE:
                    LOG.info("Processing First data Message for channel: {}", channelId);
                    processFirstDataMessage(bytes);
                    processDataMessage(bytes);
                    break;
                case DATA_MESSAGE:
                    LOG.info("Processing Data Message for channel: {}", channelId);
                    processDataMessage(bytes);
                    break;
                default:
                    break;
            }
        } catch (ProxyException e) {
            // The failing step has already written its reply to the pipe in its finally block; the
            // pipe is flushed before the exception goes to the caller.
            proxyPipe.flush();
            throw e;
        }
    }

    /**
     * The handler's response is written even when handle throws, and the state moves to
     * ADDRESS_MESSAGE in either case.
     */
    private void processGreetingMessage(byte[] bytes) throws ProxyException {
        GreetingHandler handler = new GreetingHandler();
        try {
            handler.handle(bytes);
        } finally {
            this.sendBack(handler.makeResponse());
            socksState = SocksState.ADDRESS_MESSAGE;
        }
    }

    /**
     * Resolves the requested address and either flags a DSE command or opens the target socket;
     * the handler builds the reply for both success and failure.
     */
    private void processAddressMessage(byte[] bytes) throws ProxyException {
        AddressHandler handler = new AddressHandler(configData);

        try {
            handler.handle(bytes);

            //check for DSE, only allow it if this is an actual DSE channel,
            //so if a non-DSE channel tries a DSE address, it gets treated as any other address
            if(handler.isDseHost() && isDSEChannel){
                isDSECommand = true;
            }
            else {
                host = handler.getRequestedHost();
                LOG.debug("Requested connection to host: {} on channel {}", host, channelId);
                // If connect throws, targetApplicationSocket keeps its earlier value, which is
                // null on a fresh channel, and that value is what reportFailure receives.
                targetApplicationSocket = handler.connect();
                ThresholdLoggerFactory.getInstance().reportSuccess(targetApplicationSocket);
            }
        } catch (ProxyException e) {
                ThresholdLoggerFactory.getInstance().reportFailure(targetApplicationSocket);
            LOG.debug("Error response for channel: {} host: {} from handler {} Request received: {}",channelId, (host != null) ? host : "n/a", handler, ByteUtil.makePrintableString(bytes));
            throw e;
        } finally {
            this.sendBack(handler.makeResponse());
            // The state moves on even after a failure; with no socket and no DSE flag, the next
            // message then starts no reader and is not forwarded.
            socksState = SocksState.FIRST_DATA_MESSAGE;
        }
    }

    /**
     * The reader task starts only with the first data message, not at connect time.
     */
    private void processFirstDataMessage(byte[] bytes) throws ProxyException {
        try {
            if (targetApplicationSocket != null && !targetApplicationSocket.isClosed()) {
                LOG.debug("Opened target application socket to {} for channel {}", targetApplicationSocket.getInetAddress(), channelId);
                launchTargetApplicationLoader(targetApplicationSocket.getInputStream());
            }
            else if (isDSECommand) {
                handleDSECommand(bytes);
            }
        } catch (Exception e) {
            throw new ProxyException(e);
        } finally {
            socksState = SocksState.DATA_MESSAGE;
        }
    }

    /**
     * No reader is started when the command is unknown or asks for an invalid log file, because
     * the input stream is then null.
     */
    private void handleDSECommand(byte[] bytes) throws Exception {

        InputStream inputStream = getDSEInputStream(bytes, configData);

        if (inputStream != null) {
            launchTargetApplicationLoader(inputStream);
        }
    }

    /**
     * Chooses the stream by command name; the info command needs configData, while the logs and
     * diagnostics commands use only the command itself.
     */
    private static InputStream getDSEInputStream(byte[] bytes, ConfigData configData) throws Exception {

        DSECommand command = DSECommandUtil.getCommand(bytes);

        if (DSECommand.COMMAND_LOGS.equals(command.getName())) {
            return buildLogsInputStream(command);
        } else if (DSECommand.COMMAND_DIAGNOSTICS.equals(command.getName())) {
            return buildDiagnosticsInputStream(command);
        } else if (DSECommand.COMMAND_INFO.equals(command.getName())) {
            return buildInfoInputStream(configData);
        } else {
            return null;
        }
    }

    /**
     * The parameter is mapped to a file name by DSECommandUtil; a null name gives a null stream
     * instead of an error.
     */
    private static InputStream buildLogsInputStream(DSECommand command) throws IOException {
        String logCount = command.getParameter();
        String logFileName = DSECommandUtil.getLogFileName(logCount);

        if (logFileName == null) {
            LOG.info("Invalid log file requested {}", logCount);
            return null;
        }

        LOG.debug("Reading log file for DSE {}", logFileName);
        return Files.newInputStream(new File(logFileName).toPath());
    }

    private static InputStream buildDiagnosticsInputStream(DSECommand command){
        LOG.debug("Received diagnostics request:" + command.getParameter());
        String[] pars = null;
        // A null, empty or "/" parameter leaves pars null; otherwise "a,b" is split into ["a",
        // "b"].
        if(command.getParameter() != null && !command.getParameter().isEmpty() && !command.getParameter().equals("/")){
            pars = command.getParameter().split(",");
        }
        DiagnosticData dd = DiagnosticData.initialize(pars);
        LOG.info("Running Diagnostics:"+dd);
        List<String>results = EndpointLauncher.getLauncher().runDiagnostics(dd);

        // Each diagnostic result is followed by the platform line separator, and getBytes encodes
        // the text in the platform default charset.
        StringBuilder allResults = new StringBuilder();
        for(String result:results) {
            allResults.append(result);
            allResults.append(System.lineSeparator());
        }
        return new ByteArrayInputStream(allResults.toString().getBytes());

    }

    /**
     * Builds "Label:value" lines from configData and JVM system properties; the vendor and VM name
     * lines are left out when those properties are null or empty.
     */
    private static InputStream buildInfoInputStream(ConfigData configData){
        LOG.debug("Received info request");

        StringBuilder info = new StringBuilder();

        info.append("Token:").append(configData.getToken()).append(System.lineSeparator());
        info.append("Gateway:").append(configData.getGateway()).append(System.lineSeparator());
        info.append("ISM version:").append(configData.getVersion()).append(System.lineSeparator());
        info.append("OS type:").append(System.getProperty("os.name")).append(System.lineSeparator());

        String versionStr = System.getProperty("java.version");
        String vendorStr =  System.getProperty("java.vendor");
        String vmName =  System.getProperty("java.vm.name");

        info.append("Java version:").append(versionStr).append(System.lineSeparator());
        if(vendorStr != null && !vendorStr.isEmpty()) {
            info.append("Java vendor:").append(vendorStr).append(System.lineSeparator());
        }
        if(vmName != null && !vmName.isEmpty()) {
            info.append("Java VM name:").append(vmName).append(System.lineSeparator());
        }

        // A missing proxy or an empty proxy host gives "no proxy"; otherwise the line reads
        // host:port.
        if(configData.getProxy() == null || configData.getProxy().getProxyHost() == null || configData.getProxy().getProxyHost().isEmpty()){
            info.append("Proxy Data: no proxy").append(System.lineSeparator());
        }
        else{
            info.append("Proxy Data:").append(configData.getProxy().getProxyHost()).append(":").append(configData.getProxy().getProxyPort()).append(System.lineSeparator());
        }

        return new ByteArrayInputStream(info.toString().getBytes());

    }

    private void processDataMessage(byte[] bytes) throws ProxyException {
        try {
            sendToTargetApplication(bytes);
        } catch (Exception e) {
            throw new ProxyException(e);
        }
    }

    /**
     * Returns without writing when there is no open socket, which is the case for DSE commands, so
     * their data messages are ignored.
     */
    private void sendToTargetApplication(byte[] bytesToSendToTargetApplication) throws IOException {

        if (targetApplicationSocket == null || targetApplicationSocket.isClosed()) {
            return;
        }

        // Overwritten on each write, so the ping is measured from the latest write made before the
        // next chunk arrives.
        startPingTimeMs = System.currentTimeMillis();
        try {
            targetApplicationSocket.getOutputStream().write(bytesToSendToTargetApplication);
            targetApplicationSocket.getOutputStream().flush();
            ThresholdLoggerFactory.getInstance().reportSuccess(targetApplicationSocket);
        } catch (IOException e) {
            ThresholdLoggerFactory.getInstance().reportFailure(targetApplicationSocket);
            throw e;
        }
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public Long getPingTimeMs() {
        return pingTimeMs;
    }

    private void launchTargetApplicationLoader(final InputStream inputStream) {
        // Runs on the shared SocketThreadPool rather than on this channel's receive executor, so
        // reading from the target and draining the pipe run in parallel.
        SocketThreadPool.getExecutor().submit(() -> readFromTargetApplication(inputStream));
    }

    private void readFromTargetApplication(InputStream theStream) {
        Thread.currentThread().setName("launchTargetApplicationLoader-"+host+"-"+channelId+"-thread");

        byte[] content = new byte[1024];

        try {
            int count;
            // Reads at most 1024 bytes at a time and passes the actual count to sendBack; the loop
            // ends when read returns 0 or -1.
            while ((count = theStream.read(content)) > 0) {
                if (startPingTimeMs != null) {
                    pingTimeMs = System.currentTimeMillis() - startPingTimeMs;
                    startPingTimeMs = null;
                }
                this.sendBack(content, true, count);
            }
            // The flag is set before the pipe is flushed and closed, so receive can tell that no
            // more data will come and return -1 once the pipe is empty.
            markDone();
            ThresholdLoggerFactory.getInstance().reportSuccess(targetApplicationSocket);
            proxyPipe.flush();
            proxyPipe.close();
        } catch (Exception e) {
            processExceptionReadingSocket(e);
        }
        finally{
            try {
                theStream.close();
            } catch (IOException e) {
                LOG.warn("Exception thrown while closing theStream.", e);
            }
        }
    }

    /**
     * Hosts chosen by HostFilterer get no detailed logging, and a null host is logged in full; in
     * every case the pipe is closed and the channel is marked done.
     */
    private void processExceptionReadingSocket(Exception e) {
        ThresholdLoggerFactory.getInstance().reportFailure(targetApplicationSocket);
        LOG.debug("Exception from socket with host: {}", host);
        if (host == null || !HostFilterer.shouldHostBeFiltered(host)) {
            LOG.debug("Exception thrown when sending content.", e);

            if (e instanceof SocketTimeoutException) {
                LOG.debug("Channel timeout:{}. Will close now.", channelId);
            } else if (targetApplicationSocket != null && targetApplicationSocket.isClosed()) {
                LOG.debug("Exception: Socket was closed.");
            } else {
                LOG.debug("Exception reading target application data for channel: {}", channelId, e);
            }
        }

        try {
            proxyPipe.close();
        } catch (ProxyException proxyException) {
            LOG.warn("Exception while closing proxy pipe", proxyException);
        }

        markDone();
    }

    @Override
    public int receive(byte[] bytes) throws ExecutionException, InterruptedException, TimeoutException {

        Callable<Integer> readFromPipe = () -> {

            // Once the channel is done, leftover bytes in the pipe are still returned, and -1 is
            // returned only when none remain.
            if(getDone()){
                if(proxyPipe.available() > 0){
                    return readFromPipe(bytes);
                }
                else{
                    return -1;
                }
            }
            return readFromPipe(bytes);
        };

        Future<Integer> future = readFromPipeExecutor.submit(readFromPipe);
        try {
            return future.get(configData.getProxyDataReadTimeoutInSeconds(), TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            LOG.debug("Timeout on reading data from the proxy pipe for channel {}", channelId, e);
            throw e;
        }
    }

    /**
     * Any exception from the pipe read becomes -1, so the caller sees it the same way as end of
     * stream.
     */
    private int readFromPipe(byte[] bytes) {
        try {
            return proxyPipe.read(bytes);
        } catch(Exception e) {
            return -1;
        }
    }

    @Override
    public boolean isNew() {
        return isNew;
    }

    @Override
    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    @Override
    public Integer getId() {
        return channelId;
    }

    /**
     * Synchronized on the channel, on top of the volatile field, for the done flag shared by the
     * reader task and the receive worker.
     */
    synchronized private void markDone() {
        done = true;
    }

    synchronized private boolean getDone() {
        return done;
    }

    @Override
    public String toString() {
        // Shows the target's address once a socket exists; DSE channels and channels that never
        // connected fall back to Object.toString.
        if (targetApplicationSocket != null) return targetApplicationSocket.getInetAddress().toString();
        else return super.toString();
    }

    @Override
    public void setTunnelRefId(String tunnelRefId) {
        this.tunnelRefId = tunnelRefId;
    }

    @Override
    public String getTunnelRefId(){
        return tunnelRefId;
    }

    /**
     * Declared in handshake order; send moves forward through these values and never back.
     */
    enum SocksState {
        GREETING_MESSAGE,
        ADDRESS_MESSAGE,
        FIRST_DATA_MESSAGE,
        DATA_MESSAGE
    }

    private void sendBack(byte[] bytes) throws ProxyException{
        // Writes the whole array, used for handshake replies built by the handlers.
        this.sendBack(bytes, false, bytes.length);
    }

    private void sendBack(byte[] bytes, boolean useSocket, int count) throws ProxyException{
        // Writes only the first count bytes, since the reader's buffer is reused and may hold
        // fewer than 1024 valid bytes.
        proxyPipe.write(bytes, count);
    }

}
