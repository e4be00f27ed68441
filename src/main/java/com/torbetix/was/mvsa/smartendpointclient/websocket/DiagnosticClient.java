/*
 * Runs two kinds of link diagnostics and returns their report as a list of text lines. The gateway
 * check sends random byte batches through the client and waits for an echoed checksum, which
 * arrives through handleMessage and completes the shared diagnosticFuture. The destination check
 * fetches one or more URLs with a hand-built HTTP GET. Each fetch goes through a SOCKS proxy on
 * localhost, whose port the client opens for a negative run id, and the check then measures time,
 * size, throughput and how closely sizes agree. Per-batch rows are followed by a summary of the
 * mean and standard deviation collected by StatisticalDataAggregator.
 */
package com.torbetix.was.mvsa.smartendpointclient.websocket;

import com.torbetix.security.logging.SecureLogger;
import com.torbetix.was.mvsa.smartendpointclient.config.DiagnosticData;
import com.torbetix.was.mvsa.smartendpointclient.utility.ByteUtil;
import com.torbetix.was.mvsa.smartendpointclient.utility.StatisticalDataAggregator;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.IOUtils;

public class DiagnosticClient {
    private final static SecureLogger LOG = SecureLogger.getLogger(DiagnosticClient.class);
    /**
     * Tolerance in percent: a response whose size differs from the running average by more than
     * this counts as an error in verifySize.
     */
    private static final double PERC_ERROR = 10;
    /**
     * Seconds the gateway check waits for each batch's checksum reply before recording that batch
     * as an exception row.
     */
    private static final int CONNECTION_TIMEOUT_SEC = 10;
    /**
     * Socket id passed with each gateway batch so the data is sent as diagnostic traffic.
     */
    private static final int DIAGNOSTIC_SOCKET_ID = -999;
    // Shared by every run, so a channel left open by an earlier run never has a new run's id
    private static final AtomicInteger runId = new AtomicInteger(-1);
    /**
     * Volatile so the thread that calls handleMessage sees the future most recently installed by
     * runGatewayCheck.
     */
    private volatile CompletableFuture<DiagnosticResult> diagnosticFuture = new CompletableFuture<>();

    /**
     * Gateway results, when enabled, come before destination results; an exception from the
     * destination check is logged and added as one line instead of being thrown.
     */
    public List<String> runDiagnostics(DiagnosticData dd, final SmartEndpointSocketClient client) {
	List<String> results = new ArrayList<>();

	// Get params for Gateway and Destination checks
	int runCount = dd.getDiagnosticTunnelBatchCount();
	int batchSize = dd.getDiagnosticTunnelBatchSizeKB();
	String targetUrlStr = dd.getDiagnosticUrl();

	if (dd.isRunTunnelDiagnostic()) {
	    results.addAll(runGatewayCheck(runCount, batchSize, client));
        }
	if (dd.isRunUrlDiagnostic()) {
	    runCount = dd.getDiagnosticUrlBatchCount();
	    int threadCount = dd.getDiagnosticUrlThreadCount();

	    try {
		results.addAll(runDestinationCheck(runCount, threadCount, targetUrlStr, client));
	    } catch (Exception e) {
		LOG.warn("Exception verifying destination url", e);
		results.add("Exception verifying destination url" + e);
	    }
        }

        return results;
    }

