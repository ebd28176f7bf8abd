/*
 * Registers a web-service adapter whose single operation no longer sets any response header: it
 * only logs an error telling callers to use the meta xml structure and returns the input document
 * unchanged.
 */
package de.lanritro.integration.adapter.outputParameter;

import de.lanritro.integration.adapter.SystemAdapter;
import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.core.BaseAdapter;
import de.lanritro.integration.util.x4documents.X4Document;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SystemAdapter
@AdapterDescription(
		displayName = "HTTP(S) Output Parameter",
		description = "Returns values as HTTP(S) response header elements (when used in web-service context). Can be used multiple times from one or more processes.",
		category = "Web Services", 
		version = "1.0.0")
public class OutputParameter extends BaseAdapter
{
	private static final Logger LOGGER = LoggerFactory.getLogger(OutputParameter.class);

	@AdapterOperation(name = "SetOutputParameter")
	public X4Document doSetOutputParameter(X4Document input)
	{
		LOGGER.error("the OutputParameter Adapter is not working any more, please use the meta xml structure instead to set headers. This adapter will be removed in a future release");
		// Returning the same document lets processes that still call this operation continue, with
		// no header being set.
		return input;
	}

}
