package de.lanritro.integration.adapter.httpadapter.util;

import de.lanritro.integration.adapter.httpadapter.headers.parameterparser.Header;

public class ArrayCopyUtil {
    
    /**
     * Create a copy of the <code>content</code>.
     * @param content the content to copy
     * @return a copy of the <code>content</code>.
     */
    public static byte[] prepareContentCopy(byte[] content){
        // A null content throws NullPointerException. An empty array gives an empty copy.
        byte[] tmp=new byte[content.length];
        System.arraycopy(content, 0, tmp, 0, tmp.length);
        return tmp;
    }
    
    /**
     * Create a copy of the <code>headers</code>.
     * @param headers the array of <code>Header</code> to copy
     * @return a copy of the <code>headers</code>.
     */
    public static Header[] prepareHeadersCopy(Header[] headers){
        // Each Header is rebuilt from its name and value, so the copy shares no Header objects
        // with the source. A null element throws NullPointerException.
        Header[] tmp = new Header[headers.length];
        for (int i = 0; i < headers.length; i++) {
            tmp[i] = new Header(headers[i].getName(), headers[i].getValue());
        }
        return tmp;
    }
}
