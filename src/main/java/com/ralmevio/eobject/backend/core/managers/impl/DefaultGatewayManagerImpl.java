/*
 * Reads and writes the gateway description with JAXB, stored as gateway.xml in the configuration
 * directory. loadGateway fills the inherited gateway field and turns a missing file or unreadable
 * XML into a RuntimeException. saveGateway marshals that field back to the same file, and because
 * it is synchronized, two saves never overlap.
 */
package com.ralmevio.eobject.backend.core.managers.impl;

import com.ralmevio.eobject.backend.core.launch.params.LaunchAgentParams;
import com.ralmevio.eobject.backend.core.managers.GatewayManager;
import com.ralmevio.eobject.core.model.Gateway;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * default implementation of gateway management
 */
public class DefaultGatewayManagerImpl extends GatewayManager
{
	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultGatewayManagerImpl.class);
	private static final String GATEWAY_FILE = "gateway.xml";

	@Override
	public void loadGateway()
	{
	    LOGGER.info("load gateway description from {}", LaunchAgentParams.getConfigDirectory() + GATEWAY_FILE);
	    try
		{
	        FileInputStream fis = new FileInputStream(new File(LaunchAgentParams.getConfigDirectory() + GATEWAY_FILE));
	        try
	        {
	            JAXBContext jaxbContext = JAXBContext.newInstance(Gateway.class);
	            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
	            // The field is replaced only after a successful unmarshal, so a failed load leaves
	            // the previous gateway in place while the exception propagates.
	            gateway = (Gateway) unmarshaller.unmarshal(fis);
	        }
	        catch (JAXBException e)
	        {
	            LOGGER.error("a JAXBException was thrown : {}", e);
	            throw new RuntimeException(e);
	        }
	        finally
	        {
                try
                {
                    // A failure to close the input is ignored, since by then the gateway has been
                    // read or the load has already failed.
                    fis.close();
                }
                catch (IOException e)
                {
                    // do nothing
                }
	        }
		}
		catch (FileNotFoundException e)
		{
		    LOGGER.error("file not found : {}", LaunchAgentParams.getConfigDirectory() + GATEWAY_FILE);
		    // Opening fails here when the file is absent or cannot be opened; the load cannot
		    // continue without a gateway, so it rethrows unchecked.
		    throw new RuntimeException(e);
		}
	}

    @Override
    public synchronized void saveGateway()
    {
        LOGGER.info("save gateway description to {}", LaunchAgentParams.getConfigDirectory() + GATEWAY_FILE);

        try
        {
            // The gateway is marshalled in memory before the file is opened, so a JAXB error
            // leaves the file untouched and is rethrown as RuntimeException.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            JAXBContext context;
            try
            {
                context = JAXBContext.newInstance(Gateway.class);
                Marshaller m = context.createMarshaller();
                // Formatted output writes indented XML instead of a single line.
                m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
                m.marshal(gateway, buffer);
            }
            catch (JAXBException e)
            {
                LOGGER.error("a JAXBException was thrown", e);
                throw new RuntimeException(e);
            }
            // Opening the stream truncates the existing file, which is why marshalling is done
            // first.
            FileOutputStream fos = new FileOutputStream(new File(LaunchAgentParams.getConfigDirectory() + GATEWAY_FILE));
            try
            {
                buffer.writeTo(fos);
            }
            catch (IOException e)
            {
                LOGGER.error("an IOException was thrown", e);
                // A write error is rethrown; by then the file may already be truncated or partly
                // written.
                throw new RuntimeException(e);
            }
            finally
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                    LOGGER.warn("an IOException was thrown when closing an outputStream : {}", e);
                }
            }
        }
        catch (FileNotFoundException e)
        {
            // If the file cannot be opened for writing, the error is only logged and the method
            // returns normally.
            LOGGER.error("following exception was thrown", e);
        }

    }

}
