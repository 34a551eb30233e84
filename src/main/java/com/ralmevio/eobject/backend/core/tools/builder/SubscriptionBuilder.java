/*
 * Turns a subscription type and the device message that asked for it into a new subscription
 * object. The static build method picks the concrete class in a switch, then gives it the
 * message's request id and the message itself. A type that refuses subscriptions raises
 * SubscriptionException instead.
 */
package com.ralmevio.eobject.backend.core.tools.builder;

import com.ralmevio.eobject.backend.core.exception.SubscriptionException;
import com.ralmevio.eobject.backend.core.subscription.DeviceSubscription;
import com.ralmevio.eobject.backend.core.subscription.SubscriptionType;
import com.ralmevio.eobject.backend.core.subscription.impl.EventDrivenSubscription;
import com.ralmevio.eobject.backend.core.subscription.impl.PeriodicSubscription;
import com.ralmevio.eobject.device.api.DeviceMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SubscriptionBuilder {

    // tools
    private static final Logger LOGGER = LoggerFactory.getLogger(SubscriptionBuilder.class);

    // method to create
    public static DeviceSubscription build(final SubscriptionType subscriptionType,
            final DeviceMessage subscriptionMessage) throws SubscriptionException {

        // subscription to create
        DeviceSubscription deviceSubscription = null;
        // A null type throws NullPointerException here, since Java cannot switch on a null enum.
        switch (subscriptionType) {

            case PERIODIC_SUBSCRIPTION:
                // trace
                LOGGER.info("create a periodic subscription");

                // create the subscription
                PeriodicSubscription periodicSubscription = new PeriodicSubscription();

                // keep it
                deviceSubscription = periodicSubscription;

                // Without this break, control would fall into the event-driven case and replace
                // the periodic subscription.
                break;

            case EVENT_DRIVEN_SUBSCRIPTION:
                // trace
                LOGGER.info("create a eventDriven subscription");

                // create the subscription
                EventDrivenSubscription eventDrivenSubscription = new EventDrivenSubscription();

                // keep it
                deviceSubscription = eventDrivenSubscription;

                // Without this break, control would fall into the next case and throw even though
                // a subscription was built.
                break;

            case NO_SUBSCRIPTION:
                // Thrown before any object exists, so no id or message is set for this case.
                throw new SubscriptionException("subscription not accepted for action");
        }

        // init
        deviceSubscription.setId(subscriptionMessage.getRequestId());
        deviceSubscription.setSubscriptionMessage(subscriptionMessage);

        // return the subscription
        return deviceSubscription;

    }

}
