/*
 * Runs HTTP requests against one fixed target through a commons HttpClient and returns status,
 * headers and body as a Response. Each public method builds a GET, DELETE, POST or PUT method
 * object, attaches the body and Content-Type where needed, and hands it to executionTemplate.
 * executionTemplate adds the configured headers, executes inside a ThreadLocalBackup, reads the
 * whole body into memory and always releases the connection. Every failure during execution comes
 * back as an HttpAdapterException. Instances come from HttpInteractionFactory.connect, and
 * shutdown closes the client's idle connections.
 */
package de.lanritro.integration.adapter.httpadapter.impl;

import de.lanritro.integration.adapter.httpadapter.headers.parameterparser.Header;
import de.lanritro.integration.util.ThreadLocalBackup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpInteraction {
    private static final Logger LOGGER = LoggerFactory.getLogger(HttpInteraction.class);

	/**
	 * Holds a full URL, or for https only the path and query, since the factory then sets the host
	 * on the client's host configuration.
	 */
	private String targetUrl = "";
	private final HttpConnectionParameters conn;
	private final HttpClient httpClient;
	
	/**
	 * All three arguments are required; the checks run before any field is assigned. The
	 * constructor is protected, so instances are made within this package, as
	 * HttpInteractionFactory does.
	 */
	protected HttpInteraction(HttpClient client, String targetUrl, HttpConnectionParameters connection){
		if (client==null){
			throw new NullPointerException("client can't be null.");
		}
		if (targetUrl==null){
			throw new NullPointerException("targetUrl can't be null.");
		}
		if (connection==null){
			throw new NullPointerException("httpconnectionparameters can't be null.");
		}
		this.targetUrl = targetUrl;
		this.conn = connection;
		this.httpClient = client;
	}	
	
	/**
	 * Converts each commons header into an adapter Header by name and value, in the same order. A
	 * null array yields an empty one.
	 */
	private static Header[] toAdapterHeaderClasses(org.apache.commons.httpclient.Header[] headers){
		if (headers==null){
			return new Header[0];
		}
		Header[] _headers = new Header[headers.length];
		for (int i =0;i<headers.length;i++){
			_headers[i] = new Header(headers[i].getName(), headers[i].getValue());
		}
		return _headers;
	}
	
	/**
	 * Reads the stream to its end in 4096-byte chunks. The finally block closes the stream even
	 * when a read fails. A null stream, as for a response without a body, yields an empty array.
	 */
	private static byte[] readInputStream(InputStream is) throws IOException{
		if(is==null){
			return new byte[0];
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte b[] = new byte[4096];
		int l=0;
		try {
			while((l=is.read(b))!=-1){
				baos.write(b, 0, l);
			}
		}finally{
			is.close();
		}
		return baos.toByteArray();
	}
	
	/**
	 * setRequestHeader replaces any header with the same name. Because this runs after post and
	 * put have added Content-Type, a configured header named Content-Type wins.
	 */
	private static void setHeaders(Header[] headers, HttpMethod method){
		if (headers==null){
			return;
		}
		for (Header header:headers){
			method.setRequestHeader(header.getName(), header.getValue());
		}
	}
	
	/**
	 * Execution template.
	 * @param httpClient
	 * @param method
	 * @param conn
	 * @return
	 * @throws de.lanritro.integration.adapter.httpadapter.impl.HttpAdapterException
	 */
	private static Response executionTemplate(HttpClient httpClient, HttpMethod method, HttpConnectionParameters conn) throws HttpAdapterException{
        setHeaders(conn.getHeaders(), method);
        method.setDoAuthentication(true);

		try{
            // The backup is taken before executeMethod, and restoreBackup runs in the finally
            // block, whether the call returns or throws.
            ThreadLocalBackup threadLocalBackup = new ThreadLocalBackup();
            try{
			    httpClient.executeMethod(method);
            } finally {
                threadLocalBackup.restoreBackup();
            }
		
			LOGGER.debug("HTTP result code:"+method.getStatusCode());
			// The body is read here, inside the try, because the finally block releases the
			// connection, and the response stream cannot be read after that.
			return new Response(method.getStatusCode(), toAdapterHeaderClasses(method.getResponseHeaders()), readInputStream(method.getResponseBodyAsStream()));
		}catch(Exception ex){
			// Catches every exception, including those from reading the body, and keeps the
			// original message and cause.
			throw new HttpAdapterException(ex.getMessage(), ex);
		}finally{
			// Runs on success and on failure, so the connection always goes back to the client's
			// connection manager.
			method.releaseConnection();
		}
	}	

	/**
	 * GET http method.
	 * @return result
	 * @throws de.lanritro.integration.adapter.httpadapter.impl.HttpAdapterException
	 */
	public Response get() throws HttpAdapterException{
		return executionTemplate(this.httpClient, new GetMethod(this.targetUrl), this.conn);
	}
	
	/**
	 * DELETE http method.
	 * @return result
	 * @throws de.lanritro.integration.adapter.httpadapter.impl.HttpAdapterException
	 */
	public Response delete() throws HttpAdapterException{
		return executionTemplate(this.httpClient, new DeleteMethod(this.targetUrl), this.conn);
	}
	
	/**
	 * POST http method.
	 * @param headerCT content-type from inputstream
	 * @param is inputstream
	 * @param encoding 
	 * @param mimeType
	 * @return result
	 * @throws de.lanritro.integration.adapter.httpadapter.impl.HttpAdapterException
	 */
	public Response post(String headerCT, InputStream is, String encoding, String mimeType) throws HttpAdapterException{
            // Content-Type is chosen in this order: headerCT unchanged; otherwise mimeType plus
            // charset, e.g. "text/xml" with "UTF-8" gives "text/xml; charset=UTF-8"; mimeType
            // alone gives "text/xml;"; with neither, no Content-Type is added.
            PostMethod postMethod = new PostMethod(this.targetUrl);
            InputStreamRequestEntity requestEntity = new InputStreamRequestEntity(is);
            postMethod.setRequestEntity(requestEntity);
            if(headerCT!=null){
                postMethod.addRequestHeader("Content-Type", headerCT);
            } else if(mimeType!=null){
                if(encoding!=null){
                    postMethod.addRequestHeader("Content-Type", mimeType+"; charset="+encoding);
                } else {
                    postMethod.addRequestHeader("Content-Type", mimeType+";");
                }
            }
            return executionTemplate(this.httpClient, postMethod, this.conn);
	}	
	
	/**
	 * POST http method.
	 * @param headerCT
	 * @param requestContent
	 * @param encoding
	 * @param mimeType
	 * @return result
	 * @throws de.lanritro.integration.adapter.httpadapter.impl.HttpAdapterException
	 */
	public Response post(String headerCT, byte[] requestContent, String encoding, String mimeType) throws HttpAdapterException{
		// A null requestContent makes the ByteArrayInputStream constructor throw a
		// NullPointerException. This happens before executionTemplate, so it is not wrapped in
		// HttpAdapterException.
		return post(headerCT, new ByteArrayInputStream(requestContent), encoding, mimeType);
	}
	
	/**
	 * POST http method.
	 * @param body one part.
	 * @return result
	 * @throws de.lanritro.integration.adapter.httpadapter.impl.HttpAdapterException
	 */
	public Response post(Part body) throws HttpAdapterException{
            // Only the part's content is sent. With all other arguments null, no Content-Type
            // header is added here.
            return post(null, body.getContent(), null, null);
	}	
	
	/**
	 * PUT http method.
	 * @param headerCT content-type from inputstream
	 * @param is inputstream
	 * @param encoding 
	 * @param mimeType
	 * @return result
	 * @throws de.lanritro.integration.adapter.httpadapter.impl.HttpAdapterException
	 */
	public Response put(String headerCT, InputStream is, String encoding, String mimeType) throws HttpAdapterException{
		// Follows the same Content-Type order as the stream-based post.
		PutMethod putMethod = new PutMethod(this.targetUrl);
        InputStreamRequestEntity requestEntity = new InputStreamRequestEntity(is);
        putMethod.setRequestEntity(requestEntity);
        if(headerCT!=null){
            putMethod.addRequestHeader("Content-Type", headerCT);
        } else if(mimeType!=null){
            if(encoding!=null){
                putMethod.addRequestHeader("Content-Type", mimeType+"; charset="+encoding);
            } else {
                putMethod.addRequestHeader("Content-Type", mimeType+";");
            }
        }
        return executionTemplate(this.httpClient, putMethod, this.conn);
	}

	/**
	 * PUT http method.
	 * @param headerCT
	 * @param requestContent
	 * @param encoding
	 * @param mimeType
	 * @return result
	 * @throws de.lanritro.integration.adapter.httpadapter.impl.HttpAdapterException
	 */
	public Response put(String headerCT, byte[] requestContent, String encoding, String mimeType) throws HttpAdapterException{
		return put(headerCT, new ByteArrayInputStream(requestContent), encoding, mimeType);
	}
	
	/**
	 * PUT http method.
	 * @param body
	 * @return result
	 * @throws de.lanritro.integration.adapter.httpadapter.impl.HttpAdapterException
	 */
	public Response put(Part body) throws HttpAdapterException{
            // As with post(Part), only the content is sent and no Content-Type is set here.
            return put(null, body.getContent(), null, null);
	}
	
	/**
	 * POST multipart httpop execution.
	 * @param parts
	 * @return Response
	 * @throws de.lanritro.integration.adapter.httpadapter.impl.HttpAdapterException
	 */
	public Response multipost(Part[] parts) throws HttpAdapterException{
		// Builds one FilePart per Part, in array order, each named by its part id and carrying its
		// file name, mime type and encoding. A null array fails at parts.length; an empty one
		// produces a multipart body with no parts.
		FilePart[] fileParts = new FilePart[parts.length];
		for (int i=0;i<parts.length;i++){
			ByteArrayPartSource partSource = new ByteArrayPartSource(parts[i].getFileName(), parts[i].getContent());
			FilePart part = new FilePart(parts[i].getPartId(), partSource, parts[i].getMimeType(), parts[i].getEncoding());
			fileParts[i] = part;
		}
        PostMethod postMethod = new PostMethod(this.targetUrl);
		// The PostMethod must exist first, because the multipart entity takes its parameters from
		// the method.
		MultipartRequestEntity requestEntity = new MultipartRequestEntity(fileParts, postMethod.getParams());
		postMethod.setRequestEntity(requestEntity);
        return executionTemplate(this.httpClient, postMethod, conn);
	}

	/**
	 * closes http connections. Must be called on shutdown.
	 */
	public void shutdown() {
		// An idle time of 0 closes every connection that is currently idle; connections still in
		// use are left open.
		this.httpClient.getHttpConnectionManager().closeIdleConnections(0);
	}
}
