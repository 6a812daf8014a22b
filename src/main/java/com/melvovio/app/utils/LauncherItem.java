/*
 * Holds the data of one launcher tile. Its id, title, icon and module type are fixed when it is
 * built.
 */
package com.melvovio.app.utils;

/** One tile of the launcher grid. */
public class LauncherItem {
    private final String id, title, icon, moduleTypeId;
    /**
     * The only field that can change: setBadge replaces the text later, so a tile's count can be
     * refreshed without building a new item.
     */
    private String badge;

    public LauncherItem(String id, String title, String icon, String badge, String moduleTypeId) {
        this.id = id;
        this.title = title;
        this.icon = icon;
        this.badge = badge;
        this.moduleTypeId = moduleTypeId;
    }

    public String getId() { return id; }

    public String getTitle() { return title; }

    public String getIcon() { return icon; }

    public String getBadge() { return badge; }

    public void setBadge(String badge) { this.badge = badge; }

    public String getModuleTypeId() { return moduleTypeId; }
}
