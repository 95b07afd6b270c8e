/*
 * Adapts a list of NewsCategory objects for a spinner, so both the closed view and each dropdown
 * row show a category's title in a TextView, reusing the passed convertView when there is one.
 */
package de.syvino.ui.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.syvino.R;
import de.syvino.data.model.NewsCategory;

import java.util.List;

public class CategorySpinnerAdapter extends ArrayAdapter<NewsCategory> {

    private LayoutInflater layoutInflater;

    public CategorySpinnerAdapter(Context context, List<NewsCategory> data) {
        // The layout id 0 goes unused, because both getView and getDropDownView are overridden and
        // inflate their own layouts.
        super(context, 0, data);
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NewsCategory category = getItem(position);
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.actionbar_spinner_item, null);
        }
        // The cast requires the inflated layout's root to be a TextView, and a recycled
        // convertView is cast without checking its type.
        TextView textView = (TextView) convertView;
        textView.setText(category.title);
        return textView;
    }

    @Override
    public TextView getDropDownView(int position, View convertView, ViewGroup parent) {
        NewsCategory category = getItem(position);
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.actionbar_spinner_dropdown_item, parent, false);
        }
        TextView textView = (TextView) convertView;
        textView.setText(category.title);
        return textView;
    }

}
