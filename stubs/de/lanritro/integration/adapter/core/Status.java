package de.lanritro.integration.adapter.core;

/**
 * Stand-in for the integration server's class of the same name: the status code an action ends
 * with. 0 is OK, -1 an error; adapters may set any other code.
 */
public class Status
{
   public static final int OK = 0;

   public static final int ERROR = -1;

   private int status = OK;

   public void setStatus(int status)
   {
      this.status = status;
   }

   public void setOk()
   {
      status = OK;
   }

   public void setError()
   {
      status = ERROR;
   }

   public int getStatus()
   {
      return status;
   }
}
