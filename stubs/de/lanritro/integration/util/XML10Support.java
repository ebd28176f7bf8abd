package de.lanritro.integration.util;

/**
 * Stand-in for the integration server's class of the same name: keeps text within the characters
 * that XML 1.0 allows.
 */
public final class XML10Support
{
   private XML10Support()
   {
   }

   public static String filterToValidXmlString(String s)
   {
      if (s == null)
      {
         return null;
      }
      StringBuilder sb = new StringBuilder(s.length());
      s.codePoints().filter(c -> c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF)
            || (c >= 0xE000 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0x10FFFF)).forEach(sb::appendCodePoint);
      return sb.toString();
   }
}
