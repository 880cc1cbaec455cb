/*
 * Starts the Spring Boot application, which scans this package and its subpackages for annotated
 * components such as the data sources below.
 */
package com.melterex.data;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class UnifiedlayerApplication {

	public static void main(String[] args) {

		SpringApplication.run(UnifiedlayerApplication.class, args);

		
	}

}
