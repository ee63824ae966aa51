package standin;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner for tests that use the stand-in servers: the package {@code standin} is loaded
 * once, outside the sandboxes, so every sandbox talks to the same running servers and their state.
 */
public class StandInTestRunner extends RobolectricTestRunner {

    public StandInTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("standin.")
                // a class named too: sandboxes are shared by configurations that are equal apart
                // from their packages, so this keeps a plain test's sandbox (with its own copy of
                // the servers) from being taken for these tests
                .doNotAcquireClass("standin.StandInServer")
                .build();
    }
}
