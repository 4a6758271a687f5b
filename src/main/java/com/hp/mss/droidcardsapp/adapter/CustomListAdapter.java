/*
 * Feeds a list of icon-and-title items to a list view. Each row is inflated from a layout
 * resource, which is the drawer row layout unless the three-argument constructor passes another
 * id. Each row is then filled with its item's icon and title. Rows handed back for reuse are
 * refilled rather than inflated again.
 */
package com.hp.mss.droidcardsapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.mss.droidcardsapp.R;
import com.hp.mss.droidcardsapp.model.ListItemWithIcon;

import java.util.ArrayList;

public class CustomListAdapter extends BaseAdapter {
    private Context context;
    /**
     * The caller's list is kept by reference, not copied, so count and rows follow whatever that
     * list holds when the view asks.
     */
    private ArrayList<ListItemWithIcon> listItemWithIcons;
    private int layoutId;

    public CustomListAdapter(Context context, ArrayList<ListItemWithIcon> listItemWithIcons) {
        this.context = context;
        this.listItemWithIcons = listItemWithIcons;
        this.layoutId = R.layout.drawer_list_item;
    }

    public CustomListAdapter(Context context, ArrayList<ListItemWithIcon> listItemWithIcons, int layoutId) {
        this.context = context;
        this.listItemWithIcons = listItemWithIcons;
        this.layoutId = layoutId;
    }

    @Override
    public int getCount() {
        return listItemWithIcons.size();
    }

    @Override
    public Object getItem(int position) {
        return listItemWithIcons.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when items before it are
        // inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // convertView is non-null when the list recycles an old row; only then is inflation
        // skipped.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layoutId, null);
        }

        // Any layout used here must contain views with the ids icon and title, or these lookups
        // return null and the following lines fail.
        ImageView imgIcon = convertView.findViewById(R.id.icon);
        TextView txtTitle = convertView.findViewById(R.id.title);

        imgIcon.setImageResource(listItemWithIcons.get(position).getIcon());
        txtTitle.setText(listItemWithIcons.get(position).getTitle());

        return convertView;
    }
}
