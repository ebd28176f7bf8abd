package de.lanritro.integration.adapter.core;

/**
 * Stand-in for the integration server's class of the same name: an operation failed.
 */
public class AdapterExecutionException extends RuntimeException
{
   private static final long serialVersionUID = 1L;

   public AdapterExecutionException(Throwable cause)
   {
      super(cause);
   }
}
