/*
 * Turns each position picked in a server-test spinner into one request built from fixed sample
 * values. Both text areas of the test view are cleared first, then the switch picks a request.
 * Positions 0, 1, 3 and 4 hand a request object to a ServerApiInterface method. Positions 5, 6 and
 * 10 reach into the same interface's apiService, retrofit and listener fields, initialise them on
 * demand, and either enqueue the call with a callback bound to that interface or report a code
 * through listener.onProgress. Position 2 only assembles the multipart parts, and any other
 * position does nothing beyond the clearing.
 */
package app.server.ui;

import android.view.View;
import android.widget.AdapterView;

import app.network.ActivityCallback;
import app.network.SymptomCallback;
import app.network.Md5Util;
import app.network.SymptomRecordCallback;
import app.network.ServerApiInterface;
import app.network.MeasurementApi;
import app.measure.ResultCallback;
import app.util.DateUtils;
import app.storage.file.FileUtils;
import app.storage.file.Logger;
import com.zenrenor.mpatchandroidapp.main.ServerAPITestView;
import com.zenrenor.mpatchandroidapp.server.aws.client.measurement.CReqInsertActivity;
import com.zenrenor.mpatchandroidapp.server.aws.client.measurement.CReqInsertSymptom;
import com.zenrenor.mpatchandroidapp.server.aws.client.measurement.CReqInsertSymptomRecord;
import com.zenrenor.mpatchandroidapp.server.aws.client.measurement.CReqSelectPatientMeasurementInfoPatient;
import com.zenrenor.mpatchandroidapp.server.aws.client.measurement.CReqSelectSymptomRecord;
import com.zenrenor.mpatchandroidapp.server.aws.client.measurement.CReqUpdatePatientMeasurementInfoStatusForPatient;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 서버 테스트 메뉴 아이템 리스너
 */
public class ServerTestItemListener implements AdapterView.OnItemSelectedListener {
    /**
     * Both are final and set once in the constructor; every case goes through this one serverApi
     * instance.
     */
    public final ServerApiInterface serverApi;
    public final ServerAPITestView testView;

