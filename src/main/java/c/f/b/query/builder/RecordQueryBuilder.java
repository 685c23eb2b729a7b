/*
 * Builds the JSON bodies for record queries. Each method creates a new instance of its params
 * class, serializes it with Gson, and returns the string. All of them except buildQueryForToggle
 * also log the JSON under the tag "a". A new Gson instance is made on each call, and no state is
 * shared between the methods.
 */
package c.f.b.query.builder;

import com.google.gson.Gson;
import app.storage.file.Logger;
import app.util.DateUtils;
import c.f.b.query.params.ActivityQueryParams;
import c.f.b.query.params.DeviceInfoParams;
import c.f.b.query.params.LogQueryParams;
import c.f.b.query.params.SymptomQueryParams;
import c.f.b.query.params.ToggleQueryParams;

/**
 * 기록 조회 쿼리 생성 유틸리티
 */
public class RecordQueryBuilder {

    /**
     * 환자별 조회 쿼리 생성
     */
    public static String buildQueryForPatient(String patientId) {
        // The JSON comes only from the fields of a new SymptomQueryParams, whatever patientId
        // holds.
        SymptomQueryParams params = new SymptomQueryParams();

        DateUtils.getCurrentDateTime();

        Gson gson = new Gson();
        String jsonResult = gson.toJson(params);
        Logger.info("a", jsonResult);

        return jsonResult;
    }

    /**
     * 로그 조회 쿼리 생성
     */
    public static String buildQueryForFlag(boolean useMobileTimestamp) {
        LogQueryParams params = new LogQueryParams();

        DateUtils.getCurrentDateTime();

        Gson gson = new Gson();
        String jsonResult = gson.toJson(params);
        Logger.info("a", jsonResult);

        return jsonResult;
    }

    /**
     * 기간 + 환자별 조회 쿼리 생성
     */
    public static String buildQueryForRange(String startDate, String endDate, String patientId) {
        DeviceInfoParams params = new DeviceInfoParams();

        DateUtils.getCurrentDateTime();

        Gson gson = new Gson();
        String jsonResult = gson.toJson(params);
        Logger.info("a", jsonResult);

        return jsonResult;
    }

    /**
     * 토글 상태별 조회 쿼리 생성
     */
    public static String buildQueryForToggle(boolean toggleState) {
        // Only this builder returns its JSON without logging it.
        ToggleQueryParams params = new ToggleQueryParams();

        DateUtils.getCurrentDateTime();

        Gson gson = new Gson();
        String jsonResult = gson.toJson(params);
        return jsonResult;
    }

    /**
     * 활동별 조회 쿼리 생성
     */
    public static String buildQueryForActivity(int activityType, String startTime, String endTime, String patientId) {
        ActivityQueryParams params = new ActivityQueryParams();

        DateUtils.getCurrentDateTime();

        Gson gson = new Gson();
        String jsonResult = gson.toJson(params);
        Logger.info("a", jsonResult);

        return jsonResult;
    }

}
