/*
 * News category row, unique on categoryId, so saving an id that is already stored replaces that
 * row. The no-argument constructor lets ActiveAndroid and Gson create instances, and the
 * two-argument constructor sets both fields directly.
 */
package de.syvino.data.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.SerializedName;

@Table(name = "NewsCategory")
public class NewsCategory extends Model {

    @Column(name = "categoryId", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    @SerializedName("id")
    public String categoryId;

    @Column(name = "title")
    public String title;

    public NewsCategory(final String categoryId, final String title) {
        this.categoryId = categoryId;
        this.title = title;
    }

    public NewsCategory() {
        super();
    }

}
