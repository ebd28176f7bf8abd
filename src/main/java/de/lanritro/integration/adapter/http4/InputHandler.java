/*
 * Builds the outgoing HTTP request from an X4Document input. It takes one of two paths: it reads
 * an XML description of cookies, headers and a base64 body, or it sends the input bytes unchanged
 * as the request entity. processInput picks the path from fromXml. bodyFromXml then fills the
 * cookie store, the request headers and the entity, in that order. The element names and the
 * cookie attribute set (OutputFormatter.cookieAttributes) are the same ones OutputFormatter
 * writes, so an XML Response document can be fed back in as input. A null return means the request
 * was prepared; an XML parse failure returns an error document and sets the Status to error.
 */
package de.lanritro.integration.adapter.http4;

import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.impl.cookie.BasicClientCookie2;
import org.apache.http.impl.cookie.DateUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InputHandler {

  private static final Logger LOGGER = LoggerFactory.getLogger(InputHandler.class);

  /**
   * A null input leaves the request untouched and returns null. Only the XML path can fail here;
   * rawBody always returns null.
   */
  public static X4Document processInput(final HttpRequestBase request, final X4Document input, final CookieStore store,
      final boolean fromXml, final Status status) {
    if (input != null) {
      if (fromXml) {
        try {
          final Document doc = input.getAsDocument();
          final Element root = doc.getRootElement();
          bodyFromXml(request, store, root);
          return null;
        } catch (final DocumentException e) {
          return error("input is not an XML", e, status);
        }
      } else {
        return rawBody(request, input);
      }
    }
    return null;
  }

  /**
   * A fresh SimpleDateFormat is made on each call because the class is not thread-safe and this
   * method is static. Missing Cookies or Headers children are skipped by the null checks in
   * addCookies and addHeaders.
   */
  public static void bodyFromXml(final HttpRequestBase request, final CookieStore store, final Element root) {
    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    final Element cookies = root.element("Cookies");
    addCookies(store, cookies);
    final Element headers = root.element("Headers");
    addHeaders(request, headers, sdf);
    final Element body = root.element("Body");
    addBody(request, body);
  }

  private static void addCookies(final CookieStore store, final Element element) {
    if (element != null) {
      final List<Element> elements = DOM4jUtils.elements(element, "Cookie");
      for (final Element cookie : elements) {
        addCookie(store, cookie);
      }
    }
  }

  /**
   * Rebuilds one cookie from its child texts. A "type" attribute equal to "cookie2" selects
   * BasicClientCookie2, matching the marker OutputFormatter.addCookie writes.
   */
  private static void addCookie(final CookieStore store, final Element element) {
    if (element != null) {
      final String version = DOM4jUtils.getText(element, "Version");
      final String secure = DOM4jUtils.getText(element, "Secure");
      final String name = DOM4jUtils.getText(element, "Name");
      final String value = DOM4jUtils.getText(element, "Value");
      final String domain = DOM4jUtils.getText(element, "Domain");
      final String path = DOM4jUtils.getText(element, "Path");
      final String comment = DOM4jUtils.getText(element, "Comment");
      final BasicClientCookie cookie;
      if ("cookie2".equals(element.attributeValue("type"))) {
        cookie = new BasicClientCookie2(name, value);
      } else {
        cookie = new BasicClientCookie(name, value);
      }
      cookie.setDomain(domain);
      cookie.setPath(path);
      try {
        // A Version text that is not an int, such as "1.0", is only logged and leaves the cookie's
        // default version in place.
        cookie.setVersion(Integer.parseInt(version));
      } catch (final NumberFormatException e) {
        LOGGER.warn("cannot parse version ", e);
      }
      // Boolean.parseBoolean gives true only for "true" in any case, so a missing or other Secure
      // text yields a non-secure cookie.
      cookie.setSecure(Boolean.parseBoolean(secure));
      cookie.setComment(comment);

      // XML attributes whose names are in cookieAttributes are copied back as raw cookie
      // attributes. Others are ignored.
      for (final String key : OutputFormatter.cookieAttributes) {
        final String attributeValue = element.attributeValue(key);
        if (attributeValue != null) {
          cookie.setAttribute(key, attributeValue);
        }
      }

      store.addCookie(cookie);
    }
  }

  /**
   * Only entity-enclosing requests such as POST or PUT take a body; for other methods the Body
   * element is silently dropped. The entity gets no content type.
   */
  private static void addBody(final HttpRequestBase request, final Element element) {
    if (request instanceof HttpEntityEnclosingRequest) {
      final HttpEntityEnclosingRequest er = (HttpEntityEnclosingRequest) request;
      // the body element carries the payload base64 encoded
      final String body = DOM4jUtils.getSafeText(element);
      // The MIME decoder skips line separators and other characters outside the base64 alphabet,
      // so a wrapped base64 block still decodes.
      final byte[] data = Base64.getMimeDecoder().decode(body);
      final HttpEntity entity = new ByteArrayEntity(data);
      er.setEntity(entity);
    }
  }

  private static void addHeaders(final HttpRequestBase request, final Element headers, final SimpleDateFormat sdf) {
    if (headers != null) {
      final List<Element> elements = DOM4jUtils.elements(headers, "Header");
      for (final Element header : elements) {
        addHeader(request, header, sdf);
      }
    }
  }

  /**
   * When a Date child exists, it is parsed as yyyy-MM-dd HH:mm:ss in the default time zone.
   * DateUtils.formatDate then turns it into an HTTP date, which replaces Value. If parsing fails,
   * the original Value text is sent.
   */
  private static void addHeader(final HttpRequestBase request, final Element header, final SimpleDateFormat sdf) {
    if (header != null) {
      final String name = DOM4jUtils.getText(header, "Name");
      final String dateString = DOM4jUtils.getText(header, "Date");
      String value = DOM4jUtils.getText(header, "Value");
      if (dateString != null) {
        try {
          final Date date = sdf.parse(dateString);
          value = DateUtils.formatDate(date);
        } catch (final ParseException e) {
          LOGGER.warn("the date value for header " + name + " does not have the correct format: " + dateString, e);
        }
      }
      // Content-Length and Transfer-Encoding follow from the body; a Response read back as input
      // must not send the reply's values.
      if (!"Content-Length".equalsIgnoreCase(name) && !"Transfer-Encoding".equalsIgnoreCase(name)) {
        request.addHeader(name, value);
      }
    }
  }

  /**
   * Logs the message, marks the status as failed, and wraps the exception in an X4Document that is
   * returned to the caller as the result.
   */
  private static X4Document error(final String message, final DocumentException e, final Status status) {
    if (e != null) {
      LOGGER.error(message, e);
    } else {
      LOGGER.error(message);
    }
    status.setError();
    return X4DocumentFactory.createX4Document(e);
  }

  /**
   * Sends the raw input bytes as the entity. Non-enclosing requests ignore the input entirely.
   */
  private static X4Document rawBody(final HttpRequestBase request, final X4Document input) {
    if (request instanceof HttpEntityEnclosingRequest) {
      final HttpEntityEnclosingRequest er = (HttpEntityEnclosingRequest) request;
      final ContentType contentType = determineContentType(input);
      final HttpEntity entity;
      if (contentType != null) {
        entity = new ByteArrayEntity(input.getAsByteArray(), contentType);
      } else {
        entity = new ByteArrayEntity(input.getAsByteArray());
      }
      er.setEntity(entity);
    }
    return null;
  }

  /**
   * Example: mime type "text/xml" with encoding "UTF-8" gives "text/xml; charset=UTF-8". The same
   * mime type with a blank encoding gives plain "text/xml". A null or blank mime type returns
   * null, and rawBody then builds an entity without a content type.
   */
  private static ContentType determineContentType(final X4Document input) {
    final String mimeType = input.getMimeType();
    final String encoding = input.getEncoding();
    ContentType contentType = null;
    if (mimeType != null && (!"".equals(mimeType.trim()))) {
      Charset charset = null;
      if (encoding != null && (!"".equals(encoding.trim()))) {
        try {
          // An unknown or malformed charset name is swallowed and leaves charset null, so the
          // content type goes out without a charset.
          charset = Charset.forName(encoding);
        } catch (UnsupportedCharsetException | IllegalCharsetNameException e) {
        }
      }
      if (charset != null) {
        contentType = ContentType.create(mimeType, charset);
      } else {
        contentType = ContentType.create(mimeType);
      }
    }
    return contentType;
  }

}
