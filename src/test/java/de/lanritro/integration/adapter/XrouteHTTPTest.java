/*
 * Runs the XrouteHTTP adapter against a local TestServer and checks what the server received and
 * the resulting status, where 1 means success and -1 failure. Most tests go through AdapterRunner,
 * but some use a raw Adapter so that state carries across calls. Each test gets a fresh server.
 * settings() targets it with remote path /in/ and document a.xml, and extra pairs replace those
 * defaults.
 */
package de.lanritro.integration.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.adapter.util.common.Action;
import de.lanritro.integration.adapter.util.common.Adapter;
import de.lanritro.integration.adapter.util.common.StatusHolder;
import de.lanritro.integration.server.AdapterRunner;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class XrouteHTTPTest
{
   private TestServer server;

   @BeforeEach
   void start() throws Exception
   {
      server = new TestServer();
   }

   @AfterEach
   void stop()
   {
      server.close();
   }

   private Map<String, String> settings(String... pairs)
   {
      // The base settings come first and the given pairs are put over them, so "documentname",
      // "b.txt" overrides a.xml.
      Map<String, String> settings = TestServer.settings("host", "127.0.0.1", "port", Integer.toString(server.port()), "remote_file_path", "/in/",
            "documentname", "a.xml");
      settings.putAll(TestServer.settings(pairs));
      return settings;
   }

   private static X4Document xml(String text)
   {
      return X4DocumentFactory.createX4Document(text, "UTF-8", "text/xml");
   }

   @Test
   void sendPostsTheDocumentWithHeadersAndCredentials() throws Exception
   {
      // Every request without Authorization now gets 401, so the run only succeeds if the adapter
      // sends the login and password.
      server.challenge = "Basic realm=\"r\"";
      AdapterRunner.Result result = AdapterRunner.run(new XrouteHTTP(), "send", xml("<doc>hi</doc>"),
            settings("headers", "a=1;b=2", "login", "u", "password", "p"));

      // The XML declaration is cut off before comparing, so only the reported HTTP code counts.
      assertEquals("<http-code>200</http-code>", AdapterRunner.toText(result.output).replaceAll("<\\?.*\\?>\\s*", ""));
      assertEquals(1, result.status);
      // The last request is the one that carried credentials, after any 401.
      TestServer.Request request = server.last();
      assertEquals("POST /in/a.xml", request.method + " " + request.uri);
      assertEquals("<doc>hi</doc>", request.body());
      assertEquals("1", request.headers.getFirst("a"));
      assertEquals("2", request.headers.getFirst("b"));
      assertEquals("Basic dTpw", request.headers.getFirst("Authorization"));
   }

   @Test
   void sendWithPutAndMultipart() throws Exception
   {
      // PUT sends the document body unchanged.
      AdapterRunner.run(new XrouteHTTP(), "send", xml("<doc/>"), settings("method", "PUT"));
      assertEquals("PUT", server.last().method);
      assertEquals("<doc/>", server.last().body());

      // Multipart sends form data whose part takes its name from partId and its filename from
      // fileNameforPart. The part's type is mimeType plus the document's charset.
      AdapterRunner.Result result = AdapterRunner.run(new XrouteHTTP(), "send", xml("<doc/>"),
            settings("method", "MULTIPART", "partId", "file1", "fileNameforPart", "x.xml", "mimeType", "text/xml"));
      assertEquals(1, result.status);
      String body = server.last().body();
      assertTrue(server.last().headers.getFirst("Content-Type").startsWith("multipart/form-data"));
      assertTrue(body.contains("name=\"file1\"; filename=\"x.xml\""), body);
      assertTrue(body.contains("Content-Type: text/xml; charset=UTF-8"), body);
      assertTrue(body.contains("<doc/>"), body);
   }

   @Test
   void laterSendsCountTheDocumentNameAndFailOutside200To300() throws Exception
   {
      // Built directly so that one connect serves several sends and the adapter keeps its counter
      // between them.
      Adapter adapter = new XrouteHTTP().getAdapterClass().getDeclaredConstructor().newInstance();
      StatusHolder status = new StatusHolder();
      adapter.connect(Action.SEND, new HashMap<>(settings()), status);
      adapter.send(xml("<a/>"), status);
      adapter.send(xml("<a/>"), status);
      server.status = 404;
      // The third send meets 404 and sets the shared status to -1.
      adapter.send(xml("<a/>"), status);

      assertEquals("/in/a.xml", server.requests.get(0).uri);
      // Each later send in one connection appends a counter to the name, giving a.xml, a.xml-1 and
      // a.xml-2.
      assertEquals("/in/a.xml-1", server.requests.get(1).uri);
      assertEquals("/in/a.xml-2", server.requests.get(2).uri);
      assertEquals(-1, status.getStatus());
   }

   @Test
   void aLaterConnectSelectsPostAgain() throws Exception
   {
      Adapter adapter = new XrouteHTTP().getAdapterClass().getDeclaredConstructor().newInstance();
      StatusHolder status = new StatusHolder();
      // The same adapter is reconnected, and the second connect with POST must replace the GET
      // chosen by the first.
      adapter.connect(Action.RECEIVE, new HashMap<>(settings("method", "GET")), status);
      adapter.receive(status);
      adapter.connect(Action.RECEIVE, new HashMap<>(settings("method", "POST")), status);
      adapter.receive(status);
      assertEquals("POST", server.last().method);
   }

   @Test
   void receiveFetchesTheDocumentWithTheReplysTypeAndCharset() throws Exception
   {
      server.replyHeaders.set("Content-Type", "text/plain; charset=ISO-8859-1");
      server.reply = "gr\u00fc\u00df".getBytes(StandardCharsets.ISO_8859_1);
      AdapterRunner.Result result = AdapterRunner.run(new XrouteHTTP(), "receive", null,
            settings("method", "GET", "documentname", "b.txt"));

      assertEquals(1, result.status);
      assertEquals("GET /in/b.txt", server.last().method + " " + server.last().uri);
      X4Document doc = (X4Document) result.output;
      assertEquals("text/plain", doc.getMimeType());
      // Type and charset are split from the reply's Content-Type, here text/plain and ISO-8859-1,
      // and the bytes are decoded with that charset.
      assertEquals("ISO-8859-1", doc.getEncoding());
      assertEquals("gr\u00fc\u00df", AdapterRunner.toText(doc));

      server.status = 204;
      server.reply = new byte[0];
      // A 204 with an empty body still counts as success and yields an empty document.
      result = AdapterRunner.run(new XrouteHTTP(), "receive", null, settings("method", "POST"));
      assertEquals(1, result.status);
      assertEquals("", AdapterRunner.toText(result.output));
   }

   @Test
   void toXmlEmbedsXmlAndEncodesOtherContent() throws Exception
   {
      server.replyHeaders.set("Content-Type", "text/xml");
      server.reply = "<r>x</r>".getBytes(StandardCharsets.UTF_8);
      String xml = AdapterRunner.toText(AdapterRunner.run(new XrouteHTTP(), "receive", null, settings("toXML", "true")).output);
      // Without a method setting, receive posts.
      assertEquals("POST", server.last().method);
      assertTrue(xml.contains("<header><name>Content-type</name><value>text/xml</value></header>"), xml);
      assertTrue(xml.contains("<content><r>x</r></content>"), xml);

      server.reply = "not xml".getBytes(StandardCharsets.UTF_8);
      xml = AdapterRunner.toText(AdapterRunner.run(new XrouteHTTP(), "receive", null,
            settings("toXML", "true", "method", "GET")).output);
      // Content that is not XML is embedded base64-encoded and marked by the encoding attribute.
      assertTrue(xml.contains("<content encoding=\"base64\">bm90IHhtbA==</content>"), xml);

      server.replyHeaders.set("Content-Type", "text/xml; charset=ISO-8859-1");
      server.reply = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><r>gr\u00fc\u00df</r>".getBytes(StandardCharsets.ISO_8859_1);
      xml = AdapterRunner.toText(AdapterRunner.run(new XrouteHTTP(), "receive", null, settings("toXML", "true")).output);
      // An XML reply in ISO-8859-1 with its own declaration is embedded as markup, without the
      // declaration and with its characters intact.
      assertTrue(xml.contains("<content><r>gr\u00fc\u00df</r></content>"), xml);
   }

   @Test
   void deleteFollowsOnlyASuccessfulDownload() throws Exception
   {
      AdapterRunner.Result result = AdapterRunner.run(new XrouteHTTP(), "receive", null,
            settings("method", "GET", "delete", "true"));
      assertEquals(1, result.status);
      // A successful GET with delete set is followed by a DELETE on the same path.
      assertEquals("GET DELETE", server.requests.get(0).method + " " + server.requests.get(1).method);
      assertEquals("/in/a.xml", server.requests.get(1).uri);

      server.requests.clear();
      server.status = 404;
      result = AdapterRunner.run(new XrouteHTTP(), "receive", null, settings("method", "GET", "delete", "true"));
      assertEquals(-1, result.status);
      assertNull(result.output);
      // On 404 the receive fails with no output, and no DELETE is sent.
      assertEquals(1, server.requests.size());
   }

   @Test
   void missingParametersAreEachLoggedAndFail() throws Exception
   {
      PrintStream err = System.err;
      ByteArrayOutputStream log = new ByteArrayOutputStream();
      // Messages are captured by redirecting System.err, which the finally block restores even if
      // the run throws.
      System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
      AdapterRunner.Result result;
      try
      {
         result = AdapterRunner.run(new XrouteHTTP(), "send", xml("<a/>"), new HashMap<>());
      }
      finally
      {
         System.setErr(err);
      }
      assertEquals(-1, result.status);
      assertTrue(server.requests.isEmpty());
      String text = log.toString(StandardCharsets.UTF_8);
      for (String name : new String[] { "path", "documentname", "host" })
      {
         // With empty settings the adapter reports each missing parameter by name and sends
         // nothing.
         assertTrue(text.contains("Action XrouteHTTP.send: the required parameter \"" + name + "\" is missing."), text);
      }
   }
}
