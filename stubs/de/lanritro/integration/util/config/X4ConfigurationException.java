package de.lanritro.integration.util.config;

/**
 * Stand-in for the integration server's class of the same name: a configuration cannot be used.
 */
public class X4ConfigurationException extends Exception
{
   private static final long serialVersionUID = 1L;

   public X4ConfigurationException(String message)
   {
      super(message);
   }

   public X4ConfigurationException(Throwable cause)
   {
      super(cause);
   }
}
