/*
 * Annotated mapper over the items table for the user entry. The test expects insert to write to
 * the user master and names to read from the user slave.
 */
package com.github.calnodor.wing.spring.database.scaling.user;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Select;

public interface UserMapper {

    @Insert("INSERT INTO items(item_name) VALUES(#{itemName})")
    void insert(String itemName);

    @Select("SELECT item_name FROM items")
    List<String> names();
}
