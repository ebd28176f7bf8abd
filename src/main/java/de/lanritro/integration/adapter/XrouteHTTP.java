/*
 * HTTP(S) connector whose constructor hands the superclass AdapterImpl as the adapter
 * implementation, so all transfer logic lives in that class; it carries the licence annotation
 * with the logging reaction.
 */
package de.lanritro.integration.adapter;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.http.AdapterImpl;
import de.lanritro.integration.adapter.util.common.AdapterConnector;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;

/**
 * Adapter for sending/receiving data using HTTP(S)
 *
 */
@RequiresLicense(violationReaction = Reaction.Log)
@Copyright("Copyright by Example Corp. All rights reserved.")
public class XrouteHTTP extends AdapterConnector
{

   private static final long serialVersionUID = 5232324376370561776L;

   /**
    * Constructor
    */
   public XrouteHTTP()
   {
      super.setAdapterClass(AdapterImpl.class);
   }
}
