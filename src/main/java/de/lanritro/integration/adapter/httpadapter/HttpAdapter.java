/*
 * Sends HTTP requests configured by one ConfigurationBean and turns each response into an
 * X4Document for the calling process. Each request method opens a new HttpInteraction through
 * HttpInteractionFactory and sends the request. It returns either the raw body, typed from the
 * response's Content-Type, or, when the bean's toXML flag is set, an XML envelope holding the
 * status, the headers and a base64 body. XML input marked with a useMTOM processing instruction
 * goes out as an MTOM multipart/related message, and replies whose Content-Type mentions xop are
 * folded back into one XML document with inline base64. Failures do not propagate: they are
 * logged, flagged on the Status from init, and returned as a document holding the exception text,
 * so init must run before any request method.
 */
package de.lanritro.integration.adapter.httpadapter;

import com.Ostermiller.util.Base64;

import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.ProcessContext;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.adapter.httpadapter.headers.StatusMap;
import de.lanritro.integration.adapter.httpadapter.headers.parameterparser.Header;
import de.lanritro.integration.adapter.httpadapter.impl.HttpConnectionParameters;
import de.lanritro.integration.adapter.httpadapter.impl.HttpInteraction;
import de.lanritro.integration.adapter.httpadapter.impl.HttpInteractionFactory;
import de.lanritro.integration.adapter.httpadapter.impl.Part;
import de.lanritro.integration.adapter.httpadapter.impl.Response;
import de.lanritro.integration.adapter.httpadapter.multipart.parameterparser.PartDescriptor;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.StreamUtil;
import de.lanritro.integration.util.XML10Support;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.MimeTypeUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.servlet.ServletException;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.ProcessingInstruction;
import org.dom4j.QName;
import org.dom4j.XPath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresLicense(
        violationReaction = Reaction.Log)

public class HttpAdapter implements Adapter
{
    /**
     * Charset assumed for a response body whose Content-Type names no charset.
     */
    public final static String DEFAULT_ENCODING = "ISO-8859-1";
	public final static Logger LOGGER = LoggerFactory.getLogger(HttpAdapter.class);

    /**
     * Set by init; the catch block of every request method marks it as errored.
     */
    private Status status;
    /**
     * Holds only the most recent connection, because each request method overwrites it; cleanup
     * shuts down only that one.
     */
    private HttpInteraction interaction;
    /**
     * One bean per adapter instance; getConfigurationBean hands out this same object, so settings
     * made on it apply to every later request.
     */
    private final ConfigurationBean bean = new ConfigurationBean();

    @Override
    public void init(Status status, long actionId) throws AdapterException
    {
        this.status = status;
    }

    /**
     * The mime type is the Content-Type text before the first ';' and the encoding is the value
     * after "charset=". Example: "text/xml; charset=UTF-8" gives mime text/xml and encoding UTF-8;
     * with no Content-Type header the body becomes text/plain in ISO-8859-1.
     */
    private static X4Document toX4Document(Response response)
    {
        String encoding = DEFAULT_ENCODING; //default
        String mimeType = "text/plain"; //default
        Header[] headers = response.getHeaders();

        for (Header header : headers)
        {
            if (header.getName().equalsIgnoreCase("Content-Type"))
            {
                String contentType = header.getValue();
                LOGGER.debug("Content-Type: " + contentType);


                int endpos = contentType.indexOf(';');
                if (endpos < 0)
                   endpos = contentType.length();

                mimeType = contentType.substring(0, endpos);


                // The test is > 0, so a Content-Type value that begins with the word charset is
                // not searched; the +8 below skips the seven letters of charset and the equals
                // sign.
                if (contentType.indexOf("charset") > 0)
                {
                    int charsetpos = contentType.indexOf("charset");
                    endpos = contentType.indexOf(';', charsetpos);
                    if (endpos <= charsetpos)
                       endpos = contentType.length();
                    encoding = contentType.substring(charsetpos + 8, endpos).trim();
                    // Stops at the first Content-Type that carries a charset; one without a
                    // charset lets the loop go on, so a later Content-Type header can still
                    // replace the mime type.
                    break;
                }

            }
        }

        LOGGER.debug("Encoding: " + encoding);
        LOGGER.debug("mime type: " + mimeType);

        return X4DocumentFactory.createX4Document(response.getContent(), encoding, mimeType);
    }

