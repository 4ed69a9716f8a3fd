package com.alriro;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the app's tests under Robolectric: the API stand-in is up before each test, and the
 * process's in-memory state is dropped after it (see AppHarness.forgetProcess).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Before
    public final void startApi() {
        // JUnit runs this before any subclass @Before, so the API is set before a test's own
        // setup.
        AppHarness.api();
    }

    @After
    public final void endProcess() throws Exception {
        // Runs after the subclass's @After methods.
        AppHarness.forgetProcess();
    }
}
