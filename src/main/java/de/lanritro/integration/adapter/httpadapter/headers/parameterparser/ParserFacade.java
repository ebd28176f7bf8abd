package de.lanritro.integration.adapter.httpadapter.headers.parameterparser;

import antlr.TokenStreamException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * One shared instance is enough because it keeps no state; each parse call builds its own lexer
 * and parser.
 */
public class ParserFacade {
	private static ParserFacade _instance = new ParserFacade();

	/**
	 * Private constructor, use {@link #getInstance()}.
	 */
	private ParserFacade(){
	}

	/**
	 * Returns singleton. 
	 * @return singleton
	 */
	public static ParserFacade getInstance(){
		return _instance;
	}
	
	/**
	 * Parses headers from reader.
	 * @param reader with headers.
	 * @return array with headers
	 * @throws java.io.IOException
	 */
	public Header[] parse(Reader reader) throws IOException{
		if (reader==null){
			throw new NullPointerException("reader can't be null.");
		}
		SimpleLexer lexer = new SimpleLexer(reader);
		try {
			SimpleParser parser = new SimpleParser(lexer);
			parser.headers();
			return parser.getHeaders();
		} catch (TokenStreamException tsex){
			tsex.printStackTrace();
			// Token stream errors reach callers as IOException, so parse declares one checked
			// exception.
			throw new IOException(tsex.getMessage()+"["+tsex.getMessage()+"]");
		}
	}

	/**
	 * Parses headers from inputstream.
	 * @param is with headers
	 * @return array with headers.
	 * @throws java.io.IOException
	 */
	public Header[] parse(InputStream is) throws IOException{
		if (is==null){
			throw new NullPointerException("is can't be null.");
		}
		// No charset is given, so the reader decodes with the platform default charset.
		return parse(new InputStreamReader(is));
	}

}
