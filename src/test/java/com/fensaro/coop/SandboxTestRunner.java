package com.fensaro.coop;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The runner of every test class. android-all holds a few old org.apache.http classes, so
 * httpclient 4.5 is left to the JVM's own class loader. The class exclusion gives this
 * configuration a sandbox of its own, which the sandbox cache would otherwise share with the
 * stock runner's; one configuration serves the whole run, since SCT-lib loads into one class
 * loader only.
 */
public class SandboxTestRunner extends RobolectricTestRunner {
    public SandboxTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquireClass(SandboxTestRunner.class)
                .build();
    }
}
