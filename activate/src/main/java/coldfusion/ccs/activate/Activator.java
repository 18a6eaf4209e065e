/*
 * Implements OSGi's bundle lifecycle callbacks, which the framework calls with start on activation
 * and stop on shutdown.
 */
package coldfusion.ccs.activate;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * An OSGi bundle activator.
 */
 public class Activator implements BundleActivator
 {
     /** The service registration handle. */
     private ServiceRegistration serviceReg;
 	 
 	 /**
 	  * Returning normally lets activation finish; a thrown exception fails the bundle start.
 	  */
 	 @Override
     public void start(BundleContext context)
     {

     }

    /**
     * The framework calls this once when the bundle stops.
     */
    @Override
    public void stop(BundleContext context)
    {
    }
 }
