package com.ralmevio.velnotia.device.internal.tools.builder;

import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;
import com.ralmevio.velnotia.device.api.model.pipetman.PipetmanMIdentifier;
import com.ralmevio.velnotia.device.api.model.pipetman.PipetteModelType;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Construit une instance de {@link PipetmanMIdentifier} à partir d'une chaine de caractère
 */

public abstract class PipetmanMIdentifierBuilder {

  private static final Logger LOGGER = LoggerFactory.getLogger(PipetmanMIdentifierBuilder.class);

  private static final MessageFormat FORMAT = new MessageFormat("{0}-{1}");

    /**
     * The bare BOOT_VELNOTIA prefix yields that model with an empty firmware version. Any other
     * input must be "model-firmware". MessageFormat splits at the first '-', so the firmware part
     * may itself contain '-'.
     */
    public static PipetmanMIdentifier fromString(final String pString) throws DeviceAPIException {
        LOGGER.info("building pipetman M Identifier from {}", pString);
        PipetmanMIdentifier pipetmanMIdentifier = new PipetmanMIdentifier();
        if (PipetteModelType.BOOT_VELNOTIA.getPrefix().equals(pString)) {
            pipetmanMIdentifier.setModel(PipetteModelBuilder.fromString(pString));
            pipetmanMIdentifier.setFirmwareVersion("");
            return pipetmanMIdentifier;
        } else {
            try {
                Object[] res = FORMAT.parse(pString);
                pipetmanMIdentifier.setModel(PipetteModelBuilder.fromString(res[0].toString()));
                pipetmanMIdentifier.setFirmwareVersion(res[1].toString());
                return pipetmanMIdentifier;
            } catch (Throwable ignored) {
                // Failures from PipetteModelBuilder are rewrapped here with the full identifier in
                // the message.
                throw new DeviceAPIException(String.format("(%s) is an invalid pipetman M Identifier", pString));
            }
        }
    }

}
