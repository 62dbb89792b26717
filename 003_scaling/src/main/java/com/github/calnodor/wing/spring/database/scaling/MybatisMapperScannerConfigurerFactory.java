/*
 * Builds a MyBatis MapperScannerConfigurer that scans a data source's mapper package and ties
 * every mapper it finds to the named SqlSessionFactory bean.
 */
package com.github.calnodor.wing.spring.database.scaling;

import java.lang.invoke.MethodHandles;

import org.mybatis.spring.mapper.MapperScannerConfigurer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;

class MybatisMapperScannerConfigurerFactory implements MapperScannerConfigurerFactory {

    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    @Override
    public BeanDefinitionRegistryPostProcessor create(String sqlSessionFactoryName,
            WingMultiDataSourceProperties.DataSource dataSource) throws Exception {

        LOG.info("Creating mybatis mapper scanner for {}", sqlSessionFactoryName);
        MapperScannerConfigurer mapperScannerConfigurer = new MapperScannerConfigurer();
        // Uses a bean name rather than an instance, so mappers resolve the factory from the
        // container when they are created.
        mapperScannerConfigurer.setSqlSessionFactoryBeanName(sqlSessionFactoryName);
        mapperScannerConfigurer.setBasePackage(dataSource.getMybatis().getMapperPackage());
        // Validates the settings: a null mapper package fails here with an exception.
        mapperScannerConfigurer.afterPropertiesSet();
        return mapperScannerConfigurer;
    }
}
