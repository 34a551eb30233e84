/*
 * Reads and updates the pipette update timestamp kept among an end device's dynamic attributes,
 * fetches devices from the gateway manager, and builds a new device from the asset template for
 * its pipette type. The timestamp lives in an attribute of group PIPETTE named UPDATE_DATETIME.
 * The reader returns it only when it is a valid UTC date, and the writer replaces it while holding
 * a lock on the device.
 */
package com.ralmevio.velnotia.api.helpers;

import android.util.Log;

import com.ralmevio.eobject.backend.core.managers.GatewayManager;
import com.ralmevio.eobject.core.model.Action;
import com.ralmevio.eobject.core.model.DynamicAttribute;
import com.ralmevio.eobject.core.model.EndDevice;
import com.ralmevio.eobject.core.model.Service;
import com.ralmevio.eobject.core.model.Subscription;
import com.ralmevio.velnotia.api.managers.impl.GatewayManagerImpl;
import com.ralmevio.velnotia.api.pipette.PipetteType;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;

public abstract class EndDeviceHelper {

    private static String TAG = "EndDeviceHelper";

    public static String PIPETTE_ATTR_GROUP = "PIPETTE";
    public static String PIPETTE_ATTR_UPDATE_DATETIME = "UPDATE_DATETIME";

    public static String ALBY_ATTR_GROUP = "ALBY";

    /**
     * Assumes the GatewayManager singleton is a GatewayManagerImpl; any other implementation makes
     * the cast throw ClassCastException.
     */
    public static EndDevice getEndDevice(String uuid) throws IOException, JSONException {

        return ((GatewayManagerImpl) GatewayManager.getInstance()).getEndDeviceById(uuid);
    }

    public static String getEndDeviceUpdateDate(EndDevice endDevice) {
        String updateDate = null;
        // Loops over a copy so that the device's own collection is not iterated directly while
        // other code may be changing it.
        ArrayList<DynamicAttribute> attributesCopy = new ArrayList(endDevice.getDynamicAttributes());
        // The loop does not stop at a match, so if several attributes match, the last one decides
        // the result. An invalid last value therefore gives null even after a valid earlier one.
        for (DynamicAttribute attr : attributesCopy) {
            if (PIPETTE_ATTR_GROUP.equals(attr.getGroup())) {

                if (PIPETTE_ATTR_UPDATE_DATETIME.equals(attr.getName())) {
                    Log.i(TAG, "getEndDeviceUpdateDate updateDate = " + attr.getValue());
                    try {
                        DataHelper.parseDate(attr.getValue());
                        Log.i(TAG, "attribute value is a valid Date: " + attr.getValue());
                        updateDate = attr.getValue();
                    } catch (ParseException e) {
                        Log.i(TAG, "attribute value is not a valid Date");
                        updateDate = null;
                    }
                }
            }
        }
        Log.i(TAG, "getEndDeviceUpdateDate result = " + updateDate);
        return updateDate;
    }

    /**
     * Synchronized on the class and on the device, so this update does not interleave with another
     * call on the same device. A null date changes nothing. Otherwise only the first matching
     * attribute is set, and if none matches the device is left as it was. The returned flag is
     * false in both cases.
     */
    public static synchronized boolean updateDeviceUpdateDate(EndDevice endDevice, String dateUpdate) {

        boolean updateError = false;
        if (dateUpdate != null) {
            synchronized (endDevice) {
                Collection<DynamicAttribute> attributes = endDevice.getDynamicAttributes();
                for (DynamicAttribute attr : attributes) {
                    if (PIPETTE_ATTR_GROUP.equals(attr.getGroup())) {

                        if (PIPETTE_ATTR_UPDATE_DATETIME.equals(attr.getName())) {
                            Log.i(TAG, "updateDeviceUpdateDate attr = " + attr.getValue() + " update with : " + dateUpdate);
                            attr.setValue(dateUpdate);
                            break;
                        }

                    }
                }
            }
        }
        return updateError;
    }

    /**
     * Builds a device from the template for pipetteType, sets its id and appends the id to the
     * template's friendly name. A template name "Pipette" with id "A1" becomes "Pipette A1". A
     * JSONException is logged and null is returned.
     */
    public static EndDevice unmarshalEndDevice(String endDeviceId, PipetteType pipetteType) {
        Log.i(TAG, "unmarshalEndDevice " + endDeviceId);
        EndDevice result = null;
        try {
            result = AssetsHelper.loadDevice(pipetteType);
            Log.i(TAG, "setId " + endDeviceId);
            result.setId(endDeviceId);
            result.setFriendlyName(result.getFriendlyName() + " " + endDeviceId);

            for (Service service : result.getServices()) {
                for (Action action : service.getActions()) {
                    // Each subscription id becomes the device id and action name joined by an
                    // underscore, such as "A1_read" for an action named read, so subscriptions are
                    // distinct per device and action.
                    for (Subscription subs : action.getSubscriptions()) {
                        Log.i(TAG, "subscription setId " + endDeviceId + "_"+action.getName());
                        subs.setId(endDeviceId +"_"+action.getName());
                    }
                }
            }
            Log.i(TAG, "unmarshalEndDevice result " + result);
        } catch (JSONException e) {
            Log.w(TAG, "JSONException e " + e);
        }

        return result;
    }
}
