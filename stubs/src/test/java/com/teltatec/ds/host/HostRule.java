package com.teltatec.ds.host;

import com.unboundid.ldap.sdk.LDAPConnection;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test rule of the plug-in modules: starts hosts on a copy of the module's example.ldif, kept across restarts,
 * and stops them after the test.
 */
public class HostRule extends ExternalResource
{
  public final TemporaryFolder tmp = new TemporaryFolder();
  private final List<Host> hosts = new ArrayList<>();
  public File data;

  @Override
  protected void before() throws Throwable
  {
    tmp.create();
    data = tmp.newFile();
    Files.copy(new File("example.ldif").toPath(), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  @Override
  protected void after()
  {
    hosts.forEach(h -> h.stop(true));
    tmp.delete();
  }

  /** Starts a host on an ephemeral port with the data file and the given arguments, and connects to it. */
  public LDAPConnection start(final String... args) throws Exception
  {
    final List<String> all = new ArrayList<>(Arrays.asList("--port", "0", "--ldif", data.getPath()));
    all.addAll(Arrays.asList(args));
    final Host host = Host.start(all.toArray(new String[0]));
    hosts.add(host);
    return new LDAPConnection("localhost", host.getPort());
  }

  /** Stops the host started last, writing the data file back when save is true. */
  public void stop(final boolean save)
  {
    hosts.remove(hosts.size() - 1).stop(save);
  }
}
