/*
 * Spring Data JPA repository giving CRUD access to UsageMessage rows keyed by Integer ids.
 */
package org.jalmetra.app.web.repository;

import org.jalmetra.app.web.entity.UsageMessage;
import org.springframework.data.jpa.repository.JpaRepository;

public interface UsageMessageRepository extends JpaRepository<UsageMessage, Integer> {

}
