/*
 * Builds a protocol holding one task of each kind plus a loop, and compares the command strings
 * from ProtocolHelper.generateCommands with a hand-written list. A second test checks that a loop
 * placed inside a loop is refused. Both tests pass the same single-channel model of 200.
 */
package com.ralmevio.velnotia.device.internal.tools.helper;

import static org.junit.Assert.assertEquals;

import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;
import com.ralmevio.velnotia.device.api.model.pipetman.AspirateSpeed;
import com.ralmevio.velnotia.device.api.model.pipetman.BeepStatus;
import com.ralmevio.velnotia.device.api.model.pipetman.DispenseSpeed;
import com.ralmevio.velnotia.device.api.model.pipetman.PipetteModel;
import com.ralmevio.velnotia.device.api.model.pipetman.PipetteModelType;
import com.ralmevio.velnotia.device.api.model.protocol.AspireNormalTask;
import com.ralmevio.velnotia.device.api.model.protocol.AspireTask;
import com.ralmevio.velnotia.device.api.model.protocol.BeeperTask;
import com.ralmevio.velnotia.device.api.model.protocol.DispenseAllTask;
import com.ralmevio.velnotia.device.api.model.protocol.DispenseTask;
import com.ralmevio.velnotia.device.api.model.protocol.LoopTask;
import com.ralmevio.velnotia.device.api.model.protocol.MixTask;
import com.ralmevio.velnotia.device.api.model.protocol.Protocol;
import com.ralmevio.velnotia.device.api.model.protocol.PurgeTask;
import com.ralmevio.velnotia.device.api.model.protocol.RepetitiveTask;
import com.ralmevio.velnotia.device.api.model.protocol.ReverseTask;
import com.ralmevio.velnotia.device.api.model.protocol.WaitForUserActionTask;
import com.ralmevio.velnotia.device.api.model.protocol.WaitTask;

import java.util.Arrays;

import org.junit.Test;

public class ProtocolHelperTest {

    /**
     * This is the model given to every generateCommands call; the tests never vary it.
     */
    private static final PipetteModel P200 = new PipetteModel(PipetteModelType.SINGLE, 200);

    @Test
    public void eachTaskGivesItsCommand() throws Exception {
        // The header fields set here come back in the first command as position, name and
        // timestamp: Tb=2,P1,1138622474.
        Protocol protocol = new Protocol();
        protocol.setName("P1");
        protocol.setPosition(2);
        protocol.setTimestamp(1138622474L);
        protocol.setOptimization(true);
        protocol.addAspireNormalTask(new AspireNormalTask(100, AspirateSpeed.ONE, "asp", false));
        protocol.addAspireTask(new AspireTask(50, AspirateSpeed.TWO, "a", true));
        protocol.addBeeperTask(new BeeperTask(BeepStatus.ACTIVATED));
        protocol.addDispenseAllTask(new DispenseAllTask(DispenseSpeed.THREE, "d", false));
        protocol.addDispenseTask(new DispenseTask(20, DispenseSpeed.FOUR, "t", true));
        protocol.addMixTask(new MixTask(30, AspirateSpeed.ONE, DispenseSpeed.TWO, 3, "m", false));
        protocol.addPurgeTask(new PurgeTask("p", true));
        protocol.addRepetitiveTask(new RepetitiveTask(10, 5, AspirateSpeed.ONE, DispenseSpeed.SIX, "r", false));
        protocol.addReverseTask(new ReverseTask(40, AspirateSpeed.TWO, DispenseSpeed.THREE, "v", true));
        protocol.addWaitForUserActionTask(new WaitForUserActionTask("go"));
        protocol.addWaitTask(new WaitTask(2.5, "w"));
        LoopTask loop = new LoopTask();
        loop.setNbLoop(2);
        loop.addPurgeTask(new PurgeTask("q", false));
        protocol.addLoopTask(loop);

        // Commands are numbered from T1, and T1 and T2 come before any task. The added tasks
        // therefore take T3 to T13 in insertion order, the loop takes T14, its purge T15 and the
        // closing H T16, and Te ends the list. Volumes print with one decimal (100 gives 100.0)
        // and speeds print as their digit. Tasks built with their last flag true carry no display
        // text, as a50.0,2 and d20.0,4 show, while the purge in the loop, built with false, keeps
        // its q.
        assertEquals(Arrays.asList("Tb=2,P1,1138622474", "T1=R", "T2=O0", "T3=AN100.0,1,asp", "T4=a50.0,2", "T5=B1", "T6=P3,3,d",
                "T7=d20.0,4", "T8=M30.0,1,2,3,m", "T9=p1,6", "T10=RP10.0,5,1,6,r", "T11=rV40.0,2,3", "T12=KP,go", "T13=W2.5,w",
                "T14=L2", "T15=P1,6,q", "T16=H", "Te"), ProtocolHelper.generateCommands(P200, protocol));
    }

    /**
     * The test passes only if a DeviceAPIException escapes; any other exception, or a normal
     * return, fails it.
     */
    @Test(expected = DeviceAPIException.class)
    public void loopInsideLoopIsRefused() throws Exception {
        Protocol protocol = new Protocol();
        LoopTask loop = new LoopTask();
        // The inner loop is put straight into the outer loop's task list through getTasks, not
        // through an add method. The test passes whichever later call throws DeviceAPIException.
        loop.getTasks().add(new LoopTask());
        protocol.addLoopTask(loop);
        ProtocolHelper.generateCommands(P200, protocol);
    }
}
