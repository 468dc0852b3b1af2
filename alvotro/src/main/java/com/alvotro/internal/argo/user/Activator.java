package com.alvotro.internal.argo.user;

import com.alvotro.argo.user.IUserContext;

import java.util.Dictionary;
import java.util.Properties;

import javax.sql.DataSource;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Activator implementation for the OSGi bundle.
 * 
 */
public class Activator implements BundleActivator, ServiceListener {

	/** The bundle context. */
	private static BundleContext context;
	
	/** The registration of the user context service */
	private ServiceRegistration<?> reg;
	
	/** The DataSource for Relational DBMS */
	private static DataSource dataSource;
	
	/**
	 * Static so ArgoSubject can reach it without a reference; null before start and after stop.
	 */
	public static BundleContext getContext() {
		return context;
	}
	
	/**
	 * Null until a DataSource is found and again after it unregisters; ArgoSubject checks this
	 * before every query.
	 */
	public static DataSource getDataSource() {
		return dataSource;
	}

	/* 
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext bundleContext) throws Exception {
		// Must be set first, because getContext is used to build the tracker.
		Activator.context = bundleContext;
		
		// Initialize this service to get DataSource instance until it is closed later
		ServiceTracker st =  new ServiceTracker(getContext(),
				DataSource.class.getName(), null);
		// One-shot lookup: the tracker is closed right away, so this gets whatever DataSource
		// exists now, or null.
		st.open();
        dataSource = (DataSource) st.getService();
        st.close();   
        
		// Found or not, we listen to ServiceEvents, so a later DataSource replaces it and its
		// unregistering clears it
		try {
			// The filter accepts only one named local_db, while the lookup above took any DataSource.
			context.addServiceListener(this, "(&(objectClass="
			+ DataSource.class.getName() + ")(osgi.jndi.service.name=local_db))");
		} catch (InvalidSyntaxException e) {
			e.printStackTrace();
		}
		
		// Publish as an OSGi service
		Dictionary props = new Properties();
		// Marks every interface of the service for remote export through the named ECF
		// configuration.
		props.put("service.exported.interfaces", "*");
		props.put("service.exported.configs", "ecf.generic.ws.server");

		reg = bundleContext.registerService(IUserContext.class.getName(), new UserContextImpl(), props);
		
	}

	/* 
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext bundleContext) throws Exception {
		if (reg != null) reg.unregister();
		Activator.context = null;
	}
	
	/* (non-Javadoc)
	 * @see org.osgi.framework.ServiceListener#serviceChanged(org.osgi.framework.ServiceEvent)
	 */
	public void serviceChanged(ServiceEvent event) {
		
		switch (event.getType()) {
		case ServiceEvent.REGISTERED:
			try {
				// A newly registered match replaces the current DataSource.
				dataSource = (DataSource) (getContext().getService(event.getServiceReference()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case ServiceEvent.UNREGISTERING:
			// Until another match registers, ArgoSubject queries return null or throw.
			dataSource = null;
			break;
		default:
			break;
		}
	}	
}
