/*
 * Client-side handle for a blood pressure monitor served by a separate plugin service: static
 * requestAccess methods build an instance and pass it to base-class helpers that bind and search,
 * and the instance then sends commands as Android Messages and receives events in
 * handlePluginEvent. Commands put a code in Message.what and get a reply Message whose arg1 is
 * zero on success. The two long-running commands, downloading measurements and resetting data,
 * share a one-permit semaphore, take it on start, store their receivers, and give it back when the
 * matching finished event arrives or the send fails. Downloaded measurements cross the process
 * boundary as BloodPressureMeasurement parcels, which can also convert to and from FIT
 * BloodPressureMesg objects.
 */
package com.dsi.ant.plugins.antplus.pcc;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import com.dsi.ant.plugins.antplus.common.AntFsCommon;
import com.dsi.ant.plugins.antplus.common.FitFileCommon;
import com.dsi.ant.plugins.antplus.pcc.defines.AntFsRequestStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.AntFsState;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.dsi.ant.plugins.utility.log.LogAnt;
import com.garmin.fit.BloodPressureMesg;
import com.garmin.fit.BpStatus;
import com.garmin.fit.DateTime;
import com.garmin.fit.HrType;

import java.util.GregorianCalendar;
import java.util.concurrent.Semaphore;

public class AntPlusBloodPressurePcc extends AntPluginPcc
{
	private static final String TAG = AntPlusBloodPressurePcc.class.getSimpleName();
	
	/**
	 * One permit, so at most one of requestDownloadMeasurements or requestResetDataAndSetTime is
	 * in flight; it is held from a successful tryAcquire until a finished event or a failed send
	 * releases it, and a second request meanwhile returns false.
	 */
	Semaphore mCommandLock;
	
	@Override
	protected int getRequiredServiceVersionForBind()
	{
		return 10800;
	}
	
	
	/**
	 * Private so instances come only from the static factories, each of which builds a fresh
	 * object and hands it to the base helper as potentialRetObj.
	 */
	private AntPlusBloodPressurePcc()
	{
		mCommandLock = new Semaphore(1);
	}
	
	/**
	 * Runs the search through the given Activity, forwarding the preferred-search flag and
	 * proximity threshold unchanged to the base helper.
	 */
	public static PccReleaseHandle<AntPlusBloodPressurePcc> requestAccess(Activity userActivity, Context bindToContext,
    									boolean skipPreferredSearch, int searchProximityThreshold, 
    									IPluginAccessResultReceiver<AntPlusBloodPressurePcc> resultReceiver, 
    									IDeviceStateChangeReceiver stateReceiver)
	{
    	AntPlusBloodPressurePcc potentialRetObj = new AntPlusBloodPressurePcc();
    	return requestAccess_Helper_SearchActivity(userActivity, bindToContext, skipPreferredSearch, searchProximityThreshold, potentialRetObj, resultReceiver, stateReceiver);
	}

	public static PccReleaseHandle<AntPlusBloodPressurePcc> requestAccess(Activity userActivity, Context bindToContext,
												IPluginAccessResultReceiver<AntPlusBloodPressurePcc> resultReceiver,
												IDeviceStateChangeReceiver stateReceiver)
	{
		// Defaults to doing the preferred search and to a threshold of -1.
		return requestAccess(userActivity, bindToContext, false, -1, resultReceiver, stateReceiver);
	}
	
	/**
	 * Connects to the device with the given ANT device number without showing any UI.
	 */
	public static PccReleaseHandle<AntPlusBloodPressurePcc> requestAccess(Context bindToContext, int antDeviceNumber, int searchProximityThreshold,
			IPluginAccessResultReceiver<AntPlusBloodPressurePcc> resultReceiver, 
			IDeviceStateChangeReceiver stateReceiver)
	{
		AntPlusBloodPressurePcc potentialRetObj = new AntPlusBloodPressurePcc();
		return requestAccess_Helper_AsyncSearchByDevNumber(bindToContext, antDeviceNumber, searchProximityThreshold, potentialRetObj, resultReceiver, stateReceiver);
	}
	
