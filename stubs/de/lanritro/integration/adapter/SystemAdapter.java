package de.lanritro.integration.adapter;

/**
 * Stand-in for the integration server's class of the same name: marks an adapter that the server
 * itself provides.
 */
public @interface SystemAdapter
{
}
