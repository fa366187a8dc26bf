package cn.m4399.operate.model;

/**
 * An entry of a tool or share grid: the names of its string and of its drawable resource.
 */
public class IndexEntry {
    private String name;
    private String icon;

    public IndexEntry(String name, String icon) {
        this.name = name;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    // Other names the callers use
    public String getKey() { return getName(); }
}
