/*
 * Keeps the pipette's mode, stage, phase and connection status and renders them either as a JSON
 * status string or as a readable line. Each enum constant carries a two-character code, and the
 * PPLStage key is the four codes joined in mode, stage, connection, phase order. setPipetteStatus
 * sets all four fields, always choosing CONNECTED, then empties and refills the shared JSONObject.
 * getPipetteStaus rewrites the same keys from the current fields, so setters called in between
 * show up in its output.
 */
package velnotia.api.comm.mobile.plugin.pipettePM2;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class PipetteStatus is used to manage Pipette status
 */
public class PipetteStatus {

	/**
     * An enum Mode (Mode Pipette)
     */
	public enum Mode {
		/**
		 * Each code becomes the first two characters of PPLStage.
		 */
		STANDBY("00"), PIPETTE("06"), MIX("08"), MULTIDISPENSE("09"), REVERSE("03"), CUSTOM("05"), UNKNOWN("FF");
		
		private String mMode;

		Mode(String mode) {
			mMode = mode;
		}

		public String getPipetteMode() {
			return mMode;
		}
	}
	
	/**
     * An enum Stage (Stage Pipette)
     */
	public enum Stage {
		/**
		 * Each code becomes characters three and four of PPLStage.
		 */
		STANDBY("00"),ASPIRATION("01"), DISPENSE("03"), MIX("02"), DISCARD("06"), PURGE("04"),UNKNOWN("FF");

		private String mStage;

		Stage(String stage) {
			mStage = stage;
		}

		public String getPipetteStage() {
			return mStage;
		}
	}	
	
	/**
     * An enum ConnectionStatus (ConnectionStatus Pipette)
     */
	public enum ConnectionStatus {
		/**
		 * Each code becomes characters five and six of PPLStage.
		 */
		WAITINGFORACKNOWLEDGE("01"), BLEENABLED("02"), CONNECTED("04");

		private String mConnectionState;

		ConnectionStatus(String connectionStatus) {
			mConnectionState = connectionStatus;
		}

		public String getConnectionStatus() {
			return mConnectionState;
		}
	}	
	
	/**
     * An enum Phase (Phase Pipette)
     */
	public enum Phase {
		/**
		 * Each code ends PPLStage; STANDBY and executing both carry "00", so PPLStage is the same
		 * for those two phases, while statusToString still prints their separate names.
		 */
		STANDBY("00"), waitingForClick("01"), executing("00"), waitingForCommand("10"), UNDOING( "80");

		private String mPhase;

		Phase(String phase) {
			mPhase = phase;
		}

		public String getPipettePhase() {
			return mPhase;
		}
	}

	private static final String TAG = "PipetteStatus";

	private Mode mMode;
	private Stage mStage;
	private Phase mPhase;
	private ConnectionStatus mConnectionStatus;
	/**
	 * One object is kept for the instance's lifetime; setPipetteStatus empties it in place rather
	 * than replacing it.
	 */
	private JSONObject mStatus = new JSONObject();

