package de.lanritro.integration.adapter.httpadapter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.adapter.TestServer;
import de.lanritro.integration.adapter.core.ProcessContext;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.adapter.httpadapter.impl.HttpInteraction;
import de.lanritro.integration.adapter.httpadapter.impl.HttpInteractionFactory;
import de.lanritro.integration.server.AdapterRunner;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HttpAdapterTest
{
   /**
    * Replaced before every test, so recorded requests, reply, status and challenge start over per
    * test.
    */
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
      Map<String, String> settings = TestServer.settings("host", "127.0.0.1", "port", Integer.toString(server.port()), "remoteFilePath", "in",
            "documentname", "a.xml");
      settings.putAll(TestServer.settings(pairs));
      return settings;
   }

   /**
    * A new adapter is made for every run, so no connection or setting carries over between runs.
    */
   private static AdapterRunner.Result run(String operation, X4Document input, Map<String, String> settings) throws Exception
   {
      return AdapterRunner.run(new HttpAdapter(), operation, input, settings);
   }

   /**
    * Input documents are UTF-8 and text/xml, which is where the expected request Content-Type
    * "text/xml; charset=UTF-8" comes from.
    */
   private static X4Document xml(String text)
   {
      return X4DocumentFactory.createX4Document(text, "UTF-8", "text/xml");
   }

   @Test
   void eachMethodSendsToTheDocumentPathWithTheHeaders() throws Exception
   {
      // The reply names ISO-8859-1 and its bytes are non-ASCII, so the check on the output text
      // only passes if the adapter decodes by the charset the reply declares.
      server.replyHeaders.set("Content-Type", "text/plain; charset=ISO-8859-1");
      server.reply = "gr\u00fc\u00df".getBytes(StandardCharsets.ISO_8859_1);
      // One server serves all four runs, so last() is always the request of the current operation.
      for (String operation : new String[] { "Get", "Post", "Put", "Delete" })
      {
         AdapterRunner.Result result = run(operation, xml("<a/>"), settings("headers", "Name=\"v w\"; Other=\"x\""));
         assertEquals(0, result.status);
         X4Document doc = (X4Document) result.output;
         // The output keeps the bare MIME type; the charset parameter is not part of it.
         assertEquals("text/plain", doc.getMimeType());
         assertEquals("gr\u00fc\u00df", AdapterRunner.toText(doc));
         TestServer.Request request = server.last();
         // The upper-cased operation name is the HTTP method, and the path joins remoteFilePath
         // and documentname.
         assertEquals(operation.toUpperCase() + " /in/a.xml", request.method + " " + request.uri);
         // The headers setting holds quoted values separated by semicolons, and a space inside the
         // quotes survives.
         assertEquals("v w", request.headers.getFirst("Name"));
         assertEquals("x", request.headers.getFirst("Other"));
         // Only Post and Put send the input as body with a Content-Type; Get and Delete send an
         // empty body and no Content-Type header.
         boolean withBody = operation.startsWith("P");
         assertEquals(withBody ? "<a/>" : "", request.body());
         assertEquals(withBody ? "text/xml; charset=UTF-8" : null, request.headers.getFirst("Content-Type"));
      }
   }

   @Test
   void loginAnswersTheChallengeOrGoesPreemptively() throws Exception
   {
      // With a Basic challenge the first request goes without credentials and is answered by a
      // retry, hence two recorded requests.
      server.challenge = "Basic realm=\"r\"";
      run("Get", null, settings("login", "u", "pwd", "p"));
      assertEquals(2, server.requests.size());
      assertEquals("Basic dTpw", server.last().headers.getFirst("Authorization"));

      server.requests.clear();
      // The Digest answer must carry the user and the realm and nonce taken from the challenge.
      server.challenge = "Digest realm=\"r\", nonce=\"n1\", qop=\"auth\"";
      run("Get", null, settings("login", "u", "pwd", "p"));
      assertTrue(server.last().headers.getFirst("Authorization").startsWith("Digest username=\"u\", realm=\"r\", nonce=\"n1\""));

      server.requests.clear();
      server.challenge = "NTLM";
      run("Get", null, settings("login", "u", "pwd", "p", "useNTLM", "true", "nTLMhost", "ws", "nTLMDomain", "dom"));
      // Only the fixed start of the NTLM token is compared.
      assertTrue(server.last().headers.getFirst("Authorization").startsWith("NTLM TlRMTVNTUAAB"));

      server.requests.clear();
      // The challenge is still the NTLM one from above, yet with preemptiveAuth the Basic
      // credentials go with the first request, so exactly one request is recorded.
      run("Get", null, settings("login", "u", "pwd", "p", "preemptiveAuth", "true"));
      assertEquals(1, server.requests.size());
      assertEquals("Basic dTpw", server.last().headers.getFirst("Authorization"));
   }

   @Test
   void aProxyGetsTheRequestWithItsCredentials() throws Exception
   {
      // A second TestServer acts as the proxy: it receives the absolute URI of the target and the
      // Proxy-Authorization header, while the target itself records nothing.
      try (TestServer proxy = new TestServer())
      {
         run("Get", null, settings("pxHost", "127.0.0.1", "pxPort", Integer.toString(proxy.port()), "pxLogin", "u",
               "pxPwd", "p", "preemptiveAuth", "true"));
         assertEquals("http://127.0.0.1:" + server.port() + "/in/a.xml", proxy.last().uri);
         assertEquals("Basic dTpw", proxy.last().headers.getFirst("Proxy-Authorization"));
         assertTrue(server.requests.isEmpty());
      }
   }

   @Test
   void aFailureGivesTheExceptionTextAndTheErrorStatus() throws Exception
   {
      // The reply is delayed 1000 ms against a 100 ms timeout, so the read times out; the status
      // is -1 and the output is the exception's text.
      server.delayMillis = 1000;
      AdapterRunner.Result result = run("Get", null, settings("timeout", "100"));
      assertEquals(-1, result.status);
      assertTrue(AdapterRunner.toText(result.output).startsWith(
            "de.lanritro.integration.adapter.httpadapter.impl.HttpAdapterException: Read timed out"));
   }

   @Test
   void toXmlWrapsStatusHeadersAndContent() throws Exception
   {
      // With toXML the output is XML holding the status code and reason, each reply header and the
      // body in Base64, even for a 404.
      server.status = 404;
      server.reply = "gone".getBytes(StandardCharsets.UTF_8);
      String xml = AdapterRunner.toText(run("Get", null, settings("toXML", "true")).output);
      assertTrue(xml.contains("<HTTPstatus><code>404</code><reason>Not Found</reason></HTTPstatus>"), xml);
      assertTrue(xml.contains("<header><name>Content-type</name><value>text/plain; charset=UTF-8</value></header>"), xml);
      assertTrue(xml.contains("<content encoding=\"base64\">Z29uZQ==</content>"), xml);
   }

   @Test
   void multipartPostSendsEachContextDocumentAsAFilePart() throws Exception
   {
      // Each part is "contextId":"partId":"file":"type" with an optional charset; d1 names none,
      // so its part gets the document's own UTF-8, while d2's part gets the ISO-8859-1 it names.
      ProcessContext.put("d1", xml("<one/>"));
      ProcessContext.put("d2", X4DocumentFactory.createX4Document("two", "UTF-8", "text/plain"));
      run("MultipartPost", null, settings("parts", "\"d1\":\"f1\":\"a.xml\":\"text/x-one\";\"d2\":\"f2\":\"b.txt\":\"text/x-two\":\"ISO-8859-1\""));
      String body = server.last().body();
      assertTrue(body.contains("name=\"f1\"; filename=\"a.xml\"\r\nContent-Type: text/x-one; charset=UTF-8\r\n"), body);
      assertTrue(body.contains("<one/>"), body);
      assertTrue(body.contains("name=\"f2\"; filename=\"b.txt\"\r\nContent-Type: text/x-two; charset=ISO-8859-1\r\n"), body);
      assertTrue(body.contains("two"), body);
   }

   @Test
   void httpsUsesTheKeystoreForTrust() throws Exception
   {
      // A host with the https scheme switches to TLS; without a keystore the certificate is not
      // trusted and the run ends with -1.
      try (TestServer https = TestServer.https(false))
      {
         Map<String, String> settings = settings("host", "https://127.0.0.1", "port", Integer.toString(https.port()));
         assertEquals(-1, run("Get", null, settings).status);

         settings.put("keystorePath", TestServer.resourcePath("client.p12"));
         settings.put("keystorePassword", "changeit");
         AdapterRunner.Result result = run("Get", null, settings);
         assertEquals(0, result.status);
         assertEquals("ok", AdapterRunner.toText(result.output));
         // Only one request arrives, so the failed first attempt never reached the handler.
         assertEquals(1, https.requests.size());

         // an interaction keeps the keystore of its own settings when another one is made
         ConfigurationBean trusting = new ConfigurationBean();
         trusting.setHost("https://127.0.0.1");
         trusting.setPort(Integer.toString(https.port()));
         trusting.setKeystorePath(TestServer.resourcePath("client.p12"));
         trusting.setKeystorePassword("changeit");
         ConfigurationBean plain = new ConfigurationBean();
         plain.setHost("https://127.0.0.1");
         plain.setPort(Integer.toString(https.port()));
         // The second interaction, made without a keystore, must not take the trust away from the
         // first, whose get still returns 200.
         HttpInteraction first = HttpInteractionFactory.connect(trusting.toHttpConnectionParameters(), trusting);
         HttpInteractionFactory.connect(plain.toHttpConnectionParameters(), plain);
         assertEquals(200, first.get().getHttpResultCode());
      }
   }

   @Test
   void cleanupAfterNoRequestDoesNothing() throws Exception
   {
      // Cleanup right after init, with no request made, must not throw.
      HttpAdapter adapter = new HttpAdapter();
      adapter.init(new Status(), 1L);
      assertDoesNotThrow(adapter::cleanup);
   }

   @Test
   void mtomSendsLargePayloadsAsAttachmentsAndKeepsSmallOnesInline() throws Exception
   {
      // The 1500-byte payload must go out as an attachment and the 800-byte one must stay inline;
      // the single non-zero byte makes the attachment bytes distinguishable in the body.
      byte[] large = new byte[1500];
      large[7] = 42;
      String input = "<?useMTOM?><?MTOM-xpath //large?><?MTOM-xpath //small?><env><large mimeType=\"image/png\">"
            + Base64.getEncoder().encodeToString(large) + "</large><small>"
            + Base64.getEncoder().encodeToString(new byte[800]) + "</small></env>";
      run("Post", xml(input), settings());

      TestServer.Request request = server.last();
      String contentType = request.headers.getFirst("Content-Type");
      assertTrue(contentType.startsWith("multipart/related;start=\"<root:"), contentType);
      // ISO-8859-1 maps each byte to one char, so the binary attachment can be compared as a
      // string.
      String body = new String(request.body, StandardCharsets.ISO_8859_1);
      // The useMTOM and MTOM-xpath processing instructions steer the conversion and must not be
      // sent.
      assertTrue(!body.contains("useMTOM") && !body.contains("MTOM-xpath"), body);
      // The large element keeps its attributes but its content becomes an xop:Include pointing at
      // a cid, and its mimeType attribute becomes the attachment's Content-Type.
      assertTrue(body.matches("(?s).*<large mimeType=\"image/png\"><xop:Include xmlns:xop=\"http://www.w3.org/2004/08/xop/include\" href=\"cid:[-0-9a-f]+\"/></large>.*"), body);
      assertTrue(body.contains("<small>" + Base64.getEncoder().encodeToString(new byte[800]) + "</small>"), body);
      assertTrue(body.contains("Content-Type: image/png\r\nContent-Transfer-Encoding: binary\r\n\r\n"
            + new String(large, StandardCharsets.ISO_8859_1) + "\r\n"), body);
   }

   @Test
   void anXopReplyComesBackWithItsAttachmentsInline() throws Exception
   {
      // A multipart/related XOP reply whose root part refers to the attachment att1.
      server.replyHeaders.set("Content-Type", "multipart/related; type=\"application/xop+xml\"; boundary=\"b1\"; start=\"<root>\"");
      server.reply = ("--b1\r\nContent-Type: application/xop+xml; charset=UTF-8\r\nContent-ID: <root>\r\n\r\n"
            + "<r><data><xop:Include xmlns:xop=\"http://www.w3.org/2004/08/xop/include\" href=\"cid:att1\"/></data></r>\r\n"
            + "--b1\r\nContent-Type: application/octet-stream\r\nContent-ID: <att1>\r\n\r\nbinary\r\n--b1--\r\n")
            .getBytes(StandardCharsets.ISO_8859_1);
      // The adapter puts the attachment's bytes back into the element as Base64; the MIME decoder
      // tolerates line breaks in that text.
      X4Document reply = (X4Document) run("Post", xml("<a/>"), settings()).output;
      Document doc = DocumentHelper.parseText(AdapterRunner.toText(reply));
      assertArrayEquals("binary".getBytes(StandardCharsets.ISO_8859_1),
            Base64.getMimeDecoder().decode(doc.getRootElement().elementText("data")));
   }
}
