/*
 * Runs HttpClient4Adapter operations through AdapterRunner against local TestServers and checks
 * the requests received and the result. The status is the HTTP code of the reply, or -1 when the
 * request fails, with the exception text as output. Each test starts a fresh server, and
 * settings() targets path /p on it with extra pairs overriding those defaults. The cases cover
 * method choice, target URL building, reply conversion to and from XML, authentication, proxying,
 * timeouts, redirects, TLS trust and client keys.
 */
package de.lanritro.integration.adapter.http4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.adapter.TestServer;
import de.lanritro.integration.server.AdapterRunner;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HttpClient4AdapterTest
{
   /**
    * The TLS relaxations take effect only with these exact sentences; a variant with a lower-case
    * yes is refused.
    */
   private static final String ACCEPT_CERTIFICATES = "Yes, I want to disable security by accepting untrusted certificates.";
   private static final String ACCEPT_HOSTNAMES = "Yes, I want to disable security by accepting non-matching hostnames.";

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
      Map<String, String> settings = TestServer.settings("host", "127.0.0.1", "port", Integer.toString(server.port()), "path", "/p");
      settings.putAll(TestServer.settings(pairs));
      return settings;
   }

   private static AdapterRunner.Result run(String operation, X4Document input, Map<String, String> settings) throws Exception
   {
      return AdapterRunner.run(new HttpClient4Adapter(), operation, input, settings);
   }

   private static X4Document text(String text, String mimeType)
   {
      return X4DocumentFactory.createX4Document(text, "UTF-8", mimeType);
   }

   @Test
   void eachOperationSendsItsMethodAndEntityRequestsTheBody() throws Exception
   {
      // Every operation gets the same input and method setting. Only Execute uses that method,
      // while the rest send their own name in upper case.
      for (String operation : new String[] { "Get", "Post", "Put", "Delete", "Head", "Options", "Trace", "Patch", "Execute" })
      {
         // The query is passed on as given, %20 included, after the path.
         AdapterRunner.Result result = run(operation, text("body", "text/plain"), settings("method", "FOO", "query", "a=1&b=%20"));
         assertEquals(200, result.status, operation);
         TestServer.Request request = server.last();
         assertEquals(operation.equals("Execute") ? "FOO" : operation.toUpperCase(), request.method);
         assertEquals("/p?a=1&b=%20", request.uri);
         // A substring test on the list, so Post, Put, Patch and Execute send the input with its
         // type and charset. The others send no body and no Content-Type.
         boolean withBody = "Post Put Patch Execute".contains(operation);
         assertEquals(withBody ? "body" : "", request.body(), operation);
         assertEquals(withBody ? "text/plain; charset=UTF-8" : null, request.headers.getFirst("Content-Type"), operation);
      }
   }

   @Test
   void executeTakesTheMethodFromTheSettingOrTheInputRoot() throws Exception
   {
      // With fromXml, the method attribute of the input root wins over the method setting: BREW,
      // not FOO.
      AdapterRunner.Result result = run("Execute", text("<Request method=\"BREW\"/>", "text/xml"), settings("method", "FOO", "fromXml", "true"));
      assertEquals(200, result.status);
      assertEquals("BREW", server.last().method);

      // A blank method fails before sending, so the server still holds only the first request.
      result = run("Execute", text("x", "text/plain"), settings("method", " "));
      assertEquals(-1, result.status);
      assertTrue(AdapterRunner.toText(result.output).contains("HTTP method can not be null"));
      assertEquals(1, server.requests.size());
   }

   @Test
   void theTargetIsTheCompleteUrlOrTheSettingsWithTheVirtualHost() throws Exception
   {
      // The virtual host goes into the Host header in lower case, with the server port added.
      run("Get", null, settings("vHost", "Example.ORG"));
      assertEquals("example.org:" + server.port(), server.last().headers.getFirst("Host"));

      // completeUrl alone supplies scheme, host, port, path and query, so no host or path settings
      // are needed.
      run("Get", null, Map.of("completeUrl", "http://127.0.0.1:" + server.port() + "/c?x=1"));
      assertEquals("/c?x=1", server.last().uri);
      assertEquals("127.0.0.1:" + server.port(), server.last().headers.getFirst("Host"));
   }

   @Test
   void aQueryOutsideRfc2396IsRefused() throws Exception
   {
      // A space, a non-ASCII letter, '<', a truncated escape and a non-hex escape are each refused
      // with a ParseException before any request.
      for (String query : new String[] { "a=b c", "a=\u00fc", "a=<", "a=%4", "a=%zz" })
      {
         AdapterRunner.Result result = run("Get", null, settings("query", query));
         assertEquals(-1, result.status, query);
         assertTrue(AdapterRunner.toText(result.output).startsWith("java.text.ParseException"), query);
      }
      assertTrue(server.requests.isEmpty());
   }

   @Test
   void theRawReplyKeepsItsTypeAndCharsetAndItsCodeIsTheStatus() throws Exception
   {
      server.status = 404;
      server.replyHeaders.set("Content-Type", "text/plain; charset=ISO-8859-1");
      server.reply = "gr\u00fc\u00df".getBytes(StandardCharsets.ISO_8859_1);
      // A 404 is not a failure here: the status is 404 and the reply body still comes back.
      AdapterRunner.Result result = run("Get", null, settings());
      assertEquals(404, result.status);
      X4Document doc = (X4Document) result.output;
      // The document keeps the full Content-Type as its MIME type, while the encoding is the
      // charset taken from it.
      assertEquals("text/plain; charset=ISO-8859-1", doc.getMimeType());
      assertEquals("ISO-8859-1", doc.getEncoding());
      assertEquals("gr\u00fc\u00df", AdapterRunner.toText(doc));
   }

   @Test
   void aResponseWrittenByToXmlReadsBackAsInput() throws Exception
   {
      server.replyHeaders.add("Set-Cookie", "sid=a&b; Path=/");
      server.replyHeaders.add("X-Sent", "Tue, 15 Nov 1994 08:12:31 GMT");
      server.reply = "<reply/>".getBytes(StandardCharsets.UTF_8);
      // toXml renders the status line, code, headers and body. Each Set-Cookie becomes a cookie
      // entry with a name and an escaped value, the header itself is hidden, and the body is
      // base64.
      AdapterRunner.Result result = run("Post", text("<in/>", "text/xml"), settings("toXml", "true"));
      String xml = AdapterRunner.toText(result.output);
      assertTrue(xml.contains("<Status line=\"HTTP/1.1 200 OK\"><Code>200</Code>"), xml);
      assertTrue(xml.contains("<Name>sid</Name><Value>a&amp;b</Value>"), xml);
      assertTrue(!xml.contains("Set-Cookie") && !xml.contains("Set-cookie"), xml);
      assertTrue(xml.contains("<Body>PHJlcGx5Lz4=</Body>"), xml);

      // Feeding that XML back with fromXml turns the cookie into a Cookie header without its
      // attributes, resends the other headers and decodes the body.
      result = run("Post", (X4Document) result.output, settings("fromXml", "true"));
      assertEquals(200, result.status);
      TestServer.Request request = server.last();
      assertEquals("sid=a&b", request.headers.getFirst("Cookie"));
      // The JDK server normalizes header names on lookup, so X-sent finds X-Sent.
      assertEquals("Tue, 15 Nov 1994 08:12:31 GMT", request.headers.getFirst("X-sent"));
      assertEquals("<reply/>", request.body());

      // With hideCookieHeader false, the raw Set-Cookie value stays in the output, attributes
      // included.
      xml = AdapterRunner.toText(run("Get", null, settings("toXml", "true", "hideCookieHeader", "false")).output);
      assertTrue(xml.contains("<Value>sid=a&amp;b; Path=/</Value>"), xml);
   }

   @Test
   void basicDigestAndNtlmAnswerTheirChallenge() throws Exception
   {
      String[][] cases = { { "Basic realm=\"r\"", "allowBasic", "Basic dTpw" },
            { "Digest realm=\"r\", nonce=\"n1\", qop=\"auth\"", "allowDigest", "Digest username=\"u\", realm=\"r\", nonce=\"n1\"" },
            { "NTLM", "allowNtlm", "NTLM TlRMTVNTUAAB" } };
      for (String[] c : cases)
      {
         server.requests.clear();
         server.challenge = c[0];
         // Without the allow flag for the challenged scheme, the 401 comes back as the status.
         assertEquals(401, run("Get", null, settings("username", "u", "password", "p")).status);
         AdapterRunner.Result result = run("Get", null, settings("username", "u", "password", "p", c[1], "true"));
         assertEquals(200, result.status, c[1]);
         // With the flag, the adapter retries with an Authorization header of that scheme; only
         // the start of that header is compared.
         assertTrue(server.last().headers.getFirst("Authorization").startsWith(c[2]), server.last().headers.getFirst("Authorization"));
      }
   }

   @Test
   void preemptiveBasicAuthenticationSendsTheFirstRequestWithCredentials() throws Exception
   {
      run("Get", null, settings("username", "u", "password", "p", "usePreemptiveBasicAuth", "true"));
      run("Get", null, Map.of("completeUrl", "http://127.0.0.1:" + server.port() + "/c", "username", "u",
            "password", "p", "usePreemptiveBasicAuth", "true"));
      // No challenge is set, so two requests in all means each run sent credentials in its first
      // request, both with host settings and with completeUrl.
      assertEquals(2, server.requests.size());
      assertEquals("Basic dTpw", server.requests.get(0).headers.getFirst("Authorization"));
      assertEquals("Basic dTpw", server.last().headers.getFirst("Authorization"));
   }

   @Test
   void aProxyGetsTheRequestWithItsOwnCredentials() throws Exception
   {
      try (TestServer proxy = new TestServer())
      {
         AdapterRunner.Result result = run("Get", null, settings("useProxy", "true", "proxyHost", "127.0.0.1",
               "proxyPort", Integer.toString(proxy.port()), "proxyUsername", "u", "proxyPassword", "p",
               "proxyAllowBasic", "true", "proxyUsePreemptiveBasicAuth", "true"));
         assertEquals(200, result.status);
         // The proxy receives the absolute target URL and preemptive proxy credentials. Since the
         // proxy answers itself, the target server gets nothing.
         assertEquals("http://127.0.0.1:" + server.port() + "/p", proxy.last().uri);
         assertEquals("Basic dTpw", proxy.last().headers.getFirst("Proxy-Authorization"));
         assertTrue(server.requests.isEmpty());
      }
   }

   @Test
   void aSocketTimeoutEndsTheRequest() throws Exception
   {
      server.delayMillis = 1000;
      // Each reply is delayed by 1000 ms, so the socket timeout of 100 expires first and the run
      // fails with SocketTimeoutException.
      AdapterRunner.Result result = run("Get", null, settings("socketTimeout", "100", "connectTimeout", "1000"));
      assertEquals(-1, result.status);
      assertTrue(AdapterRunner.toText(result.output).startsWith("java.net.SocketTimeoutException"));
   }

   @Test
   void redirectsAreFollowedOnlyWhenEnabled() throws Exception
   {
      try (TestServer target = new TestServer())
      {
         server.status = 302;
         server.replyHeaders.set("Location", "http://127.0.0.1:" + target.port() + "/moved");
         // Redirects are off unless enabled: the 302 comes back as the status and the Location
         // target is not contacted.
         assertEquals(302, run("Get", null, settings()).status);
         assertTrue(target.requests.isEmpty());

         assertEquals(200, run("Get", null, settings("redirectsEnabled", "true")).status);
         assertEquals("/moved", target.last().uri);
      }
   }

   @Test
   void tlsTrustsOtherCertificatesAndHostnamesOnlyWithTheExactSentences() throws Exception
   {
      try (TestServer https = TestServer.https(false))
      {
         Map<String, String> settings = settings("protocol", "https", "port", Integer.toString(https.port()));
         // The server certificate is not trusted by default. Accepting all certificates alone
         // still fails, and so does the hostname sentence with a lower-case yes.
         assertEquals(-1, run("Get", null, settings).status);
         settings.put("acceptAllCertificates", ACCEPT_CERTIFICATES);
         assertEquals(-1, run("Get", null, settings).status);
         settings.put("acceptAllSslHostnames", ACCEPT_HOSTNAMES.replace("Yes", "yes"));
         assertEquals(-1, run("Get", null, settings).status);
         settings.put("acceptAllSslHostnames", ACCEPT_HOSTNAMES);
         assertEquals(200, run("Get", null, settings).status);
         // Only the final run reached the handler, since the refused runs never got past the
         // handshake.
         assertEquals(1, https.requests.size());
      }
   }

   @Test
   void theClientCertificateIsTheKeyAliasOrTheOnlyKey() throws Exception
   {
      try (TestServer https = TestServer.https(true))
      {
         Map<String, String> settings = settings("protocol", "https", "port", Integer.toString(https.port()),
               "acceptAllCertificates", ACCEPT_CERTIFICATES, "acceptAllSslHostnames", ACCEPT_HOSTNAMES,
               "useClientCertificate", "true", "keystoreType", "PKCS12", "keystorePassword", "changeit",
               "aliasPassword", "changeit", "keystoreURL", TestServer.class.getResource("/client.p12").toString());
         // With client.p12 and no keyAlias the request fails, while naming alias beta sends the
         // key with subject CN=beta.
         assertEquals(-1, run("Get", null, settings).status);

         settings.put("keyAlias", "beta");
         assertEquals(200, run("Get", null, settings).status);
         assertEquals("CN=beta", https.last().clientCertificate);

         settings.remove("keyAlias");
         settings.put("keystoreURL", TestServer.class.getResource("/server.p12").toString());
         // server.p12 without an alias succeeds and presents its key with subject CN=localhost.
         assertEquals(200, run("Get", null, settings).status);
         assertEquals("CN=localhost", https.last().clientCertificate);
      }
   }
}
