import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.Description;
import org.junit.runner.Runner;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunNotifier;

// Runs a test class inside MicroEmulator: each class gets the Game MIDlet started headless with
// in-memory record stores, and its @Test methods (in name order) run inside the MIDlet's class
// loader, which gives the game's classes their suite resources as a phone does.
public class Emulator extends Runner {
    private final Class<?> testClass;
    private final List<Method> tests = new ArrayList<Method>();
    private final Description description;

    public Emulator(Class<?> testClass) {
        this.testClass = testClass;
        description = Description.createSuiteDescription(testClass);
        for (Method m : testClass.getMethods()) {
            if (m.getAnnotation(Test.class) != null) {
                tests.add(m);
            }
        }
        tests.sort(new Comparator<Method>() {
            public int compare(Method a, Method b) {
                return a.getName().compareTo(b.getName());
            }
        });
        for (Method m : tests) {
            description.addChild(Description.createTestDescription(testClass, m.getName()));
        }
    }

    public Description getDescription() {
        return description;
    }

    public void run(RunNotifier notifier) {
        Object instance = null;
        Throwable startFailure = null;
        try {
            instance = start().loadClass(testClass.getName()).newInstance();
        } catch (Throwable e) {
            startFailure = e;
        }
        for (int i = 0; i < tests.size(); i++) {
            Description d = description.getChildren().get(i);
            notifier.fireTestStarted(d);
            try {
                if (startFailure != null) {
                    throw startFailure;
                }
                instance.getClass().getMethod(tests.get(i).getName()).invoke(instance);
            } catch (InvocationTargetException e) {
                notifier.fireTestFailure(new Failure(d, e.getCause()));
            } catch (Throwable e) {
                notifier.fireTestFailure(new Failure(d, e));
            }
            notifier.fireTestFinished(d);
        }
    }

    // starts a fresh emulator with the game and returns the MIDlet's class loader
    private static ClassLoader start() throws Exception {
        javax.microedition.midlet.MIDlet old = org.microemu.MIDletBridge.getCurrentMIDlet();
        if (old != null) {
            // the previous test class's game ends (and saves) before the next one starts its record stores
            try {
                org.microemu.MIDletBridge.getMIDletAccess(old).destroyApp(true);
            } catch (Exception alreadyDestroyed) {
            }
        }
        String classes = path(Game.class);
        String testClasses = path(Emulator.class);
        org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclasspath",
                classes + File.pathSeparator + testClasses, "Game"});
        javax.microedition.midlet.MIDlet midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
        if (midlet == null || midlet == old) {
            throw new IllegalStateException("the emulator did not start the MIDlet");
        }
        return midlet.getClass().getClassLoader();
    }

    private static String path(Class<?> c) throws Exception {
        return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }
}
