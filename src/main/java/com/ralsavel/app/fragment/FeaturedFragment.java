/*
 * Renders one page of the featured carousel: the post's title, plus its image loaded through the
 * app's image loader. All three arguments travel in the Bundle, and a tap on the image sends the
 * post, the full featured list and this page's position to FeaturedPostDetailSlideActivity. The
 * category ID is read from the parent fragment's arguments under "categoryID", the key that
 * CategoryListFragment.newInstance stores, so the fragment must be nested in such a parent.
 */
package com.ralsavel.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsavel.app.FeaturedPostDetailSlideActivity;
import com.ralsavel.app.RalsaVel;
import com.ralsavel.app.R;
import com.ralsavel.app.model.Post;

import java.util.ArrayList;

public class FeaturedFragment extends Fragment {
    private static final String ARG_POST = "post";

    private Post post;
    private OnFragmentInteractionListener mListener;
    private ArrayList<Post> featuredPosts;
    private int fragmentPosition;
    private static final String ARG_POSTS = "posts";
    private static final String ARG_POS = "position";

    /**
     * post must be non-null, since onCreateView reads its title and image. The list is passed on
     * so the detail screen can page through the featured posts.
     */
    public static FeaturedFragment newInstance(Post post, ArrayList<Post> featuredPosts, int position) {
        FeaturedFragment fragment = new FeaturedFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_POST, post);
        args.putSerializable(ARG_POSTS, featuredPosts);
        args.putInt(ARG_POS, position);
        fragment.setArguments(args);
        return fragment;
    }

    public FeaturedFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            post = (Post) getArguments().getSerializable(ARG_POST);
            featuredPosts = (ArrayList<Post>) getArguments().getSerializable(ARG_POSTS);
            fragmentPosition = getArguments().getInt(ARG_POS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = null;
        // If inflation throws InflateException, the exception is printed and null is returned as
        // the view.
        try {

            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.fragment_featured, container, false);
            TextView featuredTextview = (TextView) rootView.findViewById(R.id.featuredTextview);
            featuredTextview.setText(post.getPostTitle());
            ImageView featuredImageView = (ImageView) rootView.findViewById(R.id.featuredImageView);
            RalsaVel.getInstance().imageLoader.displayImage(post.getPostImage(), featuredImageView, RalsaVel.getInstance().options);
            featuredImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), FeaturedPostDetailSlideActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(ARG_POST, post);
                    bundle.putSerializable(ARG_POSTS, featuredPosts);
                    i.putExtras(bundle);
                    i.putExtra(ARG_POS, fragmentPosition);
                    i.putExtra("categoryID", getParentFragment().getArguments().getInt("categoryID"));
                    startActivity(i);

                }
            });
        } catch (InflateException e) {
            e.printStackTrace();
        }

        return rootView;
    }

    /**
     * Forwards only when a listener is set; onDetach clears mListener.
     */
    public void onButtonPressed(Post post) {
        if (mListener != null) {
            mListener.onFragmentInteraction(post);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Post post);
    }

}
