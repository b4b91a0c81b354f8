/*
 * Spinner adapter for plain strings that inflates the platform's simple spinner layouts itself,
 * both for the closed view and for the dropdown rows.
 */
package jp.co.melvovo.android.localplayer.core.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.util.List;

public class StringListAdapter extends ArrayAdapter<String> {
    LayoutInflater inflater;

    public StringListAdapter(Context context, List<String> objects) {
        // No layout resource is passed to ArrayAdapter because getView and getDropDownView inflate
        // their own layouts.
        super(context, -1, objects);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; only a new one is inflated, without attaching it to
        // parent.
        if (convertView == null) {
            convertView = inflater.inflate(
                    android.R.layout.simple_spinner_item, parent, false);
        }

        String str = getItem(position);

        {
            TextView text = (TextView) convertView.findViewById(android.R.id.text1);
            text.setText(str);
        }
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView,
                                ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(
                    android.R.layout.simple_spinner_dropdown_item, parent, false);
        }

        String str = getItem(position);

        {
            // The dropdown layout's text1 is cast to CheckedTextView, so this cast depends on that
            // platform layout.
            CheckedTextView text = (CheckedTextView) convertView.findViewById(android.R.id.text1);
            text.setText(str);
        }
        return convertView;
    }
}
