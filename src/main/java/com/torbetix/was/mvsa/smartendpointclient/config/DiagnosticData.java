/*
 * Holds the settings for URL and tunnel diagnostics, along with two flags that say which
 * diagnostics run. Those flags are set as side effects of setDiagnosticUrl and
 * setDiagnosticTunnelBatchCount. A static default instance is filled from configuration by
 * initDefaultDiagnosticData. initialize then copies it and overrides fields from positional
 * command-line arguments.
 */
package com.torbetix.was.mvsa.smartendpointclient.config;

public class DiagnosticData {
	private int diagnosticTunnelBatchSizeKB;
	private int diagnosticTunnelBatchCount;
	private int diagnosticUrlBatchCount;
	private int diagnosticUrlThreadCount;
	private String diagnosticUrl;
	private boolean runUrlDiagnostic;

	private boolean runTunnelDiagnostic;
	
	/**
	 * Shared by every call to initialize, which copies it rather than modifying it.
	 */
	private static final DiagnosticData defaultDiagnosticData = new DiagnosticData();
	
	public DiagnosticData() {
		this.runUrlDiagnostic = false;
		this.runTunnelDiagnostic = false;		
	}
	
	/**
	 * The flags are copied directly rather than through the setters, so the copy keeps the
	 * source's flags exactly.
	 */
	public DiagnosticData(DiagnosticData dd) {		
		this.diagnosticTunnelBatchCount = dd.getDiagnosticTunnelBatchCount();
		this.diagnosticTunnelBatchSizeKB = dd.getDiagnosticTunnelBatchSizeKB();
		this.diagnosticUrlBatchCount = dd.getDiagnosticUrlBatchCount();
		this.diagnosticUrlThreadCount = dd.getDiagnosticUrlThreadCount();
		this.diagnosticUrl = dd.getDiagnosticUrl();		
		this.runTunnelDiagnostic = dd.runTunnelDiagnostic;
		this.runUrlDiagnostic = dd.runUrlDiagnostic;
	}

	public int getDiagnosticTunnelBatchSizeKB() {
		return diagnosticTunnelBatchSizeKB;
	}

	public void setDiagnosticTunnelBatchSizeKB(int diagnosticTunnelBatchSizeKB) {
		this.diagnosticTunnelBatchSizeKB = diagnosticTunnelBatchSizeKB;
	}

	public int getDiagnosticTunnelBatchCount() {
		return diagnosticTunnelBatchCount;
	}

	public void setDiagnosticTunnelBatchCount(int diagnosticTunnelBatchCount) {
		this.diagnosticTunnelBatchCount = diagnosticTunnelBatchCount;
		// A count of 0 or below turns the tunnel diagnostic off.
		this.runTunnelDiagnostic = diagnosticTunnelBatchCount>0;
	}

	public int getDiagnosticUrlBatchCount() {
		return diagnosticUrlBatchCount;
	}

	public void setDiagnosticUrlBatchCount(int diagnosticUrlBatchCount) {
		this.diagnosticUrlBatchCount = diagnosticUrlBatchCount;
	}

	public String getDiagnosticUrl() {
		return diagnosticUrl;
	}

	public void setDiagnosticUrl(String diagnosticUrl) {
		this.diagnosticUrl = diagnosticUrl;
		// Any call enables the URL diagnostic, even one passing null.
		this.runUrlDiagnostic = true;
	}

	public int getDiagnosticUrlThreadCount() {
		return diagnosticUrlThreadCount;
	}

	public void setDiagnosticUrlThreadCount(int diagnosticUrlThreadCount) {
		this.diagnosticUrlThreadCount = diagnosticUrlThreadCount;
	}

	public boolean isRunUrlDiagnostic() {
		return runUrlDiagnostic;
	}

	public boolean isRunTunnelDiagnostic() {
		return runTunnelDiagnostic;
	}


	
	/**
	 * For args ["u","5","3","200","4"]: "u" is not a number, so it becomes the URL; 5 is the URL
	 * batch count, 3 is the tunnel batch count, 200 is the batch size in KB, and 4 is the thread
	 * count. For ["3","200"], the URL diagnostic is off, the tunnel count is 3, and the size is
	 * 200.
	 */
	public static DiagnosticData initialize(String[] args) {
		DiagnosticData dd = new DiagnosticData(defaultDiagnosticData);
		if(args == null || args.length == 0) {
			return dd;
		}

		int k=0;
		String firstElement = args[k];
		
		//firstElement can be integer (tunnel batch count) or UrlDiagnostic 
		try {
			// The parsed value is discarded; this only tests whether the first argument is
			// numeric.
			Integer.parseInt(firstElement);
			dd.runUrlDiagnostic = false;
		} catch (Exception e) {
			dd.setDiagnosticUrl(firstElement);
			k++;
		}
		

		// An unparsable value here keeps the default and does not advance k, so the same argument
		// is read next as the tunnel batch count.
		if(args.length>k && dd.runUrlDiagnostic) {			
			try {
				int value = Integer.parseInt(args[k]);
				dd.setDiagnosticUrlBatchCount(value);
				k++;
			} catch (Exception e) {
				//get UrlBatchCount from parameters
			}			
		}

		if(args.length>k) {			
			// This parse has no catch, so a non-numeric argument here throws NumberFormatException
			// out of initialize.
			int value = Integer.parseInt(args[k]);
			dd.setDiagnosticTunnelBatchCount(value);
			k++;
		}

		if(args.length>k && dd.runTunnelDiagnostic) {			
			try {
				int value = Integer.parseInt(args[k]);
				dd.setDiagnosticTunnelBatchSizeKB(value);
				k++;
			} catch (Exception e) {
				//get tunnel batch size from parameters
			}			
		}

		if(args.length>k && dd.runUrlDiagnostic) {
			try {
				int tCount = Integer.parseInt(args[k]);

				dd.setDiagnosticUrlThreadCount(tCount);
				k++;
			} catch(Exception e) {
				//unsupported parameter
			}

		}

		return dd;
	}
	
	@Override
	public String toString() {
		return "URL:" + this.diagnosticUrl + " URL batch count:" + this. diagnosticUrlBatchCount + 
				" Tunnel Batch Count:" + this.diagnosticTunnelBatchCount + 
				" Batch size:" + this.diagnosticTunnelBatchSizeKB + 
				" Thread count:" + this.diagnosticUrlThreadCount+
				" Run Url Diagnostic:" + this.runUrlDiagnostic +
				" Run Tunnel Diagnostic:" + this.runTunnelDiagnostic 
				;
	}

	/**
	 * The URL flag becomes true and the tunnel flag follows tunnelBatchCount > 0, whatever the
	 * values passed.
	 */
	public static void initDefaultDiagnosticData(String url, int urlBatchCount, int tunnelBatchCount, int tunnelBatchSize, int threadCount) {
		defaultDiagnosticData.setDiagnosticUrl(url);
		defaultDiagnosticData.setDiagnosticTunnelBatchCount(tunnelBatchCount);
		defaultDiagnosticData.setDiagnosticUrlBatchCount(urlBatchCount);
		defaultDiagnosticData.setDiagnosticTunnelBatchSizeKB(tunnelBatchSize);
		defaultDiagnosticData.setDiagnosticUrlThreadCount(threadCount);
	}
}
