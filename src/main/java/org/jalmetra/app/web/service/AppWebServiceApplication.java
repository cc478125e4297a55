/*
 * Boots the Spring application and, as a CommandLineRunner, prints whether any UsageMessage rows
 * exist once the context is up. After startup finishes, main keeps the launching thread asleep for
 * a random interval and then prints a final line.
 */
package org.jalmetra.app.web.service;

import java.util.concurrent.ThreadLocalRandom;

import org.jalmetra.app.web.repository.UsageMessageRepository;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * The repository and entity live outside this class's package, so both scans widen to org.jalmetra.
 */
@SpringBootApplication
@EnableJpaRepositories("org.jalmetra.*")
@EntityScan("org.jalmetra.*")
public class AppWebServiceApplication implements CommandLineRunner {

    /**
     * Converts the random whole-second count into the milliseconds Thread.sleep expects.
     */
    private static final long MILLIS = 1000L;

    @Autowired
    private UsageMessageRepository usageMessageRepository;

    public static void main(String[] args) throws InterruptedException {
        // Spring invokes run(String...) before this call returns, so the emptiness printout always
        // comes before the sleep below.
        SpringApplication.run(AppWebServiceApplication.class, args);

        // nextLong(25L, 30L) excludes its upper bound, giving 25 to 29 seconds, which is 25000 to
        // 29000 ms after the MILLIS multiplication.
        final ThreadLocalRandom random = ThreadLocalRandom.current();

        // Wait a random 25 to 30 seconds after startup
        Thread.sleep(random.nextLong(25L, 30L) * MILLIS);

        System.out.println("Done! {}");
    }

    @Override
    public void run(String... args) throws Exception {
        // Prints true when the table has no rows and false otherwise; findAll loads every row just
        // to decide this.
        System.out.println(usageMessageRepository.findAll().isEmpty());
    }

    public UsageMessageRepository getUsageMessageRepository() {
        return usageMessageRepository;
    }

    /**
     * Replaces the field-injected repository, so run can work against a different instance.
     */
    public void setUsageMessageRepository(UsageMessageRepository usageMessageRepository) {
        this.usageMessageRepository = usageMessageRepository;
    }

}
