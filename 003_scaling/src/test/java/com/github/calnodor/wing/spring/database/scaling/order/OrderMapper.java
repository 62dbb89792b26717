/*
 * Mapper for the order entry. The test expects insert to reach the order master and successive
 * findAll calls to read from the two order slaves.
 */
package com.github.calnodor.wing.spring.database.scaling.order;

import com.github.calnodor.wing.spring.database.scaling.model.Item;

import java.util.List;

/**
 * Its statements stand in mapper/OrderMapper.xml.
 */
public interface OrderMapper {

    void insert(String itemName);

    List<Item> findAll();
}
