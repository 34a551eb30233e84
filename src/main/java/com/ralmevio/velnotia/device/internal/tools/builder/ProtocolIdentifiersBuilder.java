package com.ralmevio.velnotia.device.internal.tools.builder;

import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;
import com.ralmevio.velnotia.device.api.model.pipetman.ProtocolIdentifier;

import java.util.Collection;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * <b>ProtocolIdentifiersBuilder</b> responsible of building ProtocolIdentifiers from a string.
 * </p>
 */
public abstract class ProtocolIdentifiersBuilder {
    /** log. */
    private static final Logger LOGGER = LoggerFactory.getLogger(ProtocolIdentifiersBuilder.class);

    /**
     * fromString: build the protocol identifiers from a string which contains data like "1,1138622474,NAME".
     * 
     * @param protocoleString --> data associated to protocol identifiers
     * @return a Collection of ProtocolIdentifiers
     * @throws DeviceAPIException exception
     */
    public static Collection<ProtocolIdentifier> fromString(final String protocoleString) throws DeviceAPIException {
        LOGGER.info("building protocol identifiers from {}", protocoleString);
        try {
            // Each identifier takes three comma-separated fields: position, timestamp and name.
            // "1,1138622474,NAME" gives one identifier. An empty string splits into one field and
            // fails the count check.
            String[] protocolArray = protocoleString.split(",");

            // we check that the number of arguments is a multiple of 3
            if (protocolArray.length % 3 != 0) {
                throw new DeviceAPIException("number of arguments is invalid");
            }

            // A HashSet, so identifiers equal under ProtocolIdentifier.equals collapse into one,
            // and the result is not in input order.
            Collection<ProtocolIdentifier> protocoles = new HashSet<ProtocolIdentifier>();
            ProtocolIdentifier protocolIdentifier;
            for (int i = 0; i < protocolArray.length; i += 3) {
                protocolIdentifier = new ProtocolIdentifier();
                protocolIdentifier.setPosition(Integer.parseInt(protocolArray[i]));
                // The timestamp is parsed as an int, so values above 2147483647 make the whole
                // list invalid.
                protocolIdentifier.setTimestamp(Integer.parseInt(protocolArray[i + 1]));
                protocolIdentifier.setName(protocolArray[i + 2].trim());

                // The all-zero triple "0,0,0" is logged and skipped rather than returned.
                if (protocolIdentifier.getPosition() == 0 && protocolIdentifier.getTimestamp() == 0L
                        && protocolIdentifier.getName().equals("0")) {
                    LOGGER.warn("protocol {} ignored", protocolIdentifier);
                } else {
                    protocoles.add(protocolIdentifier);
                }
            }
            return protocoles;
        } catch (Throwable e) {
            throw new DeviceAPIException(String.format("(%s) is an invalid protocol list: %s", protocoleString, e
                    .getMessage()));
        }
    }
}
