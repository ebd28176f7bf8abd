package de.lanritro;

/**
 * Stand-in for the integration server's class of the same name: the copyright notice of a class.
 */
public @interface Copyright
{
   String value();
}
