/*
 * Checks how ConfigurationBean turns the headers setting and the parts setting into Header and
 * PartDescriptor objects, using only its setters and getters.
 */
package de.lanritro.integration.adapter.httpadapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.lanritro.integration.adapter.httpadapter.headers.parameterparser.Header;
import de.lanritro.integration.adapter.httpadapter.multipart.parameterparser.PartDescriptor;

import org.junit.jupiter.api.Test;

class SettingsParserTest
{
   /**
    * Each header becomes "name|value" on its own line, so a whole parse compares as one string,
    * and no headers gives "".
    */
   private static String headers(String setting)
   {
      ConfigurationBean bean = new ConfigurationBean();
      bean.setHeaders(setting);
      StringBuilder sb = new StringBuilder();
      for (Header header : bean.getHeaders())
      {
         sb.append(header.getName()).append('|').append(header.getValue()).append('\n');
      }
      return sb.toString();
   }

   @Test
   void headersAreQuotedValuesWithEscapesSeparatedBySemicolons()
   {
      assertEquals("SOAPAction|urn:x\n", headers("SOAPAction=\"urn:x\""));
      // Spaces around names, "=" and ";" are ignored; inside quotes, backslash-quote gives a quote
      // and a double backslash gives one backslash, while backslash-n stays as the two characters;
      // empty quotes give an empty value.
      assertEquals("A|x y\nB-2|say \"hi\" \\ \\n\nC|\n", headers(" A = \"x y\" ;B-2=\"say \\\"hi\\\" \\\\ \\n\"; C=\"\""));
      assertEquals("", headers("  "));
   }

   @Test
   void aMalformedHeaderIsSkippedAndAnUnreadableSettingFails()
   {
      // An unquoted value or a missing "=" drops just that header, yet "A=urn:x" or an unclosed
      // quote makes the whole setting fail.
      assertEquals("B|2\n", headers("A=unquoted;B=\"2\""));
      assertEquals("B|2\n", headers("A \"1\";B=\"2\""));
      assertThrows(RuntimeException.class, () -> headers("A=urn:x"));
      assertThrows(RuntimeException.class, () -> headers("A=\"open"));
   }

   @Test
   void partsNameContextIdPartIdFileAndOptionallyTypeAndCharset()
   {
      ConfigurationBean bean = new ConfigurationBean();
      // A colon inside a quoted file name stays part of it, and spaces around ";" are allowed;
      // type and charset left out read as null, and a null setting gives no parts.
      bean.setParts("\"d1\":\"f1\":\"a:b.xml\" ; \"d2\":\"f2\":\"c.txt\":\"text/plain\":\"UTF-8\"");
      PartDescriptor[] parts = bean.getParts();
      assertEquals(2, parts.length);
      assertEquals("[d1,f1,a:b.xml,null,null]", parts[0].toString().replaceAll(".*\\[", "["));
      assertEquals("[d2,f2,c.txt,text/plain,UTF-8]", parts[1].toString().replaceAll(".*\\[", "["));
      bean.setParts(null);
      assertEquals(0, bean.getParts().length);
   }
}
