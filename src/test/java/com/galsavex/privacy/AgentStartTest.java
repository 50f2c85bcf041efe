package com.galsavex.privacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class AgentStartTest {

    @Test
    void startedAgentListsTheTokenStoreOnceLoggedIn() throws Exception {
        Agent.start();
        HttpResponse<String> conf = Agent.get("/conf");
        assertEquals(200, conf.statusCode());
        assertTrue(conf.body().contains("\"keyStoreInfo\":[\"" + Agent.TOKEN_STORE + "\"]"), conf.body());
    }
}
