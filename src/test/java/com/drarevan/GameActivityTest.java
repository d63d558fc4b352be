package com.drarevan;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import shadows.NativeCalls;

/** Launches the game activity as the app starts (create, start, resume) and closes it after each test. */
public abstract class GameActivityTest {
    protected ActivityController<AthenaNativeActivity> controller;
    protected AthenaNativeActivity activity;

    @Before
    public void launch() {
        NativeCalls.calls.clear();
        controller = Robolectric.buildActivity(AthenaNativeActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }
}
