package com.belteZa;

import com.belteZa.stub.server.SchoolServer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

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

    /**
     * Screens register themselves in ABDApplication's static fields and clear them in onDestroy, which the screens
     * of an earlier test never reach: each test starts with none registered, as a fresh app does.
     */
    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        super.beforeTest(sandbox, method, bootstrappedMethod);
        Class<?> activity = sandbox.bootstrappedClass(android.app.Activity.class);
        for (Field f : sandbox.bootstrappedClass(ABDApplication.class).getFields()) {
            if (Modifier.isStatic(f.getModifiers()) && activity.isAssignableFrom(f.getType())) f.set(null, null);
        }
    }
}
