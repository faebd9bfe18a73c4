package tv.sybedor.mediaapp_launcher;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, less its own copy of org.apache.http: android-all 15 holds a few legacy
 * classes of it that would shadow the Apache HttpClient behind the AndroidHttpClient stand-in.
 */
public class LauncherTestRunner extends RobolectricTestRunner {
    public LauncherTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }
}
