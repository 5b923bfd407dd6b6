/*
 * Hands configuration entries, declared in a manifest header of active bundles, to the
 * configuration services registered for each entry's content type. A bundle tracker records each
 * started bundle that carries the header and dispatches every parsed entry to the services bound
 * for its content type. Services bind dynamically into a map keyed by their content.type property.
 * Each new binding queues a runner that replays the entries of bundles already tracked against
 * that service. The service map and the bundle list each have their own read-write lock.
 */
package org.evvino.framework.configurator.service.provider;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.eclipse.osgi.util.ManifestElement;
import org.evvino.framework.configurator.service.api.IConfigurationService;
import org.evvino.framework.configurator.service.api.IConfiguratorServiceHandler;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.util.tracker.BundleTracker;

@Component(enabled=true,immediate=true)
public class ConfigurationServiceHandlerimpl implements IConfiguratorServiceHandler {
    private static final String CONTENT_TYPE = "content-type";
    
    /**
     * Bound service references grouped by their content.type property, each list in binding order;
     * written only under the configurator write lock.
     */
    private Map<String, List<ServiceReference<IConfigurationService>>> configurators = new HashMap<>();
    
    /**
     * Bundles that carried the header when they became active, kept until the tracker reports them
     * removed.
     */
    private List<Bundle> trackedBundles = new LinkedList<>();
    
    private final ReentrantReadWriteLock CONFIGURATOR_LOCK = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock BUNDLE_LOCK = new ReentrantReadWriteLock();
    
    /**
     * One worker thread, so replay runners for newly bound services run one at a time in
     * submission order.
     */
    ExecutorService executor = Executors.newFixedThreadPool(1); 
    
	private BundleContext bundleContext;
	
	@Activate
	public void activate(BundleContext bundleContext) {
		this.bundleContext = bundleContext;
		// Started bundles carrying the header are handed on; a tracked bundle that stops is let go.
		new BundleTracker<Bundle>(bundleContext, Bundle.ACTIVE, null) {
			@Override
			public Bundle addingBundle(Bundle bundle, BundleEvent event) {
				String uri = bundle.getHeaders().get(CONFIGURATION_URI);
				// Returning null leaves a bundle without the header untracked, so removedBundle
				// only fires for bundles that were handed on.
				if (uri == null) {
					return null;
				}
				try {
					handleBundleConfigurationExtension(bundle, uri);
				} catch (RuntimeException e) {
					System.err.println("[ConfigurationServiceHandlerimpl] Could not configure bundle " + bundle.getSymbolicName() + " cause: " + e);
				}
				return bundle;
			}

			@Override
			public void removedBundle(Bundle bundle, BundleEvent event, Bundle object) {
				handleUnregister(bundle);
			}
		}.open();
	}

	@Deactivate
	public void deactivate() {
		// shutdown lets runners already queued finish but accepts no new ones.
		executor.shutdown();
	}

    @Override
    public void handleBundleConfigurationExtension(Bundle bundle,
            String uri) {
        BUNDLE_LOCK.writeLock().lock();
        try {
            // The bundle is recorded before dispatch, so a runner for a service bound later also
            // replays this bundle's entries.
            trackedBundles.add(bundle);
        }finally {
            BUNDLE_LOCK.writeLock().unlock();
        }
        // Holding both read locks during dispatch makes binding, unbinding and bundle additions or
        // removals wait until every entry has been handed over.
        CONFIGURATOR_LOCK.readLock().lock();
        BUNDLE_LOCK.readLock().lock();
        try {
            ManifestElement[] headers = ManifestElement.parseHeader(CONFIGURATION_URI, uri);
            for (ManifestElement manifestElement : headers) {
                String contentType = manifestElement.getDirective(CONTENT_TYPE);
                // Example: an entry with no content-type directive gets property and goes only to
                // services bound with content.type=property.
                if (contentType == null) {
                    contentType = "property";
                }
                if (configurators.containsKey(contentType)) {
                	for (ServiceReference<IConfigurationService> reference : configurators.get(contentType)) {
                		// Each getService is paired with ungetService in finally, so the use count
                		// is restored even when handleConfiguration throws.
                		IConfigurationService service = bundleContext.getService(reference);
                		try {
                			service.handleConfiguration(bundle, manifestElement);
                		}finally {
                			bundleContext.ungetService(reference);
                		}
                	}
                }
            }
        }catch (BundleException e) {
			// The parse failure becomes an unchecked exception, which the tracker catches and
			// prints.
			throw new IllegalArgumentException("Could not parse header");
		}finally {
            CONFIGURATOR_LOCK.readLock().unlock();
            BUNDLE_LOCK.readLock().unlock();
        }
    }

