package app.gartano;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeSet;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): launches MainActivity as Android's launcher does, under Robolectric, and prints
 * what came up. Not a test: surefire runs it only when asked with -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        System.out.println("MainActivity: " + host.activity.getLifecycle().getCurrentState());
        System.out.println("plugins: " + new TreeSet<>(((Map<?, ?>) plugins.get(host.bridge())).keySet()));
    }
}
