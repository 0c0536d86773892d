/*
 * Stand-in for the directory server that hosts the plug-ins: an LDAP server on this machine built
 * on the LDAP SDK's in-memory server. It loads the plug-ins as the real server does (arguments,
 * isConfigurationAcceptable, initializePlugin, finalizePlugin), calls their pre-parse search and
 * simple-bind and post-response add/delete/modify/modify DN methods, their change listeners and
 * monitor providers, and hands them the Server SDK objects they call. Nothing more.
 *
 * Usage: Host [--address A] [--port N] --base DN... [--ldif FILE] [--schema FILE]...
 *             [--plugin CLASS NAME [argument=value]...]...
 */
package com.teltatec.ds.host;

import com.teltatec.ds.host.Sdk.Call;
import com.unboundid.directory.sdk.common.api.MonitorProvider;
import com.unboundid.directory.sdk.common.api.ServerThread;
import com.unboundid.directory.sdk.common.operation.AddRequest;
import com.unboundid.directory.sdk.common.operation.AddResult;
import com.unboundid.directory.sdk.common.operation.DeleteRequest;
import com.unboundid.directory.sdk.common.operation.DeleteResult;
import com.unboundid.directory.sdk.common.operation.ModifyDNRequest;
import com.unboundid.directory.sdk.common.operation.ModifyDNResult;
import com.unboundid.directory.sdk.common.operation.ModifyRequest;
import com.unboundid.directory.sdk.common.operation.ModifyResult;
import com.unboundid.directory.sdk.common.operation.UpdatableBindResult;
import com.unboundid.directory.sdk.common.operation.UpdatableSearchRequest;
import com.unboundid.directory.sdk.common.operation.UpdatableSearchResult;
import com.unboundid.directory.sdk.common.operation.UpdatableSimpleBindRequest;
import com.unboundid.directory.sdk.common.types.ActiveOperationContext;
import com.unboundid.directory.sdk.common.types.ActiveSearchOperationContext;
import com.unboundid.directory.sdk.common.types.CompletedOperationContext;
import com.unboundid.directory.sdk.common.types.InternalConnection;
import com.unboundid.directory.sdk.common.types.RegisteredMonitorProvider;
import com.unboundid.directory.sdk.ds.api.ChangeListener;
import com.unboundid.directory.sdk.ds.api.Plugin;
import com.unboundid.directory.sdk.ds.config.PluginConfig;
import com.unboundid.directory.sdk.ds.types.DirectoryServerContext;
import com.unboundid.directory.sdk.ds.types.PreParsePluginResult;
import com.unboundid.directory.sdk.ds.types.RegisteredChangeListener;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedAddResult;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedDeleteRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedDeleteResult;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyDNRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyDNResult;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyResult;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.ChangeType;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPResult;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.ReadOnlyAddRequest;
import com.unboundid.ldap.sdk.ReadOnlyModifyDNRequest;
import com.unboundid.ldap.sdk.ReadOnlySearchRequest;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldap.sdk.schema.Schema;
import com.unboundid.util.args.ArgumentParser;
import com.unboundid.util.args.BooleanArgument;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import static com.teltatec.ds.host.Sdk.proxy;
import static com.teltatec.ds.host.Sdk.values;

public final class Host extends InMemoryOperationInterceptor
{
  private static final String BEFORE = "entry-before";

  private final InMemoryDirectoryServer server;
  private final String ldif;
  private final List<Plugin> plugins = new ArrayList<>();
  // Each listener: the ChangeListener, its change types, its base DNs and its filter.
  private final List<Object[]> listeners = new CopyOnWriteArrayList<>();
  private final List<MonitorProvider> monitors = new CopyOnWriteArrayList<>();
  private final DirectoryServerContext context;
  private boolean stopped;

  public static void main(final String[] args) throws Exception
  {
    final Host host;
    try
    {
      host = start(args);
    }
    catch (Exception e)
    {
      System.err.println(e.getMessage());
      System.exit(1);
      return;
    }
    Runtime.getRuntime().addShutdownHook(new Thread(() -> host.stop(true)));
    System.out.println("Listening on port " + host.getPort() + "; stop with Ctrl+C");
    Thread.currentThread().join();
  }

