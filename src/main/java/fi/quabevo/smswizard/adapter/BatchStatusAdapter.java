/*
 * List adapter that shows each phone number entry of a send batch as a row with its name, its
 * number and an icon picked from the entry's send state; callers change entry states and call
 * refresh to redraw.
 */
package fi.quabevo.smswizard.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fi.quabevo.smswizard.AppLog;
import fi.quabevo.smswizard.R;
import fi.quabevo.smswizard.sms.PhoneNumberEntry;

import java.util.List;

public class BatchStatusAdapter extends ArrayAdapter<PhoneNumberEntry> {
  private LayoutInflater inflater;

  public BatchStatusAdapter(Context context, int resource, List<PhoneNumberEntry> items) {
    super(context, resource, items);

    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  /**
   * Redraws the visible rows from the current entry values, so a state set on an entry shows up
   * after this call.
   */
  public void refresh() {
    AppLog.log("updating adapter");
    notifyDataSetChanged();
  }

  private static class BatchStatusViewHolder {
    TextView title;
    TextView content;
    ImageView icon;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view;
    BatchStatusViewHolder holder;

    // A new row is inflated only when the list offers no recycled view; the holder kept in the
    // view tag saves the findViewById lookups on reuse.
    if (convertView == null) {
      view = inflater.inflate(R.layout.listitem_batchstatus, parent, false);

      holder = new BatchStatusViewHolder();
      holder.icon = (ImageView) view.findViewById(R.id.listitem_image);
      holder.title = (TextView) view.findViewById(R.id.listitem_title);
      holder.content = (TextView) view.findViewById(R.id.listitem_content);

      view.setTag(holder);
    }
    else {
      view = convertView;
      holder = (BatchStatusViewHolder) view.getTag();
    }

    PhoneNumberEntry item = getItem(position);

    if (item != null) {
      PhoneNumberEntry.SendState state = item.getState();

      // The idle, sending, sent and failed states each map to their own icon.
      switch (state) {
        case IDLE:
          holder.icon.setImageResource(R.drawable.message_idle_icon_dark);
          break;
        case SENDING:
          holder.icon.setImageResource(R.drawable.message_sending_icon_dark);
          break;
        case SENT:
          holder.icon.setImageResource(R.drawable.message_sent_icon_dark);
          break;
        case FAILED:
          holder.icon.setImageResource(R.drawable.message_failed_icon_dark);
          break;
      }

      holder.title.setText(item.getName());
      holder.content.setText(item.getNumber());

    }


    return view;
  }
}
