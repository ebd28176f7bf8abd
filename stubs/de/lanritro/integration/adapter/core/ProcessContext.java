package de.lanritro.integration.adapter.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the integration server's class of the same name: the documents of the running
 * process, stored by id.
 */
public final class ProcessContext
{
   private static final Map<String, Object> DOCUMENTS = new ConcurrentHashMap<>();

   private ProcessContext()
   {
   }

   public static Object get(String id)
   {
      return DOCUMENTS.get(id);
   }

   public static void put(String id, Object document)
   {
      DOCUMENTS.put(id, document);
   }
}
