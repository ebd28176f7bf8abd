package de.lanritro.integration.adapter.url;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

/**
 * Serialized as a URL element with the URL as content and a state attribute.
 */
@XmlRootElement(name = "URL")
@XmlAccessorType(XmlAccessType.FIELD)
public class UrlElement
{
	@XmlValue
	private String url;

	@XmlAttribute
	private UrlEncodingState state;

	/**
	 * JAXB needs this no-argument constructor to unmarshal.
	 */
	public UrlElement()
	{ }

	public UrlElement(String url, UrlEncodingState state)
	{
		this.url = url;
		this.state = state;
	}

	public String getUrl()
	{
		return url;
	}
}
