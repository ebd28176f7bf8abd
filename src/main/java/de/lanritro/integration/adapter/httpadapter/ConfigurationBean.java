/*
 * Holds the HTTP adapter's settings, mostly as strings, and turns them into the forms the request
 * code needs. Numeric settings arrive as strings and are parsed only when non-blank, so the
 * defaults (port 80, proxy port 8080, timeout 0) survive empty input. Header and multipart-part
 * specifications are kept as raw text and parsed again on every call to getHeaders and getParts.
 * toHttpConnectionParameters gathers headers, credentials, proxy and timeout into one
 * HttpConnectionParameters. The NTLM and preemptive flags are strings that count as true only for
 * a case-insensitive "true".
 */
package de.lanritro.integration.adapter.httpadapter;

import de.lanritro.integration.adapter.httpadapter.headers.parameterparser.Header;
import de.lanritro.integration.adapter.httpadapter.headers.parameterparser.ParserFacade;
import de.lanritro.integration.adapter.httpadapter.impl.HttpConnectionParameters;
import de.lanritro.integration.adapter.httpadapter.multipart.parameterparser.PartDescriptor;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ConfigurationBean
{
    private String host;
    private int port = 80;
    private String pxHost;
    private int pxPort = 8080;
    private String login;
    private String pwd;
    private String preemptiveAuth;
    private String pxLogin;
    private String pxPwd;
    private String pxNTLMDomain;
    private String pxNTLMhost;
    private String pxUseNTLM;
    private String nTLMDomain;
    private String nTLMhost;
    private String useNTLM;
    private String headers;
    private String parts;
    /**
     * Empty by default, so getDocumentPath returns the bare document name until a path is set.
     */
    private String remoteFilePath = "";
    private String documentname;
    private boolean toXML;
    private int timeout;
    private String keystorePath;
    private String keystorePassword;

    public String getKeystorePassword()
    {
        return keystorePassword;
    }

    public void setKeystorePassword(String keystorePassword)
    {
        this.keystorePassword = keystorePassword;
    }

    public String getKeystorePath()
    {
        return keystorePath;
    }

    public void setKeystorePath(String keystorePath)
    {
        this.keystorePath = keystorePath;
    }


    /**
     * Joins path and name with exactly one slash: "dir" or "dir/" with "a.xml" both give
     * "dir/a.xml", and a null or empty path gives just "a.xml".
     */
    public String getDocumentPath()
    {
        if (remoteFilePath == null || remoteFilePath.length() == 0)
            return documentname;
        else
        if (remoteFilePath.endsWith("/"))
            return remoteFilePath + documentname;
        else
            return remoteFilePath + "/" + documentname;
    }

    public String getHost()
    {
        while (host.endsWith("/"))
            host = host.substring(0, host.length() - 1);

        return host;
    }

    public Header[] getHeaders()
    {
        // Null or blank header text yields an empty array; otherwise the text goes to the shared
        // ParserFacade, and a read failure surfaces as an unchecked RuntimeException so callers
        // need no IOException handling.
        if (headers != null && headers.trim().length() > 0)
        {
            try
            {
                return ParserFacade.getInstance().parse(
                        new StringReader(headers));
            }
            catch (IOException ioex)
            {
                throw new RuntimeException(ioex);
            }
        }
        else
        {
            return new Header[0];
        }
    }

    /**
     * Converts this ConfigurationBean into a HttpConnectionParameters object.
     */
    public HttpConnectionParameters toHttpConnectionParameters()
    {
        // A fresh object on each call; the bean itself goes to the constructor, and the headers
        // are re-parsed from their text every time.
        HttpConnectionParameters conn = new HttpConnectionParameters(this);
        conn.setHeaders(getHeaders());
        conn.setTimeout(timeout);
        conn.setLogin(login);
        conn.setPassword(pwd);
        conn.setPxHost(pxHost);
        conn.setPxPort(pxPort);
        conn.setProxyLogin(pxLogin);
        conn.setProxyPwd(pxPwd);
        return conn;
    }


    /**
     * Writes the same field as setDocumentname further down.
     */
    public void setDocumentName(String documentname) {this.documentname = documentname;}
    public void setHeaders(String headers) {this.headers = headers;}
    public void setHost(String host) {this.host = host;}
    public void setLogin(String login) {this.login = login;}
    public void setParts(String parts) {this.parts = parts;}
    /**
     * Null or blank input keeps the default of 80, and non-numeric text throws
     * NumberFormatException from Integer.parseInt; setPxPort and setTimeout follow the same rule.
     */
    public void setPort(String port) {if (port != null && port.trim().length()>0) this.port = Integer.parseInt(port);}
    public void setPwd(String pwd) {this.pwd = pwd;}
    public void setPxHost(String pxHost) {this.pxHost = pxHost;}
    public void setPxLogin(String pxLogin) {this.pxLogin = pxLogin;}
    public void setPxPort(String pxPort) {if (pxPort != null && pxPort.trim().length()>0) this.pxPort = Integer.parseInt(pxPort);}
    public void setPxPwd(String pxPwd) {this.pxPwd = pxPwd;}
    public void setRemoteFilePath(String remoteFilePath) {this.remoteFilePath = remoteFilePath;}
    public void setTimeout(String timeout) {if (timeout != null && timeout.trim().length()>0) this.timeout = Integer.parseInt(timeout);}

    /**
     * Converts "XX" : "YY" ; "AA" : "BB" into a PartDescriptor array.
     */
    public PartDescriptor[] getParts()
    {
        // Each ';'-separated entry is read by position: quoted context id, colon, quoted file-part
        // id, colon, quoted file name, then an optional colon with mime type and an optional colon
        // with charset. Example: "A":"B":"f.txt":text/plain:UTF-8 gives ctxId A, filePartId B,
        // fileName f.txt, mimeType text/plain, charset UTF-8.
        if (parts != null && parts.trim().length() > 0)
        {
            List<PartDescriptor> partsList = new ArrayList<PartDescriptor>();
            StringTokenizer partsTokens = new StringTokenizer(parts, ";", false);
            while (partsTokens.hasMoreTokens())
            {
                String part = partsTokens.nextToken().trim();
                PartDescriptor descr = new PartDescriptor();
                int start = 0;
                // The first two fields must each be followed by a colon; without one, indexOf
                // returns -1 and substring throws StringIndexOutOfBoundsException.
                int end = part.indexOf(':');
                descr.setCtxId(removeQuotation(part.substring(start, end)));
                start = end + 1;
                end = part.indexOf(':', start);
                descr.setFilePartId(removeQuotation(part.substring(start, end)));
                // Skips the colon and the opening quote, so the file name must be double-quoted
                // and its closing quote ends it. Trace: in "A":"B":"f.txt" the second colon is at
                // index 7, start becomes 9, the closing quote is at 14, and the name is f.txt.
                start = end + 2;
                end = part.indexOf('\"', start);
                descr.setFileName(removeQuotation(part.substring(start, end)));

                // Reset to null so that a missing mime type or charset lets toRequestBody fall
                // back to the stored document's own values.
                descr.setMimeType(null);
                descr.setCharset(null);
                // Skips the closing quote and the colon after it; if nothing follows, the entry
                // has no mime type.
                start = end + 2;

                if (start < part.length())
                {
                    end = part.indexOf(':', start);
                    // With no further colon, the rest of the entry is the mime type, and start
                    // then passes the length, so no charset is read.
                    if (end < 0)
                        end = part.length();
                    descr.setMimeType(removeQuotation(part.substring(start, end)));
                }
                start = end + 1;
                if (start < part.length())
                {
                    descr.setCharset(removeQuotation(part.substring(start)));
                }

                partsList.add(descr);
            }

            return partsList.toArray(new PartDescriptor[partsList.size()]);

        }
        else
        {
            return new PartDescriptor[0];
        }

    }

    /**
     * Strips the outer quotes only when the segment begins with a quote, so a segment with a
     * leading space keeps its quotes. Segments shorter than two characters are trimmed, and blank
     * results become null. Example: "\"text\"" gives text, and "\"\"" gives null.
     */
    private String removeQuotation(String s)
    {
        if (s == null)
           return null;

        String x = s;

        if (s.trim().length() < 2)
           x = s.trim();

        if (s.startsWith("\""))
           x = s.trim().substring(1,s.length()-1);

        if (x.trim().length() == 0)
           return null;

        return x;
    }


    public boolean isToXML() {return toXML;}
    public void setToXML(boolean toXML) {this.toXML = toXML;}
    public String getPxNTLMDomain(){return pxNTLMDomain;}
    public void setPxNTLMDomain(String pxNTLMDomain){this.pxNTLMDomain = pxNTLMDomain;}
    public String getPxNTLMhost(){return pxNTLMhost;}
    public void setPxNTLMhost(String pxNTLMhost){this.pxNTLMhost = pxNTLMhost;}
    public String getPxUseNTLM(){return pxUseNTLM;}

    public boolean isPxUseNTLM(){
        // Case-insensitive match on "true"; null or any other value gives false, and isUseNTLM
        // applies the same rule.
        if (pxUseNTLM != null && pxUseNTLM.equalsIgnoreCase("true"))
            return true;
        else
            return false;
    }

    public void setPxUseNTLM(String pxUseNTLM){this.pxUseNTLM = pxUseNTLM;}
    public String getNTLMDomain(){return nTLMDomain;}
    public void setNTLMDomain(String nTLMDomain){this.nTLMDomain = nTLMDomain;}
    public String getNTLMhost(){return nTLMhost;}
    public void setNTLMhost(String nTLMhost){this.nTLMhost = nTLMhost;}
    public String getUseNTLM(){return useNTLM;}

    public boolean isUseNTLM(){
        if (useNTLM != null && useNTLM.equalsIgnoreCase("true"))
            return true;
        else
            return false;
    }

    public void setUseNTLM(String useNTLM){this.useNTLM = useNTLM;}
    public String getDocumentname(){return documentname;}
    public void setDocumentname(String documentname){this.documentname = documentname;}
    public int getPort() {return port;}
    public int getPxPort() {return pxPort;}
    public int getTimeout() {return timeout;}
    public String getLogin(){return login;}
    public String getPwd(){return pwd;}
    public String getPxHost(){return pxHost;}
    public String getPxLogin(){return pxLogin;}
    public String getPxPwd(){return pxPwd;}
    public String getRemoteFilePath(){return remoteFilePath;}
    public void setPreemptiveAuth(String preemptiveAuth){this.preemptiveAuth=preemptiveAuth;}
    public String getPreemptiveAuth(){return preemptiveAuth;}
    /**
     * Boolean.parseBoolean applies the same rule as isUseNTLM: only a case-insensitive "true"
     * gives true, and null gives false.
     */
    public boolean isPreemptiveAuth(){return Boolean.parseBoolean(preemptiveAuth);}
}
