/*
 * Record for one news item, filled by Gson from JSON and persisted by ActiveAndroid in the News
 * table. Its Image column needs a TypeSerializer for Image, which AAImageSerializer provides.
 * getType turns the stored type text into one of three ordered int constants, and getMaxColumns
 * derives a column count from that value.
 */
package de.syvino.data.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.SerializedName;

@Table(name = "News")
public class News extends Model {

    /**
     * The constants count up from small to featured, and getMaxColumns relies on that order.
     */
    public static final int TYPE_SMALL = 0;
    public static final int TYPE_NORMAL = 1;
    public static final int TYPE_FEATURED = 2;

    @Column(name = "newsId")
    @SerializedName("id")
    private String newsId;

    @Column(name = "categoryId")
    private String categoryId;

    @Column(name = "title")
    private String title;

    @Column(name = "subtitle")
    private String subtitle;

    @Column(name = "type")
    private String type;

    // Use Gsons annotation to get the right name
    @Column(name = "image")
    @SerializedName("images")
    private Image image;

    @Column(name = "datetime")
    private long datetime;

    @Column(name = "url")
    private String url;

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getTitle() {
        return title;
    }

    public String getNewsId() {
        return newsId;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public Image getImage() {
        return image;
    }

    public String getUrl() {
        return url;
    }

    /**
     * "featured" maps to TYPE_FEATURED and "medium" to TYPE_NORMAL. Any other text maps to
     * TYPE_SMALL. type must not be null.
     */
    public int getType() {
        return type.equals("featured")? TYPE_FEATURED: type.equals("medium")? TYPE_NORMAL: TYPE_SMALL;
    }

    public int getMaxColumns() {
        // Gives 2 columns for small, 4 for normal and 6 for featured, for example (2 + 1) * 2 = 6.
        return (getType() + 1) * 2;
    }

}
