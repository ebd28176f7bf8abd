/*
 * Converts strings to and from URL encoding with UTF-8 through four operations that share one
 * path. A public operation picks a converter and the result state, convertUrl or convertText
 * unwraps the input and rewraps the output, and convert runs the converter and marks the adapter
 * status ok. Whole URLs are encoded component by component, while the plain operations form-encode
 * or decode the entire text.
 */
package de.lanritro.integration.adapter.url;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.ConverterIcon;
import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.adapter.core.BaseAdapter;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;

import java.io.UnsupportedEncodingException;
import java.net.IDN;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

@RequiresLicense(violationReaction = Reaction.Log)
@ConverterIcon
@AdapterDescription(category = "Web Services", displayName = "URL Encoding Converter", description = "Converts a given string into / from URL Encoding", version = "1.1.0")
public class UrlEncodingConverter extends BaseAdapter
{
	@AdapterOperation(name = "Encode")
	public UrlElement encode(UrlElement input)
	{
		return convertUrl(input, this::encodeUrl, UrlEncodingState.encoded);
	}

	@AdapterOperation(name = "Decode")
	public UrlElement decode(UrlElement input)
	{
		return convertUrl(input, URLDecoder::decode, UrlEncodingState.decoded);
	}

	@AdapterOperation(name = "EncodePlain")
	public UrlText encodePlain(UrlText input)
	{
		// Form encoding escapes every reserved character, so "a b&c" becomes "a+b%26c".
		return convertText(input, URLEncoder::encode, UrlEncodingState.encoded);
	}

	@AdapterOperation(name = "DecodePlain")
	public UrlText decodePlain(UrlText input)
	{
		return convertText(input, URLDecoder::decode, UrlEncodingState.decoded);
	}

	private UrlElement convertUrl(UrlElement input, UrlConverter converter, UrlEncodingState state)
	{
		try
		{
			return new UrlElement(convert(input.getUrl(), converter), state);
		}
		catch (UnsupportedEncodingException | URISyntaxException | MalformedURLException e)
		{
			// Checked failures from any converter become the adapter's runtime failure; a
			// malformed escape such as "%zz" makes URLDecoder throw IllegalArgumentException,
			// which is not caught here.
			throw new AdapterExecutionException(e);
		}
	}

	private UrlText convertText(UrlText input, UrlConverter converter, UrlEncodingState state)
	{
		try
		{
			return new UrlText(convert(input.getText(), converter), state);
		}
		catch (UnsupportedEncodingException | URISyntaxException | MalformedURLException e)
		{
			throw new AdapterExecutionException(e);
		}
	}

	private String convert(String toConvert, UrlConverter converter) throws UnsupportedEncodingException, URISyntaxException, MalformedURLException
	{
		// The charset name "UTF-8" selects the String-based URLEncoder and URLDecoder overloads;
		// the status is set ok only after the conversion returns without throwing.
		String convertedUrl = converter.convert(toConvert, StandardCharsets.UTF_8.toString());
		getStatus().setOk();
		return convertedUrl;
	}

	// Encodes the URL component-wise; the host is converted via IDN and the encoding argument is not used.
	private String encodeUrl(String input, String encoding) throws URISyntaxException, MalformedURLException
	{
		URL url = new URL(input);
		URI uri = new URI(url.getProtocol(), url.getUserInfo(), IDN.toASCII(url.getHost()), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
		return uri.toASCIIString();
	}

	@FunctionalInterface
	private static interface UrlConverter
	{
		String convert(String input, String encoding) throws UnsupportedEncodingException, URISyntaxException, MalformedURLException;
	}
}
