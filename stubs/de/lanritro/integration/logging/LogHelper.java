package de.lanritro.integration.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the integration server's class of the same name: logs failures in one form.
 */
public final class LogHelper
{
   private static final Logger LOGGER = LoggerFactory.getLogger(LogHelper.class);

   private LogHelper()
   {
   }

   public static void generalError(Throwable t)
   {
      LOGGER.error("Action " + MDC.getActionLabel() + " failed: " + t, t);
   }
}
