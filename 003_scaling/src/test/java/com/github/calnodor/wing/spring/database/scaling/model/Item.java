/*
 * A bean holding one items row; the test reads it through getItemName after OrderMapper.findAll.
 */
package com.github.calnodor.wing.spring.database.scaling.model;

public class Item {

    private String itemName;

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }
}
