/*
 * Supplies the rows of a fixed list of document-opening choices: open a file, optionally create
 * from a template, and an import help entry. Row count and row text depend only on the position
 * and the templates flag; setShowTemplatesEntry changes only that flag and does not notify the
 * list. Rows reuse inflated views through a holder stored in each view's tag.
 */
package com.evberel.signature;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;

public class OpenDocumentListAdapter extends BaseAdapter 
{
	private LayoutInflater mInflater;
	private Bitmap mExpanderIcon;
	private boolean mShowTemplatesEntry;

	static class ViewHolder 
	{
		ImageView expand_icon;
		TextView open_name;
	}

	public OpenDocumentListAdapter(DocumentImage documentImage,
			boolean showTemplatesEntry)
	{
		mInflater = LayoutInflater.from(documentImage);
		mShowTemplatesEntry = showTemplatesEntry;
		loadIcons();
	}

	private void loadIcons()
	{
		// The expander bitmap is decoded once here and shared by every row view.
		mExpanderIcon = BitmapFactory.decodeResource(
				AppContext.mResources,
				R.drawable.expander_ic_minimized);

	}

	@SuppressLint("InflateParams")
	public View getView(int position,
			View convertView,
			ViewGroup parent) 
	{			
		ViewHolder holder;
		// A new row is inflated only when no recycled view is offered; the holder caches the child
		// views so recycled rows skip findViewById.
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.open_document_entry, null);
			holder = new ViewHolder();
			holder.expand_icon = (ImageView) convertView.findViewById(R.id.expander_icon);
			holder.expand_icon.setImageBitmap(mExpanderIcon);
			holder.open_name = (TextView) convertView.findViewById(R.id.open_text);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		// The icon tag is set on every call because a recycled view may still carry another
		// position.
		holder.expand_icon.setTag(position);
		// With templates the positions are 0 open file, 1 create from template and 2 import help;
		// without them 0 open file and 1 import help, matching getCount's 3 or 2.
		if (mShowTemplatesEntry)
		{
			if (position == 0)
			{
				holder.open_name.setText(AppContext.mResources.getString(
						R.string.dialog_openlist_open_file));
			}
			else if (position == 1)
			{
				holder.open_name.setText(AppContext.mResources.getString(
						R.string.dialog_openlist_create_from_template));
			}
			else
			{
				holder.open_name.setText(AppContext.mResources.getString(
						R.string.dialog_openlist_import_help));
			}
		}
		else
		{
			if (position == 0)
			{
				holder.open_name.setText(AppContext.mResources.getString(
						R.string.dialog_openlist_open_file));
			}
			else
			{
				holder.open_name.setText(AppContext.mResources.getString(
						R.string.dialog_openlist_import_help));
			}
		}

		return convertView;
	}

	@Override
	public int getCount()
	{
		return mShowTemplatesEntry ? 3 : 2;
	}

	@Override
	public Object getItem(int position)
	{
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	public void setShowTemplatesEntry(boolean showTemplatesEntry)
	{
		mShowTemplatesEntry = showTemplatesEntry;
	}

}
