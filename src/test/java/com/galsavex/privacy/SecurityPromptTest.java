/*
 * Checks the confirmation prompt the agent shows before a keygen call runs. unanswered posts on a
 * background thread with null as the last argument, so the test thread can find and work the
 * dialog while the request waits. The tests cover Cancel answering 403, a correlation id already
 * allowed going through without a prompt, and refusal when the correlation id is missing.
 */
package com.galsavex.privacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SecurityPromptTest {

    @BeforeAll
    static void start() throws Exception {
        Agent.start();
    }

    static Map<String, String> keygen(String correlationId) {
        return Map.of("KeyLength", "2048", "KeyStoreId", Agent.TOKEN_STORE, "KeyAlg", "RSA",
                "CorrelationId", correlationId);
    }

    static CompletableFuture<HttpResponse<String>> unanswered(Map<String, String> parts) {
        // Runs on the common pool; the checked exceptions of Agent.post are wrapped because a
        // Supplier cannot throw them.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return Agent.post("/crypto/keygen", parts, null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    void promptNamesTheOperationAndCancelAnswersForbidden() throws Exception {
        CompletableFuture<HttpResponse<String>> call = unanswered(keygen("prompt-" + System.nanoTime()));
        Window prompt = Agent.waitForWindow(w -> w instanceof JDialog
                && ((JDialog) w).getTitle().equals("Key Management Agent: Generate a key pair"));
        // Picks the text component whose markup names the operation in bold; null means the prompt
        // lacks it.
        JTextComponent code = Agent.find(prompt, JTextComponent.class, t -> t.getText().contains("Operation: <b>Generate</b>"));
        assertTrue(code != null, "the prompt names the operation");
        assertTrue(Agent.clickIfShown("Cancel"));
        // Waits up to 60 seconds for the blocked request to finish after Cancel.
        assertEquals(403, call.get(60, TimeUnit.SECONDS).statusCode());
    }

    @Test
    void allowedCallRunsAndTheSameIdIsNotAskedAgain() throws Exception {
        String id = "suspend-" + System.nanoTime();
        HttpResponse<String> first = Agent.post("/crypto/keygen", keygen(id), "Generate");
        assertEquals(200, first.statusCode(), first.body());
        assertTrue(first.body().contains("\"public\""));

        // Posted with null, so nothing answers a prompt; a 200 within 20 seconds shows the id
        // allowed above was not asked again.
        HttpResponse<String> second = unanswered(keygen(id)).get(20, TimeUnit.SECONDS);
        assertEquals(200, second.statusCode(), second.body());
    }

    @Test
    void callWithoutCorrelationIdIsRefused() throws Exception {
        Map<String, String> parts = Map.of("KeyLength", "2048", "KeyStoreId", Agent.TOKEN_STORE, "KeyAlg", "RSA");
        HttpResponse<String> r = Agent.post("/crypto/keygen", parts, null);
        // Without CorrelationId the call is refused with status 500 and the access-denied message.
        assertEquals(500, r.statusCode());
        assertTrue(r.body().contains("\"message\":\"Access denied: Request ID missing.\""), r.body());
    }
}
