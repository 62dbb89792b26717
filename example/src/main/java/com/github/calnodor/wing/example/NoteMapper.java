/*
 * MyBatis mapper for the note table, with its SQL in annotations. createTable makes the table only
 * when it is absent, so calling it again does not fail; insert adds one body, and findAll returns
 * every stored body.
 */
package com.github.calnodor.wing.example;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface NoteMapper {

    @Update("CREATE TABLE IF NOT EXISTS note(body VARCHAR(255))")
    void createTable();

    @Insert("INSERT INTO note(body) VALUES(#{body})")
    void insert(String body);

    @Select("SELECT body FROM note")
    List<String> findAll();
}
