/*
 * Holds one file to attach to a multipart request. Name and bytes are fixed at construction, while
 * encoding, MIME type and part id are set afterwards and stay null until then.
 */
package de.lanritro.integration.adapter.httpadapter.impl;

/**
 * One file part of a multipart request: file name, content, encoding, MIME type and part id.
 */
public class Part {
	private final String fileName;
	/**
	 * Kept and returned as the same array, so a caller's changes to it show through.
	 */
	private final byte[] content;
	private String encoding;
	private String mimeType;
	private String partId;

	public Part(String fileName, byte[] content){
		this.fileName = fileName;
		this.content = content;
	}

	public String getFileName() {
		return fileName;
	}

	public byte[] getContent() {
		return content;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getPartId() {
		return partId;
	}

	public void setPartId(String partId) {
		this.partId = partId;
	}
}
