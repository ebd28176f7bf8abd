package de.lanritro.integration.adapter.annotations;

/**
 * Stand-in for the integration server's class of the same name: how an adapter is listed.
 */
public @interface AdapterDescription
{
   String displayName();

   String category();

   String description();

   Class<?> configurationBeanClass() default Object.class;

   String version();
}
