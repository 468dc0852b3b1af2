package com.alvotro.internal.argo.stat;

import com.alvotro.argo.stat.IArgoStat;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Activator implementation for the OSGi bundle.
 * 
 */
public class Activator implements BundleActivator {

	/** The registration of the stat service */
	private ServiceRegistration<?> reg;

	/* 
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext bundleContext) throws Exception {
		reg = bundleContext.registerService(IArgoStat.class.getName(), new ArgoStatImpl(), null);
	}

	/* 
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext bundleContext) throws Exception {
		if (reg != null) reg.unregister();
	}
}
