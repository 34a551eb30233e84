package com.ralmevio.eobject.backend.core.tools.helper;

import com.ralmevio.eobject.core.exception.EObjectCoreException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorInputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchiveHelper {

    // tools
    private static final Logger LOGGER = LoggerFactory.getLogger(ArchiveHelper.class);

    // method to uncompress an archive
    public static void uncompressArchive(String resource, final String destination,
            InputStream inputStream) throws IOException, ArchiveException, CompressorException, EObjectCoreException {

        // init variable
        String archiveType = null;

        // ensure that destination ends with '/'
        String destinationResource = destination;
        if (!destinationResource.endsWith("/")) {

            // the line below is mandatory to ensure that destination ends with "/"
            destinationResource += "/";

        }

        // prendre l'extension du fichier
        String extension = resource.substring(Math.max(resource.lastIndexOf('.'), 0));

        // an archive can be simple (only tar or zip) or compressed (.tar.gz, .tar.bz2)

        // the archive was compressed with gz
        if (resource.endsWith(".tar.gz")) {

            // tar is used
            archiveType = ArchiveStreamFactory.TAR;

            // gz is the compressor
            inputStream = new ByteArrayInputStream(getBytesForCompressor(CompressorStreamFactory.GZIP,
                    inputStream));

        } else
            // the archive was compressed with bzip2
            if (resource.endsWith(".tar.bz2")) {

                // tar is used
                archiveType = ArchiveStreamFactory.TAR;

                // bzip2 is the compressor
                inputStream = new ByteArrayInputStream(getBytesForCompressor(CompressorStreamFactory.BZIP2,
                        inputStream));

            } else
                // the archive is already uncompressed
                if (resource.endsWith(".tar")) {

                    // tar is used
                    archiveType = ArchiveStreamFactory.TAR;

                } else
                    // zip
                    if (resource.endsWith(".zip")) {

                        // zip is used
                        archiveType = ArchiveStreamFactory.ZIP;

                    }

        // test the archive type
        if (archiveType == null) {

            // unknown extension
            throw new EObjectCoreException("following extension is not supported : " + extension);

        } else {

            // trace
            LOGGER.debug("archive to uncompress have archiveType={}", archiveType);

            // uncompress
            uncompress(destinationResource, archiveType, inputStream);

        }

    }

    private static void uncompress(final String destinationResource, final String archiveType,
            final InputStream inputStream) throws ArchiveException, IOException {

        // creation de l'archive factory en lui indiquant que le type de stream est : tar, zip, jar...
        ArchiveInputStream archiveInputStream = new ArchiveStreamFactory().createArchiveInputStream(
                archiveType, inputStream);

        // prendre la premiere entree : il y a des chances qu'il s'agisse d'une entree representant un
        // repertoire
        ArchiveEntry archiveEntry = archiveInputStream.getNextEntry();

        // parcourir les entrees
        while (archiveEntry != null) {

            // c'est un fichier
            if (!archiveEntry.isDirectory()) {

                // prendre un nouveau fichier : si le fichier n'existe pas, il sera creer
                File newFile = new File(destinationResource, archiveEntry.getName());

                // skip entries that would be written outside the destination
                String destinationPath = new File(destinationResource).getCanonicalPath() + File.separator;
                if (!newFile.getCanonicalPath().startsWith(destinationPath)) {
                    LOGGER.warn("entry {} is outside of the destination, skipped", archiveEntry.getName());
                    archiveEntry = archiveInputStream.getNextEntry();
                    continue;
                }

                // test si le repertoire existe
                if (!newFile.getParentFile().exists()) {

                    // creer les repertoires correspondant a archiveFile s'ils n'existent pas
                    newFile.getParentFile().mkdirs();

                }

                try {

                    // to read data
                    byte[] buffer = new byte[1024];

                    // Create stream that send data to archiveFile
                    FileOutputStream fileOutputStream = new FileOutputStream(newFile);

                    try {
                        // read data from archive
                        int length = 0;

                        // read data from the archive
                        while (((length = archiveInputStream.read(buffer)) > 0)) {

                            // write it on file
                            fileOutputStream.write(buffer, 0, length);

                            // allows this stream to be garantied that all previous data have been
                            // successfully written
                            fileOutputStream.flush();

                        }
                    } finally {

                        // close the stream
                        fileOutputStream.close();

                    }
                } catch (FileNotFoundException exception) {

                    // trace
                    LOGGER.warn("following exception was thrown", exception);

                }

            }

            // repasser a l'entry suivante
            archiveEntry = archiveInputStream.getNextEntry();

        }

    }

    // method to decompress a stream into bytes
    private static byte[] getBytesForCompressor(final String compressorType, final InputStream inputStream)
            throws CompressorException, IOException {

        // creation du compressor
        CompressorInputStream compressorInputStream = new CompressorStreamFactory().createCompressorInputStream(compressorType, inputStream);

        // creer un stream pour recuperer les donnees du fichier decompresse
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        // buffer d'octets
        byte[] buffer = new byte[1024];

        // parcourir le stream d'octets
        int length = 0;
        try {
            while (((length = compressorInputStream.read(buffer)) > 0)) {

                // ecrire les 'length' premiers octets de buffer dans le fichier de sortie
                byteArrayOutputStream.write(buffer, 0, length);

            }
        } finally {
            compressorInputStream.close();
        }

        // retourner les octets
        return byteArrayOutputStream.toByteArray();

    }
}
