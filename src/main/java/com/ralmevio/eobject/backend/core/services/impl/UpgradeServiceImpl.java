/*
 * Carries out the "upgrade" action: it downloads update.xml and an optional update.md5 from a base
 * URL in the request and resolves property placeholders in the descriptor. It then checks the
 * descriptor against the running agent's version, software name and installation directory. Next
 * it recreates the target and work space directories, stops all subscriptions, turns each task
 * into an action and marks the gateway UPGRADING. The actions go to an UpdateExecutor on a new
 * thread while the method replies at once. Failures before that hand-off come back as FATAL 500
 * error responses rather than exceptions.
 */
package com.ralmevio.eobject.backend.core.services.impl;

import com.ralmevio.eobject.backend.core.action.ExecutableAction;
import com.ralmevio.eobject.backend.core.action.UpdateExecutor;
import com.ralmevio.eobject.backend.core.action.exception.ActionException;
import com.ralmevio.eobject.backend.core.action.impl.SendReportAction;
import com.ralmevio.eobject.backend.core.exception.CheckArgumentException;
import com.ralmevio.eobject.backend.core.launch.LaunchAgent;
import com.ralmevio.eobject.backend.core.launch.params.LaunchAgentParams;
import com.ralmevio.eobject.backend.core.managers.GatewayManager;
import com.ralmevio.eobject.backend.core.managers.SubscriptionManager;
import com.ralmevio.eobject.backend.core.services.GatewayService;
import com.ralmevio.eobject.backend.core.subscription.SubscriptionType;
import com.ralmevio.eobject.backend.core.tools.helper.ActionHelper;
import com.ralmevio.eobject.backend.core.tools.helper.FileHelper;
import com.ralmevio.eobject.backend.core.tools.helper.MD5Helper;
import com.ralmevio.eobject.backend.core.tools.helper.URLHelper;
import com.ralmevio.eobject.backend.core.update.Property;
import com.ralmevio.eobject.backend.core.update.SoftwareUpdate;
import com.ralmevio.eobject.backend.core.update.Task;
import com.ralmevio.eobject.core.model.enums.DeviceStatus;
import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.eobject.device.api.MessageHelper;
import com.ralmevio.eobject.device.api.MessageLevel;
import com.ralmevio.eobject.device.api.MessageType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UpgradeServiceImpl implements GatewayService {

    private static final Logger LOGGER = LoggerFactory.getLogger(UpgradeServiceImpl.class);

    /** the action performed */
    private static final String UPGRADE_ACTION = "upgrade";

    /**
     * Request value key holding the base URL under which update.xml and update.md5 are looked up.
     */
    private static final String PATH_URL = "pathURL";

    @Override
    public boolean hasAction(final String actionName) {
        return UPGRADE_ACTION.equals(actionName);
    }

    /**
     * One message per request; an unknown action gives a logged FATAL 404 error.
     */
    @Override
    public List<DeviceMessage> run(final DeviceMessage request) {
        // initialization
        final List<DeviceMessage> result = new ArrayList<DeviceMessage>();

        // main algorithm
        if (UPGRADE_ACTION.equals(request.getActionName())) {
            result.add(upgrade(request));
        } else {
            // not found
            DeviceMessage response = MessageHelper.createResponseError(request, MessageLevel.FATAL, 404,
                            "action not found");

            LOGGER.error("action not found : {}", response);

            result.add(response);
        }

        // return result
        return result;
    }

    /**
     * -1 because the upgrade action is never periodic.
     */
    @Override
    public long getPeriodInMillisecond(final String actionName, final Map<String, String> arguments) {
        // initialization
        long result = -1;

        // return result
        return result;
    }

    @Override
    public SubscriptionType getSubscriptionType(final String actionName) {
        return SubscriptionType.NO_SUBSCRIPTION;
    }

    private DeviceMessage upgrade(final DeviceMessage request) {
        // initialization
        final String pathURL;

        // get path url
        if (request.getValues().get(PATH_URL) != null) {
            pathURL = request.getValues().get(PATH_URL);
        } else {
            pathURL = null;
        }

        // check path url
        if (pathURL == null) {
            // A request without a pathURL value stops here, before any download.
            return MessageHelper.createResponseError(request, MessageLevel.FATAL, 500, "the " + PATH_URL
                            + " entry is missing in request");
        }

        // initialization
        final String path = pathURL.endsWith("/") ? pathURL : (pathURL + "/");
        final String fileToDownload = path + "update.xml";

        LOGGER.debug("fileToDownload={}", fileToDownload);

        final String md5FileToDownload = path + "update.md5";

        // get update xml and md5 url
        try {
            // Both URLs are built before any download, so a malformed base address fails before
            // anything is fetched.
            final URL url = new URL(fileToDownload);
            final URL urlMd5 = new URL(md5FileToDownload);

            try {
                // A failed download of the descriptor is an IOException and ends in the FATAL 500
                // handler further down.
                final byte[] content = URLHelper.getBytesOfURL(url);

                // try to check integrity
                try {
                    // The MD5 file is optional: an IOException while fetching it only skips the
                    // integrity check. A mismatch or a missing digest algorithm stops the upgrade
                    // with a FATAL 500 error. The digest bytes are decoded with the platform
                    // default charset.
                    final byte[] contentMd5 = URLHelper.getBytesOfURL(urlMd5);

                    if (!MD5Helper.check(content, new String(contentMd5))) {
                        return MessageHelper.createResponseError(request, MessageLevel.FATAL, 500, "check md5 failed");
                    }
                } catch (NoSuchAlgorithmException e) {
                    LOGGER.warn("following exception was thrown", e);
                    return MessageHelper.createResponseError(request, MessageLevel.FATAL, 500, "check md5 failed");
                } catch (IOException e) {
                    LOGGER.debug("no md5");
                }

                try {
                    // get software update object
                    final SoftwareUpdate softwareUpdate = unmarshalAndTreatProperties(content,
                                    getDefaultProperties());

                    LOGGER.debug("received softwareUpdate {}", softwareUpdate);

                    // the current version must be the same as referenced in update descriptor
                    final String versionNumber = GatewayManager.getInstance().getGateway().getSoftwareVersion();
                    final String targetAgent = GatewayManager.getInstance().getGateway().getSoftwareName();

                    // The comparison is exact string equality: a running version "1.2" against a
                    // descriptor fromVersion of "1.2.0" is rejected.
                    if (!versionNumber.equals(softwareUpdate.getFromVersion().getNumber())) {

                        final String errorMessage = "current number version of agent ("
                                        + versionNumber
                                        + ") is different as specified in update description ("
                                        + softwareUpdate.getFromVersion().getNumber()
                                        + ")";

                        LOGGER.warn(errorMessage);

                        return MessageHelper.createResponseError(request, MessageLevel.FATAL, 500, errorMessage);
                    }

                    // target must have the same value as referenced in update descriptor
                    if (!targetAgent.equals(softwareUpdate.getTargetAgent())) {

                        final String errorMessage = "current software name of agent ("
                                        + targetAgent
                                        + ") is different as specified in update description ("
                                        + softwareUpdate.getTargetAgent()
                                        + ")";

                        LOGGER.warn(errorMessage);

                        return MessageHelper.createResponseError(request, MessageLevel.FATAL, 500, errorMessage);
                    }

                    // for a security check, we check if the update correspond to the current directory
                    final File fromVersionPath = new File(softwareUpdate.getFromVersion().getPath()).getCanonicalFile();
                    final File toVersionPath = new File(softwareUpdate.getToVersion().getPath()).getCanonicalFile();

                    // get the conf directory
                    final String configDir = LaunchAgentParams.getConfigDirectory();

                    // get the corresponding installation directory
                    final File currentVersionPath = new File(configDir).getParentFile().getCanonicalFile();

                    // the current version path should be given version path
                    if (!fromVersionPath.equals(currentVersionPath)) {

                        final String errorMessage = "given current directory is unavailable : given="
                                        + fromVersionPath
                                        + ", current="
                                        + currentVersionPath;

                        LOGGER.warn(errorMessage);

                        return MessageHelper.createResponseError(request, MessageLevel.FATAL, 500, errorMessage);
                    }

                    // the version path should be different
                    if (fromVersionPath.equals(toVersionPath)) {

                        final String errorMessage = "current and target directories must be different";

                        LOGGER.warn(errorMessage);

                        return MessageHelper.createResponseError(request, MessageLevel.FATAL, 500, errorMessage);
                    }

                    // delete dir if it already exists
                    if (toVersionPath.exists()) {
                        FileHelper.deleteFile(toVersionPath.getAbsolutePath());
                    }

                    // create version directory
                    final boolean createdDirResult = toVersionPath.mkdirs();
                    if (!createdDirResult) {

                        final String errorMessage = "impossible to create target directory : " + toVersionPath;

                        LOGGER.warn(errorMessage);

                        return MessageHelper.createResponseError(request, MessageLevel.FATAL, 500, errorMessage);
                    }

                    // This JAXBException handler covers only writing the work space files; errors
                    // while parsing the descriptor reach the outer handler.
                    try {
                        // This work space directory is recreated empty on each run. It receives
                        // the resolved descriptor as update.xml and the original request as
                        // request.xml, both written before any subscription is stopped.
                        final File workSpaceDirectory = new File("/opt/e-object-agent/updateWorkSpace");

                        // delete dir if it already exists
                        if (workSpaceDirectory.exists()) {
                            FileHelper.deleteFile("/opt/e-object-agent/updateWorkSpace");
                        }

                        // create work dir
                        final boolean createdWorkSpaceDirResult = workSpaceDirectory.mkdirs();
                        if (!createdWorkSpaceDirResult) {

                            final String errorMessage = "impossible to create dir " + workSpaceDirectory;

                            LOGGER.warn(errorMessage);

                            return MessageHelper.createResponseError(request, MessageLevel.FATAL, 500, errorMessage);
                        }

                        // marshal update
                        final JAXBContext updateJaxbContext = JAXBContext.newInstance(SoftwareUpdate.class);
                        final Marshaller updateMarshaller = updateJaxbContext.createMarshaller();
                        updateMarshaller.marshal(softwareUpdate, new File(workSpaceDirectory, "update.xml"));

                        // marshal request
                        final JAXBContext requestJaxbContext = JAXBContext.newInstance(DeviceMessage.class);
                        final Marshaller requestMarshaller = requestJaxbContext.createMarshaller();
                        requestMarshaller.marshal(request, new File(workSpaceDirectory, "request.xml"));

                        try {
                            // stop all subscriptions
                            for (final String subscriptionId : SubscriptionManager.getInstance().getSubscriptionIds()) {
                                SubscriptionManager.getInstance().get(subscriptionId).stop();
                            }

                            // initialization
                            final List<ExecutableAction> actions = new ArrayList<ExecutableAction>();

                            // currentStep counts the steps announced to the caller: it starts at 1
                            // for this first reply and grows by one per SendReportAction. A
                            // descriptor with three tasks, two of them reports, gives 3, while
                            // every task still becomes an action.
                            int currentStep = 1;

                            // for each task
                            for (final Task task : softwareUpdate.getTasks()) {

                                // create the action
                                final ExecutableAction action = ActionHelper.getExecutableAction(task);

                                final boolean isSendReport = action instanceof SendReportAction;

                                // step
                                if (isSendReport) {
                                    currentStep++;
                                }

                                actions.add(action);
                            }

                            // set status
                            LaunchAgent.setCurrentStatus("upgrading");

                            // set device status
                            GatewayManager.getInstance().getGateway().setStatus(DeviceStatus.UPGRADING);

                            // save device
                            GatewayManager.getInstance().saveGateway();

                            // execute on another thread
                            new Thread(new UpdateExecutor(2, currentStep, actions, request)).start();

                            final DeviceMessage response = MessageHelper.createResponse(request);
                            // The reply announces step 1 of currentStep, for example step 1 of 3
                            // with the description "starting update".
                            response.setCurrentStep(1);
                            response.setNumberOfSteps(currentStep);
                            response.getValues().put("description", "starting update");
                            return response;
                        } catch (ActionException ae) {

                            // Undoes what this block changed: subscriptions are started again, the
                            // status returns to running and ACTIVE, and the gateway is saved
                            // before a FATAL 500 error carries the exception text.
                            LOGGER.warn("following exception was thrown", ae);

                            // start all subscriptions
                            for (final String subscriptionId : SubscriptionManager.getInstance().getSubscriptionIds()) {
                                SubscriptionManager.getInstance().get(subscriptionId).start();
                            }

                            // set status
                            LaunchAgent.setCurrentStatus("running");

                            // set device status
                            GatewayManager.getInstance().getGateway().setStatus(DeviceStatus.ACTIVE);

                            // save device
                            GatewayManager.getInstance().saveGateway();

                            return MessageHelper.createResponseError(request, MessageLevel.FATAL, 500, ae.toString());
                        }
                    } catch (JAXBException je) {

                        LOGGER.warn("following exception was thrown", je);

                        return MessageHelper.createResponseError(request, MessageLevel.FATAL, 500, je.toString());
                    }
                } catch (JAXBException je) {

                    LOGGER.warn("following exception was thrown", je);

                    return MessageHelper.createResponseError(request, MessageLevel.FATAL, 500, je.toString());
                }
            } catch (IOException ie) {

                // Also reached from canonical path resolution, reading the default properties and
                // other I/O steps before the hand-off, not only from the descriptor download.
                LOGGER.warn("following exception was thrown", ie);

                return MessageHelper.createResponseError(request, MessageLevel.FATAL, 500, ie.toString());
            }
        } catch (MalformedURLException me) {

            // Only the two URL constructions reach this handler; a MalformedURLException raised
            // inside the inner try is an IOException and is caught there.
            LOGGER.warn("a MalformedURLException was thrown when parsing {}", fileToDownload);

            return MessageHelper.createResponseError(request, MessageLevel.FATAL, 500, me.toString());
        }
    }

    /**
     * Parses the descriptor, replaces placeholders by plain text substitution and parses the
     * result again. Defaults go into the map first, so a descriptor property of the same name
     * overrides a default.
     */
    private SoftwareUpdate unmarshalAndTreatProperties(final byte[] content,
                    final List<Property> defaultProperties)
                    throws JAXBException {
        // get software update object
        final JAXBContext softwareUpdateJaxbContext = JAXBContext.newInstance(SoftwareUpdate.class);
        final Unmarshaller softwareUpdateUnmarshaller = softwareUpdateJaxbContext.createUnmarshaller();

        final SoftwareUpdate softwareUpdate = (SoftwareUpdate) softwareUpdateUnmarshaller
                        .unmarshal(createSafeReader(content));

        LOGGER.debug("defaultProperties {}", defaultProperties);

        // treat properties
        Map<String, String> propertiesMap = new HashMap<String, String>();

        for (final Property property : defaultProperties) {
            propertiesMap.put(property.getName(), property.getValue());
        }

        for (final Property property : softwareUpdate.getProperties()) {
            propertiesMap.put(property.getName(), property.getValue());
        }

        // Placeholders are searched in the re-marshalled XML of the parsed object, not in the
        // downloaded bytes.
        final ByteArrayOutputStream os = new ByteArrayOutputStream();

        final JAXBContext jaxbContext = JAXBContext.newInstance(SoftwareUpdate.class);
        final Marshaller jaxbMarshaller = jaxbContext.createMarshaller();

        jaxbMarshaller.marshal(softwareUpdate, os);

        String text = new String(os.toByteArray(), StandardCharsets.UTF_8);

        // The matcher runs over the text as it was before any replacement, so replacements never
        // create new matches. A property value that itself contains a placeholder stays
        // unexpanded.
        final Matcher matcher = SoftwareUpdate.PROPERTIES_PATTERN.matcher(text);

        while (matcher.find()) {

            final String detectedMatch = matcher.group();

            LOGGER.debug("detectedMatch  {}", detectedMatch);

            // The key is the match without its first two characters and its last one, so a match
            // shaped like ${name} gives the key name.
            final String property = detectedMatch.substring(2, detectedMatch.length() - 1);

            if (propertiesMap.get(property) != null) {
                // String.replace substitutes every occurrence, so a repeated placeholder is fully
                // resolved at its first match. A placeholder without a property stays in the text
                // as it is and is only logged.
                text = text.replace(detectedMatch, propertiesMap.get(property));
            } else {
                LOGGER.warn("no property found for detectedMatch {}", detectedMatch);
            }
        }

        // get software update object
        final JAXBContext softwareUpdateJaxbContext2 = JAXBContext.newInstance(SoftwareUpdate.class);
        final Unmarshaller softwareUpdateUnmarshaller2 = softwareUpdateJaxbContext2.createUnmarshaller();

        // The substituted text is encoded as UTF-8, the same charset used to decode it above.
        return (SoftwareUpdate) softwareUpdateUnmarshaller2
                        .unmarshal(createSafeReader(text.getBytes(StandardCharsets.UTF_8)));
    }

    // reads XML without DTDs or external entities
    private static XMLStreamReader createSafeReader(final byte[] content) throws JAXBException {
        final XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        try {
            return factory.createXMLStreamReader(new ByteArrayInputStream(content));
        } catch (XMLStreamException e) {
            // Reader setup errors are wrapped in JAXBException, so callers handle them with the
            // same catch as unmarshalling errors.
            throw new JAXBException(e);
        }
    }

    /**
     * The single default property, from-version-path, holds the canonical installation directory
     * that upgrade later requires as the fromVersion path. A descriptor can therefore refer to
     * that directory instead of spelling it out.
     */
    private List<Property> getDefaultProperties() throws IOException {
        // initialization
        final List<Property> result = new ArrayList<Property>();

        final Property property = new Property();
        property.setName("from-version-path");
        property.setValue(new File(LaunchAgentParams.getConfigDirectory()).getParentFile().getCanonicalPath());

        result.add(property);

        // return result
        return result;
    }

    /**
     * Always false, so argument changes never trigger an event from this service.
     */
    @Override
    public boolean hasToSendEvent(final String actionName, final Map<String, String> newArguments,
                    final Map<String, String> oldArguments) {
        // initialization
        boolean result = false;

        // return result
        return result;
    }

    @Override
    public void checkActionArgumentsAvailability(final String actionName, final MessageType requestMessageType,
                    final Map<String, String> arguments) throws CheckArgumentException {
        // nothing to do
    }
}
