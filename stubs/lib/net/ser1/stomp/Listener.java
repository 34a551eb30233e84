// Stand-in for the Gozirra STOMP client's net.ser1.stomp.Listener (served by no registry),
// written from its callers in com.ralmevio.eobject.backend.core.messaging.impl.
package net.ser1.stomp;

import java.util.Map;

/** Receives a STOMP frame: MESSAGE frames of a subscription, or ERROR frames. */
public interface Listener {

    void message(Map headers, String body);
}
