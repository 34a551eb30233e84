/*
 * Stand-in for the radio side of a Bluetooth LE peripheral, on Robolectric's Bluetooth shadows: it advertises to
 * the adapter's LE scans, accepts the GATT connection of the app, offers its services, hands each write to the
 * device behind it and sends notifications. BlePipette and BleDfuTarget are the devices behind it.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class BlePeripheral {

    static final UUID CCCD = uuid16(0x2902);
    /** Time the peripheral takes to answer a write, as over a real link. */
    static final long LATENCY_MS = 5;

    public final String address;
    final BluetoothDevice device;
    /** The radio: advertising, link events, handling of writes and notifications, in order. */
    final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor();
    private final List<BluetoothGattService> services = new ArrayList<>();
    private volatile BluetoothGatt gatt;
    private BluetoothGattCallback app;
    /** The app has enabled notifications (written a CCCD) on the current link. */
    private volatile boolean notifying;

    protected BlePeripheral(String address, String name) {
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::attach);
        radio.scheduleWithFixedDelay(this::advertise, 0, 20, TimeUnit.MILLISECONDS);
    }

    static UUID uuid16(int id) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
    }

    /** The advertising data and scan response, as AD structures. */
    protected abstract byte[] advertisement();

    /** A write of the app to one of the characteristics; runs on the radio. */
    protected abstract void onWrite(UUID characteristic, byte[] value);

    /** Called on the radio when the app's link goes up or down. */
    protected void onLink(boolean up) {
    }

    protected BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : characteristics) {
            service.addCharacteristic(c);
        }
        services.add(service);
        return service;
    }

    protected static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return c;
    }

    public boolean isConnected() {
        return gatt != null;
    }

    /** Whether the app has enabled notifications on the current link. */
    public boolean notifying() {
        return notifying;
    }

    /** Sends a notification of the characteristic to the connected app. */
    protected void notify(BluetoothGattCharacteristic c, byte[] value) {
        BluetoothGatt g = gatt;
        if (g != null) {
            c.setValue(value);
            app.onCharacteristicChanged(g, c);
        }
    }

    /** The peripheral drops the link (reset, reboot), after the given delay. */
    public void disconnect(long delayMs) {
        later(() -> {
            BluetoothGatt g = gatt;
            if (g != null) {
                shadowOf(g).notifyDisconnection(address);
                linkDown();
            }
        }, delayMs);
    }

    /** Runs a task on the radio after a delay; none once the peripheral is shut down. */
    void later(Runnable task, long delayMs) {
        try {
            radio.schedule(task, delayMs, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            // switched off
        }
    }

    public void shutdown() {
        radio.shutdownNow();
    }

    private void advertise() {
        BluetoothGatt g = gatt;
        if (g != null && shadowOf(g).isClosed()) {                  // the app closed its side of the link
            linkDown();
        }
        if (gatt != null) {
            return;
        }
        List<BluetoothAdapter.LeScanCallback> scans;
        try {
            scans = new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks());
        } catch (RuntimeException e) {
            return;                                                   // a scan started or stopped meanwhile
        }
        for (BluetoothAdapter.LeScanCallback scan : scans) {
            scan.onLeScan(device, -50, advertisement());
        }
    }

    private void linkDown() {
        if (gatt != null) {
            gatt = null;
            notifying = false;
            onLink(false);
        }
    }

    /** A new GATT connection of the app: offer the services, watch the writes, bring the link up. */
    private void attach(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        for (BluetoothGattService s : services) {
            shadow.addDiscoverableService(s);
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                shadow.allowCharacteristicNotification(c);
            }
        }
        BluetoothGattCallback appCallback = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                appCallback.onConnectionStateChange(g, status, newState);
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    later(() -> linkDown(), 0);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                appCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
                appCallback.onCharacteristicRead(g, c, value, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] value = c.getValue().clone();
                appCallback.onCharacteristicWrite(g, c, status);
                later(() -> onWrite(c.getUuid(), value), LATENCY_MS);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                if (d.getUuid().equals(CCCD) && d.getValue()[0] != 0) {
                    notifying = true;
                }
                appCallback.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                appCallback.onMtuChanged(g, mtu, status);
            }
        });
        later(() -> {
            gatt = newGatt;
            app = appCallback;
            notifying = false;
            onLink(true);
            shadow.notifyConnection(address);
        }, LATENCY_MS);
    }
}
