/*
 * Written by constant name as the state attribute of converted values.
 */
package de.lanritro.integration.adapter.url;

public enum UrlEncodingState
{
	encoded, decoded;
}
