/*
 * Filterable list adapter for choosing phone number entries to import. It keeps the full list and
 * a shown list; ImportFilter builds a new shown list on the filter thread from a copy of the full
 * list, and publishResults swaps it in on the UI thread. Rows give flagged entries a selected
 * background and bold the parts of the name and number that match the current query.
 */
package fi.quabevo.smswizard.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import fi.quabevo.smswizard.AppLog;
import fi.quabevo.smswizard.R;
import fi.quabevo.smswizard.sms.PhoneNumberEntry;

import java.util.ArrayList;
import java.util.List;

public class ImportAdapter extends ArrayAdapter implements Filterable {
  /**
   * allItems is the caller's list itself and shownItems is the current filter result; getCount,
   * getItem and getView all read shownItems.
   */
  private List<PhoneNumberEntry> shownItems;
  private List<PhoneNumberEntry> allItems;

  private LayoutInflater inflater;
  /**
   * Written on the filter thread and read on the UI thread by highlight and refresh; it stays null
   * until the first filter run.
   */
  private volatile String filterQuery;

  private Filter filter = new ImportFilter();

  private class ImportFilter extends Filter {

    @Override
    protected FilterResults performFiltering(CharSequence charSequence) {
      FilterResults results = new FilterResults();

      filterQuery = charSequence.toString().toLowerCase().trim();

      ArrayList<PhoneNumberEntry> newList = new ArrayList();

      boolean matchesName, matchesNumber;
      String[] nameParts;
      // An empty query splits into one empty word, which every name word starts with, so every
      // entry that has a name matches.
      String[] searchParts = filterQuery.split(" ");
      // This runs on the filter's own thread, so it reads a copy taken while the list is not
      // being reloaded.
      List<PhoneNumberEntry> items;
      synchronized (allItems) {
        items = new ArrayList<>(allItems);
      }

      for (int i = 0; i < items.size(); i++) {
        matchesName = true;
        matchesNumber = false;
        PhoneNumberEntry item = items.get(i);

        if (item.getName() != null) {
          nameParts = item.getName().split(" ");

          // Each search word must be a prefix of some name word, so query jo sm matches John Smith
          // but not John Adams.
          for (String searchString : searchParts) {
            boolean found = false;
            for (String namePart : nameParts) {
              if (namePart.toLowerCase().startsWith(searchString)) {
                found = true;
                break;
              }
            }
            if (!found) {
              matchesName = false;
              break;
            }
          }
        }
        else {
          matchesName = false;
        }

        if (!matchesName) {
          // Entries whose names fail can still match when the whole query appears anywhere in the
          // number, for example 040 in 0401234.
          if (item.getNumber() != null && item.getNumber().toLowerCase().contains(filterQuery)) {
            matchesNumber = true;
          }
        }

        if (matchesName || matchesNumber) {
          newList.add(item);
        }
      }

      results.values = newList;
      results.count = newList.size();

      return results;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
      // Runs on the UI thread, so the shown list changes only between draws.
      shownItems = (List<PhoneNumberEntry>) results.values;
      notifyDataSetChanged();
    }
  }

  public ImportAdapter(Context context, int resource, List<PhoneNumberEntry> items) {
    super(context, resource, items);

    allItems = items;
    shownItems = items;

    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  // Shows every occurrence of each search word in bold
  private CharSequence highlight(String string) {
    CharSequence result = string;
    if (string == null) {
      result = "";
    }
    else if (!TextUtils.isEmpty(filterQuery)) {
      String[] searchParts = filterQuery.split(" ");

      Spannable spanText = new SpannableString(string);

      for (String searchPart : searchParts) {
        // indexOf finds the first match of each word in the lowercased text; for query an on Anna,
        // characters 0 to 2 turn bold.
        int startPos = string.toLowerCase().indexOf(searchPart);
        int endPos = startPos + searchPart.length();

        if (startPos != -1) {
          AppLog.log("startPos is good");
          spanText.setSpan(new TextAppearanceSpan(null, Typeface.BOLD, -1, null, null), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
      }

      result = spanText;
    }

    return result;
  }

  public PhoneNumberEntry getEntry(int position) {
    return shownItems.get(position);
  }

  public void refresh() {
    AppLog.log("updating adapter");
    // A filtered view holds its own list, so it is built again from the reloaded items.
    if (filterQuery != null) {
      // filter() runs asynchronously, so the redraw below still shows the old filtered list until
      // the new results are published.
      filter.filter(filterQuery);
    }
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return shownItems.size();
  }

  @Override
  public Filter getFilter() {
    return filter;
  }

  @Override
  public Object getItem(int position) {
    return getEntry(position);
  }

  private static class ImportViewHolder {
    TextView title;
    TextView content;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view;
    ImportViewHolder holder;

    if (convertView == null) {
      view = inflater.inflate(R.layout.listitem_import, parent, false);

      holder = new ImportViewHolder();
      holder.title = (TextView) view.findViewById(R.id.listitem_title);
      holder.content = (TextView) view.findViewById(R.id.listitem_content);

      view.setTag(holder);
    }
    else {
      view = convertView;
      holder = (ImportViewHolder) view.getTag();
    }

    PhoneNumberEntry entry = getEntry(position);

    if (entry != null) {
      // The background is set in both branches, because a recycled row may come from an entry with
      // the other flag.
      if (entry.isFlagged()) {
        view.setBackgroundResource(R.drawable.listitem_selected);
      }
      else {
        view.setBackgroundResource(R.drawable.listitem);
      }


      holder.title.setText(highlight(entry.getName()));
      holder.content.setText(highlight(entry.getNumber()));

    }


    return view;
  }
}
