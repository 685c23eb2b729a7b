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

import e.e0;
import e.x;

import h.d0.m;
import h.d0.o;

/**
 * Each call posts to a path relative to the client's base URL. The endpoint name is given in the
 * annotation.
 */
public interface MeasurementApi {
    /**
     * These JSON-body endpoints receive the request object serialized by the registered converter.
     */
    @m("Application/InsertActivity")
    h.b_2<SymptomRecordRequest> insertActivity(@h.d0.a_2 CReqInsertActivity reqInsertActivity);

    @m("Application/InsertSymptom")
    h.b_2<SymptomRecordUpload> insertSymptom(@h.d0.a_2 CReqInsertSymptom reqInsertSymptom);

    @m("Application/InsertSymptomRecord")
    h.b_2<SymptomRecordResponse> insertSymptomRecord(@h.d0.a_2 CReqInsertSymptomRecord reqInsertSymptomRecord);

    @m("Application/SelectPatientMeasurementInfoPatient")
    h.b_2<MeasurementInfoRequest> selectPatientMeasurementInfo(@h.d0.a_2 CReqSelectPatientMeasurementInfoPatient reqInsertActivity);

    @m("Application/SelectSymptomRecord")
    h.b_2<SymptomRecordListRequest> selectSymptomRecord(@h.d0.a_2 CReqSelectSymptomRecord reqInsertActivity);

    @m("Application/UpdatePatientMeasurementInfoStatusForPatient")
    h.b_2<MeasurementInfoHolder> updatePatientMeasurementInfoStatus(@h.d0.a_2 CReqUpdatePatientMeasurementInfoStatusForPatient patientMeasureCode);

    /**
     * Multipart upload. Every text field is a separate request-body part, and the file goes as a
     * prebuilt part.
     */
    @h.d0.j
    @m("Application/InsertIMUData")
    h.b_2<ImuDataRequest> insertImuData(@o("measurementCode") e0 measurementCode,
                                      @o("parseType") e0 parseType,
                                      @o("startDateTime") e0 startDateTime,
                                      @o("endDateTime") e0 endDateTime,
                                      @o x.b_2 file,
                                      @o("md5sum") e0 md5sum,
                                      @o("requestDateTime") e0 requestDateTime,
                                      @o("gmtCode") e0 gmtCode,
                                      @o("systemTime") e0 systemTime,
                                      @o("deviceKind") e0 deviceKind,
                                      @o("timezone") e0 timezone);


    /**
     * Unlike the IMU upload, this one carries sampling, gain and endian, and no parseType.
     */
    @h.d0.j
    @m("Application/InsertECGData")
    h.b_2<EcgDataRequest> insertEcgData(@o("measurementCode") e0 measurementCode,
                                      @o("startDateTime") e0 startDateTime,
                                      @o("endDateTime") e0 endDateTime,
                                      @o x.b_2 file,
                                      @o("md5sum") e0 md5sum,
                                      @o("requestDateTime") e0 requestDateTime,
                                      @o("gmtCode") e0 gmtCode,
                                      @o("systemTime") e0 systemTime,
                                      @o("deviceKind") e0 deviceKind,
                                      @o("sampling") e0 sampling,
                                      @o("gain") e0 gain,
                                      @o("endian") e0 endian,
                                      @o("timezone") e0 timezone);

    /**
     * Log upload. It has no start or end time, only the request metadata.
     */
    @h.d0.j
    @m("Application/InsertAppLogFile")
    h.b_2<AppLogFileRequest> insertAppLogFile(@o("measurementCode") e0 measurementCode,
                                         @o x.b_2 file,
                                         @o("md5sum") e0 md5sum,
                                         @o("requestDateTime") e0 requestDateTime,
                                         @o("gmtCode") e0 gmtCode,
                                         @o("systemTime") e0 systemTime,
                                         @o("deviceKind") e0 deviceKind,
                                         @o("timezone") e0 timezone);

}
