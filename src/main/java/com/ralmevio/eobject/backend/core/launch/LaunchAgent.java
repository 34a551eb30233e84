/*
 * Starts the agent from the command line and keeps it running until another thread asks it to
 * stop. The arguments are checked and stored in LaunchAgentParams, and each manager is given the
 * name of its implementation class. startAgent then brings up messaging, pending upgrades, end
 * devices and subscriptions. Jetty and the watchdog listener are started only if the configuration
 * enables them. The main thread then writes the shared status once a minute until the static stop
 * flag is set, and a finally block stops Jetty and the watchdog on every exit path.
 */
package com.ralmevio.eobject.backend.core.launch;

import com.ralmevio.eobject.backend.core.Agent;
import com.ralmevio.eobject.backend.core.launch.params.LaunchAgentParams;
import com.ralmevio.eobject.backend.core.managers.ConfigurationManager;
import com.ralmevio.eobject.backend.core.managers.EndDeviceManager;
import com.ralmevio.eobject.backend.core.managers.GatewayManager;
import com.ralmevio.eobject.backend.core.managers.NetworkManager;
import com.ralmevio.eobject.backend.core.managers.SubscriptionManager;
import com.ralmevio.eobject.backend.core.managers.impl.DefaultConfigurationManagerImpl;
import com.ralmevio.eobject.backend.core.managers.impl.DefaultEndDeviceManagerImpl;
import com.ralmevio.eobject.backend.core.managers.impl.DefaultGatewayManagerImpl;
import com.ralmevio.eobject.backend.core.managers.impl.DefaultNetworkManagerImpl;
import com.ralmevio.eobject.backend.core.managers.impl.DefaultSubscriptionManagerImpl;
import com.ralmevio.eobject.backend.core.messaging.MessageReceiver;
import com.ralmevio.eobject.backend.core.tools.helper.StatusHelper;
import com.ralmevio.eobject.backend.core.watchdog.WatchDogListener;
import com.ralmevio.eobject.backend.core.webservice.JettyManager;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe de lancement de l'agent
 * 
 */
public class LaunchAgent {

    private static final Logger LOGGER = LoggerFactory.getLogger(LaunchAgent.class);
    /**
     * Set only when "jetty.server.start" is true, so it stays null otherwise and the finally block
     * must check it.
     */
    private JettyManager jettyManager;

    /**
     * Stays null when the watchdog is disabled or its constructor threw an IOException.
     */
    private WatchDogListener watchDogListener;
    /**
     * Written by stopAgent() from any thread and read by the main loop; volatile makes that write
     * visible to the loop without locking.
     */
    private static volatile boolean stopAgent = false;
    /**
     * Text written to the status file on each loop pass; setCurrentStatus replaces it.
     */
    private static String currentStatus = "running";
    /**
     * Name of the marker file that isFirstRun creates inside the work directory.
     */
    public static final String FIRST_RUN_FILE = "first-run";

    /**
     * @param args
     *            configDirectory workDirectory indexed from 0 externalFilesDirectory indexed from 0
     */
    public static void main(String[] args) {
        LaunchAgent application = new LaunchAgent();
        application.run(args);
    }

    /**
     * The order matters: extractArgs records the directories that later steps use, and
     * configManagers must run before any manager's getInstance call.
     */
    public void run(String[] args) {
        try {
            extractArgs(args);

            // TODO recuperer la version de l'agent et de l'appliquer automatiquement
            // configuration des managers
            configManagers();

            startAgent();

            // lancement du serveur http jetty
            if (ConfigurationManager.getInstance().getBoolean("jetty.server.start")) {
                LOGGER.info("jetty will be started");
                jettyManager = new JettyManager();
                jettyManager.start();
            } else {
                LOGGER.info("jetty will not be started");
            }
            if(ConfigurationManager.getInstance().getBoolean("watchDogListener.start")){
            	//création du watchdogListener lancement du watchdoglistener dans un thread
            	try {
					watchDogListener = new WatchDogListener();
					// The listener runs on its own thread, so the main thread goes on to the
					// status loop.
					Thread thread = new Thread(watchDogListener);
					thread.start();
				} catch (IOException e) {
					LOGGER.warn("following exception was thrown", e);
				}
            } else {
            	LOGGER.info("watchDogListener will not be started");
            }

            // Both settings are read once here, so configuration changes made later do not affect
            // the loop.
            boolean writeStatusActive = ConfigurationManager.getInstance()
                    .getBoolean("write.status.active");
            String statusFilePath = ConfigurationManager.getInstance().getString(
                    "write.status.file.path");

            // The flag is checked once per pass, so after stopAgent() the loop can take up to 60 s
            // to exit; the first status write happens at once, before the first sleep.
            while (!stopAgent) {
                if (writeStatusActive) {
                    StatusHelper.writeStatus(currentStatus, statusFilePath);
                }
                Thread.sleep(60000);
            }

            // Subscriptions are stopped only when the loop ends normally; an exception skips this
            // step.
            for (String subscriptionId : SubscriptionManager.getInstance().getSubscriptionIds()) {
                SubscriptionManager.getInstance().get(subscriptionId).stop();
            }
        } catch (Throwable e) {
            LOGGER.warn("an exception was thrown", e);
            UpgradeAgentExecutor.execute();
        } finally {
            // Runs after both normal and failed exits; jettyManager is null if Jetty was disabled
            // or startup failed before it was created.
            if (jettyManager != null) {
                jettyManager.stop();
            }
            if (watchDogListener != null) {
            	// An IOException here is ignored so that shutdown still finishes.
            	try {
					watchDogListener.stop();
				} catch (IOException e) {
					//nothing to do
				}
            }
        }
    }

