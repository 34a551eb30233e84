package com.ralmevio.eobject.backend.core;

import com.ralmevio.eobject.backend.core.launch.LaunchAgent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * The agent in its own JVM (LaunchAgent.main on the runner's directories) with a PATH of the
 * test's choosing, so that the commands it runs (service, reboot) are the ones the test puts
 * there. Output goes to agent.log beside the work directory.
 */
final class AgentProcess implements AutoCloseable {

    private final Process process;

    AgentProcess(AgentRunner runner, String path, File stubCalls) throws IOException {
        ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), LaunchAgent.class.getName(),
                runner.configDir.getPath(), runner.workDir.getPath());
        builder.environment().put("PATH", path);
        builder.environment().put("STUB_CALLS", stubCalls.getPath());
        builder.redirectErrorStream(true).redirectOutput(new File(runner.workDir.getParentFile(), "agent.log"));
        Files.deleteIfExists(runner.statusFile.toPath());
        process = builder.start();
    }

    /** Waits until the agent answers a ping and has started; the runner must be connected. */
    AgentProcess awaitStarted(AgentRunner runner) throws Exception {
        runner.awaitStarted(30000, process::isAlive);
        return this;
    }

    /** True once the process has ended within the timeout. */
    boolean awaitExit(long timeoutMs) throws InterruptedException {
        return process.waitFor(timeoutMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() throws InterruptedException {
        process.destroyForcibly();
        process.waitFor(10, TimeUnit.SECONDS);
    }
}
