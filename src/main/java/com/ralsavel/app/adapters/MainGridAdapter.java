/*
 * Lays posts out in grid rows through a repeating three-row cycle: row 0 shows one large post and
 * rows 1 and 2 show two posts each, so each three rows cover five posts. getItemView maps a row
 * position to post indexes, binds titles in OpenSans and images through Ion, and wires buttons
 * that open PostDetailActivity with the post's title and id. The row count comes from
 * getItemCount, which depends on the list size and on the hidden and visible values that callers
 * set. setPosts has to run before any count or bind, since posts starts null.
 * IndexOutOfBoundsException from rows whose posts run past the end of the list is caught and
 * printed.
 */
package com.ralsavel.app.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.ralsavel.app.PostDetailActivity;
import com.ralsavel.app.R;
import com.ralsavel.app.model.Post;

import java.util.ArrayList;

/**
 * A grid adapter that shows posts in rows alternating between one large item and two smaller items.
 */
public class MainGridAdapter extends GridBaseAdapter{

	/**
	 * A flat list; rows reach into it through the five-posts-per-three-rows formulas in
	 * getItemView.
	 */
	private ArrayList<Post> posts;

	/**
	 * Read only by getItemCount, where it adds rows once there are more than 20 posts.
	 */
	private int visible;

	/**
	 * Read only by getItemCount, where it is subtracted from the base of 20 rows.
	 */
	private int hidden;

	private boolean oneItem;

	private Context mContext;
	
	public MainGridAdapter(Context context) {
		super(context);

		mContext = context;
	}

	public void clearData() {
		// clear the data
		posts.clear();
	}

	public void setPosts(ArrayList<Post> posts){
		this.posts = posts;
		notifyDataSetChanged();
	}

	public void setHiddenPosts(int h){
		hidden = h;
	}

	public void setVisiblePosts(int v){
		visible = v;
	}

