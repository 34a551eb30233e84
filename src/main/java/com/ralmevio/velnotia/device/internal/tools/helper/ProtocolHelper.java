/*
 * Turns a Protocol into the ordered list of text commands for the pipette, each task line numbered
 * as "T<n>=". generateCommands writes a fixed header, walks the protocol's tasks, expands each
 * loop into a start marker, its subtasks and an end marker, and closes the list with "Te". Each
 * non-loop task goes through getCommand, which casts it by its task type, formats volume, speeds
 * and text, and picks the auto or manual command variant. buildCommand then joins the chosen base
 * command and its parameters with commas.
 */
package com.ralmevio.velnotia.device.internal.tools.helper;

import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;
import com.ralmevio.velnotia.device.api.model.pipetman.DispenseSpeed;
import com.ralmevio.velnotia.device.api.model.pipetman.PipetteModel;
import com.ralmevio.velnotia.device.api.model.protocol.AspireNormalTask;
import com.ralmevio.velnotia.device.api.model.protocol.AspireTask;
import com.ralmevio.velnotia.device.api.model.protocol.BeeperTask;
import com.ralmevio.velnotia.device.api.model.protocol.DispenseAllTask;
import com.ralmevio.velnotia.device.api.model.protocol.DispenseTask;
import com.ralmevio.velnotia.device.api.model.protocol.LoopTask;
import com.ralmevio.velnotia.device.api.model.protocol.MixTask;
import com.ralmevio.velnotia.device.api.model.protocol.Protocol;
import com.ralmevio.velnotia.device.api.model.protocol.ProtocolTask;
import com.ralmevio.velnotia.device.api.model.protocol.PurgeTask;
import com.ralmevio.velnotia.device.api.model.protocol.RepetitiveTask;
import com.ralmevio.velnotia.device.api.model.protocol.ReverseTask;
import com.ralmevio.velnotia.device.api.model.protocol.TaskType;
import com.ralmevio.velnotia.device.api.model.protocol.WaitForUserActionTask;
import com.ralmevio.velnotia.device.api.model.protocol.WaitTask;
import com.ralmevio.velnotia.device.internal.model.PipetmanCommand;
import com.ralmevio.velnotia.device.internal.tools.formatter.VolumeFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * protocol helper
 * 
 *
 */
public abstract class ProtocolHelper {
    
