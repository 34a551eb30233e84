package com.ralmevio.eobject.backend.core.tools.helper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class StatusHelper {

    // status values
    public static final String RUNNING = "running";
    public static final String UPGRADING = "upgrading";
    public static final String STOPPED = "stopped";

    // tools
    private static final Logger LOGGER = LoggerFactory.getLogger(StatusHelper.class);

    // method to write the status
    public static void writeStatus(final String status, final String path) {

        // set value
        File file = new File(path);

        // test if parent exist
        if (!file.getParentFile().exists()) {

            // create it
            file.getParentFile().mkdirs();

        }

        try {

            // create the file
            FileOutputStream outputStream = new FileOutputStream(file);

            try {

                // write the status
                outputStream.write(status.getBytes());

                // write all the time
                outputStream.flush();

            } catch (IOException exception) {

                // trace
                LOGGER.warn("following exception was thrown", exception);

            } finally {

                // close the stream after writing
                try {

                    outputStream.close();

                } catch (IOException exception) {

                    // ignore this exception

                }

            }

        } catch (FileNotFoundException exception) {

            // trace
            LOGGER.warn("following exception was thrown", exception);

        }

    }


}