	/**
	 * Returns a controller for scanning; the new instance is what a chosen scan result is bound
	 * to.
	 */
	public static AsyncScanController<AntPlusBloodPressurePcc> requestAsyncScanController(
	    		Context bindToContext, int searchProximityThreshold, AsyncScanController.IAsyncScanResultReceiver scanResultReceiver)
	{
		AntPlusBloodPressurePcc potentialRetObj = new AntPlusBloodPressurePcc();
		return requestAccess_Helper_AsyncScanController(bindToContext, searchProximityThreshold, potentialRetObj, scanResultReceiver);	
	}
	
	@Override
	protected Intent getServiceBindIntent()
	{
		Intent it = new Intent();
		// Targets the service by explicit package and class name instead of an intent action.
		it.setComponent(new ComponentName(IpcDefines.PATH_ANTPLUS_BLOODPRESSUREPLUGIN_PKG,IpcDefines.PATH_ANTPLUS_BLOODPRESSUREPLUGIN_SERVICE));
		return it;
	}
	
	@Override
	protected String getPluginPrintableName()
	{
		return "ANT+ Plugin: Blood Pressure";
	}
	
	
	/******************/
	/* Event Handling */
	/******************/
	IDownloadAllHistoryFinishedReceiver mDownloadAllHistoryFinishedReceiver;
	/**
	 * Set by the request methods and read by handlePluginEvent; each event case below does
	 * nothing, lock release included, while its receiver is null.
	 */
	IDownloadMeasurementsStatusReceiver mDownloadMeasurementsStatusReceiver;
	/**
	 * Shared by the download and reset requests; whichever request ran last owns it, which the
	 * command lock keeps to one at a time.
	 */
	AntFsCommon.IAntFsProgressUpdateReceiver mAntFsProgressUpdateReceiver;
	IMeasurementDownloadedReceiver mMeasurementDownloadedReceiver;
	IResetDataAndSetTimeFinishedReceiver mResetDataAndSetTimeFinishedReceiver;
	FitFileCommon.IFitFileDownloadedReceiver mFitFileDownloadedReceiver;
	
