package sk.zalmezo.tmt;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Base of the tests that run the app: each ends by clearing what the app keeps statically. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

    @After
    public void resetApp() {
        Host.reset();
    }
}
