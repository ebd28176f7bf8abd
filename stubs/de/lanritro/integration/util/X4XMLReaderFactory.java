package de.lanritro.integration.util;

import org.dom4j.io.SAXReader;

/**
 * Stand-in for the integration server's class of the same name: creates the XML readers.
 */
public final class X4XMLReaderFactory
{
   private X4XMLReaderFactory()
   {
   }

   public static SAXReader createSAXReader()
   {
      return new SAXReader();
   }
}
