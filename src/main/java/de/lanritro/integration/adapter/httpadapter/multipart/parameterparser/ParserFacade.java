/*
 * Turns a text description of file parts into PartDescriptor objects by running a SimpleLexer over
 * the input and a SimpleParser over its tokens, reached through one shared instance.
 */
package de.lanritro.integration.adapter.httpadapter.multipart.parameterparser;

import antlr.TokenStreamException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class ParserFacade {
    private static ParserFacade _instance=new ParserFacade();
    
    private ParserFacade(){
    }
    
    public static ParserFacade getInstance(){
        return _instance;
    }
    
    /**
     * A new lexer and parser are built on every call, so the shared instance holds no parse state.
     * Grammar mismatches are handled inside the parser; only token stream failures arrive here,
     * and they are rethrown as IOException.
     */
    public PartDescriptor[] parse(Reader reader) throws IOException{
        if (reader==null)throw new NullPointerException("reader can't be null.");
        SimpleLexer lexer = new SimpleLexer(reader);
        SimpleParser parser;
        try {
            parser = new SimpleParser(lexer);
            parser.parts();
            return parser.getPartDescriptors();
        } catch (TokenStreamException tsex) {
            tsex.printStackTrace();
            throw new IOException(tsex.getMessage() + "[" + tsex.getMessage() + "]");
        }
    }
    public PartDescriptor[] parse(InputStream is) throws IOException{
        if (is==null)throw new NullPointerException("is can't be null.");
        // The stream is decoded with the platform default charset, since none is given.
        return parse(new InputStreamReader(is));
    }
}
