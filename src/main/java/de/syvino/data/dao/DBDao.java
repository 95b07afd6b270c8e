/*
 * Static read queries on the ActiveAndroid tables. getClubs returns only clubs that have both
 * coordinates, and can further limit them to public = 1. The other queries return all news
 * categories, or the news of one category.
 */
package de.syvino.data.dao;

import com.activeandroid.query.Select;

import de.syvino.data.model.Club;
import de.syvino.data.model.News;
import de.syvino.data.model.NewsCategory;

import java.util.List;

public class DBDao {

	public static List<Club> getClubs(final boolean onlyPublic) {
        if (onlyPublic)
            return new Select().from(Club.class).where("latitude is not NULL and longitude is not NULL and public = 1")
                    .execute();
        else
            return new Select().from(Club.class).where("latitude is not NULL and longitude is not NULL").execute();
	}

    public static List<NewsCategory> getNewsCategories() {
        return new Select().from(NewsCategory.class).execute();
    }

    public static List<News> getNews(final String categoryId) {
        // categoryId is bound as a query argument rather than written into the where clause.
        return new Select().from(News.class).where("categoryId = ?", categoryId).execute();
    }
}
