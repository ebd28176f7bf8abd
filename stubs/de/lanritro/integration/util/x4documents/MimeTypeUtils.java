package de.lanritro.integration.util.x4documents;

/**
 * Stand-in for the integration server's class of the same name: MIME type helpers.
 */
public final class MimeTypeUtils
{
   private MimeTypeUtils()
   {
   }

   /** text/xml, application/xml and any type ending in +xml, parameters aside. */
   public static boolean isXML(String mimeType)
   {
      if (mimeType == null)
      {
         return false;
      }
      String type = mimeType.split(";")[0].trim().toLowerCase();
      return type.equals("text/xml") || type.equals("application/xml") || type.endsWith("+xml");
   }
}
