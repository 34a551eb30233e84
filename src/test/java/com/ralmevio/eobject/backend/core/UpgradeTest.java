/*
 * Runs the upgrade flow end to end against real agent processes. Each test builds versions/1.0
 * with a current link to it, a loopback HTTP file server over repo/, an EObjectServer, and an
 * AgentRunner rooted at current. publish writes update.xml and its MD5 into repo, task builds the
 * task XML, and progress reports are matched by request id and step. The upgrade test spans two
 * agent processes: the service script kills the first during restart-agent, and the second resumes
 * from remainingUpdate.xml. The rollback test checks request validation and that a failed download
 * undoes earlier tasks. One broker is shared by every test in the class.
 */
package com.ralmevio.eobject.backend.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralmevio.eobject.backend.core.action.impl.UncompressAction;
import com.ralmevio.eobject.backend.core.tools.helper.FileHelper;
import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.eobject.device.api.MessageLevel;
import com.ralmevio.eobject.device.api.MessageType;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.EObjectServer;

/**
 * The upgrade service, its update executor and the nine actions, on the layout the code implies:
 * version directories under versions/, a link "current" to the running one, the agent started on
 * current/conf. update.xml and the archive are served on loopback by a small file server; the
 * work space is the one the code names, /opt/e-object-agent/updateWorkSpace.
 */
public class UpgradeTest {

    /**
     * A fixed absolute path outside the temporary folder, so setUp and tearDown both delete it to
     * keep one test's leftovers from reaching the next.
     */
    static final File WORKSPACE = new File("/opt/e-object-agent/updateWorkSpace");

    /**
     * Started once for the class; each test builds its own runner on this broker's port.
     */
    private static MosquittoBroker broker;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File root;
    private File versions;
    private File current;
    private File repo;
    private HttpServer repoServer;
    private EObjectServer server;
    private AgentRunner runner;

    @BeforeClass
    public static void startBroker() throws Exception {
        broker = new MosquittoBroker().start();
    }

    @AfterClass
    public static void stopBroker() {
        broker.close();
    }

