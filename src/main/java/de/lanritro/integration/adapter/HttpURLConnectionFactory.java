/*
 * Opens an HttpURLConnection to the given URL and returns it only when the server answers 200; any
 * other status disconnects it first. The throw for a bad status sits inside the try, so the catch
 * wraps it too, and every failure reaches the caller as an X4ConfigurationException around the
 * original.
 */
package de.lanritro.integration.adapter;

import de.lanritro.Copyright;
import de.lanritro.integration.util.config.X4ConfigurationException;

import java.net.HttpURLConnection;
import java.net.URL;

@Copyright("Copyright by Example Corp. All rights reserved.")
public class HttpURLConnectionFactory
{

   public static HttpURLConnection createConnection(String url) throws X4ConfigurationException
   {
      HttpURLConnection connection = null;
      try
      {
         URL u = new URL(url);
         connection = (HttpURLConnection) u.openConnection();
         int responseCode = connection.getResponseCode();
         if (responseCode != HttpURLConnection.HTTP_OK)
         {
            connection.disconnect();
            throw new X4ConfigurationException("Connection to: " + url + " failed with response code: " + responseCode);
         }
         else
         {
            return connection;
         }
      }
      catch (Exception e)
      {
         throw new X4ConfigurationException(e);
      }

   }
}
