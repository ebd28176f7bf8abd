/*
 * Implements the deprecated HTTP transfer adapter on top of HTTPClient. connect reads the
 * parameter map into fields (target URL parts, method, headers, timeout, flags) and passes
 * credentials and proxy settings to the client, so it must run before send or receive. send
 * uploads a document with PUT, POST or MULTIPART and returns the status code wrapped in XML.
 * receive fetches with GET or POST and can then delete the remote document. Each outcome goes to
 * the StatusHolder as 1 for success or -1 for failure, and the deprecation warning is logged once
 * per JVM.
 */
package de.lanritro.integration.adapter.http;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.util.common.Action;
import de.lanritro.integration.adapter.util.common.Adapter;
import de.lanritro.integration.adapter.util.common.AdapterException;
import de.lanritro.integration.adapter.util.common.StatusHolder;
import de.lanritro.integration.adapter.util.common.X4DocumentHolder;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.logging.MDC;
import de.lanritro.integration.logging.i18n.ResourceBundle;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dom4j.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic HTTP connection
 * 
 */
@Deprecated
@Copyright("Copyright by Example Corp. All rights reserved.")
public class AdapterImpl
implements Adapter
{

   /** Message which is displayed that the adapter is deprecated */
   private static final String DEPRECATED_MESSAGE = "\"HTTP Transfer\" adapter is deprecated and will be removed in a future version. Use HTTP(S) adapter instead.";
   
   /** Should the deprecated message still be displayed? */
   private static AtomicBoolean showDeprecatedMessage = new AtomicBoolean(true);
   
   /** Logger */
   private static final Logger LOGGER = LoggerFactory.getLogger(AdapterImpl.class);

   /** Resource bundle */
   private static final ResourceBundle BUNDLE = ResourceBundle.getInstance("de/lanritro/integration/general_bundle");

   /** Client that is used for HTTP(S) actions */
   private final HTTPClient client;

   /** Name of host where the connection is made */
   private String host;
   
   
   

   /** Connection port. 80 is the standard value */
   private int port;

   /** name of the document */
   private String documentname;

   /** Flag whether upon retrieving the document it must be deleted on the server */
   private boolean deleteFlag;

   /** Path information */
   private String path;
   
   

   /** HTTP method */
   private String method = "POST";

   /** HTTP headers */
   private Map<String, String> headers;

   /** part id */
   private String partId;

   /** the filename for the part */
   private String fileNameforPart = "file.data";
   
   

   /** Socket timeout */
   private int timeout;

   /** Flag to indicate if the returned document must be transformed into XML */
   private boolean flushToXML = false;

   /** Counter */
   private int count;


   /** encoding of the document */
   private String encoding = "UTF-8";

   /** mimetype of the document */
   private String mimeType = "text/xml";
   
   
   /** The Constructor */
   public AdapterImpl()
   {
      // One HTTPClient serves every call on this adapter; send and receive re-target it through
      // client.connect each time, so credentials and proxy set in connect persist across calls.
      this.client = new HTTPClient();
   }

   /**
    * Sets an HTTP method
    * @param methodName The HTTP method to set 
    */
   private void setMethod(String methodName)
   {
      // Null or blank falls back to POST. A name other than the four listed, such as DELETE,
      // leaves method at its previous value, which is POST unless an earlier connect chose
      // another.
      if ((methodName == null) || methodName.trim().isEmpty())
      {
         method = "POST";
         return;
      }
      if (methodName.trim().toUpperCase().equalsIgnoreCase("POST"))
      {
         method = "POST";
      }
      else if (methodName.trim().toUpperCase().equalsIgnoreCase("GET"))
      {
         method = "GET";
      }
      else if (methodName.trim().toUpperCase().equalsIgnoreCase("PUT"))
      {
         method = "PUT";
      }
      else if (methodName.trim().toUpperCase().equalsIgnoreCase("MULTIPART"))
      {
         method = "MULTIPART";
      }
   }


   @Override
   public void connect(Action action, Map<String, Object> params, StatusHolder status) throws AdapterException
   {
      // Every entry point calls this, but only the first call in the JVM logs the warning.
      manageDeprecatedMessageDisplay();
      try
      {
         String login = (String) params.get("login");
         String password = (String) params.get("password");
         String pxlogin = (String) params.get("proxy_login");
         String pxpassword = (String) params.get("proxy_password");
         String pxHost = (String) params.get("proxyHost");

         /* Read and set the data regarding the connection proxy */
         String pxPortStr = (String) params.get("proxyPort");
         // Default proxy port; HTTPClient applies the proxy only when a non-blank proxyHost is
         // given.
         int pxPort = 8080;
         if ((pxPortStr != null) && (pxPortStr.trim().length() > 0))
         {
            // A non-numeric value throws NumberFormatException, which the catch below turns into
            // status -1, and every parameter after this one is then left unread.
            pxPort = Integer.parseInt(pxPortStr);
         }
         // Part Info
         fileNameforPart = (String) params.get("fileNameforPart");
         if ((fileNameforPart == null) || (fileNameforPart.trim().length() <= 0))
         {
            // Replaces the field's initial value each time connect runs without this parameter.
            fileNameforPart = "data";
         }
         setMethod((String) params.get("method"));

         // Transfer Headers
         headers = this.parseForMap((String) params.get("headers"));

         // Part ID
         partId = (String) params.get("partId");
         // Server Folder
         path = (String) params.get("remote_file_path");
         if (path == null)
         {
            LOGGER.error(MessageFormat.format(BUNDLE.getString("general_action_missing_parameter"),
                                              MDC.getActionLabel(), "path"));
            // A missing parameter marks the status as failed but does not stop parsing, so later
            // parameters are still read.
            status.setStatus(-1);
         }
         // document name
         documentname = (String) params.get("documentname");
         if (documentname == null)
         {
            LOGGER.error(MessageFormat.format(BUNDLE.getString("general_action_missing_parameter"),
                                              MDC.getActionLabel(), "documentname"));
            status.setStatus(-1);
         }
         // Get full path
         documentname = path + documentname;

         // Finally - read the HOST
         host = (String) params.get("host");
         if (host == null)
         {
            LOGGER.error(MessageFormat.format(BUNDLE.getString("general_action_missing_parameter"),
                                              MDC.getActionLabel(), "host"));
            status.setStatus(-1);
         }

         // Optional - Port
         port = 80;
         String portStr = (String) params.get("port");
         if ((portStr != null) && (portStr.trim().length() > 0))
         {
            port = Integer.parseInt(portStr);
         }

         // Optional - TimeOut
         String timeoutStr = (String) params.get("timeout");
         if ((timeoutStr != null) && (timeoutStr.trim().length() > 0))
         {
            timeout = Integer.parseInt(timeoutStr);
         }

         String delfl = (String) params.get("delete");
         if (delfl != null && delfl.equalsIgnoreCase("true"))
         {
            // Only ever set to true, and only for a case-insensitive "true"; any other value
            // leaves the flag as it was.
            deleteFlag = true;
         }
         String flushOpt = (String) params.get("toXML");
         if (flushOpt != null && flushOpt.trim().equalsIgnoreCase("true"))
         {
            flushToXML = true;
         }
         // Set the credentials
         client.setAuthorizationData(login, password);

         // Set up the proxy settings (can be empty)
         client.setProxy(pxHost, pxPort, pxlogin, pxpassword);

         // Encoding
         String encodingStr = (String) params.get("encoding");
         if ((encodingStr != null) && (encodingStr.trim().length() > 0))
         {
            encoding = encodingStr;
         }

         String mimeTypeStr = (String) params.get("mimeType");
         if ((mimeTypeStr != null) && (mimeTypeStr.trim().length() > 0))
         {
            mimeType = mimeTypeStr;
         }
      }
      catch (Exception e)
      {
         // Any parsing failure, including a malformed headers string, ends here with status -1.
         LogHelper.generalError(e);
         status.setStatus(-1);
      }
   }

   /**
    * Parse a header string to a map
    * 
    * @param input the input which is a string containing requested headers
    * @return A map with the headers
    */
   private Map<String, String> parseForMap(String input)
   {
      // Empty, never null, when no headers are configured, so the client can iterate it safely.
      Map<String, String> headerMap = new HashMap<String, String>();
      if (input == null)
      {
         return headerMap;
      }
      // Splits on newline, double quote, semicolon and equals, and alternate tokens become name
      // and value: Accept=text/xml;X-Id=7 yields Accept to text/xml and X-Id to 7. Consecutive
      // delimiters are skipped, while spaces stay part of the tokens.
      StringTokenizer st = new StringTokenizer(input, "\n\";=");
      while (st.hasMoreTokens())
      {
         String name = st.nextToken();
         // With an odd number of tokens this call throws NoSuchElementException, which connect
         // catches and reports as status -1.
         String value = st.nextToken();
         headerMap.put(name, value);
      }
      return headerMap;
   }

   @Override
   public X4Document send(X4Document doc, StatusHolder status) throws AdapterException
   {
      manageDeprecatedMessageDisplay();
      try
      {

         // The counter makes each later send target a fresh name: with document "/out/a.xml" the
         // first send uses "/out/a.xml", the second "/out/a.xml-1", the third "/out/a.xml-2".
         // connect does not reset it.
         client.connect(host, port, (count < 1) ? documentname : documentname + "-" + count, timeout);

         // Incremented before the request runs, so a failed send still advances the suffix.
         count++;
         int code = 0;
         // GET has no branch here, so a GET-configured adapter leaves code at 0 and the send is
         // reported as failed.
         if (method.trim().toUpperCase().equalsIgnoreCase("PUT"))
         {
            code = client.put(doc, headers);
         }
         else if (method.trim().toUpperCase().equalsIgnoreCase("POST"))
         {
            // Post the stream itself
            code = client.postSend(doc, headers, flushToXML);
         }
         else if (method.trim().toUpperCase().equalsIgnoreCase("MULTIPART"))
         {
            // Post the stream as a multipart/form-data
            code = client.multiPostSend(doc, new X4DocumentHolder(), this.fileNameforPart, headers, partId, flushToXML,
                                        mimeType, encoding);
         }
         else
         {
            LOGGER.debug("unknown method [" + method + "]");
         }

         // Codes 200 through 300 inclusive count as success: 201 gives status 1, while 404 or the
         // 0 from an unhandled method gives -1.
         if ((code < 200) || (code > 300))
         {
            LOGGER.debug("HTTP result code:" + Integer.toString(code));
            status.setStatus(-1);
         }
         else
         {
            LOGGER.debug("file upload complete.");
            status.setStatus(1);
         }

         // the HTTP result code is returned as a document
         Document resultDoc = DOM4jUtils.createDocumentWithRootElement("http-code");
         resultDoc.getRootElement().addText(Integer.toString(code));
         return X4DocumentFactory.createX4Document(resultDoc);
      }
      catch (Exception e)
      {
         LogHelper.generalError(e);
         status.setStatus(-1);
         // On an exception the caller gets an empty octet-stream document rather than null, with
         // the status set to -1.
         return X4DocumentFactory.createX4Document(new byte[0], "UTF-8", "application/octet-stream");
      }
      finally
      {
         if (client != null)
         {
            // Runs after the return value is computed, on both the normal and the exception path.
            client.disconnect();
         }
      }
   }

   @Override
   public X4Document browse(StatusHolder status) throws AdapterException
   {
      // Browsing is not supported by this adapter and always yields null.
      return null;
   }

   @Override
   public X4Document receive(StatusHolder status) throws AdapterException
   {
      manageDeprecatedMessageDisplay();
      try
      {
         // Filled by client.get or client.post with the response body, wrapped as XML when toXML
         // is set.
         X4DocumentHolder holder = new X4DocumentHolder();
         try
         {
            client.connect(host, port, documentname, timeout);
            int code = 0;
            // Only GET and POST are handled on receive; PUT or MULTIPART leaves code at 0, so null
            // is returned with status -1.
            if (method.trim().toUpperCase().equalsIgnoreCase("GET"))
            {
               code = client.get(holder, this.headers, this.flushToXML);
            }
            else if (method.trim().toUpperCase().equalsIgnoreCase("POST"))
            {
               code = client.post(holder, this.headers, this.flushToXML);
            }
            else
            {
               LOGGER.debug("unknown method [" + method + "]");
            }

            if ((code < 200) || (code > 300))
            {
               LOGGER.debug("HTTP result code:" + Integer.toString(code));
               status.setStatus(-1);
               // The finally below still disconnects, and the delete step is skipped because the
               // method returns here.
               return null;
            }
         }
         finally
         {
            if (client != null)
            {
               client.disconnect();
            }
         }

         // Deletion runs only after a successful fetch and targets the same URL; the status code
         // of the DELETE is not checked.
         if (deleteFlag)
         {
            try
            {
               client.connect(host, port, documentname, timeout);
               // If this throws, the outer catch returns null with status -1 even though the
               // document was already fetched.
               client.delete();
            }
            finally
            {
               if (client != null)
               {
                  client.disconnect();
               }
            }
         }

         LOGGER.debug("file download complete.");
         status.setStatus(1);
         return holder.getDocument();
      }
      catch (IOException e)
      {
         // Both catch blocks handle failures the same way: log, status -1, return null.
         LogHelper.generalError(e);
         status.setStatus(-1);
         return null;
      }
      catch (Exception e)
      {
         LogHelper.generalError(e);
         status.setStatus(-1);
         return null;
      }
   }

   /**
    * Nothing to release here, because HTTPClient builds a new commons HttpClient on each connect
    * call.
    */
   @Override
   public void disconnect() throws AdapterException
   {
   }

   /**
    * Logs message that adapter is deprecated.
    */
   private static void manageDeprecatedMessageDisplay() {
      // compareAndSet lets only one caller, even under concurrency, flip the shared flag and log
      // the warning.
      if(showDeprecatedMessage.compareAndSet(true, false))
         LOGGER.warn(DEPRECATED_MESSAGE);
   }

   
}