    /**
     * Builds one part per descriptor, in order, with bytes taken from the X4Document stored in
     * ProcessContext under the descriptor's context id. A charset or mime type given in the
     * descriptor wins over the document's own, and the file-part id becomes the part's id.
     */
    private static Part[] toRequestBody(PartDescriptor[] descriptors)
    {
        if (descriptors == null)
           return new Part[0];

        Part[] bodies = new Part[descriptors.length];

        for (int i = 0; i < descriptors.length; i++)
        {
            X4Document doc = (X4Document)ProcessContext.get(descriptors[i].getCtxId());
            LOGGER.debug(descriptors[i].toString());
            LOGGER.debug("Doc: " + doc);

            bodies[i] = new Part(descriptors[i].getFileName(),
                    doc.getAsByteArray());

            if (descriptors[i].getCharset() == null)
            {
                bodies[i].setEncoding(doc.getEncoding());
            }
            else
            {
                bodies[i].setEncoding(descriptors[i].getCharset());
            }

            if (descriptors[i].getMimeType() == null)
            {
                bodies[i].setMimeType(doc.getMimeType());
            }
            else
            {
                bodies[i].setMimeType(descriptors[i].getMimeType());
            }

            bodies[i].setPartId(descriptors[i].getFilePartId());
        }

        return bodies;
    }

    /**
     * Encoding and mime type are taken from the original input before any MTOM rewrite; for an
     * MTOM request the multipart type travels separately in headerCT, while these two still
     * describe the source document.
     */
    public X4Document doPost(X4Document input)
    {
        X4Document inputDoc = input;
        String headerCT = null;

        try
        {

            HttpConnectionParameters params = bean.toHttpConnectionParameters();
            String encoding = inputDoc.getEncoding();
            String mimeType = inputDoc.getMimeType();

            // A blank mime type is passed on as null rather than as an empty string.
            if (mimeType == null || mimeType.trim().length() <= 0)
            {
               mimeType = null;
            }

            // Connects before the MTOM work, so the interaction field is already set and cleanup
            // can shut it down even if encoding fails below.
            interaction = HttpInteractionFactory.connect(params, bean);

            if (MimeTypeUtils.isXML(mimeType))
            {
               Document doc = inputDoc.getAsDocument();
               // The useMTOM instruction's presence alone switches MTOM on; its text is not read.
               ProcessingInstruction pi = doc.processingInstruction("useMTOM");
               if (pi != null)
               {
                   String rootID = "root:" + UUID.randomUUID();
                   String boundary = "uuid:" + UUID.randomUUID();
                   // The start parameter names the root part's Content-Id, which encodeMTOM writes
                   // first; the boundary must match the one given to encodeMTOM.
                   headerCT = "multipart/related;start=\"<" + rootID + ">\";type=\"application/xop+xml\";boundary=\"" + boundary + "\";start-info=\"text/xml\"";

                   // Removed so that the marker instruction is not serialized into the root part.
                   doc.remove(pi);
                   // The multipart body is ASCII part headers plus binary content, which is why
                   // the replacement document is US-ASCII with the xop type.
                   inputDoc = X4DocumentFactory.createX4Document(HttpAdapter.encodeMTOM(doc, rootID, boundary), "US-ASCII", "application/xop+xml");
               }
            }

            Response response = interaction.post(headerCT, inputDoc.getAsByteArray(), encoding, mimeType);

            Header[] headers = response.getHeaders();
            // Empty default so that the contains check below still works when the response has no
            // Content-Type.
            String contentType = "";
            for (Header header : headers)
            {
                if (header.getName().equalsIgnoreCase("Content-Type"))
                {
                    contentType = header.getValue();
                    break;
                }
            }

            try
            {
                // Any Content-Type that mentions xop is treated as an MTOM reply; its attachments
                // are folded back into the root document before either output form is built.
                if (contentType.contains("xop"))
                {
                    Document soap = decodeMTOM(response, contentType);
                    if (bean.isToXML())
                    {
                        return toXML(response, soap);
                    }
                    else
                    {
                        return X4DocumentFactory.createX4Document(soap);
                    }
                }
                else
                {
                    if (bean.isToXML())
                    {
                        return toXML(response, null);
                    }
                    else
                    {
                        return toX4Document(response);
                    }
                }
            }
            catch (Exception e)
            {
                // The wrapper is caught by the outer catch below, so these failures also end in
                // the error document, showing the ServletException wrapper.
                throw new ServletException(e);
            }

        }
        catch (Exception e)
        {
            // The returned document carries the exception text as UTF-8 with no mime type, and the
            // status flag lets the caller tell it apart from a real response.
            LogHelper.generalError(e);
            status.setError();
            return X4DocumentFactory.createX4Document(e.toString(),
                    "UTF-8", null);
        }
    }

