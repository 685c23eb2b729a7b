/*
 * Runs ServerApiInterface and the query API against a local MeasurementServer seeded with one
 * measurement row for code M1. ServerApiInterface reports through its listener: onProgress and
 * onResult both store the action id, and the test records either the progress value, kept as a
 * failure code, or the result object. awaitAction blocks until an action arrives, checks its id
 * and resets it, so calls are issued and awaited one at a time. Uploads use the multipart helpers
 * at the end, and the same MD5 is checked in each insert's result and again in the later queries.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.measure.AppLogFile;
import app.measure.EcgData;
import app.measure.ImuData;
import app.measure.MeasurementInfo;
import app.measure.ResultCallback;
import app.measure.SymptomRecord;

import com.zenrenor.mpatchandroidapp.server.aws.client.measurement.CReqInsertSymptomRecord;
import com.zenrenor.mpatchandroidapp.server.aws.client.measurement.CReqSelectAppLogFile;
import com.zenrenor.mpatchandroidapp.server.aws.client.measurement.CReqSelectECGData;
import com.zenrenor.mpatchandroidapp.server.aws.client.measurement.CReqSelectIMUData;
import com.zenrenor.mpatchandroidapp.server.aws.client.measurement.CReqSelectPatientMeasurementInfoPatient;
import com.zenrenor.mpatchandroidapp.server.aws.client.measurement.CReqSelectSymptomRecord;
import com.zenrenor.mpatchandroidapp.server.aws.client.measurement.CReqUpdatePatientMeasurementInfoStatusForPatient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.MeasurementServer;
import support.TestServer;

@RunWith(RobolectricTestRunner.class)
public class ServerClientTest {
    private MeasurementServer server;
    private ServerApiInterface api;
    private int action = -1;
    private int failure = -1;
    private Object result;

    @Before
    public void startServer() throws Exception {
        // As the assertions read them back, the row's fields are the code, device code 70001,
        // start, end and status 0.
        server = TestServer.start("M1,70001,2031-03-07 09:30:00,2031-03-08 09:30:00,0");
        api = ServerApiInterface.getInstance();
        // Set anew for each test, so every server call reports into this test's fields.
        api.listener = new ResultCallback() {
            @Override
            public void onProgress(int a, int progress) {
                action = a;
                failure = progress;
            }

            @Override
            public void onResult(int a, Object object) {
                action = a;
                result = object;
            }
        };
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void awaitAction(int expected) throws InterruptedException {
        // Polls until a callback sets the action, because the answers arrive on another thread.
        TestServer.await(() -> action != -1);
        assertEquals(expected, action);
        // Resetting to -1 lets the next awaitAction wait for a fresh callback instead of returning
        // at once on the old one.
        action = -1;
    }

    @Test
    public void measurementInfoIsLookedUpByCode() throws Exception {
        api.selectPatientMeasurementInfo(new CReqSelectPatientMeasurementInfoPatient(0L, "M1"));
        awaitAction(1);
        MeasurementInfo info = (MeasurementInfo) result;
        assertEquals("70001", info.deviceCode);
        assertEquals(0, info.measurementStatus);
        assertEquals("2031-03-08 09:30:00", info.endDateTime);
    }

    @Test
    public void statusUpdateIsStoredWithTheStartTime() throws Exception {
        // Status 1 with a start time: action 3 is the update's id and action 1 the lookup's, and
        // both the result and the later lookup must reflect the change.
        api.updatePatientMeasurementStatus(new CReqUpdatePatientMeasurementInfoStatusForPatient("M1", 1, "2031-03-07 10:00:00"));
        awaitAction(3);
        assertEquals(1, ((MeasurementInfo) result).measurementStatus);
        api.selectPatientMeasurementInfo(new CReqSelectPatientMeasurementInfoPatient(0L, "M1"));
        awaitAction(1);
        assertEquals("2031-03-07 10:00:00", ((MeasurementInfo) result).startDateTime);
    }

    @Test
    public void symptomRecordIsInsertedAndQueried() throws Exception {
        api.insertSymptomRecord(new CReqInsertSymptomRecord("M1", Arrays.asList("Headache"), Collections.<String>emptyList(),
                "2031-03-07 10:00:00", "2031-03-07 10:30:00"));
        awaitAction(6);
        assertEquals("2031-03-07 10:00:00", ((SymptomRecord) result).startDateTime);

        // The query client returns observables; blockingFirst waits for the first response, so no
        // listener is involved.
        DataQueryApi query = new ApiClient(null, true).api;
        assertEquals(1, query.selectSymptomRecord(new CReqSelectSymptomRecord("M1", 0L)).blockingFirst().symptomRecordList.size());
    }

    @Test
    public void filesAreUploadedWithTheirMd5AndListedByTheQueries() throws Exception {
        File file = File.createTempFile("ecg", ".dat");
        Files.write(file.toPath(), new byte[]{1, 2, 3, 4, 5});
        String md5 = Md5Util.md5Hex(Files.readAllBytes(file.toPath()));
        // Checks the digest helper against a fixed expected digest of the ASCII bytes of "abc",
        // separately from the temp file.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Util.md5Hex("abc".getBytes(StandardCharsets.US_ASCII)));

        // sendData answers with action 5 and an ImuData result carrying the stored MD5.
        api.sendData(text("M1"), text("1"), text("2031-03-07 10:00:00"), text("2031-03-07 11:00:00"), part(file), text(md5));
        awaitAction(5);
        assertEquals(md5, ((ImuData) result).md5sum);

        // The ECG and app log inserts are enqueued directly on apiService with the app's own
        // callbacks, which report actions 4 and 32 through the same listener.
        api.apiService.insertEcgData(text("M1"), text("s"), text("e"), part(file), text(md5), text("t"), text("g"), text("0"),
                text("2"), text("256"), text("100.0"), text("1"), text("tz")).enqueue(new EcgCallback(api));
        awaitAction(4);
        assertEquals(md5, ((EcgData) result).md5sum);

        api.apiService.insertAppLogFile(text("M1"), part(file), text(md5), text("t"), text("g"), text("0"), text("2"), text("tz"))
                .enqueue(new AppLogCallback(api));
        awaitAction(32);
        assertEquals(md5, ((AppLogFile) result).md5sum);
        // The server must keep the uploaded ECG bytes exactly as sent.
        assertTrue(Arrays.equals(new byte[]{1, 2, 3, 4, 5}, server.files.get("ECGData").get(0).content));

        DataQueryApi query = new ApiClient(null, true).api;
        // Each query must list the file just uploaded with the same MD5.
        assertEquals(md5, query.selectImuData(new CReqSelectIMUData(0L, 0L, "M1")).blockingFirst().imuDataList.get(0).md5sum);
        assertEquals(md5, query.selectEcgData(new CReqSelectECGData(0L, 0L, "M1")).blockingFirst().ecgDataList.get(0).md5sum);
        assertEquals(md5, query.selectAppLogFile(new CReqSelectAppLogFile("M1")).blockingFirst().appLogFileList.get(0).md5sum);
    }

    @Test
    public void unknownCodeAndStoppedServerAreReportedAsFailures() throws Exception {
        // An unknown code still completes as action 1; the test expects the failure value 515.
        api.selectPatientMeasurementInfo(new CReqSelectPatientMeasurementInfoPatient(0L, "NOPE"));
        awaitAction(1);
        assertEquals(515, failure);

        // With the server stopped, the call cannot connect, and the expected value is 514.
        server.stop();
        api.selectPatientMeasurementInfo(new CReqSelectPatientMeasurementInfoPatient(0L, "M1"));
        awaitAction(1);
        assertEquals(514, failure);
    }

    private static RequestBody text(String value) {
        // Each text field is sent as a plain-text request body.
        return RequestBody.create(MediaType.parse("text/plain"), value);
    }

    private static MultipartBody.Part part(File file) {
        // Every file is sent under the form field "file" with its temp name.
        return MultipartBody.Part.createFormData("file", file.getName(), RequestBody.create(MultipartBody.FORM, file));
    }
}
