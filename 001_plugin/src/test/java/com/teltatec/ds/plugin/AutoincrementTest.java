/*
 * Runs the Autoincrement plug-in in the test host over the example data and schema.ldif and checks
 * it over LDAP. A base search of a sequence entry draws and returns a new value, while other
 * searches see the entry as last persisted. The tests cover caching, cycling and restarts, other
 * attribute roles with a base and filter, concurrent callers, and sequences that are added,
 * changed, renamed or deleted while the host runs. Each test starts its own host through the rule.
 */
package com.teltatec.ds.plugin;

import com.teltatec.ds.host.HostRule;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import org.junit.Rule;
import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

public class AutoincrementTest
{
  private static final String SEQ0 = "uid=sequence.0,dc=example,dc=com";
  private static final String SEQ1 = "uid=sequence.1,dc=example,dc=com";

  @Rule
  public HostRule hosts = new HostRule();

  /**
   * Plug-in arguments follow the plug-in's class and its name Autoincrement, each as a name=value
   * string.
   */
  private LDAPConnection start(final String... pluginArgs) throws Exception
  {
    final List<String> args = new ArrayList<>(Arrays.asList("--base", "dc=example,dc=com", "--schema", "schema.ldif",
        "--plugin", Autoincrement.class.getName(), "Autoincrement"));
    args.addAll(Arrays.asList(pluginArgs));
    return hosts.start(args.toArray(new String[0]));
  }

  /**
   * Being a base search, each call draws a new value from a sequence entry; attrs limits the
   * attributes returned, and none gives the default set.
   */
  private static SearchResultEntry next(final LDAPConnection c, final String dn, final String... attrs) throws Exception
  {
    return c.search(dn, SearchScope.BASE, "(objectClass=*)", attrs).getSearchEntries().get(0);
  }

  /**
   * Takes one value; an entry without the value attribute makes the unboxing of the null Long
   * throw.
   */
  private static long value(final LDAPConnection c, final String dn) throws Exception
  {
    return next(c, dn).getAttributeValueAsLong("autoincrementSequenceValue");
  }

  // Reads the sequence as persisted: a subtree search is left to the server.
  private static SearchResultEntry stored(final LDAPConnection c, final String dn) throws Exception
  {
    return c.search(dn, SearchScope.SUB, "(objectClass=*)").getSearchEntries().get(0);
  }

  @Test
  public void aBaseSearchOfASequenceReturnsTheNextValueWithTheRequestedAttributes() throws Exception
  {
    final LDAPConnection c = start();
    final SearchResult result = c.search(SEQ0, SearchScope.BASE, "(objectClass=*)");
    // The plug-in answers the base search itself and marks it with this diagnostic message; the
    // first value is 1 and the next search gets 2.
    assertEquals("Dynamic Sequence", result.getDiagnosticMessage());
    assertEquals(Long.valueOf(1), result.getSearchEntries().get(0).getAttributeValueAsLong("autoincrementSequenceValue"));
    assertEquals(2, value(c, SEQ0));

    final SearchResultEntry some = next(c, SEQ0, "autoincrementSequenceValue", "uid");
    // Only the two requested attributes come back, and the value has moved on to 3.
    assertEquals(2, some.getAttributes().size());
    assertEquals("3", some.getAttributeValue("autoincrementSequenceValue"));
    // Written with capitals and a space, the DN still names the same sequence, which gives 4 here;
    // * returns all 8 attributes of the entry.
    assertEquals(8, next(c, "UID=sequence.0, dc=example,dc=com", "*").getAttributes().size());

    // An entry that is not a sequence gets no diagnostic message, so the server answered its
    // search as usual.
    assertNull(c.search("dc=example,dc=com", SearchScope.BASE, "(objectClass=*)").getDiagnosticMessage());
    // The last value handed out, 4, is already stored, so each increment of SEQ0 is persisted at
    // once.
    assertEquals("4", stored(c, SEQ0).getAttributeValue("autoincrementSequenceValue"));
  }

  @Test
  public void otherAttributeNamesBaseAndFilterAreUsed() throws Exception
  {
    // Appended to the data file before the host starts, so both entries load with the rest; the
    // leading empty string gives the blank line between entries. The device holds increment 10 in
    // st, min 0 in l, max 100 in postalCode, cycle 0 in title, cache 0 in street and value 5 in
    // description.
    Files.write(hosts.data.toPath(), String.join("\n", "", "dn: ou=custom,dc=example,dc=com", "objectClass: organizationalUnit",
        "ou: custom", "", "dn: cn=custom,ou=custom,dc=example,dc=com", "objectClass: device", "objectClass: extensibleObject",
        "cn: custom", "st: 10", "l: 0", "postalCode: 100", "title: 0", "street: 0", "description: 5", "").getBytes("UTF-8"),
        StandardOpenOption.APPEND);
    // Every role moves to another attribute, and only entries under ou=custom that match the
    // filter count as sequences.
    final LDAPConnection c = start("incrementAttribute=st", "minAttribute=l", "maxAttribute=postalCode",
        "cycleAttribute=title", "cacheAttribute=street", "valueAttribute=description",
        "base=ou=custom,dc=example,dc=com", "filter=(&(objectClass=device)(st=*))");
    // 5 plus the increment 10 gives 15, and with cache 0 it is stored at once.
    assertEquals("15", next(c, "cn=custom,ou=custom,dc=example,dc=com").getAttributeValue("description"));
    assertEquals("15", stored(c, "cn=custom,ou=custom,dc=example,dc=com").getAttributeValue("description"));
    // SEQ0 is outside the new base, so its search is answered as usual and shows its stored value
    // 0, with no increment.
    assertEquals(0, value(c, SEQ0));

    // An entry that starts to match the filter, and one that is moved under the base, become sequences.
    for (String dn : new String[] {"cn=later,ou=custom,dc=example,dc=com", "cn=moved,dc=example,dc=com"})
    {
      // Neither entry has st yet, so neither matches the filter; adding st 7 makes later a
      // sequence, while moved only becomes one when the rename puts it under ou=custom.
      c.add("dn: " + dn, "objectClass: device", "objectClass: extensibleObject", "l: 0", "postalCode: 100",
          "title: 0", "street: 0", "description: 0");
      c.modify(dn, new Modification(ModificationType.ADD, "st", "7"));
    }
    c.modifyDN("cn=moved,dc=example,dc=com", "cn=moved", true, "ou=custom,dc=example,dc=com");
    // Each first value is the stored 0 plus the increment 7.
    assertEquals("7", next(c, "cn=later,ou=custom,dc=example,dc=com").getAttributeValue("description"));
    assertEquals("7", next(c, "cn=moved,ou=custom,dc=example,dc=com").getAttributeValue("description"));
  }

