/*
 * Tests BpDbData's static queries directly against a LitePal database, using rows built by
 * reading() or by createAndSave for manual entries.
 */
package cn.com.elvodor.omronplus.vivo.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.elvodor.omronplus.vivo.model.BpAverageBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePalApplication;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The readings database as the app uses it: manual and synced readings, duplicates, daily averages, soft delete. */
@RunWith(RobolectricTestRunner.class)
public class BpDbDataTest {

    /**
     * LitePal is initialised before each test so the queries run against the test application's
     * database.
     */
    @Before
    public void openDatabase() {
        LitePalApplication.initialize(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds a row that is already synced, with isUploaded "1", a fixed device MAC, digital id and
     * user index, and a fixed upload time. Only the server id, member, time and values vary
     * between calls.
     */
    private static BpDbData reading(String serverId, String memberId, String time, String sbp, String dbp, String pulse) {
        BpDbData data = new BpDbData();
        data.setServerId(serverId);
        data.setMemberId(memberId);
        data.setDeviceMac("AA:BB:CC:DD:EE:FF");
        data.setDeviceDigitalId("HEM-7600T-1");
        data.setUserIndex("1");
        data.setMeasureTime(time);
        data.setSystolic(sbp);
        data.setDiastolic(dbp);
        data.setPulse(pulse);
        data.setUploadTime("2024-03-05 09:00:00");
        data.setIsUploaded("1");
        return data;
    }

    @Test
    public void manualReadingIsFoundAgainAndUnownedReadingsAreClaimedForUploadWithoutTakingAnotherMembers() {
        // Three manual readings: one owned by m1, one with no member, and one owned by m2.
        assertTrue(BpDbData.createAndSave("m1", "121", "79", "66", "2024-03-01 08:00:00"));
        assertTrue(BpDbData.createAndSave("", "130", "85", "70", "2024-03-01 09:00:00"));
        assertTrue(BpDbData.createAndSave("m2", "140", "90", "75", "2024-03-01 09:00:00"));

        // Fetching m1's pending readings also claims the reading with no member. The result is 2:
        // m1's own and the claimed one, while m2's stays out.
        List<BpDbData> pending = BpDbData.getNotUploaded("m1");

        assertEquals(2, pending.size());
        BpDbData first = pending.get(0).getMeasureTime().equals("2024-03-01 08:00:00") ? pending.get(0) : pending.get(1);
        assertEquals("121", first.getSystolic());
        assertEquals("79", first.getDiastolic());
        assertEquals("66", first.getPulse());
        // Manual readings carry an all-zero MAC.
        assertEquals("00:00:00:00:00:00", first.getDeviceMac());
        // m1 now owns 2 rows, so the reading with no member was given m1's id.
        assertEquals(2, DataSupport.where("memberId = ?", "m1").find(BpDbData.class).size());
        // another member's manual reading at the same time stays that member's
        assertEquals(1, DataSupport.where("memberId = ?", "m2").find(BpDbData.class).size());
    }

    @Test
    public void duplicatesAreDetectedByServerIdOrByDeviceUserAndTime() {
        assertTrue(BpDbData.createAndSave("m1", "121", "79", "66", "2024-03-01 08:00:00"));
        // A second manual reading at the same time for the same member is refused, even with
        // different values.
        assertFalse(BpDbData.createAndSave("m1", "125", "80", "60", "2024-03-01 08:00:00"));
        reading("s1", "m1", "2024-03-02 08:00:00", "120", "80", "70").save();

        // Rows with the same server id are duplicates for the same member, whatever their time or
        // values. For another member they are not.
        assertTrue(BpDbData.isDuplicate(reading("s1", "m1", "2024-03-02 20:00:00", "1", "1", "1")));
        assertFalse(BpDbData.isDuplicate(reading("s1", "m2", "2024-03-02 20:00:00", "1", "1", "1")));
        BpDbData storedUnderMac = reading("", "", "2024-03-03 08:00:00", "120", "80", "70");
        storedUnderMac.setDeviceDigitalId("AA:BB:CC:DD:EE:FF");
        storedUnderMac.save();
        // The stored row keeps the MAC in its digital id, in upper case. Checking the lower-case
        // MAC at the same time still finds it.
        assertTrue(BpDbData.isDuplicateWithMac(reading("", "", "2024-03-03 08:00:00", "1", "1", "1"), "aa:bb:cc:dd:ee:ff"));
        // Only the first manual reading is pending. The refused one was never saved, and the other
        // rows are already uploaded.
        assertEquals(1, BpDbData.getNotUploaded("m1").size());
    }

    private static Map<String, BpAverageBean> byDay(List<BpAverageBean> averages) {
        Map<String, BpAverageBean> map = new HashMap<>();
        for (BpAverageBean bean : averages) {
            map.put(bean.getMeasureAt(), bean);
        }
        return map;
    }

    /**
     * Mode 0 averages whole days and mode 1 averages mornings only, per member.
     */
    @Test
    public void dailyAveragesCoverWholeDaysOrMorningsOnly() {
        reading("s1", "m1", "2024-03-01 08:00:00", "120", "80", "70").save();
        reading("s2", "m1", "2024-03-01 20:00:00", "140", "90", "80").save();
        reading("s3", "m1", "2024-03-02 10:00:00", "110", "70", "60").save();
        reading("s4", "m2", "2024-03-02 09:00:00", "200", "100", "100").save();

        // Day 1: (120+140)/2=130, (80+90)/2=85, (70+80)/2=75. Day 2 holds only m1's 110, because
        // m2's 200 is left out.
        Map<String, BpAverageBean> days = byDay(BpDbData.getBpAverages("m1", 0, true));
        assertEquals(2, days.size());
        assertEquals(130.0, days.get("2024-03-01").getSbpAverage(), 0.001);
        assertEquals(85.0, days.get("2024-03-01").getDbpAverage(), 0.001);
        assertEquals(75.0, days.get("2024-03-01").getPluseAverage(), 0.001);
        assertEquals(110.0, days.get("2024-03-02").getSbpAverage(), 0.001);

        // In mornings mode, 2024-03-01 keeps only the 08:00 reading, 120, and 2024-03-02 keeps the
        // 10:00 one, 110.
        Map<String, BpAverageBean> mornings = byDay(BpDbData.getBpAverages("m1", 1, true));
        assertEquals(120.0, mornings.get("2024-03-01").getSbpAverage(), 0.001);
        assertEquals(110.0, mornings.get("2024-03-02").getSbpAverage(), 0.001);
    }

    @Test
    public void softDeletedReadingLeavesTheAveragesAndWaitsForTheDeleteSync() {
        reading("s1", "m1", "2024-03-01 08:00:00", "120", "80", "70").save();
        reading("s2", "m1", "2024-03-01 09:00:00", "160", "100", "90").save();

        // The row is found by server id and member, and it stays in the table.
        BpDbData.markAsDeleted("s2", "m1");

        Map<String, BpAverageBean> days = byDay(BpDbData.getBpAverages("m1", 0, true));
        // Without s2's 160, the day's average is m1's remaining 120.
        assertEquals(120.0, days.get("2024-03-01").getSbpAverage(), 0.001);
        // Soft-deleted rows carry isUploaded 3, which the delete sync looks for.
        List<BpDbData> toDelete = DataSupport.where("isUploaded = 3 and memberId = ?", "m1").find(BpDbData.class);
        assertEquals(1, toDelete.size());
        assertEquals("s2", toDelete.get(0).getServerId());
    }
}
