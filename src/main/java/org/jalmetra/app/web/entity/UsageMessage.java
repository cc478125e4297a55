package org.jalmetra.app.web.entity;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * A usage message, keyed by the id its sender gives: the id is not generated.
 */
@Entity
public class UsageMessage {

    @Id
    private Integer id;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

}
