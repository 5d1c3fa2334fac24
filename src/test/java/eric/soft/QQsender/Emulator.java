package eric.soft.QQsender;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.function.Supplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.MIDletEntry;

/**
 * Test helper: starts the stand-in gateway of stubs/ on a free loopback port, runs QMidlet in
 * MicroEmulator's Headless mode against it, and presses commands as the soft keys do. Each test
 * class runs in a JVM of its own (see pom.xml), so it starts both once.
 */
final class Emulator {
    static final List<String> gatewayLog = Collections.synchronizedList(new ArrayList<String>());

    static void start() throws Exception {
        Process gateway = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/ChatGateway.java", "0", "stubs/accounts.txt").redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(gateway::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(gateway.getInputStream(), StandardCharsets.UTF_8));
        String first = out.readLine(); // "ChatGateway listening on 127.0.0.1:PORT"
        System.setProperty("qqsender.gateway", first.substring(first.lastIndexOf(' ') + 1));
        Thread log = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null;) {
                    gatewayLog.add(line);
                }
            } catch (Exception e) {
            }
        });
        log.setDaemon(true);
        log.start();
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", QMidlet.class.getName() });
        Launcher.addMIDletEntry(new MIDletEntry("QQ", QMidlet.class)); // so 退出 leaves a launcher that can start it again
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** Waits up to 15 s for what the condition returns to be true. */
    static void await(String what, Supplier<Boolean> condition) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            try {
                if (condition.get()) {
                    return;
                }
            } catch (RuntimeException e) {
            }
            Thread.sleep(10);
        }
        Displayable d = current();
        fail("waited for " + what + "; the screen is " + (d == null ? null : d.getTitle() + ": " + text(d)));
    }

    /** Waits for a screen with this title and returns it. */
    static Displayable screen(String title) throws InterruptedException {
        await("screen " + title, () -> title.equals(current().getTitle()));
        return current();
    }

    /** Waits for an alert and returns its text. */
    static String alert() throws InterruptedException {
        await("an alert", () -> current() instanceof Alert);
        return ((Alert) current()).getString();
    }

    /** The labels and texts of a form's items, the entries of a list, or an alert's text. */
    static String text(Displayable d) {
        StringBuilder s = new StringBuilder();
        if (d instanceof Form) {
            for (int i = 0; i < ((Form) d).size(); i++) {
                Item item = ((Form) d).get(i);
                s.append(item.getLabel()).append('|');
                s.append(item instanceof TextField ? ((TextField) item).getString()
                        : item instanceof StringItem ? ((StringItem) item).getText() : "").append('\n');
            }
        } else if (d instanceof javax.microedition.lcdui.List) {
            for (int i = 0; i < ((javax.microedition.lcdui.List) d).size(); i++) {
                s.append(((javax.microedition.lcdui.List) d).getString(i)).append('\n');
            }
        } else if (d instanceof Alert) {
            s.append(((Alert) d).getString());
        }
        return s.toString();
    }

    /** The labels of the commands on a screen, its items' commands included. */
    static List<String> labels(Displayable d) throws Exception {
        List<String> labels = new ArrayList<String>();
        for (Command c : commands(d)) {
            labels.add(c.getLabel());
        }
        return labels;
    }

    /** Presses the command with this label on the current screen, as its soft key does. */
    static void press(String label) throws Exception {
        Displayable d = current();
        for (Command c : commands(d)) {
            if (c.getLabel().equals(label)) {
                display().commandAction(c, d);
                return;
            }
        }
        fail("no command " + label + " on " + d.getTitle() + ", only " + labels(d));
    }

    /** Types the text into the text field with this label on the current form. */
    static void type(String label, String text) {
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++) {
            if (label.equals(form.get(i).getLabel())) {
                ((TextField) form.get(i)).setString(text);
                return;
            }
        }
        fail("no field " + label);
    }

    /** Selects the first entry of the current list that holds this text. */
    static void select(String part) {
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).contains(part)) {
                list.setSelectedIndex(i, true);
                return;
            }
        }
        fail("no entry " + part + " in " + text(list));
    }

    /** Logs in from the login form, as a user does. */
    static void login(String number, String password) throws Exception {
        screen("ＱＱ");
        type("帐号", number);
        type("密码", password);
        press("登陆");
    }

    @SuppressWarnings("unchecked")
    private static List<Command> commands(Displayable d) throws Exception {
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        List<Command> all = new ArrayList<Command>((Vector<Command>) getCommands.invoke(d));
        if (d instanceof Form) {
            // an item's default command (a button's) is pressed by the select key
            Field defaultCommand = Item.class.getDeclaredField("defaultCommand");
            defaultCommand.setAccessible(true);
            Method itemCommand = Command.class.getDeclaredMethod("getItemCommand", Item.class);
            itemCommand.setAccessible(true);
            for (int i = 0; i < ((Form) d).size(); i++) {
                Item item = ((Form) d).get(i);
                if (defaultCommand.get(item) != null) {
                    all.add((Command) itemCommand.invoke(defaultCommand.get(item), item));
                }
            }
        }
        return all;
    }
}
