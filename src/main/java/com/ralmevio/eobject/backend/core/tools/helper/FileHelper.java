package com.ralmevio.eobject.backend.core.tools.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public abstract class FileHelper {

    // method to create all directories and copy the file on the disk
    public static void copyDir(final String sourceDir, final String targetDir, final boolean override)
            throws IOException {

        // lock
        synchronized (FileHelper.class) {

            // get the source directory
            File sourceFile = new File(sourceDir);

            // test if is a directory
            if (!sourceFile.exists() || !sourceFile.isDirectory()) {

                throw new IOException("sourceDir is not a directory or does not exist : " + sourceDir);

            }

            // get file that represent the target
            File targetFile = new File(targetDir);

            // create the directory target, if it not exist
            if (!targetFile.exists()) {

                // create the directories
                if (!targetFile.mkdirs()) {

                    throw new IOException("can not create directory " + targetDir);

                }

            }

            // list files
            File[] listFiles = sourceFile.listFiles();

            // copy all files
            for (File currentFile : listFiles) {

                // test if is a file
                if (currentFile.isFile()) {

                    // check if it already exists
                    if (override || (!override && !new File(targetDir, currentFile.getName()).exists())) {

                        // create the input stream
                        FileInputStream fileInputStream = new FileInputStream(currentFile);

                        try {

                            // create the output stream
                            FileOutputStream fileOutputStream = new FileOutputStream(new File(targetDir,
                                    currentFile.getName()));

                            try {

                                // to read data
                                byte[] buffer = new byte[1024];

                                // read data from the stream
                                int length = 0;
                                while ((length = fileInputStream.read(buffer)) > 0) {

                                    // write data to file
                                    fileOutputStream.write(buffer, 0, length);

                                    // all previous data have been successfully written
                                    fileOutputStream.flush();

                                }

                            } finally {

                                // close the stream
                                fileOutputStream.close();

                            }

                        } finally {

                            // close the stream
                            fileInputStream.close();

                        }
                    }

                } else {

                    // copy the subdir
                    copyDir(currentFile.getAbsolutePath(), new File(targetDir, currentFile.getName()).getAbsolutePath(), override);

                }

            }

        }

    }

    // method to delete a file or a directory recursively
    public static void deleteFile(final String targetDir) {

        // delete
        synchronized (FileHelper.class) {

            // get the target
            File targetFile = new File(targetDir);

            // test if it is a directory
            if (targetFile.isDirectory()) {

                // list files
                File[] listFiles = targetFile.listFiles();

                // delete all entries
                for (File currentFile : listFiles) {

                    // test if is a file
                    if (currentFile.isFile()) {

                        // delete the file
                        currentFile.delete();

                    } else {

                        // get the sub dir and delete it
                        deleteFile(currentFile.getAbsolutePath());

                    }

                }

            }

            // delete the file or the now empty directory
            targetFile.delete();

        }

    }

    // method to get content of a file
    public static String getContentOfFile(final String fileName) throws IOException {

        // lock
        synchronized (FileHelper.class) {

            // declaration
            StringBuilder name = new StringBuilder();

            // the file input stream
            FileInputStream fileInputStream = new FileInputStream(fileName);

            // to read data and to know if the file is no more readable
            int read = 0;

            try {

                // the create object
                StringBuilder stringBuilder = new StringBuilder();

                // decode the characters with the same charset used to write them
                InputStreamReader reader = new InputStreamReader(fileInputStream);

                // read data from the stream
                while ((read = reader.read()) != -1) {

                    // append the buffer
                    stringBuilder.append((char) read);

                }

                // the content is now built
                name = stringBuilder;

            } finally {

                // close the stream
                fileInputStream.close();

            }

            // return the content of the file
            return name.toString();

        }
    }

    // method to write some data in a file
    public static synchronized void writeContentInFile(final String fileName, final String content) throws IOException {

        // create a file
        FileOutputStream fileOutputStream = new FileOutputStream(fileName);

        try {

            // write the content in the file
            fileOutputStream.write(content.getBytes());

        } finally {

            // close the stream
            fileOutputStream.close();

        }

    }
}
