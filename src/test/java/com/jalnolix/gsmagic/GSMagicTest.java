/*
 * Checks that a GSMagic treat request reaches the backend with the user and the game's battle
 * counts, and that an HTTP error reaches the listener as a failure. setUp starts the services with
 * no conversion data, sets the user and installs a listener that stores either the treat data or
 * an "id: error" line in fields the tests poll with waitFor. tearDown stops the run before the
 * next test starts.
 */
package com.jalnolix.gsmagic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalnolix.gsservices.GSServices;
import com.jalnolix.gsservices.ServicesRun;
import com.jalnolix.gsservices.stats.AdsEvent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Backend;

@RunWith(RobolectricTestRunner.class)
public class GSMagicTest {
    private final ServicesRun run = new ServicesRun();
    private GSMagic magic;
    private JSONObject treat;
    private String failure;

    @Before
    public void setUp() throws Exception {
        GSServices services = run.start(null);
        services.WithUser("user_7");
        // InitGSMagic inside run.start hands back a GSService, so this cast throws
        // ClassCastException if that object is not a GSMagic.
        magic = (GSMagic) run.magic;
        magic.SetListener(new GSMagicListener() {
            @Override public void OnTreatReceived(String id, JSONObject data) { treat = data; }
            @Override public void OnTreatFailed(String id, String error) { failure = id + ": " + error; }
        });
    }

    @After
    public void tearDown() {
        run.stop();
    }

    @Test
    public void requestedTreatComesFromBackendWithBattleAggregates() throws Exception {
        run.backend.answer("get_treat", "{\"reward\":\"gold\",\"amount\":50}");
        // a won battle on level 3, recorded by the game and counted when the AWS sender sends it
        run.services.RecordGameEvent(new AdsEvent("battle_pve").With("status", "win").With("level_id", 3));

        // True only means the request was started; the answer comes later, which is why the test
        // then waits.
        assertTrue(magic.RequestTreat("level_3"));
        run.waitFor(() -> treat != null);

        assertEquals(50, treat.getInt("amount"));
        Backend.Request request = run.backend.requests("get_treat").get(0);
        assertEquals("user_7", request.param("user"));
        JSONObject sent = new JSONObject(request.decoded("c"));
        assertEquals("level_3", sent.getString("id"));
        // The single won battle recorded above gives 1 in ga and sw and 1.0 in wlr_lvl.
        assertEquals(1, sent.getInt("ga"));
        assertEquals(1, sent.getInt("sw"));
        assertEquals(1.0, sent.getDouble("wlr_lvl"), 0.0);
    }

    @Test
    public void backendErrorGivesTreatFailed() throws Exception {
        run.backend.fail("get_treat", 500);

        assertTrue(magic.RequestTreat("level_3"));
        run.waitFor(() -> failure != null);

        assertEquals("level_3: Non-ok http: 500", failure);
    }
}