  /** Starts the host with the command line's arguments; throws when a plug-in can't start. */
  public static Host start(final String... args) throws Exception
  {
    String address = "127.0.0.1";
    int port = 1389;
    String ldif = null;
    final List<String> bases = new ArrayList<>();
    Schema schema = Schema.getDefaultStandardSchema();
    final List<List<String>> plugins = new ArrayList<>();
    for (int i = 0; i < args.length; i++)
    {
      switch (args[i])
      {
        case "--address": address = args[++i]; break;
        case "--port": port = Integer.parseInt(args[++i]); break;
        case "--base": bases.add(args[++i]); break;
        case "--ldif": ldif = args[++i]; break;
        case "--schema": schema = Schema.mergeSchemas(schema, Schema.getSchema(new File(args[++i]))); break;
        case "--plugin": plugins.add(new ArrayList<>(Arrays.asList(args[++i], args[++i]))); break;
        default:
          if (plugins.isEmpty() || !args[i].contains("="))
          {
            throw new IllegalArgumentException("Unexpected argument " + args[i]);
          }
          plugins.get(plugins.size() - 1).add(args[i]);
      }
    }
    final InMemoryDirectoryServerConfig config =
        new InMemoryDirectoryServerConfig(bases.toArray(new String[0]));
    config.setSchema(schema);
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig(
        "LDAP", InetAddress.getByName(address), port, null));
    return new Host(config, ldif, plugins);
  }

  private Host(final InMemoryDirectoryServerConfig config, final String ldif,
               final List<List<String>> pluginSpecs) throws Exception
  {
    config.addInMemoryOperationInterceptor(this);
    this.server = new InMemoryDirectoryServer(config);
    this.ldif = ldif;
    if (ldif != null && new File(ldif).exists())
    {
      server.importFromLDIF(true, ldif);
    }
    final InternalConnection root = proxy(InternalConnection.class, values(), server);
    context = proxy(DirectoryServerContext.class, values(
        "getInternalRootConnection", root,
        "registerChangeListener", (Call) a -> {
          listeners.add(a);
          return proxy(RegisteredChangeListener.class, values("getChangeListener", a[0]), null);
        },
        "deregisterChangeListener", (Call) a -> listeners.removeIf(
            l -> l[0] == ((RegisteredChangeListener) a[0]).getChangeListener()),
        "registerMonitorProvider", (Call) a -> {
          monitors.add((MonitorProvider) a[0]);
          return proxy(RegisteredMonitorProvider.class, values("getMonitorProvider", a[0]), null);
        },
        "deregisterMonitorProvider", (Call) a ->
            monitors.remove(((RegisteredMonitorProvider) a[0]).getMonitorProvider()),
        "createThread", (Call) a -> new Thread(() -> {
          try
          {
            ((ServerThread) a[0]).runThread();
          }
          catch (LDAPException e)
          {
            System.err.println("[DEBUG] " + e);
          }
        }, (String) a[1]),
        "logMessage", (Call) a -> log("[" + a[0] + "] " + a[1]),
        "debugCaught", (Call) a -> log("[DEBUG] " + a[0])), null);
    try
    {
      for (List<String> spec : pluginSpecs)
      {
        plugins.add(load(spec.get(0), spec.get(1), spec.subList(2, spec.size())));
      }
      server.startListening();
    }
    catch (Exception e)
    {
      stop(false);
      throw e;
    }
  }

  /**
   * logMessage and debugCaught only print to standard error here, where the Directory Server
   * writes to its error and debug logs.
   */
  private static Object log(final String message)
  {
    System.err.println(message);
    return null;
  }

  private Plugin load(final String className, final String name, final List<String> arguments)
      throws Exception
  {
    final Plugin plugin = (Plugin) Class.forName(className).getDeclaredConstructor().newInstance();
    final ArgumentParser parser = new ArgumentParser("plugin", plugin.getExtensionName());
    plugin.defineConfigArguments(parser);
    final List<String> commandLine = new ArrayList<>();
    for (String argument : arguments)
    {
      final String argName = argument.substring(0, argument.indexOf('='));
      final String value = argument.substring(argument.indexOf('=') + 1);
      if (parser.getNamedArgument(argName) instanceof BooleanArgument)
      {
        if (Boolean.parseBoolean(value))
        {
          commandLine.add("--" + argName);
        }
        continue;
      }
      commandLine.add("--" + argName);
      commandLine.add(value);
    }
    parser.parse(commandLine.toArray(new String[0]));
    final PluginConfig config = proxy(PluginConfig.class, values("getServerContext", context,
        "getConfigObjectName", name, "getConfigObjectDN", "cn=" + name + ",cn=Plugins,cn=config"), null);
    final List<String> reasons = new ArrayList<>();
    if (!plugin.isConfigurationAcceptable(config, parser, reasons))
    {
      throw new LDAPException(ResultCode.UNWILLING_TO_PERFORM,
          "The configuration of plug-in " + name + " is not acceptable: " + reasons);
    }
    plugin.initializePlugin(context, config, parser);
    return plugin;
  }

  public int getPort()
  {
    return server.getListenPort();
  }

  /** A clean stop: finalizes the plug-ins, then writes the data back when save is true. */
  public synchronized void stop(final boolean save)
  {
    if (stopped)
    {
      return;
    }
    stopped = true;
    for (Plugin plugin : plugins)
    {
      plugin.finalizePlugin();
    }
    try
    {
      if (save && ldif != null)
      {
        server.exportToLDIF(ldif, true, true);
      }
    }
    catch (LDAPException e)
    {
      log("Could not write " + ldif + ": " + e.getMessage());
    }
    server.shutDown(true);
  }

  // Pre-parse: the plug-ins run in turn; one that skips core processing answers the client.
  private void preParse(final Map<String, Object> result,
                        final Function<Plugin, PreParsePluginResult> call) throws LDAPException
  {
    for (Plugin plugin : plugins)
    {
      final PreParsePluginResult pluginResult = call.apply(plugin);
      if (pluginResult.skipCoreProcessing())
      {
        throw new LDAPException((ResultCode) result.getOrDefault("getResultCode", ResultCode.SUCCESS),
            (String) result.get("getDiagnosticMessage"), (String) result.get("getMatchedDN"), null);
      }
      if (!pluginResult.continuePluginProcessing())
      {
        return;
      }
    }
  }

  @Override
  public void processSearchRequest(final InMemoryInterceptedSearchRequest request) throws LDAPException
  {
    final ReadOnlySearchRequest search = request.getRequest();
    for (MonitorProvider monitor : monitors)
    {
      final DN dn = new DN(new RDN("cn", monitor.getMonitorInstanceName()), new DN("cn=monitor"));
      if (dn.equals(new DN(search.getBaseDN())))
      {
        // A monitor entry is built only for a search based at its exact DN and is sent whatever
        // the scope and filter, while a search at cn=monitor or below it finds none, unlike the
        // Directory Server, whose monitor backend lists them and applies the filter.
        final Entry entry = new Entry(dn);
        entry.addAttribute("objectClass", "top", "extensibleObject");
        entry.addAttribute("cn", monitor.getMonitorInstanceName());
        for (Attribute attribute : monitor.getMonitorAttributes())
        {
          entry.addAttribute(attribute);
        }
        request.sendSearchEntry(entry);
        throw new LDAPException(ResultCode.SUCCESS, "");
      }
    }
    final Map<String, Object> result = values();
    preParse(result, plugin -> plugin.doPreParse(
        proxy(ActiveSearchOperationContext.class, values("getServerContext", context,
            "sendSearchEntry", (Call) a -> {
              request.sendSearchEntry((Entry) a[0]);
              return null;
            }), null),
        proxy(UpdatableSearchRequest.class, values("getAttributes", search.getAttributeList()),
            search),
        proxy(UpdatableSearchResult.class, result, null)));
  }

  @Override
  public void processSimpleBindRequest(final InMemoryInterceptedSimpleBindRequest request)
      throws LDAPException
  {
    final SimpleBindRequest bind = request.getRequest();
    final Map<String, Object> result = values();
    preParse(result, plugin -> plugin.doPreParse(
        proxy(ActiveOperationContext.class, values("getServerContext", context), null),
        proxy(UpdatableSimpleBindRequest.class,
            values("getDN", bind.getBindDN(), "getPassword", bind.getPassword()), bind),
        proxy(UpdatableBindResult.class, result, null)));
  }

  // The entry before a change is read before the in-memory server applies it.
  @Override
  public void processDeleteRequest(final InMemoryInterceptedDeleteRequest request) throws LDAPException
  {
    request.setProperty(BEFORE, read(request.getRequest().getDN()));
  }

  @Override
  public void processModifyRequest(final InMemoryInterceptedModifyRequest request) throws LDAPException
  {
    request.setProperty(BEFORE, read(request.getRequest().getDN()));
  }

  @Override
  public void processModifyDNRequest(final InMemoryInterceptedModifyDNRequest request) throws LDAPException
  {
    request.setProperty(BEFORE, read(request.getRequest().getDN()));
  }

  private Entry read(final String dn)
  {
    try
    {
      return server.getEntry(dn, "*", "+");
    }
    catch (LDAPException e)
    {
      return null;
    }
  }

  @Override
  public void processAddResult(final InMemoryInterceptedAddResult result)
  {
    final ReadOnlyAddRequest request = result.getRequest();
    completed(ChangeType.ADD, result.getResult(), request,
        values("getEntry", Sdk.entry(request.toEntry())), null, read(request.getDN()));
  }

  @Override
  public void processDeleteResult(final InMemoryInterceptedDeleteResult result)
  {
    completed(ChangeType.DELETE, result.getResult(), result.getRequest(), values(),
        (Entry) result.getProperty(BEFORE), null);
  }

  @Override
  public void processModifyResult(final InMemoryInterceptedModifyResult result)
  {
    completed(ChangeType.MODIFY, result.getResult(), result.getRequest(), values(),
        (Entry) result.getProperty(BEFORE), read(result.getRequest().getDN()));
  }

  @Override
  public void processModifyDNResult(final InMemoryInterceptedModifyDNResult result)
  {
    final ReadOnlyModifyDNRequest request = result.getRequest();
    Entry after = null;
    try
    {
      final DN parent = (request.getNewSuperiorDN() == null) ? new DN(request.getDN()).getParent()
          : new DN(request.getNewSuperiorDN());
      after = read(new DN(new RDN(request.getNewRDN()), parent).toString());
    }
    catch (LDAPException e)
    {
      log("[DEBUG] " + e);
    }
    completed(ChangeType.MODIFY_DN, result.getResult(), request, values(),
        (Entry) result.getProperty(BEFORE), after);
  }

  // Post-response plug-ins, then, for a successful change, the change listeners that select it.
  private void completed(final ChangeType type, final LDAPResult ldapResult, final Object ldapRequest,
                         final Map<String, Object> requestValues, final Entry before, final Entry after)
  {
    final CompletedOperationContext ctx =
        proxy(CompletedOperationContext.class, values("getServerContext", context), null);
    final Map<String, Object> resultValues = values("getOldEntry", Sdk.entry(before),
        "getNewEntry", Sdk.entry(after), "getDeletedEntry", Sdk.entry(before));
    final Object request;
    final Object result;
    switch (type)
    {
      case ADD:
        request = proxy(AddRequest.class, requestValues, ldapRequest);
        result = proxy(AddResult.class, resultValues, ldapResult);
        break;
      case DELETE:
        request = proxy(DeleteRequest.class, requestValues, ldapRequest);
        result = proxy(DeleteResult.class, resultValues, ldapResult);
        break;
      case MODIFY:
        request = proxy(ModifyRequest.class, requestValues, ldapRequest);
        result = proxy(ModifyResult.class, resultValues, ldapResult);
        break;
      default:
        request = proxy(ModifyDNRequest.class, requestValues, ldapRequest);
        result = proxy(ModifyDNResult.class, resultValues, ldapResult);
    }
    for (Plugin plugin : plugins)
    {
      switch (type)
      {
        case ADD: plugin.doPostResponse(ctx, (AddRequest) request, (AddResult) result); break;
        case DELETE: plugin.doPostResponse(ctx, (DeleteRequest) request, (DeleteResult) result); break;
        case MODIFY: plugin.doPostResponse(ctx, (ModifyRequest) request, (ModifyResult) result); break;
        default: plugin.doPostResponse(ctx, (ModifyDNRequest) request, (ModifyDNResult) result);
      }
    }
    if (ldapResult.getResultCode() != ResultCode.SUCCESS)
    {
      return;
    }
    for (Object[] listener : listeners)
    {
      if ((listener[1] != null && !((Collection<?>) listener[1]).contains(type))
          || !(selects(listener, before) || selects(listener, after)))
      {
        continue;
      }
      final ChangeListener l = (ChangeListener) listener[0];
      switch (type)
      {
        case ADD: l.addOperationProcessed(ctx, (AddRequest) request, (AddResult) result, Sdk.entry(after)); break;
        case DELETE:
          l.deleteOperationProcessed(ctx, (DeleteRequest) request, (DeleteResult) result, Sdk.entry(before));
          break;
        case MODIFY:
          l.modifyOperationProcessed(ctx, (ModifyRequest) request, (ModifyResult) result,
              Sdk.entry(before), Sdk.entry(after));
          break;
        default:
          l.modifyDNOperationProcessed(ctx, (ModifyDNRequest) request, (ModifyDNResult) result,
              Sdk.entry(before), Sdk.entry(after));
      }
    }
  }

  @SuppressWarnings("unchecked")
  private boolean selects(final Object[] listener, final Entry entry)
  {
    if (entry == null)
    {
      return false;
    }
    try
    {
      final List<String> bases = (List<String>) listener[2];
      boolean under = (bases == null || bases.isEmpty());
      for (String base : (bases == null) ? new ArrayList<String>() : bases)
      {
        under |= new DN(base).isAncestorOf(entry.getParsedDN(), true);
      }
      return under && (listener[3] == null || ((Filter) listener[3]).matchesEntry(entry, server.getSchema()));
    }
    catch (LDAPException e)
    {
      return false;
    }
  }
}