    /**
     * Each batch is timed from send until its reply completes diagnosticFuture, and the batch's
     * quality depends only on whether the returned checksum matches.
     */
    private List<String> runGatewayCheck(int batchCount, int batchSize, final SmartEndpointSocketClient client) {
	LOG.info("Running tunnel diagnostics");

	// With zero batches, nothing is sent and even the header lines are left out.
	if (batchCount == 0) {
	    return new ArrayList<>();
        }

	List<String> results = new ArrayList<>();
	results.add("=======================================");
	results.add("Gateway diagnostics results");
	results.add("=======================================");
	results.add("#\tTime(ms)\tSize(kB)\tThroughput(Mbps)\tQuality");

	int countQual = 0;
	StatisticalDataAggregator timeAggregator = new StatisticalDataAggregator("ms");
	StatisticalDataAggregator throughputAggregator = new StatisticalDataAggregator("bytes/ms");

	for (int i = 1; i <= batchCount; i++) {
	    // The size is in kB of 1000 bytes, so a batchSize of 64 gives a 64000-byte payload.
	    byte[] bytes = new byte[batchSize * 1000];
	    new Random().nextBytes(bytes);

	    long checkSumInitial = ByteUtil.calculateCheckSum(bytes);

	    long timestampInitial = System.currentTimeMillis();

	    // a fresh future for each batch, made before it is sent, so an earlier batch's late reply
	    // that came in meanwhile is not taken for this one
	    diagnosticFuture = new CompletableFuture<>();
	    client.sendToGateway(bytes, batchSize * 1000, DIAGNOSTIC_SOCKET_ID);

	    try {
		// Block waiting with timeout
		DiagnosticResult result = diagnosticFuture.get(CONNECTION_TIMEOUT_SEC, TimeUnit.SECONDS);

		long timestampReceived = System.currentTimeMillis();

		long checkSumServer = result.getServerChecksum();
		// Any other checksum from the server, or a reply that is not a number, is shown as data
		// loss or as an exception row.
		boolean noDataLoss = checkSumInitial == checkSumServer;

		long timeDur = timestampReceived - timestampInitial;

		countQual = noDataLoss ? countQual + 1 : countQual;
		String throughput = "n/a";
		if (timeDur > 0) {
		    // kB times 8 over ms equals megabits per second, for example 100 kB in 40 ms gives 800
		    // / 40 = 20; a duration of 0 ms leaves "n/a" and adds no throughput sample.
		    double throughputInBytesPerMs = batchSize * 8.0 / timeDur;
		    throughputAggregator.addSample(throughputInBytesPerMs);
		    throughput = new DecimalFormat("#.##").format(throughputInBytesPerMs);
                }

		timeAggregator.addSample(timeDur);
		results.add(i + "\t" + timeDur + "\t\t" + batchSize + "\t\t" + throughput + "\t\t\t"
			+ (noDataLoss ? "100%" : "Data Loss"));
	    } catch (Exception e) {
		LOG.error("Gateway exception", e);
		results.add("Gateway exception" + e);
            }

	}

	LOG.info("Tunnel diagnostics complete");
	results.add("==========Gateway Diagnostics Summary===========");
	results.add("Average Transfer Time:" + timeAggregator.getAvg() + " +/- " + timeAggregator.getStdDev());
	results.add("Average Throughput:" + throughputAggregator.getAvg() + " +/- " + throughputAggregator.getStdDev());

	return results;
    }

