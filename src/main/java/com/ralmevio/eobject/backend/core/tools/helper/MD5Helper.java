package com.ralmevio.eobject.backend.core.tools.helper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MD5Helper {

    // tools
    private static final int NUMBER_CHAR_OF_MD5 = 32;
    private static final Logger LOGGER = LoggerFactory.getLogger(MD5Helper.class);

    // method to check the md5 value
    public static boolean check(final byte[] data, final String md5Expected)
            throws NoSuchAlgorithmException {

        // to calculate the MD5
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");

        // create MD5
        String md5Calculate = getHexString(messageDigest.digest(data));

        // and test it
        LOGGER.debug("md5Expected={}, md5Calculate={}", md5Expected.substring(0,
                MD5Helper.NUMBER_CHAR_OF_MD5), md5Calculate);
        return md5Expected.substring(0, MD5Helper.NUMBER_CHAR_OF_MD5).equals(md5Calculate);

    }

    private static String getHexString(final byte[] data) {

        // create the stringBuilder to work with
        StringBuilder stringBuilder = new StringBuilder();

        // parcourir les donnees
        for (int i = 0; i < data.length; ++i) {

            // ecrire l'entier en hexa
            String hexa = Integer.toHexString(data[i]);

            // test taille de la chaine
            if (hexa.length() == 1) {

                // rajouter un zero
                stringBuilder.append('0');

                // dernier caractere de la chaine
                stringBuilder.append(hexa.charAt(hexa.length() - 1));

            } else {

                // rajouter les deux derniers caracteres de la chaine
                stringBuilder.append(hexa.substring(hexa.length() - 2));

            }
        }

        // retourner la chaine
        return stringBuilder.toString();

    }

}
