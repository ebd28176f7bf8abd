/*
 * Tests the Call operation of HttpWSAdapter. It checks that a SOAP envelope is posted to the
 * service at wsURL on a local TestServer, and that a wsURL which cannot be parsed gives the
 * exception text with status -1.
 */
package de.lanritro.integration.adapter.httpws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.adapter.TestServer;
import de.lanritro.integration.server.AdapterRunner;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HttpWSAdapterTest
{
   private static final String ENVELOPE = "<Envelope xmlns=\"http://schemas.xmlsoap.org/soap/envelope/\"><Body/></Envelope>";

   @Test
   void callPostsTheEnvelopeWithTheSoapActionAndReturnsTheReply() throws Exception
   {
      try (TestServer server = new TestServer())
      {
         server.replyHeaders.set("Content-Type", "text/xml; charset=UTF-8");
         server.reply = "<reply/>".getBytes(StandardCharsets.UTF_8);
         // The wsURL ends in "?wsdl", yet the request goes to /ws/svc, so the query is not sent;
         // preemptiveAuth puts the Basic credentials on the only request.
         AdapterRunner.Result result = AdapterRunner.run(new HttpWSAdapter(), "Call",
               X4DocumentFactory.createX4Document(ENVELOPE, "UTF-8", "application/xml"),
               Map.of("wsURL", "http://127.0.0.1:" + server.port() + "/ws/svc?wsdl", "soapAction", "urn:x",
                     "login", "u", "pwd", "p", "preemptiveAuth", "true", "timeout", "5000"));

         assertEquals(0, result.status);
         assertEquals("<reply/>", AdapterRunner.toText(result.output));
         TestServer.Request request = server.last();
         assertEquals("POST /ws/svc", request.method + " " + request.uri);
         assertEquals(ENVELOPE, request.body());
         // The input is application/xml, but the request goes out as text/xml in UTF-8, so the
         // document's MIME type does not decide this header.
         assertEquals("text/xml; charset=UTF-8", request.headers.getFirst("Content-Type"));
         assertEquals("urn:x", request.headers.getFirst("SOAPAction"));
         assertEquals("Basic dTpw", request.headers.getFirst("Authorization"));
      }
   }

   @Test
   void aWsUrlThatIsNoUrlGivesTheExceptionText() throws Exception
   {
      // No server is needed, since parsing "no url" already fails.
      AdapterRunner.Result result = AdapterRunner.run(new HttpWSAdapter(), "Call",
            X4DocumentFactory.createX4Document(ENVELOPE, "UTF-8", "text/xml"), Map.of("wsURL", "no url"));
      assertEquals(-1, result.status);
      assertTrue(AdapterRunner.toText(result.output).startsWith("java.net.MalformedURLException"));
   }
}
