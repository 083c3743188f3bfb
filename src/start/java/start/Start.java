package start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.io.File;

import standin.BackendServer;

/**
 * The start: runs a screen in its host, Robolectric, against the stand-in backend.
 * Arguments: "offerwall|fragment|youtube APP_KEY USER_ID", or "main key=value ..." (extras).
 */
public class Start {
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println("usage: offerwall|fragment|youtube APP_KEY USER_ID, or main key=value ...");
            System.exit(2);
        }
        BackendServer backend = new BackendServer(new File("stubs/data"));
        System.setProperty("backend.url", backend.url());
        System.setProperty("start.args", String.join("\n", args));
        System.out.println("stand-in backend at " + backend.url());

        Result result = new JUnitCore().run(Host.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        backend.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
