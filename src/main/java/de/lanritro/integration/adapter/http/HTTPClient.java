package de.lanritro.integration.adapter.http;

import com.Ostermiller.util.Base64;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.util.common.X4DocumentHolder;
import de.lanritro.integration.util.X4XMLReaderFactory;
import de.lanritro.integration.util.XML10Support;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Wrapper to commons-httpclient
 * 
 */
@Copyright("Copyright by Example Corp. All rights reserved.")
public class HTTPClient
{

   /** predefined encoding which is used when no encoding is defined */
   public static final String DEFAULT_ENCODING = "ISO-8859-1";

   /** login for HTTP(s) connection */
   private String login;
   
   /** password for HTTP(s) connection */
   private String password;

   /** Name of the proxy host */
   private String pxHost;

   /** port of the proxy host */
   private int pxPort;

   /** login for proxy server */
   private String proxylogin;

   /** password for proxy server */
   private String proxypwd;

   /** The HTTP(S) client */
   private HttpClient client;

   /** The URL */
   private String urlstr;

   /** The Constructor */
   public HTTPClient()
   {
   }

   /**
    * Connects to a server
    * @param urlstr The URL (including document)
    * @param timeout Timeout in milliseconds
    */
   public void connect(String urlstr, int timeout)
   {
      // A new HttpClient per connect, so no connection, cookie or credential state survives from
      // the previous request. Calls on one instance must not overlap, since this field and urlstr
      // are replaced.
      HttpClientParams params = new HttpClientParams();
      // Milliseconds; 0 means wait without limit.
      params.setSoTimeout(timeout);
      client = new HttpClient(params);
      if ((pxHost != null) && (pxHost.trim().length() > 0))
      {
         // Proxy settings are read only here. A setProxy() after connect takes effect at the next
         // connect.
         client.getHostConfiguration().setProxy(pxHost, pxPort);
      }
      this.urlstr = urlstr;
   }

   /**
    * Generates an URL and connects to the server
    * 
    * @param host The name of the host
    * @param port The port
    * @param document The document name
    * @param timeout the timeout value
    */
   public void connect(String host, int port, String document, int timeout)
   {
      if (!host.startsWith("http://") && !host.startsWith("https://"))
      {
         host = "http://" + host;
      }
      String urlstr = host + ":" + port;
      if (document != null)
      {
         if (!document.startsWith("/"))
         {
            document = "/" + document;
         }
         urlstr = urlstr + document;
      }
      this.connect(urlstr, timeout);
   }

