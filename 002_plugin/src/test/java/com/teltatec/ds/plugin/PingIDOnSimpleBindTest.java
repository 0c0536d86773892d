/*
 * Runs the PingIDOnSimpleBind plug-in in the test host against a PingIDStub server that is started
 * for each test and knows the users in pingid-users.properties. Each test writes its own
 * properties file from pingid.properties, with the PingIDStub URL and the test's edits, and hands
 * it to the plug-in as pingid-properties-file. A bind password holds the LDAP password, then a
 * comma and the second factor, a code or push. The tests check the result code and diagnostic
 * message of each outcome.
 */
package com.teltatec.ds.plugin;

import com.teltatec.ds.host.HostRule;
import com.teltatec.ds.host.PingIDStub;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class PingIDOnSimpleBindTest
{
  private static final String JDOE = "uid=jdoe,ou=people,dc=example,dc=com";
  private static final String ASMITH = "uid=asmith,ou=people,dc=example,dc=com";

  @Rule
  public HostRule hosts = new HostRule();
  /**
   * Set by start and stopped after every test, also when the host failed to start.
   */
  private PingIDStub pingid;

  @After
  public void stopPingID()
  {
    if (pingid != null)
    {
      pingid.stop();
    }
  }

  /** Starts the PingID stand-in and the host with the plug-in on a copy of pingid.properties changed by edits. */
  private LDAPConnection start(final String[] edits, final String... pluginArgs) throws Exception
  {
    final Properties properties = PingIDStub.load("pingid.properties");
    pingid = new PingIDStub(properties, PingIDStub.load("pingid-users.properties"), 0);
    // The edits come after idp_url is set, so an edit can replace that URL too; edits holds key
    // and value pairs.
    properties.setProperty("idp_url", "http://localhost:" + pingid.getPort());
    for (int i = 0; i < edits.length; i += 2)
    {
      properties.setProperty(edits[i], edits[i + 1]);
    }
    // The file lies in the rule's temporary folder.
    final File file = hosts.tmp.newFile();
    try (OutputStream out = new FileOutputStream(file))
    {
      properties.store(out, null);
    }
    final List<String> args = new ArrayList<>(Arrays.asList("--base", "dc=example,dc=com",
        "--plugin", PingIDOnSimpleBind.class.getName(), "PingID", "pingid-properties-file=" + file));
    args.addAll(Arrays.asList(pluginArgs));
    return hosts.start(args.toArray(new String[0]));
  }

  private static void assertBindFails(final LDAPConnection c, final String dn, final String password,
                                      final ResultCode code, final String message)
  {
    try
    {
      c.bind(dn, password);
      fail("bind succeeded");
    }
    catch (LDAPException e)
    {
      assertEquals(code, e.getResultCode());
      assertEquals(message, e.getDiagnosticMessage());
    }
  }

  @Test
  public void configurationWithMissingValueOrMalformedUrlIsRefused() throws Exception
  {
    // An empty token and a URL without a protocol must each keep the host from starting.
    for (String[] edits : new String[][] { { "token", "" }, { "idp_url", "no-url" } })
    {
      try
      {
        start(edits);
        fail("host started");
      }
      catch (LDAPException e)
      {
        // For the bad URL the expected text is part of the message that java.net.URL gives.
        assertTrue(e.getMessage(), e.getMessage().contains(edits[1].isEmpty()
            ? "token must be provided" : "no protocol"));
      }
      // Every start makes a new PingIDStub, so each one is stopped before the next start replaces
      // the field.
      pingid.stop();
    }
  }

  @Test
  public void bindWithPasswordAndOtp() throws Exception
  {
    // result-code=50 and result-message=Denied set what a bind without a second factor gets; 50 is
    // insufficientAccessRights.
    final LDAPConnection c = start(new String[0], "result-code=50", "result-message=Denied");
    // The code 123456 is accepted for jdoe, and the one-digit change below is refused with
    // PingID's message.
    assertEquals(ResultCode.SUCCESS, c.bind(JDOE, "secret,123456").getResultCode());
    assertBindFails(c, JDOE, "secret,123457", ResultCode.INSUFFICIENT_ACCESS_RIGHTS, "Invalid OTP code");
    // Without a comma there is no second factor, and the bind gets the configured code and
    // message.
    assertBindFails(c, JDOE, "secret", ResultCode.INSUFFICIENT_ACCESS_RIGHTS, "Denied");
  }

  @Test
  public void bindWithPush() throws Exception
  {
    final LDAPConnection c = start(new String[0]);
    // asmith's push is denied, which gives invalid credentials rather than the configured code.
    assertEquals(ResultCode.SUCCESS, c.bind(JDOE, "secret,push").getResultCode());
    assertBindFails(c, ASMITH, "secret,push", ResultCode.INVALID_CREDENTIALS,
        "The user denied the authentication request");
  }

  @Test
  public void firstFactorAndUserNameAreCheckedBeforePingID() throws Exception
  {
    final LDAPConnection c = start(new String[0]);
    try
    {
      // A wrong LDAP password is refused with invalid credentials before any second factor counts.
      c.bind(JDOE, "wrong,123456");
      fail("bind succeeded");
    }
    catch (LDAPException e)
    {
      assertEquals(ResultCode.INVALID_CREDENTIALS, e.getResultCode());
    }
    // This user's entry has no PingID user name, so the bind fails before PingID is asked.
    assertBindFails(c, "uid=nomail,ou=people,dc=example,dc=com", "secret,123456",
        ResultCode.INVALID_CREDENTIALS, "This user does not have a pingid user name set");
  }
}
