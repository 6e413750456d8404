/*
 * List adapter for the phone number groups, showing each group's name and contact count next to a
 * send button. For a group with contacts the button opens a popup menu of send types, and for an
 * empty group it opens an information dialog. The chosen menu item reaches the
 * GroupAdapterListener together with the group whose button was pressed. Groups are loaded in the
 * constructor and again whenever the GroupStore reports a change, so counts follow the stored
 * files.
 */
package fi.quabevo.smswizard.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import fi.quabevo.smswizard.R;
import fi.quabevo.smswizard.billing.SubscriptionManager;
import fi.quabevo.smswizard.dialogs.SendType;
import fi.quabevo.smswizard.sms.GroupStore;
import fi.quabevo.smswizard.sms.PhoneNumberGroup;

import java.util.List;

public class GroupListAdapter extends ArrayAdapter<PhoneNumberGroup> implements PopupMenu.OnMenuItemClickListener, GroupStore.StoreListener {
  /**
   * Set by the send button click just before the popup opens, and read when a menu item is picked,
   * which ties the menu choice to its row.
   */
  private PhoneNumberGroup selectedGroup;
  private LayoutInflater inflater;
  private GroupAdapterListener listener;

  public interface GroupAdapterListener {
    public void onSendTypeSelected(PhoneNumberGroup group, String type);
  }

  public GroupListAdapter(Context context, int resource, List<PhoneNumberGroup> lists, GroupAdapterListener listener) {
    super(context, resource, lists);
    // Loading up front gives group.size() real counts on the first draw.
    for (PhoneNumberGroup group : lists) {
      group.load();
    }

    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.listener = listener;
  }

  @Override
  public void onStoreChanged() {
    // Reloads only the groups this adapter already holds, then redraws them.
    for (int i = 0; i < getCount(); i++) {
      PhoneNumberGroup group = getItem(i);
      group.load();
    }

    notifyDataSetChanged();
  }

  private static class GroupViewHolder {
    TextView title;
    TextView count;
    ImageView icon;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view;
    GroupViewHolder holder;

    if (convertView == null) {
      view = this.inflater.inflate(R.layout.listitem_group, parent, false);
      holder = new GroupViewHolder();
      holder.title = (TextView) view.findViewById(R.id.listitem_title);
      holder.count = (TextView) view.findViewById(R.id.listitem_group_info);
      holder.icon = (ImageView) view.findViewById(R.id.send_message_to_group_button);

      view.setTag(holder);
    }
    else {
      view = convertView;
      holder = (GroupViewHolder) view.getTag();
    }

    final PhoneNumberGroup group = getItem(position);

    if (group != null) {
      holder.title.setText(group.getName());

      // The count is formatted into the contact_amount string resource; for example, a group of 3
      // shows that text with 3 filled in.
      String countStr = getContext().getResources().getString(R.string.contact_amount, group.size());

      holder.count.setText(countStr);

      // Both branches set the tint and the click listener, because a recycled row may still carry
      // those of a group in the other state.
      if (group.size() > 0) {
        holder.icon.setColorFilter(Color.TRANSPARENT);

        holder.icon.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            selectedGroup = group;
            PopupMenu popupMenu = new PopupMenu(getContext(), v);
            popupMenu.setOnMenuItemClickListener(GroupListAdapter.this);
            MenuInflater inflater = popupMenu.getMenuInflater();
            inflater.inflate(R.menu.menu_sendtype, popupMenu.getMenu());
            popupMenu.show();
          }
        });
      }
      else {
        // A semi-transparent white tint marks the button of an empty group.
        holder.icon.setColorFilter(Color.parseColor("#BBFFFFFF"));
        holder.icon.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            new AlertDialog.Builder(getContext()).setTitle(R.string.dialog_emptygroup_title).setMessage(R.string.dialog_emptygroup_info).setPositiveButton(R.string.common_ok, null).show();
          }
        });
      }
    }


    return view;
  }

  @Override
  public boolean onMenuItemClick(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.sendtype_empty:
        listener.onSendTypeSelected(selectedGroup, SendType.newMessageKey);
        return true;

      case R.id.sendtype_latest:
        listener.onSendTypeSelected(selectedGroup, SendType.prevTextKey);
        return true;

      case R.id.sendtype_template:
        // Template sending depends on the cached subscription status: subscribers get the template
        // key and others get the not-subscribed key, which the listener then handles.
        if (SubscriptionManager.isCachedSubscribed()) {
          listener.onSendTypeSelected(selectedGroup, SendType.templateKey);
        }
        else {
          listener.onSendTypeSelected(selectedGroup, SendType.templateNotSubscribedKey);
        }
        break;
    }

    return false;
  }
}
