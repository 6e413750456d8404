/*
 * List adapter that shows each named template item as a single title row, reusing row views
 * through a holder kept in the view tag.
 */
package fi.quabevo.smswizard.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fi.quabevo.smswizard.R;
import fi.quabevo.smswizard.sms.NamedItem;

import java.util.List;

public class TemplateListAdapter extends ArrayAdapter<NamedItem> {
  private LayoutInflater inflater;
  private int selectedPosition = -1;

  public TemplateListAdapter(Context context, int resource, List<NamedItem> lists) {
    super(context, resource, lists);

    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  private static class TemplateViewHolder {
    TextView title;


  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view;
    TemplateViewHolder holder;

    // A row is inflated only when none is recycled; otherwise the stored holder supplies the title
    // view without another lookup.
    if (convertView == null) {
      view = this.inflater.inflate(R.layout.listitem_template, parent, false);
      holder = new TemplateViewHolder();
      holder.title = (TextView) view.findViewById(R.id.listitem_title);
      view.setTag(holder);
    }
    else {
      view = convertView;
      holder = (TemplateViewHolder) view.getTag();
    }

    NamedItem item = getItem(position);

    String name = item.getName();

    // Only a non-null name is written to the title view.
    if (name != null) {
      holder.title.setText(name);
    }


    return view;
  }
}
