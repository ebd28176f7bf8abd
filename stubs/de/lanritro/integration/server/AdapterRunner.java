package de.lanritro.integration.server;

import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.ProcessContext;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.adapter.util.common.Action;
import de.lanritro.integration.adapter.util.common.AdapterConnector;
import de.lanritro.integration.adapter.util.common.StatusHolder;
import de.lanritro.integration.logging.MDC;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the integration server, and the start of this project: runs one operation of an
 * adapter the way the server does.
 *
 * <pre>
 * AdapterRunner adapterClass operation [inputFile] [name=value ...] [ctx:id=file ...]
 * </pre>
 *
 * name=value goes to the adapter's configuration bean (or, for a connector such as XrouteHTTP, to
 * the parameters of connect); ctx:id=file puts that file into the process context under id.
 */
public final class AdapterRunner
{
   private static final Logger LOGGER = LoggerFactory.getLogger(AdapterRunner.class);

   /** What one run gave: the operation's result and the status it ended with. */
   public static final class Result
   {
      public final Object output;

      public final int status;

      Result(Object output, int status)
      {
         this.output = output;
         this.status = status;
      }
   }

   private AdapterRunner()
   {
   }

   public static void main(String[] args) throws Exception
   {
      if (args.length < 2)
      {
         System.err.println("usage: AdapterRunner adapterClass operation [inputFile] [name=value ...] [ctx:id=file ...]");
         System.exit(2);
      }
      X4Document input = null;
      Map<String, String> settings = new LinkedHashMap<>();
      for (int i = 2; i < args.length; i++)
      {
         int eq = args[i].indexOf('=');
         if (args[i].startsWith("ctx:") && (eq > 0))
         {
            ProcessContext.put(args[i].substring(4, eq), readDocument(Path.of(args[i].substring(eq + 1))));
         }
         else if (eq > 0)
         {
            settings.put(args[i].substring(0, eq), args[i].substring(eq + 1));
         }
         else
         {
            input = readDocument(Path.of(args[i]));
         }
      }
      Result result = run(Class.forName(args[0]).getDeclaredConstructor().newInstance(), args[1], input, settings);
      System.out.println(toText(result.output));
      System.out.println("status: " + result.status);
   }

   /** A file as a document, UTF-8, with the MIME type its name suggests. */
   public static X4Document readDocument(Path file) throws Exception
   {
      String mimeType = URLConnection.guessContentTypeFromName(file.getFileName().toString());
      return X4DocumentFactory.createX4Document(Files.readAllBytes(file), "UTF-8",
                                                (mimeType == null) ? "application/octet-stream" : mimeType);
   }

   /** Runs the operation on a new adapter or connector, with the input and settings given. */
   public static Result run(Object adapter, String operation, X4Document input, Map<String, String> settings)
   throws Exception
   {
      RequiresLicense licence = adapter.getClass().getAnnotation(RequiresLicense.class);
      if (licence != null)
      {
         // There is no licence server here, so the licence always counts as missing.
         LOGGER.warn("No licence for " + adapter.getClass().getName() + ". Reaction: " + licence.violationReaction());
      }
      MDC.setActionLabel(adapter.getClass().getSimpleName() + "." + operation);
      if (adapter instanceof AdapterConnector)
      {
         return runConnector((AdapterConnector) adapter, operation, input, settings);
      }
      return runAdapter((Adapter) adapter, operation, input, settings);
   }

   private static Result runAdapter(Adapter adapter, String operation, X4Document input, Map<String, String> settings)
   throws Exception
   {
      Status status = new Status();
      adapter.init(status, 1L);
      configure(adapter.getConfigurationBean(), settings);
      Method method = findOperation(adapter.getClass(), operation);
      Object argument = input;
      Class<?> type = method.getParameterTypes()[0];
      if (type.isAnnotationPresent(XmlRootElement.class))
      {
         argument = JAXBContext.newInstance(type).createUnmarshaller().unmarshal(input.getAsInputStream());
      }
      try
      {
         return new Result(method.invoke(adapter, argument), status.getStatus());
      }
      catch (InvocationTargetException e)
      {
         throw (e.getCause() instanceof Exception) ? (Exception) e.getCause() : e;
      }
      finally
      {
         try
         {
            adapter.cleanup();
         }
         catch (Exception e)
         {
            LOGGER.warn("Cleanup of " + adapter.getClass().getName() + " failed", e);
         }
      }
   }

   private static Result runConnector(AdapterConnector connector, String operation, X4Document input,
                                      Map<String, String> settings) throws Exception
   {
      boolean send = "send".equalsIgnoreCase(operation);
      if (!send && !"receive".equalsIgnoreCase(operation))
      {
         throw new IllegalArgumentException("A connector runs send or receive, not " + operation);
      }
      StatusHolder status = new StatusHolder();
      de.lanritro.integration.adapter.util.common.Adapter adapter = connector.getAdapterClass()
            .getDeclaredConstructor().newInstance();
      adapter.connect(send ? Action.SEND : Action.RECEIVE, new HashMap<>(settings), status);
      X4Document output = null;
      try
      {
         if (status.getStatus() >= 0)
         {
            output = send ? adapter.send(input, status) : adapter.receive(status);
         }
      }
      finally
      {
         adapter.disconnect();
      }
      return new Result(output, status.getStatus());
   }

   /** Sets each name=value through the bean's setter of that name, ignoring case. */
   private static void configure(Object bean, Map<String, String> settings) throws Exception
   {
      for (Map.Entry<String, String> setting : settings.entrySet())
      {
         Method setter = null;
         for (Method m : (bean == null) ? new Method[0] : bean.getClass().getMethods())
         {
            Class<?>[] types = m.getParameterTypes();
            if (m.getName().equalsIgnoreCase("set" + setting.getKey()) && (types.length == 1)
                && ((types[0] == String.class) || (types[0] == int.class) || (types[0] == boolean.class)))
            {
               setter = m;
            }
         }
         if (setter == null)
         {
            throw new IllegalArgumentException("Unknown setting: " + setting.getKey());
         }
         Class<?> type = setter.getParameterTypes()[0];
         String value = setting.getValue();
         setter.invoke(bean, (type == int.class) ? Integer.valueOf(value.trim())
                             : (type == boolean.class) ? Boolean.valueOf(value.trim()) : value);
      }
   }

   /** The method whose @AdapterOperation has that name, else the method "do" + name. */
   private static Method findOperation(Class<?> type, String operation) throws NoSuchMethodException
   {
      for (Method m : type.getMethods())
      {
         AdapterOperation op = m.getAnnotation(AdapterOperation.class);
         if ((op != null) && op.name().equals(operation))
         {
            return m;
         }
      }
      for (Method m : type.getMethods())
      {
         if (m.getName().equals("do" + operation) && (m.getParameterCount() == 1))
         {
            return m;
         }
      }
      throw new NoSuchMethodException(type.getName() + " has no operation " + operation);
   }

   /** A document's text in its encoding, a JAXB result marshalled. */
   public static String toText(Object output) throws Exception
   {
      if (output instanceof X4Document)
      {
         X4Document doc = (X4Document) output;
         return new String(doc.getAsByteArray(), (doc.getEncoding() == null) ? "UTF-8" : doc.getEncoding());
      }
      if ((output != null) && output.getClass().isAnnotationPresent(XmlRootElement.class))
      {
         StringWriter writer = new StringWriter();
         Marshaller marshaller = JAXBContext.newInstance(output.getClass()).createMarshaller();
         marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
         marshaller.marshal(output, writer);
         return writer.toString();
      }
      return String.valueOf(output);
   }
}
