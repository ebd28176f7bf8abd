/*
 * Holds the settings of the SOAP web service adapter as plain strings, each tagged with
 * AdapterParameter metadata for type, display name, description, whether it is optional and a
 * default. HttpWSAdapter reads them through the getters and copies them into the HTTP adapter's
 * own settings before each call. Boolean settings are kept as text as well; only preemptiveAuth
 * also has a parsed boolean view.
 */
package de.lanritro.integration.adapter.httpws;

import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;

public class ConfigurationBean {
    
    @AdapterParameter(dataType=AdapterParameterDataType.STRING, displayName="wsURL", description="URL to which the SOAP request will be sent to, with default port 80", optional=false)
    private String wsURL;
    
    /**
     * Sent as the quoted value of a SOAPAction header. When unset, string concatenation puts the
     * text null between the quotes.
     */
    @AdapterParameter(dataType=AdapterParameterDataType.STRING, displayName="soapAction", description="HTTP header of the SOAP request. The value of this parameters is an URL identifying the requested operation", optional=true)
    private String soapAction;
    
    /**
     * Passed unchanged to the HTTP adapter's login setting, together with pwd.
     */
    @AdapterParameter(dataType=AdapterParameterDataType.STRING, displayName="login", description="User login for authentication", optional=false)
    private String login;
    
    @AdapterParameter(dataType=AdapterParameterDataType.STRING, displayName="pwd", description="User password for authentication", optional=false)
    private String pwd;
    
    /**
     * Boolean kept as text. The adapter passes the raw text on, while isPreemptiveAuth gives the
     * parsed value.
     */
    @AdapterParameter(dataType=AdapterParameterDataType.BOOLEAN, displayName="preemptiveAuth", description="Use preemptive Authentication for all HTTP(S) requests using credentials from parameter 'login' and 'passwd'", optional=false,defaultValue="false")
    private String preemptiveAuth;
    
    /**
     * Copied as is to the HTTP adapter's proxy host.
     */
    @AdapterParameter(dataType=AdapterParameterDataType.STRING, displayName="pxHost", description="Proxy server name", optional=false)
    private String pxHost;
    
    /**
     * Kept as a string and passed on unchecked, so no numeric check happens here.
     */
    @AdapterParameter(dataType=AdapterParameterDataType.STRING, displayName="pxPort", description="HTTP proxy port number", optional=false)
    private String pxPort;
    
    /**
     * Proxy credentials, together with pxPwd, are handed to the HTTP adapter unchanged.
     */
    @AdapterParameter(dataType=AdapterParameterDataType.STRING, displayName="pxLogin", description="Proxy login", optional=false)
    private String pxLogin;
    
    @AdapterParameter(dataType=AdapterParameterDataType.STRING, displayName="pxPwd", description="Proxy password", optional=false)
    private String pxPwd;
    
    /**
     * Passed to the HTTP adapter's proxy NTLM domain along with pxNTLMhost.
     */
    @AdapterParameter(dataType=AdapterParameterDataType.STRING, displayName="pxNTLMDomain", description="MS Windows domain to authenticate within. Required only for NTLM proxy authorisation", optional=false)
    private String pxNTLMDomain;
    
    @AdapterParameter(dataType=AdapterParameterDataType.STRING, displayName="pxNTLMhost", description="The host the authentication request is originating from. Essentially, the computer name for this machine. Required only for NTLM proxy authorisation", optional=false)
    private String pxNTLMhost;
    
    /**
     * Text form of a boolean, passed on without parsing, so its meaning depends on how the HTTP
     * adapter reads it.
     */
    @AdapterParameter(dataType=AdapterParameterDataType.BOOLEAN, displayName="pxUseNTLM", description="Use Microsoft proprietary NTLM authorisation for the proxy", optional=true,defaultValue="false")
    private String pxUseNTLM;
    
    /**
     * Server-side NTLM values, copied to the HTTP adapter's NTLM setters.
     */
    @AdapterParameter(dataType=AdapterParameterDataType.STRING, displayName="nTLMDomain", description="MS Windows domain to authenticate within. Required only for NTLM server authorisation", optional=false)
    private String nTLMDomain;
    
    @AdapterParameter(dataType=AdapterParameterDataType.STRING, displayName="nTLMhost", description="The host the authentication request is originating from. Essentially, the computer name for this machine. Required only for NTLM server authorisation", optional=false)
    private String nTLMhost;
    
    /**
     * Text form of a boolean, forwarded unparsed like pxUseNTLM.
     */
    @AdapterParameter(dataType=AdapterParameterDataType.BOOLEAN, displayName="useNTLM", description="Use Microsoft proprietary NTLM authorisation for the server", optional=true,defaultValue="false")
    private String useNTLM;
    
    /**
     * Milliseconds as text, handed to the HTTP adapter without parsing.
     */
    @AdapterParameter(dataType=AdapterParameterDataType.STRING, displayName="timeout", description="Time limit for the connection in milliseconds", optional=false)
    private String timeout;

    /**
     * Copied verbatim, together with keystorePassword, to the HTTP adapter before each post.
     */
    @AdapterParameter(dataType=AdapterParameterDataType.STRING, displayName="keystorePath", description="Full path to the keystore file", optional=true)
    private String keystorePath;

