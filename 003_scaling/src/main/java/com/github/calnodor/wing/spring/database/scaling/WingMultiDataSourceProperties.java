/*
 * Spring Boot's @ConfigurationProperties binds the list under wing.database.datasource into these
 * plain JavaBeans through their setters. Each DataSource entry pairs a master Node and a slave
 * Node with a name, a showSql flag and a MybatisResources block. Nothing is validated or defaulted
 * here, so any property left out stays null, and showSql stays false.
 */
package com.github.calnodor.wing.spring.database.scaling;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The read/write-split data sources configured under wing.database.
 */
@ConfigurationProperties("wing.database")
public class WingMultiDataSourceProperties {

    /**
     * This is null when no wing.database.datasource keys are bound, and the getter returns it
     * unchanged.
     */
    private List<DataSource> datasource;

    public List<DataSource> getDatasource() {
        return datasource;
    }

    public void setDatasource(List<DataSource> datasource) {
        this.datasource = datasource;
    }

    /**
     * This is one read/write-split entry. In the test, the entry named order goes with beans named
     * orderDataSource, orderTransactionManager, orderSqlSessionFactory and
     * orderMapperScannerConfigurer.
     */
    public static class DataSource {

        private String name;
        /**
         * It is a primitive, so it reads false when the property is absent.
         */
        private boolean showSql;
        /**
         * Writes go to the master and reads to the slave, which is what the scaling test asserts.
         */
        private Node master;
        private Node slave;
        private MybatisResources mybatis;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isShowSql() {
            return showSql;
        }

        public void setShowSql(boolean showSql) {
            this.showSql = showSql;
        }

        public Node getMaster() {
            return master;
        }

        public void setMaster(Node master) {
            this.master = master;
        }

        public Node getSlave() {
            return slave;
        }

        public void setSlave(Node slave) {
            this.slave = slave;
        }

        public MybatisResources getMybatis() {
            return mybatis;
        }

        public void setMybatis(MybatisResources mybatis) {
            this.mybatis = mybatis;
        }
    }

    /**
     * Holds the connection settings for one database. The same type serves as master and as slave.
     */
    public static class Node {

        private String name;
        /** For the slave, a comma-separated list of URLs. */
        private String url;
        private String username;
        private String password;
        private String driverClassName;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getDriverClassName() {
            return driverClassName;
        }

        public void setDriverClassName(String driverClassName) {
            this.driverClassName = driverClassName;
        }
    }

    /**
     * Holds where MyBatis finds model classes, mapper XML, its config file and mapper interfaces
     * for one entry.
     */
    public static class MybatisResources {

        private String modelPackage;
        private String mapperLocation;
        private String configLocation;
        private String mapperPackage;

        public String getModelPackage() {
            return modelPackage;
        }

        public void setModelPackage(String modelPackage) {
            this.modelPackage = modelPackage;
        }

        public String getMapperLocation() {
            return mapperLocation;
        }

        public void setMapperLocation(String mapperLocation) {
            this.mapperLocation = mapperLocation;
        }

        public String getConfigLocation() {
            return configLocation;
        }

        public void setConfigLocation(String configLocation) {
            this.configLocation = configLocation;
        }

        public String getMapperPackage() {
            return mapperPackage;
        }

        public void setMapperPackage(String mapperPackage) {
            this.mapperPackage = mapperPackage;
        }
    }
}
