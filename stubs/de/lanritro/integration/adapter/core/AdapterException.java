package de.lanritro.integration.adapter.core;

/**
 * Stand-in for the integration server's class of the same name: a failure of an adapter's life
 * cycle.
 */
public class AdapterException extends Exception
{
   private static final long serialVersionUID = 1L;
}
