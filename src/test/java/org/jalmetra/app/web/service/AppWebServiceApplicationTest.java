/*
 * Drives the service through MockMvc, reads and writes the usage_message table directly through
 * the repository, and reads what the service publishes from the test binder's output destination.
 * Each test starts from an empty table. The store helper writes rows without the endpoint or the
 * stream, while the save helper goes through the endpoint. No sink runs during the tests, so a
 * test stores a published message itself when it needs save to find it.
 */
package org.jalmetra.app.web.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.jalmetra.app.web.entity.UsageMessage;
import org.jalmetra.app.web.repository.UsageMessageRepository;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.cloud.stream.binder.test.OutputDestination;
import org.springframework.cloud.stream.binder.test.TestChannelBinderConfiguration;
import org.springframework.context.annotation.Import;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Runs against the real PostgreSQL database; the test binder stands in for RabbitMQ.
 */
@SpringBootTest
@AutoConfigureMockMvc
@Import(TestChannelBinderConfiguration.class)
@ExtendWith(OutputCaptureExtension.class)
class AppWebServiceApplicationTest {

    @Autowired
    private MockMvc mvc;
    @Autowired
    private UsageMessageRepository repository;
    @Autowired
    private AppWebServiceApplication application;
    @Autowired
    private OutputDestination output;

    @BeforeEach
    void emptyTable() {
        // Clears rows left by earlier tests or already in the database, so the empty-table and
        // lookup checks see only this test's rows.
        repository.deleteAll();
    }

    private void store(int id) {
        UsageMessage message = new UsageMessage();
        message.setId(id);
        repository.save(message);
    }

    /**
     * Sends a JSON body holding only the id: save(5) posts {"id":5}.
     */
    private ResultActions save(int id) throws Exception {
        return mvc.perform(post("/jalmetraService/save").contentType(MediaType.APPLICATION_JSON)
                .content("{\"id\":" + id + "}"));
    }

    @Test
    void startupRunnerPrintsWhetherTheTableIsEmpty(CapturedOutput console) throws Exception {
        application.run();
        // The captured output builds up over the whole test, so endsWith checks only the line the
        // latest run printed.
        assertThat(console.getOut()).endsWith("true" + System.lineSeparator());
        store(1);
        application.run();
        assertThat(console.getOut()).endsWith("false" + System.lineSeparator());
    }

    @Test
    void findAllAnswersEveryStoredMessage() throws Exception {
        store(1);
        store(2);
        // This JSON comparison is lenient, so it passes whatever order the two rows come back in.
        mvc.perform(get("/jalmetraService/findAll")).andExpect(content().json("[{\"id\":1},{\"id\":2}]"));
    }

    @Test
    void findByIdAnswersTheStoredMessageOrNull(CapturedOutput console) throws Exception {
        store(5);
        mvc.perform(get("/jalmetraService/findById?id=5")).andExpect(content().json("{\"id\":5}"));
        assertThat(console.getOut()).contains("localhost");
        // A missing id still answers 200, with the literal body null.
        mvc.perform(get("/jalmetraService/findById?id=99")).andExpect(status().isOk())
                .andExpect(content().string("null"));
    }

    @Test
    void saveAnswersTheMessageOnceTheSinkStoresIt() throws Exception {
        // The request runs on its own thread, so this thread can store the published message while
        // save is still waiting.
        Future<ResultActions> reply = Executors.newSingleThreadExecutor().submit(() -> save(5));
        // Does what the stream's sink does: takes the published message and stores it.
        byte[] payload = output.receive(5000, "output").getPayload();
        repository.save(new ObjectMapper().readValue(payload, UsageMessage.class));
        // reply.get() waits for the request to return, which here is 202 with the stored message.
        reply.get().andExpect(status().isAccepted()).andExpect(content().json("{\"id\":5}"));
    }

    @Test
    void saveRefusesAStoredIdAndGivesUpOnAMessageNeverStored() throws Exception {
        store(5);
        save(5).andExpect(status().isConflict());
        // A zero timeout returns null at once when nothing was published, so a conflicting id
        // sends no message.
        assertThat(output.receive(0, "output")).isNull();
        save(7).andExpect(status().isNotFound());
        // Id 7 is published, but nothing stores it, so save answers 404.
        assertThat(output.receive(0, "output")).isNotNull();
    }

}
