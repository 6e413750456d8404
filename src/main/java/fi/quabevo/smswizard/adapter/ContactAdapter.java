/*
 * List adapter that shows each phone number entry with its name and number, and redraws itself
 * when a group it listens to reports a change through GroupListener.
 */
package fi.quabevo.smswizard.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fi.quabevo.smswizard.R;
import fi.quabevo.smswizard.sms.PhoneNumberEntry;
import fi.quabevo.smswizard.sms.PhoneNumberGroup;

import java.util.List;

public class ContactAdapter extends ArrayAdapter<PhoneNumberEntry> implements PhoneNumberGroup.GroupListener {
  private LayoutInflater inflater;

  public ContactAdapter(Context context, int resource, List<PhoneNumberEntry> items) {
    super(context, resource, items);
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  /**
   * Called by the group on changes; notifying the adapter makes the list read the entries again.
   */
  @Override
  public void onChanged() {
    notifyDataSetChanged();
  }

  private static class PhoneNumberViewHolder {
    ImageView icon;
    TextView title;
    TextView content;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view;
    PhoneNumberViewHolder holder;

    // Rows are inflated once and then recycled; the holder in the view tag keeps the looked-up
    // child views, so reuse only has to set the text.
    if (convertView == null) {
      view = this.inflater.inflate(R.layout.listitem_phonenumber, parent, false);
      holder = new PhoneNumberViewHolder();
      holder.icon = (ImageView) view.findViewById(R.id.listitem_image);
      holder.title = (TextView) view.findViewById(R.id.listitem_title);
      holder.content = (TextView) view.findViewById(R.id.listitem_content);

      view.setTag(holder);
    }
    else {
      view = convertView;
      holder = (PhoneNumberViewHolder) view.getTag();
    }

    PhoneNumberEntry item = getItem(position);

    if (item != null) {
      // The icon view is looked up but left as the layout sets it.
      holder.title.setText(item.getName());
      holder.content.setText(String.valueOf(item.getNumber()));
    }


    return view;
  }

}
