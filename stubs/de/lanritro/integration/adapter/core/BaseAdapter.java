package de.lanritro.integration.adapter.core;

/**
 * Stand-in for the integration server's class of the same name: an adapter without settings that
 * keeps the status it was initialised with.
 */
public abstract class BaseAdapter implements Adapter
{
   private Status status;

   @Override
   public void init(Status status, long actionId) throws AdapterException
   {
      this.status = status;
   }

   @Override
   public void cleanup() throws AdapterException
   {
   }

   @Override
   public Object getConfigurationBean()
   {
      return null;
   }

   public Status getStatus()
   {
      return status;
   }
}
