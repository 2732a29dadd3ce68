/*
 * Builds the Robolectric runner the app's tests use. The server starts in the constructor, before
 * any test of the class runs, and the class-loader settings are applied for each test method.
 */
package com.WELDALIA.Campfire;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import server.ChatServer;

/**
 * Starts the stand-in chat server once, and keeps org.apache.http (which android-all holds in an
 * older form) and the server's own classes out of Robolectric's sandbox.
 */
public class CampfireTestRunner extends RobolectricTestRunner {

	public CampfireTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		try {
			ChatServer.start();
		} catch (Exception e) {
			// A failed start becomes an initialization error, so the class's tests do not run.
			throw new InitializationError(e);
		}
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.").doNotAcquirePackage("server.").build();
	}
}
