/*
 * Sends one HTTP request per call through Apache HttpClient 4 and returns the outcome as an
 * X4Document, driven by a mutable Configuration bean. Each doXxx entry point creates the matching
 * request object and hands it to makeRequest. makeRequest rebuilds the auth scheme registry,
 * assembles an SSL context from the trust, hostname and client-key settings, and fills a fresh
 * HttpClientContext with credentials, preferred schemes, proxy, timeouts and redirect rules. Input
 * handling and response formatting are delegated to InputHandler and OutputFormatter, which share
 * one cookie store. Failures caught in makeRequest are logged, mark the Status given to init as an
 * error and come back as an error document.
 */
package de.lanritro.integration.adapter.http4;

import com.google.common.base.Strings;

import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.StringUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.Principal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.auth.DigestSchemeFactory;
import org.apache.http.impl.auth.NTLMSchemeFactory;
import org.apache.http.impl.auth.SPNegoSchemeFactory;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.ssl.PrivateKeyDetails;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.dom4j.DocumentException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The adapter keeps no client or connection between calls; each request builds its own client, SSL
 * context and context objects from config and closes them afterwards.
 */
@RequiresLicense(violationReaction = Reaction.Log)
public class HttpClient4Adapter implements Adapter {

	private static final Logger LOGGER = LoggerFactory.getLogger(HttpClient4Adapter.class);

	/**
	 * Replaced at the start of every makeRequest by buildSchemeRegistry, then installed into that
	 * request's context by initAuthentication.
	 */
	private Registry<AuthSchemeProvider> authSchemeRegistry;

	/**
	 * Credentials with no principal and no password, registered under the Negotiate scope for the
	 * target and the proxy so the provider has an entry there; no configured username or password
	 * reaches this scheme.
	 */
	private static final Credentials SPNEGO_CREDENTIALS = new Credentials() { // empty credentials
	@Override
	public Principal getUserPrincipal() {
		return null;
	}

	@Override
	public String getPassword() {
		return null;
	}
	};

	/**
	 * Registers all four schemes whatever the allow flags say; the order and choice of schemes for
	 * the target come from the preference list set in initAuthentication.
	 */
	private void buildSchemeRegistry() {
		RegistryBuilder<AuthSchemeProvider> schemeRegistry = RegistryBuilder.create();
		schemeRegistry.register("Negotiate", new SPNegoSchemeFactory(true));
		schemeRegistry.register("NTLM", new NTLMSchemeFactory());
		// Must run before build, since Digest and Basic are only added there.
		checkForEmptyEncoding(schemeRegistry);
		authSchemeRegistry = schemeRegistry.build();
	}

	/*
	 * Registers Digest and Basic with the configured authentication encoding if one is set, otherwise with the defaults of
	 * HttpClient.
	 */
	private void checkForEmptyEncoding(RegistryBuilder<AuthSchemeProvider> schemeRegistry) {
		// Charset.forName throws an unchecked exception for an unknown or illegal name;
		// buildSchemeRegistry runs before makeRequest's try block, so such an encoding escapes
		// makeRequest instead of becoming an error document.
		if (!Strings.isNullOrEmpty(config.getAuthenticationEncoding())) {
			schemeRegistry.register("Digest", new DigestSchemeFactory(Charset.forName(config.getAuthenticationEncoding())));
			schemeRegistry.register("Basic", new BasicSchemeFactory(Charset.forName(config.getAuthenticationEncoding())));
		} else {
			schemeRegistry.register("Digest", new DigestSchemeFactory());
			schemeRegistry.register("Basic", new BasicSchemeFactory());
		}
	}

	/**
	 * Request type for an arbitrary method name taken from config or the input document; extending
	 * the entity-enclosing base lets a body be attached just as for POST or PUT.
	 */
	static class HttpCustomMethod extends HttpEntityEnclosingRequestBase {

		String method;

		public HttpCustomMethod(String method) throws HttpException {
			// Names rejected here end as an error document through doExecute; otherwise only
			// surrounding whitespace is removed, so " PURGE " is sent as "PURGE".
			if (StringUtils.isEmptyTrim(method)) {
				throw new HttpException("HTTP method can not be null or an empty string.");
			}
			this.method = method.trim();
		}

		@Override
		public String getMethod() {
			return this.method;
		}
	}

	/**
	 * Contains configuration values for the HttpClient4Adapter.
	 */
	public static class Configuration {
		// struct data
		private String protocol = "http";
		/**
		 * Used for the target HttpHost, the Host header and every target AuthScope; when
		 * completeUrl is set, the connection and Host header take the URL's host, while the auth
		 * scopes still use this value.
		 */
		private String host;
		/**
		 * Only replaces the Host header value, not where the connection goes; a blank value counts
		 * as unset.
		 */
		private String vHost;
		/**
		 * -1 means no explicit port: HttpHost then uses the scheme default, AuthScope matches any
		 * port, and setHost adds no port to the Host header.
		 */
		private int port = -1;
		/**
		 * Combined with the query by makeTargetUri into a URI relative to the target host.
		 */
		private String path = "/";
		private String query = null;
		private String method = null;
		private String authenticationEncoding;
		/**
		 * Both timeouts are milliseconds as text, parsed by makeInt in configureTimeouts; blank,
		 * unparsable, zero or negative values leave the client default.
		 */
		private String connectTimeout;
		private String socketTimeout;

