package de.lanritro.integration.adapter.annotations;

import de.lanritro.integration.adapter.core.AdapterParameterDataType;

/**
 * Stand-in for the integration server's class of the same name: describes one setting of a
 * configuration bean.
 */
public @interface AdapterParameter
{
   AdapterParameterDataType dataType();

   String displayName();

   String description();

   boolean optional();

   String defaultValue() default "";
}