    /**
     * Follows doPost step for step, except that it sends with interaction.put.
     */
    public X4Document doPut(X4Document input)
    {
        X4Document inputDoc = input;
        String headerCT = null;

        try
        {

            HttpConnectionParameters params = bean.toHttpConnectionParameters();
            String encoding = inputDoc.getEncoding();
            String mimeType = inputDoc.getMimeType();

            if (mimeType == null || mimeType.trim().length() <= 0)
            {
               mimeType = null;
            }

            interaction = HttpInteractionFactory.connect(params, bean);

            if (MimeTypeUtils.isXML(mimeType))
            {
               Document doc = inputDoc.getAsDocument();
               ProcessingInstruction pi = doc.processingInstruction("useMTOM");
               if (pi != null)
               {
                   String rootID = "root:" + UUID.randomUUID();
                   String boundary = "uuid:" + UUID.randomUUID();
                   headerCT = "multipart/related;start=\"<" + rootID + ">\";type=\"application/xop+xml\";boundary=\"" + boundary + "\";start-info=\"text/xml\"";

                   doc.remove(pi);
                   inputDoc = X4DocumentFactory.createX4Document(HttpAdapter.encodeMTOM(doc, rootID, boundary), "US-ASCII", "application/xop+xml");
               }
            }

            Response response = interaction.put(headerCT, inputDoc.getAsByteArray(), encoding, mimeType);

            Header[] headers = response.getHeaders();
            String contentType = "";
            for (Header header : headers)
            {
                if (header.getName().equalsIgnoreCase("Content-Type"))
                {
                    contentType = header.getValue();
                    break;
                }
            }

            try
            {
                if (contentType.contains("xop"))
                {
                    Document soap = decodeMTOM(response, contentType);
                    if (bean.isToXML())
                    {
                        return toXML(response, soap);
                    }
                    else
                    {
                        return X4DocumentFactory.createX4Document(soap);
                    }
                }
                else
                {
                    if (bean.isToXML())
                    {
                        return toXML(response, null);
                    }
                    else
                    {
                        return toX4Document(response);
                    }
                }
            }
            catch (Exception e)
            {
                throw new ServletException(e);
            }

        }
        catch (Exception e)
        {
            LogHelper.generalError(e);
            status.setError();
            return X4DocumentFactory.createX4Document(e.toString(),
                    "UTF-8", null);
        }
    }

    /**
     * The input document is not used; the request comes entirely from the bean's settings.
     */
    public X4Document doGet(X4Document doc)
    {
        try
        {
            interaction = HttpInteractionFactory.connect(bean.toHttpConnectionParameters(), bean);

            if (bean.isToXML())
            {
                Response response = interaction.get();
                return toXML(response, null);
            }
            else
            {
                return toX4Document(interaction.get());
            }

        }
        catch (Exception e)
        {
            LogHelper.generalError(e);
            status.setError();
            return X4DocumentFactory.createX4Document(e.toString(),
                    "UTF-8", null);
        }
    }

    /**
     * Like doGet, but sends a DELETE; the input document is not used.
     */
    public X4Document doDelete(X4Document doc)
    {
        try
        {
            interaction = HttpInteractionFactory.connect(bean.toHttpConnectionParameters(), bean);

            if (bean.isToXML())
            {
                Response response = interaction.delete();
                return toXML(response, null);
            }
            else
            {
                return toX4Document(interaction.delete());
            }

        }
        catch (Exception e)
        {
            LogHelper.generalError(e);
            status.setError();
            return X4DocumentFactory.createX4Document(e.toString(),
                    "UTF-8", null);
        }
    }


