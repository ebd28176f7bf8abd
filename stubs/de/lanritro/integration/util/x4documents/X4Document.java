package de.lanritro.integration.util.x4documents;

import de.lanritro.integration.util.dom4j.DOM4jUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;

/**
 * Stand-in for the integration server's class of the same name: a document passed between
 * actions, held as bytes with their encoding and MIME type.
 */
public class X4Document
{
   private final byte[] content;

   private final String encoding;

   private String mimeType;

   X4Document(byte[] content, String encoding, String mimeType)
   {
      this.content = content;
      this.encoding = encoding;
      this.mimeType = mimeType;
   }

   public byte[] getAsByteArray()
   {
      return content.clone();
   }

   public InputStream getAsInputStream()
   {
      return new ByteArrayInputStream(content);
   }

   public Document getAsDocument() throws DocumentException
   {
      return DOM4jUtils.readDocument(getAsInputStream());
   }

   public String getEncoding()
   {
      return encoding;
   }

   public String getMimeType()
   {
      return mimeType;
   }

   public void setMimeType(String mimeType)
   {
      this.mimeType = mimeType;
   }
}