   /**
    * Authorize the connection if credentials were given
    */
   private void authorize()
   {
      // Must run after connect(), because it writes into the HttpClient that connect created.
      // Credentials are added only when a login is set; the password may be null.
      if (login != null)
      {
         client.getState().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(login, password));
      }
      if (proxylogin != null)
      {
         client.getState().setProxyCredentials(AuthScope.ANY, new UsernamePasswordCredentials(proxylogin, proxypwd));
      }

   }

   /**
    * Disconnects from the server
    */
   public void disconnect()
   {
   }

   /**
    * Transfers the authorization data
    * 
    * @param login The Name of the user that sends the document
    * @param password The password of the user
    */
   public void setAuthorizationData(String login, String password)
   {
      this.login = login;
      this.password = password;
   }


   /**
    * @param pxHost The name of the proxy host
    * @param pxPort The port of the proxy host
    * @param login login for proxy server
    * @param password password for proxy server
    */
   public void setProxy(String pxHost, int pxPort, String login, String password)
   {
      proxylogin = login;
      proxypwd = password;
      this.pxHost = pxHost;
      this.pxPort = pxPort;
   }

   /**
    * Fetches an X4Document from the server
    * 
    * @param holder X4Document Holder 
    * @param headers Headers
    * @param flushtoXML if true, the document is wrapped in an xml
    * @return The HTTP status code (e.g. 400, 404) of the get operation
    * @throws SAXException
    * @throws IOException
    */
   public int get(X4DocumentHolder holder, Map headers, boolean flushtoXML) throws SAXException, IOException
   {
      GetMethod get;
      /* Create network transfer GET-Parameter */
      get = new GetMethod(urlstr);

      /* Sets headers for the document to be sent */
      setHeaders(headers, get);
      // Redirects are followed, so the returned status is that of the final response.
      get.setFollowRedirects(true);

      /* Authorize the access */
      this.authorize();

      /*****************************************************************************/
      /* Execute the request * */
      /*****************************************************************************/
      client.executeMethod(get);
      // Headers are taken before the body is read because flush() embeds them.
      Header[] header = get.getResponseHeaders();
      InputStream is = get.getResponseBodyAsStream();
      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      /* Create the body document from it */
      if (flushtoXML)
      {
         flush(header, is, baos);
      }
      else
      {
         byte[] b = new byte[4096];
         int l = 0;
         if (is != null)
         {
            while ((l = is.read(b)) != -1)
            {
               baos.write(b, 0, l);
            }
         }
      }
      if (is != null)
      {
         is.close();
      }
      // These defaults apply when the reply has no Content-Type. For "text/xml; charset=UTF-8" the
      // result is mimeType "text/xml" and encoding "UTF-8": the +8 skips "charset=". Without a
      // charset the type runs to the end of the value.
      String encoding = DEFAULT_ENCODING;
      String mimeType = "text/plain";
      Header contentTypeHeader = get.getResponseHeader("Content-Type");
      if (contentTypeHeader != null)
      {
         String contentType = contentTypeHeader.getValue();
         int endpos = contentType.indexOf(';');
         if (endpos < 0)
         {
            endpos = contentType.length();
         }
         mimeType = contentType.substring(0, endpos);
         if (contentType.indexOf("charset") > 0)
         {
            int charsetpos = contentType.indexOf("charset");
            endpos = contentType.indexOf(';', charsetpos);
            if (endpos <= charsetpos)
            {
               endpos = contentType.length();
            }
            encoding = contentType.substring(charsetpos + 8, endpos).trim();
         }
      }
      // Released only after the body is fully buffered. getStatusCode() stays readable afterwards.
      get.releaseConnection();

      holder.setDocument(X4DocumentFactory.createX4Document(baos.toByteArray(), flushtoXML ? "UTF-8" : encoding, mimeType));

      return get.getStatusCode();
   }

   /**
    * Wraps header and contents of a stream in an XML
    * 
    * @param headers The headers with which the stream is to be wrapped
    * @param is The content stream
    * @param os The output stream
    * @throws SAXException
    * @throws IOException
    */
   private void flush(Header[] headers, InputStream is, OutputStream os) throws SAXException, IOException
   {
      /* Read the stream into an ByteArrayOutputStream first */
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      if (is != null)
      {
         int l = 0;
         byte[] buff = new byte[4096];
         while ((l = is.read(buff)) != -1)
         {
            baos.write(buff, 0, l);
         }
      }
      /* Try to create an X4DOcument "tree model" */
      SAXReader sx = X4XMLReaderFactory.createSAXReader();
      Document content = null;
      try
      {
         content = sx.read(new InputSource(new ByteArrayInputStream(baos.toByteArray())));
      }
      catch (Exception ignore)
      { /* No valid X4/XML content, could be empty etc.*/
      }
      /* Create an XML doc */
      Document doc = DOM4jUtils.createDocumentWithRootElement("document");
      // put headers
      Element headersElement = doc.getRootElement().addElement("headers");
      for (Header header : headers)
      {
         Element headerElement = headersElement.addElement("header");
         Element nameElement = headerElement.addElement("name");
         nameElement.setText(XML10Support.filterToValidXmlString(header.getName()));
         Element valueElement = headerElement.addElement("value");
         valueElement.setText(XML10Support.filterToValidXmlString(header.getValue()));
      }
      // write body
      Element bodyElement = doc.getRootElement().addElement("content");

      /* Embed valid XML content, otherwise (base64) encode it */
      if (content != null)
      {
         bodyElement.add(content.getRootElement());
      }
      else
      {
         bodyElement.addAttribute("encoding", "base64");
         try
         {
            bodyElement.setText(Base64.encodeToString(baos.toByteArray()));
         }
         catch (Exception ex)
         {
            throw new SAXException(ex);
         }
      }
      /* Write result to the output stream, in UTF-8 as its XML declaration says */
      os.write(doc.asXML().getBytes(StandardCharsets.UTF_8));
   }

   /**
    * Take a Map where the key is the header name and the value the
    * header value and set that as Header in a method
    * 
    * @param headers Map of headers
    * @param method method for which the headers must be set
    */
   private void setHeaders(Map headers, HttpMethod method)
   {
      /* Sets headers for the document to be sent */

      Iterator it = headers.keySet().iterator();
      while (it.hasNext())
      {
         String key = (String) it.next();
         String value = (String) headers.get(key);
         method.setRequestHeader(key, value);
      }
   }

   /**
    * Posts and fetches a stream to/from the server
    * 
    * @param holder X4Document Holder for the returned document
    * @param headers Map of the headers
    * @param flushtoXML if true, the returned document is wrapped in an xml
    * @return The HTTP status code (e.g. 400, 404) of the post operation
    * @throws IOException
    * @throws SAXException
    */
   public int post(X4DocumentHolder holder, Map headers, boolean flushtoXML) throws IOException, SAXException
   {
      /* Create network transfer POST-Parameter */
      PostMethod post = new PostMethod(urlstr);

      /* Expect 100 is disabled on default */
      post.getParams().setBooleanParameter("http.protocol.expect-continue", true);

      /* Set the request headers */
      setHeaders(headers, post);

      /* Authorize the access */
      this.authorize();

      /*****************************************************************************/
      /* Execute the request * */
      /*****************************************************************************/
      client.executeMethod(post);

      String encoding = DEFAULT_ENCODING;
      String mimeType = "text/plain";
      Header contentTypeHeader = post.getResponseHeader("Content-Type");
      if (contentTypeHeader != null)
      {
         String contentType = contentTypeHeader.getValue();
         int endpos = contentType.indexOf(';');
         if (endpos < 0)
         {
            endpos = contentType.length();
         }
         mimeType = contentType.substring(0, endpos);
         if (contentType.indexOf("charset") > 0)
         {
            int charsetpos = contentType.indexOf("charset");
            endpos = contentType.indexOf(';', charsetpos);
            if (endpos <= charsetpos)
            {
               endpos = contentType.length();
            }
            encoding = contentType.substring(charsetpos + 8, endpos).trim();
         }
      }

      InputStream is = post.getResponseBodyAsStream();
      /* Create the body document from it */
      if (flushtoXML)
      {
         Header[] header = post.getResponseHeaders();
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         flush(header, is, baos);
         holder.setDocument(X4DocumentFactory.createX4Document(baos.toByteArray(), "UTF-8", mimeType));
         post.releaseConnection();
         return post.getStatusCode();
      }
      // The non-XML path hands over the open stream, so it must be consumed before the close and
      // release below.
      holder.setDocument(X4DocumentFactory.createX4Document((is != null) ? is : new ByteArrayInputStream(new byte[0]),
                                                            encoding, mimeType));

      /*****************************************************************************/

      /* Now disconnect all connections */
      if (is != null)
      {
         is.close();
      }
      post.releaseConnection();
      return post.getStatusCode();
   }

   /**
    * Post an X4Document to the server
    * 
    * @param doc The X4Document to be sent
    * @param headers Map of HTTP headers
    * @param flushtoXML not used
    * @return The HTTP status code (e.g. 400, 404) of the post operation
    * @throws IOException
    */
   public int postSend(X4Document doc, Map headers, boolean flushtoXML) throws IOException
   {
      /* Create network transfer POST-Parameter */
      PostMethod post = new PostMethod(urlstr);

      /* Set the request headers */
      setHeaders(headers, post);

      ByteArrayRequestEntity entity;
      // The byte array gives the request an exact Content-Length and is sent again when the server
      // asks for credentials. Only the status is used; the response body is not read.
      entity = new ByteArrayRequestEntity(doc.getAsByteArray());
      post.setRequestEntity(entity);

      /* Authorize the access */
      this.authorize();

      /*****************************************************************************/
      /* Execute the request * */
      /*****************************************************************************/
      client.executeMethod(post);

      /*****************************************************************************/
      /* Now disconnect all connections */
      post.releaseConnection();
      return post.getStatusCode();

   }

   /**
    * Send a file as MIME multipart/form-data
    * 
    * @param doc The document which has to be sent
    * @param holder holder for the returned document
    * @param fileNameforPart the filename for part
    * @param headers the map of headers
    * @param partId the part id
    * @param flushtoXML flush to XML
    * @param mimeType the MIME type
    * @param encoding the encoding
    * @return The HTTP status code (e.g. 400, 404) of the post operation
    * @throws SAXException
    * @throws IOException
    */
   public int multiPostSend(X4Document doc, X4DocumentHolder holder, String fileNameforPart, Map headers,
                            String partId, boolean flushtoXML, String mimeType, String encoding)
   throws SAXException, IOException
   {
      PostMethod post = new PostMethod(urlstr);
      setHeaders(headers, post);
      this.authorize();

      ByteArrayPartSource partSource = new ByteArrayPartSource(fileNameforPart, doc.getAsByteArray());
      // partId is the form field name and fileNameforPart the file name sent with it. mimeType and
      // encoding become the part's content type and charset.
      FilePart part = new FilePart(partId, partSource, mimeType, encoding);
      // The entity takes the method's params to build the multipart boundary and headers.
      MultipartRequestEntity entity = new MultipartRequestEntity(new Part[] { part }, post.getParams());
      post.setRequestEntity(entity);

      client.executeMethod(post);

      InputStream is = post.getResponseBodyAsStream();
      Header[] header = post.getResponseHeaders();
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      if (flushtoXML)
      {
         flush(header, is, baos);
      }
      else
      {
         byte[] b = new byte[4096];
         int l = 0;
         if (is != null)
         {
            while ((l = is.read(b)) != -1)
            {
               baos.write(b, 0, l);
            }
            is.close();
         }
      }
      String encodingOut = DEFAULT_ENCODING;
      String mimeTypeOut = "text/plain";
      Header contentTypeHeader = post.getResponseHeader("Content-Type");
      if (contentTypeHeader != null)
      {
         String contentType = contentTypeHeader.getValue();
         int endpos = contentType.indexOf(';');
         if (endpos < 0)
         {
            endpos = contentType.length();
         }
         mimeTypeOut = contentType.substring(0, endpos);
         if (contentType.indexOf("charset") > 0)
         {
            int charsetpos = contentType.indexOf("charset");
            endpos = contentType.indexOf(';', charsetpos);
            if (endpos <= charsetpos)
            {
               endpos = contentType.length();
            }
            encodingOut = contentType.substring(charsetpos + 8, endpos).trim();
         }
      }

      // AdapterImpl passes a fresh holder and never reads it back, so this response stays unused
      // there. Only the status code matters to that caller.
      holder.setDocument(X4DocumentFactory.createX4Document(baos.toByteArray(), flushtoXML ? "UTF-8" : encodingOut, mimeTypeOut));
      post.releaseConnection();
      return post.getStatusCode();
   }

   /**
    * Delete the document
    * 
    * @return the HTTP status code of the delete operation
    * @throws IOException
    */
   public int delete() throws IOException
   {
      /* Create network transfer DELETE-Parameter */
      DeleteMethod delete = new DeleteMethod(urlstr);

      // receive() ignores the returned status; only an IOException marks the delete as failed.
      delete.setFollowRedirects(true);
      /* Authorize the access */
      this.authorize();

      /*****************************************************************************/
      /* Execute the delete* */
      /*****************************************************************************/

      client.executeMethod(delete);
      /* Now disconnect all connections */
      delete.releaseConnection();
      return delete.getStatusCode();
   }

   /**
    * Do a put
    * 
    * @param doc
    * @param headers
    * @return the HTTP status code of the put operation
    * @throws IOException
    */
   public int put(X4Document doc, Map headers) throws IOException
   {
      /* Create network transfer PUT-Parameter */
      PutMethod put = new PutMethod(urlstr);

      /* Set the request headers */
      setHeaders(headers, put);

      InputStreamRequestEntity entity;
      // No length is given here, unlike postSend, so the entity length is left to the library.
      entity = new InputStreamRequestEntity(doc.getAsInputStream());
      put.setRequestEntity(entity);

      /* Authorize the access */
      this.authorize();

      /*****************************************************************************/
      /* Execute the request * */
      /*****************************************************************************/

      client.executeMethod(put);
      /* Now disconnect all connections */
      put.releaseConnection();
      return put.getStatusCode();
   }
}
