/*
 * Holds one tunnel record that Jackson maps from snake_case JSON properties, alongside
 * runtime-only state (the socket client and the retry count and flag) that is marked @JsonIgnore
 * and so is neither read from nor written to JSON. Equality and hashing rest on ref_id alone, so a
 * tunnel can be found in a set or map by reference id whatever its counters or timestamps hold.
 * Whether the tunnel is closed is not stored; it is derived from the attached client.
 */
package com.torbetix.was.mvsa.smartendpointclient.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.torbetix.was.mvsa.smartendpointclient.websocket.SmartEndpointSocketClient;

/**
 * ignoreUnknown = true lets deserialization skip JSON properties with no matching field instead of
 * failing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Tunnel {
	public static final String REASON_EXPIRATION = "time expired";
	public static final String REASON_COMPLETED = "scan completed";
	public static final String REASON_FORCE = "forced";
	public static final String REASON_INACTIVITY = "inactivity";
	public static final String REASON_CLIENT_STOPPED = "error: client stopped";
	/**
	 * Holds a %d placeholder for the server's close code, so unlike the other reasons it is a
	 * format pattern rather than finished text.
	 */
	public static final String REASON_SERVER_EXCEPTION = "error: closed by server with code %d";

	/**
	 * Values for closeFlag, which travels as the JSON force_close property.
	 */
	public static final int CLOSE_FLAG_FORCED = 1;
	public static final int CLOSE_FLAG_COMPLETED = 2;

	/**
	 * isScanner and isDSE compare tunnelType against the first two of these; the local and
	 * diagnostic types have no helper here.
	 */
	public static final String TYPE_SCANNER = "scanner";
	public static final String TYPE_DSE = "dse";
	public static final String TYPE_LOCAL = "local";
	public static final String TYPE_DIAGNOSTIC = "diagnostic";

	@JsonProperty("id")
	private int id;

	@JsonProperty("endpoint_id")
	private int endpointId;

	@JsonProperty("ref_id")
	private String ref_id;

	@JsonProperty("tunnel_type")
	private String tunnelType;

	@JsonProperty("reason")
	private String reason;

	@JsonProperty("requested_start_ts")
	private String requestedStartTs;

	@JsonProperty("requested_end_ts")
	private String requestedEndTs;

	@JsonProperty("actual_start_ts")
	private String actualStartTs;

	@JsonProperty("actual_end_ts")
	private String actualEndTs;

	@JsonProperty("insert_ts")
	private String insertTs;

	@JsonProperty("modified_ts")
	private String modifiedTs;

	@JsonProperty("status")
	private String status;

	/**
	 * Serialized as force_close; being a primitive int, it reads as 0 when the JSON lacks the
	 * property.
	 */
	@JsonProperty("force_close")
	private int closeFlag;
	
	@JsonProperty("total_kb_processed")
	private long totalKbProcessed;
	
	@JsonProperty("success_count")
	private int successCount;
	
	@JsonProperty("error_received_count")
	private int errorReceivedCount;

	@JsonProperty("error_sent_count")
	private int errorSentCount;
	
	/**
	 * Null until setClient is called, and isClosed treats null as closed.
	 */
	@JsonIgnore
	private SmartEndpointSocketClient client;
	
	@JsonIgnore
	private int retryCount;
	
	@JsonIgnore
	private boolean retry;

	/**
	 * Jackson needs this no-arg constructor to create the object before filling its fields.
	 */
	public Tunnel() {
		// default construct
	}

	/**
	 * Setting ref_id alone is enough for lookups, e.g. new Tunnel("abc") equals a fully loaded
	 * tunnel whose ref_id is "abc".
	 */
	public Tunnel(String tunnelRefId) {
		ref_id = tunnelRefId;
	}
	
	@JsonIgnore
	public boolean isClosed() {
		// A freshly deserialized tunnel has no client, so it reports closed until a client is
		// attached and that client reports itself open.
		return client == null || client.isClosed();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getEndpointId() {
		return endpointId;
	}

	public void setEndpointId(int endpointId) {
		this.endpointId = endpointId;
	}

	public String getRef_id() {
		return ref_id;
	}

	public void setRef_id(String ref_id) {
		this.ref_id = ref_id;
	}

	public String getTunnelType() {
		return tunnelType;
	}

	public void setTunnelType(String tunnelType) {
		this.tunnelType = tunnelType;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getRequestedStartTs() {
		return requestedStartTs;
	}

	public void setRequestedStartTs(String requestedStartTs) {
		this.requestedStartTs = requestedStartTs;
	}

	public String getRequestedEndTs() {
		return requestedEndTs;
	}

	public void setRequestedEndTs(String requestedEndTs) {
		this.requestedEndTs = requestedEndTs;
	}

	public String getActualStartTs() {
		return actualStartTs;
	}

	public void setActualStartTs(String actualStartTs) {
		this.actualStartTs = actualStartTs;
	}

	public String getActualEndTs() {
		return actualEndTs;
	}

	public void setActualEndTs(String actualEndTs) {
		this.actualEndTs = actualEndTs;
	}

	public String getInsertTs() {
		return insertTs;
	}

	public void setInsertTs(String insertTs) {
		this.insertTs = insertTs;
	}

	public String getModifiedTs() {
		return modifiedTs;
	}

	public void setModifiedTs(String modifiedTs) {
		this.modifiedTs = modifiedTs;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
	
	public long getTotalKbProcessed() {
		return totalKbProcessed;
	}
	
	public void setTotalKbProcessed(long totalKbProcessed) {
		this.totalKbProcessed = totalKbProcessed;
	}
	
	/**
	 * Adds to the running total, whereas setTotalKbProcessed overwrites it.
	 */
	public void addTotalKbProcessed(long kbProcessed) {
		this.totalKbProcessed += kbProcessed;
	}

	public int getSuccessCount() {
		return successCount;
	}

	public void setSuccessCount(int successCount) {
		this.successCount = successCount;
	}
	
	public int getErrorReceivedCount() {
		return errorReceivedCount;
	}

	public void setErrorReceivedCount(int errorReceivedCount) {
		this.errorReceivedCount = errorReceivedCount;
	}

	public int getErrorSentCount() {
		return errorSentCount;
	}

	public void setErrorSentCount(int errorSentCount) {
		this.errorSentCount = errorSentCount;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public boolean isRetry() {
		return retry;
	}

	public void setRetry(boolean retry) {
		this.retry = retry;
	}

	/**
	 * Each increment adds one to its own counter with a plain ++ and no locking.
	 */
	public void incrementErrorSent() {
		this.errorSentCount++;
	}

	public void incrementErrorReceived() {
		this.errorReceivedCount++;
	}

	public void incrementSuccess() {
		this.successCount++;
	}

	public int getCloseFlag() {
		return closeFlag;
	}

	public void setCloseFlag(int closeFlag) {
		this.closeFlag = closeFlag;
	}

	public void setClient(SmartEndpointSocketClient client) {
		this.client = client;
	}

	public SmartEndpointSocketClient getClient() {
		return client;
	}

	/**
	 * The constant goes first so a null tunnelType gives false rather than a NullPointerException.
	 */
	public boolean isScanner() {
		return TYPE_SCANNER.equals(getTunnelType());
	}

	public boolean isDSE() {
		return TYPE_DSE.equals(getTunnelType());
	}

	@Override
	public int hashCode() {
		// Uses ref_id only, matching equals; a null ref_id hashes to 31 * 1 + 0 = 31.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((ref_id == null) ? 0 : ref_id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The exact-class check means an instance of a subclass never equals a plain Tunnel, even
		// with the same ref_id.
		if (getClass() != obj.getClass())
			return false;
		Tunnel other = (Tunnel) obj;
		// Two tunnels whose ref_id is null count as equal.
		if (ref_id == null) {
			if (other.ref_id != null)
				return false;
		} else if (!ref_id.equals(other.ref_id))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Leaves out the counters, kilobyte total, client and retry state.
		return "Tunnel{" +
				"id=" + id +
				", endpointId=" + endpointId +
				", ref_id='" + ref_id + '\'' +
				", tunnelType='" + tunnelType + '\'' +
				", reason='" + reason + '\'' +
				", requestedStartTs='" + requestedStartTs + '\'' +
				", requestedEndTs='" + requestedEndTs + '\'' +
				", actualStartTs='" + actualStartTs + '\'' +
				", actualEndTs='" + actualEndTs + '\'' +
				", insertTs='" + insertTs + '\'' +
				", modifiedTs='" + modifiedTs + '\'' +
				", status='" + status + '\'' +
				", closeFlag=" + closeFlag +
				'}';
	}
}
