package de.lanritro.integration.adapter.core;

/**
 * Stand-in for the integration server's class of the same name: an adapter the server creates,
 * initialises, configures through its bean, runs and cleans up.
 */
public interface Adapter
{
   void init(Status status, long actionId) throws AdapterException;

   void cleanup() throws AdapterException;

   Object getConfigurationBean();
}
