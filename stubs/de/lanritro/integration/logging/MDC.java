package de.lanritro.integration.logging;

/**
 * Stand-in for the integration server's class of the same name: the label of the action that the
 * current thread runs.
 */
public final class MDC
{
   private static final ThreadLocal<String> ACTION_LABEL = new ThreadLocal<>();

   private MDC()
   {
   }

   public static String getActionLabel()
   {
      return ACTION_LABEL.get();
   }

   public static void setActionLabel(String label)
   {
      ACTION_LABEL.set(label);
   }
}