	@Override
	protected void handlePluginEvent(Message eventMsg)
	{
		// Events carry their code in arg1, not what; the constants in IpcDefines name those codes.
		switch(eventMsg.arg1)
		{				
			case IpcDefines.MSG_EVENT_BLOODPRESSURE_whatDOWNLOADALLHISTORYFINISHED:
			{
				if(mDownloadAllHistoryFinishedReceiver != null)
				{
					// The permit is released before the callback so a receiver that starts another
					// request from inside the callback can acquire it.
					mCommandLock.release();
					
					AntFsRequestStatus statusCode = AntFsRequestStatus.getValueFromInt(eventMsg.getData().getInt(IpcDefines.MSG_EVENT_BLOODPRESSURE_DOWNLOADALLHISTORYFINISHED_PARAM_intSTATUSCODE));
					
					mDownloadAllHistoryFinishedReceiver.onDownloadAllHistoryFinished(statusCode);
				}					
			}
			break;
			case IpcDefines.MSG_EVENT_BLOODPRESSURE_whatDOWNLOADMEASUREMENTSSTATUS:
			{
				if(mDownloadMeasurementsStatusReceiver != null)
				{
					Bundle b = eventMsg.getData();
					DownloadMeasurementsStatusCode statusCode = DownloadMeasurementsStatusCode.getValueFromInt(b.getInt(IpcDefines.MSG_EVENT_BLOODPRESSURE_DOWNLOADMEASUREMENTSSTATUS_PARAM_intSTATUSCODE));
					AntFsRequestStatus finishedCode = AntFsRequestStatus.getValueFromInt(b.getInt(IpcDefines.MSG_EVENT_BLOODPRESSURE_DOWNLOADMEASUREMENTSSTATUS_PARAM_intFINISHEDCODE));
					
					// Only FINISHED gives the permit back; PROGRESS_SYNCING_WITH_DEVICE and
					// PROGRESS_MONITORING events keep it held, so a monitoring download blocks
					// other commands until a FINISHED status arrives.
					if(statusCode == DownloadMeasurementsStatusCode.FINISHED)
						mCommandLock.release();
					
					mDownloadMeasurementsStatusReceiver.onDownloadMeasurementsStatus(statusCode, finishedCode);
				}					
			}
			break;
			case IpcDefines.MSG_EVENT_BLOODPRESSURE_whatMEASUREMENTDOWNLOADED:
			{
				if(mMeasurementDownloadedReceiver != null)
				{					
					Bundle b = eventMsg.getData();
					// The Bundle must use this class's loader so it can rebuild
					// BloodPressureMeasurement from the parcel.
					b.setClassLoader(this.getClass().getClassLoader());
					BloodPressureMeasurement measurement = (BloodPressureMeasurement)b.getParcelable(IpcDefines.MSG_EVENT_BLOODPRESSURE_MEASUREMENTDOWNLOADED_PARAM_parcelableMEASUREMENT);
					
					mMeasurementDownloadedReceiver.onMeasurementDownloaded(measurement);
				}					
			}
			break;
			case IpcDefines.MSG_EVENT_BLOODPRESSURE_whatRESETDATAANDSETTIMEFINISHED:
			{
				if(mResetDataAndSetTimeFinishedReceiver != null)
				{
					AntFsRequestStatus statusCode = AntFsRequestStatus.getValueFromInt(eventMsg.getData().getInt(IpcDefines.MSG_EVENT_BLOODPRESSURE_RESETDATAANDSETTIMEFINISHED_PARAM_intSTATUSCODE));
					
					// Same ordering as the download events: release first so the callback may
					// issue a new command.
					mCommandLock.release();
					mResetDataAndSetTimeFinishedReceiver.onNewResetDataAndSetTimeFinished(statusCode);
				}					
			}
			break;
			// ANT-FS progress update event
			case 190:
			{
				if(mAntFsProgressUpdateReceiver != null)
				{
					Bundle b = eventMsg.getData();
					
					// Bytes transferred against total, e.g. 512 of 2048 for a quarter done; the
					// state code is decoded like the other status enums.
					AntFsState stateCode = AntFsState.getValueFromInt(b.getInt("int_stateCode"));
					long transferredBytes = b.getLong("long_transferredBytes");
					long totalBytes = b.getLong("long_totalBytes");

					mAntFsProgressUpdateReceiver.onNewAntFsProgressUpdate(stateCode, transferredBytes, totalBytes);
				}
			}
			break;
			// FIT file downloaded event
			case 191:
			{
				if(mFitFileDownloadedReceiver != null)
				{
					// The raw bytes are wrapped as received, with no parsing here.
					byte[] fileBytes = eventMsg.getData().getByteArray("arrayByte_rawFileBytes");

					mFitFileDownloadedReceiver.onNewFitFileDownloaded(new FitFileCommon.FitFile(fileBytes));
				}
			}
			break;
			default:
				// Unknown event codes are logged and otherwise ignored.
				LogAnt.d(TAG, "Unrecognized event received: "+eventMsg.arg1);
				break;
		}
	}
		
	/**
	 * Synchronous query that does not use the command lock: returns arg2 of the reply on success,
	 * -1 when no reply comes back, and throws RuntimeException when arg1 holds a nonzero code.
	 */
	public int getAntFsManufacturerID()
	{
		Message cmdMsg = Message.obtain();
		cmdMsg.what = IpcDefines.MSG_CMD_BLOODPRESSURE_whatREQUESTANTFSMFGID;
		Message ret = sendPluginCommand(cmdMsg);
		
		if(ret == null)
		{
			LogAnt.e(TAG, "Cmd requestAntFsMfgId died in sendPluginCommand()");
			return -1;
		}
		else if(ret.arg1 != 0)
		{
			LogAnt.e(TAG, "Cmd requestAntFsMsgId failed with code "+ret.arg1);
			throw new RuntimeException("requestAntFsMsgId cmd failed internally");
		}
		else
		{
			int manufacturerId = ret.arg2;
			
			// The reply is recycled only after arg2 has been copied out.
			ret.recycle();
			return manufacturerId;
		}
	}
	
