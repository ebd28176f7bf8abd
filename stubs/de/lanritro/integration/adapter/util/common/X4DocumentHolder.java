package de.lanritro.integration.adapter.util.common;

import de.lanritro.integration.util.x4documents.X4Document;

/**
 * Stand-in for the integration server's class of the same name: holds a document handed back.
 */
public class X4DocumentHolder
{
   private X4Document document;

   public void setDocument(X4Document document)
   {
      this.document = document;
   }

   public X4Document getDocument()
   {
      return document;
   }
}
