/*
 * Fixed integer codes, one per token kind, such as EQ, SEP, ID and WS.
 */
package de.lanritro.integration.adapter.httpadapter.headers.parameterparser;

public interface SimpleLexerTokenTypes {
	int EOF = 1;
	int NULL_TREE_LOOKAHEAD = 3;
	int EQ = 4;
	int SEP = 5;
	int ID = 6;
	int QUOT = 7;
	int VALUE = 8;
	int ESCAPE = 9;
	int WS = 10;
}
