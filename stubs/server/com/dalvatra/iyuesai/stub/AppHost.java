/*
 * Start runner for the README's start command, part of the stand-in for the app's servers: it runs the
 * app's launcher under Robolectric (AppHostRun) against the stand-in server (StubServer) on a data folder
 * (first argument, default stubs/server/data) and prints what the screens show.
 *   mvn -B -q test-compile exec:java -Dexec.mainClass=com.dalvatra.iyuesai.stub.AppHost -Dexec.classpathScope=test
 */
package com.dalvatra.iyuesai.stub;

import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

import java.io.File;

public class AppHost {

    public static void main(String[] args) {
        File data = new File(args.length > 0 ? args[0] : "stubs/server/data");
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty(AppHostRun.DATA_DIR, data.getAbsolutePath());
        JUnitCore junit = new JUnitCore();
        junit.addListener(new TextListener(System.out));
        Result result = junit.run(AppHostRun.class);
        // Robolectric and the server leave threads behind; the run is over.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