	/**
	 * Starts a download whose outcome arrives later through the status, measurement and progress
	 * receivers; true means the command was accepted, not that data arrived.
	 */
	public boolean requestDownloadMeasurements(boolean downloadNewOnly, boolean monitorForNewMeasurements, 
			IDownloadMeasurementsStatusReceiver downloadMeasurementStatusReceiver, IMeasurementDownloadedReceiver measurementDownloadedReceiver, 
			AntFsCommon.IAntFsProgressUpdateReceiver antFsProgressUpdateRecevier)
	{
		// Below service version 20202 the status receiver is called at once with FINISHED and
		// FAIL_PLUGINS_SERVICE_VERSION, before the lock is touched.
		if(reportedServiceVersion < 20202)
		{
			LogAnt.w(TAG, "requestDownloadMeasurements requires ANT+ Plugins Service >20202, installed: "+reportedServiceVersion);
			downloadMeasurementStatusReceiver.onDownloadMeasurementsStatus(DownloadMeasurementsStatusCode.FINISHED, AntFsRequestStatus.FAIL_PLUGINS_SERVICE_VERSION);
			return false;
		}
				
		// Non-blocking: if a reset or another download holds the permit, nothing is sent and no
		// receiver is replaced.
		if(!mCommandLock.tryAcquire())
			return false;
		
		// Receivers are stored before the command is sent so events produced in response find them
		// set.
		mAntFsProgressUpdateReceiver = antFsProgressUpdateRecevier;
		mDownloadMeasurementsStatusReceiver = downloadMeasurementStatusReceiver;
		mMeasurementDownloadedReceiver = measurementDownloadedReceiver;
		Message cmdMsg = Message.obtain();
		cmdMsg.what = IpcDefines.MSG_CMD_BLOODPRESSURE_whatREQUESTDOWNLOADMEASUREMENTS;
		Bundle params = new Bundle();
		cmdMsg.setData(params);
		params.putBoolean(IpcDefines.MSG_CMD_BLOODPRESSURE_REQUESTDOWNLOADMEASUREMENTS_PARAM_boolDOWNLOADNEWONLY,downloadNewOnly);
		params.putBoolean(IpcDefines.MSG_CMD_BLOODPRESSURE_REQUESTDOWNLOADMEASUREMENTS_PARAM_boolMONITORFORNEWMEASUREMENTS,monitorForNewMeasurements);
		// Asks the service for progress events only when a progress receiver was supplied.
		params.putBoolean("bool_UseAntFsProgressUpdates", antFsProgressUpdateRecevier != null);
		
		Message ret = sendPluginCommand(cmdMsg);
		
		if(ret == null)
		{
			LogAnt.e(TAG, "Cmd requestDownloadMeasurements died in sendPluginCommand()");
			// No reply means no finished event will come, so the permit is returned here.
			mCommandLock.release();
			return false;
		}
		
		if(ret.arg1 != 0)
		{
			LogAnt.e(TAG, "Cmd requestDownloadMeasurements failed with code "+ret.arg1);
			// The permit is released before throwing so a later request can still acquire it.
			mCommandLock.release();
			throw new RuntimeException("requestAllHistory cmd failed internally");
		}
		else
		{
			// On success the permit stays held until the FINISHED status event.
			ret.recycle();
			return true;
		}
	}
	
	/**
	 * Sends a cancel without taking the command lock, so it can run while a monitoring download
	 * holds the permit.
	 */
	public boolean cancelDownloadMeasurementsMonitor()
	{
		// Below service version 20202 this returns false without contacting the service or calling
		// any receiver.
		if(reportedServiceVersion < 20202)
		{
			LogAnt.w(TAG, "cancelDownloadMeasurementsMonitor requires ANT+ Plugins Service >20202, installed: "+reportedServiceVersion);
			return false;
		}
		
		Message cmdMsg = Message.obtain();
		cmdMsg.what = IpcDefines.MSG_CMD_BLOODPRESSURE_whatCANCELDOWNLOADMEASUREMENTSMONITOR;

		Message ret = sendPluginCommand(cmdMsg);
		
		if(ret == null)
		{
			LogAnt.e(TAG, "Cmd requestAntFsMfgId died in sendPluginCommand()");
			// A missing reply returns true here, while a nonzero result code returns false.
			return true;
		}
		else if(ret.arg1 != 0)
		{
			LogAnt.e(TAG, "Cmd requestAntFsMsgId failed with code "+ret.arg1);
			return false;
		}
		else
		{
			ret.recycle();
			return true;
		}
	}
	
