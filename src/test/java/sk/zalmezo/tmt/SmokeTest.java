package sk.zalmezo.tmt;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import sk.zalmezo.framework.ui.Screen;
import sk.zalmezo.tmt.ui.screens.ScreenLanguages;

public class SmokeTest extends HostTest {
    @Test
    public void firstRunShowsLanguages() {
        Host.launch();
        assertTrue(Screen.isCurrentScreen(ScreenLanguages.class));
    }
    @Test
    public void secondLaunch() {
        Host.launch();
        assertTrue(Screen.isCurrentScreen(ScreenLanguages.class));
    }
}
