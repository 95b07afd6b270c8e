/*
 * Keeps one Settings row per process. On first call, load reads the first stored row, or creates
 * an unsaved default with lastVersion 0 if the table is empty. Every later call returns that same
 * cached instance.
 */
package de.syvino.data.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

@Table(name = "Settings")
public class Settings extends Model {

    private static Settings currentSettings;

    @Column(name = "lastVersion")
	public long lastVersion = 0;

    public static Settings load() {
        if (currentSettings == null) {
            currentSettings = new Select().from(Settings.class).executeSingle();
            if (currentSettings == null) {
                currentSettings = new Settings();
            }
        }
        return currentSettings;
    }

}
