/*
 * Holds text passed through the plain URL operations, bound by JAXB to a Text element with the
 * string as its body and the encoding state as an attribute.
 */
package de.lanritro.integration.adapter.url;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

@XmlRootElement(name = "Text")
@XmlAccessorType(XmlAccessType.FIELD)
public class UrlText
{
	@XmlValue
	private String text;

	@XmlAttribute
	private UrlEncodingState state;

	/**
	 * JAXB needs the no-argument constructor to unmarshal input.
	 */
	public UrlText()
	{ }

	public UrlText(String text, UrlEncodingState state)
	{
		this.text = text;
		this.state = state;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String segment)
	{
		this.text = segment;
	}

	public UrlEncodingState getState()
	{
		return state;
	}

	public void setState(UrlEncodingState state)
	{
		this.state = state;
	}
}
