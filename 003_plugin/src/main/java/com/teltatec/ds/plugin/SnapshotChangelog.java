package com.teltatec.ds.plugin;

import com.unboundid.directory.sdk.common.operation.AddRequest;
import com.unboundid.directory.sdk.common.operation.AddResult;
import com.unboundid.directory.sdk.common.operation.DeleteRequest;
import com.unboundid.directory.sdk.common.operation.DeleteResult;
import com.unboundid.directory.sdk.common.operation.GenericResult;
import com.unboundid.directory.sdk.common.operation.ModifyDNRequest;
import com.unboundid.directory.sdk.common.operation.ModifyDNResult;
import com.unboundid.directory.sdk.common.operation.ModifyRequest;
import com.unboundid.directory.sdk.common.operation.ModifyResult;
import com.unboundid.directory.sdk.common.types.CompletedOperationContext;
import com.unboundid.directory.sdk.common.types.LogSeverity;
import com.unboundid.directory.sdk.common.types.RegisteredMonitorProvider;
import com.unboundid.directory.sdk.ds.api.Plugin;
import com.unboundid.directory.sdk.ds.config.PluginConfig;
import com.unboundid.directory.sdk.ds.types.DirectoryServerContext;
import com.unboundid.directory.sdk.ds.types.PostResponsePluginResult;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.ChangeType;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.util.StaticUtils;
import com.unboundid.util.args.Argument;
import com.unboundid.util.args.ArgumentException;
import com.unboundid.util.args.ArgumentParser;
import com.unboundid.util.args.ArgumentValueValidator;
import com.unboundid.util.args.BooleanArgument;
import com.unboundid.util.args.DNArgument;
import com.unboundid.util.args.FileArgument;
import com.unboundid.util.args.FilterArgument;
import com.unboundid.util.args.StringArgument;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class SnapshotChangelog
        extends Plugin
{

    public static final String OBJECT_CLASS = "objectClass";
    public static final String CHANGELOG_PREFIX = "snapshot-changelog-";

    public static final String CHANGE_NUMBER_ATTRIBUTE_TYPE = "scl-change-number";

    private static final String ARG_NAME_BASE_DN = "base-dn";
    private static final String ARG_BASE_DN_DEFAULT = "cn=snapshot-changelog";

    private static final String ARG_NAME_SPECIAL_ATTRIBUTE = "do-not-log-if-modify-only-attributes";

    private static final String ARG_NAME_FILTER_ENTRY_BEFORE = "filter-entry-before";

    private static final String ARG_NAME_FILTER_ENTRY_AFTER = "filter-entry-after";

    private static final String ARG_NAME_INCLUDE_ATTRIBUTE = "include-attribute";

    private static final String ARG_NAME_EXCLUDE_ATTRIBUTE = "exclude-attribute";

    private static final String ATTRIBUTE_ENTRY_AFTER = "scl-entry-after";

    private static final String ATTRIBUTE_ENTRY_BEFORE = "scl-entry-before";

    /**
     * A relative path, resolved against the server process's working directory.
     */
    private static final List<File> DEFAULT_DIRECTORY = Arrays.asList(
            new File[]{
                    new File("logs/snapshot-changelog")
            }
    );

    private List<String> specialAttributes;
    private List<String> includeAttributes;
    private List<String> excludeAttributes;
    private List<Filter> entryBeforeFilters;
    private List<Filter> entryAfterFilters;
    private List<DN>     publicBackends;

    private SnapshotChangelogMonitorProvider monitor;
    private RegisteredMonitorProvider registeredMonitorProvider;
    private Thread persisterThread;

    private static final String ARG_FAILED_PERSISTENCE_FOLDER = "failed-persistence-folder";

    private static final String ARG_FAILED_PERSISTENCE_FORMAT_DEFAULT = "yyyyMMdd-HHmmss.SSS";

    private static final String ARG_FAILED_PERSISTENCE_FORMAT = "failed-persistence-date-format";

    private static final String ARG_FAILED_PERSISTENCE_USE_FORMATTED_DATE = "failed-persistence-use-formatted-date";

    DirectoryServerContext serverContext;
    DN baseDN;
    SnapshotChangeNumberPersister persister;
    PluginConfig config;

    private File failedPersistPath;

    private SimpleDateFormat failedPersistDateFormat;

    private boolean failedPersistUseDate;


    /**
     * Perform processing required to initialize this plugin.
     *
     * @param serverContext A handle to the server context for the server in which the extension is running.
     * @param config        The general configuration for this extension.
     * @param parser        The argument parser which has been initialized from the configuration for this
     *                      extension.
     * @throws LDAPException If a problem occurs while initializing this extension.
     */
    @Override
    public void initializePlugin(final DirectoryServerContext serverContext,
                                 final PluginConfig config, final ArgumentParser parser)
            throws LDAPException
    {

        this.serverContext = serverContext;
        this.config = config;
        // Naming contexts are read once here. Ones added later are not seen until the plugin is
        // initialized again.
        this.publicBackends = new ArrayList<DN>();

        /* Fetch naming contexts to store public basedn in cache in avoid to fetch it each time */
        for (String namingContext: serverContext.getInternalRootConnection().getRootDSE().getNamingContextDNs())
        {
            this.publicBackends.add(new DN(namingContext));
        }

        //  Handling configuration arguments with most up-to-update values
        final ArrayList<String> adminActionsRequired = new ArrayList<>(5);
        final ArrayList<String> messages             = new ArrayList<>(5);
        // Configuration must be applied before the monitor and the persister are created, because
        // both get this instance.
        final ResultCode resultCode = applyConfiguration(config, parser, adminActionsRequired, messages);

        if (resultCode != ResultCode.SUCCESS)
        {
            throw new LDAPException(resultCode, "One or more errors occurred while trying to initialize "
                    + " " + getExtensionName() + " extension "
                    + " in '" + config.getConfigObjectDN() + ":  "
                    + StaticUtils.concatenateStrings(messages));
        }

        this.monitor = new SnapshotChangelogMonitorProvider(this);
        this.registeredMonitorProvider = serverContext.registerMonitorProvider(monitor, config);

        this.persister = new SnapshotChangeNumberPersister(this);
        this.persisterThread = serverContext.createThread(this.persister, "Snapshot Changelog Persister Thread");

        // The persister thread is started last, once all configuration is in place.
        this.persisterThread.start();
    }

    /**
     * {@inheritDoc}
     */
    @Override()
    public void finalizePlugin()
    {
        // Shuts down the persister that initializePlugin started, then removes the monitor it
        // registered.
        this.persister.shutdown();
        this.serverContext.deregisterMonitorProvider(this.registeredMonitorProvider);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void defineConfigArguments(final ArgumentParser parser) throws ArgumentException
    {

        try {
            parser.addArgument(
                    new DNArgument(
                            null,
                            ARG_NAME_BASE_DN,
                            true,
                            1,
                            "{DN}",
                            "The base DN where the enhanced changelog should be written (Default: " + ARG_BASE_DN_DEFAULT + ")",
                            new DN(ARG_BASE_DN_DEFAULT)
                    )
            );
        } catch (LDAPException e) {
            e.printStackTrace();
        }

        StringArgument includeAttributesArgument = new StringArgument(
                null,
                ARG_NAME_INCLUDE_ATTRIBUTE,
                false,
                0,
                "{attribute-name}",
                "zero or more attributes to explicitly whitelist. All other attributes will be removed " +
                        "from the entries committed in this changelog.");

        parser.addArgument(includeAttributesArgument);

        StringArgument excludeAttributesArgument = new StringArgument(
                null,
                ARG_NAME_EXCLUDE_ATTRIBUTE,
                false,
                0,
                "{attribute-name}",
                "zero or more attributes to explicitly blacklist. These attributes will be removed " +
                        "from the entries committed to this changelog");

        parser.addArgument(excludeAttributesArgument);

        StringArgument specialAttributesArgument = new StringArgument(
                null,
                ARG_NAME_SPECIAL_ATTRIBUTE,
                false,
                0,
                "{attribute-name}",
                "zero or more special attributes. Special attributes are attributes that may be included in the " +
                        "changelog only if other attributes of interest are present. This is only evaluated for modify operations.");

        parser.addArgument(specialAttributesArgument);

        FilterArgument preEntryIncludeFilterArgument = new FilterArgument(
                null,
                ARG_NAME_FILTER_ENTRY_BEFORE,
                false,
                0,
                "{ldap-filter}",
                "zero or more filters that the entry prior to the modification(s) must match for the change to be " +
                        "committed to the changelog. This is not evaluated for add operations.");

        parser.addArgument(preEntryIncludeFilterArgument);

        FilterArgument postEntryFilterArgument = new FilterArgument(
                null,
                ARG_NAME_FILTER_ENTRY_AFTER,
                false,
                0,
                "{ldap-filter}",
                "zero or more filters that the entry after the modification(s) must match for the change to be " +
                        "committed to the changelog. This is not evaluated for delete operations.");

        parser.addArgument(postEntryFilterArgument);

        // The flags require the path and its parent to exist, but allow either a file or a
        // directory.
        FileArgument failedPersistenceFolder = new FileArgument(
                null,
                ARG_FAILED_PERSISTENCE_FOLDER,
                false,
                1,
                "{path}",
                "The path to write snapshot entries in case there is an issue writing to the changelog",
                true,
                true,
                false,
                false,
                DEFAULT_DIRECTORY
        );

        parser.addArgument(failedPersistenceFolder);

        StringArgument failedPersistenceFormatArgument = new StringArgument(
                null,
                ARG_FAILED_PERSISTENCE_FORMAT,
                false,
                1,
                "{SimpleDataFormat}",
                "The Date format for the persistence failed file name suffix",
                ARG_FAILED_PERSISTENCE_FORMAT_DEFAULT
        );

        failedPersistenceFormatArgument.addValueValidator(new ArgumentValueValidator()
            {
                @Override
                public void validateArgumentValue(final Argument argument, final String argumentValue)
                        throws ArgumentException
                {
                    try
                    {
                        // The constructor throws IllegalArgumentException for a bad pattern.
                        // Formatting the current time also catches patterns that fail only when
                        // used, so a bad pattern is rejected at configuration time.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(argumentValue);
                        simpleDateFormat.format(new Date());
                    }
                    catch (IllegalArgumentException iae)
                    {
                        throw new ArgumentException(iae.getMessage());
                    }
                }
            }
        );

        parser.addArgument(failedPersistenceFormatArgument);

        parser.addArgument(new BooleanArgument(
                null,
                ARG_FAILED_PERSISTENCE_USE_FORMATTED_DATE,
                "By default the failed persistence file will be appended with a suffix equal to the changelog number." +
                        " This option allows to override this behaviour to append a formatted timestamp instead"
        ));

    }

    /**
     * {@inheritDoc}
     */
    @Override()
    public ResultCode applyConfiguration(final PluginConfig config, final ArgumentParser parser,
                                         final List<String> adminActionsRequired,
                                         final List<String> messages)
    {

        this.specialAttributes =
                parser.getStringArgument(ARG_NAME_SPECIAL_ATTRIBUTE).getValues();

        this.includeAttributes =
                parser.getStringArgument(ARG_NAME_INCLUDE_ATTRIBUTE).getValues();

        this.excludeAttributes =
                parser.getStringArgument(ARG_NAME_EXCLUDE_ATTRIBUTE).getValues();

        this.entryBeforeFilters =
                parser.getFilterArgument(ARG_NAME_FILTER_ENTRY_BEFORE).getValues();

        this.entryAfterFilters =
                parser.getFilterArgument(ARG_NAME_FILTER_ENTRY_AFTER).getValues();

        this.failedPersistPath =
                parser.getFileArgument(ARG_FAILED_PERSISTENCE_FOLDER).getValue();

        // Built once per configuration change and reused for every failure file name.
        this.failedPersistDateFormat =
                new SimpleDateFormat(parser.getStringArgument(ARG_FAILED_PERSISTENCE_FORMAT).getValue());

        // Presence of the flag alone switches the suffix from the change number to a timestamp.
        this.failedPersistUseDate =
                parser.getBooleanArgument(ARG_FAILED_PERSISTENCE_USE_FORMATTED_DATE).isPresent();

        this.baseDN = parser.getDNArgument(ARG_NAME_BASE_DN).getValue();

        // Every call replaces all settings from the parser and reports success.
        return ResultCode.SUCCESS;
    }

    /**
     * Retrieves the name for this plugin.  It must be unique among all types of plugins.
     *
     * @return The name for this plugin.
     */
    @Override
    public String getExtensionName()
    {
        return "Snapshot Changelog";
    }

    /**
     * Retrieves a human-readable description for this plugin.  It will be used for informational purposes only.
     *
     * @return A human-readable description for this plugin.
     */
    @Override
    public String[] getExtensionDescription()
    {
        return new String[]{
                "In a nutshell, this changelog provides the full entry before and after change."
        };
    }


    /**
     * Performs post-response processing for the provided add operation.
     *
     * @param operationContext A context providing additional information about the operation being processed.
     * @param request          The request for the add operation.
     * @param result           The result for the add operation.
     *
     * @return A plugin result that indicates whether any subsequent post-response
     * plugins should be invoked for the operation.
     */
    @Override
    public PostResponsePluginResult doPostResponse(final CompletedOperationContext operationContext,
                                                   final AddRequest request,
                                                   final AddResult result)
    {

        if(accept(result))
        {
            if (notInSnapshotChangelog(request.getEntry().getDN())) {

                /* we might miss some attributes (ex. operational attributes), so fetch the entry from the backend again;
                *  fall back to the request entry if it cannot be found
                * */
                SearchResultEntry entry = null;
                try {
                    // The request entry may lack operational attributes. "*" and "+" re-read all
                    // user and operational attributes, and the request entry is used if the read
                    // fails.
                    entry = this.serverContext.getInternalRootConnection().getEntry(
                            request.getEntry().getDN(),
                            new String[]{"*", "+"}
                    );
                } catch (LDAPException e) {
                    debug(e);
                }

                Entry candidate = (entry != null) ? entry : request.getEntry().toLDAPSDKEntry();

                // Adds are checked only against after-filters, because there is no entry before.
                if (entryMatchesAny(candidate, this.entryAfterFilters))
                {
                    processChangelogEntry(null, candidate, ChangeType.ADD);
                }
            }
        }

        // Return SUCCESS so that this POST-RESPONSE plugin does not
        // interfere with the processing of any other plugins.
        return PostResponsePluginResult.SUCCESS;
    }

    @Override
    public void doPostReplication(CompletedOperationContext operationContext, AddRequest request, AddResult result) {
        // Replicated changes go through the same path as local ones.
        doPostResponse(operationContext, request, result);
    }

    /**
     * Performs post-response processing for the provided delete operation.
     *
     * @param operationContext A context providing additional information about the operation being processed.
     * @param request          The request for the delete operation.
     * @param result           The result for the delete operation.
     *
     * @return A plugin result that indicates whether any subsequent post-response
     * plugins should be invoked for the operation.
     */
    @Override
    public PostResponsePluginResult doPostResponse(final CompletedOperationContext operationContext,
                                                   final DeleteRequest request,
                                                   final DeleteResult result)
    {

        if(accept(result))
        {
            if (notInSnapshotChangelog(request.getDN())) {
                Entry candidate = result.getDeletedEntry().toLDAPSDKEntry();

                // Deletes are checked only against before-filters, because there is no entry
                // after.
                if (entryMatchesAny(candidate, this.entryBeforeFilters))
                {
                    processChangelogEntry(candidate, null, ChangeType.DELETE);
                }
            }
        }

        // Return SUCCESS so that this POST-RESPONSE plugin does not
        // interfere with the processing of any other plugins.
        return PostResponsePluginResult.SUCCESS;
    }
    @Override
    public void doPostReplication(CompletedOperationContext operationContext, DeleteRequest request, DeleteResult result) {
        doPostResponse(operationContext, request, result);
    }

    /**
     * Performs post-response processing for the provided modify operation.
     *
     * @param operationContext A context providing additional information about the operation being processed.
     * @param request          The request for the modify operation.
     * @param result           The result for the modify operation.
     *
     * @return A plugin result that indicates whether any subsequent post-response
     * plugins should be invoked for the operation.
     */
    @Override
    public PostResponsePluginResult doPostResponse(final CompletedOperationContext operationContext,
                                                   final ModifyRequest request,
                                                   final ModifyResult result)
    {


        if(accept(result))
        {

            // Deletes and modifications are compared case-insensitively against the name as given,
            // options included. A change that touches only excluded, special or not included
            // attributes is not logged.
            if ((notInSnapshotChangelog(request.getDN())) && (! onlySpecialAttributesLeft(request.getModifications())))
            {
                Entry candidateBefore = result.getOldEntry().toLDAPSDKEntry();
                SearchResultEntry entry = null;
                try {
                    // The new entry is re-read to include operational attributes. If the read
                    // fails, entry stays null and the change is recorded without an entry after,
                    // unless after-filters are set: a missing entry matches none.
                    entry = this.serverContext.getInternalRootConnection().getEntry(
                            result.getNewEntry().getDN(),
                            new String[]{"+", "*"}
                    );
                } catch (LDAPException e) {
                    e.printStackTrace();
                }

                if (filterMatchForMod(candidateBefore, entry))
                {
                    processChangelogEntry(candidateBefore, entry, ChangeType.MODIFY);
                }
            }
        }

        // Return SUCCESS so that this POST-RESPONSE plugin does not
        // interfere with the processing of any other plugins.
        return PostResponsePluginResult.SUCCESS;
    }
    @Override
    public void doPostReplication(CompletedOperationContext operationContext, ModifyRequest request, ModifyResult result) {
        doPostResponse(operationContext, request, result);
    }

    /**
     * Performs post-response processing for the provided modify DN operation.
     *
     * @param operationContext A context providing additional information about the operation being processed.
     * @param request          The request for the modify DN operation.
     * @param result           The result for the modify DN operation.
     *
     * @return A plugin result that indicates whether any subsequent post-response
     * plugins should be invoked for the operation.
     */
    @Override
    public PostResponsePluginResult doPostResponse(final CompletedOperationContext operationContext,
                                             final ModifyDNRequest request, final ModifyDNResult result)
    {
        if(accept(result)) {
            if (notInSnapshotChangelog(request.getDN()))
            {
                Entry candidateBefore = result.getOldEntry().toLDAPSDKEntry();
                Entry candidateAfter = result.getNewEntry().toLDAPSDKEntry();

                if (filterMatchForMod(candidateBefore, candidateAfter))
                {
                    processChangelogEntry(candidateBefore, candidateAfter, ChangeType.MODIFY_DN);
                }
            }
        }

        // Return SUCCESS so that this POST-RESPONSE plugin does not
        // interfere with the processing of any other plugins.
        return PostResponsePluginResult.SUCCESS;
    }
    @Override
    public void doPostReplication(CompletedOperationContext operationContext, ModifyDNRequest request, ModifyDNResult result) {
        doPostResponse(operationContext, request, result);
    }

/* UTILITY METHODS
------------------------------------------------------------------------------------------------------------------------
*/

    private boolean filterMatchForMod(Entry entryBefore, Entry entryAfter)
    {
        boolean evaluateBeforeFilters = (this.entryBeforeFilters != null && this.entryBeforeFilters.size() > 0);
        boolean evaluateAfterFilters = (this.entryAfterFilters != null && this.entryAfterFilters.size() > 0);
        if (! evaluateBeforeFilters && ! evaluateAfterFilters)
        {
            // With no filters on either side this returns true without the naming-context check
            // that entryMatchesAny applies.
            return true;
        }
        else if (evaluateBeforeFilters && evaluateAfterFilters)
        {
            // When both lists are set, the entry before must match a before-filter and the entry
            // after must match an after-filter.
            return entryMatchesAny(entryBefore, this.entryBeforeFilters)
                    && entryMatchesAny(entryAfter, this.entryAfterFilters);
        }
        else if (evaluateBeforeFilters)
        {
            return entryMatchesAny(entryBefore, this.entryBeforeFilters);
        }
        else if (evaluateAfterFilters)
        {
            return entryMatchesAny(entryAfter, this.entryAfterFilters);
        }
        else
        {
            return true;
        }
    }

    /* Build a changelog entry holding LDIF representations of the entry before and after the change */

    private void processChangelogEntry(Entry entryBefore, Entry entryAfter, ChangeType changeType)
    {
        // With neither side present there is nothing to record.
        if(entryBefore == null && entryAfter == null){
            return;
        }

        // A placeholder DN. commitEntry sets the real DN once a change number is assigned.
        Entry changelogEntry = new Entry(DN.NULL_DN);
        changelogEntry.addAttribute(OBJECT_CLASS, CHANGELOG_PREFIX + changeType);

        if(entryBefore != null)
        {
            Entry entry = sanitizeEntry(entryBefore);
            changelogEntry.addAttribute(ATTRIBUTE_ENTRY_BEFORE, entry.toLDIFString());
        }

        if(entryAfter != null)
        {
            Entry entry = sanitizeEntry(entryAfter);
            changelogEntry.addAttribute(ATTRIBUTE_ENTRY_AFTER, entry.toLDIFString());
        }

        commitEntry(changelogEntry);
    }

    /**
     * Returns true, meaning "skip this change", only when every modified attribute is excluded,
     * special or outside a non-empty include list. Example: exclude=[description],
     * special=[lastLoginTime]. Modifying description and lastLoginTime returns true. Adding mail to
     * the modification returns false. An empty modification list returns true.
     */
    private boolean onlySpecialAttributesLeft(List<Modification> modifications)
    {
        List<String> attributes = new ArrayList<>();
        boolean evaluateIncludes = (this.includeAttributes != null && this.includeAttributes.size() > 0);

        for (Modification m : modifications) {

            if(evaluateIncludes)
            {
                // An attribute that a non-empty include list lacks is not logged, like an excluded one.
                if (this.includeAttributes.stream().noneMatch(m.getAttributeName()::equalsIgnoreCase))
                {
                    continue;
                }
            }

            // Names are compared with equalsIgnoreCase on the full name, so "mail;lang-fr" does
            // not match a listed "mail".
            if ((this.excludeAttributes != null && this.excludeAttributes.size() > 0
                    && this.excludeAttributes.stream().anyMatch(m.getAttributeName()::equalsIgnoreCase))
                    ||
                (this.specialAttributes != null && this.specialAttributes.size() > 0
                    && this.specialAttributes.stream().anyMatch(m.getAttributeName()::equalsIgnoreCase)))

            {
                continue;
            }

            attributes.add(m.getAttributeName());
        }

        return (attributes.size() == 0);
    }

    private boolean entryInPublicBackend(Entry entry)
    {

        for(DN publicBackend: this.publicBackends)
        {
            try
            {
                if (publicBackend.isAncestorOf(entry.getDN(), true))
                {
                    return true;
                }
            }
            catch (LDAPException le)
            {
                this.serverContext.debugCaught(le);
            }
        }

        return false;
    }

    private boolean notInSnapshotChangelog(String dn)
    {
        try
        {
            // Passing true also excludes the base DN itself, so the changelog's own entries are
            // never recorded. If the check throws, the method falls through and the change is
            // recorded.
            if (this.baseDN != null && this.baseDN.isAncestorOf(dn, true))
            {
                return false;
            }
        }
        catch (LDAPException le)
        {
            this.debug(le);
        }

        return true;
    }

    private boolean entryMatchesAny(Entry entry, List<Filter> filters)
    {
        boolean result = true;

        // A missing entry, or one outside the naming contexts read at initialization, never
        // matches, even when no filters are configured.
        if (entry == null || ! entryInPublicBackend(entry))
        {
            return false;
        }

        // An empty filter list matches everything. Otherwise at least one filter must match, and a
        // filter that fails to evaluate is logged and counts as no match.
        if (filters != null && filters.size() > 0)
        {
            for (Filter filter: filters)
            {
                try {
                    if (filter.matchesEntry(entry)) return true;
                } catch (LDAPException e) {
                    this.debug(e);
                    this.log(e.getDiagnosticMessage(), LogSeverity.SEVERE_ERROR);
                }
            }

            result = false;
        }

        return result;
    }

    public String getChangelogEntryDN(final Long changeNumber)
    {
        // Example: change number 7 with the default base DN gives
        // "scl-change-number=7,cn=snapshot-changelog". A null number is written as "null".
        return CHANGE_NUMBER_ATTRIBUTE_TYPE + "=" + changeNumber + "," + this.baseDN;
    }

    /**
     * Synchronized, so the change number and the add happen as one step per entry. This also
     * serializes every use of failedPersistDateFormat, since SimpleDateFormat is not thread-safe.
     */
    private synchronized void commitEntry(Entry changelogEntry)
    {
        // The number is fetched before the add is tried and is reused as the file suffix if the
        // add fails.
        Long changeNumber = this.persister.getNextChangeNumber();
        try
        {
            changelogEntry.setDN(getChangelogEntryDN(changeNumber));
            this.serverContext.getInternalRootConnection().add(changelogEntry);
        }
        catch (LDAPException le)
        {
            // The failure file sits beside the configured path, not inside it. With the default
            // path and change number 42 it is logs/snapshot-changelog.42. With the date option the
            // suffix follows the pattern, by default yyyyMMdd-HHmmss.SSS.
            File persisterFile = new File(this.failedPersistPath.getPath() + "." + (this.failedPersistUseDate ? this.failedPersistDateFormat.format(new Date()): changeNumber.toString()));
            try (FileWriter fw = new FileWriter(persisterFile))
            {
                fw.write(changelogEntry.toLDIFString());
                fw.flush();
            }
            catch (IOException ioe)
            {
                out("Could not persist changelog entry " + changelogEntry.getDN());
                out(changelogEntry.toLDIFString());
                this.serverContext.debugCaught(ioe);
            }

        }
    }

    private Entry sanitizeEntry(Entry entry)
    {
        // Attributes are removed from a copy while iterating the original, so the caller's entry
        // and the loop's collection are left unchanged.
        Entry result = entry.duplicate();

        boolean evaluateIncludes = (this.includeAttributes != null && this.includeAttributes.size() > 0);
        boolean evaluateExcludes = (this.excludeAttributes != null && this.excludeAttributes.size() > 0);

        if (evaluateIncludes)
        {
            for (Attribute attribute : entry.getAttributes())
            {
                // Includes compare the base name, so an attribute with options is kept when its
                // base name is listed.
                if (! this.includeAttributes.stream().anyMatch(attribute.getBaseName()::equalsIgnoreCase))
                {
                    result.removeAttribute(attribute.getName());
                }
            }
        }

        // Excludes run after includes, so an attribute in both lists is removed.
        if (evaluateExcludes)
        {
            for (String attributeType:this.excludeAttributes)
            {
                result.removeAttribute(attributeType);
            }
        }

        return result;
    }

    private boolean accept(GenericResult operationResult)
    {
        // Only successful operations are recorded.
        if (ResultCode.SUCCESS.equals(operationResult.getResultCode()))
        {
            return true;
        }
        return false;
    }

    private void log(String message, LogSeverity logSeverity)
    {
        if(this.serverContext==null)
        {
            out(message);
        }
        else
        {
            this.serverContext.logMessage(logSeverity,message);
        }
    }

    private void debug(Throwable throwable)
    {
        if(this.serverContext==null)
        {
            out(throwable.getMessage());
        }
        else
        {
            this.serverContext.debugCaught(throwable);
        }
    }

    private void out(String message)
    {
        System.out.println(message);
    }
}
