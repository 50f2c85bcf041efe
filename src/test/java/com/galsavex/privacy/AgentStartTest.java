/*
 * Two checks on the shared agent that Agent.start launches once per run. After login, its /conf
 * answer lists the token store. Reading settings over and over leaves no files open.
 */
package com.galsavex.privacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galsavex.privacy.minihttp.resources.LocalConfig;
import com.sun.management.UnixOperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class AgentStartTest {

    @Test
    void startedAgentListsTheTokenStoreOnceLoggedIn() throws Exception {
        Agent.start();
        HttpResponse<String> conf = Agent.get("/conf");
        assertEquals(200, conf.statusCode());
        // Matching the whole array shows the token store is the only entry in keyStoreInfo, not
        // just one of them.
        assertTrue(conf.body().contains("\"keyStoreInfo\":[\"" + Agent.TOKEN_STORE + "\"]"), conf.body());
    }

    @Test
    void settingsAreReadWithoutKeepingFilesOpen() throws Exception {
        Agent.start();
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long before = os.getOpenFileDescriptorCount();
        for (int i = 0; i < 200; i++) {
            LocalConfig.getVersion();
        }
        // Leaves slack for descriptors the JVM opens meanwhile; one descriptor kept per read would
        // add about 200.
        assertTrue(os.getOpenFileDescriptorCount() < before + 100, before + " -> " + os.getOpenFileDescriptorCount());
    }
}
