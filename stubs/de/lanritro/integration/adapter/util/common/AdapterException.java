package de.lanritro.integration.adapter.util.common;

/**
 * Stand-in for the integration server's class of the same name: a failure of a transfer adapter.
 */
public class AdapterException extends Exception
{
   private static final long serialVersionUID = 1L;
}