    /**
     * The input document is ignored; the parts come from the bean's parts text and from documents
     * already stored in ProcessContext.
     */
    public X4Document doMultipartPost(X4Document doc)
    {
        try
        {
            HttpConnectionParameters conn = bean.toHttpConnectionParameters();
            interaction = HttpInteractionFactory.connect(conn, bean);

            if (bean.isToXML())
            {
                Response response = interaction.multipost(toRequestBody(bean.getParts()));
                return toXML(response, null);
            }
            else
            {
                return toX4Document(interaction.multipost(toRequestBody(
                        bean.getParts())));
            }

        }
        catch (Exception e)
        {
            LogHelper.generalError(e);
            status.setError();
            return X4DocumentFactory.createX4Document(e.toString(),
                    "UTF-8", null);
        }
    }

    @Override
    public Object getConfigurationBean()
    {
        // Returns the live bean, not a copy, so changes made to it reach later requests.
        return bean;
    }

    public void cleanup() throws AdapterException
    {
        // Does nothing when no request has been made yet.
        if (interaction != null)
            interaction.shutdown();
    }

    /**
     * Builds a document root with HTTPstatus (the code, plus the reason looked up in StatusMap by
     * that code), one header element per response header with name and value, and a content
     * element whose text is base64.
     */
    private X4Document toXML(Response response, Document body) throws Exception
    {
        Document doc = DOM4jUtils.createDocumentWithRootElement("document");
        String statuscode = Integer.toString(response.getHttpResultCode());
        Element httpstatus = doc.getRootElement().addElement("HTTPstatus");
        httpstatus.addElement("code").setText(XML10Support.filterToValidXmlString(statuscode));
        httpstatus.addElement("reason").setText(XML10Support.filterToValidXmlString(StatusMap.stmap.get(statuscode)));
        Element headersElement = doc.getRootElement().addElement("headers");
        Header[] headers = response.getHeaders();

        for (Header header:headers)
        {
            Element headerElement = headersElement.addElement("header");
            Element nameElement = headerElement.addElement("name");
            nameElement.setText(XML10Support.filterToValidXmlString(header.getName()));
            Element valueElement = headerElement.addElement("value");
            valueElement.setText(XML10Support.filterToValidXmlString(header.getValue()));
        }
        Element bodyElement = doc.getRootElement().addElement("content");
        bodyElement.addAttribute("encoding", "base64");

        // With a decoded MTOM document, its serialized XML is encoded; otherwise the raw response
        // bytes are.
        if (body == null)
        {
            bodyElement.setText(Base64.encodeToString(response.getContent()));
        }
        else
        {
            bodyElement.setText(Base64.encode(body.asXML()));
        }

        return X4DocumentFactory.createX4Document(doc);
    }

