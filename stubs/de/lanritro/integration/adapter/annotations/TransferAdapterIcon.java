package de.lanritro.integration.adapter.annotations;

/**
 * Stand-in for the integration server's class of the same name: shows the adapter with the
 * transfer icon.
 */
public @interface TransferAdapterIcon
{
}