    /* Internal data =========================================================*/
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ProtocolHelper.class);
    
    /* Methods ===============================================================*/
    
    /**
     * generate executable commands for the given protocol
     * @param model the pipetman model
     * @param protocol the protocol to use
     * @return the list of commands
     * @throws DeviceAPIException when a problem occurs
     */
    public static List<String> generateCommands(PipetteModel model, Protocol protocol) throws DeviceAPIException {
        LOGGER.info("generating commands for protocol {} ...", protocol);
        
        List<String> commands = new ArrayList<>();
        // Task numbers run on from 3 across the whole protocol, subtasks inside loops included, so
        // each task line gets a distinct, increasing number.
        int task = 3;
        
        // header : settings use positions 1 and 2, tasks start at position 3
        commands.add(String.format("Tb=%s,%s,%s", protocol.getPosition(), protocol.getName(), protocol.getTimestamp()));
        // Position 1 holds the optimization flag (R when on, N when off) and position 2 the
        // automatic pressuring flag (O1 or O0); these two fixed slots are why task numbering
        // starts at 3.
        commands.add(String.format("T%d=%s", 1, protocol.isOptimization() ? "R" : "N"));
        commands.add(String.format("T%d=%s", 2, protocol.isPressuringAuto() ? "O1" : "O0"));
        
        LOGGER.info("header is {}", commands);
        
        // for each tasks
        for (ProtocolTask task2 : protocol.getTasks()) {
            LOGGER.info("treating task {}", task2);
            
            // handle loop
            if (task2.getTaskType() == TaskType.LOOP) {
                
                // cast
                LoopTask loopTask = (LoopTask) task2;

                // start of loop
                String command = String.format("T%d=L%d", task++, loopTask.getNbLoop());
                // A loop takes one number for its L marker carrying the loop count, one per
                // subtask, then one for its H end marker. For example, a dispense followed by a
                // loop of 2 over two subtasks gives T3 for the dispense, T4=L2, T5 and T6 for the
                // subtasks and T7=H.
                commands.add(command);
                LOGGER.info("start loop command is ({})", command);
                
                // generate sub task
                for (ProtocolTask subtask : loopTask.getTasks()) {
                    // Subtasks go straight to getCommand, which has no LOOP case, so a loop nested
                    // inside a loop ends in a DeviceAPIException instead of being expanded.
                    commands.add(String.format("T%d=%s", task++, getCommand(model, subtask)));
                }
                
                // end of loop
                command = String.format("T%d=H", task++);
                commands.add(command);
                LOGGER.info("end loop command is ({})", command);
                
            } else {
                // other type of task
                commands.add(String.format("T%d=%s", task++, getCommand(model, task2)));
            }
        }
        
        // add end of protocol command
        commands.add("Te");
        LOGGER.info("end protocol command is ({})", "Te");
        
        // The list holds the three header lines, then the task lines in protocol order, then the
        // unnumbered Te terminator.
        return commands;
    }

    /**
     * Builds the text of one non-loop task. Each cast relies on the object's class matching what
     * getTaskType reports; a mismatch fails with ClassCastException.
     */
    private static String getCommand(PipetteModel model, ProtocolTask task) throws DeviceAPIException {
        // Each case fills only the values its command needs; the others stay null and are not
        // passed on.
        String command = null;
        String volume = null;
        String aspirateSpeed = null;
        String dispenseSpeed = null;
        String nbCycles = null;
        String nbOfAliquot = null;
        String waitForUserText = null;
        
        // generate commands
        switch (task.getTaskType()) {
            case ASPIRE_NORMAL:
                {
                    AspireNormalTask current = (AspireNormalTask) task;
                    // The volume text depends on the pipette model, which is why generateCommands
                    // needs the model as well as the protocol.
                    volume = VolumeFormatter.format(current.getVolume(), model);
                    aspirateSpeed = String.valueOf(current.getAspirateSpeed().getValue());
                    waitForUserText = current.getText();
                    // Auto variants drop the user text, so an automatic aspirate sends volume and
                    // speed only, while the manual one adds the text as a third parameter.
                    if (current.isAuto()) {
                        command = buildCommand(PipetmanCommand.ASPIRE_NORMAL_AUTO_TASK, volume, aspirateSpeed);
                    } else {
                        command = buildCommand(PipetmanCommand.ASPIRE_NORMAL_TASK, volume, aspirateSpeed, waitForUserText);
                    }
                }
                break;
            case ASPIRE:
                {
                    AspireTask current = (AspireTask) task;
                    volume = VolumeFormatter.format(current.getVolume(), model);
                    aspirateSpeed = String.valueOf(current.getAspirateSpeed().getValue());
                    waitForUserText = current.getText();
                    if (current.isAuto()) {
                        command = buildCommand(PipetmanCommand.ASPIRE_AUTO_TASK, volume, aspirateSpeed);
                    } else {
                        command = buildCommand(PipetmanCommand.ASPIRE_TASK, volume, aspirateSpeed, waitForUserText);
                    }
                }
                break;
            // The beeper command has a single parameter, the status value, and no auto or manual
            // variant.
            case BEEPER:
                {
                    BeeperTask current = (BeeperTask) task;
                    command = buildCommand(PipetmanCommand.BEEPER_TASK, current.getStatus().getValue());
                }
                break;
            // Dispense-all sends no volume, only the dispense speed and, when manual, the text.
            case DISPENSE_ALL:
                {
                    DispenseAllTask current = (DispenseAllTask) task;
                    dispenseSpeed = String.valueOf(current.getDispenseSpeed().getValue());
                    waitForUserText = current.getText();
                    if (current.isAuto()) {
                        command = buildCommand(PipetmanCommand.DISPENSE_ALL_AUTO_TASK, dispenseSpeed);
                    } else {
                        command = buildCommand(PipetmanCommand.DISPENSE_ALL_TASK, dispenseSpeed, waitForUserText);
                    }
                }
                break;
            case DISPENSE:
                {
                    DispenseTask current = (DispenseTask) task;
                    volume = VolumeFormatter.format(current.getVolume(), model);
                    dispenseSpeed = String.valueOf(current.getDispenseSpeed().getValue());
                    waitForUserText = current.getText();
                    if (current.isAuto()) {
                        command = buildCommand(PipetmanCommand.DISPENSE_AUTO_TASK, volume, dispenseSpeed);
                    } else {
                        command = buildCommand(PipetmanCommand.DISPENSE_TASK, volume, dispenseSpeed, waitForUserText);
                    }
                }
                break;
            // Parameters are positional in the comma-separated string: volume, aspirate speed,
            // dispense speed, cycle count, then text for the manual variant; reordering them
            // changes their meaning.
            case MIX:
                {
                    MixTask current = (MixTask) task;
                    volume = VolumeFormatter.format(current.getVolume(), model);
                    aspirateSpeed = String.valueOf(current.getAspirateSpeed().getValue());
                    dispenseSpeed = String.valueOf(current.getDispenseSpeed().getValue());
                    nbCycles = String.valueOf(current.getNbCycles());
                    waitForUserText = current.getText();
                    if (current.isAuto()) {
                        command = buildCommand(PipetmanCommand.MIX_AUTO_TASK, volume, aspirateSpeed, dispenseSpeed, nbCycles);
                    } else {
                        command = buildCommand(PipetmanCommand.MIX_TASK, volume, aspirateSpeed, dispenseSpeed, nbCycles, waitForUserText);
                    }
                }
                break;
            case PURGE:
                {
                    PurgeTask current = (PurgeTask) task;
                    // Purge takes no speed from the task; it always sends the value of
                    // DispenseSpeed.SIX.
                    dispenseSpeed = String.valueOf(DispenseSpeed.SIX.getValue());
                    waitForUserText = current.getText();
                    if (current.isAuto()) {
                        command = buildCommand(PipetmanCommand.PURGE_AUTO_TASK, dispenseSpeed);
                    } else {
                        command = buildCommand(PipetmanCommand.PURGE_TASK, dispenseSpeed, waitForUserText);
                    }
                }
                break;
            case REPETITIVE:
                {
                    RepetitiveTask current = (RepetitiveTask) task;
                    volume = VolumeFormatter.format(current.getVolume(), model);
                    nbOfAliquot = String.valueOf(current.getNbOfAliquot());
                    aspirateSpeed = String.valueOf(current.getAspirateSpeed().getValue());
                    dispenseSpeed = String.valueOf(current.getDispenseSpeed().getValue());
                    waitForUserText = current.getText();
                    if (current.isAuto()) {
                        // Repetitive puts the aliquot count right after the volume and before both
                        // speeds.
                        command = buildCommand(PipetmanCommand.REPETITIVE_AUTO_TASK, volume, nbOfAliquot, aspirateSpeed, dispenseSpeed);
                    } else {
                        command = buildCommand(PipetmanCommand.REPETITIVE_TASK, volume, nbOfAliquot, aspirateSpeed, dispenseSpeed, waitForUserText);
                    }
                }
                break;
            case REVERSE:
                {
                    ReverseTask current = (ReverseTask) task;
                    volume = VolumeFormatter.format(current.getVolume(), model);
                    aspirateSpeed = String.valueOf(current.getAspirateSpeed().getValue());
                    dispenseSpeed = String.valueOf(current.getDispenseSpeed().getValue());
                    waitForUserText = current.getText();
                    if (current.isAuto()) {
                        command = buildCommand(PipetmanCommand.REVERSE_AUTO_TASK, volume, aspirateSpeed, dispenseSpeed);
                    } else {
                        command = buildCommand(PipetmanCommand.REVERSE_TASK, volume, aspirateSpeed, dispenseSpeed, waitForUserText);
                    }
                }
                break;
            case WAIT_FOR_USER_ACTION:
                {
                    WaitForUserActionTask current = (WaitForUserActionTask) task;
                    waitForUserText = current.getText();
                    // The literal P is always the first parameter, followed by the text.
                    command = buildCommand(PipetmanCommand.WAIT_FOR_USER_ACTION_TASK, "P", waitForUserText);
                }
                break;
            case WAIT:
                {
                    WaitTask current = (WaitTask) task;
                    // Locale.ENGLISH keeps a dot as decimal separator, since a comma-decimal
                    // locale would add an extra comma among the comma-separated parameters; with
                    // one decimal, 1.5 gives 1.5 and 2.0 gives 2.0.
                    String duration = String.format(Locale.ENGLISH, "%.1f", current.getDuration());
                    waitForUserText = current.getText();
                    command = buildCommand(PipetmanCommand.WAIT_TASK, duration, waitForUserText);
                }
                break;
            default:
                throw new DeviceAPIException("type not supported : " + task.getTaskType());
        }
        
        LOGGER.info("generated command is ({})", command);
        
        return command;
    }

    /**
     * Appends each parameter followed by a comma, then cuts the last character. With base text B
     * and parameters 12.5 and 3 the builder holds B12.5,3, and the cut returns B12.5,3 without the
     * trailing comma.
     */
    private static String buildCommand(PipetmanCommand baseCommand, String... parameters) {
        
        StringBuilder builder = new StringBuilder(baseCommand.getCommand());
        for (String parameter : parameters) {
            builder.append(parameter);
            builder.append(",");
        }
        
        // Cutting the last character relies on at least one parameter being appended; every call
        // in this class passes one or more, so the removed character is always the trailing comma.
        return builder.toString().substring(0, builder.toString().length() - 1);
    }
}
