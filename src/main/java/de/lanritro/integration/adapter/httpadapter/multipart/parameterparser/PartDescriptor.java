package de.lanritro.integration.adapter.httpadapter.multipart.parameterparser;

/**
 * Five text fields describing one part. Each starts as an empty string, so an unset field reads ""
 * instead of null. The setters still accept null.
 */
public class PartDescriptor{
    private String ctxId="";
    private String filePartId="";
    private String fileName="";
    private String mimeType="";
    private String charset="";

    /**
     * The setter order does not matter because each setter writes only its own field.
     */
    public static PartDescriptor create(String ctxId, String filePartId, String fileName, String mimeType, String charset){
        PartDescriptor partDescriptor = new PartDescriptor();
        partDescriptor.setCharset(charset);
        partDescriptor.setCtxId(ctxId);
        partDescriptor.setFileName(fileName);
        partDescriptor.setFilePartId(filePartId);
        partDescriptor.setMimeType(mimeType);
        return partDescriptor;
    }
    /**
     * @return the charset
     */
    public String getCharset() {
        return charset;
    }

    /**
     * @param charset the charset to set
     */
    public void setCharset(String charset) {
        this.charset = charset;
    }

    /**
     * @return the ctxId
     */
    public String getCtxId() {
        return ctxId;
    }

    /**
     * @param ctxId the ctxId to set
     */
    public void setCtxId(String ctxId) {
        this.ctxId = ctxId;
    }

    /**
     * @return the fileName
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * @param fileName the fileName to set
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * @return the filePartId
     */
    public String getFilePartId() {
        return filePartId;
    }

    /**
     * @param filePartId the filePartId to set
     */
    public void setFilePartId(String filePartId) {
        this.filePartId = filePartId;
    }

    /**
     * @return the mimeType
     */
    public String getMimeType() {
        return mimeType;
    }

    /**
     * @param mimeType the mimeType to set
     */
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
    
    /**
     * Fields are listed in declaration order without escaping, e.g.
     * "…PartDescriptor[c1,p2,a.txt,text/plain,UTF-8]". A comma inside a value makes the output
     * ambiguous.
     */
    public String toString(){
        return getClass().getName() + "[" + ctxId + "," + filePartId+","
                + fileName + "," + mimeType + "," + charset + "]";
    }
}
