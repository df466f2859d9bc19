/*
 * Drives the bonus flow against a stubbed backend under Robolectric. A load fetches the
 * unconfirmed bonuses for the logged-in user. Confirming one fires the save listener. Reporting
 * the saved data back sends the confirmed ids with the next bonus request, and the local list is
 * replaced by the backend's answer. Each backend answer is registered before the call that
 * requests it, and each step waits for the asynchronous request before checking.
 */
package com.jalnolix.gsgameplay.bonuses;

import static org.junit.Assert.assertEquals;

import com.jalnolix.gsgameplay.GSGameplay;
import com.jalnolix.gsservices.GSServices;
import com.jalnolix.gsservices.ServicesRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubs.Backend;

@RunWith(RobolectricTestRunner.class)
public class GSBonusManagerTest {
    private final ServicesRun run = new ServicesRun();

    @After
    public void tearDown() {
        run.stop();
    }

    @Test
    public void bonusesAreLoadedFromTheBackendAndConfirmedBack() throws Exception {
        run.backend.answer("config", "{}");
        run.backend.answer("bonus", "{\"bonuses\":["
                + "{\"id\":11,\"ts\":1700000000,\"state\":0,\"type\":\"gems\",\"amount\":\"50\"},"
                + "{\"id\":12,\"ts\":1700000100,\"state\":0,\"type\":\"energy\",\"amount\":\"5\"}]}");
        // Both answers are registered first so they are in place when start and LoadBonuses send
        // their requests.
        GSServices services = run.start(Map.of("media_source", "organic"));
        GSGameplay gameplay = (GSGameplay) services.InitGameplay(run.activity);
        services.WithUser("user-7");
        GSBonusManager bonuses = gameplay.GetBonusManager();
        // The list is synchronized because listener callbacks may arrive off the test thread while
        // waitFor polls it.
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        bonuses.SetOnSaveListener(() -> events.add("save"));

        bonuses.LoadBonuses(new GSBonusListener() {
            @Override public void OnBonusesLoaded() { events.add("loaded"); }
            @Override public void OnBonusesFailed() { events.add("failed"); }
        });
        // LoadBonuses returns before the request finishes, so the test waits for any event and
        // then checks that it was exactly loaded and not failed.
        run.waitFor(() -> !events.isEmpty());

        assertEquals(List.of("loaded"), events);
        List<GSBonus> loaded = bonuses.GetUnconfirmedBonuses();
        assertEquals(2, loaded.size());
        GSBonus gems = loaded.get(0);
        assertEquals(11, gems.GetID());
        assertEquals("gems", gems.GetType());
        assertEquals("50", gems.GetAmount());
        Backend.Request first = run.backend.requests("bonus").get(0);
        assertEquals("user-7", first.param("user"));
        // The first load sends no confirm parameter because nothing has been confirmed yet.
        assertEquals(null, first.param("confirm"));

        // the game grants the bonus, confirms it and saves; the saved data sends the confirmation
        bonuses.ConfirmBonus(gems);
        // The save listener ran inside ConfirmBonus itself, so no wait is needed, and nothing has
        // reached the backend yet.
        assertEquals(List.of("loaded", "save"), events);
        List<GSBonus> beforeReload = bonuses.GetUnconfirmedBonuses();
        // The next answer leaves out id 11, as a backend that accepted the confirmation would.
        run.backend.answer("bonus", "{\"bonuses\":[{\"id\":12,\"ts\":1700000100,\"state\":0,\"type\":\"energy\",\"amount\":\"5\"}]}");
        bonuses.BonusDataSaved(bonuses.GetBonusDataForSave());
        run.waitFor(() -> run.backend.requests("bonus").size() == 2 && bonuses.GetUnconfirmedBonuses().size() == 1);

        // Confirmed ids are sent as a comma-terminated list, so the single bonus 11 gives "11,".
        assertEquals("11,", run.backend.requests("bonus").get(1).param("confirm"));
        assertEquals(12, bonuses.GetUnconfirmedBonuses().get(0).GetID());

        // the backend took the confirmation: the next load confirms nothing again
        run.waitFor(() -> bonuses.GetUnconfirmedBonuses() != beforeReload);
        bonuses.LoadBonuses(null);
        run.waitFor(() -> run.backend.requests("bonus").size() == 3);
        assertEquals(null, run.backend.requests("bonus").get(2).param("confirm"));
    }
}