	/**
	 * Same lock and receiver pattern as requestDownloadMeasurements, with its completion reported
	 * through onNewResetDataAndSetTimeFinished.
	 */
	public boolean requestResetDataAndSetTime(boolean doSetTime, IResetDataAndSetTimeFinishedReceiver 
			resetDataAndSetTimeFinishedReceiver, AntFsCommon.IAntFsProgressUpdateReceiver antFsProgressUpdateRecevier)
	{
		// Needs service version 20205 or higher; below that the finished receiver gets
		// FAIL_PLUGINS_SERVICE_VERSION at once and false is returned.
		if(reportedServiceVersion < 20205)
		{
			LogAnt.w(TAG, "requestResetDataAndSetTime requires ANT+ Plugins Service >20205, installed: "+reportedServiceVersion);
			resetDataAndSetTimeFinishedReceiver.onNewResetDataAndSetTimeFinished(AntFsRequestStatus.FAIL_PLUGINS_SERVICE_VERSION);
			return false;
		}
		
		if(!mCommandLock.tryAcquire())
			return false;
		
		mResetDataAndSetTimeFinishedReceiver = resetDataAndSetTimeFinishedReceiver;
		mAntFsProgressUpdateReceiver = antFsProgressUpdateRecevier;
		Message cmdMsg = Message.obtain();
		cmdMsg.what = IpcDefines.MSG_CMD_BLOODPRESSURE_whatREQUESTRESETDATAANDSETTIME;

		Bundle params = new Bundle();
		cmdMsg.setData(params);
		params.putBoolean(IpcDefines.MSG_CMD_BLOODPRESSURE_REQUESTRESETDATAANDSETTIME_PARAM_boolDOSETTIME,doSetTime);
		// Progress events are requested only when a progress receiver was passed.
		params.putBoolean("bool_UseAntFsProgressUpdates", antFsProgressUpdateRecevier != null);
		
		Message ret = sendPluginCommand(cmdMsg);
		
		if(ret == null)
		{
			LogAnt.e(TAG, "Cmd requestResetDataAndSetTime died in sendPluginCommand()");
			// The permit is given back on each failure path; after a successful send it is
			// released by the finished event.
			mCommandLock.release();
			return false;
		}
		
		if(ret.arg1 != 0)
		{
			LogAnt.e(TAG, "Cmd requestDataAndSetTime failed with code "+ret.arg1);
			mCommandLock.release();
			throw new RuntimeException("requestDataAndSetTime cmd failed internally");
		}
		else
		{
			ret.recycle();
			return true;
		}
	}
	
	public interface IResetDataAndSetTimeFinishedReceiver
	{
		/**
		 * A Reset Data and Set Time request on the BloodPressure device has completed.
		 * 
		 * @param statusCode The status reason for why the request finished
		 */
		void onNewResetDataAndSetTimeFinished(AntFsRequestStatus statusCode);
	}
	
	public interface IMeasurementDownloadedReceiver
	{
		/**
		 * A new Measurement was downloaded by the BloodPressureService
		 * 
		 * @param measurement The downloaded measurement
		 */
		void onMeasurementDownloaded(BloodPressureMeasurement measurement);
	}
	
	public interface IDownloadMeasurementsStatusReceiver
	{
		/**
		 * A new downloadMeasurementsStatus has been received
		 * 
		 * @param statusCode The measurement download status
		 * @param finishedCode If the status was FINISHED, this is the finished reason code
		 */
		void onDownloadMeasurementsStatus(DownloadMeasurementsStatusCode statusCode, AntFsRequestStatus finishedCode);
	}
	
	public interface IDownloadAllHistoryFinishedReceiver
	{
		/**
		 * A Download All History of the BloodPressure device has completed
		 * 
		 * @param statusCode The status reason for why the download finished
		 */
		void onDownloadAllHistoryFinished(AntFsRequestStatus statusCode);
	}
	