    @AdapterParameter(dataType=AdapterParameterDataType.STRING, displayName="keystorePassword", description="Password for accessing the keystore file", optional=true)
    private String keystorePassword;
    /**
     * @return the soapAction
     */
    public String getSoapAction() {
        return soapAction;
    }

    /**
     * @param soapAction the soapAction to set
     */
    public void setSoapAction(String soapAction) {
        this.soapAction = soapAction;
    }

    /**
     * @return the wsURL
     */
    public String getWsURL() {
        return wsURL;
    }

    /**
     * @param wsURL the wsURL to set
     */
    public void setWsURL(String wsURL) {
        this.wsURL = wsURL;
    }

    /**
     * @return the login
     */
    public String getLogin() {
        return login;
    }

    /**
     * @param login the login to set
     */
    public void setLogin(String login) {
        this.login = login;
    }

    /**
     * @return the pwd
     */
    public String getPwd() {
        return pwd;
    }

    /**
     * @param pwd the pwd to set
     */
    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    /**
     * @return the pxHost
     */
    public String getPxHost() {
        return pxHost;
    }

    /**
     * @param pxHost the pxHost to set
     */
    public void setPxHost(String pxHost) {
        this.pxHost = pxHost;
    }

    /**
     * @return the pxPort
     */
    public String getPxPort() {
        return pxPort;
    }

    /**
     * @param pxPort the pxPort to set
     */
    public void setPxPort(String pxPort) {
        this.pxPort = pxPort;
    }

    /**
     * @return the pxLogin
     */
    public String getPxLogin() {
        return pxLogin;
    }

    /**
     * @param pxLogin the pxLogin to set
     */
    public void setPxLogin(String pxLogin) {
        this.pxLogin = pxLogin;
    }

    /**
     * @return the pxPwd
     */
    public String getPxPwd() {
        return pxPwd;
    }

    /**
     * @param pxPwd the pxPwd to set
     */
    public void setPxPwd(String pxPwd) {
        this.pxPwd = pxPwd;
    }

    /**
     * @return the pxNTLMDomain
     */
    public String getPxNTLMDomain() {
        return pxNTLMDomain;
    }

    /**
     * @param pxNTLMDomain the pxNTLMDomain to set
     */
    public void setPxNTLMDomain(String pxNTLMDomain) {
        this.pxNTLMDomain = pxNTLMDomain;
    }

    /**
     * @return the pxNTLMhost
     */
    public String getPxNTLMhost() {
        return pxNTLMhost;
    }

    /**
     * @param pxNTLMhost the pxNTLMhost to set
     */
    public void setPxNTLMhost(String pxNTLMhost) {
        this.pxNTLMhost = pxNTLMhost;
    }

    /**
     * @return the pxUseNTLM
     */
    public String getPxUseNTLM() {
        return pxUseNTLM;
    }

    /**
     * @param pxUseNTLM the pxUseNTLM to set
     */
    public void setPxUseNTLM(String pxUseNTLM) {
        this.pxUseNTLM = pxUseNTLM;
    }

    /**
     * @return the nTLMDomain
     */
    public String getnTLMDomain() {
        // The lower-case n of the field is kept in the accessor names, so bean introspection sees
        // the property as nTLMDomain.
        return nTLMDomain;
    }

    /**
     * @param nTLMDomain the nTLMDomain to set
     */
    public void setnTLMDomain(String nTLMDomain) {
        this.nTLMDomain = nTLMDomain;
    }

    /**
     * @return the nTLMhost
     */
    public String getnTLMhost() {
        // The same naming as getnTLMDomain, giving the property nTLMhost.
        return nTLMhost;
    }

    /**
     * @param nTLMhost the nTLMhost to set
     */
    public void setnTLMhost(String nTLMhost) {
        this.nTLMhost = nTLMhost;
    }

    /**
     * @return the useNTLM
     */
    public String getUseNTLM() {
        return useNTLM;
    }

    /**
     * @param useNTLM the useNTLM to set
     */
    public void setUseNTLM(String useNTLM) {
        this.useNTLM = useNTLM;
    }

    /**
     * @return the timeout
     */
    public String getTimeout() {
        return timeout;
    }

    /**
     * @param timeout the timeout to set
     */
    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }

    public String getKeystorePath() {
        return keystorePath;
    }

    public void setKeystorePath(String keystorePath) {
        this.keystorePath = keystorePath;
    }

    public String getKeystorePassword() {
        return keystorePassword;
    }

    public void setKeystorePassword(String keystorePassword) {
        this.keystorePassword = keystorePassword;
    }

    /**
     * Stores the text form; isPreemptiveAuth derives the boolean from it on each call.
     */
    public void setPreemptiveAuth(String preemptiveAuth) {
        this.preemptiveAuth = preemptiveAuth;
    }

    public String getPreemptiveAuth() {
        return preemptiveAuth;
    }

    /**
     * Boolean.parseBoolean returns true only for "true" in any letter case. Null, empty or any
     * other text gives false, so "yes" gives false.
     */
    public boolean isPreemptiveAuth() {
        return Boolean.parseBoolean(preemptiveAuth);
    }
}
