package net.torvibex.android.views;

/**
 * One row of the settings menu: only its title. The row's action is chosen by its position.
 */
public class SettingsItem {

    private String title;

    public SettingsItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
