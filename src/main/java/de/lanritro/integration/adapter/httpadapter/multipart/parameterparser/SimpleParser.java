/*
 * Recognizes a list of parts separated by SEP tokens, where each part is five VALUE tokens
 * separated by FIELDSEP, and builds one PartDescriptor per part. parts() is the entry rule: it
 * calls part() once, calls it again after each SEP, and then requires end of input. Each part that
 * matches strips the quotes from its five token texts and appends a descriptor to a list.
 * getPartDescriptors() returns that list as an array once parsing ends.
 */
package de.lanritro.integration.adapter.httpadapter.multipart.parameterparser;

import antlr.LLkParser;
import antlr.ParserSharedInputState;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenBuffer;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.collections.impl.BitSet;

import java.util.List;
import java.util.Vector;

public class SimpleParser extends LLkParser implements SimpleLexerTokenTypes
 {

    /**
     * Filled by part() in input order, and never cleared between calls to parts().
     */
    private final List<PartDescriptor> parts = new Vector<PartDescriptor>();
    
    /**
     * Trims, then removes at most one leading and one trailing double quote. For example, '
     * "a.txt" ' becomes a.txt, a lone quote becomes empty, and null becomes empty. Inner quotes
     * are kept.
     */
    private static String withoutQuotation(String s){
        if (s==null)return "";
        s=s.trim();
        if (s.startsWith("\"")){
            s=s.substring(1, s.length());
        }
        if (s.endsWith("\"")){
            s=s.substring(0, s.length()-1);
        }
        return s;
    }
        
    public PartDescriptor[] getPartDescriptors(){
        return parts.toArray(new PartDescriptor[parts.size()]);
    }
protected SimpleParser(TokenBuffer tokenBuf, int k) {
  super(tokenBuf,k);
  tokenNames = TOKEN_NAMES;
}

public SimpleParser(TokenBuffer tokenBuf) {
  this(tokenBuf,1);
}

protected SimpleParser(TokenStream lexer, int k) {
  super(lexer,k);
  tokenNames = TOKEN_NAMES;
}

public SimpleParser(TokenStream lexer) {
  this(lexer,1);
}

public SimpleParser(ParserSharedInputState state) {
  super(state,1);
  tokenNames = TOKEN_NAMES;
}

	public final void part() throws TokenStreamException {
		
		Token  ctxId = null;
		Token  filePartId = null;
		Token  fileName = null;
		Token  mimeType = null;
		Token  charset = null;
		
		try {      // for error handling
			ctxId = LT(1);
			match(VALUE);
			match(FIELDSEP);
			filePartId = LT(1);
			match(VALUE);
			match(FIELDSEP);
			fileName = LT(1);
			match(VALUE);
			match(FIELDSEP);
			mimeType = LT(1);
			match(VALUE);
			match(FIELDSEP);
			charset = LT(1);
			match(VALUE);
                        
                        // Only reached when all five VALUE tokens and four FIELDSEP tokens
                        // matched, so a partly matching part adds nothing.
                        parts.add(PartDescriptor.create(withoutQuotation(ctxId.getText()),
                             withoutQuotation(filePartId.getText()), 
                             withoutQuotation(fileName.getText()), 
                             withoutQuotation(mimeType.getText()),
                             withoutQuotation(charset.getText())));
		}
		catch (RecognitionException ex) {
			// The error is reported and tokens are skipped up to one in TOKENSET_0, so the part is
			// dropped and parsing goes on.
			reportError(ex);
			recover(ex,TOKENSET_0);
		}
	}
	
	public final void parts() throws TokenStreamException {
		
		
		try {      // for error handling
			part();
			{
			_loop3:
			do {
				// With one token of lookahead, only a SEP continues the list. Any other token ends
				// it and must then be end of input.
				if ((LA(1)==SEP)) {
					match(SEP);
					part();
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
			// The error is reported and tokens are skipped up to one in TOKENSET_1, leaving the
			// descriptors collected so far.
			recover(ex,TOKENSET_1);
		}
	}
	
	
	/**
	 * Indexed by token code, so each name sits at its code's position. For example, VALUE has code
	 * 7 and is the eighth entry.
	 */
	public static final String[] TOKEN_NAMES = {
		"<0>",
		"EOF",
		"<2>",
		"NULL_TREE_LOOKAHEAD",
		"FIELDSEP",
		"SEP",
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