    @Override
    public void handleUnregister(Bundle bundle) {
        BUNDLE_LOCK.writeLock().lock();
        try {
            trackedBundles.remove(bundle);
        }finally {
            BUNDLE_LOCK.writeLock().unlock();
        }
    }

    /**
     * Each service whose content.type is not the literal NULL is passed here as it registers, and
     * to the unset method as it goes away.
     */
    @Reference(cardinality = ReferenceCardinality.MULTIPLE, target="(!(content.type=NULL))", policy = ReferencePolicy.DYNAMIC)
    public void setIConfigurationService(
            ServiceReference<IConfigurationService> iConfigurationService) {
        CONFIGURATOR_LOCK.writeLock().lock();
        try {
            String contentType = (String) iConfigurationService
                    .getProperty("content.type");
            List<ServiceReference<IConfigurationService>> list = null;
            // The first service for a content type creates its list; later ones append to it.
            if ((list = configurators.get(contentType)) == null) {
                list = new LinkedList<>();
                configurators.put(contentType, list);
            }
            list.add(iConfigurationService);
            // Replay runs on the executor thread, so binding returns without waiting for existing
            // bundles to be configured.
            executor.submit(new ConfigurationRunner(iConfigurationService));
        }finally {
            CONFIGURATOR_LOCK.writeLock().unlock();
        }
    }

    public void unsetIConfigurationService(
            ServiceReference<IConfigurationService> iConfigurationService) {
        CONFIGURATOR_LOCK.writeLock().lock();
        try {
            String contentType = (String) iConfigurationService
                    .getProperty("content.type");
            configurators.get(contentType).remove(iConfigurationService);
        }finally {
            CONFIGURATOR_LOCK.writeLock().unlock();
        }
    }


	/**
	 * Applies a newly bound configuration service to the configuration entries
	 * of all bundles that were already tracked.
	 */
	private final class ConfigurationRunner implements Runnable {
		private ServiceReference<IConfigurationService> reference;

		public ConfigurationRunner(ServiceReference<IConfigurationService> iConfigurationService) {
			this.reference = iConfigurationService;
		}

		@Override
		public void run() {
			// The service is obtained once and used for every matching entry of every tracked
			// bundle.
			IConfigurationService service = ConfigurationServiceHandlerimpl.this.bundleContext.getService(reference);
			String contentTypeSupport = (String) reference.getProperty("content.type");
			// The read lock keeps trackedBundles unchanged while it is iterated.
			BUNDLE_LOCK.readLock().lock();
			try {
				for (Bundle bundle : ConfigurationServiceHandlerimpl.this.trackedBundles) {
					String uri = bundle.getHeaders().get(CONFIGURATION_URI);
					try {
						ManifestElement[] headers = ManifestElement.parseHeader(CONFIGURATION_URI, uri);
						for (ManifestElement manifestElement : headers) {
							String contentType = manifestElement.getDirective(CONTENT_TYPE);
							if (contentType == null) {
								contentType = "property";
							}
							// Only entries whose content type, defaulted as in direct dispatch,
							// equals the new service's content.type are replayed.
							if (contentType.equals(contentTypeSupport)) {
								service.handleConfiguration(bundle, manifestElement);
							}
						}
					}catch (BundleException | RuntimeException e) {
						System.err.println("[ConfigurationServiceHandlerimpl] Could not configure bundle " + bundle.getSymbolicName() + " cause: " + e);
					}
				}
			}finally {
				BUNDLE_LOCK.readLock().unlock();
				// Releases the bundle list and the service taken at the start in every case.
				ConfigurationServiceHandlerimpl.this.bundleContext.ungetService(reference);
				reference = null;
			}
		}



	}

}
