/*
 * Stand-in for the directory server (host): builds the Server SDK's interfaces that the plug-ins
 * are handed (contexts, requests, results, entries) as proxies over named values and an LDAP SDK
 * object. Not the real server's implementation.
 */
package com.teltatec.ds.host;

import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPResult;
import com.unboundid.ldap.sdk.ReadOnlyEntry;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

final class Sdk
{
  /** A member whose answer is computed at each call. */
  interface Call
  {
    Object call(Object[] args) throws Exception;
  }

  private Sdk()
  {
  }

  static Map<String, Object> values(final Object... namesAndValues)
  {
    final Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < namesAndValues.length; i += 2)
    {
      map.put((String) namesAndValues[i], namesAndValues[i + 1]);
    }
    return map;
  }

  /**
   * A proxy of the given type. A method named in values answers with its value (or its Call);
   * setX(v) stores v as getX, and setResultData copies an LDAP result; another method is
   * forwarded to the target's method of the same signature; anything else answers null, false or 0.
   */
  static <T> T proxy(final Class<T> type, final Map<String, Object> values, final Object target)
  {
    return type.cast(Proxy.newProxyInstance(Sdk.class.getClassLoader(), new Class<?>[] { type },
        (proxy, method, args) -> {
          final String name = method.getName();
          if (values.containsKey(name))
          {
            final Object value = values.get(name);
            return (value instanceof Call) ? ((Call) value).call(args) : value;
          }
          if (name.equals("setResultData") && args[0] instanceof LDAPResult)
          {
            final LDAPResult result = (LDAPResult) args[0];
            values.put("getResultCode", result.getResultCode());
            values.put("getMatchedDN", result.getMatchedDN());
            values.put("getDiagnosticMessage", result.getDiagnosticMessage());
            return null;
          }
          if (name.startsWith("set") && args != null && args.length == 1)
          {
            values.put("get" + name.substring(3), args[0]);
            return null;
          }
          if (target != null)
          {
            try
            {
              final Method m = target.getClass().getMethod(name, method.getParameterTypes());
              return m.invoke(target, args);
            }
            catch (NoSuchMethodException e)
            {
              // answered below
            }
            catch (InvocationTargetException e)
            {
              throw e.getCause();
            }
          }
          switch (name)
          {
            case "equals":
              return proxy == args[0];
            case "hashCode":
              return System.identityHashCode(proxy);
            case "toString":
              return type.getSimpleName() + values;
            default:
              final Class<?> r = method.getReturnType();
              return (r == boolean.class) ? Boolean.FALSE : (r == long.class) ? (Object) 0L
                  : (r == int.class) ? (Object) 0 : null;
          }
        }));
  }

  /** The SDK's view of an LDAP SDK entry, or null. */
  static com.unboundid.directory.sdk.common.types.Entry entry(final Entry entry)
  {
    return (entry == null) ? null
        : proxy(com.unboundid.directory.sdk.common.types.Entry.class,
            values("toLDAPSDKEntry", new ReadOnlyEntry(entry)), entry);
  }
}
