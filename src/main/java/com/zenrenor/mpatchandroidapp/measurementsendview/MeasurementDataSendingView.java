/*
 * Uploads a finished measurement to the server as one chain of steps. onCreate reads the
 * measurement code and time range from local files, starts the preparation animation and asks the
 * server for existing symptom records. startDataUpload then sends the symptom records one by one,
 * then IMU files, ECG files, app log files, and finally a status update. Each step is started from
 * onResult when the server confirms the previous item, so the index fields and file arrays are
 * shared state that only this chain should move. Any failure reported through onProgress shows a
 * dialog, and closing that dialog opens the finish-wait screen.
 */
package com.zenrenor.mpatchandroidapp.measurementsendview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.file.FileManager;
import app.db.model.RecordBuffer;
import app.model.symptom.SelectDiseaseResponse;
import app.storage.file.FileUtils;
import app.storage.file.Logger;
import app.storage.file.MessageHandler;
import app.storage.file.MessageHandler2;
import app.activity.FileLogger;
import app.activity.PatchManager;
import app.ui.dialog.DialogListener;
import app.ui.dialog.OneButtonDialog;
import c.f.b.measurement.send.SymptomRecordObserver;
import c.f.b.measurement.send.SendProgressListener;
import app.network.ApiClient;
import app.network.EcgCallback;
import app.network.Md5Util;
import app.network.ServerApiInterface;
import app.network.AppLogCallback;
import app.measure.AppLogFile;
import app.measure.EcgData;
import app.measure.ImuData;
import app.measure.MeasurementInfo;
import app.measure.ResultCallback;
import app.measure.SymptomRecord;
import c.f.b.query.builder.RecordQueryBuilder;
import app.server.ui.LogInitializer;
import app.server.ui.NetworkUtil;
import app.util.DateUtils;

import com.github.guilhe.circularprogressview.CircularProgressView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenrenor.mpatchandroidapp.R;
import com.zenrenor.mpatchandroidapp.server.aws.client.measurement.CReqInsertSymptomRecord;
import com.zenrenor.mpatchandroidapp.server.aws.client.measurement.CReqSelectSymptomRecord;
import com.zenrenor.mpatchandroidapp.server.aws.client.measurement.CReqUpdatePatientMeasurementInfoStatusForPatient;

import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own handler for animation ticks (handleMessage) and its own server result
 * listener (onResult and onProgress). onCreate makes it the listener by assigning
 * serverApi.listener.
 */
public class MeasurementDataSendingView extends Activity implements View.OnClickListener, MessageHandler, ResultCallback {

	public Context 			appContext;
	public MessageHandler2 	messageHandler;

	/**
	 * Position of the file being uploaded in each array. Each start method resets its index to 0,
	 * and onResult advances it after each confirmed upload.
	 */
	public int ecgFileIndex;
	public int imuFileIndex;
	public int logFileIndex;
	public File[] ecgFiles;
	public File[] imuFiles;
	public File[] logFiles;
	public TextView deviceIdView;
	public CircularProgressView progressView;
	public TextView progressStatus;
	public ImageView uploadPreparation;
	public String measurementCode;

	/**
	 * Parsed from the request-user-id and organization-id files in onCreate. If a file is empty,
	 * the value becomes 0.
	 */
	public long uploadCur, uploadTotal;
	public String startDateTime,endDateTime;
	public OneButtonDialog dialog;
	public ServerApiInterface serverApi;
    /**
     * Percentage added to the progress ring per confirmed file; startDataUpload sets it.
     */
    public int progressStep;
    public boolean isResult;
	public boolean symptomListReceived;
	public boolean imuListReceived, ecgListReceived, appLogListReceived;
	/**
	 * symptomCurIndex points into symptomRecordPaging, the queue of insert requests built in
	 * startDataUpload. onResult's WHAT 6 branch advances the index through the queue.
	 */
	public int symptomCurIndex;
	public List<CReqInsertSymptomRecord> symptomRecordPaging;

	public boolean isActive;

	// Part #1. Life cycle
	public MeasurementDataSendingView() {

		// Initialize 'member' values
		appContext = null;
		messageHandler = null;

		ecgFileIndex = 0;
		imuFileIndex = 0;
		logFileIndex = 0;
		ecgFiles = null;
		imuFiles = null;
		logFiles = null;
		deviceIdView = null;
		progressView = null;
		progressStatus = null;
		uploadPreparation = null;
		measurementCode = null;

		uploadCur = 0;
		uploadTotal = 0;
		startDateTime = null;
		endDateTime = null;
		dialog = null;
		serverApi = null;
		symptomCurIndex = 0;
		symptomRecordPaging = new ArrayList<>();

		symptomListReceived = false;
		isActive = false;
	}

