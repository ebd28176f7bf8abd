/*
 * Turns an HttpClient response into an X4Document in one of two forms. The XML form is a
 * "Response" document describing the request line, the status line, headers, cookies and the
 * base64 body. The simple form is a document built from the response body stream with its mime
 * type and encoding. prepareResponse first copies the status code into Status, then picks the form
 * from asXml. A body that cannot be read sets Status to error: the XML form is still returned
 * without body text, while the simple form returns an error document instead. InputHandler uses
 * cookieAttributes to read back the attributes written here.
 */
package de.lanritro.integration.adapter.http4;

import com.Ostermiller.util.Base64;

import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.util.StreamUtil;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.RequestLine;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.ClientCookie;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie2;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputFormatter {

  private static final Logger LOGGER = LoggerFactory.getLogger(OutputFormatter.class);
  /**
   * Cookie attribute names copied between ClientCookie attributes and XML attributes of a Cookie
   * element, in both directions. Because it is backed by a HashSet, the attribute output order is
   * not fixed.
   */
  public static final Set<String> cookieAttributes;
  static {
    final Set<String> temp = new HashSet<>();
    temp.add("comment");
    temp.add("commenturl");
    temp.add("discard");
    temp.add("domain");
    temp.add("expires");
    temp.add("max-age");
    temp.add("path");
    temp.add("port");
    temp.add("secure");
    temp.add("version");
    cookieAttributes = Collections.unmodifiableSet(temp);
  }


  /**
   * The status code is recorded before either result is built, so it is set even if body
   * processing later fails.
   */
  public static X4Document prepareResponse(final HttpUriRequest request, final HttpResponse response,
      final CookieStore cookies, final Status status, final boolean asXml, final boolean hideCookieHeader) {
    OutputFormatter.setStatus(status, response);
    if (asXml) {
      return produceXmlResult(request, response, cookies, status, hideCookieHeader);
    } else {
      return produceSimpleResult(response, status);
    }
  }

  /**
   * Sections are written in a fixed order, with a newline text node after each so the serialized
   * XML stays readable. The Cookies section lists every cookie in the store, not only those set by
   * this response. Reading the body consumes the entity stream.
   */
  public static X4Document produceXmlResult(final HttpUriRequest request, final HttpResponse response,
      final CookieStore cookies, final Status status, final boolean hideCookieHeader) {
    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    final Document doc = DocumentFactory.getInstance().createDocument();
    final Element root = doc.addElement("Response");
    OutputFormatter.lineBreak(root);
    addRequestLine(root.addElement("Request"), request.getRequestLine());
    OutputFormatter.lineBreak(root);
    addStatusLine(root.addElement("Status"), response.getStatusLine());
    OutputFormatter.lineBreak(root);
    addHeaders(root.addElement("Headers"), response.getAllHeaders(), sdf, hideCookieHeader);
    OutputFormatter.lineBreak(root);
    addCookies(root.addElement("Cookies"), cookies, sdf);
    OutputFormatter.lineBreak(root);
    addBody(root.addElement("Body"), response.getEntity(), status);
    OutputFormatter.lineBreak(root);
    return X4DocumentFactory.createX4Document(doc);
  }

  private static void lineBreak(final Element container) {
    container.addText("\n");
  }

  private static void addCookies(final Element container, final CookieStore cookies, final SimpleDateFormat sdf) {
    final List<Cookie> cookieList = cookies.getCookies();
    for (final Cookie cookie : cookieList) {
      addCookie(container.addElement("Cookie"), cookie, sdf);
      OutputFormatter.lineBreak(container);
    }
  }

  /**
   * Persistent, Expired, Port, CommentURL and ExpiryDate are written for information only, since
   * InputHandler.addCookie reads back only Version, Secure, Name, Value, Domain, Path and Comment.
   * Expired is judged against the current time at formatting.
   */
  private static void addCookie(final Element container, final Cookie cookie, final SimpleDateFormat sdf) {
    DOM4jUtils.addIntegerElement(container, "Version", cookie.getVersion());
    DOM4jUtils.addBooleanElement(container, "Secure", cookie.isSecure());
    DOM4jUtils.addBooleanElement(container, "Persistent", cookie.isPersistent());
    DOM4jUtils.addTextElement(container, "Domain", cookie.getDomain());
    final int[] ports = cookie.getPorts();
    if (ports != null) {
      // A cookie limited to several ports gets one Port element per port.
      for (final int port : ports) {
        DOM4jUtils.addIntegerElement(container, "Port", port);
      }
    }
    DOM4jUtils.addTextElement(container, "Path", cookie.getPath());
    DOM4jUtils.addTextElement(container, "Name", cookie.getName());
    DOM4jUtils.addTextElement(container, "Value", cookie.getValue());
    DOM4jUtils.addDateElement(container, "ExpiryDate", cookie.getExpiryDate(), sdf);
    DOM4jUtils.addBooleanElement(container, "Expired", cookie.isExpired(new Date()));
    DOM4jUtils.addTextElement(container, "Comment", cookie.getComment());
    DOM4jUtils.addTextElement(container, "CommentURL", cookie.getCommentURL());
    // This marker lets InputHandler rebuild a BasicClientCookie2 instead of a plain cookie.
    if (cookie instanceof BasicClientCookie2) {
      container.addAttribute("type", "cookie2");
    }
    if (cookie instanceof ClientCookie) {
      final ClientCookie cc = (ClientCookie) cookie;
      for (final String attr : cookieAttributes) {
        if (cc.containsAttribute(attr)) {
          final String value = cc.getAttribute(attr);
          container.addAttribute(attr, value);
        }
      }
    }
  }

  /**
   * Reads the whole entity into memory and stores it as base64 text, so binary bodies survive in
   * XML. Any failure sets the status to error and leaves Body empty; the error document from
   * error() is discarded. The stream is closed in finally, and a failure on close is only warned
   * about.
   */
  private static void addBody(final Element container, final HttpEntity entity, final Status status) {
    if (entity == null) {
      return;
    }
    InputStream in = null;
    try {
      in = entity.getContent();
      final byte[] data = StreamUtil.readToArray(in);
      container.addText(Base64.encodeToString(data));
    } catch (final Exception e) {
      OutputFormatter.error(status, "Problems while processing body.", e);
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (final IOException e) {
          LOGGER.warn("Problems while closing body connection.");
        }
      }
    }
  }

  private static void setStatus(final Status status, final HttpResponse response) {
    status.setStatus(response.getStatusLine().getStatusCode());
  }

  private static void addHeaders(final Element container, final Header[] headers, final SimpleDateFormat sdf,
      final boolean hideCookieHeader) {
    // Example: with hideCookieHeader true, a header named "SET-COOKIE" is also skipped, since the
    // comparison ignores case.
    for (final Header header : headers) {
      // cookie headers are reported in the Cookies section, and here too unless hideCookieHeader is set
      if (hideCookieHeader && ("set-cookie".equalsIgnoreCase(header.getName()) || "set-cookie2".equalsIgnoreCase(header.getName()))) {
        continue;
      }
      addHeader(container.addElement("Header"), header, sdf);
      OutputFormatter.lineBreak(container);
    }
  }

  /**
   * The value is tried as an HTTP date. If it parses, a Date child in yyyy-MM-dd HH:mm:ss is
   * added, which InputHandler converts back to an HTTP date. Most headers are not dates; their
   * DateParseException is ignored and no Date child appears.
   */
  private static void addHeader(final Element container, final Header header, final SimpleDateFormat sdf) {
    final String value = header.getValue();
    DOM4jUtils.addTextElement(container, "Name", header.getName());
    DOM4jUtils.addTextElement(container, "Value", value);
    try {
      final Date date = DateUtils.parseDate(value);
      DOM4jUtils.addDateElement(container, "Date", date, sdf);
    } catch (final DateParseException e) {
    }
    // Example: "Content-Type: text/html; charset=UTF-8" yields one Element named "text/html" with
    // a Parameter charset=UTF-8.
    final HeaderElement[] elements = header.getElements();
    if (elements != null && (elements.length > 0)) {
      for (final HeaderElement he : elements) {
        addHeaderElement(container.addElement("Element"), he);
      }
    }
  }

  private static void addHeaderElement(final Element container, final HeaderElement he) {
    DOM4jUtils.addTextElement(container, "Name", he.getName());
    DOM4jUtils.addTextElement(container, "Value", he.getValue());
    for (final NameValuePair pair : he.getParameters()) {
      addPair(container.addElement("Parameter"), pair);
    }
  }

  private static void addPair(final Element container, final NameValuePair pair) {
    DOM4jUtils.addTextElement(container, "Name", pair.getName());
    DOM4jUtils.addTextElement(container, "Value", pair.getValue());
  }

  /**
   * The line attribute keeps the full request line text, and child elements carry its method, URI
   * and protocol separately.
   */
  private static void addRequestLine(final Element container, final RequestLine request) {
    DOM4jUtils.addTextAtttribute(container, "line", request.toString());
    DOM4jUtils.addTextElement(container, "Method", request.getMethod());
    addUri(container.addElement("URI"), request.getUri());
    DOM4jUtils.addTextElement(container, "Protocol", request.getProtocolVersion());
  }

  private static void addUri(final Element container, final String uri) {
    container.addText(uri);
  }

  /**
   * Mirrors addRequestLine: the line attribute holds the whole status line, and the children split
   * it into code, reason and protocol.
   */
  private static void addStatusLine(final Element container, final StatusLine status) {
    DOM4jUtils.addTextAtttribute(container, "line", status.toString());
    DOM4jUtils.addTextElement(container, "Code", status.getStatusCode());
    DOM4jUtils.addTextElement(container, "Reason", status.getReasonPhrase());
    DOM4jUtils.addTextElement(container, "Protocol", status.getProtocolVersion());
  }

  /**
   * The encoding comes from the Content-Encoding header if present. Otherwise it comes from a
   * charset parameter in Content-Type. A response without an entity returns null, with the status
   * code already recorded by prepareResponse. The stream is closed when the try block ends, after
   * createX4Document has been given it.
   */
  public static X4Document produceSimpleResult(final HttpResponse response, final Status status) {
    final HttpEntity entity = response.getEntity();
    if (entity != null) {
      try (InputStream contentStream = entity.getContent();) {
        String encoding = null;
        final Header encodingHeader = entity.getContentEncoding();
        if (encodingHeader != null) {
          encoding = encodingHeader.getValue();
        }
        String mimetype = null;
        final Header mimetypeHeader = entity.getContentType();
        if (mimetypeHeader != null) {
          mimetype = mimetypeHeader.getValue();
          if (encoding == null) {
            // matches() needs the whole value to fit. "text/xml;charset=UTF-8" and
            // "text/xml; charset=UTF-8" give "UTF-8".
            final Matcher matcher = mimetypeCharsetPattern.matcher(mimetype);
            if (matcher.matches()) {
              encoding = matcher.group(1);
            }
          }
        }
        return X4DocumentFactory.createX4Document(contentStream, encoding, mimetype);
      } catch (final IllegalStateException e) {
        return OutputFormatter.error(status, "Problems while accessing the response body.", e);
      } catch (final IOException e) {
        return OutputFormatter.error(status, "Problems while processing the response.", e);
      }
    } else {
      return null;
    }
  }

  /**
   * Case-sensitive and allows blanks after ';'. The group takes everything after "charset=",
   * including later parameters.
   */
  private static final Pattern mimetypeCharsetPattern = Pattern.compile(".*;\\s*charset=(.*)");

  /**
   * Marks the status as failed, logs with the cause, and returns the throwable wrapped as the
   * result document.
   */
  private static X4Document error(final Status status, final String message, final Throwable t) {
    status.setError();
    LOGGER.error(message, t);
    return X4DocumentFactory.createX4Document(t);
  }

}
