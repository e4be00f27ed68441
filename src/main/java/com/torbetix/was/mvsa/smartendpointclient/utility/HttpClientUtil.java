/*
 * Maps an HTTPMethod to an Apache HttpClient request and serializes any entity to JSON with one
 * shared Jackson mapper. The same mapper reads answers into objects, maps and lists. Because it
 * ignores unknown properties, extra fields in an answer do not make parsing fail.
 */
package com.torbetix.was.mvsa.smartendpointclient.utility;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torbetix.was.mvsa.smartendpointclient.gms.HTTPMethod;

import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * Builds the gateway's HTTP requests, with the entity sent as JSON, and reads its JSON answers.
 */
public final class HttpClientUtil {

	/**
	 * A Jackson ObjectMapper is thread-safe once configured, so this one static instance serves
	 * every call.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private HttpClientUtil() {
	}

	public static HttpRequestBase getHttpRequest(String url, HTTPMethod method, Object entity)
			throws JsonProcessingException {
		// The switch has no default, so adding an HTTPMethod constant without a case here fails
		// compilation instead of running.
		HttpRequestBase request = switch (method) {
			case GET -> new HttpGet(url);
			case PUT -> new HttpPut(url);
			case PATCH -> new HttpPatch(url);
		};
		// HttpGet carries no body, so an entity passed with GET is silently dropped. PUT and PATCH
		// get the entity as a JSON string.
		if (entity != null && request instanceof HttpEntityEnclosingRequestBase withBody) {
			withBody.setEntity(new StringEntity(MAPPER.writeValueAsString(entity), ContentType.APPLICATION_JSON));
		}
		return request;
	}

	public static <T> T jsonToObject(String json, Class<T> type) throws JsonProcessingException {
		return MAPPER.readValue(json, type);
	}

	public static <K, V> Map<K, V> jsonToObjectMap(String json, Class<K> keyType, Class<V> valueType)
			throws JsonProcessingException {
		return MAPPER.readValue(json, MAPPER.getTypeFactory().constructMapType(Map.class, keyType, valueType));
	}

	public static <T> List<T> jsonToObjectList(String json, Class<T> type) throws JsonProcessingException {
		return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, type));
	}
}