		// login
		private String username;
		/**
		 * Shared by NTLM, Digest and Basic for the target; the Negotiate scheme gets its own empty
		 * credentials instead.
		 */
		private String password;
		/**
		 * Passed into NTCredentials together with username and password, and only when NTLM is
		 * allowed.
		 */
		private String ntlmWorkstation;
		private String ntlmDomain;
		// for preemptiveBasicAuth, the username/password pair is sent without waiting for a challenge
		private boolean usePreemptiveBasicAuth = false;
		/**
		 * The four allow flags decide which schemes enter the target preference list and which
		 * credentials are registered; with all of them false the list is empty.
		 */
		private boolean allowBasic = false;
		private boolean allowDigest = false;
		private boolean allowNtlm = false;
		private boolean allowSpnego = false;

		// proxy
		private boolean useProxy = false;
		/**
		 * The proxy settings are read only by configureProxy, and only when useProxy is set.
		 */
		private String proxyHost;
		/**
		 * -1 lets HttpHost fall back to the default port of http and makes the proxy AuthScope
		 * match any port.
		 */
		private int proxyPort = -1;
		private String proxyUsername;
		private String proxyPassword;
		private String proxyNtlmWorkstation;
		private String proxyNtlmDomain;
		// for preemptiveBasicAuth, the username/password pair is sent without waiting for a challenge
		private boolean proxyUsePreemptiveBasicAuth = false;
		private boolean proxyAllowBasic = false;
		private boolean proxyAllowDigest = false;
		private boolean proxyAllowNtlm = false;
		private boolean proxyAllowSpnego = false;

		/**
		 * Both flags are passed on to InputHandler and OutputFormatter; fromXml also lets the
		 * input's root element override the custom method name.
		 */
		private boolean fromXml = false;
		private boolean toXml = false;
		private boolean hideCookieHeader = true;

		/**
		 * Both fields are free text that enable their check only when equal to the exact sentence
		 * in the matching should-method; anything else, null included, keeps normal verification.
		 */
		private String acceptAllCertificates;
		private String acceptAllSslHostnames;

		/**
		 * When true, makeRequest loads the keystore from keystoreURL with keystoreType and
		 * keystorePassword and presents a key chosen by chooseAlias, unlocked with aliasPassword.
		 */
		private boolean useClientCertificate;
		private String keystoreType;
		private String keyAlias;
		private String aliasPassword;
		private String keystoreURL;
		private String keystorePassword;

		/**
		 * When non-null it takes over host, port, scheme, path and query: makeRequest,
		 * makeTargetUri and setHost read the URL instead of the separate fields.
		 */
		private String completeUrl;

		/**
		 * redirectsEnabled is applied on every request, but maxRedirects only takes effect when
		 * circular redirects are also allowed.
		 */
		private boolean redirectsEnabled;
		private boolean circularRedirectsEnabled;
		/**
		 * Text parsed by makeInt; blank or unparsable input leaves HttpClient's own limit.
		 */
		private String maxRedirects;

		public String getUsername() {
			return username;
		}

		public String getKeyAlias() {
			return keyAlias;
		}

		public void setKeyAlias(String alias) {
			this.keyAlias = alias;
		}

		public String getAliasPassword() {
			return aliasPassword;
		}

		public void setAliasPassword(String aliasPassword) {
			this.aliasPassword = aliasPassword;
		}

		public String getKeystorePassword() {
			return keystorePassword;
		}

		public void setKeystorePassword(String keystorePassword) {
			this.keystorePassword = keystorePassword;
		}

		public String getKeystoreURL() {
			return keystoreURL;
		}

		public void setKeystoreURL(String keystoreURL) {
			this.keystoreURL = keystoreURL;
		}

		public String getKeystoreType() {
			return keystoreType;
		}

		public void setKeystoreType(String keystoreType) {
			this.keystoreType = keystoreType;
		}

		public boolean getUseClientCertificate() {
			return useClientCertificate;
		}

		public void setUseClientCertificate(boolean useClientCertificate) {
			this.useClientCertificate = useClientCertificate;
		}

		public void setUsername(String username) {
			this.username = username;
		}

		public String getPassword() {
			return password;
		}

		public void setPassword(String password) {
			this.password = password;
		}

		public String getProtocol() {
			return protocol;
		}

		public void setProtocol(String protocol) {
			this.protocol = protocol;
		}

		public String getHost() {
			return host;
		}

		public void setHost(String host) {
			this.host = host;
		}

		public int getPort() {
			return port;
		}

