/*
 * A caller sets the user, calls AuthenticateOnline and, for an OTP, then AuthenticateOffline,
 * which sends the sessionId the online answer left in this object. getWasSuccessful and
 * getErrorMsg report only the latest call. Both calls build their body with userBody and pass it
 * to send, which adds the request header, signs everything, posts it to the IdP URL plus the
 * call's path and unpacks the verified answer. The copy constructor gives a fresh object with the
 * same organization settings, for another user or session.
 */
package com.teltatec.developer.pingid;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.MACVerifier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A client of PingID's REST API (version 4) for one user: an online authentication (OTP or push)
 * and the offline step that checks the OTP in the session that the online step opened. Requests
 * and answers are compact JWS signed HS256 with the organization's key. A failure is kept as a
 * message; nothing is thrown.
 */
public class Operation {

	/**
	 * Sent as version in every request header.
	 */
	private static final String API_VERSION = "4.9";
	private static final String AUTH_ONLINE = "/rest/4/authonline/do";
	private static final String AUTH_OFFLINE = "/rest/4/authoffline/do";
	/**
	 * The errorId PingID reports for success; any other value, or none, is a failure.
	 */
	private static final int SUCCESS = 200;

	private final String orgAlias;
	private final String token;
	private final String base64Key;
	private final String idpUrl;
	private String targetUser;
	/**
	 * Set only from an online answer and sent by the offline call; a failed online call leaves it
	 * as it was.
	 */
	private String sessionId;
	private boolean wasSuccessful;
	/**
	 * PingID's own errorMsg when a verified answer arrived, otherwise a message made here; each
	 * call overwrites it.
	 */
	private String errorMsg;

	public Operation(String orgAlias, String token, String base64Key, String idpUrl) {
		this.orgAlias = orgAlias;
		this.token = token;
		this.base64Key = base64Key;
		this.idpUrl = idpUrl;
	}

	/** A copy with the same connection settings and no user, session or result. */
	public Operation(Operation other) {
		this(other.orgAlias, other.token, other.base64Key, other.idpUrl);
	}

	public void setTargetUser(String userName) {
		this.targetUser = userName;
	}

	public boolean getWasSuccessful() {
		return wasSuccessful;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	/**
	 * authType is sent as given, and sp_name in formParameters carries the application's name.
	 */
	public void AuthenticateOnline(Application application, String authType) {
		Map<String, Object> body = userBody();
		body.put("authType", authType);
		Map<String, Object> form = new LinkedHashMap<>();
		form.put("sp_name", application.getName());
		body.put("formParameters", form);
		Map<String, Object> response = send(AUTH_ONLINE, body);
		if (response != null) {
			// An answer without sessionId leaves null, which a following offline call would send.
			sessionId = (String) response.get("sessionId");
		}
	}

	public void AuthenticateOffline(String otp) {
		Map<String, Object> body = userBody();
		body.put("otp", otp);
		// Without an earlier online answer the sessionId sent is null.
		body.put("sessionId", sessionId);
		send(AUTH_OFFLINE, body);
	}

	private Map<String, Object> userBody() {
		Map<String, Object> body = new LinkedHashMap<>();
		// spAlias is web for both calls.
		body.put("spAlias", "web");
		body.put("userName", targetUser);
		return body;
	}

	/** Posts the signed request and returns the answer's responseBody, or null on a failure. */
	@SuppressWarnings("unchecked")
	private Map<String, Object> send(String path, Map<String, Object> reqBody) {
		// Cleared first, so every early return and every caught exception below leave the call
		// unsuccessful.
		wasSuccessful = false;
		try {
			// A key that is not valid Base64 throws IllegalArgumentException, which the catch
			// below turns into an error message.
			byte[] key = Base64.getDecoder().decode(base64Key);
			Map<String, Object> reqHeader = new LinkedHashMap<>();
			reqHeader.put("locale", "en");
			reqHeader.put("orgAlias", orgAlias);
			reqHeader.put("secretKey", token);
			// Formatted in the JVM's default time zone, to the millisecond.
			reqHeader.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
			reqHeader.put("version", API_VERSION);
			Map<String, Object> payload = new LinkedHashMap<>();
			payload.put("reqHeader", reqHeader);
			payload.put("reqBody", reqBody);
			// The organization alias and token go both into the JWS header and, as orgAlias and
			// secretKey, into the signed payload's reqHeader.
			JWSObject request = new JWSObject(new JWSHeader.Builder(JWSAlgorithm.HS256).type(JOSEObjectType.JWT)
					.customParam("org_alias", orgAlias).customParam("token", token).build(), new Payload(payload));
			request.sign(new MACSigner(key));

			// A malformed idp_url fails here with MalformedURLException, which is an IOException
			// and is caught below.
			HttpURLConnection connection = (HttpURLConnection) new URL(idpUrl + path).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(request.serialize().getBytes(StandardCharsets.UTF_8));
			}
			int status = connection.getResponseCode();
			// Answers with status 400 or above come from the error stream, which may be null; read
			// then gives an empty string, the parse below fails, and the message names the status.
			String answer = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());

			JWSObject response;
			try {
				response = JWSObject.parse(answer);
			} catch (ParseException e) {
				errorMsg = "Unexpected answer from PingID (HTTP " + status + ")";
				return null;
			}
			// The answer must carry a signature made with the same organization key as the
			// request.
			if (!response.verify(new MACVerifier(key))) {
				errorMsg = "The answer of PingID has a bad signature";
				return null;
			}
			Object body = response.getPayload().toJSONObject().get("responseBody");
			if (!(body instanceof Map)) {
				errorMsg = "Unexpected answer from PingID (HTTP " + status + ")";
				return null;
			}
			Map<String, Object> responseBody = (Map<String, Object>) body;
			Object errorId = responseBody.get("errorId");
			// PingID's errorMsg is kept even when the call succeeds.
			errorMsg = (String) responseBody.get("errorMsg");
			// Only a numeric errorId of 200 counts as success; with any other errorId the body is
			// still returned, and an online call still takes its sessionId.
			wasSuccessful = errorId instanceof Number && ((Number) errorId).intValue() == SUCCESS;
			return responseBody;
		} catch (IOException | JOSEException | IllegalArgumentException e) {
			errorMsg = "PingID could not be asked: " + e.getMessage();
			return null;
		}
	}

	/**
	 * Reads the whole stream as UTF-8 and closes it; a null stream gives an empty string.
	 */
	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		try (InputStream input = in) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read gives -1 at the end of the stream; it can't give 0 here because the buffer is
			// not empty.
			for (int n; (n = input.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
			return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		}
	}
}
