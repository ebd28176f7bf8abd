package de.lanritro.integration.adapter.httpadapter.impl;

import de.lanritro.integration.adapter.httpadapter.headers.parameterparser.Header;
import de.lanritro.integration.adapter.httpadapter.util.ArrayCopyUtil;

/**
 * Contains http method execution result.
 */
public class Response {
	private final Header[] _headers;
	private final int _httpResultCode;
	private final byte[] _content;
	
	/**
     * @param httpResultCode
     * @param headers
     * @param content
	 */
	protected Response(int httpResultCode, Header[] headers, byte[] content){
		// Arrays pass through ArrayCopyUtil both here and in the getters, so changes to one side
		// need the same on the other.
		_headers = ArrayCopyUtil.prepareHeadersCopy(headers);
		_content = ArrayCopyUtil.prepareContentCopy(content);
		_httpResultCode=httpResultCode;
	}
	
	/**
	 * http response content.
	 * @return copy of the content bytes.
	 */
	public byte[] getContent(){
		return ArrayCopyUtil.prepareContentCopy(_content);
	}

	/**
	 * Response headers.
	 * @return array of headers.
	 */
	public Header[] getHeaders(){
		return  ArrayCopyUtil.prepareHeadersCopy(this._headers);
	}
	
	/**
	 * HTTP Result Code.
	 * @return HTTP Result Code
	 */
	public int getHttpResultCode(){
		return _httpResultCode;
	}
}
