/*
 * Wraps a Retrofit client for the measurement server and turns the outcome of each asynchronous
 * call into ResultCallback events. init builds an OkHttp client with an IP interceptor, header
 * logging and long timeouts, then creates the MeasurementApi proxy. Each request method runs init
 * again if either field is null, then enqueues its call. Each operation tags its events with its
 * own request code. A non-null payload goes to onResult. A null payload, an HTTP error status, a
 * transport failure and a missing service go to onProgress as 515, 516, 514 and 513.
 */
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

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;


import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class ServerApiInterface {
    /**
     * Created lazily by getInstance; the constructors do not set it, so an object built with new
     * is separate from the shared one.
     */
    public static ServerApiInterface instance = null;
    /**
     * System property that names the server's base URL; the built-in host is the default.
     */
    public static final String BASE_URL_SETTING = "server.baseUrl";
    /**
     * Set together with apiService by init; the request methods test both fields and call init
     * again when either is null.
     */
    public Retrofit retrofit=null;
    public MeasurementApi apiService=null;
    /**
     * Read when each response or failure arrives, not when the request is enqueued. Replacing or
     * clearing it while a call is in flight changes who gets that call's outcome. The standalone
     * callback classes read it through their api field, and every use checks it for null, so
     * outcomes are dropped while it is unset.
     */
    public ResultCallback listener = null;
    public ServerApiInterface(){
        init();
    }

    public ServerApiInterface(ServerAPITestView context){
        init();
    }

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static ServerApiInterface getInstance(){
        if(instance == null){
            instance = new ServerApiInterface();
        }
        return instance;
    }

    /**
     * Can run more than once; each run replaces retrofit and apiService with new objects, while
     * calls already enqueued keep using the client that created them.
     */
    public void init(){

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // HEADERS logs request and response lines with their headers but not bodies, so uploaded
        // file contents do not reach the log.
        logging.setLevel(HttpLoggingInterceptor.Level.HEADERS);//요청과 응답 로그 출력 level 설정

        final OkHttpClient.Builder okHttpClient = new OkHttpClient.Builder();
        // Added as an application interceptor, so it runs once per call before OkHttp's retries
        // and redirects. The logging interceptor is a network interceptor and sees the headers
        // actually sent.
        okHttpClient.addInterceptor(new ClientIpInterceptor());
        okHttpClient.addNetworkInterceptor(logging);
        // Connecting may take up to one minute and each read or write up to three before onFailure
        // is reached.
        okHttpClient.connectTimeout(1L, TimeUnit.MINUTES);//Time out (시간 제한) 설정
        okHttpClient.readTimeout(3L, TimeUnit.MINUTES);
        okHttpClient.writeTimeout(3L, TimeUnit.MINUTES);
        final OkHttpClient client = okHttpClient.build();

        // Retrofit with the Gson converter and the client built above
        Retrofit.Builder builder = new Retrofit.Builder();
        // Retrofit rejects a base URL without a trailing slash, so any value given for the
        // property must end in one; MeasurementApi paths resolve relative to it.
        builder.baseUrl(System.getProperty(BASE_URL_SETTING, "https://www.api.example/mobiCARE/cardio/"));
        builder.addConverterFactory(GsonConverterFactory.create());
        builder.client(client);
        retrofit = builder.build();

        apiService = retrofit.create(MeasurementApi.class);
    }


    /**
     * Uploads one IMU data file with its metadata as a multipart request and reports the outcome
     * under code 5; the caller builds the file part and the text parts.
     */
    public void sendData(RequestBody measurementCode , RequestBody parseType , RequestBody startDateTime , RequestBody endDateTime , MultipartBody.Part imuDataFile , RequestBody md5sum){
        if(apiService == null || retrofit == null){
            init();
        }
        // Reached with null fields only if init failed to set them; that path logs and reports 513
        // instead of sending.
        if(apiService != null && retrofit != null){
            //time
            RequestBody clientTimeZone = RequestBody.create(MediaType.parse("text/plain") , TimeZone.getDefault().getID());
            RequestBody clientTimeWithDst = RequestBody.create(MediaType.parse("text/plain") , DateUtils.getCurrentDateTime());
            RequestBody clientTimeWithoutDst= RequestBody.create(MediaType.parse("text/plain") ,DateUtils.getGMTTimeZone());
            RequestBody clientTimeInMilliSeconds = RequestBody.create(MediaType.parse("text/plain") , ((Long)System.currentTimeMillis()).toString());
            RequestBody formatVersion = RequestBody.create(MediaType.parse("text/plain") ,String.valueOf(2));

            // Each value goes to the part named by its parameter's annotation in insertImuData, so
            // swapping two RequestBody arguments here sends them under the wrong part names.
            Call<ImuDataRequest> uploader = apiService.insertImuData(measurementCode,parseType,startDateTime,endDateTime,imuDataFile,md5sum,clientTimeWithDst,clientTimeWithoutDst,clientTimeInMilliSeconds,formatVersion,clientTimeZone);
            uploader.enqueue(new Callback<ImuDataRequest>() {
                @Override
                public void onResponse(Call<ImuDataRequest> call, Response<ImuDataRequest> response) {
                    // isSuccessful covers statuses 200 to 299; any other status is reported as 516
                    // without reading the error body.
                    if(response.isSuccessful()) {
                        ImuDataRequest body = response.body();
                        // A successful body with null imuData is reported as progress 515, so
                        // onResult for code 5 only ever gets a non-null payload.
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
                public void onFailure(Call<ImuDataRequest> call, Throwable t) {
                    // Reached on network or conversion errors, before any status is known; the
                    // call is canceled and 514 is reported.
                    call.cancel();
                    if(listener != null) listener.onProgress(5 ,514);
                }
            });
        }else{
            Logger.info("ServerApiInterface" ,"\n==================== SERVER SEND FAIL ====================\n" );
            if(listener != null) listener.onProgress(5 ,513);
        }
    }

    /**
     * Fetches a patient's measurement info and reports it under code 1, mapping outcomes the same
     * way as sendData.
     */
    public void selectPatientMeasurementInfo(CReqSelectPatientMeasurementInfoPatient info){
        if(apiService == null|| retrofit == null) {
            init();
        }
        if(apiService != null && retrofit != null) {

            Call<MeasurementInfoRequest> uploader = apiService.selectPatientMeasurementInfo(info);
            uploader.enqueue(new Callback<MeasurementInfoRequest>() {
                @Override
                public void onResponse(Call<MeasurementInfoRequest> call, Response<MeasurementInfoRequest> response) {
                    if (response.isSuccessful()) {
                        MeasurementInfoRequest body = response.body();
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
                public void onFailure(Call<MeasurementInfoRequest> call, Throwable t) {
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
     * Updates a measurement status and reports the measurementInfo carried in the returned holder
     * under code 3.
     */
    public void updatePatientMeasurementStatus(CReqUpdatePatientMeasurementInfoStatusForPatient status){
        if(apiService == null|| retrofit == null){
            init();
        }
        if(apiService != null && retrofit != null){

            Call<MeasurementInfoHolder> uploader = apiService.updatePatientMeasurementInfoStatus(status);
            uploader.enqueue(new Callback<MeasurementInfoHolder>() {
                @Override
                public void onResponse(Call<MeasurementInfoHolder> call, Response<MeasurementInfoHolder> response) {
                    if(response.isSuccessful()) {
                        MeasurementInfoHolder body = response.body();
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
                public void onFailure(Call<MeasurementInfoHolder> call, Throwable t) {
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
     * Inserts a symptom record and reports the outcome under code 6; its 513 path reports without
     * writing a log line.
     */
    public void insertSymptomRecord(CReqInsertSymptomRecord record){
        if(apiService == null|| retrofit == null){
            init();
        }
        if(apiService != null && retrofit != null){

            Call<SymptomRecordResponse> uploader = apiService.insertSymptomRecord(record);
            uploader.enqueue(new Callback<SymptomRecordResponse>() {
                @Override
                public void onResponse(Call<SymptomRecordResponse> call, Response<SymptomRecordResponse> response) {
                    if(response.isSuccessful()) {
                        SymptomRecordResponse body = response.body();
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
                public void onFailure(Call<SymptomRecordResponse> call, Throwable t) {
                    call.cancel();
                    if(listener != null) listener.onProgress(6 ,514);
                }
            });
        }else{
            if(listener != null) listener.onProgress(6 ,513);
        }
    }

}
