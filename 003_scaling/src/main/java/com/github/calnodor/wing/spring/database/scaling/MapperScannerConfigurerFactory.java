/*
 * Turns one configured data source and the bean name of its SqlSessionFactory into a registry
 * post-processor that registers that source's mappers.
 */
package com.github.calnodor.wing.spring.database.scaling;

import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;

public interface MapperScannerConfigurerFactory {

    BeanDefinitionRegistryPostProcessor create(String sqlSessionFactoryName,
            WingMultiDataSourceProperties.DataSource dataSource) throws Exception;

}
