/*
 * Holds everything needed to reach one HTTP endpoint: target host, port and document path (taken
 * from the ConfigurationBean at construction), server and proxy credentials, proxy address,
 * timeout and extra request headers. HttpInteractionFactory reads these values to build the target
 * URL, proxy, credentials and timeouts. HttpInteraction sends the stored headers on every request.
 * Header arrays pass through ArrayCopyUtil.prepareHeadersCopy on the way in and out.
 */
package de.lanritro.integration.adapter.httpadapter.impl;

import de.lanritro.integration.adapter.httpadapter.ConfigurationBean;
import de.lanritro.integration.adapter.httpadapter.headers.parameterparser.Header;
import de.lanritro.integration.adapter.httpadapter.util.ArrayCopyUtil;

/**
 * Connection parameters for http adapter.
 *
 */
public class HttpConnectionParameters {
	private String login;
	private String password;
	private String pxHost;
	/**
	 * Proxy port used when setPxPort is never called; the factory applies it only if a non-blank
	 * proxy host is set.
	 */
	private int pxPort = 8080;
	private String proxylogin;
	private String proxypwd;
	/**
	 * Defaults to 0. The factory passes this one value as both the connection timeout and the
	 * socket timeout, in milliseconds.
	 */
	private int timeout;
	private String host;
	private int port = 80;
	private String documentPath;
	private ConfigurationBean config;
	/**
	 * Starts as an empty array, so getHeaders has something to return before setHeaders is ever
	 * called.
	 */
	private Header[] headers = new Header[0];

	/**
	 * Takes host, port and document path from the configuration.
	 */
	public HttpConnectionParameters(ConfigurationBean config){
		// The constructor dereferences config at once, so a null config fails here with a
		// NullPointerException.
		this.config = config;
		host = config.getHost();
        documentPath = config.getDocumentPath();
        port = config.getPort();
	}

	/**
	 * Returns array of headers.
	 * @return
	 */
	public Header[] getHeaders(){
		return ArrayCopyUtil.prepareHeadersCopy(this.headers);
	}

	/**
	 * Sets headers.
	 * @param headers
	 */
	public void setHeaders(Header[] headers){
		// A null argument leaves the current headers in place instead of clearing them; pass an
		// empty array to clear.
		if (headers!=null){
			this.headers = ArrayCopyUtil.prepareHeadersCopy(headers);
		}
	}
	
	
	public String getDocumentPath() {
		return documentPath;
	}

	protected void setDocumentPath(String documentPath) {
		this.documentPath = documentPath;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public String getHost() {
		return host;
	}

	protected void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	protected void setPort(int port) {
		this.port = port;
	}
	
	public void setLogin(String login){
		this.login = login;
	}
	
	public void setPassword(String pwd){
		this.password = pwd;
	}	

	public String getLogin() {
		return login;
	}

	public String getPassword() {
		return password;
	}
	
	public void setProxyLogin(String login){
		this.proxylogin = login;
	}
	
	public void setProxyPwd(String pwd){
		this.proxypwd = pwd;
	}
	
	public void setPxHost(String host){
		this.pxHost = host;
	}
	
	public void setPxPort(int port){
		this.pxPort = port;
	}
	
	public String getProxyLogin() {
		return proxylogin;
	}

	public String getProxyPwd() {
		return proxypwd;
	}

	public String getPxHost() {
		return pxHost;
	}

	public int getPxPort() {
		return pxPort;
	}
	

	@Override
	public String toString() {
		// Shows only the class, host and port, so logins and passwords stay out of log output.
		return this.getClass()+"["+this.host+":"+this.port+"]";
	}

	public ConfigurationBean getConfig() {
		return config;
	}

	public void setConfig( ConfigurationBean config) {
		this.config = config;
	}
	
}
