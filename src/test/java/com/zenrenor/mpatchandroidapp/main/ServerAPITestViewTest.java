/*
 * Drives the ServerAPITestView screen against a MeasurementServer on loopback, picks requests
 * through its spinner and waits on the response text before checking it. Each response line starts
 * with a request number and a colon, so the test waits for that prefix before reading the rest.
 * Stopping the server partway checks the failure line, and destroying the screen checks that the
 * shared ServerApiInterface listener is cleared.
 */
package com.zenrenor.mpatchandroidapp.main;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import android.widget.TextView;

import app.network.ServerApiInterface;

import com.zenrenor.mpatchandroidapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.MeasurementServer;
import support.TestServer;

@RunWith(RobolectricTestRunner.class)
public class ServerAPITestViewTest {
    private MeasurementServer server;

    @Before
    public void startServer() throws Exception {
        // One measurement row in the order TestServer.start reads: code AAAAAA, device code 70001,
        // start and end times, then status 1. start also resets ServerApiInterface.instance, so
        // the screen builds its client against this server.
        server = TestServer.start("AAAAAA,70001,2031-03-07 09:30:00,2031-03-08 09:30:00,1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void selectedRequestsShowTheServerResponses() throws Exception {
        ActivityController<ServerAPITestView> screen = Robolectric.buildActivity(ServerAPITestView.class).setup();
        ServerAPITestView view = screen.get();
        Spinner spinner = view.findViewById(R.id.spinner1);
        TextView response = view.findViewById(R.id.response);

        // the first entry, measurement info, is selected when the screen opens
        TestServer.await(() -> response.getText().toString().startsWith("1: "));
        assertTrue(response.getText().toString().contains("[measurementCode:AAAAAA]"));

        // Spinner position 4 answers with request number 6, and position 10 with 18, so spinner
        // positions and request numbers do not match one to one.
        spinner.setSelection(4);
        TestServer.await(() -> response.getText().toString().startsWith("6: "));
        assertTrue(response.getText().toString().contains("[measurementCode:AAAAAA]"));
        // the number the server gave the stored record, not 0
        assertTrue(response.getText().toString(), response.getText().toString().matches("(?s)6: \\[symptomRecordId:[1-9][0-9]*].*"));

        spinner.setSelection(10);
        TestServer.await(() -> response.getText().toString().startsWith("18: "));

        // With the server down, selecting position 0 again must end in the failure text, not in a
        // normal result line.
        server.stop();
        spinner.setSelection(0);
        TestServer.await(() -> response.getText().toString().equals("1: failed (514)"));

        // the shared client no longer reports to a closed screen
        screen.pause().stop().destroy();
        assertNull(ServerApiInterface.instance.listener);
    }
}
