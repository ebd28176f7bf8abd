package de.lanritro.integration.adapter.util.common;

/**
 * Stand-in for the integration server's class of the same name: the status a transfer adapter
 * reports, 1 for success and -1 for failure.
 */
public class StatusHolder
{
   private int status;

   public void setStatus(int status)
   {
      this.status = status;
   }

   public int getStatus()
   {
      return status;
   }
}
