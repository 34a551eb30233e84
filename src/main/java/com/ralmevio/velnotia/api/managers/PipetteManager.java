/*
 * Loads, registers and provisions pipette end devices on the gateway, then pushes buffered
 * readings and events for them. A device is found locally, fetched from the cloud by getEndDevice,
 * or built by provisionDevice with placeholder attributes; both remote paths add it to the gateway
 * device list and store an EndDeviceTreatment keyed by device id before starting its auto-start
 * subscriptions. synchronizeData walks the stored pipette and Alby rows and, per device, loads it,
 * merges buffered values into its dynamic attributes and reports them, then sends pipetting
 * events, clearing each MessageManager buffer afterwards. Most entry points lock the
 * PipetteManager class monitor, so these steps run one at a time, and nested calls re-enter the
 * lock.
 */
package com.ralmevio.velnotia.api.managers;

import android.util.Log;

import com.ralmevio.eobject.backend.core.managers.EndDeviceManager;
import com.ralmevio.eobject.backend.core.managers.GatewayManager;
import com.ralmevio.eobject.backend.core.managers.impl.DefaultEndDeviceManagerImpl;
import com.ralmevio.eobject.backend.core.managers.impl.EndDeviceTreatment;
import com.ralmevio.eobject.backend.core.services.EndDeviceService;
import com.ralmevio.eobject.core.model.DynamicAttribute;
import com.ralmevio.eobject.core.model.EndDevice;
import com.ralmevio.eobject.core.model.Service;
import com.ralmevio.velnotia.api.database.models.AlbyRow;
import com.ralmevio.velnotia.api.database.models.PipetteRow;
import com.ralmevio.velnotia.api.helpers.DataHelper;
import com.ralmevio.velnotia.api.helpers.EndDeviceHelper;
import com.ralmevio.velnotia.api.messaging.PipetteMessageSender;
import com.ralmevio.velnotia.api.pipette.AlbyData;
import com.ralmevio.velnotia.api.pipette.BLEStatus;
import com.ralmevio.velnotia.api.pipette.PipetteType;
import com.ralmevio.velnotia.device.api.model.mfbutton.PipettingEvent;
import com.ralmevio.velnotia.device.api.model.pipetman.PipettingEventM2;
import com.ralmevio.velnotia.device.internal.model.PipetteData;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public class PipetteManager {

	private static final String TAG = "PipetteManager";

	/**
	 * Any IOException from autoprovisioning is rethrown with a clearer message, keeping the
	 * original as its cause.
	 */
	public static void checkAutoprovision() throws IOException {
		GatewayManager.getInstance().getGateway();
		try {
			HttpCallerManager.autoprovision();
		} catch (IOException e) {
			throw new IOException("Gateway provisioning failed", e);
		}
	}

	/**
	 * Lookup runs in three steps: local helper, then cloud, then provisioning. The class lock is
	 * reentrant, so calling the synchronized getEndDevice and provisionDevice from here does not
	 * block. Remote failures propagate as IOException.
	 */
	public static synchronized EndDevice loadDevice(final String deviceId, final PipetteType pipetteType) throws IOException,
			JSONException {

		Log.i(TAG, "loadEndDevice deviceId = " + deviceId);

		// Check if we have the device
		EndDevice device = EndDeviceHelper.getEndDevice(deviceId);

		// if not, try to retrieve it from the cloud
		if (device == null) {
			device = getEndDevice(deviceId);
			Log.i(TAG, "loadEndDevice from Cloud device=" + device);
			// if it doesn't exist
			if (device == null) {

				Log.i(TAG, "loadEndDevice Autoprovision " + deviceId);
				// Provision it
				device = provisionDevice(deviceId, pipetteType);
			}
		}

		Log.i(TAG, "loadEndDevice device = " + device);

		return device;
	}

	/**
	 * Returns null when the cloud has no such device. Otherwise it registers the device with the
	 * gateway, prepares and stores its treatment, starts its subscriptions and reports CONNECTING.
	 * The MalformedURLException clause must come before the IOException clause because it is a
	 * subclass; both rethrow a new IOException without the cause.
	 */
	public static synchronized EndDevice getEndDevice(String deviceId) throws IOException {
		EndDeviceTreatment endDeviceTreatment;
		EndDevice endDevice = null;
		Log.i(TAG, "getEndDevice deviceId=" + deviceId);
		try {
			endDevice = HttpCallerManager.getDevice(deviceId);
			if (endDevice != null) {

				Log.i(TAG, "getEndDevice endDevice=" + endDevice);

				// The add to the gateway's device list is done while holding the gateway object's
				// monitor.
				synchronized (GatewayManager.getInstance().getGateway()) {
					Log.i(TAG, "getEndDevice GatewayManager ADD EndDevice:" + endDevice);

					GatewayManager.getInstance().getGateway().getDevices().add(endDevice);
				}

				// Must run before createServiceImplementation, which instantiates each service
				// from the implementation class name set here.
				setServiceImplementation(endDevice);
				Log.i(TAG, "getEndDevice create EndDeviceTreatment=" + endDevice);

				endDeviceTreatment = createServiceImplementation(endDevice);
				((DefaultEndDeviceManagerImpl) EndDeviceManager.getInstance()).getEndDeviceTreatments().put(endDevice.getId(),
						endDeviceTreatment);

				endDeviceTreatment.initAutoStartSubscriptions();

				PipetteMessageSender.sendStatus(deviceId, BLEStatus.CONNECTING);
			}
		} catch (MalformedURLException e) {
			Log.e(TAG, "getEndDevice MalformedURLException :" + e.getMessage());
			throw new IOException("getEndDevice MalformedURLException");
		} catch (IOException e) {
			Log.e(TAG, "getEndDevice IOException :" + e.getMessage());
			throw new IOException("getEndDevice IOException");
		}

		Log.i(TAG, "getEndDevice endDevice=" + endDevice);

		return endDevice;
	}

	/**
	 * An unknown model name gives a null type and leaves every service unchanged. Only a service
	 * named exactly "dataService" gets the type's implementation class.
	 */
	private static void setServiceImplementation(EndDevice device) throws IOException {
		Log.i(TAG, "setServiceImplementation endDevice " + device);

		PipetteType pipetteType = PipetteType.getPipetteType(device.getModelName());

		Log.i(TAG, "setServiceImplementation pipetteType " + pipetteType);

		if (pipetteType != null) {

			Log.i(TAG, "setServiceImplementation setImplementation " + pipetteType.getImplementation());

			for (Service service : device.getServices()) {
				if (service.getName().equals("dataService")) {

					Log.i(TAG, "setServiceImplementation dataService");

					service.setImplementation(pipetteType.getImplementation());
				}
			}
		}
	}

	/**
	 * Each service's implementation class is loaded by name through the app context's class loader
	 * and created with its no-argument constructor, stored under the service name. Any Throwable,
	 * such as a missing class or a failed cast, is logged and that service is skipped. The
	 * treatment can therefore hold fewer entries than the device has services.
	 */
	private static EndDeviceTreatment createServiceImplementation(EndDevice device) throws IOException {
		EndDeviceTreatment endDeviceTreatment = new EndDeviceTreatment(device);

		Log.i(TAG, "createServiceImplementation set service implementation");

		for (Service s : device.getServices()) {
			try {
				endDeviceTreatment.getServicesImpl().put(s.getName(),
						(EndDeviceService) ContextManager.getInstance().getContext().getClassLoader().loadClass(s.getImplementation()).newInstance());
				Log.i(TAG, "createServiceImplementation  endDeviceTreatment:" + endDeviceTreatment);

			} catch (Throwable e) {
				Log.i(TAG, "createServiceImplementation service implementation ERROR");

			}
		}
		return endDeviceTreatment;
	}

	/**
	 * Clears every treatment and every gateway device, not only the given one. The deviceId is
	 * used only for the DISCONNECTED status.
	 */
	public static void disconnectEndDevice(String deviceId) throws IOException {

		Log.i(TAG, "disconnectEndDevice deviceId: " + deviceId);
		Log.i(TAG, "disconnectEndDevice getEndDeviceTreatments clear");

		((DefaultEndDeviceManagerImpl) EndDeviceManager.getInstance()).getEndDeviceTreatments().clear();

		Log.i(TAG, "disconnectEndDevice getEndDeviceTreatments clear");

		GatewayManager.getInstance().getGateway().getDevices().clear();
		Log.i(TAG, "getEndDevice PipetteMessageSender sendStatus DISCONNECTED");
		PipetteMessageSender.sendStatus(deviceId, BLEStatus.DISCONNECTED);

	}

	/**
	 * pipetteType must be non-null, since equals is called on it. MF_BUTTON and PIPETMAN get one
	 * "unknown" attribute per PipetteData constant in the pipette group. ALBY gets one per
	 * AlbyData constant in the Alby group. Both also get an update-datetime attribute, so a type
	 * with n constants ends up with n+1 new attributes. Other types get none.
	 */
	public static EndDevice provisionDevice(String deviceId, PipetteType pipetteType) throws IOException {

		synchronized (PipetteManager.class) {

			Log.i(TAG, "provisionDevice " + deviceId);

			EndDevice endDevice = EndDeviceHelper.unmarshalEndDevice(deviceId, pipetteType);

			if (pipetteType.equals(PipetteType.MF_BUTTON) || pipetteType.equals(PipetteType.PIPETMAN)) {

				for (PipetteData pipetteData : PipetteData.values()) {
					DynamicAttribute dynamicAttribute = createDynamicAttribute(EndDeviceHelper.PIPETTE_ATTR_GROUP, pipetteData.name());
					endDevice.getDynamicAttributes().add(dynamicAttribute);
				}
				DynamicAttribute dynamicAttribute = createDynamicAttribute(EndDeviceHelper.PIPETTE_ATTR_GROUP,
						EndDeviceHelper.PIPETTE_ATTR_UPDATE_DATETIME);
				endDevice.getDynamicAttributes().add(dynamicAttribute);

			} else if (pipetteType.equals(PipetteType.ALBY)) {

				for (AlbyData albyData : AlbyData.values()) {
					DynamicAttribute dynamicAttribute = createDynamicAttribute(EndDeviceHelper.ALBY_ATTR_GROUP, albyData.name());
					endDevice.getDynamicAttributes().add(dynamicAttribute);
				}
				DynamicAttribute dynamicAttribute = createDynamicAttribute(EndDeviceHelper.ALBY_ATTR_GROUP,
						EndDeviceHelper.PIPETTE_ATTR_UPDATE_DATETIME);
				endDevice.getDynamicAttributes().add(dynamicAttribute);
			}

			Log.i(TAG, "provisionDevice endDevice=" + endDevice);

			return provisionEndDevice(endDevice);
		}
	}

	/**
	 * The device joins the gateway list before the gateway XML update. If that update throws, the
	 * device is removed again and the error is rethrown with its cause. If the update returns
	 * false, the device stays in the list and is returned, but no treatment is stored and no
	 * CREATED status is sent.
	 */
	private static synchronized EndDevice provisionEndDevice(EndDevice endDevice) throws IOException {
		EndDeviceTreatment endDeviceTreatment;

		Log.i(TAG, "provisionEndDevice GatewayManager ADD EndDevice:" + endDevice);

		GatewayManager.getInstance().getGateway().getDevices().add(endDevice);

		try {
			Log.i(TAG, "provisionEndDevice updateGatewayWithXML endDevice: " + endDevice);

			if (HttpCallerManager.updateGatewayWithXML()) {
				Log.i(TAG, "provisionEndDevice endDeviceTreatment create");

				endDeviceTreatment = new EndDeviceTreatment(endDevice);
				((DefaultEndDeviceManagerImpl) EndDeviceManager.getInstance()).getEndDeviceTreatments().put(endDevice.getId(),
						endDeviceTreatment);

				Log.i(TAG, "provisionEndDevice endDeviceTreatment initAutoStartSubscriptions");

				endDeviceTreatment.initAutoStartSubscriptions();

				Log.i(TAG, "provisionEndDevice sendStatus CREATED");

				PipetteMessageSender.sendStatus(endDevice.getId(), BLEStatus.CREATED);

			}
		} catch (IOException e) {
			GatewayManager.getInstance().getGateway().getDevices().remove(endDevice);
			throw new IOException("provisionEndDevice endDevice " + endDevice.getId() + " failed", e);
		}
		return endDevice;

	}

	/**
	 * Pipette rows are handled before Alby rows. A JSON or IO failure on any device stops all
	 * remaining devices, including every Alby if it happens during the pipette pass, and is only
	 * logged. The RuntimeException from treatDevice is not caught here.
	 */
	public synchronized static void synchronizeData() {
		Log.i(TAG, "synchronizeData");

		try {
			Set<PipetteRow> allDevices = DatabaseManager.getInstance().findAllDevices();
			treatDevices(allDevices);

			Set<AlbyRow> allAlbys = DatabaseManager.getInstance().findAllAlbys();
			treatAlby(allAlbys);

		} catch (JSONException e) {
			Log.i(TAG, "synchronizeData JSONException e : " + e);
		} catch (IOException e) {
			Log.i(TAG, "synchronizeData IOException e : " + e);
		} finally {

			Log.i(TAG, "synchronizeData NetworkManager END");
		}
	}

	private static void treatDevices(Set<PipetteRow> allDevices) throws IOException, JSONException {

		synchronized (PipetteManager.class) {
			Log.i(TAG, "treatDevices allDevices:" + allDevices);

			for (PipetteRow pipetteRow : allDevices) {
				// Rows whose model maps to no type are skipped with a warning instead of aborting
				// the pass.
				PipetteType pipetteType = PipetteType.getPipetteType(pipetteRow.DATA_MODEL);
				if (pipetteType == null) {
					Log.w(TAG, "treatDevices unknown model " + pipetteRow.DATA_MODEL + " for " + pipetteRow.DATA_SERIAL);
					continue;
				}
				treatDevice(pipetteRow.DATA_SERIAL, pipetteType);
			}
		}
	}

	private static void treatAlby(Set<AlbyRow> allAlbys) throws IOException, JSONException {
		synchronized (PipetteManager.class) {
			Log.i(TAG, "treatAlby allAlbys:" + allAlbys);

			for (AlbyRow albyRow : allAlbys) {
				treatDevice(albyRow.DATA_SERIAL, PipetteType.ALBY);
			}
		}
	}

	/**
	 * For MF_BUTTON and PIPETMAN, the server copy's update date is read first. Any failure there
	 * is swallowed, leaving updateDate null, and ALBY always uses null. The device is then loaded
	 * or provisioned and given that date, its data is pushed, and, for the two pipette types only,
	 * its events are pushed.
	 */
	private static synchronized void treatDevice(String deviceId, PipetteType pipetteType) throws IOException, JSONException {

		Log.i(TAG, "treatDevice deviceId:" + deviceId + ", pipetteType:" + pipetteType);

		String updateDate = null;

		if (pipetteType.equals(PipetteType.MF_BUTTON) || pipetteType.equals(PipetteType.PIPETMAN)) {
			try {
				EndDevice endDeviceUpdate = HttpCallerManager.getDevice(deviceId);
				if (endDeviceUpdate != null) {
					updateDate = EndDeviceHelper.getEndDeviceUpdateDate(endDeviceUpdate);
					Log.i(TAG, "treatDevice endDevice updateDate:" + updateDate);
				}
			} catch (Exception e) {
				Log.w(TAG, "treatDevice getDevice Exception e:" + e);
			}
		}

		Log.i(TAG, "treatDevice loadDevice:" + deviceId);

		EndDevice endDevice = PipetteManager.loadDevice(deviceId, pipetteType);
		if (endDevice == null) {
			Log.i(TAG, "treatDevice Unable to find device " + deviceId);

			throw new RuntimeException("Unable to find device " + deviceId);
		}

		Log.i(TAG, "treatDevice updateDeviceUpdateDate:" + updateDate);

		EndDeviceHelper.updateDeviceUpdateDate(endDevice, updateDate);

		Log.i(TAG, "treatDevice sendData");

		PipetteManager.sendData(endDevice, pipetteType);

		if (pipetteType.equals(PipetteType.MF_BUTTON) || pipetteType.equals(PipetteType.PIPETMAN)) {
			Log.i(TAG, "treatDevice sendEvents");

			PipetteManager.sendEvents(endDevice, pipetteType);
		}
	}

	/**
	 * A JSONException while deleting pipette rows also skips the Alby deletion.
	 */
	public synchronized static void deleteData() {
		Log.i(TAG, "deleteData");
		try {
			Log.i(TAG, "deletePipetteRow");

			DatabaseManager.getInstance().deletePipetteRow();

			Log.i(TAG, "deleteAlbyRow");

			DatabaseManager.getInstance().deleteAlbyRow();

		} catch (JSONException e) {
			Log.i(TAG, "deleteData JSONException e : " + e);
		}
	}

	/**
	 * Buffered values are fetched for the device using its stored update date. When there are any,
	 * READING_DATA is reported, the values are merged into the attribute group for the type and
	 * sent. The buffer is cleared whether or not values came back, but a JSONException from
	 * getData, or an IOException from the update or the send, skips the clear. The switch has no
	 * default, so other types skip the attribute merge.
	 */
	public synchronized static void sendData(EndDevice endDevice, PipetteType pipetteType) throws IOException {

		Log.i(TAG, "sendData device=" + endDevice);

		try {
			String endDeviceUpdateDate = EndDeviceHelper.getEndDeviceUpdateDate(endDevice);

			Map<String, String> values = MessageManager.getInstance().getData(endDevice.getId(), pipetteType, endDeviceUpdateDate);

			if (values != null && values.size() > 0) {
				Log.i(TAG, "sendData READING_DATA");

				PipetteMessageSender.sendStatus(endDevice.getId(), BLEStatus.READING_DATA);

				switch (pipetteType) {
				case MF_BUTTON:
				case PIPETMAN:
					updateDynamicAttributes(endDevice, EndDeviceHelper.PIPETTE_ATTR_GROUP, values);
					break;
				case ALBY:
					updateDynamicAttributes(endDevice, EndDeviceHelper.ALBY_ATTR_GROUP, values);
					break;
				}

				// The sender receives its own copy of the values map.
				Map<String, String> deviceValues = new HashMap<String, String>(values);

				Log.i(TAG, "sendData deviceValues START");

				PipetteMessageSender.sendData(endDevice.getId(), deviceValues);

				Log.i(TAG, "sendData deviceValues END");

			}

			Log.i(TAG, "sendData clearData");

			MessageManager.getInstance().clearData(endDevice.getId(), pipetteType);

		} catch (JSONException e) {
			Log.e(TAG, "sendData JSONException = " + e);
		}

	}

	/**
	 * Only MF_BUTTON and PIPETMAN have event buffers; any other type does nothing here. One
	 * READING_EVENTS status is sent, then each event in list order. The buffer is cleared
	 * afterwards even when it was empty, and a JSONException skips the clear.
	 */
	public static void sendEvents(EndDevice endDevice, PipetteType pipetteType) throws IOException {

		synchronized (PipetteManager.class) {

			Log.i(TAG, "sendEvents device=" + endDevice + ", pipetteType=" + pipetteType);

			try {
				switch (pipetteType) {
				case MF_BUTTON:

					List<PipettingEvent> eventsMFButton = MessageManager.getInstance().getEventsMFButton(endDevice.getId());
					if (eventsMFButton != null && eventsMFButton.size() > 0) {
						Log.i(TAG, "sendEvents READING_EVENTS");

						PipetteMessageSender.sendStatus(endDevice.getId(), BLEStatus.READING_EVENTS);
						for (PipettingEvent event : eventsMFButton) {
							PipetteMessageSender.sendPipettingEvent(endDevice.getId(), event);
						}
					}

					Log.i(TAG, "sendEvents clearData");

					MessageManager.getInstance().clearEventsMFButton(endDevice.getId());
					break;
				case PIPETMAN:
					List<PipettingEventM2> eventsM2 = MessageManager.getInstance().getEventsM2(endDevice.getId());
					if (eventsM2 != null && eventsM2.size() > 0) {
						Log.i(TAG, "sendEvents READING_EVENTS");

						PipetteMessageSender.sendStatus(endDevice.getId(), BLEStatus.READING_EVENTS);
						for (PipettingEventM2 event : eventsM2) {
							PipetteMessageSender.sendPipettingEventM2(endDevice.getId(), event);
						}
					}

					Log.i(TAG, "sendEvents clearData");

					MessageManager.getInstance().clearEventsM2(endDevice.getId());
					break;

				}
			} catch (JSONException e) {
				Log.e(TAG, "sendEvents JSONException = " + e);
			}
		}

	}

	/**
	 * "unknown" stays as the value until the first reading replaces it.
	 */
	private static DynamicAttribute createDynamicAttribute(String group, String name) {
		DynamicAttribute dynamicAttribute = new DynamicAttribute();
		dynamicAttribute.setGroup(group);
		dynamicAttribute.setName(name);
		dynamicAttribute.setValue("unknown");
		return dynamicAttribute;
	}

	/**
	 * While holding the device's monitor, each attribute in the group whose name is in values with
	 * a different non-null value is overwritten and recorded. Example: attributes A="unknown" and
	 * B="5" with values {A:"3", B:"5", C:"9"} give changes {A:"3"}; B is unchanged and C has no
	 * matching attribute. The server update then runs on a new thread, so this method returns
	 * before the call finishes, and that thread's IOException is only logged.
	 */
	private static void updateDynamicAttributes(final EndDevice endDevice, final String uaGroupName, final Map<String, String> values)
			throws IOException {

		synchronized (PipetteManager.class) {

			Log.i(TAG, "sendData updateDynamicAttributes");

			Map<String, String> changedValues = new HashMap<String, String>();

			synchronized (endDevice) {
				for (DynamicAttribute da : endDevice.getDynamicAttributes()) {
					if (da.getGroup().equals(uaGroupName)) {
						String newValue = values.get(da.getName());
						if (newValue != null && !newValue.equals(da.getValue())) {
							da.setValue(newValue);
							changedValues.put(da.getName(), newValue);
						}
					}
				}
			}

			// The update timestamp is always added, even when no attribute changed, so every call
			// sends at least one entry.
			changedValues.put(EndDeviceHelper.PIPETTE_ATTR_UPDATE_DATETIME, DataHelper.getCurrentDate());

			final String uaDeviceId = endDevice.getId();
			// A copy in a final local lets the anonymous Runnable capture it.
			final Map<String, String> uaUpdatedValues = new HashMap<String, String>(changedValues);

			Log.i(TAG, "sendData updatedValues START");

			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						HttpCallerManager.updateAttributes(uaDeviceId, uaGroupName, uaUpdatedValues);
					} catch (IOException e) {
						Log.e(TAG, "sendData updatedValues IOException : " + e);
					}
				}
			}).start();

			Log.i(TAG, "sendData updatedValues END");
		}
	}
}
