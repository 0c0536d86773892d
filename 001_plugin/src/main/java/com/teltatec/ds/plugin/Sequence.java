package com.teltatec.ds.plugin;

import com.unboundid.directory.sdk.common.types.LogSeverity;
import com.unboundid.directory.sdk.ds.types.DirectoryServerContext;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.SearchResultEntry;

// One sequence entry held in memory: hands out its next value and persists value and cycle to the entry.
public class Sequence {

	// The names of the attributes that control the sequence behavior.
	final String incrementAttribute, minAttribute, maxAttribute, cycleAttribute, cacheAttribute, valueAttribute;

	final DirectoryServerContext sc;

	// The sequence entry as last handed out.
	Entry entry;

	long increment, min, max, cycle, cache, value;

	// Number of increments held in memory and not yet persisted.
	long pending = 0;

	public Sequence(
			SearchResultEntry entry,
			DirectoryServerContext sc,
			String incrementAttribute, String minAttribute, String maxAttribute,
			String cycleAttribute, String cacheAttribute, String valueAttribute
			) {
		this.sc = sc;
		this.incrementAttribute = incrementAttribute;
		this.minAttribute = minAttribute;
		this.maxAttribute = maxAttribute;
		this.cycleAttribute = cycleAttribute;
		this.cacheAttribute = cacheAttribute;
		this.valueAttribute = valueAttribute;
		refreshCacheFromEntry(entry);
	}

	// Takes the entry as it now stands in the DB and re-reads the six sequence values from it.
	public synchronized void refreshCacheFromEntry(Entry entry) {
		this.entry = entry.duplicate();
		increment = read(incrementAttribute);
		min = read(minAttribute);
		max = read(maxAttribute);
		cycle = read(cycleAttribute);
		cache = read(cacheAttribute);
		value = read(valueAttribute);
		pending = 0;
	}

	long read(String attribute) {
		Long l = entry.getAttributeValueAsLong(attribute);
		return l == null ? 0 : l;
	}

	// Increments the sequence, cycling over to min past max, and returns a copy of the entry holding the new value.
	public synchronized SearchResultEntry getNext() throws LDAPException {
		value += increment;
		if (value > max) {
			value = min;
			cycle++;
		}
		entry.setAttribute(valueAttribute, String.valueOf(value));
		entry.setAttribute(cycleAttribute, String.valueOf(cycle));
		pending++;
		if (pending >= cache) {
			persistToDB();
		}
		return new SearchResultEntry(entry.duplicate(), new Control[0]);
	}

	public synchronized boolean needToPersist() {
		return pending > 0;
	}

	// Writes value and cycle to the sequence entry; a failure is logged and the values stay pending.
	public synchronized void persistToDB() {
		try {
			sc.getInternalRootConnection().modify(entry.getDN(),
				new Modification(ModificationType.REPLACE, valueAttribute, String.valueOf(value)),
				new Modification(ModificationType.REPLACE, cycleAttribute, String.valueOf(cycle)));
			pending = 0;
		} catch (LDAPException e) {
			sc.logMessage(LogSeverity.SEVERE_ERROR, "Sequence " + entry.getDN() + " could not be persisted: " + e.getMessage());
		}
	}
}
