package kr.co.prideto.www.ble_daemon;

import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;

import stubs.CarDongle;
import stubs.Host;
import stubs.WebServer;

/**
 * The app running whole for a user who has logged in before: the server stand-in, mosquitto with
 * the server's side of the remote commands, and the car's dongle when a test plugs it in.
 */
abstract class LiveCar {
    static final String MAC = "00:11:22:33:44:55";
    Host host;
    WebServer server;
    CarDongle dongle;
    MqttClient remote;
    final Global g = Global.getInstance();
    final BlockingQueue<String> answers = new LinkedBlockingQueue<>();

    @Before
    public void loggedInPhone() throws Exception {
        host = new Host();
        server = host.startServer();
        host.startBroker();
        host.setPref("NewUser", "NO");
        host.setPref("m_User_Nick", "demo");
        host.setPref("m_User_Pass", "demo1234");
        host.setPref("m_User_VehicleName", "SONATA");
        host.setPref("m_User_VIN", "KMHEU41DBHA000001");
        remote = new MqttClient(host.broker.url(), "server-side", new MemoryPersistence());
        remote.connect();
        remote.subscribe("CARFRIENDS/TO_SERVER/" + Host.DEVICE_ID, (topic, m) -> answers.add(new String(m.getPayload())));
    }

    @After
    public void off() throws Exception {
        remote.disconnectForcibly(1000);
        remote.close();
        host.close();
    }

    /** The app starts with the car in range and runs until its link is ready. */
    void startWithCar() {
        dongle = host.addDongle(MAC, "CarFriend");
        host.launch();
        assertTrue("ready", host.runUntil(() -> g.m_bConnected && g.m_User_PinNo.equals(dongle.pin)
                && !g.m_LastConnectDateTime.isEmpty() && "Alive".equals(g.m_Res_Alive)
                && dongle.received.stream().anyMatch(c -> c.startsWith("[DATETIME]=")), 30000));
    }

    /** The server sends a remote command; returns the app's answer on the broker. */
    String command(String command) throws Exception {
        assertTrue("idle", host.runUntil(() -> !g.m_bProcessingJob, 30000));
        answers.clear();
        remote.publish("CARFRIENDS/TO_MODEM/" + Host.DEVICE_ID, command.getBytes(), 1, false);
        assertTrue("answer to " + command, host.runUntil(() -> !answers.isEmpty(), 30000));
        return answers.take();
    }

    /** What the server was sent with Req, once it has count of them. */
    List<Map<String, String>> serverGot(String req, int count) {
        assertTrue(req, host.runUntil(() -> server.received(req).size() >= count, 20000));
        return server.received(req);
    }
}