		public void setPort(int port) {
			this.port = port;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public String getMethod() {
			return method;
		}

		public void setMethod(String method) {
			this.method = method;
		}

		public String getAuthenticationEncoding() {
			return authenticationEncoding;
		}

		public void setAuthenticationEncoding(String authenticationEncoding) {
			this.authenticationEncoding = authenticationEncoding;
		}

		public String getConnectTimeout() {
			return connectTimeout;
		}

		public void setConnectTimeout(String connectTimeout) {
			this.connectTimeout = connectTimeout;
		}

		public String getSocketTimeout() {
			return socketTimeout;
		}

		public void setSocketTimeout(String socketTimeout) {
			this.socketTimeout = socketTimeout;
		}

		public boolean isToXml() {
			return toXml;
		}

		public void setToXml(boolean toXml) {
			this.toXml = toXml;
		}

		public String getNtlmWorkstation() {
			return ntlmWorkstation;
		}

		public void setNtlmWorkstation(String ntlmWorkstation) {
			this.ntlmWorkstation = ntlmWorkstation;
		}

		public String getNtlmDomain() {
			return ntlmDomain;
		}

		public void setNtlmDomain(String ntlmDomain) {
			this.ntlmDomain = ntlmDomain;
		}

		public boolean isAllowBasic() {
			// preemptiveAuth implies allowBasic!
			return allowBasic || usePreemptiveBasicAuth;
		}

		public void setAllowBasic(boolean allowBasic) {
			this.allowBasic = allowBasic;
		}

		public boolean isAllowDigest() {
			return allowDigest;
		}

		public void setAllowDigest(boolean allowDigest) {
			this.allowDigest = allowDigest;
		}

		public boolean isAllowNtlm() {
			return allowNtlm;
		}

		public void setAllowNtlm(boolean allowNtlm) {
			this.allowNtlm = allowNtlm;
		}

		public boolean isAllowSpnego() {
			return allowSpnego;
		}

		public void setAllowSpnego(boolean allowSpnego) {
			this.allowSpnego = allowSpnego;
		}

		public void setUsePreemptiveBasicAuth(boolean usePreemptiveBasicAuth) {
			this.usePreemptiveBasicAuth = usePreemptiveBasicAuth;
		}

		public boolean isUsePreemptiveBasicAuth() {
			return usePreemptiveBasicAuth;
		}

		public void setQuery(String query) {
			this.query = query;
		}

		public String getQuery() {
			return query;
		}

		public void setHideCookieHeader(boolean hideCookieHeader) {
			this.hideCookieHeader = hideCookieHeader;
		}

		public boolean isHideCookieHeader() {
			return hideCookieHeader;
		}

		public void setFromXml(boolean fromXml) {
			this.fromXml = fromXml;
		}

		public boolean isFromXml() {
			return fromXml;
		}

		public void setVHost(String vHost) {
			this.vHost = vHost;

		}

		public String getVHost() {
			return vHost;
		}

		public boolean isUseProxy() {
			return useProxy;
		}

		public void setUseProxy(boolean useProxy) {
			this.useProxy = useProxy;
		}

		public String getProxyHost() {
			return proxyHost;
		}

		public void setProxyHost(String proxyHost) {
			this.proxyHost = proxyHost;
		}

		public int getProxyPort() {
			return proxyPort;
		}

		public void setProxyPort(int proxyPort) {
			this.proxyPort = proxyPort;
		}

		public String getProxyUsername() {
			return proxyUsername;
		}

		public void setProxyUsername(String proxyUsername) {
			this.proxyUsername = proxyUsername;
		}

		public String getProxyPassword() {
			return proxyPassword;
		}

		public void setProxyPassword(String proxyPassword) {
			this.proxyPassword = proxyPassword;
		}

		public String getProxyNtlmWorkstation() {
			return proxyNtlmWorkstation;
		}

		public void setProxyNtlmWorkstation(String proxyNtlmWorkstation) {
			this.proxyNtlmWorkstation = proxyNtlmWorkstation;
		}

		public String getProxyNtlmDomain() {
			return proxyNtlmDomain;
		}

		public void setProxyNtlmDomain(String proxyNtlmDomain) {
			this.proxyNtlmDomain = proxyNtlmDomain;
		}

		/**
		 * Unlike isAllowBasic, not widened by the preemptive flag; preemptive proxy Basic is set
		 * up separately in configureProxy.
		 */
		public boolean isProxyAllowBasic() {
			return proxyAllowBasic;
		}

		public void setProxyAllowBasic(boolean proxyAllowBasic) {
			this.proxyAllowBasic = proxyAllowBasic;
		}

		public boolean isProxyAllowDigest() {
			return proxyAllowDigest;
		}

		public void setProxyAllowDigest(boolean proxyAllowDigest) {
			this.proxyAllowDigest = proxyAllowDigest;
		}

		public boolean isProxyAllowNtlm() {
			return proxyAllowNtlm;
		}

		public void setProxyAllowNtlm(boolean proxyAllowNtlm) {
			this.proxyAllowNtlm = proxyAllowNtlm;
		}

		public boolean isProxyAllowSpnego() {
			return proxyAllowSpnego;
		}

		public void setProxyAllowSpnego(boolean proxyAllowSpnego) {
			this.proxyAllowSpnego = proxyAllowSpnego;
		}

		public void setProxyUsePreemptiveBasicAuth(boolean proxyUsePreemptiveBasicAuth) {
			this.proxyUsePreemptiveBasicAuth = proxyUsePreemptiveBasicAuth;
		}

		public boolean isProxyUsePreemptiveBasicAuth() {
			return proxyUsePreemptiveBasicAuth;
		}

		public void setAcceptAllCertificates(String acceptAllCertificates) {
			this.acceptAllCertificates = acceptAllCertificates;
		}

		/**
		 * Exact, case-sensitive match: a value differing in a single character or in whitespace
		 * leaves certificate checks on.
		 */
		public boolean shouldAcceptAllCertificates() {
			return "Yes, I want to disable security by accepting untrusted certificates.".equals(acceptAllCertificates);
		}

		public void setAcceptAllSslHostnames(String acceptAllSslHostnames) {
			this.acceptAllSslHostnames = acceptAllSslHostnames;
		}

		/**
		 * Same exact-match rule as shouldAcceptAllCertificates, applied to the hostname check.
		 */
		public boolean shouldAcceptAllSslHostnames() {
			return "Yes, I want to disable security by accepting non-matching hostnames.".equals(acceptAllSslHostnames);
		}

		public String getCompleteUrl() {
			return completeUrl;
		}

		public boolean isRedirectsEnabled() {
			return redirectsEnabled;
		}

		public void setCompleteUrl(String completeUrl) {
			this.completeUrl = completeUrl;
		}

		public void setRedirectsEnabled(boolean redirectsEnabled) {
			this.redirectsEnabled = redirectsEnabled;
		}

		public boolean isCircularRedirectsEnabled() {
			return circularRedirectsEnabled;
		}

		public void setCircularRedirectsEnabled(boolean circularRedirectsEnabled) {
			this.circularRedirectsEnabled = circularRedirectsEnabled;
		}

		public String getMaxRedirects() {
			return maxRedirects;
		}

		public void setMaxRedirects(String maxRedirects) {
			this.maxRedirects = maxRedirects;
		}

	}

