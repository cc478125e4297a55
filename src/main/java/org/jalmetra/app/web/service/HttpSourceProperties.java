/*
 * Holds the value bound from the http.servidor setting: Spring Boot fills it through the setter,
 * and the getter returns it unchanged.
 */
package org.jalmetra.app.web.service;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The http.* settings; Controller registers it through @EnableConfigurationProperties.
 */
@ConfigurationProperties("http")
public class HttpSourceProperties {

    private String servidor;

    public String getServidor() {
        return servidor;
    }

    public void setServidor(String servidor) {
        this.servidor = servidor;
    }

}
