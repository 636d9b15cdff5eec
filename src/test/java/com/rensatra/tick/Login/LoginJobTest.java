package com.rensatra.tick.Login;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.rensatra.tick.AppDriver;
import com.rensatra.tick.Component.MainTabActivity;
import com.rensatra.tick.Profile.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {
    private AppDriver app;

    @Before
    public void start() throws Exception {
        app = new AppDriver();
    }

    @After
    public void stop() {
        app.close();
    }

    @Test
    public void loginReachesHomeTab() {
        MainTabActivity tabs = app.login("demo1", "pass1234");
        Activity home = AppDriver.showTab(tabs, "Home");
        System.out.println(AppDriver.screen(home));
        assertEquals(HomeActivity.class, home.getClass());
    }
}
