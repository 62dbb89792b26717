/*
 * Registers the MyBatis-based implementation as the MapperScannerConfigurerFactory bean, which the
 * multi-source configuration fetches from the application context.
 */
package com.github.calnodor.wing.spring.database.scaling;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MapperScannerConfigurerAutoConfiguration {

    @Bean
    MapperScannerConfigurerFactory mybatisMapperScannerConfigurerFactory() {
        return new MybatisMapperScannerConfigurerFactory();
    }
}
