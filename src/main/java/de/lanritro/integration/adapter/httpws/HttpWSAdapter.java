/*
 * Wraps an HttpAdapter to post an XML document as a SOAP request to a configured URL and to return
 * the response as a document. init creates and initializes the inner adapter and keeps the status.
 * doCall then copies every setting from its own ConfigurationBean into the inner adapter's bean,
 * deriving host, port and path from the URL, and posts. Failures in doCall do not propagate: they
 * are logged and returned as a text document.
 */
package de.lanritro.integration.adapter.httpws;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.TransferAdapterIcon;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.adapter.httpadapter.HttpAdapter;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.net.URL;

@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(
        displayName = "WebService (SOAP)",
        category = "Web Services",
        description = "Sends a SOAP request via HTTP to a WebService URL and outputs the returned SOAP response. If authentication is required, "
		+ "SOAP-based authentication via SOAP header must be used. The SOAP header structure (certificate-based, token-based etc.) must be clarified with the remote service provider"
        + ". For HTTP authentication, the HTTP(S) Communication Adapter must be used.",
        configurationBeanClass = ConfigurationBean.class,
    version = "1.0.0"
)
@TransferAdapterIcon
public class HttpWSAdapter implements Adapter 
{
    /**
     * Set only by init. If doCall runs before init, it stays null and no error status is set.
     */
    private Status    status;
    
    private final ConfigurationBean confBean = new ConfigurationBean();
    /**
     * Created in init, or created in doCall without its init being run.
     */
    private HttpAdapter adapter;
    
    @Override
    public void cleanup() throws AdapterException 
    {
    }

    @Override
    public Object getConfigurationBean()
    {
        return confBean;
    }

    @Override
    public void init(Status status, long actionId) throws AdapterException 
    {
        adapter = new HttpAdapter();
        adapter.init(status, actionId);
        this.status = status;
    }

    @AdapterOperation(name="Call")
    public X4Document doCall(X4Document inputDoc)
    {
        X4Document output=null;
        if (adapter ==null)
        {
            adapter = new HttpAdapter();
        }
        try
        {
            // SOAP over HTTP is labeled text/xml, so an application/xml input is relabeled; other
            // types pass through unchanged. A null input or mime type throws here and takes the
            // error path.
            if (inputDoc.getMimeType().equals("application/xml"))
            {
                inputDoc.setMimeType("text/xml");
            }
           
            // Settings written to this bean configure the following doPost.
            de.lanritro.integration.adapter.httpadapter.ConfigurationBean httpBean = (de.lanritro.integration.adapter.httpadapter.ConfigurationBean)adapter.getConfigurationBean();
            URL url = new URL(confBean.getWsURL());
            String protocol = url.getProtocol();
            if ((protocol == null) || (protocol.length()==0))
                    protocol = "http";
            httpBean.setHost(protocol + "://" + url.getHost());
            // -1 means the URL names no port, so the bean's port is left unchanged.
            if (url.getPort() != -1)
                httpBean.setPort(""+url.getPort());
            
            // Only the path is taken, so a query string in wsURL is not sent.
            httpBean.setDocumentName(url.getPath());
            // Header written as name=quoted value, for example SOAPAction="urn:op".
            httpBean.setHeaders("SOAPAction=\""+confBean.getSoapAction()+"\"");
            httpBean.setLogin(confBean.getLogin());
            httpBean.setPwd(confBean.getPwd());
            
            httpBean.setPxHost(confBean.getPxHost());
            httpBean.setPxPort(confBean.getPxPort());
            httpBean.setPxLogin(confBean.getPxLogin());
            httpBean.setPreemptiveAuth(confBean.getPreemptiveAuth());
            httpBean.setPxPwd(confBean.getPxPwd());
            httpBean.setPxNTLMDomain(confBean.getPxNTLMDomain());
            httpBean.setPxNTLMhost(confBean.getPxNTLMhost());
            httpBean.setPxUseNTLM(confBean.getPxUseNTLM());
            httpBean.setNTLMDomain(confBean.getnTLMDomain());
            httpBean.setNTLMhost(confBean.getnTLMhost());
            httpBean.setUseNTLM(confBean.getUseNTLM());
            
            
            httpBean.setTimeout(confBean.getTimeout());

            httpBean.setKeystorePath(confBean.getKeystorePath());
            httpBean.setKeystorePassword(confBean.getKeystorePassword());

            // The response returned by the post becomes the result of the call.
            output=adapter.doPost(inputDoc);
            
        }
        catch(Exception e)
        {
            // Any failure, including a null input or malformed URL, is logged and, once init has
            // run, marks the status as failed. The caller then gets a UTF-8 document holding the
            // exception text.
            LogHelper.generalError(e);
            if (status != null)
                status.setError();
            output= X4DocumentFactory.createX4Document(e.toString(), "UTF-8", null);
        }
        
        return output;
    }
}