	/**
	 * Maps the service's integer status codes to named values; statuses arrive repeatedly during
	 * one download.
	 */
	public enum DownloadMeasurementsStatusCode
	{
        /** Download Measurements has finished */
		FINISHED(100),
		/** Download Measurements is beginning to transfer data from your devices*/
		PROGRESS_SYNCING_WITH_DEVICE(1000),
		/** Download Measurements is listening for your devices*/
		PROGRESS_MONITORING(1500),
		/** The status code returned from the ANT+ Plugins Service was unrecognized by this API. */
		UNRECOGNIZED(-1),
		;
		
		public int getIntValue()
		{
			return intValue;
		}
		/**
		 * Not final, so getValueFromInt can overwrite the value held by UNRECOGNIZED.
		 */
		private int intValue;
		DownloadMeasurementsStatusCode(int value)
		{
			this.intValue = value;
		}
		/**
		 * Linear search over the constants; an unmatched code such as 42 returns UNRECOGNIZED with
		 * getIntValue() now 42, and since that constant is shared, it reports the last unmatched
		 * code looked up.
		 */
		public static DownloadMeasurementsStatusCode getValueFromInt(int intValue)
		{
			for(DownloadMeasurementsStatusCode code : DownloadMeasurementsStatusCode.values())
			{
				if(code.getIntValue() == intValue)
					return code;
			}
			UNRECOGNIZED.intValue = intValue;
			return UNRECOGNIZED;
		}
	}
	
	/**
	 * Nullable fields, where null means the value was absent; the same object is built from a FIT
	 * message, turned back into one, or read from a parcel.
	 */
	public static class BloodPressureMeasurement implements Parcelable
	{
		/*** The time and date the blood Pressure measurement was taken */
		public GregorianCalendar timestamp_UTC;
		/** Systolic Pressure */
		public Integer systolicPressure;
		/** Diastolic Pressure */
		public Integer diastolicPressure;
		/** Mean Arterial Pressure */
		public Integer meanArterialPressure;
		/** Mean from three most recent samples */
		public Integer map3SampleMean;
		/** Morning mean arterial pressure values */
		public Integer mapMorningValues;
		/** Evening mean arterial pressure values */
		public Integer mapEveningValues;
		/** Heart Rate */
		public Integer heartRate;
		/** Type of heart rate  */
		public HrType heartRateType;
		/** Status type */
		public BpStatus bloodPressureStatus;
		/**User profile index to map users to bloodPressure measurement (for monitors that can support multiple users) */
		public Integer userProfileIndex;
		
		public static final String KEY_DEFAULT_ADVANCEDMEASUREMENTKEY = "parcelable_bloodPressureMeasurement";
		/**
		 * Written first in every parcel so the reader can detect a layout mismatch.
		 */
		private final int ipcVersionNumber = 1;
		
		public BloodPressureMeasurement() {}
		
		/**
		 * Copies each FIT field as is, so fields absent from the message stay null here.
		 */
		public BloodPressureMeasurement(BloodPressureMesg fitMesg)
		{
			DateTime tempTimeStamp = fitMesg.getTimestamp();
			if(tempTimeStamp == null)
				timestamp_UTC = null;
			else
			{
				// setTime overwrites the current time the new calendar starts with by the
				// message's instant.
				timestamp_UTC = new GregorianCalendar();
				timestamp_UTC.setTime(fitMesg.getTimestamp().getDate());
			}
			
			systolicPressure  = fitMesg.getSystolicPressure();
			diastolicPressure  = fitMesg.getDiastolicPressure();
			meanArterialPressure  = fitMesg.getMeanArterialPressure();
			map3SampleMean  = fitMesg.getMap3SampleMean();
			mapMorningValues = fitMesg.getMapMorningValues();
			mapEveningValues = fitMesg.getMapEveningValues();
			
			Short tempHeartRate = fitMesg.getHeartRate();
			// Widens the FIT Short to Integer, e.g. 72 becomes 72, and keeps null as null.
			heartRate = tempHeartRate != null ? Integer.valueOf(tempHeartRate.intValue()) : null;
			heartRateType = fitMesg.getHeartRateType();
			bloodPressureStatus = fitMesg.getStatus();
			userProfileIndex = fitMesg.getUserProfileIndex();
		}
		
