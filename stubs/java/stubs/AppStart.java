/*
 * The start: the app on Robolectric as a user has it, with the web server stand-in, mosquitto and
 * the dongle stand-in up. It launches MainActivity, prints what the screen shows whenever it
 * changes, and takes a user's or the world's doings from standard input, one a line:
 *   type <view id> <text>      tap <view id>      ok (the dialog's button)
 *   publish <command>          (the service's server sends a remote command, e.g. [STATE]=1!)
 *   drive <km> <km per litre>  (a trip: engine on, driving, engine off)
 *   shake <m/s2>               (a knock on the parked car)
 *   quit
 * Run it with: bash stubs/start.sh
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void run() throws Exception {
        try (Host host = new Host()) {
            host.startServer().verbose = true;
            host.startBroker();
            CarDongle dongle = host.addDongle("00:11:22:33:44:55", "CarFriend");
            dongle.verbose = true;
            MqttClient remote = new MqttClient(host.broker.url(), "server-standin", new MemoryPersistence());
            remote.connect();
            remote.subscribe("CARFRIENDS/TO_SERVER/#", (topic, m) -> System.out.println("[mqtt] " + topic + "\n" + m));
            BlockingQueue<String> input = new LinkedBlockingQueue<>();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                    for (String line; (line = in.readLine()) != null; ) input.add(line.trim());
                } catch (Exception ignored) {
                }
                input.add("quit");
            });
            reader.setDaemon(true);
            reader.start();

            host.launch();
            String shown = "";
            while (true) {
                host.run(250);
                String screen = screen(host);
                if (!screen.replaceAll("imageView_Ani_logo=\\S*", "").equals(shown.replaceAll("imageView_Ani_logo=\\S*", ""))) {
                    System.out.println("[screen]\n" + screen);
                    shown = screen;
                }
                String line = input.poll();
                if (line == null || line.isEmpty()) continue;
                String[] w = line.split(" ", 3);
                View root = host.activity.get().getWindow().getDecorView();
                switch (w[0]) {
                    case "quit": remote.disconnect(); return;
                    case "type": ((TextView) root.findViewById(id(host, w[1]))).setText(w.length > 2 ? w[2] : ""); break;
                    case "tap": root.findViewById(id(host, w[1])).performClick(); break;
                    case "ok": {
                        Dialog d = ShadowDialog.getLatestDialog();
                        if (d instanceof AlertDialog) ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                        break;
                    }
                    case "publish": remote.publish("CARFRIENDS/TO_MODEM/" + Host.DEVICE_ID, line.substring(8).getBytes(), 1, false); break;
                    case "drive":
                        dongle.startEngine();
                        dongle.drive(Double.parseDouble(w[1]), Double.parseDouble(w[2]));
                        dongle.stopEngine();
                        break;
                    case "shake":
                        host.accelerate(0, 0, 9.8f);
                        host.run(50);
                        host.accelerate(Float.parseFloat(w[1]), 0, 9.8f);
                        break;
                    default: System.out.println("? " + line);
                }
            }
        }
    }

    private static int id(Host host, String name) {
        return host.app.getResources().getIdentifier(name, "id", host.app.getPackageName());
    }

    /** What the screen shows: each visible view with an id, and a dialog on top. */
    static String screen(Host host) {
        StringBuilder out = new StringBuilder();
        dump(host, host.activity.get().getWindow().getDecorView(), out);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            TextView message = d.findViewById(android.R.id.message);
            out.append("  dialog: ").append(message == null ? "" : message.getText()).append('\n');
        }
        return out.toString();
    }

    private static void dump(Host host, View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v.getId() > 0 && (v.getId() >>> 24) == 0x7f) {
            String name = host.app.getResources().getResourceEntryName(v.getId());
            String value = null;
            if (v instanceof CompoundButton) value = ((TextView) v).getText() + (((CompoundButton) v).isChecked() ? " [on]" : " [off]");
            else if (v instanceof TextView) value = ((TextView) v).getText().toString();
            else if (v instanceof SeekBar) value = ((SeekBar) v).getProgress() + "/" + ((SeekBar) v).getMax();
            else if (v instanceof ImageView) value = drawable(host, ((ImageView) v).getDrawable()) + drawable(host, v.getBackground());
            if (value != null) out.append("  ").append(name).append('=').append(value).append('\n');
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(host, ((ViewGroup) v).getChildAt(i), out);
    }

    private static String drawable(Host host, Drawable d) {
        if (d == null) return "";
        int res = shadowOf(d).getCreatedFromResId();
        return (res >>> 24) == 0x7f ? host.app.getResources().getResourceEntryName(res) : "";
    }
}
