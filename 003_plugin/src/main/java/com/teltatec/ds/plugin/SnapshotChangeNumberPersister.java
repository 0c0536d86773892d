package com.teltatec.ds.plugin;

import com.unboundid.directory.sdk.common.api.ServerThread;
import com.unboundid.directory.sdk.common.types.LogSeverity;
import com.unboundid.directory.sdk.common.types.ServerContext;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPResult;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.util.FixedRateBarrier;

import java.util.concurrent.atomic.AtomicLong;

public class SnapshotChangeNumberPersister implements ServerThread
{

  private final ServerContext serverContext;
  private final SnapshotChangelog snapshotChangelog;
  private AtomicLong changeNumber; // the latest change number - may not be persisted yet though!!


  private static final String STATE_CLASS = "state";
  private static final Long INITIAL_CHANGE_NUMBER = 0l;


  private DN baseDN;



  // Base dn and rdn of state entry are hard coded
  // Thus only one change log per base dn is supported
  //
  private String getStateEntryDN() {
    return "uid=" + STATE_CLASS + "," + baseDN;
  }


  // Rate at which the persister will be saving the state
  // *and* at which it will be checking a request to shutdown.
  //
  private FixedRateBarrier barrier = new FixedRateBarrier(1000, 3);

  private static final String ATTR_STATE_CHANGE_NUMBER = "scl-last-change-number";

  Long lastPersistedChangeNumber = INITIAL_CHANGE_NUMBER;


  /**
   * Initialize the persister.
   *
   *   <ul>
   *     <li>Verify the base dn
   *     <li>Verify the state entry
   *     <li>Derive the current change number
   *   </ul>
   *
   * @param snapshotChangelog
   * @throws LDAPException
   */
  public SnapshotChangeNumberPersister(SnapshotChangelog snapshotChangelog) throws LDAPException
  {
    this.snapshotChangelog = snapshotChangelog;
    this.baseDN = snapshotChangelog.baseDN;
    this.serverContext = snapshotChangelog.serverContext;

    SearchResultEntry entry = null;

    Long lastChangeNumberOnBase = INITIAL_CHANGE_NUMBER;

    try
    {
      entry = serverContext.getInternalRootConnection().getEntry(baseDN.toNormalizedString());
    } catch (LDAPException e)
    {
      // we'll create it if need be.
      serverContext.debugCaught(e);
    }
    if (null == entry)
    {
      // the base dn does not exist : create it
      Entry rootEntry = new Entry(this.baseDN);
      // extensibleObject lets the entry hold its RDN attributes, which are copied in next.
      rootEntry.addAttribute("objectClass", "javaContainer","extensibleObject");
      for (Attribute attr : this.baseDN.getRDN().getAttributes())
      {
        rootEntry.addAttribute(attr);
      }
      serverContext.getInternalRootConnection().add(rootEntry);
    }

    // Initialize state from state entry (creating it if need be)
    //
    entry = serverContext.getInternalRootConnection().getEntry(getStateEntryDN());
    if (null != entry)
    {
      Long candidate = entry.getAttributeValueAsLong(ATTR_STATE_CHANGE_NUMBER);
      // A missing, zero or negative stored value keeps the start at 0.
      if ((null != candidate) && (candidate > 0))
      {
        lastChangeNumberOnBase = candidate;
      }
    }
    else
    {
      Entry stateEntry = new Entry(this.getStateEntryDN());
      stateEntry.addAttribute("objectClass", "snapshot-changelog-state");
      // A new state entry starts at 0.
      stateEntry.addAttribute(ATTR_STATE_CHANGE_NUMBER, String.valueOf(lastChangeNumberOnBase));
      serverContext.getInternalRootConnection().add(stateEntry);
    }
    this.changeNumber = new AtomicLong(lastChangeNumberOnBase);

    Long cn = changeNumber.get();
    //
    // Now fall forward from latest change number to find actual latest.
    // change number
    SearchResultEntry changelogEntry = null;
    // Probes cn+1, cn+2, and so on, stopping at the first number with no changelog entry (getEntry
    // returns null) or at an error. Each entry found moves the counter to its number. Example:
    // stored 5, entries 6 and 7 exist, 8 is missing, so the counter becomes 7 and the next is 8.
    do
    {
      try
      {
        cn++;
        String changelogDN =snapshotChangelog.getChangelogEntryDN(cn);
        changelogEntry = serverContext.getInternalRootConnection().getEntry(changelogDN);
        if (changelogEntry != null)
        {
          // adjust our "current" change number upward.
          this.changeNumber = new AtomicLong(cn);
        }
      } catch (LDAPException e)
      {
        changelogEntry = null;
      }
    } while (changelogEntry != null);

  }





  /**
   * @return the current change number, either derived at initialization or refreshed by getNextChangeNumber().
   */
  public Long getCurrentChangeNumber()
  {
    return this.changeNumber.get();
  }



  /**
   * @return the next change number. Is also the current change number until this method is called again.
   */
  public synchronized Long getNextChangeNumber()
  {
    // Each caller gets a distinct number, one above the previous.
    return this.changeNumber.incrementAndGet();
  }



  /**
   *
   * @return true if successful
   */
  private boolean persist()
  {
    Modification m = new Modification(ModificationType.REPLACE,  ATTR_STATE_CHANGE_NUMBER, String.valueOf(this.changeNumber.get()));
    try
    {
      LDAPResult ldapResult = this.serverContext.getInternalRootConnection().modify(getStateEntryDN(), m);
      return ResultCode.SUCCESS.equals(ldapResult.getResultCode());
    } catch (LDAPException e)
    {
      StringBuffer message = new StringBuffer();
      message.append("Changelog state could not be saved");
      message.append(" for change number ").append(this.changeNumber.get());
      message.append(" - ").append(e.getDiagnosticMessage());
      serverContext.logMessage(LogSeverity.FATAL_ERROR,message.toString());
      return false;
    }
  }



  /**
   * Flags shutting down the thread and makes one "final" persistence attempt.
   */
  public void shutdown()
  {
    this.barrier.shutdownRequested();
    // This saves directly, so a change made after the thread's last pass is still written.
    persist();
  }


  @Override
  public void runThread()
  {
    // await() turns true once shutdown is requested. The barrier allows 3 passes per 1000 ms, so a
    // save is attempted at most about every 333 ms.
    while(! barrier.await())
    {
      // is there work to do? Only when the change number moved since the last save.
      Long cn = changeNumber.get();
      // Long objects are compared with equals(); == would compare references.
      if (!lastPersistedChangeNumber.equals(cn))
      {
        if (persist())
        {
          // The value read before persist() is recorded, not what persist() wrote. If the counter
          // moved in between, the next pass saves again. A failed save leaves the old value, so it
          // is retried.
          lastPersistedChangeNumber = cn;
        }
      }
    }
  }

}
