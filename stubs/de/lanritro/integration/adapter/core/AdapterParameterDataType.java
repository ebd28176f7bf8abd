package de.lanritro.integration.adapter.core;

/**
 * Stand-in for the integration server's class of the same name: the type of a setting.
 */
public enum AdapterParameterDataType
{
   STRING, BOOLEAN
}
