/*
 * Stands in for the system around a service under test. The constructor registers a receiver that
 * records each broadcast with one of the given actions in received. start creates one controller
 * per service class name and delivers each intent with a fresh start id. await repeatedly calls
 * pump, which starts every service the app asked for and runs the main looper, then scans received
 * for the wanted action for up to 20 seconds. serve creates the HTTP server on first use, so url
 * works only after at least one serve call.
 */
package com.mivorio.dev137436.app223365;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Test helper standing in for the system: it starts each service the app asks for (one instance
 * per class, as Android does), delivers broadcasts on the main looper, and serves files over HTTP
 * on 127.0.0.1.
 */
final class ServiceRunner {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by class name, so later intents for a class reach the instance created on its first
	 * start.
	 */
	final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	final List<Intent> received = new ArrayList<>();
	/**
	 * Increases before each startCommand, so the ids run 1, 2, 3 across all services.
	 */
	private int startId;
	HttpServer server;

	ServiceRunner(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	/** Serves body at path with the content type; a positive pause sends it 1 KB at a time. */
	void serve(String path, String type, byte[] body, long pause) throws Exception {
		if (server == null) {
			// Port 0 lets the system choose a free port; url reads the chosen port back from the
			// server.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.start();
		}
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", type);
			// The length is declared up front, so the client knows where the body ends even when
			// it arrives in paused chunks.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// Writes in 1 KB chunks; for example, a 2500-byte body goes out as 1024, 1024 and
				// 452 bytes, with a sleep after each chunk when pause is positive.
				for (int i = 0; i < body.length; i += 1024) {
					out.write(body, i, Math.min(1024, body.length - i));
					out.flush();
					if (pause > 0) Thread.sleep(pause);
				}
			} catch (Exception e) {
				// the client went away
			}
		});
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T start(Intent intent) throws Exception {
		ComponentName component = intent.getComponent();
		if (component == null) {
			// An intent without a component is resolved through the package manager to the service
			// class that matches it.
			component = app.getPackageManager().resolveService(intent, 0).getComponentInfo().getComponentName();
		}
		ServiceController<? extends Service> controller = services.get(component.getClassName());
		if (controller == null) {
			// The controller is built and created only once per class; later starts reuse it, as
			// Android keeps one running instance.
			controller = Robolectric.buildService((Class<? extends Service>) Class.forName(component.getClassName()), intent).create();
			services.put(component.getClassName(), controller);
		}
		controller.withIntent(intent).startCommand(0, ++startId);
		return (T) controller.get();
	}

	/** Runs started services and delivers broadcasts until one with the action arrives. */
	Intent await(String action) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			pump();
			for (Intent intent : received) {
				if (action.equals(intent.getAction())) {
					// Removes the intent before returning, so a later await for the same action
					// needs a new broadcast; returning at once also stops the loop from going on
					// over the changed list.
					received.remove(intent);
					return intent;
				}
			}
			Thread.sleep(10);
		}
		// fail throws, so the return below is never reached.
		fail("no " + action);
		return null;
	}

	void pump() throws Exception {
		Intent started;
		// Drains the queue of started services; services started while these run are picked up on
		// a later pump.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			start(started);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	void stop() {
		if (server != null) server.stop(0);
	}
}