  @Test
  public void cachedValuesArePersistedAfterCacheIncrementsCycleAndResumeAfterARestart() throws Exception
  {
    LDAPConnection c = start();
    value(c, SEQ0);
    // One value taken from SEQ0 is already stored as 1.
    assertEquals("1", stored(c, SEQ0).getAttributeValue("autoincrementSequenceValue"));

    // SEQ1 gives 3, then 5, but its stored value stays 1: these two increments are still pending
    // in memory.
    assertEquals(3, value(c, SEQ1));
    assertEquals(5, value(c, SEQ1));
    assertEquals("1", stored(c, SEQ1).getAttributeValue("autoincrementSequenceValue"));
    // The third increment passes the maximum, so the value returns to the minimum 1 and the cycle
    // counts up; as the third pending increment it reaches the cache size, and value and cycle are
    // stored together.
    final SearchResultEntry cycled = next(c, SEQ1);
    assertEquals("1", cycled.getAttributeValue("autoincrementSequenceValue"));
    assertEquals("1", cycled.getAttributeValue("autoincrementSequenceCycle"));
    assertEquals("1", stored(c, SEQ1).getAttributeValue("autoincrementSequenceCycle"));
    // 3 is still pending at the clean stop; SEQ1 continuing with 5 after the restart shows it was
    // saved, and SEQ0 goes on from its stored 1 to 2.
    assertEquals(3, value(c, SEQ1));
    hosts.stop(true);

    c = start();
    assertEquals(5, value(c, SEQ1));
    assertEquals(2, value(c, SEQ0));
  }

  @Test
  public void concurrentSearchesNeverGetTheSameValue() throws Exception
  {
    final int port = start().getConnectedPort();
    // Four threads, each on its own connection, take 25 values; the set keeps only distinct
    // values, so a size of 100 means no value was handed out twice.
    final Set<Long> values = ConcurrentHashMap.newKeySet();
    final List<Thread> threads = new ArrayList<>();
    for (int t = 0; t < 4; t++)
    {
      threads.add(new Thread(() -> {
        try (LDAPConnection c = new LDAPConnection("localhost", port))
        {
          for (int i = 0; i < 25; i++)
          {
            values.add(value(c, SEQ0));
          }
        }
        catch (Exception e)
        {
          throw new RuntimeException(e);
        }
      }));
    }
    threads.forEach(Thread::start);
    for (Thread t : threads)
    {
      t.join();
    }
    assertEquals(100, values.size());
  }

  @Test
  public void addedDeletedModifiedAndRenamedSequencesAreFollowed() throws Exception
  {
    final LDAPConnection c = start();
    // With cache 0, increment 10 and value 0 the new entry is a sequence as soon as it is added
    // and gives 10.
    c.add("dn: uid=sequence.2,dc=example,dc=com", "objectClass: autoincrementSequence", "objectClass: uidObject",
        "uid: sequence.2", "autoincrementSequenceCache: 0", "autoincrementSequenceCycle: 0",
        "autoincrementSequenceIncrement: 10", "autoincrementSequenceMax: 1000", "autoincrementSequenceMin: 0",
        "autoincrementSequenceValue: 0");
    assertEquals(10, value(c, "uid=sequence.2,dc=example,dc=com"));

    // The changed increment applies from the next value on: SEQ0's stored 0 plus 100.
    c.modify(SEQ0, new Modification(ModificationType.REPLACE, "autoincrementSequenceIncrement", "100"));
    assertEquals(100, value(c, SEQ0));

    // The renamed sequence keeps its state under its new DN and goes on from 100 to 200.
    c.modifyDN(SEQ0, "uid=renamed", true);
    assertEquals(200, value(c, "uid=renamed,dc=example,dc=com"));

    // Once deleted the entry is no longer answered by the plug-in, and its base search fails as
    // for any missing entry.
    c.delete("uid=sequence.2,dc=example,dc=com");
    final LDAPSearchException e = assertThrows(LDAPSearchException.class, () -> value(c, "uid=sequence.2,dc=example,dc=com"));
    assertEquals(ResultCode.NO_SUCH_OBJECT, e.getResultCode());
  }
}