    public ServerTestItemListener(ServerAPITestView testView, ServerApiInterface serverApi) {
        this.testView = testView;
        this.serverApi = serverApi;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        Logger.error("MPMainAcivity", "position: " + String.valueOf(position));
        // Cleared on every selection, so a position matching no case leaves both areas empty.
        testView.setRequestText("");
        testView.setResponseText("");
        // Rebuilt on every call; symptoms feeds cases 4 and 5, activities feeds cases 4 and 6.
        List<String> symptoms = new ArrayList<String>();
        symptoms.add("두근거림");
        symptoms.add("구토");
        List<String> activities = new ArrayList<String>();
        activities.add("식사");
        List<Long> diaryNos = new ArrayList<Long>();
        diaryNos.add(Long.parseLong("1"));
        // Positions 7, 8, 9 and anything above 10 match no case and fall out of the switch.
        switch (position) {
            case 0: { // 환자 측정 정보 조회
                Logger.error("MPMainAcivity", "============== SERVER ===============");
                CReqSelectPatientMeasurementInfoPatient req = new CReqSelectPatientMeasurementInfoPatient(1L, "AAAAAA");
                serverApi.selectPatientMeasurementInfo(req);
                break;
            }
            case 1: { // 환자 측정 정보 상태값 업데이트
                CReqUpdatePatientMeasurementInfoStatusForPatient req =
                        new CReqUpdatePatientMeasurementInfoStatusForPatient("AAAAAA", 2, DateUtils.getCurrentDateTime());
                serverApi.updatePatientMeasurementStatus(req);
                break;
            }
            case 2: { // 파일 전송 요청 본문만 만들고 전송하지 않음
                File[] fileList = FileUtils.listDirectory(FileUtils.getEcgDir());
                // When the listing is null or empty the case ends without building any part.
                if(fileList == null || fileList.length == 0) break;
                // Only the first entry of the listing is used, so which file is picked depends on
                // the order FileUtils.listDirectory returns.
                RequestBody requestFile = RequestBody.create(MultipartBody.FORM, fileList[0]);
                MultipartBody.Part filePart = MultipartBody.Part.createFormData("file",
                        fileList[0].getName(),
                        requestFile);
                RequestBody patientNoStr = RequestBody.create(MediaType.parse("text/plain"), "AAAAAA");
                RequestBody measureStartDateStr = RequestBody.create(MediaType.parse("text/plain"), DateUtils.getCurrentDateTime());
                RequestBody measureEndDateStr = RequestBody.create(MediaType.parse("text/plain"), DateUtils.getCurrentDateTime());
                // The hex digest is computed from bytes read again from the same path as the file
                // part, so the whole file is held in memory at once.
                RequestBody md5 = RequestBody.create(MediaType.parse("text/plain"), Md5Util.md5Hex(FileUtils.readFileBytes(fileList[0].getPath())));
                break;
            }
            case 3: { // 측정 파일 전송
                File[] fileList = FileUtils.listDirectory(FileUtils.getEcgDir());
                if(fileList == null || fileList.length == 0) break;
                RequestBody requestFile = RequestBody.create(MultipartBody.FORM, fileList[0]);
                MultipartBody.Part filePart = MultipartBody.Part.createFormData("file",
                        fileList[0].getName(),
                        requestFile);
                // The measurement number part is always the string "0" here.
                RequestBody measurementNoStr = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(0));
                RequestBody patientNoStr = RequestBody.create(MediaType.parse("text/plain"), "AAAAAA");
                RequestBody measureStartDateStr = RequestBody.create(MediaType.parse("text/plain"), DateUtils.getCurrentDateTime());
                RequestBody measureEndDateStr = RequestBody.create(MediaType.parse("text/plain"), DateUtils.getCurrentDateTime());
                RequestBody md5 = RequestBody.create(MediaType.parse("text/plain"), Md5Util.md5Hex(FileUtils.readFileBytes(fileList[0].getPath())));
                // Argument order is patient number, then measurement number, then the two dates,
                // the file part and the digest.
                serverApi.sendData(patientNoStr, measurementNoStr, measureStartDateStr, measureEndDateStr, filePart, md5);
                break;
            }
            case 4: { // 증상 일지 등록
                CReqInsertSymptomRecord req =
                        new CReqInsertSymptomRecord("AAAAAA", symptoms, activities, DateUtils.getCurrentDateTime(), DateUtils.getCurrentDateTime());
                serverApi.insertSymptomRecord(req);
                break;
            }
            case 5: { // 증상 등록
                CReqInsertSymptom req = new CReqInsertSymptom(1L, "AAAAAA", symptoms);
                ServerApiInterface api = serverApi;
                // The service is built lazily. If apiService or retrofit is still null after init,
                // the call is not sent and the listener gets a failure code instead.
                if (api.apiService == null || api.retrofit == null) {
                    api.init();
                }
                MeasurementApi service = api.apiService;
                // Checked again after init, since init may leave either field null.
                if (service != null && api.retrofit != null) {
                    // The call is queued asynchronously. Its result is reported through
                    // SymptomCallback and not on this thread.
                    service.insertSymptom(req).enqueue(new SymptomCallback(api));
                    break;
                }
                ResultCallback listener = api.listener;
                if (listener != null) {
                    // The first argument is specific to this case (7 here, 8 in case 6, 18 in case
                    // 10), and the second is 513 in all three.
                    listener.onProgress(7, 513);
                }
                break;
            }
            case 6: { // 활동 등록
                CReqInsertActivity req = new CReqInsertActivity(1L, "AAAAAA", activities, DateUtils.getCurrentDateTime(), DateUtils.getCurrentDateTime());
                ServerApiInterface api = serverApi;
                // Same lazy-init, enqueue-or-report flow as case 5, with ActivityCallback handling
                // the asynchronous result.
                if (api.apiService == null || api.retrofit == null) {
                    api.init();
                }
                MeasurementApi service = api.apiService;
                if (service != null && api.retrofit != null) {
                    service.insertActivity(req).enqueue(new ActivityCallback(api));
                    break;
                }
                // Unlike case 5, this failure path also writes a log line before notifying the
                // listener.
                Logger.info("ServerApiInterface",
                        "\n==================== SERVER SEND FAIL ====================\n");
                ResultCallback listener = api.listener;
                if (listener != null) {
                    listener.onProgress(8, 513);
                }
                break;
            }
            case 10: { // 일지 필요 증상 조회
                // Queries symptom records for the fixed patient string and number 1, with
                // SymptomRecordCallback receiving the result.
                CReqSelectSymptomRecord req = new CReqSelectSymptomRecord("AAAAAA", 1L);
                ServerApiInterface api = serverApi;
                if (api.apiService == null || api.retrofit == null) {
                    api.init();
                }
                MeasurementApi service = api.apiService;
                if (service != null && api.retrofit != null) {
                    service.selectSymptomRecord(req).enqueue(new SymptomRecordCallback(api));
                    break;
                }
                Logger.info("ServerApiInterface",
                        "\n==================== SERVER SEND FAIL ====================\n");
                ResultCallback listener = api.listener;
                if (listener != null) {
                    listener.onProgress(18, 513);
                }
                break;
            }
        }
    }

    /**
     * No action here, so the text areas keep whatever the last selection left in them.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
