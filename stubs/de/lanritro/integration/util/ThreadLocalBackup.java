package de.lanritro.integration.util;

import de.lanritro.integration.logging.MDC;

/**
 * Stand-in for the integration server's class of the same name: saves the current thread's
 * context class loader and action label, so that they can be restored after a library call that
 * may change them.
 */
public class ThreadLocalBackup
{
   private final ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();

   private final String actionLabel = MDC.getActionLabel();

   public void restoreBackup()
   {
      Thread.currentThread().setContextClassLoader(contextClassLoader);
      MDC.setActionLabel(actionLabel);
   }
}
