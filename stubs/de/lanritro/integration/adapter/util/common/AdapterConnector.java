package de.lanritro.integration.adapter.util.common;

import java.io.Serializable;

/**
 * Stand-in for the integration server's class of the same name: the class the server loads, which
 * registers the transfer adapter class that does the work.
 */
public abstract class AdapterConnector implements Serializable
{
   private static final long serialVersionUID = 1L;

   private Class<? extends Adapter> adapterClass;

   protected void setAdapterClass(Class<? extends Adapter> adapterClass)
   {
      this.adapterClass = adapterClass;
   }

   public Class<? extends Adapter> getAdapterClass()
   {
      return adapterClass;
   }
}
