package com.teltatec.ds.plugin;

import com.unboundid.directory.sdk.common.operation.AddRequest;
import com.unboundid.directory.sdk.common.operation.AddResult;
import com.unboundid.directory.sdk.common.operation.DeleteRequest;
import com.unboundid.directory.sdk.common.operation.DeleteResult;
import com.unboundid.directory.sdk.common.operation.ModifyDNRequest;
import com.unboundid.directory.sdk.common.operation.ModifyDNResult;
import com.unboundid.directory.sdk.common.operation.ModifyRequest;
import com.unboundid.directory.sdk.common.operation.ModifyResult;
import com.unboundid.directory.sdk.common.operation.UpdatableSearchRequest;
import com.unboundid.directory.sdk.common.operation.UpdatableSearchResult;
import com.unboundid.directory.sdk.common.types.ActiveSearchOperationContext;
import com.unboundid.directory.sdk.common.types.CompletedOperationContext;
import com.unboundid.directory.sdk.common.types.Entry;
import com.unboundid.directory.sdk.ds.api.ChangeListener;
import com.unboundid.directory.sdk.ds.api.Plugin;
import com.unboundid.directory.sdk.ds.config.PluginConfig;
import com.unboundid.directory.sdk.ds.types.DirectoryServerContext;
import com.unboundid.directory.sdk.ds.types.PreParsePluginResult;
import com.unboundid.directory.sdk.ds.types.RegisteredChangeListener;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.util.args.ArgumentException;
import com.unboundid.util.args.ArgumentParser;
import com.unboundid.util.args.DNArgument;
import com.unboundid.util.args.FilterArgument;
import com.unboundid.util.args.StringArgument;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class Autoincrement extends Plugin implements ChangeListener {

	/*
	 * Example sequence entry: notice the structural autoincrementSequence objectClass and the 6 sequence attributes.
	 * ----8<----8<----8<----8<----8<----8<----8<----8<----8<----8<----8<----8<----8<----8<----8<----8<----8<----8<----8<----8<----8<----8<----8<----8<----8<----8<----8<----8<----8<----8<----8<----8<
		dn: uid=sequence.0,dc=example,dc=com
		objectClass: autoincrementSequence
		objectClass: uidObject
		uid: sequence.0
		autoincrementSequenceCache: 0
		autoincrementSequenceCycle: 0
		autoincrementSequenceIncrement: 1
		autoincrementSequenceMax: 10000000
		autoincrementSequenceMin: 0
		autoincrementSequenceValue: 0
	 * ----8<----8<----8<----8<----8<----8<----8<----8<----8<----8<----8<----8<----8<----8<----8<----8<----8<----8<----8<----8<----8<----8<----8<----8<----8<----8<----8<----8<----8<----8<----8<----8<
	 */
	
	static final String UUID = "entryUUID";

	// Plugin constants:
	static final boolean connectionTerminated = false;    // the connection is never terminated
	static final boolean skipCoreProcessing = true;       // dynamically computing search responses will skip core processing
	static final boolean continuePluginProcessing = false; // no further plugin processing for an intercepted search
	static final boolean sendResponseImmediately = true;  // send the search response now rather than later

	// Result returned when a search is answered from an in-memory sequence.
	static final PreParsePluginResult INTERCEPTED = new PreParsePluginResult(
		connectionTerminated,
		continuePluginProcessing,
		skipCoreProcessing,
		sendResponseImmediately
	);

	// Argument helpers:
	static final boolean ARG_REQUIRED = true;
	static final boolean ARG_OPTIONAL = false;
	static final int ARG_UNIQUE = 1; // seemingly pointless but it names a magic constant.


	//////////////////// Sequence attributes /////////////////////////

	// The names of the attributes we use to control the sequence behavior

	static final String ARG_INCREMENT_ATTR = "incrementAttribute";
	static final String ARG_INCREMENT_ATTR_DEF = "autoincrementSequenceIncrement";
	String incrementAttribute = null; // this one will be used by Sequence class

	static final String ARG_MIN_ATTR = "minAttribute";
	static final String ARG_MIN_ATTR_DEF = "autoincrementSequenceMin";
	String minAttribute = null; // this one will be used by Sequence class

	static final String ARG_MAX_ATTR = "maxAttribute";
	static final String ARG_MAX_ATTR_DEF = "autoincrementSequenceMax";
	String maxAttribute = null; // this one will be used by Sequence class

	static final String ARG_CYCLE_ATTR = "cycleAttribute";
	static final String ARG_CYCLE_ATTR_DEF = "autoincrementSequenceCycle";
	String cycleAttribute = null; // this one will be used by Sequence class

	static final String ARG_CACHE_ATTR = "cacheAttribute";
	static final String ARG_CACHE_ATTR_DEF = "autoincrementSequenceCache";
	String cacheAttribute = null; // this one will be used by Sequence class

	static final String ARG_VALUE_ATTR = "valueAttribute";
	static final String ARG_VALUE_ATTR_DEF = "autoincrementSequenceValue";
	String valueAttribute = null; // this one will be used by Sequence class

	//////////////////// Optional arguments /////////////////////////

	// The base DN location where we will maintain SearchResultEntries for our sequences

	static final String ARG_BASE = "base";
	static final String ARG_BASE_DEF = "";
	DN base = null;

	// The filter for narrowing down which SearchResultEntries to include

	static final String ARG_FILTER = "filter";
	static final Filter ARG_FILTER_DEF = Filter.createEqualityFilter("objectClass", "autoincrementSequence");
	Filter filter = null;

	///////////////////// Other internal objects ///////////////////////

	// Our in-memory persistence layer. The sequence cache is done inside the SearchResultEntries managed by Sequence class.
	// Lookup uses the normalized DN of a sequence as key. Searches and change notifications use it from several threads.
	ConcurrentHashMap<String, Sequence> sequences = new ConcurrentHashMap<String, Sequence>();

	// We keep a global reference to the DirectoryServerContext.
	DirectoryServerContext sc = null;

	// Our registration as change listener, given back when the plugin is finalized.
	RegisteredChangeListener registeredChangeListener = null;

	//////////////////// Housekeeping /////////////////////////

	// A fast way to create a variable default String argument.
	StringArgument makeSA(String name, String description, String myDefault) throws ArgumentException {
		return new StringArgument(
			null, // Not using short identifier
			name, // e.g. --incrementAttribute
			ARG_REQUIRED, // mandatory argument?
			ARG_UNIQUE, // can it be given several times?
			"{" + name + "}", // placeholder name used by UnboundID when displaying the help
			description + " (default:" + myDefault + ")", // the description that will appear in the help
			myDefault // the default value
		);
	}

	// The key of a DN in the sequences map: its normalized form, so that case and spacing do not matter.
	static String key(String dn) {
		try {
			return DN.normalize(dn);
		} catch (LDAPException e) {
			return dn.toLowerCase();
		}
	}

	////////////////// Plugin standard overrides //////////////////

	// We want users to be able to tailor our loadable module. So here are some arguments for that.
	public void	defineConfigArguments(ArgumentParser parser) throws ArgumentException {
		parser.addArgument(makeSA(
			ARG_INCREMENT_ATTR,
			"Name of the attributeName containing the sequence value.",
			ARG_INCREMENT_ATTR_DEF
		));
		parser.addArgument(makeSA(
			ARG_MIN_ATTR,
			"Name of the attributeName containing the sequence minimum value.",
			ARG_MIN_ATTR_DEF
		));
		parser.addArgument(makeSA(
			ARG_MAX_ATTR,
			"Name of the attributeName containing the sequence maximum value.",
			ARG_MAX_ATTR_DEF
		));
		parser.addArgument(makeSA(
			ARG_CYCLE_ATTR,
			"Name of the attributeName containing the sequence cycle value.",
			ARG_CYCLE_ATTR_DEF
		));
		parser.addArgument(makeSA(
			ARG_CACHE_ATTR,
			"Name of the attributeName containing the sequence cache value.",
			ARG_CACHE_ATTR_DEF
		));
		parser.addArgument(makeSA(
			ARG_VALUE_ATTR,
			"Name of the attributeName containing the sequence value.",
			ARG_VALUE_ATTR_DEF
		));
		try {
			parser.addArgument(new DNArgument(
				null, // Not using short identifier
				ARG_BASE, // e.g. --base
				ARG_OPTIONAL, // mandatory argument?
				ARG_UNIQUE, // can it be given several times?
				"{" + ARG_BASE + "}", // placeholder name used by UnboundID when displaying the help
				"Base DN where sequence entries relevant for this instance of the plugin are stored (default: \"" + ARG_BASE_DEF + "\")", // the description that will appear in the help
				new DN(ARG_BASE_DEF) // the default value
			));
		} catch (LDAPException e) {
			// The ARG_BASE_DEF constant is known to be parsable.
		}
		parser.addArgument(new FilterArgument(
				null, // Not using short identifier
				ARG_FILTER, // e.g. --filter
				ARG_OPTIONAL, // mandatory argument?
				ARG_UNIQUE, // can it be given several times?
				"{" + ARG_FILTER + "}", // placeholder name used by UnboundID when displaying the help
				"Filter to narrow down which entries this plugin should search to retrieve and initialize sequences from. (default: " + ARG_FILTER_DEF.toString() + ")", // the description that will appear in the help
				ARG_FILTER_DEF // the default value
			));
	}

	// This method is called initially when the directory server starts this plugin.  It
	// will be called only once in the life of this plugin unless its configuration
	// changes, in which case the plugin will be restarted.
	public void	initializePlugin(
			DirectoryServerContext	serverContext,
                        PluginConfig            config,
                        ArgumentParser          parser
			) throws LDAPException {

		sc = serverContext; // keep the serverContext for the change listener and for sequences created later

		incrementAttribute = ((StringArgument)parser.getNamedArgument(ARG_INCREMENT_ATTR)).getValue();
		minAttribute = ((StringArgument)parser.getNamedArgument(ARG_MIN_ATTR)).getValue();
		maxAttribute = ((StringArgument)parser.getNamedArgument(ARG_MAX_ATTR)).getValue();
		cycleAttribute = ((StringArgument)parser.getNamedArgument(ARG_CYCLE_ATTR)).getValue();
		cacheAttribute = ((StringArgument)parser.getNamedArgument(ARG_CACHE_ATTR)).getValue();
		valueAttribute = ((StringArgument)parser.getNamedArgument(ARG_VALUE_ATTR)).getValue();
		base = ((DNArgument)parser.getNamedArgument(ARG_BASE)).getValue();
		filter = ((FilterArgument)parser.getNamedArgument(ARG_FILTER)).getValue();

		// initialize the sequences from the DB by running a search that will find all the relevant sequences
		String[] attributes = null; // we want all the sequence attributes.
		for (SearchResultEntry entry: serverContext.getInternalRootConnection().search(base.toString(), SearchScope.SUB, filter, attributes).getSearchEntries()) {
			sequences.put(
				key(entry.getDN()),
				new Sequence(
					entry,
					serverContext,
					incrementAttribute, minAttribute, maxAttribute, cycleAttribute, cacheAttribute, valueAttribute
				)
			);
		}

		// register to the DSsdk because we will need the postOperation* notifications to maintain the
		// list of active sequences we are aware of.
		List<String> bases = new ArrayList<String>();
		bases.add(base.toString());
		registeredChangeListener = sc.registerChangeListener(this, null, bases, filter);
	}

	// Flushes pending sequence values from the in-memory caches to the DB.
	public void	finalizePlugin() {
		sc.deregisterChangeListener(registeredChangeListener);
		for (String key: sequences.keySet()) {
			Sequence sequence = sequences.get(key);
			if (sequence != null && sequence.needToPersist()) {
				sequence.persistToDB();
			}
		}
	}

	public	PreParsePluginResult doPreParse(
			ActiveSearchOperationContext	operationContext,
			UpdatableSearchRequest		request,
			UpdatableSearchResult		result
			) {
		PreParsePluginResult pluginResult = PreParsePluginResult.SUCCESS; // default, i.e. let core search continue normal processing.

		// For each sequence we maintain in-memory, we need to check whether the search req matches.
		// Only base-scoped searches on the DN of a known sequence are answered here.
		Sequence sequence = sequences.get(key(request.getBaseDN()));
		if (sequence != null && request.getScope() == SearchScope.BASE) {
			// We have a base DN match.
			try {
				// If we intercept, then we bypass core Directory Server search and its processing of its queue.
				pluginResult = INTERCEPTED;
				// We have already checked at the time when we filled the sequences hash that our filter condition is met.
				// Get a copy of the Entry inside the Sequence and increment it. Return that copy wrapped inside a SearchResultEntry so that we can manipulate its attribute list based on the search request attributes list.
				SearchResultEntry cachedEntry = sequence.getNext();
				// Before we send anything, we need to check against the request the attribute list we need to return and give a chance to the client themselves to dictate their attribute whitelist.
				if (request.getAttributes() == null || request.getAttributes().size() <= 0 || (request.getAttributes().size() == 1 && request.getAttributes().get(0).equals("*"))) {
					// User wants all attributes:
					operationContext.sendSearchEntry(cachedEntry);
					result.setMatchedDN(cachedEntry.getDN());
				} else {
					// User wants a whitelist. We will try and honor it best we can ... but we cannot return an invalid Entry to the client because then they would not have any result at all.
					List<Attribute> attributes = new ArrayList<Attribute>();
					for (String attributeName: request.getAttributes()) {
						// We need to be case insensitive in our comparisons
						if (cachedEntry.hasAttribute(attributeName)) {
							attributes.add(cachedEntry.getAttribute(attributeName));
						}
					}
					// This is the mangled entry we are going to return.
					SearchResultEntry entryToReturn = new SearchResultEntry(cachedEntry.getDN(), attributes, new Control[0]);
					operationContext.sendSearchEntry(entryToReturn);
					result.setMatchedDN(entryToReturn.getDN());
				}
				result.setResultCode(ResultCode.SUCCESS);
				result.setDiagnosticMessage("Dynamic Sequence");
			} catch (LDAPException e) {
				result.setResultCode(ResultCode.OTHER);
				result.setDiagnosticMessage(e.getDiagnosticMessage());
			}
		}
		return pluginResult;
	}

	//////////////////// Management /////////////////////////

	public String getExtensionName() {
		return "Autoincrement";
	}

	public String[] getExtensionDescription() {
		return new String[] {
		"This extension implements an autoincrement mechanism for PingDirectory.",
		"The autoincrement behavior is controlled by creating sequence entries.<br/>"+
		"These entries serve to: "+
		"<ul>"+
		"<li>configure the sequence behavior, such as:<ul>"+
		"<li>autoincrementSequenceMin: where the sequence starts</li>"+
		"<li>autoincrementSequenceMax: where the sequence stops before cycling over</li>"+
		"<li>autoincrementSequenceIncrement: the increment value</li>"+
		"<li>autoincrementSequenceCache: the number of increments to do in-memory before persisting the entry to disk.<ul>"+
		"<li>a value of 0 disables caching and persists every change. This is best for low-frequency, high consistency sequences.<li>"+
		"a value greater than 0 will persist increments less offten which allows use cases requiring high-frequency sequences.</li>"+
		"</ul></li>"+
		"</ul></li>"+
		"<li>persist state and observe behavior, such as:<ul>"+
		"<li>autoincrementSequenceValue: current value of the sequence</li>"+
		"<li>autoincrementSequenceCycle: the number of times the sequence hit its configured maximum</li>"+
		"</ul></li>"+
		"</ul>"+
		"<br/>In addition, the autoicrement extension has arguments to curtail the location in the DIT where sequence entries will be actively maintained:"+
		"<ul><li>base: the base DN under which the autoincrement extension will maintain active sequence entries</li>"+
		"<li>filter: a well-formed LDAP v3 filter that will select sequence entries</li></ul>"+
		"The defaults should work out of the box for most users. Here is an example of creating an instance of the extension:"+
		"<pre>dsconfig create-plugin \n"+
		"    --plugin-name Autoincrement  \n"+
		"    --type third-party  \n"+
		"    --set enabled:false  \n"+
		"    --set plugin-type:postoperationadd  \n"+
		"    --set plugin-type:postoperationdelete  \n"+
		"    --set plugin-type:postoperationmodify  \n"+
		"    --set plugin-type:postoperationmodifydn  \n"+
		"    --set plugin-type:preparsesearch  \n"+
		"    --set extension-class:com.teltatec.ds.plugin.Autoincrement</pre>"+
		"Here is an example sequence entry:"+
		"<pre>dn: uid=sequence.0,dc=example,dc=com\n"+
		"objectClass: autoincrementSequence\n"+
		"objectClass: uidObject\n"+
		"uid: sequence.0\n"+
		"autoincrementSequenceCache: 0\n"+
		"autoincrementSequenceCycle: 0\n"+
		"autoincrementSequenceIncrement: 1\n"+
		"autoincrementSequenceMax: 10000000\n"+
		"autoincrementSequenceMin: 0\n"+
		"autoincrementSequenceValue: 0</pre>"
		};
	}

	@Override
	public void addOperationProcessed(CompletedOperationContext operationContext, AddRequest addRequest, AddResult addResult, Entry entry) {
		// We upsert.
		sequences.put(
			key(entry.getDN()),
			new Sequence(
				new SearchResultEntry(entry.toLDAPSDKEntry(), new Control[0]),
				sc,
				incrementAttribute, minAttribute, maxAttribute, cycleAttribute, cacheAttribute, valueAttribute
			)
		);

	}

	@Override
	public void deleteOperationProcessed(CompletedOperationContext operationContext, DeleteRequest deleteRequest, DeleteResult deleteResult, Entry entry) {
		sequences.remove(
			key(entry.getDN())
		);
	}

	@Override
	public void modifyOperationProcessed(CompletedOperationContext operationContext, ModifyRequest modifyRequest, ModifyResult modifyResult, Entry oldEntry, Entry newEntry) {
		// Just refresh the object in the cache with the new attribute values. An entry that has just started to match is added.
		Sequence s = sequences.get(key(oldEntry.getDN()));
		if (s == null) {
			addOperationProcessed(operationContext, null, null, newEntry);
		} else {
			s.refreshCacheFromEntry(newEntry.toLDAPSDKEntry().duplicate());
		}
	}

	@Override
	public void modifyDNOperationProcessed(CompletedOperationContext operationContext, ModifyDNRequest modifyDNRequest, ModifyDNResult modifyDNResult, Entry oldEntry, Entry newEntry) {
		// Look for the old DN, remove it from the hash and then add the sequence back under the new DN; one not yet known is added.
		Sequence s = sequences.remove(key(oldEntry.getDN()));
		if (s == null) {
			addOperationProcessed(operationContext, null, null, newEntry);
			return;
		}
		sequences.put(key(newEntry.getDN()), s);		
		s.refreshCacheFromEntry(newEntry.toLDAPSDKEntry().duplicate());
	}
}
