package com.belteZa;

import com.belteZa.stub.server.SchoolServer;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with the school server stand-in: starts it once per JVM, and keeps its classes out of the sandbox so
 * that tests see the one running server (read its state as text: {@code SchoolServer.ensureStarted().store().dump()}).
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        SchoolServer.ensureStarted();
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("com.belteZa.stub.server.")
                .build();
    }
}
