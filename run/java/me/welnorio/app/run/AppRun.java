package me.welnorio.app.run;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Entry of the start command: runs the steps file named by -Dsteps through AppDriver. */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void run() throws Exception {
        String steps = new String(Files.readAllBytes(Paths.get(System.getProperty("steps"))), StandardCharsets.UTF_8);
        try (AppDriver driver = new AppDriver()) {
            driver.printTo(line -> System.out.println("ANSWER " + line));
            driver.runSteps(new JSONArray(steps));
        }
    }
}
