package app.network;

import app.measure.cloud.network.server.model.response.AppLogFileListRequest;
import app.measure.cloud.network.server.model.response.EcgDataListRequest;
import app.measure.cloud.network.server.model.response.ImuDataListRequest;
import app.measure.cloud.network.server.model.response.SymptomRecordListRequest;

import com.zenrenor.mpatchandroidapp.server.aws.client.measurement.CReqSelectAppLogFile;
import com.zenrenor.mpatchandroidapp.server.aws.client.measurement.CReqSelectECGData;
import com.zenrenor.mpatchandroidapp.server.aws.client.measurement.CReqSelectIMUData;
import com.zenrenor.mpatchandroidapp.server.aws.client.measurement.CReqSelectSymptomRecord;

import h.d0.m;

/**
 * Query endpoints return the d.b.e_2 type, set up by the call adapter in ApiClient, rather than
 * plain calls.
 */
public interface DataQueryApi {

    /**
     * The content type is forced to JSON UTF-8 so the body encoding is explicit for the server.
     */
    @h.d0.i({"Content-Type:application/json; charset=UTF-8"})
    @m("Application/SelectIMUData")
    d.b.e_2<ImuDataListRequest> selectImuData(@h.d0.a_2 CReqSelectIMUData data);

    @h.d0.i({"Content-Type:application/json; charset=UTF-8"})
    @m("Application/SelectECGData")
    d.b.e_2<EcgDataListRequest> selectEcgData(@h.d0.a_2 CReqSelectECGData data);

    @h.d0.i({"Content-Type:application/json; charset=UTF-8"})
    @m("Application/SelectSymptomRecord")
    d.b.e_2<SymptomRecordListRequest> selectSymptomRecord(@h.d0.a_2 CReqSelectSymptomRecord data);

    @h.d0.i({"Content-Type:application/json; charset=UTF-8"})
    @m("Application/SelectAppLogFile")
    d.b.e_2<AppLogFileListRequest> selectAppLogFile(@h.d0.a_2 CReqSelectAppLogFile data);

}
