/*
 * Starts the real STOMP broker the STOMP transport talks to: ActiveMQ (activemq-broker + activemq-stomp from Maven
 * Central, test scope), in memory, with a STOMP connector on 127.0.0.1. JMS clients in the same JVM reach it at
 * getVmUri(). Run alone: java -cp target/test-classes:<test class path> standin.StompBroker <port>
 */
package standin;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.TransportConnector;

public final class StompBroker {

    private final BrokerService broker = new BrokerService();
    private final TransportConnector stomp;

    /** port 0 = a free port. */
    public StompBroker(int port) throws Exception {
        broker.setBrokerName("stomp-broker");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.setAdvisorySupport(false);
        stomp = broker.addConnector("stomp://127.0.0.1:" + port);
    }

    public StompBroker start() throws Exception {
        broker.start();
        broker.waitUntilStarted();
        return this;
    }

    public int getPort() throws Exception {
        return stomp.getConnectUri().getPort();
    }

    public String getVmUri() {
        return broker.getVmConnectorURI().toString();
    }

    public void stop() throws Exception {
        broker.stop();
        broker.waitUntilStopped();
    }

    public static void main(String[] args) throws Exception {
        StompBroker broker = new StompBroker(Integer.parseInt(args[0])).start();
        System.out.println("STOMP broker on 127.0.0.1:" + broker.getPort());
        broker.broker.waitUntilStopped();
    }
}
