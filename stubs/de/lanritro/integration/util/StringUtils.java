package de.lanritro.integration.util;

/**
 * Stand-in for the integration server's class of the same name: string helpers.
 */
public final class StringUtils
{
   private StringUtils()
   {
   }

   public static boolean isEmptyTrim(String s)
   {
      return s == null || s.trim().isEmpty();
   }
}
