/*
 * Integer token codes shared by the lexer and the parser's match calls.
 */
package de.lanritro.integration.adapter.httpadapter.multipart.parameterparser;

public interface SimpleLexerTokenTypes {
    int EOF = 1;
    int NULL_TREE_LOOKAHEAD = 3;
    int FIELDSEP = 4;
    int SEP = 5;
    int QUOT = 6;
    int VALUE = 7;
    int ESCAPE = 8;
    int WS = 9;
}
