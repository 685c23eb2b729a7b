/*
 * Declares the measurement upload and lookup endpoints as plain Retrofit Call methods, which the
 * caller runs with execute or enqueue. The first group posts request objects as JSON bodies; the
 * last three send multipart forms that pair one file part with named text fields. Every path is
 * relative, so it resolves under the base URL of whichever Retrofit instance creates this
 * interface.
 */
package app.network;

import app.measure.cloud.network.server.model.response.SymptomRecordRequest;
import app.measure.cloud.network.server.model.response.SymptomRecordUpload;
import app.measure.cloud.network.server.model.response.SymptomRecordResponse;
import app.measure.cloud.network.server.model.response.MeasurementInfoRequest;
import app.measure.cloud.network.server.model.response.SymptomRecordListRequest;
import app.measure.cloud.network.server.model.response.MeasurementInfoHolder;
import app.measure.cloud.network.server.model.response.ImuDataRequest;
import app.measure.cloud.network.server.model.response.EcgDataRequest;
import app.measure.cloud.network.server.model.response.AppLogFileRequest;

import com.zenrenor.mpatchandroidapp.server.aws.client.measurement.CReqInsertActivity;
import com.zenrenor.mpatchandroidapp.server.aws.client.measurement.CReqInsertSymptom;
import com.zenrenor.mpatchandroidapp.server.aws.client.measurement.CReqInsertSymptomRecord;
import com.zenrenor.mpatchandroidapp.server.aws.client.measurement.CReqSelectPatientMeasurementInfoPatient;
import com.zenrenor.mpatchandroidapp.server.aws.client.measurement.CReqSelectSymptomRecord;
import com.zenrenor.mpatchandroidapp.server.aws.client.measurement.CReqUpdatePatientMeasurementInfoStatusForPatient;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;


public interface MeasurementApi {
    /**
     * These JSON methods carry no explicit Content-Type header, so the type comes from the body
     * converter.
     */
    @POST("Application/InsertActivity")
    Call<SymptomRecordRequest> insertActivity(@Body CReqInsertActivity reqInsertActivity);

    /**
     * Each method's Call is typed to its own reply class, which the converter fills from the
     * response body when the call succeeds.
     */
    @POST("Application/InsertSymptom")
    Call<SymptomRecordUpload> insertSymptom(@Body CReqInsertSymptom reqInsertSymptom);

    @POST("Application/InsertSymptomRecord")
    Call<SymptomRecordResponse> insertSymptomRecord(@Body CReqInsertSymptomRecord reqInsertSymptomRecord);

    @POST("Application/SelectPatientMeasurementInfoPatient")
    Call<MeasurementInfoRequest> selectPatientMeasurementInfo(@Body CReqSelectPatientMeasurementInfoPatient reqInsertActivity);

    /**
     * DataQueryApi declares this same path but returns an Observable; the reply type here matches
     * what SymptomRecordCallback accepts.
     */
    @POST("Application/SelectSymptomRecord")
    Call<SymptomRecordListRequest> selectSymptomRecord(@Body CReqSelectSymptomRecord reqInsertActivity);

    @POST("Application/UpdatePatientMeasurementInfoStatusForPatient")
    Call<MeasurementInfoHolder> updatePatientMeasurementInfoStatus(@Body CReqUpdatePatientMeasurementInfoStatusForPatient patientMeasureCode);

    /**
     * Each RequestBody part is named by its annotation and sent as a form field, while the file
     * part has no name here because a MultipartBody.Part supplies its own Content-Disposition;
     * Retrofit writes the parts in parameter order.
     */
    @Multipart
    @POST("Application/InsertIMUData")
    Call<ImuDataRequest> insertImuData(@Part("measurementCode") RequestBody measurementCode,
                                      @Part("parseType") RequestBody parseType,
                                      @Part("startDateTime") RequestBody startDateTime,
                                      @Part("endDateTime") RequestBody endDateTime,
                                      @Part MultipartBody.Part file,
                                      @Part("md5sum") RequestBody md5sum,
                                      @Part("requestDateTime") RequestBody requestDateTime,
                                      @Part("gmtCode") RequestBody gmtCode,
                                      @Part("systemTime") RequestBody systemTime,
                                      @Part("deviceKind") RequestBody deviceKind,
                                      @Part("timezone") RequestBody timezone);


    /**
     * Compared with the IMU upload this drops parseType and adds sampling, gain and endian fields,
     * so both methods share the time, checksum and device fields around the file.
     */
    @Multipart
    @POST("Application/InsertECGData")
    Call<EcgDataRequest> insertEcgData(@Part("measurementCode") RequestBody measurementCode,
                                      @Part("startDateTime") RequestBody startDateTime,
                                      @Part("endDateTime") RequestBody endDateTime,
                                      @Part MultipartBody.Part file,
                                      @Part("md5sum") RequestBody md5sum,
                                      @Part("requestDateTime") RequestBody requestDateTime,
                                      @Part("gmtCode") RequestBody gmtCode,
                                      @Part("systemTime") RequestBody systemTime,
                                      @Part("deviceKind") RequestBody deviceKind,
                                      @Part("sampling") RequestBody sampling,
                                      @Part("gain") RequestBody gain,
                                      @Part("endian") RequestBody endian,
                                      @Part("timezone") RequestBody timezone);

    /**
     * The log upload omits the start and end times and keeps only the measurement code, the file,
     * its checksum and the request-time, time zone and device fields.
     */
    @Multipart
    @POST("Application/InsertAppLogFile")
    Call<AppLogFileRequest> insertAppLogFile(@Part("measurementCode") RequestBody measurementCode,
                                         @Part MultipartBody.Part file,
                                         @Part("md5sum") RequestBody md5sum,
                                         @Part("requestDateTime") RequestBody requestDateTime,
                                         @Part("gmtCode") RequestBody gmtCode,
                                         @Part("systemTime") RequestBody systemTime,
                                         @Part("deviceKind") RequestBody deviceKind,
                                         @Part("timezone") RequestBody timezone);

}
