/*
 * Intercepts simple bind requests before parsing and splits the supplied password at the last
 * separator into an LDAP password and a trailing PingID part, which is either a numeric TOTP code
 * or a push marker. The LDAP part is checked with an internal root bind, and then the PingID user
 * name is read from the bound entry. applyConfiguration fills the instance fields and builds a
 * template Operation from the properties file, and doPreParse copies that template for each bind,
 * so configuration must be applied before binds arrive. Every return in doPreParse is
 * IMMEDIATE_RESULT, so the result set here is what the client receives.
 */
package com.teltatec.ds.plugin;

import com.teltatec.developer.pingid.Application;
import com.teltatec.developer.pingid.Operation;
import com.unboundid.directory.sdk.common.operation.UpdatableBindResult;
import com.unboundid.directory.sdk.common.operation.UpdatableSimpleBindRequest;
import com.unboundid.directory.sdk.common.types.ActiveOperationContext;
import com.unboundid.directory.sdk.ds.api.Plugin;
import com.unboundid.directory.sdk.ds.config.PluginConfig;
import com.unboundid.directory.sdk.ds.types.DirectoryServerContext;
import com.unboundid.directory.sdk.ds.types.PreParsePluginResult;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.util.StaticUtils;
import com.unboundid.util.args.ArgumentException;
import com.unboundid.util.args.ArgumentParser;
import com.unboundid.util.args.AttributeNameArgumentValueValidator;
import com.unboundid.util.args.BooleanValueArgument;
import com.unboundid.util.args.FileArgument;
import com.unboundid.util.args.IntegerArgument;
import com.unboundid.util.args.StringArgument;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

public class PingIDOnSimpleBind extends Plugin {

	// Argument names
	private final static String ARG_TOTP_LENGTH = "totp-length";
	private final static String ARG_TOTP_LAST = "totp-is-last";
	private final static String ARG_TOTP_ENABLED = "totp-enabled";
	private final static String ARG_PUSH_ENABLED = "push-enabled";
	private final static String ARG_SEPARATOR = "separator";
	public final static String ARG_SEPARATOR_DEFAULT = ",";
	/**
	 * Stored as an int because IntegerArgument needs one; applyConfiguration turns the configured
	 * number back into a ResultCode with ResultCode.valueOf.
	 */
	private final static Integer ARG_RESULT_CODE_DEFAULT = ResultCode.INVALID_CREDENTIALS.intValue();
	private final static String ARG_RESULT_CODE = "result-code";
	private final static String ARG_RESULT_MESSAGE_DEFAULT = "Invalid authentication request for PingID MFA";
	private final static String ARG_RESULT_MESSAGE = "result-message";
	/**
	 * Also sets the digit count in the TOTP regex built in doPreParse, so 6 means the password
	 * must end with the separator followed by exactly six digits.
	 */
	public final static int ARG_TOTP_LENGTH_DEFAULT = 6; // length of the totp code
	private final static String ARG_PUSH_MARKER_DEFAULT = "push";
	private final static String ARG_PUSH_MARKER = "push-marker";
	public final static String ARG_PINGID_PROPERTIES_FILE = "pingid-properties-file";
	public final static String ARG_USER_ATTRIBUTE_DEFAULT = "mail";
	private final static String ARG_USERNAME_ATTRIBUTE = "pingid-username-attribute";

	// Property keys for the PingID connection settings
	public final static String PROP_ORG_ALIAS = "org_alias";
	public final static String PROP_TOKEN = "token";
	public final static String PROP_BASE64_KEY = "use_base64_key";
	public final static String PROP_IDP_URL = "idp_url";

	private static final String ARG_APPLICATION_NAME_DEFAULT = "ldap";
	private static final String ARG_APPLICATION_NAME = "app-name";
	/**
	 * The flags are: connection not terminated, no later pre-parse plugins, response sent
	 * immediately, and core bind processing skipped. The plugin therefore fully decides the bind
	 * outcome.
	 */
	private static final PreParsePluginResult IMMEDIATE_RESULT = new PreParsePluginResult(false, false, true, true);
	
	// Authentication types
	public final static String ARG_AUTH_TYPE_CONFIRM = "CONFIRM";
	public final static String ARG_AUTH_TYPE_PERMISSIVE = "FINGERPRINT_PERMISSIVE";
	public final static String ARG_AUTH_TYPE_RESTRICTIVE = "FINGERPRINT_RESTRICTIVE";
	public final static String ARG_AUTH_TYPE_HARD = "FINGERPRINT_HARD_RESTRICTIVE";
	
	private static final String ARG_AUTH_TYPE = "auth-type";

