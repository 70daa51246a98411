/*
 * Builds a navigation menu from NsMenuItemModel entries, each tagged with a row type code that
 * selects its layout and behaviour. Callers add rows through the add helpers, which fix the type
 * code. getItemViewType returns that code, so the list recycles rows only within the same layout,
 * and isEnabled lets only ordinary items be selected. getView inflates a new row, caches its title
 * and icon views in a ViewHolder tag, and then binds the row by type, reading login state and
 * stored preferences for the user row and the last row. For those two rows it casts getContext()
 * to MainActivity, so the adapter must be created with that activity.
 */
package com.ralsavel.app.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsavel.app.RalsaVel;
import com.ralsavel.app.MainActivity;
import com.ralsavel.app.R;
import com.ralsavel.app.customview.CircleImageView;
import com.ralsavel.app.model.NsMenuItemModel;
import com.ralsavel.app.utils.AppRater;

import java.util.List;

public class NsMenuAdapter extends ArrayAdapter<NsMenuItemModel> {

    public NsMenuAdapter(Context context) {
        // Resource 0 is passed because getView inflates its own layouts and never uses
        // ArrayAdapter's default row.
        super(context, 0);
    }

    // row types: 0 = first row (user), 1 = header, 2 = item, 3 = last row
    public void addFirstRow(String title, int icon) {
        // The user row has no category and type 0; its icon is stored, but getView shows a profile
        // image instead of reading it.
        add(new NsMenuItemModel(title, 0, icon, 0));
    }

    public void addHeader(String title) {
        // Headers store -1 as the icon, which getView never reads for type 1.
        add(new NsMenuItemModel(title, 0, -1, 1));
    }

    public void addItem(String title, int categoryID, int icon) {
        // Only this row type carries a categoryID, and only rows of this type are selectable.
        add(new NsMenuItemModel(title, categoryID, icon, 2));
    }

    public void addLastRow(String title, int icon) {
        // The last row hosts the settings, rate, feedback and login buttons, and getView does not
        // bind its title.
        add(new NsMenuItemModel(title, 0, icon, 3));
    }

    public void addItem(NsMenuItemModel item) {
        // Adds a prebuilt model as it is, so its type must be one of 0 to 3 for the layout switch
        // and the four view types to hold.
        add(item);
    }