	/**
	 * Single mutable instance exposed by getConfigurationBean; makeRequest reads it afresh on
	 * every call, so changes apply to the next request.
	 */
	protected final Configuration config = new Configuration();

	/**
	 * Set by init; error() and doExecute call setError on it and it is passed to InputHandler and
	 * OutputFormatter, so init must run before any request.
	 */
	protected Status status;

	@Override
	public Configuration getConfigurationBean() {
		return config;
	}

	public void init(Status status, long actionId) throws AdapterException {
		this.status = status;
	}

	/**
	 * Nothing to release here, as clients and responses are closed inside makeRequest.
	 */
	public void cleanup() throws AdapterException {}

	/**
	 * The fixed-method entry points each pass a new request of their method to makeRequest, so no
	 * request object is shared between calls.
	 */
	public X4Document doGet(X4Document input) {
		return makeRequest(input, new HttpGet());
	}

	public X4Document doPost(X4Document input) {
		return makeRequest(input, new HttpPost());
	}

	public X4Document doPut(X4Document input) {
		return makeRequest(input, new HttpPut());
	}

	public X4Document doDelete(X4Document input) {
		return makeRequest(input, new HttpDelete());
	}

	public X4Document doHead(X4Document input) {
		return makeRequest(input, new HttpHead());
	}

	public X4Document doOptions(X4Document input) {
		return makeRequest(input, new HttpOptions());
	}

	public X4Document doTrace(X4Document input) {
		return makeRequest(input, new HttpTrace());
	}

	public X4Document doPatch(X4Document input) {
		return makeRequest(input, new HttpPatch());
	}

	/**
	 * Unlike failures inside makeRequest, a blank method name or unreadable input XML is not
	 * logged; it only marks the status and returns the exception as a document.
	 */
	public X4Document doExecute(X4Document input) {
		try {
			HttpCustomMethod method = new HttpCustomMethod(extractCustomHttpMethod(input));
			return makeRequest(input, method);
		} catch (HttpException | DocumentException e) {
			status.setError();
			return X4DocumentFactory.createX4Document(e);
		}
	}

	private String extractCustomHttpMethod(X4Document input) throws DocumentException {
		if (getConfigurationBean().isFromXml()) {
			// For isFromXml() the config value of 'method' is only a default, the <request> element can overwrite it:
			return input.getAsDocument().getRootElement().attributeValue("method", getConfigurationBean().getMethod());
		} else {
			// For !isFromXml() the config value of 'method' is used
			return getConfigurationBean().getMethod();
		}
	}

