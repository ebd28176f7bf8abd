package de.lanritro.integration.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the integration server's class of the same name: stream helpers.
 */
public final class StreamUtil
{
   private StreamUtil()
   {
   }

   public static byte[] readToArray(InputStream in) throws IOException
   {
      return in.readAllBytes();
   }
}