    /**
     * A batchCount of 0 does a single plain fetch and adds the raw response body to the report,
     * with no timing rows and no summary; otherwise there is one timed row per batch.
     */
    private List<String> runDestinationCheck(int batchCount, int threadCount, String urlStr,
	    final SmartEndpointSocketClient client) {
	LOG.info("Running destination diagnostics");

	List<String> results = new ArrayList<>();

	int count = (batchCount == 0 ? 1 : batchCount);

	if (batchCount != 0) {
	    results.add("=======================================");
	    results.add("Destination diagnostics results " + threadCount + " thread" + (threadCount > 1 ? "s" : "")
		    + " each for target " + urlStr);
	    results.add("=======================================");
	    results.add("#\tTime(ms)\tSize(kB)\tThroughput(Mbps)\tQuality");
	} else {
	    results.add("=======================================");
	    results.add("Getting content for url:" + urlStr);
	    results.add("=======================================");
        }

	StatisticalDataAggregator timeAggregator = new StatisticalDataAggregator("ms");
	StatisticalDataAggregator throughputAggregator = new StatisticalDataAggregator("bytes/second");
	double avgSize = 0;

	for (int i = 1; i <= count; i++) {
	    AtomicInteger errorCount = new AtomicInteger(0);

	    long start = System.currentTimeMillis();
	    try {
		if (batchCount == 0) {
		    String content = getDestination(client, urlStr);
		    results.add(content);
		} else {
		    double size = getDestination(client, urlStr, threadCount, errorCount);

		    String throughputString = "n/a";
		    long timeDur = System.currentTimeMillis() - start;
		    String sizeStr = new DecimalFormat("#.#").format(size / 1000);
		    if (timeDur > 0) {
			// Bytes times 8 over ms over 1000 gives megabits per second, for example 500000 bytes
			// in 200 ms gives 4000000 / 200 / 1000 = 20.
			double throughputInBytesPerSecond = size * 8 / timeDur / 1000.0;
			throughputAggregator.addSample(throughputInBytesPerSecond);
			throughputString = new DecimalFormat("#.##").format(throughputInBytesPerSecond);
                    }

		    // Compares this batch's size with the running average of earlier batches, counting an
		    // error when it differs by more than PERC_ERROR percent.
		    avgSize = verifySize(i, size, avgSize, errorCount);
		    int quality = 100;
		    if (threadCount <= 1) {
			if (errorCount.get() > 0) {
			    quality = 0;
                        }
		    } else {
			// The quality is the share of threads without an error, for example 4 threads with 1
			// error gives 100 * (1 - 0.25) = 75%.
			quality = (int) (100.0 * (1 - (errorCount.get() * 1.0 / threadCount)));
                    }

		    timeAggregator.addSample(timeDur);

		    results.add(i + "\t" + timeDur + "\t\t" + sizeStr + "\t\t" + throughputString + "\t\t\t" + quality
			    + "%");
                }
	    } catch (Exception e) {
		LOG.error("Destination check exception", e);
		results.add("Destination check exception" + e);
            }

        }

	try {
	    // The diagnostic socket opened by getDestination is released once all batches are done;
	    // any failure while closing is ignored.
	    client.closeDiagnosticSocket();
	} catch (Exception ignored) {
        }

	if (batchCount != 0) {
	    results.add("==========Destination Diagnostic Summary===========");
	    results.add("Average Transfer Time:" + timeAggregator.getAvg() + " +/- " + timeAggregator.getStdDev());
	    results.add(
		    "Average Throughput:" + throughputAggregator.getAvg() + " +/- " + throughputAggregator.getStdDev());
        }

	LOG.info("Destination diagnostics complete");
	return results;
    }

    /**
     * The single-thread path returns the response's byte length, while the multi-thread path
     * returns the running average size across threads, and errorCount collects both failed fetches
     * and size outliers.
     */
    private double getDestination(SmartEndpointSocketClient client, String urlStr, int threadCount,
	    final AtomicInteger errorCount) throws Exception {
	if (threadCount <= 1) {
	    String result = getDestination(client, urlStr);
	    return result.getBytes().length;
        }

	final double[] avgSize = new double[1];

	List<String> urlList = parseUrlList(urlStr);

	ExecutorService clientExecutor = Executors.newCachedThreadPool();

	AtomicInteger cnt = new AtomicInteger(1);
	for (int i = 0; i < threadCount; i++) {
	    // Threads take the URLs in turn, for example 5 threads over 2 URLs use indices 0, 1, 0, 1,
	    // 0.
	    int urlListInx = i % urlList.size();
	    clientExecutor.execute(() -> {
		try {
		    String url = urlList.get(urlListInx);
		    String result = getDestination(client, url);

		    int theSize = result.getBytes().length;
		    // The lock on the array keeps the read-update-write of the shared average whole;
		    // because cnt starts at 1, the first k passed is 2, but that call returns the size
		    // unchanged since the average is still 0.
		    synchronized (avgSize) {
			avgSize[0] = verifySize(cnt.incrementAndGet(), theSize, avgSize[0], errorCount);
		    }
		    if (errorCount.get() > 0) {
			System.out.println("Size:" + theSize + " Average Size:" + avgSize[0]);
                    }
		} catch (Exception e) {
		    // A failed fetch counts as an error and adds nothing to the average.
		    errorCount.incrementAndGet();
		    e.printStackTrace();
                }
	    });
        }

	clientExecutor.shutdown();
	// The wait is capped at one minute, and the average reflects only the fetches finished by
	// then.
	clientExecutor.awaitTermination(1, TimeUnit.MINUTES);

	return avgSize[0];
    }

