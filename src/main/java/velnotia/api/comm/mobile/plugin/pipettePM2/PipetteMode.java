/*
 * Drives an electronic pipette through its liquid-handling steps in two modes: single pipetting
 * and multi-dispense. The steps are aspirate, mix, dispense, purge and discard. Each command is
 * built as a protocol packet and wrapped in a PipetteNusOperation, then appended to the list given
 * to the constructor; that append is the only way commands leave this class. mAcutalStatus and
 * mMode form a state machine: a start method sends the command for the current step, and the reply
 * handlers call ActuatorStopHandler or the mode handlers to advance the step. Progress goes back
 * to the caller as kept Cordova callback messages and as updates to the shared PipetteStatus
 * object. An init method must run before start, and a start from standby first requests connected
 * mode, with setConnectionModeHdl resuming the flow.
 */
package velnotia.api.comm.mobile.plugin.pipettePM2;

import static velnotia.api.comm.mobile.plugin.pipettePM2.PipetteStatus.Mode.MULTIDISPENSE;
import static velnotia.api.comm.mobile.plugin.pipettePM2.PipetteStatus.Mode.PIPETTE;
import static velnotia.api.comm.mobile.plugin.pipettePM2.PipetteStatus.Mode.STANDBY;
import static velnotia.api.comm.mobile.plugin.protocol.PipetteNusOperation.NusOperationCode.*;
import static java.nio.charset.StandardCharsets.UTF_8;

import android.annotation.SuppressLint;
import android.util.Log;

import com.polidea.rxandroidble2.RxBleConnection;

import velnotia.api.comm.mobile.plugin.pipettePM2.PipetteStatus.Mode;
import velnotia.api.comm.mobile.plugin.pipettePM2.PipetteStatus.Phase;
import velnotia.api.comm.mobile.plugin.pipettePM2.PipetteStatus.Stage;
import velnotia.api.comm.mobile.plugin.protocol.PipetteNusOperation;
import velnotia.api.comm.mobile.plugin.protocol.UnifiedProtocol;
import velnotia.api.comm.mobile.plugin.protocol.UnifiedProtocol.Action;
import velnotia.api.comm.mobile.plugin.protocol.UnifiedProtocol.Device;
import velnotia.api.comm.mobile.plugin.protocol.UnifiedProtocol.PipetteCommand;
import velnotia.api.comm.mobile.plugin.protocol.UnifiedProtocol.PurgeCode;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.PluginResult;
import org.json.JSONException;

public class PipetteMode {
	private static final String TAG = "PipetteMode";
	/**
	 * setConnectionModeHdl re-sends "on" while the counter stays below this, so a device that
	 * keeps answering "off" gets the first request plus four re-sends, five sends in total.
	 */
	private static final int SET_CONN_MAX_TRY = 5;
	/**
	 * Number of stop events to count before a purge, or an undo, counts as finished; with 1, the
	 * first stop is enough.
	 */
	private static final int PURGE_AS_COUNT = 1;
	/**
	 * Set only by setPipetteModeStatus.
	 */
	public String mJsonStatus;
	/**
	 * Mode, phase and stage reported to the caller; every step change rewrites it.
	 */
	public PipetteStatus mPipetteStatusJsonStr;
	public Observable<RxBleConnection> mConnectionObservable;
	protected UUID BLE_PIPETTE_NUS_TX_UUID = UUID
			.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	/**
	 * True from checkActuatorState until actuatorStatehdl; ActuatorStopHandler disposes the timer
	 * only while this is set.
	 */
	private boolean timerRun;
	/**
	 * Replaced on each start call; every progress message and every queued operation is tied to
	 * the latest context.
	 */
	private CallbackContext mCallbackContext;
	/**
	 * Assigned by undoAction and answered with success() once the undo completes.
	 */
	private CallbackContext mUndoCallbackContext;
	private Disposable timerDisposable;
	/**
	 * Kept as text so its decimal digits can fix the rounding scale in mVolumeFormat.
	 */
	private String mVolume;
	private int mAspirateSpeed;
	private int mDispenseSpeed;
	private String mAspirateText;
	private String mDispenseText;
	private int mMix1;
	private int mMix2;
	/**
	 * Set by most send methods and cleared when a stop is handled; the timer in checkActuatorState
	 * polls only while it is true.
	 */
	private boolean mWaitForActuatorStop;
	/**
	 * True from the moment undoAction sends its undo command until a stop or cancel reply
	 * completes it; while true, stop events finish the undo instead of advancing the step.
	 */
	private boolean isUndoing = false;
	private String mPipeteStatus = null;
	private boolean CP;
	private mixStatus mActualMixStatus = mixStatus.eMixNone;
	/**
	 * Current step of the state machine: start methods send the command for it and the stop
	 * handlers move it on.
	 */
	private ePipetteStatus mAcutalStatus = ePipetteStatus.eStandBy;
	/**
	 * Multi-dispense only: true while a mix pass over the whole N×volume is still pending; it is
	 * set by init when Mix1 is nonzero and cleared by the mix or by a full dispense.
	 */
	private boolean mMixProcess = false;
	/**
	 * Its meaning depends on the mode. In pipette mode it marks a purge sent after a mix. In
	 * multi-dispense it marks that the repetitive aspirate was sent, so the next purge ends the
	 * run.
	 */
	private boolean mMixEnd = false;
	/**
	 * Counted down by sendMIXCmd, one per mix dispense.
	 */
	private int mMixCount = 0;
	/**
	 * Counts stop events toward PURGE_AS_COUNT and is reset to 0 once the count is reached.
	 */
	private int mPurgeCount = 0;
	/**
	 * Number of digits after the decimal point in mVolume, for example 2 for "12.50";
	 * getMultiDispenseTotVolume rounds the total to this scale.
	 */
	private int mVolumeFormat;
	private mdeConn mTargetCon = mdeConn.MDE_CONN_ON;
	/**
	 * Counts the "off" replies that followed a connected-mode request; both init methods reset it.
	 */
	private int mSetConnectionTry = 0;
	/**
	 * Chooses which handler, pipette or multi-dispense, advances the steps; STANDBY makes the
	 * handlers do nothing.
	 */
	private Mode mMode = STANDBY;
	/**
	 * Dispenses finished in the current multi-dispense run; sendDispenseRepCmd sends N minus this
	 * as the remaining count.
	 */
	private int mDispensecount = 0;
	/**
	 * N, the number of dispenses in a multi-dispense run.
	 */
	private int mMultiuDispenseNbr;
	/**
	 * Every send method appends here and nothing in this class removes entries.
	 */
	List<PipetteNusOperation> mOperationList;

