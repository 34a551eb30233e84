package com.ralmevio.eobject.corebluetooth.tools;

import com.ralmevio.eobject.corebluetooth.tools.wrapper.CBCentralManagerWrapper;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;

/**
 * Entry point to CoreBluetooth (macOS only): loads the framework and holds the one central
 * manager, whose delegate runs on its own serial dispatch queue since a Java program runs no
 * main run loop.
 */
public class CoreBluetoothManager {

    private static final String FRAMEWORK = "/System/Library/Frameworks/CoreBluetooth.framework/CoreBluetooth";

    private static CoreBluetoothManager instance;

    private final CBCentralManagerWrapper cbCentralManagerWrapper;

    private CoreBluetoothManager() {
        // the CoreBluetooth classes exist in the Objective-C runtime only once the framework
        // is loaded; off macOS this throws UnsatisfiedLinkError
        NativeLibrary.getInstance(FRAMEWORK);
        Pointer queue = NativeLibrary.getInstance("System").getFunction("dispatch_queue_create")
                .invokePointer(new Object[] { "com.ralmevio.eobject.corebluetooth", null });
        this.cbCentralManagerWrapper = new CBCentralManagerWrapper(queue);
    }

    public static synchronized CoreBluetoothManager getInstance() {
        if (instance == null) {
            instance = new CoreBluetoothManager();
        }
        return instance;
    }

    public CBCentralManagerWrapper getCbCentralManagerWrapper() {
        return cbCentralManagerWrapper;
    }
}