    @Override
    public int getViewTypeCount() {

        // Four layouts, one for each type code from 0 to 3.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).type;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only type 2 rows respond to list taps; the user, header and last rows are inert to the
        // list, though their own image and buttons still take clicks.
        return getItem(position).type == 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        NsMenuItemModel menuItem = getItem(position);

        ViewHolder holder = null;

        if (convertView == null) {
            // Starts at the user layout, so a type outside 0 to 3 still inflates a layout.
            int res = R.layout.ns_menu_row_user;
            switch (menuItem.type) {
                case 2:
                    res = R.layout.ns_menu_row;
                    break;
                case 0:
                    res = R.layout.ns_menu_row_user;
                    break;
                case 3:
                    res = R.layout.ns_menu_row_last;
                    break;
                case 1:
                    res = R.layout.ns_menu_row_header;
                    break;
            }
            convertView = LayoutInflater.from(getContext()).inflate(res, null);

            TextView textHolder = (TextView) convertView.findViewById(R.id.menurow_title);
            ImageView imageHolder = (ImageView) convertView.findViewById(R.id.menurow_icon);
            holder = new ViewHolder(textHolder, imageHolder);
            convertView.setTag(holder);

        }

        // A recycled row brings its holder in its tag, while a freshly inflated row already has
        // one from the block above.
        if (holder == null && convertView != null) {
            Object tag = convertView.getTag();
            if (tag instanceof ViewHolder)
                holder = (ViewHolder) tag;
        }

        switch (menuItem.type) {
            case 0:
                // Looked up on every bind because the holder does not cache this view.
                CircleImageView circularProfileImage = (CircleImageView) convertView.findViewById(R.id.menurow_icon_circular);


                // Login state decides whether the name and image come from stored preferences or
                // fall back to the app name and a drawable found by its resource name.
                if (((MainActivity) getContext()).mSimpleFacebook.isLogin()) {
                    holder.textHolder.setText(RalsaVel.getInstance().mp.showPreferences("facebook_user_name"));
                    RalsaVel.getInstance().imageLoader.displayImage(RalsaVel.getInstance().mp.showPreferences("facebook_user_image"), circularProfileImage, RalsaVel.getInstance().options);
                } else {
                    holder.textHolder.setText("RalsaVel");
                    circularProfileImage.setImageResource(getContext().getResources().getIdentifier("petflow_default_image", "drawable", getContext().getPackageName()));
                }

                // The listener is set anew on every bind, replacing any listener a recycled row
                // had.
                circularProfileImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity) getContext()).goHome();
                    }
                });

                break;
            case 1:
                holder.textHolder.setText(menuItem.title);
                break;
            case 2:
                holder.textHolder.setText(menuItem.title);
                holder.imageHolder.setVisibility(View.VISIBLE);
                // The icon is made visible before use, so a layout that hides it by default still
                // shows the item's iconRes.
                holder.imageHolder.setImageResource(menuItem.iconRes);
                break;
            case 3:
                // All four button listeners are assigned again each time the last row is bound.
                Button settingsButton = (Button) convertView.findViewById(R.id.menu_settings_button);
                settingsButton.setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View view) {
                                ((MainActivity) getContext()).showSettingsFragment();
                            }

                        }
                );

                Button rateAppButton = (Button) convertView.findViewById(R.id.menu_rate_app_button);
                rateAppButton.setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View view) {
                                AppRater.rateThisApp(getContext());
                            }
                        }
                );

                Button feedbackButton = (Button) convertView.findViewById(R.id.menu_feedback_button);
                feedbackButton.setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View view) {
                                // Builds a plain-text send intent filled in with the recipient,
                                // subject and app version.
                                Intent i = new Intent(Intent.ACTION_SEND);
                                int appVersionCode = 0;
                                try {
                                    // If the package lookup fails, the version code stays 0 and
                                    // the text reads 0.00.
                                    appVersionCode = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode;
                                } catch (PackageManager.NameNotFoundException e) {
                                    // version stays 0
                                }
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_EMAIL , new String[]{"help@feedback.example"});
                                i.putExtra(Intent.EXTRA_SUBJECT, "RalsaVel Android: Feedback");
                                // The integer version code is formatted with two decimals in the
                                // default locale, so version code 12 reads as 12.00.
                                i.putExtra(Intent.EXTRA_TEXT, String.format("App version: %.2f",(double)appVersionCode));


                                // prefer a Gmail client when one is installed
                                PackageManager pm = getContext().getPackageManager();
                                // Every activity that can take the intent is checked, and the loop
                                // does not stop at a match. When several qualify, the last one
                                // listed wins; with none, the intent is sent unchanged for the
                                // system to resolve.
                                List<ResolveInfo> matches = pm.queryIntentActivities(i, 0);
                                ResolveInfo best = null;
                                for(final ResolveInfo info : matches)
                                    if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail")) best = info;
                                if (best != null) i.setClassName(best.activityInfo.packageName, best.activityInfo.name);
                                getContext().startActivity(i);

                            }
                        }
                );



                Button logoutButton = (Button) convertView.findViewById(R.id.menu_logout_button);
                logoutButton.setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View view) {
                                ((MainActivity) getContext()).loginPressed();
                            }
                        }
                );
                // The label follows the current login state, so the same button logs in or out
                // through loginPressed.
                if(((MainActivity) getContext()).mSimpleFacebook.isLogin())
                    logoutButton.setText("   Logout");
                else
                    logoutButton.setText("   Login");

                break;
        }

        return convertView;
    }

    /**
     * Holds the title and icon views found at inflation; both are final, so a holder always points
     * at the views of the row it was created for.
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
