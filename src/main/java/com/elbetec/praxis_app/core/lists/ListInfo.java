package com.elbetec.praxis_app.core.lists;

/**
 * One entry of a menu list: its icon glyph, the string key of its name, its group and the class of
 * the ServiceListItem that made it.
 */
public class ListInfo {
    public String icon;
    public String name;
    public String group;
    public String classname;
}