	/**
	 * Each call builds and closes its own client; the request passed in has its URI and Host
	 * header overwritten here.
	 */
	private X4Document makeRequest(X4Document input, HttpRequestBase request) {
		assert request != null;

		CloseableHttpResponse response = null;

		// Rebuilt per call so a changed authenticationEncoding takes effect on the next request.
		buildSchemeRegistry();
		// useSystemProperties makes the builder honour JVM networking properties; the SSL context
		// and request settings added below are applied on top.
		HttpClientBuilder clientBuilder = HttpClientBuilder.create().useSystemProperties();
		SSLContextBuilder sslContextBuilder = SSLContexts.custom();

		// The trust strategy accepts every chain; if loading it fails, the builder keeps default
		// trust and the request still proceeds.
		if (config.shouldAcceptAllCertificates()) {
			try {
				sslContextBuilder.loadTrustMaterial((certificates, host) -> true);
			} catch (Exception e) {
				LOGGER.warn("Problems while loading TrustStore, continue without it.", e);
			}
		}

		// Hostname verifier that accepts any name, set only when the confirmation sentence
		// matches.
		if (config.shouldAcceptAllSslHostnames()) {
			clientBuilder.setSSLHostnameVerifier((hostname, sslSession) -> true);
		}

		if (config.getUseClientCertificate()) {
			try {
				// An unknown or null type, an unreachable keystoreURL, a wrong password or a null
				// password string all land in the catch below and end the call with an error
				// document before any connection is made.
				KeyStore ks = KeyStore.getInstance(config.getKeystoreType());
				try (InputStream keystoreStream = new URL(config.getKeystoreURL()).openStream()) {
					ks.load(keystoreStream, config.getKeystorePassword().toCharArray());
				}
				// chooseAlias is called by the SSL layer during the handshake to pick which key to
				// present.
				sslContextBuilder.loadKeyMaterial(ks, config.getAliasPassword().toCharArray(), this::chooseAlias);
			} catch (Exception e) {
				return error("Problems while loading KeyStore.", e);
			}
		}

		try {
			// With no custom option set, build still yields a context with default trust, so this
			// runs on every call.
			clientBuilder.setSSLContext(sslContextBuilder.build());
		} catch (Exception e) {
			return error("Problems while creating custom SSLContext.", e);
		}

		try {
			// Fresh context and cookie store per call, so no cookies or cached auth carry over
			// between requests; the same store goes to InputHandler and OutputFormatter.
			HttpClientContext localcontext = HttpClientContext.create();
			BasicCookieStore cookies = new BasicCookieStore();
			localcontext.setCookieStore(cookies);
			HttpHost targetHost = null;
			if (config.getCompleteUrl() != null) {
				// the host of the complete URL, so that preemptive authentication has a target
				targetHost = URIUtils.extractHost(new URI(config.getCompleteUrl()));
			} else {
				targetHost = makeTargetHost();
			}
			// Must precede the proxy, timeout and redirect steps: it installs the registry and
			// credentials provider that configureProxy reuses, and each later step copies the
			// RequestConfig it leaves behind.
			initAuthentication(localcontext, targetHost);
			try (CloseableHttpClient client = clientBuilder.build()) {
				// The URI is relative when completeUrl is unset and absolute otherwise; in the
				// relative case the host comes from targetHost passed to execute.
				request.setURI(makeTargetUri());
				// Set explicitly so vHost can differ from the host actually connected to.
				setHost(request);
				// A non-null result is returned as is, and nothing is sent.
				X4Document abort = InputHandler.processInput(request, input, cookies, config.isFromXml(), status);
				if (abort != null) {
					return abort;
				}
				// Proxy, timeouts and redirects each copy and replace the context's RequestConfig,
				// so their settings add up on top of the auth preferences.
				configureProxy(localcontext);
				configureTimeouts(localcontext);
				configureRedirects(localcontext);
				// extractHost yields null for a complete URL without a host; then the client takes
				// the host from the request URI.
				if (targetHost != null) {
					response = client.execute(targetHost, request, localcontext);
				} else {
					response = client.execute(request, localcontext);
				}
				// The response is closed in finally after this returns, so OutputFormatter has to
				// read what it needs from the entity before returning.
				return OutputFormatter.prepareResponse(request, response, cookies, status, config.isToXml(), config.isHideCookieHeader());
			}
		} catch (URISyntaxException | ParseException e) {
			// ParseException comes from checkQueryString and URISyntaxException from building
			// URIs; MalformedURLException from setHost is an IOException and lands in the last
			// catch.
			return error("Could not create request URI.", e);
		} catch (ClientProtocolException e) {
			// Must stay ahead of the IOException catch, as ClientProtocolException is a subclass
			// of it.
			return error("Problems while executing.", e);
		} catch (IOException e) {
			return error("Problems while executing request.", e);
		} finally {
			// response stays null when the call ends before execute, for example on an input abort
			// or a URI error.
			if (response != null) {
				HttpClientUtils.closeQuietly(response);
			}
		}
	}

	/**
	 * Example: redirects enabled, circular on and maxRedirects "5" allow up to five redirects
	 * including repeated URLs; with circular off, any maxRedirects value is ignored and
	 * HttpClient's default limit applies.
	 */
	private void configureRedirects(HttpClientContext context) {
		RequestConfig.Builder rcBuilder = getRequestConfigBuilder(context);
		rcBuilder.setRedirectsEnabled(config.isRedirectsEnabled());
		if (config.isCircularRedirectsEnabled()) {
			rcBuilder.setCircularRedirectsAllowed(true);
			int maxRedirects = makeInt(config.getMaxRedirects(), -1, "maxRedirects");
			// -1 stands for blank or unparsable text; 0 passes this check and is set as the limit.
			if (maxRedirects > -1) {
				rcBuilder.setMaxRedirects(maxRedirects);
			}
		}
		context.setRequestConfig(rcBuilder.build());
	}

	/**
	 * Chooses the client certificate to present in a TLS-Client-Authentication.
	 *
	 * If a keyAlias has been configured, that key is used if it is available, otherwise no key is chosen and an error is
	 * logged. If no keyAlias has been configured, the only available key is used; if multiple keys are available, none is
	 * chosen and an error is logged.
	 */
	private String chooseAlias(Map<String, PrivateKeyDetails> availableKeys, Socket socket) {
		String desiredAlias = config.getKeyAlias();

		if (LOGGER.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder();
			sb.append("The following keys are available for TLS-Client-Authentication:\n");
			addKeyAliasList(sb, availableKeys);
			LOGGER.info(sb.toString());
		}

		// With no keys there is nothing to present; returning null leaves the handshake without a
		// client certificate.
		if (availableKeys == null || availableKeys.isEmpty()) {
			LOGGER.error("No keys available to choose from. Please check configuration and keystore.");
			return null;
		}

		// An empty alias counts as unset, just like null.
		if (desiredAlias != null && !desiredAlias.isEmpty()) {
			if (availableKeys.containsKey(desiredAlias)) { // good case explicitly desired alias available
				if (LOGGER.isDebugEnabled()) {
					LOGGER.info("Using keyAlias " + desiredAlias + " for authentication.");
				}
				return desiredAlias;
			} else { // bad case explicitly desired alias not available
				StringBuilder sb = new StringBuilder();
				sb.append("The desired keyAlias of ").append(desiredAlias).append(" is not one of the available keys, please reconfigure and choose one of the following:\n");
				addKeyAliasList(sb, availableKeys);
				LOGGER.error(sb.toString());
				return null;
			}
		} else { // dynamic case, need to choose alias
			// Example: a keystore holding only "client" with keyAlias unset yields "client"; two
			// entries yield null.
			if (availableKeys.size() == 1) {
				String onlyKey = availableKeys.keySet().stream().findFirst().get();
				LOGGER.warn("No keyAlias has been provided, but there is only one key available with the alias of " + onlyKey + " (which I am going to use now).");
				return onlyKey;
			} else {
				StringBuilder sb = new StringBuilder();
				sb.append("No keyAlias has been provided, and there are multiple keys available, please reconfigure and choose one of the following:\n");
				addKeyAliasList(sb, availableKeys);
				LOGGER.error(sb.toString());
				return null;
			}
		}
	}

