package de.lanritro.integration.adapter.util.common;

/**
 * Stand-in for the integration server's class of the same name: the action a connector adapter
 * is connected for.
 */
public enum Action
{
   SEND, RECEIVE
}
