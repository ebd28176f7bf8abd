package de.lanritro.integration.adapter.util.common;

import de.lanritro.integration.util.x4documents.X4Document;

import java.util.Map;

/**
 * Stand-in for the integration server's class of the same name: a transfer adapter that is
 * connected with its parameters, then sends or receives documents.
 */
public interface Adapter
{
   void connect(Action action, Map<String, Object> params, StatusHolder status) throws AdapterException;

   X4Document send(X4Document doc, StatusHolder status) throws AdapterException;

   X4Document browse(StatusHolder status) throws AdapterException;

   X4Document receive(StatusHolder status) throws AdapterException;

   void disconnect() throws AdapterException;
}
