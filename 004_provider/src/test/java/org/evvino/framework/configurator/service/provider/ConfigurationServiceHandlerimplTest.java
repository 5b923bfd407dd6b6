/*
 * Tests how ConfigurationServiceHandlerimpl hands each clause of a bundle's configuration header
 * to the IConfigurationService whose content.type property matches. Services are bound through
 * mocked references, and activation supplies the bundles already installed and registers a bundle
 * listener. The handler's executor runs the work off the test thread. The tests expect only active
 * bundles to be handled, bundles tracked earlier to be replayed to a later service, and one
 * failing bundle not to stop the rest. They also expect a bundle started during a replay to be
 * handled once, and a stopped bundle to be dropped.
 */
package org.evvino.framework.configurator.service.provider;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;

import org.evvino.framework.configurator.service.api.IConfigurationService;
import org.evvino.framework.configurator.service.api.IConfiguratorServiceHandler;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.ServiceReference;

public class ConfigurationServiceHandlerimplTest {
	/**
	 * Two clauses: the first has no content-type and is expected at the "property" service, while
	 * the second goes to "yml".
	 */
	private static final String HEADER = "conf/services.properties, conf/services.yml;content-type:=yml";

	private final BundleContext bundleContext = mock(BundleContext.class);
	private final ConfigurationServiceHandlerimpl handler = new ConfigurationServiceHandlerimpl();

	/**
	 * Every mocked bundle carries HEADER; only its state varies.
	 */
	private static Bundle bundle(int state) {
		Bundle bundle = mock(Bundle.class);
		Hashtable<String, String> headers = new Hashtable<>();
		headers.put(IConfiguratorServiceHandler.CONFIGURATION_URI, HEADER);
		when(bundle.getHeaders()).thenReturn(headers);
		when(bundle.getState()).thenReturn(state);
		return bundle;
	}

	@SuppressWarnings("unchecked")
	private void register(String contentType, IConfigurationService service) {
		ServiceReference<IConfigurationService> reference = mock(ServiceReference.class);
		when(reference.getProperty("content.type")).thenReturn(contentType);
		when(bundleContext.getService(reference)).thenReturn(service);
		handler.setIConfigurationService(reference);
	}

	private IConfigurationService bind(String contentType) throws Exception {
		IConfigurationService service = mock(IConfigurationService.class);
		register(contentType, service);
		// Waits for the replay queued by the binding.
		handler.executor.submit(() -> null).get();
		return service;
	}

	/**
	 * Captures the listener that activate registered; verify fails unless addBundleListener was
	 * called exactly once.
	 */
	private BundleListener activate(Bundle... bundles) {
		when(bundleContext.getBundles()).thenReturn(bundles);
		handler.activate(bundleContext);
		ArgumentCaptor<BundleListener> listener = ArgumentCaptor.forClass(BundleListener.class);
		verify(bundleContext).addBundleListener(listener.capture());
		return listener.getValue();
	}

	/**
	 * The first check finds the call for this URI, and the second checks that this bundle reached
	 * the service only once, so the other clause went elsewhere.
	 */
	private static void verifyHandled(IConfigurationService service, Bundle bundle, String uri) {
		verify(service).handleConfiguration(eq(bundle), argThat(element -> uri.equals(element.getValue())));
		verify(service, times(1)).handleConfiguration(eq(bundle), any());
	}

	@Test
	public void dispatchesEachClauseToItsContentType() throws Exception {
		IConfigurationService properties = bind("property");
		IConfigurationService yml = bind("yml");
		Bundle bundle = bundle(Bundle.ACTIVE);
		// RESOLVED is not ACTIVE, so this bundle is expected to be skipped at activation.
		Bundle installed = bundle(Bundle.RESOLVED);

		activate(bundle, installed);

		verifyHandled(properties, bundle, "conf/services.properties");
		verifyHandled(yml, bundle, "conf/services.yml");
		verify(properties, never()).handleConfiguration(eq(installed), any());
	}

	@Test
	public void replaysTrackedBundlesToALaterService() throws Exception {
		Bundle bundle = bundle(Bundle.ACTIVE);
		activate(bundle);

		IConfigurationService yml = bind("yml");

		verifyHandled(yml, bundle, "conf/services.yml");
	}

	@Test
	public void goesOnPastABundleThatFails() throws Exception {
		IConfigurationService properties = bind("property");
		Bundle failing = bundle(Bundle.ACTIVE);
		Bundle bundle = bundle(Bundle.ACTIVE);
		// The failing bundle comes first, so handling must continue after its exception.
		doThrow(new IllegalStateException("failing")).when(properties).handleConfiguration(eq(failing), any());

		activate(failing, bundle);

		verifyHandled(properties, bundle, "conf/services.properties");
	}

	@Test
	public void replayHoldsOffABundleStartedMeanwhile() throws Exception {
		Bundle first = bundle(Bundle.ACTIVE);
		Bundle last = bundle(Bundle.ACTIVE);
		Bundle started = bundle(Bundle.ACTIVE);
		activate(first, last);
		// replaying opens once the replay's first call is running; release keeps that call blocked
		// until the test lets it go.
		CountDownLatch replaying = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		IConfigurationService yml = mock(IConfigurationService.class);
		// The replay's first call waits while another bundle is started.
		doAnswer(invocation -> {
			replaying.countDown();
			release.await();
			return null;
		}).doNothing().when(yml).handleConfiguration(any(), any());
		// Calls the handler directly on another thread, as a bundle start would, while the replay
		// is still blocked.
		Thread starting = new Thread(() -> handler.handleBundleConfigurationExtension(started, HEADER));

		register("yml", yml);
		replaying.await();
		starting.start();
		// Gives the starting thread time to reach the handler before the replay is released; each
		// bundle must still be handled exactly once.
		Thread.sleep(200);
		release.countDown();
		starting.join();
		handler.executor.submit(() -> null).get();

		verifyHandled(yml, first, "conf/services.yml");
		verifyHandled(yml, last, "conf/services.yml");
		verifyHandled(yml, started, "conf/services.yml");
	}

	@Test
	public void passesOverAStoppedBundle() throws Exception {
		Bundle stopped = bundle(Bundle.ACTIVE);
		BundleListener listener = activate(stopped);
		// Makes the bundle look stopped, with no context, before its STOPPING event arrives.
		when(stopped.getState()).thenReturn(Bundle.STOPPING);
		when(stopped.getBundleContext()).thenReturn(null);
		listener.bundleChanged(new BundleEvent(BundleEvent.STOPPING, stopped));
		Bundle started = bundle(Bundle.ACTIVE);
		listener.bundleChanged(new BundleEvent(BundleEvent.STARTED, started));

		// Binding after the events shows which bundles the handler still tracks.
		IConfigurationService properties = bind("property");

		verify(properties, never()).handleConfiguration(eq(stopped), any());
		verifyHandled(properties, started, "conf/services.properties");
	}
}
