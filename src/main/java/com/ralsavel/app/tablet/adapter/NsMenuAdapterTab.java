/*
 * Builds the rows of the tablet side menu from NsMenuItemModel entries of four kinds: a user row,
 * section headers, clickable items and a last row of action buttons. The add methods append
 * entries whose type picks both the recycling bucket and the layout in getView. getView then fills
 * the row and wires clicks back to the hosting MainActivityTab. The user row, the last row and
 * their listeners cast getContext() to that activity, so the adapter only works when its context
 * is one.
 */
package com.ralsavel.app.tablet.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsavel.app.RalsaVel;
import com.ralsavel.app.R;
import com.ralsavel.app.customview.CircleImageView;
import com.ralsavel.app.model.NsMenuItemModel;
import com.ralsavel.app.tablet.MainActivityTab;
import com.ralsavel.app.utils.AppRater;

import java.util.List;

public class NsMenuAdapterTab extends ArrayAdapter<NsMenuItemModel> {

	public NsMenuAdapterTab(Context context) {
		super(context, 0);
	}

	/**
	 * Adds the user row. The last constructor argument, 0 here, matches case 0 in getView, just as
	 * 1, 2 and 3 below match headers, items and the last row.
	 */
	public void addFirstRow(String textTitle, int iconId) {
		add(new NsMenuItemModel(textTitle, 0, iconId, 0));
	}

	public void addHeader(String textTitle) {
		add(new NsMenuItemModel(textTitle, 0, -1, 1));
	}

	public void addItem(String textTitle, int itemID, int iconId) {
		add(new NsMenuItemModel(textTitle, itemID, iconId, 2));
	}

	public void addLastRow(String textTitle, int iconId) {
		add(new NsMenuItemModel(textTitle, 0, iconId, 3));
	}

	public void addItem(NsMenuItemModel item) {
		add(item);
	}

