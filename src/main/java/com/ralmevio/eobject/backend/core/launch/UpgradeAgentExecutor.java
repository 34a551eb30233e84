package com.ralmevio.eobject.backend.core.launch;

import com.ralmevio.eobject.backend.core.action.ExecutableAction;
import com.ralmevio.eobject.backend.core.action.UpdateExecutor;
import com.ralmevio.eobject.backend.core.action.exception.ActionException;
import com.ralmevio.eobject.backend.core.action.impl.SendReportAction;
import com.ralmevio.eobject.backend.core.managers.GatewayManager;
import com.ralmevio.eobject.backend.core.tools.helper.ActionHelper;
import com.ralmevio.eobject.backend.core.tools.helper.FileHelper;
import com.ralmevio.eobject.core.model.enums.DeviceStatus;
import com.ralmevio.eobject.device.api.DeviceMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe pour exécuter le/les actions de mise à jour du logiciel
 * 
 */
public abstract class UpgradeAgentExecutor {

    private static final Logger LOGGER = LoggerFactory.getLogger(UpgradeAgentExecutor.class);

    /**
     * exécution du/des action(s) de mise à jour s'il/ils existe(nt)
     */
    public static synchronized void execute() {
        // This directory being present is the only trigger. Without it the call is a no-op, so it
        // can run both at startup and after any failure in run().
        File updateDirectory = new File("/opt/e-object-agent/updateWorkSpace");
        if (updateDirectory.exists()) {
            LOGGER.debug("update is detected");
            // SI ROLLBACK ALORS lancement de roolback
            File rollbackFile = new File("/opt/e-object-agent/updateWorkSpace", "rollback-started");
            // The rollback marker takes precedence: when it exists, the update files are not read
            // at all.
            if(rollbackFile.exists()){
            	runRollbackUpdate();
            // SINON lancement de la mise a jour
            } else {
            	runUpdate();
            }
            // suppression du répertoire de mis à jour à la fin de l'update ou du
            // rollback d'update
            FileHelper.deleteFile("/opt/e-object-agent/updateWorkSpace");
            // changement de status du device
            // TODO mettre une sauvegarde pour le status du device
            GatewayManager.getInstance().getGateway().setStatus(DeviceStatus.ACTIVE);
            // Whatever happened, including missing files or a failed action, the workspace is
            // deleted and the gateway is saved as ACTIVE. An interrupted update is therefore never
            // retried once this point is reached.
            GatewayManager.getInstance().saveGateway();
        }
    }

    private static void runUpdate(){
    	LOGGER.debug("run update");
        // All three files are required. If any one is missing, nothing runs, but the workspace is
        // still deleted by execute().
        File actionsFile = new File("/opt/e-object-agent/updateWorkSpace",
                "update.xml");
        File remainingActionsFile = new File(
                "/opt/e-object-agent/updateWorkSpace", "remainingUpdate.xml");
        File requestFile = new File("/opt/e-object-agent/updateWorkSpace",
                "request.xml");
        // verification de la presence des diffrents fichers necessaires à la mis
        // a jour
        if (actionsFile.exists() && remainingActionsFile.exists()
                && requestFile.exists()) {
            // calcul du nombre total de reports
            int totalNbReports = 1;
            // The total starts at 1 and adds one for each SendReportAction in update.xml. For
            // example, 3 report actions give 4.
            for (ExecutableAction action : ActionHelper.loadActions(
                    "/opt/e-object-agent/updateWorkSpace", actionsFile.getName())) {
                if (action instanceof SendReportAction) {
                    totalNbReports++;
                }
            }

            // calcul du nombre de reports restant a soumettre
            int remainingNbReports = 0;
            // These remaining actions, not the ones in update.xml, are what actually gets
            // executed.
            List<ExecutableAction> actions = ActionHelper
                    .loadActions("/opt/e-object-agent/updateWorkSpace",
                            remainingActionsFile.getName()); 
            for (ExecutableAction action : actions) {
                if (action instanceof SendReportAction) {
                    remainingNbReports++;
                }
            }

            // unmarshalling pour récupérer le message avec les données du déploiement
            // de mise à jour: données de DeviceConfiguration
            DeviceMessage deviceMessage = null;
            try {
                // lecture sans DTD ni entités externes
                XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
                xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
                xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
                deviceMessage = (DeviceMessage) JAXBContext.newInstance(DeviceMessage.class)
                        .createUnmarshaller()
                        .unmarshal(xmlInputFactory.createXMLStreamReader(new StreamSource(requestFile)));

                // The first report index resumes after the reports already sent. For example,
                // total 4 and remaining 2 give 4 - 2 + 1 = 3.
                try {
                    // création de l'exécuteur d'update
                    new UpdateExecutor(totalNbReports - remainingNbReports + 1,
                    	totalNbReports, actions, deviceMessage).run();
                } catch (ActionException e) {
                    // The failure is only logged. The workspace is still removed afterwards.
                    LOGGER.warn("following exception was thrown",
                            e);
                } 
            } catch (JAXBException e) {
                LOGGER.warn("following exception was thrown when unmarshal request message of update", e);
            } catch (XMLStreamException e) {
                LOGGER.warn("following exception was thrown when unmarshal request message of update", e);
            }
        } else {
            LOGGER
            .warn(
                    "finish update failed because one of required file ({},{},{}) is missing in {}",
                    actionsFile, remainingActionsFile, requestFile,
                    "/opt/e-object-agent/updateWorkSpace");
        }
    }
    
    private static void runRollbackUpdate(){
    	LOGGER.debug("run rollback action");
    	List<ExecutableAction> originalActions = ActionHelper
                .loadActions(
                				"/opt/e-object-agent/updateWorkSpace",
                				"rollbackUpdate.xml");
    	// List remaining actions at rollback time allow relaunch of rollback after crash
    	// of agent
    	List<ExecutableAction> remainingActions = new ArrayList<ExecutableAction>(
    			originalActions);
    	
    	for (ExecutableAction action : originalActions) {
    		// Each action is dropped from rollbackUpdate.xml before its rollback runs. A crash
    		// during one action's rollback therefore resumes with the next action and does not
    		// repeat it. Actions are rolled back in file order.
    		remainingActions.remove(0);
    		
    		ActionHelper.saveActions(remainingActions,
    				"/opt/e-object-agent/updateWorkSpace",
    				"rollbackUpdate.xml");
			action.rollback(action.getParameters());
        }
    }
}
