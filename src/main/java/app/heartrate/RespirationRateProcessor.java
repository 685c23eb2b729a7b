/*
 * Sets the RespirationRate track of each incoming TrackMap to the text "N/A"; no rate is computed.
 */
package app.heartrate;

import android.os.Environment;

import app.activity.FileLogger;
import app.activity.PacketData;
import app.activity.SampleSink;
import app.activity.SensorValue;
import app.activity.Traceable;
import app.activity.TrackMap;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RespirationRateProcessor implements SampleSink {

	public RespirationRateProcessor() {
		// The logger and the file name are created but not kept
		FileLogger rr_logger = new FileLogger(Environment.getExternalStorageDirectory() + "/SPATCH_LOG/");
		// With this pattern the name reads RR_ followed by year_month_day_hourminutesecond and
		// .txt.
		String fileName = new StringBuilder().append("RR_").append(new SimpleDateFormat("yyyy_MM_dd_HHmmss").format(new Date(System.currentTimeMillis()))).append(".txt").toString();
	}

	@Override
	public void onSamplePacket(PacketData source, long capturedAt, Traceable data) {
		// The packet data must be a TrackMap, otherwise this cast throws ClassCastException.
		TrackMap trackMap = (TrackMap)data;

		// The track under this key must be a SensorValue for the cast to succeed.
		SensorValue respirationRate = (SensorValue)trackMap.getOrCreateTrack("RespirationRate");

		respirationRate.text = "N/A";
	}
}
