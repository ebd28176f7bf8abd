/*
 * Checks that SetOutputParameter hands back an output equal to its input document and ends with
 * status 0, using no settings at all.
 */
package de.lanritro.integration.adapter.outputParameter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.lanritro.integration.server.AdapterRunner;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.util.Map;

import org.junit.jupiter.api.Test;

class OutputParameterTest
{
   @Test
   void setOutputParameterHandsTheInputBack() throws Exception
   {
      X4Document input = X4DocumentFactory.createX4Document("<a/>", "UTF-8", "text/xml");
      AdapterRunner.Result result = AdapterRunner.run(new OutputParameter(), "SetOutputParameter", input, Map.of());
      assertEquals(input, result.output);
      assertEquals(0, result.status);
   }
}
