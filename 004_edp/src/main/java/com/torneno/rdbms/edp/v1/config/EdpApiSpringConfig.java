/*
 * Registers two Spring beans: the service that changes passwords and table permissions, and the
 * edp settings object. Building the service throws NoSuchAlgorithmException when SHA-1 is
 * unavailable, and Spring then fails to create that bean.
 */
package com.torneno.rdbms.edp.v1.config;

import com.torneno.rdbms.edp.v1.services.EdpApiService;
import com.torneno.rdbms.edp.v1.services.EdpApiServiceImpl;

import java.security.NoSuchAlgorithmException;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class EdpApiSpringConfig {

    @Bean
    public EdpApiService edpApiService() throws NoSuchAlgorithmException {
        return new EdpApiServiceImpl();
    }

    @Bean
    public EdpConfiguration edpConfiguration() {
        return new EdpConfiguration();
    }
}
