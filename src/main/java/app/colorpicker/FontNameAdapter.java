/*
 * Displays each string item in its own font by creating a typeface whose family name is the item's
 * text. The closed view and the drop-down rows do the same.
 */
package app.colorpicker;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class FontNameAdapter extends ArrayAdapter<String> {

    public FontNameAdapter(Context context, int textViewResourceId,
                           List<String> objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getDropDownView(int position, View convertView,
                                ViewGroup parent) {
        // The row layout must produce a TextView, since the superclass result is cast to one.
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        Typeface myTypeface = Typeface.create((String) view.getText(), Typeface.NORMAL);
        view.setTypeface(myTypeface);
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        TextView view = (TextView) super.getView(position, convertView, parent);
        Typeface myTypeface = Typeface.create((String) view.getText(), Typeface.NORMAL);
        view.setTypeface(myTypeface);
        return view;
    }
}