		/**
		 * Only non-null fields are set, so absent values stay unset in the returned message.
		 */
		public BloodPressureMesg asBloodPressureFitMesg()
		{
			BloodPressureMesg retMesg = new BloodPressureMesg();
			
			if(timestamp_UTC != null)
				retMesg.setTimestamp(new DateTime(timestamp_UTC.getTime()));
			if(systolicPressure != null)
				retMesg.setSystolicPressure(systolicPressure);
			if(diastolicPressure != null)
				retMesg.setDiastolicPressure(diastolicPressure);
			if(meanArterialPressure != null)
				retMesg.setMeanArterialPressure(meanArterialPressure);
			
			if(map3SampleMean != null)
				retMesg.setMap3SampleMean(map3SampleMean);
			if(mapMorningValues != null)
				retMesg.setMapMorningValues(mapMorningValues);
			if(mapEveningValues != null)
				retMesg.setMapEveningValues(mapEveningValues);
			
			if(heartRate != null)
				retMesg.setHeartRate((short)(int)heartRate);
			if(heartRateType != null)
				retMesg.setHeartRateType(heartRateType);
				
			if(bloodPressureStatus != null)
				retMesg.setStatus(bloodPressureStatus);
			if(userProfileIndex != null)
				retMesg.setUserProfileIndex(userProfileIndex);
			
			return retMesg;
		}
		
		/**
		 * Constructor used by the CREATOR interface implementation.
		 * @param in
		 *          Parcel
		 */
		public BloodPressureMeasurement(Parcel in)
		{
			// A different version is only logged; decoding still follows this class's layout.
			int incomingVersion = in.readInt();
			
			if(incomingVersion != ipcVersionNumber)
				LogAnt.i(TAG, "Decoding version "+incomingVersion+" AdvancedMeasurement parcel with version "+ipcVersionNumber+" parser.");
			
			// Reads must follow the exact order of writeToParcel; any added field has to go in the
			// same position on both sides.
			timestamp_UTC =  (GregorianCalendar)in.readValue(null);
			systolicPressure = (Integer)in.readValue(null);
			diastolicPressure = (Integer)in.readValue(null);
			meanArterialPressure = (Integer)in.readValue(null);
			map3SampleMean = (Integer)in.readValue(null);
			mapMorningValues = (Integer)in.readValue(null);
			mapEveningValues = (Integer)in.readValue(null);
			heartRate = (Integer)in.readValue(null);
			int temp;
			temp = in.readInt();
			// Integer.MIN_VALUE decodes to null, any other value indexes values(), e.g. 1 gives
			// HrType.values()[1], so both processes need the same enum declaration order.
			heartRateType = temp == Integer.MIN_VALUE ? null : HrType.values()[temp];
			temp = in.readInt();
			bloodPressureStatus = temp == Integer.MIN_VALUE ? null : BpStatus.values()[temp];
			userProfileIndex = (Integer)in.readValue(null);
		}
		
		/**
		 * Required by Parcelable; Bundle.getParcelable in handlePluginEvent uses it to rebuild
		 * measurements.
		 */
		public static final Creator<BloodPressureMeasurement> CREATOR = new Creator<BloodPressureMeasurement>()
		{
			public BloodPressureMeasurement createFromParcel(Parcel source)
			{
				return new BloodPressureMeasurement(source);
			}
			
			public BloodPressureMeasurement[] newArray(int size)
			{
				return new BloodPressureMeasurement[size];
			}
		};
		
		public int describeContents()
		{
			return 0;
		}
		