    @Before
    public void setUp() throws Exception {
        FileHelper.deleteFile(WORKSPACE.getPath());
        // Canonical, so that the paths written into update.xml and compared with readSymbolicLink
        // match the resolved temporary directory.
        root = tmp.getRoot().getCanonicalFile();
        versions = new File(root, "versions");
        new File(versions, "1.0").mkdirs();
        current = new File(root, "current");
        // The link's target is the absolute versions/1.0 path, which is what the later
        // readSymbolicLink assertions compare against.
        Files.createSymbolicLink(current.toPath(), new File(versions, "1.0").toPath());
        repo = new File(root, "repo");
        repo.mkdirs();
        repoServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Maps the request path straight onto repo, so /md5/update.xml serves repo/md5/update.xml;
        // anything that is not a regular file gets 404 with no body (length -1).
        repoServer.createContext("/", exchange -> {
            File file = new File(repo, exchange.getRequestURI().getPath());
            if (file.isFile()) {
                byte[] bytes = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        repoServer.start();
        // Port 0 lets the server pick a free port; its URL then reaches the agent as
        // server.eobject.url.
        server = new EObjectServer(0);
        server.start();
        // Rooted at the link rather than at versions/1.0, so reads through the runner follow the
        // link once it moves to 2.0.
        runner = new AgentRunner(current, broker.getPort(), Collections.singletonMap("server.eobject.url", server.getUrl()));
    }

    @After
    public void tearDown() throws Exception {
        runner.close();
        server.stop();
        repoServer.stop(0);
        FileHelper.deleteFile(WORKSPACE.getPath());
    }

    @Test
    public void upgradeRunsItsTasksAndResumesAfterTheAgentRestart() throws Exception {
        // the new version: its gateway.xml template and a file
        String template = runner.read("gateway.xml").replace("<id>gw-0001</id>", "<id>${id}</id>")
                .replace("<softwareVersion>1.0</softwareVersion>", "<softwareVersion>2.0</softwareVersion>");
        // The template puts ${id} in place of the gateway id and raises softwareVersion, so the
        // later merge check (gw-0001 kept, 2.0 taken) shows that both sides contributed.
        File archive = new File(repo, "agent.tar.gz");
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(new FileOutputStream(archive)))) {
            addEntry(tar, "conf/gateway.xml", template);
            addEntry(tar, "version.txt", "2.0");
        }
        // agent.md5 sits beside the archive in repo and holds its hex digest.
        write("agent.md5", md5(Files.readAllBytes(archive.toPath())));
        // Twelve tasks, of which only the first change-status and change-current-version have
        // rollback set. The three send-report tasks line up with steps 2 to 4 checked below, step
        // 1 being "starting update". The repo property lets ${repo} in the download URL resolve to
        // this file server.
        publish("", "<property><name>repo</name><value>http://127.0.0.1:" + repoServer.getAddress().getPort() + "</value></property>",
                task("change-status", true, "status", "UPGRADING")
                + task("send-report", false, "description", "downloading")
                + task("download", false, "bin-url", "${repo}/agent.tar.gz")
                + task("uncompress", false, "archive-name", "agent.tar.gz", "destination-directory", "${versions}/2.0")
                + task("copy-directory", false, "source-directory", "${from-version-path}/conf",
                        "target-directory", "${versions}/2.0/conf", "replace-files", "false")
                + task("merge-workspace", false, "target-conf-directory", "${versions}/2.0/conf")
                + task("change-current-version", true, "service-name", "eobject-agent",
                        "current-version-directory", "${from-version-path}", "target-version-directory", "${versions}/2.0",
                        "symbolic-link-path", current.getPath())
                + task("send-report", false, "description", "restarting")
                + task("restart-agent", false, "service-name", "eobject-agent")
                + task("update-eobject-model", false)
                + task("change-status", false, "status", "ACTIVE")
                + task("send-report", false, "description", "upgraded"));

        // `service <name> start` restarts the agent: this one ends the agent that runs it
        File bin = tmp.newFolder("bin");
        // The script logs its arguments before any kill, so calls.log keeps the start call even
        // though the process that made it dies; every other call exits 0.
        File service = new File(bin, "service");
        Files.write(service.toPath(), ("#!/bin/sh\necho \"service $*\" >> \"$STUB_CALLS\"\n"
                + "[ \"$2\" = start ] && kill -9 $PPID\nexit 0\n").getBytes(StandardCharsets.UTF_8));
        service.setExecutable(true);
        // The temporary bin comes first so its service script shadows stubs/bin/service, while the
        // other stub commands are still found.
        String path = bin + ":" + new File("stubs/bin").getAbsolutePath() + ":/usr/bin:/bin";
        File calls = new File(root, "calls.log");

        runner.connect();
        DeviceMessage request;
        // awaitStarted returns the process itself, so it can sit in the try-with-resources header.
        try (AgentProcess agent = new AgentProcess(runner, path, calls).awaitStarted(runner)) {
            request = AgentRunner.message("upgrade", "upgrade", MessageType.REQUEST);
            // pathURL is the repo root with a trailing slash; update.xml and update.md5 are
            // fetched beneath it.
            request.getValues().put("pathURL", "http://127.0.0.1:" + repoServer.getAddress().getPort() + "/");
            DeviceMessage started = runner.call(request);
            assertStep(started, 1, 4, "starting update");
            assertStep(report(request, 2), 2, 4, "downloading");
            assertStep(report(request, 3), 3, 4, "restarting");
            // Waits up to 15 s for the process to die from the kill in the service script.
            assertTrue("the restart ends the agent", agent.awaitExit(15000));
        }
        // Still UPGRADING, because the change-status task after restart-agent has not run yet.
        assertEquals("UPGRADING", server.getStatus(AgentRunner.GATEWAY_ID));
        // Exactly one logged call: the first agent ran service start and died there.
        assertEquals("service eobject-agent start\n", new String(Files.readAllBytes(calls.toPath()), StandardCharsets.UTF_8));
        File target = new File(versions, "2.0");
        // change-current-version moved the link to versions/2.0 before the restart.
        assertEquals(target.toPath(), Files.readSymbolicLink(current.toPath()));
        assertEquals("2.0", new String(Files.readAllBytes(new File(target, "version.txt").toPath()), StandardCharsets.UTF_8));
        // agent-cfg.properties comes only from 1.0's conf, not from the archive, so its presence
        // shows copy-directory ran without dropping files.
        assertTrue(new File(target, "conf/agent-cfg.properties").isFile());
        // Read through the runner, which now resolves to 2.0: the id comes from the old file and
        // the version from the archive's template.
        String merged = runner.read("gateway.xml");
        assertTrue(merged, merged.contains("<id>gw-0001</id>") && merged.contains("<softwareVersion>2.0</softwareVersion>"));
        // The downloaded archive and the remaining tasks survive the restart in the workspace; the
        // saved list still holds update-eobject-model, the first task after restart-agent.
        assertTrue(new File(WORKSPACE, "download/agent.tar.gz").isFile());
        assertTrue(new String(Files.readAllBytes(new File(WORKSPACE, "remainingUpdate.xml").toPath()), StandardCharsets.UTF_8)
                .contains("<name>update-eobject-model</name>"));

        // the new version starts on current/conf and resumes the remaining tasks
        try (AgentProcess agent = new AgentProcess(runner, path, calls)) {
            // Step 4 comes from the new process resuming the saved tasks, under the same request
            // id the first process used.
            assertStep(report(request, 4), 4, 4, "upgraded");
            agent.awaitStarted(runner);
        }
        // The completed run removes the whole workspace.
        assertFalse(WORKSPACE.exists());
        assertEquals("ACTIVE", server.getStatus(AgentRunner.GATEWAY_ID));
        // update-eobject-model posts the new gateway.xml exactly once, and its body carries
        // version 2.0.
        List<EObjectServer.Call> updates = server.getCalls("POST", "/api/e-object/updateGatewayWithXML");
        assertEquals(1, updates.size());
        assertTrue(updates.get(0).body.contains("<softwareVersion>2.0</softwareVersion>"));
        assertEquals("2.0", server.getAttributes(AgentRunner.GATEWAY_ID).get("general/softwareVersion"));
        // The final change-status also writes ACTIVE into the local gateway.xml.
        assertTrue(runner.read("gateway.xml").contains("<status>ACTIVE</status>"));
    }

    @Test
    public void uncompressTakesTheArchiveTypeFromTheEndOfAVersionedName() throws Exception {
        // The action reads from WORKSPACE/download, so the archive is written there directly
        // instead of going through a download task.
        File download = new File(WORKSPACE, "download");
        download.mkdirs();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(
                new FileOutputStream(new File(download, "agent-2.0.tar.gz"))))) {
            addEntry(tar, "version.txt", "2.0");
        }
        File target = new File(versions, "2.0");
        UncompressAction uncompress = new UncompressAction();
        // A parameter map must be set before getParameters can be filled.
        uncompress.setParameters(new HashMap<>());
        // The name has an extra dot from its version, so extraction works only if the archive type
        // is read from the trailing .tar.gz.
        uncompress.getParameters().put("archive-name", "agent-2.0.tar.gz");
        uncompress.getParameters().put("destination-directory", target.getPath());
        uncompress.execute();
        assertEquals("2.0", new String(Files.readAllBytes(new File(target, "version.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void interruptedRollbackEndsAtStartAndFailingTaskRollsBack() throws Exception {
        // a rollback left unfinished by the previous run ends at the next start
        WORKSPACE.mkdirs();
        // The marker file plus rollbackUpdate.xml describe a rollback in progress; starting the
        // agent must replay it (setting ACTIVE) and clear the workspace.
        new File(WORKSPACE, "rollback-started").createNewFile();
        Files.write(new File(WORKSPACE, "rollbackUpdate.xml").toPath(),
                ("<softwareUpdate><tasks>" + task("change-status", false, "status", "ACTIVE") + "</tasks></softwareUpdate>")
                        .getBytes(StandardCharsets.UTF_8));
        // Returns once the agent answers a ping, so the workspace and status checks below run
        // after the replay.
        runner.start();
        assertFalse(WORKSPACE.exists());
        assertEquals("ACTIVE", server.getStatus(AgentRunner.GATEWAY_ID));

        String base = "http://127.0.0.1:" + repoServer.getAddress().getPort() + "/";
        // The request has no pathURL at all, and the error names the missing parameter.
        assertError(runner.call("upgrade", "upgrade", MessageType.REQUEST), "pathURL");
        publish("md5/", "", "");
        // Overwrites the md5 that publish wrote with the digest of one unrelated byte, so the
        // checksum check fails.
        write("md5/update.md5", md5(new byte[] {1}));
        assertError(runner.call("upgrade", "upgrade", MessageType.REQUEST, "pathURL", base + "md5"), "check md5 failed");
        publish("unknown/", "", task("reboot-everything", false));
        // The unknown task name is rejected, and the error message names it.
        assertError(runner.call("upgrade", "upgrade", MessageType.REQUEST, "pathURL", base + "unknown/"), "reboot-everything");
        // the same machine under another name asks for a login: the agent gives it none
        assertError(runner.call("upgrade", "upgrade", MessageType.REQUEST, "pathURL", server.getUrl().replace("127.0.0.1", "localhost")), "401");
        // No GET for update.xml was ever logged by the server for the localhost request.
        assertTrue(server.getCalls("GET", "/update.xml").isEmpty());
        // None of the rejected requests changed the local gateway status.
        assertTrue(runner.read("gateway.xml").contains("<status>ACTIVE</status>"));

        // the download fails: FATAL report, then the rollbacks in reverse order
        File calls = stubCalls();
        long before = calls.length();
        // Two rollback tasks come before the failing download, so the expected undo is a relink to
        // 1.0 and a return to ACTIVE; the final send-report never runs.
        publish("fail/", "", task("change-status", true, "status", "UPGRADING")
                + task("change-current-version", true, "service-name", "eobject-agent", "current-version-directory",
                        "${from-version-path}", "target-version-directory", "${versions}/2.0", "symbolic-link-path", current.getPath())
                + task("download", false, "bin-url", base + "missing.tar.gz")
                + task("send-report", false, "description", "downloaded"));
        DeviceMessage request = AgentRunner.message("upgrade", "upgrade", MessageType.REQUEST);
        request.getValues().put("pathURL", base + "fail/");
        // Two steps in all: the single send-report would be step 2, and the failure report takes
        // that step instead.
        assertStep(runner.call(request), 1, 2, "starting update");
        DeviceMessage fatal = report(request, 2);
        assertEquals(MessageLevel.FATAL, fatal.getLevel());
        assertEquals(2, fatal.getNumberOfSteps());
        assertEquals("500", fatal.getValues().get("error_code"));
        assertTrue(fatal.getValues().get("error_message").contains("fail to download file"));
        // the executor ends by deleting the workspace, then saving gateway.xml (truncated while it is written)
        long end = System.currentTimeMillis() + 10000;
        // Polls both conditions for up to 10 s, since gateway.xml can be read while it is empty
        // mid-write.
        while ((WORKSPACE.exists() || !runner.read("gateway.xml").contains("<status>ACTIVE</status>"))
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertFalse(WORKSPACE.exists());
        assertEquals(new File(versions, "1.0").toPath(), Files.readSymbolicLink(current.toPath()));
        List<EObjectServer.Call> statuses = server.getCalls("POST", "/api/e-object/upgradeGateway/");
        // The last two status posts are UPGRADING and then ACTIVE: the forward task, then its
        // rollback.
        assertEquals("/api/e-object/upgradeGateway/gw-0001/UPGRADING", statuses.get(statuses.size() - 2).path);
        assertEquals("/api/e-object/upgradeGateway/gw-0001/ACTIVE", statuses.get(statuses.size() - 1).path);
        // Only what was written since before, so service calls logged by earlier tests cannot
        // satisfy the check.
        String restart = new String(Files.readAllBytes(calls.toPath()), StandardCharsets.UTF_8).substring((int) before);
        // Undoing change-current-version starts the service again.
        assertTrue(restart, restart.contains("service eobject-agent start"));
        assertTrue(runner.read("gateway.xml").contains("<status>ACTIVE</status>"));
    }

    /** The report of the upgrade request with this step. */
    private DeviceMessage report(DeviceMessage request, int step) throws InterruptedException {
        // Matches on both request id and step, since every report of one upgrade shares the id;
        // waits up to 20 s and fails with the step number if nothing arrives.
        DeviceMessage m = runner.await(r -> request.getRequestId().equals(r.getRequestId()) && r.getCurrentStep() == step, 20000);
        assertNotNull("no report " + step, m);
        return m;
    }

    /**
     * A progress report must be INFO and match on step, step count and description together.
     */
    private static void assertStep(DeviceMessage m, int step, int steps, String description) {
        assertEquals(MessageLevel.INFO, m.getLevel());
        assertEquals(step, m.getCurrentStep());
        assertEquals(steps, m.getNumberOfSteps());
        assertEquals(description, m.getValues().get("description"));
    }

    /**
     * An error must be FATAL with code "500" and a message containing text; the message is shown
     * if the check fails.
     */
    private static void assertError(DeviceMessage m, String text) {
        assertEquals(MessageLevel.FATAL, m.getLevel());
        assertEquals("500", m.getValues().get("error_code"));
        assertTrue(m.getValues().get("error_message"), m.getValues().get("error_message").contains(text));
    }

    /** Writes dir/update.xml (from 1.0 in current to 2.0) and its dir/update.md5. */
    private void publish(String dir, String properties, String tasks) throws Exception {
        // fromVersion's path stays the ${from-version-path} placeholder for the agent to fill in;
        // the versions property is always declared, and the caller's properties follow it.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<softwareUpdate>\n"
                + "  <targetAgent>e-object-agent</targetAgent>\n"
                + "  <fromVersion><number>1.0</number><path>${from-version-path}</path></fromVersion>\n"
                + "  <toVersion><number>2.0</number><path>${versions}/2.0</path></toVersion>\n"
                + "  <properties><property><name>versions</name><value>" + versions + "</value></property>" + properties
                + "</properties>\n  <tasks>" + tasks + "</tasks>\n</softwareUpdate>\n";
        write(dir + "update.xml", xml);
        // The MD5 covers the UTF-8 bytes exactly as written, so the check passes unless the file
        // changes afterwards.
        write(dir + "update.md5", md5(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static String task(String name, boolean rollback, String... parameters) {
        // parameters alternate between name and value, e.g. ("status", "ACTIVE") gives one
        // parameter. An odd count makes parameters[i + 1] throw, and no arguments gives an empty
        // parameters element.
        StringBuilder s = new StringBuilder("\n    <task><name>" + name + "</name><rollback>" + rollback + "</rollback><parameters>");
        for (int i = 0; i < parameters.length; i += 2) {
            s.append("<parameter><name>").append(parameters[i]).append("</name><value>").append(parameters[i + 1])
                    .append("</value></parameter>");
        }
        return s.append("</parameters></task>").toString();
    }

    private void write(String name, String content) throws Exception {
        File f = new File(repo, name);
        // Creates subfolders such as md5/ or fail/ as needed.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private static void addEntry(TarArchiveOutputStream tar, String name, String content) throws Exception {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        TarArchiveEntry entry = new TarArchiveEntry(name);
        // The size must be set before putArchiveEntry, because tar writes it into the entry
        // header.
        entry.setSize(bytes.length);
        tar.putArchiveEntry(entry);
        tar.write(bytes);
        tar.closeArchiveEntry();
    }

    private static String md5(byte[] data) throws Exception {
        // Signum 1 makes BigInteger read the digest as positive, and %032x restores the leading
        // zeros it drops; a digest starting with byte 0x0a still prints as "0a...".
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    /** Where stubs/bin records its calls in this JVM. */
    private static File stubCalls() {
        String calls = System.getenv("STUB_CALLS");
        String dir = System.getenv("TMPDIR");
        // STUB_CALLS is used as given; only the fallback, TMPDIR or else /tmp, gets
        // /stub-calls.log appended.
        return new File(calls != null ? calls : (dir != null ? dir : "/tmp") + "/stub-calls.log");
    }
}