	/**
	 * Order matters here: the views and the stored measurement values must be loaded before any
	 * request is sent, because the upload methods read these fields directly.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.patch_measurement_finish_sending);

		// A. Initialize
		appContext = getApplicationContext();

		if (null == messageHandler) {
			messageHandler = new MessageHandler2(this);
		}

		// B. UI
		if (null == deviceIdView) {
			deviceIdView = findViewById(R.id.device_id);
		}
		if (null == progressView) {
			progressView = findViewById(R.id.progressBar);
		}
		if (null == progressStatus) {
			progressStatus = findViewById(R.id.progressValue);
		}
		if (null != progressStatus) {
			progressStatus.setVisibility(View.INVISIBLE);
		}

		if (null == uploadPreparation) {
			uploadPreparation = findViewById(R.id.upload_preparation);
		}
		if (null != uploadPreparation) {
			uploadPreparation.setVisibility(View.VISIBLE);
		}

		// C. Logic
		measurementCode = FileManager.getInstance(appContext).getFile(FileUtils.getMeasurementCodePath(appContext));
		String strCur = FileManager.getInstance(appContext).getFile(FileUtils.getRequestUserIdPath(appContext));
		String strTotal = FileManager.getInstance(appContext).getFile(FileUtils.getOrganizationIdPath(appContext));

		// Empty strings are replaced with "0" so that parseLong does not throw for a missing file.
		if (strCur.isEmpty()) {
			strCur = "0";
		}
		if (strTotal.isEmpty()) {
			strTotal = "0";
		}

		// If parsing fails, the value parsed before the failure keeps its new value and the other
		// keeps its old one.
		try {
			uploadCur = Long.parseLong(strCur);
			uploadTotal = Long.parseLong(strTotal);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		startDateTime = FileManager.getInstance(appContext).getFile(FileUtils.getStartTimePath(appContext));
		endDateTime = FileManager.getInstance(appContext).getFile(FileUtils.getEndTimePath(appContext));

		// The early return skips the progress setup, the server API and every request. The only
		// way forward is the dialog, whose onStopped opens the finish-wait screen.
		if (measurementCode.isEmpty() || startDateTime.isEmpty() || endDateTime.isEmpty()) {
			showDialog("Measurement code is unknown.");
			return;
		}

		progressView.setMax(100);
		progressView.setProgressAnimationCallback(new SendProgressListener(this));

		// D. Load server api objects
		serverApi = ServerApiInterface.getInstance();
		// Routes server results and failures for this upload to onResult and onProgress.
		serverApi.listener = this;

		if (null != deviceIdView) {
			String deviceId = FileManager.getInstance(appContext).getFile(FileUtils.getDeviceIdPath(appContext));

			if (deviceId.isEmpty()) {
				deviceId = "-";
			}

			deviceIdView.setText(deviceId);
		}

		// Upload data to server
		if (NetworkUtil.isNetworkAvailable(appContext)) {

			// For this code nothing is uploaded: the local status file is written as 0 and the
			// ring is animated straight to 100.
			if (measurementCode.equals("AAAAAA")) {
				FileManager.getInstance(appContext).setFile(FileUtils.getMeasurementStatusPath(appContext), String.valueOf(0));
				progressView.setProgress(100.0F, true);
				return;
			}

			// E. Request: start the preparation animation and select the symptom records
			sendDelayedMessage(1, null, 500L);
			// Cleared before the request so that the flag reflects only this request's answer.
			symptomListReceived = false;
			// uploadTotal, read from the organization id file, is passed along with the code to
			// select existing symptom records. The result is handled by SymptomRecordObserver.
			CReqSelectSymptomRecord symptomRecord = new CReqSelectSymptomRecord(measurementCode, uploadTotal);

			// The select call runs on an I/O thread, and its observer is called on the main
			// thread.
			ApiClient mApiClient = new ApiClient(null, true);
			mApiClient.api.selectSymptomRecord(symptomRecord).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SymptomRecordObserver(this));
		} else {
			// Without a network nothing is sent; closing this dialog opens the finish-wait screen.
			showDialog(getResources().getString(R.string.check_network_warning));
		}
	}

	/**
	 * Removing pending what=1 messages and then clearing messageHandler stops the animation loop,
	 * because handleMessage and sendDelayedMessage only post when the handler is not null.
	 */
	@Override
	public void onDestroy() {
		if (null != messageHandler) {
			messageHandler.removeMessages(1);
		}

		if (null != dialog) {
			dialog.cancel();
		}
		dialog = null;

		deviceIdView = null;

		if (null != progressView) {
			progressView.clearAnimation();
		}

		progressView = null;
		progressStatus = null;
		uploadPreparation = null;

		messageHandler = null;
		appContext = null;

		// 메모리 정리 ( 가우비지 컬렉션 )
		System.gc();

		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}


	@Override
	public void onClick(View v) {
		v.getId();
	}

	/**
	 * super is not called, so the back key only logs and the user cannot leave the screen while an
	 * upload is running.
	 */
	@Override
	public void onBackPressed() {
		Logger.info("MeasurementDataSendingView", "onBackPressed()");
	}

	/**
	 * States of the three-frame preparation animation. handleMessage moves through them 0 to 1 to
	 * 2 and back to 0.
	 */
	private final int ANI_READY = 0;
	private final int ANI_POINT_1 = 1;
	private final int ANI_POINT_2 = 2;

	public int preparationAniStatus = ANI_READY;

