/*
 * Runs the read/write-split auto-configuration against scaling.properties and checks that each
 * entry's writes reach its master and its reads reach its slaves. A static @BeforeAll creates the
 * items table in all five in-memory databases and seeds each slave with a row naming itself. After
 * that, a row's value tells which database served a read. The sql helper reaches those databases
 * over plain JDBC by name, so the test can look inside each one directly.
 */
package com.github.calnodor.wing.spring.database.scaling;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.github.calnodor.wing.spring.database.scaling.model.Item;
import com.github.calnodor.wing.spring.database.scaling.order.OrderMapper;
import com.github.calnodor.wing.spring.database.scaling.user.UserMapper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.TestPropertySource;

/**
 * Every master and slave is an H2 database of its own, so each statement shows where it went.
 */
@SpringBootTest
@TestPropertySource("classpath:scaling.properties")
class MultiSourceMybatisAutoConfigurationTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class Application {
    }

    @Autowired
    private ApplicationContext context;

    @Autowired
    private OrderMapper orderMapper;

    @Autowired
    private UserMapper userMapper;

    @BeforeAll
    static void createDatabases() throws SQLException {
        // The masters start empty, so any row in them must come from a mapper insert.
        for (String database : List.of("order_master", "order_slave0", "order_slave1", "user_master", "user_slave")) {
            sql(database, "CREATE TABLE items(item_name VARCHAR(20))");
        }
        sql("order_slave0", "INSERT INTO items VALUES('order slave0')");
        sql("order_slave1", "INSERT INTO items VALUES('order slave1')");
        sql("user_slave", "INSERT INTO items VALUES('user slave')");
    }

    @Test
    void eachEntryWritesToItsMasterAndReadsFromItsSlaves() throws SQLException {
        for (String name : List.of("order", "user")) {
            for (String bean : List.of("DataSource", "TransactionManager", "SqlSessionFactory", "MapperScannerConfigurer")) {
                // as() labels a failure with the name of the missing bean.
                assertThat(context.containsBean(name + bean)).as(name + bean).isTrue();
            }
        }

        orderMapper.insert("order row");
        userMapper.insert("user row");
        // Each insert landed only on its master; every slave still holds just its seed row.
        assertThat(sql("order_master", "SELECT item_name FROM items")).containsExactly("order row");
        assertThat(sql("order_slave0", "SELECT item_name FROM items")).containsExactly("order slave0");
        assertThat(sql("order_slave1", "SELECT item_name FROM items")).containsExactly("order slave1");
        assertThat(sql("user_master", "SELECT item_name FROM items")).containsExactly("user row");
        assertThat(sql("user_slave", "SELECT item_name FROM items")).containsExactly("user slave");

        // The user mapper's read returns the slave's seed row, not the "user row" just written to
        // the master.
        assertThat(userMapper.names()).containsExactly("user slave");
        // Two reads on the order mapper must together return both order slaves' rows, so
        // successive reads are expected to reach different slaves.
        assertThat(Stream.of(orderMapper.findAll(), orderMapper.findAll()).flatMap(List::stream).map(Item::getItemName))
                .containsExactlyInAnyOrder("order slave0", "order slave1");
    }

    @Test
    void startupFailsWithNothingUnderWingDatabase() {
        // This starts a second context without the test's property source, so nothing is bound
        // under wing.database and startup must fail with the bind message.
        assertThatThrownBy(() -> SpringApplication.run(Application.class).close())
                .hasMessageContaining("Could not bind read write split properties");
    }

    /**
     * Runs one statement on a named in-memory H2 database. It returns the first column of every
     * result row, or an empty list for statements without a result set, such as CREATE or INSERT.
     */
    private static List<String> sql(String database, String statement) throws SQLException {
        List<String> rows = new ArrayList<>();
        // DB_CLOSE_DELAY=-1 keeps the database and its data after this connection closes. Without
        // it, each call would meet a fresh, empty database.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1");
                Statement jdbc = connection.createStatement()) {
            if (jdbc.execute(statement)) {
                ResultSet resultSet = jdbc.getResultSet();
                while (resultSet.next()) {
                    rows.add(resultSet.getString(1));
                }
            }
        }
        return rows;
    }
}
