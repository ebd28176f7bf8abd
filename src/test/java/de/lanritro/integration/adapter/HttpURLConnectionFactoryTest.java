/*
 * Checks HttpURLConnectionFactory.createConnection against a local TestServer. A 200 reply yields
 * a connection whose body can be read, while any other status or an unparsable URL ends in
 * X4ConfigurationException.
 */
package de.lanritro.integration.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.util.config.X4ConfigurationException;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class HttpURLConnectionFactoryTest
{
   @Test
   void aReplyOf200GivesTheOpenConnection() throws Exception
   {
      try (TestServer server = new TestServer())
      {
         HttpURLConnection connection = HttpURLConnectionFactory.createConnection("http://127.0.0.1:" + server.port() + "/cfg");
         assertEquals("ok", new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
         // The server's record proves that the factory sent a GET for the given path.
         assertEquals("GET /cfg", server.last().method + " " + server.last().uri);
      }
   }

   @Test
   void anyOtherReplyAndAMalformedUrlFail() throws Exception
   {
      try (TestServer server = new TestServer())
      {
         server.status = 404;
         X4ConfigurationException e = assertThrows(X4ConfigurationException.class,
               () -> HttpURLConnectionFactory.createConnection("http://127.0.0.1:" + server.port() + "/cfg"));
         // The message must carry the status code, e.g. 404.
         assertTrue(e.getMessage().contains("failed with response code: 404"), e.getMessage());
      }
      // Runs after the server is closed, since a string with no scheme fails before any
      // connection.
      assertThrows(X4ConfigurationException.class, () -> HttpURLConnectionFactory.createConnection("nothing"));
   }
}