	@Override
	public int getViewTypeCount() {
		// Must cover every type value (0 to 3), so the list only hands getView a recycled view
		// that was inflated for the same type.
		return 4;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).type;
	}

	@Override
	public boolean isEnabled(int position) {
		// Only type 2 items respond to row taps. The user row, headers and the last row are not
		// selectable, though their own buttons still take clicks.
		return getItem(position).type == 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final NsMenuItemModel menuItem = getItem(position);
		int layout = R.layout.ns_menu_row_user;
		ViewHolder viewHolder = null;
		View view = convertView;
		// A row is inflated only when there is no recycled view. The layout follows the type, and
		// a ViewHolder with the title and icon views is stored as the tag so later binds skip the
		// lookups.
		if (view == null) {
			switch (menuItem.type) {
			case 0:
				layout = R.layout.ns_menu_row_user;
				break;
			case 1:
				layout = R.layout.ns_menu_row_header;
				break;
			case 2:
				layout = R.layout.ns_menu_row;
				break;
			case 3:
				layout = R.layout.ns_menu_row_last_tab;
				break;
			}
			view = LayoutInflater.from(getContext()).inflate(layout, null);
			TextView tv = (TextView) view.findViewById(R.id.menurow_title);
			ImageView iv = (ImageView) view.findViewById(R.id.menurow_icon);
			view.setTag(new ViewHolder(tv, iv));
		}
		// For a recycled view, the holder comes from the tag set when that view was first
		// inflated.
		if (viewHolder == null && view != null) {
			Object tag = view.getTag();
			if (tag instanceof ViewHolder)
				viewHolder = (ViewHolder) tag;
		}
		switch (menuItem.type) {
		case 0:
			CircleImageView rowIconProfileImage = (CircleImageView) view
					.findViewById(R.id.menurow_icon_circular);
			// When logged in, the row shows the user name and profile image URL stored in
			// preferences. Otherwise it shows the app name and a bundled drawable looked up by
			// name.
			if (((MainActivityTab) getContext()).mSimpleFacebook.isLogin()) {
				viewHolder.textHolder.setText(RalsaVel.getInstance().mp
						.showPreferences("facebook_user_name"));
				RalsaVel
						.getInstance()
						.imageLoader
						.displayImage(
								RalsaVel.getInstance().mp
										.showPreferences("facebook_user_image"),
								rowIconProfileImage,
								RalsaVel.getInstance().options);
			} else {
				viewHolder.textHolder.setText("RalsaVel");
				rowIconProfileImage.setImageResource(getContext().getResources()
						.getIdentifier("petflow_default_image", "drawable",
								getContext().getPackageName()));
			}
			rowIconProfileImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((MainActivityTab) getContext()).goHome();
				}
			});
			break;
		case 1:
			viewHolder.textHolder.setText(menuItem.title);
			break;
		case 2:
			viewHolder.textHolder.setText(menuItem.title);
			viewHolder.imageHolder.setVisibility(View.VISIBLE);
			viewHolder.imageHolder.setImageResource(menuItem.iconRes);
			break;
		case 3:
			// These listeners are set again on each bind, which replaces the ones left from the
			// row's previous use.
			Button settingsButton = (Button) view
					.findViewById(R.id.menu_settings_button);
			settingsButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((MainActivityTab) getContext()).showSettingsFragment();
				}
			});
			Button rateAppButton = (Button) view
					.findViewById(R.id.menu_rate_app_button);
			rateAppButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					AppRater.rateThisApp(getContext());
				}
			});
			Button feedbackButton = (Button) view
					.findViewById(R.id.menu_feedback_button);
			feedbackButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					PackageInfo pInfo = null;
					// Stays 0 when the package lookup fails, so the body then reads "App version:
					// 0.00". A version code of 12 gives "App version: 12.00".
					double versionCode = 0;
					try {
						pInfo = getContext()
								.getPackageManager()
								.getPackageInfo(getContext().getPackageName(), 0);
						versionCode = pInfo.versionCode;

					} catch (android.content.pm.PackageManager.NameNotFoundException e) {
					}

					final Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.setType("text/plain");
					emailIntent.putExtra(Intent.EXTRA_EMAIL,
							new String[] { "feedback@app.example" });
					emailIntent.putExtra(Intent.EXTRA_SUBJECT,
							"RalsaVel Android: Feedback");
					emailIntent.putExtra(Intent.EXTRA_TEXT,
							String.format("App version: %.2f", versionCode));
					final PackageManager pm = getContext()
							.getPackageManager();
					final List<ResolveInfo> matches = pm
							.queryIntentActivities(emailIntent, 0);
					// prefer the Gmail app when it is installed
					ResolveInfo best = null;
					// Every matching activity is checked and the last match wins. With no match,
					// no class is set and the system picks a handler for the send intent.
					for (final ResolveInfo info : matches)
						if (info.activityInfo.packageName.endsWith(".gm")
								|| info.activityInfo.name.toLowerCase().contains("gmail"))
							best = info;
					if (best != null)
						emailIntent.setClassName(best.activityInfo.packageName,
								best.activityInfo.name);
					getContext().startActivity(emailIntent);
				}
			});
			Button logoutButton = (Button) view
					.findViewById(R.id.menu_logout_button);
			logoutButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((MainActivityTab) getContext()).loginPressed();
				}
			});
            // The label follows the login state at bind time, and the same loginPressed handler
            // serves both cases.
            if(((MainActivityTab) getContext()).mSimpleFacebook.isLogin()) {
                logoutButton.setText("   Logout");
            }
            else {
                logoutButton.setText("   Login");
            }
			break;
		}
		return view;
	}

	/**
	 * Holds the row's title and icon views so getView can bind without calling findViewById each
	 * time.
	 */
	public static class ViewHolder {
		public final TextView textHolder;
		public final ImageView imageHolder;

		public ViewHolder(TextView text, ImageView image) {
			this.textHolder = text;
			this.imageHolder = image;
		}
	}
}