	/**
	 * Starts in standby for both the step and the reported status, and keeps a reference to the
	 * caller's operation list rather than copying it.
	 */
	public PipetteMode(List<PipetteNusOperation> mNusOpList) {
		setPipetteModeStatus("standby");
		mPipetteStatusJsonStr = new PipetteStatus();
		mOperationList = mNusOpList;

		try {
			mPipetteStatusJsonStr
				.setPipetteStatus(STANDBY, Phase.STANDBY, Stage.STANDBY, "", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets the run context for multi-dispense and stores the parameters, then sets the step to
	 * standby so the next startMultidispenseMode begins with the connected-mode request.
	 */
	public void initMultidispenseMode(String volume, int nbrDispense,
		int aspirateSpeed, int dispenseSpeed, String aspirateText,
		String dispenseText, int Mix1, int mix2) {
		mVolume = volume;
		mMultiuDispenseNbr = nbrDispense;
		mAspirateSpeed = aspirateSpeed;
		mDispenseSpeed = dispenseSpeed;
		mAspirateText = aspirateText;
		mDispenseText = dispenseText;
		mMix1 = Mix1;
		mMix2 = mix2;
		mTargetCon = mdeConn.MDE_CONN_ON;
		mSetConnectionTry = 0;
		// The dot is escaped because split takes a regex. "20.25" gives two parts, so the scale is
		// 2, and "20" gives one part, so the scale is 0. "20." also gives scale 0, because split
		// drops the trailing empty string.
		String[] array = volume.split("\\.");
		if (array.length > 1) {
			mVolumeFormat = array[1].length();
		} else {
			mVolumeFormat = 0;
		}

		mMixEnd = false;
		// A mix pass is planned only when Mix1 is nonzero; the first aspirate and mix of the run
		// then work on the total volume.
		if (mMix1 == 0) {
			mMixProcess = false;
		} else {
			mMixProcess = true;
		}
		mMixCount = 0;
		mPurgeCount = 0;
		mAcutalStatus = ePipetteStatus.eStandBy;
		mMode = MULTIDISPENSE;
		mDispensecount = 0;
		try {
			mPipetteStatusJsonStr
				.setPipetteStatus(MULTIDISPENSE, Phase.STANDBY, Stage.STANDBY, "", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mAcutalStatus = ePipetteStatus.eStandBy;
	}

	/**
	 * Sets up single pipetting. It leaves mVolumeFormat, mMultiuDispenseNbr, mMixProcess and
	 * mDispensecount as they were, because pipette mode does not read them.
	 */
	public void initPipetteMode(String volume, int aspirateSpeed,
		int dispenseSpeed, String aspirateText, String dispenseText,
		int mMix1, int mMix2) {

		mVolume = volume;
		mAspirateSpeed = aspirateSpeed;
		mDispenseSpeed = dispenseSpeed;
		mAspirateText = aspirateText;
		mDispenseText = dispenseText;
		this.mMix1 = mMix1;
		this.mMix2 = mMix2;

		/* reset the context */
		mMixCount = 0;
		mMixEnd = false;
		mPurgeCount = 0;
		mTargetCon = mdeConn.MDE_CONN_ON;
		mSetConnectionTry = 0;
		mMode = PIPETTE;

		mAcutalStatus = ePipetteStatus.eStandBy;
		try {
			mPipetteStatusJsonStr
				.setPipetteStatus(PIPETTE, Phase.STANDBY, Stage.STANDBY, "", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sends an OK result with keep-callback set, so the JavaScript side stays registered for later
	 * messages; a null context sends nothing.
	 */
	private void keepCallback(CallbackContext callbackContext,
		String message) {
		PluginResult result = new PluginResult(PluginResult.Status.OK, message);
		result.setKeepCallback(true);
		if (callbackContext != null) {
			callbackContext.sendPluginResult(result);
		}
	}

	/**
	 * Chooses one of four fixed JSON strings by name; any other name leaves mJsonStatus as it was.
	 */
	public void setPipetteModeStatus(String str) {
		if ("aspire".equals(str)) {
			mJsonStatus = "{\"resetEvent\":\"NONE\",\"NLastLostCBFCmd\":\"\",\"PPLStage\":\"06010501\"}";
		} else if ("dispense".equals(str)) {
			mJsonStatus = "{\"resetEvent\":\"NONE\",\"NLastLostCBFCmd\":\"\",\"PPLStage\":\"06020501\"}";
		} else if ("standby".equals(str)) {
			mJsonStatus = "{\"resetEvent\":\"NONE\",\"NLastLostCBFCmd\":\"\",\"PPLStage\":\"00000000\"}";
		} else if ("purge".equals(str)) {
			mJsonStatus = "{\"resetEvent\":\"NONE\",\"NLastLostCBFCmd\":\"\",\"PPLStage\":\"06050501\"}";
		}
	}

	/*
	 * Method which handle the end of each operation
	 */

	public void pipetteModeActuatorStopHdl() {

		// Advances a pipette-mode step after its command finished. Aspirate goes to mix when Mix1
		// is nonzero, otherwise to dispense. Mix and dispense go to purge. Purge either returns to
		// aspirate or closes the cycle. Each branch sets the waiting phase and then reports the
		// step just done.
		switch (mAcutalStatus) {
			case ePurge:
				Log.d(TAG, "purge cmd ok");

				// startPipetteMode sets mMixEnd only for a purge that follows a mix, so this
				// branch starts another aspirate with an empty message. With Mix1 zero the flag
				// stays false and the purge closes the cycle with the summary and standby status.
				if (mMixEnd == true) {
					mAcutalStatus = ePipetteStatus.eAspire;
					mMixEnd = false;
					keepCallback(mCallbackContext, "");

				} else {
					// The summary reports the volume, both speeds and both mix values so the
					// caller can show the finished cycle.
					keepCallback(mCallbackContext,
						"{\"dispense\": {\"v1\":\"vol=" + mVolume
							+ "\",\"s1\":\"SpA=" + mAspirateSpeed
							+ "\",\"s2\":\"SpD=" + mDispenseSpeed
							+ "\",\"m1\":\"Mix1=" + mMix1 + "\",\"m2\":\"Mix2="
							+ mMix2 + "\",\"err\":\"Err=18a\"}}");
					try {
						mPipetteStatusJsonStr
							.setPipetteStatus(PIPETTE, Phase.STANDBY,
								Stage.STANDBY, "", "");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				Log.d(TAG,
					"actual status : "
						+ mPipetteStatusJsonStr.statusToString());

				break;
			case eDispense:
				Log.d(TAG, "dispense cmd ok");
				// A dispense is always followed by a purge in pipette mode.
				mAcutalStatus = ePipetteStatus.ePurge;
				try {
					mPipetteStatusJsonStr
						.setPipetteStatus(PIPETTE, Phase.waitingForCommand,
							Stage.PURGE, "", "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				keepCallback(mCallbackContext,
					"{\"dispense\": {\"v1\":\"vol=" + mVolume
						+ "\",\"s1\":\"SpA=" + mDispenseSpeed
						+ "\",\"err\":\"Err=182\"}}");
				Log.d(TAG,
					"actual status : "
						+ mPipetteStatusJsonStr.statusToString());
				break;

			case eAspire:
				Log.d(TAG, "aspire cmd ok");

				// Check if the pipette contain MIX command -> if yes Mix First
				// if not Dispense cmd
				if (mMix1 != 0) {
					mAcutalStatus = ePipetteStatus.eMix;
					try {
						mPipetteStatusJsonStr
							.setPipetteStatus(PIPETTE, Phase.waitingForCommand,
								Stage.MIX, "", "");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					mAcutalStatus = ePipetteStatus.eDispense;
					try {
						mPipetteStatusJsonStr
							.setPipetteStatus(PIPETTE, Phase.waitingForCommand,
								Stage.DISPENSE, "", "");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// The aspirate report is sent whichever step comes next.
				keepCallback(mCallbackContext,
					"{\"aspirate\": {\"v1\":\"vol=" + mVolume
						+ "\",\"s1\":\"SpA=" + mAspirateSpeed
						+ "\",\"err\":\"Err=182\"}}");
				Log.d(TAG,
					"actual status : "
						+ mPipetteStatusJsonStr.statusToString());

				break;

			case eMix:
				Log.d(TAG, "mix cmd  ok");
				// A finished mix leads to a purge, whose start sets mMixEnd.
				mAcutalStatus = ePipetteStatus.ePurge;
				try {
					mPipetteStatusJsonStr.setPipetteStatus(PIPETTE,
						Phase.waitingForCommand, Stage.PURGE, "", "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				keepCallback(mCallbackContext,
					"{\"mix\": {\"v1\":\"vol=" + mVolume + "\",\"s1\":\"SpA="
						+ mAspirateSpeed + "\",\"err\":\"Err=182\"}}");
				Log.d(TAG,
					"actual status : "
						+ mPipetteStatusJsonStr.statusToString());

				break;

			case eStandBy:
				Log.d(TAG, "actual status : "
					+ mPipetteStatusJsonStr.statusToString());
				break;

			default:
				break;
		}

	}

	public void multiDispenseActuatorStopHdl() {
		switch (mAcutalStatus) {
			// The purge after the repetitive dispenses ends the run, because mMixEnd was set when
			// the repetitive aspirate was sent. Any earlier purge, such as the one after a mix,
			// returns to aspirate.
			case ePurge:
				Log.d(TAG, " [multiDispense] purge cmd ok");
				if (mMixEnd == false) // continue the multidispense
				{
					mAcutalStatus = ePipetteStatus.eAspire;
					keepCallback(mCallbackContext, "");
					try {
						mPipetteStatusJsonStr.setPipetteStatus(
							MULTIDISPENSE, Phase.waitingForCommand,
							Stage.ASPIRATION, "", "");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else // multiDispense end
				{
					// The dispense counter is reset so a new run can start without calling init
					// again.
					mDispensecount = 0;
					keepCallback(mCallbackContext,
						"{\"dispense\": {\"v1\":\"vol=" + mVolume
							+ "\",\"n1\":\"N=" + mMultiuDispenseNbr
							+ "\",\"s1\":\"SpA=" + mAspirateSpeed
							+ "\",\"s2\":\"SpD=" + mDispenseSpeed
							+ "\",\"m1\":\"Mix1=" + mMix1 + "\",\"m2\":\"Mix2="
							+ mMix2 + "\",\"err\":\"Err=100\"}}");
					try {
						mPipetteStatusJsonStr.setPipetteStatus(
							MULTIDISPENSE, Phase.STANDBY, Stage.STANDBY, "",
							"");
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				Log.d(TAG,
					"actual status : "
						+ mPipetteStatusJsonStr.statusToString());
				break;

			case eDispense:
				Log.d(TAG, " [multiDispense] dispense cmd ok");
				// A dispense of the total volume, sent while the mix pass is pending, returns to
				// aspirate and ends the mix pass.
				if (mMixProcess == true) // A MIX is needed
				{
					mAcutalStatus = ePipetteStatus.eAspire;
					mMixProcess = false;
					try {
						mPipetteStatusJsonStr.setPipetteStatus(
							MULTIDISPENSE, Phase.waitingForCommand,
							Stage.ASPIRATION, "", "");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					keepCallback(mCallbackContext,
						"{\"dispense\": {\"v1\":\"vol=" + mVolume
							+ "\",\"s1\":\"SpA=" + mDispenseSpeed
							+ "\",\"err\":\"Err=182\"}}");
				} else {
					// Each stop counts one dispense. With N=3 the first two stops stay on
					// dispense, and the third makes the count 3, which is not below 3, so the next
					// step is purge.
					mDispensecount++;
					if (mDispensecount < mMultiuDispenseNbr) {
						mAcutalStatus = ePipetteStatus.eDispense;
						try {
							mPipetteStatusJsonStr.setPipetteStatus(
								MULTIDISPENSE, Phase.waitingForCommand,
								Stage.DISPENSE, "", "");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						mAcutalStatus = ePipetteStatus.ePurge;
						try {
							mPipetteStatusJsonStr.setPipetteStatus(
								MULTIDISPENSE, Phase.waitingForCommand,
								Stage.PURGE, "", "");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					keepCallback(mCallbackContext,
						"{\"dispense\": {\"v1\":\"vol=" + mVolume
							+ "\",\"s1\":\"SpA=" + mDispenseSpeed
							+ "\",\"err\":\"Err=182\"}}");
				}
				Log.d(TAG,
					"actual status : "
						+ mPipetteStatusJsonStr.statusToString());
				break;

			case eAspire:
				Log.d(TAG, " [multiDispense] aspire cmd ok");
				// A mix runs only on the first aspirate, which covers the total volume; later
				// aspirates go to discard before the dispenses.
				if (mMix1 != 0 && mMixProcess == true) // A mix is needed
				{
					mAcutalStatus = ePipetteStatus.eMix;
					try {
						mPipetteStatusJsonStr.setPipetteStatus(
							MULTIDISPENSE, Phase.waitingForCommand, Stage.MIX,
							"", "");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					mAcutalStatus = ePipetteStatus.eDiscard;
					try {
						mPipetteStatusJsonStr.setPipetteStatus(
							MULTIDISPENSE, Phase.waitingForCommand,
							Stage.DISCARD, "", "");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// After the repetitive aspirate the message is empty, so only the first aspirate
				// is reported.
				if (mMixEnd == true && mMixProcess == false) {
					keepCallback(mCallbackContext, "");
				} else {
					keepCallback(mCallbackContext,
						"{\"aspirate\": {\"v1\":\"vol=" + mVolume
							+ "\",\"s1\":\"SpA=" + mAspirateSpeed
							+ "\",\"err\":\"Err=182\"}}");
				}
				Log.d(TAG,
					"actual status : "
						+ mPipetteStatusJsonStr.statusToString());
				break;

			case eMix:
				Log.d(TAG, " [multiDispense] mix cmd  ok");
				// The mix pass is over, so later aspirates and dispenses use the repetitive
				// commands.
				mMixProcess = false;
				mAcutalStatus = ePipetteStatus.ePurge;
				try {
					mPipetteStatusJsonStr.setPipetteStatus(MULTIDISPENSE,
						Phase.waitingForCommand, Stage.PURGE, "", "");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				keepCallback(mCallbackContext,
					"{\"mix\": {\"v1\":\"vol=" + mVolume + "\",\"s1\":\"SpA="
						+ mAspirateSpeed + "\",\"err\":\"Err=182\"}}");
				Log.d(TAG,
					"actual status : "
						+ mPipetteStatusJsonStr.statusToString());

				break;

			case eStandBy:
				Log.d(TAG, "actual status : "
					+ mPipetteStatusJsonStr.statusToString());
				break;

			case eDiscard:
				Log.d(TAG, " [multiDispense] discard cmd  ok");
				// Discard always leads into the dispense steps.
				mAcutalStatus = ePipetteStatus.eDispense;
				try {
					mPipetteStatusJsonStr.setPipetteStatus(MULTIDISPENSE,
						Phase.waitingForCommand, Stage.DISPENSE, "", "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				keepCallback(mCallbackContext,
					"{\"discard\": {\"v1\":\"vol=" + mVolume
						+ "\",\"s1\":\"SpA=" + mAspirateSpeed
						+ "\",\"err\":\"Err=182\"}}");
				Log.d(TAG,
					"actual status : "
						+ mPipetteStatusJsonStr.statusToString());
				break;

			default:
				break;
		}
	}

	/**
	 * Handles the notice that the current command finished. During an undo it counts stops and, on
	 * reaching PURGE_AS_COUNT, answers the undo callback and resets the reported status to
	 * standby; mAcutalStatus stays as it was. Otherwise it stops the polling and hands the event
	 * to the handler for the current mode.
	 */
	public void ActuatorStopHandler() {
		Log.d(TAG, "the current Operation is done");
		if (isUndoing == true) {
			mPurgeCount++;
			if (mPurgeCount >= PURGE_AS_COUNT) {
				// isUndoing is set only by undoAction, and that method assigns this context first.
				mUndoCallbackContext.success();
				mPurgeCount = 0;
				isUndoing = false;
				mPipetteStatusJsonStr.setPhase(Phase.STANDBY);
				mPipetteStatusJsonStr.setStage(Stage.STANDBY);
				mPipetteStatusJsonStr.setMode(Mode.STANDBY);
				Log.d(TAG,
					"actual status : "
						+ mPipetteStatusJsonStr.statusToString());

			}
		} else {
			// Cleared first so a pending timer tick no longer queues a state request.
			mWaitForActuatorStop = false;
			if (timerRun == true) {
				timerDisposable.dispose();
			}
			// get the actual mod for the test
			switch (mMode) {
				case PIPETTE:
					// do not end for each mix command
					if (mAcutalStatus == ePipetteStatus.eMix) {
					} else { // end of other command (unless purge)
						// A purge advances the step only after PURGE_AS_COUNT stops, and the
						// counter is reset after the handler runs.
						if (mAcutalStatus == ePipetteStatus.ePurge) {
							mPurgeCount++;
							if (mPurgeCount >= PURGE_AS_COUNT) {
								pipetteModeActuatorStopHdl();
								mPurgeCount = 0;
							}
						} else {
							pipetteModeActuatorStopHdl();
						}
					}
					break;

				case MULTIDISPENSE:

					// mix have the same properties than asp
					// (dont end on each step of mix )
					if (mAcutalStatus == ePipetteStatus.eMix) {
					} else {
						if (mAcutalStatus == ePipetteStatus.ePurge) {
							mPurgeCount++;
							if (mPurgeCount >= PURGE_AS_COUNT) {
								multiDispenseActuatorStopHdl();
								mPurgeCount = 0;
							}
						} else {
							multiDispenseActuatorStopHdl();
						}
					}

					break;

				default:
					break;
			}
		}
	}

	/**
	 * Sends the command for the current multi-dispense step; the stop handlers advance the step,
	 * so each call performs exactly one step. The run goes: connected mode, aspirate, an optional
	 * mix and purge, repetitive aspirate, discard, N dispenses, and a final purge.
	 */
	public void startMultidispenseMode(CallbackContext callbackContext) {
		mCallbackContext = callbackContext;
		System.out.println(" [multiDispense] start the multiDispense mode");
		switch (mAcutalStatus) {
			case ePurge:
				Log.d(TAG, "[multiDispense] execute purge CMD");
				try {
					mPipetteStatusJsonStr.setPipetteStatus(MULTIDISPENSE,
						Phase.waitingForClick, Stage.PURGE, "", "");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Both multi-dispense purges wait for a click, as the "false" flag selects the
				// click text.
				sendPurgeCmd("false", PurgeCode.purge_auto);
				break;

			case eDispense:
				Log.d(TAG, "[multiDispense] execute dispense CMD");
				try {
					mPipetteStatusJsonStr.setPipetteStatus(MULTIDISPENSE,
						Phase.waitingForClick, Stage.DISPENSE, "", "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (mMixProcess == true) {
					// While the mix pass is pending, the full N×volume is dispensed in one
					// command.
					sendDispenseCmd(getMultiDispenseTotVolume(), "true"); // do
					// the
					// total
					// dispense

				} else // just do a repetitive cmd
				{
					// Otherwise one repetitive dispense command is sent, carrying the remaining
					// count.
					sendDispenseRepCmd("false");
				}

				Log.d(TAG,
					"actual status : "
						+ mPipetteStatusJsonStr.statusToString());
				break;

			case eAspire:
				Log.d(TAG, "[multiDispense] execute aspirate CMD");
				// The first aspirate takes the total volume so the whole amount can be mixed.
				if (mMixProcess == true) {
					sendAspirateCmd(getMultiDispenseTotVolume(), "false");
				} else {
					// if we don't mix, we can do the aspirate by rep.
					if (mMix1 != 0) {
						sendAspirateRepCmd("false");
					} else { // else we can do a repetitive cmd
						sendAspirateRepCmd("false");
					}

					// Marks that the repetitive aspirate was sent, so the purge after the
					// dispenses ends the run.
					mMixEnd = true; // mixing is finished
				}

				Log.d(TAG,
					"actual status : "
						+ mPipetteStatusJsonStr.statusToString());
				break;

			case eMix:
				Log.d(TAG, "execute MIX CMD , " + mMix1);
				// we have to mix the entire volume
				sendMixCmd(getMultiDispenseTotVolume(), "false", "click to mix");

				try {
					mPipetteStatusJsonStr.setPipetteStatus(MULTIDISPENSE,
						Phase.waitingForClick, Stage.MIX, "", "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.d(TAG,
					"actual status : "
						+ mPipetteStatusJsonStr.statusToString());
				break;

			case eStandBy:
				// From standby the device is first put into connected mode; setConnectionModeHdl
				// then sets the step to aspirate and calls this method again.
				setConnectedModeIntern("on");

				try {
					mPipetteStatusJsonStr.setPipetteStatus(MULTIDISPENSE,
						Phase.waitingForClick, Stage.ASPIRATION, "", "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

			case eDiscard:
				Log.d(TAG, "execute DISCARD CMD ");
				sendDiscard("false");
				try {
					mPipetteStatusJsonStr.setPipetteStatus(MULTIDISPENSE,
						Phase.waitingForClick, Stage.DISCARD, "", "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.d(TAG,
					"actual status : "
						+ mPipetteStatusJsonStr.statusToString());
				break;

			default:
				break;

		}

	}

	/**
	 * Returns N×volume as text. Example with decimals: "12.5" and N=3 give 37.5, rounded HALF_UP
	 * to one digit as "37.5"; the rounding also removes binary noise such as 0.1×3 =
	 * 0.30000000000000004, which becomes "0.3". Example without decimals: "20" and N=4 give "80"
	 * by int arithmetic, so mVolume must then parse as an int.
	 */
	private String getMultiDispenseTotVolume() {
		if (mVolumeFormat != 0) {
			Double mDouleVolume = Double.valueOf(Double.parseDouble(mVolume));
			Double TotVol = mDouleVolume * mMultiuDispenseNbr;
			BigDecimal bigDecimal = new BigDecimal(TotVol);
			Log.d(TAG,
				"volule value  : "
					+ bigDecimal.setScale(mVolumeFormat, RoundingMode.HALF_UP).toString());
			return bigDecimal.setScale(mVolumeFormat, RoundingMode.HALF_UP).toString();
		} else {
			return String.valueOf(Integer.parseInt(mVolume)
				* mMultiuDispenseNbr);
		}
	}

	/**
	 * Sends the command for the current pipette-mode step. The cycle is connected mode, aspirate,
	 * optional mix, dispense or purge, and each stop moves the step forward for the next call.
	 */
	@SuppressLint("CheckResult")
	public void startPipetteMode(CallbackContext callbackContext) {
		mCallbackContext = callbackContext;
		System.out.println("start the pipette mode");
		switch (mAcutalStatus) {
			case ePurge:
				Log.d(TAG, "execute purge CMD");
				try {
					mPipetteStatusJsonStr.setPipetteStatus(PIPETTE,
						Phase.waitingForClick, Stage.PURGE, "", "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The first purge after a mix sets mMixEnd, so its stop returns to aspirate. With
				// Mix1 zero the purge goes with "true" and the text "purge". With Mix1 nonzero and
				// mMixEnd already set, nothing is sent.
				if (mMixEnd == false && mMix1 != 0) {
					mMixEnd = true;
					sendPurgeCmd("false", PurgeCode.purge_auto);
				}
				if (mMix1 == 0) {
					sendPurgeCmd("true", PurgeCode.purge_auto);
				}
				Log.d(TAG,
					"actual status : "
						+ mPipetteStatusJsonStr.statusToString());
				break;

			case eDispense:
				Log.d(TAG, "execute dispense CMD");
				try {
					mPipetteStatusJsonStr.setPipetteStatus(PIPETTE,
						Phase.waitingForClick, Stage.DISPENSE, "", "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				sendDispenseCmd(mVolume, "false");
				Log.d(TAG,
					"actual status : "
						+ mPipetteStatusJsonStr.statusToString());
				break;

			case eAspire:
				Log.d(TAG, "execute aspirate CMD");
				// Pipette mode aspirates just the single volume, not a total.
				sendAspirateCmd(mVolume, "false");
				Log.d(TAG,
					"actual status : "
						+ mPipetteStatusJsonStr.statusToString());
				break;

			case eMix:
				Log.d(TAG, "execute MIX CMD , " + mMix1);
				sendMixCmd(mVolume, "false", "click to mix");

				try {
					mPipetteStatusJsonStr.setPipetteStatus(PIPETTE,
						Phase.waitingForClick, Stage.MIX, "", "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.d(TAG,
					"actual status : "
						+ mPipetteStatusJsonStr.statusToString());
				break;

			case eStandBy:
				setConnectedModeIntern("on");

				try {
					mPipetteStatusJsonStr.setPipetteStatus(PIPETTE,
						Phase.waitingForClick, Stage.ASPIRATION, "", "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			// Discard is a multi-dispense step; pipette mode sends nothing here.
			case eDiscard:

				break;

			default:
				break;

		}
	}

	// sent the first asp rep as MDE_ASP_REP with repetitive mode
	private void sendAspirateRepCmd(String mixBoolean) {
		// Builds an MDE_ASP_REP packet from the "REPETITIVE" tag, the volume per dispense, N, the
		// aspirate speed, the text and the mix flag, then queues it as a SEND_MDE_ASPIRATE_REP
		// operation. The other send methods follow the same build, wrap and append pattern.
		mWaitForActuatorStop = true;
		CP = true;
		UnifiedProtocol protocol = new UnifiedProtocol();
		String packet = protocol.createNewPacketWithParams(Device.NORDIC,
			Action.COMMAND, PipetteCommand.MDE_ASP_REP,
			"REPETITIVE",
			String.valueOf(mVolume),
			String.valueOf(mMultiuDispenseNbr),
			String.valueOf(mAspirateSpeed),
			mAspirateText, mixBoolean);

		Log.d(TAG, "CMD = " + packet);
		PipetteNusOperation operation = null;
		// The String charset overload declares a checked exception. Only if it is thrown does the
		// operation stay null, and then nothing is queued.
		try {
			operation = new PipetteNusOperation(mCallbackContext,
				SEND_MDE_ASPIRATE_REP, packet.getBytes("UTF-8"),
				"sendAspirateRepCmd");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (operation != null) {
			mOperationList.add(operation);
		}

	}

	// sent the discard as MDE_DO_DISCARD with repetitive mode
	private void sendDiscard(String mixBoolean) {
		// Queues a discard at the aspirate speed with the fixed text "Discard".
		mWaitForActuatorStop = true;
		CP = true;

		UnifiedProtocol protocol = new UnifiedProtocol();
		String packet = protocol.createNewPacketWithParams(Device.NORDIC,
			Action.COMMAND, PipetteCommand.MDE_DO_DISCARD,
			"REPETITIVE",
			String.valueOf(mAspirateSpeed),
			"Discard",
			String.valueOf(mixBoolean));

		Log.d(TAG, "CMD = " + packet);
		PipetteNusOperation operation = null;
		try {
			operation = new PipetteNusOperation(mCallbackContext,
				SEND_MDE_DISCARD, packet.getBytes("UTF-8"), "sendDiscard");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (operation != null) {
			mOperationList.add(operation);
		}

	}

	// sent the first Disp repetitive as MDE_DISP_REP with repetitive mode
	private void sendDispenseRepCmd(String mixBoolean) {
		// Sends the remaining count and the total. With N=3 the successive calls give "REPET 3/3",
		// "REPET 2/3" and "REPET 1/3" as mDispensecount climbs from 0 to 2.
		mWaitForActuatorStop = true;
		CP = true;
		UnifiedProtocol protocol = new UnifiedProtocol();
		String packet = protocol.createNewPacketWithParams(Device.NORDIC,
			Action.COMMAND, PipetteCommand.MDE_DISP_REP,
			String.valueOf(mVolume),
			String.valueOf(mMultiuDispenseNbr - mDispensecount),
			String.valueOf(mMultiuDispenseNbr),
			String.valueOf(mDispenseSpeed),
			"REPET " + (mMultiuDispenseNbr - mDispensecount) + "/"
				+ mMultiuDispenseNbr, mixBoolean);

		Log.d(TAG, "CMD = " + packet);
		PipetteNusOperation operation = null;
		try {
			operation = new PipetteNusOperation(mCallbackContext,
				SEND_MDE_DISPENSE_REP, packet.getBytes("UTF-8"),
				"sendDispenseRepCmd");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (operation != null) {
			mOperationList.add(operation);
		}

	}

	/**
	 * The parameter hides the field, so callers choose either the single volume or the N×volume
	 * total; the aspirate text fills two packet fields.
	 */
	private void sendAspirateCmd(String mVolume, String mixBoolean) {
		mWaitForActuatorStop = true;
		CP = true;
		UnifiedProtocol protocol = new UnifiedProtocol();
		String packet = protocol.createNewPacketWithParams(Device.NORDIC,
			Action.COMMAND,
			PipetteCommand.MDE_CUSTOM_ASP,
			String.valueOf(mVolume),
			String.valueOf(mAspirateSpeed),
			mAspirateText, mAspirateText, mixBoolean);
		Log.d(TAG, "CMD = " + packet);
		PipetteNusOperation operation = null;
		try {
			operation = new PipetteNusOperation(mCallbackContext,
				SEND_CUSTOM_ASPIRATE, packet.getBytes("UTF-8"), "aspirate");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (operation != null) {
			mOperationList.add(operation);
		}

	}

	/**
	 * The mix flag picks the screen text: "false" gives "click to purge" and anything else gives
	 * "purge". The purge code selects between the auto purge and the dispense-all used by undo.
	 */
	private void sendPurgeCmd(String mixBoolean, PurgeCode mPurgeCode) {
		mWaitForActuatorStop = true;
		CP = true;
		UnifiedProtocol protocol = new UnifiedProtocol();

		String clickText;

		if (mixBoolean.equals("false")) {
			clickText = "click to purge";
		} else {
			clickText = "purge";
		}

		String packet = protocol.createNewPacketWithParams(Device.NORDIC,
			Action.COMMAND,
			PipetteCommand.MDE_CUSTOM_PURGE,
			String.valueOf(mPurgeCode.getPurgeCode()),
			String.valueOf(mAspirateSpeed),
			clickText, mixBoolean);
		Log.d(TAG, "CMD = " + packet);
		PipetteNusOperation operation = null;
		try {
			operation = new PipetteNusOperation(mCallbackContext,
				SEND_CUSTOM_PURGE, packet.getBytes("UTF-8"), "purge");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (operation != null) {
			mOperationList.add(operation);
		}

	}

	/**
	 * Like sendAspirateCmd, the volume argument hides the field and the dispense text is sent
	 * twice.
	 */
	private void sendDispenseCmd(String mVolume, String mixBoolean) {
		mWaitForActuatorStop = true;
		CP = true;
		UnifiedProtocol protocol = new UnifiedProtocol();
		String packet = protocol.createNewPacketWithParams(Device.NORDIC,
			Action.COMMAND,
			PipetteCommand.MDE_CUSTOM_DISPENSE,
			String.valueOf(mVolume),
			String.valueOf(mDispenseSpeed),
			mDispenseText, mDispenseText, mixBoolean);
		Log.d(TAG, "CMD = " + packet);
		PipetteNusOperation operation = null;
		try {
			operation = new PipetteNusOperation(mCallbackContext,
				SEND_CUSTOM_DISPENSE, packet.getBytes("UTF-8"), "dispense");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (operation != null) {
			mOperationList.add(operation);
		}
	}

	/**
	 * Sends volume, both speeds, Mix1 and a text. Unlike the other step commands it leaves
	 * mWaitForActuatorStop untouched; the end of a mix arrives through endOfMIXHdl or
	 * endOfConnectedCommand.
	 */
	private void sendMixCmd(String mVolume, String mixBoolean, String mixText) {

		UnifiedProtocol protocol = new UnifiedProtocol();
		String packet = protocol.createNewPacketWithParams(Device.NORDIC,
			Action.COMMAND,
			PipetteCommand.MDE_CUSTOM_MIX,
			String.valueOf(mVolume),
			String.valueOf(mAspirateSpeed),
			String.valueOf(mDispenseSpeed),
			String.valueOf(mMix1), mixText, mixBoolean);
		Log.d(TAG, "CMD = " + packet);
		PipetteNusOperation operation = null;
		try {
			operation = new PipetteNusOperation(mCallbackContext,
				SEND_CUSTOM_MIX, packet.getBytes("UTF-8"), "mix");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (operation != null) {
			mOperationList.add(operation);
		}

	}

	/**
	 * Queues a parameterless MDE_CANCEL packet; undoAction uses it to stop an aspirate.
	 */
	private void cancelOperation() {
		UnifiedProtocol protocol = new UnifiedProtocol();
		String packet = protocol.createNewPacketWithoutParams(Device.NORDIC,
			Action.COMMAND, PipetteCommand.MDE_CANCEL);
		Log.d(TAG, "CMD = " + packet);
		PipetteNusOperation operation = null;
		try {
			operation = new PipetteNusOperation(mCallbackContext,
				SEND_MDE_CANCEL, packet.getBytes("UTF-8"), "cancelOperation");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (operation != null) {
			mOperationList.add(operation);
		}

	}

	/**
	 * Queues a parameterless SCR_CLEAR packet.
	 */
	private void sendClearScreenCmd() {
		mWaitForActuatorStop = true;
		UnifiedProtocol protocol = new UnifiedProtocol();
		String packet = protocol.createNewPacketWithoutParams(Device.NORDIC,
			Action.COMMAND, PipetteCommand.SCR_CLEAR);
		Log.d(TAG, "CMD = " + packet);
		PipetteNusOperation operation = null;
		try {
			operation = new PipetteNusOperation(mCallbackContext,
				CLEAR_SCREEN, packet.getBytes("UTF-8"),
				"sendClearScreenCmd");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (operation != null) {
			mOperationList.add(operation);
		}
	}

	/**
	 * Re-sends an aspirate or dispense marked as part of a mix. Only the dispense counts down
	 * mMixCount, so a count of 2 returns to eMixNone after two dispense calls; this method never
	 * moves from aspirate to dispense itself.
	 */
	private void sendMIXCmd() {
		switch (mActualMixStatus) {
			case eMixAspire:
				Log.d(TAG, "MIX , aspirate");
				sendAspirateCmd(mVolume, "true");
				break;

			case eMixDispense:
				Log.d(TAG, "MIX , dispense");
				sendDispenseCmd(mVolume, "true");
				// reset the MIX status if finished
				mMixCount--;
				if (mMixCount == 0) {
					mActualMixStatus = mixStatus.eMixNone;
				}
				break;

			case eMixNone:
			default:

				break;
		}

	}

	/**
	 * Differs from setConnectedModeIntern only in its operation code and label.
	 */
	public void switchConnectedMode(String state) {
		UnifiedProtocol protocol = new UnifiedProtocol();
		String packet = protocol.createNewPacketWithParams(Device.NORDIC,
			Action.COMMAND, PipetteCommand.MDE_CONNECTION_MODE,
			state);
		Log.d(TAG, "CMD = " + packet);
		PipetteNusOperation operation = null;
		try {
			operation = new PipetteNusOperation(mCallbackContext,
				SEND_CUSTOM_CONNECTED_MODE,
				packet.getBytes("UTF-8"),
				"setConnectedMode");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (operation != null) {
			mOperationList.add(operation);
		}
	}

	private void getActuatorState() {
		UnifiedProtocol protocol = new UnifiedProtocol();
		String packet = protocol.createNewPacketWithoutParams(Device.NORDIC,
			Action.COMMAND, PipetteCommand.ACT_GET_STS);
		Log.d(TAG, "CMD = " + packet);
		// StandardCharsets avoids the checked exception, so this operation is always queued.
		PipetteNusOperation operation = new PipetteNusOperation(
			mCallbackContext, GET_ACTUATOR_STATE,
			packet.getBytes(UTF_8), "getActuatorState");
		mOperationList.add(operation);
	}

	private void getActuatorPosition() {
		UnifiedProtocol protocol = new UnifiedProtocol();
		String packet = protocol.createNewPacketWithoutParams(Device.NORDIC,
			Action.COMMAND, PipetteCommand.ACT_GET_POS);
		Log.d(TAG, "CMD = " + packet);
		PipetteNusOperation operation = new PipetteNusOperation(
			mCallbackContext, GET_ACTUATOR_POSITION,
			packet.getBytes(UTF_8), "getActuatorPosition");
		mOperationList.add(operation);
	}

	/*
	 * All the Answeres
	 */

	public void actuatorStatehdl(String result) {
		// Only the exact text "Stopped" ends the step, and both branches make the same call.
		// timerRun is cleared for every reply.
		Log.d(TAG, "actuator state :   " + result);
		if (result.equals("Stopped")) {
			// aspirate and dispense of PPL
			if (mAcutalStatus == ePipetteStatus.ePurge) {
				// In the purge state the handler runs once and handles the purge stop.
				ActuatorStopHandler();
			} else {
				ActuatorStopHandler();
			}
		}

		timerRun = false;

	}

	public void aspirateDispensHdl() {
		Log.d(TAG, "ASPIRATE/DISPENSE ACK OK ");
	}

	/**
	 * Advances the step only when a mix is in progress, handing it to the current mode's handler,
	 * which then moves to purge.
	 */
	public void endOfMIXHdl() {
		Log.d(TAG, "END  OF MIX");
		if (mAcutalStatus == ePipetteStatus.eMix) {
			switch (mMode) {
				case PIPETTE:
					pipetteModeActuatorStopHdl();
					break;
				case MULTIDISPENSE:
					multiDispenseActuatorStopHdl();
					break;
				case STANDBY:

					break;
				default:
					break;
			}
		}
	}

	public void StartConnectedCommand() {
		Log.d(TAG, "Start of Connected Command : " + mAcutalStatus);

		// The phase moves to executing only from waitingForClick; any other phase is left alone.
		if (mPipetteStatusJsonStr.StatusGePhase() == Phase.waitingForClick) {
			mPipetteStatusJsonStr.setPhase(Phase.executing);
			Log.d(TAG,
				"actual status : "
					+ mPipetteStatusJsonStr.statusToString());
		}
	}

	public void cmdButtonPressedHdl() {
		Log.d(TAG, " pipette button CMD pressed ");

		if (mPipetteStatusJsonStr.StatusGePhase() == Phase.waitingForClick) {
			mPipetteStatusJsonStr.setPhase(Phase.executing);
		}
	}

	/**
	 * A finished mix goes straight to the mode handler, or finishes an undo that was sent while
	 * mixing. Any other finished command goes through ActuatorStopHandler with its purge counting.
	 */
	public void endOfConnectedCommand() {
		Log.d(TAG, "END OF CMD");

		if (mAcutalStatus == ePipetteStatus.eMix) {
			// MIX is finished
			if (isUndoing == true) // mix finished during the undo action
			{
				mPurgeCount++;
				if (mPurgeCount >= PURGE_AS_COUNT) {
					mUndoCallbackContext.success();
					mPurgeCount = 0;
					isUndoing = false;
					mPipetteStatusJsonStr.setPhase(Phase.STANDBY);
					mPipetteStatusJsonStr.setStage(Stage.STANDBY);
					mPipetteStatusJsonStr.setMode(Mode.STANDBY);
					Log.d(TAG,
						"actual status : "
							+ mPipetteStatusJsonStr.statusToString());

				}
			} else {
				switch (mMode) {
					case PIPETTE:
						pipetteModeActuatorStopHdl();
						break;
					case MULTIDISPENSE:
						multiDispenseActuatorStopHdl();
						break;
					case STANDBY:

						break;
					default:
						break;
				}
			}

		} else {
			ActuatorStopHandler();
		}
	}

	/*
	 * Timer for the get state of actuator
	 */
	private void checkActuatorState(int delay) {

		// One-shot timer: after delay milliseconds it queues an actuator state request, but only
		// if a stop is still awaited. The disposable is kept so ActuatorStopHandler can cancel the
		// timer.
		timerRun = true;
		timerDisposable = Observable.timer(delay, TimeUnit.MILLISECONDS)
			.subscribe(i -> {
				if (mWaitForActuatorStop == true) {
					getActuatorState();
				}
			});

	}

	public void setConnectionModeHdl(String result) {
		Log.d(TAG, "connection result : " + result);
		// "on" or "ON" is checked before "off" or "OFF", so a reply containing both counts as on.
		// A reply matching neither pattern changes nothing.
		if (mTargetCon == mdeConn.MDE_CONN_ON) {
			if (result.contains("on") || result.contains("ON")) {
				// Connected mode is active, so the first command of the cycle, the aspirate, is
				// sent at once.
				mAcutalStatus = ePipetteStatus.eAspire;
				if (mMode == PIPETTE) {
					startPipetteMode(mCallbackContext);
				} else if (mMode == MULTIDISPENSE) {
					startMultidispenseMode(mCallbackContext);
				}
			} else if (result.contains("off") || result.contains("OFF")) {
				mSetConnectionTry++;
				if (mSetConnectionTry < SET_CONN_MAX_TRY) {
					// enable the connection
					setConnectedModeIntern("on");
				}
			}
		}
	}

	/**
	 * Acts only on a reply containing "OK" while the step is aspirate. It completes the undo and
	 * resets the reported status to standby, while mAcutalStatus stays at eAspire.
	 */
	public void cancelOpHdl(String result) {
		if (result.contains("OK")) {
			if (mAcutalStatus == ePipetteStatus.eAspire) {
				mPipetteStatusJsonStr.setPhase(Phase.STANDBY);
				mPipetteStatusJsonStr.setStage(Stage.STANDBY);
				mPipetteStatusJsonStr.setMode(Mode.STANDBY);
				Log.d(TAG,
					"actual status : "
						+ mPipetteStatusJsonStr.statusToString());

				isUndoing = false;
				mUndoCallbackContext.success();
			}
		}
	}

	/**
	 * Undoes a step only while it still waits for a click. The phase moves to UNDOING. A dispense
	 * or mix is undone by a dispense-all purge, whose stop finishes the undo. An aspirate is
	 * undone by a cancel, whose reply finishes the undo in cancelOpHdl. Other steps are ignored.
	 */
	public void undoAction(CordovaArgs args,
		CallbackContext callbackContext) {

		mUndoCallbackContext = callbackContext;
		switch (mAcutalStatus) {
			case eDispense:
				if (mPipetteStatusJsonStr.StatusGePhase() == Phase.waitingForClick) {
					mPipetteStatusJsonStr.setPhase(Phase.UNDOING);
					Log.d(TAG,
						"actual status : "
							+ mPipetteStatusJsonStr.statusToString());

					isUndoing = true;
					sendPurgeCmd("false", PurgeCode.Dispense_all);
				}
				break;

			case eAspire:
				if (mPipetteStatusJsonStr.StatusGePhase() == Phase.waitingForClick) {
					mPipetteStatusJsonStr.setPhase(Phase.UNDOING);
					Log.d(TAG,
						"actual status : "
							+ mPipetteStatusJsonStr.statusToString());

					// stop aspiration
					isUndoing = true;
					cancelOperation();
				}
				break;

			case eMix:
				if (mPipetteStatusJsonStr.StatusGePhase() == Phase.waitingForClick) {
					mPipetteStatusJsonStr.setPhase(Phase.UNDOING);
					Log.d(TAG,
						"actual status : "
							+ mPipetteStatusJsonStr.statusToString());
					isUndoing = true;
					sendPurgeCmd("false", PurgeCode.Dispense_all);
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Queues a connected-mode request with the given state; a start from standby uses it, and
	 * setConnectionModeHdl uses it for each retry.
	 */
	public void setConnectedModeIntern(String status) {
		UnifiedProtocol protocol = new UnifiedProtocol();
		String packet = protocol.createNewPacketWithParams(Device.NORDIC,
			Action.COMMAND, PipetteCommand.MDE_CONNECTION_MODE,
			status);
		Log.d(TAG, "CMD = " + packet);
		PipetteNusOperation operation = new PipetteNusOperation(
			mCallbackContext, SEND_CUSTOM_CONNECTED_MODE_INT,
			packet.getBytes(UTF_8), "setConnectedModeInt");
		mOperationList.add(operation);
	}

	private enum mdeConn {
		MDE_CONN_ON,
		MDE_CONN_OFF
	}

	/**
	 * Sub-steps read by sendMIXCmd.
	 */
	private enum mixStatus {
		eMixNone,
		eMixAspire,
		eMixDispense
	}

	/**
	 * Steps of the state machine; discard is used only in multi-dispense.
	 */
	private enum ePipetteStatus {
		eAspire,
		eDispense,
		ePurge,
		eMix,
		eDiscard,
		eStandBy
	}

}
