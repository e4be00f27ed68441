package com.torbetix.was.mvsa.smartendpointclient.data;

import com.torbetix.security.logging.SecureLogger;
import com.torbetix.was.mvsa.smartendpointclient.utility.EncryptionUtil;
import com.torbetix.was.mvsa.smartendpointclient.utility.FileUtil;

import java.io.Console;
import java.net.Authenticator;
import java.net.PasswordAuthentication;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;

/**
 * Loads, saves and validates proxy authentication data
 *
 */
public class HttpProxyData {
	private static final SecureLogger LOG = SecureLogger.getLogger(HttpProxyData.class);
	private static final String AUTHENTICATION_FILE_NAME = ".httpproxy";

	protected String proxyHost;
	protected Integer proxyPort;
	protected String proxyUser;
	protected char[] proxyPwd;
	private Credentials credentials;
	private boolean useProxy = false;
	private boolean proxyGatewayOnly = false;

	public void provideProxyAuthenticationData() {
		// System.console() is null when there is no interactive terminal, and this method then
		// fails.
		Console console = System.console();
		proxyUser = console.readLine("Please enter proxy username: ");
		proxyPwd = console.readPassword("Please enter proxy password: ");
	}

	public void initializeProxyData() {
		// Empty arguments make setProxyData fall back to the https.proxyHost and https.proxyPort
		// system properties.
		setProxyData("", "", "", "");
		initializeProxyAuthenticator();
	}

	public void saveProxyData() throws Exception {
		// Writes four lines in the order loadProxyData expects: host, port, user, encrypted
		// password. A null host or port is written as "null".
		FileUtil.saveToLocalFile(AUTHENTICATION_FILE_NAME, getProxyHost() + System.lineSeparator() + getProxyPort()
				+ System.lineSeparator() + proxyUser + System.lineSeparator() + EncryptionUtil.encrypt(proxyPwd, proxyUser));
	}

	public void deleteAuthentication() {
		FileUtil.deleteFile(AUTHENTICATION_FILE_NAME);
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public Integer getProxyPort() {
		return proxyPort;
	}

	public boolean isUseProxy() {
		return useProxy;
	}
	
	public void setUseProxy(boolean useProxy) {
		this.useProxy = useProxy;
	}

	public void setProxyGatewayOnly(boolean proxyGatewayOnly) {
		this.proxyGatewayOnly = proxyGatewayOnly;
	}

	public boolean isProxyGatewayOnly() {
		return proxyGatewayOnly;
	}

	public void loadProxyData() {
		try {
			String authData = FileUtil.readFromLocalFile(AUTHENTICATION_FILE_NAME);
			LOG.debug("Loaded proxy authetication data");

			// Return number of lines for fallback to legacy file format
			long count = StringUtils.countMatches(authData, System.lineSeparator());
			
			// The separator count taken above tells apart the two 2-element cases. split drops
			// trailing empty strings, so a saved file with empty user and password, e.g.
			// "host\nport\n\nx", can still yield 2 elements while holding 3 separators.
			String[] authArr = authData.split(System.lineSeparator());
			if (authArr.length == 4) {
				// Most cases credentials will be included
				setProxyData(authArr[0], authArr[1], authArr[2], authArr[3]);
			} else if (authArr.length == 2) {
				// More than two separators means host and port came first and the user fields were
				// empty; otherwise the file holds only user and encrypted password.
				if (count > 2) {
					// Missing proxy user and password fields
					LOG.debug("Empty fields for user");
					setProxyData(authArr[0], authArr[1], "", "");					
				} else {
					// Legacy file with only user and password
					LOG.debug("Legacy proxy data file");
					setProxyData("", "", authArr[0], authArr[1]);
				}
			}
		} catch (Exception e) {
			// Any read or parse failure, including a missing file, falls back to the system https
			// proxy properties with no credentials.
			setProxyData("", "", "", "");
		}
	}

	public void addTestProxyData(String host, String port) {
		setProxyData(host, port, "", "");
	}

	private void setProxyData(String proxyHostStr, String proxyPortStr, String proxyUserStr, String proxyPwdStr) {

		// Use proxy host supplied, otherwise default to the system https host if
		// available
		if (proxyHostStr == null || proxyHostStr.isEmpty()) {
			proxyHostStr = System.getProperty("https.proxyHost");
		}
		// Proxy service host has been provided
		if (proxyHostStr != null && !proxyHostStr.isEmpty()) {
			useProxy = true;
			proxyHost = proxyHostStr;

			// Use proxy port supplied, otherwise default to the system https port if
			// available
			if (proxyPortStr == null || proxyPortStr.isEmpty()) {
				proxyPortStr = System.getProperty("https.proxyPort");
			}
			try {
				// Integer.parseInt throws on null or non-numeric input, so a missing port clears
				// the host and turns the proxy off.
				proxyPort = Integer.parseInt(proxyPortStr);
			} catch (Exception e) {
				LOG.error("Invalid proxy port:" + proxyPortStr);
				proxyHost = null;
				useProxy = false;
				return;
			}

			// If proxy user provided but password cannot be decrypted, disable the proxy
			if (proxyUserStr != null && !proxyUserStr.isEmpty()) {
				proxyUser = proxyUserStr;
				try {
					// The password is decrypted with the user name as key, matching saveProxyData,
					// which encrypts with proxyUser.
					proxyPwd = EncryptionUtil.decrypt(proxyPwdStr, proxyUser).toCharArray();
					initializeProxyAuthenticator();
				} catch (Exception ex) {
					LOG.error("Invalid proxy password", ex);
					// A user without a decryptable password turns the proxy off entirely, not just
					// its authentication.
					useProxy = false;
					return;
				}
			}
		} else {
			useProxy = false;
		}
	}

	protected void initializeProxyAuthenticator() {
		if (proxyUser != null && proxyPwd != null) {
			LOG.debug("Initializing authenticated proxy");
			// Replaces the JVM-wide default Authenticator; every request for credentials in the
			// process gets these values.
			Authenticator.setDefault(new Authenticator() {
				@Override
				public PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(proxyUser, proxyPwd);
				}
			});
			credentials = new UsernamePasswordCredentials(proxyUser, new String(proxyPwd));
		}
	}

	public Credentials getCredentials() {
		return credentials;
	}

	// Safe string does not include password
	@Override
	public String toString() {
		// Only reports whether a user is set; the password is never included.
		String auth = proxyUser == null || proxyUser.isEmpty() ? "unauthenticated" : "authenticated";
		return auth + " proxy:" + proxyHost + ":" + proxyPort;
	}
}