	/**
	 * Each entry becomes one line of alias, arrow and the subject name of the first certificate in
	 * its chain.
	 */
	private void addKeyAliasList(StringBuilder sb, Map<String, PrivateKeyDetails> availableKeys) {
		if (availableKeys == null || availableKeys.isEmpty()) {
			sb.append(" * no key available\n");
		} else {
			for (Map.Entry<String, PrivateKeyDetails> entry : availableKeys.entrySet()) {
				sb.append(" * ");
				sb.append(entry.getKey());
				sb.append(" --> ");
				sb.append(entry.getValue().getCertChain()[0].getSubjectX500Principal().getName());
				sb.append("\n");
			}
		}
	}

	/**
	 * Example: path "/api" with query "a=1&b=%20" gives "/api?a=1&b=%20"; with an empty or null
	 * query it is just "/api".
	 */
	private URI makeTargetUri() throws URISyntaxException, ParseException {
		// A complete URL bypasses checkQueryString and is checked only by the URI parser.
		if (config.getCompleteUrl() != null) {
			return new URI(config.getCompleteUrl());
		} else {
			String query = config.getQuery();
			// An empty query becomes null so no bare "?" is appended.
			if ("".equals(query)) {
				query = null;
			}
			query = this.checkQueryString(query);
			String path = config.getPath();
			if (query != null) {
				path = path + "?" + query;
			}
			return new URI(path);
		}
	}

	/**
	 * <code>
	 *  query         = *uric
	 *  uric          = reserved | unreserved | escaped
	 *  reserved      = ";" | "/" | "?" | ":" | "@" | "&" | "=" | "+" |
	 *                  "$" | ","
	 *  unreserved    = alphanum | mark
	 *  mark          = "-" | "_" | "." | "!" | "~" | "*" | "'" |
	 *                  "(" | ")"
	 * escaped       = "%" hex hex
	 * hex           = digit | "A" | "B" | "C" | "D" | "E" | "F" |
	 *                         "a" | "b" | "c" | "d" | "e" | "f"
	 *
	 * digit         = "0" | "1" | "2" | "3" | "4" | "5" | "6" | "7" |
	 *                         "8" | "9"
	 * alphanum      = alpha | digit
	 * alpha         = lowalpha | upalpha
	 *
	 * lowalpha = "a" | "b" | "c" | "d" | "e" | "f" | "g" | "h" | "i" | "j" | "k" | "l" | "m" | "n" | "o" | "p" | "q" | "r"
	 *                         | "s" | "t" | "u" | "v" | "w" | "x" | "y" | "z"
	 *
	 * upalpha  = "A" | "B" | "C" | "D" | "E" | "F" | "G" | "H" | "I" | "J" | "K" | "L" | "M" | "N" | "O" | "P" | "Q" | "R"
	 *                         | "S" | "T" | "U" | "V" | "W" | "X" | "Y" | "Z"
	 * </code>
	 *
	 * Based on RFC 2396.
	 *
	 * @param query
	 *          The query string to be checked
	 * @throws ParseException
	 *           if there is a character in the query string which is not allowed by RFC2396 or a malformed percent encoding
	 */
	private String checkQueryString(String query) throws ParseException {
		if (query == null) {
			return null;
		}
		// Every char is checked in order; the first offending one throws, reporting its 1-based
		// position.
		for (int pos = 0; pos < query.length(); pos++) {
			char c = query.charAt(pos);
			if (c > '~') {
				throw illegalQueryChar(pos, c);
			}
			// Together with the check above, this rejects anything outside printable ASCII: space,
			// control chars and all chars above '~'. For example, "a=b c" fails at position 4.
			if (c <= ' ') {
				throw illegalQueryChar(pos, c);
			}

			// These printable chars are outside the grammar above and are rejected; "x#y" fails at
			// position 2.
			switch (c) {
			case '"':
			case '<':
			case '>':
			case '\\':
			case '^':
			case '`':
			case '{':
			case '|':
			case '}':
			case '[':
			case ']':
			case '#':
				throw illegalQueryChar(pos, c);
			// A percent sign needs two more chars after it: for "a%4" (length 3), pos 1 + 2 = 3 is
			// not below the length, so it fails, while "a%41" goes on to the hex check.
			case '%':
				if (pos + 2 >= query.length()) {
					throw illegalPercentEncodingLength(pos, query.length());
				}
				char firstChar = query.charAt(pos + 1);
				char secondChar = query.charAt(pos + 2);

				boolean firstCharIsHex = isHex(firstChar);
				boolean secondCharIsHex = isHex(secondChar);

				boolean validPercentEncoding = firstCharIsHex && secondCharIsHex;

				// After a valid escape the loop continues at the next char and rechecks the two
				// hex digits as ordinary chars, which they pass.
				if (!validPercentEncoding) {
					throw illegalPercentEncodingChar(pos, firstChar, secondChar);
				}
			// Also reached from '%' by fall-through after a valid escape; continue just moves to
			// the next position.
			default:
				continue;
			}
		}

		// Returned unchanged, since the method only validates.
		return query;
	}

