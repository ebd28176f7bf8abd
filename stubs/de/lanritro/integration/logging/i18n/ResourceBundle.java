package de.lanritro.integration.logging.i18n;

/**
 * Stand-in for the integration server's class of the same name: the messages of a bundle named
 * by its resource path.
 */
public final class ResourceBundle
{
   private final java.util.ResourceBundle bundle;

   private ResourceBundle(java.util.ResourceBundle bundle)
   {
      this.bundle = bundle;
   }

   public static ResourceBundle getInstance(String name)
   {
      return new ResourceBundle(java.util.ResourceBundle.getBundle(name.replace('/', '.')));
   }

   public String getString(String key)
   {
      return bundle.getString(key);
   }
}
