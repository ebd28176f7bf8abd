/*
 * Builds a ready-to-use HttpInteraction from HttpConnectionParameters. connect assembles the
 * target URL and, for https, registers the host with an SSLProtocolSocketFactory built from
 * confBean, leaving only the path and query as the request target. It then sets an optional proxy,
 * credentials and the authentication scheme order, connection and socket timeouts, and preemptive
 * authentication. Each call creates its own HttpClient, so interactions share no connections or
 * credentials.
 */
package de.lanritro.integration.adapter.httpadapter.impl;

import de.lanritro.integration.adapter.httpadapter.ConfigurationBean;
import de.lanritro.integration.adapter.httpadapter.SSLProtocolSocketFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthPolicy;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for HttpInteractionClass.
 * 
 */
public class HttpInteractionFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(HttpInteractionFactory.class);

	/**
	 * does nothing.
	 */
	private HttpInteractionFactory(){
	}

	public static HttpInteraction connect(HttpConnectionParameters conn, ConfigurationBean confBean) throws URIException{
		// For http the full URL becomes the request target; for https it is cut down to path and
		// query below.
		String targetUrl = buildTargetUrl(conn);
		HttpClient httpClient = new HttpClient();
        if (targetUrl.startsWith("https://")){
            // The https handler built from this confBean belongs to this client alone: its host
            // carries it, and the requests name only path and query.
            URI uri = new URI(targetUrl, true);
            // buildTargetUrl always appends a port, so uri.getPort() returns the configured one;
            // 443 is only the protocol's default port.
            httpClient.getHostConfiguration().setHost(uri.getHost(), uri.getPort(), new Protocol("https", new SSLProtocolSocketFactory(confBean), 443));
            targetUrl = (uri.getEscapedPathQuery() != null) ? uri.getEscapedPathQuery() : "/";
        }
        
		// The proxy is set only when its host is non-blank, so a host made only of spaces means no
		// proxy.
		if(conn.getPxHost()!=null && conn.getPxHost().trim().length()>0){
            httpClient.getHostConfiguration().setProxy(conn.getPxHost(), conn.getPxPort());
        }
		
        authorize(httpClient, conn);
            
        HttpConnectionManagerParams params = httpClient.getHttpConnectionManager().getParams();
        // The single timeout value bounds both establishing the connection and waiting for data on
        // the socket.
        params.setConnectionTimeout(conn.getTimeout());
        params.setSoTimeout(conn.getTimeout());
        
        // The preemptive flag comes from the confBean argument, not from conn.getConfig().
        httpClient.getParams().setAuthenticationPreemptive(confBean.isPreemptiveAuth());
        
		return new HttpInteraction(httpClient, targetUrl, conn);
	}
	
	private static String buildTargetUrl(HttpConnectionParameters conn){
		String targetUrl = "";

		if (!conn.getHost().startsWith("http://")&&(!conn.getHost().startsWith("https://"))){
			targetUrl = "http://"+conn.getHost();
		}else{
			targetUrl=conn.getHost();
		}
		targetUrl = targetUrl+":"+conn.getPort();
		if (conn.getDocumentPath()!=null){
			if (!conn.getDocumentPath().startsWith("/")){
				targetUrl= targetUrl+"/"+conn.getDocumentPath();
			}else{
				targetUrl= targetUrl+conn.getDocumentPath();
			}
		}
		return targetUrl;
	}
	
	private static void authorize(HttpClient client, HttpConnectionParameters conn){
        // Digest is tried before Basic only when neither the server nor the proxy uses NTLM;
        // otherwise the client's default scheme order stays unchanged.
        if(!conn.getConfig().isUseNTLM() && !conn.getConfig().isPxUseNTLM()){
            List authPrefs = new ArrayList(2);
            authPrefs.add(AuthPolicy.DIGEST);
            authPrefs.add(AuthPolicy.BASIC);
            client.getParams().setParameter(AuthPolicy.AUTH_SCHEME_PRIORITY, authPrefs);
        }

        LOGGER.debug("enter authorize method");

        // Server credentials are set only for a non-blank login. Removing the scheme from the host
        // makes the scope match a bare host name on the configured port.
        if(conn.getLogin()!=null && conn.getLogin().trim().length()>0){
            if(conn.getConfig().isUseNTLM()){
                LOGGER.debug("Using NtlmCredentials");

                client.getState().setCredentials(
                    new AuthScope(
                        conn.getHost().replaceFirst("http://", "").replaceFirst("https://", ""),
                        conn.getPort()
                    ),
                    new NTCredentials(
                        conn.getLogin(),
                        conn.getPassword(),
                        conn.getConfig().getNTLMhost(),
                        conn.getConfig().getNTLMDomain()
                    )
                );
                // Logs the login, NTLM host and domain, but not the password.
                LOGGER.debug("NTLM Credentials for Server. login: " + conn.getLogin() + " ,host: " + conn.getConfig().getNTLMhost() + " ,domain: " + conn.getConfig().getNTLMDomain());
            } else {
                client.getState().setCredentials(
                    new AuthScope(
                        conn.getHost().replaceFirst("http://", "").replaceFirst("https://", ""),
                        conn.getPort()
                    ),
                    new UsernamePasswordCredentials(
                        conn.getLogin(),
                        conn.getPassword()
                    )
                );
            }
        }
        
        // Proxy credentials are set only for a non-blank proxy login. They use NTLM or plain
        // username and password, depending on the configuration's proxy NTLM flag, and are scoped
        // to the proxy host and port.
        if(conn.getProxyLogin()!=null && conn.getProxyLogin().trim().length()>0){
            if(conn.getConfig().isPxUseNTLM()){
                client.getState().setProxyCredentials(
                    new AuthScope(
                        conn.getPxHost().replaceFirst("http://", "").replaceFirst("https://", ""),
                        conn.getPxPort()
                    ),
                    new NTCredentials(
                        conn.getProxyLogin(),
                        conn.getProxyPwd(),
                        conn.getConfig().getPxNTLMhost(),
                        conn.getConfig().getPxNTLMDomain()
                    )
                );
            } else {
                client.getState().setProxyCredentials(
                    new AuthScope(
                        conn.getPxHost().replaceFirst("http://", "").replaceFirst("https://", ""),
                        conn.getPxPort()
                    ),
                    new UsernamePasswordCredentials(
                        conn.getProxyLogin(),
                        conn.getProxyPwd()
                    )
                );
            }
        }
        
		
	}
	
}