    /**
     * Updates the running mean with the k-th sample, for example avgSize 1000, k 2 and theSize
     * 1300 give 1150, and |1150 - 1300| / 1150 ≈ 13% > 10 counts an error; an average of 0 means
     * no sample yet, so the size is returned as is.
     */
    private double verifySize(int k, double theSize, double avgSize, final AtomicInteger errorCount) {
	if (avgSize == 0) {
	    return theSize;
        }

	double avg = avgSize * (k - 1) / k + theSize / k;

	double dif = (Math.abs(avg - theSize) / avg) * 100;

	if (dif > PERC_ERROR) {
	    errorCount.incrementAndGet();
        }

	return avg;
    }

    /**
     * "<a><b>" splits on "><" into "<a" and "b>", which are stripped to a and b; a string without
     * a leading "<", or one that does not split into two or more parts, is used whole as one URL.
     */
    private List<String> parseUrlList(String urlStr) {
	if (!urlStr.startsWith("<")) {
	    return Collections.singletonList(urlStr);
        }

	String[] urls = urlStr.split("><");
	if (urls == null || urls.length < 2) {
	    return Collections.singletonList(urlStr);
        }

	List<String> urlList = new ArrayList<>();
	for (String url : urls) {
	    String urlToAdd = url;
	    if (url.startsWith("<")) {
		urlToAdd = url.substring(1);
            }
	    if (url.endsWith(">")) {
		urlToAdd = url.substring(0, url.length() - 1);
            }
	    urlList.add(urlToAdd.trim());
        }

	return urlList;
    }

    /**
     * Builds a raw HTTP/1.1 GET from the URL's path and query and reads the whole response,
     * including headers, as UTF-8 text.
     */
    private String getDestination(SmartEndpointSocketClient client, String urlStr) throws Exception {
	URL url = new URL(urlStr);
	String host = url.getHost();
	String protocol = url.getProtocol();
	int port = url.getPort();
	String path = url.getPath();
	String query = url.getQuery();
	if (path == null || path.isEmpty()) {
	    path = "/";
        }
	if (query != null && !query.isEmpty()) {
	    path = path + "?" + query;
        }
	// Port 443 counts as TLS even with an http scheme; when no port is given, -1 becomes 443 or
	// 80.
	boolean isSSL = "https".equals(protocol) || (port == 443);
	if (port == -1) {
	    if (isSSL) {
		port = 443;
	    } else {
		port = 80;
            }
        }

	String proxyHost = "localhost";
	// Each fetch asks the client for a local proxy port under a new, more negative run id.
	int proxyPort = client.openDiagnosticSocket(getRunId());

	SocketAddress proxyAddress = new InetSocketAddress(proxyHost, proxyPort);
	Proxy proxy = new Proxy(Proxy.Type.SOCKS, proxyAddress);

	Socket socketBase = new Socket(proxy);
	// The address stays unresolved, so the proxy receives the host name instead of an IP resolved
	// on this side.
	socketBase.connect(InetSocketAddress.createUnresolved(host, port));

	Socket socket = null;
	if (isSSL) {
	    System.setProperty("https.protocols", "TLSv1,TLSv1.1,TLSv1.2,TLSv1.3");
	    SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
	    X509TrustManager defaultX509 = findDefaultTrustManager();
	    // Server trust failures are logged and fail the connection
	    TrustManager customTrustManager = new X509TrustManager() {
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		    try {
			// A failed client check is only logged and the method returns normally.
			defaultX509.checkClientTrusted(chain, authType);
		    } catch (Exception e) {
			LOG.debug("Destination failed client trust check", e);

		    }
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		    try {
			defaultX509.checkServerTrusted(chain, authType);
		    } catch (Exception e) {
			LOG.debug("Destination failed server trust check", e);
			throw e;
		    }
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
		    return defaultX509.getAcceptedIssuers();
		}
	    };
	    sslContext.init(null, new TrustManager[] { customTrustManager }, null);

	    // TLS is layered over the already-connected proxy socket with autoClose false, so closing
	    // the TLS socket leaves socketBase open.
	    socket = sslContext.getSocketFactory().createSocket(socketBase, host, port, false);

	    // Reading the session starts the handshake; if it yields no protocol or closes the socket,
	    // a new TLS connection is made straight to the host without the proxy.
	    String sslProtocol = ((SSLSocket) socket).getSession().getProtocol();
	    if (sslProtocol == null || socket.isClosed()) {
		LOG.info("Socks5 negotiation failed, trying direct access instead.");
		socket = sslContext.getSocketFactory().createSocket(host, port);
            }

	    LOG.info("Protocol used:" + ((SSLSocket) socket).getSession().getProtocol());
	} else {
	    // non-ssl protocol
	    socket = socketBase;
        }

