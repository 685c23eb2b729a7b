package app.network;

import app.measure.ResultCallback;
import app.measure.cloud.network.server.model.response.ImuDataRequest;
import app.measure.cloud.network.server.model.response.MeasurementInfoHolder;
import app.measure.cloud.network.server.model.response.MeasurementInfoRequest;
import app.measure.cloud.network.server.model.response.SymptomRecordResponse;
import app.storage.file.Logger;
import app.util.DateUtils;

import com.zenrenor.mpatchandroidapp.main.ServerAPITestView;
import com.zenrenor.mpatchandroidapp.server.aws.client.measurement.CReqInsertSymptomRecord;
import com.zenrenor.mpatchandroidapp.server.aws.client.measurement.CReqSelectPatientMeasurementInfoPatient;
import com.zenrenor.mpatchandroidapp.server.aws.client.measurement.CReqUpdatePatientMeasurementInfoStatusForPatient;

import e.e0;
import e.w;
import e.x;

import h.a0;
import h.y;

import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Lazy singleton around one Retrofit client and its MeasurementApi proxy. Every request reports
 * back through listener using a request code (1, 3, 5, 6) and a status value: onResult on success,
 * onProgress with 513, 514, 515 or 516 otherwise.
 */
public class ServerApiInterface {
    public static ServerApiInterface instance = null;
    public y retrofit=null;
    public MeasurementApi apiService=null;
    public ResultCallback listener = null;
    public ServerApiInterface(){
        init();
    }

    /**
     * The context argument is never used; this behaves exactly like the no-argument constructor.
     */
    public ServerApiInterface(ServerAPITestView context){
        init();
    }

    /**
     * Not synchronized, so two threads calling this at once can each build an instance; only the
     * last one assigned is kept in instance.
     */
    public static ServerApiInterface getInstance(){
        if(instance == null){
            instance = new ServerApiInterface();
        }
        return instance;
    }

    /**
     * Rebuilds the HTTP client, Retrofit and apiService from scratch, so calling it again replaces
     * any earlier client.
     */
    public void init(){

        e.m0.a_2 logging = new e.m0.a_2();
        e.m0.a_2.a_3 level = e.m0.a_2.a_3.HEADERS;
        // level is assigned from a constant just above, so this check cannot fire as written.
        if (level == null) {
            throw new NullPointerException("level == null. Use Level.NONE instead.");
        }
        logging.b = level;//요청과 응답 로그 출력 level 설정

        final e.y.b_2 okHttpClient = new e.y.b_2();
        // The IP interceptor is added to one list and logging to the other, so logging sees
        // requests after the interceptor has changed them.
        okHttpClient.e_3.add(new ClientIpInterceptor());
        okHttpClient.f.add(logging);
        // Three timeouts: the first is 1 minute, the next two are 3 minutes each.
        okHttpClient.y_2 = e.l0.c_2.a("timeout", 1L, TimeUnit.MINUTES);//Time out (시간 제한) 설정
        okHttpClient.z = e.l0.c_2.a("timeout", 3L, TimeUnit.MINUTES);
        okHttpClient.A = e.l0.c_2.a("timeout", 3L, TimeUnit.MINUTES);
        final e.y client = new e.y(okHttpClient);

        // Retrofit with the Gson converter and the client built above
        y.b_2 builder = new y.b_2();
        builder.a("https://www.api.example/mobiCARE/cardio/");
        h.c0.a.a_2 converterFactory = h.c0.a.a_2.b();
        List<h.j.a_2> converterFactories = builder.d;
        a0.a(converterFactory, "factory == null");
        converterFactories.add(converterFactory);
        a0.a(client, "client == null");
        // Repeats the client check with a different message; a null client already fails on the
        // line above.
        a0.a(client, "factory == null");
        builder.b = client;
        retrofit = builder.a();

        apiService = retrofit.a(MeasurementApi.class);
    }


    /**
     * Multipart IMU upload under request code 5. The client time fields are built here, at call
     * time, rather than supplied by the caller.
     */
    public void sendData(e0 patch1 , e0 patch2 , e0 patch3 , e0 patch4 , x.b_2 imuDataFile , e0 sequenceNum){
        // Build the client lazily if it is missing. The next check still reports 513 if building
        // left it missing.
        if(apiService == null || retrofit == null){
            init();
        }
        if(apiService != null && retrofit != null){
            //time
            e0 clientTimeZone = e0.a(w.b("text/plain") , TimeZone.getDefault().getID());
            e0 clientTimeWithDst = e0.a(w.b("text/plain") , DateUtils.getCurrentDateTime());
            e0 clientTimeWithoutDst= e0.a(w.b("text/plain") ,DateUtils.getGmtTimeZone());
            // Epoch milliseconds, sent as a decimal string.
            e0 clientTimeInMilliSeconds = e0.a(w.b("text/plain") , ((Long)System.currentTimeMillis()).toString());
            // formatVersion is always sent as "2".
            e0 formatVersion = e0.a(w.b("text/plain") ,String.valueOf(2));

            h.b_2<ImuDataRequest> uploader = apiService.insertImuData(patch1,patch2,patch3,patch4,imuDataFile,sequenceNum,clientTimeWithDst,clientTimeWithoutDst,clientTimeInMilliSeconds,formatVersion,clientTimeZone);
            uploader.a(new h.d_2<ImuDataRequest>() {
                @Override
                public void a(h.b_2<ImuDataRequest> call, h.x<ImuDataRequest> response) {
                    // A success status with an empty body makes response.b null, and reading
                    // body.imuData then throws in the callback.
                    if(response.a()) {
                        ImuDataRequest body = response.b;
                        // 515 means success with no payload, 516 means a non-success HTTP status,
                        // and 514 means a transport failure.
                        if(body.imuData == null){
                            if(listener != null) listener.onProgress(5 , 515);
                        }else{
                            if(listener != null) listener.onResult(5 , body.imuData);
                        }
                    }
                    else
                    {
                        if(listener != null) listener.onProgress(5 ,516);
                    }
                }

                @Override
                public void a(h.b_2<ImuDataRequest> call, Throwable t) {
                    // The call has already failed; cancelling marks it done so it is not reused.
                    call.cancel();
                    if(listener != null) listener.onProgress(5 ,514);
                }
            });
        }else{
            Logger.info("ServerApiInterface" ,"\n==================== SERVER SEND FAIL ====================\n" );
            // 513 means no API service was available, so nothing was sent.
            if(listener != null) listener.onProgress(5 ,513);
        }
    }