	// Part #3. MessageHandler
	@Override
	public void handleMessage(Message msg) {
		// A what of 1 is the only message handled; any other value is ignored.
		if (null == msg) {
			Logger.error("MeasurementDataSendingView", "handleMessage - msg is null...");
			return;
		}

		// 1: preparation animation tick
		if (1 == msg.what) {

			// The state moves forward even when the image is hidden, so the frame order stays the
			// same when the image is shown again.
			switch (preparationAniStatus) {
				case ANI_READY:
					if ((null != uploadPreparation) && (uploadPreparation.getVisibility() == View.VISIBLE)) {
						uploadPreparation.setImageResource(R.mipmap.loading_ain2);
					}

					preparationAniStatus = ANI_POINT_1;
					break;

				case ANI_POINT_1:
					if ((null != uploadPreparation) && (uploadPreparation.getVisibility() == View.VISIBLE)) {
						uploadPreparation.setImageResource(R.mipmap.loading_ain3);
					}

					preparationAniStatus = ANI_POINT_2;
					break;

				case ANI_POINT_2:

					if ((null != uploadPreparation) && (uploadPreparation.getVisibility() == View.VISIBLE)) {
						uploadPreparation.setImageResource(R.mipmap.loading_ain1);
					}

					preparationAniStatus = ANI_READY;
					break;

				default:
					break;
			}


			if (null != messageHandler) {
				messageHandler.removeMessages(1);
			}

			// Reposts the tick every 500 ms, so the animation runs until onDestroy removes the
			// messages and clears the handler.
			if (null != messageHandler) {
				messageHandler.removeMessages(1);
				messageHandler.sendMessageDelayed(Message.obtain(messageHandler, 1, null), 500L);
			}
		}
	}

	/**
	 * Removing earlier messages with the same what first keeps at most one pending. The method
	 * returns 1 whether or not a message was posted.
	 */
	public final int sendDelayedMessage(int what, Object obj, long delayMillis) {
		if (null != messageHandler) {
			messageHandler.removeMessages(what);
			Message message = Message.obtain(messageHandler, what, obj);
			messageHandler.sendMessageDelayed(message, delayMillis);
		}

		return 1;
	}

	/**
	 * Bridges OneButtonDialog events to this activity. Whichever way the dialog stops, the user is
	 * sent to the finish-wait screen.
	 */
	public DialogListener dialogListener = new DialogListener() {
		@Override
		public int onStarted() {

			Logger.info("MeasurementDataSendingView", "IDialogInterface - onDialogReady()");

			return 0;
		}

		@Override
		public int onBackPressed() {

			Logger.info("MeasurementDataSendingView", "IDialogInterface - onDialogBackPressed()");

			if (null != dialog) {
				dialog.cancel();
			}

			return 0;
		}

		@Override
		public int onStopped() {

			Logger.info("MeasurementDataSendingView", "IDialogInterface - onDialogDestroy()");

			// Clearing the field lets the next showDialog call build a new dialog instead of
			// reusing this one.
			if (null != dialog) {
				dialog.clearFields();
				dialog = null;
			}

			openFinishWaitView();

			return 0;
		}

		@Override
		public int onButtonClick(int event) {

			Logger.info("MeasurementDataSendingView", "IDialogInterface - onDialogBtnEvent(), [event:" + event + "]");

			// Only button event 2 closes the dialog; other events are only logged.
			if (event == 2) {
				if (null != dialog) {
					dialog.cancel();
				}
			}

			return 0;
		}
	};

