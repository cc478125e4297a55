/*
 * Exposes REST endpoints to list UsageMessage rows, fetch one by id, and submit a new one. Saving
 * never writes through the repository: it rejects ids already stored, publishes the message on the
 * Spring Cloud Stream output binding, then polls the repository until the row appears or the
 * attempts run out. The reply is the stored row, 409 for a duplicate id, or 404 if the row never
 * showed up.
 */
package org.jalmetra.app.web.service;

import java.util.List;
import java.util.Optional;

import org.jalmetra.app.web.entity.UsageMessage;
import org.jalmetra.app.web.repository.UsageMessageRepository;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.stream.annotation.EnableBinding;
import org.springframework.cloud.stream.messaging.Source;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * All endpoints below sit under /jalmetraService.
 */
@RestController
@RequestMapping("/jalmetraService")
@EnableBinding(Source.class)
@EnableConfigurationProperties(HttpSourceProperties.class)
public class Controller {
    /**
     * Message channels of the Source binding; save sends through its output channel.
     */
    @Autowired
    private Source channels;
    /**
     * Only read in findById, where the servidor value is printed.
     */
    @Autowired
    private HttpSourceProperties properties;
    
    @Autowired
    private UsageMessageRepository usageMessageRepository;

    @RequestMapping(value = "/findAll", method = RequestMethod.GET)
    public @ResponseBody List<UsageMessage> get() {
        return usageMessageRepository.findAll();
    }

    @RequestMapping(value = "/findById", method = RequestMethod.GET)
    public @ResponseBody Optional<UsageMessage> findById(Integer id) {
    	System.out.println(properties.getServidor());
        return usageMessageRepository.findById(id);
    }

    @PostMapping(value = "/save")
    @Transactional(timeout = 120)
    public ResponseEntity<Optional<UsageMessage>> save(@RequestBody UsageMessage usageMessage) throws Exception {
    	Optional<UsageMessage> respuesta =  Optional.empty();
    	// A duplicate id ends the request with 409 before anything is published.
    	boolean idExist = usageMessageRepository.existsById(usageMessage.getId());
    	if (idExist) {
    		return ResponseEntity.status(HttpStatus.CONFLICT).build();
    	}
    	// The row is not written here; the loop below waits for it to become visible through the
    	// repository.
    	channels.output().send(MessageBuilder.withPayload(usageMessage).build());
    	// Poll up to 10 times, one second apart, until the message has been stored
    	boolean status = false;
    	int contador = 0;
    	while (!status) {
    		status = usageMessageRepository.existsById(usageMessage.getId());
    		// The sleep follows each check, so even a hit on the first check costs one second;
    		// after ten checks, about ten seconds, the loop stops regardless, well within the 120
    		// second transaction timeout.
    		Thread.sleep(1000L);
    		contador++;
    		if (contador == 10)
    			status = true;
    	}
    	
    	// Re-read after polling: a present row yields 202 Accepted with it as body, otherwise 404.
    	respuesta = usageMessageRepository.findById(usageMessage.getId()); 
    	if (respuesta.isPresent()) {
    		return ResponseEntity.accepted().body(respuesta);
        }
    	return ResponseEntity.notFound().build();
    }
}