	OutputStream output = socket.getOutputStream();
	PrintWriter writer = new PrintWriter(output, true);

	StringBuilder sb = new StringBuilder();
	String nl = "\r\n";
	sb.append("GET " + path + " HTTP/1.1");
	sb.append(nl);
	sb.append("Host: " + host);
	sb.append(nl);
	sb.append("User-Agent: Simple Http Client");
	sb.append(nl);
	sb.append("Accept: text/html");
	sb.append(nl);
	sb.append("Accept-Language: en-US");
	sb.append(nl);
	// Connection: close asks the server to end the stream after the response, which lets the copy
	// below stop at end of stream.
	sb.append("Connection: close");
	sb.append(nl);
	sb.append(nl);

	writer.print(sb.toString());
	writer.flush();

	StringWriter resultWriter = new StringWriter();
	IOUtils.copy(socket.getInputStream(), resultWriter, "UTF-8");
	socket.close();

	// The SSL layer does not close the underlying connection
	if (!socketBase.isClosed()) {
	    socketBase.close();
        }

	return resultWriter.toString();
    }

    private X509TrustManager findDefaultTrustManager() throws Exception {
	TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	// A null KeyStore makes the factory use the JVM's default trust store; the first
	// X509TrustManager found is returned.
	tmf.init((KeyStore) null);

	TrustManager[] defaultTMs = tmf.getTrustManagers();
	for (TrustManager tm : defaultTMs) {
	    if (tm instanceof X509TrustManager) {
		return (X509TrustManager) tm;
	    }
        }

	throw new Exception("No X509 Trust Manager Found");
    }

    /**
     * Completes whichever future the current gateway batch installed; a null message is ignored,
     * and once the future is completed, later messages do not change it.
     */
    public void handleMessage(String message) {
	if (message != null) {
	    diagnosticFuture.complete(new DiagnosticResult(message));
        }
    }

    /**
     * Starting from -1, calls return -2, -3 and so on, so every id is negative and unique while
     * the process runs.
     */
    private int getRunId() {
	return runId.decrementAndGet();
    }

    /**
     * The server's reply to a gateway batch must be a decimal long checksum, otherwise the
     * constructor throws NumberFormatException.
     */
    private static class DiagnosticResult {
	private final long serverChecksum;

	public DiagnosticResult(String diagnoseStr) {
	    serverChecksum = Long.parseLong(diagnoseStr);
        }

	public long getServerChecksum() {
	    return serverChecksum;
        }
    }

}