	/**
	 * Entry point of the upload chain. It computes the progress step from the file counts, queues
	 * one insert request per stored symptom record and sends the first one. If no records are
	 * queued, it goes straight to the IMU upload.
	 */
	public final void startDataUpload() {
		File[] ecgDirFiles = FileUtils.listDirectory(FileUtils.getEcgDir());
		File[] imuDirFiles = FileUtils.listDirectory(FileUtils.getImuDir());
		File[] logDirFiles = FileUtils.listDirectory(FileUtils.getLogDir());

		int i = 0;
		int totalCount;

		// Symptom records are not counted, so only ECG, IMU and log files add progress steps.
		if (null != ecgDirFiles) {
			totalCount = ecgDirFiles.length + 0;
			logMessage("DEBUG", 6, "Total number of ECG files : " + String.valueOf(ecgDirFiles.length));

			// Firebase
			Bundle bundle = new Bundle();
			bundle.putString("value", "Total number of ECG files : " + String.valueOf(ecgDirFiles.length));
			bundle.putString("start_date", DateUtils.getCurrentDateTime());
			FirebaseAnalytics firebaseAnalytics = PatchManager.getInstance(appContext).analytics;
			if (null != firebaseAnalytics) {
				firebaseAnalytics.logEvent("upload", bundle);
			}
		} else {
			totalCount = 0;
		}

		if (null != imuDirFiles) {
			totalCount += imuDirFiles.length;
			logMessage("DEBUG", 6, "Total number of IMU files : " + String.valueOf(imuDirFiles.length));

			// Firebase
			Bundle bundle = new Bundle();
			bundle.putString("value", "Total number of IMU files : " + String.valueOf(imuDirFiles.length));
			bundle.putString("start_date", DateUtils.getCurrentDateTime());
			FirebaseAnalytics firebaseAnalytics = PatchManager.getInstance(appContext).analytics;
			if (null != firebaseAnalytics) {
				firebaseAnalytics.logEvent("upload", bundle);
			}
		}

		if (null != logDirFiles) {
			totalCount += logDirFiles.length;
			logMessage("DEBUG", 6, "Total number of Log files : " + String.valueOf(logDirFiles.length));
		}

		logMessage("DEBUG", 6, "Total file length [" + String.valueOf(totalCount) + "]");
		Logger.error("MeasurementDataSendingView", "Total file length [" + String.valueOf(totalCount) + "]");

		// Integer division: for example, 3 ECG + 2 IMU + 2 log files gives 100 / 7 = 14 per file,
		// so the ring reaches 98 before the status result sets it to 100. With no files,
		// progressStep keeps its earlier value.
		if (totalCount > 0) {
			progressStep = 100 / totalCount;
		}

		logMessage("DEBUG", 6, "Progress Step [" + String.valueOf(progressStep) + "]");
		Logger.error("MeasurementDataSendingView", "Progress Step [" + String.valueOf(progressStep) + "]");

		symptomCurIndex = 0;

		// Build the symptom record requests from the stored record files
		File[] recordFiles = FileUtils.listDirectory(FileUtils.getSymptomDir());

		if (null != recordFiles) {
			// A JSON error in one file leaves the loop, so records from later files are not
			// queued, but those already queued are still sent.
			try {
				if (recordFiles.length > 0) {
					// Records are sorted by file name so that they are sent in that order.
					DateUtils.sortFilesByName(recordFiles);

					for (; i < recordFiles.length; i++) {
						String json = FileUtils.readFileString(recordFiles[i].getPath());

						if (json != null && !json.isEmpty()) {
							// Files that are empty, unreadable as a record, or have no result are
							// skipped without stopping the loop.
							RecordBuffer record = new SelectDiseaseResponse(new JSONObject(json)).result;

							if (null != record) {
								CReqInsertSymptomRecord insertRecord = new CReqInsertSymptomRecord(measurementCode, record.symptoms, record.activities, record.startDateTime, record.endDateTime);
								symptomRecordPaging.add(insertRecord);
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Only the first request is sent here. Each later one is sent when onResult receives WHAT
		// 6 for the one before.
		if (null != symptomRecordPaging && !symptomRecordPaging.isEmpty()) {
			logMessage("DEBUG", 6, "Insert Patient Record index[" + symptomCurIndex + "]");

			if (null != serverApi) {
				serverApi.insertSymptomRecord(symptomRecordPaging.get(symptomCurIndex));
			}
		} else {
			startImuUpload();
		}
	}

	/**
	 * Second file stage, after IMU. Each ECG file is sent on its own, and onResult's WHAT 4 branch
	 * sends the next one or starts the log stage.
	 */
	public final void startEcgUpload() {
		ecgFileIndex = 0;
		ecgFiles = FileUtils.listDirectory(FileUtils.getEcgDir());
		FileUtils.sortFilesByNumber(ecgFiles);

		// listDirectory gives null both for a folder that cannot be listed and for an empty one.
		if (null != ecgFiles) {
			uploadEcgFile(ecgFiles[ecgFileIndex]);
		} else {
			startLogUpload();
		}
	}

	/**
	 * First file stage. When there is no file list, it falls through to the ECG stage, so an empty
	 * IMU folder does not stall the chain.
	 */
	public final void startImuUpload() {
		imuFileIndex = 0;
		imuFiles = FileUtils.listDirectory(FileUtils.getImuDir());
		FileUtils.sortFilesByNumber(imuFiles);

		if (null != imuFiles) {
			uploadImuFile(imuFiles[imuFileIndex]);
		} else {
			startEcgUpload();
		}
	}

	/**
	 * Last file stage. With no log files, the final status update is sent here, the same request
	 * onResult sends after the last log file.
	 */
	public final void startLogUpload() {
		logFileIndex = 0;
		logFiles = FileUtils.listDirectory(FileUtils.getLogDir());
		FileUtils.sortFilesByNumber(logFiles);

		if (null != logFiles) {
			uploadLogFile(logFiles[logFileIndex]);
		} else {

			logMessage("DEBUG", 6, "Request measurement code update");

			// Status 3 with the current time is the request whose success arrives as onResult WHAT
			// 3.
			CReqUpdatePatientMeasurementInfoStatusForPatient statusForPatient = new CReqUpdatePatientMeasurementInfoStatusForPatient(measurementCode,3, DateUtils.getCurrentDateTime());

			if(null != serverApi) {
				serverApi.updatePatientMeasurementStatus(statusForPatient);
			}
		}
	}

	/**
	 * Deletes every local ECG file whose MD5 matches an md5sum in the given list. Every file is
	 * read and hashed again for each list entry, so the work grows with files times entries.
	 */
	public final void removeUploadedEcgFiles(List<EcgData> list) {

		File[] ecgFiles = FileUtils.listDirectory(FileUtils.getEcgDir());
		FileUtils.sortFilesByNumber(ecgFiles);

		String hashCode;

		if (null != ecgFiles && ecgFiles.length > 0) {

			if (null != list && !list.isEmpty()) {
				for (int j = 0; j < list.size(); j++) {
					for (int i = 0; i < ecgFiles.length; i++) {
						byte[] bytes = FileUtils.readFileBytes(ecgFiles[i].getPath());
						hashCode = Md5Util.md5Hex(bytes);

						// A file matches on content hash alone; the entry's key only appears in
						// the log line.
						if (hashCode != null && hashCode.equals(list.get(j).md5sum)) {
							Logger.error("MeasurementDataSendingView", "ecg file already server upload");
							Logger.error("MeasurementDataSendingView", ecgFiles[i].getName() + "/" + list.get(j).key);

							logMessage("DEBUG", 6, "ecg file already server upload");
							logMessage("DEBUG", 6, "ecg file remove info" + ecgFiles[i].getName() + "/" + list.get(j).key);

							FileUtils.deleteFile(ecgFiles[i].getPath());
						}
					}
				}
			}
		}
	}

	/**
	 * Same matching as the ECG version, applied to the IMU folder and the ImuData md5sums.
	 */
	public final void removeUploadedImuFiles(List<ImuData> list) {
		File[] imuFiles = FileUtils.listDirectory(FileUtils.getImuDir());
		FileUtils.sortFilesByNumber(imuFiles);

		String hashCode;

		if (null != imuFiles && imuFiles.length > 0) {
			if (null != list && !list.isEmpty()) {

				for (int j = 0; j < list.size(); j++) {

					for (int i = 0; i < imuFiles.length; i++) {
						byte[] bytes = FileUtils.readFileBytes(imuFiles[i].getPath());
						hashCode = Md5Util.md5Hex(bytes);

						if (hashCode != null && hashCode.equals(list.get(j).md5sum)) {

							Logger.error("MeasurementDataSendingView", "imu file already server upload");

							logMessage("DEBUG", 6, "imu file already server upload");

							logMessage("DEBUG", 6, "imu file remove info" + imuFiles[i].getName() + "/" + list.get(j).key);

							Logger.error("MeasurementDataSendingView", imuFiles[i].getName() + "/" + list.get(j).key);

							FileUtils.deleteFile(imuFiles[i].getPath());
						}
					}
				}
			}
		}
	}

	/**
	 * Same matching as the ECG version, for app log files. Only the local file name is logged.
	 */
	public final void removeUploadedLogFiles(List<AppLogFile> list) {
		File[] logFiles = FileUtils.listDirectory(FileUtils.getLogDir());
		FileUtils.sortFilesByNumber(logFiles);

		String hashCode;

		if (null != logFiles && logFiles.length > 0) {
			if (null != list && !list.isEmpty()) {
				for (int j = 0; j < list.size(); j++) {
					for (int i = 0; i < logFiles.length; i++) {
						byte[] bytes = FileUtils.readFileBytes(logFiles[i].getPath());
						hashCode = Md5Util.md5Hex(bytes);

						if (hashCode != null && hashCode.equals(list.get(j).md5sum)) {
							Logger.error("MeasurementDataSendingView", "log file already server upload");

							logMessage("DEBUG", 6, "log file already server upload");

							logMessage("DEBUG", 6, "log file remove info" + logFiles[i].getName());

							FileUtils.deleteFile(logFiles[i].getPath());
						}
					}
				}
			}
		}
	}

	/**
	 * Sends one ECG file with its MD5, the measurement code and range, and fixed frequency,
	 * duration and origin fields. EcgCallback reports back to serverApi.
	 */
	public final void uploadEcgFile(File file) {

		logMessage("DEBUG", 6, "Upload ecg file index[" + ecgFileIndex + "]");

		float duration;
        // The duration sent is always 100.0, parsed from this string.
        String temp = "100";
        duration = Float.valueOf(temp);

		RequestBody requestFile = RequestBody.create(MultipartBody.FORM, file);
		MultipartBody.Part fileBody = MultipartBody.Part.createFormData("file", file.getName(), requestFile);

		// add another part within the multipart request
		RequestBody measureCode = RequestBody.create(MediaType.parse("text/plain"), measurementCode);
		RequestBody startDate = RequestBody.create(MediaType.parse("text/plain"), startDateTime);
		RequestBody endDate = RequestBody.create(MediaType.parse("text/plain"), endDateTime);

		byte[] bytes = FileUtils.readFileBytes(file.getPath());
		String md5 = Md5Util.md5Hex(bytes);
		RequestBody reqMd5 = RequestBody.create(MediaType.parse("text/plain"), md5);

		RequestBody freq = RequestBody.create(MediaType.parse("text/plain"), "256");
		RequestBody duraBody = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(duration));

		RequestBody originInfo = RequestBody.create(MediaType.parse("text/plain"), "1");

		if (null != serverApi) {
			// The service is initialized lazily, and the second check below catches an init that
			// did not succeed.
			if (null == serverApi.apiService || null == serverApi.retrofit) {
				serverApi.init();
			}

			if (null != serverApi.apiService && null != serverApi.retrofit) {
				RequestBody timeZone = RequestBody.create(MediaType.parse("text/plain"), TimeZone.getDefault().getID());
				RequestBody currentDate = RequestBody.create(MediaType.parse("text/plain"), DateUtils.getCurrentDateTime());
				RequestBody utcDate = RequestBody.create(MediaType.parse("text/plain"), DateUtils.getGMTTimeZone());
				RequestBody timestamp = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(System.currentTimeMillis()));
				RequestBody clientType = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(2));

				serverApi.apiService.insertEcgData(measureCode, startDate, endDate, fileBody, reqMd5, currentDate, utcDate, timestamp, clientType, freq, duraBody, originInfo, timeZone).enqueue(new EcgCallback(serverApi));
			} else {
				Logger.info("ServerApiInterface", "\n==================== SERVER SEND FAIL ====================\n");

				// When the service cannot be built, the failure goes through the same path as a
				// server error. With this activity as listener, onProgress case 4 shows the ECG
				// failure dialog.
				ResultCallback resultListener = serverApi.listener;
				if (null != resultListener) {
					resultListener.onProgress(4, 513);
				}
			}
		}
	}

	/**
	 * Sends one IMU file through serverApi.sendData; onResult's WHAT 5 branch moves to the next
	 * file.
	 */
	public final void uploadImuFile(File file) {

		// The guard stops here with a dialog, and the chain does not continue to the next file.
		if (measurementCode.isEmpty()) {
			showDialog("measurement code error");
			return;
		}

		logMessage("DEBUG", 6, "Upload IMU Data index[" + imuFileIndex + "]");

		RequestBody requestFile = RequestBody.create(MultipartBody.FORM, file);
		MultipartBody.Part fileBody = MultipartBody.Part.createFormData("file", file.getName(), requestFile);

		RequestBody fileFormatValueBody = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(1));
		RequestBody measureCode = RequestBody.create(MediaType.parse("text/plain"), measurementCode);
		RequestBody startDate = RequestBody.create(MediaType.parse("text/plain"), startDateTime);
		RequestBody endDate = RequestBody.create(MediaType.parse("text/plain"), endDateTime);

		byte[] bytes = FileUtils.readFileBytes(file.getPath());
		String md5 = Md5Util.md5Hex(bytes);
		RequestBody reqMd5 = RequestBody.create(MediaType.parse("text/plain"), md5);

		if (null != serverApi) {
			serverApi.sendData(measureCode, fileFormatValueBody, startDate, endDate, fileBody, reqMd5);
		}
	}


	/**
	 * Sends one app log file with its MD5 and send-time fields; AppLogCallback reports back to
	 * serverApi.
	 */
	public final void uploadLogFile(File file) {

		logMessage("DEBUG", 6, "Upload log file index");

		RequestBody requestFile = RequestBody.create(MultipartBody.FORM, file);
		MultipartBody.Part fileBody = MultipartBody.Part.createFormData("file", file.getName(), requestFile);

		// add another part within the multipart request
		RequestBody measureCode = RequestBody.create(MediaType.parse("text/plain"), measurementCode);
		byte[] bytes = FileUtils.readFileBytes(file.getPath());
		String md5 = Md5Util.md5Hex(bytes);
		RequestBody measureMd5 = RequestBody.create(MediaType.parse("text/plain"), md5);


		if (null != serverApi) {
			if (null == serverApi.apiService || null == serverApi.retrofit) {
				serverApi.init();
			}

			if (null != serverApi.apiService && null != serverApi.retrofit) {
				RequestBody currentDate = RequestBody.create(MediaType.parse("text/plain"), DateUtils.getCurrentDateTime());
				RequestBody utcDate = RequestBody.create(MediaType.parse("text/plain"), DateUtils.getGMTTimeZone());
				RequestBody timeZone = RequestBody.create(MediaType.parse("text/plain"), TimeZone.getDefault().getID());
				RequestBody timestamp = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(System.currentTimeMillis()));
				RequestBody clientType = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(2));

				serverApi.apiService.insertAppLogFile(measureCode, fileBody, measureMd5, currentDate, utcDate, timestamp, clientType, timeZone).enqueue(new AppLogCallback(serverApi));
			} else {
				Logger.info("ServerApiInterface", "\n==================== SERVER SEND FAIL ====================\n");

				// As with ECG, a service that cannot be built is reported as a failure, here under
				// WHAT 32 with reason 513.
				ResultCallback resultListener = serverApi.listener;
				if (null != resultListener) {
					resultListener.onProgress(32, 513);
				}
			}
		}
	}

