/*
 * Runs each operation of UrlEncodingConverter on a one-element XML document. The run helper
 * demands status 0 and returns the output's text, which shows the converted element text and its
 * state attribute.
 */
package de.lanritro.integration.adapter.url;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.server.AdapterRunner;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.util.Map;

import org.junit.jupiter.api.Test;

class UrlEncodingConverterTest
{
   private static String run(String operation, String input) throws Exception
   {
      AdapterRunner.Result result = AdapterRunner.run(new UrlEncodingConverter(), operation,
            X4DocumentFactory.createX4Document(input, "UTF-8", "text/xml"), Map.of());
      assertEquals(0, result.status);
      return AdapterRunner.toText(result.output);
   }

   @Test
   void eachOperationConvertsAndMarksTheState() throws Exception
   {
      // The plain operations encode and decode form-style, so a space becomes "+" and "/" becomes
      // "%2F"; Encode instead keeps the URL's structure and writes "ü" as its UTF-8 bytes
      // "%C3%BC", and Decode reads "+" back as a space.
      assertEquals("<Text state=\"encoded\">a+b%2Fc</Text>", run("EncodePlain", "<Text>a b/c</Text>"));
      assertEquals("<Text state=\"decoded\">a b/c</Text>", run("DecodePlain", "<Text>a+b%2Fc</Text>"));
      assertEquals("<URL state=\"encoded\">http://h/%C3%BC</URL>", run("Encode", "<URL>http://h/\u00fc</URL>"));
      assertEquals("<URL state=\"decoded\">http://h/\u00fc x</URL>", run("Decode", "<URL>http://h/%C3%BC+x</URL>"));
   }

   @Test
   void encodeWorksComponentByComponent() throws Exception
   {
      // Each part is encoded by its own rule: spaces in the user, path, query and fragment become
      // "%20", never "+", the non-ASCII host turns into its "xn--" form, and the port, "/" inside
      // the query and the escaped "&amp;" stay as they are.
      assertEquals("<URL state=\"encoded\">https://u%20v@xn--bcher-kva.example:8443/a%20b/%C3%BC?q=%C3%BC%20x&amp;r=/#f%20g</URL>",
            run("Encode", "<URL>https://u v@b\u00fccher.example:8443/a b/\u00fc?q=\u00fc x&amp;r=/#f g</URL>"));
   }

   @Test
   void encodeRefusesAUrlThatIsNotAbsolute()
   {
      // A relative URL is not reported through status -1; the exception leaves AdapterRunner.run
      // and fails the call.
      assertThrows(AdapterExecutionException.class, () -> run("Encode", "<URL>/relative/path</URL>"));
   }
}
