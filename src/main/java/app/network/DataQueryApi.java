/*
 * Declares the query endpoints, each posting a request object as a JSON body and emitting the
 * parsed reply through an RxJava Observable.
 */
package app.network;

import app.measure.cloud.network.server.model.response.AppLogFileListRequest;
import app.measure.cloud.network.server.model.response.EcgDataListRequest;
import app.measure.cloud.network.server.model.response.ImuDataListRequest;
import app.measure.cloud.network.server.model.response.SymptomRecordListRequest;

import com.zenrenor.mpatchandroidapp.server.aws.client.measurement.CReqSelectAppLogFile;
import com.zenrenor.mpatchandroidapp.server.aws.client.measurement.CReqSelectECGData;
import com.zenrenor.mpatchandroidapp.server.aws.client.measurement.CReqSelectIMUData;
import com.zenrenor.mpatchandroidapp.server.aws.client.measurement.CReqSelectSymptomRecord;

import io.reactivex.Observable;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

/**
 * Query endpoints return the Observable type, set up by the call adapter in ApiClient, rather than
 * plain calls.
 */
public interface DataQueryApi {

    /**
     * The path has no leading slash, so Retrofit resolves it under the base URL's path, and the
     * explicit header sets the content type of the Gson-encoded body.
     */
    @Headers({"Content-Type:application/json; charset=UTF-8"})
    @POST("Application/SelectIMUData")
    Observable<ImuDataListRequest> selectImuData(@Body CReqSelectIMUData data);

    /**
     * Same request shape as the other queries; only the path and the request and reply types
     * differ.
     */
    @Headers({"Content-Type:application/json; charset=UTF-8"})
    @POST("Application/SelectECGData")
    Observable<EcgDataListRequest> selectEcgData(@Body CReqSelectECGData data);

    /**
     * MeasurementApi declares this same path but returns a Call, so either interface can reach
     * this endpoint.
     */
    @Headers({"Content-Type:application/json; charset=UTF-8"})
    @POST("Application/SelectSymptomRecord")
    Observable<SymptomRecordListRequest> selectSymptomRecord(@Body CReqSelectSymptomRecord data);

    @Headers({"Content-Type:application/json; charset=UTF-8"})
    @POST("Application/SelectAppLogFile")
    Observable<AppLogFileListRequest> selectAppLogFile(@Body CReqSelectAppLogFile data);

}
