/*
 * Adapts the given country list to a spinner without copying it, so changes to that list show
 * after a data change notice. The closed spinner uses the platform's simple_spinner_item row and
 * the drop-down uses simple_spinner_dropdown_item; both go through makeRow, which reuses a
 * recycled view only when it was inflated from the same layout.
 */
package com.selrivex.chargejuice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows countries in list order as "name (+prefix)", e.g. "Austria (+43)".
 */
public class CountrySpinnerAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Country> countries;

    public CountrySpinnerAdapter(Context context, ArrayList<Country> countries) {
        this.context = context;
        this.countries = countries;
    }

    @Override
    public int getCount() {
        // A null list gives an empty spinner.
        return countries != null ? countries.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return countries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow the list order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return makeRow(position, convertView, parent, android.R.layout.simple_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return makeRow(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }

    private View makeRow(int position, View convertView, ViewGroup parent, int layout) {
        View view = convertView;
        // The tag records the layout a view was inflated from, so a closed-spinner view handed
        // back for a drop-down row is inflated anew and not reused with the wrong layout.
        if (view == null || view.getTag() == null || (Integer) view.getTag() != layout) {
            view = LayoutInflater.from(context).inflate(layout, parent, false);
            view.setTag(layout);
        }

        Country country = countries.get(position);
        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        textView.setText(country.mCountryName + " (+" + country.mDialPrefix + ")");
        return view;
    }
}
