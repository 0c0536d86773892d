/*
 * Publishes the current change number of a SnapshotChangelog plugin as server monitor data. The
 * plugin builds this provider with a reference to itself and registers it with the server context.
 * Every value is read from that plugin on each call, so the provider keeps no state of its own and
 * needs no setup of its own. Its own configuration hooks accept anything and change nothing.
 */
package com.teltatec.ds.plugin;

import com.unboundid.directory.sdk.common.api.MonitorProvider;
import com.unboundid.directory.sdk.common.config.MonitorProviderConfig;
import com.unboundid.directory.sdk.common.types.ServerContext;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.util.args.ArgumentParser;

import java.util.ArrayList;
import java.util.List;

public class SnapshotChangelogMonitorProvider
    extends MonitorProvider
{
    /**
     * getMonitorAttributes adds CHANGELOG_PREFIX in front of this name, giving the attribute
     * snapshot-changelog-current-change-number.
     */
    public static final String ATTR_NAME_CURRENT_CHANGE_NUMBER = "current-change-number";

    /**
     * Back-reference to the owning plugin; its config and persister fields are read at call time,
     * not copied here.
     */
    private final SnapshotChangelog snapshotChangelog;

    public SnapshotChangelogMonitorProvider(SnapshotChangelog snapshotChangelog)
    {
        this.snapshotChangelog = snapshotChangelog;
    }

    /**
     * {@inheritDoc}
     * Nothing to do
     */
    @Override
    public void initializeMonitorProvider(ServerContext serverContext,
                                          MonitorProviderConfig config, ArgumentParser parser)
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtensionName()
    {
        return "Snapshot Changelog Monitor Provider";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getExtensionDescription()
    {
        return new String[]{
            "This extension provides monitoring information about the Snapshot Changelog it depends from"
        };
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getMonitorInstanceName()
    {
        String suffix = " extension monitor";
        String name = "Default snapshot-changelog";

        // Each link is checked so the default name is used when the plugin, its config or the
        // config object name is null; a config object named SCL yields "SCL extension monitor".
        if(snapshotChangelog != null && snapshotChangelog.config != null &&
            snapshotChangelog.config.getConfigObjectName()!=null)
        {
            name = snapshotChangelog.config.getConfigObjectName();
        }

        return name + suffix;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMonitorObjectClass()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Attribute> getMonitorAttributes()
    {

        final List<Attribute> result = new ArrayList<Attribute>();
        // The number comes from the plugin's persister at each request, so every monitor read
        // shows the latest allocated change number.
        result.add(new Attribute(SnapshotChangelog.CHANGELOG_PREFIX + ATTR_NAME_CURRENT_CHANGE_NUMBER,
            snapshotChangelog.persister.getCurrentChangeNumber().toString()));

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isConfigurationAcceptable(final MonitorProviderConfig config, final ArgumentParser parser,
                                             final List<String> unacceptableReasons)
    {
        // No arguments are defined for this provider, so any configuration is accepted.
        return true;
    }

    @Override
    public void defineConfigArguments(final ArgumentParser parser) {}

    /**
     * {@inheritDoc}
     */
    @Override
    public ResultCode applyConfiguration(final MonitorProviderConfig config, final ArgumentParser parser,
                                         final List<String> adminActionsRequired,
                                         final List<String> messages)
    {
        return ResultCode.SUCCESS;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void finalizeMonitorProvider()
    {
    }
}
