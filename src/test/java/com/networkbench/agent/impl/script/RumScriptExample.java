/*
 * Plays the host's part: headless Chromium stands in for the app's WebView, and the small
 * nbsJsBridge below for the app's bridge, which records each call and answers the thresholds.
 * Usage: RumScriptExample <url> [sfp sfs its spt]
 */
package com.networkbench.agent.impl.script;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;

public class RumScriptExample {

    public static void main(String[] args) throws Exception {
        long[] t = {3000, 3000, 3000, 3000};
        for (int i = 1; i < args.length && i <= 4; i++) {
            t[i - 1] = Long.parseLong(args[i]);
        }
        ChromeDriver driver = start();
        try {
            inject(driver, bridge(t[0], t[1], t[2], t[3]), RumScript.source);
            driver.get(args[0]);
            for (int seen = 0, i = 0; i < 60; i++, Thread.sleep(200)) {
                List<?> calls = calls(driver);
                for (; seen < calls.size(); seen++) {
                    System.out.println(calls.get(seen));
                }
            }
        } finally {
            driver.quit();
        }
    }

    public static ChromeDriver start() {
        ChromeOptions options = new ChromeOptions();
        options.setBinary("/usr/bin/chromium");
        options.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--disable-background-networking",
                "--disable-component-update", "--disable-sync", "--no-first-run");
        return new ChromeDriver(new ChromeDriverService.Builder()
                .usingDriverExecutable(new File("/usr/bin/chromedriver")).build(), options);
    }

    /** Runs each script at the start of every new document, as a WebView client does at page start. */
    public static void inject(ChromeDriver driver, String... scripts) {
        for (String script : scripts) {
            driver.executeCdpCommand("Page.addScriptToEvaluateOnNewDocument", Map.of("source", script));
        }
    }

    /** A bridge that records each call, [method, args...], into window.nbsCalls. */
    public static String bridge(long sfp, long sfs, long its, long spt) {
        return "(function(){var t={sfp:" + sfp + ",sfs:" + sfs + ",its:" + its + ",spt:" + spt + "};"
                + "window.nbsCalls=[];window.nbsJsBridge={};"
                + "['sfp','sfs','its','spt','logDebug','logJsResult','logJsError'].forEach(function(m){"
                + "nbsJsBridge[m]=function(){nbsCalls.push([m].concat([].slice.call(arguments)));return t[m]}})})()";
    }

    public static List<?> calls(ChromeDriver driver) {
        return (List<?>) driver.executeScript("return window.nbsCalls||[]");
    }
}