	// Instance fields
	private DirectoryServerContext serverContext;
	private Integer totpLength;
	private Boolean totpIsSuffix;
	private Boolean totpEnabled;
	private String separator;
	private Boolean pushEnabled;
	private ResultCode resultCode;
	private String message;
	private String pushMarker;
	private File propertiesFile;
	private String pingidUsernameAttribute;
	private Operation pingidOperation;
	private String authType;
	private Application application;

	@Override
	public void defineConfigArguments(final ArgumentParser parser) throws ArgumentException {
		parser.addArgument(new IntegerArgument(null, ARG_TOTP_LENGTH, false, 1, "{length}",
				"totp code length(Default: " + ARG_TOTP_LENGTH_DEFAULT + ")", ARG_TOTP_LENGTH_DEFAULT));

		parser.addArgument(new BooleanValueArgument(null, ARG_TOTP_LAST, false,
				"{boolean}", "Indicates that the TOTP code should be appended after the password", true));

		parser.addArgument(new BooleanValueArgument(null, ARG_TOTP_ENABLED, false,"{boolean}",
				"Indicates that PingID TOTP code is enabled", true));

		parser.addArgument(new BooleanValueArgument(null, ARG_PUSH_ENABLED, false,"{boolean}",
				"Indicates that the PingID push is enabled", true));

		parser.addArgument(new StringArgument(null, ARG_SEPARATOR, false, 1, "{separator}",
				"The separator between the password to use for simple BIND authentication and the PingID marker(Default: " + ARG_SEPARATOR_DEFAULT+ ")", ARG_SEPARATOR_DEFAULT));

		parser.addArgument(new IntegerArgument(null, ARG_RESULT_CODE, false, 1, "{code}",
				"The result code to return to the client upon failure (Default: " + ARG_RESULT_CODE_DEFAULT + ")",
				ARG_RESULT_CODE_DEFAULT));
		
		parser.addArgument(new StringArgument(null, ARG_RESULT_MESSAGE, false, 1, "{message}",
				"The result message to return to the client upon failure (Default: " + ARG_RESULT_MESSAGE_DEFAULT + ")",
				ARG_RESULT_MESSAGE_DEFAULT));
		
		parser.addArgument(new StringArgument(null, ARG_PUSH_MARKER, false, 1, "{push-marker}",
				"The marker to use to indicate to the plugin to initiate a push notification (Default: " + ARG_PUSH_MARKER_DEFAULT + ")",
				ARG_PUSH_MARKER_DEFAULT));

		// This is the only required argument and the only one without a default; both
		// applyConfiguration and isConfigurationAcceptable open this file.
		parser.addArgument(new FileArgument(null, ARG_PINGID_PROPERTIES_FILE, true,1,"{file}","Path to the properties files containing the PingID connection settings"));

		parser.addArgument(new StringArgument(null, ARG_APPLICATION_NAME, false, 1, "{app-name}",
				"The application name (Default: " + ARG_APPLICATION_NAME_DEFAULT + ")",
				ARG_APPLICATION_NAME_DEFAULT));
		
		// The value is limited to the four listed types and is used only for push authentication;
		// the TOTP path always passes "OTP" instead.
		parser.addArgument(new StringArgument(null, ARG_AUTH_TYPE, false, 1, "{auth-type}",
				"The type of online authentication (Default:" +ARG_AUTH_TYPE_CONFIRM+")",
				new HashSet<>(Arrays.asList(
			            ARG_AUTH_TYPE_CONFIRM,
			            ARG_AUTH_TYPE_PERMISSIVE,
			            ARG_AUTH_TYPE_RESTRICTIVE,
			            ARG_AUTH_TYPE_HARD
			        )),
			    ARG_AUTH_TYPE_CONFIRM));
		
		final StringArgument argUsernameAttribute = new StringArgument(null, ARG_USERNAME_ATTRIBUTE, false, 1, "{attribute}",
               "The attribute to lookup in the user entry after successful simple BIND to get the PingID user name (Default:" + ARG_USER_ATTRIBUTE_DEFAULT + ")", ARG_USER_ATTRIBUTE_DEFAULT);
		
		// The validator rejects values that are not syntactically valid attribute names when the
		// configuration is parsed.
		argUsernameAttribute.addValueValidator(new AttributeNameArgumentValueValidator());
		parser.addArgument(argUsernameAttribute);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getExtensionName() {
		return "PingIDOnSimpleBind";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String[] getExtensionDescription() {
		return new String[] { "Provide a simple mechanism to intercept a simple BIND and use PingID for MFA" };
	}

	@Override
	public void initializePlugin(final DirectoryServerContext serverContext, final PluginConfig config, final ArgumentParser parser) throws LDAPException {
		final ArrayList<String> adminActionsRequired = new ArrayList<>(5);
        final ArrayList<String> messages = new ArrayList<>(5);
        // applyConfiguration returns OTHER when the properties file cannot be read, and its
        // messages are joined into the exception text so the server reports why initialization
        // failed.
        final ResultCode resultCode = applyConfiguration(config, parser, adminActionsRequired, messages);
        if (resultCode != ResultCode.SUCCESS)
        {
            throw new LDAPException(resultCode, "One or more errors occurred while trying to initialize  " + getExtensionName() + " Plugin  in '" + config.getConfigObjectDN() + ":  " + StaticUtils.concatenateStrings(messages));
        }	
	}

	@Override
	public ResultCode applyConfiguration(final PluginConfig config, final ArgumentParser parser, final List<String> adminActionsRequired, final List<String> messages) {
		// Save references to the server config and arguments.
		this.serverContext = config.getServerContext();
		this.totpLength = parser.getIntegerArgument(ARG_TOTP_LENGTH).getValue();
		this.totpIsSuffix = parser.getBooleanValueArgument(ARG_TOTP_LAST).getValue();
		this.totpEnabled = parser.getBooleanValueArgument(ARG_TOTP_ENABLED).getValue();
		this.pushEnabled = parser.getBooleanValueArgument(ARG_PUSH_ENABLED).getValue();
		this.separator = parser.getStringArgument(ARG_SEPARATOR).getValue();
		this.resultCode = ResultCode.valueOf(parser.getIntegerArgument(ARG_RESULT_CODE).getValue());
		this.message = parser.getStringArgument(ARG_RESULT_MESSAGE).getValue();
		this.pushMarker = parser.getStringArgument(ARG_PUSH_MARKER).getValue();
		this.propertiesFile = parser.getFileArgument(ARG_PINGID_PROPERTIES_FILE).getValue();
		this.pingidUsernameAttribute = parser.getStringArgument(ARG_USERNAME_ATTRIBUTE).getValue();
		this.application = new Application(parser.getStringArgument(ARG_APPLICATION_NAME).getValue());
		this.authType = parser.getStringArgument(ARG_AUTH_TYPE).getValue();
	
		// Parse properties file
		Properties properties = new Properties();

		// Try-with-resources closes the stream on both paths. Missing keys reach the Operation
		// constructor as null here, because only isConfigurationAcceptable checks that they are
		// present.
		try (FileInputStream in = new FileInputStream(this.propertiesFile)) {
			properties.load(in);

			String orgAlias = properties.getProperty(PROP_ORG_ALIAS);
			String token = properties.getProperty(PROP_TOKEN);
			String key = properties.getProperty(PROP_BASE64_KEY);
			String url = properties.getProperty(PROP_IDP_URL);

			// This is a shared template holding the connection settings; doPreParse copies it per
			// request and never mutates it directly.
			this.pingidOperation = new Operation(orgAlias, token, key, url);
		} catch (IOException e) {
			messages.add("Could not load " + this.propertiesFile.getPath());
			return ResultCode.OTHER;
		}
		return ResultCode.SUCCESS;
	}
	
	@Override
    public boolean isConfigurationAcceptable(final PluginConfig config, final ArgumentParser parser, List<String> unacceptableReasons)
    {
        // A null list is replaced so the checks below can still append, but the caller then sees
        // only the boolean result.
        if (unacceptableReasons == null)
        {
            unacceptableReasons = new ArrayList<>(5);
        }
        // The starting size is recorded so that reasons already in the caller's list do not count
        // as failures of this check.
        final int initialSize = unacceptableReasons.size();

		// Validation also overwrites the propertiesFile field, even if the configuration is later
		// rejected.
		this.propertiesFile = parser.getFileArgument(ARG_PINGID_PROPERTIES_FILE).getValue();
	
		// Make sure the properties file can be loaded
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(this.propertiesFile)) {
			properties.load(in);

			// Check properties have content
			for (String propertyName : new String [] {PROP_ORG_ALIAS, PROP_TOKEN, PROP_BASE64_KEY, PROP_IDP_URL}) {
				String propertyValue = properties.getProperty(propertyName);

				// An empty value and an absent key are rejected alike.
				if (propertyValue == null || propertyValue.isEmpty()) {
					unacceptableReasons.add(propertyName + " must be provided and was not empty or absent from the provided properties file");
				}
			}

			// Make sure idp_url is valid
			String url = properties.getProperty(PROP_IDP_URL);

			// The URL is built only to trigger MalformedURLException; an absent idp_url gives a
			// null spec, which adds a second reason beside the missing-property one.
			new URL(url);
		} catch (MalformedURLException mue) {
			unacceptableReasons.add(mue.getMessage());
		} catch (IOException ioe) {
			unacceptableReasons.add(ioe.getMessage());
		}

        // The configuration is rejected if any reason was added during this call, whether from
        // missing properties, a bad URL or an unreadable file.
        if (unacceptableReasons.size() > initialSize)
        {
            return false;
        }
        return true;
    }


	@Override
	public PreParsePluginResult doPreParse(ActiveOperationContext operationContext, UpdatableSimpleBindRequest request,
			UpdatableBindResult result) {
		final String providedPassword = request.getPassword().stringValue();

		// A password without the separator, including a plain password with no MFA suffix, gets
		// the configured failure code and message.
		if (providedPassword != null && !providedPassword.isEmpty() && providedPassword.contains(this.separator)) {			
			// The split uses lastIndexOf, so the LDAP password may itself contain the separator:
			// "a,b,123456" verifies "a,b" against LDAP.
			String simplePassword = providedPassword.substring(0, providedPassword.lastIndexOf(this.separator));	
			BindResult bind;
			try {
				// The internal root connection checks the DN and the stripped password; a
				// non-success result is copied unchanged into the client response.
				bind = operationContext.getServerContext().getInternalRootConnection().bind(request.getDN(), simplePassword);
				if(!ResultCode.SUCCESS.equals(bind.getResultCode())) {
					result.setResultData(bind);
					return IMMEDIATE_RESULT;
				}

				// The entry is fetched through the root connection, so the configured username
				// attribute is read regardless of the user's own access rights.
				SearchResultEntry entry = operationContext.getServerContext().getInternalRootConnection().getEntry(request.getDN());

				final String pingidUsername = entry.getAttributeValue(this.pingidUsernameAttribute);

				if (pingidUsername == null || pingidUsername.isEmpty()) {
					result.setResultCode(ResultCode.INVALID_CREDENTIALS);
					result.setDiagnosticMessage("This user does not have a pingid user name set");
					return IMMEDIATE_RESULT;
				} else {

					// A fresh copy per bind keeps this request's target user from leaking into the
					// shared template or into concurrent binds.
					Operation operation = new Operation(this.pingidOperation);
					operation.setTargetUser(pingidUsername);
					
					// The length guard requires at least one character before the separator and
					// code; with "," and 6 digits, "secret,123456" (13 > 7) matches. Pattern.quote
					// makes a separator such as "." or "|" literal in the regex.
					if (this.totpEnabled && (providedPassword.length() > this.totpLength + this.separator.length()) && providedPassword.matches(".*" + Pattern.quote(this.separator) + "\\d{"+this.totpLength+"}$")) {
						// The code is taken after the last separator, so "secret,123456" gives
						// "123456".
						String code = providedPassword.substring(providedPassword.lastIndexOf(this.separator) + this.separator.length());
			
						// initiate online operation
						operation.AuthenticateOnline(this.application, "OTP");

						// if successful, perform offline authentication
						if (operation.getWasSuccessful()) {
							operation.AuthenticateOffline(code);
						}
					} else if (this.pushEnabled && (providedPassword.length() > this.pushMarker.length() + this.separator.length()) && providedPassword.endsWith(this.separator + this.pushMarker)) {
						operation.AuthenticateOnline(this.application, this.authType);
					}
					// This branch also handles a suffix that is neither a valid code nor the
					// marker, such as "secret,abc", where no PingID call was made; the outcome
					// rests on the copied Operation's state. The diagnostic comes from PingID's
					// error message.
					if (!operation.getWasSuccessful() ) {
						result.setResultCode(this.resultCode);
						result.setDiagnosticMessage(operation.getErrorMsg());
						return IMMEDIATE_RESULT;
					} else {
						// success case
						result.setResultCode(ResultCode.SUCCESS);
						// SUCCESS is set directly on the result and returned, so core bind
						// processing is skipped for the successful MFA bind as well.
						return IMMEDIATE_RESULT;
					}
				}

			} catch (LDAPException e) {
				// An LDAPException thrown by the internal bind or the entry lookup is converted
				// into the client's result instead of propagating.
				result.setResultData(e.toLDAPResult());
				return IMMEDIATE_RESULT;
			}
		} else {
			// The configured failure code and message are used here, not INVALID_CREDENTIALS.
			result.setResultCode(this.resultCode);
			result.setDiagnosticMessage(this.message);
			return IMMEDIATE_RESULT;
		}
	}
}