		public void writeToParcel(Parcel dest, int flags)
		{
			// Field order here defines the wire layout the Parcel constructor reads back.
			dest.writeInt(ipcVersionNumber);
			dest.writeValue(timestamp_UTC);
			dest.writeValue(systolicPressure);
			dest.writeValue(diastolicPressure);
			dest.writeValue(meanArterialPressure);
			dest.writeValue(map3SampleMean);
			dest.writeValue(mapMorningValues);
			dest.writeValue(mapEveningValues);
			dest.writeValue(heartRate);
			// Enums are written as their ordinal, Integer.MIN_VALUE marks null
			dest.writeInt(heartRateType == null ? Integer.MIN_VALUE : heartRateType.ordinal());
			dest.writeInt(bloodPressureStatus == null ? Integer.MIN_VALUE : bloodPressureStatus.ordinal());
			dest.writeValue(userProfileIndex);
		}
	}
	
	/**
	 * Constants shared with the service process; command codes go in Message.what and event codes
	 * in arg1.
	 */
	public class IpcDefines
	{
		//These are the main defines between the IPC Process, do NOT alter IDs or functionality or it will break compatibility
		
		public static final int MSG_CMD_BLOODPRESSURE_whatREQUESTDOWNLOADALLHISTORY = 20001;
		
		/**
		 * Manufacturer ID request; its reply carries the ID in arg2.
		 */
		public static final int MSG_CMD_BLOODPRESSURE_whatREQUESTANTFSMFGID = 20002;
		public static final int MSG_CMD_BLOODPRESSURE_whatREQUESTDOWNLOADMEASUREMENTS = 20003;
		public static final String MSG_CMD_BLOODPRESSURE_REQUESTDOWNLOADMEASUREMENTS_PARAM_boolDOWNLOADNEWONLY = "bool_downloadNewOnly";
		public static final String MSG_CMD_BLOODPRESSURE_REQUESTDOWNLOADMEASUREMENTS_PARAM_boolMONITORFORNEWMEASUREMENTS = "bool_monitorForNewMeasurements";
		public static final int MSG_CMD_BLOODPRESSURE_whatCANCELDOWNLOADMEASUREMENTSMONITOR = 20004;
		public static final int MSG_CMD_BLOODPRESSURE_whatREQUESTRESETDATAANDSETTIME = 20005;
		public static final String MSG_CMD_BLOODPRESSURE_REQUESTRESETDATAANDSETTIME_PARAM_boolDOSETTIME = "bool_doSetTime";
		
		/**
		 * Event codes compared against arg1 in handlePluginEvent; each status key is read only
		 * from its own event's Bundle, so they can share the name int_statusCode.
		 */
		public static final int MSG_EVENT_BLOODPRESSURE_whatDOWNLOADALLHISTORYFINISHED = 203;
		public static final String MSG_EVENT_BLOODPRESSURE_DOWNLOADALLHISTORYFINISHED_PARAM_intSTATUSCODE = "int_statusCode";
		public static final int MSG_EVENT_BLOODPRESSURE_whatDOWNLOADMEASUREMENTSSTATUS = 204;
		public static final String MSG_EVENT_BLOODPRESSURE_DOWNLOADMEASUREMENTSSTATUS_PARAM_intSTATUSCODE = "int_statusCode";
		public static final String MSG_EVENT_BLOODPRESSURE_DOWNLOADMEASUREMENTSSTATUS_PARAM_intFINISHEDCODE = "int_finishedCode";
		
		public static final int MSG_EVENT_BLOODPRESSURE_whatMEASUREMENTDOWNLOADED = 205;
		public static final String MSG_EVENT_BLOODPRESSURE_MEASUREMENTDOWNLOADED_PARAM_parcelableMEASUREMENT = "parcelable_measurement";
		public static final int MSG_EVENT_BLOODPRESSURE_whatRESETDATAANDSETTIMEFINISHED = 206;
		public static final String MSG_EVENT_BLOODPRESSURE_RESETDATAANDSETTIMEFINISHED_PARAM_intSTATUSCODE = "int_statusCode";

		//These are the details for finding the blood pressure plugin service
		public static final String PATH_ANTPLUS_BLOODPRESSUREPLUGIN_PKG = "com.dsi.ant.plugins.antplus";
		/**
		 * Used with the package name above to build the explicit bind intent.
		 */
		public static final String PATH_ANTPLUS_BLOODPRESSUREPLUGIN_SERVICE = "com.dsi.ant.plugins.antplus.bloodpressure.BloodPressureService";
	}
}
