/*
 * Holds one news item's display data and binds it into a card view for the list. getCardView
 * inflates a card or reuses one, then sets the image height from heightType, the card's weight
 * inside its horizontal LinearLayout row, the title and subtitle, and loads the URL-encoded big
 * image through ThumborHelper with Picasso. getOpenIntent opens the parent news URL in
 * WebViewActivity. LineFactory creates cards and Line places them side by side.
 */
package de.syvino.ui.widget.cardlist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.selrolin.fontify.TextView;

import de.syvino.R;
import de.syvino.aux.ThumborHelper;
import de.syvino.aux.Tools;
import de.syvino.data.model.Image;
import de.syvino.data.model.News;
import de.syvino.ui.news.WebViewActivity;
import de.syvino.ui.widget.OptimizedImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Card {
    /**
     * HEIGHT_NORMAL selects the normal image height; any other value selects the featured height.
     */
    public static final int HEIGHT_NORMAL = 1;
    public static final int HEIGHT_DOUBLE = 2;
    private String id;
    private String title;
    private String subTitle;
    private Image image;
    private News parentNews;
    private int layoutWeight;
    /**
     * Number of grid columns this card spans, as chosen by LineFactory.
     */
    private int columns;
    private int heightType;


    public Card(String id, String title, String subTitle, Image image, int maxColumns, int layoutWeight, int heightType, News parent) {
        this.id = id;
        this.title = title;
        this.subTitle = subTitle;
        this.image = image;

        this.layoutWeight = layoutWeight;
        this.columns = maxColumns;
        this.heightType = heightType;
        parentNews = parent;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getImageUrl() {
        // Big image only for wide, tall cards: columns 4 with HEIGHT_DOUBLE gives image.big, while
        // columns 2 gives image.medium whatever the height.
        return columns >= 3 && heightType != HEIGHT_NORMAL ? image.big : image.medium;
    }

    public int getLayoutWeight() {
        return layoutWeight;
    }

    public int getColumns() {
        return columns;
    }

    public Intent getOpenIntent(Activity activity) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra(WebViewActivity.KEY_URL, parentNews.getUrl());
        return intent;
    }

    public View getCardView(LayoutInflater inflater, View convertView, Context context) {
        if (convertView == null) {
            // Inflated with no parent, so the new view has no layout params yet; the null check
            // below supplies them.
            convertView = inflater.inflate(R.layout.card_news, null);
        }

        OptimizedImageView imageView = (OptimizedImageView) convertView.findViewById(R.id.image);
        ViewGroup.LayoutParams imageParams = imageView.getLayoutParams();
        if (heightType == HEIGHT_NORMAL) {
            imageParams.height = convertView.getResources().getDimensionPixelSize(R.dimen.card_image_height_normal);
        } else {
            imageParams.height = convertView.getResources().getDimensionPixelSize(R.dimen.card_image_height_featured);
        }
        imageView.setLayoutParams(imageParams);
        // The cast relies on the card sitting in a LinearLayout row, which Line provides.
        LinearLayout.LayoutParams cardParams = (LinearLayout.LayoutParams) convertView.getLayoutParams();

        // Fresh views get MATCH_PARENT params carrying the weight; recycled views keep their
        // params and only the weight is replaced.
        if (cardParams == null) {
            cardParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    layoutWeight
            );
        } else {
            cardParams.weight = layoutWeight;
        }

        convertView.setLayoutParams(cardParams);

        TextView titleTextView = (TextView) convertView.findViewById(R.id.title);
        titleTextView.setText(getTitle());

        TextView subTitleTextView = (TextView) convertView.findViewById(R.id.subTitle);
        subTitleTextView.setText(getSubTitle());

        // Starts from the raw URL so that, if encoding throws, the unencoded URL is passed on.
        String encodedImageUrl = image.big;
        try {
            encodedImageUrl = URLEncoder.encode(image.big, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        ThumborHelper.getImage(Tools.getPicasso(context), imageView, encodedImageUrl);

        return convertView;
    }


    /**
     * Display width times this card's share of the columns: a 1080 px wide screen, 6 layout
     * columns and a 2-column card give 360.
     */
    private int estimateImageWidth(Context context) {
        int totalWidth = Tools.getDisplaySize(context).x;
        int totalColumns = LineFactory.getColumnCount(context);
        return (int) (totalWidth * ((float) columns / totalColumns));
    }

}
