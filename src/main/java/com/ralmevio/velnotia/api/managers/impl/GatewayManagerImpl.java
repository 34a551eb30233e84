/*
 * Loads the gateway model from the app assets and creates the objects it names by reflection
 * through the thread's context class loader. init first calls loadGateway, then creates each
 * service's implementation class into servicesImpl under the service name. It then reads
 * "communication.protocole" from ConfigurationManager and creates the sender and receiver classes
 * that protocol names. ConfigurationManager therefore has to be initialised before init. The other
 * methods query or save the gateway that loadGateway stored in the inherited gateway field.
 */
package com.ralmevio.velnotia.api.managers.impl;

import android.util.Log;

import com.ralmevio.eobject.backend.core.managers.ConfigurationManager;
import com.ralmevio.eobject.backend.core.managers.impl.DefaultGatewayManagerImpl;
import com.ralmevio.eobject.backend.core.messaging.MessageReceiver;
import com.ralmevio.eobject.backend.core.messaging.MessageSender;
import com.ralmevio.eobject.backend.core.services.GatewayService;
import com.ralmevio.eobject.backend.core.subscription.DeviceSubscription;
import com.ralmevio.eobject.core.model.EndDevice;
import com.ralmevio.eobject.core.model.Service;
import com.ralmevio.velnotia.api.helpers.AssetsHelper;
import com.ralmevio.velnotia.api.managers.CommunicationProtocoleAndroid;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class GatewayManagerImpl extends DefaultGatewayManagerImpl {

    private static final String TAG =GatewayManagerImpl.class.getSimpleName();
    private Map<String, DeviceSubscription> subscriptions = new HashMap<>();

    /**
     * False before a gateway has loaded and also when the loaded gateway has no id.
     */
    public boolean isReady(){ return (gateway != null  && gateway.getId() != null);   }

    /**
     * Expects a loaded gateway; with gateway still null this throws NullPointerException.
     */
    public boolean hasConnectedDevice(){
        return (gateway.getDevices() != null && gateway.getDevices().size() > 0 );
    }
    @Override
    public void init() {
        Log.i(TAG, "init");
            // loadGateway only logs a JSON failure, so gateway can still be null here and the loop
            // below then throws NullPointerException.
            loadGateway();
        for (Service service : gateway.getServices()) {
            Log.i(TAG, "service :"+service);
            try {
                Log.i(TAG, "init service load implementation");
                // newInstance needs an accessible no-argument constructor, and the cast throws
                // ClassCastException if the named class is not a GatewayService.
                GatewayService serviceImpl = (GatewayService) Thread.currentThread().getContextClassLoader().loadClass(service.getImplementation()).newInstance();
                // Keyed by service name, so a later service with the same name replaces the
                // earlier implementation.
                servicesImpl.put(service.getName(), serviceImpl);
                Log.i(TAG, "init service load implementation done!");
            } catch (InstantiationException e) {
                // Checked reflection failures are rethrown unchecked, so init stops and services
                // after the failing one are not loaded.
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }


        try{
            Log.i(TAG, "CommunicationProtocoleAndroid");
            // valueOf throws IllegalArgumentException if the stored text names no enum constant.
            CommunicationProtocoleAndroid communicationProtocole = CommunicationProtocoleAndroid.valueOf(ConfigurationManager.getInstance().getString("communication.protocole"));
            Log.i(TAG, "messageSenderImpl "+communicationProtocole.getSenderImplName());
            // The sender is created before the receiver, so a sender class that fails to load
            // leaves messageReceiverImpl unset as well.
            messageSenderImpl = (MessageSender) Thread.currentThread().getContextClassLoader().loadClass(communicationProtocole.getSenderImplName()).newInstance();
            Log.i(TAG, "messageReceiverImpl "+communicationProtocole.getReceiverImplName());
            messageReceiverImpl = (MessageReceiver) Thread.currentThread().getContextClassLoader().loadClass(communicationProtocole.getReceiverImplName()).newInstance();

        }
        catch (InstantiationException e) {
            throw new RuntimeException(e);
        }
        catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }

    }

    @Override
    public void loadGateway(){
        Log.i(TAG, "loadGateway");
        // On a JSON failure the exception is only logged, at info level, and gateway keeps its
        // previous value.
        try { gateway = AssetsHelper.loadGateway(); } catch (JSONException e) { Log.i(TAG, "JSONException="+e);}
    }

    @Override
    public  void saveGateway(){
        Log.i(TAG, "saveGateway");
        try { AssetsHelper.writeGateway(gateway); } catch (JSONException e) { Log.i(TAG, "JSONException="+e);}
    }

    /**
     * Scans the devices in order and returns the first one whose id equals deviceId, or null when
     * none does; a null deviceId never matches, and a device with a null id throws.
     */
    public EndDevice getEndDeviceById(String deviceId) {

        Log.i(TAG, "getEndDeviceById deviceId = "+ deviceId);
        Log.i(TAG, "getEndDeviceById gateway.getDevices()="+gateway.getDevices().size());
        for (EndDevice ev: gateway.getDevices()) {
            Log.i(TAG, "getEndDeviceById check with device.getId()="+ ev.getId());
            if (ev.getId().equals(deviceId)) {
                Log.i(TAG, "getEndDeviceById find = "+ ev);
                return ev;
            }
        }
        return null;
    }

}
