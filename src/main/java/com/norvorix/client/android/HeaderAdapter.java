/*
 * Groups items into consecutive runs that share a header name and presents them to an Android list
 * as interleaved header and item rows. Each section takes one header row followed by its items, so
 * the position lookups walk the sections, subtracting each section's size plus one. Subclasses
 * supply the header key and the views for both row kinds.
 */
package com.norvorix.client.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class HeaderAdapter<T> extends BaseAdapter
{
  public final static int HEADER_VIEW = 0;
  public final static int NORMAL_VIEW = 1;

  private List<String> headers = new ArrayList<String>();
  private List<List<T>> itemsBySection = new ArrayList<List<T>>();

  protected abstract String headerName(T item);

  protected abstract View getView(int position, View convertView, ViewGroup parent, String header);

  protected abstract View getHeaderView(int position, View convertView, ViewGroup parent, String header);

  @Override
  public int getViewTypeCount()
  {
    // Android requires view types to fall in 0 to count minus one, which HEADER_VIEW and
    // NORMAL_VIEW (0 and 1) satisfy.
    return 2;
  }

  public HeaderAdapter(Context context, List<T> items)
  {
    setItems(items);
  }

  public void addItems(List<T> items)
  {
    String lastHeader = null;
    List<T> lastItems = null;

    // Appending continues the last existing section when the first new item has the same header.
    if (!headers.isEmpty() && !itemsBySection.isEmpty())
    {
      lastHeader = headers.get(headers.size() - 1);
      lastItems = itemsBySection.get(itemsBySection.size() - 1);
    }

    for (T item : items)
    {
      String itemHeader = headerName(item);
      // Only adjacent items with equal headers share a section; a header that reappears after
      // another one starts a new section. headerName must not return null, or equals throws here.
      if (!itemHeader.equals(lastHeader))
      {
        headers.add(itemHeader);
        lastHeader = itemHeader;
        lastItems = new ArrayList<T>();
        itemsBySection.add(lastItems);
      }
      lastItems.add(item);
    }
  }

  public void setItems(List<T> items)
  {
    itemsBySection.clear();
    headers.clear();
    addItems(items);
  }

  public List<T> getItems()
  {
    List<T> items = new ArrayList<T>();
    for (List<T> subitems : itemsBySection)
    {
      items.addAll(subitems);
    }
    return items;
  }

  public int getItemCount()
  {
    int count = 0;
    for (List<T> subitems : itemsBySection)
    {
      count += subitems.size();
    }
    return count;
  }

  @Override
  public int getCount()
  {
    return headers.size() + getItemCount();
  }

  @Override
  public int getItemViewType(int position)
  {
    assert position >= 0;
    for (List<T> subitems : itemsBySection)
    {
      if (position == 0)
      {
        return HEADER_VIEW;
      }

      // With sections of sizes 2 and 3, the rows are H,a,b,H,c,d,e; position 3 becomes 0 and is
      // caught as a header on the next pass, while position 2 becomes -1 and is an item.
      position -= subitems.size() + 1;

      if  (position < 0)
      {
        return NORMAL_VIEW;
      }
    }
    // Reached for positions at or beyond getCount().
    throw new RuntimeException("Invalid position specified: " + position);
  }

  @Override
  public T getItem(int position)
  {
    T result = null;
    for (List<T> subitems : itemsBySection)
    {
      if  (position == 0)
      {
        break;
      }
      if  (position <= subitems.size())
      {
        // Within a section, position 1..size maps to index position-1; header rows return null.
        result = subitems.get(position - 1);
        break;
      }
      position -=  subitems.size() + 1;
    }
    return result;
  }

  public String getHeader(int position)
  {
    String result = null;
    int headerCounter = 0;
    for (List<T> subitems : itemsBySection)
    {
      if  (position == 0)
      {
        result = headers.get(headerCounter);
        break;
      }
      if  (position <= subitems.size())
      {
        result = headers.get(headerCounter);
        break;
      }
      position -=  subitems.size() + 1;
      ++headerCounter;
    }
    return result;
  }

  @Override
  public long getItemId(int position)
  {
    // Ids are row positions, so an item's id shifts when rows are inserted before it.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    View result = null;

    switch (getItemViewType(position))
    {

      case HEADER_VIEW:
        result = getHeaderView(position, convertView, parent, getHeader(position));
        break;
      case NORMAL_VIEW:
        // Item rows receive the header of their enclosing section.
        result = getView(position, convertView, parent, getHeader(position));
        break;
    }

    return result;
  }

}
