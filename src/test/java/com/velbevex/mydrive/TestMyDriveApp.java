package com.velbevex.mydrive;

import standin.Backend;

/**
 * The app as the tests run it (Robolectric takes Test + the manifest's application class): the
 * host is set up first, with the settings pointed at the stand-in backend, before any app class
 * reads them.
 */
public class TestMyDriveApp extends MyDriveApp {
    static final Backend BACKEND = StandIn.BACKEND;
}
