/*
 * Builds one log record with the given device name and sends it to the telemetry insert through
 * ErrorInfo, in the same order LinkStateTask does: handle, matches, report. The test checks that a
 * report made while the server is down is not lost: it is posted together with a later report once
 * the server answers again.
 */
package cn.com.elvodor.omronplus.vivo.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.core.ErrorInfo;
import app.device.session.OgscLogData;
import app.ipc.BinaryUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The BLE stack's log record, as LinkStateTask reports it: queued, then posted to the telemetry insert. */
@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {

    private static void report(String deviceName) {
        ErrorInfo result = BinaryUtils.createUint33Format(0);
        OgscLogData record = new OgscLogData();
        record.version = "007_004_00001";
        record.deviceName = deviceName;
        result.handle(record.toLogParams(), "ogsc");
        result.matches("ohq-mat-comm-tracking", "ds_OMRON_CONNECT_BLE", "tbl_OMRON_CONNECT_BLE", 20);
        result.report("ohq-mat-comm-tracking", "ds_OMRON_CONNECT_BLE", "tbl_OMRON_CONNECT_BLE", "Kj<@Z&-)b&", "esNSD;pEb5");
    }

    @Test
    public void aReportQueuedWhileTheServerIsDownIsPostedOnceItAnswers() throws Exception {
        int before = Cloud.server().telemetry.size();
        Cloud.server().setDown(true);
        report("HEM-7600T_DOWN");
        // The pause gives the first report time to be tried while the server is down. The row
        // count must still be unchanged.
        Thread.sleep(1500);
        assertEquals(before, Cloud.server().telemetry.size());

        Cloud.server().setDown(false);
        report("HEM-7600T_UP");
        // Both rows arrive, so the report made while the server was down was kept and posted
        // later.
        Cloud.await(() -> Cloud.server().telemetry.size() == before + 2);
        String rows = String.join("\n", Cloud.server().telemetry);
        assertTrue(rows, rows.contains("HEM-7600T_DOWN") && rows.contains("HEM-7600T_UP"));
    }
}
