package com.ralmevio.eobject.backend.core.tools.helper;

import com.ralmevio.eobject.backend.core.action.ExecutableAction;
import com.ralmevio.eobject.backend.core.action.exception.ActionException;
import com.ralmevio.eobject.backend.core.action.manager.ActionManager;
import com.ralmevio.eobject.backend.core.update.Parameter;
import com.ralmevio.eobject.backend.core.update.SoftwareUpdate;
import com.ralmevio.eobject.backend.core.update.Task;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ActionHelper {

    // tools
    private static final Logger LOGGER = LoggerFactory.getLogger(ActionHelper.class);
    // manager to use
    private static final ActionManager actionManager = new ActionManager();

    // method to get the task of an action
    public static Task getTask(final ExecutableAction executableAction) throws ActionException {

        // get the task for this action
        Task task = new Task();

        // fill the name
        task.setName(actionManager.getName(executableAction));

        // get the parameters
        for (Map.Entry<String, String> entry : executableAction.getParameters().entrySet()) {

            // create the parameter
            Parameter parameter = new Parameter();

            // init name and value
            parameter.setName(entry.getKey());
            parameter.setValue(entry.getValue());

            // add it
            task.getParameters().add(parameter);

        }

        // is rollback ?
        task.setRollback(executableAction.isRollback());

        // return
        return task;

    }

    // method to retrieve an action from a task
    public static ExecutableAction getExecutableAction(final Task task) throws ActionException {

        // get the executable action for the name
        ExecutableAction executableAction = actionManager.getActionImpl(task.getName());

        // then, initialise the parameters
        for (Parameter parameter : task.getParameters()) {
            executableAction.getParameters().put(parameter.getName(), parameter.getValue());
        }

        // is rollback ?
        executableAction.setRollback(task.isRollback());

        // do it
        return executableAction;

    }

    // method to save some actions on the disk
    public static void saveActions(final List<ExecutableAction> actionToAdd, final String path,
            final String fileName) {

        // the software update to work with
        SoftwareUpdate softwareUpdate = new SoftwareUpdate();

        // construct the tasks
        for (ExecutableAction executableAction : actionToAdd) {
            try {

                // add the current task
                softwareUpdate.getTasks().add(ActionHelper.getTask(executableAction));

            } catch (ActionException exception) {

                // trace
                LOGGER.warn("following exception was thrown", exception);

            }
        }

        try {

            // set value
            File file = new File(path, fileName);

            // create the context
            JAXBContext jaxbContext = JAXBContext.newInstance(SoftwareUpdate.class);

            // to marshal the object
            Marshaller objMarshaller = jaxbContext.createMarshaller();

            // then marshal into a file
            objMarshaller.marshal(softwareUpdate, file);

        } catch (JAXBException exception) {

            // trace
            LOGGER.warn("following exception was thrown", exception);

        }

    }

    // method to load action from the disk
    public static List<ExecutableAction> loadActions(final String path, final String fileName) {

        // create the actions
        List<ExecutableAction> executableActionList = new ArrayList<ExecutableAction>();

        // set value
        File file = new File(path, fileName);

        // test if file exist (otherwise return an empty list)
        if (file.exists()) {

            try {

                // create the context
                JAXBContext jaxbContext = JAXBContext.newInstance(SoftwareUpdate.class);

                // to unmarshal the stream
                Unmarshaller objUnmarshaller = jaxbContext.createUnmarshaller();

                // then unmarshal a file
                SoftwareUpdate softwareUpdate = (SoftwareUpdate) objUnmarshaller.unmarshal(file);

                // now, create the executable actions
                for (Task task : softwareUpdate.getTasks()) {
                    try {

                        // add the current action
                        executableActionList.add(ActionHelper.getExecutableAction(task));

                    } catch (ActionException exception) {

                        // trace
                        LOGGER.warn("following exception was thrown", exception);

                    }
                }

            } catch (JAXBException exception) {

                // trace
                LOGGER.warn("following exception was thrown", exception);

            }
        }

        // return the actions
        return executableActionList;

    }
}