    /**
     * Each element named by an MTOM-xpath instruction whose base64 text decodes to at least the
     * threshold is emptied, given an xop:Include pointing to a new cid, and its bytes are written
     * as a binary attachment part. The output is the root part first, then the attachments, then
     * the closing boundary.
     */
    private final static byte[] encodeMTOM(Document doc, String rootID, String boundary) throws Exception
    {
        ByteArrayOutputStream dataos = new ByteArrayOutputStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try
        {
            // Threshold in decoded bytes, which an MTOM-size instruction may override. Example:
            // with MTOM-size 2048, an element holding 1500 decoded bytes stays inline as base64,
            // while one holding 3000 becomes an attachment.
            int mtomSize = 1024;
            ProcessingInstruction ms = doc.processingInstruction("MTOM-size");

            if (ms != null)
            {
               if (ms.getText() != null)
               {
                  String size = ms.getText().trim();
                  if (!size.isEmpty())
                     mtomSize = Integer.parseInt(size);
               }
            }

            // Removed so the size instruction does not appear in the serialized root part.
            doc.remove(ms);

            // Selected by XPath: dom4j's Document.processingInstructions(target) adds each match to the
            // document while it iterates and fails.
            List<?> pis = doc.selectNodes("/processing-instruction('MTOM-xpath')");
            Iterator<?> it = pis.iterator();

            while (it.hasNext())
            {
                ProcessingInstruction pi = (ProcessingInstruction) it.next();
                String xpath = pi.getText();

                doc.remove(pi);

                // The instruction's text is an XPath that must select an element holding base64
                // text.
                Element e = (Element) doc.selectSingleNode(xpath);
                byte[] data = Base64.decodeToBytes(e.getText());

                // Smaller payloads keep their base64 text inside the XML and produce no
                // attachment.
                if (data.length >= mtomSize)
                {
                    e.setText("");

                    String cid = UUID.randomUUID().toString();
                    // The element's mimeType attribute becomes the attachment's Content-Type, or
                    // application/octet-stream when it is absent or empty.
                    String mimeType = e.attributeValue("mimeType");

                    Namespace ns = new Namespace("xop", "http://www.w3.org/2004/08/xop/include");
                    QName qname = new QName("Include", ns);
                    Element incl = e.addElement(qname);
                    incl.addAttribute("href", "cid:" + cid);

                    if (mimeType == null || mimeType.length() == 0)
                        mimeType = "application/octet-stream";

                    String meta = "--" + boundary + "\r\n";
                    meta += "Content-Id: <" + cid + ">\r\n";
                    meta += "Content-Type: " + mimeType + "\r\n";
                    meta += "Content-Transfer-Encoding: binary\r\n\r\n";

                    // Attachments collect in a separate buffer because the root XML must be
                    // written first, and it is final only after every element has been rewritten.
                    dataos.write(meta.getBytes("US-ASCII"));
                    dataos.write(data);
                    dataos.write("\r\n".getBytes("US-ASCII"));
                }
            }

            doc.removeProcessingInstruction("MTOM-xpath");

            String meta = "--" + boundary + "\r\n";
            meta += "Content-Id: <" + rootID + ">\r\n";
            // The part's charset and the bytes written below both use the document's declared XML
            // encoding, so the two agree.
            meta += "Content-Type: application/xop+xml;charset=" + doc.getXMLEncoding() + ";type=\"text/xml\"\r\n";
            meta += "Content-Transfer-Encoding: binary\r\n\r\n";

            bos.write(meta.getBytes("US-ASCII"));
            bos.write(doc.asXML().getBytes(doc.getXMLEncoding()));
            bos.write("\r\n".getBytes("US-ASCII"));
            bos.write(dataos.toByteArray());

            // Closing delimiter: the boundary followed by two dashes.
            String endBoundary = "--" + boundary + "--\r\n";
            bos.write(endBoundary.getBytes("US-ASCII"));

            return bos.toByteArray();
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            try
            {
                dataos.close();
            }
            catch (Exception ign)
            {} //ignore

            try
            {
                bos.close();
            }
            catch (Exception ign)
            {} //ignore

        }
    }

    /**
     * Undoes encodeMTOM for a response. The body is parsed as multipart using the response's
     * Content-Type, the first body part is read as the root XML, and each xop:Include with a
     * non-empty href is replaced by the base64 text of the part it references.
     */
    private final static Document decodeMTOM(Response response, String contentType) throws Exception
    {
        try
        {
            ByteArrayDataSource bds = new ByteArrayDataSource(response.getContent(), contentType);
            MimeMultipart mm = new MimeMultipart(bds);
            Document doc;

            try (InputStream is = mm.getBodyPart(0).getInputStream())
            {
               doc = DOM4jUtils.readDocument(is);
            }

            XPath xpath = doc.createXPath("//xop:Include[@href != '']");
            Map<String, String> nsMap = new HashMap<>();

            nsMap.put("xop", "http://www.w3.org/2004/08/xop/include");
            xpath.setNamespaceURIs(nsMap);

            List<?> nodes = xpath.selectNodes(doc);
            Iterator<?> it = nodes.iterator();

            while (it.hasNext())
            {
                Element e = (Element) it.next();
                // substring(4) drops the "cid:" prefix, and the part is looked up by its
                // Content-ID in angle brackets; for example, href cid:abc finds the part with
                // Content-ID <abc>.
                String cid = e.attributeValue("href").substring(4);
                byte[] ba;

                try (InputStream s = mm.getBodyPart("<" + cid + ">").getInputStream())
                {
                   ba = StreamUtil.readToArray(s);
                }

                Element p = e.getParent();
                // The include element is removed and its parent's text is set to the base64 data,
                // the inline form that encodeMTOM started from.
                p.remove(e);
                p.setText(Base64.encodeToString(ba));
            }

            return doc;
        }
        catch (Exception e)
        {
            throw e;
        }

    }
}
