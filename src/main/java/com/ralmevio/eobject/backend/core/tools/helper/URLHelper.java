package com.ralmevio.eobject.backend.core.tools.helper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.eclipse.jetty.util.URIUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class URLHelper {

    // tools
    private static final Logger LOGGER = LoggerFactory.getLogger(URLHelper.class);

    // method to get the resource from URL
    public static byte[] getBytesOfURL(final URL url) throws IOException {

        // create the output stream to work with
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();

        // open the connection to use
        URLConnection urlConnection = url.openConnection();

        // here it will be the uncompressed size
        int uncompressedSizeToRead = urlConnection.getContentLength();

        // test if the size is known
        if (uncompressedSizeToRead <= 0) {

            // must have an exception
            throw new IOException("size of resource <= 0 : resource = " + url.getFile());

        }

        // input stream to use
        InputStream inputStream = urlConnection.getInputStream();

        try {

            // to read data
            byte[] buffer = new byte[1024];

            // the number of data that we will download
            int sizeDownloaded = 0;

            // to read data from the stream
            int length = 0;

            // get the stream
            while ((length = inputStream.read(buffer)) > 0) {

                // write data to file
                byteOutputStream.write(buffer, 0, length);

                // all previous data have been successfully written
                byteOutputStream.flush();

                // increment the size
                sizeDownloaded += length;

            }

            // if downloaded size is not good
            if (uncompressedSizeToRead != sizeDownloaded) {

                // must have an exception
                throw new IOException("sizeDownloaded / sizeToDownload : " + sizeDownloaded + "o / "
                        + uncompressedSizeToRead + "o");

            }

        } finally {

            // close the stream
            byteOutputStream.close();

            // close the stream
            inputStream.close();

        }

        // return the bytes
        return byteOutputStream.toByteArray();

    }

    // method to do a good encoding
    public static String encode(final String arg) throws UnsupportedEncodingException {

        // encode
        return URLEncoder.encode(arg, "UTF-8").replace(URLEncoder.encode(" "), URIUtil.encodePath(" "));

    }
}
