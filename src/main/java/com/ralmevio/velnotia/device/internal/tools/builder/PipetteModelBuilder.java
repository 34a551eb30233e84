package com.ralmevio.velnotia.device.internal.tools.builder;

import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;
import com.ralmevio.velnotia.device.api.model.pipetman.PipetteModel;
import com.ralmevio.velnotia.device.api.model.pipetman.PipetteModelType;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PipetteModelBuilder {
  
  private static final Logger LOGGER = LoggerFactory.getLogger(PipetteModelBuilder.class);

  private static final MessageFormat FORMAT = new MessageFormat("M{0}");

    /**
     * Construit une instance de {@link PipetteModel}
     * @param pString chaine de caractère
     * @return une instance de {@link PipetteModel}
     * @throws DeviceAPIException en cas d'erreur
     */
    public static PipetteModel fromString(final String pString) throws DeviceAPIException {
        LOGGER.info("building model from {}", pString);
        PipetteModel pipetteModel = new PipetteModel();
        if (PipetteModelType.BOOT_VELNOTIA.getPrefix().equals(pString)) {
            pipetteModel.setType(PipetteModelType.BOOT_VELNOTIA);
        } else {
            try {
                // The pattern removes the leading "M". The type is looked up from the remainder,
                // and the digits after the type prefix give the volume. For example "M" + prefix +
                // "200" gives volume 200.
                Object[] res = FORMAT.parse(pString);
                String tmp = res[0].toString();
                PipetteModelType pipetteModelType = PipetteModelType.fromString(tmp);
                pipetteModel.setType(pipetteModelType);
                pipetteModel.setVolume(Integer.parseInt(tmp.substring(pipetteModelType.getPrefix().length())));
            } catch (Throwable ignored) {
                throw new DeviceAPIException(String.format("(%s) is an invalid model", pString));
            }
        }
        return pipetteModel;
    }

    /**
     * Construit une chaine de caractère représentant le modèle de pipette.
     * @param pPipetteModel le modèle de pipette
     * @return une chaine de caractère
     */
    public static String toString(final PipetteModel pPipetteModel) {
        // Output always starts with "M" and includes the volume.
        return String.format("M%s%s", pPipetteModel.getType().getPrefix(), pPipetteModel.getVolume());
    }
}
