/*
 * Thin wrappers over dom4j: the add helpers write nothing for null values and route ints and
 * booleans through addTextElement, while getSafeText turns a null element into an empty string.
 */
package de.lanritro.integration.util.dom4j;

import de.lanritro.integration.util.X4XMLReaderFactory;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Stand-in for the integration server's class of the same name: dom4j helpers. The add methods
 * write nothing for a null value, and getText gives null for a missing child.
 */
public final class DOM4jUtils
{
   private DOM4jUtils()
   {
   }

   public static Document createDocumentWithRootElement(String name)
   {
      Document doc = DocumentHelper.createDocument();
      doc.addElement(name);
      return doc;
   }

   public static Document readDocument(InputStream in) throws DocumentException
   {
      return X4XMLReaderFactory.createSAXReader().read(in);
   }

   public static List<Element> elements(Element parent, String name)
   {
      return parent.elements(name);
   }

   public static String getText(Element parent, String name)
   {
      Element child = parent.element(name);
      return (child == null) ? null : child.getText();
   }

   public static String getSafeText(Element element)
   {
      return (element == null) ? "" : element.getText();
   }

   public static void addTextElement(Element parent, String name, Object value)
   {
      if (value != null)
      {
         parent.addElement(name).setText(value.toString());
      }
   }

   public static void addIntegerElement(Element parent, String name, int value)
   {
      addTextElement(parent, name, value);
   }

   public static void addBooleanElement(Element parent, String name, boolean value)
   {
      addTextElement(parent, name, value);
   }

   public static void addDateElement(Element parent, String name, Date value, SimpleDateFormat format)
   {
      if (value != null)
      {
         addTextElement(parent, name, format.format(value));
      }
   }

   public static void addTextAtttribute(Element element, String name, String value)
   {
      if (value != null)
      {
         element.addAttribute(name, value);
      }
   }
}