    /**
     * Queries measurement info under request code 1, with the same status values as sendData.
     */
    public void selectPatientMeasurementInfo(CReqSelectPatientMeasurementInfoPatient info){
        if(apiService == null|| retrofit == null) {
            init();
        }
        if(apiService != null && retrofit != null) {

            h.b_2<MeasurementInfoRequest> uploader = apiService.selectPatientMeasurementInfo(info);
            uploader.a(new h.d_2<MeasurementInfoRequest>() {
                @Override
                public void a(h.b_2<MeasurementInfoRequest> call, h.x<MeasurementInfoRequest> response) {
                    if (response.a()) {
                        MeasurementInfoRequest body = response.b;
                        if (body.measurementInfo == null) {
                            if (listener != null) listener.onProgress(1, 515);
                        } else {
                            if (listener != null) listener.onResult(1, body.measurementInfo);
                        }
                    } else {
                        if (listener != null) listener.onProgress(1, 516);
                    }
                }

                @Override
                public void a(h.b_2<MeasurementInfoRequest> call, Throwable t) {
                    call.cancel();
                    if (listener != null)
                        listener.onProgress(1, 514);
                }
            });
        }else{
            Logger.info("ServerApiInterface" ,"\n==================== SERVER SEND FAIL ====================\n" );
            if(listener != null) listener.onProgress(1 ,513);
        }
    }


    /**
     * Updates the measurement status under request code 3, with the same status values as
     * sendData.
     */
    public void updatePatientMeasurementStatus(CReqUpdatePatientMeasurementInfoStatusForPatient status){
        if(apiService == null|| retrofit == null){
            init();
        }
        if(apiService != null && retrofit != null){

            h.b_2<MeasurementInfoHolder> uploader = apiService.updatePatientMeasurementInfoStatus(status);
            uploader.a(new h.d_2<MeasurementInfoHolder>() {
                @Override
                public void a(h.b_2<MeasurementInfoHolder> call, h.x<MeasurementInfoHolder> response) {
                    if(response.a()) {
                        MeasurementInfoHolder body = response.b;
                        if(body.measurementInfo == null){
                            if(listener != null) listener.onProgress(3 ,515);
                        }else{
                            if(listener != null) listener.onResult(3 , body.measurementInfo);
                        }
                    }
                    else
                    {
                        if(listener != null) listener.onProgress(3 ,516);
                    }
                }
                @Override
                public void a(h.b_2<MeasurementInfoHolder> call, Throwable t) {
                    call.cancel();
                    if(listener != null) listener.onProgress(3 ,514);
                }
            });
        }else{
            Logger.info("ServerApiInterface" ,"\n==================== SERVER SEND FAIL ====================\n" );
            if(listener != null) listener.onProgress(3 ,513);
        }
    }

    /**
     * Inserts a symptom record under request code 6. Unlike the other requests, it logs nothing
     * when it reports 513.
     */
    public void insertSymptomRecord(CReqInsertSymptomRecord record){
        if(apiService == null|| retrofit == null){
            init();
        }
        if(apiService != null && retrofit != null){

            h.b_2<SymptomRecordResponse> uploader = apiService.insertSymptomRecord(record);
            uploader.a(new h.d_2<SymptomRecordResponse>() {
                @Override
                public void a(h.b_2<SymptomRecordResponse> call, h.x<SymptomRecordResponse> response) {
                    if(response.a()) {
                        SymptomRecordResponse body = response.b;
                        if(body.symptomRecord == null){
                            if(listener != null) listener.onProgress(6 ,515);
                        }else{
                            if(listener != null) listener.onResult(6 , body.symptomRecord);
                        }
                    }
                    else
                    {
                        if(listener != null) listener.onProgress(6 ,516);
                    }
                }

                @Override
                public void a(h.b_2<SymptomRecordResponse> call, Throwable t) {
                    call.cancel();
                    if(listener != null) listener.onProgress(6 ,514);
                }
            });
        }else{
            if(listener != null) listener.onProgress(6 ,513);
        }
    }

}