	public PipetteStatus() {
		try {
			// This fills every field and the JSON, so the getters and statusToString work right
			// after construction; PPLStage here is "00"+"00"+"04"+"10" = "00000410".
			setPipetteStatus(Mode.STANDBY, Phase.waitingForCommand, Stage.STANDBY,"","");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setMode(Mode mode) {
		mMode = mode;
	}

	public Phase StatusGePhase() {
		return mPhase;
	}

	public void setPhase(Phase phase) {
		mPhase = phase;
	}

	public void setStage(Stage stage) {
		mStage = stage;
	}
	
	public void setConnectionStatus(ConnectionStatus status) {
		mConnectionStatus=status;
	}
	
	/**
	 * All four fields must be non-null because a method is called on each; a null passed to a
	 * setter makes this throw NullPointerException, which the JSONException catch does not handle.
	 */
	public String getPipetteStaus() {
		try {
			mStatus.put("resetEvent", "NONE");
			mStatus.put("NLastLostCBFCmd", "");
			mStatus.put("PPLStage", mMode.getPipetteMode()+mStage.getPipetteStage()+mConnectionStatus.getConnectionStatus()+mPhase.getPipettePhase());

		} catch (JSONException e) {
			e.printStackTrace();
		}

		Log.d(TAG, "status : "+mStatus.toString());
		return mStatus.toString();
	}

	public void setPipetteStatus(Mode mode, Phase phase, Stage stage,String resetEvent,String lastLostCbfCmd) throws JSONException {
		setMode(mode);
		setStage(stage);
		setPhase(phase);
		setConnectionStatus(ConnectionStatus.CONNECTED);

		// Each pass takes the first key from a fresh iterator, so no iterator is used after the
		// object changes; the loop stops when length reaches zero.
		while (mStatus.length() > 0) {
			mStatus.remove(mStatus.keys().next());
		}
		mStatus.put("resetEvent", "NONE");
		mStatus.put("NLastLostCBFCmd", "");
		mStatus.put("PPLStage", mMode.getPipetteMode()+mStage.getPipetteStage()+mConnectionStatus.getConnectionStatus()+mPhase.getPipettePhase());
	}

	/**
	 * The line holds the PPLStage code, the fixed resetEvent and NLastLostCBFCmd values, then each
	 * field's constant name; the constructor's state gives "PPLStage : 00000410 ==>(resetEvent :
	 * NONE) ; ... (Phase : waitingForCommand )".
	 */
	public String statusToString() {
		
		String statusString = "";

		statusString = "PPLStage : "+mMode.getPipetteMode()+mStage.getPipetteStage()+mConnectionStatus.getConnectionStatus()+mPhase.getPipettePhase();
		statusString = statusString.concat(" ==>(resetEvent : " + "NONE" + ") ; ");
		statusString = statusString.concat("(NLastLostCBFCmd : " + "" + ") ; ");
		statusString = statusString.concat("(mode : ");

		// Each case appends the constant's own name, and the default appends nothing.
		switch (mMode) {
		case STANDBY:
			statusString = statusString.concat("STANDBY");
			break;
		case PIPETTE:
			statusString = statusString.concat("PIPETTE");
			break;
		case MIX:
			statusString = statusString.concat("MIX");
			break;
		case MULTIDISPENSE:
			statusString = statusString.concat("MULTIDISPENSE");
			break;
		case REVERSE:
			statusString = statusString.concat("REVERSE");
			break;
		case CUSTOM:
			statusString = statusString.concat("CUSTOM");
			break;
		case UNKNOWN:
			statusString = statusString.concat("UNKNOWN");
			break;
		default:
			break;
		}
		
		statusString = statusString.concat(" ) ; (stage : ");

		switch (mStage) {
		case STANDBY:
			statusString = statusString.concat("STANDBY");
			break;
		case ASPIRATION:
			statusString = statusString.concat("ASPIRATION");
			break;
		case MIX:
			statusString = statusString.concat("MIX");
			break;
		case DISPENSE:
			statusString = statusString.concat("DISPENSE");
			break;
		case DISCARD:
			statusString = statusString.concat("DISCARD");
			break;
		case PURGE:
			statusString = statusString.concat("PURGE");
			break;
		case UNKNOWN:
			statusString = statusString.concat("UNKNOWN");
			break;
		default:
			break;
		}
		
		
		statusString = statusString.concat(" ) ; (connection status : ");
		
		
		switch(mConnectionStatus){
		case WAITINGFORACKNOWLEDGE :
			statusString = statusString.concat("WAITINGFORACKNOWLEDGE");
			break;
		 case BLEENABLED:
			statusString = statusString.concat("BLEENABLED");
			break;
		 case CONNECTED:
			statusString = statusString.concat("CONNECTED");
			 break;
		 default:
			 break;
		}
		
		statusString = statusString.concat(" ) ; (Phase : ");

		switch (mPhase) {
		case STANDBY:
			statusString = statusString.concat("STANDBY");
			break;
		case waitingForClick:
			statusString = statusString.concat("waitingForClick");
			break;
		case executing:
			statusString = statusString.concat("executing");
			break;
		case waitingForCommand:
			statusString = statusString.concat("waitingForCommand"); 
			break;
		case UNDOING:
			statusString = statusString.concat("UNDOING");
			break;
		default:
			break;
		}

		

		statusString = statusString.concat(" )");
		

		return statusString;

	}

}
