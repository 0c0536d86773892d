/*
 * Runs the SnapshotChangelog plug-in, named Audit, in the test host, with cn=snapshot-changelog as
 * a second naming context. Each logged change becomes an entry there, named by its
 * scl-change-number and holding the entry before and after the change as LDIF text. The tests make
 * changes over LDAP and read that context back. They cover change types, attribute selection, the
 * filters that decide what is logged, numbering across restarts and from a lagging stored number,
 * the monitor entry, and the file written when a changelog entry can't be added.
 */
package com.teltatec.ds.plugin;

import com.teltatec.ds.host.HostRule;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.DeleteRequest;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.controls.SubtreeDeleteRequestControl;
import org.junit.Rule;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SnapshotChangelogTest
{
  private static final String JDOE = "uid=jdoe,ou=people,dc=example,dc=com";

  @Rule
  public HostRule hosts = new HostRule();

  private LDAPConnection start(final String... pluginArgs) throws Exception
  {
    final List<String> args = new ArrayList<>(Arrays.asList("--base", "dc=example,dc=com",
        "--base", "cn=snapshot-changelog", "--schema", "schema.ldif",
        "--plugin", SnapshotChangelog.class.getName(), "Audit"));
    args.addAll(Arrays.asList(pluginArgs));
    return hosts.start(args.toArray(new String[0]));
  }

  private static void addPerson(final LDAPConnection c, final String uid, final String... more) throws Exception
  {
    final List<String> lines = new ArrayList<>(Arrays.asList("dn: uid=" + uid + ",ou=people,dc=example,dc=com",
        "objectClass: inetOrgPerson", "uid: " + uid, "cn: " + uid, "sn: Smith"));
    lines.addAll(Arrays.asList(more));
    c.add(lines.toArray(new String[0]));
  }

  /**
   * The one-level search for entries with scl-change-number leaves out uid=state, and the sort by
   * number fixes the order, so in these tests index i holds change i+1.
   */
  private static List<SearchResultEntry> changes(final LDAPConnection c) throws Exception
  {
    final List<SearchResultEntry> list = new ArrayList<>(
        c.search("cn=snapshot-changelog", SearchScope.ONE, "(scl-change-number=*)").getSearchEntries());
    list.sort((a, b) -> Long.compare(a.getAttributeValueAsLong("scl-change-number"),
        b.getAttributeValueAsLong("scl-change-number")));
    return list;
  }

  @Test
  public void eachChangeTypeGivesOneChangelogEntryWithBeforeAndAfter() throws Exception
  {
    final LDAPConnection c = start();
    addPerson(c, "asmith");
    c.modify("uid=asmith,ou=people,dc=example,dc=com", new Modification(ModificationType.REPLACE, "sn", "Smyth"));
    c.modifyDN("uid=asmith,ou=people,dc=example,dc=com", "uid=asmyth", true);
    c.delete("uid=asmyth,ou=people,dc=example,dc=com");
    // A change to the changelog base itself is not logged, so these five changes give four
    // entries.
    c.modify("cn=snapshot-changelog", new Modification(ModificationType.REPLACE, "description", "not logged"));

    final List<SearchResultEntry> changes = changes(c);
    assertEquals(4, changes.size());
    final String[] types = { "add", "modify", "moddn", "delete" };
    for (int i = 0; i < 4; i++)
    {
      assertTrue(changes.get(i).hasObjectClass("snapshot-changelog-" + types[i]));
      assertEquals(Long.valueOf(i + 1), changes.get(i).getAttributeValueAsLong("scl-change-number"));
    }
    // An add has no before text and a delete no after text; the moddn and delete texts start with
    // the new DN.
    assertNull(changes.get(0).getAttributeValue("scl-entry-before"));
    assertTrue(changes.get(0).getAttributeValue("scl-entry-after").contains("sn: Smith"));
    assertTrue(changes.get(1).getAttributeValue("scl-entry-before").contains("sn: Smith"));
    assertTrue(changes.get(1).getAttributeValue("scl-entry-after").contains("sn: Smyth"));
    assertTrue(changes.get(2).getAttributeValue("scl-entry-after").startsWith("dn: uid=asmyth,"));
    assertTrue(changes.get(3).getAttributeValue("scl-entry-before").startsWith("dn: uid=asmyth,"));
    assertNull(changes.get(3).getAttributeValue("scl-entry-after"));
  }

  @Test
  public void includedExcludedAndSpecialAttributes() throws Exception
  {
    // description is both included and excluded, and a modify that changes only title is not
    // logged.
    final LDAPConnection c = start("include-attribute=sn", "include-attribute=description",
        "include-attribute=title", "exclude-attribute=description", "do-not-log-if-modify-only-attributes=title");
    // This modify touches only description (excluded), title (not logged alone) and mail (not
    // included), so nothing is logged.
    c.modify(JDOE, new Modification(ModificationType.REPLACE, "description", "d"),
        new Modification(ModificationType.REPLACE, "title", "t"),
        new Modification(ModificationType.REPLACE, "mail", "m"));
    assertEquals(0, changes(c).size());

    // A change of the included sn is logged, and the after text keeps only included attributes
    // that aren't excluded: sn and title, but not description, mail or cn.
    c.modify(JDOE, new Modification(ModificationType.REPLACE, "sn", "Doh"));
    final String after = changes(c).get(0).getAttributeValue("scl-entry-after");
    assertTrue(after, after.contains("sn: Doh") && after.contains("title: t"));
    assertFalse(after, after.contains("description:") || after.contains("mail:") || after.contains("cn:"));
  }

  @Test
  public void onlyChangesWhoseEntriesMatchTheFiltersAreLogged() throws Exception
  {
    // The expected entries show that each filter has to match its entry, a missing entry counting
    // as a match, and that jdoe starts with sn Doe. The add of plain and the mail modify fail the
    // after filter, and plain's delete fails the before filter. The add of audited, the
    // description add, whose after text still has the new mail, and jdoe's delete are logged.
    final LDAPConnection c = start("filter-entry-before=(sn=Doe)", "filter-entry-after=(description=audit)");
    addPerson(c, "plain");
    addPerson(c, "audited", "description: audit");
    c.modify(JDOE, new Modification(ModificationType.REPLACE, "mail", "new@example.com"));
    c.modify(JDOE, new Modification(ModificationType.ADD, "description", "audit"));
    c.delete("uid=plain,ou=people,dc=example,dc=com");
    c.delete(JDOE);

    final List<SearchResultEntry> changes = changes(c);
    assertEquals(3, changes.size());
    assertTrue(changes.get(0).getAttributeValue("scl-entry-after").contains("uid: audited"));
    assertTrue(changes.get(1).getAttributeValue("scl-entry-after").contains("mail: new@example.com"));
    assertTrue(changes.get(2).hasObjectClass("snapshot-changelog-delete"));
  }

  @Test
  public void numbersGoOnAfterARestartAndTheMonitorShowsThem() throws Exception
  {
    LDAPConnection c = start();
    addPerson(c, "one");
    addPerson(c, "two");
    final String monitor = "cn=Audit extension monitor,cn=monitor";
    // The monitor entry is named from the plug-in's name and shows the last number handed out, 2.
    assertEquals("2", c.getEntry(monitor).getAttributeValue("snapshot-changelog-current-change-number"));
    // The stored number is written later: after 1.5 seconds uid=state holds 2.
    Thread.sleep(1500);
    assertEquals("2", c.getEntry("uid=state,cn=snapshot-changelog").getAttributeValue("scl-last-change-number"));
    addPerson(c, "three");
    // three takes 3 and the clean stop saves the data, so after the restart the delete of one
    // takes 4 and is the fourth entry.
    hosts.stop(true);

    c = start();
    c.delete("uid=one,ou=people,dc=example,dc=com");
    assertEquals(Long.valueOf(4), changes(c).get(3).getAttributeValueAsLong("scl-change-number"));
    assertEquals("4", c.getEntry(monitor).getAttributeValue("snapshot-changelog-current-change-number"));
  }

  @Test
  public void aStoredNumberBehindTheChangelogMovesPastItsEntries() throws Exception
  {
    LDAPConnection c = start();
    addPerson(c, "one");
    addPerson(c, "two");
    hosts.stop(true);
    // With the host stopped, the saved data is edited so uid=state says 0 while entries 1 and 2
    // remain.
    final String ldif = new String(Files.readAllBytes(hosts.data.toPath()), "UTF-8");
    Files.write(hosts.data.toPath(), ldif.replace("scl-last-change-number: 2", "scl-last-change-number: 0").getBytes("UTF-8"));

    c = start();
    // The new change doesn't reuse number 1, which names an existing entry; the count of 3 shows
    // it was added beside 1 and 2.
    addPerson(c, "three");
    assertEquals(3, changes(c).size());
  }

  @Test
  public void aFailedChangelogAddIsWrittenToAFile() throws Exception
  {
    final File folder = hosts.tmp.newFolder("failed");
    LDAPConnection c = start("failed-persistence-folder=" + folder);
    // The subtree delete removes the changelog base and everything under it, so adding the
    // changelog entry for the next modify fails.
    c.delete(new DeleteRequest("cn=snapshot-changelog", new Control[] {new SubtreeDeleteRequestControl()}));
    c.modify(JDOE, new Modification(ModificationType.REPLACE, "sn", "Doh"));
    // The failed entry is written as LDIF to a file named after the folder's path with the suffix
    // .1, matching change number 1, so it lies beside the folder, not in it.
    final String written = new String(Files.readAllBytes(new File(folder + ".1").toPath()), "UTF-8");
    assertTrue(written, written.contains("dn: scl-change-number=1,cn=snapshot-changelog")
        && written.contains("objectClass: snapshot-changelog-modify"));
    // Stopped without saving, so the deletion is not written back to the data.
    hosts.stop(false);

    // With a formatted date the suffix is the current date in the given pattern instead.
    c = start("failed-persistence-folder=" + folder, "failed-persistence-use-formatted-date=true",
        "failed-persistence-date-format=yyyyMMdd");
    c.delete(new DeleteRequest("cn=snapshot-changelog", new Control[] {new SubtreeDeleteRequestControl()}));
    c.modify(JDOE, new Modification(ModificationType.REPLACE, "sn", "Doh"));
    assertTrue(new File(folder + "." + new SimpleDateFormat("yyyyMMdd").format(new Date())).exists());
  }
}
