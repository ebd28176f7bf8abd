package de.lanritro.integration.util.x4documents;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.dom4j.Document;

/**
 * Stand-in for the integration server's class of the same name: creates documents.
 */
public final class X4DocumentFactory
{
   private X4DocumentFactory()
   {
   }

   public static X4Document createX4Document(byte[] content, String encoding, String mimeType)
   {
      return new X4Document(content, encoding, mimeType);
   }

   public static X4Document createX4Document(InputStream in, String encoding, String mimeType) throws IOException
   {
      return createX4Document(in.readAllBytes(), encoding, mimeType);
   }

   /** The text in the given encoding, UTF-8 when none is given. */
   public static X4Document createX4Document(String text, String encoding, String mimeType)
   {
      Charset charset = (encoding == null) ? StandardCharsets.UTF_8 : Charset.forName(encoding);
      return createX4Document(text.getBytes(charset), charset.name(), mimeType);
   }

   /** The serialized XML, in the document's own encoding or UTF-8. */
   public static X4Document createX4Document(Document doc)
   {
      String encoding = (doc.getXMLEncoding() == null) ? "UTF-8" : doc.getXMLEncoding();
      return createX4Document(doc.asXML(), encoding, "text/xml");
   }

   /** The exception's text as a plain text document. */
   public static X4Document createX4Document(Throwable t)
   {
      return createX4Document(t.toString(), "UTF-8", "text/plain");
   }
}
