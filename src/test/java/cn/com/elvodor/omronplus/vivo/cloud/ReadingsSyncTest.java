/*
 * Runs BpDataManager.syncAll twice for one signed-in member, with the access token expired before
 * each run. The first run brings down a server reading and uploads a local reading that had no
 * member. The second run pushes an edit and a soft delete.
 */
package cn.com.elvodor.omronplus.vivo.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.jalvolio.BpDataManager;
import cn.com.elvodor.omronplus.vivo.dao.BpDbData;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.CloudServer;

/** BpDataManager.syncAll against the cloud: new, edited and deleted readings go up, the server's come down. */
@RunWith(RobolectricTestRunner.class)
public class ReadingsSyncTest {

    /**
     * syncAll reports completion through its callback, so the test keeps idling the main looper
     * until that callback has run.
     */
    private static void sync(Application app) throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        BpDataManager.syncAll(app, () -> done.set(true));
        Cloud.await(done::get);
    }

    @Test
    public void readingsGoUpAndComeDownAndEditsAndDeletesReachTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudServer.Account account = Cloud.account("Li");
        String member = Cloud.signIn(app, account);
        // a reading another phone of this member uploaded
        JsonObject other = new JsonObject();
        // The fields are those of a server reading; its status "1" is what the second sync turns
        // to "0".
        for (String[] pair : new String[][]{{"id", "1"}, {"memberId", member}, {"deviceMac", "AA:BB:CC:DD:EE:FF"}, {"deviceDigitalId", "HEM-7600T-1"},
                {"type", "HEM-7600T"}, {"sbp", "140"}, {"dbp", "90"}, {"pulse", "70"}, {"measureId", "1"}, {"measureAt", "2026-12-14 07:30:00"},
                {"uploadAt", "2026-12-14 07:31:00"}, {"status", "1"}}) {
            other.addProperty(pair[0], pair[1]);
        }
        Cloud.server().readings.put("1", other);
        // a manual reading made here before signing in
        assertTrue(BpDbData.createAndSave("", "121", "79", "66", "2026-12-15 08:00:00"));
        // each sync starts after the access token's life: the calls that meet it refresh it and are redone
        Cloud.server().expireAccessTokens();

        sync(app);

        // After the first sync, each row is uploaded and owned by the member. Sorted by time, the
        // server's 12-14 reading comes before the manual 12-15 one, so index 1 is the upload,
        // which now has a server id.
        List<BpDbData> local = DataSupport.where("memberId = ? and isUploaded = 1", member).order("measureTime").find(BpDbData.class);
        assertEquals(2, local.size());
        assertEquals("140", local.get(0).getSystolic());
        String uploadedId = local.get(1).getServerId();
        assertEquals("121", Cloud.server().readings.get(uploadedId).get("sbp").getAsString());

        BpDbData.updateMeasurementByServerId(uploadedId, member, "2026-12-15 08:05:00", "118", "77", "65");
        // The soft delete is keyed by the server id "1" of the reading that came down.
        BpDbData.markAsDeleted("1", member);
        Cloud.server().expireAccessTokens();
        sync(app);

        assertEquals("118", Cloud.server().readings.get(uploadedId).get("sbp").getAsString());
        // The delete reaches the server as status "0", and the record is kept.
        assertEquals("0", Cloud.server().readings.get("1").get("status").getAsString());
        // Only one local row is left for the member, so the synced delete has removed the deleted
        // row.
        assertEquals(1, DataSupport.where("memberId = ?", member).find(BpDbData.class).size());
        local = DataSupport.where("memberId = ? and isUploaded = 1", member).find(BpDbData.class);
        assertEquals("118", local.get(0).getSystolic());
    }
}
