package com.zalnedex.android.kickstart.model;

/**
 * One source paired with the dock, as the dock lists it: its id, its name and its place in the
 * order the dock tries them.
 */
public class AndroidDevice {

    private int id;
    private String name;
    private int position;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