	/**
	 * Records a measurement_end analytics event, then replaces this screen with
	 * MeasurementFinishView.
	 */
	public final void openFinishView() {

		// Firebase
		Bundle bundle = new Bundle();
		bundle.putString("value", "measurement finish");
		bundle.putString("start_date", DateUtils.getCurrentDateTime());
		FirebaseAnalytics firebaseAnalytics = PatchManager.getInstance(appContext).analytics;
		if (null != firebaseAnalytics) {
			firebaseAnalytics.logEvent("measurement_end", bundle);
		}

		Intent intent = new Intent(this, MeasurementFinishView.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Called from the dialog's onStopped; finish() removes this activity from the back stack.
	 */
	public final void openFinishWaitView() {

		Intent intent = new Intent(this, MeasurementFinishWaitView.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Deletes the local symptom record file for each record in the list. A null or empty list does
	 * nothing, and a missing file is skipped.
	 */
	public final void deleteRecordFiles(List<SymptomRecord> list) {

		if (null == list) {
			return;
		}

		if (!list.isEmpty()) {

			for (int j = 0; j < list.size(); j++) {
				// The path is rebuilt as start_end.txt with every colon removed from the whole
				// string. For example, start "S1:2" and end "E3:4" give "S12_E34.txt" in the
				// symptom folder.
				String recordPath = (FileUtils.getSymptomDir() + list.get(j).startDateTime + "_" + list.get(j).endDateTime + ".txt").replaceAll(":", "");

				if (FileUtils.fileExists(recordPath)) {
					Logger.error("MeasurementDataSendingView", "file delete " + recordPath);
					FileUtils.deleteFile(recordPath);
				}
			}
		}
	}

	public final void showDialog(String message) {


		// One dialog is reused: a second call while it exists only replaces the message and shows
		// it again.
		if (null == dialog) {
			dialog = new OneButtonDialog(this, dialogListener);
		}

		if (null != dialog) {
			dialog.message = message;
			dialog.buttonText = getResources().getString(R.string.button_ok);
			dialog.show();
		}
	}

	/**
	 * Writes to the file log with a tag chosen by type; this activity uses 6 for messages and 7
	 * for measurement status.
	 */
	public final void logMessage(String level, int type, String message) {

		switch (type) {
			case 0:
				message = "[SBattery]" + message;
				break;
			case 1:
				message = "[Connection]" + message;
				break;
			case 2:
				message = "[Patch_lead]" + message;
				break;
			case 3:
				message = "[Bio_Info]" + message;
				break;
			case 4:
				message = "[Record_Info]" + message;
				break;
			case 5:
				message = "[MC100_Battery]" + message;
				break;
			case 6:
				message = "[Message]" + message;
				break;
			case 7:
				message = "[Measurement_Status]" + message;
				break;
			// An unknown type replaces the whole message with an empty string.
			default:
				message = "";
				break;
		}

		// The logger is initialized on every call before writing.
		LogInitializer.init(appContext);
		FileLogger.log(level, message);
	}


	// Part #5. Upload results.
	@Override
	public void onResult(int WHAT, Object obj) {

		// WHAT 4, 5 and 32 each mean one file was confirmed: the ring grows by progressStep on the
		// UI thread, while the index advance and next request run on the calling thread.
		if (WHAT == 4) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (progressView != null) {
						int progress = (int) progressView.getProgress();
						progress += progressStep;
						progressView.setProgress(progress, true);
					}

					// Firebase
					Bundle bundle = new Bundle();
					bundle.putString("value", "Current Uploaded ECG file : " + (ecgFileIndex + 1) + "/" + ecgFiles.length);
					bundle.putString("start_date", DateUtils.getCurrentDateTime());
					FirebaseAnalytics firebaseAnalytics = PatchManager.getInstance(appContext).analytics;
					if (null != firebaseAnalytics) {
						firebaseAnalytics.logEvent("upload", bundle);
					}

				}
			});

			// The next file is sent only after this confirmation, so at most one ECG upload is in
			// flight.
			ecgFileIndex++;

			if (ecgFiles.length > ecgFileIndex) {
				uploadEcgFile(ecgFiles[ecgFileIndex]);
			} else if (ecgFiles.length == ecgFileIndex) {

				// The equality check starts the next stage only once; an index past the end does
				// nothing.
				startLogUpload();
			}
		} else if (WHAT == 5) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (progressView != null) {
						int progress = (int) progressView.getProgress();
						progress += progressStep;
						progressView.setProgress(progress, true);
					}
					// Firebase
					Bundle bundle = new Bundle();
					bundle.putString("value", "Current Uploaded IMU file : " + (imuFileIndex + 1) + "/" + imuFiles.length);
					bundle.putString("start_date", DateUtils.getCurrentDateTime());

					FirebaseAnalytics firebaseAnalytics = PatchManager.getInstance(appContext).analytics;
					if (null != firebaseAnalytics) {
						firebaseAnalytics.logEvent("upload", bundle);
					}
				}
			});
			imuFileIndex++;

			if (imuFiles.length > imuFileIndex) {
				uploadImuFile(imuFiles[imuFileIndex]);
			} else if (imuFiles.length == imuFileIndex) {

				// After the last IMU file the chain continues with ECG files.
				startEcgUpload();
			}
		} else if (WHAT == 32) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (progressView != null) {
						int progress = (int) progressView.getProgress();
						progress += progressStep;
						progressView.setProgress(progress, true);
					}

					// Firebase
					Bundle bundle = new Bundle();
					bundle.putString("value", "Current Uploaded Log file : " + (logFileIndex + 1) + "/" + logFiles.length);
					bundle.putString("start_date", DateUtils.getCurrentDateTime());
					FirebaseAnalytics firebaseAnalytics = PatchManager.getInstance(appContext).analytics;
					if (null != firebaseAnalytics) {
						firebaseAnalytics.logEvent("upload", bundle);
					}

				}
			});
			logFileIndex++;

			if (logFiles.length > logFileIndex) {
				uploadLogFile(logFiles[logFileIndex]);
			} else if (logFiles.length == logFileIndex) {

				// After the last log file, the status update is the final request of the chain.
				logMessage("DEBUG", 6, "Request measurement code update");

				CReqUpdatePatientMeasurementInfoStatusForPatient statusForPatient = new CReqUpdatePatientMeasurementInfoStatusForPatient(measurementCode,3, DateUtils.getCurrentDateTime());

				if(null != serverApi) {
					serverApi.updatePatientMeasurementStatus(statusForPatient);
				}
			}
		} else if (WHAT == 3) {
			// The status result always fills the ring to 100, even when the step division left it
			// short.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (progressView != null) {
						progressView.setProgress(100.0F, true);
					}
				}
			});


			MeasurementInfo info = (MeasurementInfo)obj;

			// The local status file is reset to 0 only when the server reports status 3.
			if((null != info) && (info.measurementStatus == 3)) {
				FileManager.getInstance(appContext).setFile(FileUtils.getMeasurementStatusPath(appContext), String.valueOf(0));

				logMessage("DEBUG", 7, RecordQueryBuilder.buildQueryForActivity(info.measurementStatus,
						info.deviceCode,
						info.startDateTime,
						info.endDateTime));
			}


		} else if (WHAT == 6) {

			// WHAT 6 confirms one symptom record insert; there is no progress step for it.
			symptomCurIndex++;

			if (symptomRecordPaging.size() > symptomCurIndex) {
				if (null != serverApi) {
					logMessage("DEBUG", 6, "Insert patient record index[" + symptomCurIndex + "]");
					serverApi.insertSymptomRecord(symptomRecordPaging.get(symptomCurIndex));
				}
			} else if (symptomRecordPaging.size() == symptomCurIndex) {
				startImuUpload();
			}
		}
	}

	// Part #6. Failure results.
	@Override
	public void onProgress(int WHAT, int REASON) {

		// Each failure stops the chain at that step. Except for case 22, the dialog is shown, and
		// closing it leads to the finish-wait screen.
		switch (WHAT) {
			case 4:
				Logger.error("MeasurementDataSendingView", "INSERT_ECG_DATA FAIL ERROR[" + String.valueOf(REASON) + "]");
				logMessage("ERROR", 6, "INSERT_ECG_DATA FAIL ERROR " + REASON);
				showDialog("ECG Data upload failed.");
				break;

			// A failure for case 22 is only logged.
			case 22:
				Logger.error("MeasurementDataSendingView", "SELECT_ECG_DATA FAIL ERROR[" + String.valueOf(REASON) + "]");

				logMessage("ERROR", 6, "SELECT_ECG_DATA FAIL ERROR " + REASON);
				break;

			case 3:
				Logger.error("MeasurementDataSendingView", "UPDATE_PATIENT_MEASUREMENT_INFO_STATUS FAIL ERROR[" + String.valueOf(REASON) + "]");

				logMessage("ERROR", 6, "UPDATE_PATIENT_MEASUREMENT_INFO_STATUS FAIL ERROR " + REASON);
				showDialog("Measurement status upload failed.");
				break;

			case 5:
				Logger.error("MeasurementDataSendingView", "INSERT_IMU_DATA FAIL ERROR[" + String.valueOf(REASON) + "]");

				logMessage("ERROR", 6, "INSERT_IMU_DATA FAIL ERROR " + REASON);
				showDialog("Activity(IMU) data upload failed.");
				break;

			case 32:
				Logger.error("MeasurementDataSendingView", "INSERT_APP_LOG_FILE FAIL ERROR[" + String.valueOf(REASON) + "]");

				logMessage("ERROR", 6, "INSERT_APP_LOG_FILE FAIL ERROR " + REASON);
				showDialog("App log upload failed.");
				break;

			case 19:
				Logger.error("MeasurementDataSendingView", "INSERT_HEARTRATE_DATA FAIL ERROR[" + String.valueOf(REASON) + "]");

				logMessage("ERROR", 6, "INSERT_HEARTRATE_DATA FAIL ERROR " + REASON);
				showDialog("Heart Rate data upload failed.");
				break;

			case 6:
				Logger.error("MeasurementDataSendingView", "INSERT_SYMPTOM_RECORD FAIL ERROR[" + String.valueOf(REASON) + "]");

				logMessage("ERROR", 6, "INSERT_SYMPTOM_RECORD FAIL ERROR " + REASON);
				showDialog("Patient record data upload failed.");
				break;

			default:
				break;


		}
	}
}