	@Override
	public Post getItem(int position) {
		return posts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemCount() {
		// Examples: 12 posts with hidden 2 gives 18 rows, 20 posts with hidden 2 gives 18 rows,
		// and 30 posts with visible 5 and hidden 2 gives 23 rows. Rows whose posts lie past the
		// end of the list are handled by the catch in getItemView.
		if(posts.size() < 20 ){
			return 20 - hidden;
		}
		else if (posts.size() > 20 ){
			return visible + (20 - hidden);
		}
		else{
			return posts.size() - hidden;
		}
	}
	
    @Override
    public int getViewTypeCount() {
        // return the total number of view types. this value should never change
        // at runtime
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // return a value between 0 and (getViewTypeCount - 1)
		if ((position % 3) == 0) {
			return 0;
		} else {
			return 1;
		}
    }
	
    public static boolean isTablet(Context context) {
        // The large and xlarge screen-size buckets count as tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }


	@Override
	protected View getItemView(final int position, View convertView, ViewGroup parent) {

		int layout = 0;
		
		Typeface type = Typeface.createFromAsset(mContext.getAssets(),"OpenSans.ttf");

		int type_layout = getItemViewType(position);

		// The chosen layout is used only when convertView is null; a recycled view keeps the
		// layout it was inflated with.
		switch (type_layout){
			case 0:
				if (isTablet(mContext)) {
					layout = R.layout.tablet_main_grid_item;
				}
				else {
					 layout = R.layout.main_grid_item;
				}
				oneItem = true;
				break;
			case 1:
				if (isTablet(mContext)) {
					layout = R.layout.tablet_grid_item_1;
				} else {
					layout = R.layout.grid_item_1;
				}
				oneItem = false;
				break;
		}

		final ViewHolder holder;

		// The holder looks up the ids of both layouts, and findViewById returns null for ids
		// missing from the inflated one, so single-item rows leave title_1, image_1 and the left
		// and right buttons null.
		if(convertView == null){
			holder = new ViewHolder();
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(layout, parent, false);
			holder.item = (LinearLayout) convertView.findViewById(R.id.view_item);
			holder.title = (TextView) convertView.findViewById(R.id.grid_post_textview);
			holder.image = (ImageView) convertView.findViewById(R.id.grid_post_imageview);
			holder.item_clicked = (Button) convertView.findViewById(R.id.item_clicked);

			holder.title_1 = (TextView) convertView.findViewById(R.id.grid_post_textview_1);
			holder.image_1 = (ImageView) convertView.findViewById(R.id.grid_post_imageview_1);
			holder.left_clicked = (Button) convertView.findViewById(R.id.left_item_clicked);
			holder.right_clicked = (Button) convertView.findViewById(R.id.right_item_clicked);

			convertView.setTag(holder);

		}

		else {
			holder = (ViewHolder) convertView.getTag();
		}

		// every three rows hold five posts: one single-item row followed by two double-item rows
		try {

			// Row 3k shows post 5k: position + 2*div = 3k + 2k; for example row 3 shows post 5.
			if (position % 3 == 0) {
				final int div = position / 3;
				holder.title.setText(posts.get(position + (div * 2)).getPostTitle());
				holder.title.setTypeface(type);
				Ion.with(holder.image)
						.placeholder(R.drawable.gray)
						.load(posts.get(position + (div * 2)).getPostImage());

				// The listener captures this row's position and div, so it opens the post bound
				// here even after the row is recycled and bound again.
				holder.item_clicked.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						Intent intent = new Intent(mContext, PostDetailActivity.class);
						intent.putExtra("post_title", posts.get(position + (div * 2)).getPostTitle());
						intent.putExtra("post_id", posts.get(position + (div * 2)).getPostID());
						mContext.startActivity(intent);
					}
				});

			} else if (position % 3 == 1) {
				// Row 3k+1 shows posts 5k+1 and 5k+2; for example row 4 has div 1 and shows posts
				// 6 and 7.
				final int div = position / 3;
				holder.title.setText(posts.get(position + div * 2).getPostTitle());
				holder.title.setTypeface(type);
				Ion.with(holder.image)
						.placeholder(R.drawable.gray)
						.load(posts.get(position + div * 2).getPostImage());

				holder.title_1.setText(posts.get(position + div * 2 + 1).getPostTitle());
				holder.title_1.setTypeface(type);
				Ion.with(holder.image_1)
						.placeholder(R.drawable.gray)
						.load(posts.get(position + div * 2 + 1).getPostImage());


				holder.left_clicked.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						Intent intent = new Intent(mContext, PostDetailActivity.class);
						intent.putExtra("post_title", posts.get(position + div * 2).getPostTitle());
						intent.putExtra("post_id", posts.get(position + div * 2).getPostID());
						mContext.startActivity(intent);


					}
				});

				holder.right_clicked.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						Intent intent = new Intent(mContext, PostDetailActivity.class);
						intent.putExtra("post_title", posts.get(position + div * 2 + 1).getPostTitle());
						intent.putExtra("post_id", posts.get(position + div * 2 + 1).getPostID());
						mContext.startActivity(intent);
					}
				});

			} else if (position % 3 == 2) {
				// Row 3k+2 shows posts 5k+3 and 5k+4; for example row 5 has div 1 and shows posts
				// 8 and 9, which completes the cycle before row 6 shows post 10.
				final int div = position / 3;
				holder.title.setText(posts.get(position + div * 2 + 1).getPostTitle());
				holder.title.setTypeface(type);
				Ion.with(holder.image)
						.placeholder(R.drawable.gray)
						.load(posts.get(position  + div * 2 + 1).getPostImage());

				holder.title_1.setText(posts.get(position + div * 2 + 2).getPostTitle());
				holder.title_1.setTypeface(type);
				Ion.with(holder.image_1)
						.placeholder(R.drawable.gray)
						.load(posts.get(position + div * 2 + 2).getPostImage());

				holder.left_clicked.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						Intent intent = new Intent(mContext, PostDetailActivity.class);
						intent.putExtra("post_title", posts.get(position + div * 2 + 1).getPostTitle());
						intent.putExtra("post_id", posts.get(position + div * 2 + 1).getPostID());
						mContext.startActivity(intent);


					}
				});

				holder.right_clicked.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						Intent intent = new Intent(mContext, PostDetailActivity.class);
						intent.putExtra("post_title", posts.get(position + div * 2 + 2).getPostTitle());
						intent.putExtra("post_id", posts.get(position + div * 2 + 2).getPostID());
						mContext.startActivity(intent);
					}
				});

			}
		}

		catch (IndexOutOfBoundsException e){
			// Binding stops at the first missing post, so views set before that point keep the new
			// values and the rest keep any content from a recycled row.
			e.printStackTrace();
		}

		return convertView;
	}

	/**
	 * Holds the views of both row layouts; the fields that a given layout lacks stay null.
	 */
	private static class ViewHolder {
		TextView title;
		ImageView image;
		LinearLayout item;
		Button item_clicked;
		TextView title_1;
		ImageView image_1;
		Button left_clicked;
		Button right_clicked;
	}
}
