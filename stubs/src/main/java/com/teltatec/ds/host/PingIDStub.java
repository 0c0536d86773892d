/*
 * Stand-in for PingID, the sign-in service that the PingIDOnSimpleBind plug-in asks: an HTTP server
 * on this machine serving the two endpoints it calls, /rest/4/authonline/do and
 * /rest/4/authoffline/do, with signed JWS requests and answers. Not PingID: each user has one fixed
 * OTP code and a push answer that the users file gives.
 *
 * Usage: PingIDStub PROPERTIES USERS
 *   PROPERTIES: org_alias, use_base64_key and idp_url (http://localhost:PORT, the port it listens on)
 *   USERS: one line per PingID user name: name=otp-code,approve|deny
 */
package com.teltatec.ds.host;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.MACVerifier;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PingIDStub
{
  private final String orgAlias;
  private final byte[] key;
  private final Properties users;
  // Open sessions: session id to user name.
  private final Map<String, String> sessions = new ConcurrentHashMap<>();
  private final HttpServer server;

  public static void main(final String[] args) throws Exception
  {
    final Properties properties = load(args[0]);
    final PingIDStub stub = new PingIDStub(properties, load(args[1]),
        new URL(properties.getProperty("idp_url")).getPort());
    System.out.println("PingID stand-in listening on port " + stub.getPort());
  }

  /** Reads a properties file. */
  public static Properties load(final String file) throws IOException
  {
    final Properties properties = new Properties();
    try (InputStream in = new FileInputStream(file))
    {
      properties.load(in);
    }
    return properties;
  }

  /** Starts listening on localhost at the given port (0: any). */
  public PingIDStub(final Properties properties, final Properties users, final int port) throws IOException
  {
    this.orgAlias = properties.getProperty("org_alias");
    this.key = Base64.getDecoder().decode(properties.getProperty("use_base64_key"));
    this.users = users;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/rest/4/authonline/do", exchange -> answer(exchange, true));
    server.createContext("/rest/4/authoffline/do", exchange -> answer(exchange, false));
    server.start();
  }

  public int getPort()
  {
    return server.getAddress().getPort();
  }

  public void stop()
  {
    server.stop(0);
  }

  @SuppressWarnings("unchecked")
  private void answer(final HttpExchange exchange, final boolean online) throws IOException
  {
    final Map<String, Object> response = new LinkedHashMap<>();
    try (Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A"))
    {
      final JWSObject request = JWSObject.parse(scanner.hasNext() ? scanner.next() : "");
      if (!request.verify(new MACVerifier(key)) || !orgAlias.equals(request.getHeader().getCustomParam("org_alias")))
      {
        result(response, 10001, "Invalid signature or organization");
      }
      else
      {
        final Map<String, Object> body = (Map<String, Object>) request.getPayload().toJSONObject().get("reqBody");
        final String userName = (String) body.get("userName");
        final String[] user = users.getProperty(String.valueOf(userName), "").split(",");
        final String authType = String.valueOf(body.get("authType"));
        if (user.length < 2)
        {
          result(response, 10564, "User " + userName + " was not found");
        }
        else if (online && authType.equals("OTP"))
        {
          // The session id is only recorded here; no one-time code is made or sent. The later
          // offline check compares against the user's fixed code from the users file, whereas
          // PingID's one-time codes change from use to use.
          final String sessionId = UUID.randomUUID().toString();
          sessions.put(sessionId, userName);
          response.put("sessionId", sessionId);
          result(response, 200, "ok");
        }
        else if (online)
        {
          // The push answer is read at once from the users file, unlike PingID, which waits for
          // the user to approve or deny on their device.
          final boolean approved = user[1].trim().equals("approve");
          result(response, approved ? 200 : 10565, approved ? "ok" : "The user denied the authentication request");
        }
        else if (!userName.equals(sessions.remove(String.valueOf(body.get("sessionId")))))
        {
          result(response, 10566, "Invalid session");
        }
        else
        {
          final boolean right = user[0].trim().equals(body.get("otp"));
          result(response, right ? 200 : 10567, right ? "ok" : "Invalid OTP code");
        }
      }
    }
    catch (ParseException | JOSEException | RuntimeException e)
    {
      result(response, 10002, "Invalid request: " + e.getMessage());
    }
    final Map<String, Object> payload = new LinkedHashMap<>();
    payload.put("responseBody", response);
    final JWSObject jws = new JWSObject(new JWSHeader(JWSAlgorithm.HS256), new Payload(payload));
    try
    {
      jws.sign(new MACSigner(key));
    }
    catch (JOSEException e)
    {
      throw new IOException(e);
    }
    final byte[] bytes = jws.serialize().getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(200, bytes.length);
    try (OutputStream out = exchange.getResponseBody())
    {
      out.write(bytes);
    }
  }

  private static void result(final Map<String, Object> response, final int errorId, final String errorMsg)
  {
    response.put("errorId", errorId);
    response.put("errorMsg", errorMsg);
  }
}