	/**
	 * Accepts only ASCII hex digits, in either case.
	 */
	private boolean isHex(char c) {
		switch (c) {
		case '0':
		case '1':
		case '2':
		case '3':
		case '4':
		case '5':
		case '6':
		case '7':
		case '8':
		case '9':
		case 'A':
		case 'B':
		case 'C':
		case 'D':
		case 'E':
		case 'F':
		case 'a':
		case 'b':
		case 'c':
		case 'd':
		case 'e':
		case 'f':
			return true;
		default:
			return false;
		}
	}

	private ParseException illegalPercentEncodingLength(int pos, int length) {
		String format = "Percent encoding found in query string at position %1$d is to short. "
				+ "Two hexadecimal digits are required for a correctly formed percent encoding.";
		// pos is the 0-based index of the '%'; the message shows it 1-based, while the
		// ParseException carries the 0-based offset.
		String message = String.format(format, pos + 1);
		return new ParseException(message, pos);
	}

	private ParseException illegalPercentEncodingChar(int pos, char c1, char c2) {
		// %% prints a literal percent sign, so for "%4G" at index 0 the message reads position 1 :
		// %4G.
		String format = "Malformed percent encoding found in query string at position %1$d : %%%2$c%3$c " + "Two hexadecimal digits are required for a correctly formed percent encoding.";
		String message = String.format(format, pos + 1, c1, c2);
		return new ParseException(message, pos);
	}

	private ParseException illegalQueryChar(int pos, char c) {
		String format = "Illegal character in query string found at position %1$d : %2$c (hex: %3$x)";
		// Example: a tab at index 2 reports position 3, the char itself and hex 9.
		String message = String.format(format, pos + 1, c, (int) c);
		return new ParseException(message, pos);
	}

	/**
	 * Port -1 lets HttpHost fall back to the protocol's default port.
	 */
	private HttpHost makeTargetHost() {
		return new HttpHost(config.getHost(), config.getPort(), config.getProtocol());
	}

	/**
	 * The Host header value is the complete URL's host, else vHost if non-blank, else host, then
	 * trimmed and lower-cased.
	 */
	private void setHost(HttpRequestBase request) throws MalformedURLException {
		String vHost = config.getVHost();
		String host;
		if (config.getCompleteUrl() != null) {
			host = new URL(config.getCompleteUrl()).getHost();
		} else if ((vHost == null) || (vHost.trim().length() == 0)) {
			host = config.getHost();
		} else {
			host = vHost;
		}
		host = host.trim().toLowerCase();

		// check if port number needs to be appended to "Host" header:
		int port = (config.getCompleteUrl() != null) ? new URL(config.getCompleteUrl()).getPort() : getConfigurationBean().getPort();
		// Example: host " Api.Host " with port 8080 becomes "api.host:8080"; ports 80, 443 or -1
		// leave the bare host.
		if ((port > 0) && (port != 80) && (port != 443)) {
			host = host + ":" + port;
		} // else nothing to append (port is default for HTTP or HTTPS)

		request.setHeader("Host", host);
	}

	/**
	 * Registers target credentials per allowed scheme and builds the preference list in the fixed
	 * order Negotiate, NTLM, Digest, Basic, which HttpClient follows when the server offers
	 * several.
	 */
	private void initAuthentication(HttpClientContext context, HttpHost targetHost) {
		context.setAuthSchemeRegistry(authSchemeRegistry);

		// Reusing an existing provider lets configureProxy add proxy credentials to the same one;
		// on a fresh context it is null and created here.
		CredentialsProvider provider = context.getCredentialsProvider();
		if (provider == null) {
			provider = new BasicCredentialsProvider();
			context.setCredentialsProvider(provider);
		}

		List<String> authpref = new ArrayList<String>();
		if (config.isAllowSpnego()) {
			authpref.add("Negotiate");
			provider.setCredentials(new AuthScope(config.getHost(), config.getPort(), AuthScope.ANY_REALM, "Negotiate"), SPNEGO_CREDENTIALS);
		}
		if (config.isAllowNtlm()) {
			authpref.add("NTLM");
			provider.setCredentials(new AuthScope(config.getHost(), config.getPort(), AuthScope.ANY_REALM, "NTLM"), new NTCredentials(config.getUsername(), config.getPassword(), config.getNtlmWorkstation(),
					config.getNtlmDomain()));
		}
		if (config.isAllowDigest()) {
			authpref.add("Digest");
			// Digest and Basic register the same scope (any realm, any scheme) with the same
			// credentials, so when both are allowed the second call rewrites an identical entry.
			provider.setCredentials(new AuthScope(config.getHost(), config.getPort()), new UsernamePasswordCredentials(config.getUsername(), config.getPassword()));
		}
		if (config.isAllowBasic()) {
			authpref.add("Basic");
			provider.setCredentials(new AuthScope(config.getHost(), config.getPort()), new UsernamePasswordCredentials(config.getUsername(), config.getPassword()));
		}

		// Caches a BasicScheme for targetHost so the first request already carries the
		// Authorization header, using the credentials registered for Basic, which preemptive mode
		// turns on through isAllowBasic.
		if (config.isUsePreemptiveBasicAuth()) {
			addPreemptiveAuth(context, targetHost, new BasicScheme());
		}

		RequestConfig.Builder rcBuilder = getRequestConfigBuilder(context);
		// With no scheme allowed the list is empty.
		rcBuilder = rcBuilder.setTargetPreferredAuthSchemes(authpref);
		context.setRequestConfig(rcBuilder.build());

	}

