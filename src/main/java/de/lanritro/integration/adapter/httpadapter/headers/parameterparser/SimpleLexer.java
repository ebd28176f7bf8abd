package de.lanritro.integration.adapter.httpadapter.headers.parameterparser;

import antlr.CommonToken;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;

import java.io.IOException;
import java.io.Reader;

/**
 * Splits a headers setting such as Name="value";Other="x \"y\"" into tokens: ID for a header
 * name, EQ, VALUE for a quoted value (without its quotes; a backslash escapes a quote or a
 * backslash) and SEP. Blanks between tokens are skipped; any other character is an error.
 */
public class SimpleLexer implements TokenStream, SimpleLexerTokenTypes {
	private final Reader reader;
	private int c = -2;

	public SimpleLexer(Reader reader){
		this.reader = reader;
	}

	private int next() throws TokenStreamException {
		try {
			c = reader.read();
			return c;
		} catch (IOException ioex){
			throw new TokenStreamException(ioex.getMessage());
		}
	}

	/**
	 * Header name characters are the token characters of RFC 7230.
	 */
	private static boolean isIdChar(int ch){
		return Character.isLetterOrDigit(ch) || (ch >= 0 && "!#$%&'*+-.^_`|~".indexOf(ch) >= 0);
	}

	public Token nextToken() throws TokenStreamException {
		if (c == -2){
			next();
		}
		while (c == ' ' || c == '\t' || c == '\r' || c == '\n'){
			next();
		}
		switch (c){
		case -1:
			return new CommonToken(Token.EOF_TYPE, "");
		case '=':
			next();
			return new CommonToken(EQ, "=");
		case ';':
			next();
			return new CommonToken(SEP, ";");
		case '"':
			StringBuilder value = new StringBuilder();
			while (next() != '"'){
				if (c == '\\' && next() != '"' && c != '\\'){
					value.append('\\');
				}
				if (c == -1){
					throw new TokenStreamException("unterminated value: \"" + value);
				}
				value.append((char) c);
			}
			next();
			return new CommonToken(VALUE, value.toString());
		default:
			if (!isIdChar(c)){
				throw new TokenStreamException("unexpected character '" + (char) c + "' in headers");
			}
			StringBuilder id = new StringBuilder();
			while (isIdChar(c)){
				id.append((char) c);
				next();
			}
			return new CommonToken(ID, id.toString());
		}
	}
}
