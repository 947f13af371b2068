/*
 * Changes only how Robolectric's class loader is set up for each test method; everything else
 * comes from RobolectricTestRunner.
 */
package com.zaltevo;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The runner of every test class: android-all holds a partial legacy org.apache.http that would
 * hide httpclient's DefaultHttpClient, so that package is left to the real library.
 */
public class AppTestRunner extends RobolectricTestRunner {

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Starts from the parent's configuration and adds a single exclusion, and the trailing dot
		// covers the package and its subpackages.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.").build();
	}
}
