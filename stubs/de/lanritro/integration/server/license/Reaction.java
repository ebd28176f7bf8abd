package de.lanritro.integration.server.license;

/**
 * Stand-in for the integration server's class of the same name: what happens when a licence is
 * missing. Log: a warning is logged and the run goes on.
 */
public enum Reaction
{
   Log
}
