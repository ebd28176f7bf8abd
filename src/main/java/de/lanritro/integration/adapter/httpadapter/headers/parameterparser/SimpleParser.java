package de.lanritro.integration.adapter.httpadapter.headers.parameterparser;

import antlr.LLkParser;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.collections.impl.BitSet;

import java.util.List;
import java.util.Vector;

public class SimpleParser extends LLkParser implements SimpleLexerTokenTypes
 {

    /**
     * Headers are appended in input order as each complete header is matched.
     */
    private final List<Header> headers = new Vector<Header>();

    /**
     * Returns a new array on each call, which is empty when no header matched.
     */
    public Header[] getHeaders(){
        return headers.toArray(new Header[headers.size()]);
    }

protected SimpleParser(TokenStream lexer, int k) {
  super(lexer,k);
  tokenNames = TOKEN_NAMES;
}

public SimpleParser(TokenStream lexer) {
  this(lexer,1);
}

	/**
	 * Matches ID EQ VALUE. A header is added only after all three have matched; on a mismatch
	 * nothing is added and input is skipped up to a token in TOKENSET_0.
	 */
	public final void header() throws TokenStreamException {
		
		Token  name = null;
		Token  value = null;
		
		try {      // for error handling
			name = LT(1);
			match(ID);
			match(EQ);
			value = LT(1);
			match(VALUE);
			
			headers.add(new Header(name.getText(), value.getText()));
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(ex,TOKENSET_0);
		}
	}
	
	/**
	 * Matches one or more headers separated by SEP, followed by end of input.
	 */
	public final void headers() throws TokenStreamException {
		
		try {      // for error handling
			header();
			{
			_loop3:
			do {
				if ((LA(1)==SEP)) {
					match(SEP);
					header();
				}
				else {
					break _loop3;
				}
				
			} while (true);
			}
			match(Token.EOF_TYPE);
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(ex,TOKENSET_1);
		}
	}
	
	
	/**
	 * Indexed by token type, so the order must follow SimpleLexerTokenTypes.
	 */
	public static final String[] TOKEN_NAMES = {
		"<0>",
		"EOF",
		"<2>",
		"NULL_TREE_LOOKAHEAD",
		"EQ",
		"SEP",
		"ID",
		"QUOT",
		"VALUE",
		"ESCAPE",
		"WS"
	};
	
	private static final long[] mk_tokenSet_0() {
		long[] data = { 34L, 0L};
		return data;
	}
	public static final BitSet TOKENSET_0 = new BitSet(mk_tokenSet_0());
	private static final long[] mk_tokenSet_1() {
		long[] data = { 2L, 0L};
		return data;
	}
	public static final BitSet TOKENSET_1 = new BitSet(mk_tokenSet_1());
	
}
