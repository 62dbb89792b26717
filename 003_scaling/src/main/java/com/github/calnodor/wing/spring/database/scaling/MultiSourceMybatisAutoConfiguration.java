/*
 * Binds the wing.database properties during bean factory post-processing and, for each configured
 * data source, builds a ShardingSphere master-slave data source over Hikari pools, one for the
 * master URL and one per comma-separated slave URL. For each source it registers singletons for
 * the data source, a DataSourceTransactionManager and a MyBatis SqlSessionFactory, each named with
 * the source name as prefix. It then runs a mapper scanner from the injected factory against the
 * registry and registers that scanner too. The environment and factory arrive through the aware
 * callbacks, which Spring invokes before postProcessBeanFactory, and all of the work happens in
 * that method.
 */
package com.github.calnodor.wing.spring.database.scaling;

import com.zaxxer.hikari.HikariDataSource;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.shardingsphere.api.config.masterslave.MasterSlaveRuleConfiguration;
import org.apache.shardingsphere.shardingjdbc.api.MasterSlaveDataSourceFactory;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.FatalBeanException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.context.properties.source.ConfigurationPropertySources;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.PriorityOrdered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.lang.NonNull;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@EnableTransactionManagement
@EnableConfigurationProperties(WingMultiDataSourceProperties.class)
class MultiSourceMybatisAutoConfiguration implements BeanDefinitionRegistryPostProcessor,
                                                     PriorityOrdered, EnvironmentAware, ApplicationContextAware {

    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private ConfigurableEnvironment environment;
    private MapperScannerConfigurerFactory factory;

    public void setEnvironment(@NonNull Environment environment) {
        // The cast requires a ConfigurableEnvironment, since its property sources feed the binder
        // in postProcessBeanFactory.
        this.environment = (ConfigurableEnvironment) environment;
    }

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {

        // Looks the factory up eagerly while this post-processor is being set up, so exactly one
        // MapperScannerConfigurerFactory bean must exist or getBean throws.
        factory = context.getBean(MapperScannerConfigurerFactory.class);
    }

    @Override
    public int getOrder() {

        // Sorts after every other PriorityOrdered post-processor, but the PriorityOrdered group as
        // a whole is still handled before Ordered and unordered ones.
        return Integer.MAX_VALUE;
    }

    /**
     * Left empty: nothing is registered as a bean definition here, and postProcessBeanFactory
     * registers ready-made singletons instead.
     */
    @Override
    public void postProcessBeanDefinitionRegistry(@NonNull BeanDefinitionRegistry registry) throws BeansException {
    }

    @Override
    public void postProcessBeanFactory(@NonNull ConfigurableListableBeanFactory beanFactory) throws BeansException {

        LOG.info("Post processing mybatis mapper scanner bean factory");
        // Binds straight from the environment because ordinary beans are not yet created at this
        // phase; a missing wing.database prefix stops startup with FatalBeanException.
        WingMultiDataSourceProperties readWriteSplitProperties =
                new Binder(ConfigurationPropertySources.from(environment.getPropertySources()))
                        .bind("wing.database", Bindable.of(WingMultiDataSourceProperties.class))
                        .orElseThrow(() -> new FatalBeanException("Could not bind read write split properties"));

        LOG.info("Bound read write split properties: {}", readWriteSplitProperties);

        // Any failure in any source is wrapped in IllegalStateException and aborts startup, while
        // sources handled earlier keep the singletons they already registered.
        try {
            for (WingMultiDataSourceProperties.DataSource dataSource : readWriteSplitProperties.getDatasource()) {
                createMasterSlaveDataSource(dataSource, beanFactory);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        LOG.info("Post processed mybatis mapper scanner bean factory");
    }

    private void createMasterSlaveDataSource(WingMultiDataSourceProperties.DataSource dataSourceProperties,
            ConfigurableListableBeanFactory beanFactory) throws Exception {

        // Keyed by node name, so a slave name that equals the master name would overwrite the
        // master pool.
        Map<String, DataSource> dataSourceMap = new HashMap<>();
        WingMultiDataSourceProperties.Node master = dataSourceProperties.getMaster();
        dataSourceMap.put(master.getName(), createHikariDataSource(master, master.getUrl()));

        WingMultiDataSourceProperties.Node slave = dataSourceProperties.getSlave();
        // The limit of -1 keeps trailing empty strings, so "jdbc:a,jdbc:b," gives three entries,
        // the last one empty.
        String[] slaveUrls = slave.getUrl().split(",", -1);
        List<String> slaves = new ArrayList<>(slaveUrls.length);
        for (int i = 0; i < slaveUrls.length; i++) {
            String url = slaveUrls[i];
            // Slaves are named by suffixing their index: slave name "slave" with two URLs gives
            // slave0 and slave1, listed in URL order.
            String slaveName = slave.getName() + i;
            slaves.add(slaveName);
            dataSourceMap.put(slaveName, createHikariDataSource(slave, url));
        }

        MasterSlaveRuleConfiguration masterSlaveRuleConfig =
                new MasterSlaveRuleConfiguration(dataSourceProperties.getName(), master.getName(), slaves);

        Properties props = new Properties();
        // Passes the per-source showSql flag to ShardingSphere as its sql.show property.
        props.setProperty("sql.show", String.valueOf(dataSourceProperties.isShowSql()));
        DataSource dataSource =
                MasterSlaveDataSourceFactory.createDataSource(dataSourceMap, masterSlaveRuleConfig, props);
        // For a source named "order" this yields orderDataSource, orderTransactionManager,
        // orderSqlSessionFactory and orderMapperScannerConfigurer; registerSingleton throws if a
        // name is already bound, so source names must be unique.
        beanFactory.registerSingleton(dataSourceProperties.getName() + "DataSource", dataSource);

        // The manager wraps the routing data source, so transactions run on the connection
        // ShardingSphere hands out.
        DataSourceTransactionManager transactionManager = new DataSourceTransactionManager(dataSource);
        beanFactory.registerSingleton(dataSourceProperties.getName() + "TransactionManager", transactionManager);

        // The SqlSessionFactory must be registered first because the scanner refers to it only by
        // the returned bean name.
        String sqlSessionFactoryName = sqlSessionFactory(beanFactory, dataSource, dataSourceProperties);
        mapperScannerConfigurer(beanFactory, sqlSessionFactoryName, dataSourceProperties);
    }

    private HikariDataSource createHikariDataSource(WingMultiDataSourceProperties.Node node, String url) {
        // Each call binds a fresh pool from spring.datasource.hikari, so all nodes share pool
        // settings but not pools; get() throws if nothing is bound under that prefix.
        HikariDataSource dataSource = Binder.get(environment)
                .bind("spring.datasource.hikari", HikariDataSource.class)
                .get();
        // URL and credentials from the node override whatever the shared Hikari settings held, and
        // all slaves share the slave node's credentials and driver.
        dataSource.setJdbcUrl(url);
        dataSource.setUsername(node.getUsername());
        dataSource.setPassword(node.getPassword());
        dataSource.setDriverClassName(node.getDriverClassName());
        return dataSource;
    }

    private String sqlSessionFactory(ConfigurableListableBeanFactory beanFactory, DataSource dataSource,
            WingMultiDataSourceProperties.DataSource dataSourceProperties) throws Exception {

        WingMultiDataSourceProperties.MybatisResources mybatis = dataSourceProperties.getMybatis();
        SqlSessionFactoryBean bean = new SqlSessionFactoryBean();
        bean.setDataSource(dataSource);
        bean.setTypeAliasesPackage(mybatis.getModelPackage());

        ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
        String mapperLocation = mybatis.getMapperLocation();
        // Mapper XML is optional; the location may be a pattern that matches many resources.
        if (mapperLocation != null) {
            bean.setMapperLocations(resolver.getResources(mapperLocation));
        }
        bean.setConfigLocation(resolver.getResource(mybatis.getConfigLocation()));

        // Builds the factory now so getObject returns the finished instance.
        bean.afterPropertiesSet();
        SqlSessionFactory sqlSessionFactory = bean.getObject();

        String sqlSessionFactoryName = dataSourceProperties.getName() + "SqlSessionFactory";
        beanFactory.registerSingleton(sqlSessionFactoryName, sqlSessionFactory);

        return sqlSessionFactoryName;
    }

    /**
     * Runs both scanner phases by hand because the scanner is created after Spring has already
     * finished its registry post-processing pass.
     */
    private void mapperScannerConfigurer(ConfigurableListableBeanFactory beanFactory, String sqlSessionFactoryName,
            WingMultiDataSourceProperties.DataSource dataSource) throws Exception {

        BeanDefinitionRegistryPostProcessor mapperScannerConfigurer = factory.create(sqlSessionFactoryName, dataSource);
        mapperScannerConfigurer.postProcessBeanFactory(beanFactory);
        // The cast requires the bean factory to also be a BeanDefinitionRegistry; the mapper
        // definitions added here are instantiated later as ordinary beans.
        mapperScannerConfigurer.postProcessBeanDefinitionRegistry((BeanDefinitionRegistry) beanFactory);
        beanFactory.registerSingleton(dataSource.getName() + "MapperScannerConfigurer", mapperScannerConfigurer);
    }
}