    /**
     * @param args
     *            configDirectory workDirectory indexed from 0 externalFilesDirectory indexed from 0
     */
    public void extractArgs(String[] args) {

        // récupération du repertoire de configuration
        if (args.length < 2) {
            // With fewer than two arguments nothing is recorded, and run's catch block logs this
            // failure.
            throw new RuntimeException(
                    "for running this class give 2 parameters : configDirectory and workDirectory");
        }
        LaunchAgentParams.setConfigDirectory(args[0]);
        // The config directory must already exist; it is never created.
        if (!new File(LaunchAgentParams.getConfigDirectory()).isDirectory()) {
            throw new RuntimeException("the first parameter is not a directory");
        }
        // récupération du repertoire de travail
        LaunchAgentParams.setWorkDirectory(args[1]);
        File workDirectory = new File(LaunchAgentParams.getWorkDirectory());
        // Unlike the config directory, a missing work directory is created together with its
        // parents, and startup fails if mkdirs returns false.
        if (!workDirectory.exists()) {
            if (!workDirectory.mkdirs()) {
                LOGGER.warn("directory {} can not be created", workDirectory);
                throw new RuntimeException("work directory can not be created");
            }
        }
        // récupération du repertoire des fichiers externes nécessaires (optionnel)
        if (args.length > 2) {
            // The third argument is optional, and arguments after the third are ignored.
            LaunchAgentParams.setExternalFilesDirectory(args[2]);
            LOGGER.info("externalFilesDirectory = {}",
                    LaunchAgentParams.getExternalFilesDirectory());
            if (!new File(LaunchAgentParams.getExternalFilesDirectory()).isDirectory()) {
                throw new RuntimeException("externalFilesDirectory given is not a directory");
            }
        }
    }

    /**
     * Only class names are recorded here and no instance is created; for GatewayManager, the named
     * class is loaded on the first getInstance call.
     */
    public void configManagers() {
        // configuration des classe d'implementation des manager
        // configManager
        ConfigurationManager.setImplementationName(DefaultConfigurationManagerImpl.class.getName());
        // NetworkManager
        NetworkManager.setImplementationName(DefaultNetworkManagerImpl.class.getName());
        // GatewayManager
        GatewayManager.setImplementationName(DefaultGatewayManagerImpl.class.getName());
        // EndDeviceManager
        EndDeviceManager.setImplementationName(DefaultEndDeviceManagerImpl.class.getName());
        // SubscriptionManager
        SubscriptionManager
                .setImplementationName(DefaultSubscriptionManagerImpl.class.getName());
    }

    /**
     * The first GatewayManager.getInstance call here builds and initializes that manager. Sender
     * init comes before the upgrade executor, and the receiver gets its Agent listener before
     * init().
     */
    public void startAgent() {
        LOGGER.info("start agent : configDirectory={}, workDirectory={}",
                LaunchAgentParams.getConfigDirectory(), LaunchAgentParams.getWorkDirectory());
        // lancement des actions de provisionning/configuration initiales si besoin
        AutoprovisioningExecutor.execute();
        // initialisation de l'envoi des messages
        GatewayManager.getInstance().getSenderImpl().init();
        // lancement des actions de mise a jour du logiciel si besoin
        UpgradeAgentExecutor.execute();
        // initialisation de la reception des messages
        MessageReceiver receiver = GatewayManager.getInstance().getReceiverImpl();
        receiver.setMessageListener(new Agent());
        receiver.init();
        // initialisation de la collection des end-device
        EndDeviceManager.getInstance().init();
        // initialisation des subscriptions
        for (String subscriptionId : SubscriptionManager.getInstance().getSubscriptionIds()) {
            // Each subscription started here is stopped by run once the loop ends.
            SubscriptionManager.getInstance().get(subscriptionId).start();
        }
        LOGGER.info("agent initialized");
    }

    /**
     * Demande l'arrêt de l'agent
     * 
     */
    public static void stopAgent() {
        // This only sets the flag; run sees it on its next check, which can be up to a minute
        // later.
        LaunchAgent.stopAgent = true;
    }

    /**
     * retourne true si l'agent est lancé pour la première fois et crée alors le fichier marqueur
     * 
     */
    public static boolean isFirstRun() throws IOException {
        // Depends on extractArgs having set the work directory.
        File file = new File(LaunchAgentParams.getWorkDirectory(), FIRST_RUN_FILE);
        if (!file.exists()) {
            // createNewFile returns true only for the call that actually creates the file, so the
            // first call for a work directory returns true and later calls return false.
            return file.createNewFile();
        } else {
            return false;
        }
    }

    /**
     * The new value is written to the status file on the loop's next pass.
     */
    public static synchronized void setCurrentStatus(String currentStatus) {
        LaunchAgent.currentStatus = currentStatus;
    }

}
