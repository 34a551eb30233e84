package com.ralmevio.eobject.backend.core.webservice;

import com.ralmevio.eobject.backend.core.eobjectservice.EObjectServiceCaller;
import com.ralmevio.eobject.backend.core.managers.GatewayManager;
import com.ralmevio.eobject.backend.core.managers.SubscriptionManager;
import com.ralmevio.eobject.backend.core.subscription.DeviceSubscription;
import com.ralmevio.eobject.backend.core.webservice.storage.Data;
import com.ralmevio.eobject.backend.core.webservice.storage.DataSet;
import com.ralmevio.eobject.core.model.EndDevice;
import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.eobject.device.api.MessageHelper;
import com.ralmevio.eobject.device.api.MessageType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * this handler will receive HTTP request representing DataSets. Each DataSet represent an Event. So the message must
 * contains for each DeviceMessageParameter.name --> value
 * 
 * /{DeviceId}/{ServiceName}/{ActionName}
 * 
 * 
 * 
 */
public class WebServiceHandler extends AbstractHandler {
	private static final Logger LOGGER = LoggerFactory.getLogger(WebServiceHandler.class);

	/**
	 * 
	 * /addEndDevice : used to add or update a given EndDevice, needs to have his ID set.
	 */
	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException,
			ServletException {
		baseRequest.setHandled(true);
		if (!"POST".equals(request.getMethod())) {
			LOGGER.warn("received a request no POST");
			response.setStatus(Response.SC_METHOD_NOT_ALLOWED, "not POST");
		} else {
			// we are in POST
			String fullPath = new String(target);
			if (fullPath.startsWith("/addEndDevice")) {
				addEndDevice(fullPath, request, response);
			} else {
				treatEventDrivenAction(fullPath, request, response);
			}

		}
	}

	/**
	 * this method will treat event driven DeviceMessage defined from end device.
	 * 
	 * @param fullPath
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	private void treatEventDrivenAction(String fullPath, HttpServletRequest request, HttpServletResponse response) throws IOException {
		String pathWithoutRoot = fullPath;
		if (pathWithoutRoot.startsWith("/")) {
			pathWithoutRoot = pathWithoutRoot.substring(1);
		}

		String[] splits = pathWithoutRoot.split("/");
		if (splits.length != 3) {
			LOGGER.warn("path of webservices not respected : /{deviceId}/{serviceName}/{actionName}");
			response.setStatus(Response.SC_EXPECTATION_FAILED, "path expected is /{deviceId}/{serviceName}/{actionName}");
		} else {
			String deviceId = splits[0];
			String serviceName = splits[1];
			String actionName = splits[2];
			LOGGER.info("deviceId={}, serviceName={}, actionName={}", new Object[] { deviceId, serviceName, actionName });

			try {
				// let's unmarshall the content of given request (expected to be a dataSet
				JAXBContext jaxbContext = JAXBContext.newInstance(DataSet.class);
				Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
				DataSet dataSet = (DataSet) jaxbUnmarshaller.unmarshal(createSafeReader(extractContent(request)));

				Map<String, String> values = new HashMap<String, String>();
				for (Data data : dataSet.getDatas()) {
					values.put(data.getName(), data.getValue());
				}
				LOGGER.info("dataset received : {}", values);

				// now, find the message a subscription to be triggered.
				for (String idSubscription : SubscriptionManager.getInstance().getEventDrivenSubscriptionIds()) {
					DeviceSubscription deviceSubscription = SubscriptionManager.getInstance().get(idSubscription);
					DeviceMessage m = deviceSubscription.getSubscriptionMessage();
					// same serviceName and actionName, subscription still running, and the service implementation
					// has to send this event ?
					if (m.getServiceName().equals(serviceName) && m.getActionName().equals(actionName)
							&& !deviceSubscription.isStopped()
							&& GatewayManager.getInstance().getServiceImpl(serviceName)
									.hasToSendEvent(actionName, values, m.getValues())) {
						DeviceMessage response2Cloud = MessageHelper.createResponse(m);
						response2Cloud.setType(MessageType.EVENT);
						response2Cloud.setValues(values);
						// just blindly send here

						GatewayManager.getInstance().getSenderImpl().sendMessage(response2Cloud);
					} else {
						LOGGER.info("datas not treated");
					}

				}
				response.setStatus(Response.SC_OK);

			} catch (JAXBException | XMLStreamException jaxbException) {
				LOGGER.warn("following exception was thrown", jaxbException);
				response.setStatus(Response.SC_INTERNAL_SERVER_ERROR, jaxbException.toString());
			}
		}
	}

	private void addEndDevice(String fullPath, HttpServletRequest request, HttpServletResponse response) throws IOException {
		// let's unmarshall the content of given request (expected to be an
		// EndDevice
		String endDeviceXML = extractContent(request);
		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(EndDevice.class);
			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
			EndDevice endDevice = (EndDevice) jaxbUnmarshaller.unmarshal(createSafeReader(endDeviceXML));
			LOGGER.info("endDevice received {}", endDevice);

			if (endDevice.getId() == null || endDevice.getId().trim().length() == 0) {
				LOGGER.warn("endDevice {} not accepted because id is not set", endDevice);
				response.setStatus(Response.SC_NOT_ACCEPTABLE, "id of given endDevice is required");
			} else {
				// replace any previous version of this device
				GatewayManager.getInstance().getGateway().getDevices().remove(endDevice);
				GatewayManager.getInstance().getGateway().getDevices().add(endDevice);
				// update files
				GatewayManager.getInstance().saveGateway();
				// also send new configuration file to eobject
				EObjectServiceCaller.updateGatewayWithXML();

			}

		} catch (JAXBException | XMLStreamException jaxbException) {
			LOGGER.warn("following exception was thrown", jaxbException);
			response.setStatus(Response.SC_BAD_REQUEST, jaxbException.toString());
		}

	}

	/**
	 * build an XML reader on given content which resolves neither DTDs nor external entities.
	 * 
	 * @param content
	 * @return
	 * @throws XMLStreamException
	 */
	private XMLStreamReader createSafeReader(String content) throws XMLStreamException {
		XMLInputFactory factory = XMLInputFactory.newFactory();
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		return factory.createXMLStreamReader(new ByteArrayInputStream(content.getBytes()));
	}

	/**
	 * extract the content of given ServletRequest. If there is no content, an empty String will be returned (never null).
	 * 
	 * @param request
	 * @return
	 * @throws IOException
	 */
	private String extractContent(HttpServletRequest request) throws IOException {
		StringBuilder builder = new StringBuilder();
		String line;
		while ((line = request.getReader().readLine()) != null) {
			builder.append(line);
		}
		LOGGER.info("content : {}", builder);
		return builder.toString();
	}

}
