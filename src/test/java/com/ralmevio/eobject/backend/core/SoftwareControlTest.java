/*
 * Checks that both software-control requests are answered at once, while their commands run about
 * five seconds later. A temporary bin folder holding only a link to stubs/bin/service becomes the
 * agent's PATH, and the service script records each call in calls.log. The runner connects first,
 * then waits for the agent to start, and only then sends requests. The gateway restart later
 * brings a second, FATAL message under its request id, while the agent restart brings none.
 */
package com.ralmevio.eobject.backend.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.eobject.device.api.MessageLevel;
import com.ralmevio.eobject.device.api.MessageType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * restartAgent and restartGateway (softwareControl) in an agent JVM whose PATH holds only the
 * service stand-in: `service eobject-agent restart` runs, `reboot` can't be found and so fails.
 */
public class SoftwareControlTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void answersFirstThenRunsTheCommandAfterFiveSecondsOrAnswersFatal() throws Exception {
        File bin = tmp.newFolder("bin");
        // The link target is stubs/bin/service resolved against the working directory, so the test
        // must run from the project root.
        Files.createSymbolicLink(new File(bin, "service").toPath(), new File("stubs/bin/service").getAbsoluteFile().toPath());
        File calls = new File(tmp.getRoot(), "calls.log");
        // Try-with-resources closes in reverse order, so the agent process ends before the runner,
        // and the runner before the broker.
        try (MosquittoBroker broker = new MosquittoBroker().start();
                AgentRunner runner = new AgentRunner(tmp.newFolder("agent"), broker.getPort(), Collections.emptyMap());
                AgentProcess agent = new AgentProcess(runner, bin.getPath(), calls)) {
            runner.connect();
            agent.awaitStarted(runner);

            // Taken before the first call, so the 5000 ms check below is measured from when the
            // requests left.
            long sent = System.currentTimeMillis();
            DeviceMessage restartAgent = runner.call("softwareControl", "restartAgent", MessageType.REQUEST);
            DeviceMessage restartGateway = runner.call("softwareControl", "restartGateway", MessageType.REQUEST);
            assertEquals(MessageLevel.INFO, restartAgent.getLevel());
            assertNull(restartAgent.getValues().get("error_code"));
            assertEquals(MessageLevel.INFO, restartGateway.getLevel());
            // calls.log is created only when the service script runs, so its absence proves both
            // INFO answers came before any command.
            assertFalse("answered before the command", calls.exists());

            // Waits up to 15 s for the later message with the restartGateway request id, which
            // arrives once the reboot command fails.
            DeviceMessage fatal = runner.await(m -> restartGateway.getRequestId().equals(m.getRequestId()), 15000);
            assertNotNull(fatal);
            assertTrue(System.currentTimeMillis() - sent >= 5000);
            // both commands run 5 s after their request, side by side: `service` may not have written its line yet
            for (long end = System.currentTimeMillis() + 5000; calls.length() == 0 && System.currentTimeMillis() < end;) {
                Thread.sleep(20);
            }
            assertEquals(MessageLevel.FATAL, fatal.getLevel());
            assertEquals("500", fatal.getValues().get("error_code"));
            assertTrue(fatal.getValues().get("error_message").contains("reboot"));
            assertEquals("service eobject-agent restart\n", new String(Files.readAllBytes(calls.toPath()), StandardCharsets.UTF_8));
            // This 200 ms wait must end with nothing, since the successful service call sends no
            // message after the first answer.
            assertNull("no error for restartAgent", runner.await(m -> restartAgent.getRequestId().equals(m.getRequestId()), 200));
        }
    }
}
