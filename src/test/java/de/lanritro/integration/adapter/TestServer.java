/*
 * Runs a JDK HTTP or HTTPS server on a free loopback port with one handler for every path. The
 * handler sleeps delayMillis, records each request in requests, and answers with challenge,
 * status, replyHeaders and reply as they stand at that moment. Tests change those public fields
 * between calls and read requests or last() afterwards; close stops the server at once. Static
 * helpers load keystores from the class path, build settings maps and resolve test file paths.
 */
package de.lanritro.integration.adapter;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;

/**
 * A JDK HTTP or HTTPS server on loopback that records each request and answers with the reply
 * set on it.
 */
public class TestServer implements AutoCloseable
{
   /** One request as the server got it. */
   public static class Request
   {
      public String method;
      public String uri;
      public Headers headers;
      public byte[] body;
      /**
       * Subject name of the first peer certificate, e.g. CN=beta; null for plain HTTP or when the
       * client sent no certificate.
       */
      public String clientCertificate;

      public String body()
      {
         return new String(body, StandardCharsets.UTF_8);
      }
   }

   /**
    * Copy-on-write because the handler adds from a server thread while the test thread reads and
    * clears the list.
    */
   public final List<Request> requests = new CopyOnWriteArrayList<>();
   public final Headers replyHeaders = new Headers();
   public int status = 200;
   public byte[] reply = "ok".getBytes(StandardCharsets.UTF_8);
   /** When set, a request without an Authorization header gets 401 with this challenge. */
   public String challenge;
   /**
    * Milliseconds each request waits before it is read, used by timeout tests.
    */
   public long delayMillis;

   private final HttpServer server;

   public TestServer() throws IOException
   {
      // Port 0 picks a free port, which port() reports; a backlog of 0 takes the system default.
      this(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
   }

   private TestServer(HttpServer server)
   {
      this.server = server;
      replyHeaders.set("Content-Type", "text/plain; charset=UTF-8");
      // The root context matches every request path.
      server.createContext("/", this::handle);
      server.start();
   }

   /** An HTTPS server with the key in server.p12; with needClientAuth it asks for a client key. */
   public static TestServer https(boolean needClientAuth) throws Exception
   {
      char[] password = "changeit".toCharArray();
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(keystore("server.p12"), password);
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // The server trusts what client.p12 holds, which decides which client keys pass when
      // needClientAuth is true.
      tmf.init(keystore("client.p12"));
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
      HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.setHttpsConfigurator(new HttpsConfigurator(context)
      {
         @Override
         public void configure(HttpsParameters params)
         {
            // Runs for each new connection, so the client-auth choice applies to every handshake.
            SSLParameters parameters = context.getDefaultSSLParameters();
            parameters.setNeedClientAuth(needClientAuth);
            params.setSSLParameters(parameters);
         }
      });
      return new TestServer(server);
   }

   /** A keystore of the test data, password changeit. */
   public static KeyStore keystore(String name) throws Exception
   {
      KeyStore keystore = KeyStore.getInstance("PKCS12");
      // A missing resource gives a null stream, and load then makes an empty keystore instead of
      // failing.
      try (InputStream in = TestServer.class.getResourceAsStream("/" + name))
      {
         keystore.load(in, "changeit".toCharArray());
      }
      return keystore;
   }

   /** The file path of a test data file. */
   public static String resourcePath(String name) throws Exception
   {
      return java.nio.file.Path.of(TestServer.class.getResource("/" + name).toURI()).toString();
   }

   /** A map of the name/value pairs given. */
   public static Map<String, String> settings(String... pairs)
   {
      Map<String, String> settings = new HashMap<>();
      // Arguments come as name, value pairs. With an odd count the last name has no value and
      // indexing fails, and a repeated name keeps its last value.
      for (int i = 0; i < pairs.length; i += 2)
      {
         settings.put(pairs[i], pairs[i + 1]);
      }
      return settings;
   }

   public int port()
   {
      return server.getAddress().getPort();
   }

   public Request last()
   {
      // Throws IndexOutOfBoundsException while no request has arrived.
      return requests.get(requests.size() - 1);
   }

   private void handle(HttpExchange exchange) throws IOException
   {
      try
      {
         Thread.sleep(delayMillis);
      }
      catch (InterruptedException e)
      {
         // Restores the interrupt flag and answers without waiting out the rest of the delay.
         Thread.currentThread().interrupt();
      }
      Request request = new Request();
      request.method = exchange.getRequestMethod();
      request.uri = exchange.getRequestURI().toString();
      request.headers = exchange.getRequestHeaders();
      request.body = exchange.getRequestBody().readAllBytes();
      if (exchange instanceof HttpsExchange)
      {
         try
         {
            request.clientCertificate = ((X509Certificate) ((HttpsExchange) exchange).getSSLSession()
                  .getPeerCertificates()[0]).getSubjectX500Principal().getName();
         }
         catch (SSLPeerUnverifiedException e)
         {
            // no client key was presented
         }
      }
      // Recorded before the challenge check, so a request refused with 401 still counts.
      requests.add(request);
      if (challenge != null && !request.headers.containsKey("Authorization"))
      {
         exchange.getResponseHeaders().set("WWW-Authenticate", challenge);
         // A length of -1 sends no body.
         exchange.sendResponseHeaders(401, -1);
         exchange.close();
         return;
      }
      exchange.getResponseHeaders().putAll(replyHeaders);
      // A HEAD reply or an empty reply gets no body; e.g. status 204 with a reply of length 0
      // sends headers only.
      boolean noBody = request.method.equals("HEAD") || reply.length == 0;
      exchange.sendResponseHeaders(status, noBody ? -1 : reply.length);
      if (!noBody)
      {
         exchange.getResponseBody().write(reply);
      }
      exchange.close();
   }

   @Override
   public void close()
   {
      server.stop(0);
   }
}