	/**
	 * Creates the auth cache on first use and keys schemes by host, so target and proxy entries
	 * share one cache.
	 */
	private void addPreemptiveAuth(HttpClientContext context, HttpHost targetHost, AuthScheme scheme) {
		AuthCache authCache = context.getAuthCache();
		if (authCache == null) {
			authCache = new BasicAuthCache();
			context.setAuthCache(authCache);
		}
		authCache.put(targetHost, scheme);
	}

	private void configureProxy(HttpClientContext context) {
		// Proxy Basic and Digest share one scope for any realm and scheme, while NTLM and
		// Negotiate get their own scheme-specific scopes, so all of them can be registered
		// together.
		if (config.isUseProxy()) {

			CredentialsProvider provider = context.getCredentialsProvider();
			if (provider == null) {
				provider = new BasicCredentialsProvider();
				context.setCredentialsProvider(provider);
			}

			String proxyHost = config.getProxyHost();
			int proxyPort = config.getProxyPort();
			String proxyUsername = config.getProxyUsername();
			String proxyPassword = config.getProxyPassword();

			// HttpHost built without a scheme uses http to reach the proxy.
			HttpHost proxy = new HttpHost(proxyHost, proxyPort);

			RequestConfig.Builder rcBuilder = getRequestConfigBuilder(context);
			rcBuilder = rcBuilder.setProxy(proxy);
			context.setRequestConfig(rcBuilder.build());

			if (config.isProxyAllowBasic() || config.isProxyAllowDigest()) {
				provider.setCredentials(new AuthScope(proxyHost, proxyPort), new UsernamePasswordCredentials(proxyUsername, proxyPassword));
			}
			if (config.isProxyAllowNtlm()) {
				provider.setCredentials(new AuthScope(proxyHost, proxyPort, AuthScope.ANY_REALM, "NTLM"),
						new NTCredentials(proxyUsername, proxyPassword, config.getProxyNtlmWorkstation(), config.getProxyNtlmDomain()));
			}
			if (config.isProxyAllowSpnego()) {
				provider.setCredentials(new AuthScope(proxyHost, proxyPort, AuthScope.ANY_REALM, "Negotiate"), SPNEGO_CREDENTIALS);
			}

			if (config.isProxyUsePreemptiveBasicAuth()) {
				try {
					BasicScheme scheme = new BasicScheme();
					// Because the header name is Proxy-Authenticate, processing this challenge
					// marks the scheme as a proxy scheme, so the cached scheme answers with
					// Proxy-Authorization.
					scheme.processChallenge(new BasicHeader("Proxy-Authenticate", "BASIC realm=default"));
					addPreemptiveAuth(context, proxy, scheme);
				} catch (MalformedChallengeException e) {
					// A failure here is only logged; the request still goes out without preemptive
					// proxy auth.
					LOGGER.error("Error configuring preemptive authentication", e);
				}
			}
		}
	}

	/**
	 * Only positive values are applied; for example, connectTimeout "5000" with socketTimeout "0"
	 * sets a five-second connect limit and leaves the socket timeout as the context already had
	 * it.
	 */
	private void configureTimeouts(HttpClientContext context) {
		int connectTimeout = makeInt(config.getConnectTimeout(), -1, "connectTimeout");
		int socketTimeout = makeInt(config.getSocketTimeout(), -1, "socketTimeout");

		if ((connectTimeout > 0) || (socketTimeout > 0)) {
			RequestConfig.Builder rcBuilder = getRequestConfigBuilder(context);
			if (connectTimeout > 0) {
				rcBuilder = rcBuilder.setConnectTimeout(connectTimeout);
			}
			if (socketTimeout > 0) {
				rcBuilder = rcBuilder.setSocketTimeout(socketTimeout);
			}
			context.setRequestConfig(rcBuilder.build());
		}
	}

	/**
	 * Examples: null or "  " give the default, " 30 " gives 30, and "3s" logs a warning and gives
	 * the default; numbers outside int range also fail parseInt and give the default.
	 */
	private int makeInt(String value, int defaultValue, String context) {
		if (value == null) {
			return defaultValue;
		}

		String trimmedValue = value.trim();
		if (trimmedValue.isEmpty()) {
			return defaultValue;
		}

		try {
			return Integer.parseInt(trimmedValue);
		} catch (NumberFormatException e) {
			LOGGER.warn("unable to parse >" + trimmedValue + "< as an integer for " + context + ", continue with default value of " + defaultValue);
			return defaultValue;
		}
	}

	/**
	 * Copying keeps settings from earlier steps; callers must store the built result back into the
	 * context, or their changes are lost.
	 */
	private RequestConfig.Builder getRequestConfigBuilder(HttpClientContext context) {
		RequestConfig rc = context.getRequestConfig();
		RequestConfig.Builder rcBuilder = null;
		if (rc != null) {
			rcBuilder = RequestConfig.copy(rc);
		} else {
			rcBuilder = RequestConfig.custom();
		}
		return rcBuilder;
	}

	/**
	 * Used for failures inside makeRequest: marks the status, logs with the stack trace and wraps
	 * the throwable in a document.
	 */
	private X4Document error(final String message, final Throwable t) {
		status.setError();
		LOGGER.error(message, t);
		return X4DocumentFactory.createX4Document(t);
	}
}
